/*
 * Skips the login, then checks that the three Settings switches show the topics the push service
 * holds, that turning one off survives reopening Settings and signing in, and that a long press
 * copies the token. Background tasks are waited on after each change, because subscribing and
 * unsubscribing finish off the main thread. Settings is reopened each time so the switches are
 * read again and not carried over from the earlier screen.
 */
package com.garsabex.macarthurstudybible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Switch;
import android.widget.TextView;

import com.garsabex.macarthurstudybible.models.AppState;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Push topics: the skip subscribes the three topics, the Settings switches show what the push
 * service holds and turn topics off, and a long-press copies the token.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void settingsSwitchesShowAndToggleTheSubscribedTopicsAndLongPressCopiesToken() throws IOException {
        MainActivity main = AppHost.skipToReader();
        // The skip subscribes in the background; opening Settings sooner could show the switches
        // before the subscriptions have ended.
        assertTrue(AppHost.waitForBackgroundTasks(10000));
        openSettings(main);
        Switch bible = main.findViewById(R.id.settings_bible_version_updates_switch);
        assertTrue(bible.isChecked());
        assertTrue(((Switch) main.findViewById(R.id.settings_app_updates_switch)).isChecked());
        Switch offers = main.findViewById(R.id.settings_free_offers_switch);
        assertTrue(offers.isChecked());

        // The switch is scrolled into view first, because the tap lands where the view is drawn.
        AppHost.scrollTo(offers);
        AppHost.tap(offers);
        assertFalse(offers.isChecked());
        assertTrue(AppHost.waitForBackgroundTasks(10000));
        // Going back and then choosing the drawer item again rebuilds the Settings screen.
        main.getOnBackPressedDispatcher().onBackPressed();
        AppHost.settle(500);
        openSettings(main);
        assertFalse(((Switch) main.findViewById(R.id.settings_free_offers_switch)).isChecked());
        assertTrue(((Switch) main.findViewById(R.id.settings_bible_version_updates_switch)).isChecked());
        assertTrue(((Switch) main.findViewById(R.id.settings_app_updates_switch)).isChecked());

        // Signing in keeps the topic that was turned off.
        String email = AppHost.newAccount("secret1");
        ((TextView) main.findViewById(R.id.settings_email_login_edit_text)).setText(email);
        ((TextView) main.findViewById(R.id.settings_password_login_edit_text)).setText("secret1");
        // The account from AppHost.newAccount takes the same password typed here. The test waits
        // for the logged-in state and then for background tasks, which covers the topic work that
        // follows login.
        AppHost.tap(main.findViewById(R.id.settings_log_in_button));
        assertTrue(AppHost.waitFor(() -> AppState.getInstance(main).isCurrentUserLoggedIn(), 20000));
        assertTrue(AppHost.waitForBackgroundTasks(10000));
        main.getOnBackPressedDispatcher().onBackPressed();
        AppHost.settle(500);
        openSettings(main);
        // The free-offers topic stays off after signing in.
        assertFalse(((Switch) main.findViewById(R.id.settings_free_offers_switch)).isChecked());

        AppHost.scrollTo(main.findViewById(R.id.settings_bible_version_updates_switch));
        AppHost.longPress(main.findViewById(R.id.settings_bible_version_updates_switch));
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text must equal the device's messaging token.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied Device Notification ID", ShadowToast.getTextOfLatestToast());
    }

    /** The drawer's Settings item, once its lookup of the topics has ended. */
    private static void openSettings(MainActivity main) {
        AppHost.openDrawerItem(main, R.id.main_menu_settings);
        // Settings shows a progress dialog fragment while it looks up the topics, so the switches
        // are read only after it is gone and a short settle has passed.
        assertTrue(AppHost.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("PROGRESS_DIALOG_FRAGMENT") == null, 10000));
        AppHost.settle(300);
    }
}
