/*
 * Applies the initial scale to every listed TextView at construction. It then routes the touches
 * of view through a ScaleGestureDetector, and each scale callback multiplies the current sizes
 * again by that event's factor, so sizes compound across gestures with no lower or upper limit.
 */
package com.selroto.handosce.tools;

import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.TextView;

import java.util.List;

/**
 * Scales the text size of the given TextViews by scale, and lets a two-finger pinch on view
 * scale them further.
 */
public class ZoomTextView {

    public ZoomTextView(View view, float scale, final List<TextView> textViews) {
        zoom(textViews, scale);
        final ScaleGestureDetector detector = new ScaleGestureDetector(view.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector d) {
                        zoom(textViews, d.getScaleFactor());
                        return true;
                    }
                });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                detector.onTouchEvent(event);
                // Consuming only multi-finger events leaves single taps and scrolls to the view's
                // own handling.
                return event.getPointerCount() > 1;
            }
        });
    }

    private static void zoom(List<TextView> textViews, float scale) {
        for (TextView tv : textViews) {
            // getTextSize is in pixels, so the new size is set in PX too. For example, 30 px times
            // a factor of 1.1 gives 33 px.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * scale);
        }
    }
}
