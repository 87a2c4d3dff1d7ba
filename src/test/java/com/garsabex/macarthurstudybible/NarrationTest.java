/*
 * Drives ESV narration through MainActivity's header controls under Robolectric, with the stream
 * URLs registered as ShadowMediaPlayer media so playback runs with no network. Most tests build
 * the reader with AppHost.skipToReader and start playback with listen(), which taps the listen
 * button, confirms the prompt and returns the MediaPlayerManager singleton once it reports
 * playing. Assertions then read the header title, the reader fragment's location and saved
 * settings. The singleton is static, so dropPlayer clears it after each test. The last test calls
 * BibleReference.getStreamURLFromReference directly to check how version and network shape the
 * URL.
 */
package com.garsabex.macarthurstudybible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;
import com.garsabex.macarthurstudybible.fragments.BibleReaderFragment;
import com.garsabex.macarthurstudybible.helpers.BibleVersionHelper;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.managers.MediaPlayerManager;
import com.shehabic.droppy.views.DroppyMenuContainerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Bible narration from the header's listen button, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class NarrationTest {

    /** Each test starts as a fresh process would, without the player of the one before. */
    @After
    public void dropPlayer() {
        // Clearing the static field makes the next getInstance build a new manager; without this a
        // test could inherit a player that is still playing or still holds the previous reference.
        ReflectionHelpers.setStaticField(MediaPlayerManager.class, "mInstance", null);
    }

    /**
     * Every step runs against the one player returned by listen, and first is the verse narration
     * started on; each later title check is relative to it.
     */
    @Test
    public void listenPlaysPausesStepsVersesSetsSpeedTracksAndStops() {
        knowGenesisClips();
        MainActivity main = AppHost.skipToReader();
        MediaPlayerManager player = listen(main);
        BibleReference first = player.getCurrentBibleReference();
        assertEquals(first.toString(), title(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_header_sermon_narration_controls_layout).getVisibility());

        AppHost.tap(main.findViewById(R.id.main_header_sermon_narration_jump_forward_button));
        // Jump forward should move the header title to the verse after first and keep playing;
        // waitFor polls for up to 10000 ms because the next clip is prepared asynchronously.
        assertTrue(AppHost.waitFor(() -> first.nextVerse().toString().equals(title(main)) && player.isPlaying(), 10000));
        AppHost.tap(main.findViewById(R.id.main_header_sermon_narration_jump_back_button));
        assertTrue(AppHost.waitFor(() -> first.toString().equals(title(main)) && player.isPlaying(), 10000));

        AppHost.tap(main.findViewById(R.id.main_header_sermon_narration_play_pause_button));
        AppHost.settle(100);
        assertFalse(player.isPlaying());
        AppHost.tap(main.findViewById(R.id.main_header_sermon_narration_play_pause_button));
        AppHost.settle(100);
        assertTrue(player.isPlaying());

        AppHost.tap(main.findViewById(R.id.main_header_sermon_narration_speed_button));
        AppHost.settle(300);
        ViewGroup speeds = AppHost.find(main.getWindow().getDecorView(), DroppyMenuContainerView.class);
        // The speed menu's children are indexed by the speed constants, so the child at
        // NARRATION_SPEED_1_5x is the 1.5x entry.
        AppHost.tap(speeds.getChildAt(MediaPlayerManager.NARRATION_SPEED_1_5x));
        AppHost.settle(300);
        // The default of -1 makes a missing setting fail the check rather than match a real speed.
        assertEquals(MediaPlayerManager.NARRATION_SPEED_1_5x, SettingsHelper.getInt("SETTINGS_NARRATION_SPEED_KEY", -1));

        // Moving the reader to John 1:1 takes it away from the narrated chapter, so the tracking
        // button has something to undo.
        main.onShowBibleLocation(new BibleReference("John", 1, 1), null);
        AppHost.settle(500);
        assertEquals("John", reader(main).getCurrentLocation().getBook());
        AppHost.tap(main.findViewById(R.id.main_header_narration_tracking_button));
        AppHost.settle(500);
        // Only book and chapter are compared, because the tracking button is expected to bring the
        // reader back to the narrated chapter, not to a particular verse.
        assertTrue(first.sharesBookAndChapter(reader(main).getCurrentLocation()));

        AppHost.tap(main.findViewById(R.id.main_header_sermon_narration_stop_button));
        AppHost.settle(100);
        assertFalse(player.isPlaying());
        assertEquals(View.GONE, main.findViewById(R.id.main_header_sermon_narration_controls_layout).getVisibility());
    }

    @Test
    public void turningTheScreenWhileNarratingLeavesNoUpdatesOnTheOldScreen() {
        knowGenesisClips();
        MainActivity main = AppHost.skipToReader();
        listen(main);
        // The handler and runnable are read from the old activity before recreate, since the new
        // instance gets its own fields.
        Handler updates = ReflectionHelpers.getField(main, "mMediaPlayerHandler");
        Runnable update = ReflectionHelpers.getField(main, "mMediaPlayerRunnable");
        main.recreate();
        AppHost.settle(1100);
        // After more than a second of settling, the old activity's handler must hold no pending
        // post of its runnable, so no update can reach the discarded screen.
        assertFalse(updates.hasCallbacks(update));
    }

    @Test
    @Config(shadows = BibleVersionsTest.RunningJobScheduler.class)
    public void versionWithoutNarrationSaysSoInWords() {
        MainActivity main = AppHost.skipToReader();
        // The catalogue download is asynchronous, so the test waits up to 20 s for Reina-Valera
        // 1909 to be cached before it can be picked.
        assertTrue(AppHost.waitFor(() -> BibleVersionHelper.getCachedBibleVersion("Reina-Valera 1909") != null, 20000));
        AppHost.tap(main.findViewById(R.id.main_header_library_button));
        AppHost.settle(1000);
        // The third row of the picker (index 2) is the version chosen; the positive button then
        // confirms the switch.
        AppHost.tap(((ViewGroup) main.findViewById(R.id.bible_picker_recycler_view)).getChildAt(2));
        AppHost.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // Spanish text in the reader and the action fragment gone together mean the version change
        // has finished.
        assertTrue(AppHost.waitFor(() -> AppHost.readerText(main).contains("PABLO, prisionero de Jesucristo")
                && main.getSupportFragmentManager().findFragmentByTag("BIBLE_ACTION_FRAGMENT") == null, 20000));
        assertEquals("Reina-Valera 1909", SettingsHelper.getString("SETTINGS_SELECTED_BIBLE_KEY", null));
        AppHost.tap(main.findViewById(R.id.main_header_listen_verse_button));
        // The alert text is compared to the string resource, not to a hard-coded sentence.
        assertEquals(main.getString(R.string.alert_bible_narration_unavailable), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void lastVerseOfAChapterAdvancesToTheNextChapterAndTheReaderFollows() {
        knowGenesisClips();
        // Genesis 1:31 is registered again with a length of 3000 ms after knowGenesisClips, so
        // that verse ends within the wait below and narration rolls into chapter 2.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://audio.esv.org/hw/lq/01001031/"), new ShadowMediaPlayer.MediaInfo(3000, 0));
        MainActivity main = AppHost.skipToReader();
        main.onShowBibleLocation(new BibleReference("Genesis", 2, 1), null);
        AppHost.settle(500);
        MediaPlayerManager player = listen(main);
        AppHost.tap(main.findViewById(R.id.main_header_sermon_narration_jump_back_button));
        // Jumping back from Genesis 2:1 crosses the chapter boundary to 1:31; the following wait
        // sees 1:31 finish and 2:1 start.
        assertTrue(AppHost.waitFor(() -> "Genesis 1:31".equals(title(main)), 10000));
        assertTrue(AppHost.waitFor(() -> "Genesis 2:1".equals(title(main)) && player.isPlaying(), 10000));
        assertEquals("Genesis 2", reader(main).getCurrentLocation().getChapterTitle());
    }

    @Test
    public void streamUrlFollowsTheSelectedVersionAndNetwork() {
        BibleReference philemon = new BibleReference("Philemon", 1, 5);
        SettingsHelper.setString("SETTINGS_SELECTED_BIBLE_KEY", "ESV Bible English");
        // The ESV path encodes book, chapter and verse as 57, 001 and 005; with no network info
        // set, the lq segment is used.
        assertEquals("https://audio.esv.org/hw/lq/57001005/", BibleReference.getStreamURLFromReference(philemon));
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        // Once a connected Wi-Fi network is reported, the same reference gets the mq segment.
        assertEquals("https://audio.esv.org/hw/mq/57001005/", BibleReference.getStreamURLFromReference(philemon));

        // The group abbreviation comes from the version catalogue the app fetches at its start.
        assertTrue(AppHost.waitFor(() -> BibleVersionHelper.getBibleVersionAbbreviation("King James Version") != null, 10000));
        SettingsHelper.setString("SETTINGS_SELECTED_BIBLE_KEY", "King James Version");
        // For this version the URL is per chapter (book 57, chapter 001) under the KJV
        // abbreviation, so the verse number is dropped.
        assertEquals("https://cdn.studyapp.example/apps/bibleapp/KJV/57/001.mp3", BibleReference.getStreamURLFromReference(philemon));

        SettingsHelper.setString("SETTINGS_SELECTED_BIBLE_KEY", "Reina-Valera 1909");
        // A version without narration yields null, the case the unavailable alert in the other
        // test covers.
        assertNull(BibleReference.getStreamURLFromReference(philemon));
    }

    /** The host knows the ESV clips of Genesis 1 and 2 (not on Wi-Fi), each ten minutes long. */
    private static void knowGenesisClips() {
        // The step jumps by 970 after 1031, so verse takes 1001 to 1031 and then 2001 to 2025;
        // with the "01" prefix and six zero-padded digits, 1031 formats as 01001031, Genesis 1:31.
        for (int verse = 1001; verse <= 2025; verse += verse == 1031 ? 970 : 1) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(String.format("https://audio.esv.org/hw/lq/01%06d/", verse)),
                    new ShadowMediaPlayer.MediaInfo(600000, 0));
        }
    }

    /** The header's listen button, then "Yes" on its prompt, until the chapter plays. */
    private static MediaPlayerManager listen(MainActivity main) {
        AppHost.tap(main.findViewById(R.id.main_header_listen_verse_button));
        AppHost.settle(100);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        AppHost.tap(prompt.getButton(DialogInterface.BUTTON_POSITIVE));
        MediaPlayerManager player = MediaPlayerManager.getInstance();
        assertTrue(AppHost.waitFor(player::isPlaying, 10000));
        return player;
    }

    private static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.main_header_sermon_narration_title_text_view)).getText().toString();
    }

    private static BibleReaderFragment reader(MainActivity main) {
        return (BibleReaderFragment) main.getSupportFragmentManager().findFragmentByTag("BIBLE_READER_FRAGMENT");
    }
}
