/*
 * Lets the user set the location used for prayer times, either from one high-accuracy fused
 * location fix or from the place picker. It shows the coordinates, locality, country and the
 * calculation method that country maps to. A found or picked location is kept in fields and marked
 * unsaved until saveLocation writes it, and the states of the athan switches, to AppPreferences.
 * Saving then cancels both alarm schedulers and re-arms one of them when the athan is on. The save
 * button and the switches stay disabled until a new location arrives. Leaving goes to MainActivity
 * when no coordinates are stored and to PrayerActivity otherwise; pressing back with unsaved data
 * first asks whether to save.
 */
package com.dalletro.prayer_times;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletro.prayer_times.scheduler.AlarmReceiver;
import com.dalletro.prayer_times.scheduler.PrayerAlarmJob;
import com.dalletro.prayer_times.support.AppConfig;
import com.dalletro.prayer_times.utils.AppPreferences;
import com.dalletro.prayer_times.utils.LocaleHelper;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class PrayerLocationActivity extends AppCompatActivity implements View.OnClickListener {
    private AppPreferences prefs;
    private FusedLocationProviderClient fusedClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;
    /**
     * Candidate coordinates not yet saved; both start at 0, and saveLocation writes nothing while
     * either of them is 0.
     */
    private double latitude, longitude;
    /**
     * Both may stay null when geocoding finds nothing; saveLocation then stores them as empty
     * strings.
     */
    private String locality, countryName;
    /**
     * Two alarm backends: updateAlarms cancels both and re-arms only the one chosen by
     * prefs.useAlarmReceiver.
     */
    private PrayerAlarmJob athanScheduler;
    private AlarmReceiver alarmReceiver;
    private FloatingActionButton saveButton;
    private TextView countryView, latitudeView, longitudeView, localityView, typeView, alertText;
    private SwitchCompat useTypeSwitch, useAthanSwitch, useAthanBeforeSwitch, useJomoaBeforeSwitch;
    private Button manualSearchButton, autoSearchButton;
    private RelativeLayout alertContainer;
    private ImageView alertImage;
    /**
     * Formats coordinates with at most six fraction digits and no grouping, in the locale picked
     * in onCreate.
     */
    private NumberFormat numberFormat;
    /**
     * Set to false whenever a new location is shown and back to true by saveLocation;
     * onBackPressed reads it to decide whether to confirm before leaving.
     */
    private boolean isSaved = true;

    static {
        // Runs once when the class loads, so AppCompat can inflate vector drawables from resources
        // before any layout here uses them.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The wrapped context becomes the base, so getString and the layouts in this activity
        // resolve through the locale that LocaleHelper applies.
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles two request codes: 1 from openPlacePicker and 33 from the settings resolution in
        // checkLocationSettings. Any message is collected in msg and shown once at the end.
        super.onActivityResult(requestCode, resultCode, data);
        String msg = null;
        switch (requestCode) {
            case 1: // place picker
                if (resultCode == RESULT_OK) {
                    // Request code 1 matches the startActivityForResult call in openPlacePicker.
                    Place place = PlacePicker.getPlace(this, data);
                    latitude = place.getLatLng().latitude;
                    longitude = place.getLatLng().longitude;
                    locality = (String) place.getName();
                    latitudeView.setText(numberFormat.format(latitude));
                    longitudeView.setText(numberFormat.format(longitude));
                    localityView.setText(locality);
                    // Marks the new place as unsaved, so back and the toolbar arrow ask before
                    // leaving.
                    isSaved = false;
                    enableSaveButton();
                    showAlert(getString(R.string.click_submit_to_confirm),
                            ContextCompat.getDrawable(this, R.drawable.alert_save));

                    // English names are needed because getMethodIdForCountry matches English
                    // country keys; a localized name would fall through to method 3.
                    Geocoder geocoder = new Geocoder(this, Locale.ENGLISH);
                    // Reset so a failed lookup leaves no earlier country or its method with the
                    // new place; the saved method then stays.
                    countryName = null;
                    countryView.setText("");
                    typeView.setText(getMethodLabel(prefs.getCalculationMethod()));
                    try {
                        // This lookup runs on the main thread, unlike reverseGeocode. On
                        // IOException or no result, no country is shown or saved.
                        List<Address> addresses = geocoder.getFromLocation(place.getLatLng().latitude, place.getLatLng().longitude, 1);
                        if (addresses != null && addresses.size() > 0) {
                            countryName = addresses.get(0).getCountryName();
                            countryView.setText(countryName);
                            // For example "Saudi Arabia" becomes key "saudiarabia", which gives id
                            // 4 and the Makkah label.
                            typeView.setText(getMethodLabel(getMethodIdForCountry(countryName)));
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (resultCode == 2) { // place picker error
                    msg = "Error: Status = "
                            + PlacePicker.getStatus(this, data).toString();
                }
                break;
            // Code 33 is the request code passed to startResolutionForResult. When the user
            // accepts, the settings check runs again and should now reach requestLocationUpdates.
            case 33: // location settings resolution
                if (resultCode == RESULT_OK) {
                    checkLocationSettings();
                } else {
                    msg = getString(R.string.enable_gps);
                }
                break;
        }

        // A single alert serves both the picker error and the declined location settings.
        if (msg != null) {
            showAlert(msg, ContextCompat.getDrawable(this, R.drawable.alert_default));
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves at once when nothing is pending; otherwise a confirm dialog offers to leave
        // without saving or to save first.
        if (isSaved) {
            openNextScreen();
        } else { // do not leave with unsaved data
            final Dialog alertDialog = new Dialog(this);
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Not cancelable, so the user must press one of the two buttons to close it.
            alertDialog.setCancelable(false);
            Objects.requireNonNull(alertDialog.getWindow()).
                    setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            alertDialog.setContentView(R.layout.dialog_confirm);
            TextView messageText = alertDialog.findViewById(R.id.tvConfirm);
            Button exitButton = alertDialog.findViewById(R.id.btnExit);
            Button confirmButton = alertDialog.findViewById(R.id.btnConfirm);
            ImageView logoImage = alertDialog.findViewById(R.id.ivLogo);
            logoImage.setImageResource(R.drawable.icon_prayers_1);
            messageText.setText(R.string.confirm_exit_with_save);
            exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    openNextScreen();
                }
            });
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // saveLocation stores nothing while a coordinate is 0, but the screen is left
                    // in either case.
                    saveLocation();
                    alertDialog.dismiss();
                    openNextScreen();
                }
            });

            // Keeps the dialog from being shown once the activity is already finishing.
            if (!isFinishing()) alertDialog.show();
        }
    }

    @Override
    public void onClick(View view) {
        // Views are matched by identity. The save button only reaches this method while enabled,
        // because disableSaveButton removes its listener.
        if (view == manualSearchButton) {
            openPlacePicker();
        } else if (view == saveButton) {
            saveLocation();
        } else if (view == autoSearchButton) {
            checkLocationSettings();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prayer_location);
        prefs = new AppPreferences(this);

        // finish() inside openNextScreen does not end onCreate, so the setup below still runs.
        if (!hasLocationPermission()) {
            openNextScreen();
        }
        // When true, a fresh fix is requested even if coordinates are already stored.
        boolean newLocation = getIntent()
                .getBooleanExtra("TAG_EXTRA_NEW_LOCATION", false);
        athanScheduler = new PrayerAlarmJob();
        alarmReceiver = new AlarmReceiver();
        Locale locale = prefs.isArabicNumerals()
                ? new Locale("ar")
                : Locale.ENGLISH;
        // format is used for minute offsets, with at least two integer digits (5 shows as "05").
        // numberFormat is used for coordinates, so 36.8065123 shows as 36.806512.
        NumberFormat format = NumberFormat.getInstance(locale);
        numberFormat = NumberFormat.getInstance(locale);
        format.setMinimumIntegerDigits(2);
        format.setGroupingUsed(false);
        numberFormat.setMaximumFractionDigits(6);
        numberFormat.setGroupingUsed(false);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow goes through onBackPressed, so it gets the same unsaved-data check as the
        // back key.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        TextView textView = findViewById(R.id.tvTitleUseAthanBeforXMinutes);
        // Math.abs keeps the displayed minute count positive whatever sign the offset constant
        // has.
        textView.setText(String.format(getString(R.string.settings_use_athan_befor_x_minute),
                format.format(Math.abs(AppConfig.EARLY_OFFSET))));
        textView = findViewById(R.id.tvTitleUseAthanJomoaBeforXMinutes);
        textView.setText(String.format(getString(R.string.settings_use_athan_jomoaa_befor_x_minute),
                format.format(Math.abs(AppConfig.EARLY_OFFSET_LONG))));

        autoSearchButton = findViewById(R.id.btnSearchAuto);
        alertContainer = findViewById(R.id.containerAlert);
        alertText = findViewById(R.id.tvAlert);
        alertImage = findViewById(R.id.ivAlert);
        countryView = findViewById(R.id.tvCountry);
        manualSearchButton = findViewById(R.id.btnSearchManual);
        longitudeView = findViewById(R.id.tvLongitude);
        latitudeView = findViewById(R.id.tvLatitude);
        localityView = findViewById(R.id.tvLocation);
        typeView = findViewById(R.id.tvType);
        saveButton = findViewById(R.id.fab);
        useTypeSwitch = findViewById(R.id.switchUseType);
        useAthanSwitch = findViewById(R.id.switchUseAthan);
        useAthanBeforeSwitch = findViewById(R.id.switchUseAthanBeforXMinutes);
        useJomoaBeforeSwitch = findViewById(R.id.switchUseAthanJomoaBeforXMinutes);

        autoSearchButton.setOnClickListener(this);
        manualSearchButton.setOnClickListener(this);
        // Starts in the disabled state, which also locks all four switches until a location
        // arrives.
        disableSaveButton();

        // Checked states are set before the listener at the end of onCreate is attached, so these
        // calls do not write to prefs.
        if (prefs.isAthanEnabled()) {
            useAthanSwitch.setChecked(true);
        } else {
            useAthanSwitch.setChecked(false);
        }

        if (prefs.isAthanBeforeEnabled()) {
            useAthanBeforeSwitch.setChecked(true);
        } else {
            useAthanBeforeSwitch.setChecked(false);
        }

        if (prefs.isJomoaAthanBeforeEnabled()) {
            useJomoaBeforeSwitch.setChecked(true);
        } else {
            useJomoaBeforeSwitch.setChecked(false);
        }

        // A stored 0,0 counts as no saved location; saveLocation never stores a coordinate of 0.
        if (newLocation || (prefs.getLatitude() == 0 && prefs.getLongitude() == 0)) { // new location requested or none saved yet
            checkLocationSettings();
        } else {
            latitudeView.setText(numberFormat.format(prefs.getLatitude()));
            longitudeView.setText(numberFormat.format(prefs.getLongitude()));
            // An empty stored name means none was found, so the layout's placeholder text stays.
            if (!prefs.getLocationName().equals("")) localityView.setText(prefs.getLocationName());
            if (!prefs.getCountryName().equals("")) countryView.setText(prefs.getCountryName());
            typeView.setText(getMethodLabel(prefs.getCalculationMethod()));
        }

        // Unlike the other switches, this one writes its value to prefs at once, not only on save.
        // It also enables or disables the two switches that depend on it.
        useAthanSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                prefs.setAthanEnabled(checked);
                useJomoaBeforeSwitch.setEnabled(checked);
                useAthanBeforeSwitch.setEnabled(checked);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The callback removes itself after the first fix; this covers the case where the activity
        // is destroyed before any fix arrives.
        if (fusedClient != null && locationCallback != null)
            fusedClient.removeLocationUpdates(locationCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Permission may have been revoked while the activity was in the background, so it is
        // checked again on every resume.
        if (!hasLocationPermission()) {
            openNextScreen();
        }
    }

    /**
     * Asks the settings client whether high-accuracy updates (10 s interval, 2 s fastest) can run.
     * On success it starts updates. RESOLUTION_REQUIRED opens the system dialog, whose answer
     * returns to onActivityResult with code 33. SETTINGS_CHANGE_UNAVAILABLE shows the enable-GPS
     * alert. Any other status code does nothing.
     */
    public void checkLocationSettings() {
        try {
            locationRequest = new LocationRequest();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(10000L);
            locationRequest.setFastestInterval(2000L);
            LocationSettingsRequest.Builder checkBuilder =
                    new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            checkBuilder.addLocationRequest(locationRequest);
            // The listeners are registered with this activity, so the Tasks API removes them when
            // the activity stops.
            LocationServices.getSettingsClient(this)
                    .checkLocationSettings(checkBuilder.build())
                    .addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                        @Override
                        public void onSuccess(LocationSettingsResponse response) {
                            requestLocationUpdates();
                        }
                    })
                    .addOnFailureListener(this, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            switch (((ApiException) e).getStatusCode()) {
                                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                    try {
                                        ResolvableApiException rae = (ResolvableApiException) e;
                                        rae.startResolutionForResult(PrayerLocationActivity.this, 33);
                                    } catch (IntentSender.SendIntentException exc) {
                                        exc.printStackTrace();
                                    }
                                    break;
                                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                    showAlert(getString(R.string.enable_gps),
                                            ContextCompat.getDrawable(PrayerLocationActivity.this, R.drawable.alert_default));
                                    break;
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Permission is checked by hasLocationPermission in onCreate and onResume, not in this method.
     */
    @SuppressLint("MissingPermission")
    private void requestLocationUpdates() {
        // Request location updates
        fusedClient = LocationServices.getFusedLocationProviderClient(this);
        showAlert(getString(R.string.please_wait_gps),
                ContextCompat.getDrawable(this, R.drawable.alert_wait));
        // Old values are cleared and saving is disabled until a fix arrives, so a stale location
        // cannot be saved while waiting.
        latitudeView.setText("");
        longitudeView.setText("");
        localityView.setText("");
        countryView.setText("");
        typeView.setText("");
        disableSaveButton();

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                super.onLocationAvailability(locationAvailability);

            }

            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Uses the most recent location in the batch.
                Location location = locationResult.getLastLocation();
                longitude = location.getLongitude();
                latitude = location.getLatitude();
                latitudeView.setText(numberFormat.format(latitude));
                longitudeView.setText(numberFormat.format(longitude));
                // Clears the old place names, so a failed or empty geocode cannot pair them with
                // the new coordinates.
                locality = null;
                countryName = null;
                isSaved = false;
                // Stays unchecked unless geocoding finds a locality; saveLocation uses this switch
                // to decide whether to apply the country's method.
                useTypeSwitch.setChecked(false);
                enableSaveButton(); // show save button
                showAlert(getString(R.string.click_submit_to_confirm),
                        ContextCompat.getDrawable(PrayerLocationActivity.this, R.drawable.alert_save));
                // The geocode runs in the background and its callback runs later. If the lookup
                // throws, the callback is never called and the method label stays empty.
                reverseGeocode(location, new AddressCallback() {
                    @Override
                    public void onAddressesFound(List<Address> addresses) {
                        if (addresses.size() > 0
                                && addresses.get(0).getLocality() != null
                                && !addresses.get(0).getLocality().equals("")) {
                            locality = addresses.get(0).getLocality();
                            countryName = addresses.get(0).getCountryName();
                            localityView.setText(locality);
                            countryView.setText(countryName);
                            useTypeSwitch.setChecked(true);
                        }
                        // Also runs when no locality was found. countryName is then null, so
                        // method 3 is shown.
                        typeView.setText(getMethodLabel(getMethodIdForCountry(countryName)));
                    }
                });

                // Removing the callback after its first result makes each request deliver a single
                // fix.
                if (fusedClient != null) fusedClient.removeLocationUpdates(this);
            }

        };
        // Looper.myLooper() is the main looper here, so the callbacks can update views directly.
        fusedClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
    }

    private boolean hasLocationPermission() {
        // Either fine or coarse permission is enough.
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Maps an English country name to a calculation method id after lowercasing it and removing
     * spaces. For example "United States" becomes "unitedstates" and returns 2. Null, empty or
     * unlisted names return 3.
     */
    private int getMethodIdForCountry(String countryName) {
        if (countryName != null && !countryName.equals("")) {
            switch (countryName.toLowerCase().replace(" ", "")) {
                case "unitedstates":
                    return 2;
                case "pakistan":
                    return 1;
                case "iran":
                    return 6;
                case "saudiarabia":
                    return 4;
                case "egypt":
                    return 5;
                case "morocco":
                    return 8;
                case "tunisia":
                    return 9;
                default:
                    return 3;
            }
        } else {
            return 3;
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void reverseGeocode(final Location location, final AddressCallback callback) {
        new AsyncTask<Void, Void, List<Address>>() {
            @Override
            protected List<Address> doInBackground(Void... voids) {
                List<Address> addresses;
                Geocoder geocoder = new Geocoder(PrayerLocationActivity.this, Locale.ENGLISH);
                try {
                    addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                } catch (IOException ioException) {
                    addresses = null;
                }
                return addresses;
            }

            @Override
            protected void onPostExecute(List<Address> addresses) {
                if (addresses != null && callback != null) {
                    callback.onAddressesFound(addresses);
                }
            }
        }.execute();
    }

    /**
     * Receives the geocode result on the main thread from onPostExecute.
     */
    public abstract class AddressCallback {
        public abstract void onAddressesFound(List<Address> addresses);
    }

    /**
     * Routes to MainActivity when no coordinates are stored and to PrayerActivity otherwise.
     * finish() removes this screen from the back stack.
     */
    private void openNextScreen() {
        Intent intent = prefs.getLongitude() == 0 && prefs.getLatitude() == 0
                ? new Intent(this, MainActivity.class)
                : new Intent(this, PrayerActivity.class);
        startActivity(intent);
        finish();
    }

    private void showAlert(String alert, Drawable iconDrawable) {
        alertText.setText(alert);
        alertContainer.setVisibility(RelativeLayout.VISIBLE);
        alertImage.setImageDrawable(iconDrawable);
    }

    /**
     * Resets the icon to the default one, so the next showAlert starts from a clean state.
     */
    private void hideAlert() {
        alertText.setText("");
        alertImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.alert_default));
        alertContainer.setVisibility(RelativeLayout.GONE);
    }

    /**
     * Persists the candidate only when both coordinates are non-zero; otherwise nothing changes
     * and isSaved stays false. Coordinates are stored as floats, so they keep only about seven
     * significant digits. The calculation method is overwritten only when a country is known and
     * the type switch is on.
     */
    private void saveLocation() {
        if (latitude != 0 && longitude != 0) {
            prefs.setLatitude((float) latitude);
            prefs.setLongitude((float) longitude);
            prefs.setLocationName(locality != null ? locality : "");
            prefs.setCountryName(countryName != null ? countryName : "");
            if (countryName != null && !countryName.equals("")
                    && useTypeSwitch.isChecked())
                prefs.setCalculationMethod(getMethodIdForCountry(countryName));

            if (useAthanSwitch.isChecked()) {
                prefs.setAthanEnabled(true);
            } else { // switch is off
                prefs.setAthanEnabled(false);
            }

            if (useAthanBeforeSwitch.isChecked()) {
                prefs.setAthanBeforeEnabled(true);
            } else { // switch is off
                prefs.setAthanBeforeEnabled(false);
            }

            if (useJomoaBeforeSwitch.isChecked()) {
                prefs.setJomoaAthanBeforeEnabled(true);
            } else { // switch is off
                prefs.setJomoaAthanBeforeEnabled(false);
            }

            // Alarms are cancelled, and re-armed only when the athan is on.
            updateAlarms();

            // Returns the screen to its idle state: saving is locked, back leaves without asking,
            // and the alert is hidden.
            disableSaveButton(); // disable save button
            isSaved = true;
            hideAlert();
        }
    }

    /**
     * Cancelling both backends first means that switching between them never leaves alarms armed
     * in the other one.
     */
    private void updateAlarms() {
        athanScheduler.cancelPrayerAlarm(this);
        alarmReceiver.cancelAlarms(this);
        if (prefs.isAthanEnabled()) {
            if (prefs.useAlarmReceiver()) {
                alarmReceiver.scheduleAlarms(this);
            } else {
                athanScheduler.schedulePrayerAlarm(this);
            }
        }
    }

    private void openPlacePicker() {
        PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder(2);
        try {
            // Request code 1 is handled in onActivityResult.
            startActivityForResult(builder.build(this), 1);
        } catch (GooglePlayServicesRepairableException e) {
            // A repairable Play services problem shows the system error dialog; the unavailable
            // case below only logs and shows a toast.
            GoogleApiAvailability.getInstance().getErrorDialog(this, e.getConnectionStatusCode(), 0).show();
        } catch (GooglePlayServicesNotAvailableException e) {
            String message = "Google Play Services is not available: " +
                    GoogleApiAvailability.getInstance().getErrorString(e.errorCode);
            Log.e(MainActivity.class.getSimpleName(), message);
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Removing the click listener is what actually disables saving; the gray icon only signals it.
     */
    private void disableSaveButton() {
        saveButton.setOnClickListener(null);
        saveButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_save_gray_24dp));
        useAthanSwitch.setEnabled(false);
        useAthanBeforeSwitch.setEnabled(false);
        useTypeSwitch.setEnabled(false);
        useJomoaBeforeSwitch.setEnabled(false);
    }

    private void enableSaveButton() {
        saveButton.setOnClickListener(this);
        saveButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_save_special_24dp));
        useAthanSwitch.setEnabled(true);
        // The dependent switches follow the stored athan flag, not the current state of the athan
        // switch.
        if (prefs.isAthanEnabled()) {
            useJomoaBeforeSwitch.setEnabled(true);
            useAthanBeforeSwitch.setEnabled(true);
        } else {
            useJomoaBeforeSwitch.setEnabled(false);
            useAthanBeforeSwitch.setEnabled(false);
        }
        useTypeSwitch.setEnabled(true);
    }

    /**
     * Maps a method id to its label string; an id without a case, such as 7 or 0, gives an empty
     * label.
     */
    private String getMethodLabel(int methodId) {
        String label = "";
        switch (methodId) {
            case 9:
                label = getString(R.string.prayer_times_type_tunisie);
                break;
            case 8:
                label = getString(R.string.prayer_times_type_maroc);
                break;
            case 6:
                label = getString(R.string.prayer_times_type_tahran);
                break;
            case 5:
                label = getString(R.string.prayer_times_type_egypt);
                break;
            case 4:
                label = getString(R.string.prayer_times_type_makkah);
                break;
            case 3:
                label = getString(R.string.prayer_times_type_wml);
                break;
            case 2:
                label = getString(R.string.prayer_times_type_usa);
                break;
            case 1:
                label = getString(R.string.prayer_times_type_karatchi);
                break;
        }

        return label;
    }
}
