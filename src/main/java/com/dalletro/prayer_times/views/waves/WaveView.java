package com.dalletro.prayer_times.views.waves;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Water with a wavy surface filling the view from the bottom up to the given percent of its height.
 */
public class WaveView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused and reset on every draw, so onDraw allocates nothing.
     */
    private final Path path = new Path();
    private int progress;

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ARGB with alpha 0x66, so the water is translucent.
        paint.setColor(0x6603A9F4);
    }

    /**
     * Percent, expected from 0 to 100. invalidate() schedules onDraw with the new level.
     */
    public void setProgress(int percent) {
        progress = percent;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // The surface sits at the given percent of the height from the bottom, two waves per width;
        // the waves flatten near empty and full so that 0 shows nothing and 100 fills the view.
        float level = height - height * progress / 100f;
        // Example: height 500 at 30 percent gives level 350 and amplitude min(10, 150) = 10. At 0
        // or 100 the amplitude is 0.
        float amplitude = Math.min(height / 50f, Math.min(level, height - level));
        path.reset();
        path.moveTo(0, height);
        // Straight segments every 4 px approximate the sine.
        for (int x = 0; x <= width; x += 4) {
            path.lineTo(x, level + amplitude * (float) Math.sin(4 * Math.PI * x / width));
        }
        path.lineTo(width, height);
        path.close();
        canvas.drawPath(path, paint);
    }
}
