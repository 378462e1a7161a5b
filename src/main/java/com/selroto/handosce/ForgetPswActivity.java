/*
 * Checks the entered phone number's format locally, then asks the account server through
 * CheckTelphone whether the number is registered. A registered number opens SmsCode with the
 * number and a changePassword extra of "1". An unregistered number only gets a toast, and a
 * malformed number or a network error gets an alert. The server address is read from the
 * "ipconfig" entry of the user_info preferences, with a fixed default when it is missing.
 */
package com.selroto.handosce;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.handscore.model.SMSInfo;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.selroto.handosce.tools.Tools;
import com.selroto.utils.SupportDisplay;
import com.selroto.webview.RegisterPhoneActivity;

/**
 * Forgotten password on a phone: a registered number goes on to the SMS code, then to a new password.
 */
public class ForgetPswActivity extends Activity {
    private MyEditText phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forget_psw_layout);
        SupportDisplay.resetAllChildViewParam((LinearLayout) findViewById(R.id.LinearLayoutMain), true);
        ((TextView) findViewById(R.id.title)).setText("忘记密码");
        phone = (MyEditText) findViewById(R.id.phone);
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        phone.setHint("请输入手机号");
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed so that spaces around the number reach neither the format check nor the
                // request.
                checkPhone(phone.getText().toString().trim());
            }
        });
    }

    // CheckTelphone answers success "true" for a number that is free to register.
    private void checkPhone(final String phoneNum) {
        // A bad format stops here, before any network request is made.
        if (!RegisterPhoneActivity.isChinaPhoneLegal(phoneNum)) {
            Tools.AlertMessageEditError("请输入正确的手机号", this);
            return;
        }
        SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
        String url = "http://" + userInfo.getString("ipconfig", "203.0.113.10:8006") + "/api/UserLoginApi/CheckTelphone";
        Ion.with(getApplicationContext())
                .load(url)
                .setBodyParameter("TelMobile", phoneNum)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // Any request error ends here with an alert; result is read only when e is
                        // null.
                        if (e != null) {
                            Tools.AlertMessageEditError("当前网络不可用，请检查网络设置", ForgetPswActivity.this);
                            return;
                        }
                        SMSInfo info = new Gson().fromJson(result.toString(), SMSInfo.class);
                        // "true" means the number is still free, so it has no account whose
                        // password could be reset.
                        if (info.success.equals("true")) {
                            Toast.makeText(ForgetPswActivity.this, "该手机号是未注册用户", Toast.LENGTH_SHORT).show();
                        } else {
                            // Any other answer counts as a registered number, and the flow moves
                            // on to SMS code entry with the number passed along.
                            Intent intent = new Intent(ForgetPswActivity.this, SmsCode.class);
                            intent.putExtra("phoneNum", phoneNum);
                            intent.putExtra("changePassword", "1");
                            startActivity(intent);
                        }
                    }
                });
    }
}
