/*
 * Stand-in for the FPSAnimator library's TweenAnimator (com.daasuu.library, not served): only its
 * Composer, which the caller reaches through DisplayObject.with(drawer).tween(). transform(x, y)
 * sets the display object's position and end() ends the setup, returning the display object.
 */
package com.daasuu.library.animator;

import com.daasuu.library.DisplayObject;

public class TweenAnimator {

    private TweenAnimator() {
    }

    public static class Composer {

        private final DisplayObject target;

        public Composer(DisplayObject target) {
            this.target = target;
        }

        public Composer transform(float x, float y) {
            target.position(x, y);
            return this;
        }

        public DisplayObject end() {
            return target;
        }
    }
}
