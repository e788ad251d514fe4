/*
 * Drives the home screen of a prayer-times app. It shows the next prayer with a live countdown, a
 * Hijri date and the saved location, and sends taps on a grid of buttons to other activities.
 * onCreate reads preferences and keeps the database-backed buttons disabled until the bundled
 * database exists or a background task copies it. It also starts a once-a-second clock loop on a
 * Handler, reschedules athan alarms and sets up banner and interstitial ads. Each clock tick
 * recomputes today's times, picks the first one still ahead (or tomorrow's Fajr after the last),
 * and writes name, time, note and remaining time to the views. Most navigation taps finish this
 * activity and may show an interstitial, throttled to one per minute through a static timestamp.
 */
package com.dalletro.prayer_times;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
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
import com.dalletro.prayer_times.database.AppDatabaseHelper;
import com.dalletro.prayer_times.scheduler.AlarmReceiver;
import com.dalletro.prayer_times.scheduler.PrayerAlarmJob;
import com.dalletro.prayer_times.support.AppConfig;
import com.dalletro.prayer_times.utils.AppPreferences;
import com.dalletro.prayer_times.utils.LocaleHelper;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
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
 * Registers itself as the one click listener for the menu buttons, the floating button and the
 * location text; onClick tells them apart by comparing object identity.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    // vector images
    static {
        // Runs once when the class loads, before any layout is inflated, so AppCompat views can
        // resolve vector drawables from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Root view that both permission snackbars attach to.
     */
    private View containerView;

    /**
     * Set by a clock tick when one of today's six times is still ahead. It is cleared at the start
     * of every tick so a true from an earlier tick never carries over.
     */
    private boolean prayerFound = false;
    /**
     * Recomputed each tick from the current day of week. When true, the window between sunrise and
     * Dohr is shown under the Friday name and note.
     */
    private boolean isFriday = false;
    /**
     * Created on the main thread together with the activity, so clockTask's posts run on the main
     * thread, where it writes to views.
     */
    private Handler handler = new Handler();
    /**
     * Name and note of the prayer being counted down to, rewritten on every tick.
     */
    private String prayerName;
    private String prayerNote;
    /**
     * Fractional hours (+5:30 is 5.5), set once in onCreate.
     */
    private double timezoneOffsetHours = 0;

    private com.google.android.gms.ads.AdView adMobBanner;
    private com.google.android.gms.ads.InterstitialAd adMobInterstitial;
    private AdView fbBannerAd;
    private InterstitialAd fbInterstitialAd;

    /**
     * Static, so the one-minute interstitial throttle spans activity instances even though
     * navigation finishes this one. It is written only when an ad actually opens or is displayed,
     * not when show() is called.
     */
    public static long lastAdShownMillis = 0;

    private ImageButton qiblaButton;
    private ImageButton nearbyButton;
    private ImageButton misbahaButton;
    private ImageButton quranAudioButton;
    private ImageButton quranTextButton;
    private ImageButton tassabihButton;
    private ImageButton liveButton;
    private ImageButton namesButton;
    private ImageButton dayButton;
    private ImageButton feedbackButton;
    private ImageButton adkarButton;
    private ImageButton chahadaButton;
    private ImageButton imagesButton;
    private ImageButton settingsButton;
    private ImageButton helpButton;

    private TextView dateView;
    private ImageView faviconView;
    private TextView locationView;
    /**
     * pmAmView holds AM or PM, or is empty in 24-hour mode; prayerRestView holds the HH:MM:SS
     * countdown and prayerTimeView the clock time of the next prayer.
     */
    private TextView pmAmView;
    private TextView prayerNameView;
    private TextView prayerRestView;
    private TextView prayerTimeView;
    private TextView prayerMessageView;

    private FloatingActionButton fab;

    /**
     * Checks for, and copies, the bundled database whose presence decides whether the five buttons
     * handled by enableMenuButtons become usable.
     */
    private AppDatabaseHelper databaseInstaller;

    /**
     * Two-digit, ungrouped integer format, in Arabic or English digits, used for the clock, the
     * countdown fields and the Hijri date.
     */
    private NumberFormat timeFormat;
    /**
     * English-digit decimal format with up to six fraction digits, used only to print coordinates
     * when no place name is saved.
     */
    private NumberFormat decimalFormat;
    private AppPreferences prefs;

    /**
     * Adds an AdMob banner to the ad container and loads it. The container is made visible only in
     * onAdLoaded, which also stores true in the prefs flag that onCreate reads through
     * isAdMobLoaded to choose the banner network.
     */
    private void setupAdMobBanner() {
        final RelativeLayout adContainer = findViewById(R.id.adView);

        adMobBanner = new com.google.android.gms.ads.AdView(this);
        adMobBanner.setAdUnitId("");
        adMobBanner.setAdSize(com.google.android.gms.ads.AdSize.BANNER);

        adContainer.addView(adMobBanner);

        // When the location is in the EEA or unknown and consent is non-personalized, the request
        // carries the AdMob extra npa=1 so that only non-personalized ads are served; otherwise a
        // plain request is built.
        AdRequest.Builder builder;
        // check the consent status
        if (ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown() && ConsentInformation.getInstance(this).getConsentStatus() == ConsentStatus.NON_PERSONALIZED) {
            Bundle bundle = new Bundle();
            bundle.putString("npa", "1");
            builder = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, bundle);
        } else {
            builder = new AdRequest.Builder();
        }

        final AdRequest request = builder.build();

        adMobBanner.loadAd(request);
        // Only onAdLoaded adds behaviour; the other overrides just call super.
        adMobBanner.setAdListener(new com.google.android.gms.ads.AdListener() {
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
                adContainer.setVisibility(View.VISIBLE);
                prefs.setAdMobLoaded(true);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
        });
    }

    /**
     * Shows at most one interstitial per minute. With now 45 000 ms after lastAdShownMillis it
     * returns at once; at 60 000 ms or more it goes on. When both availability flags hold, the
     * preference picks Facebook or AdMob; with one flag, only that network is tried. An ad that
     * has not finished loading is skipped, with no retry and no change to the timestamp.
     */
    private void showInterstitialIfDue(long now) {
        final long MIN_INTERVAL_MILLIS = 1000L * 60;

        if (now - lastAdShownMillis < MIN_INTERVAL_MILLIS) return;

        boolean fbAvailable = !"YOUR_FACEBOOK_INTERSTITIAL_ID".equals("");
        boolean admobAvailable = !"YOUR_ADMOB_INTERSTITIAL_ID".equals("");

        if (fbAvailable && admobAvailable) {
            if (prefs.useFacebookInterstitial()) {
                if (fbInterstitialAd != null && fbInterstitialAd.isAdLoaded()) {
                    fbInterstitialAd.show();
                }
            } else if (adMobInterstitial != null && adMobInterstitial.isLoaded()) {
                adMobInterstitial.show();
            }
        } else if (fbAvailable) {
            if (fbInterstitialAd != null && fbInterstitialAd.isAdLoaded()) {
                fbInterstitialAd.show();
            }
        } else if (admobAvailable) {
            if (adMobInterstitial != null && adMobInterstitial.isLoaded()) {
                adMobInterstitial.show();
            }
        }
    }

    /**
     * Adds a 50 dp Facebook banner to the same container and loads it after attaching the
     * listener. On load it shows the container and stores false in the flag the AdMob banner sets
     * to true, so the flag records which network loaded last. Errors are ignored.
     */
    private void setupFacebookBanner() {
        final RelativeLayout adContainer = findViewById(R.id.adView);
        fbBannerAd = new com.facebook.ads.AdView(this, "YOUR_FACEBOOK_BANNER_ID", com.facebook.ads.AdSize.BANNER_HEIGHT_50);

        adContainer.addView(fbBannerAd);
        fbBannerAd.setAdListener(new AdListener() {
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

        fbBannerAd.loadAd();
    }

    /**
     * Creates and preloads the AdMob interstitial using the same consent rule as the banner;
     * showInterstitialIfDue shows it only once isLoaded() returns true.
     */
    private void setupAdMobInterstitial() {
        adMobInterstitial = new com.google.android.gms.ads.InterstitialAd(this);
        adMobInterstitial.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_ID");

        AdRequest.Builder builder;
        if (ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown() && ConsentInformation.getInstance(this).getConsentStatus() == ConsentStatus.NON_PERSONALIZED) {
            Bundle bundle = new Bundle();
            bundle.putString("npa", "1");
            builder = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, bundle);
        } else {
            builder = new AdRequest.Builder();
        }

        final AdRequest request = builder.build();

        adMobInterstitial.loadAd(request);

        adMobInterstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Reloads so the next tap can show an ad, with the same consent extras.
                adMobInterstitial.loadAd(request);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                // The throttle clock starts when the ad actually opens, and the flag records AdMob
                // as the network last shown.
                lastAdShownMillis = System.currentTimeMillis();
                prefs.setAdMobInterstitialShown(true);
            }
        });
    }

    /**
     * Creates and preloads the Facebook interstitial. No listener method starts another load.
     */
    private void setupFacebookInterstitial() {
        fbInterstitialAd = new InterstitialAd(this, "YOUR_FACEBOOK_INTERSTITIAL_ID");

        fbInterstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Mirrors the AdMob onAdOpened handler, but stores false and then starts the
                // one-minute throttle.
                prefs.setAdMobInterstitialShown(false);
                lastAdShownMillis = System.currentTimeMillis();
            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }

            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }
        });

        fbInterstitialAd.loadAd();
    }

    /**
     * Body of the clock loop. Each tick recomputes all six times for today, selects the next one,
     * fills the views and reposts itself one second later. Every Calendar starts from the current
     * instant, so setHourMinute changes only the time of day and keeps today's date.
     */
    private Runnable clockTask = new Runnable() {
        public void run() {

            Calendar prayerToday = Calendar.getInstance(TimeZone.getDefault());

            Calendar now = Calendar.getInstance(TimeZone.getDefault());
            now.setTimeInMillis(System.currentTimeMillis());

            Calendar fajrHour = Calendar.getInstance(TimeZone.getDefault());
            fajrHour.setTimeInMillis(System.currentTimeMillis());
            Calendar chorouqHour = Calendar.getInstance(TimeZone.getDefault());
            chorouqHour.setTimeInMillis(System.currentTimeMillis());
            Calendar dohrHour = Calendar.getInstance(TimeZone.getDefault());
            dohrHour.setTimeInMillis(System.currentTimeMillis());
            Calendar asrHour = Calendar.getInstance(TimeZone.getDefault());
            asrHour.setTimeInMillis(System.currentTimeMillis());
            Calendar maghribHour = Calendar.getInstance(TimeZone.getDefault());
            maghribHour.setTimeInMillis(System.currentTimeMillis());
            Calendar ishaHour = Calendar.getInstance(TimeZone.getDefault());
            ishaHour.setTimeInMillis(System.currentTimeMillis());

            // Tomorrow's date, used only when every time of today has passed.
            Calendar tomorrow = Calendar.getInstance(TimeZone.getDefault());
            tomorrow.setTimeInMillis(System.currentTimeMillis());
            tomorrow.add(Calendar.DAY_OF_YEAR, 1);

            isFriday = now.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY;
            prayerFound = false;

            // Every input (date, location, zone and method) is set again before calculate() on
            // each tick, so values left by an earlier call are replaced.
            PrayerCalculator prayerCalculator = PrayerCalculator.getInstance();

            // Calendar months are zero-based, so one is added: March is 2 + 1 = 3.
            prayerCalculator.setDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
            prayerCalculator.setLocation(prefs.getLatitude(), prefs.getLongitude());
            prayerCalculator.setTimeZone(timezoneOffsetHours);

            // methods 8 and 9 are calculated with method 7 plus fixed offsets
            switch (prefs.getCalculationMethod()) {
                case 8:
                case 9:
                    prayerCalculator.setCalculationMethod(7);
                    break;
                default:
                    prayerCalculator.setCalculationMethod(prefs.getCalculationMethod());
                    break;
            }

            // The Asr method is always 0 on this screen; no preference is read for it.
            prayerCalculator.setAsrMethod(0);
            prayerCalculator.calculate();

            // Each time keeps today's date, takes hour and minute from the calculator, and has
            // seconds and milliseconds zeroed, so comparisons with now are made against the start
            // of that minute.
            fajrHour = setHourMinute(fajrHour,
                    prayerCalculator.getFajr().getHour(),
                    prayerCalculator.getFajr().getMinute()
            );

            chorouqHour = setHourMinute(chorouqHour,
                    prayerCalculator.getChorouq().getHour(),
                    prayerCalculator.getChorouq().getMinute()
            );

            dohrHour = setHourMinute(dohrHour,
                    prayerCalculator.getDohr().getHour(),
                    prayerCalculator.getDohr().getMinute()
            );

            asrHour = setHourMinute(asrHour,
                    prayerCalculator.getAsr().getHour(),
                    prayerCalculator.getAsr().getMinute()
            );

            maghribHour = setHourMinute(maghribHour,
                    prayerCalculator.getMaghrib().getHour(),
                    prayerCalculator.getMaghrib().getMinute()
            );

            ishaHour = setHourMinute(ishaHour,
                    prayerCalculator.getIsha().getHour(),
                    prayerCalculator.getIsha().getMinute()
            );

            // start apply the fixed offsets of methods 8 and 9
            if (prefs.getCalculationMethod() == 8) {
                fajrHour.add(Calendar.MINUTE, AppConfig.MOROCCO_FAJR_OFFSET);
                chorouqHour.add(Calendar.MINUTE, AppConfig.MOROCCO_CHOROUQ_OFFSET);
                dohrHour.add(Calendar.MINUTE, AppConfig.MOROCCO_DOHR_OFFSET);
                asrHour.add(Calendar.MINUTE, AppConfig.MOROCCO_ASR_OFFSET);
                maghribHour.add(Calendar.MINUTE, AppConfig.MOROCCO_MAGHRIB_OFFSET);
                ishaHour.add(Calendar.MINUTE, AppConfig.MOROCCO_ISHA_OFFSET);
            } else if (prefs.getCalculationMethod() == 9) {
                fajrHour.add(Calendar.MINUTE, AppConfig.TUNISIA_FAJR_OFFSET);
                chorouqHour.add(Calendar.MINUTE, AppConfig.TUNISIA_CHOROUQ_OFFSET);
                dohrHour.add(Calendar.MINUTE, AppConfig.TUNISIA_DOHR_OFFSET);
                asrHour.add(Calendar.MINUTE, AppConfig.TUNISIA_ASR_OFFSET);
                maghribHour.add(Calendar.MINUTE, AppConfig.TUNISIA_MAGHRIB_OFFSET);
                ishaHour.add(Calendar.MINUTE, AppConfig.TUNISIA_ISHA_OFFSET);
            }
            // end apply the fixed offsets of methods 8 and 9

            fajrHour.add(Calendar.MINUTE, prefs.getFajrAdjustment());
            // Fixed method offsets are applied first, then the user's per-prayer minute
            // adjustments. Calendar.add also rolls the date: Isha at 23:50 plus 15 minutes becomes
            // 00:05 of the next day and still compares as after Maghrib.
            chorouqHour.add(Calendar.MINUTE, prefs.getChorouqAdjustment());
            dohrHour.add(Calendar.MINUTE, prefs.getDohrAdjustment());
            asrHour.add(Calendar.MINUTE, prefs.getAsrAdjustment());
            maghribHour.add(Calendar.MINUTE, prefs.getMaghribAdjustment());
            ishaHour.add(Calendar.MINUTE, prefs.getIshaAdjustment());

            // Six separate checks. The first tests before Fajr; each of the others tests the
            // window between two consecutive times. At 14:10, with Dohr at 12:45 and Asr at 16:05,
            // only the fourth check matches and Asr is chosen.
            if (now.before(fajrHour)) {
                prayerToday = fajrHour;
                prayerName = getString(R.string.fajr);
                prayerNote = getString(R.string.fajr_note);
                prayerFound = true;
            }
            if (now.after(fajrHour) && now.before(chorouqHour)) {
                prayerToday = chorouqHour;
                prayerName = getString(R.string.chorouq);
                prayerNote = getString(R.string.chorouq_note);
                prayerFound = true;
            }
            if (now.after(chorouqHour) && now.before(dohrHour)) {
                prayerToday = dohrHour;
                // Friday changes only the name and note; the time is still the computed Dohr.
                if (isFriday) {
                    prayerName = getString(R.string.jomoa);
                    prayerNote = getString(R.string.jomoaa_note);
                } else {
                    prayerName = getString(R.string.dohr);
                    prayerNote = getString(R.string.dohr_note);
                }
                prayerFound = true;
            }
            if (now.after(dohrHour) && now.before(asrHour)) {
                prayerToday = asrHour;
                prayerName = getString(R.string.asr);
                prayerNote = getString(R.string.asr_note);
                prayerFound = true;
            }
            if (now.after(asrHour) && now.before(maghribHour)) {
                prayerToday = maghribHour;
                prayerName = getString(R.string.maghrib);
                prayerNote = getString(R.string.maghrib_note);
                prayerFound = true;
            }
            if (now.after(maghribHour) && now.before(ishaHour)) {
                prayerToday = ishaHour;
                prayerName = getString(R.string.isha);
                prayerNote = getString(R.string.isha_note);
                prayerFound = true;
            }

            // Reached after Isha, for example at 22:30 with Isha at 21:05. A second calculator
            // gets tomorrow's date with the same location, zone and method mapping as today's.
            if (!prayerFound) {
                // no prayer left today: count down to tomorrow's fajr
                PrayerCalculator tomorrowCalculator = PrayerCalculator.getInstance();
                tomorrowCalculator.setDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH) + 1, tomorrow.get(Calendar.DAY_OF_MONTH));
                tomorrowCalculator.setLocation(prefs.getLatitude(), prefs.getLongitude());
                tomorrowCalculator.setTimeZone(timezoneOffsetHours);

                switch (prefs.getCalculationMethod()) {
                    case 8:
                    case 9:
                        tomorrowCalculator.setCalculationMethod(7);
                        break;
                    default:
                        tomorrowCalculator.setCalculationMethod(prefs.getCalculationMethod());
                        break;
                }

                tomorrowCalculator.setAsrMethod(0);
                tomorrowCalculator.calculate();

                // apply tomorrow's calculated hours
                prayerToday = setHourMinute(tomorrow,
                        tomorrowCalculator.getFajr().getHour(),
                        tomorrowCalculator.getFajr().getMinute()
                );

                // apply the fixed offsets of methods 8 and 9
                if (prefs.getCalculationMethod() == 8) {
                    prayerToday.add(Calendar.MINUTE, AppConfig.MOROCCO_FAJR_OFFSET);
                } else if (prefs.getCalculationMethod() == 9) {
                    prayerToday.add(Calendar.MINUTE, AppConfig.TUNISIA_FAJR_OFFSET);
                }

                // add user settings to tomorrow prayer hour
                prayerToday.add(Calendar.MINUTE, prefs.getFajrAdjustment());

                // Only Fajr's fixed offset and user adjustment are applied, since no other time of
                // tomorrow is shown. prayerToday is now the same object as the tomorrow Calendar
                // that setHourMinute changed.
                prayerName = getString(R.string.fajr);
                prayerNote = getString(R.string.fajr_note);
            }

            // Joda's Period splits the gap into fields, and the hours field covers any gap under a
            // day. Now 21:15:30 and Fajr 05:12:00 the next day give 7 h 56 min 30 s.
            Period difference = new Period(now.getTimeInMillis(), prayerToday.getTimeInMillis());

            // change prayer time text
            if (prefs.is24HourFormat()) {
                // 24-hour mode prints HOUR_OF_DAY and clears the AM/PM label.
                prayerTimeView.setText(String.format("%s:%s",
                        timeFormat.format(prayerToday.get(Calendar.HOUR_OF_DAY)),
                        timeFormat.format(prayerToday.get(Calendar.MINUTE)))
                );
                pmAmView.setText("");
            } else {
                // 12-hour mode maps Calendar.HOUR 0 to 12: 00:30 shows as 12:30 AM, and 13:05 as
                // 01:05 PM.
                prayerTimeView.setText(String.format("%s:%s",
                        timeFormat.format(prayerToday.get(Calendar.HOUR) == 0 ? 12 : prayerToday.get(Calendar.HOUR)),
                        timeFormat.format(prayerToday.get(Calendar.MINUTE)))
                );
                pmAmView.setText(prayerToday.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");
            }

            // timeFormat pads each field to two digits, so 7 h 56 min 3 s reads 07:56:03.
            String remainingHoursText = timeFormat.format(difference.getHours());
            String remainingMinutesText = timeFormat.format(difference.getMinutes());
            String remainingSecondsText = timeFormat.format(difference.getSeconds());

            String remainingText = remainingHoursText + ":"
                    + remainingMinutesText + ":"
                    + remainingSecondsText;

            prayerNameView.setText(prayerName);
            prayerRestView.setText(remainingText);
            prayerMessageView.setText(prayerNote);

            // Reposting at the end adds each tick's own run time to the one-second delay;
            // stopClockUpdates removes this pending post.
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Changes and returns the same Calendar: the date fields stay, hour and minute are set, and
     * seconds and milliseconds become 0. Callers rely on this sharing; in the after-Isha path,
     * prayerToday and tomorrow become one object.
     */
    private Calendar setHourMinute(Calendar calendar, int hour, int minute) {
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Wraps the base context with the app's chosen locale before any resource is read, so
     * getString in this activity returns text in that language.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    /**
     * Dispatches taps by comparing the view with each stored button. These branches return before
     * the interstitial check: the rating dialog, Quran text, help, feedback, settings, location,
     * and the day button when no location is saved. Every other navigation starts its activity,
     * finishes this one and may show an interstitial. Location- and storage-gated buttons return
     * after showing a request snackbar when permission is missing.
     */
    @Override
    public void onClick(View v) {

        Intent intent;

        if (v == fab) {
            // The rating dialog is not cancelable, so only its two buttons close it.
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_vote);

            TextView tvDialogContent = dialog.findViewById(R.id.tvDialogContent);
            Button btnLeft = dialog.findViewById(R.id.btnLeft);
            Button btnRight = dialog.findViewById(R.id.btnRight);
            ImageView stars = dialog.findViewById(R.id.ivStars);
            stars.setImageResource(R.drawable.stars_list);
            // The star image must be an AnimationDrawable; it is started from onShow, once the
            // dialog is on screen.
            final AnimationDrawable animStars = (AnimationDrawable) stars.getDrawable();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    animStars.start();
                }
            });
            tvDialogContent.setText(String.format(getString(R.string.vote_message), getString(R.string.app_name)));

            btnLeft.setOnClickListener(new View.OnClickListener() { // cancel dialog
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // Opens the store link only if some activity resolves the VIEW intent, which avoids
            // ActivityNotFoundException; otherwise it shows an error toast. The dialog closes
            // either way.
            btnRight.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String url = AppConfig.APP_STORE_URL;
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    if (getPackageManager().queryIntentActivities(i, 0).size() > 0) {
                        startActivity(i);
                    } else {
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                    dialog.dismiss();
                }
            });

            // The dialog is not shown while the activity is finishing, since it would have no
            // valid window to attach to.
            if (!isFinishing()) {
                dialog.show();
            }
            return;

        } else if (v == liveButton) {
            intent = new Intent(this, LiveActivity.class);
        } else if (v == nearbyButton) {
            // Without fine or coarse location permission, the tap only raises the request
            // snackbar; the user taps again after granting.
            if (!hasLocationPermission()) {
                showLocationPermissionSnackbar();
                return;
            }
            intent = new Intent(this, NearbyActivity.class);
        } else if (v == qiblaButton) {
            if (!hasLocationPermission()) {
                showLocationPermissionSnackbar();
                return;
            }
            intent = new Intent(this, QiblaActivity.class);
        } else if (v == tassabihButton) {
            intent = new Intent(this, TassabihActivity.class);
        } else if (v == chahadaButton) {
            intent = new Intent(this, ChahadaActivity.class);
        } else if (v == quranAudioButton) {
            if (!hasStoragePermission()) {
                showStoragePermissionSnackbar();
                return;
            }
            intent = new Intent(this, AudioActivity.class);
        } else if (v == misbahaButton) {
            intent = new Intent(this, MisbahaActivity.class);
        } else if (v == adkarButton) {
            intent = new Intent(this, AdkarCategoriesActivity.class);
        } else if (v == namesButton) {
            intent = new Intent(this, NamesActivity.class);
        } else if (v == quranTextButton) {
            // Quran text, help, feedback, settings and location open without an interstitial.
            startActivity(new Intent(this, QuranActivity.class));
            finish();
            return;
        } else if (v == imagesButton) {
            if (!hasStoragePermission()) {
                showStoragePermissionSnackbar();
                return;
            }
            intent = new Intent(this, ImageActivity.class);

        } else if (v == helpButton) {
            intent = new Intent(this, HelpActivity.class);
            startActivity(intent);
            finish();
            return;
        } else if (v == feedbackButton) {
            intent = new Intent(this, FeedbackActivity.class);
            startActivity(intent);
            finish();
            return;
        } else if (v == settingsButton) {
            intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            finish();
            return;
        } else if (v == locationView) {
            if (!hasLocationPermission()) {
                showLocationPermissionSnackbar();
                return;
            }
            intent = new Intent(this, PrayerLocationActivity.class);
            startActivity(intent);
            finish();
            return;
        } else if (v == dayButton) {
            if (!hasLocationPermission()) {
                showLocationPermissionSnackbar();
                return;
            }
            // Both coordinates at 0.0 count as no saved location, so the day button sends the user
            // to pick one first.
            if (prefs.getLongitude() == 0.0f && prefs.getLatitude() == 0.0f) {
                intent = new Intent(this, PrayerLocationActivity.class);
                startActivity(intent);
                finish();
                return;
            }
            intent = new Intent(this, PrayerActivity.class);
        } else {
            // Views not matched above are ignored.
            return;
        }

        // This activity is finished before the interstitial check, which is why lastAdShownMillis,
        // being static, is what carries the throttle across instances.
        startActivity(intent);
        finish();

        final long now = System.currentTimeMillis();
        showInterstitialIfDue(now);
    }

    /**
     * Setup order matters. Preferences come first because the formats, location and ad choices
     * read them; views next; then listeners. disableMenuButtons runs after the listener block so
     * the Quran text listener registered there is cleared until the database is ready. The clock
     * starts inside updateLocationText only after every view it writes has been found.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        prefs = new AppPreferences(this);
        prefs.setFirstLaunch(false);

        databaseInstaller = new AppDatabaseHelper(this);

        TimeZone tz = TimeZone.getDefault();
        // getOffset includes daylight saving at this instant: 19 800 000 ms / 1000 / 60 / 60 = 5.5
        // hours.
        timezoneOffsetHours = (tz.getOffset(new Date().getTime())) / 1000.0 / 60 / 60;

        // A minimum of two integer digits and no grouping turn 7 into 07 and keep 1445 as 1445.
        // Arabic-locale digits are used when the preference asks for Arabic numerals.
        timeFormat = NumberFormat.getInstance(prefs.isArabicNumerals() ? new Locale("ar") : Locale.ENGLISH);
        timeFormat.setMinimumIntegerDigits(2);
        timeFormat.setGroupingUsed(false);

        decimalFormat = NumberFormat.getInstance(Locale.ENGLISH);
        decimalFormat.setMaximumFractionDigits(6);
        decimalFormat.setGroupingUsed(false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        dateView = findViewById(R.id.tvDate);
        faviconView = findViewById(R.id.favicon);
        pmAmView = findViewById(R.id.tvPrayerTimePmAm);

        final TextView tvCopyright = findViewById(R.id.tvCopyright);
        fab = findViewById(R.id.fab);
        containerView = findViewById(R.id.containerMain);

        helpButton = findViewById(R.id.ibHelp);
        dayButton = findViewById(R.id.ibDay);
        feedbackButton = findViewById(R.id.ibFeedback);
        prayerMessageView = findViewById(R.id.tvPrayerTimeMessage);
        prayerRestView = findViewById(R.id.tvPrayerTimeRest);
        prayerTimeView = findViewById(R.id.tvPrayerTime);
        prayerNameView = findViewById(R.id.tvPrayerTimeSalat);
        locationView = findViewById(R.id.tvLocation);
        nearbyButton = findViewById(R.id.ibNearby);
        misbahaButton = findViewById(R.id.ibMisbaha);
        quranAudioButton = findViewById(R.id.ibQuranAudio);
        quranTextButton = findViewById(R.id.ibQuranText);
        qiblaButton = findViewById(R.id.ibQibla);
        namesButton = findViewById(R.id.ibNames);
        tassabihButton = findViewById(R.id.ibTassabih);
        adkarButton = findViewById(R.id.ibAdkar);
        imagesButton = findViewById(R.id.ibImages);
        chahadaButton = findViewById(R.id.ibChahada);
        liveButton = findViewById(R.id.ibLive);
        settingsButton = findViewById(R.id.ibSettings);

        settingsButton.setOnClickListener(this);
        fab.setOnClickListener(this);
        locationView.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        imagesButton.setOnClickListener(this);
        quranAudioButton.setOnClickListener(this);
        quranTextButton.setOnClickListener(this);
        qiblaButton.setOnClickListener(this);
        liveButton.setOnClickListener(this);
        misbahaButton.setOnClickListener(this);
        dayButton.setOnClickListener(this);
        feedbackButton.setOnClickListener(this);
        nearbyButton.setOnClickListener(this);

        // tells whether the app runs under its original package name
        final StringBuilder signature = new StringBuilder("semit_reyarpwonahtamoc");
        String signRevers = signature.reverse().toString();
        String getPackName = getApplicationContext().getPackageName().replace(".", "");
        String getAppName = getString(R.string.app_title);

        if (signRevers.equalsIgnoreCase(getPackName)) {
            // Both branches use the format title, version word, number, label in parentheses, and
            // differ only in the label resource.
            tvCopyright.setText(
                    String.format(
                            "%s %s %s ( %s )",
                            new Object[]{getAppName, getString(R.string.version), "1.1.3", getString(R.string.original_version)}
                    )
            );
        } else {
            tvCopyright.setText(
                    String.format(
                            "%s %s %s ( %s )",
                            new Object[]{getAppName, getString(R.string.version), "1.1.3", getString(R.string.fake_version)}
                    )
            );
        }

        // Buttons are disabled first, then enabled at once if the database is already present.
        // Otherwise they keep the loading icon until CopyDatabaseTask finishes.
        disableMenuButtons();
        if (databaseInstaller.databaseExists()) {
            enableMenuButtons();
        } else {
            new CopyDatabaseTask().execute("");
        }

        // Starts the clock loop when a location is saved; refreshAlarms then reschedules athan
        // alarms.
        updateLocationText();
        refreshAlarms();

        // Interstitial setup: when both availability checks pass, the prefs flag decides;
        // otherwise the single available network is set up.
        if (!"YOUR_FACEBOOK_INTERSTITIAL_ID".equals("") && !"YOUR_ADMOB_INTERSTITIAL_ID".equals("")) {
            if (!prefs.useFacebookInterstitial()) {
                setupAdMobInterstitial();
            } else {
                setupFacebookInterstitial();
            }
        } else if (!"YOUR_FACEBOOK_INTERSTITIAL_ID".equals("") && "YOUR_ADMOB_INTERSTITIAL_ID".equals("")) {
            setupFacebookInterstitial();
        } else if ("YOUR_FACEBOOK_INTERSTITIAL_ID".equals("") && !"YOUR_ADMOB_INTERSTITIAL_ID".equals("")) {
            setupAdMobInterstitial();
        }

        // Banner choice follows the same shape as the interstitial one, but reads the flag that
        // the banner load callbacks write.
        if (!"YOUR_FACEBOOK_BANNER_ID".equals("") && !"".equals("")) {
            if (prefs.isAdMobLoaded()) {
                setupFacebookBanner();
            } else {
                setupAdMobBanner();
            }
        } else if (!"YOUR_FACEBOOK_BANNER_ID".equals("") && "".equals("")) {
            setupFacebookBanner();
        } else if ("YOUR_FACEBOOK_BANNER_ID".equals("") && !"".equals("")) {
            setupAdMobBanner();
        }
    }

    @Override
    public void onDestroy() {
        // The clock loop started in onCreate ends with the activity.
        stopClockUpdates();
        // Ad views are destroyed with the activity so they release their resources.
        if (adMobBanner != null) {
            adMobBanner.destroy();
        }

        if (fbBannerAd != null) {
            fbBannerAd.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Only the AdMob banner is paused here; onResume resumes it.
        if (adMobBanner != null) {
            adMobBanner.pause();
        }

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // the icons show the permission state whatever the result
        switch (requestCode) {
            // The codes match the snackbar requests: 1001 for storage and 1002 for location. Each
            // icon update re-checks the permission itself.
            case 1001:
                updateGalleryIcon();
                break;
            case 1002:
                updatePrayerIcons();
                break;
        }
    }

    /**
     * Copies the bundled database on a background thread and re-enables the menu buttons on the
     * main thread. The flag written in doInBackground is visible in onPostExecute because
     * AsyncTask orders the two. On failure the buttons stay disabled and a toast is shown.
     */
    private class CopyDatabaseTask extends AsyncTask<String, Integer, String> {
        boolean copySucceeded = false;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... strings) {
            copySucceeded = databaseInstaller.copyDatabaseFromAssets();
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... p) {
        }

        @Override
        protected void onPostExecute(String result) {
            if (copySucceeded) {
                enableMenuButtons();
            } else {
                Toast.makeText(MainActivity.this, getString(R.string.error_copying_db), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Icons are refreshed on every resume because permissions can change while the activity is
        // in the background. The Hijri date is recomputed too, so it follows a change of day or of
        // the adjustment.
        updatePrayerIcons();
        updateGalleryIcon();
        updateDateText();

        if (adMobBanner != null) {
            adMobBanner.resume();
        }
    }

    /**
     * The day button picks one of four icons by the six-hour block of the local hour (0 to 5, 6 to
     * 11, 12 to 17, 18 to 23); hour 14 gives icon_prayers_3. Without location permission the same
     * choice uses the disabled variants, and the qibla and nearby buttons turn disabled too.
     */
    private void updatePrayerIcons() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        if (hasLocationPermission()) {
            qiblaButton.setImageResource(R.drawable.icon_qibla);
            nearbyButton.setImageResource(R.drawable.icon_nearby);

            if (hour >= 0 && hour < 6) {
                dayButton.setImageResource(R.drawable.icon_prayers_1);
            } else if (hour >= 6 && hour < 12) {
                dayButton.setImageResource(R.drawable.icon_prayers_2);
            } else if (hour >= 12 && hour < 18) {
                dayButton.setImageResource(R.drawable.icon_prayers_3);
            } else {
                dayButton.setImageResource(R.drawable.icon_prayers_4);
            }
        } else {
            qiblaButton.setImageResource(R.drawable.icon_qibla_disabled);
            nearbyButton.setImageResource(R.drawable.icon_nearby_disabled);

            if (hour >= 0 && hour < 6) {
                dayButton.setImageResource(R.drawable.icon_prayers_1_disabled);
            } else if (hour >= 6 && hour < 12) {
                dayButton.setImageResource(R.drawable.icon_prayers_2_disabled);
            } else if (hour >= 12 && hour < 18) {
                dayButton.setImageResource(R.drawable.icon_prayers_3_disabled);
            } else {
                dayButton.setImageResource(R.drawable.icon_prayers_4_disabled);
            }
        }
    }

    /**
     * Both storage-gated buttons share one permission check.
     */
    private void updateGalleryIcon() {
        if (hasStoragePermission()) {
            imagesButton.setImageResource(R.drawable.icon_galery);
            quranAudioButton.setImageResource(R.drawable.icon_quran_audio);
        } else {
            imagesButton.setImageResource(R.drawable.icon_galery_disabled);
            quranAudioButton.setImageResource(R.drawable.icon_quran_audio_disabled);
        }
    }

    /**
     * Builds today's Umm al-Qura date shifted by the user's day adjustment; -1 shows yesterday's
     * Hijri date. Month names are Arabic when the app language is ar and English otherwise, while
     * day and year use timeFormat digits. Any exception leaves the date text empty.
     */
    private void updateDateText() {
        UmmalquraCalendar hijriCalendar = new UmmalquraCalendar();
        hijriCalendar.add(Calendar.DAY_OF_YEAR, prefs.getHijriAdjustment());

        String date = "";
        try {
            if (LocaleHelper.getLanguage(this).equalsIgnoreCase("ar")) {
                date = timeFormat.format(hijriCalendar.get(Calendar.DATE)) + " "
                        + hijriCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, new Locale("ar")) + " "
                        + timeFormat.format(hijriCalendar.get(Calendar.YEAR));
            } else {
                date = timeFormat.format(hijriCalendar.get(Calendar.DATE)) + " "
                        + hijriCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, new Locale("en")) + " "
                        + timeFormat.format(hijriCalendar.get(Calendar.YEAR));
            }
        } catch (Exception ignored) {
        }

        dateView.setText(date);
    }

    /**
     * A grant of either fine or coarse location counts.
     */
    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only write access to external storage is checked.
     */
    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Indefinite snackbar whose OK action requests both location permissions with code 1002. The
     * message may use up to five lines so it is not cut short.
     */
    private void showLocationPermissionSnackbar() {
        Snackbar snackbar = Snackbar.make(containerView, R.string.permission_location_ask,
                Snackbar.LENGTH_INDEFINITE)
                .setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{
                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                        Manifest.permission.ACCESS_FINE_LOCATION},
                                1002);
                    }
                })
                .setActionTextColor(Color.RED);
        View snackBarView = snackbar.getView();
        snackBarView.setBackgroundColor(ContextCompat.getColor(this, R.color.snackbar_bg));
        TextView mainTextView = snackBarView.findViewById(R.id.snackbar_text);
        mainTextView.setTextColor(ContextCompat.getColor(this, R.color.snackbar_text_color));
        mainTextView.setMaxLines(5);
        snackbar.show();
    }

    /**
     * Works like the location snackbar, but requests write storage with code 1001 and takes its
     * action colour from a resource.
     */
    private void showStoragePermissionSnackbar() {
        Snackbar snackbar = Snackbar.make(containerView, R.string.permission_storage_ask,
                Snackbar.LENGTH_INDEFINITE)
                .setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                1001);
                    }
                })
                .setActionTextColor(ContextCompat.getColor(this, R.color.snackbar_action_color));
        View snackBarView = snackbar.getView();
        snackBarView.setBackgroundColor(ContextCompat.getColor(this, R.color.snackbar_bg));
        TextView mainTextView = snackBarView.findViewById(R.id.snackbar_text);
        mainTextView.setTextColor(ContextCompat.getColor(this, R.color.snackbar_text_color));
        mainTextView.setMaxLines(5);
        snackbar.show();
    }

    /**
     * Restores the listeners and real icons on the five database-backed buttons; it is called from
     * onCreate or from CopyDatabaseTask.
     */
    private void enableMenuButtons() {
        chahadaButton.setOnClickListener(this);
        namesButton.setOnClickListener(this);
        tassabihButton.setOnClickListener(this);
        adkarButton.setOnClickListener(this);
        quranTextButton.setOnClickListener(this);

        chahadaButton.setImageResource(R.drawable.icon_chahada);
        namesButton.setImageResource(R.drawable.icon_names);
        tassabihButton.setImageResource(R.drawable.icon_tassabih);
        adkarButton.setImageResource(R.drawable.icon_adkar);
        quranTextButton.setImageResource(R.drawable.icon_quran_text);
    }

    /**
     * With the listener removed, taps do nothing while the loading icon is shown.
     */
    private void disableMenuButtons() {
        chahadaButton.setOnClickListener(null);
        namesButton.setOnClickListener(null);
        tassabihButton.setOnClickListener(null);
        adkarButton.setOnClickListener(null);
        quranTextButton.setOnClickListener(null);

        chahadaButton.setImageResource(R.drawable.icon_loading);
        namesButton.setImageResource(R.drawable.icon_loading);
        tassabihButton.setImageResource(R.drawable.icon_loading);
        adkarButton.setImageResource(R.drawable.icon_loading);
        quranTextButton.setImageResource(R.drawable.icon_loading);
    }

    /**
     * Runs only when the athan is on and both coordinates are non-zero. If more than 60 000 ms
     * have passed since the stored last update, both scheduling mechanisms are cancelled and one
     * is scheduled again, chosen by useAlarmReceiver, and the favicon shows the alert image.
     * Within that minute it shows the plain favicon.
     */
    private void refreshAlarms() {
        if (prefs.isAthanEnabled()
                && prefs.getLatitude() != 0.0f
                && prefs.getLongitude() != 0.0f) {
            final long now = System.currentTimeMillis();
            if (now - prefs.getLastAlarmUpdate() > (1000 * 60)) {
                faviconView.setImageResource(R.drawable.favicon_alert);
                PrayerAlarmJob prayerAlarmJob = new PrayerAlarmJob();
                AlarmReceiver alarmReceiver = new AlarmReceiver();
                // Cancelling both mechanisms before scheduling leaves no alarm pending from the
                // one not in use.
                prayerAlarmJob.cancelPrayerAlarm(this);
                alarmReceiver.cancelAlarms(this);

                if (prefs.isAthanEnabled()) {
                    if (prefs.useAlarmReceiver()) {
                        alarmReceiver.scheduleAlarms(this);
                    } else {
                        prayerAlarmJob.schedulePrayerAlarm(this);
                    }
                }
            } else {
                faviconView.setImageResource(R.drawable.favicon);
            }
        }
    }

    /**
     * Runs the first tick synchronously so the views fill at once; that tick then reposts itself
     * every second.
     */
    private void startClockUpdates() {
        clockTask.run();
    }

    private void stopClockUpdates() {
        // Removes the pending tick, which ends the loop.
        handler.removeCallbacks(clockTask);
    }

    /**
     * Clears the location and prayer views, then shows the place name or the coordinates and
     * starts the clock. With a zero coordinate the views stay empty and the loop is stopped.
     */
    private void updateLocationText() {
        locationView.setText("");

        prayerNameView.setText("");
        prayerTimeView.setText("");
        prayerRestView.setText("");
        prayerMessageView.setText("");
        pmAmView.setText("");

        // Both coordinates must be non-zero for the clock to run; 0.0 is treated as unset.
        if (prefs.getLongitude() != 0.0f
                && prefs.getLatitude() != 0.0f) {
            if (!prefs.getLocationName().equals("")) {
                locationView.setText(prefs.getLocationName().toUpperCase());
            } else {
                // Coordinates print with English digits and up to six decimals, for example 48.5 /
                // -3.25.
                locationView.setText(String.format("%s / %s",
                        decimalFormat.format(prefs.getLatitude()),
                        decimalFormat.format(prefs.getLongitude())));
            }
            startClockUpdates();
        } else {
            stopClockUpdates();
        }
    }
}
