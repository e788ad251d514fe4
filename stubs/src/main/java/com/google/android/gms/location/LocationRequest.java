// Stand-in for Google Play services' LocationRequest: the wanted accuracy and update intervals.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    int priority;
    long interval;
    long fastestInterval;

    /**
     * Takes any value; the library throws on invalid ones.
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setFastestInterval(long fastestInterval) {
        this.fastestInterval = fastestInterval;
    }
}
