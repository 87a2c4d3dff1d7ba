/*
 * Footnote marker whose display number is parsed from the note id once at construction and shown
 * with a leading space.
 */
package com.garsabex.macarthurstudybible.biblereader.domain;

import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;

public final class Footnote implements ReaderFormatting {
    private int index;
    private final String noteId;
    private final int number;

    public Footnote(int index, String noteId) {
        this.index = index;
        this.noteId = noteId;
        number = extractNumber(noteId);
    }

    /**
     * Relies on BibleReference yielding a numeric link index; a non-numeric one makes parseInt
     * throw NumberFormatException out of the constructor.
     */
    private int extractNumber(String noteId) {
        BibleReference reference = new BibleReference(noteId);
        String linkIndex = reference.getLinkIndex();
        return Integer.parseInt(linkIndex);
    }

    public String getUid() {
        return noteId;
    }

    public int getNumber() {
        return number;
    }

    @Override public int getLength() {
        return getText().length();
    }

    @Override public String getText() {
        // Example: number 12 gives " 12", so getLength returns 3.
        return " " + number;
    }

    @Override public int getIndex() {
        return index;
    }

}
