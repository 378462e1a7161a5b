/*
 * Runs the login screen of the scoring app in two modes, switched by a persisted flag: an account
 * login against the main server and an exam-session login against a separately configured OSVE
 * server. Credentials can come from the form, from a scanned code whose password is fetched and
 * decrypted, from registration results, from broadcasts, or from credentials saved after the last
 * success, and these paths end in getExamInfo or getExamInfoForOsve. A successful login fills the
 * GlobalSetting application object, starts upload services and opens the next screen. A
 * main-thread Handler chains a public IP lookup on a worker thread to a device registration call.
 * A privacy consent dialog at startup gates WeChat setup and the OSVE upload service.
 */
package com.selroto.handosce;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.handscore.model.HandLoginInfo;
import com.handscore.model.LoginInfoType;
import com.handscore.model.PassWord;
import com.handscore.model.StudentInfo;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.selroto.handosce.tools.AppUtil;
import com.selroto.handosce.tools.PrivacyDialog;
import com.selroto.handosce.tools.SPUtil;
import com.selroto.handosce.tools.Tools;
import com.selroto.utils.SupportDisplay;
import com.selroto.webview.GlobalSetting;
import com.selroto.webview.MainActivity;
import com.selroto.webview.MyBroadcastReceiver;
import com.selroto.webview.ProgressHUD;
import com.selroto.webview.RegisterPhoneActivity;
import com.selroto.webview.ScanScoreActivity;
import com.selroto.webview.UploadService;
import com.selroto.webview.UploadServiceForOsve;
import com.selroto.webview.tools.TYChannel;
import com.selroto.webview.tools.decode;
import com.selroto.zxing.app.CaptureActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

/**
 * Fields here are shared between UI callbacks, network callbacks and broadcast receivers.
 * LoginUsername and LoginPassword hold the credentials of the login in progress. markSheetPath and
 * file carry a mark sheet handed in by the launching intent. osveOrNow is true for the account
 * mode and false for the OSVE mode.
 */
