/*
 * Plays a sermon through the real MediaPlayerManager singleton. Robolectric's ShadowMediaPlayer is
 * registered with a ten-minute stream, and the sermon is reached through RelatedResourcesTest's
 * helpers. The test builds the playback service itself from the intent the app queued.
 * Notification buttons are "pressed" by passing each PendingIntent's saved intent to
 * onStartCommand by hand. Two shadows keep the media session's callback and route MediaController
 * transport commands to it. The singleton is cleared after each test.
 */
package com.garsabex.macarthurstudybible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Handler;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garsabex.macarthurstudybible.managers.MediaPlayerManager;
import com.garsabex.macarthurstudybible.services.MediaPlayerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** A resource's sermon audio, the featured sermon, and the playback notification. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AudioTest.HostSession.class, AudioTest.HostTransportControls.class})
public class AudioTest {

    // ShadowMediaPlayer only gives a duration to data sources registered with addMediaInfo, so
    // this must be exactly the URL the app plays.
    private static final String SERMON = "https://app.service.example/media/in-the-beginning.mp3";

    /** Each test starts as a fresh process would, without the player of the one before. */
    @After
    public void dropPlayer() {
        // Nulls MediaPlayerManager's static field by reflection, so the next getInstance builds a
        // new player. This throws if the class has no field by this name.
        ReflectionHelpers.setStaticField(MediaPlayerManager.class, "mInstance", null);
    }

    @Test
    public void sermonPlaysSkipsFifteenSecondsSeeksAndPauses() {
        MainActivity main = openSermon();
        MediaPlayerManager player = MediaPlayerManager.getInstance();
        AppHost.tap(main.findViewById(R.id.audio_play_image_view));
        assertTrue(AppHost.waitFor(player::isPlaying, 10000));
        // "10:00" follows from the 600000 ms registered in openSermon: 600000 / 60000 = 10
        // minutes.
        assertEquals("10:00", ((TextView) main.findViewById(R.id.audio_total_duration_text_view)).getText().toString());

        int start = player.getCurrentPositionMillis();
        AppHost.tap(main.findViewById(R.id.audio_forward_image_view));
        AppHost.settle(100);
        // The check is ">=" rather than "==" because playback keeps advancing during the settle.
        assertTrue(player.getCurrentPositionMillis() >= start + 15000);
        AppHost.tap(main.findViewById(R.id.audio_back_image_view));
        AppHost.settle(100);
        // This only proves the back button moved the position behind where forward left it; it
        // does not pin the rewind step.
        assertTrue(player.getCurrentPositionMillis() < start + 15000);

        SeekBar seekBar = main.findViewById(R.id.audio_seek_bar);
        // This gives the thumb's x: left padding plus the track width times the progress fraction.
        // For example, width 200, paddings 10 and progress 0 put it at x = 10.
        float thumb = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight())
                * seekBar.getProgress() / (float) seekBar.getMax();
        // The drag runs from the thumb to 60% of the view's width. With equal paddings that lands
        // at about 60% of the track, near 360000 ms, and the assertion only asks for the halfway
        // mark of 300000 to leave margin.
        AppHost.touch(seekBar, thumb, seekBar.getHeight() / 2f, seekBar.getWidth() * 0.6f - thumb, 0, 300, 100);
        // Seeking by dragging must not stop playback.
        assertTrue(player.isPlaying());
        assertTrue(player.getCurrentPositionMillis() >= 300000);

