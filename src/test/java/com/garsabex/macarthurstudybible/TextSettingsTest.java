/*
 * Opens John 1:38 in the reader and the text settings panel, taps each control, then reads the
 * result back from the chapter row that contains WORDS_OF_CHRIST. Size, color and typeface come
 * from the first span of a given class at that phrase's first character, so each check sees what
 * the reader drew after the redraw. Hidden verse numbers and hidden cross references are checked
 * against the chapter's plain text.
 */
package com.garsabex.macarthurstudybible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;
import com.garsabex.macarthurstudybible.biblereader.text.BibleTextSpan;
import com.garsabex.macarthurstudybible.biblereader.text.CustomForegroundColorSpan;
import com.garsabex.macarthurstudybible.biblereader.text.CustomTypefaceSpan;
import com.garsabex.macarthurstudybible.constants.Enums;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The text settings panel: each control is saved and redraws the reader. */
@RunWith(RobolectricTestRunner.class)
public class TextSettingsTest {

    /**
     * This phrase, from John 1:38, locates both the chapter row and the character whose spans are
     * examined.
     */
    private static final String WORDS_OF_CHRIST = "What seek ye";

    @Test
    public void eachSettingRedrawsTheReader() {
        MainActivity main = AppHost.skipToReader();
        // John 1:38 has words of Christ, and John 1:1 a cross reference.
        main.onShowBibleLocation(new BibleReference("43001038"), null);
        assertTrue(AppHost.waitFor(() -> chapterText(main) != null, 5000));
        click(main, R.id.main_header_font_settings_button);

        // Two decreases after one increase must leave the size below where it started.
        int size = textSize(main);
        click(main, R.id.settings_increase_text_size_layout);
        assertTrue(textSize(main) > size);
        click(main, R.id.settings_decrease_text_size_layout);
        click(main, R.id.settings_decrease_text_size_layout);
        assertTrue(textSize(main) < size);

        // In day mode the words of Christ carry their own color span.
        assertEquals(main.getColor(R.color.bible_reader_text_woc_day_mode), color(main, CustomForegroundColorSpan.class));
        click(main, R.id.settings_night_mode_button);
        assertTrue(SettingsHelper.getSettingNightReadingMode());
        assertEquals(main.getColor(R.color.bible_reader_text_night_mode), color(main, BibleTextSpan.class));
        // With night mode on, toggling red letter mode must give the words of Christ the ordinary
        // night text color.
        click(main, R.id.settings_red_letter_mode_switch);
        assertEquals(main.getColor(R.color.bible_reader_text_night_mode), color(main, CustomForegroundColorSpan.class));

        // The leading space and number are the inline verse number; " a " is the cross-reference
        // letter before John 1:1's text.
        assertTrue(chapterText(main).toString().contains(" 38 Then Jesus"));
        click(main, R.id.settings_hide_verse_numbers_mode_switch);
        assertFalse(chapterText(main).toString().contains(" 38 Then Jesus"));
        assertTrue(chapterText(main).toString().contains(" a In the beginning"));
        click(main, R.id.settings_hide_cross_references_mode_switch);
        assertFalse(chapterText(main).toString().contains(" a In the beginning"));

        Typeface font = typeface(main);
        click(main, R.id.settings_next_font_button);
        // The font list is in the most recent dialog, and its fourth row must select OPEN_SANS.
        ListView fonts = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        AppHost.tap(fonts.getChildAt(3));
        AppHost.settle(500);
        assertEquals(Enums.BibleFont.OPEN_SANS, SettingsHelper.getSettingSelectedFont());
        // assertNotSame compares identity, so the span must now hold a different Typeface object.
        assertNotSame(font, typeface(main));
    }

    /** A finger's tap on the control, as drawn on screen. */
    private static void click(MainActivity main, int id) {
        AppHost.tap(main.findViewById(id));
        AppHost.settle(500);
    }

    private static Spanned chapterText(MainActivity main) {
        ViewGroup list = main.findViewById(R.id.bible_reader_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView chapter = list.getChildAt(i).findViewById(R.id.list_item_bible_chapter_text_view);
            // Only attached rows are searched; null means the chapter is not laid out yet, which
            // waitFor polls on.
            if (chapter != null && chapter.getText().toString().contains(WORDS_OF_CHRIST)) {
                return (Spanned) chapter.getText();
            }
        }
        return null;
    }

    private static <T> T span(MainActivity main, Class<T> type) {
        Spanned text = chapterText(main);
        int at = text.toString().indexOf(WORDS_OF_CHRIST);
        // This takes the first span of the type that covers the phrase's first character; if there
        // is none, the array index throws and the test fails.
        return text.getSpans(at, at + 1, type)[0];
    }

    private static int textSize(MainActivity main) {
        return span(main, AbsoluteSizeSpan.class).getSize();
    }

    private static int color(MainActivity main, Class<? extends android.text.style.ForegroundColorSpan> type) {
        return span(main, type).getForegroundColor();
    }

    private static Typeface typeface(MainActivity main) {
        TextPaint paint = new TextPaint();
        // The typeface is read by applying the span to a blank paint and then reading the paint
        // back.
        span(main, CustomTypefaceSpan.class).updateDrawState(paint);
        return paint.getTypeface();
    }
}
