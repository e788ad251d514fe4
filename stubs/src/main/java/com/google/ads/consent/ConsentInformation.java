// Stand-in for the consent SDK's ConsentInformation: status and EEA answer kept in SharedPreferences; no network.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;

public class ConsentInformation {
    private static final String KEY_IN_EEA_OR_UNKNOWN = "in_eea_or_unknown";
    private static final String KEY_CONSENT_STATUS = "consent_status";

    private final SharedPreferences preferences;

    private ConsentInformation(Context context) {
        preferences = context.getSharedPreferences("consent_information", Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    /**
     * Answers at once with the stored status and never fails; the real call asks a server first.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        listener.onConsentInfoUpdated(getConsentStatus());
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return preferences.getBoolean(KEY_IN_EEA_OR_UNKNOWN, false);
    }

    // For tests: no server tells where the request comes from, so a test says it (default: outside the EEA).
    public void setRequestLocationInEeaOrUnknown(boolean inEeaOrUnknown) {
        preferences.edit().putBoolean(KEY_IN_EEA_OR_UNKNOWN, inEeaOrUnknown).apply();
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(preferences.getString(KEY_CONSENT_STATUS, ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus status) {
        preferences.edit().putString(KEY_CONSENT_STATUS, status.name()).apply();
    }
}
