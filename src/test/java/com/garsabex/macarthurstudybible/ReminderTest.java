/*
 * Runs the devotional reminder end to end through Settings, AlarmManager, the notification it
 * posts and a simulated boot. The switch in Settings is tapped twice: first it opens a
 * TimePickerDialog whose chosen time is saved and scheduled as one daily RTC_WAKEUP alarm with
 * both receivers enabled, and later it turns everything off. In between, the alarm is fired by
 * hand, the notification's content intent opens MainActivity on the devotionals list, and a boot
 * broadcast must reschedule the canceled alarm. The helpers require exactly one scheduled alarm, a
 * trigger at 07:30 local time, and read each receiver's enabled state.
 */
package com.garsabex.macarthurstudybible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.receivers.AlarmReceiver;
import com.garsabex.macarthurstudybible.receivers.BootReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

/** The daily devotional reminder: set in Settings, its alarm's notification, its tap, a boot, and turning it off. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    @Test
    public void reminderSetInSettingsNotifiesOpensDevotionalsSurvivesBootAndTurnsOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        MainActivity main = AppHost.skipToReader();
        AppHost.openDrawerItem(main, R.id.main_menu_settings);
        // Settings shows a progress dialog fragment while it loads; the switch is only used once
        // that fragment is gone.
        assertTrue(AppHost.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("PROGRESS_DIALOG_FRAGMENT") == null, 10000));
        Switch reminder = main.findViewById(R.id.settings_devotional_alarm_switch);

        AppHost.tap(reminder);
        AppHost.settle(300);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 30);
        AppHost.tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        AppHost.settle(300);
        // The saved time is zero-padded, so 7:30 is stored as "07:30".
        assertEquals("07:30", SettingsHelper.getString("SETTINGS_DEVOTIONAL_REMINDER_TIME_KEY", null));
        ShadowAlarmManager.ScheduledAlarm alarm = onlyAlarm(alarms);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertAt730(alarm.getTriggerAtMs());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(app, AlarmReceiver.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(app, BootReceiver.class));

        // Firing the alarm by hand stands in for the clock reaching 07:30; the notification is
        // then looked up under id 2.
        shadowOf(alarms).fireAlarm(alarm);
        AppHost.settle(300);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(2);
        assertEquals("gty_devotionals", notification.getChannelId());
        notification.contentIntent.send();
        // The pending intent only queues the activity start, so AppHost.start has to bring it up.
        MainActivity opened = (MainActivity) AppHost.start(shadowOf(app).getNextStartedActivity());
        assertTrue(AppHost.waitFor(() -> opened.findViewById(R.id.recycler_view) != null, 5000));
        assertEquals(4, ((RecyclerView) opened.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        // A devotional opened from the list stays on screen when the screen turns.
        AppHost.tap(((RecyclerView) opened.findViewById(R.id.recycler_view)).getChildAt(0));
        assertTrue(AppHost.waitFor(() -> opened.findViewById(R.id.devotion_recycler) != null, 10000));
        // The shadow's controller is kept because recreate swaps the activity instance and
        // screen.get() returns the new one, while opened still refers to the old one.
        ActivityController<?> screen = ReflectionHelpers.getField(shadowOf(opened), "controller");
        opened.recreate();
        AppHost.settle(1000);
        assertTrue(((MainActivity) screen.get()).findViewById(R.id.devotion_recycler) != null);

        alarms.cancel(alarm.operation);
        // With the alarm canceled, only the boot receiver can put it back, using the time still
        // stored in settings.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.settle(300);
        assertAt730(onlyAlarm(alarms).getTriggerAtMs());

        // The second tap turns the reminder off: setting cleared, no alarms left and both
        // receivers disabled.
        AppHost.tap(reminder);
        AppHost.settle(300);
        assertNull(SettingsHelper.getString("SETTINGS_DEVOTIONAL_REMINDER_TIME_KEY", null));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(app, AlarmReceiver.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(app, BootReceiver.class));
    }

    private static ShadowAlarmManager.ScheduledAlarm onlyAlarm(AlarmManager alarms) {
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        return shadowOf(alarms).getScheduledAlarms().get(0);
    }

    /**
     * The check is on local hour and minute, and the trigger must fall within the next day,
     * allowing 60 s before now; at 08:00 only tomorrow's 07:30 passes, at 07:00 only today's.
     */
    private static void assertAt730(long millis) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(millis);
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        long now = Calendar.getInstance().getTimeInMillis();
        assertTrue(millis > now - 60000 && millis <= now + AlarmManager.INTERVAL_DAY);
    }

    private static int state(Application app, Class<?> receiver) {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, receiver));
    }
}
