/*
 * Exercises the location and settings screens with Robolectric. A Geocoder shadow answers every
 * reverse lookup with a locality and country held in static fields; setUp clears them and tests
 * set them before a fix or a pick. Location tests grant fine location, feed either a simulated fix
 * or a place picker result, then check the screen and what AppPreferences stores on save,
 * including the calculation method chosen by country. Settings tests tap radio buttons and check
 * the stored choices, the Hijri date text (rebuilt with UmmalquraCalendar), the consent dialog,
 * analytics events, and restarts that carry digits and language into other screens.
 */
package com.dalletro.prayer_times;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.dalletro.prayer_times.utils.AppPreferences;
import com.evernote.android.job.JobManager;
import com.github.msarhan.ummalqura.calendar.UmmalquraCalendar;
import com.google.ads.consent.ConsentInformation;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4 (location) and 5 (settings) through their real screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationSettingsTest.ShadowGeocoderByCountry.class)
public class LocationSettingsTest {

    /** The app makes a new Geocoder for each lookup: this one answers every lookup with the country set here. */
    @Implements(Geocoder.class)
    public static class ShadowGeocoderByCountry {
        /**
         * Static, since a new shadow exists for each Geocoder the app creates. A null field gives
         * an address without that part.
         */
        static String locality, country;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<Address> addresses = new ArrayList<>();
            Address address = new Address(Locale.ENGLISH);
            address.setLocality(locality);
            address.setCountryName(country);
            addresses.add(address);
            return addresses;
        }
    }

    private Application app;
    private AppPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = new AppPreferences(app);
        // The static fields outlive each test, so they are cleared here to keep one test's answer
        // out of the next.
        ShadowGeocoderByCountry.locality = null;
        ShadowGeocoderByCountry.country = null;
    }

    private PrayerLocationActivity startLocation() {
        // Granted before setup, because without it the screen finishes at once, as the last
        // location test shows.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return Robolectric.buildActivity(PrayerLocationActivity.class).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** A fix on the platform LocationManager the screen listens to (its own context's). */
    private static void fix(Activity activity, double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The shadow delivers the fix to listeners registered on that same manager.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** Opens the place picker and answers it with a place in the given country. */
    private void pick(Activity activity, double latitude, double longitude, String name, String country) {
        // Set before the result is delivered, so the lookup that follows the pick sees this
        // country.
        ShadowGeocoderByCountry.country = country;
        activity.findViewById(R.id.btnSearchManual).performClick();
        // The search button starts the picker for a result. The reply carries latitude, longitude
        // and name extras.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.location.places.ui.PICK_PLACE", picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra("latitude", latitude).putExtra("longitude", longitude).putExtra("name", name));
    }

    @Test
    public void locationJob_automaticFixAndManualPickAreSaved() throws Exception {
        prefs.setLatitude(36.8065f);
        prefs.setLongitude(10.1815f);
        prefs.setLocationName("Tunis");
        // Before any search, the screen shows the place name already in preferences.
        PrayerLocationActivity activity = startLocation(); // shows the saved place
        assertEquals("Tunis", text(activity, R.id.tvLocation));
        ShadowGeocoderByCountry.locality = "Casablanca";
        ShadowGeocoderByCountry.country = "Morocco";
        activity.findViewById(R.id.btnSearchAuto).performClick();
        // Waiting for the please-wait text ensures the screen is listening before the fix arrives.
        assertTrue(TestSupport.waitFor(() -> text(activity, R.id.tvAlert).equals(activity.getString(R.string.please_wait_gps))));
        fix(activity, 33.5731, -7.5898);
        assertTrue(TestSupport.waitFor(() -> text(activity, R.id.tvCountry).equals("Morocco")));
        assertEquals("33.5731", text(activity, R.id.tvLatitude));
        assertEquals("-7.5898", text(activity, R.id.tvLongitude));
        assertEquals("Casablanca", text(activity, R.id.tvLocation));
        // Morocco selects its own type label. Saving then stores method 8 together with place and
        // country.
        assertEquals(activity.getString(R.string.prayer_times_type_maroc), text(activity, R.id.tvType));
        activity.findViewById(R.id.fab).performClick();
        assertEquals(33.5731f, prefs.getLatitude(), 0);
        assertEquals(-7.5898f, prefs.getLongitude(), 0);
        assertEquals("Casablanca", prefs.getLocationName());
        assertEquals("Morocco", prefs.getCountryName());
        assertEquals(8, prefs.getCalculationMethod());

        pick(activity, 30.0444, 31.2357, "Cairo", "Egypt");
        assertEquals("Cairo", text(activity, R.id.tvLocation));
        assertEquals(activity.getString(R.string.prayer_times_type_egypt), text(activity, R.id.tvType));
        activity.findViewById(R.id.fab).performClick();
        assertEquals(30.0444f, prefs.getLatitude(), 0);
        assertEquals("Cairo", prefs.getLocationName());
        // Egypt maps to method 5.
        assertEquals(5, prefs.getCalculationMethod());
    }

    @Test
    public void withLocationOffTheScreenAsksToTurnItOn() throws Exception {
        PrayerLocationActivity activity = startLocation();
        ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        // With both providers off, the screen asks for location to be turned on instead of waiting
        // for a fix.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        activity.findViewById(R.id.btnSearchAuto).performClick();
        assertTrue(TestSupport.waitFor(() -> text(activity, R.id.tvAlert).equals(activity.getString(R.string.enable_gps))));
    }

    @Test
    public void countryGivesTheMethodOnlyWithUseType() {
        PrayerLocationActivity activity = startLocation();
        // Each pair is a country and the method number expected for it.
        String[][] countries = {{"United States", "2"}, {"Pakistan", "1"}, {"Iran", "6"}, {"Saudi Arabia", "4"},
                {"Egypt", "5"}, {"Morocco", "8"}, {"Tunisia", "9"}, {"France", "3"}};
        // Indexed by method number, so a label is found from the second element of each pair.
        // Entries 0 and 7 are never reached here.
        int[] labels = {0, R.string.prayer_times_type_karatchi, R.string.prayer_times_type_usa, R.string.prayer_times_type_wml,
                R.string.prayer_times_type_makkah, R.string.prayer_times_type_egypt, R.string.prayer_times_type_tahran, 0,
                R.string.prayer_times_type_maroc, R.string.prayer_times_type_tunisie};
        for (String[] country : countries) {
            pick(activity, 10, 10, "Somewhere", country[0]);
            // With use-type off, the label still follows each picked country.
            assertEquals(activity.getString(labels[Integer.parseInt(country[1])]), text(activity, R.id.tvType));
        }
        activity.findViewById(R.id.switchUseType).performClick(); // "use type" on
        activity.findViewById(R.id.fab).performClick();
        // With use-type on, saving stores the method of the last picked country, France, which is
        // 3.
        assertEquals(3, prefs.getCalculationMethod());
        pick(activity, 10, 10, "Somewhere", "Pakistan");
        activity.findViewById(R.id.fab).performClick();
        assertEquals(1, prefs.getCalculationMethod());
        pick(activity, 10, 10, "Somewhere", "Iran");
        // Turned off before saving: the country is stored but the method stays at Pakistan's 1.
        activity.findViewById(R.id.switchUseType).performClick(); // off: the stored method stays
        activity.findViewById(R.id.fab).performClick();
        assertEquals("Iran", prefs.getCountryName());
        assertEquals(1, prefs.getCalculationMethod());
    }

    @Test
    public void saveIsRefusedAtZeroCoordinate() {
        PrayerLocationActivity activity = startLocation();
        // A latitude of zero makes save refuse. The longitude therefore stays at its default of 0,
        // and the alert keeps asking for confirmation.
        pick(activity, 0, 10, "Gulf of Guinea", "France");
        activity.findViewById(R.id.fab).performClick();
        assertEquals(0f, prefs.getLongitude(), 0); // nothing stored
        assertEquals(activity.getString(R.string.click_submit_to_confirm), text(activity, R.id.tvAlert));
    }

    @Test
    public void unsavedExitAsksThenDiscardsOrSaves() {
        PrayerLocationActivity activity = startLocation();
        pick(activity, 21.4225, 39.8262, "Makkah", "Saudi Arabia");
        // Back with an unsaved pick opens the confirm dialog instead of leaving.
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.confirm_exit_with_save), text(dialog, R.id.tvConfirm));
        // Exit discards the pick, so latitude stays 0, and the screen returns to MainActivity.
        dialog.findViewById(R.id.btnExit).performClick(); // leave without saving
        assertTrue(activity.isFinishing());
        assertEquals(0f, prefs.getLatitude(), 0);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        PrayerLocationActivity again = startLocation();
        pick(again, 21.4225, 39.8262, "Makkah", "Saudi Arabia");
        again.onBackPressed();
        // Confirm stores the pick and then opens PrayerActivity instead of home.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick(); // save and leave
        assertTrue(again.isFinishing());
        assertEquals(21.4225f, prefs.getLatitude(), 0);
        assertEquals(PrayerActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savingWithAthanOffCancelsTheAlarms() {
        PrayerLocationActivity activity = startLocation();
        pick(activity, 21.4225, 39.8262, "Makkah", "Saudi Arabia");
        activity.findViewById(R.id.switchUseAthan).performClick(); // on
        // Saving with athan on schedules at least one job.
        activity.findViewById(R.id.fab).performClick();
        assertFalse(JobManager.instance().getAllJobRequests().isEmpty());
        pick(activity, 30.0444, 31.2357, "Cairo", "Egypt");
        activity.findViewById(R.id.switchUseAthan).performClick(); // off
        // Saving with athan off leaves no scheduled job.
        activity.findViewById(R.id.fab).performClick();
        assertTrue(JobManager.instance().getAllJobRequests().isEmpty());
    }

    @Test
    public void withoutPermissionTheScreenLeaves() {
        // Built without the location permission, the screen finishes and returns to MainActivity.
        PrayerLocationActivity activity = Robolectric.buildActivity(PrayerLocationActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static String hijri(int days, NumberFormat format, Locale month) {
        // Builds the expected Hijri text for today shifted by the given number of days: day, month
        // name and year. Numbers use the given format, the month the given locale.
        UmmalquraCalendar calendar = new UmmalquraCalendar();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return format.format(calendar.get(Calendar.DAY_OF_MONTH)) + " "
                + calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, month) + " " + format.format(calendar.get(Calendar.YEAR));
    }

    private static NumberFormat twoDigits(Locale locale) {
        NumberFormat format = NumberFormat.getInstance(locale);
        // Two minimum digits pad a day such as 5 to 05. With grouping off, the year prints without
        // separators.
        format.setMinimumIntegerDigits(2);
        format.setGroupingUsed(false);
        return format;
    }

    /** Picks a choice of the consent form on screen. */
    private static void choose(int button) {
        // Clicks a button of the latest alert dialog, then idles so the choice's handlers run
        // before checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsJob_eachChoiceIsStoredAndShown() {
        // Treats the device as inside the EEA or unknown, which makes the consent form open by
        // itself.
        ConsentInformation.getInstance(app).setRequestLocationInEeaOrUnknown(true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // First visit in the EEA with no choice yet: the form opens by itself.
        choose(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(text(settings, R.id.tvDataProtection).contains(settings.getString(R.string.gdpr_non_personalized)));
        // The last logged analytics event must be GDPR, carrying the chosen status.
        List<Pair<String, Bundle>> events = FirebaseAnalytics.getInstance(app).events;
        assertEquals("GDPR", events.get(events.size() - 1).first);
        assertEquals("NON_PERSONALIZED", events.get(events.size() - 1).second.getString("consent_status"));
        // Tapping the data-protection row reopens the form, so consent can be changed.
        settings.findViewById(R.id.containerDataProtection).performClick();
        choose(DialogInterface.BUTTON_POSITIVE);
        assertTrue(text(settings, R.id.tvDataProtection).contains(settings.getString(R.string.gdpr_personalized)));

        // The 12-hour button stores the format at once.
        settings.findViewById(R.id.rbClockFormat12).performClick();
        assertFalse(prefs.is24HourFormat());
        int[] hijriButtons = {R.id.rbAdjustHijriMin2, R.id.rbAdjustHijriMin1, R.id.rbAdjustHijri0, R.id.rbAdjustHijriPlu1, R.id.rbAdjustHijriPlu2};
        // Buttons run from -2 to +2, hence the index days + 2. Each tap shows the date shifted by
        // that many days.
        for (int days = -2; days <= 2; days++) {
            settings.findViewById(hijriButtons[days + 2]).performClick();
            assertEquals("(" + hijri(days, twoDigits(Locale.ENGLISH), Locale.ENGLISH) + ")", text(settings, R.id.tvDate));
        }
        // Choosing Arabic numerals also finishes the screen and starts it again.
        settings.findViewById(R.id.rbNumberFormatAr).performClick();
        assertTrue(prefs.isArabicNumerals());
        assertTrue(settings.isFinishing());
        Intent restart = shadowOf(settings).getNextStartedActivity();
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, restart).setup().get();
        // The restarted screen keeps the last adjustment, +2, and shows its numbers in Arabic
        // digits while the month name stays English.
        assertEquals("(" + hijri(2, twoDigits(new Locale("ar")), Locale.ENGLISH) + ")", text(again, R.id.tvDate));
    }

    @Test
    public void clockDigitsAndHijriReachThePrayerAndHomeScreens() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.rbClockFormat12).performClick();
        settings.findViewById(R.id.rbAdjustHijriPlu1).performClick();
        settings.findViewById(R.id.rbNumberFormatAr).performClick();
        // Coordinates are set directly, so the prayer screens can compute times without the
        // location screen.
        prefs.setLatitude(21.4225f);
        prefs.setLongitude(39.8262f);
        NumberFormat arabic = twoDigits(new Locale("ar"));

        PrayerActivity prayer = Robolectric.buildActivity(PrayerActivity.class).setup().get();
        assertTrue(TestSupport.waitFor(() -> text(prayer, R.id.tvTimeDohr).length() > 0));
        String dohr = text(prayer, R.id.tvTimeDohr);
        // The Dohr time shows two Arabic-Indic digits for the hour and for the minutes. The
        // 12-hour marker sits in its own view.
        assertTrue(dohr, dohr.matches("[\u0660-\u0669]{2}:[\u0660-\u0669]{2}"));
        assertTrue(text(prayer, R.id.tvPmAmDohr).matches("AM|PM"));
        // The +1 Hijri adjustment and Arabic digits appear in the prayer screen's date.
        assertTrue(text(prayer, R.id.tvDate).endsWith(hijri(1, arabic, Locale.ENGLISH)));

        // The home screen also needs the location permission before it shows the next prayer time.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(TestSupport.waitFor(() -> text(home, R.id.tvPrayerTime).length() > 0));
        assertTrue(text(home, R.id.tvPrayerTime).matches("[\u0660-\u0669]{2}:[\u0660-\u0669]{2}"));
        assertTrue(text(home, R.id.tvPrayerTimePmAm).matches("AM|PM"));
        assertEquals(hijri(1, arabic, Locale.ENGLISH), text(home, R.id.tvDate));
    }

    @Test
    public void languageChoiceReachesTheNextScreens() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Choosing Arabic restarts the screen. The new one loads Arabic resources and lays out
        // right to left.
        settings.findViewById(R.id.rbLanguageArabe).performClick();
        Intent restart = shadowOf(settings).getNextStartedActivity();
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, restart).setup().get();
        assertEquals("حماية البيانات", text(again, R.id.tvDataProtection));
        assertEquals(View.LAYOUT_DIRECTION_RTL, again.getWindow().getDecorView().getLayoutDirection());
        // The fab opens the home screen, which keeps the Arabic strings and right-to-left layout.
        again.findViewById(R.id.fab).performClick();
        Intent next = shadowOf(again).getNextStartedActivity();
        MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("اللغة", home.getString(R.string.settings_language));
        assertEquals(View.LAYOUT_DIRECTION_RTL, home.getWindow().getDecorView().getLayoutDirection());
    }

    @Test
    public void consentOutsideTheEeaOffersNoForm() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Outside the EEA no form opens by itself, and the row keeps its plain label.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(settings.getString(R.string.gdpr), text(settings, R.id.tvDataProtection));
        // Tapping the row then shows only an error toast.
        settings.findViewById(R.id.containerDataProtection).performClick();
        assertEquals(settings.getString(R.string.gdpr_error), ShadowToast.getTextOfLatestToast());
    }
}
