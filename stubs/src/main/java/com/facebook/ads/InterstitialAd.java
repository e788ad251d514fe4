// Stand-in for Facebook Audience Network's InterstitialAd: never fills (no network), so it is never loaded.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener adListener;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener adListener) {
        this.adListener = adListener;
    }

    // Without a network every request fails, told on the main thread.
    public void loadAd() {
        mainHandler.post(() -> {
            if (adListener != null) adListener.onError(this, new AdError());
        });
    }

    public boolean isAdLoaded() {
        return false;
    }

    /**
     * Does nothing here; the real one shows a loaded ad full screen.
     */
    public void show() {
    }
}
