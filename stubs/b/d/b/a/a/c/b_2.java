/*
 * Stand-in for a loading-spinner drawable library (not served; obfuscated name kept): a square
 * turning about its centre.
 */
package b.d.b.a.a.c;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class b_2 extends b.d.b.a.a.b.f {

    @Override
    protected void drawFrame(Canvas canvas, Rect bounds, float fraction, Paint paint) {
        float half = Math.min(bounds.width(), bounds.height()) / 3f;
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        canvas.save();
        canvas.rotate(360f * fraction, cx, cy);
        canvas.drawRect(cx - half, cy - half, cx + half, cy + half, paint);
        canvas.restore();
    }
}
