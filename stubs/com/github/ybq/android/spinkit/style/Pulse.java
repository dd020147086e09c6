/*
 * Stand-in for Android-SpinKit's Pulse (the library is not served): one circle that grows from
 * the centre and fades out.
 */
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class Pulse extends Sprite {

    @Override
    protected void drawFrame(Canvas canvas, Rect bounds, float fraction, Paint paint) {
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        paint.setAlpha((int) (paint.getAlpha() * (1f - fraction)));
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius * fraction, paint);
    }
}
