/*
 * Shows the qibla on a map that turns with the device's compass heading. onCreate checks location
 * permission, Play services and a rotation-vector sensor, and asks for the map only when all three
 * pass. onMapReady stores the map and starts a location-settings check. When the check succeeds,
 * location updates start, and the first fix draws both markers, a geodesic line and the distance
 * in the title, then ends the updates. Sensor events rotate the map camera, but the listener
 * registers only once the map is set, and onResume and onPause turn it on and off.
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
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalletro.prayer_times.utils.AppPreferences;
import com.dalletro.prayer_times.utils.ImageLoader;
import com.dalletro.prayer_times.utils.LocaleHelper;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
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
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Objects;

/**
 * The activity is its own map-ready, sensor and click listener, so the map callback, sensor events
 * and fab clicks all arrive in this class.
 */
public class QiblaActivity extends AppCompatActivity implements OnMapReadyCallback, SensorEventListener, View.OnClickListener {

    static {
        // Runs once when the class loads, before any instance inflates its layout, so compat
        // widgets can resolve vector drawables from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Null until startLocationUpdates runs; onDestroy checks this before removing updates.
     */
    private LocationCallback locationCallback;
    /**
     * Rebuilt on each checkLocationSettings call and then read by startLocationUpdates, so the
     * settings check must come before updates start.
     */
    private LocationRequest locationRequest;
    private FusedLocationProviderClient locationClient;
    /**
     * Null until onMapReady; registerSensorListener will not register while it is null.
     */
    private GoogleMap map;
    private AppPreferences settings;
    private SensorManager sensorManager;
    private Sensor rotationSensor;
    /**
     * Sixteen entries so getRotationMatrixFromVector fills a 4x4 matrix, a size getOrientation
     * also accepts; only orientationAngles[0], the azimuth in radians, is used.
     */
    private float[] rotationMatrix = new float[16];
    private float[] orientationAngles = new float[3];
    /**
     * Keeps the listener from being registered twice and lets unregister be called when nothing is
     * registered.
     */
    private boolean sensorRegistered = false;

    private TextView titleView, alertText;
    private NumberFormat distanceFormat;
    private RelativeLayout alertContainer;
    private ImageView alertIcon;
    private FloatingActionButton fab;

    /* Life cycle methods */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qibla);

        // Leaving here skips all setup, so no views, map or sensors are touched when neither
        // location permission is granted.
        if (!hasLocationPermission()) {
            returnToMain();
            return;
        }

        // App preferences
        settings = new AppPreferences(this);

        // Arabic numerals format 4321 with Arabic digits, otherwise with English digits; grouping
        // is off, so the title shows "4321", not "4,321".
        Locale locale = settings.isArabicNumerals() ? new Locale("ar") : Locale.ENGLISH;
        distanceFormat = NumberFormat.getInstance(locale);
        distanceFormat.setGroupingUsed(false);

