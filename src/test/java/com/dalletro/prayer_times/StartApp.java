/*
 * Runs the app's launcher screen once under Robolectric against a LocalWebServer started for the
 * run and stopped at the end. The main looper is advanced in step with real time, so background
 * answers can arrive while their main-thread callbacks run. It then prints the visible texts to
 * standard output and renders the decor view into a PNG, which the class-level native graphics
 * mode makes hold real pixels.
 */
package com.dalletro.prayer_times;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import localserver.LocalWebServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README: mvn -B test -Dtest=StartApp), outside the normal test run: Robolectric is the host.
 * Starts the local stand-in server, launches the launcher activity of the manifest, lets it run a few
 * seconds, prints the texts on the screen and writes target/start/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        LocalWebServer server = LocalWebServer.startDefault();
        // The launcher is resolved from the manifest rather than named, so the run follows
        // whatever activity the manifest declares.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Thirty rounds of 100 ms real sleep plus 100 ms of looper time, about three seconds, so
        // worker threads get wall time and posted callbacks also run.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        View root = activity.getWindow().getDecorView();
        print(root);
        // Uses the size the layout gave the decor view; createBitmap throws on a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start/home.png");
        // Creates target/start when it does not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        server.stop();
    }

    private static void print(View view) {
        // A view that is invisible or gone hides its whole subtree, so the method returns before
        // reaching its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Depth-first, in child order, so the printed texts follow the layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
