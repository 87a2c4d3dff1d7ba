/*
 * Fills the local database through ESVDatabase, opens My Passages from the drawer and reads each
 * tab's list as lower-case text gathered from every TextView in the attached rows. A tab is chosen
 * by tapping the sliding tab strip, and its page fragment is then found by the tag the pager
 * adapter gave it. Server state is read with a fresh token, and changes from another device are
 * made by posting straight to the server before a pull. Each test clears local passages first and
 * drains background tasks afterwards.
 */
package com.garsabex.macarthurstudybible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.garsabex.macarthurstudybible.biblereader.data.BibleRange;
import com.garsabex.macarthurstudybible.biblereader.data.ESVDatabase;
import com.garsabex.macarthurstudybible.fragments.UserPassagesFragment;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Locale;

/** My Passages: the three tabs, sorting, swipe to delete with undo and pull to refresh. */
@RunWith(RobolectricTestRunner.class)
public class UserPassagesTest {

    /** The database outlives a test in this JVM; each test starts as a fresh install. */
    @Before
    public void freshInstall() {
        ESVDatabase.clearUserPassages();
    }

    @After
    public void finishBackgroundWork() {
        AppHost.waitForBackgroundTasks(30000);
    }

    @Test
    public void tabsListBookmarksNotesAndHighlightsSortedByBookOrByDate() {
        MainActivity main = AppHost.skipToReader();
        ESVDatabase.addFavorite(main, range("01001001"), null);
        // The pause gives the two bookmarks different creation times, so sorting by date has an
        // order to show.
        AppHost.settle(50);
        ESVDatabase.addFavorite(main, range("43001001"), null);
        ESVDatabase.addNote(main, new BibleRange[] {range("01002007")}, "My garden note", null);
        ESVDatabase.addHighlight(main, range("43002001"), "yellow", null);

        UserPassagesFragment bookmarks = openMyPassages(main, 0);
        // Sorted by book, Genesis comes before John; by date, the later John bookmark comes first.
        assertTrue(AppHost.waitFor(() -> listText(bookmarks).matches("(?s).*genesis.*john.*"), 10000));
        AppHost.tap(main.findViewById(R.id.user_passages_date_sort_button));
        assertTrue(AppHost.waitFor(() -> listText(bookmarks).matches("(?s).*john.*genesis.*"), 10000));

        UserPassagesFragment notes = page(main, 1);
        assertTrue(AppHost.waitFor(() -> listText(notes).contains("my garden note"), 10000));
        UserPassagesFragment highlights = page(main, 2);
        // The John 2:1 highlight is listed as "2:1".
        assertTrue(AppHost.waitFor(() -> listText(highlights).contains("2:1"), 10000));
    }

    @Test
    public void swipeDeletesABookmarkHereAndOnTheServerAndUndoRestoresIt() throws IOException {
        String email = AppHost.newAccount("secret1");
        MainActivity main = AppHost.signIn(email, "secret1");
        ESVDatabase.addFavorite(main, range("43001001"), null);
        assertTrue(AppHost.waitFor(() -> serverFavorites(email).contains("43001001"), 20000));

        UserPassagesFragment bookmarks = openMyPassages(main, 0);
        assertTrue(AppHost.waitFor(() -> listText(bookmarks).contains("1:1"), 10000));
        RecyclerView list = bookmarks.getView().findViewById(R.id.user_passages_recycler_view);
        View swiped = row(list, "1:1");
        AppHost.touch(swiped, swiped.getWidth() * 0.1f, swiped.getHeight() / 2f, swiped.getWidth() * 0.8f, 0, 200, 0);
        // After the swipe, the row and the local bookmark must both be gone, and the undo label
        // must name the passage.
        AppHost.settle(500);
        assertFalse(listText(bookmarks).contains("1:1"));
        assertFalse(ESVDatabase.isFavorite(range("43001001")));
        assertTrue(((TextView) bookmarks.getView().findViewById(R.id.user_passages_undo_delete_label)).getText().toString().contains("1:1"));
        assertTrue(AppHost.waitFor(() -> !serverFavorites(email).contains("43001001"), 20000));

        // Undo must restore the bookmark locally, and the server must end up with exactly one
        // favorite, not two.
        AppHost.tap(bookmarks.getView().findViewById(R.id.user_passage_undo_delete_button));
        assertTrue(AppHost.waitFor(() -> listText(bookmarks).contains("1:1"), 10000));
        assertTrue(ESVDatabase.isFavorite(range("43001001")));
        AppHost.waitForBackgroundTasks(20000);
        assertEquals(1, JsonParser.parseString(serverFavorites(email)).getAsJsonArray().size());
    }

