/*
 * Stand-in for me.kareluo.ui.PopupMenuView of the popup-menu library "PopupMenuView" (not served
 * by any Maven registry), in the modified form the app calls: a PopupWindow whose content is the
 * given layout (a ViewGroup) holding an OptionMenuView of the inflated menu's items. A tap calls
 * back the listener and closes the popup when it returns true; backgroundAlpha dims the window of
 * the given activity (its OnDismissListener restores it).
 */
package me.kareluo.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

public class PopupMenuView extends PopupWindow {
    private final Context context;
    private final Activity activity;
    private final OptionMenuView menuView;

    public PopupMenuView(Context context, int layoutRes, Activity activity) {
        super(context);
        this.context = context;
        this.activity = activity;
        ViewGroup root = (ViewGroup) LayoutInflater.from(context).inflate(layoutRes, null);
        menuView = new OptionMenuView(context);
        root.addView(menuView);
        setContentView(root);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
    }

    public void inflate(int menuRes, Menu menu) {
        new MenuInflater(context).inflate(menuRes, menu);
        List<OptionMenu> menus = new ArrayList<OptionMenu>();
        for (int i = 0; i < menu.size(); i++) {
            menus.add(new OptionMenu(menu.getItem(i)));
        }
        menuView.setOptionMenus(menus);
    }

    public void setOnMenuClickListener(final OptionMenuView.OnOptionMenuClickListener listener) {
        menuView.setOnOptionMenuClickListener(new OptionMenuView.OnOptionMenuClickListener() {
            @Override
            public boolean onOptionMenuClick(int position, OptionMenu menu) {
                boolean handled = listener.onOptionMenuClick(position, menu);
                if (handled) {
                    dismiss();
                }
                return handled;
            }
        });
    }

    public void setOrientation(int orientation) {
        menuView.setOrientation(orientation);
    }

    public void backgroundAlpha(float alpha) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = alpha;
        activity.getWindow().setAttributes(lp);
    }

    public void show(View anchor) {
        showAsDropDown(anchor);
    }
}
