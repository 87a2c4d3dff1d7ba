/*
 * Keeps one shared MediaPlayer that streams remote audio and drives Bible narration, reached
 * through a lazily created single instance. Generic resources go through
 * prepareExternalAudioSource, which checks connectivity and then runs
 * MediaPlayerCueExternalAssetRunnable on a new thread; that runnable uses prepareAsync and the
 * caller's listeners. Narration goes through narrateBibleReference, which either replays the
 * current stream or starts MediaPlayerCueExternalAssetAsyncTask; the task prepares synchronously
 * and wires in the manager's own listeners. Those listeners send broadcast intents and, on
 * completion, narrate the next reference while the state is still PLAYING. The player, the current
 * source, resource and reference, the narration state and the speed index are shared by both
 * paths. Playback speed is applied through PlaybackParams only on API 23 and above.
 */
package com.garsabex.macarthurstudybible.managers;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.IntDef;

import com.garsabex.macarthurstudybible.MainApplication;
import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;
import com.garsabex.macarthurstudybible.helpers.GTYAsyncTask;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.interfaces.BibleReaderNarrationListener;
import com.garsabex.macarthurstudybible.models.Resource;
import com.garsabex.macarthurstudybible.services.MediaPlayerService;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// This Class works by being able to stream external urls that contain mp3 file extensions
public class MediaPlayerManager implements MediaPlayer.OnCompletionListener
{
    /**
     * Broadcast action for a failed cue or a missing connection on the narration path; the extra
     * on the next line is put as true only by the internal onNotConnectedError.
     */
    public static final String ON_ERROR_NOTIFICATION_KEY                           = "com.garsabex.macarthurstudybible.ON_ERROR_NOTIFICATION_KEY";
    public static final String EXTRA_ERROR_NO_INTERNET_CONNECTION                  = "com.garsabex.macarthurstudybible.EXTRA_ERROR_NO_INTERNET_CONNECTION";

    /**
     * Sent by the internal prepared and completion listeners, so only cues started through
     * prepareExternalAudioSourceAsyncTask produce these broadcasts.
     */
    public static final String ON_PREPARED_NOTIFICATION_KEY                        = "com.garsabex.macarthurstudybible.ON_PREPARED_NOTIFICATION_KEY";
    public static final String ON_COMPLETION_NOTIFICATION_KEY                      = "com.garsabex.macarthurstudybible.ON_COMPLETION_NOTIFICATION_KEY";

    /**
     * Values stored in mNarrationState: play sets PLAYING, pause sets PAUSED, stop sets STOPPED,
     * and destroy and a failed cue set OFF.
     */
    public static final int NARRATION_STATE_OFF               = 0;
    public static final int NARRATION_STATE_STOPPED           = 1;
    public static final int NARRATION_STATE_PLAYING           = 2;
    public static final int NARRATION_STATE_PAUSED            = 3;
    public static final int NARRATION_STATE_NOT_CONNECTED     = 4;

    public static final String ON_START_NARRATION_NOTIFICATION_KEY                 = "com.garsabex.macarthurstudybible.ON_START_NARRATION_NOTIFICATION_KEY";
    public static final String ON_STOP_NARRATION_NOTIFICATION_KEY                  = "com.garsabex.macarthurstudybible.ON_STOP_NARRATION_NOTIFICATION_KEY";
    public static final String ON_NARRATE_VERSE_NOTIFICATION_KEY                   = "com.garsabex.macarthurstudybible.ON_NARRATE_VERSE_NOTIFICATION_KEY";
    public static final String ON_START_BIBLE_NARRATION_NOTIFICATION_NOTIFICATION_KEY   = "com.garsabex.macarthurstudybible.ON_START_BIBLE_NARRATION_NOTIFICATION_NOTIFICATION_KEY";
    public static final String ON_DISABLE_NARRATION_NOTIFICATION_KEY               = "com.garsabex.macarthurstudybible.ON_DISABLE_NARRATION_NOTIFICATION_KEY";

