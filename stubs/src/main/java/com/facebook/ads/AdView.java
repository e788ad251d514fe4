// Stand-in for Facebook Audience Network's AdView: a banner view that never fills (no network).
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener adListener;

    public AdView(Context context, String placementId, AdSize adSize) {
        // Placement id and size are dropped here, unlike the real view.
        super(context);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    // Without a network every request fails, told on the main thread.
    public void loadAd() {
        mainHandler.post(() -> {
            if (adListener != null) adListener.onError(this, new AdError());
        });
    }

    public void destroy() {
        mainHandler.removeCallbacksAndMessages(null);
    }
}
