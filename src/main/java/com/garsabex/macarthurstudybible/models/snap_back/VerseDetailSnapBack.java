/*
 * Snapshot of a verse detail screen that holds only its BibleRange, taken from a
 * VerseDetailFragment. toString shows the range's text, or Object's default text when the range is
 * null.
 */
package com.garsabex.macarthurstudybible.models.snap_back;

import com.garsabex.macarthurstudybible.biblereader.data.BibleRange;

public class VerseDetailSnapBack extends SnapBack {
    private BibleRange mBibleRange;

    public VerseDetailSnapBack(final BibleRange bibleRange) {
        this.mBibleRange = bibleRange;
    }

    public BibleRange getBibleRange() {
        return mBibleRange;
    }

    @Override
    public String toString() {
        if (mBibleRange != null) {
            return mBibleRange.toString();
        }

        return super.toString();
    }
}
