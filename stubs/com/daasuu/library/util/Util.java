/*
 * Stand-in for the FPSAnimator library's Util (com.daasuu.library, not served):
 * convertDpToPixel(dp, context) converts density-independent pixels to pixels.
 */
package com.daasuu.library.util;

import android.content.Context;

public class Util {

    private Util() {
    }

    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
