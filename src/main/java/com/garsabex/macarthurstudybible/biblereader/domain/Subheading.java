/*
 * Subheading span that starts at an index, grows through addLength and shows no text itself.
 * isPsalmTitle reports whether its type is exactly "psalm-title".
 */
package com.garsabex.macarthurstudybible.biblereader.domain;

public class Subheading implements ReaderFormatting {
    private int length = 0;
    private int index;
    private String type;

    public Subheading(int index, String type) {
        this.index = index;
        this.type = type;
    }

    public void addLength(int length) {
        this.length += length;
    }

    public boolean isPsalmTitle() {
        return "psalm-title".equals(type);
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
