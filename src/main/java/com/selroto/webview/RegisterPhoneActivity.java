/*
 * First step of phone registration. A text watcher enables the next button only at exactly 11
 * characters. A tap then passes a 2-second debounce, a network check and a mainland mobile-number
 * regex before the number is posted to CheckTelphone. If the server allows it, SmsCode opens with
 * the number as "phoneNum"; otherwise an inline message says the number is already registered. The
 * login link opens HandOsceLogin.
 */
package com.selroto.webview;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.handscore.model.SMSInfo;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.selroto.handosce.HandOsceLogin;
import com.selroto.handosce.MyEditText;
import com.selroto.handosce.R;
import com.selroto.handosce.SmsCode;
import com.selroto.handosce.tools.Tools;
import com.selroto.utils.SupportDisplay;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class RegisterPhoneActivity extends Activity {
    private TextView login, toast;
    MyEditText phone;
    Button registNext;
    /**
     * Latest text from onTextChanged, read in afterTextChanged, which runs after it for the same
     * edit, so it is set by then.
     */
    private CharSequence temp;
    TextWatcher textWatcher;
    private LinearLayout LinearLayoutMain;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist_phone);
        LinearLayoutMain = (LinearLayout) findViewById(R.id.LinearLayoutMain);
        // Rescales the layout tree before init looks up its child views.
        SupportDisplay.resetAllChildViewParam(LinearLayoutMain, true);
        init();
    }

    private void init() {
        toast = (TextView) findViewById(R.id.toast);
        login = (TextView) findViewById(R.id.login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterPhoneActivity.this, HandOsceLogin.class);
                startActivity(intent);
            }
        });
        phone = (MyEditText) findViewById(R.id.phone);
        registNext = (Button) findViewById(R.id.registNext);
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //记录输入的文本
                temp = s;
            }

            @Override
            public void afterTextChanged(Editable s) {
                //检测到文字变换之后
                toast.setVisibility(View.GONE);
                // Counts raw characters, not digits; " 1381234567" (a space plus 10 digits)
                // enables the button but trims to 10 digits and then fails isChinaPhoneLegal on
                // tap.
                if (temp.length() == 11) {
                    //如果是11位，则按钮可点击
                    registNext.setBackgroundResource(R.drawable.corner_view);
                    registNext.setEnabled(true);
                } else {
                    //如果字符不是11位，则按钮不可点击
                    registNext.setBackgroundResource(R.drawable.corner_view_white);
                    registNext.setEnabled(false);
                }
            }
        };
        phone.addTextChangedListener(textWatcher);
        registNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps within 2000 ms of the previous one are ignored; because each tap resets the
                // timer, tapping every 1.5 s after the first keeps every later tap ignored.
                if (!isFastClick()) {
                    if (Tools.isNetworkConnected(RegisterPhoneActivity.this)) { //有网络的情况
                        // The trimmed text is checked here; the watcher only checks length, so the
                        // format is enforced at this point.
                        if (isChinaPhoneLegal(phone.getText().toString().trim())) {
                            //如果手机号正确就验证手机号是否能注册
                            String url = "http://";
                            SharedPreferences preferences = getSharedPreferences("user_info", MODE_PRIVATE);
                            String ip = preferences.getString("ipconfig", "203.0.113.10:8006");
                            url = url + ip + "/api/UserLoginApi/CheckTelphone";
                            Ion.with(getApplicationContext())
                                    .load(url)
                                    .setBodyParameter("TelMobile", phone.getText().toString().trim())
                                    .asJsonObject()
                                    .setCallback(new FutureCallback<JsonObject>() {
                                        @Override
                                        public void onCompleted(Exception e, JsonObject result) {
                                            // A failed request produces no message; the button
                                            // stays enabled for another try.
                                            if (e == null) {
                                                Gson gson = new Gson();

                                                SMSInfo info = gson.fromJson(result.toString(), SMSInfo.class);
                                                if (info.success.equals("true")) {
                                                    //如果可以注册，就进行下一步
                                                    Intent intent = new Intent(RegisterPhoneActivity.this, SmsCode.class);
                                                    // Reads the field again when the reply arrives, so
                                                    // an edit made while waiting changes the number
                                                    // passed to SmsCode.
                                                    intent.putExtra("phoneNum", phone.getText().toString().trim());
                                                    startActivity(intent);
                                                } else {
                                                    toast.setVisibility(View.VISIBLE);
                                                    toast.setText("该手机号已被注册");
                                                }
                                            }
                                        }
                                    });
                        } else {
                            Tools.AlertMessageEditError("请输入正确的手机号", RegisterPhoneActivity.this);
                        }
                    } else {
                        //没有网提示
                        Tools.AlertMessageEditError("当前网络不可用，请检查网络设置", RegisterPhoneActivity.this);
                    }
                }
            }
        });

    }

    /**
     * 利用正则表达式判断字符串是否是合法的手机号
     */
    public static boolean isChinaPhoneLegal(String str) throws PatternSyntaxException {
        // Accepts a prefix of 13x, 15x except 154, 166, 170-178, 18x, 198-199, 145 or 147, then
        // exactly 8 more digits, giving 11 in all. For example, "13812345678" matches and
        // "15412345678" does not.
        String regExp = "^((13[0-9])|(15[^4])|(166)|(17[0-8])|(18[0-9])|(19[8-9])|(14[57]))\\d{8}$";
        // The pattern is compiled on each call and is fixed, so the declared
        // PatternSyntaxException does not arise here.
        Pattern p = Pattern.compile(regExp);
        Matcher m = p.matcher(str);
        return m.matches();
    }

    /**
     * Static, so it is shared by every instance of this screen; it starts at 0, so the first tap
     * after the process starts is never treated as fast.
     */
    private static long lastClickTime;

    /**
     * Returns true when less than MIN_DELAY_TIME has passed since the previous call, and always
     * records the current time, including on rejected taps.
     */
    public static boolean isFastClick() {
        boolean flag = true;
        long currentClickTime = System.currentTimeMillis();
        if ((currentClickTime - lastClickTime) >= MIN_DELAY_TIME) {
            flag = false;
        }
        lastClickTime = currentClickTime;
        return flag;
    }

    private static final int MIN_DELAY_TIME = 2000;  // 两次点击间隔不能少于2000ms


}
