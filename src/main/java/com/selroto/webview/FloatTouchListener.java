/*
 * On down, the listener records the raw start point and the offset grabbed inside the view. It
 * returns false, so the view still handles its own press and click, and moves within the touch
 * slop are passed on the same way. Past the slop, each move sets params.x and params.y from the
 * raw finger position minus bounds.left or topOffset and minus the grab offset, clamped by moveTo.
 * On release after a drag, the button snaps to the nearer side, and the callback gets its
 * position, the side, and y as a fraction of the bounds height.
 */
package com.selroto.webview;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsoluteLayout;

/**
 * Drags a floating button inside bounds (on screen) by moving its AbsoluteLayout position, and
 * on release snaps it to the nearer side. A touch that does not move past the touch slop is left
 * to the view, so its click still fires.
 */
public class FloatTouchListener implements View.OnTouchListener {

    public interface FloatButtonCallback {
        void onPositionChanged(int x, int y, int horizontalGravity, float verticalScale);

        void onTouch();
    }

    private final Rect bounds;
    private final View floatView;
    private final AbsoluteLayout.LayoutParams params;
    private final int topOffset, edgePadding, touchSlop;
    private FloatButtonCallback callback;
    private float downX, downY, grabX, grabY;
    private boolean dragging;

    public FloatTouchListener(Context context, Rect bounds, View floatView,
                              AbsoluteLayout.LayoutParams params, int topOffset, int edgePadding) {
        this.bounds = bounds;
        this.floatView = floatView;
        this.params = params;
        this.topOffset = topOffset;
        this.edgePadding = edgePadding;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setFloatButtonCallback(FloatButtonCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                grabX = event.getX();
                grabY = event.getY();
                dragging = false;
                if (callback != null) {
                    callback.onTouch();
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(event.getRawX() - downX, event.getRawY() - downY) < touchSlop) {
                    return false;
                }
                dragging = true;
                // Worked example: with a raw X of 500, a bounds.left of 0 and the view grabbed 40
                // px from its left edge, x is 460 before clamping.
                moveTo((int) (event.getRawX() - bounds.left - grabX), (int) (event.getRawY() - topOffset - grabY));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    return false;
                }
                // The button's centre is compared with the bounds centre. With a 1080 px width and
                // a 100 px button at x 400, the centre 450 is below 540, so the button goes left.
                boolean left = params.x + floatView.getWidth() / 2 < bounds.width() / 2;
                // moveTo clamps the target of 0 or the full width to edgePadding or to width minus
                // button width minus edgePadding, so the button lands just inside the edge.
                moveTo(left ? 0 : bounds.width(), params.y);
                // The pressed state is cleared, because the drag consumed the events the view
                // would have used to release it.
                v.setPressed(false);
                if (callback != null) {
                    // A y of 600 inside bounds 1200 px tall gives a verticalScale of 0.5.
                    callback.onPositionChanged(params.x, params.y, left ? Gravity.LEFT : Gravity.RIGHT,
                            (float) params.y / bounds.height());
                }
                return true;
        }
        return false;
    }

    private void moveTo(int x, int y) {
        // Each axis is clamped so the whole button stays edgePadding inside the bounds.
        params.x = Math.max(edgePadding, Math.min(x, bounds.width() - floatView.getWidth() - edgePadding));
        params.y = Math.max(edgePadding, Math.min(y, bounds.height() - floatView.getHeight() - edgePadding));
        floatView.setLayoutParams(params);
    }
}
