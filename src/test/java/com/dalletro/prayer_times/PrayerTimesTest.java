/*
 * Drives MainActivity, PrayerActivity and PrayerCalendarActivity under Robolectric and compares
 * their texts with times the test computes itself through calculator and sevenTimes. Each case
 * first stores a place, method and options through AppPreferences, with saveCasablanca,
 * saveLocationWithSunAt or direct setters, and only then builds the screens, since they read those
 * preferences during setup. The JVM default TimeZone is shared state: cases replace it and
 * tearDown restores the one captured at class load. Helpers build the expected strings
 * (hourMinute, name, note, monthTitle, dohr) and read the screens back (text, seconds, isBold,
 * scheduledAlarm).
 */
package com.dalletro.prayer_times;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dalletro.prayer_times.calculation.PrayerCalculator;
import com.dalletro.prayer_times.utils.AppPreferences;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.github.msarhan.ummalqura.calendar.UmmalquraCalendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1-3 (home, prayer screen, month calendar) and the rules they rest on. A case that reads a row the hour of the
 * run would change fixes the app's clock; the others place the sun against the real clock.
 */
@RunWith(RobolectricTestRunner.class)
public class PrayerTimesTest {
    /**
     * Captured once at class load, before any case changes the default zone, so tearDown can put
     * it back; without this, a later case would inherit Casablanca, Kolkata, Paris or a custom
     * zone.
     */
    private static final TimeZone DEFAULT_ZONE = TimeZone.getDefault();
    /**
     * Time cells in prayer order: Fajr, Chorouq, Dohr, Asr, Maghrib, Isha, then tomorrow's Fajr;
     * index i here matches index i of the sevenTimes result and of RESTS.
     */
    private static final int[] TIMES = {R.id.tvTimeFajr, R.id.tvTimeChorouq, R.id.tvTimeDohr, R.id.tvTimeAsr,
            R.id.tvTimeMaghrib, R.id.tvTimeIsha, R.id.tvTimeFajrTomorrow};
    /**
     * Countdown cells in the same order as TIMES, read back through seconds.
     */
    private static final int[] RESTS = {R.id.tvRestFajr, R.id.tvRestChorouq, R.id.tvRestDohr, R.id.tvRestAsr,
            R.id.tvRestMaghrib, R.id.tvRestIsha, R.id.tvRestFajrTomorrow};

