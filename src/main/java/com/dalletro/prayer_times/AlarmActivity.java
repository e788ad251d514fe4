/*
 * Shows a full-screen prayer alarm: onCreate reads the prayer index and Jumu'ah flag from the
 * launching intent and sets the alarm text. It then plays that prayer's athan, vibrates, or does
 * nothing, according to the prayer's stored alarm mode and the ringer mode. The athan runs in a
 * MediaPlayer held in a field until stopAlarm releases it. The stop button, a phone shake picked
 * up by ShakeDetector, the exit and back paths, and onDestroy all reach stopAlarm. The screen also
 * loads a banner and, for configured prayers, an interstitial from AdMob or Facebook, recording in
 * AppPreferences which network loaded or showed an ad.
 */
package com.dalletro.prayer_times;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletro.prayer_times.support.AppConfig;
import com.dalletro.prayer_times.utils.AppPreferences;
import com.dalletro.prayer_times.utils.LocaleHelper;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.squareup.seismic.ShakeDetector;

import java.util.Arrays;

/**
 * Listens to its own two buttons and to shakes; the fields below hold the player, detector and ad
 * objects that the stop, pause and destroy paths reach later.
 */
public class AlarmActivity extends AppCompatActivity implements View.OnClickListener, ShakeDetector.Listener {
    /**
     * Null except while an athan is loaded; stopAlarm releases it and sets it back to null, so a
     * second stop skips it.
     */
    private MediaPlayer mediaPlayer;
    private AppPreferences preferences;
    /**
     * 1 to 6 as mapped in getPrayerName; 0 when the intent carries no index, which skips the text
     * and sound.
     */
    private int prayerIndex;
    private Button exitButton, stopButton;
    private ShakeDetector shakeDetector;
    private com.google.android.gms.ads.AdView adMobBanner;
    private AdView facebookBanner;
    private com.google.android.gms.ads.InterstitialAd adMobInterstitial;
    private InterstitialAd facebookInterstitial;

