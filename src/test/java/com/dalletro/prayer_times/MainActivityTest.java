/*
 * Starts the app from its launcher intent under Robolectric and checks four things. The launch
 * must resolve to MainActivity, the prayer_times.db database file must exist on disk, and the five
 * buttons that need it must get click listeners. A click on the adhkar button must then start
 * AdkarCategoriesActivity.
 */
package com.dalletro.prayer_times;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherCopiesDatabaseThenEnablesItsButtons() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Fails if the manifest's launcher points at any class but MainActivity, so the rest of
        // the test runs through the real entry path.
        assertTrue(launch.getComponent().getClassName().equals(MainActivity.class.getName()));
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        int[] databaseButtons = {R.id.ibChahada, R.id.ibNames, R.id.ibTassabih, R.id.ibAdkar, R.id.ibQuranText};
        // The waitFor result is ignored; a listener on ibAdkar is the signal waited on, and only
        // after it are the database file and all five buttons checked.
        TestSupport.waitFor(() -> activity.findViewById(R.id.ibAdkar).hasOnClickListeners());
        assertTrue(activity.getDatabasePath("prayer_times.db").exists());
        for (int id : databaseButtons) {
            assertTrue(activity.findViewById(id).hasOnClickListeners());
        }
        activity.findViewById(R.id.ibAdkar).performClick();
        // getNextStartedActivity returns the intent recorded by the shadow, so no real
        // AdkarCategoriesActivity is launched.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertTrue(next.getComponent().getClassName().endsWith("AdkarCategoriesActivity"));
    }
}
