package com.garsabex.macarthurstudybible.interfaces;

import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;

/**
 * Bible narration events.
 */
public interface BibleReaderNarrationListener {
    void startBibleNarration();

    void stopNarration();

    void disableNarration();

    void onNarrateVerse(BibleReference bibleReference);

    void startBibleNarrationNotification(BibleReference bibleReference);
}
