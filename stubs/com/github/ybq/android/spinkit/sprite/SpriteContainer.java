/*
 * Stand-in for Android-SpinKit's SpriteContainer (the library is not served): a spinner made of
 * several equal shapes, each running the same motion a little after the one before.
 */
package com.github.ybq.android.spinkit.sprite;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public abstract class SpriteContainer extends Sprite {

    private final int count;

    protected SpriteContainer(int count) {
        this.count = count;
    }

    @Override
    protected void drawFrame(Canvas canvas, Rect bounds, float fraction, Paint paint) {
        int alpha = paint.getAlpha();
        for (int i = 0; i < count; i++) {
            float phase = (fraction + 1f - i / (float) count) % 1f;
            paint.setAlpha(alpha);
            drawShape(canvas, bounds, i, count, phase, paint);
        }
        paint.setAlpha(alpha);
    }

    /** Draws shape index of count at its own phase (0 to 1). */
    protected abstract void drawShape(Canvas canvas, Rect bounds, int index, int count,
            float phase, Paint paint);

    /** 0 at the ends of a phase, 1 in its middle. */
    protected static float pulse(float phase) {
        return phase < 0.5f ? phase * 2f : (1f - phase) * 2f;
    }
}
