/*
 * Turns raw touch events on a view into counter steps. All state belongs to one gesture and is
 * reset on `ACTION_DOWN`. A runnable posted to a main-thread handler starts repeating after the
 * long-press timeout and reposts itself until `stop` removes it on release or cancel. Subclasses
 * supply the four callbacks: single steps come from `onIncrement`/`onDecrement`, held steps from
 * the `Repeat` variants.
 */
package com.dalletro.prayer_times.listeners;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Counter button gestures: a tap or a downward swipe calls onIncrement() once, an upward swipe
 * calls onDecrement() once. Held past the long-press timeout, the current direction repeats at the
 * key-repeat rate until the finger is lifted, and the release then adds nothing.
 */
public abstract class RepeatTouchListener implements View.OnTouchListener {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int touchSlop;
    private float startY;
    /**
     * Set from the latest vertical offset that exceeded the touch slop. Once set, it keeps that
     * direction if the finger drifts back within the slop.
     */
    private boolean decrement;
    /**
     * Set by the first repeat, so the release does not add a further single step.
     */
    private boolean repeated;

    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            repeated = true;
            if (decrement) onDecrementRepeat();
            else onIncrementRepeat();
            // Reposts itself at the key-repeat interval, and only `removeCallbacks` in `stop` ends
            // the chain.
            handler.postDelayed(this, ViewConfiguration.getKeyRepeatDelay());
        }
    };

    public RepeatTouchListener(Context context) {
        // The slop is scaled to the screen density, so the swipe threshold stays the same physical
        // distance on every device.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = event.getY();
                decrement = false;
                repeated = false;
                v.setPressed(true);
                handler.postDelayed(repeat, ViewConfiguration.getLongPressTimeout());
                // Returning true claims the gesture, so this listener receives the later move and
                // up events.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Upward movement (smaller y) means decrement. Example: start y 100 and slop 16; a
                // move to 80 is 20 past the start, so decrement turns true, and a later move back
                // to 95 is only 5, so it stays true.
                if (Math.abs(event.getY() - startY) > touchSlop) decrement = event.getY() < startY;
                return true;
            case MotionEvent.ACTION_UP:
                // Checked again at release, because a quick swipe may end without a move event
                // beyond the slop.
                if (Math.abs(event.getY() - startY) > touchSlop) decrement = event.getY() < startY;
                // Stopped before the single step so a pending repeat cannot fire afterwards.
                stop(v);
                if (!repeated) {
                    if (decrement) onDecrement();
                    else onIncrement();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture gives no single step, only the repeats it already fired.
                stop(v);
                return true;
        }
        // Other actions are not consumed.
        return false;
    }

    private void stop(View v) {
        handler.removeCallbacks(repeat);
        v.setPressed(false);
    }

    public abstract void onIncrement();

    public abstract void onIncrementRepeat();

    public abstract void onDecrement();

    public abstract void onDecrementRepeat();
}
