/*
 * Stand-in for a loading-spinner drawable library (not served; obfuscated name kept): three dots
 * in a row that swell and shrink one after another.
 */
package b.d.b.a.a.c;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class c_2 extends b.d.b.a.a.b.d_2 {

    public c_2() {
        super(3);
    }

    @Override
    protected void drawShape(Canvas canvas, Rect bounds, int index, int count, float phase,
            Paint paint) {
        float cell = bounds.width() / (float) count;
        float radius = Math.min(cell, bounds.height()) / 2f * pulse(phase);
        canvas.drawCircle(bounds.left + cell * (index + 0.5f), bounds.exactCenterY(), radius, paint);
    }
}
