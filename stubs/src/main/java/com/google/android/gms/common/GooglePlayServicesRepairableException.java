// Stand-in for Google Play services' GooglePlayServicesRepairableException: carries the connection status code.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
    private final int connectionStatusCode;

    public GooglePlayServicesRepairableException(int connectionStatusCode) {
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
