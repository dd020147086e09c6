/*
 * Stand-in for Android-SpinKit's FadingCircle (the library is not served): eight dots on a
 * circle, brightening one after another around it.
 */
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.github.ybq.android.spinkit.sprite.SpriteContainer;

public class FadingCircle extends SpriteContainer {

    public FadingCircle() {
        super(8);
    }

    @Override
    protected void drawShape(Canvas canvas, Rect bounds, int index, int count, float phase,
            Paint paint) {
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        float dot = radius / 5f;
        double angle = 2 * Math.PI * index / count;
        float cx = bounds.exactCenterX() + (float) Math.cos(angle) * (radius - dot);
        float cy = bounds.exactCenterY() + (float) Math.sin(angle) * (radius - dot);
        paint.setAlpha((int) (paint.getAlpha() * (0.25f + 0.75f * (1f - phase))));
        canvas.drawCircle(cx, cy, dot, paint);
    }
}
