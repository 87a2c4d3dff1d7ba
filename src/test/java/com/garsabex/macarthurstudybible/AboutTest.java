/*
 * Robolectric tests that start the app through AppHost as a new user who skips sign-in, then drive
 * the drawer and the About screen with simulated finger taps. They check the intents each button
 * starts rather than following them. Outgoing intents are read from the activity's shadow, and
 * wrapped ones such as share and feedback are unwrapped through EXTRA_INTENT. The rate-prompt test
 * seeds the rate library's preferences before its launch, because the prompt is decided when the
 * first activity starts.
 */
package com.garsabex.macarthurstudybible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** About and its links, the tour, sharing the app, the rate prompt; the drawer's notes item. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void aboutShowsTheVersionAndItsButtonsOpenTheirIntents() {
        MainActivity main = AppHost.skipToReader();
        AppHost.openDrawerItem(main, R.id.main_menu_about);
        assertTrue(((TextView) main.findViewById(R.id.about_copyright_info_text)).getText().toString().contains("Version 5.2"));

        // Each click takes one started intent off the shadow's queue, so the buttons are checked
        // one after another and each assertion sees only its own button's intent.
        assertEquals("https://play.google.com/store/apps/details?id=com.garsabex.macarthurstudybible",
                click(main, R.id.about_rate_app_button).getDataString());
        // The feedback button starts a wrapping intent. The mail intent with the address and the
        // app version rides inside it as EXTRA_INTENT.
        Intent feedback = click(main, R.id.about_feedback_button).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@mail.example", feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(feedback.getStringExtra(Intent.EXTRA_TEXT).contains("App version: 5.2"));
        assertEquals(main.getString(R.string.url_gty_website), click(main, R.id.about_website_button).getDataString());
        assertEquals(main.getString(R.string.url_gty_donation_website), click(main, R.id.about_give_button).getDataString());
    }

    @Test
    public void theTourPagesThroughItsVideosAndDoneOnTheLastFinishesIt() {
        MainActivity main = AppHost.skipToReader();
        AppHost.openDrawerItem(main, R.id.main_menu_about);
        AppHost.tap(main.findViewById(R.id.about_tour_button));
        Activity tour = AppHost.next(main);
        ViewPager pager = tour.findViewById(R.id.tour_videos_view_pager);
        View done = tour.findViewById(R.id.tour_videos_done_button);
        // With four pages, three swipes reach the last one, and that is the only page where the
        // done button should show.
        assertEquals(4, pager.getAdapter().getCount());
        for (int page = 1; page <= 3; page++) {
            assertEquals(View.GONE, done.getVisibility());
            // Drags leftward from 90% of the width across 80% of it in 110 ms with no rest, then
            // settles so the page change can finish before the current item is read.
            AppHost.touch(pager, pager.getWidth() * 0.9f, pager.getHeight() / 2f, -pager.getWidth() * 0.8f, 0, 110, 0);
            AppHost.settle(500);
            assertEquals(page, pager.getCurrentItem());
        }
        assertEquals(View.VISIBLE, done.getVisibility());
        AppHost.tap(done);
        assertTrue(tour.isFinishing());
    }

    @Test
    public void shareFromTheDrawerSendsThePlayStoreLink() {
        MainActivity main = AppHost.skipToReader();
        AppHost.tap(main.findViewById(R.id.main_header_menu_button));
        AppHost.tap(main.findViewById(R.id.main_menu_share));
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.garsabex.macarthurstudybible",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theRatePromptAppearsAfterTenLaunchesAndSevenDays() throws ReflectiveOperationException {
        // The rate library keeps the first test's context in a static; a new process starts without it.
        java.lang.reflect.Field singleton = hotchemi.android.rate.AppRate.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        // The install date is set 8 days back, which is 8 × 24 × 60 × 60 × 1000 = 691,200,000 ms,
        // and nine launches are stored, so the launch below brings the count to ten. commit writes
        // the values synchronously, so they are stored before the activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit()
                .putLong("android_rate_install_date", System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000)
                .putInt("android_rate_launch_times", 9)
                .commit();
        MainActivity main = AppHost.skipToReader();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(main.getString(hotchemi.android.rate.R.string.rate_dialog_title), shadowOf(prompt).getTitle().toString());
    }

    @Test
    public void theDrawerNotesItemOpensTheNotesPreviewForAnUnpaidUser() {
        MainActivity main = AppHost.skipToReader();
        AppHost.openDrawerItem(main, R.id.main_menu_johns_notes);
        // Finding the fragment under this tag is the whole check, since no user has signed in on
        // this path.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("MACARTHUR_NOTES_IAP_PREVIEW_FRAGMENT"));
    }

    /**
     * Taps the button and returns the next intent the activity started, or null when it started
     * none. Intents left over from earlier taps must already have been taken off the queue.
     */
    private static Intent click(Activity activity, int buttonId) {
        AppHost.tap(activity.findViewById(buttonId));
        return shadowOf(activity).getNextStartedActivity();
    }
}
