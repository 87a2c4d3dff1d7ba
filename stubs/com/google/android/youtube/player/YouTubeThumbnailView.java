/*
 * Initialization here ignores the key and always fails with SERVICE_MISSING, where the player API
 * connects to the installed app's service.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for the player API's thumbnail view, so the app's code runs here: a plain ImageView
 * whose initialization reports on the main thread that the player service is missing, so no
 * {@link YouTubeThumbnailLoader} is ever handed out.
 */
public class YouTubeThumbnailView extends ImageView {

    public interface OnInitializedListener {
        void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader);

        void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult result);
    }

    public YouTubeThumbnailView(Context context) {
        super(context);
    }

    public YouTubeThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(String developerKey, final OnInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationFailure(YouTubeThumbnailView.this, YouTubeInitializationResult.SERVICE_MISSING);
            }
        });
    }
}
