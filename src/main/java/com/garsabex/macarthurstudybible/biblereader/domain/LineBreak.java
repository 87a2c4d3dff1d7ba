/*
 * Stands for a newline inserted at its index; getLength is computed from getText, so it is always
 * 1 and can't differ from the text it adds.
 */
package com.garsabex.macarthurstudybible.biblereader.domain;

/**
 * A line break inserted into the text at its index; the length is that of the break.
 */
public class LineBreak implements ReaderFormatting {
    private static final String LINE_BREAK = "\n";
    private int index;

    public LineBreak(int index) {
        this.index = index;
    }

    @Override public int getIndex() {
        return index;
    }

    @Override public int getLength() {
        return getText().length();
    }

    @Override public String getText() {
        return LINE_BREAK;
    }
}
