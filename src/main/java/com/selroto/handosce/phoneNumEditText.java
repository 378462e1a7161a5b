/*
 * EditText that pins the caret to the end of the text and swallows rapid repeat taps.
 */
package com.selroto.handosce;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

public class phoneNumEditText extends EditText {
    public phoneNumEditText(Context context) {
        super(context);
    }

    public phoneNumEditText(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public phoneNumEditText(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // Any cursor move, by tap or key, is undone by moving the selection to the end, so the
        // caret cannot stay mid-text.
        super.onSelectionChanged(selStart, selEnd);
        // 光标始终保持在末尾
        setSelection(getText().length());
    }

    /**
     * Time of the last ACTION_DOWN, updated even when that press is swallowed.
     */
    private long lastTime = 0L;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean flag;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                long curTime = System.currentTimeMillis();
                // 500毫秒内的连续按下被忽略
                if (curTime - lastTime < 500L) {
                    // Swallowed presses still refresh lastTime, so a steady run of taps keeps
                    // being ignored. With downs at t, t+300 and t+700 ms, the first passes and the
                    // other two are swallowed, because each gap (300, then 400) is under 500.
                    flag = true;
                    lastTime = curTime;
                } else {
                    lastTime = curTime;
                    flag = super.onTouchEvent(event);
                }
                break;
            // Moves and ups still reach EditText, even after a swallowed down.
            default:
                flag = super.onTouchEvent(event);
                break;
        }
        return flag;
    }
}
