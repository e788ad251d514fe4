// Stand-in for the consent SDK's ConsentForm: loads at once; shows a plain dialog of the two ad choices, keeps the
// one picked in ConsentInformation and reports it on close.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;

import java.net.URL;

public class ConsentForm {
    private final Context context;
    private final ConsentFormListener listener;

    private ConsentForm(Context context, ConsentFormListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void load() {
        listener.onConsentFormLoaded();
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setPositiveButton("Personalised ads", (dialog, which) -> close(ConsentStatus.PERSONALIZED))
                .setNegativeButton("Non-personalised ads", (dialog, which) -> close(ConsentStatus.NON_PERSONALIZED))
                .show();
        listener.onConsentFormOpened();
    }

    private void close(ConsentStatus status) {
        ConsentInformation.getInstance(context).setConsentStatus(status);
        listener.onConsentFormClosed(status, false);
    }

    public static class Builder {
        private final Context context;
        private ConsentFormListener listener;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing in this stub, as withNonPersonalizedAdsOption also does: the dialog always
         * offers both choices and the privacy URL is ignored, whereas the real form shows only the
         * options requested.
         */
        public Builder withPersonalizedAdsOption() {
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(context, listener);
        }
    }
}
