// Stand-in for Google Mobile Ads' AdView: a banner view that never fills (no network).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    /**
     * Ignored here; the real view throws on loadAd if the unit id or size is unset.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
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

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        mainHandler.removeCallbacksAndMessages(null);
    }
}
