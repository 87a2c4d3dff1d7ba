/*
 * Verse number label that is hidden for verse one and otherwise shown as the number followed by a
 * space.
 */
package com.garsabex.macarthurstudybible.biblereader.domain;

public final class VerseNumber implements ReaderFormatting {
    private int index;
    private final String number;
    public static final String VERSE_NUMBER_SPACE = " ";

    public VerseNumber(int index, String number) {
        this.index = index;
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    @Override public int getIndex() {
        return index;
    }

    @Override public int getLength() {
        return getText().length();
    }

    @Override public String getText() {
        // Example: "12" gives "12 " of length 3, while "1" gives "" of length 0; a null number
        // throws.
        return number.equalsIgnoreCase("1") ? "" : number + VERSE_NUMBER_SPACE;
    }


}