public class HandOsceLogin extends Activity implements OnClickListener {
    private static final String TAG = "HandOsceLogin";
    /**
     * Request code passed with the camera and storage permission check from the scan button;
     * onRequestPermissionsResult ignores any other code.
     */
    private final int CAMERACODE = 444;
    private EditText username;
    private EditText password;
    ImageView weixinLogin;
    private TextView loginTitle;
    private TextView loginSwitch;
    private TextView TVVersion;
    private LinearLayout login_scan;
    TextView forgetpsw;
    TextView register;
    IWXAPI api;
    private Button login1;
    private LinearLayout LinearLayoutMain;
    private ImageView login_tourist;
    /**
     * Account id taken from field 0 of a scanned code; getScanPassword sends it to fetch the
     * password.
     */
    String Scan_UID;
    String LoginUsername;
    String LoginPassword;
    Context context;
    Context contextweixin;
    /**
     * Either a path to a mark sheet or "1", meaning the sheet arrived as bytes in file; it is
     * forwarded as the excelPath extra to HandOsceMainActivity.
     */
    String markSheetPath = null;
    byte[] file = null;
    /**
     * The single progress indicator that login paths show and that network callbacks, onResume and
     * onDestroy dismiss; each new show replaces the reference.
     */
    private ProgressHUD mProgressHUD;
    /**
     * Last UploadService intent started, kept so onDestroy can stop that service.
     */
    Intent intent_service;
    /**
     * true selects the account login (title 随时考登录), false selects the OSVE login with the IP
     * setting visible; init restores it from the loginMode preference.
     */
    boolean osveOrNow = true;
    SharedPreferences userInfo;
    private TextView tv_setIP;
    private Handler handler;
    /**
     * Public IP and location text filled by GetNetIp on a worker thread and read by
     * loginSuccessAboutDevice.
     */
    private String moblieIp;
    private String moblieAddress;
    private long currentVersionCode;//当前版本号
    private long versionCode;//上次版本号
    private boolean isCheckPrivacy;
    private String uuid;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userInfo = getSharedPreferences("user_info", Context.MODE_PRIVATE);
        filterStudentArray = new ArrayList<HashMap<String, Object>>();
        // Clears exam data that an earlier session left in the application object, so the screens
        // opened after this login do not start from a previous student list, mark sheet or virtual
        // flag.
        GlobalSetting myApp = (GlobalSetting) getApplication();
        myApp.setStudentList(null);
        myApp.setSystemTime(null);
        myApp.setMarkSheet(null);
        myApp.setIsVirtual(null);
        myApp.setMarkSheet_positon(null);
        // Runs the privacy consent check before anything else; the WeChat API and the OSVE upload
        // service are set up only once consent for the current version is recorded.
        check();
        markSheetPath = null;
        // An excelPath of "1" means the mark sheet came as bytes in the fileStream extra; any
        // other non-null value is taken as a path. Example: excelPath "1" with a fileStream extra
        // leaves markSheetPath "1" and file holding those bytes.
        if (getIntent().getStringExtra("excelPath") != null) {
            if (!getIntent().getStringExtra("excelPath").equals("1")) {
                markSheetPath = getIntent().getStringExtra("excelPath");
                Log.i(TAG, getIntent().getStringExtra("excelPath"));
            } else {
                markSheetPath = "1";
                if (getIntent().getByteArrayExtra("fileStream") != null) {
                    file = getIntent().getByteArrayExtra("fileStream");
                }
            }
        }
        SharedPreferences userInfo = getSharedPreferences("user_info", Context.MODE_PRIVATE);
        // Saved DES-encrypted credentials from the last successful getExamInfo trigger an
        // automatic login. Only log_userN is tested, which works because getExamInfo always writes
        // both keys in one commit.
        if (userInfo.getString("log_userN", null) != null) {
            Intent intent = getIntent();
            // The same key decrypts what getExamInfo encrypted when it saved the credentials.
            LoginUsername = Tools.decryptDES(userInfo.getString("log_userN", null), "YOUR_KEY");
            LoginPassword = Tools.decryptDES(userInfo.getString("log_userW", null), "YOUR_KEY");
            myApp.setMarkSheet(null);
            // A missing group id is normalised to empty before login, as the other login paths in
            // this class also do.
            if (myApp.getGroupId() == null) {
                myApp.setGroupId("");
            }
            if (intent.getStringExtra("excelPath") != null) {
                if (!intent.getStringExtra("excelPath").equals("1")) {
                    markSheetPath = intent.getStringExtra("excelPath");
                } else {
                    markSheetPath = "1";
                    if (getIntent().getByteArrayExtra("fileStream") != null) {
                        file = getIntent().getByteArrayExtra("fileStream");
                    }
                }
            }
            Log.i("ip", "ip1");
            getExamInfo();
        }
        // Chains the post-login device report. Message 1, sent by getExamInfo on success, runs
        // GetNetIp on a new thread because it blocks on HTTP. GetNetIp posts message 2 when it
        // finishes, and that message sends the report only if an IP was found.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    Thread thread = new Thread() {
                        public void run() {
                            GetNetIp();
                            super.run();
                        }
                    };
                    thread.start();
                }
                if (msg.what == 2) {
                    if (moblieIp != null) {
                        loginSuccessAboutDevice();
                    }
                }
            }
        };

        Log.i(TAG, "onCreate: ");
        setContentView(R.layout.handosec_login_layout);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        SupportDisplay.initLayoutSetParams(this);
        LinearLayoutMain = (LinearLayout) findViewById(R.id.LinearLayoutMain);
        SupportDisplay
                .resetAllChildViewParam(LinearLayoutMain, true);
        context = this;
        contextweixin = this;
        // Writes the main server address read by getExamInfo, getScanPassword and
        // loginSuccessAboutDevice, using the ipconfig system property when it is set. This happens
        // on every creation, so any value saved earlier is replaced.
        userInfo.edit().putString("ipconfig", System.getProperty("ipconfig", "203.0.113.10")).commit();
        // init must follow setContentView, because it looks up the views and registers the
        // broadcast receivers that onDestroy unregisters.
        init();
    }

    /**
     * Labels for SE_Status when the OSVE exam type is "2"; the status string is parsed and used
     * directly as an index, so "1" gives 已考.
     */
    private final String StatusResponse[] = new String[]{"未考", "已考", "缺考", "结束考试"};
    /**
     * Labels for student_state for other exam types, indexed the same way. A value outside 0 to 3
     * throws inside getStudentInfo's try, and that load then ends with only a log line.
     */
    private final String Status[] = new String[]{"未定义", "缺考", "已考", "未考"};

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "onNewIntent: ");
        GlobalSetting myApp = (GlobalSetting) this.getApplication();
        myApp.setMarkSheet(null);
        // Both names and passwords must be present and non-empty to start a login from a reopened
        // activity; an intent without them only updates the mark sheet.
        if (intent.getStringExtra("names") != null && intent.getStringExtra("passwords") != null) {
            if (!intent.getStringExtra("names").equals("") && !intent.getStringExtra("passwords").equals("")) {
                mProgressHUD = ProgressHUD.show(context, "正在登录",
                        true, true, null);
                LoginUsername = intent.getStringExtra("names");
                LoginPassword = intent.getStringExtra("passwords");
                myApp.setMarkSheet(null);
                if (myApp.getGroupId() == null) {
                    myApp.setGroupId("");
                }
                Log.i("ip", "ip2");
                getExamInfo();
            }
        }
        // Cleared before reading, so an intent with no excelPath does not forward an earlier path;
        // file keeps any previous bytes.
        markSheetPath = null;
        if (intent.getStringExtra("excelPath") != null) {
            if (!intent.getStringExtra("excelPath").equals("1")) {
                markSheetPath = intent.getStringExtra("excelPath");
                Log.i(TAG, intent.getStringExtra("excelPath"));
            } else {
                markSheetPath = "1";
                if (intent.getByteArrayExtra("fileStream") != null) {
                    file = intent.getByteArrayExtra("fileStream");
                }
            }
        }
    }

    /**
     * Returns resources whose configuration is reset to defaults on every call, so values such as
     * the font scale come from the default configuration rather than from the device settings.
     */
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume: ");
        super.onResume();
        // Dismisses any progress indicator left from a login that opened another screen before the
        // user returned here.
        if (mProgressHUD != null) {
            mProgressHUD.dismiss();
        }
        username.clearFocus();
        password.clearFocus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause: ");
    }


    /**
     * Receivers registered in init on the local broadcast manager and unregistered in onDestroy.
     */
    MyBroadcastReceiver myReceiver;
    MyBroadcastReceiver myReceiverRegister;

    private void init() {
        // Handles the "weixinLogin" local broadcast. It shows any error text, starts UploadService
        // (as a foreground service from Android O on), and opens HandOsceMainActivity with the
        // mark sheet extras, marking the user as logged in.
        myReceiver = new MyBroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                if (mProgressHUD != null) {
                    mProgressHUD.dismiss();

                }
                if (intent.getStringExtra("error") != null) {
                    AlertMessage(intent.getStringExtra("error"));
                }
                intent_service = new Intent(getApplication(), UploadService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent_service);
                } else {
                    startService(intent_service);
                }
                Intent intentweixin = new Intent();
                intentweixin.setClass(HandOsceLogin.this, HandOsceMainActivity.class);
                if (markSheetPath != null) {
                    intentweixin.putExtra("excelPath", markSheetPath);
                }
                intentweixin.putExtra("viewIntent", "Login");
                if (file != null) {
                    intentweixin.putExtra("fileStream", file);
                }
                GlobalSetting myApp = (GlobalSetting) getApplication();
                myApp.setUser_login(true);
                startActivity(intentweixin);
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("weixinLogin");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(myReceiver, intentFilter);


        // Handles "RegistSuccess" broadcasts that carry the new account's names and passwords, and
        // logs in with them through getExamInfo.
        myReceiverRegister = new MyBroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i("uri99", "onReceive: ");
                super.onReceive(context, intent);
                if (intent.getStringExtra("names") != null && intent.getStringExtra("passwords") != null) {
                    mProgressHUD = ProgressHUD.show(context, "正在登录",
                            true, true, null);
                    LoginUsername = intent.getStringExtra("names");
                    LoginPassword = intent.getStringExtra("passwords");
                    GlobalSetting myApp = (GlobalSetting) getApplication();
                    if (myApp.getGroupId() == null) {
                        myApp.setGroupId("");
                    }
                    Log.i("ip", "ip3");
                    getExamInfo();
                }
            }
        };
        IntentFilter intentFilterRegist = new IntentFilter();
        intentFilterRegist.addAction("RegistSuccess");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(myReceiverRegister, intentFilterRegist);


        final GlobalSetting myApp = (GlobalSetting) this.getApplication();

        login_scan = (LinearLayout) findViewById(R.id.login_scan);
        login_scan.setOnClickListener(this);
        weixinLogin = (ImageView) findViewById(R.id.weixinLogin);
        weixinLogin.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // WeChat login is offered only in account mode. It checks that the client is
                // installed, then sends an authorization request with the userinfo scope and shows
                // the progress indicator.
                if (osveOrNow) {
                    if (!api.isWXAppInstalled()) {
                        Toast.makeText(getApplicationContext(), "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
                    } else {
                        // 发送授权请求
                        SendAuth.Req req = new SendAuth.Req();
                        req.scope = "snsapi_userinfo";
                        req.state = "wechat_sdk_demo_test";
                        api.sendReq(req);
                        mProgressHUD = ProgressHUD.show(context, "正在登录",
                                true, true, null);
                    }
                } else {
                    Tools.AlertMessageEditError("排考模式不支持微信登录", HandOsceLogin.this);
                    return;
                }
            }
        });
        register = (TextView) findViewById(R.id.register);
        register.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (osveOrNow) {
                    Intent intent;
                    // Tablets get RegistForPadActivity and phones get RegisterPhoneActivity;
                    // request code 333 lets onActivityResult log in with the returned account.
                    if (Tools.isTabletDevice(HandOsceLogin.this)) {
                        intent = new Intent(HandOsceLogin.this, RegistForPadActivity.class);
                    } else {
                        intent = new Intent(HandOsceLogin.this, RegisterPhoneActivity.class);
                    }
                    startActivityForResult(intent, 333);
                } else {
                    Tools.AlertMessageEditError("排考模式不支持注册功能", HandOsceLogin.this);
                    return;
                }
            }
        });
        TVVersion = (TextView) findViewById(R.id.tv_version);

        //获取版本号信息
        String name = "";
        // A missing package name leaves the version text empty instead of failing.
        try {
            name = getPackageManager().getPackageInfo("com.selroto.handosce", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TVVersion.setText("Example Co. 版权所有  版本：" + TYChannel.getChannel() + name);
        forgetpsw = (TextView) findViewById(R.id.forgetpsw);
        forgetpsw.setOnClickListener(this);

        login1 = (Button) findViewById(R.id.login1); // 通过id找到登陆按钮
        login_tourist = (ImageView) findViewById(R.id.login_tourist);
        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);

        login1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Both modes check empty fields in the same order: an empty username gives code
                // 10, then an empty password gives code 9.
                if (osveOrNow) {
                    if (username.getText().toString().equals("")) {// 用户名为空
                        dealError(10);
                    } else if (!username.getText().toString().equals("") && password.getText().toString().equals("")) {
                        dealError(9);
                    } else {
                        // 获取用户输入的登录名，密码
                        LoginUsername = username.getText().toString();
                        LoginPassword = password.getText().toString();
                        mProgressHUD = ProgressHUD.show(context, "正在登录",
                                true, true, null);
                        if (myApp.getGroupId() == null) {
                            myApp.setGroupId("");
                        }
                        Log.i("ip", "ip4");
                        getExamInfo();
                    }
                } else {
                    SharedPreferences userInfo = getSharedPreferences("user_info", Context.MODE_PRIVATE);
                    if (username.getText().toString().equals("")) {// 用户名为空
                        dealError(10);
                    } else if (!username.getText().toString().equals("") && password.getText().toString().equals("")) {
                        dealError(9);
                    } else if (userInfo.contains("osveip") && !userInfo.getString("osveip", "0").equals("0") && !userInfo.getString("osveip", "0").equals("")) {
                        // OSVE mode also needs a saved server address that is neither "0" nor
                        // empty; otherwise code 11 asks the user to set one through the IP dialog.
                        // The typed username is saved under "username" before the request goes
                        // out.
                        mProgressHUD = ProgressHUD.show(HandOsceLogin.this, "正在登录",
                                true, true, null);
                        userInfo.edit().putString("username", username.getText().toString()).commit();
                        LoginUsername = username.getText().toString();
                        LoginPassword = password.getText().toString();
                        getExamInfoForOsve();
                    } else {
                        dealError(11);
                    }
                }

            }
        });
        login_tourist.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guest entry sets U_ID to "-1" and both display names to 游客, then opens the main
                // screen without any server call; it is refused in OSVE mode.
                if (osveOrNow) {
                    GlobalSetting myApp = (GlobalSetting) HandOsceLogin.this.getApplication();
                    myApp.setU_ID("-1");
                    myApp.setName("游客");
                    myApp.setNikeName("游客");
                    if (myApp.getGroupId() == null) {
                        myApp.setGroupId("");
                    }
                    Intent intent;

                    intent = new Intent();
                    intent.setClass(HandOsceLogin.this, HandOsceMainActivity.class);

                    intent.putExtra("viewIntent", "Login");

                    startActivity(intent);
                } else {
                    Tools.AlertMessageEditError("排考模式不支持游客登录", HandOsceLogin.this);
                    return;
                }
            }
        });
        loginTitle = (TextView) findViewById(R.id.loginTitle);
        loginSwitch = (TextView) findViewById(R.id.loginSwitch);
        loginSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the mode, updates the title, the switch label and the IP setting
                // visibility, and persists loginMode ("0" for account, "1" for OSVE) so init
                // restores it on the next launch.
                SharedPreferences userInfo = getSharedPreferences("user_info", Context.MODE_PRIVATE);
                if (osveOrNow) {
                    osveOrNow = false;
                    loginTitle.setText("OSVE登录");
                    tv_setIP.setVisibility(View.VISIBLE);
                    loginSwitch.setText("随时考模式");
                    userInfo.edit().putString("loginMode", "1").commit();
                } else {
                    osveOrNow = true;
                    loginTitle.setText("随时考登录");
                    tv_setIP.setVisibility(View.GONE);
                    loginSwitch.setText("排考模式");
                    userInfo.edit().putString("loginMode", "0").commit();
                }
            }
        });
        tv_setIP = (TextView) findViewById(R.id.tv_setIP);
        tv_setIP.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenIPDialog();
            }
        });
        // Restores the saved mode. With no saved value, "0" is written and osveOrNow keeps its
        // initial true.
        SharedPreferences userInfo = getSharedPreferences("user_info", Context.MODE_PRIVATE);
        if (userInfo.getString("loginMode", null) == null) {
            userInfo.edit().putString("loginMode", "0").commit();
        } else {
            if (userInfo.getString("loginMode", null).equals("0")) {
                osveOrNow = true;
                loginTitle.setText("随时考登录");
                tv_setIP.setVisibility(View.GONE);
                loginSwitch.setText("排考模式");
            } else {
                osveOrNow = false;
                loginTitle.setText("OSVE登录");
                tv_setIP.setVisibility(View.VISIBLE);
                loginSwitch.setText("随时考模式");
            }
        }
    }

    /**
     * Maps the local validation codes to prompts: 9 is a missing password, 10 a missing account,
     * 11 a missing OSVE server address, and anything else a generic internal error. Code 1 shows
     * nothing.
     */
    private void dealError(int nCase) {
        String sMessage = "";
        // 根据错误码显示提示
        switch (nCase) {
            case 9:
                sMessage = "请输入密码";
                break;

            case 10:
                sMessage = "请输入账号";
                break;
            case 11:
                sMessage = "请设置IP地址";
                break;

            default:
                sMessage = "其他内部错误";
                break;
        }

        if (nCase != 1)
            AlertMessage(sMessage);
    }

    /**
     * Modal notice with a single confirm button that only closes it.
     */
    private void AlertMessage(String strMsg) {
        new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setTitle("提示").setMessage(strMsg)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    // 点击“确定”后的操作
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    /**
     * Posts the username and password as form fields to the LoginUser API on the saved main
     * server, with a 10 second timeout. On a "true" answer it saves the credentials encrypted for
     * automatic login, fills the user fields of GlobalSetting, starts the IP lookup chain, opens
     * HandOsceMainActivity with the mark sheet extras and starts UploadService. A "false" answer
     * shows the server message.
     */
    private void getExamInfo() {
        String url = "http://";
        String ip = getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("ipconfig", "203.0.113.20:8006");
        Log.i(TAG, "ip " + ip);
        url += ip + "/api/UserLoginApi/LoginUser";

        Ion.with(this)
                .load(url)
                .setTimeout(10000).setBodyParameter("UserName", LoginUsername)
                .setBodyParameter("UserPassword", LoginPassword)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // The indicator is dismissed first, so every outcome below, including a
                        // network failure, leaves the screen usable.
                        if (mProgressHUD != null) {
                            mProgressHUD.dismiss();
                        }
                        if (result == null) {
                            // A null result means the request failed. The error dialog appears
                            // only while this screen is on top, so a failed automatic login does
                            // not pop up over another activity.
                            if (isForeground(HandOsceLogin.this, "com.selroto.handosce.HandOsceLogin")) {
                                AlertMessage("网络连接错误。");
                            }
                            return;
                        }
                        try {
                            Gson gson = new Gson();
                            HandLoginInfo info = gson.fromJson(result.toString(), HandLoginInfo.class);
                            if (info != null) {
                                String nCase = info.success;
                                String message = info.msg;
                                if (nCase.equals("false")) {
                                    AlertMessage(message);
                                }
                                if (nCase.equals("true")) {
                                    SharedPreferences userInfo = getSharedPreferences("user_info", Context.MODE_PRIVATE);
                                    // Both credentials are stored encrypted so onCreate can log in
                                    // again on the next launch without the form.
                                    userInfo.edit().putString("log_userN", Tools.encryptDES(LoginUsername, "YOUR_KEY")).putString("log_userW", Tools.encryptDES(LoginPassword, "YOUR_KEY")).commit();
                                    GlobalSetting myApp = (GlobalSetting) getApplication();
                                    myApp.setU_ID(info.U_ID);
                                    // PW_ID gets the same value as U_ID for this kind of login,
                                    // while a scanned login sets it from field 0 of the code.
                                    myApp.setPW_ID(info.U_ID);
                                    // Message 1 is sent after setU_ID because the device report at
                                    // the end of the chain sends myApp.getU_ID().
                                    Message message1 = new Message();
                                    message1.what = 1;
                                    handler.sendMessage(message1);

                                    // Names come URL-encoded from the server. A null name makes
                                    // decode throw, and the catch below then shows the exception
                                    // as a toast.
                                    myApp.setName(URLDecoder.decode(info.U_TrueName, "UTF-8"));
                                    myApp.setNikeName(URLDecoder.decode(info.nickname, "UTF-8"));
                                    myApp.setTelPhone(info.TelPhone);
                                    // With a non-empty group id, for example one set from a
                                    // five-field scan code, the upload service is started before
                                    // the main screen opens.
                                    if (myApp.getGroupId() != null && !myApp.getGroupId().equals("")) {
                                        intent_service = new Intent(getApplication(), UploadService.class);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            startForegroundService(intent_service);
                                        } else {
                                            startService(intent_service);
                                        }
                                    }
                                    Intent intent;

                                    intent = new Intent();
                                    intent.setClass(HandOsceLogin.this, HandOsceMainActivity.class);

                                    intent.putExtra("viewIntent", "Login");

                                    if (markSheetPath != null) {
                                        intent.putExtra("excelPath", markSheetPath);
                                        Log.i("logQ", markSheetPath);
                                    }
                                    if (file != null) {
                                        intent.putExtra("fileStream", file);
                                    }
                                    myApp.setOsceUserName(LoginUsername);
                                    myApp.setUser_login(true);
                                    // Empties the password field so it is blank when the user
                                    // comes back to this screen.
                                    password.setText("");
                                    startActivity(intent);
                                    intent_service = new Intent(getApplication(), UploadService.class);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        startForegroundService(intent_service);
                                    } else {
                                        startService(intent_service);
                                    }
                                }
                            }
                        } catch (Exception eJson) {
                            // Any parsing failure, including a missing success flag, is reported
                            // as a toast with the exception text.
                            Toast.makeText(getApplicationContext(), eJson + "", Toast.LENGTH_LONG).show();
                        }
                    }

                });
    }

    /**
     * Logs in to the OSVE server saved under osveip with U_Name and U_PWD. The result field is
     * parsed as an integer and compared with ResultType: NoExam shows the server message, while
     * Success stores the login item, saves the socket address and loads the student list through
     * getStudentInfo. Nothing is sent when no osveip is saved.
     */
    private void getExamInfoForOsve() {
        SharedPreferences userInfo = getSharedPreferences("user_info", Context.MODE_PRIVATE);
        if (userInfo.contains("osveip")) {
            String BaseUrl = userInfo.getString("osveip", null);
            String url = "http://";
            url += BaseUrl + "/AppDataInterface/UserLogin.aspx/HandScoreUserLoginWithTime";

            Ion.with(this)
                    .load(url)
                    .setTimeout(10000).setBodyParameter("U_Name", LoginUsername)
                    .setBodyParameter("U_PWD", LoginPassword)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {

                            if (mProgressHUD != null) {
                                mProgressHUD.dismiss();
                            }

                            // Only a failed request with no result shows the network error; every
                            // other case goes on to parsing, where any exception is caught and
                            // ignored.
                            if (e != null) {
                                if (result == null) {
                                    if (isForeground(HandOsceLogin.this, "com.selroto.handosce.HandOsceLogin")) {
                                        AlertMessage("网络连接错误。");
                                    }
                                    return;
                                }
                            }
                            try {
                                Gson gson = new Gson();
                                // info.result must be numeric; a non-number makes parseInt throw,
                                // and the empty catch below absorbs it.
                                LoginInfoType info = gson.fromJson(result.toString(), LoginInfoType.class);
                                if (info != null) {
                                    int nCase = Integer.parseInt(info.result);
                                    String message = info.message;
                                    if (nCase == ResultType.NoExam) {
                                        AlertMessage(message);
                                    }
                                    if (nCase == ResultType.Success) {
                                        userInfo.edit().putString("U_ID", "").commit();
                                        GlobalSetting myApp = (GlobalSetting) getApplication();
                                        myApp.setLoginItem(info);
                                        Log.i(TAG, "onCompleted: " + info);
                                        // The socket server address is written only when the
                                        // server sends one, so an earlier value stays otherwise.
                                        if (info.SocketIP != null) {
                                            SharedPreferences userInfo = getSharedPreferences("user_info", Context.MODE_PRIVATE);
                                            userInfo.edit().putString("socketIp", info.SocketIP).commit();
                                        }
                                        // getStudentInfo runs asynchronously and chooses and opens
                                        // the next screen itself; this method opens none.
                                        getStudentInfo();
                                        // Exam type "2" also sends a global broadcast with the
                                        // startSocket extra, aimed at the
                                        // com.upload.BroadcastReceiver action.
                                        if (myApp.getLoginItem().E_Type.equals("2")) {
                                            Intent intent_service = new Intent();
                                            intent_service.setAction("com.upload.BroadcastReceiver");
                                            intent_service.putExtra("startSocket", "startSocket");
                                            sendBroadcast(intent_service);
                                        }
                                    }
                                }

                            } catch (Exception eJson) {

                            }
                        }
                    });
        }
    }

    /**
     * Reports whether the top activity of the most recent task has the given class name; a null
     * context or an empty name returns false. getRunningTasks(1) reads only the first task.
     */
    private boolean isForeground(Context context, String className) {
        if (context == null || TextUtils.isEmpty(className)) {
            return false;
        }

        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        if (list != null && list.size() > 0) {
            ComponentName cpn = list.get(0).topActivity;
            if (className.equals(cpn.getClassName())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        // Handles the forgot-password link and the scan area, the two views that use this activity
        // as their click listener.
        switch (v.getId()) {
            case R.id.forgetpsw: {
                // Tablets reuse RegistForPadActivity with a ForgetPass extra, and phones open
                // ForgetPswActivity. This option is not offered in OSVE mode.
                if (osveOrNow) {
                    Intent intent;
                    if (Tools.isTabletDevice(HandOsceLogin.this)) {
                        intent = new Intent(HandOsceLogin.this, RegistForPadActivity.class);
                        intent.putExtra("ForgetPass", "ForgetPass");
                    } else {
                        intent = new Intent(this, ForgetPswActivity.class);
                    }
                    startActivity(intent);
                } else {
                    Tools.AlertMessageEditError("排考模式不支持忘记密码", HandOsceLogin.this);
                    return;
                }
            }
            break;
            case R.id.login_scan:
                //动态申请权限

                //判断是否具有所需权限
                String[] permArray = new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
                // When this reports all permissions granted, the scanner may open at once with
                // request code 1. onRequestPermissionsResult acts only on CAMERACODE, the code
                // passed here.
                boolean permissionAllGranted = Tools.isPermissionsAllGranted(
                        HandOsceLogin.this,
                        permArray,
                        CAMERACODE,
                        "获取您的相机和存储权限是为了扫码"
                );
                if (permissionAllGranted) {
                    // A second camera check runs before the scanner opens; when it fails,
                    // Tools.dialog is shown instead.
                    if (Tools.isHaveCameraPermission()) {
                        Intent intent = new Intent(this, CaptureActivity.class);
                        startActivityForResult(intent, 1);
                    } else {
                        Tools.dialog(context);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // After the user answers the camera request, the scanner opens only if camera permission
        // is now held; storage is not checked again here.
        if (requestCode != CAMERACODE) {
            return;
        }
        if (Tools.isPermission(HandOsceLogin.this, Manifest.permission.CAMERA)) {
            Intent intent = new Intent(this, CaptureActivity.class);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Splits a scanned code into fields separated by the character with code 1. Each character is
     * written as its decimal code and the codes are comma-joined; the result is split on ",1," and
     * each piece is turned back into text. Example: 7␁ab␁x␁4 (␁ being code 1) becomes
     * "55,1,97,98,1,120,1,52", which splits into "55", "97,98", "120", "52" and returns {"7",
     * "ab", "x", "4"}. Only four or five fields are accepted; anything else shows a toast and
     * returns an empty array.
     */
    public String[] stringToAscii(String value) {
        StringBuffer sbu = new StringBuffer();
        char[] chars = value.toCharArray();
        String[] code = new String[0];
        for (int i = 0; i < chars.length; i++) {
            if (i != chars.length - 1) {
                sbu.append((int) chars[i]).append(",");
            } else {
                sbu.append((int) chars[i]);
            }
        }

        // indexOf must be above 0, so a code that starts with the separator is rejected; a
        // separator as the very last character has no trailing comma and is not matched.
        if (sbu.indexOf(",1,") > 0) {
            String[] strings = sbu.toString().split(",1,");

            for (int k = 0; k < strings.length; k++) {
            }
            switch (strings.length) {
                case 4:
                    String string0 = strings[0];
                    String string1 = strings[1];
                    String string2 = strings[2];
                    String string3 = strings[3];
                    code = new String[]{asciiToString(string0), asciiToString(string1), asciiToString(string2), asciiToString(string3)};
                    break;
                case 5:
                    string0 = strings[0];
                    string1 = strings[1];
                    string2 = strings[2];
                    string3 = strings[3];
                    String string4 = strings[4];
                    code = new String[]{asciiToString(string0), asciiToString(string1), asciiToString(string2), asciiToString(string3), asciiToString(string4)};
                    break;
                default:
                    Toast.makeText(getApplicationContext(), "请扫描正确二维码", Toast.LENGTH_SHORT).show();
                    break;
            }
        } else {
            Toast.makeText(getApplicationContext(), "请扫描正确二维码", Toast.LENGTH_SHORT).show();
        }
        return code;
    }

    /**
     * Inverse of the encoding in stringToAscii: "97,98" becomes "ab". A piece that is not a number
     * throws NumberFormatException to the caller.
     */
    public static String asciiToString(String value) {
        StringBuffer sbu = new StringBuffer();
        String[] chars = value.split(","); // 以","分割，把每个整数分开
        for (int i = 0; i < chars.length; i++) {
            sbu.append((char) Integer.parseInt(chars[i]));
        }
        return sbu.toString();
    }

    /**
     * Fetches the password for Scan_UID from the main server, hex-decodes it and decrypts it with
     * decode.decode, then logs in through getExamInfo with the username the scan already set. A
     * result of "0" shows the rescan prompt and dismisses the indicator.
     */
    private void getScanPassword() {
        SharedPreferences userInfo = getSharedPreferences("user_info", Context.MODE_PRIVATE);
        String BaseUrl = userInfo.getString("ipconfig", "203.0.113.20:8006");
        String url = "http://";
        url = url + BaseUrl + "/AppDataInterface/UserLogin.aspx/HandScoreGetPassword";

        Ion.with(this)
                .load(url)
                .setBodyParameter("U_ID", Scan_UID)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // Any failed request stops here; the network dialog appears only when
                        // there is no result and this screen is on top.
                        if (e != null) {
                            if (result == null) {
                                if (isForeground(HandOsceLogin.this, "com.selroto.handosce.HandOsceLogin")) {
                                    AlertMessage("网络连接错误。");
                                }
                            }
                            return;
                        }
                        Gson gson = new Gson();
                        PassWord passWord = gson.fromJson(result, PassWord.class);
                        if (passWord.result.equals("1")) {
                            // The password arrives as hex text, which hex2byte turns into bytes
                            // before decryption.
                            byte[] bytes = decode.hex2byte(passWord.Password.getBytes());
                            LoginPassword = decode.decode("SCAN_KEY", bytes);
                            Log.i("ip", "ip5");
                            getExamInfo();
                        } else if (passWord.result.equals("0")) {
                            AlertMessage("请扫描正确二维码");
                            mProgressHUD.dismiss();
                        }
                    }
                });
    }

    /**
     * Handles the scanner (request 1) and registration (request 333). A scanner result arrives
     * either as RESULT_OK with SCAN_RESULT or as code 300 with a result extra. Both are split by
     * stringToAscii, and only codes whose field 3 is "4" start a login.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        SharedPreferences userInfo = getSharedPreferences("user_info", Context.MODE_PRIVATE);
        GlobalSetting myApp = (GlobalSetting) HandOsceLogin.this.getApplication();
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    String code = data.getStringExtra("SCAN_RESULT");
                    String[] result = stringToAscii(code);
                    switch (result.length) {
                        // For four fields, field 0 is the account id, field 1 the login name and
                        // field 3 the type. The group id is cleared, while the five-field form
                        // takes it from field 4.
                        case 4:
                            Scan_UID = result[0];
                            myApp.setPW_ID(Scan_UID);
                            String LoginName = result[1];
                            String Type = result[3];
                            if (Type.equals("4")) {
                                username.setText(LoginName);

                                if (Scan_UID != null) {
                                    if (LoginName != null) {
                                        mProgressHUD = ProgressHUD.show(HandOsceLogin.this, "正在登录",
                                                true, true, null);
                                        userInfo.edit().putString("username", LoginName).commit();
                                        LoginUsername = LoginName;
                                        getScanPassword();
                                        myApp.setGroupId("");
                                    }
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "请扫描正确二维码", Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 5:
                            Scan_UID = result[0];
                            myApp.setPW_ID(Scan_UID);
                            LoginName = result[1];
                            Type = result[3];
                            if (Type.equals("4")) {
                                username.setText(LoginName);
                                // Field 4 of a five-field code is the group id, which later
                                // decides in getExamInfo whether UploadService starts before the
                                // main screen.
                                myApp.setGroupId(result[4]);
                                if (Scan_UID != null) {
                                    if (LoginName != null) {
                                        mProgressHUD = ProgressHUD.show(HandOsceLogin.this, "正在登录",
                                                true, true, null);
                                        userInfo.edit().putString("username", LoginName).commit();
                                        LoginUsername = LoginName;
                                        getScanPassword();
                                    }
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "请扫描正确二维码", Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                } else if (resultCode == 300) {
                    // Code 300 carries the scan text under result instead; an empty or missing
                    // value is ignored.
                    String code = data.getStringExtra("result");
                    if (code != null) {
                        if (!code.equals("")) {
                            String[] result = stringToAscii(code);
                            switch (result.length) {
                                case 4:
                                    Scan_UID = result[0];
                                    myApp.setPW_ID(Scan_UID);
                                    String LoginName = result[1];
                                    String Type = result[3];
                                    if (Type.equals("4")) {
                                        username.setText(LoginName);
                                        if (Scan_UID != null) {
                                            if (LoginName != null) {
                                                mProgressHUD = ProgressHUD.show(HandOsceLogin.this, "正在登录",
                                                        true, true, null);
                                                userInfo.edit().putString("username", LoginName).commit();
                                                LoginUsername = LoginName;
                                                getScanPassword();
                                                myApp.setGroupId("");
                                            }
                                        }
                                    } else {
                                        Toast.makeText(getApplicationContext(), "请扫描正确二维码", Toast.LENGTH_SHORT).show();
                                    }
                                    break;
                                case 5:
                                    Scan_UID = result[0];
                                    myApp.setPW_ID(Scan_UID);
                                    LoginName = result[1];
                                    Type = result[3];
                                    if (Type.equals("4")) {
                                        username.setText(LoginName);
                                        myApp.setGroupId(result[4]);
                                        if (Scan_UID != null) {
                                            if (LoginName != null) {
                                                mProgressHUD = ProgressHUD.show(HandOsceLogin.this, "正在登录",
                                                        true, true, null);
                                                userInfo.edit().putString("username", LoginName).commit();
                                                LoginUsername = LoginName;
                                                getScanPassword();
                                            }
                                        }
                                    } else {
                                        Toast.makeText(getApplicationContext(), "请扫描正确二维码", Toast.LENGTH_SHORT).show();
                                    }
                                    break;
                            }
                        }
                    }
                }
                break;
            case 333:
                // 222 is the registration screen's success code, returning the new names and
                // passwords for an immediate login.
                if (resultCode == 222) {
                    if (data.getStringExtra("names") != null && data.getStringExtra("passwords") != null) {
                        mProgressHUD = ProgressHUD.show(context, "正在登录",
                                true, true, null);
                        LoginUsername = data.getStringExtra("names");
                        LoginPassword = data.getStringExtra("passwords");
                        if (myApp.getGroupId() == null) {
                            myApp.setGroupId("");
                        }
                        Log.i("ip", "ip6");
                        getExamInfo();
                    }
                }
                break;
        }
    }

    /**
     * Asks for the OSVE server address, prefilled with the saved one, and saves the trimmed entry
     * after Tools.cToe processes it. Cancelling changes nothing.
     */
    public void OpenIPDialog() {
        final SharedPreferences userInfo = getSharedPreferences("user_info", Context.MODE_PRIVATE);
        final EditText inputServer = new EditText(this);
        if (userInfo.contains("osveip")) {
            if (userInfo.getString("osveip", "").equals("www.osve.example:8001")) {
                inputServer.setText("www.osve.example:8001");
            } else {
                inputServer.setText(userInfo.getString("osveip", ""));
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle("请输入ip地址").setIcon(
                R.drawable.what).setView(inputServer).setNegativeButton(
                "取消", null);
        builder.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The entry replaces osveip, which getExamInfoForOsve, getStudentInfo and
                        // loadImg read to build their URLs.
                        userInfo.edit().putString("osveip", Tools.cToe(inputServer.getText().toString().trim())).commit();
                        Toast.makeText(getApplicationContext(), "设置成功", Toast.LENGTH_LONG).show();
                    }
                });
        builder.show();
    }

    /**
     * Stops only the UploadService intent last kept in intent_service, and unregisters both local
     * receivers that init registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy: ");
        if (intent_service != null) {
            stopService(intent_service);
        }
        if (mProgressHUD != null) {
            mProgressHUD.dismiss();
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(myReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(myReceiverRegister);
    }

    /**
     * Requests read and write storage with request code 1 when write permission is not held; the
     * answer goes to onRequestPermissionsResult, which ignores codes other than CAMERACODE.
     */
    public static void verifyStoragePermissions(Activity activity) {
        String[] PERMISSIONS_STORAGE = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
        try {
            // 检测是否有写的权限
            int permission = ActivityCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // 没有写的权限，去申请写的权限，会弹出对话框
                ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Result codes of the OSVE login reply; getExamInfoForOsve compares the parsed result field
     * with Success and NoExam.
     */
    public class ResultType {
        public static final int Success = 1;
        public static final int NoExam = 0;
        public static final int UserError = -1;
        public static final int PwdError = -2;
        public static final int LoginTypeError = -3;
    }

    /**
     * Builds a device id string that starts with "a": "imei" plus the device id if there is one,
     * else "sn" plus the SIM serial, else "id" plus the stored UUID. Example: with no device id
     * and no SIM serial it returns "aid" followed by the UUID. If the telephony calls throw, for
     * example without phone permission, it falls back to the UUID form.
     */
    public String getPhoneSign() {
        //android获取一个用于唯一标示的字符串
        String deviceId = null;
        StringBuilder sb = new StringBuilder();
        sb.append("a");
        try {
            TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tm.getDeviceId();
            if (!TextUtils.isEmpty(deviceId)) {
                sb.append("imei");
                sb.append(deviceId);
                return sb.toString();
            }
            deviceId = tm.getSimSerialNumber();

            if (!TextUtils.isEmpty(deviceId)) {
                sb.append("sn");
                sb.append(deviceId);
                return sb.toString();
            }
            deviceId = getUUID();

            if (!TextUtils.isEmpty(deviceId)) {
                sb.append("id");
                sb.append(deviceId);
                return sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            sb.append("id").append(getUUID());
        }
        return sb.toString();
    }

    /**
     * Returns a random UUID created on the first call and kept in the uuid preferences file, so
     * later calls and launches get the same value while that file exists.
     */
    public String getUUID() {

        SharedPreferences mShare = getSharedPreferences("uuid", MODE_PRIVATE);
        if (mShare != null) {
            uuid = mShare.getString("uuid", "");
        }
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            mShare.edit().putString("uuid", uuid).commit();
        }
        return uuid;
    }

    /**
     * Reports the public IP and location found by GetNetIp to the RegLogin API on the main server,
     * together with the logged-in user id and deviceClass "0". It runs on message 2 after a
     * successful account login; an empty IP sends nothing. The reply is only logged.
     */
    public void loginSuccessAboutDevice() {
        if (moblieIp != null) {
            if (!moblieIp.equals("")) {
                String url = "http://";
                String ip = getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("ipconfig", "203.0.113.20:8006");
                Log.i(TAG, "ip " + ip);
                url += ip + "/api/UserLoginApi/RegLogin";

                GlobalSetting myApp = (GlobalSetting) getApplication();
                Log.i(TAG, "IP----" + moblieIp + "cArea-----" + moblieAddress + "UID----" + myApp.getU_ID());
                Ion.with(this)
                        .load(url).setBodyParameter("IP", moblieIp)
                        .setBodyParameter("cArea", moblieAddress)
                        .setBodyParameter("UID", myApp.getU_ID())
                        .setBodyParameter("deviceClass", "0")
                        .asJsonObject()
                        .setCallback(new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                if (mProgressHUD != null) {
                                    mProgressHUD.dismiss();
                                }
                                if (result == null) {
                                    if (isForeground(HandOsceLogin.this, "com.selroto.handosce.HandOsceLogin")) {
                                        AlertMessage("网络连接错误。");
                                    }
                                    return;
                                }
                                try {
                                    Log.i("Android_IP", "" + result);
                                    Gson gson = new Gson();
                                    HandLoginInfo info = gson.fromJson(result.toString(), HandLoginInfo.class);
                                    if (info != null) {
                                        String nCase = info.success;
                                        String msg = info.msg;
                                        if (nCase.equals("false")) {
                                        }
                                        if (nCase.equals("true")) {
                                        }
                                    }
                                } catch (Exception eJson) {
                                }
                            }

                        });
            }
        }
    }

    /**
     * Looks up the public IP and location over HTTP on the calling thread, which is why the
     * handler starts it on a worker thread. A code of "0" fills moblieIp and moblieAddress. Any
     * other code, a non-200 status or an exception leaves them unchanged and returns an empty
     * string. Message 2 is sent in every case, and the handler decides whether to report.
     */
    public String GetNetIp() {
        String IP = "";
        try {
            String address = "http://ip.taobao.com/service/getIpInfo2.php?ip=myip";
            URL url = new URL(address);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("user-agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/51.0.2704.7 Safari/537.36");
            if (connection.getResponseCode() == 200) {
                InputStream in = connection.getInputStream();
                //将流转化为字符串
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                String tmpString = "";
                StringBuilder retJSON = new StringBuilder();
                while ((tmpString = reader.readLine()) != null) {
                    retJSON.append(tmpString + "\n");
                }
                JSONObject jsonObject = new JSONObject(retJSON.toString());
                String code = jsonObject.getString("code");
                Log.i(TAG, "提示：" + retJSON.toString());
                if (code.equals("0")) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    // The returned text is the IP followed by the joined location fields in
                    // parentheses, while moblieAddress keeps only the location text.
                    IP = data.getString("ip") + "(" + data.getString("country")
                            + data.getString("area") + "区" + data.getString("region")
                            + data.getString("city") + data.getString("isp") + ")";
                    moblieIp = data.getString("ip");
                    moblieAddress = data.getString("country") + data.getString("area") + "区" + data.getString("region")
                            + data.getString("city") + data.getString("isp");
                    Log.e("提示", "您的IP地址是：" + IP);
                } else {
                    IP = "";
                    Log.e("提示", "IP接口异常，无法获取IP地址！");
                }
            } else {
                IP = "";
                Log.e("提示", "网络连接异常，无法获取IP地址！");
            }
        } catch (Exception e) {
            IP = "";
            Log.e("提示", "获取IP地址时出现异常，异常信息是：" + e.toString());
        }
        Message message = new Message();
        message.what = 2;
        handler.sendMessage(message);
        return IP;
    }

    /**
     * Login item and student rows of the OSVE session. filterStudentArray is created in onCreate,
     * refilled by getStudentInfo, and then read by loadImg on its own thread.
     */
    private LoginInfoType loginItem;
    private ArrayList<HashMap<String, Object>> filterStudentArray;

    /**
     * Loads up to 1000 students of the logged-in exam room from the OSVE server in a single page
     * and turns each into a row map for the student list screens. It stores the list in
     * GlobalSetting and opens the scoring screen. When the exam is not grouped, loadImg loads the
     * photos afterwards.
     */
    private void getStudentInfo() {
        final GlobalSetting myApp = (GlobalSetting) getApplication();
        loginItem = myApp.gLoginItem;
        final SharedPreferences userInfo = getSharedPreferences("user_info", Context.MODE_PRIVATE);
        if (userInfo.contains("osveip")) {
            String BaseUrl = userInfo.getString("osveip", null);
            String url = "http://";
            url = url + BaseUrl + "/AppDataInterface/HandScore.aspx/SearchStudentInfo";

            Ion.with(this)
                    .load(url)
                    .setBodyParameter("E_ID", loginItem.E_ID)
                    .setBodyParameter("ES_ID", loginItem.ES_ID)
                    .setBodyParameter("Room_ID", loginItem.Room_ID)
                    .setBodyParameter("U_ID", loginItem.U_ID)
                    .setBodyParameter("search_type", "1")
                    .setBodyParameter("search_keyword", "")
                    .setBodyParameter("page_index", "1")
                    .setBodyParameter("page_size", "1000")
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            // Scoring screen choice: "1" opens ScanScoreActivity and "0" opens
                            // MainActivity. It starts at "1" and is changed below.
                            String tempValue_Scan = "1";
                            // A failed request ends here without opening any screen.
                            if (e == null) {
                                DecimalFormat df = new DecimalFormat("0.0");
                                try {
                                    filterStudentArray.clear();
                                    Gson gson = new Gson();
                                    Type type = new TypeToken<StudentInfo>() {
                                    }.getType();
                                    StudentInfo studentInfos = gson.fromJson(result, type);
                                    GlobalSetting myApp = (GlobalSetting) HandOsceLogin.this.getApplication();
                                    myApp.gStudents = studentInfos;
                                    //考生列表数据添加
                                    for (StudentInfo.Student obj : studentInfos.student_list) {
                                        HashMap<String, Object> map = new HashMap<String, Object>();
                                        map.put("itemImage", R.drawable.username);
                                        map.put("itemName", URLDecoder.decode(obj.U_TrueName, "UTF-8"));
                                        map.put("itemTime", obj.Exam_StartTime);
                                        map.put("itemKaohao", URLDecoder.decode(obj.EStu_ExamNumber, "UTF-8"));
                                        map.put("itemXuehao", URLDecoder.decode(obj.U_Name, "UTF-8"));
                                        map.put("itemBanJi", URLDecoder.decode(obj.O_Name, "UTF-8"));
                                        // Exam type "2" maps SE_Status through StatusResponse;
                                        // other types map student_state through Status.
                                        if (myApp.getLoginItem() != null && myApp.getLoginItem().E_Type.equals("2")) {
                                            map.put("itemZhuangtai", StatusResponse[Integer.parseInt(obj.SE_Status)]);
                                        } else {
                                            map.put("itemZhuangtai", Status[Integer.parseInt(obj.student_state)]);
                                        }
                                        map.put("itemFenshu", obj.student_score);
                                        map.put("U_ID", obj.U_ID);
                                        map.put("itemEndTime", obj.Exam_EndTime);
                                        map.put("IsVirtual", obj.IsVirtual);
                                        map.put("MS_ID", obj.MS_ID);
                                        map.put("SE_Status", obj.SE_Status);
                                        map.put("group", obj.GroupNumber);
                                        // GroupNumber is added only for grouped exams, while group
                                        // is stored for every row.
                                        if (myApp.getLoginItem() != null && myApp.getLoginItem().IsGroup != null && myApp.getLoginItem().IsGroup.equals("1")) {
                                            map.put("GroupNumber", obj.GroupNumber);
                                        }

                                        filterStudentArray.add(map);
                                    }

                                    if (!myApp.getLoginItem().IsGroup.equals("1")) {
                                        loadImg();
                                    }

                                    // IsVirtual becomes "1" as soon as one student is virtual,
                                    // otherwise "0". With an empty list the loop does not run, and
                                    // the null left from onCreate remains.
                                    for (int i = 0; i < filterStudentArray.size(); i++) {
                                        if (filterStudentArray.get(i).get("IsVirtual").equals("1")) {
                                            myApp.setIsVirtual("1");
                                            break;
                                        } else {
                                            myApp.setIsVirtual("0");
                                        }
                                    }
                                    myApp.setStudentList(filterStudentArray);
                                    Intent intent = new Intent();
                                    SharedPreferences userInfo = getSharedPreferences("user_info", Context.MODE_PRIVATE);
                                    // For exam type "1", ungrouped real students reuse the saved
                                    // mode (default "0"), and ungrouped virtual students get "1".
                                    // Type "2" gets "1". Example: type "1", IsGroup "0", IsVirtual
                                    // "0" and no saved mode give "0", so MainActivity opens.
                                    if (myApp.getLoginItem().E_Type != null && myApp.getLoginItem().E_Type.equals("1")) {
                                        if (myApp.getLoginItem() != null && myApp.getLoginItem().IsGroup.equals("0")) {
                                            if (myApp.getIsVirtual() != null && myApp.getIsVirtual().equals("0")) {
                                                if (userInfo.getString("modelValueStr_Scan", "-1").equals("-1")) {
                                                    tempValue_Scan = "0";
                                                } else {
                                                    tempValue_Scan = userInfo.getString("modelValueStr_Scan", "-1");
                                                }
                                            } else if (myApp.getIsVirtual() != null && myApp.getIsVirtual().equals("1")) {
                                                tempValue_Scan = "1";
                                            }
                                        } else if (myApp.getLoginItem() != null && myApp.getLoginItem().IsGroup.equals("1")) {
                                            tempValue_Scan = "0";
                                        }
                                    } else if (myApp.getLoginItem().E_Type != null && myApp.getLoginItem().E_Type.equals("2")) {
                                        tempValue_Scan = "1";
                                    }
                                    if (mProgressHUD != null) {
                                        mProgressHUD.dismiss();
                                    }
                                    // Ungrouped exams follow tempValue_Scan, except that
                                    // IsAppStore "1" with type "1" forces MainActivity; grouped
                                    // exams choose by IsVirtual alone. The chosen mode is saved as
                                    // modelValueStr_Scan for the next login.
                                    if (myApp.getLoginItem().IsGroup.equals("0")) {
                                        if (myApp.getLoginItem().IsAppStore != null && myApp.getLoginItem().IsAppStore.equals("1") && myApp.getLoginItem().IsGroup.equals("0") && myApp.getLoginItem().E_Type.equals("1")) {
                                            if (myApp.getLoginItem().E_Type.equals("1")) {
                                                tempValue_Scan = "0";
                                            }
                                        }
                                        if (tempValue_Scan.equals("1")) {
                                            intent.setClass(HandOsceLogin.this, ScanScoreActivity.class);
                                            userInfo.edit().putString("modelValueStr_Scan", "1").commit();
                                        } else if (tempValue_Scan.equals("0")) {
                                            intent.setClass(HandOsceLogin.this, MainActivity.class);
                                            userInfo.edit().putString("modelValueStr_Scan", "0").commit();
                                        }
                                    } else {
                                        if (myApp.getIsVirtual().equals("0")) {
                                            intent.setClass(HandOsceLogin.this, MainActivity.class);
                                            userInfo.edit().putString("modelValueStr_Scan", "0").commit();
                                        } else if (myApp.getIsVirtual().equals("1")) {
                                            intent.setClass(HandOsceLogin.this, ScanScoreActivity.class);
                                            userInfo.edit().putString("modelValueStr_Scan", "1").commit();
                                        }
                                    }
                                    intent.putExtra("viewIntent", "Login");
                                    startActivity(intent);


                                } catch (Exception eJson) {
                                    Log.i(TAG, eJson + "");
                                }
                            }

                        }
                    });
        }
    }

    /**
     * Downloads each student photo in turn on a background thread, blocking on Ion's future, and
     * stores the bitmap under img in that row. The rand parameter makes each URL unique. A failed
     * download skips that row, and at the end the list is stored again in GlobalSetting.
     */
    private void loadImg() {
        //异步加载图片
        new Thread(new Runnable() {
            public void run() {
                for (int i = 0; i < filterStudentArray.size(); i++) {
                    SharedPreferences userInfo = getSharedPreferences("user_info", Context.MODE_PRIVATE);
                    String BaseUrl = userInfo.getString("osveip", null);
                    String url = "http://";
                    url = url + BaseUrl + "/AppDataInterface/HandScore.aspx/SearchStudentPhoto" + "?U_ID=";
                    String imgUrl = url + filterStudentArray.get(i).get("U_ID").toString() + "&rand=" + System.currentTimeMillis();
                    try {
                        Bitmap bitmap = Ion.with(HandOsceLogin.this).load(imgUrl).asBitmap().get();
                        filterStudentArray.get(i).put("img", bitmap);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                }
                GlobalSetting myApp = (GlobalSetting) getApplication();
                myApp.setStudentList(filterStudentArray);
            }
        }).start();
    }

    /**
     * Searches all running services for an exact class name; check and privateDialog2 use it so
     * that UploadServiceForOsve is started only when it is not already running.
     */
    public static boolean isServiceExisted(Context context, String className) {

        boolean isExisted = false;

        ActivityManager activityManager = (ActivityManager)

                context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningServiceInfo> serviceList

                = activityManager.getRunningServices(Integer.MAX_VALUE);

        if (serviceList.size() <= 0) {
            return false;
        }

        for (int i = 0; i < serviceList.size(); i++) {
            ActivityManager.RunningServiceInfo serviceInfo = serviceList.get(i);
            ComponentName serviceName = serviceInfo.service;

            Log.i(TAG, serviceName.getClassName());

            if (serviceName.getClassName().equals(className)) {
                isExisted = true;
                break;
            }

        }

        return isExisted;
    }

    /**
     * Shows privateDialog when the stored VERSION_CODE is missing, or is lower than the installed
     * versionCode, in which case the new version is recorded first. Otherwise JPush starts
     * directly.
     */
    private void privateTerms() {
        try {
            userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
            if (userInfo.contains("VERSION_CODE")) {
                PackageInfo info = getPackageManager().getPackageInfo("com.selroto.handosce", 0);
                int versionCode = info.versionCode;
                int lastVersion = userInfo.getInt("VERSION_CODE", 0);
                if (versionCode > lastVersion) {
                    userInfo.edit().putInt("VERSION_CODE", versionCode).commit();
                    privateDialog();
                } else {
                    // An unchanged version starts JPush without asking again.
                    JPushInterface.init(getApplicationContext());
                    JPushInterface.getRegistrationID(HandOsceLogin.this);
                }
            }else{
                privateDialog();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    //协议弹窗
    private void privateDialog() {
        // The consent dialog cannot be closed with back or outside taps, and its window is sized
        // after show() from the screen height.
        View inflate = LayoutInflater.from(this).inflate(R.layout.dialog_private_layout, null);
        final Dialog dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                .setCancelable(false)
                .setView(inflate).show();
        // 一定要在show()之后才有作用
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // 动态获取屏幕分辨
        DisplayMetrics dm = new DisplayMetrics();
        //获取屏幕
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // 按屏幕高度设置dialog的宽高
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // Width is 3/4 of the screen height and height is 5/6 of it. Example: a height of 1200
        // gives 900 by 1000 pixels.
        params.width = height * 3 / 4;
        params.height = height * 5 / 6;
        dialog.getWindow().setAttributes(params);
        //解决圆角边的问题
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // 同意协议
        inflate.findViewById(R.id.yes).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Agreeing starts JPush and records the installed version, so privateTerms does
                // not ask again until the version rises.
                JPushInterface.init(getApplicationContext());
                JPushInterface.getRegistrationID(HandOsceLogin.this);
                try {
                    userInfo.edit().putInt("VERSION_CODE", getPackageManager().getPackageInfo("com.selroto.handosce", 0).versionCode).commit();
                    dialog.cancel();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        inflate.findViewById(R.id.no).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Declining stores one less than the installed version, so privateTerms sees a
                    // newer version and asks again next time. Example: version 20 stores 19, and
                    // 20 > 19 shows the dialog again. The activity then closes.
                    userInfo.edit().putInt("VERSION_CODE", getPackageManager().getPackageInfo("com.selroto.handosce", 0).versionCode-1).commit();
                    dialog.cancel();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                finish();
            }
        });
    }

    /**
     * Preference keys that check and privateDialog2 use through SPUtil for the consented version
     * and the consent flag.
     */
    private static final String SP_PRIVACY = "sp_privacy";
    private static final String SP_VERSION_CODE = "sp_version_code";

    /**
     * 检查是否同意隐私政策
     */
    private void check() {
        //获取当前版本号
        currentVersionCode = AppUtil.getAppVersionCode(this);
        //获取上次版本号
        versionCode = (long) SPUtil.get(this, SP_VERSION_CODE, (long) 0);
        isCheckPrivacy = (boolean) SPUtil.get(this, SP_PRIVACY, false);

        // The dialog appears when consent was never given or the app version differs from the one
        // recorded. Example: consent true recorded at version 19 with version 20 installed shows
        // it again. In that case the agree button in privateDialog2 does the WeChat and service
        // setup.
        if (!isCheckPrivacy || versionCode != currentVersionCode) {
            //如果没同意或者版本号不同，弹隐私窗口
            privateDialog2();
        } else {
            // The same API object is also kept in GlobalSetting as myApp.api.
            api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
            api.registerApp("YOUR_WECHAT_APP_ID");
            GlobalSetting myApp = (GlobalSetting) getApplication();
            myApp.api = api;
            if (!isServiceExisted(this, "com.selroto.webview.UploadServiceForOsve")) {
                Intent intent_service_osve = new Intent(HandOsceLogin.this, UploadServiceForOsve.class);
                startService(intent_service_osve);
            }
        }
    }

    /**
     * 自定义dialog
     * 内容区域分别设置文本和用户/隐私政策点击事件
     */
    private void privateDialog2() {
        // Builds the consent dialog text, with the user agreement and privacy policy phrases shown
        // as 18dp coloured links without underline, each opening its own activity.
        final PrivacyDialog dialog = new PrivacyDialog(this);

        //内容区域
        TextView tv_privacy_tips = (TextView) dialog.findViewById(R.id.tv_privacy_tips);
        TextView btn_exit = (TextView) dialog.findViewById(R.id.btn_exit);
        TextView btn_enter = (TextView) dialog.findViewById(R.id.btn_enter);

        dialog.show();

        //内容文本
        String string = getResources().getString(R.string.privacy_tips);
        //用户协议文本
        String key1 = getResources().getString(R.string.privacy_tips_key1);
        //隐私政策文本
        String key2 = getResources().getString(R.string.privacy_tips_key2);
        //用户协议起始位置
        int index1 = string.indexOf(key1);
        //隐私政策起始位置
        int index2 = string.indexOf(key2);

        SpannableString spannedString = new SpannableString(string);
        ForegroundColorSpan colorSpan1 = new ForegroundColorSpan(getResources().getColor(R.color.text_color));
        //index1是要设置的文本起始位置，index1+a.length()表示文本结束位置。
        //Spannable.SPAN_EXCLUSIVE_INCLUSIVE，表示在spanText的头部输入的新字符不包括在内，尾部输入的新字符包括在内。
        spannedString.setSpan(colorSpan1, index1, index1 + key1.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        ForegroundColorSpan colorSpan2 = new ForegroundColorSpan(getResources().getColor(R.color.text_color));
        spannedString.setSpan(colorSpan2, index2, index2 + key2.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        //设置"《用户协议》"文本字体大小18dp，设置绝对大小
        AbsoluteSizeSpan sizeSpan1 = new AbsoluteSizeSpan(18, true);
        spannedString.setSpan(sizeSpan1, index1, index1 + key1.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        //设置"《隐私政策》"文本字体大小18dp
        AbsoluteSizeSpan sizeSpan2 = new AbsoluteSizeSpan(18, true);
        spannedString.setSpan(sizeSpan2, index2, index2 + key2.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HandOsceLogin.this, UserAgreementActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false); //去除超链接的下划线
            }
        };
        spannedString.setSpan(clickableSpan1, index1, index1 + key1.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HandOsceLogin.this, PrivacyPolicyActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };
        spannedString.setSpan(clickableSpan2, index2, index2 + key2.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        //去除点击目标文本后的高亮背景
        tv_privacy_tips.setHighlightColor(Color.TRANSPARENT);
        //这两个方法必须一起使用,实现链接点击事件
        tv_privacy_tips.setMovementMethod(LinkMovementMethod.getInstance());
        tv_privacy_tips.setText(spannedString);

        // Width is half the display width, for example 540 on a screen 1080 pixels wide.
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        //宽度为屏幕宽度的一半
        params.width = (int) (defaultDisplay.getWidth() * 0.5);
        dialog.getWindow().setAttributes(params);

        //关闭应用
        btn_exit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Exit records the version with consent false, so check shows the dialog on every
                // launch until the user agrees.
                SPUtil.put(HandOsceLogin.this, SP_VERSION_CODE, currentVersionCode);
                SPUtil.put(HandOsceLogin.this, SP_PRIVACY, false);
                finish();
            }
        });

        //同意，保存当前版本号和隐私政策同意结果
        btn_enter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Agreeing records consent for this version and then does the same setup as the
                // consented branch of check.
                SPUtil.put(HandOsceLogin.this, SP_VERSION_CODE, currentVersionCode);
                SPUtil.put(HandOsceLogin.this, SP_PRIVACY, true);
                api = WXAPIFactory.createWXAPI(HandOsceLogin.this, "YOUR_WECHAT_APP_ID");
                api.registerApp("YOUR_WECHAT_APP_ID");
                GlobalSetting myApp = (GlobalSetting) getApplication();
                myApp.api = api;
                if (!isServiceExisted(HandOsceLogin.this, "com.selroto.webview.UploadServiceForOsve")) {
                    Intent intent_service_osve = new Intent(HandOsceLogin.this, UploadServiceForOsve.class);
                    startService(intent_service_osve);
                }
            }
        });
    }
}
