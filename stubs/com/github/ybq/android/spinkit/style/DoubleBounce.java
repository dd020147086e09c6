/*
 * Stand-in for Android-SpinKit's DoubleBounce (the library is not served): two circles in the
 * centre, one swelling while the other shrinks.
 */
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class DoubleBounce extends Sprite {

    @Override
    protected void drawFrame(Canvas canvas, Rect bounds, float fraction, Paint paint) {
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        float grow = fraction < 0.5f ? fraction * 2f : (1f - fraction) * 2f;
        int alpha = paint.getAlpha();
        paint.setAlpha(alpha / 2);
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius * grow, paint);
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius * (1f - grow), paint);
        paint.setAlpha(alpha);
    }
}
