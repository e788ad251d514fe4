/*
 * Wraps one private SharedPreferences file so that each app setting has a typed getter and setter
 * under a fixed string key; a getter returns its default whenever the key was never written. Int,
 * boolean and string values go through small helpers, while floats and longs call the editor
 * directly, and every setter applies its own edit. The settings cover location and calculation
 * method, per-prayer adjustments, alarm modes and athan sounds, alarm switches, display and
 * vibration options, and ad flags. Every instance reads the same file whatever Context built it,
 * so the alarm code and the tests that write this file directly see the same values.
 */
package com.dalletro.prayer_times.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalletro.prayer_times.support.AppConfig;

/**
 * The app's stored settings, one SharedPreferences key per setting.
 */
public class AppPreferences {

    /**
     * AlarmsTest writes this file by name through its setting helper, so renaming it would
     * silently detach those test writes from what this class reads.
     */
    private static final String PREFERENCES_NAME = "app_preferences";

    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app's uid.
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    private void putInt(String key, int value) {
        // apply() updates the in-memory map at once and writes to disk in the background, so a
        // getter called right after a setter already sees the new value.
        preferences.edit().putInt(key, value).apply();
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    private void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    private String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    private void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    // Location and calculation method
    public float getLatitude() {
        // An unset coordinate reads as 0, which looks the same as a stored 0. Values are floats,
        // so a double such as 28.6139 is kept only to float precision.
        return preferences.getFloat("latitude", 0);
    }

    public void setLatitude(float latitude) {
        preferences.edit().putFloat("latitude", latitude).apply();
    }

    public float getLongitude() {
        return preferences.getFloat("longitude", 0);
    }

    public void setLongitude(float longitude) {
        preferences.edit().putFloat("longitude", longitude).apply();
    }

    public String getLocationName() {
        // Returns an empty string, not null, until a name is stored.
        return getString("location_name", "");
    }

    public void setLocationName(String locationName) {
        putString("location_name", locationName);
    }

    public String getCountryName() {
        return getString("country_name", "");
    }

    public void setCountryName(String countryName) {
        putString("country_name", countryName);
    }

    public int getCalculationMethod() {
        // Method 3 applies until another is chosen. AlarmsTest's calculator also uses 3, so its
        // expected times match an unset preference.
        return getInt("calculation_method", 3);
    }

    public void setCalculationMethod(int calculationMethod) {
        putInt("calculation_method", calculationMethod);
    }

    // Per-prayer minute corrections and the Hijri day correction
    public int getFajrAdjustment() {
        // The value is in minutes and may be any int, negative included; no range check is made
        // here.
        return getInt("fajr_adjustment", 0);
    }

    public void setFajrAdjustment(int minutes) {
        putInt("fajr_adjustment", minutes);
    }

    public int getChorouqAdjustment() {
        return getInt("chorouq_adjustment", 0);
    }

    public void setChorouqAdjustment(int minutes) {
        putInt("chorouq_adjustment", minutes);
    }

    public int getDohrAdjustment() {
        return getInt("dohr_adjustment", 0);
    }

    public void setDohrAdjustment(int minutes) {
        putInt("dohr_adjustment", minutes);
    }

    public int getAsrAdjustment() {
        return getInt("asr_adjustment", 0);
    }

    public void setAsrAdjustment(int minutes) {
        putInt("asr_adjustment", minutes);
    }

    public int getMaghribAdjustment() {
        return getInt("maghrib_adjustment", 0);
    }

    public void setMaghribAdjustment(int minutes) {
        putInt("maghrib_adjustment", minutes);
    }

    public int getIshaAdjustment() {
        return getInt("isha_adjustment", 0);
    }

    public void setIshaAdjustment(int minutes) {
        putInt("isha_adjustment", minutes);
    }

    public int getHijriAdjustment() {
        // This value counts days rather than minutes, and it also defaults to 0.
        return getInt("hijri_adjustment", 0);
    }

    public void setHijriAdjustment(int days) {
        putInt("hijri_adjustment", days);
    }

    // Per-prayer alarm modes (0, 1, 2)
    public int getFajrAlarmMode() {
        // Every prayer defaults to mode 1. In AlarmsTest, setting Asr to 2 makes the alarm screen
        // vibrate for 3000 ms without creating a media player.
        return getInt("fajr_alarm_mode", 1);
    }

    public void setFajrAlarmMode(int mode) {
        putInt("fajr_alarm_mode", mode);
    }

    public int getChorouqAlarmMode() {
        return getInt("chorouq_alarm_mode", 1);
    }

    public void setChorouqAlarmMode(int mode) {
        putInt("chorouq_alarm_mode", mode);
    }

    public int getDohrAlarmMode() {
        return getInt("dohr_alarm_mode", 1);
    }

    public void setDohrAlarmMode(int mode) {
        putInt("dohr_alarm_mode", mode);
    }

    public int getAsrAlarmMode() {
        return getInt("asr_alarm_mode", 1);
    }

    public void setAsrAlarmMode(int mode) {
        putInt("asr_alarm_mode", mode);
    }

    public int getMaghribAlarmMode() {
        return getInt("maghrib_alarm_mode", 1);
    }

    public void setMaghribAlarmMode(int mode) {
        putInt("maghrib_alarm_mode", mode);
    }

    public int getIshaAlarmMode() {
        return getInt("isha_alarm_mode", 1);
    }

    public void setIshaAlarmMode(int mode) {
        putInt("isha_alarm_mode", mode);
    }

    // Athan sounds (raw resource names)
    public String getFajrAthan() {
        // Only Fajr defaults to its own sound; the other five prayers fall back to
        // AppConfig.DEFAULT_ATHAN.
        return getString("fajr_athan", AppConfig.ATHAN_FAJR_MCHARI);
    }

    public void setFajrAthan(String athan) {
        putString("fajr_athan", athan);
    }

    public String getChorouqAthan() {
        return getString("chorouq_athan", AppConfig.DEFAULT_ATHAN);
    }

    public void setChorouqAthan(String athan) {
        putString("chorouq_athan", athan);
    }

    public String getDohrAthan() {
        return getString("dohr_athan", AppConfig.DEFAULT_ATHAN);
    }

    public void setDohrAthan(String athan) {
        putString("dohr_athan", athan);
    }

    public String getAsrAthan() {
        return getString("asr_athan", AppConfig.DEFAULT_ATHAN);
    }

    public void setAsrAthan(String athan) {
        putString("asr_athan", athan);
    }

    public String getMaghribAthan() {
        return getString("maghrib_athan", AppConfig.DEFAULT_ATHAN);
    }

    public void setMaghribAthan(String athan) {
        putString("maghrib_athan", athan);
    }

    public String getIshaAthan() {
        return getString("isha_athan", AppConfig.DEFAULT_ATHAN);
    }

    public void setIshaAthan(String athan) {
        putString("isha_athan", athan);
    }

    // Alarms
    public boolean isAthanEnabled() {
        // Off by default. AlarmsTest turns it on in setUp, and with it off a boot or clock change
        // schedules nothing.
        return getBoolean("athan_enabled", false);
    }

    public void setAthanEnabled(boolean enabled) {
        putBoolean("athan_enabled", enabled);
    }

    public boolean isAthanBeforeEnabled() {
        return getBoolean("athan_before_enabled", false);
    }

    public void setAthanBeforeEnabled(boolean enabled) {
        putBoolean("athan_before_enabled", enabled);
    }

    public boolean isJomoaAthanBeforeEnabled() {
        return getBoolean("jomoa_athan_before_enabled", false);
    }

    public void setJomoaAthanBeforeEnabled(boolean enabled) {
        putBoolean("jomoa_athan_before_enabled", enabled);
    }

    public boolean useAlarmReceiver() {
        // With false (the default) the alarms go through the android-job request; with true they
        // go through an AlarmManager alarm aimed at AlarmReceiver, and the tests find no job at
        // all.
        return getBoolean("use_alarm_receiver", false);
    }

    public void setUseAlarmReceiver(boolean enabled) {
        putBoolean("use_alarm_receiver", enabled);
    }

    public boolean isFullScreenAlarm() {
        // With true (the default) a firing alarm starts the alarm screen; with false the tests see
        // a notification and no activity instead.
        return getBoolean("full_screen_alarm", true);
    }

    public void setFullScreenAlarm(boolean enabled) {
        putBoolean("full_screen_alarm", enabled);
    }

    public boolean isIgnoreRingerMode() {
        return getBoolean("ignore_ringer_mode", false);
    }

    public void setIgnoreRingerMode(boolean enabled) {
        putBoolean("ignore_ringer_mode", enabled);
    }

    public void setNextAlarmTime(long time) {
        // There is no long helper, so this call uses the editor directly; no getter for this key
        // exists in this class.
        preferences.edit().putLong("next_alarm_time", time).apply();
    }

    public long getLastAlarmUpdate() {
        // Reads 0L until something writes the key; this class has no setter for it.
        return preferences.getLong("last_alarm_update", 0L);
    }

    // Display
    public boolean is24HourFormat() {
        return getBoolean("24_hour_format", true);
    }

    public void set24HourFormat(boolean enabled) {
        putBoolean("24_hour_format", enabled);
    }

    public boolean isArabicNumerals() {
        return getBoolean("arabic_numerals", false);
    }

    public void setArabicNumerals(boolean enabled) {
        putBoolean("arabic_numerals", enabled);
    }

    public boolean isHomeFabEnabled() {
        // Getter only; no setter for this key exists here.
        return getBoolean("home_fab_enabled", false);
    }

    public void setFirstLaunch(boolean firstLaunch) {
        // Setter only; no getter for this key exists here.
        putBoolean("first_launch", firstLaunch);
    }

    // Counters' vibration
    public boolean isVibrationEnabled() {
        return getBoolean("vibration_enabled", true);
    }

    public void setVibrationEnabled(boolean enabled) {
        putBoolean("vibration_enabled", enabled);
    }

    public boolean isMisbahaVibrationEnabled() {
        return getBoolean("misbaha_vibration_enabled", true);
    }

    public void setMisbahaVibrationEnabled(boolean enabled) {
        putBoolean("misbaha_vibration_enabled", enabled);
    }

    // Ad networks: the banner network that filled last, the interstitial network that showed last
    public boolean isAdMobLoaded() {
        // Defaults to false until setAdMobLoaded(true) is called.
        return getBoolean("admob_loaded", false);
    }

    public void setAdMobLoaded(boolean loaded) {
        putBoolean("admob_loaded", loaded);
    }

    public boolean useFacebookInterstitial() {
        // Reads the same "admob_interstitial_shown" key that setAdMobInterstitialShown writes, so
        // it returns true once that setter was given true.
        return getBoolean("admob_interstitial_shown", false);
    }

    public void setAdMobInterstitialShown(boolean shown) {
        putBoolean("admob_interstitial_shown", shown);
    }
}
