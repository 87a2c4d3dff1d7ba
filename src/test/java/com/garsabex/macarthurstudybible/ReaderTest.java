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
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsabex.macarthurstudybible.biblereader.BibleTextHelper;
import com.garsabex.macarthurstudybible.biblereader.data.BibleRange;
import com.garsabex.macarthurstudybible.biblereader.data.ESVDatabase;
import com.garsabex.macarthurstudybible.biblereader.text.BibleTextSpan;
import com.garsabex.macarthurstudybible.biblereader.text.HighlightSpan;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.shehabic.droppy.views.DroppyMenuContainerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The reader jobs from the launcher: reading on across chapters, the book browser, and what a
 * verse selection offers. Each method uses its own verses, as the app's database outlives a method.
 * Native graphics lays the text out as a device does, so a touch lands on the verse it aims at.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest {

    /** Bookmark and share are in the verse-selected toolbar on tablets only. */
    private static final String TABLET = "w600dp-h960dp";

    @Test
    public void readsTheChaptersInOrderAcrossBookEndsAndReopensWhereItStopped() {
        MainActivity main = AppHost.skipToReader();
        assertTrue(AppHost.readerText(main).contains("In the beginning God created"));

        List<String> titles = new ArrayList<>(Arrays.asList(title(main)));
        for (int i = 0; i < 60 && !titles.contains("Jude 1"); i++) {
            drag(main, 300);
            if (!title(main).equals(titles.get(titles.size() - 1))) {
                titles.add(title(main));
            }
        }
        assertEquals(Arrays.asList("Genesis 1", "Genesis 2", "John 1", "John 2", "Jude 1"), titles);
        String saved = SettingsHelper.getSettingCurrentBibleLocation().toString();
        assertTrue(saved.startsWith("Jude 1:"));

        Activity splash = AppHost.launch();
        AppHost.settle(2100);
        MainActivity again = (MainActivity) AppHost.next(splash);
        assertTrue(AppHost.waitFor(() -> "Jude 1".equals(title(again)), 10000));
        assertTrue(AppHost.readerText(again).contains("Jude"));
        assertEquals(saved, SettingsHelper.getSettingCurrentBibleLocation().toString());
    }

    @Test
    public void bookBrowserBringsTheReaderToTheChosenChapterAndAddsItToHistory() {
        ActivityController<MainActivity> reader = readerController();
        MainActivity main = reader.get();
        main.findViewById(R.id.main_header_book_title_layout).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        reader.pause();
        Activity browser = AppHost.start(request);
        reader.stop();

        click(textView(browser.getWindow().getDecorView(), "New Testament"));
        TextView john = textView(browser.getWindow().getDecorView(), "John");
        click(john);
        click(textView((View) john.getParent().getParent(), "2"));
        assertTrue(browser.isFinishing());

        reader.restart();
        shadowOf(main).receiveResult(request, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        reader.resume();
        assertTrue(AppHost.waitFor(() -> "John 2".equals(title(main)), 5000));
        assertTrue(AppHost.readerText(main).contains("Cana"));
        assertEquals(Arrays.asList("43002001"), column("SELECT verse_reference FROM History WHERE verse_reference LIKE '43%'"));
    }

    @Test
    public void longPressSelectsAVerseAndTapsExtendAndShrinkTheSelection() {
        MainActivity main = AppHost.skipToReader();
        View highlightButton = main.findViewById(R.id.main_header_highlight_verse_button);
        assertFalse(highlightButton.isShown());

        press(main, "01001003", true);
        assertEquals("Genesis 1:3", selected());
        assertTrue(highlightButton.isShown());
        press(main, "01001005", false);
        assertEquals("Genesis 1:3-5", selected());
        press(main, "01001001", false);
        assertEquals("Genesis 1:1-5", selected());
        press(main, "01001004", false);
        assertEquals("Genesis 1:1-3", selected());
        press(main, "01001001", false);
        assertNull(BibleTextHelper.getInstance(SettingsHelper.getCurrentBibleFormatter()).getSelectedRange());
        assertFalse(highlightButton.isShown());
    }

    @Test
    public void highlightTapTogglesAndLongPressPicksTheColour() {
        MainActivity main = AppHost.skipToReader();
        View highlightButton = main.findViewById(R.id.main_header_highlight_verse_button);
        press(main, "01001011", true);
        press(main, "01001013", false);
        click(highlightButton);
        assertEquals(Arrays.asList("01001011-01001013 yellow"), highlights());
        assertEquals(main.getColor(R.color.bible_reader_highlight_yellow), highlightColour(main, "01001012"));
        assertNull(BibleTextHelper.getInstance(SettingsHelper.getCurrentBibleFormatter()).getSelectedRange());

        press(main, "01001012", true);
        highlightButton.performLongClick();
        AppHost.settle(300);
        DroppyMenuContainerView colours = AppHost.find(main.getWindow().getDecorView(), DroppyMenuContainerView.class);
        assertEquals(6, colours.getChildCount());
        colours.getChildAt(1).performClick();
        AppHost.settle(300);
        assertEquals(Arrays.asList("01001011-01001011 yellow", "01001012-01001012 blue", "01001013-01001013 yellow"), highlights());
        assertEquals("blue", SettingsHelper.getString("SETTINGS_HIGHLIGHT_COLOR_KEY", null));
        assertEquals(main.getColor(R.color.bible_reader_highlight_blue), highlightColour(main, "01001012"));

        press(main, "01001012", true);
        click(highlightButton);
        assertEquals(Arrays.asList("01001011-01001011 yellow", "01001013-01001013 yellow"), highlights());
        assertEquals(0, highlightColour(main, "01001012"));
    }

    @Test
    public void noteIsWrittenForTheSelectionAndEditedFromTheVerse() {
        MainActivity main = AppHost.skipToReader();
        press(main, "01001016", true);
        main.findViewById(R.id.main_header_add_verse_note_button).performClick();
        AppHost.settle(500);
        ((TextView) main.findViewById(R.id.note_detail_edit_text)).setText("Two great lights");
        main.findViewById(R.id.main_header_note_action_button).performClick();
        AppHost.settle(500);
        assertEquals(Arrays.asList("Two great lights Genesis 1:16 01001016"), notes());

        press(main, "01001016", false);
        AppHost.settle(500);
        click(textView(main.getWindow().getDecorView(), "Two great lights"));
        main.findViewById(R.id.main_header_note_action_button).performClick();
        ((TextView) main.findViewById(R.id.note_detail_edit_text)).setText("Sun and moon");
        main.findViewById(R.id.main_header_note_action_button).performClick();
        AppHost.settle(500);
        assertEquals(Arrays.asList("Sun and moon Genesis 1:16 01001016"), notes());
    }

    @Test
    public void copyPutsTheTextWithItsReferenceAndVersionOnTheClipboard() {
        MainActivity main = AppHost.skipToReader();
        press(main, "01001007", true);
        press(main, "01001008", false);
        main.findViewById(R.id.main_header_copy_verse_button).performClick();

        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        String text = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(text, text.startsWith("7 And God made the firmament"));
        assertTrue(text, text.contains("8 And God called the firmament Heaven"));
        assertTrue(text, text.endsWith("(Genesis 1:7-8, ESV)"));
        assertEquals("Genesis 1:7-8 copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void shareOffersTheTextWithItsReferenceAndVersion() {
        MainActivity main = AppHost.skipToReader();
        press(main, "01001009", true);
        View share = main.findViewById(R.id.main_header_share_verse_button);
        assertTrue(share.isShown());
        share.performClick();

        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("And God said, Let the waters under the heaven"));
        assertTrue(text, text.endsWith("(Genesis 1:9, ESV)"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void bookmarkIsAddedAndRemovedForTheSelection() {
        MainActivity main = AppHost.skipToReader();
        View bookmark = main.findViewById(R.id.main_header_bookmark_verse_button);
        press(main, "01001020", true);
        assertTrue(bookmark.isShown());
        bookmark.performClick();
        assertEquals(Arrays.asList("01001020-01001020"), column("SELECT start_ref || '-' || end_ref FROM Favorites"));
        assertEquals("Bookmark added", ShadowToast.getTextOfLatestToast());

        press(main, "01001020", true);
        bookmark.performClick();
        assertEquals(0, column("SELECT start_ref FROM Favorites").size());
        assertEquals("Bookmark removed", ShadowToast.getTextOfLatestToast());
    }

    /** As AppHost.skipToReader, keeping the reader's controller so it can be paused and stopped. */
    private static ActivityController<MainActivity> readerController() {
        Activity splash = AppHost.launch();
        AppHost.settle(2100);
        Activity startup = AppHost.next(splash);
        startup.findViewById(R.id.login_skip_for_now).performClick();
        AppHost.settle(500);
        AppHost.registerServices();
        ActivityController<MainActivity> reader = Robolectric.buildActivity(MainActivity.class, shadowOf(startup).getNextStartedActivity()).setup();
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
        return column("SELECT start_ref || '-' || end_ref || ' ' || class_name FROM HighlightedVerses WHERE start_ref LIKE '0100101%' ORDER BY start_ref");
    }

    private static List<String> notes() {
        return column("SELECT n.content || ' ' || n.passage || ' ' || r.start_ref FROM Notes n JOIN NotesReferences r ON r.local_id = n._id WHERE r.start_ref = '01001016'");
    }

    private static List<String> column(String sql) {
        List<String> values = new ArrayList<>();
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
        float x = list.getWidth() / 2f;
        float y = list.getHeight() * 0.8f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 50, MotionEvent.ACTION_MOVE, x, y - distance * step / 10f, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 600, MotionEvent.ACTION_UP, x, y - distance, 0));
        AppHost.settle(600);
    }

    /** Touches the start of a verse in the reader: a long press or a tap. */
    private static void press(Activity activity, String crosswayReference, boolean longPress) {
        TextView chapter = chapterWith(activity, crosswayReference);
        int offset = verseStart(chapter, crosswayReference) + 2;
        Layout layout = chapter.getLayout();
        int line = layout.getLineForOffset(offset);
        float x = layout.getPrimaryHorizontal(offset) + chapter.getTotalPaddingLeft() + 1;
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + chapter.getTotalPaddingTop();
        long down = SystemClock.uptimeMillis();
        chapter.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        AppHost.settle(longPress ? 700 : 0);
        chapter.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        AppHost.settle(300);
    }

    /** The highlight colour the reader draws under a verse; 0 for none. */
    private static int highlightColour(Activity activity, String crosswayReference) {
        TextView chapter = chapterWith(activity, crosswayReference);
        int offset = verseStart(chapter, crosswayReference) + 2;
        HighlightSpan[] spans = ((Spanned) chapter.getText()).getSpans(offset, offset, HighlightSpan.class);
        return spans.length == 0 ? 0 : spans[0].getBackgroundColor();
    }

    private static TextView chapterWith(Activity activity, String crosswayReference) {
        ViewGroup list = activity.findViewById(R.id.bible_reader_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView chapter = list.getChildAt(i).findViewById(R.id.list_item_bible_chapter_text_view);
            if (verseStart(chapter, crosswayReference) >= 0) {
                return chapter;
            }
        }
        throw new AssertionError("verse not laid out: " + crosswayReference);
    }

    private static int verseStart(TextView chapter, String crosswayReference) {
        Spanned text = (Spanned) chapter.getText();
        for (BibleTextSpan span : text.getSpans(0, text.length(), BibleTextSpan.class)) {
            if (crosswayReference.equals(span.getCrosswayReference())) {
                return text.getSpanStart(span);
            }
        }
        return -1;
    }

    /** Clicks the view, or the nearest parent that takes clicks, as a tap on it would. */
    private static void click(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        AppHost.settle(800);
    }

    private static TextView textView(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = textView(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
