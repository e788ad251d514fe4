// Stand-in for Google Play services' GoogleApiAvailability: the stand-ins are always there, so it answers SUCCESS.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage(getErrorString(errorCode)).create();
    }

    /**
     * Gives the code's digits, whereas the real one gives the status constant's name.
     */
    public String getErrorString(int errorCode) {
        return String.valueOf(errorCode);
    }
}
