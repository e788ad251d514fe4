// Stand-in for Google Mobile Ads' InterstitialAd: never fills (no network), so it is never loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    /**
     * Ignored here; the real one throws on loadAd without a unit id.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    // Without a network every request ends in "no fill" (error code 3), told on the main thread.
    public void loadAd(AdRequest adRequest) {
        mainHandler.post(() -> {
            if (adListener != null) adListener.onAdFailedToLoad(3);
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
