/*
 * Starts devotional feed downloads behind a blocking progress dialog and manages a daily reminder
 * alarm. enableReminder and disableReminder mirror each other. Both build the same broadcast
 * PendingIntent (an AlarmReceiver intent, request code 0 and the same flags), so the cancel
 * matches the alarm that was set, and both switch the boot and alarm receivers together. The
 * reminder time is also saved in settings as HH:mm and cleared when the reminder is turned off.
 */
package com.garsabex.macarthurstudybible.helpers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.fragments.ProgressDialogFragment;
import com.garsabex.macarthurstudybible.listeners.OnFeedLoadListener;
import com.garsabex.macarthurstudybible.models.Devotional;
import com.garsabex.macarthurstudybible.net.GetDevotionalFeedTask;
import com.garsabex.macarthurstudybible.receivers.AlarmReceiver;
import com.garsabex.macarthurstudybible.receivers.BootReceiver;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DevotionalHelper {
    /**
     * FLAG_IMMUTABLE exists from API 23 (M), so it is added only there, and older devices get the
     * flags unchanged. Both reminder methods use this helper, so set and cancel build identical
     * flags.
     */
    private static int pendingIntentFlags(int flags) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
    }

    /**
     * Loads a particular devotional
     *
     * @param context            The context
     * @param fragmentManager    The fragment manager
     * @param listener           The listener from fragment that implements the callbacks for the task
     * @param devotionalDownload The devotional download
     */
    public static void loadDevotional(Context context,
                                      FragmentManager fragmentManager,
                                      OnFeedLoadListener listener,
                                      Devotional devotionalDownload) {
        // Without a network or a devotional to fetch, only a message is shown, and no dialog or
        // task is created.
        if (!GeneralHelper.isNetworkAvailable() || devotionalDownload == null) {
            MessageHelper.showNeutralMessage(context, R.string.alert_devotional_error);
        } else {
            // Show progress dialog
            ProgressDialogFragment progressDialogFragment =
                    ProgressDialogFragment.newInstance(null,
                            R.string.progress_alert_loading_devotional);
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setCustomAnimations(R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink,
                    R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink);
            // The dialog transaction goes on the back stack under the tag used to show it, and
            // setCancelable(false) keeps the user from dismissing it; this method never dismisses
            // it.
            ft.addToBackStack("PROGRESS_DIALOG_FRAGMENT");
            progressDialogFragment.setCancelable(false);
            progressDialogFragment.show(ft, "PROGRESS_DIALOG_FRAGMENT");
            // Construct the task
            GetDevotionalFeedTask getDevotionalsFeedTask =
                    new GetDevotionalFeedTask(devotionalDownload.getDevotionalType(),
                            devotionalDownload.getURL(), listener);
            // Launch the task
            getDevotionalsFeedTask.executeTask();
        }
    }

    /**
     * Creates the devotional reminder
     *
     * @param context       The context
     * @param selectedHour  The selected reminder hour
     * @param selectedMinute The selected reminder minute
     */
    public static void enableReminder(Context context, int selectedHour, int selectedMinute) {
        // Figure out the fire date
        Calendar now = Calendar.getInstance();
        // The calendar starts as a copy of now, and only hour and minute change, so seconds and
        // milliseconds stay those of now. Example: at 21:10, choosing 08:00 gives 08:00 today,
        // which is earlier than now, so it moves to 08:00 tomorrow. Choosing the current hour and
        // minute gives a time equal to now, which stays today.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now.getTime());
        calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
        calendar.set(Calendar.MINUTE, selectedMinute);
        // Move it forward to tomorrow if it's earlier than now
        if (calendar.compareTo(now) < 0) {
            // Calendar.add carries over month and year boundaries.
            calendar.add(Calendar.DATE, 1);
        }
        // Save the time
        SettingsHelper.setString("SETTINGS_DEVOTIONAL_REMINDER_TIME_KEY",
                new SimpleDateFormat("HH:mm", Locale.getDefault()).format(calendar.getTime()));
        // Set it with alarm manager
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        PendingIntent alarmIntentReceiver = PendingIntent.getBroadcast(context,
                0, alarmIntent, pendingIntentFlags(0));
        // Repeats daily, starting at the computed time; inexact repeating lets the system shift
        // delivery, and RTC_WAKEUP wakes the device.
        alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, alarmIntentReceiver);
        // Then re-enable the boot receiver and alarm receivers
        ComponentName bootReceiver = new ComponentName(context, BootReceiver.class);
        ComponentName alarmReceiver = new ComponentName(context, AlarmReceiver.class);
        PackageManager pm = context.getPackageManager();
        // DONT_KILL_APP keeps the running process alive while the component state changes.
        pm.setComponentEnabledSetting(bootReceiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(alarmReceiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Disables the devotional reminder
     *
     * @param context The context
     */
    public static void disableReminder(Context context) {
        // A null context returns before any settings or alarm change, so the reminder stays as it
        // was.
        if (context == null) {
            return;
        }
        // Remove the saved time
        SettingsHelper.setString("SETTINGS_DEVOTIONAL_REMINDER_TIME_KEY", null);
        // Destroy the alarm
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        // An equal Intent and request code resolve to the PendingIntent that enableReminder
        // registered, which is what lets cancel remove that alarm.
        PendingIntent alarmIntentReceiver = PendingIntent.getBroadcast(context, 0, alarmIntent,
                pendingIntentFlags(0));
        alarmMgr.cancel(alarmIntentReceiver);
        // Disable the boot receiver and alarm receivers
        ComponentName bootReceiver = new ComponentName(context, BootReceiver.class);
        ComponentName alarmReceiver = new ComponentName(context, AlarmReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(bootReceiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(alarmReceiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
