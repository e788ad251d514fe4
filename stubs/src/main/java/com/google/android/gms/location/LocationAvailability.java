// Stand-in for Google Play services' LocationAvailability (only named by the app's callbacks).
package com.google.android.gms.location;

/**
 * Lacks the library's isLocationAvailable().
 */
public class LocationAvailability {
}
