/*
 * Shows today's six prayer times and tomorrow's Fajr, each with a live countdown, above a line
 * with the Gregorian and Hijri dates, and lets the user switch each prayer's alarm mode and shift
 * its time by whole minutes. onCreate reads AppPreferences, takes the time-zone offset once, binds
 * every view to this activity as click listener, and starts timeUpdateTask. That runnable reposts
 * itself on the handler every 500 ms until onDestroy removes it. Each tick recomputes all times
 * with PrayerCalculator, adds regional and user minute offsets, and repaints the texts and the
 * highlighted next-prayer row. onClick writes preference changes; minute adjustments then go
 * through updateAlarms, which cancels and reschedules alarms through PrayerAlarmJob or
 * AlarmReceiver.
 */
package com.dalletro.prayer_times;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletro.prayer_times.calculation.PrayerCalculator;
import com.dalletro.prayer_times.scheduler.AlarmReceiver;
import com.dalletro.prayer_times.scheduler.PrayerAlarmJob;
import com.dalletro.prayer_times.support.AppConfig;
import com.dalletro.prayer_times.utils.AppPreferences;
import com.dalletro.prayer_times.utils.ImageLoader;
import com.dalletro.prayer_times.utils.LocaleHelper;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.github.msarhan.ummalqura.calendar.UmmalquraCalendar;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import org.joda.time.Period;

/**
 * Acts as its own View.OnClickListener: every clickable view is registered with this, and onClick
 * works out which control was tapped by comparing the view with the stored fields by identity.
 */
