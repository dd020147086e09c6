/*
 * Stand-in for the ExtendedTextView library (com.mursaat.extendedtextview, not served): a
 * TextView whose text is painted with a colour gradient that keeps sliding across it.
 */
package com.mursaat.extendedtextview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

public class AnimatedGradientTextView extends TextView {

    private static final int[] COLORS = {0xFFF44336, 0xFFFFEB3B, 0xFF4CAF50, 0xFF2196F3, 0xFFF44336};
    private static final long PERIOD = 3000;
    private static final long FRAME_DELAY = 16;

    private final Matrix matrix = new Matrix();
    private LinearGradient gradient;

    public AnimatedGradientTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        gradient = w > 0 ? new LinearGradient(0, 0, w, 0, COLORS, null, Shader.TileMode.MIRROR) : null;
        getPaint().setShader(gradient);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (gradient != null) {
            float fraction = (SystemClock.uptimeMillis() % PERIOD) / (float) PERIOD;
            matrix.setTranslate(2f * getWidth() * fraction, 0);
            gradient.setLocalMatrix(matrix);
        }
        super.onDraw(canvas);
        if (gradient != null && getVisibility() == VISIBLE) {
            postInvalidateDelayed(FRAME_DELAY);
        }
    }
}
