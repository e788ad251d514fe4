// Stand-in for Google Play services' PlacePicker: the picker Intent, and the picked place read from the result
// extras "latitude", "longitude" (double), "name" and "status" (String).
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlacePicker {
    // The picked place of a result Intent.
    public static Place getPlace(Context context, Intent data) {
        LatLng latLng = new LatLng(data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0));
        return new Place(data.getStringExtra("name"), latLng);
    }

    // The error status of a result Intent.
    public static String getStatus(Context context, Intent data) {
        return data.getStringExtra("status");
    }

    // Builder of the picker Intent.
    public static class IntentBuilder {
        private final int mode;

        public IntentBuilder(int mode) {
            this.mode = mode;
        }

        // The Intent that starts the picker.
        public Intent build(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            // Never throws, unlike the library, which fails when Play services are missing.
            return new Intent("com.google.android.gms.location.places.ui.PICK_PLACE").putExtra("mode", mode);
        }
    }
}
