/*
 * Runs one screen that either registers a new account or resets a forgotten password, both
 * verified by an SMS code sent to a phone number. The mode comes from the launching intent.
 * Tapping smsTime first asks CheckTelphone whether the number is registered, then sendMes requests
 * a code and keeps the returned code and number while MyCountDownTimer locks the button for 60
 * seconds. registNext checks every field locally against that stored code and number, then calls
 * RegistSubmit or changePassword. A successful registration also runs getLoginUserInfo, which logs
 * in, moves locally saved rows to the new user, uploads favorites off the main thread and closes
 * the screen. Every request builds its address from the "ipconfig" entry in the "user_info"
 * preferences, with a fixed fallback.
 */
package com.selroto.handosce;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.handscore.model.HandLoginInfo;
import com.handscore.model.MarkSheet;
import com.handscore.model.MarkSheetNew;
import com.handscore.model.RegisterInfo;
import com.handscore.model.SMSInfo;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.selroto.db.DBHelper;
import com.selroto.handosce.tools.Tools;
import com.selroto.utils.SupportDisplay;
import com.selroto.webview.GlobalSetting;
import com.selroto.webview.ProgressHUD;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Activity that holds all form state in fields, so callbacks from the network library read and
 * write the same values the click handlers check.
 */
public class RegistForPadActivity extends Activity {
    private MyEditText phone;
    private MyEditText name;
    private MyEditText firstpass;
    private MyEditText secondpass;
    private TextView smsTime;
    private Button registNext;
    private LinearLayout LinearLayoutMain;
    private LinearLayout forgetpsw1;
    private RelativeLayout forgetpsw;
    /**
     * Number the last successful code was sent to; registNext rejects the form with error 5 if the
     * phone field no longer matches it.
     */
    private String phoneNum;
    /**
     * Register mode when false; when true, init changes the layout and button text, the
     * CheckTelphone reply is read the other way round, sendMes sends IsReg "0", and submit calls
     * changePassword instead of RegistSubmit.
     */
    boolean forgetPass = false;
    /**
     * Code returned in the msg of a successful SendSMS reply; it stays null until then, and
     * registNext compares the typed code with it on the device.
     */
    private String getSMScode;
    private LinearLayout back;
    private TextView login;
    private TextView toast;
    private ProgressHUD mProgressHUD;
    /**
     * Static, so the 2000 ms tap window is shared by every instance of this screen and is never
     * reset between them.
     */
    private static long lastClickTime;
    private static final int MIN_DELAY_TIME = 2000;  // 两次点击间隔不能少于2000ms
    /**
     * Source of the typed verification code; getEditContent can return null, which registNext
     * treats the same as an empty code.
     */
    private phoneNumView verify_code_view;
    Intent intentold;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.regist_for_pad_activity);
        intentold = getIntent();
        // Reset mode is turned on only by an extra whose value is exactly "ForgetPass"; a missing
        // extra or any other value leaves register mode. The null check runs before equals.
        if (intentold.getStringExtra("ForgetPass") != null && intentold.getStringExtra("ForgetPass").equals("ForgetPass"))
            forgetPass = true;
        // Must run after forgetPass is set, because init reads it to choose which views to hide
        // and what the submit button says.
        init();
    }

    private void init() {
        LinearLayoutMain = (LinearLayout) this.findViewById(R.id.LinearLayoutMain);
        SupportDisplay.resetAllChildViewParam(LinearLayoutMain, true);
        verify_code_view = (phoneNumView) findViewById(R.id.verify_code_view);
        phone = (MyEditText) this.findViewById(R.id.phone);
        name = (MyEditText) this.findViewById(R.id.name);
        forgetpsw = (RelativeLayout) this.findViewById(R.id.forgetpsw);
        back = (LinearLayout) this.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        login = (TextView) this.findViewById(R.id.login);
        forgetpsw1 = (LinearLayout) this.findViewById(R.id.forgetpsw1);

        // Reset mode hides the nickname field, the login link and forgetpsw1, and shows forgetpsw;
        // register mode keeps the layout as inflated.
        if (forgetPass) {
            forgetpsw1.setVisibility(View.GONE);
            name.setVisibility(View.GONE);
            forgetpsw.setVisibility(View.VISIBLE);
            login.setVisibility(View.GONE);

        }
        firstpass = (MyEditText) this.findViewById(R.id.firstpass);
        secondpass = (MyEditText) this.findViewById(R.id.secondpass);
        smsTime = (TextView) this.findViewById(R.id.smsTime);
        toast = (TextView) this.findViewById(R.id.toast);
        // smsTime works as the "get code" button and also shows the countdown text.
        smsTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The time check comes first, so a tap less than 2000 ms after the previous one
                // does nothing, not even the empty-number message.
                if (!isFastClick()) {
                    if (phone.getText().toString().trim().equals("")) {
                        Toast.makeText(RegistForPadActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
                    } else if (Tools.isNetworkConnected(RegistForPadActivity.this)) {
                        if (isChinaPhoneLegal(phone.getText().toString().trim())) {
                            // Both branches call CheckTelphone, where success "true" means the
                            // number is not registered yet; reset mode needs "false", register
                            // mode needs "true".
                            if (forgetPass) {
                                // Only the reset branch shows a progress dialog; both the error
                                // path and the success path dismiss it.
                                mProgressHUD = ProgressHUD.show(RegistForPadActivity.this, "请稍后", true, true, null);
                                String url = "http://";
                                SharedPreferences sub = getSharedPreferences("user_info", MODE_PRIVATE);
                                String ip = sub.getString("ipconfig", "203.0.113.10:8006");
                                url += ip + "/api/UserLoginApi/CheckTelphone";

                                Ion.with(getApplicationContext())
                                        .load(url)
                                        .setBodyParameter("TelMobile", phone.getText().toString().trim())
                                        .asJsonObject()
                                        .setCallback(new FutureCallback<JsonObject>() {
                                            @Override
                                            public void onCompleted(Exception e, JsonObject result) {
                                                // A request failure only closes the progress dialog,
                                                // with no message to the user.
                                                if (e != null) {
                                                    if (mProgressHUD != null) {
                                                        mProgressHUD.dismiss();
                                                    }
                                                } else {
                                                    Gson gson = new Gson();
                                                    SMSInfo info = gson.fromJson(result.toString(), SMSInfo.class);
                                                    if (mProgressHUD != null) {
                                                        mProgressHUD.dismiss();
                                                    }
                                                    // The number is not registered, so there is no
                                                    // password to reset: show the inline notice and send
                                                    // no code.
                                                    if (info.success.equals("true")) {
                                                        toast.setVisibility(View.VISIBLE);
                                                        toast.setText("该手机号是未注册用户");
                                                    } else {
                                                        // The button is disabled and the countdown starts at
                                                        // once, before SendSMS replies; the code can be
                                                        // matched only after that reply stores getSMScode.
                                                        sendMes();
                                                        smsTime.setEnabled(false);
                                                        smsTime.setTextColor(getResources().getColor(R.color.lineback));
                                                        MyCountDownTimer timer = new MyCountDownTimer();
                                                        timer.start();

                                                    }
                                                }
                                            }
                                        });
                            } else {
                                String url = "http://";
                                SharedPreferences sub = getSharedPreferences("user_info", MODE_PRIVATE);
                                String ip = sub.getString("ipconfig", "203.0.113.10:8006");
                                url += ip + "/api/UserLoginApi/CheckTelphone";

                                Ion.with(getApplicationContext())
                                        .load(url)
                                        .setBodyParameter("TelMobile", phone.getText().toString().trim())
                                        .asJsonObject()
                                        .setCallback(new FutureCallback<JsonObject>() {
                                            @Override
                                            public void onCompleted(Exception e, JsonObject result) {
                                                // In register mode a failed check is ignored
                                                // silently, and the button stays enabled.
                                                if (e != null) {
                                                } else {
                                                    Gson gson = new Gson();
                                                    SMSInfo info = gson.fromJson(result.toString(), SMSInfo.class);
                                                    // An unregistered number may register, so request
                                                    // the code; otherwise show a toast saying the number
                                                    // is already taken.
                                                    if (info.success.equals("true")) {
                                                        sendMes();
                                                        smsTime.setEnabled(false);
                                                        smsTime.setTextColor(getResources().getColor(R.color.lineback));
                                                        MyCountDownTimer timer = new MyCountDownTimer();
                                                        timer.start();
                                                    } else {
                                                        Toast.makeText(RegistForPadActivity.this, "该手机号已被注册", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }
                                        });
                            }
                        } else {
                            Tools.AlertMessageEditError("请输入正确的手机号", RegistForPadActivity.this);
                        }
                    } else {
                        Tools.AlertMessageEditError("当前网络不可用，请检查网络设置", RegistForPadActivity.this);
                    }
                }
            }
        });
        registNext = (Button) this.findViewById(R.id.registNext);
        // In reset mode the button label becomes "完成" (finish); its handler sends the form to
        // changePassword.
        if (forgetPass) {
            registNext.setText("完成");
        }
        registNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View arg0) {
                // Checks run in a fixed order and stop at the first failure: empty phone (0),
                // empty code (1), either password empty (2), code never received or not matching
                // (3), number changed since the code was sent (5), then password format and
                // equality.
                if (phone.getText().toString().trim().equals("")) {
                    dealError(0);
                } else if (verify_code_view.getEditContent() == null || (verify_code_view.getEditContent() != null && verify_code_view.getEditContent().trim().equals(""))) {
                    dealError(1);
                } else if (firstpass.getText().toString().trim().equals("") || secondpass.getText().toString().trim().equals("")) {
                    dealError(2);
                } else if (getSMScode == null || (getSMScode != null && !getSMScode.equals(verify_code_view.getEditContent().trim()))) {
                    dealError(3);
                } else if (!(phoneNum.equals(phone.getText().toString().trim()))) {
                    dealError(5);
                } else {
                    // Six to eighteen letters, digits or underscores, and the lookaheads need at
                    // least one letter and one digit: "abc123" passes, "abcdef" fails (no digit),
                    // "ab_12" fails (five characters).
                    Pattern pattern = Pattern.compile("^(?=.*?[a-zA-Z])(?=.*?[0-9])[a-zA-Z0-9_]{6,18}$");
                    // The format is tested on the untrimmed text of the first field; the equality
                    // check below and the request both use trimmed values.
                    boolean pwd = pattern.matcher(firstpass.getText()).matches();
                    if (!pwd) {
                        Tools.AlertMessageEditError("密码由6-18位数字和字母组合而成", RegistForPadActivity.this);
                        return;
                    }
                    // Both fields are compared after trimming, and the second field's trimmed text
                    // is the one sent to the server.
                    if (firstpass.getText().toString().trim().equals(secondpass.getText().toString().trim())) {
                        if (forgetPass) {
                            changePassword();
                        } else
                            RegistSubmit();
                    } else {
                        Tools.AlertMessageEditError("两次输入的密码不一致", RegistForPadActivity.this);
                    }
                }
            }
        });
        // Opens the login screen without finishing this one, so going back returns here.
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RegistForPadActivity.this, HandOsceLogin.class);
                startActivity(intent);

            }
        });
    }

    /**
     * 手机号验证
     *
     * @return 验证通过返回true
     */
    public static boolean isChinaPhoneLegal(String str) throws PatternSyntaxException {
        // Accepts only eleven digits: one of the listed three-digit prefixes followed by eight
        // digits. "13812345678" matches through 13[0-9], while "15412345678" fails because 15[^4]
        // excludes a 4 in third place.
        String regExp = "^((13[0-9])|(15[^4])|(166)|(17[0-8])|(18[0-9])|(19[8-9])|(147)|(145))\\d{8}$";
        Pattern p = Pattern.compile(regExp);
        Matcher m = p.matcher(str);
        return m.matches();
    }

    /**
     * 是否快速点击屏蔽判断
     */
    public static boolean isFastClick() {
        // Returns true when less than MIN_DELAY_TIME has passed since the previous call. The very
        // first call sees lastClickTime at 0 and returns false.
        boolean flag = true;
        long currentClickTime = System.currentTimeMillis();
        if ((currentClickTime - lastClickTime) >= MIN_DELAY_TIME) {
            flag = false;
        }
        // Updated on every call, including blocked ones, so repeated taps keep extending the
        // block: with taps at 0, 1500 and 3000 ms, only the first goes through, because the third
        // is just 1500 ms after the second.
        lastClickTime = currentClickTime;
        return flag;
    }

    //发送验证码
    private void sendMes() {
        String url = "http://";
        SharedPreferences sub = getSharedPreferences("user_info", MODE_PRIVATE);
        String ip = sub.getString("ipconfig", "203.0.113.10:8006");
        url += ip + "/api/UserLoginApi/SendSMS";
        String IsReg;
        // IsReg tells SendSMS which flow the code is for: "1" to register, "0" to reset a
        // password.
        if (forgetPass) {
            IsReg = "0";
        } else {
            IsReg = "1";
        }
        Ion.with(getApplicationContext())
                .load(url)
                .setBodyParameter("TelMobile", phone.getText().toString().trim())
                .setBodyParameter("IsReg", IsReg)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (e == null) {
                            Gson gson = new Gson();
                            SMSInfo info = gson.fromJson(result.toString(), SMSInfo.class);
                            // Only a successful reply replaces the stored code and number; a
                            // failed or errored request keeps whatever an earlier send stored.
                            if (info.success.equals("true")) {
                                getSMScode = info.msg;
                                // The number is read from the field when the reply arrives, not
                                // when the request was sent.
                                phoneNum = phone.getText().toString().trim();
                            }
                        }
                    }
                });
    }


    /**
     * Turns a validation code from registNext into a dialog message; codes 3 and 4 share the
     * wrong-code text, and any other number gives a generic internal-error text.
     */
    private void dealError(int nCase) {
        String sMessage;
        switch (nCase) {
            case 0:
                sMessage = "请输入手机号";
                break;
            case 1:
                sMessage = "请输入验证码";
                break;
            case 2:
                sMessage = "请输入密码";
                break;
            case 3:
                sMessage = "验证码不正确";
                break;
            case 4:
                sMessage = "验证码不正确";
                break;
            case 5:
                sMessage = "获取验证码的手机号与当前输入手机号不一致";
                break;
            default:
                sMessage = "其他内部错误";
                break;
        }
        AlertMessage(sMessage);

    }

    /**
     * Counts down 60000 ms in 1000 ms steps, showing the seconds left on smsTime and making it
     * tappable again at the end.
     */
    private class MyCountDownTimer extends CountDownTimer {
        public MyCountDownTimer() {
            super(60000, 1000);
        }

        @Override
        public void onFinish() {
            // Turns the button back on, restores its blue color and shows "重新发送" (resend), so a
            // new CheckTelphone and SendSMS round can start.
            smsTime.setEnabled(true);
            smsTime.setTextColor(getResources().getColor(R.color.textBlue));
            smsTime.setText("重新发送");

        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds left come from integer division: 45500 ms shows as "45S后重新发送".
            smsTime.setText(millisUntilFinished / 1000 + "S后重新发送");
        }

    }

    /**
     * Shows a modal dialog titled "提示" (notice) whose only button closes it and does nothing else.
     */
    private void AlertMessage(String strMsg) {
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage(strMsg)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialoginterface,
                                        int i) {

                    }
                })
                .show();
    }

    /**
     * Registers with the phone number as both UserName and Telphone, the trimmed second password,
     * and the nickname as typed, without trimming.
     */
    private void RegistSubmit() {
        String url = "http://";
        SharedPreferences sub = getSharedPreferences("user_info", MODE_PRIVATE);
        String ip = sub.getString("ipconfig", "203.0.113.10:8006");
        url += ip + "/api/UserLoginApi/RegeditLogin";
        Intent intent = getIntent();
        Ion.with(this)
                .load(url)
                .setBodyParameter("UserName", phone.getText().toString().trim())
                .setBodyParameter("UserPassword", secondpass.getText().toString().trim())
                .setBodyParameter("Telphone", phone.getText().toString().trim())
                .setBodyParameter("nickname", name.getText().toString())
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (e == null) {
                            Gson gson = new Gson();
                            RegisterInfo info = gson.fromJson(result.toString(), RegisterInfo.class);
                            // On success, the push service gets msgUID as the device alias and a
                            // one-element tag set holding msgRID, both with sequence 0.
                            if (info.success.equals("true")) {
                                String msgRID = info.msgRID;
                                String msgUID = info.msgUID;
                                Set<String> label = new HashSet<String>();
                                label.add(msgRID);
                                JPushInterface.setAlias(getApplicationContext(), 0, msgUID);
                                JPushInterface.setTags(getApplicationContext(), 0, label);

                                // Shows the inline notice view with whatever text it already
                                // holds; only the reset path sets its text in code.
                                toast.setVisibility(View.VISIBLE);
                                // Starts the login call at once; it may finish this activity while
                                // the delayed navigation below is still waiting.
                                getLoginUserInfo();
                                // A main-thread handler opens the login screen after the delay,
                                // with the phone number and password passed as the "names" and
                                // "passwords" extras.
                                Handler handler = new Handler(new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message msg) {
                                        Intent intent = new Intent(RegistForPadActivity.this, HandOsceLogin.class);
                                        intent.putExtra("names", phone.getText().toString().trim());
                                        intent.putExtra("passwords", secondpass.getText().toString().trim());
                                        startActivity(intent);
                                        return false;
                                    }
                                });
                                handler.sendEmptyMessageDelayed(0, MIN_DELAY_TIME);
                            } else {
                                // A failed registration shows the server's msg; request errors
                                // show nothing.
                                Tools.AlertMessageEditError(info.msg, RegistForPadActivity.this);
                            }
                        }
                    }
                });
    }

    /**
     * Logs in with the newly registered phone and password, keeps the user's IDs and name in the
     * application object, reassigns locally stored data to that user and closes this screen.
     */
    private void getLoginUserInfo() {
        String url = "http://";
        SharedPreferences sub = getSharedPreferences("user_info", MODE_PRIVATE);
        String ip = sub.getString("ipconfig", "203.0.113.10:8006");
        url += ip + "/api/UserLoginApi/LoginUser";
        Ion.with(this)
                .load(url)
                .setBodyParameter("UserName", phone.getText().toString().trim())
                .setBodyParameter("UserPassword", secondpass.getText().toString().trim())
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (e == null) {
                            try {
                                Gson gson = new Gson();
                                HandLoginInfo info = gson.fromJson(result.toString(), HandLoginInfo.class);
                                if (info != null) {
                                    // success is compared as a string, so only "true" and "false"
                                    // lead to action; any other value leaves the screen unchanged.
                                    String nCase = info.success;
                                    String message = info.msg;
                                    //登录错误的情况
                                    if (nCase.equals("false")) {
                                        AlertMessage(message);
                                    }
                                    //登录成功
                                    if (nCase.equals("true")) {
                                        GlobalSetting myApp = (GlobalSetting) getApplication();
                                        myApp.setU_ID(info.U_ID);
                                        // PW_ID is given the same U_ID value as the user ID.
                                        myApp.setPW_ID(info.U_ID);
                                        // The display name arrives URL-encoded and is decoded as
                                        // UTF-8; a decoding error falls to the outer catch and
                                        // appears as a toast.
                                        myApp.setName(URLDecoder.decode(info.U_TrueName, "UTF-8"));

                                        DBHelper dbHelper = new DBHelper(RegistForPadActivity.this);
                                        SQLiteDatabase mydb = dbHelper.getReadableDatabase();
                                        // Rows whose osce_user_name is "-1" belong to no account
                                        // yet; both queries run on the main thread before the
                                        // upload thread starts.
                                        Cursor cursor = mydb.query("studentinfo", null, "osce_user_name=?", new String[]{"-1"}, null, null, null);
                                        Cursor UploadCollectionMarkSheet = mydb.query("marksheet", null, "osce_user_name=?", new String[]{"-1"}, null, null, null);
                                        // Each unowned student row gets the new U_ID as both
                                        // osce_user_name and pw_id, updated one at a time by its
                                        // _id.
                                        if (cursor != null && cursor.getCount() > 0) {
                                            while (cursor.moveToNext()) {
                                                String updata = cursor.getString(cursor.getColumnIndex("_id"));
                                                ContentValues cv = new ContentValues();
                                                cv.put("osce_user_name", info.U_ID);
                                                cv.put("pw_id", info.U_ID);
                                                mydb.update("studentinfo", cv, "_id = ?", new String[]{updata});
                                            }
                                        }
                                        // Uploads run on a separate thread because each Ion call
                                        // below waits on get() for its reply.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                        if (UploadCollectionMarkSheet != null && UploadCollectionMarkSheet.getCount() > 0) {
                                            String url = "http://";
                                            SharedPreferences userInfo = getApplicationContext().getSharedPreferences("user_info", MODE_PRIVATE);
                                            String ip = userInfo.getString("ipconfig", "203.0.113.10:8006");
                                            url += ip + "/api/MarketItemApi/SaveMarkSheetFavorite";
                                            while (UploadCollectionMarkSheet.moveToNext()) {
                                                MarkSheetNew.MarkData markData = null;
                                                // Each stored mark sheet is a Java-serialized object
                                                // in the "marksheet" blob column, read back as
                                                // MarkSheetNew.MarkData.
                                                byte[] data = UploadCollectionMarkSheet.getBlob(UploadCollectionMarkSheet.getColumnIndex("marksheet"));
                                                ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(data);
                                                ObjectInputStream inputStream = null;
                                                Object object = null;
                                                try {
                                                    inputStream = new ObjectInputStream(arrayInputStream);
                                                    object = inputStream.readObject();
                                                    markData = (MarkSheetNew.MarkData) object;
                                                } catch (IOException e1) {
                                                    e1.printStackTrace();
                                                } catch (ClassNotFoundException e1) {
                                                    e1.printStackTrace();
                                                } catch (ClassCastException e1) {
                                                    // 旧格式的评分表数据，转换为新格式
                                                    MarkSheet.MarkData markDataOld = (MarkSheet.MarkData) object;
                                                    // The old object is written to JSON and read back as
                                                    // the new type, so only fields whose names match in
                                                    // both types carry over.
                                                    markData = gson.fromJson(gson.toJson(markDataOld), MarkSheetNew.MarkData.class);
                                                }
                                                inputStream.close();
                                                arrayInputStream.close();

                                                String updata = UploadCollectionMarkSheet.getString(UploadCollectionMarkSheet.getColumnIndex("_id"));
                                                ContentValues cv = new ContentValues();
                                                cv.put("osce_user_name", info.U_ID);
                                                // The mark-sheet row is reassigned to the new user
                                                // before its favorite is uploaded.
                                                mydb.update("marksheet", cv, "_id = ?", new String[]{updata});
                                                // Sends one SaveMarkSheetFavorite request per row,
                                                // with the stored user ID and the sheet's MS_ID, and
                                                // waits for each reply before moving to the next
                                                // row.
                                                Ion.with(getApplicationContext())
                                                        .load(url)
                                                        .setBodyParameter("UID", myApp.getU_ID())
                                                        .setBodyParameter("MS_ID", markData.MS_ID)
                                                        .asJsonObject()
                                                        .get()
                                                        .get("success");

                                            }
                                        }
                                        // The student cursor and the database are closed on the
                                        // worker thread after the upload loop.
                                        cursor.close();
                                        mydb.close();
                                                } catch (final Exception eJson) {
                                                    // Any failure in the worker thread is shown as a
                                                    // long toast, posted to the main thread because
                                                    // toasts must be created there.
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(getApplicationContext(), "" + eJson, Toast.LENGTH_LONG).show();
                                                        }
                                                    });
                                                }
                                            }
                                        }).start();
                                        // The activity finishes right after starting the thread
                                        // and does not wait for the uploads.
                                        finish();
                                    }
                                }
                            } catch (Exception eJson) {
                                // Catches parse, decode and database errors on the main-thread
                                // part of the callback and shows the exception text.
                                Toast.makeText(getApplicationContext(), "" + eJson, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });

    }

    /**
     * 忘记密码修改密码
     */
    private void changePassword() {
        // Sends the phone number and the trimmed second password to RevisePassword; the SMS code
        // was already checked on the device by registNext.
        String url = "http://";
        SharedPreferences sub = getSharedPreferences("user_info", MODE_PRIVATE);
        String ip = sub.getString("ipconfig", "203.0.113.10:8006");
        url += ip + "/api/UserLoginApi/RevisePassword";
        Intent intent = getIntent();
        Ion.with(this)
                .load(url)
                .setBodyParameter("Telphone", phone.getText().toString().trim())
                .setBodyParameter("Password", secondpass.getText().toString().trim())
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (e == null) {
                            Gson gson = new Gson();
                            RegisterInfo info = gson.fromJson(result.toString(), RegisterInfo.class);
                            if (info.success.equals("true")) {

                                // On success the inline notice turns green with "设置成功！" (set
                                // successfully), and after MIN_DELAY_TIME the login screen opens
                                // without extras; this activity is not finished.
                                toast.setText("设置成功！");
                                toast.setTextColor(getResources().getColor(R.color.greensome));
                                toast.setVisibility(View.VISIBLE);
                                Handler handler = new Handler(new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message msg) {
                                        Intent intent = new Intent(RegistForPadActivity.this, HandOsceLogin.class);
                                        startActivity(intent);
                                        return false;
                                    }
                                });
                                handler.sendEmptyMessageDelayed(0, MIN_DELAY_TIME);
                            } else {
                                // A failed reset shows the server's msg, while a request error
                                // leaves the screen unchanged.
                                Tools.AlertMessageEditError(info.msg, RegistForPadActivity.this);
                            }
                        }
                    }
                });
    }
}
