/*
 * Application subclass that stores itself as a process-wide singleton and wraps its base context
 * with the locale helper. It owns one lazily created Volley request queue that callers reach
 * through addToRequestQueue. At startup it swaps in a bundled font, registers the prayer alarm job
 * creator with the job manager and asks for an ad consent status update.
 */
package com.dalletro.prayer_times.application;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.dalletro.prayer_times.scheduler.PrayerAlarmJobCreator;
import com.dalletro.prayer_times.utils.FontHelper;
import com.dalletro.prayer_times.utils.LocaleHelper;
import com.evernote.android.job.JobManager;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.MobileAds;

public class MainApplication extends MultiDexApplication {
    public static final String TAG = MainApplication.class.getSimpleName();

    private static MainApplication instance;
    private RequestQueue requestQueue;

    /**
     * Returns null until onCreate has run and assigned the instance.
     */
    public static synchronized MainApplication getInstance() {
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        // Tagging every request with TAG lets them be cancelled as one group through the queue's
        // cancelAll.
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.applyLocale(base));
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Built from the application context, so the queue is not tied to any activity; the
            // first caller creates it and later callers reuse it.
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return requestQueue;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        FontHelper.overrideFont(this, "SERIF", "fonts/Tajawal-Light.ttf");
        if (!"".equals("")) {
            MobileAds.initialize(this, "");
        }

        // Registered in onCreate so the creator is in place before the job manager needs to build
        // any job.
        JobManager.create(this).addJobCreator(new PrayerAlarmJobCreator());

        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        String[] publisherIds = {""};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
            }
        });
    }
}
