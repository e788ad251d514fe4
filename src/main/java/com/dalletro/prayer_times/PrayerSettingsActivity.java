/*
 * Shows the stored alarm settings in three switches and six spinners and writes each change
 * straight back to `AppPreferences`. The state is loaded in `onCreate`, and only then are the
 * listeners attached. Switch clicks store booleans, while a spinner selection maps its position to
 * a sound name through `ATHANS` and stores it for that prayer. Only the scheduler switch touches
 * alarms: it cancels both schedulers and re-arms the chosen one, and only when the athan is
 * enabled.
 */
package com.dalletro.prayer_times;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.dalletro.prayer_times.scheduler.AlarmReceiver;
import com.dalletro.prayer_times.scheduler.PrayerAlarmJob;
import com.dalletro.prayer_times.support.AppConfig;
import com.dalletro.prayer_times.utils.AppPreferences;
import com.dalletro.prayer_times.utils.LocaleHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Prayer alarm settings: which scheduler arms the alarms, the alarm screen or a notification, the
 * athan whatever the ringer mode, and each prayer's athan sound. Every change is stored at once.
 */
public class PrayerSettingsActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    // The athan sounds (raw resource names) in the order of R.array.athan_sounds.
    private static final List<String> ATHANS = Arrays.asList(
            AppConfig.ATHAN_FAJR_MCHARI, AppConfig.DEFAULT_ATHAN, AppConfig.ATHAN_SAAD_ALGHAMDI);

    private AppPreferences preferences;
    /**
     * Both schedulers are held so `updateAlarms` can cancel each, whichever one armed the current
     * alarms.
     */
    private PrayerAlarmJob athanScheduler;
    private AlarmReceiver alarmReceiver;
    private SwitchCompat alarmReceiverSwitch, fullScreenSwitch, ignoreRingerSwitch;
    private Spinner fajrSpinner, chorouqSpinner, dohrSpinner, asrSpinner, maghribSpinner, ishaSpinner;

    /**
     * Finishing keeps the settings screen from staying under `PrayerActivity` on the back stack.
     */
    private void openPrayerActivity() {
        startActivity(new Intent(PrayerSettingsActivity.this, PrayerActivity.class));
        finish();
    }

    /**
     * Both kinds of alarm are cancelled first, whatever the setting, so switching schedulers never
     * leaves the old one's alarms armed. Exactly one scheduler then re-arms.
     */
    private void updateAlarms() {
        athanScheduler.cancelPrayerAlarm(this);
        alarmReceiver.cancelAlarms(this);
        if (preferences.useAlarmReceiver()) {
            alarmReceiver.scheduleAlarms(this);
        } else {
            athanScheduler.schedulePrayerAlarm(this);
        }
    }

    private Spinner setUpAthanSpinner(int id, String athan) {
        Spinner spinner = findViewById(id);
        // The spinner position is the stored sound's index in `ATHANS`. This holds only while
        // `R.array.athan_sounds` lists the same sounds in the same order.
        spinner.setSelection(ATHANS.indexOf(athan));
        spinner.setOnItemSelectedListener(this);
        return spinner;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    @Override
    public void onBackPressed() {
        openPrayerActivity();
    }

    @Override
    public void onClick(View view) {
        // Compares by identity against the switch fields set in `onCreate`.
        if (view == alarmReceiverSwitch) {
            preferences.setUseAlarmReceiver(alarmReceiverSwitch.isChecked());
            // With the athan off, only the choice is stored and no alarm is cancelled or armed.
            if (preferences.isAthanEnabled()) {
                updateAlarms();
            }
        } else if (view == fullScreenSwitch) {
            // The full-screen and ringer switches only store their value; no alarm is rescheduled.
            preferences.setFullScreenAlarm(fullScreenSwitch.isChecked());
        } else if (view == ignoreRingerSwitch) {
            preferences.setIgnoreRingerMode(ignoreRingerSwitch.isChecked());
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Maps position to sound name, for example position 2 gives `ATHAN_SAAD_ALGHAMDI`. A
        // spinner with more entries than `ATHANS` would throw here.
        String athan = ATHANS.get(position);
        // Compares by identity against the spinner fields assigned in `onCreate`.
        if (parent == fajrSpinner) {
            preferences.setFajrAthan(athan);
        } else if (parent == chorouqSpinner) {
            preferences.setChorouqAthan(athan);
        } else if (parent == dohrSpinner) {
            preferences.setDohrAthan(athan);
        } else if (parent == asrSpinner) {
            preferences.setAsrAthan(athan);
        } else if (parent == maghribSpinner) {
            preferences.setMaghribAthan(athan);
        } else if (parent == ishaSpinner) {
            preferences.setIshaAthan(athan);
        }
    }

    /**
     * Nothing is stored when a spinner loses its selection.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prayer_settings);
        // Created before any view is set up, since every switch and spinner reads its initial
        // state from it.
        preferences = new AppPreferences(this);
        athanScheduler = new PrayerAlarmJob();
        alarmReceiver = new AlarmReceiver();
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        alarmReceiverSwitch = findViewById(R.id.switchUseAlarmReceiver);
        fullScreenSwitch = findViewById(R.id.switchFullScreenAlarm);
        ignoreRingerSwitch = findViewById(R.id.switchIgnoreRingerMode);
        alarmReceiverSwitch.setChecked(preferences.useAlarmReceiver());
        fullScreenSwitch.setChecked(preferences.isFullScreenAlarm());
        ignoreRingerSwitch.setChecked(preferences.isIgnoreRingerMode());
        // Attached after `setChecked`. `setChecked` does not fire an `OnClickListener`, so loading
        // the stored state writes nothing back.
        alarmReceiverSwitch.setOnClickListener(this);
        fullScreenSwitch.setOnClickListener(this);
        ignoreRingerSwitch.setOnClickListener(this);

        // Each spinner is kept in its field because `onItemSelected` tells the prayers apart by
        // comparing `parent` against these fields.
        fajrSpinner = setUpAthanSpinner(R.id.spinnerFajrAthan, preferences.getFajrAthan());
        chorouqSpinner = setUpAthanSpinner(R.id.spinnerChorouqAthan, preferences.getChorouqAthan());
        dohrSpinner = setUpAthanSpinner(R.id.spinnerDohrAthan, preferences.getDohrAthan());
        asrSpinner = setUpAthanSpinner(R.id.spinnerAsrAthan, preferences.getAsrAthan());
        maghribSpinner = setUpAthanSpinner(R.id.spinnerMaghribAthan, preferences.getMaghribAthan());
        ishaSpinner = setUpAthanSpinner(R.id.spinnerIshaAthan, preferences.getIshaAthan());
    }
}
