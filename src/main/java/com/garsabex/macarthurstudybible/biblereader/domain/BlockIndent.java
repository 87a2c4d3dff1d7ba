/*
 * Marks a block indent range that starts at getIndex and grows by each addLength call as covered
 * content arrives; with empty text, inserting it adds no characters.
 */
package com.garsabex.macarthurstudybible.biblereader.domain;

/**
 * A block indent span whose length accumulates through addLength from 0. It contributes no text.
 */
public class BlockIndent implements ReaderFormatting {
    private int length = 0;
    private int index;

    public BlockIndent(int index) {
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
