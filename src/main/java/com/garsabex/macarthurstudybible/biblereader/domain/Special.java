/*
 * Special text run with a type, such as the divine-name type checked by isDivineName. Its
 * displayed text and length treat a null text as empty.
 */
package com.garsabex.macarthurstudybible.biblereader.domain;

public class Special implements ReaderFormatting {
    private static final String DIVINE_NAME = "divine-name";
    private int index;
    private final String type;
    private final String text;

    public Special(int index, String type, String text) {
        this.index = index;
        this.type = type;
        this.text = text;
    }

    public boolean isDivineName() {
        return DIVINE_NAME.equals(type);
    }

    @Override public int getIndex() {
        return index;
    }

    @Override public int getLength() {
        return getText().length();
    }

    @Override public String getText() {
        return text == null ? "" : text;
    }

}
