/*
 * Computes today's prayer times, picks the first one still ahead and arms one exact alarm that
 * broadcasts back to this same receiver. onReceive alerts the user and then calls scheduleAlarms
 * again, so the chain re-arms itself one prayer at a time. The alarm's PendingIntent is identified
 * by a fixed request code and action, which cancelAlarms rebuilds in order to cancel it.
 * Scheduling enables AlarmOsReceiver and cancelling disables it, so whether that receiver gets
 * boot and time broadcasts follows whether an alarm is armed. The two fields only cache values
 * within one instance.
 */
package com.dalletro.prayer_times.scheduler;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.dalletro.prayer_times.AlarmActivity;
import com.dalletro.prayer_times.MainActivity;
import com.dalletro.prayer_times.R;
import com.dalletro.prayer_times.calculation.PrayerCalculator;
import com.dalletro.prayer_times.support.AppConfig;
import com.dalletro.prayer_times.utils.LocaleHelper;
import com.dalletro.prayer_times.utils.AppPreferences;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class AlarmReceiver extends BroadcastReceiver {

    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;

    /**
     * Indices 1 to 6 follow the order scheduleAlarms assigns; index 3 becomes the Friday name when
     * isJomoaa is set, and any other index, such as -1, yields an empty string.
     */
    private String prayerName(Context context, int prayerIndex,boolean isJomoaa) {
        String prayer = "";
        switch (prayerIndex) {
            case 1:
                prayer = context.getString(R.string.fajr);
                break;
            case 2:
                prayer = context.getString(R.string.chorouq);
                break;
            case 3:
                prayer = isJomoaa ? context.getString(R.string.jomoa) : context.getString(R.string.dohr);
                break;
            case 4:
                prayer = context.getString(R.string.asr);
                break;
            case 5:
                prayer = context.getString(R.string.maghrib);
                break;
            case 6:
                prayer = context.getString(R.string.isha);
                break;
        }
        return prayer;
    }

    /**
     * Mutates and returns the same Calendar, keeping its date; for example 14:37:52.123 with (13,
     * 5) becomes 13:05:00.000 on the same day, so the alarm lands exactly on the minute.
     */
    private Calendar setTimeOfDay(Calendar calendar, int hours, int minutes) {
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Builds the athan notification whose tap reopens MainActivity; the title wording mirrors
     * which early offset scheduleAlarms applied.
     */
    private void showNotification(Context context,final int prayerIndex, boolean isJomoaa) {
        AppPreferences appPreferences = new AppPreferences(context);

        String alertText = context.getString(R.string.athan_note);
        String alertTitle;
        String prayerName = prayerName(context,prayerIndex,isJomoaa);
        // Same condition scheduleAlarms uses to give Friday noon the long offset, so the title
        // states the minutes that were actually subtracted; Math.abs prints the offset as a
        // positive count whatever its sign.
        if(prayerIndex==3 && isJomoaa && appPreferences.isJomoaAthanBeforeEnabled()){
            alertTitle =context.getString(R.string.notification_alarm_jomoa_befor_x_minute);
             alertTitle = String.format(alertTitle,String.valueOf(Math.abs(AppConfig.EARLY_OFFSET_LONG)));
        }else{
            if (appPreferences.isAthanBeforeEnabled()) {
                alertTitle =context.getString(R.string.notification_alarm_befor_x_minute);
                alertTitle = String.format(alertTitle, prayerName, String.valueOf(Math.abs(AppConfig.EARLY_OFFSET)));
            } else {
                alertTitle =context.getString(R.string.notification_alarm);
                alertTitle = String.format(alertTitle ,prayerName);
            }
        }
        // A fixed id makes each new athan notification replace the previous one instead of
        // stacking.
        int notificationId = 2018041206;
        int requestCode = 2003;

        Intent mainActivityIntent = new Intent(context, MainActivity.class);
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, mainActivityIntent, PendingIntent.FLAG_ONE_SHOT);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        String CHANNEL_ID = "ATHANNOW1432";
        String CHANNEL_NAME = "\u064eDALLETRO CHANNEL";
        NotificationCompat.Builder notification =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(alertTitle)
                        .setContentText(alertText)
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(alertText))
                        .setVibrate(new long[]{1000})
                        .setSound(alarmSound)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels are required from API 26; creating a channel whose id already
        // exists does not add a second one, so this may run on every alert.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            if (notificationManager != null) notificationManager.createNotificationChannel(channel);
        }

        if (notificationManager != null) notificationManager.notify(notificationId, notification.build());
    }

    /**
     * Takes no input beyond preferences and the current clock; each call replaces the single
     * pending alarm with the next prayer's.
     */
    public void scheduleAlarms(Context context) {
        AppPreferences appPreferences = new AppPreferences(context);
        double latitude = appPreferences.getLatitude();
        double longitude = appPreferences.getLongitude();

        // A zero coordinate is treated as no saved location: a toast is shown and the method
        // returns before any alarm is set or AlarmOsReceiver is enabled.
        if (latitude == 0 || longitude == 0) {
            Toast.makeText(context,
                    context.getString(R.string.notification_eror),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        boolean isFriday = false;
        int prayerIndex = -1;

        Calendar now = Calendar.getInstance(TimeZone.getDefault());
        now.setTimeInMillis(System.currentTimeMillis());
        if (now.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) isFriday = true;


        Calendar tempNext = Calendar.getInstance(TimeZone.getDefault());
        tempNext.setTimeInMillis(System.currentTimeMillis());

        // Each calendar starts at the current instant so that setTimeOfDay only changes the time
        // and keeps today's date.
        Calendar fajrCal = Calendar.getInstance(TimeZone.getDefault());
        fajrCal.setTimeInMillis(System.currentTimeMillis());
        Calendar sunriseCal = Calendar.getInstance(TimeZone.getDefault());
        sunriseCal.setTimeInMillis(System.currentTimeMillis());
        Calendar adhrCal = Calendar.getInstance(TimeZone.getDefault());
        adhrCal.setTimeInMillis(System.currentTimeMillis());
        Calendar asrCal = Calendar.getInstance(TimeZone.getDefault());
        asrCal.setTimeInMillis(System.currentTimeMillis());
        Calendar maghribCal = Calendar.getInstance(TimeZone.getDefault());
        maghribCal.setTimeInMillis(System.currentTimeMillis());
        Calendar ishaCal = Calendar.getInstance(TimeZone.getDefault());
        ishaCal.setTimeInMillis(System.currentTimeMillis());


        Date date = new Date();
        // The offset at this instant, daylight saving included, in hours; for example 3,600,000 ms
        // gives 1.0 and a half-hour zone gives a fraction such as 5.5.
        double timezoneOffsetHours = TimeZone.getDefault().getOffset(date.getTime()) / 1000.0 / 60 / 60;

        PrayerCalculator prayerCalculator = PrayerCalculator.getInstance();
        // Calendar.MONTH is zero-based, hence the +1.
        prayerCalculator.setDate(now.get(Calendar.YEAR), (now.get(Calendar.MONTH) + 1), now.get(Calendar.DAY_OF_MONTH));

        prayerCalculator.setLocation(latitude, longitude);
        prayerCalculator.setTimeZone(timezoneOffsetHours);
        int calculationMethod = appPreferences.getCalculationMethod();
        // Methods 8 and 9 are calculated as method 7 and then shifted by fixed minute offsets
        // below; only the local copy changes, so the later checks re-read the preference and still
        // see 8 or 9.
        switch (calculationMethod) {
            case 8:
            case 9:
                calculationMethod = 7;
                break;
        }
        prayerCalculator.setCalculationMethod(calculationMethod);
        prayerCalculator.setHighLatitudeMethod(0);
        prayerCalculator.calculate();

        fajrCal = setTimeOfDay(fajrCal, prayerCalculator.getFajr().getHour(), prayerCalculator.getFajr().getMinute());
        sunriseCal = setTimeOfDay(sunriseCal, prayerCalculator.getChorouq().getHour(), prayerCalculator.getChorouq().getMinute());
        adhrCal = setTimeOfDay(adhrCal, prayerCalculator.getDohr().getHour(), prayerCalculator.getDohr().getMinute());
        asrCal = setTimeOfDay(asrCal, prayerCalculator.getAsr().getHour(), prayerCalculator.getAsr().getMinute());
        maghribCal = setTimeOfDay(maghribCal, prayerCalculator.getMaghrib().getHour(), prayerCalculator.getMaghrib().getMinute());
        ishaCal = setTimeOfDay(ishaCal, prayerCalculator.getIsha().getHour(), prayerCalculator.getIsha().getMinute());

        // Order of shifts: country offsets, then user adjustments, then early offsets;
        // Calendar.add carries across hours and days, so 23:58 plus 5 minutes becomes 00:03 the
        // next day.
        if (appPreferences.getCalculationMethod() == 8) {
            fajrCal.add(Calendar.MINUTE, AppConfig.MOROCCO_FAJR_OFFSET);
            sunriseCal.add(Calendar.MINUTE, AppConfig.MOROCCO_CHOROUQ_OFFSET);
            adhrCal.add(Calendar.MINUTE, AppConfig.MOROCCO_DOHR_OFFSET);
            asrCal.add(Calendar.MINUTE, AppConfig.MOROCCO_ASR_OFFSET);
            maghribCal.add(Calendar.MINUTE, AppConfig.MOROCCO_MAGHRIB_OFFSET);
            ishaCal.add(Calendar.MINUTE, AppConfig.MOROCCO_ISHA_OFFSET);
        } else if (appPreferences.getCalculationMethod() == 9) {
            fajrCal.add(Calendar.MINUTE, AppConfig.TUNISIA_FAJR_OFFSET);
            sunriseCal.add(Calendar.MINUTE, AppConfig.TUNISIA_CHOROUQ_OFFSET);
            adhrCal.add(Calendar.MINUTE, AppConfig.TUNISIA_DOHR_OFFSET);
            asrCal.add(Calendar.MINUTE, AppConfig.TUNISIA_ASR_OFFSET);
            maghribCal.add(Calendar.MINUTE, AppConfig.TUNISIA_MAGHRIB_OFFSET);
            ishaCal.add(Calendar.MINUTE, AppConfig.TUNISIA_ISHA_OFFSET);
        }

        fajrCal.add(Calendar.MINUTE, appPreferences.getFajrAdjustment());
        sunriseCal.add(Calendar.MINUTE, appPreferences.getChorouqAdjustment());
        adhrCal.add(Calendar.MINUTE, appPreferences.getDohrAdjustment());
        asrCal.add(Calendar.MINUTE, appPreferences.getAsrAdjustment());
        maghribCal.add(Calendar.MINUTE, appPreferences.getMaghribAdjustment());
        ishaCal.add(Calendar.MINUTE, appPreferences.getIshaAdjustment());
        // On Friday with the Jomoa option, noon gets the long offset and the check below skips the
        // short one, so the two are never both applied.
        if (isFriday && appPreferences.isJomoaAthanBeforeEnabled())
            adhrCal.add(Calendar.MINUTE, AppConfig.EARLY_OFFSET_LONG);

        if (appPreferences.isAthanBeforeEnabled()) {
            fajrCal.add(Calendar.MINUTE, AppConfig.EARLY_OFFSET);
            sunriseCal.add(Calendar.MINUTE, AppConfig.EARLY_OFFSET);
            if (!(isFriday && appPreferences.isJomoaAthanBeforeEnabled()))
                adhrCal.add(Calendar.MINUTE, AppConfig.EARLY_OFFSET);
            asrCal.add(Calendar.MINUTE, AppConfig.EARLY_OFFSET);
            maghribCal.add(Calendar.MINUTE, AppConfig.EARLY_OFFSET);
            ishaCal.add(Calendar.MINUTE, AppConfig.EARLY_OFFSET);
        }

        // Windows use strict before and after, and the first one covers everything earlier than
        // Fajr. For example at 15:00 with Asr at 15:40, only the Asr window matches, giving index
        // 4. When the times ascend the windows do not overlap, so at most one sets scheduled.
        boolean scheduled = false;
        if (now.before(fajrCal)) {
            prayerIndex = 1;
            tempNext = fajrCal;
            scheduled = true;
        }

        if (now.after(fajrCal) && now.before(sunriseCal)) {
            prayerIndex = 2;
            tempNext = sunriseCal;
            scheduled = true;
        }
        if (now.after(sunriseCal) && now.before(adhrCal)) {
            prayerIndex = 3;
            tempNext = adhrCal;
            scheduled = true;
        }

        if (now.after(adhrCal) && now.before(asrCal)) {
            prayerIndex = 4;
            tempNext = asrCal;
            scheduled = true;
        }
        if (now.after(asrCal) && now.before(maghribCal)) {
            prayerIndex = 5;
            tempNext = maghribCal;
            scheduled = true;
        }
        if (now.after(maghribCal) && now.before(ishaCal)) {
            prayerIndex = 6;
            tempNext = ishaCal;
            scheduled = true;
        }

        // Nothing left today, that is after Isha, so tomorrow's Fajr is recomputed with the same
        // settings; only Fajr's own country, user and early offsets apply.
        if (!scheduled) {
            now = Calendar.getInstance(TimeZone.getDefault());
            now.setTimeInMillis(System.currentTimeMillis());
            now.add(Calendar.DATE, 1);

            PrayerCalculator tomorrowCalculator = PrayerCalculator.getInstance();
            tomorrowCalculator.setDate(now.get(Calendar.YEAR), (now.get(Calendar.MONTH) + 1), now.get(Calendar.DAY_OF_MONTH));

            tomorrowCalculator.setLocation(latitude, longitude);
            // Tomorrow's own offset, so a clock change overnight moves Fajr with it.
            tomorrowCalculator.setTimeZone(TimeZone.getDefault().getOffset(now.getTimeInMillis()) / 3600000.0);
            calculationMethod = appPreferences.getCalculationMethod();
            switch (calculationMethod) {
                case 8:
                case 9:
                    calculationMethod = 7;
                    break;
            }
            tomorrowCalculator.setCalculationMethod(calculationMethod);
            tomorrowCalculator.setHighLatitudeMethod(0);
            tomorrowCalculator.calculate();

            // setTimeOfDay is applied to tomorrow's calendar, so the alarm keeps tomorrow's date.
            tempNext = setTimeOfDay(now, tomorrowCalculator.getFajr().getHour(), tomorrowCalculator.getFajr().getMinute());
            if (appPreferences.getCalculationMethod() == 8) {
                tempNext.add(Calendar.MINUTE, AppConfig.MOROCCO_FAJR_OFFSET);
            } else if (appPreferences.getCalculationMethod() == 9) {
                tempNext.add(Calendar.MINUTE, AppConfig.TUNISIA_FAJR_OFFSET);
            }
            tempNext.add(Calendar.MINUTE, appPreferences.getFajrAdjustment());
            if (appPreferences.isAthanBeforeEnabled()) {
                tempNext.add(Calendar.MINUTE, AppConfig.EARLY_OFFSET);
            }
            prayerIndex = 1;
        }
        // The stored time is the same instant the alarm is armed for, early offsets included.
        appPreferences.setNextAlarmTime(tempNext.getTimeInMillis());
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("com.dalletro.prayer_times.ACTION_ALARM");
        intent.putExtra("TAG_EXTRA_PRAYER_INDEX", prayerIndex);
        intent.putExtra("TAG_EXTRA_PRAYER_ISJOMOAA", isFriday);
        intent.putExtra("TAG_EXTRA_PRAYER_TIME", tempNext.getTimeInMillis());
        // FLAG_CANCEL_CURRENT discards any earlier PendingIntent with this request code and
        // action, so only one alarm stays live and it carries the new extras.
        pendingIntent = PendingIntent.getBroadcast(context, 2098419804, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // setAlarmClock fires exactly even in idle mode and registers this PendingIntent as the
        // show intent, which is what cancelAlarms matches through getNextAlarmClock; setExact is
        // used on KitKat because set became inexact there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(tempNext.getTimeInMillis(), pendingIntent);
            alarmManager.setAlarmClock(alarmClockInfo, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, tempNext.getTimeInMillis(), pendingIntent);
        }else{
            alarmManager.set(AlarmManager.RTC_WAKEUP, tempNext.getTimeInMillis(), pendingIntent);
        }
        //enable AlarmOsReceiver so alarms are restored after boot
        ComponentName receiver = new ComponentName(context, AlarmOsReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * A new instance has no cached PendingIntent, so one is rebuilt with the same request code and
     * action to target the existing alarm.
     */
    public void cancelAlarms(Context context) {
        // The manager is fetched lazily because a freshly constructed receiver has not run
        // scheduleAlarms.
        if (alarmManager == null)
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager != null) {
            if (pendingIntent == null) {
                Intent intent = new Intent(context, AlarmReceiver.class);
                intent.setAction("com.dalletro.prayer_times.ACTION_ALARM");
                // Extras are not part of PendingIntent matching, so component, action and request
                // code alone are enough to target the alarm armed by scheduleAlarms.
                pendingIntent = PendingIntent.getBroadcast(context, 2098419804, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    // The system's next alarm clock is cancelled through its show intent as well,
                    // only when that intent is this app's.
                    if(alarmManager.getNextAlarmClock()!=null && alarmManager.getNextAlarmClock().getShowIntent()!=null
                            && context.getPackageName().equals(alarmManager.getNextAlarmClock().getShowIntent().getCreatorPackage()))
                    alarmManager.cancel(alarmManager.getNextAlarmClock().getShowIntent());
                }
            }
            alarmManager.cancel(pendingIntent);
        }

        // With AlarmOsReceiver disabled, boot and time broadcasts no longer reach it until
        // scheduleAlarms enables it again.
        ComponentName receiver = new ComponentName(context, AlarmOsReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Broadcasts with any other action are ignored.
        if ("com.dalletro.prayer_times.ACTION_ALARM".equals(intent.getAction())) {
            context = LocaleHelper.applyLocale(context);
            AppPreferences appPreferences = new AppPreferences(context);
            int prayerIndex = intent.getIntExtra("TAG_EXTRA_PRAYER_INDEX", -1);
            long dateTime = intent.getLongExtra("TAG_EXTRA_PRAYER_TIME", -1);
            boolean isJomoaa = intent.getBooleanExtra("TAG_EXTRA_PRAYER_ISJOMOAA", false);

            // Without both extras neither the alert nor the rescheduling happens, which ends the
            // chain.
            if (dateTime != -1 && prayerIndex != -1) {
                // The alert is shown only within two minutes (120,000 ms) of the scheduled time.
                // For example, an alarm due at 12:00:00 and delivered at 12:03:00 is 180,000 ms
                // late, so it stays silent, but the next alarm is still set.
                if (Math.abs(System.currentTimeMillis() - dateTime) <= 120000) {
                    if(appPreferences.isFullScreenAlarm()){
                        Intent alarmIntent = new Intent(context, AlarmActivity.class);
                        alarmIntent.putExtra("TAG_EXTRA_PRAYER_INDEX", prayerIndex);
                        alarmIntent.putExtra("TAG_EXTRA_PRAYER_ISJOMOAA", isJomoaa);
                        alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(alarmIntent);
                    }else{
                        showNotification(context, prayerIndex, isJomoaa);
                    }
                }
                // The scheduled time has normally just passed, so scheduleAlarms selects the
                // following prayer, or tomorrow's Fajr after Isha.
                scheduleAlarms(context);
            }
        }
    }
}
