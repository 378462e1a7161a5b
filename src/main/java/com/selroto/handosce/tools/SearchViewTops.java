package com.selroto.handosce.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

/**
 * The one-line search box at the top of the mark sheet lists: Enter is the keyboard's search
 * action, which reaches the screen's OnEditorActionListener.
 */
public class SearchViewTops extends EditText {
    public SearchViewTops(Context context) {
        this(context, null);
    }

    public SearchViewTops(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    }
}
