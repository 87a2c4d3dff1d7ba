/*
 * Checks syncing by adding passages through ESVDatabase and polling what the server stores for the
 * account, fetched with a fresh password token on each call, until the expected references or note
 * text appear. Each test clears local passages first and waits for background tasks afterwards,
 * because the database outlives a test. A fresh install is simulated by clearing passages and the
 * user's settings and signing in again. A relaunch goes through the launcher so that the reader's
 * start-up sync runs. The tests cover a round trip, a single push of a bookmark made before
 * signing in, and server deletions removing the local copies.
 */
package com.garsabex.macarthurstudybible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.garsabex.macarthurstudybible.biblereader.data.BibleRange;
import com.garsabex.macarthurstudybible.biblereader.data.ESVDatabase;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.models.AppState;
import com.garsabex.macarthurstudybible.models.User;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/** The background sync of bookmarks, highlights and notes with the local server, and its merge rules. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Eight digits for two of book, three of chapter and three of verse, as 43001001 for John 1:1
     * and 01002007 for Genesis 2:7; each range starts and stops on the same verse.
     */
    private static final BibleRange JOHN_1_1 = new BibleRange("43001001", "43001001");
    private static final BibleRange JOHN_2_1 = new BibleRange("43002001", "43002001");
    private static final BibleRange GENESIS_2_7 = new BibleRange("01002007", "01002007");

    /** The database outlives a test in this JVM; each test starts as a fresh install. */
    @Before
    public void freshInstall() {
        ESVDatabase.clearUserPassages();
    }

    @After
    public void finishBackgroundWork() {
        // Draining the sync tasks here keeps them from writing into the next test's freshly
        // cleared database.
        AppHost.waitForBackgroundTasks(30000);
    }

    @Test
    public void passagesMadeLoggedInReachTheServerAndComeBackOnAFreshInstall() throws IOException {
        String email = AppHost.newAccount("secret1");
        MainActivity main = AppHost.signIn(email, "secret1");
        ESVDatabase.addFavorite(main, JOHN_1_1, null);
        ESVDatabase.addHighlight(main, JOHN_2_1, "blue", null);
        ESVDatabase.addNote(main, new BibleRange[] {GENESIS_2_7}, "Dust of the ground", null);
        // The lookaheads require all three markers somewhere in the JSON text, in any order; (?s)
        // lets the dot match across newlines.
        assertTrue(AppHost.waitFor(() -> serverPassages(email).toString().matches(
                "(?s)(?=.*43001001)(?=.*43002001)(?=.*Dust of the ground).*"), 20000));
        // Pending tasks must finish before the wipe, or a late sync could write passages back
        // afterwards.
        AppHost.waitForBackgroundTasks(20000);

        // Clearing both the passages and the user's settings makes the next sign-in behave like a
        // new install that has to pull everything down.
        ESVDatabase.clearUserPassages();
        AppState.getInstance(main).clearCurrentUserSettings();
        MainActivity fresh = AppHost.signIn(email, "secret1");
        assertTrue(AppHost.waitFor(() -> ESVDatabase.isFavorite(JOHN_1_1) && ESVDatabase.isHighlighted(JOHN_2_1)
                && ESVDatabase.getNotes(GENESIS_2_7).size() == 1, 20000));
        assertEquals("Dust of the ground", ESVDatabase.getNotes(GENESIS_2_7).get(0).getNote().toString());
        AppHost.waitForBackgroundTasks(20000);
        JsonObject server = serverPassages(email);
        // Exactly one of each shows that pulling the passages down on sign-in did not push them
        // back as duplicates.
        assertEquals(1, server.getAsJsonArray("favorites").size());
        assertEquals(1, server.getAsJsonArray("highlights").size());
        assertEquals(1, server.getAsJsonArray("notes").size());
    }

    @Test
    public void aBookmarkMadeBeforeSigningInIsPushedOnce() throws IOException {
        String email = AppHost.newAccount("secret1");
        // The bookmark is made with no one signed in.
        MainActivity main = AppHost.skipToReader();
        ESVDatabase.addFavorite(main, JOHN_1_1, null);
        AppHost.openDrawerItem(main, R.id.main_menu_settings);
        AppHost.settle(300);
        // The login fields are filled only after the settings screen's progress dialog has gone.
        assertTrue(AppHost.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("PROGRESS_DIALOG_FRAGMENT") == null, 20000));
        ((TextView) main.findViewById(R.id.settings_email_login_edit_text)).setText(email);
        ((TextView) main.findViewById(R.id.settings_password_login_edit_text)).setText("secret1");
        AppHost.tap(main.findViewById(R.id.settings_log_in_button));
        assertTrue(AppHost.waitFor(() -> serverPassages(email).get("favorites").toString().contains("43001001"), 20000));
        AppHost.waitForBackgroundTasks(20000);

        // The relaunch syncs again, and a count still at one shows the bookmark made before
        // sign-in is not pushed a second time.
        relaunch();
        assertEquals(1, serverPassages(email).getAsJsonArray("favorites").size());
        assertTrue(ESVDatabase.isFavorite(JOHN_1_1));
    }

    @Test
    public void passagesDeletedOnTheServerDisappearAndTheCoreDataVersionIsKept() throws IOException {
        String email = AppHost.newAccount("secret1");
        MainActivity main = AppHost.signIn(email, "secret1");
        ESVDatabase.addFavorite(main, JOHN_1_1, null);
        ESVDatabase.addNote(main, new BibleRange[] {GENESIS_2_7}, "Dust of the ground", null);
        assertTrue(AppHost.waitFor(() -> serverPassages(email).toString().matches("(?s)(?=.*43001001)(?=.*Dust of the ground).*"), 20000));
        AppHost.waitForBackgroundTasks(20000);

        for (String type : new String[] {"favorite", "note"}) {
            // The list keys are the type names plus "s"; each list holds one item here, so the
            // first entry's server id is the one to delete.
            int id = serverPassages(email).getAsJsonArray(type + "s").get(0).getAsJsonObject().get("id").getAsInt();
            AppHost.server("DELETE", "https://app.service.example/api/Values/DeleteObjectByUsernameTypeId/" + email + "/" + type + "/" + id,
                    token(email), null);
        }
        // The deletions happen outside the app, so the launcher's sync must notice them and remove
        // both local rows.
        relaunch();
        assertFalse(ESVDatabase.isFavorite(JOHN_1_1));
        assertTrue(ESVDatabase.getNotes(GENESIS_2_7).isEmpty());

        User user = AppState.getInstance(main).getCurrentUser();
        // The server's current version is read with the user's core token; the user object and the
        // saved setting must both hold that same number, which must be above 1.
        int serverVersion = JsonParser.parseString(AppHost.server("GET", "https://api.service.example/api/bible-app-data/conditional?version=0",
                user.getCoreAccessToken(), null)).getAsJsonObject().get("serverVersion").getAsInt();
        assertTrue(serverVersion > 1);
        assertEquals(serverVersion, user.getCoreBibleDataVersion());
        assertEquals(serverVersion, SettingsHelper.getInt(AppState.SETTINGS_USER_CORE_BIBLE_DATA_VERSION_KEY, 0));
    }

    /** The launcher again: a logged-in user goes to the reader, which syncs. */
    private static void relaunch() {
        // The 2.1 s pause lets the launcher move on before next() takes the activity it started.
        Activity splash = AppHost.launch();
        AppHost.settle(2100);
        AppHost.next(splash);
        AppHost.waitForBackgroundTasks(20000);
    }

    private static String token(String email) throws IOException {
        // A password grant sent form-encoded; a new token is requested on every call.
        return JsonParser.parseString(AppHost.server("POST", "https://app.service.example/Token", null,
                "grant_type=password&username=" + email + "&password=secret1")).getAsJsonObject().get("access_token").getAsString();
    }

    /** What the server holds for the account: favorites, highlights and notes. */
    private static JsonObject serverPassages(String email) {
        // The IOException is rethrown unchecked so this can be called inside waitFor lambdas.
        try {
            return JsonParser.parseString(AppHost.server("GET", "https://app.service.example/api/Values/GetUserInfoByUsername/" + email,
                    token(email), null)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