        // Initialize and setup toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Throws if no action bar exists, which setSupportActionBar on the line above prevents.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The up arrow goes through onBackPressed, so it also opens MainActivity instead
                // of popping the back stack.
                onBackPressed();
            }
        });

        // Initialize top views
        titleView = findViewById(R.id.tvTitle);
        titleView.setText(R.string.qibla);

        // Initialize alert views
        alertContainer = findViewById(R.id.containerAlert);
        alertText = findViewById(R.id.tvAlert);
        alertIcon = findViewById(R.id.ivAlert);

        // Initialize help button
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(this);

        // Google play services check
        int playAvailability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);

        // The message starts as "Play services required" and changes to "orientation not found"
        // once services pass, so a missing sensor shows the sensor message.
        int alertMessage = R.string.error_google_service_require;
        boolean canContinue = false;
        // 0: services available
        if (playAvailability == ConnectionResult.SUCCESS) {
            canContinue = true;
            alertMessage = R.string.error_orientation_not_found;

            // Initialize sensor manager
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            }

            // Also true when sensorManager is null, since rotationSensor is then never assigned.
            if (rotationSensor == null) {
                canContinue = false;
            } else {
                // Initialize map view
                SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

                // The map is requested only on this branch, so onMapReady, the location check and
                // sensor registration all depend on the sensor being present.
                mapFragment.getMapAsync(this);
            }
        } else {
            // 2: services version update required
            if (playAvailability == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                // Any other failure code keeps the generic "Play services required" message.
                alertMessage = R.string.error_google_service_update;
            }
        }

        // The activity stays open with only this error showing, because no map callback was
        // requested.
        if (!canContinue) {
            showAlert(
                    getString(alertMessage),
                    ContextCompat.getDrawable(this, R.drawable.alert_error)
            );
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context through LocaleHelper before resources are used, so strings and
        // layouts load in the chosen locale.
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Check for the integer request code originally supplied to startResolutionForResult().
        if (requestCode == REQUEST_LOCATION_SETTINGS) {
            if (resultCode == RESULT_OK) {
                checkLocationSettings();
            } else {
                // Return to home screen
                returnToMain();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Every back press starts MainActivity and finishes this screen.
        returnToMain();
    }

    @Override
    public void onClick(View v) {
        // Only the fab is given this listener, so other views never reach this method.
        if (v == fab) {
            showHelpDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Permission may have been revoked while the screen was paused, so it is checked again on
        // each resume.
        if (!hasLocationPermission()) {
            returnToMain();
            return;
        }

        // Does nothing until onMapReady has set the map, so the first resume usually registers
        // nothing.
        registerSensorListener();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops sensor events while the screen is not in front; they resume in onResume.
        unregisterSensorListener();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A fix that came while the screen was away may have registered the sensor again.
        unregisterSensorListener();

        // Remove location updates
        if (locationClient != null && locationCallback != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }
    }

    /* Help dialog */
    private void showHelpDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        // A transparent window background lets the dialog layout's own shape show.
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_help);

        final Button btnOk = dialog.findViewById(R.id.btnOK);
        final TextView tvMessage = dialog.findViewById(R.id.tvMessage);
        ImageView ivLogo = dialog.findViewById(R.id.ivLogo);

        String[] content = getResources().getStringArray(R.array.help_qibla);
        StringBuilder sb = new StringBuilder();

        // Items are joined with no separator, and null or empty items are skipped.
        for (String item : content) {
            if (item == null || item.equals("")) continue;
            sb.append(item);
        }

        // Tests the array length, not the built text, so an array holding only empty strings shows
        // an empty message.
        if (content.length == 0) {
            tvMessage.setText(R.string.no_information_available);
        } else {
            tvMessage.setText(sb.toString());
        }

        // Load logo
        ImageLoader.with(this)
                .load(R.raw.help_calibrate_compass)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(ivLogo);

        // Close dialog on btnOK click
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Open dialog
        if (!this.isFinishing()) {
            dialog.show();
        }

    }

    /* Return to main */
    private void returnToMain() {
        // Opens a new MainActivity and then finishes this one, removing it from the back stack.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /* Alert message */
    private void showAlert(String message, Drawable icon) {
        // Each call replaces the text and icon and makes the alert bar visible.
        alertText.setText(message);
        alertContainer.setVisibility(View.VISIBLE);
        alertIcon.setImageDrawable(icon);
    }

    private void hideAlert() {
        alertText.setText("");
        // Puts the default icon back, so a later showAlert never briefly shows a stale icon.
        alertIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.alert_default));
        alertContainer.setVisibility(View.GONE);
    }

    /* Register sensor */
    private void registerSensorListener() {
        // The map must exist because onSensorChanged rotates its camera; the sensor is asked again
        // from the manager at UI rate.
        if (map != null && !sensorRegistered) {
            if (rotationSensor != null) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_UI);
                sensorRegistered = true;
            }
        }
    }

    private void unregisterSensorListener() {
        if (sensorRegistered) {
            // Unregisters this listener from all sensors at once.
            sensorManager.unregisterListener(this);
            sensorRegistered = false;
        }
    }

    /**
     * Location related
     */

    // Check permissions
    private boolean hasLocationPermission() {
        // Either fine or coarse permission is enough to continue.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    // Location settings dialog
    private static final int REQUEST_LOCATION_SETTINGS = 33;

    public void checkLocationSettings() {
        try {

            // High accuracy, a 10 s interval and a 2 s fastest interval; only the first fix is
            // used before updates stop.
            locationRequest = new LocationRequest();
            // 100: high accuracy priority
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(10000L);
            locationRequest.setFastestInterval(2000L);

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            builder.addLocationRequest(locationRequest);

            // Listeners are tied to the activity, so they are dropped when it stops.
            LocationServices.getSettingsClient(this).checkLocationSettings(builder.build())
                    .addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                        @Override
                        public void onSuccess(LocationSettingsResponse response) {
                            startLocationUpdates();
                        }
                    })
                    .addOnFailureListener(this, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // RESOLUTION_REQUIRED opens the system settings dialog, whose answer
                            // comes back in onActivityResult; SETTINGS_CHANGE_UNAVAILABLE cannot
                            // be fixed from a dialog, so an alert asks for GPS; other codes are
                            // ignored.
                            int statusCode = ((ApiException) e).getStatusCode();
                            switch (statusCode) {
                                // Resolution required
                                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                    try {
                                        ((ResolvableApiException) e).startResolutionForResult(QiblaActivity.this, REQUEST_LOCATION_SETTINGS);
                                    } catch (IntentSender.SendIntentException sie) {
                                        sie.printStackTrace();
                                    }
                                    break;
                                // Settings change unavailable
                                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                    QiblaActivity.this.showAlert(
                                            getString(R.string.enable_gps),
                                            ContextCompat.getDrawable(QiblaActivity.this, R.drawable.alert_error)
                                    );
                                    break;
                            }
                        }
                    });

        } catch (Exception e) {
            // Failures while building the request are only logged, and no alert is shown.
            e.printStackTrace();
        }

    }

    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        // The wait alert stays until the first fix calls hideAlert.
        QiblaActivity.this.showAlert(
                getString(R.string.please_wait_gps),
                ContextCompat.getDrawable(QiblaActivity.this, R.drawable.alert_wait)
        );
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                Location lastLocation = locationResult.getLastLocation();

                LatLng myLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());

                // Registers the sensor here in case the map became ready after the last onResume;
                // the flag keeps this from registering twice.
                QiblaActivity.this.registerSensorListener();

                // Fixed coordinates of the Kaaba, the end point of both the distance and the line.
                LatLng kaabaLatLng = new LatLng(21.4224698, 39.8262066);

                // View distance
                Location kaabaLocation = new Location(getString(R.string.kaaba));
                kaabaLocation.setLatitude(kaabaLatLng.latitude);
                kaabaLocation.setLongitude(kaabaLatLng.longitude);

                Location myLocation = new Location(getString(R.string.my_location));
                myLocation.setLatitude(myLatLng.latitude);
                myLocation.setLongitude(myLatLng.longitude);

                // distanceTo gives metres as a float; for example 4321678.9 m divided by 1000 is
                // 4321.68, which rounds to 4322, so the title reads "Qibla (4322 km)".
                String title = String.format(
                        "%s (%s km)",
                        getString(R.string.qibla),
                        distanceFormat.format(Math.round(myLocation.distanceTo(kaabaLocation) / 1000))
                );

                titleView.setText(title);

                // Clear map markers and polylines before
                map.clear();
                hideAlert();

                // Create markers and polyline options
                MarkerOptions kaabaMarkerOption = new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.kaaba))
                        .title(getString(R.string.kaaba))
                        .position(kaabaLatLng);

                MarkerOptions myMarkerOption = new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.compass))
                        .title(getString(R.string.my_location))
                        .position(myLatLng);

                // A geodesic line follows the great circle, the shortest path over the earth's
                // surface, from the user to the Kaaba.
                PolylineOptions polylineOptions = new PolylineOptions()
                        .geodesic(true)
                        .add(myLatLng)
                        .add(kaabaLatLng)
                        .color(ContextCompat.getColor(QiblaActivity.this, R.color.qibla_polyline_color));

                // Add map markers and polyline on the map
                map.addMarker(kaabaMarkerOption);
                map.addMarker(myMarkerOption);
                map.addPolyline(polylineOptions);

                // Map center
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(myLatLng, 13));

                // End update loop
                locationClient.removeLocationUpdates(this);
            }

            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                // Availability changes are passed to the parent and not otherwise handled.
                super.onLocationAvailability(locationAvailability);
            }
        };

        // Called from the settings success listener on the main thread, so results arrive on the
        // main looper, where views and the map can be changed.
        locationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.myLooper()
        );
    }

    /**
     * GOOGLE MAPS
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Storing the map allows sensor registration, but that happens only on the next onResume
        // or when the first fix arrives.
        this.map = googleMap;

        this.map.getUiSettings().c(true);
        this.map.getUiSettings().b(true);
        this.map.getUiSettings().a(true);

        // Shows the platform's own location dot; permission was checked in onCreate and onResume,
        // and the lint warning is suppressed. The settings check that follows starts the location
        // flow.
        this.map.setMyLocationEnabled(true);

        /**
         * Start location checking process
         */
        checkLocationSettings();
    }

    /**
     * SENSOR
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Convert the rotation-vector to a 4x4 matrix.
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
        // getOrientation writes the azimuth in radians into index 0; for example 0.7854 rad
        // becomes 45° below.
        SensorManager.getOrientation(rotationMatrix, orientationAngles);

        // Updates whose rounded bearings match are skipped, so 44.8° against a current 45.3° both
        // round to 45 and the camera does not move.
        float currentBearing = map != null ? map.getCameraPosition().bearing : 0;
        float newBearing = (float) Math.toDegrees(orientationAngles[0]);

        // Prevent redundant map bearing updates
        if (Math.round(currentBearing) == Math.round(newBearing)) return;

        // Rotate map with bearing value
        CameraPosition oldCam = map.getCameraPosition();
        // Keeps the target, zoom and tilt and changes only the bearing, so the map turns to match
        // the device heading and the drawn qibla line points the real way.
        CameraPosition newCam = new CameraPosition(
                oldCam.target,
                oldCam.zoom,
                oldCam.tilt,
                newBearing
        );

        // Moves without animation, so each sensor event takes effect at once.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(newCam));
    }

    /**
     * Accuracy changes are ignored; readings are used whatever their accuracy.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
