/*
 * Drives the prayer alarms end to end under Robolectric. Activities, broadcasts and direct calls
 * arm either an AlarmManager alarm aimed at AlarmReceiver or an exact android-job request under
 * one tag. The tests then fire those alarms, run the due job, and check the alarm screen,
 * notifications, media players, vibrator and sensor listeners. Expected trigger times come from
 * PrayerCalculator itself at a fixed offset, so the tests check scheduling rather than the
 * astronomy. Each test moves the shared clock with setNow, and tearDown restores the zone and
 * clears the process-wide job manager and alarm list so that no state leaks between tests.
 */
package com.dalletro.prayer_times;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalletro.prayer_times.calculation.PrayerCalculator;
import com.dalletro.prayer_times.scheduler.AlarmReceiver;
import com.dalletro.prayer_times.scheduler.PrayerAlarmJob;
import com.dalletro.prayer_times.utils.AppPreferences;
import com.evernote.android.job.JobApi;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.v14.PlatformAlarmReceiver;
import com.evernote.android.job.v14.PlatformAlarmServiceExact;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 6, the alarms. The app's classes are instrumented so that their clock is Robolectric's: each test sets
 * the moment it plays at, in New Delhi (+5:30, a half-hour zone).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.dalletro.prayer_times", shadows = AlarmsTest.DeviceAlarmService.class)
public class AlarmsTest {
    /** The device has one alarm service; Robolectric keeps one list per AlarmManager (one per Context): share it. */
    @Implements(AlarmManager.class)
    public static class DeviceAlarmService extends ShadowAlarmManager {
        /**
         * Static so that every shadow built during one test shares the first shadow's list;
         * tearDown nulls it so the next test starts empty.
         */
        private static Object alarms;

