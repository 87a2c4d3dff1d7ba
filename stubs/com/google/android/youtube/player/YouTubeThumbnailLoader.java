/*
 * Loader interface only: ErrorReason is empty, unlike the player API's.
 */
package com.google.android.youtube.player;

/**
 * Stand-in for the player API's thumbnail loader, so the app's code runs here. None is ever
 * handed out (see {@link YouTubeThumbnailView}).
 */
public interface YouTubeThumbnailLoader {

    enum ErrorReason {
    }

    interface OnThumbnailLoadedListener {
        void onThumbnailLoaded(YouTubeThumbnailView view, String videoId);

        void onThumbnailError(YouTubeThumbnailView view, ErrorReason errorReason);
    }

    void setVideo(String videoId);

    void setOnThumbnailLoadedListener(OnThumbnailLoadedListener listener);

    void release();
}
