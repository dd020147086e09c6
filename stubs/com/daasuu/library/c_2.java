/*
 * Stand-in for the FPSAnimator library's container (com.daasuu.library, not served; obfuscated
 * names kept): the display objects an FPSTextureView draws. a(e_2) adds one, b() removes all.
 */
package com.daasuu.library;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

public class c_2 {

    private final List<e_2> children = new ArrayList<>();

    public c_2() {
    }

    public synchronized c_2 a(e_2 child) {
        children.add(child);
        return this;
    }

    public synchronized void b() {
        children.clear();
    }

    synchronized void draw(Canvas canvas) {
        for (e_2 child : children) {
            child.draw(canvas);
        }
    }
}
