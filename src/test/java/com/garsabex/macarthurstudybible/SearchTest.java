/*
 * Tests the search drawer and the keyword search behind it. The first test searches "word" from
 * the header's search button and opens the John 1:14 result. It checks that the reader moved to
 * John 1 and that the jump was recorded in the history table, then clears the query to list the
 * history and clears that too. The second test runs BibleVerseKeywordSearchTask directly through
 * search and compares the references it returns for several queries. row and listText read the
 * drawer's result RecyclerView, row by finding a title through VerseDetailTest.findText.
 */
package com.garsabex.macarthurstudybible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.garsabex.macarthurstudybible.biblereader.data.BibleVerseKeywordSearchTask;
import com.garsabex.macarthurstudybible.biblereader.data.ESVDatabase;
import com.garsabex.macarthurstudybible.biblereader.data.VerseSummary;
import com.garsabex.macarthurstudybible.fragments.BibleReaderFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Keyword search over the sample data and the reading history in the same drawer. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void resultOpensItsVerseThenHistoryIsListedAndCleared() {
        MainActivity main = AppHost.skipToReader();
        AppHost.tap(main.findViewById(R.id.main_header_search_image_button));
        // The field is checked only after a second's settling, once the drawer has opened enough
        // to show it.
        AppHost.settle(1000);
        EditText field = main.findViewById(R.id.main_menu_search_edit_text);
        assertTrue(field.isShown());
        field.setText("word");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Results arrive asynchronously; row stays null until the John 1:14 row is bound.
        assertTrue(AppHost.waitFor(() -> row(main, "John 1:14") != null, 10000));

        AppHost.tap(row(main, "John 1:14"));
        AppHost.settle(1000);
        BibleReaderFragment reader = (BibleReaderFragment) main.getSupportFragmentManager().findFragmentByTag("BIBLE_READER_FRAGMENT");
        assertTrue(AppHost.waitFor(() -> reader.getCurrentLocation().getBook().equals("John"), 5000));
        assertEquals(1, reader.getCurrentLocation().getChapter());
        // The cursor's current row is taken as the newest step, which must be John 1:14's
        // reference; the cursor is closed after reading.
        Cursor history = ESVDatabase.allHistorySteps();
        assertEquals("43001014", history.getString(history.getColumnIndex("verse_reference")));
        history.close();

        // The drawer shows the last search again; its X brings up the history.
        AppHost.tap(main.findViewById(R.id.main_header_search_image_button));
        AppHost.settle(1000);
        // Reopening the drawer shows the previous query's results again, John 1:1 among them.
        assertTrue(AppHost.waitFor(() -> row(main, "John 1:1") != null, 10000));
        AppHost.tap(main.findViewById(R.id.main_menu_clear_search_button));
        AppHost.settle(300);
        // After the X the list holds the "History" section title followed by the one verse opened.
        assertEquals("History|John 1:14|", listText(main));

        AppHost.tap(main.findViewById(R.id.main_menu_clear_search_history_text_view));
        AppHost.settle(300);
        assertEquals("History|", listText(main));
        // allHistorySteps returns null once the history is empty.
        assertNull(ESVDatabase.allHistorySteps());
    }

    @Test
    public void aVerseMustHoldEveryWordOfTheQuery() {
        MainActivity main = AppHost.skipToReader();
        // Punctuation and case are dropped; Genesis 1:3 has light but no darkness.
        assertEquals("[Genesis 1:4, Genesis 1:5, Genesis 1:18, John 1:5]", search(main, "Light, darkness!"));
        // Stop words are not looked up, yet the verse text must still hold them.
        assertEquals("[Genesis 1:1, John 1:1, John 1:2, John 2:10]", search(main, "In the beginning"));
        // A word the index lacks leaves no verse.
        assertEquals("none", search(main, "zebra light"));
        // A book, chapter and verse give that verse alone.
        assertEquals("[John 1:1]", search(main, "John 1 1"));
    }

    /**
     * Collects each result's range as text, or the single marker "none" when the task reports
     * failure. The wait ends at the first callback, and the result is either "none" or the list's
     * bracketed, comma-separated form in result order. A success with an empty list leaves found
     * empty, so the wait runs out and the assertion fails.
     */
    private static String search(MainActivity main, String query) {
        List<String> found = new ArrayList<>();
        new BibleVerseKeywordSearchTask(main, query, new BibleVerseKeywordSearchTask.BibleVerseKeywordSearchListener() {
            @Override
            public void onSearchSuccessful(List<VerseSummary> result) {
                for (VerseSummary summary : result) {
                    found.add(summary.getRange().toString());
                }
            }

            @Override
            public void onSearchUnsuccessful() {
                found.add("none");
            }
        }).executeTask();
        assertTrue(AppHost.waitFor(() -> !found.isEmpty(), 10000));
        return found.contains("none") ? "none" : found.toString();
    }

    /** Runs the looper while drawing the window: the drawer slides open only as it is drawn. */
    /** The result row whose title is the given reference, or null. */
    private static View row(MainActivity main, String title) {
        RecyclerView list = main.findViewById(R.id.main_menu_search_results_recycler_view);
        View text = VerseDetailTest.findText(list, title);
        // Climbs from the matched text to the list's direct child, the whole row, which is what a
        // tap must hit.
        while (text != null && text.getParent() != list) {
            text = (View) text.getParent();
        }
        return text;
    }

    /** The titles of the result list's rows. */
    private static String listText(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.main_menu_search_results_recycler_view);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Section headers and verse rows use different title ids, so each child is read by
            // whichever id it has.
            View title = list.getChildAt(i).findViewById(R.id.search_menu_list_item_section_title);
            if (title == null) {
                title = list.getChildAt(i).findViewById(R.id.search_menu_list_item_verse_summary_title);
            }
            titles.append(((android.widget.TextView) title).getText()).append('|');
        }
        return titles.toString();
    }
}
