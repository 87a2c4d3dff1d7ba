/*
 * Static wrappers around framework calls that need newer API levels. Each carries @TargetApi with
 * its minimum level, so callers must do their own version check first. The class holds no state
 * and its private constructor prevents instances.
 */
package com.garsabex.macarthurstudybible;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.media.PlaybackParams;
import android.os.Build;

public final class ApiModelHelper {

    private ApiModelHelper() {
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static NotificationChannel createNotificationChannel(String channelID, CharSequence channelName, int importance) {
        return new NotificationChannel(channelID, channelName, importance);
    }

    /**
     * checkSelfPermission exists from API 23. SplashActivity reaches this only after its own
     * SDK_INT >= M test has passed.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static int checkPermission(SplashActivity activity, String permission) {
        return activity.checkSelfPermission(permission);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void reserved() {
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static PlaybackParams createPlaybackParams() {
        return new PlaybackParams();
    }
}
