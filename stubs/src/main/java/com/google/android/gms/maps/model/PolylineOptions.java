// Stand-in for Google Play services' PolylineOptions: a line's points, colour and geodesic flag.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions {
    public final List<LatLng> points = new ArrayList<>();
    /**
     * Defaults to 0, not the library's opaque black.
     */
    public int color;
    public boolean geodesic;

    // Draws the line as a geodesic (great circle).
    public PolylineOptions geodesic(boolean geodesic) {
        this.geodesic = geodesic;
        return this;
    }

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }
}
