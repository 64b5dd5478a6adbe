/*
 * Keeps two rectangles in view pixels: the image bounds CropImageView passes in after layout, and
 * the crop window it reads back. Changes to the bounds, the ratio or the fixed flag rebuild the
 * window through resetWindow. After that, ACTION_DOWN picks the hold through grab, ACTION_MOVE
 * offsets the window or calls resize, and any other action lets go.
 */
package com.renrivio.renrivio.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The crop window drawn over the image of a CropImageView: the outside is dimmed, the window has
 * a border and rule-of-thirds guidelines. Dragging inside moves it, dragging a corner resizes it
 * (the opposite corner stays put); it never leaves the image and keeps the aspect ratio when that
 * is fixed.
 */
public class CropOverlayView extends View {

    private static final int NONE = -1;
    /**
     * One past the corner indices, so a single int covers corner, interior and nothing held.
     */
    private static final int MOVE = 4;

    private final RectF image = new RectF();
    private final RectF window = new RectF();
    private int aspectX = 1;
    private int aspectY = 1;
    private boolean fixAspect;
    private int guidelines;

    /** 0-3: the corner held (left-top, right-top, left-bottom, right-bottom), MOVE or NONE. */
    private int held = NONE;
    /**
     * Updated after every event, ACTION_DOWN included, so each move applies only the travel since
     * the previous event.
     */
    private float lastX;
    private float lastY;

    private final Paint shade = new Paint();
    private final Paint border = new Paint();
    private final Paint lines = new Paint();
    /**
     * At density 2 this gives a 48 px catch circle around each corner and an 80 px minimum size.
     */
    private final float touchRadius;
    private final float minSize;

    public CropOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        touchRadius = 24 * density;
        minSize = 40 * density;
        shade.setColor(0xAA000000);
        border.setColor(Color.WHITE);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(2 * density);
        lines.setColor(0x99FFFFFF);
        lines.setStrokeWidth(density);
    }

    void setImageBounds(RectF bounds) {
        // A relayout with the same bounds keeps the window the user adjusted; only a real change
        // resets it.
        if (!bounds.equals(image)) {
            image.set(bounds);
            resetWindow();
        }
    }

    /**
     * Returns the live field, not a copy; getCropWindow does the same.
     */
    RectF getImageBounds() {
        return image;
    }

    RectF getCropWindow() {
        return window;
    }

    void setAspectRatio(int x, int y) {
        aspectX = x;
        aspectY = y;
        resetWindow();
    }

    void setFixedAspectRatio(boolean fixed) {
        fixAspect = fixed;
        resetWindow();
    }

    void setGuidelines(int mode) {
        guidelines = mode;
        invalidate();
    }

    private boolean keepsRatio() {
        // Zero or negative parts leave the window free and keep resetWindow and resize from
        // dividing by zero.
        return fixAspect && aspectX > 0 && aspectY > 0;
    }

    /** The largest window (of the ratio, when fixed) that fits the image, centred on it. */
    private void resetWindow() {
        float w = image.width();
        float h = image.height();
        if (keepsRatio()) {
            // For example, a 300x200 image at 1:1 gives 300 > 200, so w becomes 200 and the window
            // is a centred 200x200 square.
            if (w * aspectY > h * aspectX) {
                w = h * aspectX / aspectY;
            } else {
                h = w * aspectY / aspectX;
            }
        }
        window.set(image.centerX() - w / 2, image.centerY() - h / 2, image.centerX() + w / 2, image.centerY() + h / 2);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The side bands span only the window's height, so no area is darkened twice.
        canvas.drawRect(0, 0, getWidth(), window.top, shade);
        canvas.drawRect(0, window.bottom, getWidth(), getHeight(), shade);
        canvas.drawRect(0, window.top, window.left, window.bottom, shade);
        canvas.drawRect(window.right, window.top, getWidth(), window.bottom, shade);
        if (guidelines == 2 || (guidelines == 1 && held != NONE)) {
            for (int i = 1; i < 3; i++) {
                float x = window.left + window.width() * i / 3;
                float y = window.top + window.height() * i / 3;
                canvas.drawLine(x, window.top, x, window.bottom, lines);
                canvas.drawLine(window.left, y, window.right, y, lines);
            }
        }
        canvas.drawRect(window, border);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                held = grab(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (held == MOVE) {
                    // Each delta is clamped to the gaps between the window and the image edges;
                    // for example, with the window 10 px right of image.left, a move of -30 shifts
                    // it only -10.
                    window.offset(Math.max(image.left - window.left, Math.min(x - lastX, image.right - window.right)),
                            Math.max(image.top - window.top, Math.min(y - lastY, image.bottom - window.bottom)));
                } else if (held != NONE) {
                    resize(x, y);
                }
                break;
            // A second pointer also lands here and releases the hold.
            default:
                held = NONE;
                break;
        }
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    private int grab(float x, float y) {
        // Corners are tested before the interior, so a touch near a corner resizes the window even
        // when it lands inside it.
        for (int corner = 0; corner < 4; corner++) {
            float cx = corner % 2 == 0 ? window.left : window.right;
            float cy = corner < 2 ? window.top : window.bottom;
            if (Math.hypot(x - cx, y - cy) <= touchRadius) {
                return corner;
            }
        }
        return window.contains(x, y) ? MOVE : NONE;
    }

    /** The held corner follows the finger; the opposite corner is the anchor. */
    private void resize(float x, float y) {
        boolean left = held % 2 == 0;
        boolean top = held < 2;
        float anchorX = left ? window.right : window.left;
        float anchorY = top ? window.bottom : window.top;
        float maxW = left ? anchorX - image.left : image.right - anchorX;
        float maxH = top ? anchorY - image.top : image.bottom - anchorY;
        // Capped by the room available, so the floor never exceeds maxW or maxH.
        float min = Math.min(minSize, Math.min(maxW, maxH));
        // A finger dragged past the anchor gives a negative size, which is raised to min, so the
        // window never flips.
        float w = Math.min(Math.max(left ? anchorX - x : x - anchorX, min), maxW);
        float h = Math.min(Math.max(top ? anchorY - y : y - anchorY, min), maxH);
        if (keepsRatio()) {
            // follow the larger move, then shrink until it fits the image
            if (w * aspectY > h * aspectX) {
                h = w * aspectY / aspectX;
            } else {
                w = h * aspectX / aspectY;
            }
            // For example, at 1:1 with maxW 300, maxH 100, w 250 and h 80: h becomes 250, then is
            // cut to 100, and w to 100. The next check can only lower h, so both limits hold.
            if (h > maxH) {
                h = maxH;
                w = h * aspectX / aspectY;
            }
            if (w > maxW) {
                w = maxW;
                h = w * aspectY / aspectX;
            }
        }
        window.set(left ? anchorX - w : anchorX, top ? anchorY - h : anchorY, left ? anchorX : anchorX + w, top ? anchorY : anchorY + h);
    }
}
