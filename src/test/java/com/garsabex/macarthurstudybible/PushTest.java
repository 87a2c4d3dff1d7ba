package com.garsabex.macarthurstudybible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Switch;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

/** Push topics: the Settings switches subscribe and unsubscribe, a long-press copies the token. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void settingsSwitchesToggleTopicsAndLongPressCopiesToken() {
        MainActivity main = AppHost.skipToReader();
        assertTrue(topics(main).contains("free_offers"));
        main.findViewById(R.id.main_menu_settings).performClick();
        assertTrue(AppHost.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("PROGRESS_DIALOG_FRAGMENT") == null, 10000));

        Switch offers = main.findViewById(R.id.settings_free_offers_switch);
        offers.performClick();
        assertEquals(offers.isChecked(), topics(main).contains("free_offers"));
        offers.performClick();
        assertEquals(offers.isChecked(), topics(main).contains("free_offers"));

        Switch bible = main.findViewById(R.id.settings_bible_version_updates_switch);
        bible.performLongClick();
        AppHost.settle(200);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied Device Notification ID", ShadowToast.getTextOfLatestToast());
    }

    private static Set<String> topics(Context context) {
        return context.getSharedPreferences("firebase_messaging_stand_in", Context.MODE_PRIVATE)
                .getStringSet("topics", new HashSet<String>());
    }
}
