/*
 * Loads the app into its reader through AppHost, then checks the sample Bible from two sides:
 * BibleTextHelper's book and chapter indexing, and the styled text that the reader's first chapter
 * view shows. Positions in the Genesis 1 text are found by searching for known phrases. span()
 * then picks out the span of a given type that covers that one character, so each assertion states
 * the styling that a cross-reference mark, a verse number and a footnote mark carry.
 */
package com.garsabex.macarthurstudybible.biblereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.widget.TextView;

import com.garsabex.macarthurstudybible.AppHost;
import com.garsabex.macarthurstudybible.MainActivity;
import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;
import com.garsabex.macarthurstudybible.biblereader.text.BibleTextSpan;
import com.garsabex.macarthurstudybible.biblereader.text.CustomForegroundColorSpan;
import com.garsabex.macarthurstudybible.biblereader.text.CustomSuperscriptSpan;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sample books load through the app's services, and chapters come out as the reader shows them. */
@RunWith(RobolectricTestRunner.class)
public class BibleDataTest {

    @Test
    public void booksLoadAndChaptersAreFormattedAsTheReaderShowsThem() {
        MainActivity main = AppHost.skipToReader();
        BibleTextHelper helper = BibleTextHelper.getInstance(SettingsHelper.getCurrentBibleFormatter());

        // Book titles are indexed from 0, so Jude, the 65th book, is 64; the sample itself holds
        // only 5 chapters, at positions 0 to 4.
        assertEquals(66, helper.getBookCount());
        assertEquals("Jude", helper.getBookTitle(64));
        assertEquals(5, helper.getChapterCount());
        assertEquals("John 2", helper.getBibleReferenceFromIndex(3).toString());
        // Jude 1:9 maps to position 4, the last chapter, which is the same one
        // getChapterFromPosition(4) gives as Jude 1 below.
        assertEquals(4, helper.getIndexFromBibleReference(new BibleReference("Jude", 1, 9)));

        String jude = helper.getChapterFromPosition(4).toString();
        // The heading line follows the chapter title, and the first verse's text starts after an
        // indent of five spaces.
        assertTrue(jude, jude.startsWith("Jude 1 \nSalutation\n     Jude 1, the servant of Jesus Christ, and a brother of James"));
        assertTrue(jude, jude.contains(" 2 Mercy unto you"));

        TextView chapter = main.findViewById(R.id.bible_reader_list).findViewById(R.id.list_item_bible_chapter_text_view);
        Spanned genesis = (Spanned) chapter.getText();
        String text = genesis.toString();
        // The "a" before the first words is a cross-reference mark, not verse text, and verse 1
        // shows no number of its own.
        assertTrue(text, text.startsWith("Genesis 1 \nIn the Beginning\n     a In the beginning God created"));
        int crossReference = text.indexOf("a In the beginning");
        int verseNumber = text.indexOf("2 And the earth");
        // The leading space keeps this from matching a "1" inside other text; footnote + 1 is then
        // the mark itself.
        int footnote = text.indexOf(" 1; and darkness");
        // A phrase that is not found gives -1; the first phrase is already guaranteed by the
        // startsWith check above.
        assertTrue(text, verseNumber > 0 && footnote > 0);

        // Exact class equality is used here because the cross-reference mark must carry a plain
        // SuperscriptSpan, while verse numbers carry the CustomSuperscriptSpan subclass.
        assertEquals(SuperscriptSpan.class, span(genesis, crossReference, SuperscriptSpan.class).getClass());
        assertEquals("crossReference", span(genesis, crossReference, CustomForegroundColorSpan.class).getSpanType().name());
        assertTrue(span(genesis, verseNumber, SuperscriptSpan.class) instanceof CustomSuperscriptSpan);
        assertEquals("verseNumber", span(genesis, verseNumber, CustomForegroundColorSpan.class).getSpanType().name());
        assertEquals(Typeface.ITALIC, span(genesis, footnote + 1, StyleSpan.class).getStyle());
        assertEquals("footnote", span(genesis, footnote + 1, CustomForegroundColorSpan.class).getSpanType().name());
        // verseNumber + 3 lands on the "n" of "And", inside verse 2's text; its span carries a
        // code of the same shape that VerseDetailTest pairs with verses, here Genesis 1:2.
        assertEquals("01001002", span(genesis, verseNumber + 3, BibleTextSpan.class).getCrosswayReference());
    }

    private static <T> T span(Spanned text, int index, Class<T> type) {
        for (T span : text.getSpans(index, index + 1, type)) {
            // getSpans can also return spans that only touch the one-character range, so a span is
            // kept only if it really covers index; when none does, the AssertionError names the
            // type and the position.
            if (text.getSpanStart(span) <= index && index < text.getSpanEnd(span)) {
                return span;
            }
        }
        throw new AssertionError(type.getSimpleName() + " at " + index);
    }
}
