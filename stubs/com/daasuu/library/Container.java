/*
 * Stand-in for the FPSAnimator library's Container (com.daasuu.library, not served): the display
 * objects an FPSTextureView draws. addChild adds one, removeAllChildren removes all.
 */
package com.daasuu.library;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

public class Container {

    private final List<DisplayObject> children = new ArrayList<>();

    public Container() {
    }

    public synchronized Container addChild(DisplayObject child) {
        children.add(child);
        return this;
    }

    public synchronized void removeAllChildren() {
        children.clear();
    }

    synchronized void draw(Canvas canvas) {
        for (DisplayObject child : children) {
            child.draw(canvas);
        }
    }
}
