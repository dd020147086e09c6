/*
 * Stand-in for the FPSAnimator library's display object (com.daasuu.library, not served;
 * obfuscated names kept): a drawer placed at a position. b(drawer) sets what it draws and
 * returns the composer whose b() starts the position settings.
 */
package com.daasuu.library;

import android.graphics.Canvas;

public class e_2 {

    com.daasuu.library.i.c_2 drawer;
    float x;
    float y;

    public e_2() {
    }

    public com.daasuu.library.g.b_2 b(com.daasuu.library.i.c_2 drawer) {
        this.drawer = drawer;
        return new com.daasuu.library.g.b_2(this);
    }

    void draw(Canvas canvas) {
        if (drawer != null) {
            drawer.draw(canvas, x, y);
        }
    }

    /** Used by the composer to set where the drawer is drawn. */
    public void position(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
