package com.selroto.webview.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.handscore.model.PublicPara;
import com.selroto.handosce.R;

/**
 * The signature pad of the exam screens: WritePadDialog's pad, without its per-user "remember"
 * checkbox (exam logins have no user id). OK needs a stroke, hands the Bitmap to the listener,
 * closes and sends handler message 10, which starts the caller's upload.
 */
public class WritePadDialogForOsve extends WritePadDialog {

    public WritePadDialogForOsve(Context context, DialogListener dialogListener, Handler handler) {
        super(context, dialogListener, handler);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.checkboxMain).setVisibility(View.GONE);
        findViewById(R.id.tablet_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFastClick()) {
                    return;
                }
                if (!PublicPara.bflag) {
                    new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                            .setTitle("提示")
                            .setMessage("请先签名再点击提交")
                            .setPositiveButton("确定", null)
                            .show();
                    return;
                }
                dialogListener.refreshActivity(mView.getCachebBitmap());
                dismiss();
                handler.sendEmptyMessage(10);
            }
        });
    }
}