    @Test
    public void pullToRefreshListsABookmarkMadeOnAnotherDevice() throws Exception {
        String email = AppHost.newAccount("secret1");
        MainActivity main = AppHost.signIn(email, "secret1");
        UserPassagesFragment bookmarks = openMyPassages(main, 0);
        // An empty tab shows a row reading "no results".
        assertTrue(AppHost.waitFor(() -> listText(bookmarks).contains("no results"), 10000));

        // Adds Jude 1:3 on the server as another device would; the app only learns of it from the
        // pull.
        AppHost.server("POST", "https://app.service.example/api/Values/InsertObjectByUsernameType/" + email + "/favorite",
                token(email), "{\"start_ref\":\"65001003\",\"end_ref\":\"65001003\"}");
        AppHost.pull(bookmarks.getView().findViewById(R.id.user_passages_recycler_view));
        assertTrue(AppHost.waitFor(() -> listText(bookmarks).contains("jude"), 20000));
    }

    private static BibleRange range(String ref) {
        return new BibleRange(ref, ref);
    }

    /** Drawer "My Passages", then the tab at the index. */
    private static UserPassagesFragment openMyPassages(MainActivity main, int index) {
        AppHost.openDrawerItem(main, R.id.main_menu_my_passages);
        AppHost.settle(500);
        return page(main, index);
    }

    private static UserPassagesFragment page(MainActivity main, int index) {
        Fragment pager = main.getSupportFragmentManager().findFragmentByTag("USER_PASSAGES_VIEW_PAGER_FRAGMENT");
        ViewPager viewPager = pager.getView().findViewById(R.id.user_passages_view_pager);
        ViewGroup tabs = pager.getView().findViewById(R.id.user_passages_sliding_tabs_layout);
        // The strip's first child holds the tab views; its index-th child is the tab to tap.
        AppHost.tap(((ViewGroup) tabs.getChildAt(0)).getChildAt(index));
        AppHost.settle(300);
        // Pages in the pager are tagged "android:switcher:<pager id>:<position>"; the result is
        // null if that page has not been created.
        return (UserPassagesFragment) pager.getChildFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + index);
    }

    /** The lower-case text of the list's rows, in order. */
    private static String listText(UserPassagesFragment page) {
        RecyclerView list = page.getView().findViewById(R.id.user_passages_recycler_view);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            text.append(text(list.getChildAt(i))).append('\n');
        }
        // Locale.US keeps the lower-casing the same whatever the device locale.
        return text.toString().toLowerCase(Locale.US);
    }

    private static String text(View view) {
        if (view instanceof TextView) {
            // A space after each TextView's text keeps neighbours apart, so "John" and "1:1"
            // become "john 1:1 " rather than "john1:1".
            return ((TextView) view).getText() + " ";
        }
        StringBuilder text = new StringBuilder();
        // A view that is neither a TextView nor a ViewGroup adds nothing.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    private static View row(RecyclerView list, String part) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // The match is against the row's original case, because text() does not lower-case.
            if (text(list.getChildAt(i)).contains(part)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row with " + part);
    }

    private static String token(String email) throws IOException {
        return JsonParser.parseString(AppHost.server("POST", "https://app.service.example/Token", null,
                "grant_type=password&username=" + email + "&password=secret1")).getAsJsonObject().get("access_token").getAsString();
    }

    /** The favorites the server holds for the account, as JSON text. */
    private static String serverFavorites(String email) {
        // The IOException is rethrown unchecked so this can be called inside waitFor lambdas.
        try {
            return JsonParser.parseString(AppHost.server("GET", "https://app.service.example/api/Values/GetUserInfoByUsername/" + email,
                    token(email), null)).getAsJsonObject().get("favorites").toString();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