    static {
        // Lets AppCompat load vector drawables from resources on older platform versions; the
        // static block runs once when the class loads.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Maps index 1 to 6 to the localized prayer name, giving the Jumu'ah name for index 3 when
     * isJomaa is set; any other index gives an empty name, which onCreate treats as no prayer.
     */
    private String getPrayerName(int index, boolean isJomaa) {
        switch (index){
            case 1:
                return getString(R.string.fajr);
            case 2:
                return getString(R.string.chorouq);
            case 3:
                return getString(isJomaa ? R.string.jomoa : R.string.dohr);
            case 4:
                return getString(R.string.asr);
            case 5:
                return getString(R.string.maghrib);
            case 6:
                return getString(R.string.isha);
            default:
                return "";
        }
    }

    /**
     * Picks the raw resource named by the athan stored for the current prayer, or the AppConfig
     * default athan for an unknown index, looks it up by name at run time and plays it once
     * prepared.
     */
    private void playAlarmSound() {
        mediaPlayer = new MediaPlayer();

        try {
            AssetFileDescriptor afd;
            // Each case builds a name of the form "raw/" plus the stored athan; getIdentifier
            // returns 0 when no such resource exists, and openRawResourceFd then throws into the
            // generic catch below.
            switch (prayerIndex) {
                case 1:
                    afd = getResources().openRawResourceFd(getResources().getIdentifier("raw/" + preferences.getFajrAthan(), null, getPackageName()));
                    break;
                case 2:
                    afd = getResources().openRawResourceFd(getResources().getIdentifier("raw/" + preferences.getChorouqAthan(), null, getPackageName()));
                    break;
                case 3:
                    afd = getResources().openRawResourceFd(getResources().getIdentifier("raw/" + preferences.getDohrAthan(), null, getPackageName()));
                    break;
                case 4:
                    afd = getResources().openRawResourceFd(getResources().getIdentifier("raw/" + preferences.getAsrAthan(), null, getPackageName()));
                    break;
                case 5:
                    afd = getResources().openRawResourceFd(getResources().getIdentifier("raw/" + preferences.getMaghribAthan(), null, getPackageName()));
                    break;
                case 6:
                    afd = getResources().openRawResourceFd(getResources().getIdentifier("raw/" + preferences.getIshaAthan(), null, getPackageName()));
                    break;
                default:
                    afd = getResources().openRawResourceFd(getResources().getIdentifier("raw/" + AppConfig.ATHAN_SAAD_ALGHAMDI, null, getPackageName()));
                    break;
            }
            // The descriptor points into the packaged resource, so its offset and length are
            // passed; it is closed after the synchronous prepare and before start.
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mediaPlayer.prepare();
            afd.close();
            mediaPlayer.start();
        } catch (IllegalStateException e) {
            // A player state error is only logged; any other failure, such as a missing resource,
            // is shown to the user as a toast with its message.
            e.printStackTrace();
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Nulling the field after release makes later calls, such as onDestroy after the stop button,
     * skip the player.
     */
    private void stopAlarm() {
        if (mediaPlayer != null) {
            // stop is called only while playing; release alone ends a prepared but idle player.
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Stopping the detector unregisters its sensor listener, so further shakes no longer call
        // hearShake.
        if (shakeDetector != null) shakeDetector.stop();
    }

    /**
     * Adds an AdMob banner to the adView container and makes the container visible only once an ad
     * has loaded.
     */
    private void loadAdMobBanner() {
        final RelativeLayout adContainer = findViewById(R.id.adView);
        adMobBanner = new com.google.android.gms.ads.AdView(this);
        adMobBanner.setAdUnitId("");
        adMobBanner.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
        adContainer.addView(adMobBanner);
        AdRequest.Builder request;
        // For a request from the EEA or an unknown location where the user chose non-personalized
        // ads, an extras bundle is attached for the AdMob adapter; otherwise a plain request is
        // built.
        if (ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown() && ConsentInformation.getInstance(this).getConsentStatus() == ConsentStatus.NON_PERSONALIZED) {
            Bundle extras = new Bundle();
            extras.putString("", "1");
            request = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras);
        } else {
            request = new AdRequest.Builder();
        }
        AdRequest adRequest = request.build();
        adMobBanner.loadAd(adRequest);
        adMobBanner.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adContainer.setVisibility(View.VISIBLE);
                // Records AdMob as the network that filled the banner; onCreate reads this flag on
                // the next alarm screen.
                preferences.setAdMobLoaded(true);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
        });
    }

    /**
     * Facebook counterpart of loadAdMobBanner: only a successful load shows the container and
     * changes the flag, while errors, clicks and impressions are ignored.
     */
    private void loadFacebookBanner() {
        final RelativeLayout adContainer = findViewById(R.id.adView);
        facebookBanner = new AdView(this, "", AdSize.BANNER_HEIGHT_50);
        adContainer.addView(facebookBanner);
        facebookBanner.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {
                adContainer.setVisibility(View.VISIBLE);
                // Clearing the flag makes the next alarm screen pick AdMob again when both IDs are
                // set.
                preferences.setAdMobLoaded(false);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        facebookBanner.loadAd();
    }

    /**
     * Prepares an AdMob interstitial with the same consent handling as the banner;
     * showInterstitialAd only shows it if it has loaded by then.
     */
    private void loadAdMobInterstitial(){
        adMobInterstitial = new com.google.android.gms.ads.InterstitialAd(this);
        adMobInterstitial.setAdUnitId("");
        AdRequest.Builder request;
        if (ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown() &&
                ConsentInformation.getInstance(this).getConsentStatus() == ConsentStatus.NON_PERSONALIZED) {
            Bundle extras = new Bundle();
            extras.putString("", "1");
            request = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras);
        } else {
            request = new AdRequest.Builder();
        }
        AdRequest adRequest = request.build();
        adMobInterstitial.loadAd(adRequest);
        adMobInterstitial.setAdListener(new com.google.android.gms.ads.AdListener(){
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Reusing the request loads a fresh ad after each close, so the field again holds
                // an ad for a later show.
                adMobInterstitial.loadAd(adRequest);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                // Stamps the shared MainActivity time of the last ad and records that AdMob showed
                // it.
                MainActivity.lastAdShownMillis = System.currentTimeMillis();
                preferences.setAdMobInterstitialShown(true);
            }
        });
    }

