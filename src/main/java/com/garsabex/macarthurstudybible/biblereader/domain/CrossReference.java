/*
 * Cross-reference marker at a text position, shown as its letter and carrying the id of the
 * referenced entry.
 */
package com.garsabex.macarthurstudybible.biblereader.domain;

public class CrossReference implements ReaderFormatting {
    private int index;
    private final String letter;
    private final String crossReferenceId;

    public CrossReference(int index, String letter, String crossReferenceId) {
        this.index = index;
        this.letter = letter;
        this.crossReferenceId = crossReferenceId;
    }

    public String getLetter() {
        return letter;
    }

    public String getCrossReferenceId() {
        return crossReferenceId;
    }

    @Override public int getLength() { return getText().length(); }

    /**
     * A null letter is shown as empty text, so getLength returns 0 instead of throwing.
     */
    @Override public String getText() { return letter != null ? letter : ""; }

    @Override public int getIndex() {
        return index;
    }
}