    /**
     * Each speed constant is an index into narrationSpeeds, so the two lists must stay in the same
     * order; for example NARRATION_SPEED_1_25x is 2 and selects 1.25f.
     */
    public static final int NARRATION_SPEED_0_75x                                       = 0;
    public static final int NARRATION_SPEED_1x                                       = 1;
    public static final int NARRATION_SPEED_1_25x                                    = 2;
    public static final int NARRATION_SPEED_1_5x                                    = 3;
    public static final int NARRATION_SPEED_2x                                       = 4;
    private static final float[] narrationSpeeds                                    = { 0.75f, 1.0f, 1.25f, 1.5f, 2.0f };
    
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static MediaPlayerManager mInstance;
    /**
     * Shared by both cue paths. destroy sets it to null, and either cue path builds a new player
     * when it finds null.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * The narration cue in flight. A new narration cue cancels it, and so does destroy.
     */
    private MediaPlayerCueExternalAssetAsyncTask mTask;
    /**
     * The URL last passed to setDataSource, compared by isCurrentDataSource so narration can skip
     * re-preparing the same stream.
     */
    private String mCurrentDataSource;
    private Resource mCurrentResource;
    /**
     * Non-null only for narration cues. The prepared listener uses it to start MediaPlayerService,
     * and the completion listener uses it to pick the next reference.
     */
    private BibleReference mCurrentBibleReference;
    private int mNarrationState                     = NARRATION_STATE_OFF;
    /**
     * The generic path's listener, told on play and stop. stop and a failed cue clear it.
     */
    private MediaPlayerManagerListener mInternalMediaManagerListener;
    /**
     * Read from settings once, when the single instance is built; NARRATION_SPEED_1x (index 1) is
     * the default.
     */
    @NarrationSpeed private int mNarrationSpeed               = SettingsHelper.getInt("SETTINGS_NARRATION_SPEED_KEY", NARRATION_SPEED_1x);

    @IntDef({ NARRATION_STATE_OFF, NARRATION_STATE_STOPPED, NARRATION_STATE_PLAYING, NARRATION_STATE_PAUSED, NARRATION_STATE_NOT_CONNECTED })
    @Retention(RetentionPolicy.SOURCE)
    public @interface NarrationState {};

    @IntDef({ NARRATION_SPEED_0_75x, NARRATION_SPEED_1x, NARRATION_SPEED_1_25x, NARRATION_SPEED_1_5x, NARRATION_SPEED_2x })
    @Retention(RetentionPolicy.SOURCE)
    public @interface NarrationSpeed {};

    private final static String TAG                 = MediaPlayerManager.class.getSimpleName();

    public interface MediaPlayerManagerListener
    {
        void onMediaPlayerManagerPlay();
        void onMediaPlayerManagerStop();
        void onCueExternalAssetError(Exception exception);
        void onNotConnectedError();
    }

