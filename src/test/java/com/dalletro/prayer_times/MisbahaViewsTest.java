package com.dalletro.prayer_times;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.dalletro.prayer_times.listeners.RepeatTouchListener;
import com.dalletro.prayer_times.views.waves.WaveView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MisbahaViewsTest {

    private int clicks, increments, incrementRepeats, decrements;
    private final Context context = RuntimeEnvironment.getApplication();

    private View bead() {
        View view = new View(context);
        view.setOnClickListener(v -> clicks++);
        view.setOnTouchListener(new RepeatTouchListener(context) {
            @Override public void onIncrement() { increments++; }
            @Override public void onIncrementRepeat() { incrementRepeats++; }
            @Override public void onDecrement() { decrements++; }
            @Override public void onDecrementRepeat() { decrements++; }
        });
        return view;
    }

    private static void touch(View view, int action, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
    }

    @Test
    public void tapCountsOnce() {
        View view = bead();
        touch(view, MotionEvent.ACTION_DOWN, 50);
        touch(view, MotionEvent.ACTION_UP, 50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, clicks + increments + incrementRepeats);
        assertEquals(0, decrements);
    }

    @Test
    public void upwardSwipeUndoesOnce() {
        View view = bead();
        touch(view, MotionEvent.ACTION_DOWN, 200);
        touch(view, MotionEvent.ACTION_MOVE, 20);
        touch(view, MotionEvent.ACTION_UP, 20);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, decrements);
        assertEquals(0, clicks + increments + incrementRepeats);
    }

    @Test
    public void holdRepeatsUntilRelease() {
        View view = bead();
        touch(view, MotionEvent.ACTION_DOWN, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                ViewConfiguration.getLongPressTimeout() + 2 * ViewConfiguration.getKeyRepeatDelay()));
        touch(view, MotionEvent.ACTION_UP, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, incrementRepeats);
        assertEquals(0, clicks + increments);
    }

    private static int pixel(int percent, int y) {
        WaveView wave = new WaveView(RuntimeEnvironment.getApplication(), null);
        wave.layout(0, 0, 100, 100);
        wave.setProgress(percent);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        wave.draw(new Canvas(bitmap));
        return bitmap.getPixel(50, y);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void waveFillsToThePercent() {
        assertEquals(0, pixel(0, 99));
        assertNotEquals(0, pixel(50, 90));
        assertEquals(0, pixel(50, 10));
        assertNotEquals(0, pixel(100, 0));
    }
}
