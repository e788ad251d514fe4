/*
 * Shows a month of daily prayer times as a table, one row per day, and lets the user step back and
 * forward by month. onCreate builds the locale-dependent formatters, wires the views and month
 * buttons, renders the current month, then picks a banner ad network. renderMonth reads
 * coordinates, calculation method and per-prayer adjustments from AppPreferences, runs
 * PrayerCalculator for each day and rebuilds every row of the table. The calendar field holds the
 * month on screen and is shared by onClick and renderMonth, while the two ad loaders share a
 * stored flag that decides which network the next onCreate tries.
 */
package com.dalletro.prayer_times;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dalletro.prayer_times.calculation.PrayerCalculator;
import com.dalletro.prayer_times.support.AppConfig;
import com.dalletro.prayer_times.utils.AppPreferences;
import com.dalletro.prayer_times.utils.LocaleHelper;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

/**
 * The activity registers itself as the click listener for both month buttons, so onClick tells
 * them apart by comparing view identity.
 */
public class PrayerCalendarActivity extends AppCompatActivity implements View.OnClickListener {

    static {
        // Runs once when the class loads, before any instance exists, so it takes effect before
        // onCreate inflates the layout.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Read in onCreate, renderMonth and both ad listeners; onCreate assigns it before the first
     * renderMonth call, which needs it.
     */
    private AppPreferences settings;
    private TextView infoText;
    private ImageButton nextMonthButton;
    private ImageButton lastMonthButton;
    private TableLayout calendarTable;
    /**
     * Month on screen. onClick moves it with Calendar.add, and renderMonth reads only its year,
     * month and month length, so its day-of-month has no effect on the table.
     */
    private Calendar calendar;
    /**
     * Today's year, 1-based month and day, captured once in onCreate; renderMonth compares each
     * row against them to mark today's row, and they are not refreshed while the activity stays
     * open.
     */
    private int currentYear;
    private int currentMonth;
    private int currentDay;
    //locale dependent
    private NumberFormat dayNumberFormat;
    /**
     * English digits, no grouping, up to six decimals, used for the coordinate fallback in the
     * header; a latitude of 33.1234567 prints as "33.123457".
     */
    private NumberFormat plainNumberFormat;
    /**
     * Used only when the app language is "ar"; the Arabic-numerals setting chooses whether it is
     * built with the plain "ar" locale or with "ar" and country "MA".
     */
    private SimpleDateFormat arabicMonthFormat;
    /**
     * Used for the header whenever the app language is anything other than "ar".
     */
    private SimpleDateFormat englishMonthFormat;
    //ads
    private com.google.android.gms.ads.AdView bannerAdView;
    /**
     * One instance shared by every cell: width 0 with weight 1 makes the six columns split the row
     * width equally.
     */
    private TableRow.LayoutParams rowLayoutParams;
    /**
     * Created only by loadFacebookBanner and null otherwise, which is why onDestroy checks it
     * before destroying.
     */
    private AdView facebookAdView;

    /**
     * Creates the AdMob banner inside the adView container, requests an ad, and makes the
     * container visible only once an ad arrives.
     */
    private void loadAdMobBanner() {
        final RelativeLayout relativeLayout = findViewById(R.id.adView);
        bannerAdView = new com.google.android.gms.ads.AdView(this);
        bannerAdView.setAdUnitId("");
        bannerAdView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
        relativeLayout.addView(bannerAdView);
        com.google.android.gms.ads.AdRequest.Builder builder;
        // Adds the "npa"="1" extra only when ConsentInformation.isRequestLocationInEeaOrUnknown() is true and the user chose
        // non-personalized ads. In every other case a plain request is sent.
        if (ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown() && ConsentInformation.getInstance(this).getConsentStatus() == ConsentStatus.NON_PERSONALIZED) {
            Bundle bundle = new Bundle();
            bundle.putString("npa", "1");
            builder = new com.google.android.gms.ads.AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, bundle);
        } else {
            builder = new com.google.android.gms.ads.AdRequest.Builder();
        }
        com.google.android.gms.ads.AdRequest adRequest = builder.build();
        bannerAdView.loadAd(adRequest);
        bannerAdView.setAdListener(new com.google.android.gms.ads.AdListener() {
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
                relativeLayout.setVisibility(View.VISIBLE);
                // Records that AdMob delivered an ad; on the next onCreate, when both networks are
                // configured, this flag sends the request to Facebook instead.
                settings.setAdMobLoaded(true);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is passed through LocaleHelper.applyLocale before the activity is
        // attached, so the activity resolves its resources against the context that call returns.
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour: it starts PrayerActivity and finishes this one; the
        // toolbar navigation arrow also routes here.
        openPrayerActivity();
    }

    @Override
    public void onClick(View view) {
        if (view == nextMonthButton) {
            // Calendar.add clamps the day when the target month is shorter, e.g. the 31st moved
            // forward lands on the 30th of a 30-day month; renderMonth ignores the day, so nothing
            // visible changes.
            calendar.add(Calendar.MONTH, +1);
            renderMonth(calendar);
        } else if (view == lastMonthButton) {
            calendar.add(Calendar.MONTH, -1);
            renderMonth(calendar);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prayer_calendar);
        //check for location permission
        if (!hasLocationPermission())
            openPrayerActivity();
        //open saved preferences
        settings = new AppPreferences(this);
        //Initialize fields
        Locale locale;
        // The setting chooses the digits for day numbers and times: the "ar" locale when on,
        // English otherwise; the same branch also picks the Arabic header locale.
        if (settings.isArabicNumerals()) {
            arabicMonthFormat = new SimpleDateFormat("MMMM yyyy", new Locale("ar"));
            locale = new Locale("ar");
        } else {
            arabicMonthFormat = new SimpleDateFormat("MMMM yyyy", new Locale("ar", "MA"));
            locale = Locale.ENGLISH;
        }
        dayNumberFormat = NumberFormat.getInstance(locale);
        // At least two integer digits, so 5 renders as "05" and a time of 7 hours 5 minutes as
        // "07:05"; grouping is off, so no separators appear.
        dayNumberFormat.setMinimumIntegerDigits(2);
        dayNumberFormat.setGroupingUsed(false);
        plainNumberFormat = NumberFormat.getInstance(Locale.ENGLISH);
        plainNumberFormat.setMaximumFractionDigits(6);
        plainNumberFormat.setGroupingUsed(false);
        //Initialize toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // requireNonNull throws at once if setSupportActionBar left no action bar; the next line
        // then reuses the same, non-null bar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        //set activity members
        infoText = findViewById(R.id.tvInfo);
        nextMonthButton = findViewById(R.id.ibNextMonth);
        lastMonthButton = findViewById(R.id.ibLastMonth);
        calendarTable = findViewById(R.id.tablePrayerCalendar);
        //set essential date and time
        englishMonthFormat = new SimpleDateFormat("MMMM yyyy", new Locale("en", "US"));
        // Starts on the device's current month; the same instant supplies today's date for the row
        // highlight.
        calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so 1 is added to match the 1-based month that renderMonth
        // computes.
        currentMonth = calendar.get(Calendar.MONTH) + 1;
        currentYear = calendar.get(Calendar.YEAR);
        currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        //attach listeners
        nextMonthButton.setOnClickListener(this);
        lastMonthButton.setOnClickListener(this);
        //row layout params
        rowLayoutParams = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        //initially render current month
        renderMonth(calendar);
        //load banner ad, alternating between networks when both are configured
        if (!"YOUR_FACEBOOK_PLACEMENT_ID".equals("") && !"".equals("")) {
            if (settings.isAdMobLoaded())
                loadFacebookBanner();
            else
                loadAdMobBanner();
        } else if (!"YOUR_FACEBOOK_PLACEMENT_ID".equals("") && "".equals(""))
            loadFacebookBanner();
        else if ("YOUR_FACEBOOK_PLACEMENT_ID".equals("") && !"".equals(""))
            loadAdMobBanner();
    }

    @Override
    public void onDestroy() {
        // Either banner may exist, so each is destroyed only if it was created.
        if (bannerAdView != null) {
            bannerAdView.destroy();
        }
        if (facebookAdView != null)
            facebookAdView.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Only the AdMob view is paused here and resumed in onResume; the Facebook view gets no
        // pause or resume calls.
        if (bannerAdView != null) {
            bannerAdView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //check for location permission
        if (!hasLocationPermission())
            openPrayerActivity();
        if (bannerAdView != null) {
            bannerAdView.resume();
        }
    }

    private boolean hasLocationPermission() {
        // Either fine or coarse location is enough; it returns false only when both are denied.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
    }

    private void openPrayerActivity() {
        startActivity(new Intent(this, PrayerActivity.class));
        // finish() removes this activity, so pressing back in PrayerActivity does not return here.
        finish();
    }

    /**
     * Rebuilds the table from scratch for the month held by the given calendar: the header text
     * first, then one row per day.
     */
    private void renderMonth(Calendar calendar) {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        // Clearing first keeps the rows of the previously shown month from staying above the new
        // ones.
        calendarTable.removeAllViews();
        String info;
        // The header is the month and year, followed on a second line by the saved location name
        // in upper case or, when the name is empty, "latitude/longitude" such as "33.123457/-7.5".
        if (LocaleHelper.getLanguage(this).equals("ar")) {
            info = arabicMonthFormat.format(calendar.getTime())
                    + (!settings.getLocationName().equals("") ?
                    ("\n" + settings.getLocationName().toUpperCase()) :
                    ("\n" + plainNumberFormat.format(settings.getLatitude()) + "/" + plainNumberFormat.format(settings.getLongitude())));
        } else {
            info = englishMonthFormat.format(calendar.getTime())
                    + (!settings.getLocationName().equals("") ?
                    ("\n" + settings.getLocationName().toUpperCase()) :
                    ("\n" + plainNumberFormat.format(settings.getLatitude()) + "/" + plainNumberFormat.format(settings.getLongitude())));
        }
        infoText.setText(info);
        //render the whole month
        for (int i = 1; i <= calendar.getActualMaximum(Calendar.DAY_OF_MONTH); i++) {

            // The calculator is fetched and fully reconfigured for each day: date, location, zone
            // and methods are all set before calculate(), and results are read only after it.
            PrayerCalculator pc = PrayerCalculator.getInstance();
            pc.setDate(year, month, i);
            pc.setLocation(settings.getLatitude(), settings.getLongitude());
            // Each day's own offset at noon, in fractional hours (+5:30 is 5.5), so days across a
            // DST change are right.
            pc.setTimeZone(TimeZone.getDefault().getOffset(new GregorianCalendar(year, month - 1, i, 12, 0).getTimeInMillis()) / 3600000.0);
            // Settings 8 and 9 are both calculated with method 7. They differ only in the extra
            // .plusMinutes(...) steps below.
            switch (settings.getCalculationMethod()) {
                case 8:
                case 9:
                    pc.setCalculationMethod(7);
                    break;
                default:
                    pc.setCalculationMethod(settings.getCalculationMethod());
                    break;
            }
            // The Asr method is fixed at 0 here instead of being read from settings.
            pc.setAsrMethod(0);
            pc.calculate();
            int fajrH, fajrM, chorouqH, chorouqM, dohrH, dohrM, asrH, asrM, maghribH, maghribM;
            // If any of these four times is missing, every time in the row, Dohr included, falls
            // back to 0 and shows as "00:00".
            if (pc.getFajr() != null && pc.getChorouq() != null && pc.getAsr() != null && pc.getMaghrib() != null) {
                // Each time gets the user's adjustment through .plusMinutes(...). Methods 8 and 9 chain a
                // second .plusMinutes(...) with an AppConfig constant for each prayer.
                if (settings.getCalculationMethod() == 8) {
                    fajrH = pc.getFajr().plusMinutes(settings.getFajrAdjustment()).plusMinutes(AppConfig.MOROCCO_FAJR_OFFSET).getHour();
                    fajrM = pc.getFajr().plusMinutes(settings.getFajrAdjustment()).plusMinutes(AppConfig.MOROCCO_FAJR_OFFSET).getMinute();

                    chorouqH = pc.getChorouq().plusMinutes(settings.getChorouqAdjustment()).plusMinutes(AppConfig.MOROCCO_CHOROUQ_OFFSET).getHour();
                    chorouqM = pc.getChorouq().plusMinutes(settings.getChorouqAdjustment()).plusMinutes(AppConfig.MOROCCO_CHOROUQ_OFFSET).getMinute();

                    dohrH = pc.getDohr().plusMinutes(settings.getDohrAdjustment()).plusMinutes(AppConfig.MOROCCO_DOHR_OFFSET).getHour();
                    dohrM = pc.getDohr().plusMinutes(settings.getDohrAdjustment()).plusMinutes(AppConfig.MOROCCO_DOHR_OFFSET).getMinute();

                    asrH = pc.getAsr().plusMinutes(settings.getAsrAdjustment()).plusMinutes(AppConfig.MOROCCO_ASR_OFFSET).getHour();
                    asrM = pc.getAsr().plusMinutes(settings.getAsrAdjustment()).plusMinutes(AppConfig.MOROCCO_ASR_OFFSET).getMinute();

                    maghribH = pc.getMaghrib().plusMinutes(settings.getMaghribAdjustment()).plusMinutes(AppConfig.MOROCCO_MAGHRIB_OFFSET).getHour();
                    maghribM = pc.getMaghrib().plusMinutes(settings.getMaghribAdjustment()).plusMinutes(AppConfig.MOROCCO_MAGHRIB_OFFSET).getMinute();
                } else if (settings.getCalculationMethod() == 9) {
                    fajrH = pc.getFajr().plusMinutes(settings.getFajrAdjustment()).plusMinutes(AppConfig.TUNISIA_FAJR_OFFSET).getHour();
                    fajrM = pc.getFajr().plusMinutes(settings.getFajrAdjustment()).plusMinutes(AppConfig.TUNISIA_FAJR_OFFSET).getMinute();

                    chorouqH = pc.getChorouq().plusMinutes(settings.getChorouqAdjustment()).plusMinutes(AppConfig.TUNISIA_CHOROUQ_OFFSET).getHour();
                    chorouqM = pc.getChorouq().plusMinutes(settings.getChorouqAdjustment()).plusMinutes(AppConfig.TUNISIA_CHOROUQ_OFFSET).getMinute();

                    dohrH = pc.getDohr().plusMinutes(settings.getDohrAdjustment()).plusMinutes(AppConfig.TUNISIA_DOHR_OFFSET).getHour();
                    dohrM = pc.getDohr().plusMinutes(settings.getDohrAdjustment()).plusMinutes(AppConfig.TUNISIA_DOHR_OFFSET).getMinute();

                    asrH = pc.getAsr().plusMinutes(settings.getAsrAdjustment()).plusMinutes(AppConfig.TUNISIA_ASR_OFFSET).getHour();
                    asrM = pc.getAsr().plusMinutes(settings.getAsrAdjustment()).plusMinutes(AppConfig.TUNISIA_ASR_OFFSET).getMinute();

                    maghribH = pc.getMaghrib().plusMinutes(settings.getMaghribAdjustment()).plusMinutes(AppConfig.TUNISIA_MAGHRIB_OFFSET).getHour();
                    maghribM = pc.getMaghrib().plusMinutes(settings.getMaghribAdjustment()).plusMinutes(AppConfig.TUNISIA_MAGHRIB_OFFSET).getMinute();
                } else {
                    // Other methods apply only the user's per-prayer adjustment; a Fajr of 5:40
                    // with an adjustment of 3 shows as 05:43.
                    fajrH = pc.getFajr().plusMinutes(settings.getFajrAdjustment()).getHour();
                    fajrM = pc.getFajr().plusMinutes(settings.getFajrAdjustment()).getMinute();

                    chorouqH = pc.getChorouq().plusMinutes(settings.getChorouqAdjustment()).getHour();
                    chorouqM = pc.getChorouq().plusMinutes(settings.getChorouqAdjustment()).getMinute();

                    dohrH = pc.getDohr().plusMinutes(settings.getDohrAdjustment()).getHour();
                    dohrM = pc.getDohr().plusMinutes(settings.getDohrAdjustment()).getMinute();

                    asrH = pc.getAsr().plusMinutes(settings.getAsrAdjustment()).getHour();
                    asrM = pc.getAsr().plusMinutes(settings.getAsrAdjustment()).getMinute();

                    maghribH = pc.getMaghrib().plusMinutes(settings.getMaghribAdjustment()).getHour();
                    maghribM = pc.getMaghrib().plusMinutes(settings.getMaghribAdjustment()).getMinute();
                }
            } else {
                fajrH = 0;
                fajrM = 0;
                chorouqH = 0;
                chorouqM = 0;
                dohrH = 0;
                dohrM = 0;
                asrH = 0;
                asrM = 0;
                maghribH = 0;
                maghribM = 0;
            }
            //generating rows
            TableRow tr = new TableRow(this);
            tr.setLayoutParams(new TableRow.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView dayTV = new TextView(this);
            TextView fajrTV = new TextView(this);
            TextView chorouqTV = new TextView(this);
            TextView dohrTV = new TextView(this);
            TextView asrTV = new TextView(this);
            TextView maghribTV = new TextView(this);
            // setPadding takes raw pixels, so these 7-pixel vertical paddings do not scale with
            // screen density.
            dayTV.setPadding(0, 7, 0, 7);
            fajrTV.setPadding(0, 7, 0, 7);
            chorouqTV.setPadding(0, 7, 0, 7);
            dohrTV.setPadding(0, 7, 0, 7);
            asrTV.setPadding(0, 7, 0, 7);
            maghribTV.setPadding(0, 7, 0, 7);
            dayTV.setGravity(Gravity.CENTER);
            fajrTV.setGravity(Gravity.CENTER);
            chorouqTV.setGravity(Gravity.CENTER);
            dohrTV.setGravity(Gravity.CENTER);
            asrTV.setGravity(Gravity.CENTER);
            maghribTV.setGravity(Gravity.CENTER);
            // Day numbers and times all go through dayNumberFormat, so they share its locale
            // digits and two-digit padding.
            dayTV.setText(dayNumberFormat.format(i));
            fajrTV.setText(String.format("%s:%s", dayNumberFormat.format(fajrH), dayNumberFormat.format(fajrM)));
            chorouqTV.setText(String.format("%s:%s", dayNumberFormat.format(chorouqH), dayNumberFormat.format(chorouqM)));
            dohrTV.setText(String.format("%s:%s", dayNumberFormat.format(dohrH), dayNumberFormat.format(dohrM)));
            asrTV.setText(String.format("%s:%s", dayNumberFormat.format(asrH), dayNumberFormat.format(asrM)));
            maghribTV.setText(String.format("%s:%s", dayNumberFormat.format(maghribH), dayNumberFormat.format(maghribM)));
            // Even days use the "two" background colours and odd days the "one" colours, giving
            // alternating bands; the day cell gets its own shade over the row's.
            if (i % 2 == 0) {
                dayTV.setBackgroundColor(ContextCompat.getColor(this, R.color.calendar_table_day_two_bg));
                tr.setBackgroundColor(ContextCompat.getColor(this, R.color.calendar_table_row_two_bg));
            } else {
                dayTV.setBackgroundColor(ContextCompat.getColor(this, R.color.calendar_table_day_one_bg));
                tr.setBackgroundColor(ContextCompat.getColor(this, R.color.calendar_table_row_one_bg));
            }
            int textColor;
            // Today's row has all cells in bold and every cell in the selected colour; other rows
            // use calendar_table_day_color for the day cell and calendar_table_tr_color for the
            // times.
            if (i == currentDay && month == currentMonth && year == currentYear) {
                dayTV.setTypeface(null, Typeface.BOLD);
                fajrTV.setTypeface(null, Typeface.BOLD);
                chorouqTV.setTypeface(null, Typeface.BOLD);
                dohrTV.setTypeface(null, Typeface.BOLD);
                asrTV.setTypeface(null, Typeface.BOLD);
                maghribTV.setTypeface(null, Typeface.BOLD);
                // textColor holds a resource id, which ContextCompat.getColor resolves below for
                // the four remaining time cells.
                textColor = R.color.calendar_table_tr_selected_color;
                fajrTV.setTextColor(ContextCompat.getColor(this, R.color.calendar_table_tr_selected_color));
                dayTV.setTextColor(ContextCompat.getColor(this, R.color.calendar_table_tr_selected_color));
            } else {
                textColor = R.color.calendar_table_tr_color;
                fajrTV.setTextColor(ContextCompat.getColor(this, R.color.calendar_table_tr_color));
                dayTV.setTextColor(ContextCompat.getColor(this, R.color.calendar_table_day_color));
            }
            chorouqTV.setTextColor(ContextCompat.getColor(this, textColor));
            dohrTV.setTextColor(ContextCompat.getColor(this, textColor));
            asrTV.setTextColor(ContextCompat.getColor(this, textColor));
            maghribTV.setTextColor(ContextCompat.getColor(this, textColor));
            tr.addView(dayTV, rowLayoutParams);
            tr.addView(fajrTV, rowLayoutParams);
            tr.addView(chorouqTV, rowLayoutParams);
            tr.addView(dohrTV, rowLayoutParams);
            tr.addView(asrTV, rowLayoutParams);
            tr.addView(maghribTV, rowLayoutParams);
            // Rows are appended in day order, so the table runs from the 1st at the top to the
            // month's last day.
            calendarTable.addView(tr);
        }
    }

    /**
     * Creates the Facebook banner in the same container the AdMob banner uses, attaches a
     * listener, then loads; only onAdLoaded does any work.
     */
    private void loadFacebookBanner() {
        final RelativeLayout relativeLayout = findViewById(R.id.adView);
        facebookAdView = new AdView(this, "YOUR_FACEBOOK_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        relativeLayout.addView(facebookAdView);
        facebookAdView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {
                relativeLayout.setVisibility(View.VISIBLE);
                // Clears the AdMob-loaded flag, so the next onCreate tries AdMob again when both
                // networks are configured.
                settings.setAdMobLoaded(false);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        facebookAdView.loadAd();
    }

}
