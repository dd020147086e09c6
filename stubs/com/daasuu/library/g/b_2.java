/*
 * Stand-in for the FPSAnimator library's composer (com.daasuu.library, not served; obfuscated
 * names kept): b() gives the nested b_3, where a(x, y) sets the display object's position and
 * a() ends the setup, returning the display object.
 */
package com.daasuu.library.g;

import com.daasuu.library.e_2;

public class b_2 {

    private final e_2 target;

    public b_2(e_2 target) {
        this.target = target;
    }

    public b_3 b() {
        return new b_3(target);
    }

    public static class b_3 {

        private final e_2 target;

        b_3(e_2 target) {
            this.target = target;
        }

        public b_3 a(float x, float y) {
            target.position(x, y);
            return this;
        }

        public e_2 a() {
            return target;
        }
    }
}
