/*
 * Red-letter range given by a start index and an end value, both of which setters can move later.
 * It has zero length and no text, so the range is held only in index and end.
 */
package com.garsabex.macarthurstudybible.biblereader.domain;

public class RedLetter implements ReaderFormatting {
    private int index;
    private int end;

    public RedLetter(int index, int end) {
        this.index = index;
        this.end = end;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public int getEnd() {
        return end;
    }

    @Override public int getLength() {
        return 0;
    }

    @Override public String getText() {
        return "";
    }

    @Override public int getIndex() {
        return index;
    }
}
