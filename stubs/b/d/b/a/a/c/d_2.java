/*
 * Stand-in for a loading-spinner drawable library (not served; obfuscated name kept): five
 * upright bars that stretch and settle one after another, like a wave.
 */
package b.d.b.a.a.c;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class d_2 extends b.d.b.a.a.b.d_2 {

    public d_2() {
        super(5);
    }

    @Override
    protected void drawShape(Canvas canvas, Rect bounds, int index, int count, float phase,
            Paint paint) {
        float cell = bounds.width() / (float) count;
        float half = bounds.height() / 2f * (0.4f + 0.6f * pulse(phase));
        float left = bounds.left + cell * index + cell * 0.15f;
        canvas.drawRect(left, bounds.exactCenterY() - half, left + cell * 0.7f,
                bounds.exactCenterY() + half, paint);
    }
}
