/*
 * Stand-in for the FPSAnimator library's SpriteSheetDrawer (com.daasuu.library, not served):
 * draws one frame of a sprite sheet cut into frameWidth x frameHeight
 * cells, framesPerLine to a row, and moves to the next frame every frequency(int) draws; spriteLoop(true) loops.
 */
package com.daasuu.library.drawer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

public class SpriteSheetDrawer {

    private final Bitmap sheet;
    private final int frameWidth;
    private final int frameHeight;
    private final int frameNum;
    private final int framesPerLine;
    private final Rect source = new Rect();
    private final RectF target = new RectF();
    private boolean loop;
    private int frequency = 1;
    private int frame;
    private int ticks;

    public SpriteSheetDrawer(Bitmap sheet, int frameWidth, int frameHeight, int frameNum, int framesPerLine) {
        this.sheet = sheet;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.frameNum = frameNum;
        this.framesPerLine = framesPerLine;
    }

    public SpriteSheetDrawer spriteLoop(boolean loop) {
        this.loop = loop;
        return this;
    }

    public SpriteSheetDrawer frequency(int frequency) {
        this.frequency = Math.max(1, frequency);
        return this;
    }

    public synchronized void draw(Canvas canvas, float x, float y) {
        int column = frame % framesPerLine;
        int row = frame / framesPerLine;
        source.set(column * frameWidth, row * frameHeight,
                (column + 1) * frameWidth, (row + 1) * frameHeight);
        target.set(x, y, x + frameWidth, y + frameHeight);
        canvas.drawBitmap(sheet, source, target, null);
        if (++ticks >= frequency) {
            ticks = 0;
            if (frame + 1 < frameNum) {
                frame++;
            } else if (loop) {
                frame = 0;
            }
        }
    }
}
