/*
 * Re-arms the athan alarm after boot, after a clock or time-zone change and after an app update,
 * choosing between the AlarmManager path in AlarmReceiver and the PrayerAlarmJob path according to
 * AppPreferences. A time change clears both mechanisms before the enabled check, while boot clears
 * only the job. Other actions, and a null action, leave everything untouched.
 */
package com.dalletro.prayer_times.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalletro.prayer_times.utils.LocaleHelper;
import com.dalletro.prayer_times.utils.AppPreferences;

public class AlarmOsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The localized context is also the one handed to scheduleAlarms, so its toast text
        // follows the app's chosen language.
        context = LocaleHelper.applyLocale(context);
        AppPreferences appPreferences = new AppPreferences(context);

        String action = intent.getAction();
        PrayerAlarmJob prayerAlarmJob = new PrayerAlarmJob();
        AlarmReceiver alarmReceiver = new AlarmReceiver();
        if (action != null) {
            switch (action) {
                case Intent.ACTION_BOOT_COMPLETED:
                    if (!appPreferences.isAthanEnabled()) return;
                    // android-job restores its pending job after a reboot by itself: drop it first.
                    prayerAlarmJob.cancelPrayerAlarm(context);
                    if(appPreferences.useAlarmReceiver()){
                        alarmReceiver.scheduleAlarms(context);
                        return;
                    }
                    break;
                case Intent.ACTION_TIMEZONE_CHANGED:
                case Intent.ACTION_TIME_CHANGED:
                case "android.intent.action.MY_PACKAGE_REPLACED":
                    // Alarms computed under the old clock or build are dropped even when athan is
                    // now disabled, so nothing stale stays pending.
                    prayerAlarmJob.cancelPrayerAlarm(context);
                    alarmReceiver.cancelAlarms(context);
                    if (!appPreferences.isAthanEnabled()) return;
                    if(appPreferences.useAlarmReceiver()){
                        alarmReceiver.scheduleAlarms(context);
                        return;
                    }
                    break;
                default:
                    return;
            }
            // Reached only through a break, that is with athan enabled and the AlarmManager path
            // not selected.
            prayerAlarmJob.schedulePrayerAlarm(context);
        }

    }
}
