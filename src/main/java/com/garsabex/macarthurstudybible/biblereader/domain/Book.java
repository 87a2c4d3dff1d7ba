/*
 * Holds a book name with its position in the reader text; the name itself is the displayed text
 * and its character count is the length.
 */
package com.garsabex.macarthurstudybible.biblereader.domain;

public class Book implements ReaderFormatting {
    private int index;
    private final String name;

    public Book(int index, String name) {
        this.index = index;
        this.name = name;
    }

    @Override public int getLength() { return name.length(); }

    @Override public String getText() { return name; }

    @Override public int getIndex() {
        return index;
    }
}
