package com.dalletro.prayer_times.utils;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Stores the app's language and applies it to a Context's configuration (locale and layout direction).
 */
public class LocaleHelper {

    /**
     * Kept in its own file, apart from app_preferences.
     */
    private static final String PREFERENCES_NAME = "locale_helper";
    private static final String KEY_LANGUAGE = "language";

    /** The stored language; until one is chosen, the device's language. */
    public static String getLanguage(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(KEY_LANGUAGE, Locale.getDefault().getLanguage());
    }

    public static void setLanguage(Context context, String language) {
        // apply() updates memory at once, so a Context built right after this call already uses
        // the new language.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(KEY_LANGUAGE, language).apply();
    }

    /** Returns a Context whose resources use the stored language. */
    public static Context applyLocale(Context context) {
        // Copies the configuration so that the given Context keeps its own. Only the returned
        // Context uses the stored language, and the stored value is a language code with no
        // country.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        // setLocale also sets the layout direction of the locale (right to left for Arabic).
        config.setLocale(new Locale(getLanguage(context)));
        return context.createConfigurationContext(config);
    }
}
