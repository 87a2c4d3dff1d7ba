/*
 * Zero-width marker at a text index, carrying a type and a BibleReference built once from the id
 * at construction. It adds no text, so it shifts no later indices.
 */
package com.garsabex.macarthurstudybible.biblereader.domain;

import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;

public final class Marker implements ReaderFormatting {
    private int index;
    private String type;
    private final BibleReference reference;

    public Marker(int index, String type, String referenceId) {
        this.index = index;
        this.type = type;
        this.reference = new BibleReference(referenceId);
    }

    public String getType() {
        return type;
    }

    public BibleReference getReference() {
        return reference;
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
