/*
 * Stand-in for the SuperToasts library (not served): the look of an ActivityToast (background
 * and text colour, duration, frame and animation), filled in by ActivityToast's setters.
 */
package ui.toast.lib.core.widget;

import android.graphics.Color;

public class ToastStyle {

    int color = Color.DKGRAY;
    int textColor = Color.WHITE;
    int iconResource;
    int duration = 2000;
    int frameType = ActivityToast.FRAME_STANDARD;
    int animationType = ActivityToast.ANIMATION_FLY;

    public ToastStyle() {
    }
}
