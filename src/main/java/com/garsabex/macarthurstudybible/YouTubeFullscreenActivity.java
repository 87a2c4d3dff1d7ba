/*
 * Plays one YouTube video full screen. It takes the video id and a start offset in milliseconds
 * from the launch intent. On Back it returns that id and the current playback position as a
 * RESULT_OK result, so the caller can resume where playback stopped. Once the player view
 * initializes, the player is kept in a field and locked to full screen with its full-screen button
 * hidden. The video is loaded at the offset unless the player restored its own state. A
 * recoverable initialization error shows the library's error dialog, and returning from that
 * dialog runs initialization again.
 */
package com.garsabex.macarthurstudybible;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.garsabex.macarthurstudybible.helpers.AnalyticsHelper;

public class YouTubeFullscreenActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

    /**
     * Request code for the recovery error dialog, matched in onActivityResult.
     */
    private static final int RECOVERY_DIALOG_REQUEST = 1;

    private String mVideoId;

    /**
     * Start offset in milliseconds; 0 when the intent carries none.
     */
    private int mSeekPositionMillis = 0;

    private YouTubePlayerView mYouTubeView;

    /**
     * Null until initialization succeeds; onConfigurationChanged and onBackPressed both check it
     * before use.
     */
    private YouTubePlayer mYouTubePlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because the platform rejects window feature requests
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_you_tube_fullscreen);

        Intent intent = getIntent();

        mVideoId = intent.getStringExtra("com.garsabex.macarthurstudybible.VIDEO_ID_EXTRA");
        mSeekPositionMillis = intent.getIntExtra("com.garsabex.macarthurstudybible.SEEK_POSITION_EXTRA", 0);

        mYouTubeView = (YouTubePlayerView) findViewById(R.id.youtube_view);
		mYouTubeView.initialize("YOUR_YOUTUBE_API_KEY", this);


        AnalyticsHelper.sendScreenView("Full Screen YouTube Video Screen");

    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {

        super.onConfigurationChanged(configuration);

        if(mYouTubePlayer != null) {
            try
            {
                // Full screen is set again after a configuration change. If the player rejects the
                // call with IllegalStateException, the view is initialized again, which ends in
                // onInitializationSuccess loading the video from mSeekPositionMillis.
                mYouTubePlayer.setFullscreen(true);
            }
            catch(IllegalStateException exception)
            {
                exception.printStackTrace();
                mYouTubeView.initialize("YOUR_YOUTUBE_API_KEY", this);

            }
        }

    }

    @Override
    public void onBackPressed() {

        // Without an initialized player no result is set, so the caller gets the default
        // RESULT_CANCELED.
        if(mYouTubePlayer != null) {
            Intent intent = new Intent();
            intent.putExtra("com.garsabex.macarthurstudybible.VIDEO_ID_EXTRA", mVideoId);
            intent.putExtra("com.garsabex.macarthurstudybible.SEEK_POSITION_EXTRA", mYouTubePlayer.getCurrentTimeMillis());

            setResult(RESULT_OK, intent);
        }

        finish();

    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        if (result.isUserRecoverableError()) {
            result.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
        } else {
            // The string resource is a format pattern whose placeholder is filled with the
            // result's name.
            String errorMessage = String.format(getString(R.string.error_player), result.toString());
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        mYouTubePlayer = player;

        // Control flags of 0 turn off the library's automatic full-screen behaviours, so full
        // screen is set directly and its toggle is hidden.
        mYouTubePlayer.setFullscreenControlFlags(0);
        mYouTubePlayer.setFullscreen(true);
        mYouTubePlayer.setShowFullscreenButton(false);

        // When the player restored its own state it keeps that video and position instead of
        // reloading from the intent values.
        if (!wasRestored) {

            mYouTubePlayer.loadVideo(mVideoId, mSeekPositionMillis);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RECOVERY_DIALOG_REQUEST) {
            // Any return from the recovery dialog retries initialization, whatever resultCode
            // holds.
            getYouTubePlayerProvider().initialize("YOUR_YOUTUBE_API_KEY", this);
        }
    }

    /**
     * The player view in the layout serves as the provider, so a retry initializes the same view
     * again.
     */
    private YouTubePlayer.Provider getYouTubePlayerProvider() {
        return (YouTubePlayerView) findViewById(R.id.youtube_view);
    }

}
