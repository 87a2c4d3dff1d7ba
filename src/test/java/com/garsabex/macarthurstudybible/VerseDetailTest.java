/*
 * Runs the whole app under Robolectric through AppHost and checks the verse detail screen by
 * flattening it into one string: every shown text view under the detail list, in child order, each
 * followed by '|'. Each step then waits on a prefix such as "Genesis 2:7|", which names the verse
 * that is on screen. The steps build on each other: a note is added, the verse is pressed, the
 * detail is swiped forward and back, a cross reference is opened in the reader, the snap-back bar
 * is used, and then a reference inside one chapter is followed.
 */
package com.garsabex.macarthurstudybible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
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

/** Verse detail on a verse tap, a cross reference followed and the snap-back bar. */
@RunWith(RobolectricTestRunner.class)
public class VerseDetailTest {

    @Test
    public void verseTapShowsDetailSwipesAndCrossReferenceSnapsBack() {
        MainActivity main = AppHost.skipToReader();
        // The note is stored before the press so that the detail built for Genesis 2:7 already
        // includes it as its own text view, checked below as "|My first note|".
        ESVDatabase.addNote(main, new BibleRange[] {new BibleRange(new BibleReference("01002007"))}, "My first note", null);

        AppHost.pressVerse(main, "01002007", false);
        assertTrue(AppHost.waitFor(() -> detailText(main).startsWith("Genesis 2:7|"), 5000));
        String detail = detailText(main);
        // The bars on both sides make each check match a whole text view, so "|Genesis 1:27|"
        // needs a view holding exactly that text, not a longer line that merely contains it.
        assertTrue(detail, detail.contains("breathed into his nostrils the breath of life") && detail.contains("|Genesis 1:27|")
                && detail.contains("|Hebrew adam, a word close to adamah, ground|") && detail.contains("|My first note|"));
        // Pressing the verse must also have logged it in history; only the row the returned cursor
        // stands on is read, and the cursor is closed afterwards.
        Cursor history = ESVDatabase.allHistorySteps();
        assertEquals("01002007", history.getString(history.getColumnIndex("verse_reference")));
        history.close();

        // A leftward swipe moves the detail on to the next verse, 2:8, and the rightward one
        // brings back 2:7, so both directions are covered before the cross reference is used.
        swipe(main, -1);
        assertTrue(AppHost.waitFor(() -> detailText(main).startsWith("Genesis 2:8|"), 5000));
        swipe(main, 1);
        assertTrue(AppHost.waitFor(() -> detailText(main).startsWith("Genesis 2:7|"), 5000));

        // The cross reference is found by its text in the main container, so it must be shown as a
        // whole text view; tapping it hands the verse to the reader.
        AppHost.tap(findText(main.findViewById(R.id.container), "Genesis 1:27"));
        BibleReaderFragment reader = (BibleReaderFragment) main.getSupportFragmentManager().findFragmentByTag("BIBLE_READER_FRAGMENT");
        assertTrue(AppHost.waitFor(() -> reader.isVisible() && reader.getCurrentLocation().toString().equals("Genesis 1:27"), 5000));
        // Following a cross reference removes the detail fragment rather than hiding it, while the
        // snap-back bar keeps the verse that was left.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("VERSE_DETAIL_FRAGMENT"));
        View snapBack = main.findViewById(R.id.main_snap_back_layout);
        assertTrue(snapBack.isShown());
        assertNotNull(findText(snapBack, "Genesis 2:7"));

        // Tapping the bar reopens the detail on 2:7 and hides the bar itself.
        AppHost.tap(snapBack);
        assertTrue(AppHost.waitFor(() -> detailText(main).startsWith("Genesis 2:7|"), 5000));
        assertFalse(snapBack.isShown());

        // A cross reference within the chapter brings the reader to its verse.
        main.getOnBackPressedDispatcher().onBackPressed();
        // The settles give the back step and the move to John 1:29 time to finish before the verse
        // is pressed.
        AppHost.settle(500);
        main.onShowBibleLocation(new BibleReference("43001029"), null);
        AppHost.settle(500);
        AppHost.pressVerse(main, "43001029", false);
        assertTrue(AppHost.waitFor(() -> detailText(main).startsWith("John 1:29|"), 5000));
        AppHost.tap(findText(main.findViewById(R.id.container), "John 1:36"));
        assertTrue(AppHost.waitFor(() -> reader.isVisible() && reader.getCurrentLocation().toString().equals("John 1:36"), 5000));
    }

    /** A finger's swipe across the verse detail list, leftwards for -1 and rightwards for 1. */
    private static void swipe(MainActivity main, int direction) {
        View list = main.findViewById(R.id.verse_detail_recycler_view);
        // With a list 1000 wide, -1 starts at x 900 and moves by -800, and 1 starts at x 100 and
        // moves by 800, both at half the list's height.
        AppHost.touch(list, list.getWidth() * (direction < 0 ? 0.9f : 0.1f), list.getHeight() / 2f,
                direction * list.getWidth() * 0.8f, 0, 110, 0);
    }

    /**
     * When the detail list is gone, findViewById gives null, collect adds nothing and the result
     * is empty, so every prefix wait keeps failing until the detail is back.
     */
    private static String detailText(MainActivity main) {
        View list = main.findViewById(R.id.verse_detail_recycler_view);
        StringBuilder text = new StringBuilder();
        collect(list, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // Hidden text views add nothing, and the walk is depth first, so the string lists the
        // texts in the order their views are nested and placed.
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
        // contentEquals compares characters, so a styled CharSequence from getText still matches
        // the plain string, which equals would not.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The first match in depth-first order wins, so when a text repeats, the earliest
                // nested view is returned.
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