    /**
     * Lazily builds the single instance on first use; later calls return that same object.
     */
    public static MediaPlayerManager getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new MediaPlayerManager();
        }
        return mInstance;
    }

    /**
     * Builds the player up front, so isPrepared reports true before any source has been cued.
     */
    private MediaPlayerManager()
    {
        mMediaPlayer = new MediaPlayer();
    }

    public void initialize()
    {
        /*
         * No initialization required.
         */
    }

    /**
     * Case-insensitive match for text ending in .mp3 or .wav, optionally followed by a query. For
     * example "a.MP3?x=1" matches, "a.mp3#t" does not because of the fragment, and null returns
     * false without matching.
     */
    public boolean isAudioLinkValid(String audioURL)
    {
        boolean result = false;

        if (audioURL != null)
        {
            final String REGEX = "^.*\\.(mp3|wav)(\\?.*)?$";
            Pattern pattern = Pattern.compile(REGEX, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(audioURL);
            result = matcher.matches();
        }

        return result;
    }

    /**
     * Does nothing when the resource or its audio URL is missing. Otherwise it cues on a new
     * thread when Wi-Fi or mobile is connected, or reports onNotConnectedError to the given
     * listener.
     */
    public void prepareExternalAudioSource(Resource resource, MediaPlayer.OnPreparedListener preparedListener, MediaPlayer.OnCompletionListener completionListener, MediaPlayerManagerListener mediaPlayerManagerListener)
    {
        if (resource != null && !TextUtils.isEmpty(resource.getAudioURL()))
        {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // If the connectivity service is unavailable, both infos stay null and the call takes
            // the not-connected branch.
            NetworkInfo wifiInfo = null;
            NetworkInfo mobileInfo = null;
            if (connectivityManager != null)
            {
                wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            }

            if ((wifiInfo != null && wifiInfo.isConnected())
                    || (mobileInfo != null && mobileInfo.isConnected()))
            {
                // Clearing the reference here stops narration chaining and the service start right
                // away, before the worker thread clears it again.
                mCurrentBibleReference = null;
                MediaPlayerCueExternalAssetRunnable runnable = new MediaPlayerCueExternalAssetRunnable(resource.getAudioURL(), resource, preparedListener, completionListener, mediaPlayerManagerListener);
                new Thread(runnable).start();
            }
            else
            {
                if (mediaPlayerManagerListener != null)
                {
                    mediaPlayerManagerListener.onNotConnectedError();
                }
            }
        }

    }

    /**
     * Prepared callback for narration cues: starts playback at the current speed, hands the
     * reference to MediaPlayerService, and broadcasts that preparation finished.
     */
    private MediaPlayer.OnPreparedListener mAsyncOnPreparedListener = new MediaPlayer.OnPreparedListener()
    {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer)
        {
           play();
           // Only narration cues carry a reference; generic resources skip the service start.
           if (mCurrentBibleReference != null)
           {
               Intent mediaPlayerServiceIntent = new Intent(MainApplication.getAppContext(), MediaPlayerService.class);
               mediaPlayerServiceIntent.setAction("com.garsabex.macarthurstudybible.action_play");
               mediaPlayerServiceIntent.putExtra("EXTRA_BIBLE_REFERENCE", mCurrentBibleReference);
               MainApplication.getAppContext().startService(mediaPlayerServiceIntent);
           }

           Intent intent =new Intent(ON_PREPARED_NOTIFICATION_KEY);
           MainApplication.getAppContext().sendBroadcast(intent);
        }
    };

    /**
     * Completion callback for narration cues. It broadcasts completion, then moves a verse ahead
     * for the first recognized Bible setting or a chapter ahead for the other two. Any other
     * setting value leaves the reference null, which ends the chain.
     */
    private MediaPlayer.OnCompletionListener mAsyncOnCompletionListener = new MediaPlayer.OnCompletionListener()
    {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer)
        {
            Intent intent =new Intent(ON_COMPLETION_NOTIFICATION_KEY);
            MainApplication.getAppContext().sendBroadcast(intent);

            if (mCurrentBibleReference != null)
            {
                BibleReference bibleReference = null;
                String selectedBibleString      = SettingsHelper.getString("SETTINGS_SELECTED_BIBLE_KEY", null);

                // The selected Bible setting decides the step size; an unset value (null) matches
                // no branch.
                if (TextUtils.equals(selectedBibleString, "ESV Bible English"))
                {
                    bibleReference = BibleReference.getNextVerse(mCurrentBibleReference);
                }
                else if (TextUtils.equals(selectedBibleString, "NASB English"))
                {
                    bibleReference = BibleReference.getNextChapter(mCurrentBibleReference);
                }
                else if (TextUtils.equals(selectedBibleString, "King James Version"))
                {
                    bibleReference = BibleReference.getNextChapter(mCurrentBibleReference);
                }

                // pause, stop or a failed cue changes the state before completion, so any of them
                // ends the chain here.
                if (mNarrationState == NARRATION_STATE_PLAYING  && bibleReference != null)
                {
                    // Only narrate if the state is still playing
                    narrateBibleReference(bibleReference);
                }
            }
        }
    };

    /**
     * Listener used by the narration path: play and stop are no-ops, and both error kinds become
     * ON_ERROR broadcasts.
     */
    private MediaPlayerManagerListener mAsyncMediaManagerListener = new MediaPlayerManagerListener
    ()
    {
        @Override
        public void onMediaPlayerManagerPlay() { }

        @Override
        public void onMediaPlayerManagerStop() { }

        @Override
        public void onCueExternalAssetError(Exception exception)
        {
            Intent intent = new Intent(ON_ERROR_NOTIFICATION_KEY);
            MainApplication.getAppContext().sendBroadcast(intent);
        }

        @Override
        public void onNotConnectedError()
        {
            Intent intent = new Intent(ON_ERROR_NOTIFICATION_KEY);
            intent.putExtra(EXTRA_ERROR_NO_INTERNET_CONNECTION, true);
            MainApplication.getAppContext().sendBroadcast(intent);
        }
    };

    /**
     * Starts a narration cue. It clears the resource and cancels any pending task first, so only
     * the most recent reference goes on to prepare.
     */
    public void prepareExternalAudioSourceAsyncTask(String dataSourceString, BibleReference bibleReference)
    {
        mCurrentResource = null;

        if (mTask != null)
        {
            mTask.cancel(true);
            mTask = null;
        }
        mTask = new MediaPlayerCueExternalAssetAsyncTask(dataSourceString, bibleReference, mAsyncOnPreparedListener, mAsyncOnCompletionListener, mAsyncMediaManagerListener);
        mTask.executeTask();
    }

    /**
     * Only checks that the player exists. It is true right after construction even with no source,
     * and false only after destroy.
     */
    public boolean isPrepared()
    {
        if (mMediaPlayer != null)
        {
            return true;
        }

        return false;
    }

    /**
     * Case-insensitive comparison with the last cued URL. A null argument, a null current source
     * or a destroyed player gives false.
     */
    public boolean isCurrentDataSource(String dataSourceString)
    {
        if (mMediaPlayer != null && mCurrentDataSource != null)
        {
            if (mCurrentDataSource.equalsIgnoreCase(dataSourceString))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * An IllegalStateException from a player in an invalid state is printed and reported as not
     * playing.
     */
    public boolean isPlaying()
    {
        boolean isPlaying = false;

        try
        {
            isPlaying = mMediaPlayer != null && mMediaPlayer.isPlaying() == true;
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }

        return isPlaying;
    }

    /**
     * Starts the player only when it is not already playing. It always notifies the generic
     * listener and sets PLAYING, even when playback was already running.
     */
    public void play()
    {
        Log.d(TAG, "play()");
        if (mMediaPlayer != null && mMediaPlayer.isPlaying() == false)
        {
            // On API 23+ the stored index is mapped to a speed before start; for example index 3
            // gives 1.5f from narrationSpeeds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                /*
                 * In order to set the playback speed of the MediaPlayer
                 */
                float playbackSpeed = narrationSpeeds[mNarrationSpeed];
                PlaybackParams playbackParams = null;

                try
                {
                    if (mMediaPlayer != null)
                    {
                        // Fresh params with only the speed set, as the narration cue sets them.
                        playbackParams = new PlaybackParams().setSpeed(playbackSpeed);
                        mMediaPlayer.setPlaybackParams(playbackParams);
                    }
                }
                catch (IllegalStateException e)
                {
                    e.printStackTrace();

                    // The retry builds the params in two steps. A second IllegalStateException is
                    // not caught and leaves play() before start.
                    playbackParams = new PlaybackParams();
                    playbackParams.setSpeed(playbackSpeed);

                    if (mMediaPlayer != null)
                    {
                        mMediaPlayer.setPlaybackParams(playbackParams);
                    }
                }
            }

            // Reached even on API 22 and below, where the speed setting is ignored.
            mMediaPlayer.start();
        }

        if (mInternalMediaManagerListener != null)
        {
            mInternalMediaManagerListener.onMediaPlayerManagerPlay();
        }
        mNarrationState = NARRATION_STATE_PLAYING;
    }

    /**
     * Sets PAUSED even if nothing was playing. Any state other than PLAYING makes the completion
     * listener stop chaining, and a stop-narration broadcast is sent.
     */
    public void pause()
    {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying() == true)
        {
            mMediaPlayer.pause();
        }
        mNarrationState = NARRATION_STATE_PAUSED;
        mAsyncBibleReaderNarrationListener.stopNarration();
    }

    // This is called when transitioning from verse 1 to verse 2, but does not change the narration state!
    private void pauseForNarrationTransition()
    {
        // An IllegalStateException from isPlaying or pause is printed and ignored so that
        // narrateBibleReference can go on to re-prepare.
        try
        {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying() == true)
            {
                mMediaPlayer.pause();
            }
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stops the player without resetting it; the next cue resets it. The listener is told before
     * it is cleared. Clearing the current source makes the next narration re-prepare instead of
     * replaying.
     */
    public void stop()
    {
        if (mMediaPlayer != null)
        {
            mMediaPlayer.stop();
        }

        if (mInternalMediaManagerListener != null)
        {
            mInternalMediaManagerListener.onMediaPlayerManagerStop();
        }

        mCurrentDataSource = null;
        mCurrentResource = null;
        mCurrentBibleReference = null;
        mInternalMediaManagerListener = null;

        mNarrationState = NARRATION_STATE_STOPPED;
    }

    /**
     * Cancels any narration cue and releases the player; after this, either cue path builds a new
     * MediaPlayer when it runs.
     */
    public void destroy()
    {
        if (mTask != null)
        {
            mTask.cancel(true);
            mTask = null;
        }

        if (mMediaPlayer != null)
        {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        mNarrationState = NARRATION_STATE_OFF;
    }

    /**
     * Silently ignored after destroy, when the player is null.
     */
    public void seekToPositionMillis(int positionMillis)
    {
        if (mMediaPlayer != null)
        {
            mMediaPlayer.seekTo(positionMillis);
        }
    }

    /**
     * Reports 0 once the player has been released.
     */
    public int getCurrentPositionMillis()
    {
        if (mMediaPlayer != null)
        {
            return mMediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    /**
     * Falls back to "00:00" when there is no player.
     */
    public String getCurrentPositionString()
    {
        if (mMediaPlayer != null)
        {
            return generateTimeFormattedString(mMediaPlayer.getCurrentPosition());
        }
        return generateTimeFormattedString(0);
    }

    /**
     * Reports 0 once the player has been released.
     */
    public int getDurationMillis()
    {
        if (mMediaPlayer != null)
        {
            return mMediaPlayer.getDuration();
        }
        return 0;
    }

    public String getDurationString()
    {
        if (mMediaPlayer != null)
        {
            return generateTimeFormattedString(mMediaPlayer.getDuration());
        }
        return generateTimeFormattedString(0);
    }

    /**
     * Splits milliseconds into hours, minutes and seconds and shows hours only when non-zero. For
     * example 3,725,000 gives 1 h, 2 min, 5 s and "01:02:05", and 65,000 gives "01:05". -1
     * truncates to zero and gives "00:00".
     */
    public String generateTimeFormattedString(int duration)
    {
        int ms = duration;
        int hours = (int)(ms/(3600 * 1000));
        int remainingMinutes = (int)((ms - (hours * 3600 * 1000))/(60 * 1000));
        int remainingSeconds = (int)((ms - (hours * 3600 * 1000) - (remainingMinutes * 60 * 1000))/1000);

        String displayString = "";
        if (hours > 0)
        {
            displayString = String.format("%02d:%02d:%02d", hours, remainingMinutes, remainingSeconds);
        }
        else
        {
            displayString = String.format("%02d:%02d", remainingMinutes, remainingSeconds);
        }

        return displayString;
    }

    /**
     * Set only by the generic path's runnable; narration and stop clear it.
     */
    public Resource getCurrentResource()
    {
        return mCurrentResource;
    }

    /**
     * Set only by narration; the generic path and stop clear it.
     */
    public BibleReference getCurrentBibleReference()
    {
        return mCurrentBibleReference;
    }

    public int getNarrationState()
    {
        return mNarrationState;
    }

    public int getNarrationSpeed()
    {
        return mNarrationSpeed;
    }

    /**
     * Stores the index; it must be 0 to 4 or the narrationSpeeds lookup throws. On API 23+ it
     * applies the speed immediately while playing and saves it to settings. Below API 23 the value
     * stays in memory only.
     */
    public void setNarrationSpeed(@NarrationSpeed int narrationSpeed)
    {
        mNarrationSpeed = narrationSpeed;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            PlaybackParams playbackParams = null;

            // The new speed is applied right away only while playing; otherwise play() applies it
            if (mMediaPlayer != null && mMediaPlayer.isPlaying() == true)
            {
                try
                {
                    // setSpeed returns the same params object, so one expression builds and
                    // configures it.
                    playbackParams = new PlaybackParams().setSpeed(narrationSpeeds[mNarrationSpeed]);
                    mMediaPlayer.setPlaybackParams(playbackParams);
                }
                catch (IllegalStateException e)
                {
                    e.printStackTrace();


                    playbackParams = new PlaybackParams();
                    playbackParams.setSpeed(narrationSpeeds[mNarrationSpeed]);
                    mMediaPlayer.setPlaybackParams(playbackParams);
                }
            }
            
            SettingsHelper.setInt("SETTINGS_NARRATION_SPEED_KEY", mNarrationSpeed);
        }
    }

    /**
     * Narrates one reference. When Wi-Fi or mobile is connected and the reference maps to a stream
     * URL, it records the reference and broadcasts the verse, then either resumes the already-cued
     * stream or pauses and re-cues. A null URL does nothing at all.
     */
    public void narrateBibleReference(BibleReference bibleReference)
    {
        mCurrentResource = null;

        // Unlike prepareExternalAudioSource, this path uses the connectivity manager without a
        // null check.
        ConnectivityManager cm =
                (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if ((wifiInfo != null && wifiInfo.isConnected())
                || (mobileInfo != null && mobileInfo.isConnected()))
        {
            String streamURLString = BibleReference.getStreamURLFromReference(bibleReference);
            if (streamURLString != null)
            {
                mCurrentBibleReference = bibleReference;
                // Broadcast before preparing, so listeners learn the new reference even when the
                // stream still has to load.
                mAsyncBibleReaderNarrationListener.onNarrateVerse(bibleReference);

                // If the stream is already the current data source, it doesn't need to be prepared again
                if (isCurrentDataSource(streamURLString))
                {
                    play();
                    mAsyncBibleReaderNarrationListener.startBibleNarrationNotification(bibleReference);
                }
                else
                {
                    // Otherwise we must completely re-prepare
                    pauseForNarrationTransition();
                    // Pausing first matters because the cue task returns without doing anything
                    // while the player is still playing.
                    prepareExternalAudioSourceAsyncTask(streamURLString, bibleReference);
                }
            }
        }
        else
        {
            // Goes through the internal listener, so the result is an ON_ERROR broadcast with the
            // no-connection extra set to true.
            mAsyncMediaManagerListener.onNotConnectedError();
        }
    }

    /**
     * Steps back one verse for the first recognized Bible setting or one chapter for the other
     * two, then narrates. An unrecognized setting, a null result or OFF narration all go through
     * stop and a stop-narration broadcast.
     */
    public void narratePreviousVerse()
    {
        BibleReference bibleReference = null;
        String selectedBibleString      = SettingsHelper.getString("SETTINGS_SELECTED_BIBLE_KEY", null);

        if (TextUtils.equals(selectedBibleString, "ESV Bible English"))
        {
            bibleReference = BibleReference.getPreviousVerse(mCurrentBibleReference);
        }
        else if (TextUtils.equals(selectedBibleString, "NASB English"))
        {
            bibleReference = BibleReference.getPreviousChapter(mCurrentBibleReference);
        }
        else if (TextUtils.equals(selectedBibleString, "King James Version"))
        {
            bibleReference = BibleReference.getPreviousChapter(mCurrentBibleReference);
        }

        // Only narrate if narration is turned on
        if (bibleReference != null  && mNarrationState != NARRATION_STATE_OFF)
        {
            narrateBibleReference(bibleReference);
        }
        else
        {
            // Stop the narration when the bibleReference is nil or narration is turned off
            stop();
            mAsyncBibleReaderNarrationListener.stopNarration();
        }
    }

    /**
     * Mirrors narratePreviousVerse in the forward direction, using the same per-setting verse or
     * chapter step.
     */
    public void narrateNextVerse()
    {
        BibleReference bibleReference = null;
        String selectedBibleString      = SettingsHelper.getString("SETTINGS_SELECTED_BIBLE_KEY", null);

        if (TextUtils.equals(selectedBibleString, "ESV Bible English"))
        {
            bibleReference = BibleReference.getNextVerse(mCurrentBibleReference);
        }
        else if (TextUtils.equals(selectedBibleString, "NASB English"))
        {
            bibleReference = BibleReference.getNextChapter(mCurrentBibleReference);
        }
        else if (TextUtils.equals(selectedBibleString, "King James Version"))
        {
            bibleReference = BibleReference.getNextChapter(mCurrentBibleReference);
        }

        // Only narrate if narration is turned on
        if (bibleReference != null && mNarrationState != NARRATION_STATE_OFF)
        {
            narrateBibleReference(bibleReference);
        }
        else
        {
            // Stop the narration when the bibleReference is nil or narration is turned off
            stop();
            mAsyncBibleReaderNarrationListener.stopNarration();
        }
    }

    /**
     * Used as the completion listener when a cue supplies none; it releases the whole player once
     * playback ends.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        destroy();
    }

    /**
     * Packs the player's numeric error codes into an exception message, for example what=1,
     * extra=-1004.
     */
    private Exception createMediaPlayerException(int what, int extra)
    {
        return new IOException("MediaPlayer error. what=" + what + ", extra=" + extra);
    }

    /**
     * Returns the player to idle and clears every current field with the state set to OFF. This
     * makes isCurrentDataSource false and stops completion chaining after a failure.
     */
    private void resetCueExternalAssetState()
    {
        if (mMediaPlayer != null)
        {
            try
            {
                mMediaPlayer.reset();
            }
            catch (IllegalStateException e)
            {
                e.printStackTrace();
            }
        }

        mCurrentDataSource = null;
        mCurrentResource = null;
        mCurrentBibleReference = null;
        mInternalMediaManagerListener = null;
        mNarrationState = NARRATION_STATE_OFF;
    }

    /**
     * Resets shared state first and then posts the error to the main looper, because it is called
     * from worker threads and player callbacks. With a null listener, only the reset happens.
     */
    private void dispatchCueExternalAssetError(final MediaPlayerManagerListener mediaPlayerManagerListener, final Exception exception)
    {
        resetCueExternalAssetState();

        if (mediaPlayerManagerListener == null)
        {
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                mediaPlayerManagerListener.onCueExternalAssetError(exception);
            }
        });
    }

    /**
     * Generic-resource cue, run on a thread started by prepareExternalAudioSource and using the
     * caller's listeners.
     */
    public class MediaPlayerCueExternalAssetRunnable implements Runnable
    {
        private String  mDataSource;
        private MediaPlayer.OnPreparedListener mOnPreparedListener;
        private MediaPlayer.OnCompletionListener mOnCompletionListener;
        private MediaPlayerManagerListener mMediaPlayerManagerListener;
        private Resource mResource;

        public MediaPlayerCueExternalAssetRunnable(String dataSourceString, Resource resource, MediaPlayer.OnPreparedListener onPreparedListener, MediaPlayer.OnCompletionListener onCompletionListener, MediaPlayerManagerListener mediaPlayerManagerListener)
        {
            mDataSource = dataSourceString;
            mResource = resource;
            mOnPreparedListener = onPreparedListener;
            mOnCompletionListener = onCompletionListener;
            mMediaPlayerManagerListener = mediaPlayerManagerListener;
        }

        @Override
        public void run()
        {
            // Captured in a local so the anonymous error listener below reports to this cue's
            // listener.
            MediaPlayerManagerListener mediaPlayerManagerListener = mMediaPlayerManagerListener;

            // While something is playing the cue is dropped silently, and no listener is called.
            if (mMediaPlayer != null && mMediaPlayer.isPlaying() == true)
            {
                return;
            }

            // Rebuilds the player after destroy; otherwise reset returns it to the idle state that
            // setDataSource requires.
            if (mMediaPlayer == null)
            {
                mMediaPlayer = new MediaPlayer();
            }
            else
            {
                mMediaPlayer.reset();
            }

            // With no prepared listener given, any listener from an earlier cue stays on the
            // reused player.
            if (mOnPreparedListener != null)
            {
                mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
            }

            if (mOnCompletionListener != null)
            {
                mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
            }
            else
            {
                // The fallback releases the player on completion through the manager's own
                // onCompletion.
                mMediaPlayer.setOnCompletionListener(MediaPlayerManager.this);
            }

            // Lets play and stop report to the listener of the resource being cued.
            mInternalMediaManagerListener = mMediaPlayerManagerListener;

            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
            {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra)
                {
                    dispatchCueExternalAssetError(mediaPlayerManagerListener, createMediaPlayerException(what, extra));
                    return true;
                }
            });

            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            Exception cueError = null;
            try
            {
                mMediaPlayer.setDataSource(mDataSource);
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
                cueError = e;
            }
            catch (SecurityException e)
            {
                e.printStackTrace();
                cueError = e;
            }
            catch (IllegalStateException e)
            {
                e.printStackTrace();
                cueError = e;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                cueError = e;
            }
            // Recorded even when setDataSource failed; the error dispatch below then clears these
            // fields again.
            mCurrentDataSource = mDataSource;
            mCurrentResource = mResource;
            // Generic resources never chain into narration.
            mCurrentBibleReference = null;

            // prepareAsync runs only if the source was set, and it returns at once; the caller's
            // prepared listener fires later.
            if (cueError == null)
            {
                try
                {
                    mMediaPlayer.prepareAsync(); // Asynchronous; errors while preparing reach the OnErrorListener
                }
                catch (IllegalStateException e)
                {
                    e.printStackTrace();
                    cueError = e;
                }
            }

            if (cueError != null)
            {
                dispatchCueExternalAssetError(mediaPlayerManagerListener, cueError);
            }
        }
    }

    /**
     * Narration cue started through executeTask. It prepares synchronously, reapplies the saved
     * speed, and returns any cue error for onPostExecute to dispatch.
     */
    public class MediaPlayerCueExternalAssetAsyncTask extends GTYAsyncTask<Void, Void, Exception>
    {
        private String  mDataSource;
        private MediaPlayer.OnPreparedListener mOnPreparedListener;
        private MediaPlayer.OnCompletionListener mOnCompletionListener;
        private MediaPlayerManagerListener mMediaManagerListener;
        private BibleReference mBibleReference;

        public MediaPlayerCueExternalAssetAsyncTask(String dataSourceString, BibleReference bibleReference, MediaPlayer.OnPreparedListener onPreparedListener, MediaPlayer.OnCompletionListener onCompletionListener, MediaPlayerManagerListener mediaManagerListener)
        {
            mDataSource = dataSourceString;
            mBibleReference = bibleReference;
            mOnPreparedListener = onPreparedListener;
            mOnCompletionListener = onCompletionListener;

            mMediaManagerListener = mediaManagerListener;
        }

        @Override
        protected Exception doInBackground(Void... params)
        {
            // Returns no error while playing; narrateBibleReference pauses first so that a new
            // verse can pass this check.
            if (mMediaPlayer != null && mMediaPlayer.isPlaying() == true)
            {
                return null;
            }

            // Same rebuild-or-reset step as the generic runnable, so the shared player is idle
            // before setDataSource.
            if (mMediaPlayer == null)
            {
                mMediaPlayer = new MediaPlayer();
            }
            else
            {
                mMediaPlayer.reset();
            }

            if (mOnPreparedListener != null)
            {
                mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
            }

            if (mOnCompletionListener != null)
            {
                mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
            }
            else
            {
                mMediaPlayer.setOnCompletionListener(MediaPlayerManager.this);
            }

            // Errors during playback reach this listener, while errors during the cue itself are
            // returned for onPostExecute.
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
            {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra)
                {
                    dispatchCueExternalAssetError(mMediaManagerListener, createMediaPlayerException(what, extra));
                    return true;
                }
            });

            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            Exception cueError = null;
            try
            {
                mMediaPlayer.setDataSource(mDataSource);
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
                cueError = e;
            }
            catch (IllegalStateException e)
            {
                e.printStackTrace();
                cueError = e;
            }
            catch (SecurityException e)
            {
                e.printStackTrace();
                cueError = e;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                cueError = e;
            }
            // The reference is stored before prepare, so the prepared and completion listeners can
            // see it.
            mCurrentDataSource = mDataSource;
            mCurrentBibleReference = mBibleReference;
            mCurrentResource = null;

            // prepare is attempted whatever setDataSource did; if both fail, the prepare exception
            // is the one returned.
            try
            {
                mMediaPlayer.prepare(); // This is a synchronous call
            }
            catch (IllegalStateException e)
            {
                e.printStackTrace();
                cueError = e;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                cueError = e;
            }

            // Rereads the saved speed and applies it after preparing. Any failure is printed and
            // does not count as a cue error.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                mNarrationSpeed = SettingsHelper.getInt("SETTINGS_NARRATION_SPEED_KEY", NARRATION_SPEED_1x);
                PlaybackParams playbackParams = new PlaybackParams();
                playbackParams.setSpeed(narrationSpeeds[mNarrationSpeed]);
                try
                {
                    if (mMediaPlayer != null)
                    {
                        mMediaPlayer.setPlaybackParams(playbackParams);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            return cueError;
        }

        /**
         * A null result means the cue succeeded or was skipped, and nothing is dispatched.
         */
        @Override
        protected void onPostExecute(Exception cueError)
        {
            super.onPostExecute(cueError);

            if(cueError != null)
            {
                // Clears the current state to OFF and reports the error to the internal listener,
                // which broadcasts ON_ERROR.
                dispatchCueExternalAssetError(mMediaManagerListener, cueError);
            }
        }

        @Override
        public String className()
        {
            return MediaPlayerCueExternalAssetAsyncTask.class.getSimpleName();
        }
    }

    /**
     * Turns narration events into broadcasts. onNarrateVerse and startBibleNarrationNotification
     * attach the reference as an extra.
     */
    private BibleReaderNarrationListener mAsyncBibleReaderNarrationListener = new BibleReaderNarrationListener()
    {
        @Override
        public void startBibleNarration()
        {
            Intent intent =new Intent(ON_START_NARRATION_NOTIFICATION_KEY);
            MainApplication.getAppContext().sendBroadcast(intent);

        }

        @Override
        public void stopNarration()
        {
            Intent intent =new Intent(ON_STOP_NARRATION_NOTIFICATION_KEY);
            MainApplication.getAppContext().sendBroadcast(intent);
        }

        @Override
        public void disableNarration()
        {
            Intent intent =new Intent(ON_DISABLE_NARRATION_NOTIFICATION_KEY);
            MainApplication.getAppContext().sendBroadcast(intent);
        }

        @Override
        public void onNarrateVerse(BibleReference bibleReference)
        {
            Intent intent =new Intent(ON_NARRATE_VERSE_NOTIFICATION_KEY);
            intent.putExtra("com.garsabex.macarthurstudybible.BIBLE_REFERENCE_EXTRA", bibleReference);
            MainApplication.getAppContext().sendBroadcast(intent);
        }

        @Override
        public void startBibleNarrationNotification(BibleReference bibleReference)
        {
            Intent intent =new Intent(ON_START_BIBLE_NARRATION_NOTIFICATION_NOTIFICATION_KEY);
            intent.putExtra("com.garsabex.macarthurstudybible.BIBLE_REFERENCE_EXTRA", bibleReference);
            MainApplication.getAppContext().sendBroadcast(intent);
        }
    };
}
