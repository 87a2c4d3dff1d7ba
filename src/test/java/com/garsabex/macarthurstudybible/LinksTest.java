/*
 * Starts the app through SplashActivity the way a notification tap or an outside link would, then
 * checks which screen each link opens. open builds the launch intent, lets the splash hand over,
 * skips the login screen if it appears, and returns the reader activity. The tests then wait on
 * views or dialogs, because content arrives asynchronously. The push and malformed cases also
 * check that the "uri" extra has been taken off the reader's intent once it was handled.
 */
package com.garsabex.macarthurstudybible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Links from a push or elsewhere, through the launcher: bible, sermon, devotional and dynamic hosts, and a malformed link. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    @Test
    public void pushedContentShowsImageTextAndLink() {
        // A push link comes in the "uri" extra, so asData is false.
        MainActivity main = open("msb://dynamic/1", false);
        assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.push_content_button) != null, 10000));
        assertEquals("New Version Available", text(main, R.id.push_content_title_text_view));
        assertEquals("The King James Version can now be downloaded in the app.", text(main, R.id.push_content_description_text_view));
        assertEquals(View.VISIBLE, main.findViewById(R.id.push_content_image_view).getVisibility());
        assertEquals("See versions", text(main, R.id.push_content_button));
        AppHost.tap(main.findViewById(R.id.push_content_button));
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The button opens the push item's link in an outside viewer, not in a screen of the app.
        assertEquals("https://app.service.example/api/Values/GetBibleVersions", view.getDataString());
        assertFalse(main.getIntent().hasExtra("uri"));
    }

    @Test
    public void eachHostOpensItsScreen() {
        MainActivity verse = open("msb://bible/43002001", true);
        // The bible host's path is an eight-digit reference: 43002001 is book 43, chapter 2, verse
        // 1, shown as John 2.
        assertTrue(AppHost.waitFor(() -> text(verse, R.id.main_header_book_title_label).equals("John 2")
                && AppHost.readerText(verse).startsWith("John 2"), 10000));

        // Sermon content is found by searching the whole window for visible text, since no view id
        // is asserted for it.
        MainActivity sermon = open("msb://sermon/featured", true);
        assertTrue(AppHost.waitFor(() -> shows(sermon, "A Letter About Forgiveness"), 10000));

        MainActivity devotional = open("msb://devotional/strength", false);
        assertTrue(AppHost.waitFor(() -> devotional.findViewById(R.id.devotional_title_text_view) != null, 10000));
        assertEquals("Profitable Again", text(devotional, R.id.devotional_title_text_view));
    }

    @Test
    public void malformedLinkIsDroppedAndUnknownContentShowsTheServerError() {
        MainActivity main = open("devotional/drawing", false);
        AppHost.settle(1500);
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(main.getIntent().hasExtra("uri"));

        // An id with no content makes the request fail. The alert names the failing path,
        // GetAppPushContent/999, and no screen is pushed.
        MainActivity missing = open("msb://dynamic/999", false);
        assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("GetAppPushContent/999"));
        assertEquals(0, missing.getSupportFragmentManager().getBackStackEntryCount());
    }

    /** Opens the link as a notification tap (extra "uri") or a link (data) does: through the launcher. */
    private static MainActivity open(String link, boolean asData) {
        // A data link arrives as ACTION_VIEW, as a browser link would; a notification tap arrives
        // as ACTION_MAIN with the link in "uri".
        Intent intent = new Intent(asData ? Intent.ACTION_VIEW : Intent.ACTION_MAIN);
        intent.setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
        if (asData) {
            intent.setData(Uri.parse(link));
        } else {
            intent.putExtra("uri", link);
        }
        Activity splash = AppHost.start(intent);
        // A little over two seconds of looper time lets the splash finish and start the next
        // activity.
        AppHost.settle(2100);
        Activity next = AppHost.next(splash);
        // The login screen appears only on a first run; skipping it leads on to the reader.
        if (next instanceof StartupActivity) {
            AppHost.tap(next.findViewById(R.id.login_skip_for_now));
            AppHost.settle(500);
            next = AppHost.next(next);
        }
        return (MainActivity) next;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Searches depth-first. A matching TextView counts only when isShown, and a hidden match
     * returns false, so the search moves on to its siblings.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }
}
