/*
 * Stand-in for Android-SpinKit's Wave (the library is not served): five upright bars that stretch
 * and settle one after another, like a wave.
 */
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.github.ybq.android.spinkit.sprite.SpriteContainer;

public class Wave extends SpriteContainer {

    public Wave() {
        super(5);
    }

    @Override
    protected void drawShape(Canvas canvas, Rect bounds, int index, int count, float phase,
            Paint paint) {
        float cell = bounds.width() / (float) count;
        float half = bounds.height() / 2f * (0.4f + 0.6f * pulse(phase));
        float left = bounds.left + cell * index + cell * 0.15f;
        canvas.drawRect(left, bounds.exactCenterY() - half, left + cell * 0.7f,
                bounds.exactCenterY() + half, paint);
    }
}
