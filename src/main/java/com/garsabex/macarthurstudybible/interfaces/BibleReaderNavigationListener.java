package com.garsabex.macarthurstudybible.interfaces;

import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;
import com.garsabex.macarthurstudybible.models.snap_back.SnapBack;

/**
 * Opens the Bible reader at a reference; snapBack, when not null, leads back to the caller.
 */
public interface BibleReaderNavigationListener {
    void onShowBibleLocation(BibleReference bibleReference, SnapBack snapBack);
}
