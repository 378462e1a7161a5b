/*
 * Stand-in for me.kareluo.ui.OptionMenuView of the popup-menu library "PopupMenuView" (not served
 * by any Maven registry): a row or column of the menu's item titles that reports the tapped one.
 */
package me.kareluo.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each menu title as a plain padded TextView. A tap reports the item's position and its
 * OptionMenu to the listener, if one is set.
 */
public class OptionMenuView extends LinearLayout {

    public interface OnOptionMenuClickListener {
        boolean onOptionMenuClick(int position, OptionMenu menu);
    }

    private OnOptionMenuClickListener listener;

    public OptionMenuView(Context context) {
        super(context);
    }

    public void setOptionMenus(final List<OptionMenu> menus) {
        removeAllViews();
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < menus.size(); i++) {
            final int position = i;
            TextView item = new TextView(getContext());
            item.setText(menus.get(i).getTitle());
            item.setPadding(2 * padding, padding, 2 * padding, padding);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onOptionMenuClick(position, menus.get(position));
                    }
                }
            });
            addView(item);
        }
    }

    public void setOnOptionMenuClickListener(OnOptionMenuClickListener listener) {
        this.listener = listener;
    }
}
