// Stand-in for Google Play services' LocationServices: makes the settings and fused location clients.
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {
    public static SettingsClient getSettingsClient(Activity activity) {
        return new SettingsClient(activity);
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
