/*
 * Runs the reader end to end from the launcher: scrolling through chapters, picking a chapter in
 * the book browser, and selecting verses to highlight, note, copy, share and bookmark. Verses are
 * pressed and dragged by touch at their laid-out positions. Results are read back both from the
 * screen and from the app database, through small SQL helpers that return one column. The
 * selection lives in the BibleTextHelper instance for the current formatter, and selected reads it
 * after each press.
 */
package com.garsabex.macarthurstudybible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garsabex.macarthurstudybible.biblereader.BibleTextHelper;
import com.garsabex.macarthurstudybible.biblereader.data.BibleRange;
import com.garsabex.macarthurstudybible.biblereader.data.ESVDatabase;
import com.garsabex.macarthurstudybible.biblereader.text.HighlightSpan;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.shehabic.droppy.views.DroppyMenuContainerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The reader flows from the launcher: reading on across chapters, the book browser, and what a
 * verse selection offers. Each method uses its own verses, as the app's database outlives a method.
 * Native graphics lays the text out as a device does, so a touch lands on the verse it aims at.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /** Bookmark and share are in the verse-selected toolbar on tablets only. */
    private static final String TABLET = "w600dp-h960dp";

    @Test
    public void readsTheChaptersInOrderAcrossBookEndsAndReopensWhereItStopped() {
        MainActivity main = AppHost.skipToReader();
        assertTrue(AppHost.readerText(main).contains("In the beginning God created"));

        List<String> titles = new ArrayList<>(Arrays.asList(title(main)));
        // Sixty drags of 300 pixels cap the loop, so a reader that stops moving fails on the
        // assertion and does not loop for ever. A title is recorded only when it changes, so the
        // list gives the order of chapters passed.
        for (int i = 0; i < 60 && !titles.contains("Jude 1"); i++) {
            drag(main, 300);
            if (!title(main).equals(titles.get(titles.size() - 1))) {
                titles.add(title(main));
            }
        }
        // The expected order crosses book ends: Genesis 2 is followed by John 1, and John 2 by
        // Jude 1.
        assertEquals(Arrays.asList("Genesis 1", "Genesis 2", "John 1", "John 2", "Jude 1"), titles);
        // Scrolling stores the current location, and the relaunch below is expected to land on it.
        String saved = SettingsHelper.getSettingCurrentBibleLocation().toString();
        assertTrue(saved.startsWith("Jude 1:"));

        Activity splash = AppHost.launch();
        AppHost.settle(2100);
        // The cast expects the launcher to go straight to the reader, since the login was already
        // skipped in this test.
        MainActivity again = (MainActivity) AppHost.next(splash);
        assertTrue(AppHost.waitFor(() -> "Jude 1".equals(title(again)), 10000));
        assertTrue(AppHost.readerText(again).contains("Jude"));
        // Reopening must not move the saved location.
        assertEquals(saved, SettingsHelper.getSettingCurrentBibleLocation().toString());
    }

    @Test
    public void bookBrowserBringsTheReaderToTheChosenChapterAndAddsItToHistory() {
        // A kept controller lets the test drive the reader's lifecycle by hand around the browser.
        ActivityController<MainActivity> reader = readerController();
        MainActivity main = reader.get();
        AppHost.tap(main.findViewById(R.id.main_header_book_title_layout));
        Intent request = shadowOf(main).getNextStartedActivity();
        // Pause, start the browser, then stop follows the order used when one activity covers
        // another; restart, result, resume below follows the order of a return.
        reader.pause();
        Activity browser = AppHost.start(request);
        reader.stop();

        click(textView(browser.getWindow().getDecorView(), "New Testament"));
        click(textView(browser.getWindow().getDecorView(), "John"));
        click(textView(browser.getWindow().getDecorView(), "2"));
        // Choosing a chapter finishes the browser with its result.
        assertTrue(browser.isFinishing());

        reader.restart();
        // The browser's result code and intent are handed back as the answer to this request.
        shadowOf(main).receiveResult(request, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        reader.resume();
        assertTrue(AppHost.waitFor(() -> "John 2".equals(title(main)), 5000));
        assertTrue(AppHost.readerText(main).contains("Cana"));
        // History gains one row for John, 43002001, which is chapter 2 at verse 1; LIKE '43%'
        // leaves out entries for other books.
        assertEquals(Arrays.asList("43002001"), column("SELECT verse_reference FROM History WHERE verse_reference LIKE '43%'"));
    }

    @Test
    public void longPressSelectsAVerseAndTapsExtendAndShrinkTheSelection() {
        MainActivity main = AppHost.skipToReader();
        View highlightButton = main.findViewById(R.id.main_header_highlight_verse_button);
        assertFalse(highlightButton.isShown());

        // true is a long press that starts a selection; false is a plain tap on a verse while a
        // selection is active.
        AppHost.pressVerse(main, "01002004", true);
        assertEquals("Genesis 2:4", selected());
        assertTrue(highlightButton.isShown());
        // A tap after the end extends the range to that verse.
        AppHost.pressVerse(main, "01002006", false);
        assertEquals("Genesis 2:4-6", selected());
        // A tap before the start moves the start back to that verse.
        AppHost.pressVerse(main, "01002003", false);
        assertEquals("Genesis 2:3-6", selected());
        // A tap inside the range, at 2:5, cuts it to end just before the tapped verse.
        AppHost.pressVerse(main, "01002005", false);
        assertEquals("Genesis 2:3-4", selected());
        // Tapping the first verse of the selection clears it and hides the verse buttons.
        AppHost.pressVerse(main, "01002003", false);
        assertNull(selected());
        assertFalse(highlightButton.isShown());

        RecyclerView list = main.findViewById(R.id.bible_reader_list);
        int scrolled = list.computeVerticalScrollOffset();
        drag(main, 300);
        // A drag scrolls the list and is not taken as a long press, so nothing becomes selected.
        assertTrue(list.computeVerticalScrollOffset() > scrolled);
        assertNull(selected());
        assertFalse(highlightButton.isShown());
    }

    @Test
    public void highlightTapTogglesAndLongPressPicksTheColour() {
        MainActivity main = AppHost.skipToReader();
        View highlightButton = main.findViewById(R.id.main_header_highlight_verse_button);
        AppHost.pressVerse(main, "01001011", true);
        AppHost.pressVerse(main, "01001013", false);
        click(highlightButton);
        // A tap on the highlight button gives the whole selection the current colour, yellow here,
        // as one row.
        assertEquals(Arrays.asList("01001011-01001013 yellow"), highlights());
        assertEquals(main.getColor(R.color.bible_reader_highlight_yellow), highlightColour(main, "01001012"));
        // Highlighting clears the selection.
        assertNull(BibleTextHelper.getInstance(SettingsHelper.getCurrentBibleFormatter()).getSelectedRange());

        AppHost.pressVerse(main, "01001012", true);
        AppHost.longPress(highlightButton);
        AppHost.settle(300);
        DroppyMenuContainerView colours = AppHost.find(main.getWindow().getDecorView(), DroppyMenuContainerView.class);
        // The colour menu has six rows; the assertions below expect row 1 to be blue.
        assertEquals(6, colours.getChildCount());
        AppHost.tap(colours.getChildAt(1));
        AppHost.settle(300);
        // Recolouring the middle verse splits the yellow row into three and keeps both ends.
        assertEquals(Arrays.asList("01001011-01001011 yellow", "01001012-01001012 blue", "01001013-01001013 yellow"), highlights());
        // The picked colour becomes the saved default for later highlights.
        assertEquals("blue", SettingsHelper.getString("SETTINGS_HIGHLIGHT_COLOR_KEY", null));
        assertEquals(main.getColor(R.color.bible_reader_highlight_blue), highlightColour(main, "01001012"));

        AppHost.pressVerse(main, "01001012", true);
        // A tap on the button over a highlighted selection removes its highlight and adds no new
        // one.
        click(highlightButton);
        assertEquals(Arrays.asList("01001011-01001011 yellow", "01001013-01001013 yellow"), highlights());
        // 0 means highlightColour found no span at that verse.
        assertEquals(0, highlightColour(main, "01001012"));
    }

    @Test
    public void noteIsWrittenForTheSelectionAndEditedFromTheVerse() {
        MainActivity main = AppHost.skipToReader();
        AppHost.pressVerse(main, "01001016", true);
        AppHost.tap(main.findViewById(R.id.main_header_add_verse_note_button));
        AppHost.settle(500);
        ((TextView) main.findViewById(R.id.note_detail_edit_text)).setText("Two great lights");
        // The action button saves the new note for the selected verse.
        AppHost.tap(main.findViewById(R.id.main_header_note_action_button));
        AppHost.settle(500);
        // Each row joins a note's content and passage text to the verse reference it is linked to.
        assertEquals(Arrays.asList("Two great lights Genesis 1:16 01001016"), notes());

        // A plain tap on the noted verse with no selection shows its note, which is then opened by
        // clicking its text.
        AppHost.pressVerse(main, "01001016", false);
        AppHost.settle(500);
        click(textView(main.getWindow().getDecorView(), "Two great lights"));
        // An existing note takes two presses of the action button: one before the text is changed
        // and one to save it.
        AppHost.tap(main.findViewById(R.id.main_header_note_action_button));
        ((TextView) main.findViewById(R.id.note_detail_edit_text)).setText("Sun and moon");
        AppHost.tap(main.findViewById(R.id.main_header_note_action_button));
        AppHost.settle(500);
        // Editing keeps a single note on the verse and adds no second one.
        assertEquals(Arrays.asList("Sun and moon Genesis 1:16 01001016"), notes());
    }

    @Test
    public void copyPutsTheTextWithItsReferenceAndVersionOnTheClipboard() {
        MainActivity main = AppHost.skipToReader();
        AppHost.pressVerse(main, "01001007", true);
        AppHost.pressVerse(main, "01001008", false);
        AppHost.tap(main.findViewById(R.id.main_header_copy_verse_button));

        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        String text = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(text, text.startsWith("7 And God made the firmament"));
        assertTrue(text, text.contains("8 And God called the firmament Heaven"));
        // Copied text carries the verse numbers inline and ends with the reference and version
        // abbreviation in brackets.
        assertTrue(text, text.endsWith("(Genesis 1:7-8, ESV)"));
        assertEquals("Genesis 1:7-8 copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void shareOffersTheTextWithItsReferenceAndVersion() {
        MainActivity main = AppHost.skipToReader();
        AppHost.pressVerse(main, "01001009", true);
        View share = main.findViewById(R.id.main_header_share_verse_button);
        assertTrue(share.isShown());
        AppHost.tap(share);

        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // Unlike the copy test, the shared text for a single verse starts without a verse number.
        assertTrue(text, text.startsWith("And God said, Let the waters under the heaven"));
        assertTrue(text, text.endsWith("(Genesis 1:9, ESV)"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void bookmarkIsAddedAndRemovedForTheSelection() {
        MainActivity main = AppHost.skipToReader();
        View bookmark = main.findViewById(R.id.main_header_bookmark_verse_button);
        AppHost.pressVerse(main, "01001020", true);
        assertTrue(bookmark.isShown());
        AppHost.tap(bookmark);
        // A bookmark is stored as one start-end row in Favorites for the selection.
        assertEquals(Arrays.asList("01001020-01001020"), column("SELECT start_ref || '-' || end_ref FROM Favorites"));
        assertEquals("Bookmark added", ShadowToast.getTextOfLatestToast());

        // Selecting the same verse again and tapping the button removes the bookmark.
        AppHost.pressVerse(main, "01001020", true);
        AppHost.tap(bookmark);
        assertEquals(0, column("SELECT start_ref FROM Favorites").size());
        assertEquals("Bookmark removed", ShadowToast.getTextOfLatestToast());
    }

    /** As AppHost.skipToReader, keeping the reader's controller so it can be paused and stopped. */
    private static ActivityController<MainActivity> readerController() {
        Activity splash = AppHost.launch();
        AppHost.settle(2100);
        Activity startup = AppHost.next(splash);
        AppHost.tap(startup.findViewById(R.id.login_skip_for_now));
        AppHost.settle(500);
        AppHost.registerServices();
        // The reader is built from the intent the startup screen fired, so it starts as it would
        // after the skip, with its controller kept.
        ActivityController<MainActivity> reader = Robolectric.buildActivity(MainActivity.class, shadowOf(startup).getNextStartedActivity()).setup();
        // The wait's result is not asserted; each caller checks the text itself.
        AppHost.waitFor(() -> AppHost.readerText(reader.get()).length() > 0, 10000);
        return reader;
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.main_header_book_title_label)).getText().toString();
    }

    private static String selected() {
        BibleRange range = BibleTextHelper.getInstance(SettingsHelper.getCurrentBibleFormatter()).getSelectedRange();
        return range == null ? null : range.toString();
    }

    private static List<String> highlights() {
        // '0100101%' keeps Genesis 1:10–1:19, the verses this class highlights, so rows left by
        // other methods are left out.
        return column("SELECT start_ref || '-' || end_ref || ' ' || class_name FROM HighlightedVerses WHERE start_ref LIKE '0100101%' ORDER BY start_ref");
    }

    private static List<String> notes() {
        // Notes and their references are joined on the note's local id, and only references
        // starting at 1:16 are kept.
        return column("SELECT n.content || ' ' || n.passage || ' ' || r.start_ref FROM Notes n JOIN NotesReferences r ON r.local_id = n._id WHERE r.start_ref = '01001016'");
    }

    private static List<String> column(String sql) {
        List<String> values = new ArrayList<>();
        // Each row's first column is read as a string, and the cursor is closed once all rows are
        // read.
        Cursor cursor = ESVDatabase.query(sql);
        while (cursor.moveToNext()) {
            values.add(cursor.getString(0));
        }
        cursor.close();
        return values;
    }

    /** Drags the reader up by the given distance, as a finger would, and lets it come to rest. */
    private static void drag(Activity activity, int distance) {
        View list = activity.findViewById(R.id.bible_reader_list);
        // The drag starts at the horizontal middle, 80% of the way down the list, and moves up by
        // distance. A 300 drag therefore ends 300 pixels above that point, still inside the list.
        AppHost.touch(list, list.getWidth() / 2f, list.getHeight() * 0.8f, 0, -distance, 500, 0);
        AppHost.settle(300);
    }

    /** The highlight colour the reader draws under a verse; 0 for none. */
    private static int highlightColour(Activity activity, String crosswayReference) {
        TextView chapter = AppHost.chapterWith(activity, crosswayReference);
        // Two characters past the verse start puts the offset inside the verse, because an offset
        // right at its start would also return a span that ends where this verse begins.
        int offset = AppHost.verseStart(chapter, crosswayReference) + 2;
        HighlightSpan[] spans = ((Spanned) chapter.getText()).getSpans(offset, offset, HighlightSpan.class);
        // Only the first span is read.
        return spans.length == 0 ? 0 : spans[0].getBackgroundColor();
    }

    /** A finger's tap on the view, as on whatever is drawn there. */
    private static void click(View view) {
        AppHost.tap(view);
        AppHost.settle(500);
    }

    private static TextView textView(View root, String text) {
        // A TextView matches only when some of it is visible on screen and its whole text is
        // equal, so hidden views and longer texts such as "12" when looking for "2" are passed
        // over.
        if (root instanceof TextView && root.getGlobalVisibleRect(new Rect()) && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        // Children are searched depth-first, and the first match wins.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = textView(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
