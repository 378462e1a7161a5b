/*
 * Stand-in for cn.king.swipelibrary.SwipeLayout (a swipe-to-reveal row layout, not served by any
 * Maven registry). The app only names the type, so this is a plain FrameLayout.
 */
package cn.king.swipelibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
