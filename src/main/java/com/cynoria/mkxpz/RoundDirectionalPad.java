/*
 * A round on-screen direction pad that turns one tracked finger into at most one held direction,
 * reporting the caller's key codes through Keys. Touch events give the finger's offset from the
 * centre. change() always releases the old key before pressing the new one. release() cancels the
 * held key when the gesture is lost or the view leaves the window. onDraw reads the shared current
 * field to highlight that direction, and a code of 0 means nothing is held.
 */
package com.cynoria.mkxpz;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public final class RoundDirectionalPad extends View {
    private final int opacity;
    private final int left;
    private final int right;
    private final int up;
    private final int down;
    private final Keys keys;

    /**
     * Key code currently held, or 0 when none.
     */
    private int current;
    /**
     * Id of the finger that owns the pad, or -1 when none; other fingers never change the
     * direction.
     */
    private int pointer = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public interface Keys {
        void change(int key, boolean pressed);

        /**
         * Used for lost gestures rather than a normal lift, so implementers can override it to
         * tell the two apart.
         */
        default void cancel(int key) {
            change(key, false);
        }
    }

    public RoundDirectionalPad(Context context, int opacity, int left, int right, int up, int down, Keys keys) {
        super(context);
        this.opacity = opacity;
        this.left = left;
        this.right = right;
        this.up = up;
        this.down = down;
        this.keys = keys;
        setContentDescription("方向键，可滑动切换方向");
        setFocusable(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A new gesture first drops any key still held, and stopping parent interception keeps
            // a scrolling parent from taking over the drag.
            release();
            pointer = event.getPointerId(0);
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            release();
            return true;
        }
        // Lifting any finger other than the owner leaves the pad pressed.
        if (action == MotionEvent.ACTION_UP || (action == MotionEvent.ACTION_POINTER_UP && event.getPointerId(event.getActionIndex()) == pointer)) {
            pointer = -1;
            change(0);
            return true;
        }

        int index = event.findPointerIndex(pointer);
        // When the owning pointer is not in this event, including when pointer is -1, the held key
        // is cancelled.
        if (index < 0) {
            release();
            return true;
        }

        // Pick the dominant axis once the finger leaves the small dead zone around the centre
        float x = event.getX(index) - getWidth() / 2f;
        float y = event.getY(index) - getHeight() / 2f;
        int next = 0;
        // The dead zone uses the sum of both offsets: at width 200 the threshold is 9 px, so an
        // offset of (6, 4) sums to 10 and selects right. Equal offsets pick the vertical axis.
        if (Math.abs(x) + Math.abs(y) > getWidth() * 0.045f) {
            if (Math.abs(x) > Math.abs(y)) {
                next = x < 0 ? left : right;
            } else {
                next = y < 0 ? up : down;
            }
        }
        change(next);
        return true;
    }

    private void change(int direction) {
        // Moving within the same direction makes no callbacks.
        if (direction == current) return;
        if (current != 0) keys.change(current, false);
        current = direction;
        if (current != 0) keys.change(current, true);
        invalidate();
    }

    public void release() {
        pointer = -1;
        if (current != 0) {
            // current is cleared before the callback, so a re-entrant call sees nothing held.
            int pressed = current;
            current = 0;
            keys.cancel(pressed);
            invalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        release();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        float cx = width / 2f;
        float cy = height / 2f;
        float radius = Math.min(width, height) * 0.44f;
        paint.setStyle(Paint.Style.FILL);
        // opacity is a percentage, so 50 gives alpha 127.
        paint.setColor(Color.argb(opacity * 255 / 100, 30, 32, 34));
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(0xffe4e4e3);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getResources().getDisplayMetrics().density);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.FILL);
        if (current != 0) {
            paint.setColor(0xaad7754e);
            // The highlight sits under the matching arrow glyph drawn below; right is tested
            // before left and down before up.
            float px = current == right ? width * 0.82f : current == left ? width * 0.18f : cx;
            float py = current == down ? height * 0.81f : current == up ? height * 0.19f : cy;
            canvas.drawCircle(px, py, width * 0.15f, paint);
        }
        paint.setColor(0xffe4e4e3);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(width * 0.18f);
        canvas.drawText("▲", cx, height * 0.27f, paint);
        canvas.drawText("▼", cx, height * 0.89f, paint);
        canvas.drawText("◀", width * 0.18f, cy + width * 0.06f, paint);
        canvas.drawText("▶", width * 0.82f, cy + width * 0.06f, paint);
    }
}
