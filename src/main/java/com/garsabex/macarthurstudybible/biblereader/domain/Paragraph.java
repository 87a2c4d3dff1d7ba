/*
 * Records a paragraph range that starts at its index and carries the class string given at
 * construction. addLength extends the range from 0 as covered content is added, and its empty text
 * means it only marks a range.
 */
package com.garsabex.macarthurstudybible.biblereader.domain;

/**
 * A paragraph span of the given class, whose length accumulates through addLength from 0. It
 * contributes no text.
 */
public class Paragraph implements ReaderFormatting {
    private int length = 0;
    private int index;
    private String type;

    public Paragraph(int index, String type) {
        this.index = index;
        this.type = type;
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
