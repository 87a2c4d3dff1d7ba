/*
 * Holds one footnote: the verse it belongs to, its marker and its text, each fixed at
 * construction.
 */
package com.garsabex.macarthurstudybible.biblereader.cross_refs;

import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;

public class FootnoteItem
{
    private BibleReference reference;
    /**
     * In footnote data this is one character taken from a fixed column.
     */
    private String number;
    private String note;

    public FootnoteItem(BibleReference reference, String number, String note) {
        this.reference = reference;
        this.number = number;
        this.note = note;
    }

    public BibleReference getReference() { return reference; }
    public String getNumber() { return number; }
    public String getNote() { return note; }
}
