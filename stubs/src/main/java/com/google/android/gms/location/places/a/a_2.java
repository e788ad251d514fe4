// Stand-in for Google Play services' PlacePicker, under the obfuscated names the app calls: the picker Intent, and the
// picked place read from the result extras "latitude", "longitude" (double), "name" and "status" (String).
package com.google.android.gms.location.places.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.maps.model.LatLng;

public class a_2 {
    // The picked place of a result Intent.
    public static com.google.android.gms.location.places.a_2 a(Context context, Intent data) {
        LatLng latLng = new LatLng(data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0));
        return new com.google.android.gms.location.places.a_2(data.getStringExtra("name"), latLng);
    }

    // The error status of a result Intent.
    public static String b(Context context, Intent data) {
        return data.getStringExtra("status");
    }

    // Builder of the picker Intent.
    public static class a_3 {
        private final int mode;

        public a_3(int mode) {
            this.mode = mode;
        }

        // The Intent that starts the picker.
        public Intent a(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent("com.google.android.gms.location.places.ui.PICK_PLACE").putExtra("mode", mode);
        }
    }
}
