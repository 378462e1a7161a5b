/*
 * Runs the SMS verification step shared by registration and password change. onCreate reads the
 * incoming intent, requests a code from the server through sendMes, and then init wires the views
 * and starts a 60-second resend countdown. The server reply stores the code in getSMScode.
 * ToNextPath compares that code with what the user typed in phoneNumView. On a match it routes to
 * nickname entry, or to password validation when a changePassword extra is present. Resend taps
 * call sendMes again and restart the countdown.
 */
package com.selroto.handosce;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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

public class SmsCode extends Activity implements View.OnClickListener{
    private LinearLayout back;
    private Button registNext;
    private LinearLayout LinearLayoutMain;
    private TextView phoneNum;
    private TextView smsTime;
    Intent intentold;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_code);
        // Must be set before sendMes, which reads its extras.
        intentold=getIntent();
        sendMes();
        LinearLayoutMain = (LinearLayout)findViewById(R.id.LinearLayoutMain);
        SupportDisplay.resetAllChildViewParam(LinearLayoutMain,true);
        init();
    }
    /**
     * Code returned by the server. It stays empty until a successful reply arrives, and ToNextPath
     * treats empty as a network problem.
     */
    String getSMScode="";
    private void sendMes() {
        String url = "http://";
        SharedPreferences pref = getSharedPreferences("user_info",MODE_PRIVATE);
        // Server host and port come from the "ipconfig" preference, with a built-in fallback.
        String ip=pref.getString("ipconfig","203.0.113.10:8006");
        url+=ip;
        url+="/api/UserLoginApi/SendSMS";

        Ion.with(getApplicationContext())
                .load(url)
                .setBodyParameter("TelMobile",intentold.getStringExtra("phoneNum").trim())
                .setBodyParameter("IsReg",intentold.getStringExtra("changePassword")==null?"1":"0")
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if(e==null) {
                            Gson gson = new Gson();
                            SMSInfo info = gson.fromJson(result.toString(),SMSInfo.class);
                            if (info.success.equals("true")) {
                                Log.i("ooo", info.msg);
                                getSMScode=info.msg;
                            }
                        }
                    }
                });
    }

    private void init() {
        phoneNum= (TextView) findViewById(R.id.phoneNum);
        if(getIntent().getStringExtra("phoneNum") != null){
            phoneNum.setText("短信验证码发送至" + getIntent().getStringExtra("phoneNum").trim());
        }
        smsTime= (TextView) findViewById(R.id.smsTime);
        smsTime.setOnClickListener(this);
       registNext= (Button) findViewById(R.id.registNext);
       back= (LinearLayout) findViewById(R.id.back);
        registNext.setOnClickListener(this);
        back.setOnClickListener(this);
        verify_code_view=(phoneNumView)findViewById(R.id.verify_code_view);
        // Completing the code entry checks it at once through ToNextPath and enables the button;
        // invalidContent disables it again.
        verify_code_view.setInputCompleteListener(new phoneNumView.InputCompleteListener() {
            @Override
            public void inputComplete() {
                ToNextPath();
                registNext.setBackgroundResource(R.drawable.corner_view);
                registNext.setEnabled(true);
            }

            @Override
            public void invalidContent() {
                registNext.setBackgroundResource(R.drawable.corner_view_white);
                registNext.setEnabled(false);
            }
        });
        // The first countdown starts with the screen, matching the send made in onCreate.
        MyCountDownTimer timer=new MyCountDownTimer();
        timer.start();


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                // Back opens RegisterPhoneActivity as a new screen rather than finishing this one.
                Intent intent=new Intent(SmsCode.this, RegisterPhoneActivity.class);
                startActivity(intent);
                break;
            case R.id.registNext:
                ToNextPath();
                
                break;
            case R.id.smsTime:
                // Resend requests a new code, greys out the link and counds down again; the
                // timer's onFinish re-enables it.
                sendMes();
                smsTime.setEnabled(false);
                smsTime.setTextColor(getResources().getColor(R.color.lineback));
                MyCountDownTimer timer=new MyCountDownTimer();
                timer.start();
                break;
        }
    }
    phoneNumView verify_code_view;
    /**
     * Three outcomes: with no code received yet it shows a toast, on a mismatch it shows an alert,
     * and on a match it opens the next screen. Password change is chosen when the changePassword
     * extra is non-null and non-empty.
     */
    public void ToNextPath(){
        if(!getSMScode.equals("")){
            if(getSMScode.equals(verify_code_view.getEditContent().trim())) {
                Intent intent;
                if (getIntent().getStringExtra("changePassword") != null && !getIntent().getStringExtra("changePassword").equals("")) {
                    intent = new Intent(this, PassValidationActivity.class);
                    // The next screen gets "1" here, while RegistNickNameActivity sends "0".
                    intent.putExtra("changePassword", "1");
                    intent.putExtra("phoneNum", intentold.getStringExtra("phoneNum").trim());
                } else {
                    intent = new Intent(this, RegistNickNameActivity.class);
                    intent.putExtra("phoneNum", intentold.getStringExtra("phoneNum").trim());
                }
                startActivity(intent);
            }else{
                Tools.AlertMessageEditError("验证码不正确",SmsCode.this);
            }
        }else{
            Toast.makeText(this,"网络繁忙请稍后再试",Toast.LENGTH_SHORT).show();
        }
    }
    private class MyCountDownTimer extends CountDownTimer{

        // 倒计时总时间60秒，倒计时间隔1秒
        public MyCountDownTimer() {
            // 60,000 ms in total, with one tick every 1,000 ms.
            super(60 * 1000, 1000);
        }
        //重写父类方法
        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so a millisUntilFinished of 59,990 shows "59S后重新发送".
            smsTime.setText((millisUntilFinished / 1000)+"S后重新发送");
        }
        @Override
        public void onFinish() {
            //倒计时结束执行
            smsTime.setEnabled(true);
            // Makes the resend link tappable and blue again once the minute is up.
            smsTime.setTextColor(getResources().getColor(R.color.textBlue));
            smsTime.setText("重新发送");
        }
    }

}
