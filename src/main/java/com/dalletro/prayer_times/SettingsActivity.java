/*
 * Settings screen where the user picks clock format, numeral style, a day offset for the Hijri
 * date, the interface language and an ad-consent choice. onCreate builds the number formatter,
 * ticks the radio buttons that match the stored values, and routes every tappable view to onClick.
 * Each choice is stored as soon as its button is tapped. Numeral and language changes restart the
 * activity so that onCreate and attachBaseContext pick up the new values, while Hijri offsets only
 * redraw the date line. Back, the toolbar arrow and the floating button all lead to MainActivity.
 */
package com.dalletro.prayer_times;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletro.prayer_times.utils.LocaleHelper;
import com.dalletro.prayer_times.utils.AppPreferences;
import com.github.msarhan.ummalqura.calendar.UmmalquraCalendar;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {

    static {
        // Runs once when the class loads, before any instance inflates a layout, so vector
        // drawables referenced from resources can be used through AppCompat.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Created in onCreate and read by updateDateText, so the date can only be drawn after onCreate
     * has run, as onResume guarantees.
     */
    private AppPreferences preferences;
    private FloatingActionButton floatingActionButton;
    private LinearLayout dataProtectionContainer;
    private RadioButton clock24Button, clock12Button, numberArButton, numberArMaButton,
            hijriMinus2Button, hijriMinus1Button, hijriZeroButton, hijriPlus1Button, hijriPlus2Button,
            arabicButton, englishButton;
    private TextView dateText, dataProtectionText;
    /**
     * Built once in onCreate from the numeral preference, so a numeral change shows only after the
     * restart that onClick triggers.
     */
    private NumberFormat numberFormat;
    /**
     * Kept in a field so the load callback in showConsentForm can show the same form that load()
     * was called on.
     */
    private ConsentForm consentForm;
    private FirebaseAnalytics analytics;

    /**
     * Writes the status line only when the consent library reports the user as in the EEA or of
     * unknown location; elsewhere the text keeps whatever the layout gives it. Any status other
     * than NON_PERSONALIZED or PERSONALIZED, including UNKNOWN, falls through to the unknown
     * wording.
     */
    private void showConsentStatus() {
        if (ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown()) {
            if (ConsentInformation.getInstance(this).getConsentStatus() == ConsentStatus.NON_PERSONALIZED)
                dataProtectionText.setText(String.format("%s\n%s: ( %s ) %s",
                        getString(R.string.gdpr), getString(R.string.your_choise_is), getString(R.string.gdpr_non_personalized),
                        getString(R.string.press_here_to_change_it)));
            else if (ConsentInformation.getInstance(this).getConsentStatus() == ConsentStatus.PERSONALIZED)
                dataProtectionText.setText(String.format("%s\n%s: ( %s ) %s",
                        getString(R.string.gdpr), getString(R.string.your_choise_is), getString(R.string.gdpr_personalized),
                        getString(R.string.press_here_to_change_it)));
            else
                dataProtectionText.setText(String.format("%s\n%s: ( %s ) %s",
                        getString(R.string.gdpr), getString(R.string.your_choise_is), getString(R.string.gdpr_unknown),
                        getString(R.string.press_here_to_change_it)));
        }
    }

    /**
     * Builds a form offering both personalized and non-personalized ads and starts loading it.
     * Nothing shows until the load callback fires, and a load error is silently ignored.
     */
    private void showConsentForm() {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("http://privacy-policy.example/privacy.html");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        consentForm = new ConsentForm.Builder(SettingsActivity.this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        consentForm.show();
                    }

                    @Override
                    public void onConsentFormOpened() {
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Refreshes the status line so it reflects the choice just made, then
                        // records that choice as an analytics event.
                        showConsentStatus();
                        Bundle params = new Bundle();
                        // Stores the enum constant's name, e.g. PERSONALIZED, under the
                        // consent_status key.
                        params.putString("consent_status", consentStatus.toString());
                        analytics.logEvent("GDPR", params);
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();
        // Loading runs asynchronously; the form appears only from onConsentFormLoaded.
        consentForm.load();
    }

    /**
     * Redraws the date line with today's Umm al-Qura date shifted by the stored offset.
     * Calendar.add carries across month and year ends, so an offset of +1 on the last day of a
     * month shows day 01 of the next month. The month name is Arabic when the language is ar and
     * English otherwise, while day and year go through numberFormat.
     */
    private void updateDateText() {
        UmmalquraCalendar hijriCalendar = new UmmalquraCalendar();
        hijriCalendar.add(Calendar.DAY_OF_YEAR, preferences.getHijriAdjustment());
        String dateHijri = "";
        // Any failure while formatting leaves dateHijri empty, so the line then shows just "()".
        try {
            if (LocaleHelper.getLanguage(this).equalsIgnoreCase("ar"))
                dateHijri = numberFormat.format(hijriCalendar.get(Calendar.DAY_OF_MONTH)) + " " +
                        hijriCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, new Locale("ar")) + " " +
                        numberFormat.format(hijriCalendar.get(Calendar.YEAR));
            else
                dateHijri = numberFormat.format(hijriCalendar.get(Calendar.DAY_OF_MONTH)) + " " +
                        hijriCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, new Locale("en")) + " " +
                        numberFormat.format(hijriCalendar.get(Calendar.YEAR));
        } catch (Exception ignore) {
        }
        dateText.setText(String.format("(%s)", dateHijri));
    }

    /**
     * Finishing after starting MainActivity keeps the settings screen off the back stack.
     */
    private void openMainActivity() {
        startActivity(new Intent(SettingsActivity.this, MainActivity.class));
        finish();
    }

    /**
     * Empties static lists held by the help and policy screens before a language switch, since
     * static data outlives the restart this screen performs.
     */
    private void clearCachedLists() {
        HelpActivity.categories.clear();
        HelpActivity.helpItems.clear();
        PolicyActivity.policies.clear();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Applies the stored language to the resources this activity sees. This is why language
        // changes must finish and restart the activity.
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    @Override
    public void onBackPressed() {
        // Back always opens MainActivity instead of returning to whatever screen came before.
        openMainActivity();
    }

    @Override
    public void onClick(View view) {
        // Views are matched by identity against the fields assigned in onCreate, so every view
        // registered there needs a branch here. Clock-format taps only store the value; nothing on
        // this screen depends on it.
        if (view == floatingActionButton) {
            openMainActivity();
        } else if (view == clock24Button) {
            preferences.set24HourFormat(true);
        } else if (view == clock12Button) {
            preferences.set24HourFormat(false);
        } else if (view == numberArMaButton) {
            preferences.setArabicNumerals(false);
            // Restarting with the same intent reruns onCreate, which rebuilds numberFormat from
            // the new setting.
            finish();
            startActivity(getIntent());
        } else if (view == numberArButton) {
            preferences.setArabicNumerals(true);
            finish();
            startActivity(getIntent());
        } else if (view == hijriMinus2Button) {
            preferences.setHijriAdjustment(-2);
            // Only the date line depends on the offset, so redrawing it is enough and no restart
            // is needed.
            updateDateText();
        } else if (view == hijriMinus1Button) {
            preferences.setHijriAdjustment(-1);
            updateDateText();
        } else if (view == hijriZeroButton) {
            preferences.setHijriAdjustment(0);
            updateDateText();
        } else if (view == hijriPlus1Button) {
            preferences.setHijriAdjustment(1);
            updateDateText();
        } else if (view == hijriPlus2Button) {
            preferences.setHijriAdjustment(2);
            updateDateText();
        } else if (view == arabicButton) {
            // The lists are cleared before the language is stored, so the restarted screen starts
            // with them empty.
            clearCachedLists();
            LocaleHelper.setLanguage(this, "ar");
            finish();
            startActivity(getIntent());
        } else if (view == dataProtectionContainer) {
            // The form is offered only where the consent library applies it; elsewhere a toast
            // explains that it does not apply.
            if (ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown()) {
                showConsentForm();
            } else {
                Toast.makeText(this, getString(R.string.gdpr_error), Toast.LENGTH_LONG).show();
            }
        } else if (view == englishButton) {
            clearCachedLists();
            LocaleHelper.setLanguage(this, "en");
            finish();
            startActivity(getIntent());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        analytics = FirebaseAnalytics.getInstance(this);
        preferences = new AppPreferences(this);
        // Arabic-locale numerals when the preference is set, otherwise Western digits via
        // Locale.ENGLISH.
        numberFormat = NumberFormat.getInstance(preferences.isArabicNumerals() ? new Locale("ar") : Locale.ENGLISH);
        // With a minimum of two integer digits, day 5 prints as "05".
        numberFormat.setMinimumIntegerDigits(2);
        // Grouping is off so a four-digit year prints without a thousands separator.
        numberFormat.setGroupingUsed(false);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        // setSupportActionBar has just installed the toolbar, so the non-null check passes and the
        // next line can skip it.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The toolbar arrow reuses onBackPressed, so it also leads to MainActivity.
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        floatingActionButton = findViewById(R.id.fab);
        dataProtectionText = findViewById(R.id.tvDataProtection);
        dataProtectionContainer = findViewById(R.id.containerDataProtection);
        dateText = findViewById(R.id.tvDate);

        //  Clock Format
        clock24Button = findViewById(R.id.rbClockFormat24);
        clock12Button = findViewById(R.id.rbClockFormat12);
        //  Number Format
        numberArButton = findViewById(R.id.rbNumberFormatAr);
        numberArMaButton = findViewById(R.id.rbNumberFormatArMa);
        //  Adjust hijri data
        hijriMinus2Button = findViewById(R.id.rbAdjustHijriMin2);
        hijriMinus1Button = findViewById(R.id.rbAdjustHijriMin1);
        hijriZeroButton = findViewById(R.id.rbAdjustHijri0);
        hijriPlus1Button = findViewById(R.id.rbAdjustHijriPlu1);
        hijriPlus2Button = findViewById(R.id.rbAdjustHijriPlu2);
        //  Language format
        arabicButton = findViewById(R.id.rbLanguageArabe);
        englishButton = findViewById(R.id.rbLanguageEnglish);

        (preferences.isArabicNumerals() ? numberArButton : numberArMaButton).setChecked(true);
        (preferences.is24HourFormat() ? clock24Button : clock12Button).setChecked(true);
        // Offsets outside -2..2 tick the zero button. For example, a stored 3 ticks zero, yet
        // updateDateText still shifts the date by 3 days.
        RadioButton checkedHijriButton;
        switch (preferences.getHijriAdjustment()) {
            case -1:
                checkedHijriButton = hijriMinus1Button;
                break;
            case -2:
                checkedHijriButton = hijriMinus2Button;
                break;
            case 1:
                checkedHijriButton = hijriPlus1Button;
                break;
            case 2:
                checkedHijriButton = hijriPlus2Button;
                break;
            default:
                checkedHijriButton = hijriZeroButton;
                break;
        }
        checkedHijriButton.setChecked(true);
        (LocaleHelper.getLanguage(this).equals("ar") ? arabicButton : englishButton).setChecked(true);

        floatingActionButton.setOnClickListener(this);
        dataProtectionContainer.setOnClickListener(this);

        clock24Button.setOnClickListener(this);
        clock12Button.setOnClickListener(this);

        numberArButton.setOnClickListener(this);
        numberArMaButton.setOnClickListener(this);

        hijriMinus2Button.setOnClickListener(this);
        hijriMinus1Button.setOnClickListener(this);
        hijriZeroButton.setOnClickListener(this);
        hijriPlus1Button.setOnClickListener(this);
        hijriPlus2Button.setOnClickListener(this);

        arabicButton.setOnClickListener(this);
        englishButton.setOnClickListener(this);

        // Opens the form automatically only on the first visit from a relevant region, while no
        // choice has been recorded yet.
        if (ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown()
                && ConsentInformation.getInstance(this).getConsentStatus() == ConsentStatus.UNKNOWN)
            showConsentForm();

        // Shows the current status at once. If the form was opened above, its close callback
        // updates this text again.
        showConsentStatus();

        // The button becomes visible only when the preference is on; otherwise it keeps its
        // visibility from the layout.
        if (preferences.isHomeFabEnabled()) {
            floatingActionButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redrawn on every return to the foreground, so the shown day stays current if the date
        // has changed meanwhile.
        updateDateText();
    }
}
