/*
 * Posts a devotional reminder notification when its broadcast arrives. onReceive takes the wake
 * lock from WakeLockHelper and, on Android O and later, makes sure the notification channel
 * exists. It then builds a notification whose tap opens MainActivity with a flag asking for the
 * devotionals list, posts it, and releases the lock.
 */
package com.garsabex.macarthurstudybible.receivers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.garsabex.macarthurstudybible.MainActivity;
import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.biblereader.util.ColorUtil;
import com.garsabex.macarthurstudybible.helpers.WakeLockHelper;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * The channel creation and the builder both use this id. On Android O and later, a
     * notification is only shown if its channel id matches a channel that exists.
     */
    private static final String DEVOTIONAL_CHANNEL_ID = "gty_devotionals";

    /**
     * FLAG_IMMUTABLE is added from API 23 (M), where the constant first exists, so
     * FLAG_CANCEL_CURRENT becomes FLAG_CANCEL_CURRENT | FLAG_IMMUTABLE. Older versions get the
     * flags back unchanged.
     */
    private int pendingIntentFlags(int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }

    /**
     * The channel is created only once. Later calls find it by id and leave it untouched, so any
     * changes the user made to it survive. Nothing happens before Android O, where channels don't
     * exist, or when the service lookup returned null.
     */
    private void ensureNotificationChannel(Context context, NotificationManager notificationManager) {
        if (notificationManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationChannel channel = notificationManager.getNotificationChannel(DEVOTIONAL_CHANNEL_ID);
        if (channel == null) {
            channel = new NotificationChannel(
                    DEVOTIONAL_CHANNEL_ID,
                    context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Paired with WakeLockHelper.release at the end of this method; the notification is built
        // and posted between the two calls.
        WakeLockHelper.acquire(context);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        ensureNotificationChannel(context, notificationManager);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, DEVOTIONAL_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_white)
                .setColor(ColorUtil.getResource(R.color.colorAccent))
                .setContentTitle(context.getString(R.string.devotional_reminder_title))
                .setContentText(context.getString(R.string.devotional_reminder_description))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setAutoCancel(true);

        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.putExtra("EXTRA_VIEW_DEVOTIONALS_LIST", true);
        // Request code 0 with FLAG_CANCEL_CURRENT means each reminder cancels the earlier pending
        // intent and replaces it with a fresh one carrying the current extras.
        PendingIntent pending = PendingIntent.getActivity(context, 0, resultIntent, pendingIntentFlags(PendingIntent.FLAG_CANCEL_CURRENT));
        builder.setContentIntent(pending);

        // The fixed id 2 makes a new reminder replace one that is still showing instead of adding
        // a second.
        notificationManager.notify(2, builder.build());
        WakeLockHelper.release();
    }
}