    /**
     * Only the display callback does work here, stamping the time and recording that Facebook
     * rather than AdMob showed the ad; nothing reloads after dismissal.
     */
    private void loadFacebookInterstitial(){
        facebookInterstitial = new InterstitialAd(this, "");
        facebookInterstitial.setAdListener(new InterstitialAdListener(){

            @Override
            public void onInterstitialDisplayed(Ad ad) {
                preferences.setAdMobInterstitialShown(false);
                MainActivity.lastAdShownMillis = System.currentTimeMillis();
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        facebookInterstitial.loadAd();
    }

    /**
     * Shows an interstitial only for prayers listed in AppConfig.INTERSTITIAL_PRAYER_INDICES and
     * only if the chosen network's ad has finished loading; otherwise nothing happens.
     */
    private void showInterstitialAd() {
        if (Arrays.asList(AppConfig.INTERSTITIAL_PRAYER_INDICES).contains(prayerIndex)) {
            // first literal: Facebook ad ID, second: AdMob ad ID
            if (!"".equals("") && !"".equals("")) {
                if (preferences.useFacebookInterstitial()){
                    // The null checks cover the case where onCreate loaded the other network's ad,
                    // leaving this field null.
                    if (facebookInterstitial != null && facebookInterstitial.isAdLoaded()){
                        facebookInterstitial.show();
                    }
                } else {
                    if (adMobInterstitial != null && adMobInterstitial.isLoaded()){
                        adMobInterstitial.show();
                    }
                }
            } else if (!"".equals("") && "".equals("")) {
                if (facebookInterstitial != null && facebookInterstitial.isAdLoaded()){
                    facebookInterstitial.show();
                }
            } else if ("".equals("") && !"".equals("")) {
                if (adMobInterstitial != null && adMobInterstitial.isLoaded()){
                    adMobInterstitial.show();
                }
            }
        }
    }

    @Override
    public void hearShake() {
        stopAlarm();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Resource lookups in this activity, such as getString in getPrayerName, go through the
        // context returned by LocaleHelper.applyLocale.
        super.attachBaseContext(LocaleHelper.applyLocale(base));
    }

    @Override
    public void onBackPressed() {
        stopAlarm();
        startActivity(new Intent(AlarmActivity.this, MainActivity.class));
        finish();
        showInterstitialAd();
    }

    @Override
    public void onClick(View v) {
        // The exit button takes the full back path; the stop button only silences the alarm and
        // keeps the screen.
        if (v == exitButton)
            onBackPressed();
        else if (v == stopButton)
            stopAlarm();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, and the fullscreen flag hides
        // the status bar over the alarm.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        setContentView(R.layout.activity_alarm);
        preferences = new AppPreferences(this);
        // Missing extras give index 0 and no Jumu'ah, so no alarm text is set and no sound or
        // vibration starts.
        prayerIndex = getIntent().getIntExtra("TAG_EXTRA_PRAYER_INDEX", 0);
        boolean isJomaa = getIntent().getBooleanExtra("TAG_EXTRA_PRAYER_ISJOMOAA", false);
        String prayerName = getPrayerName(prayerIndex, isJomaa);
        boolean hasSound = false, hasVibration = false;

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Shake detection starts before any sound, so a shake can stop the athan from its first
        // moment.
        shakeDetector = new ShakeDetector(this);
        shakeDetector.start(sensorManager);

        TextView tvPrayer = findViewById(R.id.tvPrayer);
        exitButton = findViewById(R.id.btnExit);
        stopButton = findViewById(R.id.btnStop);
        findViewById(R.id.ivHelp).setVisibility(View.VISIBLE);

        String alarmText = null;
        if (prayerName != null && !prayerName.equals("") && prayerIndex != 0) {
            // Jumu'ah with its early alert uses its own message and the long offset; other prayers
            // use the early message with EARLY_OFFSET when early alerts are on, else the plain
            // message. Math.abs shows the minute count without a sign, whichever sign the offset
            // holds.
            if (prayerIndex == 3 && isJomaa && preferences.isJomoaAthanBeforeEnabled())
                alarmText = String.format(getString(R.string.notification_alarm_jomoa_befor_x_minute), String.valueOf(Math.abs(AppConfig.EARLY_OFFSET_LONG)));
            else
                alarmText = preferences.isAthanBeforeEnabled() ? String.format(getString(R.string.notification_alarm_befor_x_minute), prayerName, String.valueOf(Math.abs(AppConfig.EARLY_OFFSET))) : String.format(getString(R.string.notification_alarm), prayerName);

            tvPrayer.setText(alarmText);

            // Mode 1 means sound and mode 2 means vibration for the matching prayer; only the pair
            // for prayerIndex can match, and any other mode leaves both flags false. For example,
            // index 4 with asr mode 2 sets hasVibration.
            if (prayerIndex == 1 && preferences.getFajrAlarmMode() == 1)
                hasSound = true;
            else if (prayerIndex == 1 && preferences.getFajrAlarmMode() == 2)
                hasVibration = true;
            if (prayerIndex == 2 && preferences.getChorouqAlarmMode() == 1)
                hasSound = true;
            else if (prayerIndex == 2 && preferences.getChorouqAlarmMode() == 2)
                hasVibration = true;
            if (prayerIndex == 3 && preferences.getDohrAlarmMode() == 1)
                hasSound = true;
            else if (prayerIndex == 3 && preferences.getDohrAlarmMode() == 2)
                hasVibration = true;
            if (prayerIndex == 4 && preferences.getAsrAlarmMode() == 1)
                hasSound = true;
            else if (prayerIndex == 4 && preferences.getAsrAlarmMode() == 2)
                hasVibration = true;
            if (prayerIndex == 5 && preferences.getMaghribAlarmMode() == 1)
                hasSound = true;
            else if (prayerIndex == 5 && preferences.getMaghribAlarmMode() == 2)
                hasVibration = true;
            if (prayerIndex == 6 && preferences.getIshaAlarmMode() == 1)
                hasSound = true;
            else if (prayerIndex == 6 && preferences.getIshaAlarmMode() == 2)
                hasVibration = true;

            Vibrator vibrator;
            // Sound respects the ringer unless ignoring it is enabled: a normal ringer plays the
            // athan, a vibrate ringer gives a 3000 ms vibration instead, and a silent ringer or a
            // missing AudioManager does nothing.
            if (hasSound) {
                if (preferences.isIgnoreRingerMode())
                    playAlarmSound();
                else if (am != null) {
                    if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
                        playAlarmSound();
                    else if (am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                        if (vibrator != null)
                            vibrator.vibrate(3000);
                    }
                }
            } else if (hasVibration) {
                // Vibration mode buzzes once for 3000 ms whatever the ringer mode.
                vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (vibrator != null)
                    vibrator.vibrate(3000);
            }
        }

        // Interstitial loading uses the same prayer list as showInterstitialAd, so an ad is only
        // prepared where it may later be shown.
        if (Arrays.asList(AppConfig.INTERSTITIAL_PRAYER_INDICES).contains(prayerIndex)) {
            // first literal: Facebook ad ID, second: AdMob ad ID
            if (!"".equals("") && !"".equals("")) {
                if (!preferences.useFacebookInterstitial()){
                    loadAdMobInterstitial();
                } else {
                    loadFacebookInterstitial();
                }
            } else if (!"".equals("") && "".equals("")) {
                loadFacebookInterstitial();
            } else if ("".equals("") && !"".equals("")) {
                loadAdMobInterstitial();
            }
        }
        // With both IDs set, the banner network alternates through the stored flag: an AdMob load
        // sets it, so the next screen loads Facebook, whose load clears it and sends the following
        // screen back to AdMob.
        if (!"".equals("") && !"".equals("")){
            if (!preferences.isAdMobLoaded()){
                loadAdMobBanner();
            } else {
                loadFacebookBanner();
            }
        } else if (!"".equals("") && "".equals("")){
            loadFacebookBanner();
        } else if ("".equals("") && !"".equals("")){
            loadAdMobBanner();
        }

        exitButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        // The athan and the shake listener end with the screen however it closes.
        stopAlarm();
        // Banners are destroyed after the alarm stops and before super.onDestroy.
        if (adMobBanner != null) adMobBanner.destroy();
        if (facebookBanner != null) facebookBanner.destroy();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // When a new intent reaches this running screen, it finishes, its onDestroy then stops its
        // athan, and a fresh instance runs onCreate with the new extras.
        super.onNewIntent(intent);
        finish();
        startActivity(intent);
    }

    @Override
    public void onPause() {
        // Only the AdMob banner takes pause and resume calls; the Facebook banner is only
        // destroyed.
        if (adMobBanner != null) adMobBanner.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adMobBanner != null) adMobBanner.resume();
    }
}
