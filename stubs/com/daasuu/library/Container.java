/*
 * Stand-in for the FPSAnimator library's Container (com.daasuu.library, not served; the caller's
 * member names kept): the display objects an FPSTextureView draws. a(displayObject) adds one,
 * b() removes all.
 */
package com.daasuu.library;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

public class Container {

    private final List<DisplayObject> children = new ArrayList<>();

    public Container() {
    }

    public synchronized Container a(DisplayObject child) {
        children.add(child);
        return this;
    }

    public synchronized void b() {
        children.clear();
    }

    synchronized void draw(Canvas canvas) {
        for (DisplayObject child : children) {
            child.draw(canvas);
        }
    }
}
