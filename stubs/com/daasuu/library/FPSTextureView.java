/*
 * Stand-in for the FPSAnimator library (com.daasuu.library, not served): a transparent
 * TextureView that, once ticking, redraws its container's display objects on a timer thread.
 * addChild(container) sets the container, tickStart() starts ticking, tickStop() stops and clears
 * the view.
 */
package com.daasuu.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import java.util.Timer;
import java.util.TimerTask;

public class FPSTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    private static final long FRAME_PERIOD = 1000 / 30;

    private Container container = new Container();
    private Timer timer;

    public FPSTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOpaque(false);
        setSurfaceTextureListener(this);
    }

    /** Sets the container whose children are drawn on each tick. */
    public FPSTextureView addChild(Container container) {
        this.container = container;
        return this;
    }

    /** Starts drawing a frame every FRAME_PERIOD ms on a timer thread. */
    public synchronized void tickStart() {
        if (timer != null) {
            return;
        }
        timer = new Timer("FPSTextureView");
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                drawFrame(false);
            }
        }, 0, FRAME_PERIOD);
    }

    /** Stops the ticks and clears what was drawn. May be called from any thread. */
    public synchronized void tickStop() {
        if (timer == null) {
            return;
        }
        timer.cancel();
        timer = null;
        drawFrame(true);
    }

    private void drawFrame(boolean clearOnly) {
        synchronized (this) {
            if (!isAvailable()) {
                return;
            }
            Canvas canvas = lockCanvas();
            if (canvas == null) {
                return;
            }
            try {
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                if (!clearOnly) {
                    container.draw(canvas);
                }
            } finally {
                unlockCanvasAndPost(canvas);
            }
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public synchronized boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
