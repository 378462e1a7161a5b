package com.selroto.handosce.tools;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.selroto.handosce.R;

/**
 * The privacy consent dialog shown at launch. Its layout holds tv_privacy_tips, btn_exit and
 * btn_enter, which the caller looks up before show(); only the two buttons close it.
 */
public class PrivacyDialog extends Dialog {

    public PrivacyDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_private_layout);
        setCancelable(false);
    }
}