        public DeviceAlarmService() {
            try {
                // This reads a private Robolectric field; if that field were renamed, every shadow
                // construction would fail with IllegalStateException.
                Field field = ShadowAlarmManager.class.getDeclaredField("scheduledAlarms");
                field.setAccessible(true);
                // The first shadow publishes its own list and each later shadow swaps its list for
                // that one. An alarm armed through an activity's context is therefore visible
                // through the application's shadow held in alarmManager.
                if (alarms == null) alarms = field.get(this);
                else field.set(this, alarms);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Serves both as the JVM default zone in setUp and for turning local times into epoch millis;
     * its +5:30 offset is the 5.5 that prayer() passes to the calculator.
     */
    private static final ZoneId ZONE = ZoneId.of("Asia/Kolkata");
    private static final double LATITUDE = 28.6139, LONGITUDE = 77.209;
    /**
     * Friday is needed for the jomoa flags; Wednesday stands for an ordinary weekday.
     */
    private static final LocalDate WEDNESDAY = LocalDate.of(2025, 3, 12), FRIDAY = LocalDate.of(2025, 3, 14);
    /**
     * The tag the app's job requests carry; jobs() counts only requests under it.
     */
    private static final String TAG = "TAG_ALARM_JOB";

    private Application app;
    private AppPreferences prefs;
    private ShadowAlarmManager alarmManager;
    private TimeZone zoneBefore;

    @Before
    public void setUp() {
        // The default zone is process-wide, so it is saved here and restored in tearDown; the
        // Adelaide test changes it again.
        zoneBefore = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(ZONE));
        app = RuntimeEnvironment.getApplication();
        prefs = new AppPreferences(app);
        // The preferences store floats, so these casts match what the app reads back.
        prefs.setLatitude((float) LATITUDE);
        prefs.setLongitude((float) LONGITUDE);
        // Athan is off by default; without this line no test would see anything armed.
        prefs.setAthanEnabled(true);
        // Thanks to DeviceAlarmService, this shadow's list is the shared one that every context
        // arms into.
        alarmManager = shadowOf(app.getSystemService(AlarmManager.class));
    }

    @After
    public void tearDown() throws Exception {
        TimeZone.setDefault(zoneBefore);
        // Starts the next test with no shared alarm list, so the first shadow it builds publishes
        // a fresh one.
        DeviceAlarmService.alarms = null;
        // android-job keeps one JobManager and its proxies per process; the next test's application makes its own.
        Field instance = JobManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the static field to null makes the next JobManager.create build a manager bound
        // to the new application.
        instance.set(null, null);
        for (JobApi api : JobApi.values()) api.invalidateCachedProxy();
    }

    @Test
    public void alarmManagerPathFromHomeArmsAlertsAndArmsTheNext() {
        // Written straight into the preference file before the activity starts, so MainActivity
        // sees the receiver path when it first schedules.
        setting("use_alarm_receiver", true);
        setNow(WEDNESDAY.atTime(10, 0));
        // Launching the home screen is what arms the alarm. At 10:00 the next prayer is Dohr.
        Robolectric.buildActivity(MainActivity.class).setup();

        ScheduledAlarm alarm = single(alarmReceiverAlarms());
        assertTrue(jobs().isEmpty());
        long dohr = prayer(WEDNESDAY, PrayerCalculator::getDohr, 0);
        // Trigger equals the calculated Dohr with no offset, because the early-athan flags are
        // off.
        assertEquals(dohr, alarm.triggerAtTime);
        Intent armed = shadowOf(alarm.operation).getSavedIntent();
        // The index extra numbers the prayers: across these tests 1 is Fajr, 3 is Dohr and 4 is
        // Asr.
        assertEquals(3, armed.getIntExtra("TAG_EXTRA_PRAYER_INDEX", -1));
        assertEquals(dohr, armed.getLongExtra("TAG_EXTRA_PRAYER_TIME", -1));
        assertFalse(armed.getBooleanExtra("TAG_EXTRA_PRAYER_ISJOMOAA", true));

        // Three seconds after Dohr counts as on time, while
        // aLateDeliveryArmsTheNextWithoutAlerting shows that three minutes does not.
        setNow(local(dohr + 3000));
        alarmManager.fireAlarm(alarm);
        idle();
        // full_screen_alarm defaults to true, so firing starts AlarmActivity.
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(3, screen.getIntExtra("TAG_EXTRA_PRAYER_INDEX", -1));
        // single() proves the fired Dohr alarm was replaced by the Asr alarm, not joined by it.
        assertEquals(prayer(WEDNESDAY, PrayerCalculator::getAsr, 0), single(alarmReceiverAlarms()).triggerAtTime);
    }

    @Test
    public void jobPathFromHomeArmsNotifiesThroughTheLibraryAndArmsTheNext() throws Exception {
        // With the full-screen alarm off, the alert on this path must come as a notification.
        setting("full_screen_alarm", false);
        setNow(WEDNESDAY.atTime(10, 0));
        Robolectric.buildActivity(MainActivity.class).setup();

        // use_alarm_receiver defaults to false, so only a job exists.
        JobRequest request = single(jobs());
        assertTrue(alarmReceiverAlarms().isEmpty());
        long dohr = prayer(WEDNESDAY, PrayerCalculator::getDohr, 0);
        assertTrue(request.isExact());
        // getStartMs is a delay measured from now, not an epoch time: a Dohr at 12:30 would give
        // 2.5 hours, which is 9,000,000 ms.
        assertEquals(dohr - millis(WEDNESDAY.atTime(10, 0)), request.getStartMs());
        assertEquals(3, request.getExtras().getInt("TAG_EXTRA_PRAYER_INDEX", -1));
        assertEquals(dohr, request.getExtras().getLong("TAG_EXTRA_PRAYER_TIME", -1));

        setNow(local(dohr + 3000));
        runDueJob();
        // The job finishes asynchronously, so the test polls until both the notification and the
        // follow-up Asr job (index 4) appear.
        assertTrue(TestSupport.waitFor(() -> !notifications().isEmpty()
                && jobs().stream().anyMatch(r -> r.getExtras().getInt("TAG_EXTRA_PRAYER_INDEX", -1) == 4)));
        assertEquals("It is time for Dhuhr", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Only the Asr request remains, because the Dohr job was consumed when it ran.
        assertEquals(prayer(WEDNESDAY, PrayerCalculator::getAsr, 0),
                single(jobs()).getExtras().getLong("TAG_EXTRA_PRAYER_TIME", -1));
    }

    @Test
    public void thePrayerSettingsScreenMovesTheAlarmChoosesTheNotificationAndTheAsrAthan() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setNow(WEDNESDAY.atTime(10, 0));
        Robolectric.buildActivity(MainActivity.class).setup();
        // Proves the default job path armed exactly once before the setting is switched.
        single(jobs());
        PrayerActivity times = Robolectric.buildActivity(PrayerActivity.class).setup().get();
        times.findViewById(R.id.ibSettings).performClick();
        Intent open = shadowOf(times).getNextStartedActivity();
        assertEquals(PrayerSettingsActivity.class.getName(), open.getComponent().getClassName());
        PrayerSettingsActivity settings = Robolectric.buildActivity(PrayerSettingsActivity.class, open).setup().get();

        // Clicking the switch turns on use_alarm_receiver and reschedules at once: the job
        // disappears and a receiver alarm appears at Dohr.
        settings.findViewById(R.id.switchUseAlarmReceiver).performClick();
        long dohr = prayer(WEDNESDAY, PrayerCalculator::getDohr, 0);
        assertEquals(dohr, single(alarmReceiverAlarms()).triggerAtTime);
        assertTrue(jobs().isEmpty());
        // Full-screen is on by default, so this click turns it off and the next firing shows only
        // a notification.
        settings.findViewById(R.id.switchFullScreenAlarm).performClick();
        setNow(local(dohr + 3000));
        alarmManager.fireAlarm(single(alarmReceiverAlarms()));
        idle();
        assertEquals("It is time for Dhuhr", single(notifications()).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Null proves that no alarm screen was started.
        assertNull(shadowOf(app).getNextStartedActivity());

        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer created from here on, so single(players) proves that exactly
        // one was made and started.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The shadow player fails on data sources it has no media info for, so the chosen athan is
        // registered first.
        registerSound(R.raw.athan_saad_alghamdi);
        ((Spinner) settings.findViewById(R.id.spinnerAsrAthan)).setSelection(2);
        // Lets the spinner's selection callback run on the main looper, which stores item 2 as the
        // Asr athan.
        idle();
        // An Asr screen playing the registered sound shows that the spinner choice was saved.
        Robolectric.buildActivity(AlarmActivity.class, alarmScreen(4)).setup();
        assertEquals(ShadowMediaPlayer.State.STARTED, single(players).getState());
    }

    @Test
    public void theAlarmScreenPlaysThePrayersAthanOrVibratesStopsOnStopAndExitGoesHome() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // No Fajr athan is set, so the started player proves the screen fell back to this default
        // resource.
        registerSound(R.raw.athan_fajr_mchari_laafassi);
        AlarmActivity screen = Robolectric.buildActivity(AlarmActivity.class, alarmScreen(1)).setup().get();
        assertEquals("It is time for Fajr", ((TextView) screen.findViewById(R.id.tvPrayer)).getText().toString());
        assertEquals(ShadowMediaPlayer.State.STARTED, single(players).getState());
        screen.findViewById(R.id.btnStop).performClick();
        // Stop releases the player, which puts the shadow in END rather than STOPPED.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        screen.findViewById(R.id.btnExit).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        // Mode 2 makes the screen vibrate instead of playing sound.
        prefs.setAsrAlarmMode(2);
        AlarmActivity vibrating = Robolectric.buildActivity(AlarmActivity.class, alarmScreen(4)).setup().get();
        assertEquals(3000, shadowOf(vibrating.getSystemService(Vibrator.class)).getMilliseconds());
        // Still one player, so the vibrating screen never created a second player.
        assertEquals(1, players.size());
    }

    @Test
    public void aShakeStopsTheAthan() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        registerSound(R.raw.athan_now);
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // Without a registered accelerometer the screen would have no sensor to listen to.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        Robolectric.buildActivity(AlarmActivity.class, alarmScreen(3)).setup();
        assertEquals(ShadowMediaPlayer.State.STARTED, single(players).getState());
        // Seven readings 50 ms apart (timestamps are in nanoseconds), each of magnitude about 34.6
        // m/s², spanning 300 ms; together they count as a shake.
        for (int i = 0; i <= 6; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{20, 20, 20}).setTimestamp(i * 50_000_000L).build());
        }
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        // Closed by the system while the athan plays: the sound and the shake listener go with it.
        Robolectric.buildActivity(AlarmActivity.class, alarmScreen(3)).setup().destroy();
        // The second screen's player, index 1, is released when the activity is destroyed.
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
        // No listener remains, so destroy also unregistered the shake detector.
        assertEquals(0, shadowOf(sensors).getListeners().size());
    }

    @Test
    public void aLateDeliveryArmsTheNextWithoutAlerting() throws Exception {
        setNow(WEDNESDAY.atTime(10, 0));
        // Both paths are armed directly, without an activity, so this test checks each receiver
        // and job on its own.
        new AlarmReceiver().scheduleAlarms(app);
        new PrayerAlarmJob().schedulePrayerAlarm(app);
        // Three minutes after Dohr is past the on-time window, so the delivery only arms the next
        // prayer.
        setNow(local(prayer(WEDNESDAY, PrayerCalculator::getDohr, 3)));
        alarmManager.fireAlarm(single(alarmReceiverAlarms()));
        idle();
        runDueJob();
        long asr = prayer(WEDNESDAY, PrayerCalculator::getAsr, 0);
        // The next job is created asynchronously, so the test polls for the Asr request.
        assertTrue(TestSupport.waitFor(() -> jobs().stream().anyMatch(r -> r.getExtras().getLong("TAG_EXTRA_PRAYER_TIME", -1) == asr)));
        assertEquals(asr, single(alarmReceiverAlarms()).triggerAtTime);
        // Neither an alarm screen nor a notification appears for the late Dohr.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void earlyAndFridayOffsetsOnBothPaths() {
        prefs.setAthanBeforeEnabled(true);
        prefs.setJomoaAthanBeforeEnabled(true);
        setNow(FRIDAY.atTime(9, 0));
        // On Friday with the jomoa flag on, Dohr is armed 60 minutes early.
        assertBothPathsArm(prayer(FRIDAY, PrayerCalculator::getDohr, -60));
        // The Friday alarm also carries the jomoa flag in its intent.
        assertTrue(shadowOf(single(alarmReceiverAlarms()).operation).getSavedIntent().getBooleanExtra("TAG_EXTRA_PRAYER_ISJOMOAA", false));
        prefs.setJomoaAthanBeforeEnabled(false);
        // With only the plain early flag on, the same Dohr is armed 10 minutes early.
        assertBothPathsArm(prayer(FRIDAY, PrayerCalculator::getDohr, -10));
    }

    @Test
    public void afterIshaBeforeAClockChangeTomorrowsFajrTakesTomorrowsOffsetOnBothPaths() {
        ZoneId adelaide = ZoneId.of("Australia/Adelaide");
        TimeZone.setDefault(TimeZone.getTimeZone(adelaide));
        prefs.setLatitude(-34.9285f);
        prefs.setLongitude(138.6007f);
        // Summer time (+10:30) ends in the night of 3 to 4 April 2027; Fajr on the 4th is at +9:30.
        PrayerCalculator calculator = PrayerCalculator.getInstance();
        calculator.setDate(2027, 4, 4);
        calculator.setLocation(-34.9285, 138.6007);
        // The offset of +9:30 that applies on the morning after the clock change.
        calculator.setTimeZone(9.5);
        calculator.setCalculationMethod(3);
        calculator.calculate();
        LocalTime fajr = calculator.getFajr();
        // 22:00 the night before is after Isha and still at +10:30, so the next prayer is
        // tomorrow's Fajr.
        long now = LocalDate.of(2027, 4, 3).atTime(22, 0).atZone(adelaide).toInstant().toEpochMilli();
        // setNow is not used because it converts through the Kolkata zone; the gap is computed
        // here in Adelaide time.
        ShadowSystemClock.advanceBy(Duration.ofMillis(now - SystemClock.uptimeMillis()));
        // The expected Fajr uses tomorrow's +9:30. An app that applied tonight's +10:30 would arm
        // an hour away from it.
        assertBothPathsArm(LocalDate.of(2027, 4, 4).atTime(fajr.getHour(), fajr.getMinute()).atZone(adelaide).toInstant().toEpochMilli());
    }

    @Test
    public void zoneAndClockChangesCancelThenRearmAndWithTheAthanOffOnlyCancel() {
        setting("use_alarm_receiver", true);
        setNow(WEDNESDAY.atTime(10, 0));
        // The device's next alarm clock belongs to another app (a wake-up alarm at 11:00).
        PendingIntent wakeUp = PendingIntent.getBroadcast(app, 1, new Intent("clock.WAKE_UP"), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent show = PendingIntent.getActivity(app, 1, new Intent("clock.SHOW"), PendingIntent.FLAG_IMMUTABLE);
        app.getSystemService(AlarmManager.class).setAlarmClock(
                new AlarmManager.AlarmClockInfo(millis(WEDNESDAY.atTime(11, 0)), show), wakeUp);
        new AlarmReceiver().scheduleAlarms(app);
        new PrayerAlarmJob().schedulePrayerAlarm(app);

        // A zone change cancels both paths and rearms only the selected receiver path, so the job
        // is gone.
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        idle();
        assertEquals(prayer(WEDNESDAY, PrayerCalculator::getDohr, 0), single(alarmReceiverAlarms()).triggerAtTime);
        assertTrue(jobs().isEmpty());

        prefs.setAthanEnabled(false);
        // With the athan off, a time change only cancels and arms nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        idle();
        assertTrue(jobs().isEmpty());
        // The only alarm left is the other app's wake-up, so cancelling touched only the app's own
        // alarms.
        assertEquals(wakeUp, single(alarmManager.getScheduledAlarms()).operation);
    }

    @Test
    public void bootDoesNothingWithAlarmsOffAndLeavesOneJobWithThemOn() {
        setNow(WEDNESDAY.atTime(10, 0));
        prefs.setAthanEnabled(false);
        // With the athan off, a boot schedules on neither path.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertTrue(jobs().isEmpty());
        assertTrue(alarmReceiverAlarms().isEmpty());

        prefs.setAthanEnabled(true);
        new PrayerAlarmJob().schedulePrayerAlarm(app);
        // android-job keeps the pending job over the reboot by itself.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // Booting with a job already pending still leaves one job, not two.
        assertEquals(prayer(WEDNESDAY, PrayerCalculator::getDohr, 0), single(jobs()).getExtras().getLong("TAG_EXTRA_PRAYER_TIME", -1));
    }

    // ---- helpers ----

    private void assertBothPathsArm(long expected) {
        AlarmReceiver receiver = new AlarmReceiver();
        // Cancelling first makes each path hold at most one alarm, which single() needs.
        receiver.cancelAlarms(app);
        receiver.scheduleAlarms(app);
        assertEquals(expected, single(alarmReceiverAlarms()).triggerAtTime);
        PrayerAlarmJob job = new PrayerAlarmJob();
        job.cancelPrayerAlarm(app);
        job.schedulePrayerAlarm(app);
        assertEquals(expected, single(jobs()).getExtras().getLong("TAG_EXTRA_PRAYER_TIME", -1));
    }

    private Intent alarmScreen(int prayerIndex) {
        // Carries only the prayer index; the screen builds its text and sound from that index.
        return new Intent(app, AlarmActivity.class).putExtra("TAG_EXTRA_PRAYER_INDEX", prayerIndex);
    }

    // The screen opens the sound with openRawResourceFd; its data source is named by its offset in the package.
    private void registerSound(int raw) {
        // Names each descriptor by its offset in the package, so each raw resource has its own key
        // and the name the player builds matches the one registered here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
        try (AssetFileDescriptor afd = app.getResources().openRawResourceFd(raw)) {
            // Registers a 60,000 ms clip with no preparation delay, so the player can start at
            // once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                    new ShadowMediaPlayer.MediaInfo(60_000, 0));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static LocalDateTime local(long millis) {
        // The inverse of millis: turns epoch millis back into Kolkata local time for setNow.
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(millis), ZONE).toLocalDateTime();
    }

    /** android-job's own way: its alarm fires, its receiver starts its service, the service runs the job. */
    private void runDueJob() {
        // Picks android-job's own alarm by its PlatformAlarmReceiver target; get() throws if the
        // library armed none.
        ScheduledAlarm alarm = alarmManager.getScheduledAlarms().stream()
                .filter(a -> a.operation != null && new ComponentName(app, PlatformAlarmReceiver.class).equals(
                        shadowOf(a.operation).getSavedIntent().getComponent()))
                .findFirst().get();
        alarmManager.fireAlarm(alarm);
        idle();
        Intent service;
        // Drains the started services until the exact-alarm service appears; any other service is
        // skipped.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (service.getComponent().getClassName().equals(PlatformAlarmServiceExact.class.getName())) {
                // Flags 0 and start id 1, the values of a first start with no redelivery.
                Robolectric.buildService(PlatformAlarmServiceExact.class, service).create().startCommand(0, 1);
                return;
            }
        }
        throw new AssertionError("the job's service was not started");
    }

    private void setting(String key, boolean value) {
        // commit() writes synchronously, and mode 0 is MODE_PRIVATE on the same file that
        // AppPreferences opens.
        app.getSharedPreferences("app_preferences", 0).edit().putBoolean(key, value).commit();
    }

    private static void setNow(LocalDateTime local) {
        // Moves the clock by the gap between the target and the current uptime, so that afterwards
        // the clock reads the target's epoch millis.
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis(local) - SystemClock.uptimeMillis()));
    }

    private static long millis(LocalDateTime local) {
        return local.atZone(ZONE).toInstant().toEpochMilli();
    }

    /** The prayer's moment on that day by the app's own calculator at the zone's real offset, plus minutes. */
    private static long prayer(LocalDate day, Function<PrayerCalculator, LocalTime> which, int plusMinutes) {
        PrayerCalculator calculator = PrayerCalculator.getInstance();
        calculator.setDate(day.getYear(), day.getMonthValue(), day.getDayOfMonth());
        calculator.setLocation(LATITUDE, LONGITUDE);
        // Kolkata uses a fixed +5:30 with no summer time, so 5.5 holds on every date.
        calculator.setTimeZone(5.5);
        calculator.setCalculationMethod(3);
        calculator.calculate();
        LocalTime time = which.apply(calculator);
        // Only the hour and minute are kept, then the offset is added; for example -60 gives one
        // hour before the prayer.
        return millis(day.atTime(time.getHour(), time.getMinute()).plusMinutes(plusMinutes));
    }

    private List<ScheduledAlarm> alarmReceiverAlarms() {
        // Listener-based alarms have no operation, so they are skipped before their intent is
        // read.
        return alarmManager.getScheduledAlarms().stream()
                .filter(a -> a.operation != null && new ComponentName(app, AlarmReceiver.class).equals(
                        shadowOf(a.operation).getSavedIntent().getComponent()))
                .collect(Collectors.toList());
    }

    private static Set<JobRequest> jobs() {
        // All requests under the tag, pending ones included.
        return JobManager.instance().getAllJobRequestsForTag(TAG);
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static <T> T single(Collection<T> items) {
        // Fails the test unless there is exactly one item, then returns it.
        assertEquals(1, items.size());
        return items.iterator().next();
    }

    private static void idle() {
        // Runs the queued main-looper tasks, which is when broadcasts and posted callbacks
        // actually take effect.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
