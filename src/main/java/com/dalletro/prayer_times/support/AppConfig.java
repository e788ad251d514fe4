/*
 * Holds app-wide settings as public static fields: offset values named per country and prayer,
 * cache and database settings, athan sound names, remote JSON endpoints, and paired markup and
 * HTML tag tables. Most fields are not final, so any code can reassign them at run time.
 */
package com.dalletro.prayer_times.support;

public class AppConfig {
    public static int MOROCCO_DOHR_OFFSET = 5;
    public static int MOROCCO_ASR_OFFSET = 0;
    public static int MOROCCO_MAGHRIB_OFFSET = 0;
    public static int MOROCCO_ISHA_OFFSET = 0;
    public static int TUNISIA_FAJR_OFFSET = 5;
    public static int TUNISIA_CHOROUQ_OFFSET = 0;
    public static int TUNISIA_DOHR_OFFSET = 7;
    public static int TUNISIA_ASR_OFFSET = 0;
    public static int MOROCCO_FAJR_OFFSET = 0;

    public static int SECONDARY_OFFSET = 0;
    public static int MOROCCO_CHOROUQ_OFFSET = -3;
    public static int TUNISIA_MAGHRIB_OFFSET = -2;
    public static int TUNISIA_ISHA_OFFSET = 7;

    public static int CACHE_DURATION_MS = 2000;
    /**
     * AppDatabaseHelper uses this both as the SQLite file name and as the asset name, so the
     * bundled asset must carry the same name.
     */
    public static String DATABASE_NAME = "prayer_times.db";
    /**
     * Passed to SQLiteOpenHelper; raising it runs AppDatabaseHelper's onUpgrade, which changes
     * nothing.
     */
    public static int DATABASE_VERSION = 1;
    public static int ADKAR_GRID_COLUMNS = 3;

    public static int NEW_HELP_ITEMS_LIMIT = 9;

    public static String ATHAN_SAAD_ALGHAMDI = "athan_saad_alghamdi";
    public static String ATHAN_FAJR_MCHARI = "athan_fajr_mchari_laafassi";
    public static String DEFAULT_ATHAN = "athan_now";

    public static int MAX_ADJUSTMENT_MINUTES = 30;

    public static int EARLY_OFFSET = -10;
    public static int EARLY_OFFSET_LONG = -60;



    /**
     * final stops the reference from being replaced, but its elements can still be assigned.
     */
    public static final Integer[] INTERSTITIAL_PRAYER_INDICES = new Integer[]{6};

    public static String LIVE_JSON_URL = "http://prayer-app.example/json/live.json";
    public static String IMAGES_JSON_URL = "http://prayer-app.example/json/images.json";
    public static String QURAN_JSON_URL = "http://prayer-app.example/json/quran.json";
    public static String HELP_AR_JSON_URL = "http://prayer-app.example/json/help_ar.json";
    public static String HELP_EN_JSON_URL = "http://prayer-app.example/json/help_en.json";
    public static String PRIVACY_POLICY_AR_URL = "http://prayer-app.example/json/privacy_policy_ar.json";
    public static String PRIVACY_POLICY_EN_URL = "http://prayer-app.example/json/privacy_policy_en.json";
    public static String INFO_JSON_URL = "http://prayer-app.example/json/json/info.json";

    public static String NEARBY_SEARCH_URL = "https://maps.googleapis.com/maps/api/place/nearbysearch/json?";

    public static String APP_STORE_URL = "https://play.google.com/store/apps/details?id=com.dalletro.prayer_times";

    /**
     * Both arrays hold eight entries in the same open/close order. So index 0, [r], sits opposite
     * the first FONT opening tag, and [x] and [/x] sit opposite two empty strings.
     */
    public static final String[] MARKUP_TAGS = new String[]{"[r]", "[/r]", "[g]", "[/g]", "[x]", "[/x]", "[n]", "[/n]"};
    public static final String[] HTML_TAGS = new String[]{"<FONT COLOR='#FD0404'>", "</FONT>", "<strong><font color='#01573c'>", "</font></strong>", "", "", "<FONT color='#836969'>", "</FONT><br/>"};

    public static String[] DEFAULT_TEXT = new String[]{""};
}
