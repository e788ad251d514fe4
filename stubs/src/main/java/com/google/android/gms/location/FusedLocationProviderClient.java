// Stand-in for Google Play services' FusedLocationProviderClient: hands on to the platform LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    // High accuracy listens to GPS and network, other priorities to the network; each fix reaches the callback.
    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = location -> callback.onLocationResult(new LocationResult(location));
        listeners.put(callback, listener);
        if (request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0, listener, looper);
        }
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, request.interval, 0, listener, looper);
    }

    /**
     * Both methods here return nothing, where the real client returns a Task to wait on; a
     * callback that was never registered is ignored.
     */
    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) locationManager.removeUpdates(listener);
    }
}