        // The same play button toggles, so a second tap pauses.
        AppHost.tap(main.findViewById(R.id.audio_play_image_view));
        AppHost.settle(100);
        assertFalse(player.isPlaying());
    }

    @Test
    public void featuredSermonOpensFromTheDrawer() {
        MainActivity main = AppHost.skipToReader();
        AppHost.openDrawerItem(main, R.id.main_menu_featured);
        // The detail screen loads asynchronously, so the test polls for its title view before
        // reading it.
        assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.resource_detail_title_text_view) != null, 10000));
        assertEquals("A Letter About Forgiveness", ((TextView) main.findViewById(R.id.resource_detail_title_text_view)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.audio_container_view).getVisibility());
    }

    @Test
    public void notificationShowsWhileAudioPlaysAndItsButtonsControlIt() {
        MainActivity main = openSermon();
        MediaPlayerManager player = MediaPlayerManager.getInstance();
        AppHost.tap(main.findViewById(R.id.audio_play_image_view));
        assertTrue(AppHost.waitFor(player::isPlaying, 10000));

        // This must run after playback has started, because it looks for the service intent the
        // app queued when play was tapped.
        ServiceController<MediaPlayerService> service = startedService();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(MediaPlayerService.NOTIFICATION_ID);
        assertEquals("gty_playback", notification.getChannelId());
        assertEquals("In the Beginning", shadowOf(notification).getContentText().toString());
        // Only the middle action (index 1) and the last one (index 2) are pressed below:
        // play/pause and forward.
        assertEquals(3, notification.actions.length);

        int start = player.getCurrentPositionMillis();
        press(service, notification.actions[2]);
        // Forward from the notification moves at least the same 15 s as the on-screen button.
        assertTrue(player.getCurrentPositionMillis() >= start + 15000);
        press(service, notification.actions[1]);
        assertFalse(player.isPlaying());
        // The notification is fetched again because pausing rebuilds it: its middle action now
        // carries ACTION_PLAY.
        notification = shadowOf(notifications).getNotification(MediaPlayerService.NOTIFICATION_ID);
        assertEquals(MediaPlayerService.ACTION_PLAY, shadowOf(notification.actions[1].actionIntent).getSavedIntent().getAction());

        // Swiped away while paused, it stops and is gone.
        service.get().onStartCommand(shadowOf(notification.deleteIntent).getSavedIntent(), 0, 3);
        // The notification's delete intent is what a swipe sends; passing it to the service while
        // paused removes the notification.
        assertNull(shadowOf(notifications).getNotification(MediaPlayerService.NOTIFICATION_ID));
    }

    /** The host knows the sermon's stream; the reader's Genesis 1:1 resources list opens it. */
    private static MainActivity openSermon() {
        // MediaInfo takes a duration of 600000 ms and a preparation delay of 0, so prepare
        // completes without waiting.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SERMON), new ShadowMediaPlayer.MediaInfo(600000, 0));
        MainActivity main = RelatedResourcesTest.openChapterResources();
        RelatedResourcesTest.click(main.findViewById(R.id.related_resources_recycler_view), "In the Beginning");
        assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.audio_play_image_view) != null, 10000));
        return main;
    }

    /** Android starts the service the app asked for; here the host does it. */
    private static ServiceController<MediaPlayerService> startedService() {
        // getNextStartedService removes each intent it returns, so any intents for other services
        // queued before this one are consumed. The loop ends at null.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (MediaPlayerService.class.getName().equals(intent.getComponent().getClassName())) {
                // The service is built with the app's own intent, and startCommand(0, 1) delivers
                // that intent to onStartCommand. The settle lets work it posted run before the
                // notification is read.
                ServiceController<MediaPlayerService> service = Robolectric.buildService(MediaPlayerService.class, intent).create();
                service.startCommand(0, 1);
                AppHost.settle(100);
                return service;
            }
        }
        // Reached when the queue empties without the app ever asking for MediaPlayerService.
        throw new AssertionError("MediaPlayerService not started");
    }

    /** A notification button sends its intent to the service. */
    private static void press(ServiceController<MediaPlayerService> service, Notification.Action action) {
        // This calls onStartCommand directly with the intent the PendingIntent wraps, rather than
        // sending the PendingIntent. The start ids 1, 2 and 3 used in this class only increase.
        service.get().onStartCommand(shadowOf(action.actionIntent).getSavedIntent(), 0, 2);
        AppHost.settle(100);
    }

    /** The host's media session service keeps the session's callback (Robolectric's drops it)... */
    @Implements(MediaSession.class)
    public static class HostSession extends ShadowMediaSession {
        /**
         * The field is static so HostTransportControls, a separate shadow with no link to the
         * session, can reach it. The last callback set wins, and it stays null until a session
         * sets one.
         */
        static MediaSession.Callback sCallback;

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            // The handler is ignored, so commands reach the callback on the caller's thread, not
            // on that handler.
            sCallback = callback;
        }
    }

    /** ...and hands a controller's command to it, as Android's session service does. */
    @Implements(MediaController.TransportControls.class)
    public static class HostTransportControls {
        /**
         * Each command calls the stored callback synchronously. If no session has set a callback
         * yet, sCallback is null and these throw NullPointerException.
         */
        @Implementation
        protected void play() {
            HostSession.sCallback.onPlay();
        }

        @Implementation
        protected void pause() {
            HostSession.sCallback.onPause();
        }

        @Implementation
        protected void fastForward() {
            // Fast-forward and rewind map one-to-one onto the session callback, as play and pause
            // do.
            HostSession.sCallback.onFastForward();
        }

        @Implementation
        protected void rewind() {
            HostSession.sCallback.onRewind();
        }

        @Implementation
        protected void skipToNext() {
            // Track skips are forwarded the same way, though no test here presses them.
            HostSession.sCallback.onSkipToNext();
        }

        @Implementation
        protected void skipToPrevious() {
            HostSession.sCallback.onSkipToPrevious();
        }

        @Implementation
        protected void stop() {
            HostSession.sCallback.onStop();
        }
    }
}
