/*
 * Runs a chain of exact one-shot jobs, each of which raises one prayer alert and then books the
 * next. schedulePrayerAlarm reads the stored location and method from AppPreferences and computes
 * today's six times with PrayerCalculator. It applies fixed, user and early offsets, picks the
 * first time still ahead (or tomorrow's Fajr), and schedules a job tagged TAG_ALARM_JOB. That
 * job's extras carry the prayer index, the Friday flag and the target millis. onRunJob reads them
 * back, alerts full screen or by notification when it runs close to the target, and calls
 * schedulePrayerAlarm again so the chain continues, while cancelPrayerAlarm breaks it by
 * cancelling that tag.
 */
package com.dalletro.prayer_times.scheduler;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.dalletro.prayer_times.AlarmActivity;
import com.dalletro.prayer_times.MainActivity;
import com.dalletro.prayer_times.R;
import com.dalletro.prayer_times.calculation.PrayerCalculator;
import com.dalletro.prayer_times.support.AppConfig;
import com.dalletro.prayer_times.utils.AppPreferences;
import com.dalletro.prayer_times.utils.LocaleHelper;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class PrayerAlarmJob extends Job {

    /**
     * Maps the 1-based prayer index used in the job extras to a localized name. Index 3 gives the
     * Friday name when isJomoa is set, and any index outside 1 to 6 yields an empty string.
     */
    private String getPrayerName(Context context, int prayerIndex, boolean isJomoa) {
        int resId;
        switch (prayerIndex) {
            case 1:
                resId = R.string.fajr;
                break;
            case 2:
                resId = R.string.chorouq;
                break;
            case 3:
                resId = isJomoa ? R.string.jomoa : R.string.dohr;
                break;
            case 4:
                resId = R.string.asr;
                break;
            case 5:
                resId = R.string.maghrib;
                break;
            case 6:
                resId = R.string.isha;
                break;
            default:
                return "";
        }
        return context.getString(resId);
    }

    /**
     * Overwrites the clock fields in place and returns the same instance, so the date the calendar
     * already holds is kept. Seconds and millis are zeroed so comparisons and job delays land on
     * the exact minute.
     */
    private Calendar setTimeOfDay(Calendar calendar, int hour, int min) {
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private void showNotification(Context context, int prayerIndex, boolean isJomoa) {
        AppPreferences appPrefs = new AppPreferences(context);
        String title;
        String message = context.getString( R.string.athan_note);
        String prayerName = getPrayerName(context, prayerIndex, isJomoa);
        // The title follows the same rule the scheduler used to shift the time: the Friday Dohr
        // case with the long early offset wins, then the general early offset, then the plain
        // on-time text. Math.abs shows the offset as a positive count of minutes whatever its
        // stored sign.
        if ((prayerIndex == 3) && isJomoa && appPrefs.isJomoaAthanBeforeEnabled()) {
             title = String.format(context.getString(R.string.notification_alarm_jomoa_befor_x_minute), String.valueOf(Math.abs(AppConfig.EARLY_OFFSET_LONG)));
        } else if (appPrefs.isAthanBeforeEnabled()) {
             title = String.format(context.getString(R.string.notification_alarm_befor_x_minute), prayerName, String.valueOf(Math.abs(AppConfig.EARLY_OFFSET)));
        }else {
             title =  String.format(context.getString(R.string.notification_alarm), prayerName);
        }
        Intent intentAlarm = new Intent(context, MainActivity.class);
        intentAlarm.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping the notification opens MainActivity, and FLAG_ONE_SHOT lets this pending intent
        // be used only once.
        PendingIntent alarmIntent = PendingIntent.getActivity(context, 2003, intentAlarm, PendingIntent.FLAG_ONE_SHOT);

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(context, "ATHANNOW1432");
        mNotifyBuilder.setSmallIcon(R.drawable.ic_notification);
        mNotifyBuilder.setContentTitle(title);
        mNotifyBuilder.setContentText(message);
        mNotifyBuilder.setAutoCancel(true);
        mNotifyBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        mNotifyBuilder.setVibrate(new long[]{1000});
        mNotifyBuilder.setSound(notificationSound);
        mNotifyBuilder.setContentIntent(alarmIntent);
        final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a notification needs a channel, and its id must match the one given to
        // the builder above. Creating a channel whose id already exists does not add a second
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel androidChannel = new NotificationChannel("ATHANNOW1432",
                    "\u064eDALLETRO CHANNEL", importance);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(androidChannel);
            }
        }
        if (mNotificationManager != null) {
            // A fixed notification id means each new alert replaces the previous one instead of
            // stacking.
            mNotificationManager.notify(2018041206, mNotifyBuilder.build());
        }
    }


    @NonNull
    @Override
    protected Job.Result onRunJob(@NonNull Job.Params params) {
        // Strings are read from a context with the app's chosen locale applied, so the alert text
        // matches the app language.
        Context context = LocaleHelper.applyLocale(getContext());
        AppPreferences appPrefs = new AppPreferences(context);
        PersistableBundleCompat extras = params.getExtras();
        int prayerIndex = extras.getInt("TAG_EXTRA_PRAYER_INDEX", -1);
        long prayerTime = extras.getLong("TAG_EXTRA_PRAYER_TIME", -1L);
        boolean isFriday = extras.getBoolean("TAG_EXTRA_PRAYER_ISJOMOAA", false);
        // -1 is the default returned for a missing key, so a job without these extras neither
        // alerts nor reschedules.
        if ((prayerTime != -1) && (prayerIndex != -1) ) {
            long now = System.currentTimeMillis();
            long diff = Math.abs(now - prayerTime);
            // only alert when the job runs within two minutes of the scheduled time
            if (diff <= 120000L) {
                // The full-screen activity gets the index and Friday flag so it can name the
                // prayer. NEW_TASK is required because a job's context is not an activity.
                if (appPrefs.isFullScreenAlarm()) {
                    Intent intent = new Intent(context, AlarmActivity.class);
                    intent.putExtra("TAG_EXTRA_PRAYER_INDEX", prayerIndex);
                    intent.putExtra("TAG_EXTRA_PRAYER_ISJOMOAA", isFriday);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }else {
                    showNotification(context, prayerIndex, isFriday);
                }
            }
            // Rescheduling runs even when the alert was skipped as stale, so a late run still
            // books the next prayer. From here the chain continues only through this call.
            schedulePrayerAlarm(context);
        }
        // SUCCESS is returned in every case, so the library does not retry this one-shot job.
        return Job.Result.SUCCESS;
    }

    public void schedulePrayerAlarm(Context context) {
        AppPreferences appPrefs = new AppPreferences(context);
        double latitude = appPrefs.getLatitude();
        double longitude = appPrefs.getLongitude();
        if ((latitude != 0) && (longitude != 0)) {
            Calendar today = Calendar.getInstance(TimeZone.getDefault());
            today.setTimeInMillis(System.currentTimeMillis());
            boolean isFriday = today.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY;
            // prayerAlarm starts at now and is replaced by whichever alarm calendar is chosen
            // below. The six alarm calendars start on today's date, so setTimeOfDay only changes
            // their clock time.
            Calendar prayerAlarm = Calendar.getInstance(TimeZone.getDefault());
            prayerAlarm.setTimeInMillis(System.currentTimeMillis());
            Calendar alarmFajr = Calendar.getInstance(TimeZone.getDefault());
            alarmFajr.setTimeInMillis(System.currentTimeMillis());
            Calendar alarmChorouq = Calendar.getInstance(TimeZone.getDefault());
            alarmChorouq.setTimeInMillis(System.currentTimeMillis());
            Calendar alarmDohr = Calendar.getInstance(TimeZone.getDefault());
            alarmDohr.setTimeInMillis(System.currentTimeMillis());
            Calendar alarmAsr = Calendar.getInstance(TimeZone.getDefault());
            alarmAsr.setTimeInMillis(System.currentTimeMillis());
            Calendar alarmMaghrib = Calendar.getInstance(TimeZone.getDefault());
            alarmMaghrib.setTimeInMillis(System.currentTimeMillis());
            Calendar alarmIsha = Calendar.getInstance(TimeZone.getDefault());
            alarmIsha.setTimeInMillis(System.currentTimeMillis());
            Date now = new Date();
            // UTC offset in hours, keeping half-hour zones
            double timezoneOffsetHours = TimeZone.getDefault().getOffset(now.getTime()) / 1000;
            timezoneOffsetHours = timezoneOffsetHours / 60;
            timezoneOffsetHours = timezoneOffsetHours / 60;
            int year = today.get(Calendar.YEAR);
            // Calendar months are 0-based and the calculator is given the month 1-based. For
            // example, March reads as 2 here and 3 is passed.
            int month = today.get(Calendar.MONTH) + 1;
            int day = today.get(Calendar.DAY_OF_MONTH);
            PrayerCalculator pc = PrayerCalculator.getInstance();
            pc.setDate(year, month, day);
            pc.setLocation(latitude, longitude);
            pc.setTimeZone(timezoneOffsetHours);
            // methods 8 and 9 are calculated with method 7 plus fixed per-prayer minute offsets
            int methodCode;
            switch (appPrefs.getCalculationMethod()) {
                case 8:
                case 9:
                    methodCode = 7;
                    break;
                default:
                    methodCode = appPrefs.getCalculationMethod();
            }
            pc.setCalculationMethod(methodCode);
            // The Asr method code is fixed at 0 in both calculations in this method, independent
            // of any preference.
            int jurisCode = 0;
            pc.setAsrMethod(jurisCode);
            pc.calculate();
            // Only hour and minute are copied from the calculator, and the date comes from each
            // calendar itself, so all six land on today.
            alarmFajr = setTimeOfDay(alarmFajr, pc.getFajr().getHour(), pc.getFajr().getMinute());
            alarmChorouq = setTimeOfDay(alarmChorouq, pc.getChorouq().getHour(), pc.getChorouq().getMinute());
            alarmDohr = setTimeOfDay(alarmDohr, pc.getDohr().getHour(), pc.getDohr().getMinute());
            alarmAsr = setTimeOfDay(alarmAsr, pc.getAsr().getHour(), pc.getAsr().getMinute());
            alarmMaghrib = setTimeOfDay(alarmMaghrib, pc.getMaghrib().getHour(), pc.getMaghrib().getMinute());
            alarmIsha = setTimeOfDay(alarmIsha, pc.getIsha().getHour(), pc.getIsha().getMinute());

            // Offsets are applied in a fixed order: method offsets first, then the user's
            // per-prayer adjustment, then the early offsets. Calendar.add carries across midnight,
            // so a large shift can move an alarm to another day.
            if (appPrefs.getCalculationMethod() == 8) {
                alarmFajr.add(Calendar.MINUTE, AppConfig.MOROCCO_FAJR_OFFSET);
                alarmChorouq.add(Calendar.MINUTE, AppConfig.MOROCCO_CHOROUQ_OFFSET);
                alarmDohr.add(Calendar.MINUTE, AppConfig.MOROCCO_DOHR_OFFSET);
                alarmAsr.add(Calendar.MINUTE, AppConfig.MOROCCO_ASR_OFFSET);
                alarmMaghrib.add(Calendar.MINUTE, AppConfig.MOROCCO_MAGHRIB_OFFSET);
                alarmIsha.add(Calendar.MINUTE, AppConfig.MOROCCO_ISHA_OFFSET);
            } else if (appPrefs.getCalculationMethod() == 9) {
                alarmFajr.add(Calendar.MINUTE, AppConfig.TUNISIA_FAJR_OFFSET);
                alarmChorouq.add(Calendar.MINUTE, AppConfig.TUNISIA_CHOROUQ_OFFSET);
                alarmDohr.add(Calendar.MINUTE, AppConfig.TUNISIA_DOHR_OFFSET);
                alarmAsr.add(Calendar.MINUTE, AppConfig.TUNISIA_ASR_OFFSET);
                alarmMaghrib.add(Calendar.MINUTE, AppConfig.TUNISIA_MAGHRIB_OFFSET);
                alarmIsha.add(Calendar.MINUTE, AppConfig.TUNISIA_ISHA_OFFSET);
            }

            alarmFajr.add(Calendar.MINUTE, appPrefs.getFajrAdjustment());
            alarmChorouq.add(Calendar.MINUTE, appPrefs.getChorouqAdjustment());
            alarmDohr.add(Calendar.MINUTE, appPrefs.getDohrAdjustment());
            alarmAsr.add(Calendar.MINUTE, appPrefs.getAsrAdjustment());
            alarmMaghrib.add(Calendar.MINUTE, appPrefs.getMaghribAdjustment());
            alarmIsha.add(Calendar.MINUTE, appPrefs.getIshaAdjustment());

            // On Friday with the Jomoa option, Dohr takes the long early offset and is excluded
            // from the general one below, so it is never shifted by both.
            if (isFriday && (appPrefs.isJomoaAthanBeforeEnabled())) {
                alarmDohr.add(Calendar.MINUTE, AppConfig.EARLY_OFFSET_LONG);
            }
            if (appPrefs.isAthanBeforeEnabled()) {
                alarmFajr.add(Calendar.MINUTE, AppConfig.EARLY_OFFSET);
                alarmChorouq.add(Calendar.MINUTE, AppConfig.EARLY_OFFSET);
                if (!isFriday || !(appPrefs.isJomoaAthanBeforeEnabled())) {
                    alarmDohr.add(Calendar.MINUTE, AppConfig.EARLY_OFFSET);
                }
                alarmAsr.add(Calendar.MINUTE, AppConfig.EARLY_OFFSET);
                alarmMaghrib.add(Calendar.MINUTE, AppConfig.EARLY_OFFSET);
                alarmIsha.add(Calendar.MINUTE, AppConfig.EARLY_OFFSET);
            }

            boolean found = false;
            int prayerIndex = 0;
            // The windows are checked in order, and a window that contains now selects the prayer
            // that ends it. They assume the six times are still ascending after the offsets.
            // Example: at 13:00 with Dohr at 12:30 and Asr at 15:45, only the Dohr–Asr window
            // holds, so index 4 and the Asr calendar are chosen.
            if (today.before(alarmFajr)) {
                prayerIndex = 1;
                found = true;
                prayerAlarm = alarmFajr;
            }
            if ((today.after(alarmFajr)) && (today.before(alarmChorouq))) {
                prayerIndex = 2;
                found = true;
                prayerAlarm = alarmChorouq;
            }
            if ((today.after(alarmChorouq)) && (today.before(alarmDohr))) {
                prayerIndex = 3;
                found = true;
                prayerAlarm = alarmDohr;
            }
            if (today.after(alarmDohr) && today.before(alarmAsr)) {
                prayerIndex = 4;
                found = true;
                prayerAlarm = alarmAsr;
            }
            if (today.after(alarmAsr) && today.before(alarmMaghrib)) {
                prayerIndex = 5;
                found = true;
                prayerAlarm = alarmMaghrib;
            }
            if (today.after(alarmMaghrib) && today.before(alarmIsha)) {
                prayerIndex = 6;
                found = true;
                prayerAlarm = alarmIsha;
            }
            // past today's last prayer: schedule tomorrow's Fajr
            if (!found) {
                // Recomputes only Fajr for tomorrow, with the same method mapping and Fajr offsets
                // as today. setTimeOfDay mutates the tomorrow calendar itself, which then becomes
                // the alarm.
                Calendar tomorrow = Calendar.getInstance(TimeZone.getDefault());
                tomorrow.setTimeInMillis(System.currentTimeMillis());
                tomorrow.add(Calendar.DAY_OF_YEAR, 1);
                year = tomorrow.get(Calendar.YEAR);
                month = tomorrow.get(Calendar.MONTH) + 1;
                day = tomorrow.get(Calendar.DAY_OF_MONTH);
                pc = PrayerCalculator.getInstance();
                pc.setDate(year, month, day);
                pc.setLocation(latitude, longitude);
                // Tomorrow's own offset, so a clock change overnight moves Fajr with it.
                pc.setTimeZone(TimeZone.getDefault().getOffset(tomorrow.getTimeInMillis()) / 3600000.0);
                switch (appPrefs.getCalculationMethod()) {
                    case 8:
                    case 9:
                        methodCode = 7;
                        break;
                    default:
                        methodCode = appPrefs.getCalculationMethod();
                }
                pc.setCalculationMethod(methodCode);
                jurisCode = 0;
                pc.setAsrMethod(jurisCode);
                pc.calculate();
                alarmFajr = setTimeOfDay(tomorrow, pc.getFajr().getHour(), pc.getFajr().getMinute());
                prayerIndex = 1;
                if (appPrefs.getCalculationMethod() == 8) {
                    alarmFajr.add(Calendar.MINUTE, AppConfig.MOROCCO_FAJR_OFFSET);
                } else if (appPrefs.getCalculationMethod() == 9) {
                    alarmFajr.add(Calendar.MINUTE, AppConfig.TUNISIA_FAJR_OFFSET);
                }

                alarmFajr.add(Calendar.MINUTE, appPrefs.getFajrAdjustment());
                if (appPrefs.isAthanBeforeEnabled()) {
                    alarmFajr.add(Calendar.MINUTE, AppConfig.EARLY_OFFSET);
                }
                prayerAlarm = alarmFajr;
            }
            // The chosen alarm time is saved in preferences before the job for it is booked.
            appPrefs.setNextAlarmTime(prayerAlarm.getTimeInMillis());

            // isFriday reflects today even when tomorrow's Fajr is chosen. It only changes the
            // naming for index 3, so a Fajr alert is unaffected.
            PersistableBundleCompat extras = new PersistableBundleCompat();
            extras.putInt("TAG_EXTRA_PRAYER_INDEX", prayerIndex);
            extras.putBoolean("TAG_EXTRA_PRAYER_ISJOMOAA", isFriday);
            extras.putLong("TAG_EXTRA_PRAYER_TIME", prayerAlarm.getTimeInMillis());
            // setExact takes a delay, not a clock time: the gap between the alarm and the now
            // captured at the start. For example, an alarm 90 minutes ahead gives 5400000 ms. The
            // tag must match the one PrayerAlarmJobCreator handles.
            new JobRequest.Builder("TAG_ALARM_JOB")
                    .setExact(prayerAlarm.getTimeInMillis() - today.getTimeInMillis())
                    .setExtras(extras)
                    .build()
                    .schedule();
            ComponentName receiver = new ComponentName(context, AlarmOsReceiver.class);
            PackageManager pm = context.getPackageManager();
            // The AlarmOsReceiver component is enabled here whenever a job is booked and disabled
            // again by cancelPrayerAlarm. DONT_KILL_APP keeps the running process alive through
            // the change.
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        } else {
            // A latitude or longitude of exactly 0 is read as an unset location, so nothing is
            // scheduled. The toast is shown on the main thread, since the job runs on a worker.
            final Context toastContext = context;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(toastContext, toastContext.getString(R.string.notification_eror), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


    public void cancelPrayerAlarm(Context context) {
        // Cancels every pending job with the alarm tag, so no onRunJob remains to book the next
        // one.
        JobManager.instance().cancelAllForTag("TAG_ALARM_JOB");
        ComponentName receiver = new ComponentName(context, AlarmOsReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

}
