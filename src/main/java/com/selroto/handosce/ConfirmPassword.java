/*
 * Checks the logged-in user's password with the server before a password change. The next button
 * posts the UID and the trimmed password to a check endpoint at the address saved in preferences.
 * A true reply opens PassValidationActivity with extras marking a password change and carrying the
 * stored phone number. A false reply shows a fixed prompt to enter the correct login password.
 */
package com.selroto.handosce;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.handscore.model.HandLoginInfo;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.selroto.utils.SupportDisplay;
import com.selroto.webview.GlobalSetting;

/**
 * 验证密码
 */

public class ConfirmPassword extends Activity {
    LinearLayout main,back;
    MyEditText password;
    Button next;

    /**
     * oncreate初始化函数
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirm_password);
        main = (LinearLayout) findViewById(R.id.main);
        SupportDisplay.resetAllChildViewParam(main, true);
        password = (MyEditText) findViewById(R.id.password);
        back = (LinearLayout) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmPassword.this.finish();
            }
        });
        next = (Button) findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmPassword();
            }
        });
    }
    /**
     * Shares the class's name but is an ordinary private method. It builds the URL the same way as
     * ChangeName, from the ipconfig preference or a built-in host.
     */
    private void ConfirmPassword() {
        String url = "http://";
        final GlobalSetting myApp = (GlobalSetting)ConfirmPassword.this.getApplication();
        SharedPreferences perf = getSharedPreferences("user_info", Context.MODE_PRIVATE);
        String ip = perf.getString("ipconfig", "203.0.113.10:8006");
        url = url + ip + "/api/UserLoginApi/CheckPassword";
        Ion.with(ConfirmPassword.this)
                .load(url)
                .setBodyParameter("UID",myApp.getU_ID())
                .setBodyParameter("Password",password.getText().toString().trim())
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // The request error e is not read. A null result, e.g. after a network
                        // failure, does nothing, and any parse failure or missing success value is
                        // toasted as exception text.
                        try {
                            if (result != null) {
                                Gson gson = new Gson();
                                HandLoginInfo info = gson.fromJson(result.toString(), HandLoginInfo.class);
                                if (info != null) {
                                    String nCase = info.success;
                                    String msg = info.msg;
                                    if (nCase.equals("false")) {
                                        Toast.makeText(ConfirmPassword.this, "请输入正确的登录密码", Toast.LENGTH_SHORT).show();

                                    }
                                    // This screen is not finished, so backing out of the next step
                                    // returns here with the password still typed.
                                    if (nCase.equals("true")) {
                                        Intent intent = new Intent(ConfirmPassword.this, PassValidationActivity.class);
                                        // changepass is the int 0 while changePassword is the
                                        // string "1", so the receiver must read each with the
                                        // getter of matching type.
                                        intent.putExtra("changepass",0);
                                        intent.putExtra("changePassword","1");
                                        // phoneNum comes from the application object, so it is
                                        // whatever was stored there earlier.
                                        intent.putExtra("phoneNum",myApp.getTelPhone());
                                        startActivity(intent);
                                    }
                                }
                            }
                        } catch (Exception eJson) {
                            Toast.makeText(ConfirmPassword.this.getApplicationContext(), eJson + "", Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }
}
