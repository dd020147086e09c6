/*
 * Stand-in for the FPSAnimator library's unit helper (com.daasuu.library, not served;
 * obfuscated names kept): a(dp, context) converts density-independent pixels to pixels.
 */
package com.daasuu.library.l;

import android.content.Context;

public class b_2 {

    private b_2() {
    }

    public static float a(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
