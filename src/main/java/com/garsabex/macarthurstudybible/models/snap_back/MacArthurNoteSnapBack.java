/*
 * Snapshot of a notes screen: the reference, title, HTML content and scroll offset that
 * SnapBack.setBreadcrumb takes from a MacArthurNotesFragment. toString builds its label from an
 * app string resource through MainApplication's context. Because of that, the label can only be
 * built while that context is available.
 */
package com.garsabex.macarthurstudybible.models.snap_back;

import com.garsabex.macarthurstudybible.MainApplication;
import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;

public class MacArthurNoteSnapBack extends SnapBack {
    private BibleReference mBibleReference;
    private String mTitle;
    private String mHTMLContent;
    private int mScrollAmount;

    public MacArthurNoteSnapBack(final BibleReference bibleReference, final String title,
                                 final String htmlContent, final int scrollAmount) {
        this.mBibleReference = bibleReference;
        this.mTitle = title;
        this.mHTMLContent = htmlContent;
        this.mScrollAmount = scrollAmount;
    }

    public BibleReference getBibleReference() {
        return mBibleReference;
    }

    public int getScrollAmount() {
        return mScrollAmount;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getHTMLContent() {
        return mHTMLContent;
    }

    @Override
    public String toString() {
        // With a reference, the string resource serves as a String.format pattern and the
        // reference's own toString fills it. Without one, SnapBack does not override toString, so
        // the Object default of class name and hash is returned.
        if (mBibleReference != null) {
            return String.format(MainApplication.getAppContext().
                            getString(R.string.main_activity_footer_snap_back_macarthur_notes_subtitle),
                    mBibleReference.toString());
        }

        return super.toString();
    }
}
