/*
 * Stand-in for the screen-size helper of the FPSAnimator library (com.daasuu.library, not
 * served): the window's width and height and the status bar's height, all in pixels.
 */
package com.daasuu.library.util;

import android.content.Context;
import android.content.res.Resources;

public class UIUtil {

    private UIUtil() {
    }

    public static int getWindowWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getWindowHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
