/*
 * Collects a nickname during sign-up and forwards it. onCreate inflates a shared layout and
 * rescales its children through SupportDisplay. init then reuses the layout's title and phone
 * field for the nickname. The next button passes the incoming phone number, the trimmed nickname
 * and a changePassword flag of "0" on to PassValidationActivity.
 */
package com.selroto.handosce;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selroto.utils.SupportDisplay;

public class RegistNickNameActivity extends Activity {
    private LinearLayout back;
    private Button next;
    private TextView titile;
    private MyEditText nikeName;
    private LinearLayout LinearLayoutMain;
    /**
     * Intent that opened this screen, kept so the next-button handler can read its "phoneNum"
     * extra later.
     */
    Intent intentold;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is shared with another screen, so init retitles it and repurposes its views.
        setContentView(R.layout.forget_psw_layout);
        LinearLayoutMain = (LinearLayout)findViewById(R.id.LinearLayoutMain);
        SupportDisplay.resetAllChildViewParam(LinearLayoutMain,true);
        init();
    }

    private void init() {
        intentold = getIntent();
       back= (LinearLayout) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
       titile= (TextView) findViewById(R.id.title);
        titile.setText("设置昵称");
       // The field with id phone becomes the nickname input; the text input type and hint set
       // below replace the phone setup.
       nikeName= (MyEditText) findViewById(R.id.phone);
        nikeName.setInputType(InputType.TYPE_CLASS_TEXT);
        nikeName.setHint("请输入昵称");

        // Caps input at 10 characters; the filter cuts off longer typed or pasted text.
        InputFilter[] fil_length = {new InputFilter.LengthFilter(10)};
        nikeName.setFilters(fil_length);
       next= (Button) findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(RegistNickNameActivity.this,PassValidationActivity.class);
                intent.putExtra("phoneNum",intentold.getStringExtra("phoneNum"));
                intent.putExtra("nikeName",nikeName.getText().toString().trim());
                // "0" here, whereas SmsCode sends "1" on its password-change path.
                intent.putExtra("changePassword","0");

                startActivity(intent);
            }
        });
    }
}
