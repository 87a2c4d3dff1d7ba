/*
 * Marks divine-name text, passing the class name "divine-name" and the text itself to Special.
 */
package com.garsabex.macarthurstudybible.biblereader.domain;

/**
 * A divine-name text run such as LORD.
 */
public class DivineName extends Special {

    public DivineName(int index, String text) {
        super(index, "divine-name", text);
    }
}
