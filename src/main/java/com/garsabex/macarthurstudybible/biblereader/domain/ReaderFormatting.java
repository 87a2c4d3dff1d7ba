/*
 * Common contract for positioned formatting: start index, character length and displayed text.
 */
package com.garsabex.macarthurstudybible.biblereader.domain;

public interface ReaderFormatting {
    public int getIndex();
    public int getLength();
    public String getText();
}
