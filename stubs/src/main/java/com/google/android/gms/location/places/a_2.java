// Stand-in for Google Play services' picked Place, under the obfuscated name the app calls: name a(), position b().
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public class a_2 {
    private final CharSequence name;
    private final LatLng latLng;

    public a_2(CharSequence name, LatLng latLng) {
        this.name = name;
        this.latLng = latLng;
    }

    // The place's name.
    public CharSequence a() {
        return name;
    }

    // The place's position.
    public LatLng b() {
        return latLng;
    }
}
