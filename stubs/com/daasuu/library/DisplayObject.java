/*
 * Stand-in for the FPSAnimator library's DisplayObject (com.daasuu.library, not served): a drawer
 * placed at a position. with(drawer) sets what it draws and returns the DisplayComposer, whose
 * tween() gives the TweenAnimator.Composer that sets the position.
 */
package com.daasuu.library;

import android.graphics.Canvas;

import com.daasuu.library.animator.TweenAnimator;
import com.daasuu.library.drawer.SpriteSheetDrawer;

public class DisplayObject {

    SpriteSheetDrawer drawer;
    float x;
    float y;

    public DisplayObject() {
    }

    public DisplayComposer with(SpriteSheetDrawer drawer) {
        this.drawer = drawer;
        return new DisplayComposer();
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

    public class DisplayComposer {

        public TweenAnimator.Composer tween() {
            return new TweenAnimator.Composer(DisplayObject.this);
        }
    }
}
