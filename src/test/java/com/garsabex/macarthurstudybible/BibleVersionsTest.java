/*
 * Exercises the Bible versions screen against the served catalogue. The built-in version is row 0
 * and the served KJV is row 1. Downloads run because RunningJobScheduler runs each enqueued
 * JobIntentService job on a new thread instead of only recording it, so every check polls with
 * waitFor. A catalogue refresh is triggered by calling Application.onCreate again, since the app
 * fetches the catalogue at start. A marker file placed in the installed folder shows when a
 * download has replaced the folder.
 */
package com.garsabex.macarthurstudybible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.JobIntentService;
import androidx.recyclerview.widget.RecyclerView;

import com.garsabex.macarthurstudybible.biblereader.data.ESVDatabase;
import com.garsabex.macarthurstudybible.helpers.BibleVersionHelper;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.models.BibleVersion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJobScheduler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

/** The Bible versions list, download, update, re-download and switch. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BibleVersionsTest.RunningJobScheduler.class)
public class BibleVersionsTest {

    /**
     * Used both as the catalogue key and as the name of the version's folder under the download
     * path.
     */
    private static final String KJV = "King James Version";
    /**
     * Reader text that only appears once KJV is shown; the built-in version shows "In the
     * beginning" instead.
     */
    private static final String KJV_TEXT = "Paul, a prisoner";

    @Test
    public void listShowsTheBuiltInVersionFirstAndTheServedOnesWithTheirCovers() {
        MainActivity main = startReader();
        RecyclerView list = openVersions(main);
        // Three rows: the built-in version plus two served ones.
        assertEquals(3, list.getChildCount());
        // The built-in cover comes straight from a drawable resource, so it can be checked without
        // waiting.
        assertEquals(R.drawable.cover_esv_en, shadowOf(cover(list, 0)).getCreatedFromResId());
        // A served cover starts as the placeholder and loads asynchronously. The check waits until
        // the drawable is a bitmap not created from the placeholder resource.
        assertTrue(AppHost.waitFor(() -> cover(list, 1) instanceof BitmapDrawable
                && shadowOf(cover(list, 1)).getCreatedFromResId() != R.drawable.cover_placeholder, 20000));
    }

    @Test
    public void downloadSelectsTheVersionWhoseTextSearchAndCrossReferencesTheReaderUses() {
        MainActivity main = startReader();
        download(main);
        // The download also stores KJV as the selected Bible under this settings key.
        assertEquals(KJV, SettingsHelper.getString("SETTINGS_SELECTED_BIBLE_KEY", null));

        AppHost.tap(main.findViewById(R.id.main_header_search_image_button));
        EditText search = main.findViewById(R.id.main_menu_search_edit_text);
        search.setText("Onesimus");
        // This simulates the keyboard's search key, which is what starts the search.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(AppHost.waitFor(() -> text(main.findViewById(R.id.main_menu_search_results_recycler_view)).contains("PHILEMON"), 20000));

        AppHost.tap(main.findViewById(R.id.main_menu_back_button));
        AppHost.pressVerse(main, "57001002", false);
        // The cross-reference must come from the downloaded version's data for this to appear.
        assertTrue(AppHost.waitFor(() -> text(main.findViewById(R.id.container)).contains("Colossians 4:17"), 20000));
        // The tap went into the reading history, whose database helper (static) the next test keeps.
        ESVDatabase.clearHistory();
    }

    @Test
    public void aNewerServedVersionMarksTheInstalledOneUpdatableAndUpdatingReplacesIt() throws IOException {
        MainActivity main = startReader();
        download(main);
        File marker = marker();
        // Asks the test host to raise the served version number of KJV. The request must succeed
        // before the refresh below.
        post("https://app.service.example/test/bump-version/King%20James%20Version");
        // The catalogue is fetched at the app's start.
        RuntimeEnvironment.getApplication().onCreate();
        // Polls because the catalogue fetch started by onCreate finishes asynchronously.
        assertTrue(AppHost.waitFor(() -> BibleVersionHelper.getCachedBibleVersion(KJV).getIsUpdatable(), 20000));

        RecyclerView list = openVersions(main);
        // Row 1 is KJV; its update badge shows only once the flag is set.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.bible_version_update_available_image_view).getVisibility());
        AppHost.tap(list.getChildAt(1));
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        // An update replaces the whole version folder, so the marker disappears and the updatable
        // flag is cleared.
        assertTrue(AppHost.waitFor(() -> !marker.exists() && !BibleVersionHelper.getCachedBibleVersion(KJV).getIsUpdatable(), 20000));
    }

    @Test
    public void longPressRedownloadsAnInstalledVersion() throws IOException {
        MainActivity main = startReader();
        download(main);
        File marker = marker();
        // A long press on an installed version offers a re-download instead of switching to it.
        AppHost.longPress(openVersions(main).getChildAt(1));
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        // The marker being gone, together with a book file being present, shows the folder was
        // rebuilt from a fresh download and not just emptied.
        assertTrue(AppHost.waitFor(() -> !marker.exists() && new File(marker.getParentFile(), "books/philemon_1.xml").exists(), 20000));
    }

    @Test
    public void aTapSwitchesBetweenInstalledVersions() {
        MainActivity main = startReader();
        download(main);
        // Installed versions switch on a tap alone, with no dialog, so the reader check follows
        // the tap directly.
        AppHost.tap(openVersions(main).getChildAt(0));
        assertReaderShows(main, "In the beginning");
        AppHost.tap(openVersions(main).getChildAt(1));
        assertReaderShows(main, KJV_TEXT);
    }

    @Test
    public void aFailedDownloadShowsItsErrorAndKeepsTheSelection() {
        MainActivity main = startReader();
        // The served version's zip is missing.
        BibleVersion kjv = BibleVersionHelper.getCachedBibleVersion(KJV);
        // The URL is rewritten so the host has no file at it. The cache then holds only this
        // entry, which still sits at row 1 after the built-in version.
        kjv.setDownloadURL(kjv.getDownloadURL().replace(".zip", "-missing.zip"));
        BibleVersionHelper.cacheBibleVersionsList(new BibleVersion[] {kjv});
        AppHost.tap(openVersions(main).getChildAt(1));
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()
                .toString().equals(main.getString(R.string.alert_bible_download_error)), 20000));
        // The selection stays on the built-in version when the download fails.
        assertEquals("ESV Bible English", SettingsHelper.getString("SETTINGS_SELECTED_BIBLE_KEY", null));
        assertFalse(BibleVersionHelper.bibleHasBeenDownloaded(kjv));
    }

    /** Updatable when cached, and the served number is higher or the cached copy was already flagged. */
    @Test
    public void theCatalogueMarksACachedVersionUpdatableByItsNumbers() {
        startReader();
        assertFalse(BibleVersionHelper.getCachedBibleVersion(KJV).getIsUpdatable());
        int served = BibleVersionHelper.getCachedBibleVersion(KJV).getVersionNumber();
        // For example, with served number n: cached n-1 becomes updatable, cached n unflagged
        // stays not updatable, and cached n already flagged keeps its flag.
        assertTrue(refreshWithCached(served - 1, false));
        assertFalse(refreshWithCached(served, false));
        assertTrue(refreshWithCached(served, true));
    }

    /** Caches the version with the given number and flag, then lets the app fetch the catalogue at its start. */
    private static boolean refreshWithCached(int versionNumber, boolean updatable) {
        BibleVersion cached = BibleVersionHelper.getCachedBibleVersion(KJV);
        cached.setVersionNumber(versionNumber);
        cached.setIsUpdatable(updatable);
        // "cached" marks the stale entry, so the wait below ends when the refreshed catalogue has
        // replaced it.
        cached.setLanguage("cached");
        BibleVersionHelper.cacheBibleVersionsList(new BibleVersion[] {cached});
        RuntimeEnvironment.getApplication().onCreate();
        assertTrue(AppHost.waitFor(() -> !"cached".equals(BibleVersionHelper.getCachedBibleVersion(KJV).getLanguage()), 20000));
        return BibleVersionHelper.getCachedBibleVersion(KJV).getIsUpdatable();
    }

    private MainActivity startReader() {
        MainActivity main = AppHost.skipToReader();
        // The catalogue is fetched at start; every test needs the KJV entry cached before touching
        // the list.
        assertTrue(AppHost.waitFor(() -> BibleVersionHelper.getCachedBibleVersion(KJV) != null, 20000));
        return main;
    }

    private static void download(MainActivity main) {
        AppHost.tap(openVersions(main).getChildAt(1));
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertReaderShows(main, KJV_TEXT);
    }

    /** The reader shows the text and the action screen has closed. */
    private static void assertReaderShows(MainActivity main, String text) {
        // The action fragment must be gone too, so the next tap reaches the reader and not the
        // closing screen.
        assertTrue(AppHost.waitFor(() -> AppHost.readerText(main).contains(text)
                && main.getSupportFragmentManager().findFragmentByTag("BIBLE_ACTION_FRAGMENT") == null, 20000));
    }

    /** A file in the installed version's folder that a fresh download does not hold. */
    private static File marker() throws IOException {
        File marker = new File(BibleVersionHelper.getBibleVersionDownloadPath(KJV), KJV + "/marker.txt");
        // createNewFile returns false if the file already exists, and it throws if the folder is
        // missing. So this requires an installed folder without a marker.
        assertTrue(marker.createNewFile());
        return marker;
    }

    private static RecyclerView openVersions(MainActivity main) {
        AppHost.tap(main.findViewById(R.id.main_header_library_button));
        // The settle lets the picker open and its rows bind before the list is returned.
        AppHost.settle(1000);
        return main.findViewById(R.id.bible_picker_recycler_view);
    }

    private static Drawable cover(RecyclerView list, int position) {
        return ((ImageView) list.getChildAt(position).findViewById(R.id.bible_version_cover_image_view)).getDrawable();
    }

    private static void clickLatestDialog(int which) {
        // Taps whichever dialog was shown last, so it must be called right after the action that
        // opened the intended dialog.
        AppHost.tap(((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which));
        AppHost.settle(500);
    }

    private static String text(View view) {
        if (view instanceof TextView) {
            // A newline is appended so texts from separate views do not run together in contains
            // checks.
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder text = new StringBuilder();
        // Walks children depth-first. Views that are neither TextViews nor groups add an empty
        // string.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    private static void post(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // An empty body is written because setDoOutput sends the request with a body, and POST
            // is what the host's endpoint takes.
            out.write(new byte[0]);
        }
        // Fails the test unless the host accepted the change.
        assertEquals(200, connection.getResponseCode());
    }

    /** Android's job scheduler hands enqueued work to the JobIntentService; Robolectric's only records it. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class RunningJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            // The service class comes from the job's component name, and Robolectric creates it
            // before its work is run.
            try {
                JobIntentService service = (JobIntentService) Robolectric.setupService(
                        Class.forName(job.getService().getClassName()).asSubclass(JobIntentService.class));
                // onHandleWork is protected, so it is called by reflection after setAccessible.
                Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
                onHandleWork.setAccessible(true);
                // A new thread lets enqueue return at once, as the real scheduler does, which is
                // why callers poll with waitFor.
                new Thread(() -> {
                    try {
                        onHandleWork.invoke(service, work.getIntent());
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }).start();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            // Always reports success. A reflection failure above throws instead of returning a
            // failure code.
            return JobScheduler.RESULT_SUCCESS;
        }
    }
}
