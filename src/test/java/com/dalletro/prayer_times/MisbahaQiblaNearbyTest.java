/*
 * Drives three screens under Robolectric and checks what they show. The misbaha counter is driven
 * by raw touch events, clicks, toasts and a confirm dialog. The Qibla map gets simulated location
 * fixes and rotation-vector sensor events. The nearby-mosques list runs against a LocalWebServer
 * started inside a test. The helpers read TextViews, flush the main looper, swipe a view, read
 * WaveView's progress by reflection and fetch the GoogleMap the fragment hands back, calling
 * idle() where posted callbacks must run before an assert; stopServer stops any server a test left
 * in the field.
 */
package com.dalletro.prayer_times;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.dalletro.prayer_times.application.MainApplication;
import com.dalletro.prayer_times.views.waves.WaveView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import localserver.LocalWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MisbahaQiblaNearbyTest {
    /**
     * Expected texts are resolved from resources through this context, so the asserts follow the
     * string values rather than hard-coded wording.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set only by the nearby tests and null in the others, which is why stopServer checks for
     * null.
     */
    private LocalWebServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Runs the tasks queued on the main looper now, so handlers and callbacks posted by a screen
     * have acted before the next assert.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends DOWN, MOVE and UP at x = 10. With fromY equal to toY this acts as a tap; from 200 to
     * 20 it is an upward drag of 180 pixels, which the misbaha tests use as undo.
     */
    private static void swipe(View view, float fromY, float toY) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, toY, 0));
        idle();
    }

    /**
     * Reads WaveView's field named "progress" by reflection; renaming that field breaks these
     * tests only at run time, not at compile time.
     */
    private static int wave(Activity activity) {
        return ReflectionHelpers.getField((WaveView) activity.findViewById(R.id.wave_view), "progress");
    }

    // Misbaha: tap, undo swipe, hold, target fab, long press, reset with its question; texts and wave follow.
    @Test
    public void misbahaCountsUndoesChangesTargetClearsAndResets() {
        ActivityController<MisbahaActivity> controller = Robolectric.buildActivity(MisbahaActivity.class).setup();
        Activity activity = controller.get();
        View bead = activity.findViewById(R.id.ibClick);
        // Two taps give 002 and "31 left of 33". The wave reads 6, which fits 2 of 33 as a whole
        // percent (6.06 truncated); at 33 of 33 it reads 100.
        swipe(bead, 100, 100);
        swipe(bead, 100, 100);
        assertEquals("002", text(activity, R.id.tvCurrent));
        assertEquals("31 left of 33, round 01", text(activity, R.id.tvRest));
        assertEquals(6, wave(activity));
        // The upward drag undoes one tap, from 002 to 001, and the all-clicks statistic drops to
        // 01 as well, so undo reverses the lifetime count too.
        swipe(bead, 200, 20);
        assertEquals("001", text(activity, R.id.tvCurrent));
        assertTrue(text(activity, R.id.tvStats).startsWith("All clicks : 01 clicks"));
        // A long hold repeats the count until the bead is released; the release adds nothing.
        bead.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
        // Waits the long-press timeout plus two key-repeat delays; from 001 the hold is expected
        // to add exactly two within that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                ViewConfiguration.getLongPressTimeout() + 2 * ViewConfiguration.getKeyRepeatDelay()));
        assertEquals("003", text(activity, R.id.tvCurrent));
        bead.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 100, 0));
        // A full second after release with the count still 003 shows the repeating stopped on
        // ACTION_UP.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("003", text(activity, R.id.tvCurrent));
        // Turned sideways: the count stays.
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // Reads through controller.get(), so the check holds whether or not the change recreated
        // the activity.
        assertEquals("003", text(controller.get(), R.id.tvCurrent));

        // The fab moves the target from 33 to 99 and keeps the count of 3: 99 - 3 = 96, still
        // round 01.
        activity.findViewById(R.id.fab).performClick();
        assertEquals("96 left of 99, round 01", text(activity, R.id.tvRest));
        // A long press on the count clears it to 000 and the wave to 0, and shows the success
        // toast.
        activity.findViewById(R.id.tvCurrent).performLongClick();
        assertEquals("000", text(activity, R.id.tvCurrent));
        assertEquals(0, wave(activity));
        assertEquals(app.getString(R.string.misbaha_succes), ShadowToast.getTextOfLatestToast());

        // One tap first, so the count is non-zero when the reset is confirmed.
        bead.performClick();
        activity.findViewById(R.id.ibReset).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.reset_tassabih), ((TextView) dialog.findViewById(R.id.tvConfirm)).getText().toString());
        // Confirming closes the dialog and resets everything. The rest line reads "33 left of 33"
        // again, so the target set to 99 earlier also goes back to 33, and all-clicks returns to
        // 00.
        dialog.findViewById(R.id.btnConfirm).performClick();
        assertTrue(!dialog.isShowing());
        assertEquals("000", text(activity, R.id.tvCurrent));
        assertEquals("33 left of 33, round 01", text(activity, R.id.tvRest));
        assertTrue(text(activity, R.id.tvStats).startsWith("All clicks : 00 clicks"));
        assertEquals(app.getString(R.string.reset_misbaha_with_succes), ShadowToast.getTextOfLatestToast());
    }

    // Rule: the tap after reaching the target credits that target's cycle and starts again at 1.
    @Test
    public void misbahaCreditsACycleOnTheTapAfterTheTarget() {
        Activity activity = Robolectric.buildActivity(MisbahaActivity.class).setup().get();
        View bead = activity.findViewById(R.id.ibClick);
        // 33 taps fill the default target: 033 and wave 100, with no cycle credited yet.
        for (int i = 0; i < 33; i++) bead.performClick();
        assertEquals("033", text(activity, R.id.tvCurrent));
        assertEquals(100, wave(activity));
        assertTrue(text(activity, R.id.tvStats).contains("Total (33) : 00 times"));
        // The 34th tap wraps to 001 in round 02 and credits Total (33) with one cycle.
        bead.performClick();
        assertEquals("001", text(activity, R.id.tvCurrent));
        assertEquals("32 left of 33, round 02", text(activity, R.id.tvRest));
        assertTrue(text(activity, R.id.tvStats).contains("Total (33) : 01 times"));

        // Two fab clicks take the target from 33 through 99 to 999 while keeping the count of 1,
        // so 998 more taps reach 999.
        activity.findViewById(R.id.fab).performClick();
        activity.findViewById(R.id.fab).performClick();
        for (int i = 0; i < 998; i++) bead.performClick();
        assertEquals("999", text(activity, R.id.tvCurrent));
        // The tap after 999 credits one cycle to Total (999), the same rule as for 33.
        bead.performClick();
        assertTrue(text(activity, R.id.tvStats).contains("Total (999) : 01 times"));
    }

    // Rule: undo at zero refuses with its message and the counts stay.
    @Test
    public void misbahaUndoAtZeroRefuses() {
        Activity activity = Robolectric.buildActivity(MisbahaActivity.class).setup().get();
        // The drag is the first gesture, so the undo meets a count of 0.
        swipe(activity.findViewById(R.id.ibClick), 200, 20);
        assertEquals(app.getString(R.string.misbaha_error_neg_1), ShadowToast.getTextOfLatestToast());
        assertEquals("000", text(activity, R.id.tvCurrent));
        assertTrue(text(activity, R.id.tvStats).startsWith("All clicks : 00 clicks"));
    }

    /**
     * getMapAsync answers through a callback that idle() runs; the one-element array lets the
     * lambda store the map. Returns null if the fragment never delivers one.
     */
    private static GoogleMap map(AppCompatActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    /** A fix on the platform LocationManager the screen listens to (its own context's). */
    private static void locate(Activity activity, double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Runs the listener callbacks the simulated fix posted.
        idle();
    }

    // Qibla: from Madinah (338 km by the ellipsoid) the markers, the line, the distance; the compass turns the map; help.
    @Test
    public void qiblaShowsKaabaLineDistanceTurnsWithCompassAndHelps() throws Exception {
        // Granted before the activity is built, because without it the screen finishes and goes
        // home.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // A registered rotation-vector sensor keeps the screen out of its no-sensor error path.
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        QiblaActivity activity = Robolectric.buildActivity(QiblaActivity.class).setup().get();
        idle();
        // Before any fix the alert shows the waiting-for-GPS text.
        assertEquals(app.getString(R.string.please_wait_gps), text(activity, R.id.tvAlert));
        locate(activity, 24.4672, 39.6112);

        assertEquals("Qibla (338 km)", text(activity, R.id.tvTitle));
        assertEquals(View.GONE, activity.findViewById(R.id.containerAlert).getVisibility());
        GoogleMap map = map(activity);
        // Exactly two markers, the Kaaba first and then the user, plus one two-point polyline
        // between them; the camera centres on the user's latitude, not the Kaaba's.
        assertEquals(2, map.markers.size());
        assertEquals("Kaaba", map.markers.get(0).title);
        assertEquals(21.4224698, map.markers.get(0).position.latitude, 1e-9);
        assertEquals("My location", map.markers.get(1).title);
        assertEquals(1, map.polylines.size());
        assertEquals(2, map.polylines.get(0).points.size());
        assertEquals(24.4672, map.getCameraPosition().target.latitude, 1e-9);

        // Top of the phone towards the east: a quarter turn about the vertical axis.
        float half = (float) Math.sin(-Math.PI / 4);
        // Values are the x, y, z, w of a unit quaternion, and (0, 0, sin(-45°), cos(45°)) is a
        // -90° turn about z. The test expects a bearing of 90 within half a degree and an
        // unchanged target, so the compass changes only the bearing.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setValues(new float[]{0, 0, half, (float) Math.cos(Math.PI / 4)}).build());
        assertEquals(90, map.getCameraPosition().bearing, 0.5);
        assertEquals(24.4672, map.getCameraPosition().target.latitude, 1e-9);

        // On this screen the fab opens help. The message is every help_qibla string joined with no
        // separator, and the logo is waited for rather than asserted at once.
        activity.findViewById(R.id.fab).performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        assertEquals(String.join("", app.getResources().getStringArray(R.array.help_qibla)),
                ((TextView) help.findViewById(R.id.tvMessage)).getText().toString());
        ImageView image = help.findViewById(R.id.ivLogo);
        assertTrue(TestSupport.waitFor(() -> image.getDrawable() != null));
    }

    // Error path: no rotation-vector sensor shows its message and asks for no map.
    @Test
    public void qiblaWithoutSensorSaysSo() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // No rotation-vector sensor is registered in this test; the map is still fetched and must
        // carry no markers.
        QiblaActivity activity = Robolectric.buildActivity(QiblaActivity.class).setup().get();
        idle();
        assertEquals(app.getString(R.string.error_orientation_not_found), text(activity, R.id.tvAlert));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.containerAlert).getVisibility());
        assertEquals(0, map(activity).markers.size());
    }

    // Without a location permission both map screens go home and ask for no map.
    @Test
    public void qiblaAndNearbyWithoutPermissionGoHome() {
        // The sensor is present but no permission is granted, so the missing permission alone must
        // finish each screen and start MainActivity.
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        for (Class<? extends AppCompatActivity> screen : Arrays.asList(QiblaActivity.class, NearbyActivity.class)) {
            AppCompatActivity activity = Robolectric.buildActivity(screen).setup().get();
            idle();
            assertTrue(activity.isFinishing());
            assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * Grants fine location before the screen is built, since the no-permission path would finish
     * it; idle() runs the start-up callbacks.
     */
    private NearbyActivity startNearby() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        NearbyActivity activity = Robolectric.buildActivity(NearbyActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Resolves the expected string on each call, so it can sit inside waitFor conditions.
     */
    private static boolean alertIs(Activity activity, int message) {
        return text(activity, R.id.tvAlert).equals(activity.getString(message));
    }

    // Nearby: a fix searches the stand-in; rows nearest first with metres, markers; a row opens a maps app; refresh searches again.
    @Test
    public void nearbyListsMosquesOpensOneAndRefreshes() throws Exception {
        // The server is created before the screen, so it is ready for the search the first fix
        // triggers.
        server = LocalWebServer.startDefault();
        NearbyActivity activity = startNearby();
        // Refresh is already visible before any fix arrives.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ibRefresh).getVisibility());
        locate(activity, 33.60, -7.63);
        RecyclerView list = activity.findViewById(R.id.rvPlaces);
        // The result comes back through the request queue, so the test waits for two bound rows
        // instead of asserting after a single idle().
        assertTrue(TestSupport.waitFor(() -> list.getChildCount() == 2));
        assertEquals(View.GONE, activity.findViewById(R.id.containerAlert).getVisibility());
        assertEquals("Hassan II Mosque", ((TextView) list.getChildAt(0).findViewById(R.id.tvName)).getText().toString());
        // Vicinity shows the distance from the fix in whole metres, nearest first: 949 before
        // 1379.
        assertEquals("949 m", ((TextView) list.getChildAt(0).findViewById(R.id.tvVicinity)).getText().toString());
        assertEquals("Sunna Mosque", ((TextView) list.getChildAt(1).findViewById(R.id.tvName)).getText().toString());
        assertEquals("1379 m", ((TextView) list.getChildAt(1).findViewById(R.id.tvVicinity)).getText().toString());
        GoogleMap map = map(activity);
        // Three markers: the user first, then each place, with the mosque drawable as the place
        // icon.
        assertEquals(3, map.markers.size());
        assertEquals("My location", map.markers.get(0).title);
        assertEquals("Hassan II Mosque", map.markers.get(1).title);
        assertEquals(R.drawable.mosque, map.markers.get(1).icon.resourceId);

        View open = list.getChildAt(0).findViewById(R.id.ivLocation);
        open.performClick();
        // With no app able to take the view intent, the click shows the generic error toast.
        assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://www.google.com/maps/search/?api=1&query=qwerty&query_place_id=casa-hassan2"));
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "maps.app";
        maps.activityInfo.name = "maps.app.Open";
        // A resolver is registered for exactly this intent, so the URI here must match the one the
        // row builds for the second click to start ACTION_VIEW.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, maps);
        open.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(view.getData(), started.getData());

        // Refreshed twice before the fix: one search, each mosque once.
        AtomicInteger searching = new AtomicInteger();
        // Queued requests raise the counter and finished ones lower it, so 0 means no search is in
        // flight.
        MainApplication.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) searching.incrementAndGet();
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) searching.decrementAndGet();
        });
        activity.findViewById(R.id.ibRefresh).performClick();
        idle();
        activity.findViewById(R.id.ibRefresh).performClick();
        idle();
        locate(activity, 34.02, -6.83);
        // Waits for both an empty queue and a bound row, since a row could show while another
        // request is still running.
        assertTrue(TestSupport.waitFor(() -> searching.get() == 0 && list.getChildCount() > 0));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Hassan Tower Mosque", ((TextView) list.getChildAt(0).findViewById(R.id.tvName)).getText().toString());
        // Two markers now, the user and the single mosque, so the earlier three were cleared
        // rather than added to.
        assertEquals(2, map.markers.size());
    }

    // Statuses: ZERO_RESULTS, OVER_QUERY_LIMIT and a failed request show their messages; a failed refresh leaves no rows.
    @Test
    public void nearbyStatusesAndAFailedRefresh() throws Exception {
        server = LocalWebServer.startDefault();
        NearbyActivity activity = startNearby();
        RecyclerView list = activity.findViewById(R.id.rvPlaces);
        locate(activity, 33.60, -7.63);
        assertTrue(TestSupport.waitFor(() -> list.getChildCount() == 2));

        // With the server stopped, the next search fails, and the screen is expected to report
        // error_load_db.
        server.stop();
        activity.findViewById(R.id.ibRefresh).performClick();
        idle();
        locate(activity, 33.60, -7.63);
        assertTrue(TestSupport.waitFor(() -> alertIs(activity, R.string.error_load_db)));
        idle();
        // After the failed refresh no rows remain from the earlier successful search.
        assertEquals(0, list.getChildCount());

        server = LocalWebServer.startDefault();
        // With searchRadius 500 the screen is expected to show error_no_result; the nearest mosque
        // found before was 949 m away.
        server.searchRadius = 500;
        activity.findViewById(R.id.ibRefresh).performClick();
        idle();
        locate(activity, 33.60, -7.63);
        assertTrue(TestSupport.waitFor(() -> alertIs(activity, R.string.error_no_result)));

        // A quota of 0 must yield the over-query-limit message even though the radius is still
        // 500, so the quota answer takes precedence over the empty one.
        server.searchQuota = 0;
        activity.findViewById(R.id.ibRefresh).performClick();
        idle();
        locate(activity, 33.60, -7.63);
        assertTrue(TestSupport.waitFor(() -> alertIs(activity, R.string.error_over_query_limit)));
    }
}
