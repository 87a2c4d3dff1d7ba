package com.garsabex.macarthurstudybible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsabex.macarthurstudybible.biblereader.data.BibleRange;
import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;
import com.garsabex.macarthurstudybible.biblereader.data.ESVDatabase;
import com.garsabex.macarthurstudybible.fragments.BibleReaderFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Verse detail on a verse tap (job 14), a cross reference followed and the snap-back bar (job 15). */
@RunWith(RobolectricTestRunner.class)
public class VerseDetailTest {

    @Test
    public void verseTapShowsDetailSwipesAndCrossReferenceSnapsBack() {
        MainActivity main = AppHost.skipToReader();
        ESVDatabase.addNote(main, new BibleRange[] {new BibleRange(new BibleReference("01001001"))}, "My first note", null);

        tapText(main, "God created");
        assertTrue(AppHost.waitFor(() -> detailText(main).startsWith("Genesis 1:1|"), 5000));
        String detail = detailText(main);
        assertTrue(detail, detail.contains("In the beginning God created") && detail.contains("|John 1:1-3|Hebrews 11:3|")
                && detail.contains("|My first note|"));
        Cursor history = ESVDatabase.allHistorySteps();
        assertEquals("01001001", history.getString(history.getColumnIndex("verse_reference")));
        history.close();

        swipe(main, -1);
        assertTrue(AppHost.waitFor(() -> detailText(main).startsWith("Genesis 1:2|"), 5000));
        assertTrue(detailText(main).contains("|Hebrew tohu and bohu, a waste and empty state|"));
        swipe(main, 1);
        assertTrue(AppHost.waitFor(() -> detailText(main).startsWith("Genesis 1:1|"), 5000));

        findText(main.findViewById(R.id.container), "John 1:1-3").performClick();
        BibleReaderFragment reader = (BibleReaderFragment) main.getSupportFragmentManager().findFragmentByTag("BIBLE_READER_FRAGMENT");
        assertTrue(AppHost.waitFor(() -> reader.isVisible() && reader.getCurrentLocation().getBook().equals("John"), 5000));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("VERSE_DETAIL_FRAGMENT"));
        View snapBack = main.findViewById(R.id.main_snap_back_layout);
        assertTrue(snapBack.isShown());
        assertNotNull(findText(snapBack, "Genesis 1:1"));

        snapBack.performClick();
        assertTrue(AppHost.waitFor(() -> detailText(main).startsWith("Genesis 1:1|"), 5000));
        assertFalse(snapBack.isShown());
    }

    /**
     * Taps the reader's text at the given words. The row's tap handler fires the link span under
     * the finger; Robolectric's text layout cannot map a point to a text offset, so the span at
     * the words' offset is fired here.
     */
    static void tapText(MainActivity main, String words) {
        ViewGroup list = main.findViewById(R.id.bible_reader_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView chapter = list.getChildAt(i).findViewById(R.id.list_item_bible_chapter_text_view);
            int offset = chapter == null ? -1 : chapter.getText().toString().indexOf(words);
            if (offset >= 0) {
                ((Spanned) chapter.getText()).getSpans(offset, offset, ClickableSpan.class)[0].onClick(chapter);
                return;
            }
        }
        throw new AssertionError("not in the reader: " + words);
    }

    /** Drags across the verse detail list, leftwards for -1 and rightwards for 1. */
    private static void swipe(MainActivity main, int direction) {
        View list = main.findViewById(R.id.verse_detail_recycler_view);
        float x = list.getWidth() * (direction < 0 ? 0.9f : 0.1f);
        float step = direction * list.getWidth() * 0.08f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + i * step, 100, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + 10 * step, 100, 0));
    }

    private static String detailText(MainActivity main) {
        View list = main.findViewById(R.id.verse_detail_recycler_view);
        StringBuilder text = new StringBuilder();
        collect(list, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView && view.isShown()) {
            text.append(((TextView) view).getText()).append('|');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** The shown text view under the given view whose text is exactly the given text, or null. */
    static View findText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
