/*
 * Indentation span that starts at an index, grows through addLength as text is appended and shows
 * no text of its own. The addToBlock flag, read through isAddedToBlockIndent, marks whether the
 * indent belongs to a block indent.
 */
package com.garsabex.macarthurstudybible.biblereader.domain;

public class Indent implements ReaderFormatting {
    private int length = 0;
    private int index;
    private boolean addToBlock;

    public Indent(int index, boolean addToBlock) {
        this.index = index;
        this.addToBlock = addToBlock;
    }

    public void addLength(int length) {
        this.length += length;
    }

    public boolean isAddedToBlockIndent() {
        return addToBlock;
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
