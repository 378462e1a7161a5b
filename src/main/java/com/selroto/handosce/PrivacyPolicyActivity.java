/*
 * Shows the privacy policy string resource with the part from "（一）" up to "（二）" in bold, and
 * closes the screen when the back view is tapped.
 */
package com.selroto.handosce;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selroto.utils.SupportDisplay;

public class PrivacyPolicyActivity extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_policy_layout);
        LinearLayout main = findViewById(R.id.main);
        SupportDisplay.resetAllChildViewParam(main,true);
        TextView textView = findViewById(R.id.textView);
        TextView TVBack = findViewById(R.id.TVBack);
        String private_policy = getResources().getString(R.string.private_policy);
        SpannableString spannableString = new SpannableString(private_policy);
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        // The bold span runs from the start of "（一）" to the start of "（二）", exclusive, so the
        // second heading stays normal. Both markers must be in the resource, with "（一）" first; a
        // missing one gives index -1 and setSpan rejects it.
        spannableString.setSpan(boldSpan,private_policy.indexOf("（一）"),private_policy.indexOf("（二）"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString);
        TVBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
}
