package com.talreto.light.android.kmal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView whose text is painted with a horizontal rainbow gradient (the "rainbow" name colour).
 */
public class RainbowTextViewz extends TextView {
    private static final int[] COLORS = {Color.RED, 0xFFFF8800, Color.YELLOW, Color.GREEN,
            Color.BLUE, 0xFF4B0082, 0xFF8B00FF};

    public RainbowTextViewz(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // the gradient spans the view's width, so it is rebuilt whenever the width changes
        getPaint().setShader(new LinearGradient(0, 0, Math.max(w, 1), 0, COLORS, null, Shader.TileMode.CLAMP));
    }
}
