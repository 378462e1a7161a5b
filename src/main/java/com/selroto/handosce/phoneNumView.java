/*
 * Six-digit code input drawn as six bordered cells, with an invisible edit field stretched over
 * them to capture the typing. Every text change copies the field's characters into the cells, one
 * per cell, and then tells the listener whether all six are filled. getEditContent returns the raw
 * field text. The listener can be set at any time; changes made before it is set only update the
 * cells.
 */
package com.selroto.handosce;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The SMS code box: a row of digit cells with a transparent phoneNumEditText laid over them that
 * takes the typing. inputComplete fires when every cell is filled, invalidContent on any change
 * that leaves a cell empty.
 */
public class phoneNumView extends FrameLayout {

    public interface InputCompleteListener {
        void inputComplete();

        void invalidContent();
    }

    /**
     * Drives the cell count, the length filter and the completeness test together.
     */
    private static final int COUNT = 6;
    private final TextView[] cells = new TextView[COUNT];
    private final phoneNumEditText edit;
    private InputCompleteListener inputCompleteListener;

    public phoneNumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sizes in dp are multiplied by density to get pixels. On a density 2 screen the cells are
        // 96 px tall, with 8 px side margins and 2 px borders.
        float density = getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(context);
        for (int i = 0; i < COUNT; i++) {
            cells[i] = new TextView(context);
            cells[i].setGravity(Gravity.CENTER);
            cells[i].setTextSize(22);
            cells[i].setTextColor(getResources().getColor(R.color.black));
            GradientDrawable border = new GradientDrawable();
            border.setStroke((int) density, getResources().getColor(R.color.lineback));
            cells[i].setBackground(border);
            // Width 0 with weight 1 splits the row's width equally among the six cells.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, (int) (48 * density), 1);
            lp.setMargins((int) (4 * density), 0, (int) (4 * density), 0);
            row.addView(cells[i], lp);
        }
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Added after the row, so it lies on top in the FrameLayout and receives the touches and
        // focus.
        edit = new phoneNumEditText(context);
        edit.setBackgroundColor(Color.TRANSPARENT);
        // With the text transparent and the cursor hidden, only the copies in the cells are
        // visible.
        edit.setTextColor(Color.TRANSPARENT);
        edit.setCursorVisible(false);
        edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The filter stops input past six characters, so the cell loop never meets more characters
        // than cells.
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(COUNT)});
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                for (int i = 0; i < COUNT; i++) {
                    // Example: the text "123" fills cells 0 to 2 and empties cells 3 to 5, which
                    // also clears cells after a deletion.
                    cells[i].setText(i < s.length() ? String.valueOf(s.charAt(i)) : "");
                }
                if (inputCompleteListener != null) {
                    // Any length short of six, including empty after deletions, is reported as
                    // invalidContent.
                    if (s.length() == COUNT) {
                        inputCompleteListener.inputComplete();
                    } else {
                        inputCompleteListener.invalidContent();
                    }
                }
            }
        });
        addView(edit, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public String getEditContent() {
        return edit.getText().toString();
    }

    public void setInputCompleteListener(InputCompleteListener listener) {
        inputCompleteListener = listener;
    }
}