    private Application app;
    /**
     * Built on the Robolectric application, so values stored here are what the activities read
     * when they are set up.
     */
    private AppPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before any screen is built, so the screens find the location permissions already
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        prefs = new AppPreferences(app);
    }

    @After
    public void tearDown() {
        // The default zone is JVM-wide, so restoring it keeps later cases and later classes in the
        // same process on the original zone.
        TimeZone.setDefault(DEFAULT_ZONE);
    }

    // With the app's package instrumented, its System.currentTimeMillis() follows Robolectric's clock, set here to
    // Friday 11 December 2026, 10:00 UTC (before Dohr).
    @Test
    @Config(instrumentedPackages = "com.dalletro.prayer_times")
    public void homeShowsNextPrayerCountdownHijriDateAndPlace() {
        saveCasablanca(3);
        // With an adjustment of 1, the expected Hijri date below is the Umm al-Qura date plus one
        // day.
        prefs.setHijriAdjustment(1);
        long friday = ZonedDateTime.of(2026, 12, 11, 10, 0, 0, 0, ZoneOffset.UTC).toInstant().toEpochMilli();
        // Set before the activity is built, so the screen's first computation already sees Friday
        // 10:00.
        SystemClock.setCurrentTimeMillis(friday);
        // setup() drives create, start and resume; the controller is kept so the screen can be
        // destroyed later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Activity home = controller.get();
        // Index 2 of sevenTimes is Dohr, computed for the same moment the app sees.
        Calendar dohr = sevenTimes(friday)[2];

        assertEquals(app.getString(R.string.jomoa), text(home, R.id.tvPrayerTimeSalat));
        assertEquals(app.getString(R.string.jomoaa_note), text(home, R.id.tvPrayerTimeMessage));
        // The hour goes in as HOUR_OF_DAY and the next line expects an empty AM/PM field, so the
        // home screen is checked in 24-hour form here.
        assertEquals(hourMinute(dohr.get(Calendar.HOUR_OF_DAY), dohr), text(home, R.id.tvPrayerTime));
        assertEquals("", text(home, R.id.tvPrayerTimePmAm));
        // The clock is frozen, so the countdown is exact to the second; for example, a Dohr at
        // 12:35 UTC against 10:00 UTC gives 9300 seconds, shown as 02:35:00.
        assertEquals((dohr.getTimeInMillis() - friday) / 1000, seconds(text(home, R.id.tvPrayerTimeRest)));
        UmmalquraCalendar hijri = new UmmalquraCalendar();
        // One day is added to match the Hijri adjustment of 1 stored above.
        hijri.add(Calendar.DAY_OF_YEAR, 1);
        // Expected form: two-digit day, English month name, year.
        assertEquals(String.format(Locale.ENGLISH, "%02d %s %d", hijri.get(Calendar.DATE),
                hijri.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH), hijri.get(Calendar.YEAR)),
                text(home, R.id.tvDate));
        // The stored place name comes back in upper case.
        assertEquals("CASABLANCA", text(home, R.id.tvLocation));

        // The countdown ticks each second until the screen is destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // idleFor advances the paused looper and Robolectric's clock together, so the ticking
        // callback has run and read a later time.
        assertTrue(seconds(text(home, R.id.tvPrayerTimeRest)) < (dohr.getTimeInMillis() - friday) / 1000);
        // After destroy, two more seconds of looper time must leave the captured text unchanged,
        // which shows the ticking callback is no longer posted.
        controller.destroy();
        String left = text(home, R.id.tvPrayerTimeRest);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(left, text(home, R.id.tvPrayerTimeRest));
    }

    // Wednesday 9 December 2026, 10:00 UTC (11:00 in Casablanca): Dohr is next.
    @Test
    @Config(instrumentedPackages = "com.dalletro.prayer_times")
    public void prayerScreenRowsCorrectionAlarmModeAndAthan() {
        saveCasablanca(3);
        // Athan is on, so tapping a prayer title further down opens AlarmActivity.
        prefs.setAthanEnabled(true);
        long now = ZonedDateTime.of(2026, 12, 9, 10, 0, 0, 0, ZoneOffset.UTC).toInstant().toEpochMilli();
        SystemClock.setCurrentTimeMillis(now);
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Fails unless exactly one TAG_ALARM_JOB job exists once the home screen is set up; its
        // stored prayer time is kept to compare after the correction.
        long alarm = scheduledAlarm();
        // ibDay starts PrayerActivity, and the recorded intent is replayed to build that screen.
        home.findViewById(R.id.ibDay).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        PrayerActivity screen = Robolectric.buildActivity(PrayerActivity.class, open).setup().get();
        Calendar[] times = sevenTimes(now);
        for (int i = 0; i < 7; i++) {
            assertEquals(hourMinute(times[i].get(Calendar.HOUR_OF_DAY), times[i]), text(screen, TIMES[i]));
            // The screens' setup moves the clock by a few milliseconds: a second may be cut.
            assertEquals(Math.abs(times[i].getTimeInMillis() - now) / 1000.0, seconds(text(screen, RESTS[i])), 1);
        }
        // On a Wednesday the title reads Dohr, not Jomoa.
        assertEquals(app.getString(R.string.dohr), text(screen, R.id.tvTitleDohr));

        // One tap on the next prayer's + moves its row, the alarm and the home countdown by a minute.
        screen.findViewById(R.id.ibAddTimeDohr).performClick();
        // The correction is shown as two digits, so 1 becomes "01".
        assertEquals("01", text(screen, R.id.tvAdjustTimeDohr));
        // Half a second of looper time lets the main thread finish its pending work before the row
        // and the alarm are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The expected Dohr moves by the same minute.
        times[2].add(Calendar.MINUTE, 1);
        assertEquals(hourMinute(times[2].get(Calendar.HOUR_OF_DAY), times[2]), text(screen, R.id.tvTimeDohr));
        // The rescheduled job stores a prayer time exactly 60000 ms later.
        assertEquals(alarm + 60000, scheduledAlarm());
        // A fresh home screen reads the stored correction and shows the corrected Dohr.
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(hourMinute(times[2].get(Calendar.HOUR_OF_DAY), times[2]), text(home, R.id.tvPrayerTime));

        // The alarm mode cycles 1 -> 2 -> 0 -> 1 and the stored mode keeps its icon on the next visit.
        ImageButton bell = screen.findViewById(R.id.ibAlarmAsr);
        bell.performClick();
        // The first tap, starting from mode 1, gives mode 2 and the vibration icon.
        assertEquals(R.drawable.ic_vibration_special_24dp, shadowOf(bell.getDrawable()).getCreatedFromResId());
        // The second tap stores mode 0; the screen is rebuilt so the icon comes from the stored
        // mode and not from the button's last state.
        bell.performClick();
        screen = Robolectric.buildActivity(PrayerActivity.class).setup().get();
        bell = screen.findViewById(R.id.ibAlarmAsr);
        assertEquals(R.drawable.ic_notifications_off_special_24dp, shadowOf(bell.getDrawable()).getCreatedFromResId());
        // The third tap wraps back to mode 1.
        bell.performClick();
        assertEquals(R.drawable.ic_notifications_active_special_24dp, shadowOf(bell.getDrawable()).getCreatedFromResId());

        screen.findViewById(R.id.tvTitleAsr).performClick();
        Intent athan = shadowOf(screen).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), athan.getComponent().getClassName());
        // Asr travels as index 4, one above its position in TIMES.
        assertEquals(4, athan.getIntExtra("TAG_EXTRA_PRAYER_INDEX", 0));
        // With athan off, the same tap must start nothing and show only the toast.
        prefs.setAthanEnabled(false);
        screen = Robolectric.buildActivity(PrayerActivity.class).setup().get();
        screen.findViewById(R.id.tvTitleAsr).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(app.getString(R.string.enable_use_athan_first), ShadowToast.getTextOfLatestToast());
    }

    // The calendar opens on the device's date; the app's clock is set to 10:00 of that date.
    @Test
    @Config(instrumentedPackages = "com.dalletro.prayer_times")
    public void calendarMonthMatchesPrayerScreenForMethods8And9AndMoves() {
        // Method 8 is stored first; the loop then sets 8 and 9 in turn.
        saveCasablanca(8);
        // Set to 10:00 of today in the default zone, now Casablanca, so the test's today and the
        // calendar's today agree.
        SystemClock.setCurrentTimeMillis(LocalDate.now().atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        Activity calendar = null;
        for (int method : new int[]{8, 9}) {
            prefs.setCalculationMethod(method);
            PrayerActivity screen = Robolectric.buildActivity(PrayerActivity.class).setup().get();
            // Each pass adds another minute to Dohr (1 under method 8, 2 under method 9), so the
            // calendar must carry the stored correction as the prayer screen does.
            screen.findViewById(R.id.ibAddTimeDohr).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            screen.findViewById(R.id.ibCalendar).performClick();
            Intent open = shadowOf(screen).getNextStartedActivity();
            calendar = Robolectric.buildActivity(PrayerCalendarActivity.class, open).setup().get();
            TableLayout table = calendar.findViewById(R.id.tablePrayerCalendar);
            Calendar today = Calendar.getInstance();
            // One row per day of the current month.
            assertEquals(today.getActualMaximum(Calendar.DAY_OF_MONTH), table.getChildCount());
            int day = today.get(Calendar.DAY_OF_MONTH);
            // Rows are 0-based, so day d sits in child d - 1.
            TableRow row = (TableRow) table.getChildAt(day - 1);
            // day % count is the next day's row, wrapping from the last day to row 0, so it is
            // never today's row; for example, day 31 of 31 gives row 0 and day 5 gives row 5.
            TableRow other = (TableRow) table.getChildAt(day % table.getChildCount());
            // Columns 1 to 5 are compared with TIMES[0] to TIMES[4], Fajr through Maghrib; column
            // 0 is not compared.
            for (int column = 1; column <= 5; column++) {
                TextView cell = (TextView) row.getChildAt(column);
                assertEquals("method " + method, text(screen, TIMES[column - 1]), cell.getText().toString());
                // Only today's row may be bold.
                assertTrue(isBold(cell));
                assertFalse(isBold((TextView) other.getChildAt(column)));
            }
        }

        // Expected month after one tap forward; tvInfo must start with its English name and year.
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, 1);
        calendar.findViewById(R.id.ibNextMonth).performClick();
        assertTrue(text(calendar, R.id.tvInfo).startsWith(monthTitle(month)));
        assertEquals(month.getActualMaximum(Calendar.DAY_OF_MONTH),
                ((TableLayout) calendar.findViewById(R.id.tablePrayerCalendar)).getChildCount());
        // From next month, two taps back land on the month before the current one.
        month.add(Calendar.MONTH, -2);
        calendar.findViewById(R.id.ibLastMonth).performClick();
        calendar.findViewById(R.id.ibLastMonth).performClick();
        assertTrue(text(calendar, R.id.tvInfo).startsWith(monthTitle(month)));
        assertEquals(month.getActualMaximum(Calendar.DAY_OF_MONTH),
                ((TableLayout) calendar.findViewById(R.id.tablePrayerCalendar)).getChildCount());
    }

    @Test
    public void nextPrayerBeforeIshaAfterIshaAndAfterMidnight() {
        // Isha's mean solar hour today on latitude 33.57, under method 3.
        double isha = solarHours(5);
        // Twenty minutes before Isha, twenty minutes after it, and solar midnight.
        double[] sunAt = {isha - 1 / 3.0, isha + 1 / 3.0, 0};
        // Expected next prayer for each position: Isha, tomorrow's Fajr (index 6), and today's
        // Fajr.
        int[] expected = {5, 6, 0};
        for (int k = 0; k < 3; k++) {
            // Each pass picks a longitude and zone that place the real current time at that solar
            // hour.
            saveLocationWithSunAt(sunAt[k]);
            // Read before setup, so the expected times use a moment no later than the one the
            // screen used.
            long before = System.currentTimeMillis();
            Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
            Calendar time = sevenTimes(before)[expected[k]];
            assertEquals(name(expected[k], before), text(home, R.id.tvPrayerTimeSalat));
            assertEquals(note(expected[k], before), text(home, R.id.tvPrayerTimeMessage));
            assertEquals(hourMinute(time.get(Calendar.HOUR_OF_DAY), time), text(home, R.id.tvPrayerTime));
        }
    }

    // Wednesday 9 December 2026, 10:30 in Delhi: Dohr is next.
    @Test
    @Config(instrumentedPackages = "com.dalletro.prayer_times")
    public void halfHourZoneKeepsItsHalfHour() {
        // Kolkata is UTC+5:30, so any cut to whole hours in the app would shift every time by half
        // an hour.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        prefs.setLocationName("Delhi");
        prefs.setLatitude(28.61f);
        prefs.setLongitude(77.21f);
        prefs.setCalculationMethod(1);
        // 05:00 UTC is 10:30 in Kolkata.
        long now = ZonedDateTime.of(2026, 12, 9, 5, 0, 0, 0, ZoneOffset.UTC).toInstant().toEpochMilli();
        SystemClock.setCurrentTimeMillis(now);
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity screen = Robolectric.buildActivity(PrayerActivity.class).setup().get();
        Calendar[] times = sevenTimes(now);
        assertEquals(hourMinute(times[2].get(Calendar.HOUR_OF_DAY), times[2]), text(home, R.id.tvPrayerTime));
        for (int i = 0; i < 7; i++) {
            assertEquals(hourMinute(times[i].get(Calendar.HOUR_OF_DAY), times[i]), text(screen, TIMES[i]));
        }
    }

    @Test
    public void twelveHourClockShowsTwelveForTheNoonHour() {
        // Dohr falls in the 12 o'clock hour here (the zone is half an hour ahead of mean solar time).
        saveLocationWithSunAt(solarHours(2) - 0.25);
        // Switches both screens to the 12-hour display.
        prefs.set24HourFormat(false);
        long before = System.currentTimeMillis();
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity screen = Robolectric.buildActivity(PrayerActivity.class).setup().get();
        Calendar dohr = sevenTimes(before)[2];
        // Guards the setup itself: the check below only makes sense if Dohr falls in hour 12.
        assertEquals(12, dohr.get(Calendar.HOUR_OF_DAY));
        // In 12-hour form, hour 12 is printed as 12 with PM, not as 00.
        assertEquals(hourMinute(12, dohr), text(home, R.id.tvPrayerTime));
        assertEquals("PM", text(home, R.id.tvPrayerTimePmAm));
        assertEquals(hourMinute(12, dohr), text(screen, R.id.tvTimeDohr));
        assertEquals("PM", text(screen, R.id.tvPmAmDohr));
    }

    @Test
    public void calendarGivesEachDayOfADaylightSavingMonthItsOwnOffset() {
        // Paris changes from +1 to +2 during March.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        prefs.setLatitude(48.86f);
        prefs.setLongitude(2.35f);
        // Opens on the current month; the loop taps forward at most twelve times until the title
        // starts with March.
        Activity calendar = Robolectric.buildActivity(PrayerCalendarActivity.class).setup().get();
        for (int i = 0; i < 12 && !text(calendar, R.id.tvInfo).startsWith("March"); i++) {
            calendar.findViewById(R.id.ibNextMonth).performClick();
        }
        // "March " is six characters, so characters 6 to 9 hold the year.
        int year = Integer.parseInt(text(calendar, R.id.tvInfo).substring(6, 10));
        TableLayout table = calendar.findViewById(R.id.tablePrayerCalendar);
        // Summer time starts on the last Sunday of March: the 1st is at +1, the 31st at +2.
        assertEquals(dohr(year, 1, 1.0), ((TextView) ((TableRow) table.getChildAt(0)).getChildAt(3)).getText().toString());
        assertEquals(dohr(year, 31, 2.0), ((TextView) ((TableRow) table.getChildAt(30)).getChildAt(3)).getText().toString());
    }

    @Test
    public void correctionStopsAtThirtyMinutesWithItsMessage() {
        saveCasablanca(3);
        // Fajr sits one below the +30 limit and Isha already at -30.
        prefs.setFajrAdjustment(29);
        prefs.setIshaAdjustment(-30);
        Activity screen = Robolectric.buildActivity(PrayerActivity.class).setup().get();
        screen.findViewById(R.id.ibAddTimeFajr).performClick();
        // The first tap reaches 30 and shows no toast.
        assertEquals(30, prefs.getFajrAdjustment());
        assertNull(ShadowToast.getTextOfLatestToast());
        // The second tap is refused: the value stays at 30 and the max-change toast appears.
        screen.findViewById(R.id.ibAddTimeFajr).performClick();
        assertEquals(30, prefs.getFajrAdjustment());
        assertEquals("30", text(screen, R.id.tvAdjustTimeFajr));
        assertEquals(app.getString(R.string.error_max_change_prayer_time), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.ibRemoveTimeIsha).performClick();
        assertEquals(-30, prefs.getIshaAdjustment());
        // The refused Isha tap adds the second toast.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    private void saveCasablanca(int method) {
        // Sets the JVM default zone, which every later time comparison and tearDown depend on.
        TimeZone.setDefault(TimeZone.getTimeZone("Africa/Casablanca"));
        prefs.setLocationName("Casablanca");
        prefs.setLatitude(33.57f);
        prefs.setLongitude(-7.59f);
        prefs.setCalculationMethod(method);
    }

    /**
     * Saves a place on latitude 33.57 whose longitude puts the real "now" at the given mean solar hour, in a zone
     * half an hour ahead of that longitude's mean time.
     */
    private void saveLocationWithSunAt(double solarHours) {
        // Fractional UTC hour of the real clock, e.g. 10:15 gives 10.25.
        double utcHours = System.currentTimeMillis() % 86400000L / 3600000.0;
        // Maps the gap to [-12, 12): +36 makes Java's signed remainder positive and re-centres by
        // 12. With solar 13 and UTC 10.25, the shift is 2.75; with solar 0 and UTC 10.25, it is
        // -10.25.
        double shift = ((solarHours - utcHours) % 24 + 36) % 24 - 12;
        // Offset in whole minutes, half an hour past the longitude's mean time: a shift of 2.75
        // gives 195 minutes (+3:15), so 10:15 UTC reads 13:30 while mean solar time there is
        // 13:00.
        TimeZone.setDefault(new SimpleTimeZone((int) Math.round((shift + 0.5) * 60) * 60000, "Test"));
        prefs.setLatitude(33.57f);
        // Fifteen degrees per hour: a shift of 2.75 puts the place at longitude 41.25.
        prefs.setLongitude((float) (shift * 15));
    }

    /** Mean solar hour of today's prayer (0 Fajr ... 5 Isha) on latitude 33.57. */
    private static double solarHours(int prayer) {
        // Longitude 0 with zone 0 makes the calculator's clock times mean solar hours, on the same
        // latitude saveLocationWithSunAt stores.
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        PrayerCalculator pc = calculator(today.getYear(), today.getMonthValue(), today.getDayOfMonth(), 33.57, 0, 0, 3);
        LocalTime[] times = {pc.getFajr(), pc.getChorouq(), pc.getDohr(), pc.getAsr(), pc.getMaghrib(), pc.getIsha()};
        return times[prayer].toSecondOfDay() / 3600.0;
    }

    private static PrayerCalculator calculator(int year, int month, int day, double latitude, double longitude,
                                               double zone, int method) {
        // Sets date, place, zone offset in hours and method before calculate; the getters are read
        // afterwards.
        PrayerCalculator pc = PrayerCalculator.getInstance();
        pc.setDate(year, month, day);
        pc.setLocation(latitude, longitude);
        pc.setTimeZone(zone);
        pc.setCalculationMethod(method);
        // Asr method 0 is used for every expected value.
        pc.setAsrMethod(0);
        pc.calculate();
        return pc;
    }

    /** Today's six times and tomorrow's Fajr at the given moment for the saved place, with the zone offset of now. */
    private Calendar[] sevenTimes(long moment) {
        Calendar[] times = new Calendar[7];
        // Pass 0 fills indexes 0 to 5 with today's six times; pass 1 fills only index 6 with
        // tomorrow's Fajr.
        for (int days = 0; days < 2; days++) {
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(moment);
            // Calendar.add rolls over month and year ends, so 31 December gives 1 January of the
            // next year.
            day.add(Calendar.DAY_OF_YEAR, days);
            // Calendar months are 0-based, hence + 1; the offset is in hours, so Kolkata's
            // 19800000 ms becomes 5.5.
            PrayerCalculator pc = calculator(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1,
                    day.get(Calendar.DAY_OF_MONTH), prefs.getLatitude(), prefs.getLongitude(),
                    TimeZone.getDefault().getOffset(new Date().getTime()) / 3600000.0, prefs.getCalculationMethod());
            LocalTime[] local = {pc.getFajr(), pc.getChorouq(), pc.getDohr(), pc.getAsr(), pc.getMaghrib(), pc.getIsha()};
            for (int i = 0; i < (days == 0 ? 6 : 1); i++) {
                // The clone keeps the day's date and zone; only the clock fields are replaced,
                // with seconds and milliseconds zeroed so countdowns are measured from the whole
                // minute.
                Calendar time = (Calendar) day.clone();
                time.set(Calendar.HOUR_OF_DAY, local[i].getHour());
                time.set(Calendar.MINUTE, local[i].getMinute());
                time.set(Calendar.SECOND, 0);
                time.set(Calendar.MILLISECOND, 0);
                times[days == 0 ? i : 6] = time;
            }
        }
        return times;
    }

    private String name(int index, long moment) {
        // Index 6, tomorrow's Fajr, reuses the Fajr string; index 2 becomes Jomoa when the moment
        // falls on a Friday.
        int[] names = {R.string.fajr, R.string.chorouq, isFriday(moment) ? R.string.jomoa : R.string.dohr,
                R.string.asr, R.string.maghrib, R.string.isha, R.string.fajr};
        return app.getString(names[index]);
    }

    private String note(int index, long moment) {
        // Same indexing as name, for the notes shown under the prayer name.
        int[] notes = {R.string.fajr_note, R.string.chorouq_note, isFriday(moment) ? R.string.jomoaa_note : R.string.dohr_note,
                R.string.asr_note, R.string.maghrib_note, R.string.isha_note, R.string.fajr_note};
        return app.getString(notes[index]);
    }

    private static boolean isFriday(long moment) {
        // The weekday is taken in the current default zone, which the saved place has set.
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(moment);
        return now.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY;
    }

    private String dohr(int year, int day, double zone) {
        // March Dohr for the stored place, with a fixed offset in hours and method 3, as
        // LocalTime.toString renders it, for comparison with the calendar cell text.
        return calculator(year, 3, day, prefs.getLatitude(), prefs.getLongitude(), zone, 3).getDohr().toString();
    }

    private static String hourMinute(int hour, Calendar time) {
        // The hour is passed separately so the 12-hour case can supply 12; for example, hour 9
        // with minute 5 gives "09:05".
        return String.format(Locale.ENGLISH, "%02d:%02d", hour, time.get(Calendar.MINUTE));
    }

    private static String monthTitle(Calendar month) {
        // US-English month name, a space, then the year, matching the start of tvInfo.
        return month.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " " + month.get(Calendar.YEAR);
    }

    /** A countdown "hh:mm:ss" (or "dd:hh:mm:ss") in seconds. */
    private static long seconds(String countdown) {
        // Fields align to the right of units: three fields use hours, minutes and seconds, and
        // four add days; "01:02:03" gives 3600 + 120 + 3 = 3723.
        long total = 0;
        String[] fields = countdown.split(":");
        int[] units = {86400, 3600, 60, 1};
        for (int i = 0; i < fields.length; i++) {
            // units.length - fields.length is the offset into units: 1 for three fields, 0 for
            // four.
            total += Long.parseLong(fields[i]) * units[units.length - fields.length + i];
        }
        return total;
    }

    private static boolean isBold(TextView view) {
        // && binds before ||, so a null typeface skips the style check and falls through to the
        // paint's fake-bold flag.
        return view.getTypeface() != null && (view.getTypeface().getStyle() & Typeface.BOLD) != 0 || view.getPaint().isFakeBoldText();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static long scheduledAlarm() {
        // Exactly one job must carry the tag, so rescheduling has to leave one job, not add a
        // second; the result is its TAG_EXTRA_PRAYER_TIME extra, or 0 if that extra is absent.
        Set<JobRequest> jobs = JobManager.instance().getAllJobRequestsForTag("TAG_ALARM_JOB");
        assertEquals(1, jobs.size());
        return jobs.iterator().next().getExtras().getLong("TAG_EXTRA_PRAYER_TIME", 0);
    }
}
