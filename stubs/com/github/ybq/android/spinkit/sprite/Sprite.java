/*
 * Stand-in for Android-SpinKit's Sprite (the library is not served): an Animatable Drawable that
 * draws solid shapes in one colour and moves them while running. setColor(int) sets the colour,
 * start() and stop() run and halt the animation.
 */
package com.github.ybq.android.spinkit.sprite;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

public abstract class Sprite extends Drawable implements Animatable {

    private static final long FRAME_DELAY = 16;
    private static final long PERIOD = 1200;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = Color.WHITE;
    private int alpha = 255;
    private volatile boolean running;
    private long startTime;
    // Runs on the thread of the view holding the drawable, so stop() may be called from any
    // thread: the view redraws the resting frame when this last frame comes due.
    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            invalidateSelf();
        }
    };

    public Sprite() {
        paint.setStyle(Paint.Style.FILL);
    }

    /** Sets the colour of the shapes. */
    public void setColor(int color) {
        this.color = color;
        scheduleSelf(nextFrame, SystemClock.uptimeMillis());
    }

    @Override
    public void start() {
        if (running) {
            return;
        }
        startTime = SystemClock.uptimeMillis();
        running = true;
        scheduleSelf(nextFrame, startTime);
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) {
            return;
        }
        float fraction = running
                ? ((SystemClock.uptimeMillis() - startTime) % PERIOD) / (float) PERIOD : 0f;
        paint.setColor(color);
        paint.setAlpha(Color.alpha(color) * alpha / 255);
        drawFrame(canvas, bounds, fraction, paint);
        if (running) {
            unscheduleSelf(nextFrame);
            scheduleSelf(nextFrame, SystemClock.uptimeMillis() + FRAME_DELAY);
        }
    }

    /**
     * Draws one frame. fraction runs from 0 to 1 over one period of the animation; paint carries
     * the colour and may have its alpha lowered.
     */
    protected abstract void drawFrame(Canvas canvas, Rect bounds, float fraction, Paint paint);

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