public class PrayerActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Obtained in onCreate and used only by vibrateShort, which gives tactile feedback on the
     * minute adjustment buttons.
     */
    private Vibrator vibrator;
    /**
     * Both schedulers are cancelled on every updateAlarms call, and then at most one of them is
     * rescheduled, chosen by prefs.useAlarmReceiver().
     */
    private PrayerAlarmJob prayerScheduler;
    private AlarmReceiver alarmReceiver;
    /**
     * Stays null unless loadAdMobBanner runs, which is why onPause, onResume and onDestroy check
     * for null before calling into it.
     */
    private com.google.android.gms.ads.AdView admobBanner;

    /**
     * Besides labelling the rows, these titles are click targets that open AlarmActivity for their
     * prayer; the Dohr title is relabelled on every tick depending on whether today is Friday.
     */
    private TextView fajrTitleText, chorouqTitleText, dohrTitleText, asrTitleText, maghribTitleText, ishaTitleText;

    private FloatingActionButton helpFab;
    private ImageButton locationButton;
    private ImageButton calendarButton;
    private ImageButton settingsButton;
    /**
     * Each alarm button's icon mirrors its stored mode: 0 shows the notifications-off icon, 1 the
     * active-notification icon and 2 the vibration icon, both in onCreate and after each tap.
     */
    private ImageButton alarmFajrButton;
    private ImageButton alarmChorouqButton;
    private ImageButton alarmDohrButton;
    private ImageButton alarmAsrButton;
    private ImageButton alarmMaghribButton;
    private ImageButton alarmIshaButton;

    /**
     * Each adjust text shows the stored minute offset for its prayer, formatted with numberFormat,
     * and is rewritten whenever its plus or minus button changes that offset.
     */
    private TextView adjustFajrText;
    private ImageButton addTimeFajrButton;
    private ImageButton removeTimeFajrButton;

    private TextView adjustChorouqText;
    private ImageButton addTimeChorouqButton;
    private ImageButton removeTimeChorouqButton;

    private TextView adjustDohrText;
    private ImageButton addTimeDohrButton;
    private ImageButton removeTimeDohrButton;

    private TextView adjustAsrText;
    private ImageButton addTimeAsrButton;
    private ImageButton removeTimeAsrButton;

    private TextView adjustMaghribText;
    private ImageButton addTimeMaghribButton;
    private ImageButton removeTimeMaghribButton;

    private TextView adjustIshaText;

    private ImageButton addTimeIshaButton;
    private ImageButton removeTimeIshaButton;

    /**
     * Configured in onCreate for Arabic or English digits, at least two integer digits and no
     * grouping, so 5 is shown as "05"; every time, countdown and date number on the screen goes
     * through it.
     */
    private NumberFormat numberFormat;
    boolean isFriday = false;
    /**
     * Created during construction with no Looper argument, so it is bound to the main thread's
     * Looper and the reposted ticks run on the UI thread, where touching views is allowed.
     */
    private Handler handler = new Handler();
    /**
     * Offset of the default time zone in fractional hours, passed to both PrayerCalculator runs on
     * every tick.
     */
    private double timezoneOffsetHours = 0;
    /**
     * Built once in onCreate from the current moment plus the stored Hijri day adjustment; the
     * tick only reads it and never advances it.
     */
    private UmmalquraCalendar hijriCalendar;

    /**
     * On every tick all rows except tomorrow's Fajr lose their background, and then the row of the
     * upcoming prayer is painted with the selected colour.
     */
    private RelativeLayout fajrContainer, chorouqContainer, dohrContainer, asrContainer, maghribContainer, ishaContainer, fajrTomorrowContainer;

    private TextView dateText;

    /**
     * The rest texts show either the time left until the prayer or, once it has passed, the time
     * elapsed since it.
     */
    private TextView fajrTimeText;
    private TextView fajrRestText;

    private TextView chorouqRestText;
    private TextView chorouqTimeText;

    private TextView dohrRestText;
    private TextView dohrTimeText;

    private TextView asrRestText;
    private TextView asrTimeText;

    private TextView maghribRestText;
    private TextView maghribTimeText;

    private TextView ishaTimeText;
    private TextView ishaRestText;

    private TextView fajrTomorrowTimeText;
    private TextView fajrTomorrowRestText;
    private TextView fajrTomorrowTitleText;

    /**
     * AM/PM labels: filled with "AM" or "PM" in 12-hour mode and emptied in 24-hour mode.
     */
    private TextView pmAmFajrText;
    private TextView pmAmChorouqText;
    private TextView pmAmDohrText;
    private TextView pmAmAsrText;
    private TextView pmAmMaghribText;
    private TextView pmAmIshaText;
    private TextView pmAmFajrTomorrowText;

    /**
     * Stays null unless loadFacebookBanner runs; onDestroy checks it before destroying.
     */
    private AdView facebookBanner;

    /**
     * Created in onCreate; the tick reads location, method and adjustments from it every time, so
     * a stored change shows up within half a second.
     */
    private AppPreferences prefs;

    // Enable vectors
    static {
        // As a static initializer this runs once when the class is loaded, before any instance
        // inflates a layout that refers to vector drawables.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so wrapping the base context here makes
        // getString and layout inflation resolve resources in the language LocaleHelper picks.
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    @Override
    public void onBackPressed() {
        // Back, and the toolbar's up arrow which calls this method, always starts MainActivity and
        // finishes this screen instead of returning to whatever was below it.
        openMainActivity();
    }

    /**
     * The screen's clock tick. startTimeUpdates runs it once directly, and every run ends by
     * posting itself again 500 ms later, so it keeps going until stopTimeUpdates removes the
     * pending post. Each run recomputes everything from scratch: two calculator runs, offsets,
     * countdowns, highlights and formatted times.
     */
    private Runnable timeUpdateTask = new Runnable() {
        @Override
        public void run() {
            // this will be used to get the currently set time
            Calendar now = Calendar.getInstance(TimeZone.getDefault());
            // Each prayer needs its own Calendar because setTimeOfDay changes the passed object in
            // place; sharing one instance would leave every prayer with the last time written.
            Calendar fajr = Calendar.getInstance(TimeZone.getDefault());
            Calendar chorouq = Calendar.getInstance(TimeZone.getDefault());
            Calendar dohr = Calendar.getInstance(TimeZone.getDefault());
            Calendar asr = Calendar.getInstance(TimeZone.getDefault());
            Calendar maghrib = Calendar.getInstance(TimeZone.getDefault());
            Calendar isha = Calendar.getInstance(TimeZone.getDefault());
            Calendar fajrTomorrow = Calendar.getInstance(TimeZone.getDefault());
            Calendar tomorrow = Calendar.getInstance(TimeZone.getDefault());

            // retrieve the current time
            now.setTimeInMillis(System.currentTimeMillis());
            fajr.setTimeInMillis(System.currentTimeMillis());
            chorouq.setTimeInMillis(System.currentTimeMillis());
            dohr.setTimeInMillis(System.currentTimeMillis());
            asr.setTimeInMillis(System.currentTimeMillis());
            maghrib.setTimeInMillis(System.currentTimeMillis());
            isha.setTimeInMillis(System.currentTimeMillis());
            fajrTomorrow.setTimeInMillis(System.currentTimeMillis());
            // Moving one day ahead through DAY_OF_YEAR rolls over month and year boundaries, so on
            // the last day of a year this yields the first day of the next year for tomorrow's day
            // name and calculation.
            fajrTomorrow.add(Calendar.DAY_OF_YEAR, 1);
            tomorrow.setTimeInMillis(System.currentTimeMillis());
            // Keeps the current clock time one day later; it is read only when deciding whether to
            // highlight the tomorrow-Fajr row after Isha.
            tomorrow.add(Calendar.DAY_OF_YEAR, 1);

            // Check if this is Friday
            if (now.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                isFriday = true;
                // On Fridays the Dohr row is labelled with the jomoa string; the times themselves
                // are computed the same way as on other days.
                dohrTitleText.setText(getString(R.string.jomoa));
            }
            else {
                dohrTitleText.setText(getString(R.string.dohr));
            }

            // Reset the container backgrounds
            fajrContainer.setBackgroundResource(0);
            chorouqContainer.setBackgroundResource(0);
            dohrContainer.setBackgroundResource(0);
            asrContainer.setBackgroundResource(0);
            ishaContainer.setBackgroundResource(0);
            maghribContainer.setBackgroundResource(0);
            // The tomorrow-Fajr row gets the inactive colour instead of no background, and only
            // the branch after Isha repaints it with the selected colour.
            fajrTomorrowContainer.setBackgroundColor(ContextCompat.getColor(PrayerActivity.this, R.color.prayer_inactif_bg));

            String dateString = "";
            // Builds two lines: weekday, day, month and year of the Gregorian date, then day,
            // month name and year from hijriCalendar. Month and weekday names are Arabic when the
            // app language is "ar" and English otherwise, while the digits come from numberFormat
            // and so follow the numeral preference separately.
            try {
                dateString = LocaleHelper.getLanguage(PrayerActivity.this).equalsIgnoreCase("ar")?
                        now.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, new Locale("ar")) + " " +
                                numberFormat.format(now.get(Calendar.DAY_OF_MONTH)) + " " +
                                now.getDisplayName(Calendar.MONTH, Calendar.LONG, new Locale("ar")) + " " +
                                numberFormat.format(now.get(Calendar.YEAR)) + "\n" +
                                numberFormat.format(hijriCalendar.get(Calendar.DAY_OF_MONTH)) + " " +
                                hijriCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, new Locale("ar")) + " " +
                                numberFormat.format(hijriCalendar.get(Calendar.YEAR)) :
                        now.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, new Locale("en")) + " " +
                                numberFormat.format(now.get(Calendar.DAY_OF_MONTH)) + " " +
                                now.getDisplayName(Calendar.MONTH, Calendar.LONG, new Locale("en")) + " " +
                                numberFormat.format(now.get(Calendar.YEAR)) + "\n" +
                                numberFormat.format(hijriCalendar.get(Calendar.DAY_OF_MONTH)) + " " +
                                hijriCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, new Locale("en")) + " " +
                                numberFormat.format(hijriCalendar.get(Calendar.YEAR));
            } catch (Exception ignore) { }

            // If building the string threw, dateString is still empty and the label is blanked;
            // catching the exception keeps the tick from aborting before it reposts itself.
            dateText.setText(dateString);

            // Set the Tomorrow day name
            String dayNameTomorrow = "";
            // The Arabic title puts the fajr_tomorrow string before the day name and the English
            // title puts the day name first.
            if (LocaleHelper.getLanguage(PrayerActivity.this).equals("ar")) {
                dayNameTomorrow = fajrTomorrow.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, new Locale("ar"));
                fajrTomorrowTitleText.setText(String.format("%s %s", getString(R.string.fajr_tomorrow), dayNameTomorrow));
            } else {
                dayNameTomorrow = fajrTomorrow.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, new Locale("en"));
                fajrTomorrowTitleText.setText(String.format("%s %s", dayNameTomorrow, getString(R.string.fajr_tomorrow)));
            }

            // All of today's results are read into the Calendars before getInstance is called
            // again for tomorrow's Fajr, so the order stays correct even if both calls hand back
            // the same calculator object.
            PrayerCalculator pc = PrayerCalculator.getInstance();
            // Calendar.MONTH counts from 0, so one is added to pass months as 1 to 12; January,
            // for example, is passed as 1.
            pc.setDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH)+1, now.get(Calendar.DAY_OF_MONTH));
            pc.setLocation(prefs.getLatitude(), prefs.getLongitude());
            // Passes the fractional-hour offset computed once in onCreate. It is not recomputed per
            // tick, so a DST change while the screen is open is not picked up.
            pc.setTimeZone(timezoneOffsetHours);
            // methods 8 and 9 are computed with method 7 plus fixed offsets
            pc.setCalculationMethod(prefs.getCalculationMethod() == 8 ||
                    prefs.getCalculationMethod() == 9?
                    7 :
                    prefs.getCalculationMethod());
            // The Asr method is fixed at 0 here and is not taken from preferences.
            pc.setAsrMethod(0);
            pc.calculate(); // calculate times

            // set each prayer time of today
            fajr = setTimeOfDay(fajr, pc.getFajr().getHour(), pc.getFajr().getMinute());
            chorouq = setTimeOfDay(chorouq, pc.getChorouq().getHour(), pc.getChorouq().getMinute());
            dohr = setTimeOfDay(dohr, pc.getDohr().getHour(), pc.getDohr().getMinute());
            asr = setTimeOfDay(asr, pc.getAsr().getHour(), pc.getAsr().getMinute());
            maghrib = setTimeOfDay(maghrib, pc.getMaghrib().getHour(), pc.getMaghrib().getMinute());
            isha = setTimeOfDay(isha, pc.getIsha().getHour(), pc.getIsha().getMinute());

            if (prefs.getCalculationMethod() == 8) {
                // The regional offsets are added on top of the method-7 results; Calendar.add
                // normalises overflow, so adding 5 minutes to 23:58 gives 00:03 on the following
                // day.
                fajr.add(Calendar.MINUTE, AppConfig.MOROCCO_FAJR_OFFSET);
                chorouq.add(Calendar.MINUTE, AppConfig.MOROCCO_CHOROUQ_OFFSET);
                dohr.add(Calendar.MINUTE, AppConfig.MOROCCO_DOHR_OFFSET);
                asr.add(Calendar.MINUTE, AppConfig.MOROCCO_ASR_OFFSET);
                maghrib.add(Calendar.MINUTE, AppConfig.MOROCCO_MAGHRIB_OFFSET);
                isha.add(Calendar.MINUTE, AppConfig.MOROCCO_ISHA_OFFSET);
            } else if (prefs.getCalculationMethod() == 9) {
                fajr.add(Calendar.MINUTE, AppConfig.TUNISIA_FAJR_OFFSET);
                chorouq.add(Calendar.MINUTE, AppConfig.TUNISIA_CHOROUQ_OFFSET);
                dohr.add(Calendar.MINUTE, AppConfig.TUNISIA_DOHR_OFFSET);
                asr.add(Calendar.MINUTE, AppConfig.TUNISIA_ASR_OFFSET);
                maghrib.add(Calendar.MINUTE, AppConfig.TUNISIA_MAGHRIB_OFFSET);
                isha.add(Calendar.MINUTE, AppConfig.TUNISIA_ISHA_OFFSET);
            }

            // User adjustments are capped at ±AppConfig.MAX_ADJUSTMENT_MINUTES by the +/- buttons in
            // onClick. A stored value outside that range is still applied as-is.
            fajr.add(Calendar.MINUTE, prefs.getFajrAdjustment());
            chorouq.add(Calendar.MINUTE, prefs.getChorouqAdjustment());
            dohr.add(Calendar.MINUTE, prefs.getDohrAdjustment());
            asr.add(Calendar.MINUTE, prefs.getAsrAdjustment());
            maghrib.add(Calendar.MINUTE, prefs.getMaghribAdjustment());
            isha.add(Calendar.MINUTE, prefs.getIshaAdjustment());

            // check if the current time is after Fajr time
            if (now.after(fajr)) {
                // The Period runs from the earlier to the later instant so its fields are
                // non-negative; 1 h 5 min 3 s formats as "01:05:03" because numberFormat pads each
                // field to two digits.
                Period dateDiff = new Period(fajr.getTimeInMillis(), now.getTimeInMillis());
                fajrRestText.setText(String.format("%s:%s:%s",numberFormat.format(dateDiff.getHours()), numberFormat.format(dateDiff.getMinutes()), numberFormat.format(dateDiff.getSeconds())));
                fajrRestText.setTextColor(ContextCompat.getColor(PrayerActivity.this, R.color.prayer_timepass_color));

                // Between Fajr and sunrise the Chorouq row is the one highlighted.
                if (now.before(chorouq)) {
                    chorouqContainer.setBackgroundColor(ContextCompat.getColor(PrayerActivity.this, R.color.prayer_selected_bg));
                }
            } else {
                Period dateDiff = new Period(now.getTimeInMillis(), fajr.getTimeInMillis());
                fajrRestText.setText(String.format("%s:%s:%s",numberFormat.format(dateDiff.getHours()), numberFormat.format(dateDiff.getMinutes()), numberFormat.format(dateDiff.getSeconds())));
                fajrRestText.setTextColor(ContextCompat.getColor(PrayerActivity.this, R.color.prayer_timepass_color));

                // Before Fajr the Fajr row itself is the upcoming one; the check leaves it
                // unhighlighted in the instant when now equals Fajr exactly.
                if (fajr.after(now)) {
                    fajrContainer.setBackgroundColor(ContextCompat.getColor(PrayerActivity.this, R.color.prayer_selected_bg));
                }
            }

            // Choruk
            if (now.after(chorouq)) {
                Period dateDiff = new Period(chorouq.getTimeInMillis(), now.getTimeInMillis());
                chorouqRestText.setText(String.format("%s:%s:%s",numberFormat.format(dateDiff.getHours()), numberFormat.format(dateDiff.getMinutes()), numberFormat.format(dateDiff.getSeconds())));
                chorouqRestText.setTextColor(ContextCompat.getColor(PrayerActivity.this, R.color.prayer_timepass_color));

                if (now.before(dohr)) {
                    dohrContainer.setBackgroundColor(ContextCompat.getColor(PrayerActivity.this, R.color.prayer_selected_bg));
                }
            } else {
                Period dateDiff = new Period(now.getTimeInMillis(), chorouq.getTimeInMillis());
                chorouqRestText.setText(String.format("%s:%s:%s",numberFormat.format(dateDiff.getHours()), numberFormat.format(dateDiff.getMinutes()), numberFormat.format(dateDiff.getSeconds())));
                chorouqRestText.setTextColor(ContextCompat.getColor(PrayerActivity.this, R.color.prayer_timepass_color));
            }

            // Dohr
            if (now.after(dohr)) {
                Period dateDiff = new Period(dohr.getTimeInMillis(), now.getTimeInMillis());
                dohrRestText.setText(String.format("%s:%s:%s",numberFormat.format(dateDiff.getHours()), numberFormat.format(dateDiff.getMinutes()), numberFormat.format(dateDiff.getSeconds())));
                dohrRestText.setTextColor(ContextCompat.getColor(PrayerActivity.this, R.color.prayer_timepass_color));

                if (now.before(asr)) {
                    asrContainer.setBackgroundColor(ContextCompat.getColor(PrayerActivity.this, R.color.prayer_selected_bg));
                }
            } else {
                Period dateDiff = new Period(now.getTimeInMillis(), dohr.getTimeInMillis());
                dohrRestText.setText(String.format("%s:%s:%s",numberFormat.format(dateDiff.getHours()), numberFormat.format(dateDiff.getMinutes()), numberFormat.format(dateDiff.getSeconds())));
                dohrRestText.setTextColor(ContextCompat.getColor(PrayerActivity.this, R.color.prayer_timepass_color));
            }

            // Asr
            if (now.after(asr)) {
                Period dateDiff = new Period(asr.getTimeInMillis(), now.getTimeInMillis());
                asrRestText.setText(String.format("%s:%s:%s",numberFormat.format(dateDiff.getHours()), numberFormat.format(dateDiff.getMinutes()), numberFormat.format(dateDiff.getSeconds())));
                asrRestText.setTextColor(ContextCompat.getColor(PrayerActivity.this, R.color.prayer_timepass_color));

                if (now.before(maghrib)) {
                    maghribContainer.setBackgroundColor(ContextCompat.getColor(PrayerActivity.this, R.color.prayer_selected_bg));
                }
            } else {
                Period dateDiff = new Period(now.getTimeInMillis(), asr.getTimeInMillis());
                asrRestText.setText(String.format("%s:%s:%s",numberFormat.format(dateDiff.getHours()), numberFormat.format(dateDiff.getMinutes()), numberFormat.format(dateDiff.getSeconds())));
                asrRestText.setTextColor(ContextCompat.getColor(PrayerActivity.this, R.color.prayer_timepass_color));
            }

            // Maghrib
            if (now.after(maghrib)) {
                Period dateDiff = new Period(maghrib.getTimeInMillis(), now.getTimeInMillis());
                maghribRestText.setText(String.format("%s:%s:%s",numberFormat.format(dateDiff.getHours()), numberFormat.format(dateDiff.getMinutes()), numberFormat.format(dateDiff.getSeconds())));
                maghribRestText.setTextColor(ContextCompat.getColor(PrayerActivity.this, R.color.prayer_timepass_color));

                if (now.before(isha)) {
                    ishaContainer.setBackgroundColor(ContextCompat.getColor(PrayerActivity.this, R.color.prayer_selected_bg));
                }
            } else {
                Period dateDiff = new Period(now.getTimeInMillis(), maghrib.getTimeInMillis());
                maghribRestText.setText(String.format("%s:%s:%s",numberFormat.format(dateDiff.getHours()), numberFormat.format(dateDiff.getMinutes()), numberFormat.format(dateDiff.getSeconds())));
                maghribRestText.setTextColor(ContextCompat.getColor(PrayerActivity.this, R.color.prayer_timepass_color));
            }

            // Isha
            if (now.after(isha)) {
                Period dateDiff = new Period(isha.getTimeInMillis(), now.getTimeInMillis());
                ishaRestText.setText(String.format("%s:%s:%s",numberFormat.format(dateDiff.getHours()), numberFormat.format(dateDiff.getMinutes()), numberFormat.format(dateDiff.getSeconds())));
                ishaRestText.setTextColor(ContextCompat.getColor(PrayerActivity.this, R.color.prayer_timepass_color));

                // After Isha the highlight moves to the tomorrow-Fajr row, the only row whose
                // background is not cleared to 0 at the start of the tick.
                if (now.before(tomorrow)) {
                    fajrTomorrowContainer.setBackgroundColor(ContextCompat.getColor(PrayerActivity.this, R.color.prayer_selected_bg));
                }
            } else {
                Period dateDiff = new Period(now.getTimeInMillis(), isha.getTimeInMillis());
                ishaRestText.setText(String.format("%s:%s:%s",numberFormat.format(dateDiff.getHours()), numberFormat.format(dateDiff.getMinutes()), numberFormat.format(dateDiff.getSeconds())));
                ishaRestText.setTextColor(ContextCompat.getColor(PrayerActivity.this, R.color.prayer_timepass_color));
            }

            // Fajr Tomorrow
            PrayerCalculator pcFajrTomorrow = PrayerCalculator.getInstance();
            pcFajrTomorrow.setDate(fajrTomorrow.get(Calendar.YEAR), fajrTomorrow.get(Calendar.MONTH)+1, fajrTomorrow.get(Calendar.DAY_OF_MONTH));
            pcFajrTomorrow.setLocation(prefs.getLatitude(), prefs.getLongitude());
            pcFajrTomorrow.setTimeZone(timezoneOffsetHours);
            pcFajrTomorrow.setCalculationMethod(prefs.getCalculationMethod() == 8 ||
                    prefs.getCalculationMethod() == 9?
                    7 :
                    prefs.getCalculationMethod());
            pcFajrTomorrow.setAsrMethod(0);
            pcFajrTomorrow.calculate(); // calculate times

            // Only the Fajr result of this run is used, with the same regional Fajr offset and the
            // same user Fajr adjustment as today's Fajr.
            fajrTomorrow = setTimeOfDay(fajrTomorrow, pcFajrTomorrow.getFajr().getHour(), pcFajrTomorrow.getFajr().getMinute());
            if (prefs.getCalculationMethod() == 8) {
                fajrTomorrow.add(Calendar.MINUTE, AppConfig.MOROCCO_FAJR_OFFSET);
            } else if (prefs.getCalculationMethod() == 9) {
                fajrTomorrow.add(Calendar.MINUTE, AppConfig.TUNISIA_FAJR_OFFSET);
            }
            fajrTomorrow.add(Calendar.MINUTE, prefs.getFajrAdjustment());

            // This countdown also carries the days field, giving four fields such as "00:07:30:00"
            // for seven and a half hours; while now is not before tomorrow's Fajr the text is left
            // as the previous tick set it.
            if (now.before(fajrTomorrow)) {
                Period dateDiff = new Period(now.getTimeInMillis(), fajrTomorrow.getTimeInMillis());
                fajrTomorrowRestText.setText(String.format("%s:%s:%s:%s", numberFormat.format(dateDiff.getDays()), numberFormat.format(dateDiff.getHours()), numberFormat.format(dateDiff.getMinutes()), numberFormat.format(dateDiff.getSeconds())));
                fajrTomorrowRestText.setTextColor(ContextCompat.getColor(PrayerActivity.this, R.color.prayer_timepass_color));
            }

            // In 24-hour mode HOUR_OF_DAY (0 to 23) is shown and all AM/PM labels are emptied, so
            // switching modes leaves no stale labels behind.
            if (prefs.is24HourFormat()) {
                fajrTimeText.setText(String.format("%s:%s", numberFormat.format(fajr.get(Calendar.HOUR_OF_DAY)), numberFormat.format(fajr.get(Calendar.MINUTE))));
                chorouqTimeText.setText(String.format("%s:%s", numberFormat.format(chorouq.get(Calendar.HOUR_OF_DAY)), numberFormat.format(chorouq.get(Calendar.MINUTE))));
                dohrTimeText.setText(String.format("%s:%s", numberFormat.format(dohr.get(Calendar.HOUR_OF_DAY)), numberFormat.format(dohr.get(Calendar.MINUTE))));
                asrTimeText.setText(String.format("%s:%s", numberFormat.format(asr.get(Calendar.HOUR_OF_DAY)), numberFormat.format(asr.get(Calendar.MINUTE))));
                maghribTimeText.setText(String.format("%s:%s", numberFormat.format(maghrib.get(Calendar.HOUR_OF_DAY)), numberFormat.format(maghrib.get(Calendar.MINUTE))));
                ishaTimeText.setText(String.format("%s:%s", numberFormat.format(isha.get(Calendar.HOUR_OF_DAY)), numberFormat.format(isha.get(Calendar.MINUTE))));
                fajrTomorrowTimeText.setText(String.format("%s:%s", numberFormat.format(fajrTomorrow.get(Calendar.HOUR_OF_DAY)), numberFormat.format(fajrTomorrow.get(Calendar.MINUTE))));

                pmAmFajrText.setText("");
                pmAmChorouqText.setText("");
                pmAmDohrText.setText("");
                pmAmAsrText.setText("");
                pmAmMaghribText.setText("");
                pmAmIshaText.setText("");
                pmAmFajrTomorrowText.setText("");

            } else {
                // Calendar.HOUR gives 0–11; its 0 is shown as 12, with the AM/PM label telling noon
                // and midnight apart. For example, 12:30 shows as "12:30 PM".
                fajrTimeText.setText(String.format("%s:%s", numberFormat.format(fajr.get(Calendar.HOUR) == 0 ? 12 : fajr.get(Calendar.HOUR)), numberFormat.format(fajr.get(Calendar.MINUTE))));
                chorouqTimeText.setText(String.format("%s:%s", numberFormat.format(chorouq.get(Calendar.HOUR) == 0 ? 12 : chorouq.get(Calendar.HOUR)), numberFormat.format(chorouq.get(Calendar.MINUTE))));
                dohrTimeText.setText(String.format("%s:%s", numberFormat.format(dohr.get(Calendar.HOUR) == 0 ? 12 : dohr.get(Calendar.HOUR)), numberFormat.format(dohr.get(Calendar.MINUTE))));
                asrTimeText.setText(String.format("%s:%s", numberFormat.format(asr.get(Calendar.HOUR) == 0 ? 12 : asr.get(Calendar.HOUR)), numberFormat.format(asr.get(Calendar.MINUTE))));
                maghribTimeText.setText(String.format("%s:%s", numberFormat.format(maghrib.get(Calendar.HOUR) == 0 ? 12 : maghrib.get(Calendar.HOUR)), numberFormat.format(maghrib.get(Calendar.MINUTE))));
                ishaTimeText.setText(String.format("%s:%s", numberFormat.format(isha.get(Calendar.HOUR) == 0 ? 12 : isha.get(Calendar.HOUR)), numberFormat.format(isha.get(Calendar.MINUTE))));
                fajrTomorrowTimeText.setText(String.format("%s:%s", numberFormat.format(fajrTomorrow.get(Calendar.HOUR) == 0 ? 12 : fajrTomorrow.get(Calendar.HOUR)), numberFormat.format(fajrTomorrow.get(Calendar.MINUTE))));

                // AM_PM is read from the same Calendar as the hour, so a time pushed past midnight
                // by offsets gets the matching label; the labels are always Latin "AM"/"PM",
                // whatever the language.
                pmAmFajrText.setText(fajr.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");
                pmAmChorouqText.setText(chorouq.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");
                pmAmDohrText.setText(dohr.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");
                pmAmAsrText.setText(asr.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");
                pmAmMaghribText.setText(maghrib.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");
                pmAmIshaText.setText(isha.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");
                pmAmFajrTomorrowText.setText(fajrTomorrow.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");
            }

            // Refresh every 500 ms
            handler.postDelayed(this, 500);
        }
    };

    /**
     * Mutates and returns the same Calendar: a Calendar at 10:17:42.345 called with (5, 3) becomes
     * 05:03:00.000 on the same date. Calendar is lenient by default, so an hour of 24 would roll
     * into the next day.
     */
    private Calendar setTimeOfDay(Calendar cal, int hourOfDay, int minute) {
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * Creates the AdMob banner in code, adds it to the adView container, then builds a request
     * whose extras depend on the user's consent status. The container is only made visible from
     * onAdLoaded.
     */
    private void loadAdMobBanner() {

        RelativeLayout adContainer = findViewById(R.id.adView);
        admobBanner = new com.google.android.gms.ads.AdView(this);
        admobBanner.setAdUnitId("");
        admobBanner.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
        adContainer.addView(admobBanner);


        AdRequest.Builder request;
        // Request non-personalized ads when the user declined personalized ads
        if (ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown()) {
            if (ConsentInformation.getInstance(this).getConsentStatus() == ConsentStatus.NON_PERSONALIZED) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                request = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras);
            } else {
                request = new AdRequest.Builder();
            }
        } else {
            request = new AdRequest.Builder();
        }

        AdRequest adRequest = request.build();
        admobBanner.loadAd(adRequest);

        admobBanner.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The container is shown only after a banner has actually loaded; a failed load
                // leaves it as the layout defines it.
                adContainer.setVisibility(View.VISIBLE);
                // Stores which network's banner loaded last: this callback sets the flag to true
                // and the Facebook callback sets it to false, and onCreate reads it when picking a
                // network.
                prefs.setAdMobLoaded(true);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
        });
    }

    /**
     * Navigation buttons start their activity and finish this one. Alarm buttons cycle a stored
     * mode and update the icon without rescheduling. The plus and minus buttons change a stored
     * minute offset and then call updateAlarms. Prayer titles open the athan screen.
     */
    @Override
    public void onClick(View view) {

        Intent intent;
        if (view == locationButton) {
            intent = new Intent(this, PrayerLocationActivity.class);
            startActivity(intent);
            finish();
        } else if (view == helpFab ) {
            showHelpDialog();
        } else if (view == settingsButton) {
            intent = new Intent(this, PrayerSettingsActivity.class);
            startActivity(intent);
            finish();
        } else if (view == calendarButton) {
            intent = new Intent(this, PrayerCalendarActivity.class);
            startActivity(intent);
            finish();
        } else if (view == alarmFajrButton) {

            // Cycles 0 to 1 to 2 and back to 0; a stored value outside 0 to 2 matches no case, so
            // the tap changes nothing.
            switch(prefs.getFajrAlarmMode()) {
                case 0:
                    prefs.setFajrAlarmMode(1);
                    alarmFajrButton.setImageResource(R.drawable.ic_notifications_active_special_24dp);
                    break;
                case 1:
                    prefs.setFajrAlarmMode(2);
                    alarmFajrButton.setImageResource(R.drawable.ic_vibration_special_24dp);
                    break;
                case 2:
                    prefs.setFajrAlarmMode(0);
                    alarmFajrButton.setImageResource(R.drawable.ic_notifications_off_special_24dp);
                    break;
            }
        } else if (view == alarmChorouqButton) {
            switch(prefs.getChorouqAlarmMode()) {
                case 0:
                    prefs.setChorouqAlarmMode(1);
                    alarmChorouqButton.setImageResource(R.drawable.ic_notifications_active_special_24dp);
                    break;
                case 1:
                    prefs.setChorouqAlarmMode(2);
                    alarmChorouqButton.setImageResource(R.drawable.ic_vibration_special_24dp);
                    break;
                case 2:
                    prefs.setChorouqAlarmMode(0);
                    alarmChorouqButton.setImageResource(R.drawable.ic_notifications_off_special_24dp);
                    break;
            }
        } else if (view == alarmDohrButton) {
            switch(prefs.getDohrAlarmMode()) {
                case 0:
                    prefs.setDohrAlarmMode(1);
                    alarmDohrButton.setImageResource(R.drawable.ic_notifications_active_special_24dp);
                    break;
                case 1:
                    prefs.setDohrAlarmMode(2);
                    alarmDohrButton.setImageResource(R.drawable.ic_vibration_special_24dp);
                    break;
                case 2:
                    prefs.setDohrAlarmMode(0);
                    alarmDohrButton.setImageResource(R.drawable.ic_notifications_off_special_24dp);
                    break;
            }
        } else if (view == alarmAsrButton) {
            switch(prefs.getAsrAlarmMode()) {
                case 0:
                    prefs.setAsrAlarmMode(1);
                    alarmAsrButton.setImageResource(R.drawable.ic_notifications_active_special_24dp);
                    break;
                case 1:
                    prefs.setAsrAlarmMode(2);
                    alarmAsrButton.setImageResource(R.drawable.ic_vibration_special_24dp);
                    break;
                case 2:
                    prefs.setAsrAlarmMode(0);
                    alarmAsrButton.setImageResource(R.drawable.ic_notifications_off_special_24dp);
                    break;
            }
        } else if (view == alarmMaghribButton) {
            switch(prefs.getMaghribAlarmMode()) {
                case 0:
                    prefs.setMaghribAlarmMode(1);
                    alarmMaghribButton.setImageResource(R.drawable.ic_notifications_active_special_24dp);
                    break;
                case 1:
                    prefs.setMaghribAlarmMode(2);
                    alarmMaghribButton.setImageResource(R.drawable.ic_vibration_special_24dp);
                    break;
                case 2:
                    prefs.setMaghribAlarmMode(0);
                    alarmMaghribButton.setImageResource(R.drawable.ic_notifications_off_special_24dp);
                    break;
            }
        } else if (view == alarmIshaButton) {
            switch(prefs.getIshaAlarmMode()) {
                case 0:
                    prefs.setIshaAlarmMode(1);
                    alarmIshaButton.setImageResource(R.drawable.ic_notifications_active_special_24dp);
                    break;
                case 1:
                    prefs.setIshaAlarmMode(2);
                    alarmIshaButton.setImageResource(R.drawable.ic_vibration_special_24dp);
                    break;
                case 2:
                    prefs.setIshaAlarmMode(0);
                    alarmIshaButton.setImageResource(R.drawable.ic_notifications_off_special_24dp);
                    break;
            }
        } else if (view == addTimeFajrButton) {
            // The vibration happens before the limit check, so a tap at the limit still vibrates
            // while showing the toast.
            vibrateShort();
            // Adjustments stay within ±AppConfig.MAX_ADJUSTMENT_MINUTES, one minute per tap. At the limit
            // a toast is shown and nothing is saved or rescheduled.
            if (prefs.getFajrAdjustment() >= AppConfig.MAX_ADJUSTMENT_MINUTES) {
                Toast.makeText(this, getString(R.string.error_max_change_prayer_time), Toast.LENGTH_SHORT).show();
                return;
            }
            // Read, change by one and write back; a stored 3 becomes 4 and the label shows "04".
            // The tick picks up the new offset within 500 ms.
            prefs.setFajrAdjustment(prefs.getFajrAdjustment() + 1);
            adjustFajrText.setText(numberFormat.format(prefs.getFajrAdjustment()));
            // Rescheduling makes the stored alarms follow the shifted prayer time instead of the
            // one in force when they were set.
            updateAlarms();
        } else if (view == removeTimeFajrButton) {
            vibrateShort();
            if (prefs.getFajrAdjustment() <= -AppConfig.MAX_ADJUSTMENT_MINUTES) {
                Toast.makeText(this, getString(R.string.error_max_change_prayer_time), Toast.LENGTH_SHORT).show();
                return;
            }
            prefs.setFajrAdjustment(prefs.getFajrAdjustment() - 1);
            adjustFajrText.setText(numberFormat.format(prefs.getFajrAdjustment()));
            updateAlarms();
        } else if (view == addTimeChorouqButton) {
            vibrateShort();
            if (prefs.getChorouqAdjustment() >= AppConfig.MAX_ADJUSTMENT_MINUTES) {
                Toast.makeText(this, getString(R.string.error_max_change_prayer_time), Toast.LENGTH_SHORT).show();
                return;
            }
            prefs.setChorouqAdjustment(prefs.getChorouqAdjustment() + 1);
            adjustChorouqText.setText(numberFormat.format(prefs.getChorouqAdjustment()));
            updateAlarms();
        } else if (view == removeTimeChorouqButton) {
            vibrateShort();
            if (prefs.getChorouqAdjustment() <= -AppConfig.MAX_ADJUSTMENT_MINUTES) {
                Toast.makeText(this, getString(R.string.error_max_change_prayer_time), Toast.LENGTH_SHORT).show();
                return;
            }
            prefs.setChorouqAdjustment(prefs.getChorouqAdjustment() - 1);
            adjustChorouqText.setText(numberFormat.format(prefs.getChorouqAdjustment()));
            updateAlarms();
        } else if (view == addTimeDohrButton) {
            vibrateShort();
            if (prefs.getDohrAdjustment() >= AppConfig.MAX_ADJUSTMENT_MINUTES) {
                Toast.makeText(this, getString(R.string.error_max_change_prayer_time), Toast.LENGTH_SHORT).show();
                return;
            }
            prefs.setDohrAdjustment(prefs.getDohrAdjustment() + 1);
            adjustDohrText.setText(numberFormat.format(prefs.getDohrAdjustment()));
            updateAlarms();
        } else if (view == removeTimeDohrButton) {
            vibrateShort();
            if (prefs.getDohrAdjustment() <= -AppConfig.MAX_ADJUSTMENT_MINUTES) {
                Toast.makeText(this, getString(R.string.error_max_change_prayer_time), Toast.LENGTH_SHORT).show();
                return;
            }
            prefs.setDohrAdjustment(prefs.getDohrAdjustment() - 1);
            adjustDohrText.setText(numberFormat.format(prefs.getDohrAdjustment()));
            updateAlarms();
        } else if (view == addTimeAsrButton) {
            vibrateShort();
            if (prefs.getAsrAdjustment() >= AppConfig.MAX_ADJUSTMENT_MINUTES) {
                Toast.makeText(this, getString(R.string.error_max_change_prayer_time), Toast.LENGTH_SHORT).show();
                return;
            }
            prefs.setAsrAdjustment(prefs.getAsrAdjustment() + 1);
            adjustAsrText.setText(numberFormat.format(prefs.getAsrAdjustment()));
            updateAlarms();
        } else if (view == removeTimeAsrButton) {
            vibrateShort();
            if (prefs.getAsrAdjustment() <= -AppConfig.MAX_ADJUSTMENT_MINUTES) {
                Toast.makeText(this, getString(R.string.error_max_change_prayer_time), Toast.LENGTH_SHORT).show();
                return;
            }
            prefs.setAsrAdjustment(prefs.getAsrAdjustment() - 1);
            adjustAsrText.setText(numberFormat.format(prefs.getAsrAdjustment()));
            updateAlarms();
        } else if (view == addTimeMaghribButton) {
            vibrateShort();
            if (prefs.getMaghribAdjustment() >= AppConfig.MAX_ADJUSTMENT_MINUTES) {
                Toast.makeText(this, getString(R.string.error_max_change_prayer_time), Toast.LENGTH_SHORT).show();
                return;
            }
            prefs.setMaghribAdjustment(prefs.getMaghribAdjustment() + 1);
            adjustMaghribText.setText(numberFormat.format(prefs.getMaghribAdjustment()));
            updateAlarms();
        } else if (view == removeTimeMaghribButton) {
            vibrateShort();
            if (prefs.getMaghribAdjustment() <= -AppConfig.MAX_ADJUSTMENT_MINUTES) {
                Toast.makeText(this, getString(R.string.error_max_change_prayer_time), Toast.LENGTH_SHORT).show();
                return;
            }
            prefs.setMaghribAdjustment(prefs.getMaghribAdjustment() - 1);
            adjustMaghribText.setText(numberFormat.format(prefs.getMaghribAdjustment()));
            updateAlarms();
        } else if (view == addTimeIshaButton) {
            vibrateShort();
            if (prefs.getIshaAdjustment() >= AppConfig.MAX_ADJUSTMENT_MINUTES) {
                Toast.makeText(this, getString(R.string.error_max_change_prayer_time), Toast.LENGTH_SHORT).show();
                return;
            }
            prefs.setIshaAdjustment(prefs.getIshaAdjustment() + 1);
            adjustIshaText.setText(numberFormat.format(prefs.getIshaAdjustment()));
            updateAlarms();
        } else if (view == removeTimeIshaButton) {
            vibrateShort();
            if (prefs.getIshaAdjustment() <= -AppConfig.MAX_ADJUSTMENT_MINUTES) {
                Toast.makeText(this, getString(R.string.error_max_change_prayer_time), Toast.LENGTH_SHORT).show();
                return;
            }
            prefs.setIshaAdjustment(prefs.getIshaAdjustment() - 1);
            adjustIshaText.setText(numberFormat.format(prefs.getIshaAdjustment()));
            updateAlarms();
        } else if (view == fajrTitleText ) {
            // Title taps pass the prayer's index in day order: 1 for Fajr through 6 for Isha.
            startAthan(1);
        } else if (view == chorouqTitleText ) {
            startAthan(2);
        } else if (view == dohrTitleText ) {
            startAthan(3);
        } else if (view == asrTitleText ) {
            startAthan(4);
        } else if (view == maghribTitleText ) {
            startAthan(5);
        } else if (view == ishaTitleText ) {
            startAthan(6);
        }
    }

    /**
     * Refuses with a toast when athan is disabled in preferences; otherwise opens AlarmActivity
     * for the given prayer index and finishes this screen.
     */
    private void startAthan(int prayerIndex) {

        if (!prefs.isAthanEnabled() || !prefs.isAthanEnabled()) {
            Toast.makeText(this, getString(R.string.enable_use_athan_first), Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(this, AlarmActivity.class);
        // The extra key has to match the one AlarmActivity reads.
        intent.putExtra("TAG_EXTRA_PRAYER_INDEX", prayerIndex);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If neither location permission is granted, MainActivity is started and this activity
        // finished, although the rest of onCreate still runs.
        setContentView(R.layout.activity_prayer);

        if (!hasLocationPermission()) {
            openMainActivity();
        }

        prayerScheduler = new PrayerAlarmJob();
        alarmReceiver = new AlarmReceiver();
        // The system vibrator service, used only by vibrateShort.
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        prefs = new AppPreferences(this);
        // Fractional hours: a +5:30 offset of 19,800,000 ms gives 5.5. The value is taken once,
        // for the current instant.
        timezoneOffsetHours = TimeZone.getDefault().getOffset(new Date().getTime()) / 1000.0 / 60 / 60;
        // With at least two integer digits, 7 prints as "07" and -3 as "-03"; Arabic numerals are
        // used when the preference asks for them.
        numberFormat = NumberFormat.getInstance(prefs.isArabicNumerals()?new Locale("ar"):Locale.ENGLISH);
        numberFormat.setMinimumIntegerDigits(2);
        numberFormat.setGroupingUsed(false);
        // Coordinates always use English digits and at most six decimals with no grouping,
        // whatever the numeral preference.
        NumberFormat coordinateFormat = NumberFormat.getInstance(Locale.ENGLISH);
        coordinateFormat.setMaximumFractionDigits(6);
        coordinateFormat.setGroupingUsed(false);

        TextView infoText = findViewById(R.id.tvInfo);
        locationButton = findViewById(R.id.ibLocation);
        helpFab = findViewById(R.id.fab);
        calendarButton = findViewById(R.id.ibCalendar);
        adjustIshaText = findViewById(R.id.tvAdjustTimeIsha);
        removeTimeIshaButton = findViewById(R.id.ibRemoveTimeIsha);
        addTimeIshaButton = findViewById(R.id.ibAddTimeIsha);
        adjustMaghribText = findViewById(R.id.tvAdjustTimeMaghrib);
        removeTimeMaghribButton = findViewById(R.id.ibRemoveTimeMaghrib);
        addTimeMaghribButton = findViewById(R.id.ibAddTimeMaghrib);
        adjustAsrText = findViewById(R.id.tvAdjustTimeAsr);
        removeTimeAsrButton = findViewById(R.id.ibRemoveTimeAsr);
        addTimeAsrButton = findViewById(R.id.ibAddTimeAsr);
        adjustDohrText = findViewById(R.id.tvAdjustTimeDohr);
        removeTimeDohrButton = findViewById(R.id.ibRemoveTimeDohr);
        addTimeDohrButton = findViewById(R.id.ibAddTimeDohr);
        adjustChorouqText = findViewById(R.id.tvAdjustTimeChorouq);
        removeTimeChorouqButton = findViewById(R.id.ibRemoveTimeChorouq);
        addTimeChorouqButton = findViewById(R.id.ibAddTimeChorouq);
        adjustFajrText = findViewById(R.id.tvAdjustTimeFajr);
        removeTimeFajrButton = findViewById(R.id.ibRemoveTimeFajr);
        addTimeFajrButton = findViewById(R.id.ibAddTimeFajr);
        settingsButton = findViewById(R.id.ibSettings);
        dateText = findViewById(R.id.tvDate);
        alarmFajrButton = findViewById(R.id.ibAlarmFajr);
        alarmChorouqButton = findViewById(R.id.ibAlarmChorouq);
        alarmDohrButton = findViewById(R.id.ibAlarmDohr);
        alarmAsrButton = findViewById(R.id.ibAlarmAsr);
        alarmMaghribButton = findViewById(R.id.ibAlarmMaghrib);
        alarmIshaButton = findViewById(R.id.ibAlarmIsha);

        fajrContainer = findViewById(R.id.containerFajr);
        chorouqContainer = findViewById(R.id.containerChorouq);
        dohrContainer = findViewById(R.id.containerDohr);
        asrContainer = findViewById(R.id.containerAsr);
        maghribContainer = findViewById(R.id.containerMaghrib);
        ishaContainer = findViewById(R.id.containerIsha);
        fajrTomorrowContainer = findViewById(R.id.containerFajrTomorrow);

        fajrTimeText = findViewById(R.id.tvTimeFajr);
        chorouqTimeText = findViewById(R.id.tvTimeChorouq);
        dohrTimeText = findViewById(R.id.tvTimeDohr);
        asrTimeText = findViewById(R.id.tvTimeAsr);
        maghribTimeText = findViewById(R.id.tvTimeMaghrib);
        ishaTimeText = findViewById(R.id.tvTimeIsha);
        fajrTomorrowTimeText = findViewById(R.id.tvTimeFajrTomorrow);

        pmAmFajrText = findViewById(R.id.tvPmAmFajr);
        pmAmChorouqText = findViewById(R.id.tvPmAmChorouq);
        pmAmDohrText = findViewById(R.id.tvPmAmDohr);
        pmAmAsrText = findViewById(R.id.tvPmAmAsr);
        pmAmMaghribText = findViewById(R.id.tvPmAmMaghrib);
        pmAmIshaText = findViewById(R.id.tvPmAmIsha);
        pmAmFajrTomorrowText = findViewById(R.id.tvPmAmFajrTomorrow);

        fajrRestText = findViewById(R.id.tvRestFajr);
        chorouqRestText = findViewById(R.id.tvRestChorouq);
        dohrRestText = findViewById(R.id.tvRestDohr);
        asrRestText = findViewById(R.id.tvRestAsr);
        maghribRestText = findViewById(R.id.tvRestMaghrib);
        ishaRestText = findViewById(R.id.tvRestIsha);
        fajrTomorrowRestText = findViewById(R.id.tvRestFajrTomorrow);

        fajrTomorrowTitleText = findViewById(R.id.tvTitleFajrTomorrow);
        ishaTitleText = findViewById(R.id.tvTitleIsha);
        maghribTitleText = findViewById(R.id.tvTitleMaghrib);
        asrTitleText = findViewById(R.id.tvTitleAsr);
        dohrTitleText = findViewById(R.id.tvTitleDohr);
        chorouqTitleText = findViewById(R.id.tvTitleChorouq);
        fajrTitleText = findViewById(R.id.tvTitleFajr);

        // Every button and title hands its clicks to this activity's onClick.
        locationButton.setOnClickListener(this);
        helpFab.setOnClickListener(this);
        calendarButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        alarmIshaButton.setOnClickListener(this);
        alarmMaghribButton.setOnClickListener(this);
        alarmAsrButton.setOnClickListener(this);
        alarmDohrButton.setOnClickListener(this);
        alarmChorouqButton.setOnClickListener(this);
        alarmFajrButton.setOnClickListener(this);
        addTimeFajrButton.setOnClickListener(this);
        removeTimeFajrButton.setOnClickListener(this);
        addTimeChorouqButton.setOnClickListener(this);
        removeTimeChorouqButton.setOnClickListener(this);
        addTimeDohrButton.setOnClickListener(this);
        removeTimeDohrButton.setOnClickListener(this);
        addTimeAsrButton.setOnClickListener(this);
        removeTimeAsrButton.setOnClickListener(this);
        addTimeMaghribButton.setOnClickListener(this);
        removeTimeMaghribButton.setOnClickListener(this);
        addTimeIshaButton.setOnClickListener(this);
        removeTimeIshaButton.setOnClickListener(this);

        ishaTitleText.setOnClickListener(this);
        maghribTitleText.setOnClickListener(this);
        asrTitleText.setOnClickListener(this);
        dohrTitleText.setOnClickListener(this);
        chorouqTitleText.setOnClickListener(this);
        fajrTitleText.setOnClickListener(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // requireNonNull fails immediately if setting the toolbar as action bar left no ActionBar;
        // the navigation arrow calls onBackPressed, which opens MainActivity.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Hijri
        hijriCalendar = new UmmalquraCalendar();
        // The stored Hijri adjustment, in days, is applied once here; the tick only reads the
        // result.
        hijriCalendar.add(Calendar.DAY_OF_YEAR, prefs.getHijriAdjustment());

        // The location name, uppercased and followed by a line break, is shown only when not
        // empty, then latitude and longitude, for example "12.5 / -3.25".
        infoText.setText((prefs.getLocationName().equals("")?"":prefs.getLocationName().toUpperCase() + "\n") + coordinateFormat.format(prefs.getLatitude()) + " / " + coordinateFormat.format(prefs.getLongitude()));

        ishaTitleText.setText(getString(R.string.isha));
        maghribTitleText.setText(getString(R.string.maghrib));
        asrTitleText.setText(getString(R.string.asr));
        // Default label; on Fridays the first tick replaces it with the jomoa string.
        dohrTitleText.setText(getString(R.string.dohr));
        chorouqTitleText.setText(getString(R.string.chorouq));
        fajrTitleText.setText(getString(R.string.fajr));

        // Shows the stored minute offsets before any button is tapped, formatted the same way
        // onClick formats them.
        adjustFajrText.setText(numberFormat.format(prefs.getFajrAdjustment()));
        adjustChorouqText.setText(numberFormat.format(prefs.getChorouqAdjustment()));
        adjustDohrText.setText(numberFormat.format(prefs.getDohrAdjustment()));
        adjustAsrText.setText(numberFormat.format(prefs.getAsrAdjustment()));
        adjustMaghribText.setText(numberFormat.format(prefs.getMaghribAdjustment()));
        adjustIshaText.setText(numberFormat.format(prefs.getIshaAdjustment()));

        // Sets each alarm icon from its stored mode; a value outside 0 to 2 leaves the icon from
        // the layout.
        switch(prefs.getFajrAlarmMode()) {
            case 0:
                alarmFajrButton.setImageResource(R.drawable.ic_notifications_off_special_24dp);
                break;
            case 1:
                alarmFajrButton.setImageResource(R.drawable.ic_notifications_active_special_24dp);
                break;
            case 2:
                alarmFajrButton.setImageResource(R.drawable.ic_vibration_special_24dp);
                break;
        }

        switch(prefs.getChorouqAlarmMode()) {
            case 0:
                alarmChorouqButton.setImageResource(R.drawable.ic_notifications_off_special_24dp);
                break;
            case 1:
                alarmChorouqButton.setImageResource(R.drawable.ic_notifications_active_special_24dp);
                break;
            case 2:
                alarmChorouqButton.setImageResource(R.drawable.ic_vibration_special_24dp);
                break;
        }

        switch(prefs.getDohrAlarmMode()) {
            case 0:
                alarmDohrButton.setImageResource(R.drawable.ic_notifications_off_special_24dp);
                break;
            case 1:
                alarmDohrButton.setImageResource(R.drawable.ic_notifications_active_special_24dp);
                break;
            case 2:
                alarmDohrButton.setImageResource(R.drawable.ic_vibration_special_24dp);
                break;
        }

        switch(prefs.getAsrAlarmMode()) {
            case 0:
                alarmAsrButton.setImageResource(R.drawable.ic_notifications_off_special_24dp);
                break;
            case 1:
                alarmAsrButton.setImageResource(R.drawable.ic_notifications_active_special_24dp);
                break;
            case 2:
                alarmAsrButton.setImageResource(R.drawable.ic_vibration_special_24dp);
                break;
        }

        switch(prefs.getMaghribAlarmMode()) {
            case 0:
                alarmMaghribButton.setImageResource(R.drawable.ic_notifications_off_special_24dp);
                break;
            case 1:
                alarmMaghribButton.setImageResource(R.drawable.ic_notifications_active_special_24dp);
                break;
            case 2:
                alarmMaghribButton.setImageResource(R.drawable.ic_vibration_special_24dp);
                break;
        }

        switch(prefs.getIshaAlarmMode()) {
            case 0:
                alarmIshaButton.setImageResource(R.drawable.ic_notifications_off_special_24dp);
                break;
            case 1:
                alarmIshaButton.setImageResource(R.drawable.ic_notifications_active_special_24dp);
                break;
            case 2:
                alarmIshaButton.setImageResource(R.drawable.ic_vibration_special_24dp);
                break;
        }

        // The first tick runs synchronously, so times, countdowns and highlights are filled in
        // before onCreate returns.
        startTimeUpdates();

        // With both ad networks configured, alternate between them
        if (!"YOUR_FACEBOOK_PLACEMENT_ID".equals("") && !"".equals("")) {
            if (prefs.isAdMobLoaded()) {
                loadFacebookBanner();
                return;
            }
        } else {
            if (!"YOUR_FACEBOOK_PLACEMENT_ID".equals("") && "".equals("")) {
                loadFacebookBanner();
                return;
            }
            if (!"YOUR_FACEBOOK_PLACEMENT_ID".equals("") || "".equals("")) {
                return;
            }
        }

        // Attaches the AdMob banner when none of the branches above returned first.
        loadAdMobBanner();
    }

    @Override
    public void onDestroy() {
        // Banners are destroyed first, then the pending tick is removed so the handler no longer
        // holds a runnable that refers to this destroyed activity and its views.
        if (admobBanner != null) {
            admobBanner.destroy();
        }
        if (facebookBanner != null) {
            facebookBanner.destroy();
        }
        stopTimeUpdates();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Only the AdMob banner is paused; the time updates keep running until onDestroy.
        if (admobBanner != null) {
            admobBanner.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The permission check is repeated on each resume, which catches permissions revoked while
        // the screen was in the background.
        if (!hasLocationPermission()) {
            openMainActivity();
        }
        if (admobBanner != null) {
            admobBanner.resume();
        }
    }

    /**
     * Creates the Facebook banner, adds it to the same adView container, sets its listener and
     * then loads it. Errors, clicks and impressions are ignored; a loaded banner makes the
     * container visible and clears the stored AdMob flag.
     */
    private void loadFacebookBanner() {
        final RelativeLayout adContainer = findViewById(R.id.adView);
        facebookBanner = new AdView(this, "YOUR_FACEBOOK_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        adContainer.addView(facebookBanner);
        facebookBanner.setAdListener(new com.facebook.ads.AdListener() {

            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {
                adContainer.setVisibility(View.VISIBLE);
                prefs.setAdMobLoaded(false);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        facebookBanner.loadAd();
    }

    /**
     * finish() drops this screen from the back stack, so back from MainActivity does not return
     * here.
     */
    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /*****
     * Dialogs
     *********/

    private void showHelpDialog() {

        // The transparent window background lets the layout's own background show, and
        // setCancelable lets back or an outside touch dismiss the dialog as well as the OK button.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_help);

        Button dialogButton = dialog.findViewById(R.id.btnOK);
        TextView message = dialog.findViewById(R.id.tvMessage);
        ImageView logo = dialog.findViewById(R.id.ivLogo);

        String[] messages = getResources().getStringArray(R.array.help_prayer_times);
        final StringBuilder display = new StringBuilder();
        // Non-empty entries are joined with no separator, so any spacing must be part of the
        // strings; an array of only empty entries shows an empty message, since the fallback text
        // is used only when the array has no entries at all.
        for (String item : messages) {
            if (item != null && !item.equals("")) {
                display.append(item);
            }
        }

        if (messages.length == 0) {
            message.setText(R.string.no_information_available);
        } else {
            message.setText(display.toString());
        }

        // Loads the help picture through ImageLoader with disk caching of all variants, so
        // reopening the dialog can reuse the cached image.
        ImageLoader.with(this).load(R.drawable.help_prayer).diskCacheStrategy(DiskCacheStrategy.ALL).into(logo);

        // if button is clicked, close the custom dialog
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Skips showing the dialog for an activity that is already finishing, since its window is
        // being torn down.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /*****
    * scheduler
    *********/

    private void updateAlarms()
    {
        // Both mechanisms are cancelled first so that a switch of prefs.useAlarmReceiver() leaves
        // no alarm behind in the other one; with athan disabled, nothing is scheduled again.
        prayerScheduler.cancelPrayerAlarm(this);
        alarmReceiver.cancelAlarms(this);

        if (prefs.isAthanEnabled()) {
            if (prefs.useAlarmReceiver()) {
                alarmReceiver.scheduleAlarms(this);
            } else {
                prayerScheduler.schedulePrayerAlarm(this);
            }
        }
    }

    /*****
     * Helpers
     *********/

    private void vibrateShort() {
        // A 50 ms pulse.
        vibrator.vibrate(50);
    }

    private void startTimeUpdates() {
        // Calls run() directly instead of posting it, so the first update happens at once and
        // later ones are posted by the runnable itself.
        timeUpdateTask.run();
    }

    private void stopTimeUpdates() {
        // Removes any pending post of timeUpdateTask from the handler's queue, which ends the
        // repost cycle.
        handler.removeCallbacks(timeUpdateTask);
    }

    /**
     * Either fine or coarse location permission is enough; the screen only needs one of the two
     * granted.
     */
    private boolean hasLocationPermission() {
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                || (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

}
