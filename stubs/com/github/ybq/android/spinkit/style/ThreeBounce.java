/*
 * Stand-in for Android-SpinKit's ThreeBounce (the library is not served): three dots in a row
 * that swell and shrink one after another.
 */
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.github.ybq.android.spinkit.sprite.SpriteContainer;

public class ThreeBounce extends SpriteContainer {

    public ThreeBounce() {
        super(3);
    }

    @Override
    protected void drawShape(Canvas canvas, Rect bounds, int index, int count, float phase,
            Paint paint) {
        float cell = bounds.width() / (float) count;
        float radius = Math.min(cell, bounds.height()) / 2f * pulse(phase);
        canvas.drawCircle(bounds.left + cell * (index + 0.5f), bounds.exactCenterY(), radius, paint);
    }
}
