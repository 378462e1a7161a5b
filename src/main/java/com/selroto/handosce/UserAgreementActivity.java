/*
 * Shows the agreement layout; the back control only finishes, returning to whatever screen opened
 * it.
 */
package com.selroto.handosce;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * The user agreement, opened from the privacy consent at first start.
 */
public class UserAgreementActivity extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_agreement_layout);
        // TVBack has to exist in user_agreement_layout, otherwise findViewById returns null and
        // this call throws.
        findViewById(R.id.TVBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
