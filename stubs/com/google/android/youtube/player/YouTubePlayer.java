package com.google.android.youtube.player;

/**
 * Stand-in for the player API's player, so the app's code runs here. No player is ever handed
 * out, because initialization always fails (see {@link YouTubeInitializationResult}).
 */
public interface YouTubePlayer {

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    void setFullscreenControlFlags(int controlFlags);

    void setFullscreen(boolean fullscreen);

    void setShowFullscreenButton(boolean show);

    void loadVideo(String videoId, int timeMillis);

    int getCurrentTimeMillis();
}
