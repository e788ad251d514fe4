/*
 * Runs a click-counter screen. Each tap, or repeat from the touch listener, advances a cycle
 * toward the selected target of 33, 99 or 999, and a completed round is credited on the click
 * after a full cycle; undo, long-press and reset move counts back. Every count change ends in
 * refreshDisplay, which rebuilds the stats, current and remaining texts, the FAB icon and the wave
 * progress from the same fields. AppPreferences holds the vibration setting and which ad network
 * loaded last. onCreate sets up the number formats and views before resetCounts, then loads an
 * AdMob or Facebook banner tied to the activity's lifecycle.
 */
package com.dalletro.prayer_times;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletro.prayer_times.listeners.RepeatTouchListener;
import com.dalletro.prayer_times.utils.AppPreferences;
import com.dalletro.prayer_times.utils.LocaleHelper;
import com.dalletro.prayer_times.views.waves.WaveView;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Objects;

public class MisbahaActivity extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Static, so shared by every instance in the process, though onCreate zeroes them through
     * resetCounts. cycleCount stays between 0 and currentTarget: moving to a larger target keeps
     * it, and wrapping back to 33 zeroes it.
     */
    private static int cycleCount, totalCount;
    private final int firstTarget = 33;
    private final int secondTarget = 99;
    private final int thirdTarget = 999;
    /**
     * Changed by the FAB, which steps 33, 99, 999 and back to 33.
     */
    private int currentTarget = firstTarget;
    private ImageButton vibrateButton, clickButton, resetButton;
    private Vibrator vibrator;
    private TextView statsText, currentText, restText;
    private FloatingActionButton fab;
    /**
     * Completed rounds per target, shown in the stats text.
     */
    private int count33, count99, count999;
    /**
     * shortNumberFormat pads to two digits and paddedNumberFormat to three, both without grouping.
     * For example, 7 becomes 07 and 007, and 1234 stays 1234.
     */
    private NumberFormat shortNumberFormat, paddedNumberFormat;
    private WaveView waveView;
    private AppPreferences preferences;
    private com.google.android.gms.ads.AdView adMobView;
    private AdView facebookAdView;

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Adds an AdMob banner to the adView container and requests an ad; the container becomes
     * visible only once onAdLoaded fires.
     */
    private void loadAdMob(){

        final RelativeLayout adContainer = findViewById(R.id.adView);

        // Create the adView.
        adMobView = new com.google.android.gms.ads.AdView(this);
        String adMobID = "";
        adMobView.setAdUnitId(adMobID);
        adMobView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
        // Add the adView to it's layout
        adContainer.addView(adMobView);

        // Initiate a generic request to load it with an ad
        AdRequest adRequest ;
        // Users in the EEA, or of unknown location, who chose non-personalized ads get the npa=1
        // network extra, which asks AdMob for non-personalized ads.
        if (ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown() && ConsentInformation.getInstance(this).getConsentStatus() == ConsentStatus.NON_PERSONALIZED) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        } else {
            adRequest = new AdRequest.Builder()
                    .build();
        }
        adMobView.loadAd(adRequest);

        // set ad listener
        adMobView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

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
                // Records that AdMob served the last banner; onCreate reads this on the next
                // launch to pick Facebook instead.
                preferences.setAdMobLoaded(true);
            }
        });
    }

    /**
     * Adds a 50dp-high Facebook banner to the same container and loads it; errors, clicks and
     * impressions are ignored.
     */
    private void loadFacebookAd(){

        final RelativeLayout adContainer = findViewById(R.id.adView);

        // Instantiate an AdView view
        facebookAdView = new AdView(this, "YOUR_FACEBOOK_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);

        // Add the adView to it's layout
        adContainer.addView(facebookAdView);

        facebookAdView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {
                adContainer.setVisibility(View.VISIBLE);
                // Clears the flag so the next launch goes back to AdMob.
                preferences.setAdMobLoaded(false);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });

        facebookAdView.loadAd();
    }

    /**
     * Credits a round lazily: if the previous click already reached the target, the round is
     * counted against whichever target is current now and the cycle restarts. For example, with
     * target 33 and cycleCount 33, the next click adds one to count33 and leaves cycleCount at 1;
     * totalCount grows on every click.
     */
    private void registerClick() {
        if (currentTarget == cycleCount) {
            if (currentTarget == firstTarget) count33++;
            else if (currentTarget == secondTarget) count99++;
            else count999++;
            cycleCount = 0;
        }
        cycleCount++;
        totalCount++;
        refreshDisplay();
        // Gives a long 500 ms buzz on the click that reaches the target and a short 50 ms buzz
        // otherwise; it is skipped when vibration is off or no vibrator service was returned.
        if (preferences.isVibrationEnabled() && vibrator != null) {
            // register vibrate
            if (cycleCount == currentTarget)
                vibrator.vibrate(500);
            else
                vibrator.vibrate(50);
        }
    }

    /**
     * Steps the cycle and the total back by one. At zero nothing changes and a toast is shown, so
     * undo never reaches into an earlier round or goes negative.
     */
    private void undoClick() {
        // undo button
        if (cycleCount < 1) {
            Toast.makeText(this, getString(R.string.misbaha_error_neg_1), Toast.LENGTH_SHORT).show();
        } else {
            cycleCount--;
            totalCount--;
            refreshDisplay();
        }

        // register vibrate
        if (preferences.isVibrationEnabled() && vibrator != null) {
            // Undo vibrates for 200 ms even when nothing was undone.
            vibrator.vibrate(200);
        }
    }

    /**
     * Rebuilds every visible piece of counter state from the fields; callers change the fields
     * first and then call this.
     */
    private void refreshDisplay() {
        // current string
        String current = paddedNumberFormat.format(cycleCount);

        // stats string
        String stats;
        // Four lines: the total number of clicks, then for each of 33, 99 and 999 the number of
        // completed rounds.
        stats = String.format("%s : %s %s\n%s (%s) : %s %s\n%s (%s) : %s %s\n%s (%s) : %s %s",
                getString(R.string.misbaha_total_click), shortNumberFormat.format(totalCount), getString(R.string.click),
                getString(R.string.misbaha_total), shortNumberFormat.format(firstTarget), shortNumberFormat.format(count33), getString(R.string.time),
                getString(R.string.misbaha_total), shortNumberFormat.format(secondTarget), shortNumberFormat.format(count99), getString(R.string.time),
                getString(R.string.misbaha_total), shortNumberFormat.format(thirdTarget), shortNumberFormat.format(count999), getString(R.string.time)
        );

        // rest string
        String rest;
        // The FAB icon follows the target, and the remaining text gets the clicks left, the target
        // and the number of the round in progress. For example, target 99, cycleCount 40 and
        // count99 2 give 59, 99 and 3.
        if (currentTarget == firstTarget) {
            fab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.misbaha33));
            rest = String.format(getString(R.string.misbaha_rest_message),
                    shortNumberFormat.format(currentTarget - cycleCount),
                    shortNumberFormat.format(currentTarget),
                    shortNumberFormat.format(count33 + 1));
        } else if (currentTarget == secondTarget) {
            fab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.misbaha99));
            rest = String.format(getString(R.string.misbaha_rest_message),
                    shortNumberFormat.format(currentTarget - cycleCount),
                    shortNumberFormat.format(currentTarget),
                    shortNumberFormat.format(count99 + 1));
        } else {
            fab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.misbaha999));
            rest = String.format(getString(R.string.misbaha_rest_message),
                    shortNumberFormat.format(currentTarget - cycleCount),
                    shortNumberFormat.format(currentTarget),
                    shortNumberFormat.format(count999 + 1));
        }

        // change text
        statsText.setText(stats);
        currentText.setText(current);
        restText.setText(rest);
        // Integer percentage, truncated: 16 of 33 gives 1600/33 = 48. currentTarget is never zero,
        // since it only takes 33, 99 or 999.
        waveView.setProgress((cycleCount * 100) / currentTarget);
    }

    /**
     * Zeroes all counters and returns to the 33 target; used by onCreate and by the reset dialog.
     */
    private void resetCounts() {
        cycleCount = 0;
        totalCount = 0;
        currentTarget = firstTarget;
        count33 = 0;
        count99 = 0;
        count999 = 0;
        refreshDisplay();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void onClick(View v) {
        // Toggles the stored vibration setting, swaps the icon to match and confirms with a long
        // toast.
        if (v == vibrateButton) {

            int msgId;
            if (preferences.isVibrationEnabled()) {
                preferences.setVibrationEnabled(false);
                vibrateButton.setImageResource(R.drawable.ic_vibration_white_24dp);
                msgId = R.string.message_remove_vibrate_in_misbaha;
            } else {
                preferences.setVibrationEnabled(true);
                vibrateButton.setImageResource(R.drawable.ic_vibration_black_24dp);
                msgId = R.string.message_use_vibrate_in_misbaha;
            }
            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();

        } else if (v == clickButton) {

            registerClick();

        } else if (v == resetButton) {

            // The reset button opens a title-less, non-cancelable confirmation dialog with a
            // transparent window background, so only its Exit or Confirm button closes it.
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_confirm);

            // dialog items
            final TextView textView = dialog.findViewById(R.id.tvConfirm);
            Button exit = dialog.findViewById(R.id.btnExit);
            Button confirm = dialog.findViewById(R.id.btnConfirm);
            ImageView imageView = dialog.findViewById(R.id.ivLogo);

            imageView.setImageResource(R.drawable.icon_misbaha);
            textView.setText(R.string.reset_tassabih);

            // events
            exit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.show();
                    // Counts are cleared only on Confirm; Exit just dismisses the dialog.
                    resetCounts();
                    Toast.makeText(MisbahaActivity.this, getString(R.string.reset_misbaha_with_succes), Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
            });

            dialog.show();
        } else if (v == fab) {

            // Only wrapping from 999 back to 33 zeroes cycleCount, because the kept cycle could be
            // larger than 33. Moving up to a larger target keeps the progress, so 20 clicks toward
            // 33 continue as 20 toward 99.
            if (currentTarget == firstTarget) {
                currentTarget = secondTarget;
            } else if (currentTarget == secondTarget) {
                currentTarget = thirdTarget;
            } else {
                currentTarget = firstTarget;
                cycleCount = 0;
            }
            refreshDisplay();

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_misbaha);

        // Created before anything reads the vibration or numeral settings.
        preferences = new AppPreferences(this);

        // Both formats use the Arabic locale when Arabic numerals are chosen, and English
        // otherwise.
        if (preferences.isArabicNumerals()) {
            shortNumberFormat = NumberFormat.getInstance(new Locale("ar"));
            paddedNumberFormat = NumberFormat.getInstance(new Locale("ar"));
        } else {
            shortNumberFormat = NumberFormat.getInstance(Locale.ENGLISH);
            paddedNumberFormat = NumberFormat.getInstance(Locale.ENGLISH);
        }
        shortNumberFormat.setMinimumIntegerDigits(2);
        paddedNumberFormat.setMinimumIntegerDigits(3);
        shortNumberFormat.setGroupingUsed(false);
        paddedNumberFormat.setGroupingUsed(false);

        // May be null, which is why registerClick and undoClick check it before vibrating.
        vibrator = ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE));
        waveView = findViewById(R.id.wave_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // requireNonNull fails fast if the toolbar did not become the action bar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        fab = findViewById(R.id.fab);
        restText = findViewById(R.id.tvRest);
        currentText = findViewById(R.id.tvCurrent);
        statsText = findViewById(R.id.tvStats);
        clickButton = findViewById(R.id.ibClick);
        vibrateButton = findViewById(R.id.ibVibrate);
        resetButton = findViewById(R.id.ibReset);

        vibrateButton.setImageResource(preferences.isVibrationEnabled() ? R.drawable.ic_vibration_black_24dp : R.drawable.ic_vibration_white_24dp);
        fab.setOnClickListener(this);
        vibrateButton.setOnClickListener(this);
        clickButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        // Long-pressing the current number clears only the cycle; see onLongClick.
        currentText.setOnLongClickListener(this);

        // Must come after all views and formats are assigned, since refreshDisplay uses them.
        resetCounts();

        // a custom touch listener for button
        clickButton.setOnTouchListener(new RepeatTouchListener(this) {
            // Single and repeated increments both go to registerClick, and decrements to
            // undoClick, so repeat callbacks count exactly like single presses.
            @Override
            public void onIncrement() {
                registerClick();
            }

            @Override
            public void onIncrementRepeat() {
                registerClick();
            }

            @Override
            public void onDecrement() {
                undoClick();
            }

            @Override
            public void onDecrementRepeat() {
                undoClick();
            }
        });

        // check for ads network
        if (!"YOUR_FACEBOOK_PLACEMENT_ID".equals("") && !"".equals("")) {
            // When the last successful banner came from AdMob, the Facebook banner is shown
            // instead. Because each network's onAdLoaded flips the stored flag, successive
            // launches alternate between the two networks in this branch.
            if (preferences.isAdMobLoaded()) {
                loadFacebookAd();
                return;
            }
        } else {
            if (!"YOUR_FACEBOOK_PLACEMENT_ID".equals("") && "".equals("")) {
                loadFacebookAd();
                return;
            }
            if (!"YOUR_FACEBOOK_PLACEMENT_ID".equals("") || "".equals("")) {
                return;
            }
        }
        // AdMob is loaded only when none of the branches above returned.
        loadAdMob();
    }

    @Override
    public void onDestroy() {
        // Both banners are destroyed when present; only the AdMob one also gets pause and resume
        // below.
        if (adMobView != null) adMobView.destroy();
        if (facebookAdView != null) facebookAdView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onLongClick(View v) {
        // Clears the current cycle without crediting a round, leaving the total and completed
        // counts unchanged.
        if (v == currentText) {
            cycleCount = 0;
            refreshDisplay();
            Toast.makeText(this, getString(R.string.misbaha_succes), Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return false;
        }
    }

    @Override
    public void onPause() {
        // Pauses the AdMob banner while the screen is not in front; onResume resumes it after
        // super.onResume.
        if (adMobView != null) {
            adMobView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adMobView != null) {
            adMobView.resume();
        }
    }
}
