/*
 * Full-screen overlay of touch keys: a hint, an exit button, a Shift/ESC/confirm row at the top
 * right, and four direction keys along the bottom. Each KeyButton tracks its own pointer ids and
 * reports press and release of its code to the shared sink, so several fingers can hold different
 * keys at once. Every button is registered in buttons, so release can cancel all held keys on
 * exit, focus loss, detach or resize, keeping the sink from seeing a key stuck down.
 */
package com.cynoria.mkxpz;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public final class QteControls extends FrameLayout {
    /**
     * Gets change on every press and release, and cancel when a held key is force-released.
     */
    private final RoundDirectionalPad.Keys keys;
    private final LinearLayout directions;
    /**
     * Every KeyButton created through key; release walks this list.
     */
    private final ArrayList<KeyButton> buttons = new ArrayList<>();
    /**
     * Percentage applied to the alpha of idle backgrounds.
     */
    private int opacity;

    public QteControls(
            final Context context,
            final int opacityPercent,
            final int left,
            final int right,
            final int up,
            final int down,
            final int confirm,
            final int escape,
            final int shift,
            final RoundDirectionalPad.Keys sink,
            final Runnable exit) {
        super(context);
        keys = sink;
        opacity = opacityPercent;
        // Splitting lets a second finger start its own gesture on a different child, so two keys
        // can be held together.
        setMotionEventSplittingEnabled(true);
        // Being clickable makes the overlay consume touches that land between keys instead of
        // passing them to views behind it.
        setClickable(true);
        setFocusable(false);
        final TextView hint = label("QTE 模式 · 支持多指同时按键");
        hint.setTextSize(13);
        final LayoutParams statusLayout =
                new LayoutParams(-1, dp(40), Gravity.TOP | Gravity.LEFT);
        statusLayout.leftMargin = dp(12);
        // The right margin keeps the hint clear of the 100 dp close button and its 12 dp margin.
        statusLayout.rightMargin = dp(124);
        statusLayout.topMargin = dp(8);
        addView(hint, statusLayout);
        final TextView close = label("退出 QTE");
        close.setContentDescription("退出 QTE 模式");
        close.setBackground(background(false));
        final LayoutParams closeLayout =
                new LayoutParams(dp(100), dp(42), Gravity.TOP | Gravity.RIGHT);
        closeLayout.rightMargin = dp(12);
        closeLayout.topMargin = dp(8);
        addView(close, closeLayout);
        close.setOnClickListener(
                view -> {
                    // Keys are released before the exit callback, so nothing stays held after
                    // leaving.
                    release();
                    exit.run();
                });
        final LinearLayout actions = new LinearLayout(context);
        actions.setMotionEventSplittingEnabled(true);
        actions.addView(key("Shift", shift), cell(64, 48));
        actions.addView(key("ESC", escape), cell(64, 48));
        actions.addView(key("确定", confirm), cell(76, 48));
        final LayoutParams actionLayout =
                new LayoutParams(-2, dp(56), Gravity.TOP | Gravity.RIGHT);
        // Placed at 58 dp, just below the close button, which ends at 8 + 42 = 50 dp.
        actionLayout.topMargin = dp(58);
        actionLayout.rightMargin = dp(8);
        addView(actions, actionLayout);
        directions = new LinearLayout(context);
        directions.setMotionEventSplittingEnabled(true);
        directions.addView(key("←", left), weightedCell());
        directions.addView(key("↑", up), weightedCell());
        directions.addView(key("↓", down), weightedCell());
        directions.addView(key("→", right), weightedCell());
        // 88 dp is only the starting height; onSizeChanged clamps it against the overlay height.
        final LayoutParams directionLayout =
                new LayoutParams(-1, dp(88), Gravity.BOTTOM);
        directionLayout.leftMargin = dp(12);
        directionLayout.rightMargin = dp(12);
        directionLayout.bottomMargin = dp(12);
        addView(directions, directionLayout);
    }

    /**
     * Converts dp to pixels with rounding; at density 1.5, dp(42) is 63 px.
     */
    private int dp(final float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView label(final String value) {
        final TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextColor(Color.WHITE);
        view.setTextSize(16);
        view.setGravity(Gravity.CENTER);
        view.setTypeface(null, Typeface.BOLD);
        view.setFocusable(false);
        return view;
    }

    private GradientDrawable background(final boolean active) {
        final GradientDrawable background = new GradientDrawable();
        // Idle alpha is 255 * opacity / 100, multiplied first so integer division does not
        // truncate to zero; opacity 50 gives alpha 127.
        background.setColor(active ? 0xD69F431F : Color.argb(255 * opacity / 100, 30, 32, 34));
        background.setStroke(dp(1), active ? 0xFFFFC6A9 : 0xFFE4E4E3);
        background.setCornerRadius(dp(18));
        return background;
    }

    private LinearLayout.LayoutParams cell(final int width, final int height) {
        final LinearLayout.LayoutParams layout =
                new LinearLayout.LayoutParams(dp(width), dp(height));
        layout.setMargins(dp(4), dp(4), dp(4), dp(4));
        return layout;
    }

    private LinearLayout.LayoutParams weightedCell() {
        final LinearLayout.LayoutParams layout =
                new LinearLayout.LayoutParams(0, -1, 1);
        layout.setMargins(dp(4), 0, dp(4), 0);
        return layout;
    }

    private KeyButton key(final String label, final int code) {
        final KeyButton button = new KeyButton(label, code);
        buttons.add(button);
        return button;
    }

    /**
     * Buttons that are not held return early, so repeated calls send nothing more to the sink.
     */
    public void release() {
        for (final KeyButton button : buttons) button.release();
    }

    @Override
    public void onWindowFocusChanged(final boolean focused) {
        super.onWindowFocusChanged(focused);
        // Held keys are cancelled when the window loses focus, so none stays down while input goes
        // elsewhere.
        if (!focused) release();
    }

    @Override
    protected void onDetachedFromWindow() {
        release();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(
            final int width,
            final int height,
            final int oldWidth,
            final int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Only an actual change in dimensions releases held keys; a layout pass at the same size
        // leaves them down.
        if (width != oldWidth || height != oldHeight) release();
        final LayoutParams layout = (LayoutParams) directions.getLayoutParams();
        // Row height is a third of the overlay, clamped to 52–88 dp; at density 1, heights of 210,
        // 120 and 300 give 70, 52 and 88.
        layout.height = Math.max(dp(52), Math.min(dp(88), height / 3));
        directions.setLayoutParams(layout);
    }

    private final class KeyButton extends TextView {
        private final int code;
        /**
         * Ids of pointers that went down on this button, kept while they move outside it until
         * lifted.
         */
        private final Set<Integer> pointers = new HashSet<>();
        /**
         * The last state reported to the sink, so change forwards only transitions.
         */
        private boolean held;

        KeyButton(final String label, final int code) {
            super(QteControls.this.getContext());
            this.code = code;
            setText(label);
            // Single-character labels such as the arrows are drawn larger than word labels.
            setTextSize(label.length() == 1 ? 30 : 16);
            setTextColor(Color.WHITE);
            setGravity(Gravity.CENTER);
            setTypeface(null, Typeface.BOLD);
            setFocusable(false);
            setClickable(true);
            setContentDescription("QTE " + label);
            setBackground(QteControls.this.background(false));
        }

        /**
         * Repeated states are ignored, so the sink gets one call per press and one per release.
         */
        private void change(final boolean active) {
            if (held == active) return;
            held = active;
            keys.change(code, active);
            setBackground(QteControls.this.background(active));
        }

        /**
         * Uses cancel instead of change(false) to tell the sink the press was abandoned; pointers
         * are cleared even when not held.
         */
        void release() {
            pointers.clear();
            if (!held) return;
            held = false;
            keys.cancel(code);
            setBackground(QteControls.this.background(false));
        }

        /**
         * The key counts as held while any tracked pointer lies inside the view bounds. Sliding
         * out releases it and sliding back in presses it again, since ids stay tracked until
         * lifted. A pointer missing from the event gives index -1 and is ignored.
         */
        private void update(final MotionEvent event) {
            boolean inside = false;
            for (final int id : pointers) {
                final int index = event.findPointerIndex(id);
                inside |=
                        index >= 0
                        && event.getX(index) >= 0
                        && event.getX(index) < getWidth()
                        && event.getY(index) >= 0
                        && event.getY(index) < getHeight();
            }
            change(inside);
        }

        @Override
        public boolean onTouchEvent(final MotionEvent event) {
            final int action = event.getActionMasked();
            final int index = event.getActionIndex();
            if (action == MotionEvent.ACTION_DOWN) {
                // A fresh gesture drops any stale state before tracking its first pointer.
                release();
                pointers.add(event.getPointerId(index));
                // Stops ancestors from intercepting the rest of this gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
            } else if (action == MotionEvent.ACTION_POINTER_DOWN && !pointers.isEmpty()) {
                pointers.add(event.getPointerId(index));
            } else if (action == MotionEvent.ACTION_POINTER_UP
                    || action == MotionEvent.ACTION_UP) {
                // The lifted pointer is removed before update, so lifting the last finger reports
                // the key up even though that pointer is still in the event.
                pointers.remove(event.getPointerId(index));
            } else if (action == MotionEvent.ACTION_CANCEL) {
                // A cancelled gesture reports cancel to the sink rather than a normal release.
                release();
                return true;
            }
            update(event);
            // Returning true keeps the rest of the gesture coming to this button.
            return true;
        }
    }
}
