/*
 * Marks a section heading range that starts at getIndex and grows by each addLength call for
 * covered content; its empty text means it inserts nothing into the reader string.
 */
package com.garsabex.macarthurstudybible.biblereader.domain;

/**
 * A section heading span whose length accumulates through addLength from 0. It contributes no
 * text.
 */
public class Heading implements ReaderFormatting {
    private int length = 0;
    private int index;

    public Heading(int index) {
        this.index = index;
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
