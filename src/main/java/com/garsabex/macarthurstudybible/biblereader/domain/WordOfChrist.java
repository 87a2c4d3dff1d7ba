/*
 * Words-of-Christ span whose start index is shifted by addIndex and whose length grows through
 * addLength. Both methods add to the current value, and the span shows no text.
 */
package com.garsabex.macarthurstudybible.biblereader.domain;

public class WordOfChrist implements ReaderFormatting {
    private int length = 0;
    private int index;

    public WordOfChrist(int index) {
        this.index = index;
    }

    public void addIndex(int index) {
        this.index += index;
    }

    public void addLength(int length) {
        this.length += length;
    }

    @Override public int getIndex() {
        return index;
    }

    @Override public int getLength() {
        return length;
    }

    @Override public String getText() {
        return "";
    }
}
