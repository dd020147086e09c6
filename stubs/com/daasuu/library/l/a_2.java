/*
 * Stand-in for a screen-size helper shipped with the FPSAnimator library (com.daasuu.library,
 * not served; obfuscated names kept): c() screen width, b() screen height, a() status bar
 * height, all in pixels.
 */
package com.daasuu.library.l;

import android.content.Context;
import android.content.res.Resources;

public class a_2 {

    private a_2() {
    }

    public static int c(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int b(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int a(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
