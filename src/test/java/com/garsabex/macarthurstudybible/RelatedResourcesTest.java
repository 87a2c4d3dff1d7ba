/*
 * Drives the related-resources screens through the UI under Robolectric, starting from the reader
 * that AppHost.skipToReader opens. The first test reads a verse's resources in the verse detail,
 * then opens the chapter list through verseDetailResources. There it toggles the audio and article
 * filters, pulls to refresh and runs a keyword search. The second test opens one resource's
 * detail, follows a verse link in its summary and the snap-back, then opens a related resource.
 * The helpers click, find, texts and titles work on the live view tree by displayed text, and
 * results are compared as titles each followed by "|", so order and count both matter.
 */
package com.garsabex.macarthurstudybible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** Related resources of a verse and its chapter, their filters, keyword search and refresh. */
@RunWith(RobolectricTestRunner.class)
public class RelatedResourcesTest {

    @Test
    public void verseThenChapterResourcesFilteredSearchedAndRefreshed() {
        MainActivity main = AppHost.skipToReader();
        RecyclerView detail = verseDetailResources(main);
        // texts appends "|" after every TextView, so "In the Beginning|" matches only a whole
        // title; the chapter-only resource must be absent at verse level.
        assertTrue(texts(detail).contains("In the Beginning|"));
        assertFalse(texts(detail).contains("The Image of God"));

        click(detail, "See more related resources");
        RecyclerView list = main.findViewById(R.id.related_resources_recycler_view);
        // The chapter list fills asynchronously, so the wait repeats the check until both titles
        // appear in this order.
        assertTrue(AppHost.waitFor(() -> titles(list).equals("In the Beginning|The Image of God|"), 10000));

        // After the audio toggle only the resource with audio remains, "In the Beginning", the one
        // whose detail later shows the audio container.
        AppHost.tap(main.findViewById(R.id.resource_audio_toggle_button));
        AppHost.settle(100);
        assertEquals("In the Beginning|", titles(list));
        // With the article toggle on and the audio toggle tapped again, only the article remains.
        AppHost.tap(main.findViewById(R.id.resource_articles_toggle_button));
        AppHost.tap(main.findViewById(R.id.resource_audio_toggle_button));
        AppHost.settle(100);
        assertEquals("The Image of God|", titles(list));

        // A pull to refresh brings back both titles, so the filters chosen above no longer narrow
        // the list.
        AppHost.pull(list);
        assertTrue(AppHost.waitFor(() -> titles(list).equals("In the Beginning|The Image of God|"), 10000));

        AppHost.tap(main.findViewById(R.id.main_header_search_action_button));
        EditText search = main.findViewById(R.id.main_header_search_edit_text);
        search.setText("shepherd");
        // Sending IME_ACTION_SEARCH to the field acts as the keyboard's search key; the list then
        // holds only the keyword's match.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(AppHost.waitFor(() -> titles(list).equals("The Lord Is My Shepherd|"), 10000));
    }

