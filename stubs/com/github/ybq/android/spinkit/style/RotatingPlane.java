/*
 * Stand-in for Android-SpinKit's RotatingPlane (the library is not served): a square turning
 * about its centre.
 */
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class RotatingPlane extends Sprite {

    @Override
    protected void drawFrame(Canvas canvas, Rect bounds, float fraction, Paint paint) {
        float half = Math.min(bounds.width(), bounds.height()) / 3f;
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        canvas.save();
        canvas.rotate(360f * fraction, cx, cy);
        canvas.drawRect(cx - half, cy - half, cx + half, cy + half, paint);
        canvas.restore();
    }
}
