/*
 * Shows mosques near the device. After checking for a location permission and Google Play
 * services, it waits for the map and checks that the device settings allow a high-accuracy
 * location request. It then takes one location fix and sends a Places nearby search ranked by
 * distance, putting the results both on the map as markers and in a list. The shared places list
 * is cleared at the start of each search and filled by the response callback, and the adapter
 * reads it by position. The refresh button and a granted settings dialog both restart the chain at
 * checkLocationSettings.
 */
package com.dalletro.prayer_times;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dalletro.prayer_times.adapters.MyGridLayoutManager;
import com.dalletro.prayer_times.application.MainApplication;
import com.dalletro.prayer_times.models.Place;
import com.dalletro.prayer_times.support.AppConfig;
import com.dalletro.prayer_times.utils.AppPreferences;
import com.dalletro.prayer_times.utils.LocaleHelper;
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
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyActivity extends AppCompatActivity implements View.OnClickListener, OnMapReadyCallback {

    private AppPreferences settings;
    private GoogleMap map;
    private NumberFormat numberFormat;
    /**
     * Shared by the adapter and the search callback: it is cleared before each search and appended
     * to in the order the response lists places.
     */
    private List<Place> places = new ArrayList<>();
    private PlaceAdapter adapter;
    private RelativeLayout alertContainer;
    private TextView alertText;
    private ImageView alertImage;
    private ImageButton refreshButton;
    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;
    /**
     * Kept so that the next search can cancel this one before it starts.
     */
    private JsonObjectRequest placesRequest;
    /**
     * Built by checkLocationSettings and then used by startLocationUpdates, so the settings check
     * must run before updates are requested.
     */
    private LocationRequest locationRequest;

    static {
        // Lets AppCompat load vector drawables from resources. It runs once when the class loads,
        // before any layout of this activity is inflated.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Reads the activity's places list directly, so every change to that list must be followed by
     * notifyDataSetChanged, as loadNearbyPlaces does.
     */
    public class PlaceAdapter extends RecyclerView.Adapter {

        public class PlaceViewHolder extends RecyclerView.ViewHolder {

            private TextView nameText;
            private TextView vicinityText;
            private ImageButton locationButton;
            private Place place;

            public PlaceViewHolder(@NonNull View itemView) {
                super(itemView);
                this.nameText = itemView.findViewById(R.id.tvName);
                this.vicinityText = itemView.findViewById(R.id.tvVicinity);
                this.locationButton = itemView.findViewById(R.id.ivLocation);
                this.locationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time rather than kept from bind, because
                        // rows are recycled. NO_POSITION means the row has no place in the current
                        // data, and the click is then ignored.
                        int position = PlaceViewHolder.this.getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            PlaceViewHolder.this.place = places.get(position);
                            String uriString = "https://www.google.com/maps/search/?api=1&query=qwerty&query_place_id=" + PlaceViewHolder.this.place.getPlaceId();
                            Intent mapsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
                            // Starting an ACTION_VIEW intent that no app can handle would throw,
                            // so the intent is first checked against the package manager and a
                            // toast is shown instead.
                            if (getPackageManager().queryIntentActivities(mapsIntent, 0).size() > 0) {
                                startActivity(mapsIntent);
                            } else {
                                Toast.makeText(NearbyActivity.this, getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }

            /**
             * Hides each view whose field is empty, and treats a distance of exactly 0 as no
             * distance. The distance is rounded to whole meters and printed with the chosen
             * digits, so 1234.6 becomes "1235 m" because grouping is off.
             */
            private void bind(int listIndex) {
                this.place = places.get(listIndex);
                if(this.place.getName() != null && !this.place.getName().equals("")) {
                    this.nameText.setText(this.place.getName());
                    this.nameText.setVisibility(View.VISIBLE);
                } else {
                    this.nameText.setVisibility(View.GONE);
                }
                if (this.place.getDistance() != 0) {
                    this.vicinityText.setText(String.format("%s m", numberFormat.format(Math.round(this.place.getDistance()))));
                    this.vicinityText.setVisibility(View.VISIBLE);
                } else {
                    this.vicinityText.setVisibility(View.GONE);
                }
                if (this.place.getPlaceId() != null && !this.place.getPlaceId().equalsIgnoreCase("")) {
                    this.locationButton.setVisibility(View.VISIBLE);
                } else {
                    this.locationButton.setVisibility(View.GONE);
                }
            }
        }

        PlaceAdapter() {
        }

        @NonNull
        @Override
        public PlaceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            boolean shouldAttachToParentImmediately = false;
            View view = inflater.inflate(R.layout.row_nearby, parent, shouldAttachToParentImmediately);
            return new PlaceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            PlaceViewHolder placeViewHolder = (PlaceViewHolder) holder;
            if (places.size() > 0) placeViewHolder.bind(position);
        }

        @Override
        public int getItemCount() {
            return places.size();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Passes the base context through LocaleHelper.applyLocale before any resource is read, so
        // the strings this activity loads come from the returned context.
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby);

        // The activity needs a location permission; without one it leaves for the main screen and
        // asks for no map.
        if (!hasLocationPermission()) {
            openMainActivity();
            return;
        }

        this.settings = new AppPreferences(this);
        // Distances use the Arabic locale's digits when the preference asks for them and English
        // digits otherwise. Grouping is turned off so that 1234 never prints as 1,234.
        this.numberFormat = this.settings.isArabicNumerals() ? NumberFormat.getInstance(new Locale("ar")) : NumberFormat.getInstance(Locale.ENGLISH);
        this.numberFormat.setGroupingUsed(false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        // requireNonNull fails at once if the toolbar did not become the action bar, and the next
        // line relies on that check.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        this.refreshButton = findViewById(R.id.ibRefresh);
        this.alertContainer = findViewById(R.id.containerAlert);
        this.alertText = findViewById(R.id.tvAlert);
        this.alertImage = findViewById(R.id.ivAlert);
        RecyclerView placeRecycler = findViewById(R.id.rvPlaces);
        placeRecycler.setHasFixedSize(true);
        placeRecycler.setItemAnimator(null);
        this.adapter = new PlaceAdapter();
        placeRecycler.setAdapter(this.adapter);
        // places is still empty when the activity is created, so the layout manager receives 0 as
        // its size argument.
        GridLayoutManager layoutManager = new MyGridLayoutManager(this, 1, this.places.size());
        placeRecycler.setLayoutManager(layoutManager);

        this.refreshButton.setOnClickListener(this);

        // The map and the fused location client both need Play services, so the map is requested
        // only on SUCCESS. Otherwise the alert uses the update message when an update is enough
        // and the other message in all remaining cases, and nothing further starts.
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (result == ConnectionResult.SUCCESS) {
            final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            // onMapReady continues the flow once the map is available.
            mapFragment.getMapAsync(this);
        } else {
            this.showAlert(getString(result == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ? R.string.error_google_service_update  : R.string.error_google_service_require), ContextCompat.getDrawable(this, R.drawable.alert_error));
        }
    }

    /**
     * Runs once the map is ready. The MissingPermission lint is suppressed because onCreate leaves
     * the screen before requesting the map when neither location permission is granted.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap map) {
        // Stored before the location flow starts, because the location and search callbacks draw
        // on the map only when this field is non-null.
        this.map = map;
        this.map.getUiSettings().b(true);
        this.map.getUiSettings().a(true);
        this.map.setMyLocationEnabled(true);

        checkLocationSettings();
    }

    /**
     * Either fine or coarse location is enough. This is checked in onCreate and again on every
     * resume.
     */
    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Resets the alert to empty text and the default image before hiding it. In this activity it
     * is called only after a search returned OK.
     */
    private void hideAlert() {
        this.alertText.setText("");
        this.alertImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.alert_default));
        this.alertContainer.setVisibility(View.GONE);
    }

    /**
     * One container shows the waiting, empty and error states, and each call replaces both the
     * message and the image.
     */
    private void showAlert(String message, Drawable image) {
        this.alertText.setText(message);
        this.alertContainer.setVisibility(View.VISIBLE);
        this.alertImage.setImageDrawable(image);
    }

    /**
     * Each call removes a callback still waiting for its fix and builds a new client and callback;
     * the callback removes itself after the first fix, so a refresh starts one fresh request
     * instead of stacking updates.
     */
    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        if (locationClient != null && locationCallback != null)
            locationClient.removeLocationUpdates(locationCallback);
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        this.showAlert(getString(R.string.please_wait_gps), ContextCompat.getDrawable(NearbyActivity.this, R.drawable.alert_wait));

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                super.onLocationAvailability(locationAvailability);
            }

            @Override
            public void onLocationResult(LocationResult locationResult) {
                // getLastLocation is the newest fix in the delivered batch.
                Location location = locationResult.getLastLocation();
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                if (map != null) {
                    // Clearing the map removes the markers of the previous search, so only the
                    // current position and the new results remain.
                    map.clear();
                    map.addMarker(new MarkerOptions().position(latLng).title(getString(R.string.my_location)));
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
                }
                // A single fix is enough to search around
                locationClient.removeLocationUpdates(this);
                loadNearbyPlaces(location.getLatitude(), location.getLongitude());
            }
        };
        // Callbacks are delivered on this thread's looper. The method is reached from a
        // settings-success listener on the main thread, so the callback can touch views and the
        // map directly.
        locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
    }

    /**
     * Empties the list and redraws it first, so old rows never show beside new ones. It then
     * builds the nearby-search URL from the fix and queues the request, and the response adds
     * markers and rows in the order it lists them.
     */
    private void loadNearbyPlaces(double latitude, double longitude) {
        this.places.clear();
        this.adapter.notifyDataSetChanged();
        this.showAlert(getString(R.string.please_wait), ContextCompat.getDrawable(this, R.drawable.alert_wait));
        // mapLocation is the fix itself, while placeLocation is a single object moved to each
        // result in turn to measure its distance.
        final Location mapLocation = new Location(getString(R.string.my_location));
        mapLocation.setLatitude(latitude);
        mapLocation.setLongitude(longitude);
        final Location placeLocation = new Location("Location To");

        StringBuilder url = new StringBuilder(AppConfig.NEARBY_SEARCH_URL);
        // Coordinates are appended right after AppConfig.NEARBY_SEARCH_URL with no separator of
        // their own. For example, latitude 21.4 and longitude 39.8 give location=21.4,39.8.
        url.append("location=").append(latitude).append(",").append(longitude);
        // rankby=distance makes the service order results nearest first, which is the order the
        // list shows.
        url.append("&rankby=distance");
        url.append("&type=mosque");
        String language = "";
        if (!language.equals("")) url.append("&language=").append(language);
        url.append("&key=").append("YOUR_API_KEY");

        // A search still running for an earlier fix would add its places to this one's.
        if (placesRequest != null) placesRequest.cancel();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url.toString(), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The status string picks the outcome. OK fills the list and hides the alert,
                    // ZERO_RESULTS and OVER_QUERY_LIMIT each get their own message, and any other
                    // status shows the invalid-request message.
                    if (response.getString("status").equalsIgnoreCase("OK")) {
                        JSONArray results = response.getJSONArray("results");
                        for (int index = 0; index < results.length(); index++) {
                            JSONObject result = (JSONObject) results.get(index);
                            Place place = new Place();
                            // getString throws JSONException when a key is missing. That ends the
                            // loop, but the places and markers added before it stay, and the catch
                            // shows the load error.
                            place.setPlaceId(result.getString("place_id"));
                            place.setName(result.getString("name"));
                            place.setVicinity(result.getString("vicinity"));
                            place.setIcon(result.getString("icon"));

                            JSONObject geometry = result.getJSONObject("geometry");
                            if (geometry != null) {
                                JSONObject location = geometry.getJSONObject("location");
                                if (location != null) {
                                    place.setLatitude(Double.parseDouble(location.getString("lat")));
                                    place.setLongitude(Double.parseDouble(location.getString("lng")));
                                }
                            }

                            placeLocation.setLatitude(place.getLatitude());
                            placeLocation.setLongitude(place.getLongitude());
                            // distanceTo returns meters, and bind rounds this value for display.
                            place.setDistance(mapLocation.distanceTo(placeLocation));

                            // A marker is added only when the map exists, but the list receives
                            // the place either way.
                            if (map != null) {
                                MarkerOptions marker = new MarkerOptions();
                                marker.position(new LatLng(place.getLatitude(), place.getLongitude()));
                                marker.title(place.getName());
                                marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.mosque));
                                map.addMarker(marker);
                            }

                            places.add(place);
                        }

                        hideAlert();
                    } else if (response.getString("status").equalsIgnoreCase("ZERO_RESULTS")) {
                        showAlert(getString(R.string.error_no_result), ContextCompat.getDrawable(NearbyActivity.this, R.drawable.alert_default));
                    } else if (response.getString("status").equalsIgnoreCase("OVER_QUERY_LIMIT")) {
                        showAlert(getString(R.string.error_over_query_limit), ContextCompat.getDrawable(NearbyActivity.this, R.drawable.alert_error));
                    } else {
                        showAlert(getString(R.string.error_invalid_request), ContextCompat.getDrawable(NearbyActivity.this, R.drawable.alert_error));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlert(getString(R.string.error_load_db), ContextCompat.getDrawable(NearbyActivity.this, R.drawable.alert_default));
                } finally {
                    // Runs on every outcome, including parse errors, so the rows added so far, or
                    // the cleared list, are drawn.
                    if(adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error leaves the list as it was cleared when the search started.
                showAlert(getString(R.string.error_load_db), ContextCompat.getDrawable(NearbyActivity.this, R.drawable.alert_default));
            }
        });
        // Stored before queueing so that the next call to this method can cancel the request.
        placesRequest = request;
        MainApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Builds a high-accuracy request with a 10 s interval and a 2 s fastest interval, then asks
     * the settings client whether the device settings satisfy it. On success it shows the refresh
     * button and starts one location request. RESOLUTION_REQUIRED opens the system dialog,
     * SETTINGS_CHANGE_UNAVAILABLE shows the enable-location alert, and any other failure code
     * changes nothing on screen.
     */
    public void checkLocationSettings() {
        try {
            this.locationRequest = new LocationRequest();
            this.locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            this.locationRequest.setInterval(10000L);
            this.locationRequest.setFastestInterval(2000L);

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            builder.addLocationRequest(this.locationRequest);

            LocationServices.getSettingsClient(this).checkLocationSettings(builder.build()).addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                @Override
                public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                    refreshButton.setVisibility(View.VISIBLE);
                    startLocationUpdates();
                }
            }).addOnFailureListener(this, new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    switch (((ApiException) e).getStatusCode()) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                // Asks the user to turn on location; the answer arrives in onActivityResult
                                ((ResolvableApiException) e).startResolutionForResult(NearbyActivity.this, 33);
                            } catch (IntentSender.SendIntentException sendEx) {
                                sendEx.printStackTrace();
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            showAlert(getString(R.string.enable_gps), ContextCompat.getDrawable(NearbyActivity.this, R.drawable.alert_error));
                            break;
                    }

                }
            });
        } catch (Exception e) {
            // An exception while building or sending the check is printed and swallowed, and the
            // alert stays as it was.
            e.printStackTrace();
        }
    }

    /**
     * finish removes this screen, so going back from the main screen does not return here.
     */
    private void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 33 matches the request code passed to startResolutionForResult. A yes reruns the whole
        // settings check, and a refusal leaves, since no fix can come without the settings change.
        if (requestCode == 33) {
            if (resultCode == RESULT_OK) {
                refreshButton.setVisibility(View.VISIBLE);
                checkLocationSettings();
            } else {
                openMainActivity();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back always goes to the main screen and finishes this one, instead of returning to
        // whatever screen started it.
        this.openMainActivity();
    }

    @Override
    public void onClick(View v) {
        // Refresh repeats the full settings check rather than only the location request, so a
        // location setting switched off in the meantime is caught again.
        if(v == refreshButton) this.checkLocationSettings();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes a callback still waiting for its first fix, so the fused client does not call
        // into a destroyed activity.
        if (locationClient != null && locationCallback != null)
            locationClient.removeLocationUpdates(locationCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Catches a permission that was revoked in the system settings while this screen was in
        // the background.
        if (!hasLocationPermission()) openMainActivity();
    }
}