    @Test
    public void resourceFromTheListShowsItsSummaryAndOpensARelatedOne() {
        MainActivity main = openChapterResources();
        click(main.findViewById(R.id.related_resources_recycler_view), "In the Beginning");
        assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.resource_detail_summary_web_view) != null, 10000));
        assertEquals("In the Beginning", ((TextView) main.findViewById(R.id.resource_detail_title_text_view)).getText().toString());
        WebView summary = main.findViewById(R.id.resource_detail_summary_web_view);
        // The summary is read as the HTML last given to loadDataWithBaseURL, through the
        // Robolectric shadow.
        assertTrue(shadowOf(summary).getLastLoadDataWithBaseURL().data.contains("Creation and the God who speaks"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.audio_container_view).getVisibility());

        // A verse link in the summary: the WebView hands the resolved URL to its client.
        assertTrue(shadowOf(summary).getLastLoadDataWithBaseURL().data.contains("href=\"43001001\""));
        // The href in the page is relative, so the client receives it resolved against the app's
        // files directory; calling shouldOverrideUrlLoading directly reproduces a tap on that
        // link.
        shadowOf(summary).getWebViewClient().shouldOverrideUrlLoading(summary, "file:///data/data/com.garsabex.macarthurstudybible/files/43001001");
        assertTrue(AppHost.waitFor(() -> AppHost.readerText(main).contains("In the beginning was the Word"), 5000));
        View snapBack = main.findViewById(R.id.main_snap_back_layout);
        // The snap-back control appears after the jump into the reader, and its tap must return to
        // the same resource's detail.
        assertTrue(snapBack.isShown());
        AppHost.tap(snapBack);
        assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.resource_detail_title_text_view) != null
                && "In the Beginning".equals(((TextView) main.findViewById(R.id.resource_detail_title_text_view)).getText().toString()), 5000));

        click(main.findViewById(R.id.master_layout), "The Image of God");
        assertTrue(AppHost.waitFor(() -> "The Image of God".equals(((TextView) main.findViewById(R.id.resource_detail_title_text_view)).getText().toString()), 10000));
        // This resource has no audio, so its audio container is GONE, unlike the VISIBLE one
        // above.
        assertEquals(View.GONE, main.findViewById(R.id.audio_container_view).getVisibility());
        // The related resource's detail in turn lists the first resource as related.
        assertTrue(texts(main.findViewById(R.id.master_layout)).contains("In the Beginning|"));
    }

    /** From the start: Genesis 1:1 tapped, then its verse detail's "see more" row. */
    static MainActivity openChapterResources() {
        MainActivity main = AppHost.skipToReader();
        click(verseDetailResources(main), "See more related resources");
        RecyclerView list = main.findViewById(R.id.related_resources_recycler_view);
        // Two bound rows means both chapter resources have loaded.
        assertTrue(AppHost.waitFor(() -> list.getChildCount() == 2, 10000));
        return main;
    }

    /** A tap on Genesis 1:1 in the reader, then the verse detail scrolled to its related resources. */
    private static RecyclerView verseDetailResources(MainActivity main) {
        AppHost.pressVerse(main, "01001001", false);
        AppHost.settle(500);
        RecyclerView detail = main.findViewById(R.id.verse_detail_recycler_view);
        // Up to ten upward swipes, each starting at 80% of the list's height and moving up by half
        // of it, so a 1000 px list is dragged from y=800 by -500. The loop stops once the "see
        // more" row is bound, and the assert below fails if ten swipes are not enough.
        for (int i = 0; i < 10 && !texts(detail).contains("See more related resources"); i++) {
            AppHost.touch(detail, detail.getWidth() / 2f, detail.getHeight() * 0.8f, 0, -detail.getHeight() * 0.5f, 400, 150);
            AppHost.waitForBackgroundTasks(5000);
        }
        assertTrue(texts(detail).contains("See more related resources"));
        return detail;
    }

    /** Clicks the clickable view that holds the given text. */
    static void click(View root, String text) {
        // The match is the first TextView in depth-first order whose text equals the string
        // exactly.
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("not shown: " + text);
        }
        // Rows usually take the click on a container, so the walk climbs from the TextView to its
        // first clickable ancestor.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        AppHost.tap(view);
        AppHost.settle(300);
    }

    private static View find(View view, String text) {
        // contentEquals compares against any CharSequence, including styled text, character by
        // character.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Joins the text of every TextView under the view in depth-first child order, each followed by
     * "|"; a view that is neither a TextView nor a ViewGroup adds nothing.
     */
    static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder s = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            s.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return s.toString();
    }

    /**
     * Reads only the rows currently bound as children, so rows scrolled out of the list are
     * absent; every child must have a resource_title_text_view.
     */
    private static String titles(RecyclerView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            s.append(((TextView) list.getChildAt(i).findViewById(R.id.resource_title_text_view)).getText()).append('|');
        }
        return s.toString();
    }
}
