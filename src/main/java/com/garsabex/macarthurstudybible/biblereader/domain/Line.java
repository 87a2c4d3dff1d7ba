/*
 * Line span that starts at an index, accumulates length through addLength and shows no text. It
 * carries flags for block-indent membership and for whether the line starts a verse.
 */
package com.garsabex.macarthurstudybible.biblereader.domain;

public class Line implements ReaderFormatting {
    private int length = 0;
    private int index;
    private boolean addToBlock;
    private boolean startsVerse;

    public Line(int index, boolean addToBlock, boolean startsVerse) {
        this.index = index;
        this.addToBlock = addToBlock;
        this.startsVerse = startsVerse;
    }

    /**
     * Lengths are summed, so calling with 5 and then 7 gives a length of 12.
     */
    public void addLength(int length) {
        this.length += length;
    }

    public boolean isAddedToBlockIndent() {
        return addToBlock;
    }

    public boolean startsVerse() {
        return startsVerse;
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
