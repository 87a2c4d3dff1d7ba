/*
 * Checks BibleReference's static stepping methods and its constructor's handling of book names,
 * with plain JUnit and no app running. The helpers turn each result into text through
 * String.valueOf, so a step off either end of the Bible shows as "null" in a failed comparison
 * instead of throwing a NullPointerException.
 */
package com.garsabex.macarthurstudybible.biblereader.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Moving through the canon of ESVData as the reader and the verse detail do. */
public class BibleReferenceTest {

    private static String next(String book, int chapter, int verse) {
        return String.valueOf(BibleReference.getNextVerse(new BibleReference(book, chapter, verse)));
    }

    private static String previous(String book, int chapter, int verse) {
        return String.valueOf(BibleReference.getPreviousVerse(new BibleReference(book, chapter, verse)));
    }

    @Test
    public void versesCrossChapterAndBookEndsAndStopAtTheBibleEnds() {
        assertEquals("Genesis 1:2", next("Genesis", 1, 1));
        // Genesis 1 ends at verse 31 and Genesis ends at 50:26, so these steps cross a chapter end
        // and a book end; the previous steps cross back the same way.
        assertEquals("Genesis 2:1", next("Genesis", 1, 31));
        assertEquals("Exodus 1:1", next("Genesis", 50, 26));
        assertEquals("John 1:51", previous("John", 2, 1));
        assertEquals("Genesis 50:26", previous("Exodus", 1, 1));
        assertEquals("Jude 1:25", previous("Revelation", 1, 1));
        // There is no verse before Genesis 1:1 or after Revelation 22:21, so both steps give null.
        assertNull(BibleReference.getPreviousVerse(new BibleReference("Genesis", 1, 1)));
        assertNull(BibleReference.getNextVerse(new BibleReference("Revelation", 22, 21)));
    }

    @Test
    public void chaptersCrossBookEndsAndStopAtTheBibleEnds() {
        // A next or previous chapter always lands on verse 1, whatever verse the start had, and
        // chapter-only references step the same way.
        assertEquals("Genesis 2:1", BibleReference.getNextChapter(new BibleReference("Genesis", 1, 5)).toString());
        assertEquals("Exodus 1:1", BibleReference.getNextChapter(new BibleReference("Genesis", 50)).toString());
        assertEquals("Genesis 50:1", BibleReference.getPreviousChapter(new BibleReference("Exodus", 1, 9)).toString());
        assertEquals("Jude 1:1", BibleReference.getPreviousChapter(new BibleReference("Revelation", 1)).toString());
        assertEquals("John 1:1", BibleReference.getPreviousChapter(new BibleReference("John", 2)).toString());
        assertNull(BibleReference.getPreviousChapter(new BibleReference("Genesis", 1)));
        assertNull(BibleReference.getNextChapter(new BibleReference("Revelation", 22)));
    }

    @Test
    public void omittedVersesAreSkippedBothWays() {
        // The steps pass over Matthew 17:21, Mark 9:44 and 9:46, and Romans 16:24, which these
        // assertions show are left out of the canon.
        assertEquals("Matthew 17:22", next("Matthew", 17, 20));
        assertEquals("Matthew 17:20", previous("Matthew", 17, 22));
        assertEquals("Mark 9:45", next("Mark", 9, 43));
        assertEquals("Mark 9:47", next("Mark", 9, 45));
        assertEquals("Romans 16:25", next("Romans", 16, 23));
    }

    @Test
    public void unknownBookFallsBackToItsCommonNameOrGenesisAndChapterIsClamped() {
        // Names are matched loosely: "psalm" and "1 Cor." become their full names, while
        // "Hezekiah", which is no book, becomes Genesis with book number 1 and keeps chapter 3.
        assertEquals("Psalm 23:1", new BibleReference("psalm", 23, 1).toString());
        assertEquals("1 Corinthians", new BibleReference("1 Cor.", 13).getBook());
        assertEquals("Genesis 3", new BibleReference("Hezekiah", 3).toString());
        assertEquals(1, new BibleReference("Hezekiah", 3).getBookNumber());
        // Jude has a single chapter, so chapter 5 is clamped to 1 while verse 4 is kept.
        assertEquals("Jude 1:4", new BibleReference("Jude", 5, 4).toString());
    }
}
