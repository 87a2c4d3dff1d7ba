package com.google.android.youtube.player;

import android.app.Activity;

/**
 * Stand-in for the player API's base activity, so the app's code runs here: a plain Activity,
 * since no player app exists here (see {@link YouTubePlayerView}).
 */
public class YouTubeBaseActivity extends Activity {
}
