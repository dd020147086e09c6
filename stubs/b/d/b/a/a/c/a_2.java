/*
 * Stand-in for a loading-spinner drawable library (not served; obfuscated name kept): one circle
 * that grows from the centre and fades out.
 */
package b.d.b.a.a.c;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class a_2 extends b.d.b.a.a.b.f {

    @Override
    protected void drawFrame(Canvas canvas, Rect bounds, float fraction, Paint paint) {
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        paint.setAlpha((int) (paint.getAlpha() * (1f - fraction)));
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius * fraction, paint);
    }
}
