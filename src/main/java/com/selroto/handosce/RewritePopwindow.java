/*
 * Builds a share menu as a full-width PopupWindow over an Activity. Each constructor records the
 * upload and gatherScore flags and then calls initView. initView inflates the menu, hides one row
 * when either flag is true, routes the rows' clicks to the caller's listener and dims the host
 * window. The dimming is applied to the Activity window, not the popup: backgroundAlpha sets it to
 * 0.5 as soon as the popup is built and back to 1 when it is dismissed.
 */
package com.selroto.handosce;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * 菜单封装类
 */
public class RewritePopwindow extends PopupWindow {
    private View mView;
    private Boolean upload;
    /**
     * Only the four-argument constructor sets this; the other two leave it false.
     */
    Boolean gatherScore = false;
    public RewritePopwindow(Activity context, View.OnClickListener itemsOnClick) {
        super(context);
        // With upload false and gatherScore left false, the two-argument form hides no row.
        upload = false;
        initView(context, itemsOnClick);
    }
    public RewritePopwindow(Activity context, View.OnClickListener itemsOnClick,Boolean upload) {
        super(context);
        this.upload = upload;
        initView(context, itemsOnClick);
    }

    /**
     * Either flag being true hides the same row, so the two are not told apart beyond that.
     */
    public RewritePopwindow(Activity context, View.OnClickListener itemsOnClick,Boolean upload,Boolean gatherScore) {
        super(context);
        this.upload = upload;
        this.gatherScore = gatherScore;
        initView(context, itemsOnClick);
    }

    private void initView(final Activity context, View.OnClickListener itemsOnClick) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.popupwindow_share, null);

        // Consumes BACK key events that reach the content view, so they do nothing here.
        mView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });
        LinearLayout weiXFriend = (LinearLayout) mView.findViewById(R.id.weixinghaoyou);
        LinearLayout friendster = (LinearLayout) mView.findViewById(R.id.pengyouquan);
        LinearLayout QQFriend = (LinearLayout) mView.findViewById(R.id.qqhaoyou);
        LinearLayout QQZone = (LinearLayout) mView.findViewById(R.id.qqkongjian);
        LinearLayout Email = (LinearLayout) mView.findViewById(R.id.email);
        TextView canaleTv = (TextView) mView.findViewById(R.id.share_cancle);
        if(upload){
            friendster.setVisibility(View.GONE);
        }
        if(gatherScore){
            friendster.setVisibility(View.GONE);
        }
        canaleTv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 销毁弹出框
                dismiss();
                backgroundAlpha(context, 1f);
            }
        });
        // 设置按钮监听
        canaleTv.setOnClickListener(itemsOnClick);
        weiXFriend.setOnClickListener(itemsOnClick);
        friendster.setOnClickListener(itemsOnClick);
        QQFriend.setOnClickListener(itemsOnClick);
        QQZone.setOnClickListener(itemsOnClick);
        Email.setOnClickListener(itemsOnClick);
        // 设置弹出窗体的View
        this.setContentView(mView);
        // 设置弹出窗体的宽
        this.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        // 设置弹出窗体的高
        this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // 设置弹出窗体可点击
        this.setFocusable(false);
        this.setTouchable(true);
        // Touches outside the menu do not close it.
        this.setOutsideTouchable(false);

        // 实例化一个透明的ColorDrawable
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        // The transparent background leaves the inflated layout's own look showing.
        this.setBackgroundDrawable(dw);

        // Dims at construction time, before the caller shows the popup.
        backgroundAlpha(context, 0.5f);// 0.0-1.0
        // 添加pop窗口关闭事件
        this.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(context, 1f);
            }
        });
    }

    /**
     * 设置添加屏幕的背景透明度
     *
     * @param bgAlpha 屏幕透明度0.0-1.0 1表示完全不透明
     */
    public void backgroundAlpha(Activity context, float bgAlpha) {
        // Writes alpha into the Activity window attributes, where 1 is fully opaque and 0.5 is
        // half. FLAG_DIM_BEHIND is added on every call, including the restore to 1, and
        // setAttributes applies the change.
        WindowManager.LayoutParams lp = context.getWindow().getAttributes();
        lp.alpha = bgAlpha; // 0.0-1.0
        context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        context.getWindow().setAttributes(lp);
    }

}
