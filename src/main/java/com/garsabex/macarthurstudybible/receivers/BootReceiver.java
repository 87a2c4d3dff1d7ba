/*
 * Restores the devotional reminder after the device boots. It reads the saved "HH:mm" time setting
 * and passes the hour and minute to DevotionalHelper.enableReminder.
 */
package com.garsabex.macarthurstudybible.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.garsabex.macarthurstudybible.helpers.DevotionalHelper;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Acts only on the boot-completed action and only when a reminder time has been saved. A
        // missing or empty setting means no reminder is scheduled.
        if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) && !TextUtils.isEmpty(SettingsHelper.getString("SETTINGS_DEVOTIONAL_REMINDER_TIME_KEY", null))){
            String reminderTime = SettingsHelper.getString("SETTINGS_DEVOTIONAL_REMINDER_TIME_KEY", null);
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
            Calendar cal = Calendar.getInstance();
            try {
                // Parsing "07:30" gives a Date whose HOUR_OF_DAY is 7 and MINUTE is 30. A
                // malformed value throws ParseException, which is only logged, and no reminder is
                // set.
                Date date = formatter.parse(reminderTime);
                cal.setTime(date);
                DevotionalHelper.enableReminder(context, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }
}
