/*
 * Stand-in for me.kareluo.ui.OptionMenu of the popup-menu library "PopupMenuView" (not served by
 * any Maven registry): one item of an inflated menu resource.
 */
package me.kareluo.ui;

import android.view.MenuItem;

public class OptionMenu {
    private final String title;

    public OptionMenu(MenuItem item) {
        title = item.getTitle() == null ? null : item.getTitle().toString();
    }

    public CharSequence getTitle() {
        return title;
    }
}
