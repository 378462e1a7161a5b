/*
 * Drives the app's main screen. Four tab labels switch between fragments that share one container
 * and are created on first use, and two local broadcast receivers can switch tabs from elsewhere.
 * A file opened into the activity, at creation or through onNewIntent, is either routed through
 * HandOsceLogin with its path or bytes, or Base64-encoded into excelToBase64 with its path kept in
 * ExcelPath; ImportMarksheet later posts both to the server, and a handler message with what 2
 * starts that upload. After a login hand-off, getScoreOnline pages score records into the local
 * studentinfo table and SynchronousData copies favourite mark sheets into the marksheet table,
 * each skipping IDs that select or findAllScore already read back.
 */
package com.selroto.handosce;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.handscore.model.ImportMarkSheet;
import com.handscore.model.MarkSheet;
import com.handscore.model.MarkSheetNew;
import com.handscore.model.SearchSocreInfo;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nineoldandroids.animation.Animator;
import com.selroto.db.DBHelper;
import com.selroto.db.DatabaseManager;
import com.selroto.handosce.Fragment.LocalFragment;
import com.selroto.handosce.Fragment.OnLineFragment;
import com.selroto.handosce.Fragment.ScoredFragment;
import com.selroto.handosce.Fragment.UploadMarksheetFragment;
import com.selroto.handosce.tools.FileUtils;
import com.selroto.handosce.tools.Tools;
import com.selroto.utils.SupportDisplay;
import com.selroto.webview.GlobalSetting;
import com.selroto.webview.MyBroadcastReceiver;
import com.selroto.webview.ProgressHUD;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Acts as the click listener for the four tab labels in onClick.
 */
public class HandOsceMainActivity extends Activity implements View.OnClickListener,
        Animator.AnimatorListener {

    private static final String TAG = "HandOsceMainActivity";
    /**
     * Public and static, and replaced with a new helper each time onCreate runs on any instance.
     */
    public static DBHelper dbHelper;
    /**
     * Starts at -1. onResume re-checks for an update only when it is 0, and showDialogUpdate adds
     * a cancel button only when it is 1.
     */
    private int flag = -1;// flag 1.第一次创建，flag 2.版本更新
    /**
     * Filled from the installed package by getVersionCode whenever a network check succeeds in
     * onCreate or onResume.
     */
    private int versionCode;// 版本号
    private FragmentManager fm;
    /**
     * Shared by getMarkSheetInfo and ImportMarksheet. Each response callback dismisses whichever
     * HUD was shown last.
     */
    private ProgressHUD mProgressHUD;
    /**
     * Set from getMarkSheetInfo's response and mirrored into GlobalSetting through setMarkSheet.
     */
    public MarkSheetNew infos;

    /**
     * The four tab fragments are created on the first selection of their tab and then only hidden
     * and shown. The exception is mOnLineFragment, which onCreate creates up front.
     */
    private LocalFragment mlocalFragment;
    private OnLineFragment mOnLineFragment;
    private ScoredFragment mscoredFragment;
    private UploadMarksheetFragment uploadMarksheetFragment;
    /**
     * Updated only when an existing fragment is shown again, not when a fragment is first added.
     */
    private Fragment mCurrent;
    /**
     * Download address that loadNewVersionProgress passes to getFileFromServer.
     */
    private String uri;
    private float lastX = 0;
    private float lastY = 0;
    private boolean mIsTitleHide = false; // 是否隐藏标题栏
    private boolean mIsAnim = false; // 是否移动动画 true: close, false:open
    /**
     * Starts true. onCreate sets it to false when the network is reachable, and installApk sets it
     * back to true; onResume re-checks for an update only while it is true.
     */
    private boolean version = true;
    /**
     * Set by a successful ImportMarksheet. SynchronousData reads it to send one "updataLocalData"
     * broadcast, then clears it.
     */
    private boolean importMarkSheetSuccess = false;

    /**
     * Runs setup in a fixed order. First it builds the handler, then routes any opened file to
     * login or encodes it, then prepares the database, window and layout. After that it shows the
     * online tab, binds the views, optionally syncs after login and registers the two receivers. A
     * call to finish() inside the routing branches does not stop the rest of this method, so the
     * screen is still set up before the activity closes.
     */
    @Override
    @SuppressLint("HandlerLeak")
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before anything else because the Tools Base64 helpers called later in this
        // method receive it. Message 1 is only logged, and message 2 starts the mark-sheet upload.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        Log.i(TAG, "handleMessage: ");
                        break;
                    case 2:
                        ImportMarksheet();
                }
            }
        };
        final GlobalSetting myApp = (GlobalSetting) getApplication();
        // The saved login name counts as being logged in, alongside the U_ID held in
        // GlobalSetting.
        SharedPreferences userInfo = this.getSharedPreferences("user_info", MODE_PRIVATE);
        String User = userInfo.getString("log_userN", null);
        if (User != null) {
        }
        // With neither an in-memory user ID nor a saved login, a non-cancelable dialog explains
        // that mark sheets can only be uploaded after login. Confirming it moves to HandOsceLogin.
        // show() does not block, so onCreate keeps running below while the dialog waits.
        if (myApp.getU_ID() == null && userInfo.getString("log_userN", null) == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle("提示").setMessage("登录后才可上传评分表").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialoginterface, int i) {
                    // The data URI is read at click time. With no URI, the user is simply sent to
                    // login.
                    Uri uri = getIntent().getData();
                    Intent intent = new Intent(HandOsceMainActivity.this, HandOsceLogin.class);
                    if (uri == null) {
                        startActivity(intent);
                        finish();
                    } else if (FileUtils.getFilePathByUri(HandOsceMainActivity.this.contextforMain, uri) != null) {
                        intent.putExtra("excelPath", uri.getPath());// 目录
                        startActivity(intent);
                        finish();
                    } else {
                        myApp.setExcelPath(uri.getEncodedPath());
                        try {
                            intent.putExtra("fileStream", read(uriToFile(uri)));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        intent.putExtra("excelPath", "1");// 目录
                        startActivity(intent);
                        finish();
                    }
                }
            }).show();
        } else if (getIntent().getData() != null) {
            Log.i(TAG, "onCreate: 222");
            Uri uri = getIntent().getData();

            Intent intent = new Intent(this, HandOsceLogin.class);
            Log.i("uri", uri + "");
            if (FileUtils.getFilePathByUri(getApplicationContext(), uri) != null) {
                intent.putExtra("excelPath", getIntent().getData().getPath());// 目录
                startActivity(intent);
                finish();
            } else {
                intent.putExtra("excelPath", "1");// 目录
                myApp.setExcelPath(uri.getEncodedPath());
                try {
                    intent.putExtra("fileStream", read(uriToFile(uri)));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                startActivity(intent);
                finish();
            }
        }
        // Coming back from login, "excelPath" is either a real path, which is encoded from that
        // path, or the marker "1". With the marker, the bytes come from the "fileStream" extra and
        // the path from GlobalSetting. Both routes fill excelToBase64 and ExcelPath, which
        // ImportMarksheet needs.
        if (getIntent().getStringExtra("excelPath") != null) {
            if (!getIntent().getStringExtra("excelPath").equals("1")) {
                String path = getIntent().getStringExtra("excelPath");
                excelToBase64 = Tools.imageToBase64(path, handler);
                ExcelPath = path;
            } else {
                ExcelPath = myApp.getExcelPath();
                byte[] fileStram = null;
                // With the marker but no byte extra, excelToBase64 stays unset while ExcelPath is
                // still filled.
                if (getIntent().getByteArrayExtra("fileStream") != null) {
                    fileStram = getIntent().getByteArrayExtra("fileStream");
                    InputStream input = new ByteArrayInputStream(fileStram);
                    excelToBase64 = Tools.InputStreamToBase64(input, handler);

                }
            }
        }
        Log.i(TAG, "onCreate: ");
        // Set before the layout and the sync calls below, and kept as the static shared helper.
        dbHelper = new DBHelper(HandOsceMainActivity.this);

        HandOsceMainActivity.this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Computes the layout scale before inflation; init later applies it to the inflated view
        // tree through resetAllChildViewParam.
        SupportDisplay.initLayoutSetParams(HandOsceMainActivity.this);
        mLayoutScale = SupportDisplay.getLayoutScale();
        setContentView(R.layout.handosec_main_layout);
        // Clearing version before getVersionCode means onResume will not re-check, even if reading
        // the version throws.
        if (Tools.isNetworkConnected(HandOsceMainActivity.this)) {// 检测是否联网
            try {
                version = false;
                versionCode = getVersionCode();
            } catch (Exception e) {
                e.printStackTrace();
            }
            updataOnline();
        }
        contextforMain = this;
        // Must come before selectMarksheetCreatTime and any later call to select or findAllScore,
        // all of which use DatabaseManager.getInstance().
        DatabaseManager.initializeInstance(new DBHelper(this));
        selectMarksheetCreatTime();

        // The online tab is the initial page. replace clears anything already in the container,
        // and init highlights the first label to match.
        mOnLineFragment = new OnLineFragment();
        fm = getFragmentManager();

        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(R.id.List, mOnLineFragment);
        fragmentTransaction.commit();

        // Has to follow setContentView because it looks up views by ID.
        init();
        // Runs only when HandOsceLogin sent the user here with viewIntent "Login", and is skipped
        // when the app's U_ID is "-1". It pages the server's scores into studentinfo and syncs
        // favourite mark sheets into marksheet.
        if (getIntent().getStringExtra("viewIntent") != null) {
            if (getIntent().getStringExtra("viewIntent").equals("Login")) {
                if (!"-1".equals(myApp.getU_ID())) {
                    getScoreOnline();
                    SynchronousData();
                }
            }
        }
        // Listens on the same action string as BROADCAST_ACTION. The "completed" and "undone"
        // extras are only logged; only "two" equal to "1" changes the screen.
        myReceiver = new MyBroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                Log.i(TAG, "onReceive: ");
                String completedData = intent.getStringExtra("completed");
                String completedDataundone = intent.getStringExtra("undone");
                Log.i("zzz", "guangbo");
                if (completedData != null && completedData.equals("completed")) {
                    Log.i("zzz", "complete");
                }
                String two_fragment = intent.getStringExtra("two");
                // Does the same as tapping the second label: it highlights that label, hides the
                // other three fragments and adds or shows the local fragment.
                if (two_fragment != null && two_fragment.equals("1")) {
                    FragmentTransaction fragmentTransaction = fm.beginTransaction();
                    lable2.setTextColor(Color.rgb(255, 255, 255));
                    lable1.setTextColor(Color.rgb(153, 153, 153));
                    lable3.setTextColor(Color.rgb(153, 153, 153));
                    lable4.setTextColor(Color.rgb(153, 153, 153));
                    linearLable2.setBackgroundResource(R.color.mainbarpress);
                    linearLable1.setBackgroundResource(R.color.mainbar);
                    linearLable3.setBackgroundResource(R.color.mainbar);
                    linearLable4.setBackgroundResource(R.color.mainbar);
                    hideFragment(mOnLineFragment, fragmentTransaction);
                    hideFragment(mscoredFragment, fragmentTransaction);
                    hideFragment(uploadMarksheetFragment, fragmentTransaction);
                    if (mlocalFragment == null) {
                        mlocalFragment = new LocalFragment();
                        fragmentTransaction.add(R.id.List, mlocalFragment);
                    } else {
                        mCurrent = mlocalFragment;
                        fragmentTransaction.show(mlocalFragment);
                    }
                    fragmentTransaction.commit();
                }
            }
        };
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction("com.upload.BroadcastReceiver");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(myReceiver, localIntentFilter);

        // A "path" extra of "one" switches to the local tab and "two" switches to the scored tab;
        // any other value commits an empty transaction. This handler recolours only the first
        // three labels and does not hide the upload fragment.
        myReceiverScore = new MyBroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                String completedData = intent.getStringExtra("path");
                if (completedData != null) {
                    FragmentTransaction fragmentTransaction = fm.beginTransaction();

                    if (completedData.equals("one")) {
                        lable2.setTextColor(Color.rgb(255, 255, 255));
                        lable1.setTextColor(Color.rgb(153, 153, 153));
                        lable3.setTextColor(Color.rgb(153, 153, 153));
                        linearLable2.setBackgroundResource(R.color.mainbarpress);
                        linearLable1.setBackgroundResource(R.color.mainbar);
                        linearLable3.setBackgroundResource(R.color.mainbar);
                        hideFragment(mOnLineFragment, fragmentTransaction);
                        hideFragment(mscoredFragment, fragmentTransaction);
                        if (mlocalFragment == null) {
                            mlocalFragment = new LocalFragment();
                            fragmentTransaction.add(R.id.List, mlocalFragment);
                        } else {
                            mCurrent = mlocalFragment;
                            fragmentTransaction.show(mlocalFragment);
                        }
                    } else if (completedData.equals("two")) {
                        lable3.setTextColor(Color.rgb(255, 255, 255));
                        lable2.setTextColor(Color.rgb(153, 153, 153));
                        lable1.setTextColor(Color.rgb(153, 153, 153));
                        linearLable3.setBackgroundResource(R.color.mainbarpress);
                        linearLable1.setBackgroundResource(R.color.mainbar);
                        linearLable2.setBackgroundResource(R.color.mainbar);
                        hideFragment(mOnLineFragment, fragmentTransaction);
                        hideFragment(mlocalFragment, fragmentTransaction);
                        if (mscoredFragment == null) {
                            mscoredFragment = new ScoredFragment();
                            fragmentTransaction.add(R.id.List, mscoredFragment);
                        } else {
                            mCurrent = mscoredFragment;
                            fragmentTransaction.show(mscoredFragment);
                        }
                    }
                    // commitAllowingStateLoss lets a broadcast that arrives after the activity's
                    // state was saved still switch tabs, where commit would throw
                    // IllegalStateException.
                    fragmentTransaction.commitAllowingStateLoss();
                }
            }
        };
        IntentFilter Score = new IntentFilter();
        Score.addAction("score");
        // Both receivers are registered on the application context's LocalBroadcastManager and are
        // removed again in onDestroy.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(myReceiverScore, Score);
    }

    private void selectMarksheetCreatTime() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
    }

    /**
     * Every call resets the resource configuration to its defaults, including a font scale of 1.
     * As a result, text size ignores the system font setting. This also runs for each
     * getResources().getColor call in init.
     */
    @Override
    public Resources getResources() {// 禁止app字体大小跟随系统字体大小调节
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onStart: ");
    }

    /**
     * The update check is repeated only while version is true and flag is 0. Without a network, a
     * dialog reports that the new-version check failed.
     */
    @Override
    protected void onResume() {
        Log.i(TAG, "onResume: ");
        super.onResume();
        if (version && flag == 0) {
            if (Tools.isNetworkConnected(HandOsceMainActivity.this)) {
                try {
                    versionCode = getVersionCode();

                } catch (Exception e) {
                    e.printStackTrace();
                }
                updataOnline();
            } else {
                Tools.AlertMessageNetwork("检查新版本失败，请检查网络是否连接", HandOsceMainActivity.this);
            }
        }
    }

    /**
     * Handles a file sent to the already running activity. The intent parameter is used throughout
     * because getIntent() still returns the intent that first created the activity. An intent
     * without data is ignored.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        Log.i(TAG, "onNewIntent: ");
        super.onNewIntent(intent);
        final GlobalSetting myApp = (GlobalSetting) getApplication();
        if (intent.getData() == null) {
            return;
        }
        // Unlike onCreate, a U_ID of "-1" also counts as not logged in here. The dialog routes to
        // HandOsceLogin with a path or with bytes plus the "1" marker, as onCreate does.
        if (myApp.getU_ID() == null || myApp.getU_ID().equals("-1")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle("提示").setMessage("登录后才可上传评分表").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialoginterface, int i) {
                    Intent intent1 = new Intent(HandOsceMainActivity.this, HandOsceLogin.class);
                    if (FileUtils.getFilePathByUri(HandOsceMainActivity.this.contextforMain, intent.getData()) != null) {
                        intent1.putExtra("excelPath", intent.getData().getPath());// 目录
                    } else {
                        intent1.putExtra("excelPath", "1");// 目录
                        try {
                            intent1.putExtra("fileStream", read(uriToFile(intent.getData())));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        myApp.setExcelPath(intent.getData().getEncodedPath());
                    }
                    startActivity(intent1);
                    finish();
                }
            }).show();
        } else {
            // When logged in, the file is encoded at once. A resolvable path is encoded from disk;
            // otherwise the content stream from uriToFile is encoded and the URI's encoded path
            // stands in for ExcelPath, whose extension ImportMarksheet sends along.
            Log.i("schama", intent.getData() + "");
            if (FileUtils.getFilePathByUri(HandOsceMainActivity.this, intent.getData()) != null) {
                String path = FileUtils.getFilePathByUri(HandOsceMainActivity.this, intent.getData());
                excelToBase64 = Tools.imageToBase64(path, handler);
                ExcelPath = path;
            } else {
                excelToBase64 = Tools.FileStreamToBase64(uriToFile(intent.getData()), handler);
                ExcelPath = intent.getData().getEncodedPath();
                Log.i("uri5", "onNewIntent: ");
            }
        }
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause: ");
        super.onPause();
    }

    /**
     * Unregisters both local receivers that onCreate registered, so neither outlives the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy: ");
        if (myReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(myReceiver);
        }
        if (myReceiverScore != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(myReceiverScore);
        }
    }

    /**
     * Back sends an intent for the home screen instead of finishing. The activity stays alive, and
     * returning true consumes the key. Every other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            result = true;
        } else
            result = super.onKeyDown(keyCode, event);
        return result;
    }

    private LinearLayout LinearLayoutMain;
    private TextView lable1;
    private TextView lable2;
    private TextView lable3;
    private TextView lable4;
    private LinearLayout linearLable1;
    private LinearLayout linearLable2;
    private LinearLayout linearLable3;
    private LinearLayout linearLable4;
    private TextView TVExit;
    /**
     * Scale factor that SupportDisplay computes in onCreate before the layout is inflated.
     */
    protected float mLayoutScale;
    LinearLayout setting;
    /**
     * Matches the action the first receiver in onCreate listens for.
     */
    public static final String BROADCAST_ACTION = "com.upload.BroadcastReceiver";
    MyBroadcastReceiver myReceiver;
    MyBroadcastReceiver myReceiverScore;

    /**
     * Scales the whole main layout tree, wires the four labels to onClick, and marks label 1 as
     * selected to match the OnLineFragment shown first. The settings row opens SettingActivity.
     */
    private void init() {
        LinearLayoutMain = (LinearLayout) findViewById(R.id.LinearLayoutMain);
        SupportDisplay.resetAllChildViewParam(LinearLayoutMain, true);

        lable1 = (TextView) findViewById(R.id.lable1);

        lable2 = (TextView) findViewById(R.id.lable2);
        lable3 = (TextView) findViewById(R.id.lable3);
        lable4 = (TextView) findViewById(R.id.lable4);
        linearLable1 = (LinearLayout) findViewById(R.id.linearLable1);
        linearLable2 = (LinearLayout) findViewById(R.id.linearLable2);
        linearLable3 = (LinearLayout) findViewById(R.id.linearLable3);
        linearLable4 = (LinearLayout) findViewById(R.id.linearLable4);
        lable1.setOnClickListener(this);
        lable2.setOnClickListener(this);
        lable3.setOnClickListener(this);
        lable4.setOnClickListener(this);
        linearLable1.setBackgroundColor(getResources().getColor(R.color.mainbarpress));
        lable1.setTextColor(Color.rgb(255, 255, 255));
        linearLable2.setBackgroundColor(getResources().getColor(R.color.mainbar));
        linearLable3.setBackgroundColor(getResources().getColor(R.color.mainbar));
        setting = (LinearLayout) findViewById(R.id.setting);
        setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HandOsceMainActivity.this, SettingActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * The fragments are created lazily, so a tab that has never been opened has nothing to hide.
     */
    private void hideFragment(Fragment fragment, FragmentTransaction ft) {
        if (fragment != null)
            ft.hide(fragment);
    }

    /**
     * Each label runs the same pattern: it highlights itself, greys the other three, hides the
     * other fragments, and either adds its fragment the first time or shows it again. Hidden
     * fragments keep their state. A click on any other view commits an empty transaction.
     */
    @Override
    public void onClick(View v) {
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        switch (v.getId()) {
            case R.id.lable1:
                linearLable1.setBackgroundResource(R.color.mainbarpress);
                linearLable2.setBackgroundResource(R.color.mainbar);
                linearLable3.setBackgroundResource(R.color.mainbar);
                linearLable4.setBackgroundResource(R.color.mainbar);
                lable1.setTextColor(Color.rgb(255, 255, 255));
                lable2.setTextColor(Color.rgb(153, 153, 153));
                lable3.setTextColor(Color.rgb(153, 153, 153));
                lable4.setTextColor(Color.rgb(153, 153, 153));
                hideFragment(mlocalFragment, fragmentTransaction);
                hideFragment(mscoredFragment, fragmentTransaction);
                hideFragment(uploadMarksheetFragment, fragmentTransaction);
                if (mOnLineFragment == null) {
                    mOnLineFragment = new OnLineFragment();
                    Log.i(TAG, "handleMessage1");
                    fragmentTransaction.add(R.id.List, mOnLineFragment);
                } else {
                    mCurrent = mOnLineFragment;
                    fragmentTransaction.show(mOnLineFragment);
                }
                break;
            case R.id.lable2:
                lable2.setTextColor(Color.rgb(255, 255, 255));
                lable1.setTextColor(Color.rgb(153, 153, 153));
                lable3.setTextColor(Color.rgb(153, 153, 153));
                lable4.setTextColor(Color.rgb(153, 153, 153));
                linearLable2.setBackgroundResource(R.color.mainbarpress);
                linearLable1.setBackgroundResource(R.color.mainbar);
                linearLable3.setBackgroundResource(R.color.mainbar);
                linearLable4.setBackgroundResource(R.color.mainbar);
                hideFragment(mOnLineFragment, fragmentTransaction);
                hideFragment(mscoredFragment, fragmentTransaction);
                hideFragment(uploadMarksheetFragment, fragmentTransaction);
                if (mlocalFragment == null) {

                    mlocalFragment = new LocalFragment();
                    fragmentTransaction.add(R.id.List, mlocalFragment);
                } else {
                    mCurrent = mlocalFragment;
                    fragmentTransaction.show(mlocalFragment);
                }
                break;
            case R.id.lable3:
                lable3.setTextColor(Color.rgb(255, 255, 255));
                lable2.setTextColor(Color.rgb(153, 153, 153));
                lable1.setTextColor(Color.rgb(153, 153, 153));
                lable4.setTextColor(Color.rgb(153, 153, 153));
                linearLable3.setBackgroundResource(R.color.mainbarpress);
                linearLable1.setBackgroundResource(R.color.mainbar);
                linearLable2.setBackgroundResource(R.color.mainbar);
                linearLable4.setBackgroundResource(R.color.mainbar);
                hideFragment(mOnLineFragment, fragmentTransaction);
                hideFragment(mlocalFragment, fragmentTransaction);
                hideFragment(uploadMarksheetFragment, fragmentTransaction);
                if (mscoredFragment == null) {
                    mscoredFragment = new ScoredFragment();
                    fragmentTransaction.add(R.id.List, mscoredFragment);
                } else {
                    mCurrent = mscoredFragment;
                    fragmentTransaction.show(mscoredFragment);
                }
                break;
            case R.id.lable4:
                lable4.setTextColor(Color.rgb(255, 255, 255));
                lable3.setTextColor(Color.rgb(153, 153, 153));
                lable2.setTextColor(Color.rgb(153, 153, 153));
                lable1.setTextColor(Color.rgb(153, 153, 153));
                linearLable4.setBackgroundResource(R.color.mainbarpress);
                linearLable1.setBackgroundResource(R.color.mainbar);
                linearLable2.setBackgroundResource(R.color.mainbar);
                linearLable3.setBackgroundResource(R.color.mainbar);
                hideFragment(mOnLineFragment, fragmentTransaction);
                hideFragment(mlocalFragment, fragmentTransaction);
                hideFragment(mscoredFragment, fragmentTransaction);
                if (uploadMarksheetFragment == null) {
                    uploadMarksheetFragment = new UploadMarksheetFragment();
                    fragmentTransaction.add(R.id.List, uploadMarksheetFragment);
                } else {
                    mCurrent = uploadMarksheetFragment;
                    fragmentTransaction.show(uploadMarksheetFragment);
                }
                break;

        }
        fragmentTransaction.commit();
    }

    /**
     * Posts U_ID with page 1 and size 10 to the HandScore endpoint. The response is turned into
     * MarkSheetNew and stored both in infos and in GlobalSetting. Gson returns null for a null
     * element, so on a timeout both are cleared before the retry dialog appears.
     */
    private void getMarkSheetInfo() {
        mProgressHUD = ProgressHUD.show(HandOsceMainActivity.this, "正在加载数据", true, true,
                null);
        final GlobalSetting myApp = (GlobalSetting) getApplication();
        String url = "http://";
        SharedPreferences pref = getSharedPreferences("user_info", MODE_PRIVATE);
        // With no saved "ipconfig" entry, a built-in default host and port is used, as in every
        // server call in this class.
        String ip = pref.getString("ipconfig", "203.0.113.10:8006");
        url = url + ip + "/AppDataInterface/HandScore.aspx" + "/SearchMarkSheetForHandOsce";
        Ion.with(HandOsceMainActivity.this)
                .load(url)
                .setBodyParameter("U_ID", myApp.getU_ID())
                .setBodyParameter("pageIndex", "1")
                .setBodyParameter("pageSize", "10").asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        try {
                            Gson gson = new Gson();
                            Type type = new TypeToken<MarkSheetNew>() {
                            }.getType();
                            infos = gson.fromJson(result, type);

                            GlobalSetting myApp = (GlobalSetting) getApplication();
                            myApp.setMarkSheet(infos);
                            Log.i("HandOsceMainActivity", result + "");
                            Log.i("HandOsceMainActivity", infos + "");
                            mProgressHUD.dismiss();
                            // A response sends handler message 1, which is only logged. A missing
                            // response offers a retry through AlertMessage.
                            if (result != null) {
                                Message message = new Message();
                                message.what = 1;
                                handler.sendMessage(message);
                            } else {
                                AlertMessage("网络超时，请重试");
                            }
                        } catch (Exception eJson) {
                            System.out.println(eJson);
                        }
                    }
                });
    }

    /**
     * Pressing OK calls getMarkSheetInfo again, so each timeout leads to another attempt until one
     * returns a result.
     */
    private void AlertMessage(String strMsg) {
        new AlertDialog.Builder(HandOsceMainActivity.this)
                .setTitle("提示")
                .setMessage(strMsg)
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialoginterface,
                                                int i) {
                                getMarkSheetInfo();

                            }
                        }).show();
    }

    /**
     * When reUpload is true, OK re-runs ImportMarksheet with the same stored excelToBase64 and
     * ExcelPath. When it is false, the dialog only closes.
     */
    private void AlertMessage1(String strMsg, final Boolean reUpload) {
        new AlertDialog.Builder(HandOsceMainActivity.this)
                .setTitle("提示")
                .setMessage(strMsg)
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialoginterface,
                                                int i) {
                                if (reUpload) {
                                    ImportMarksheet();
                                }

                            }
                        }).show();
    }

    /**
     * The four Animator callbacks are empty; they exist only because the class implements
     * AnimatorListener.
     */
    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {

    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    /**
     * Syncs favourite mark sheets. Up to 1000 of them, from page 0, are requested with the PW_ID
     * as UID; the request is skipped only when U_ID is "-1". Each entry whose MS_ID is not already
     * stored locally for this user is added to the marksheet table.
     */
    public void SynchronousData() {
        String url = "http://";
        SharedPreferences pref = getSharedPreferences("user_info", MODE_PRIVATE);
        String ip = pref.getString("ipconfig", "203.0.113.10:8006");
        url = url + ip + "/api/MarketItemApi/SelectMarkSheetFavorite";
        final GlobalSetting myApp = (GlobalSetting) getApplication();
        if (myApp.getU_ID() == null || !myApp.getU_ID().equals("-1")) {
            Ion.with(HandOsceMainActivity.this)
                    .load(url)
                    .setBodyParameter("UID", myApp.getPW_ID())
                    .setBodyParameter("pageIndex", "0")
                    .setBodyParameter("pageSize", "1000")
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e,
                                                JsonObject jsonObject) {
                            // A failed request ends the sync without touching the database.
                            if (e != null) {
                                return;
                            } else {
                                Type type = new TypeToken<MarkSheetNew>() {
                                }.getType();
                                Gson gson = new Gson();
                                MarkSheetNew info = gson.fromJson(jsonObject,
                                        type);
                                Log.i("HandOsceMainActivity", info.toString());
                                // The local list is read once, before any inserts, so two entries
                                // with the same MS_ID in one response are both inserted.
                                List<HashMap<String, Object>> marksheetIDdatabase = select();
                                if (info != null && info.mark_sheet_list != null) {
                                    // With no local rows, every entry is inserted. Each insert
                                    // opens its own writable database from a new DBHelper and
                                    // closes it afterwards.
                                    if (marksheetIDdatabase.size() == 0) {
                                        for (int i = 0; i < info.mark_sheet_list
                                                .size(); i++) {
                                            DBHelper dbHelper = new DBHelper(HandOsceMainActivity.this.getApplicationContext());
                                            SQLiteDatabase db = dbHelper
                                                    .getWritableDatabase();
                                            ContentValues contentValues = new ContentValues();
                                            // The entry is stored as a serialized object blob,
                                            // which select later reads back with
                                            // ObjectInputStream.
                                            contentValues
                                                    .put("marksheet",
                                                            Tools.saveObject(info.mark_sheet_list
                                                                    .get(i)));
                                            // osce_user_name is what select filters on, so rows
                                            // written without a U_ID are never matched by later
                                            // syncs.
                                            if (myApp.getU_ID() != null) {
                                                contentValues.put(
                                                        "osce_user_name",
                                                        myApp.getU_ID());
                                            }
                                            // Kind and name are URL-decoded as UTF-8 before
                                            // storage; for example, "a%20b" becomes "a b" and a
                                            // "+" becomes a space.
                                            try {
                                                contentValues
                                                        .put("msk_kind",
                                                                URLDecoder
                                                                        .decode(info.mark_sheet_list
                                                                                        .get(i).MSK_Kind,
                                                                                "UTF-8"));
                                                contentValues
                                                        .put("marksheet_name",
                                                                URLDecoder
                                                                        .decode(info.mark_sheet_list
                                                                                        .get(i).MS_Name,
                                                                                "UTF-8"));
                                            } catch (UnsupportedEncodingException e1) {
                                                e1.printStackTrace();
                                            }

                                            contentValues.put("group_id",
                                                    myApp.getGroupId());
                                            // The insert time is stored as local time text in the
                                            // "yyyy-MM-dd HH:mm:ss" pattern.
                                            contentValues
                                                    .put("create_time",
                                                            new SimpleDateFormat(
                                                                    "yyyy-MM-dd HH:mm:ss")
                                                                    .format(new Date()));
                                            db.insert("marksheet", "",
                                                    contentValues);
                                            db.close();
                                            // In this branch the broadcast goes out right after
                                            // the first row is inserted, and the flag is then
                                            // cleared. If the list is empty, the flag stays set.
                                            if (importMarkSheetSuccess) {
                                                Intent intent = new Intent();
                                                intent.setAction("updataLocalData");
                                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                                importMarkSheetSuccess = false;
                                            }
                                        }
                                    } else {
                                        // An entry is inserted only when the inner loop reaches
                                        // the last local row without a match. Example: remote IDs
                                        // [A, B] and local [B] give A no match at j = 0 = size -
                                        // 1, so A is inserted; B matches at j = 0 and breaks, so B
                                        // is skipped.
                                        for (int i = 0; i < info.mark_sheet_list
                                                .size(); i++) {
                                            for (int j = 0; j < marksheetIDdatabase
                                                    .size(); j++) {
                                                if (info.mark_sheet_list
                                                        .get(i).MS_ID
                                                        .equals(marksheetIDdatabase
                                                                .get(j).get(
                                                                        "marksheetMS_ID"))) {
                                                    Log.i(TAG, "onCompleted: 111");
                                                    break;
                                                } else {
                                                    if (!info.mark_sheet_list
                                                            .get(i).MS_ID
                                                            .equals(marksheetIDdatabase
                                                                    .get(j).get(
                                                                            "marksheetMS_ID"))
                                                            && j == marksheetIDdatabase
                                                            .size() - 1) {
                                                        Log.i(TAG, "onCompleted: 222");
                                                        DBHelper dbHelper = new DBHelper(
                                                                HandOsceMainActivity.this
                                                                        .getApplicationContext());
                                                        SQLiteDatabase db = dbHelper
                                                                .getWritableDatabase();
                                                        ContentValues contentValues = new ContentValues();
                                                        contentValues
                                                                .put("marksheet",
                                                                        Tools.saveObject(info.mark_sheet_list
                                                                                .get(i)));
                                                        if (myApp.getU_ID() != null) {
                                                            contentValues
                                                                    .put("osce_user_name",
                                                                            myApp.getU_ID());
                                                        }
                                                        try {
                                                            contentValues
                                                                    .put("msk_kind",
                                                                            URLDecoder
                                                                                    .decode(info.mark_sheet_list
                                                                                                    .get(i).MSK_Kind,
                                                                                            "UTF-8"));
                                                            contentValues
                                                                    .put("marksheet_name",
                                                                            URLDecoder
                                                                                    .decode(info.mark_sheet_list
                                                                                                    .get(i).MS_Name,
                                                                                            "UTF-8"));
                                                        } catch (UnsupportedEncodingException e1) {
                                                            e1.printStackTrace();
                                                        }

                                                        contentValues
                                                                .put("group_id",
                                                                        myApp.getGroupId());
                                                        contentValues
                                                                .put("create_time",
                                                                        new SimpleDateFormat(
                                                                                "yyyy-MM-dd HH:mm:ss")
                                                                                .format(new Date()));
                                                        db.insert("marksheet",
                                                                "",
                                                                contentValues);
                                                        db.close();
                                                    }

                                                }

                                            }

                                        }
                                        // In this branch the refresh broadcast is sent once, after
                                        // all inserts, and only when the upload flag was set.
                                        if (importMarkSheetSuccess) {
                                            Intent intent = new Intent();
                                            intent.setAction("updataLocalData");
                                            LocalBroadcastManager.getInstance(HandOsceMainActivity.this.getApplicationContext()).sendBroadcast(intent);
                                            importMarkSheetSuccess = false;
                                        }

                                    }
                                }
                            }
                        }
                    });
        }

    }

    /**
     * Reads the _id and marksheet blob of the current U_ID's rows, newest first. Each row becomes
     * a map with "id", "marksheet" and "marksheetMS_ID". SynchronousData compares against
     * "marksheetMS_ID". Without a U_ID, the list is empty.
     */
    private List<HashMap<String, Object>> select() {
        List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

        String[] columns = new String[]{"_id", "marksheet"};

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        final GlobalSetting myApp = (GlobalSetting) getApplication();
        Cursor cursor = null;
        if (myApp.getU_ID() != null) {
            cursor = db.query("marksheet", columns, "osce_user_name=?",
                    new String[]{myApp.getU_ID()}, null, null, "_id desc",
                    null);
            list = new ArrayList<HashMap<String, Object>>();
            MarkSheetNew.MarkData markDatanew = null;
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    // 评分表以序列化对象存储
                    byte[] data = cursor.getBlob(1);
                    // Each blob is a Java-serialized object, read back directly as
                    // MarkSheetNew.MarkData.
                    ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(
                            data);
                    try {
                        ObjectInputStream inputStream = new ObjectInputStream(
                                arrayInputStream);
                        markDatanew = (MarkSheetNew.MarkData) inputStream
                                .readObject();
                        inputStream.close();
                        arrayInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (ClassCastException e) {
                        // 旧格式评分表，转换为新格式
                        if (e.toString()
                                .contains("java.lang.ClassCastException")) {
                            // A ClassCastException's text always starts with its class name, so
                            // this test always passes. The blob is read again as the older
                            // MarkSheet.MarkData and copied into the new type through a Gson JSON
                            // round trip; only fields with matching names carry over.
                            try {
                                Log.i(TAG, "select: 3333");
                                ByteArrayInputStream arrayInputStream2 = new ByteArrayInputStream(
                                        data);
                                ObjectInputStream inputStream2 = new ObjectInputStream(
                                        arrayInputStream2);
                                MarkSheet.MarkData markDataold = (MarkSheet.MarkData) inputStream2
                                        .readObject();
                                inputStream2.close();
                                arrayInputStream2.close();
                                Gson gson = new Gson();
                                String strResult = gson.toJson(markDataold);// json
                                markDatanew = gson
                                        .fromJson(
                                                strResult,
                                                MarkSheetNew.MarkData.class);

                            } catch (IOException e1) {
                                e1.printStackTrace();
                            } catch (ClassNotFoundException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }

                    map.put("id", cursor.getInt(0));
                    map.put("marksheet", markDatanew);
                    map.put("marksheetMS_ID", markDatanew.MS_ID);
                    list.add(map);
                }
            }
        }
        // The cursor is closed, and the database is released through DatabaseManager so that its
        // open/close pairing stays balanced.
        if (cursor != null) {
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
        return list;
    }

    /**
     * list caches findAllScore's last result, and getScoreOnline's thread reuses it. onLineScore
     * is only appended to here, so it collects the records from every page fetched.
     */
    List<HashMap<String, Object>> list, onLineScore = new ArrayList<HashMap<String, Object>>();
    ListView list1;
    Context contextforMain;
    /**
     * The next page that getScoreOnline asks for. It starts at 1 and grows by one per response.
     */
    int pageIndex = 1;

    /**
     * Pages through the server's score records 50 at a time for this PW_ID, calling itself once
     * for each full page. The records are turned into maps and appended to onLineScore. When a
     * short page ends the series, a background thread writes every record whose ScoreInfo_ID is
     * not yet stored locally into studentinfo.
     */
    private void getScoreOnline() {
        String url = "http://";
        SharedPreferences pref = getSharedPreferences("user_info", MODE_PRIVATE);
        String ip = pref.getString("ipconfig", "203.0.113.10:8006");
        url = url + ip + "/api/SocreInfoApi/SearchSocre";
        final GlobalSetting myApp = (GlobalSetting) getApplication();
        Ion.with(HandOsceMainActivity.this)
                .load(url)
                .setBodyParameter("pageIndex", pageIndex + "")
                .setBodyParameter("pageSize", "50")
                .setBodyParameter("pwID", myApp.getPW_ID()).asJsonArray()
                .setCallback(new FutureCallback<JsonArray>() {
                    @Override
                    public void onCompleted(Exception e, JsonArray jsonElements) {
                        // On a failed request, paging stops and nothing is written.
                        if (e != null) {
                            return;
                        } else {

                            Gson gson = new Gson();
                            SearchSocreInfo[] founderArray = gson.fromJson(
                                    jsonElements, SearchSocreInfo[].class);
                            for (int i = 0; i < founderArray.length; i++) {
                                HashMap<String, Object> map = new HashMap<String, Object>();
                                map.put("name", founderArray[i].Student_Name);
                                map.put("Student_NO", founderArray[i].Student_NO);
                                map.put("marksheet", founderArray[i].SI_Items);
                                map.put("score", founderArray[i].SI_Score);
                                map.put("time", founderArray[i].SI_CreateTime);
                                map.put("ScoreInfo_ID", founderArray[i].ScoreInfo_ID);
                                map.put("Remark", founderArray[i].Remark);
                                onLineScore.add(map);
                            }
                            // Example: 120 records arrive as pages of 50, 50 and 20, and the page
                            // of 20 starts the write. With exactly 100 records, a third, empty
                            // page is fetched before writing begins.
                            pageIndex += 1;
                            // 不足一页时说明已取完，写入本地数据库；否则继续取下一页
                            if (founderArray.length < 50) {
                                // The write runs on its own thread because each image fetch below
                                // blocks on get().
                                new Thread() {
                                    @Override
                                    public void run() {
                                        super.run();
                                        List<HashMap<String, Object>> dbListScore = null;
                                        // The cached list is used if present; otherwise
                                        // findAllScore reads studentinfo and fills the cache.
                                        if (list != null) {
                                            dbListScore = list;
                                        } else {
                                            dbListScore = findAllScore();
                                        }
                                        Gson gson = new Gson();
                                        String url = "http://";
                                        SharedPreferences pref = contextforMain
                                                .getSharedPreferences(
                                                        "user_info", Context.MODE_PRIVATE);
                                        String ip = pref
                                                .getString("ipconfig", "203.0.113.10:8006");
                                        for (int i = 0; i < onLineScore.size(); i++) {
                                            // Both image URLs carry the record's ScoreInfo_ID as a
                                            // query parameter.
                                            String url_Img = url + ip + "/api/SocreInfoApi/SearchImg?ScoreInfo_ID=" + onLineScore.get(i).get("ScoreInfo_ID");
                                            String url_ImgFace = url + ip + "/api/SocreInfoApi/SearchImgFace?ScoreInfo_ID="+onLineScore.get(i).get("ScoreInfo_ID");
                                            if (dbListScore.size() != 0) {

                                                for (int j = 0; j < dbListScore.size(); j++) {
                                                    // A record is skipped as soon as one local row's
                                                    // ScoreInfo_ID (the stored "uid") matches. Otherwise
                                                    // it is inserted on reaching the last local row.
                                                    // Local [X, Y] and record Z: no match at j = 0 or j
                                                    // = 1, and since 1 = size - 1, Z is inserted.
                                                    if (onLineScore.get(i).get(
                                                            "ScoreInfo_ID").equals(dbListScore.get(j).get("ScoreInfo_ID"))) {
                                                        break;
                                                    } else {
                                                        // A null group ID stops the comparison for this
                                                        // record, so it is not inserted.
                                                        if (myApp.getGroupId() == null) {
                                                            break;
                                                        }
                                                        if (!onLineScore.get(i).get("ScoreInfo_ID").equals(dbListScore.get(j).get("ScoreInfo_ID")) && j == dbListScore.size() - 1) {
                                                            DBHelper dbHelper = new DBHelper(contextforMain);
                                                            SQLiteDatabase db = dbHelper
                                                                    .getWritableDatabase();
                                                            ContentValues contentValues = new ContentValues();
                                                            contentValues
                                                                    .put("name",
                                                                            onLineScore
                                                                                    .get(i)
                                                                                    .get("name")
                                                                                    .toString());
                                                            // A missing student number is stored as an empty
                                                            // string.
                                                            if (onLineScore
                                                                    .get(i).get(
                                                                            "Student_NO") == null) {
                                                                contentValues
                                                                        .put("number",
                                                                                "");
                                                            } else {
                                                                contentValues
                                                                        .put("number",
                                                                                onLineScore
                                                                                        .get(i)
                                                                                        .get("Student_NO")
                                                                                        .toString());
                                                            }

                                                            contentValues
                                                                    .put("score",
                                                                            onLineScore
                                                                                    .get(i)
                                                                                    .get("score")
                                                                                    .toString());
                                                            // The "marksheet" entry, taken from SI_Items, is
                                                            // read as JSON text through toString() and then
                                                            // stored as a serialized object, just like the
                                                            // mark-sheet blobs.
                                                            MarkSheetNew.MarkData markData = gson
                                                                    .fromJson(
                                                                            onLineScore
                                                                                    .get(i)
                                                                                    .get("marksheet")
                                                                                    .toString(),
                                                                            MarkSheetNew.MarkData.class);
                                                            contentValues
                                                                    .put("markdata",
                                                                            Tools.saveObject(markData));
                                                            // This empty value is replaced below: a later put of
                                                            // the same key in ContentValues overwrites it with
                                                            // MS_Sum.
                                                            contentValues
                                                                    .put("osce_original_grade",
                                                                            "");
                                                            contentValues
                                                                    .put("osce_time",
                                                                            onLineScore
                                                                                    .get(i)
                                                                                    .get("time")
                                                                                    .toString());
                                                            contentValues
                                                                    .put("osce_time_start",
                                                                            "");
                                                            contentValues
                                                                    .put("upload",
                                                                            "1");
                                                            contentValues
                                                                    .put("pw_id",
                                                                            myApp.getPW_ID());
                                                            contentValues
                                                                    .put("stu_id",
                                                                            myApp.getDS_studentId());
                                                            contentValues
                                                                    .put("osce_original_grade",
                                                                            markData.MS_Sum);

                                                            // 添加备注
                                                            if (onLineScore
                                                                    .get(i).get(
                                                                            "Remark") != null) {
                                                                contentValues
                                                                        .put("remark",
                                                                                onLineScore
                                                                                        .get(i)
                                                                                        .get("Remark")
                                                                                        .toString());
                                                            } else {
                                                                contentValues
                                                                        .put("remark",
                                                                                "");
                                                            }

                                                            // An empty group ID is stored as org_id "-1"; any
                                                            // other value is copied unchanged.
                                                            if (myApp.getGroupId().equals("")) {
                                                                contentValues
                                                                        .put("org_id",
                                                                                "-1");
                                                            } else {
                                                                contentValues
                                                                        .put("org_id",
                                                                                myApp.getGroupId());
                                                            }
                                                            // The main image is fetched synchronously and stored
                                                            // as full-quality PNG bytes. If the fetch throws,
                                                            // the stream stays empty and an empty blob is
                                                            // stored.
                                                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                                            Bitmap bitmap = null;
                                                            try {
                                                                bitmap = Ion.with(
                                                                        contextforMain)
                                                                        .load(url_Img)
                                                                        .asBitmap()
                                                                        .get();
                                                                bitmap.compress(
                                                                        Bitmap.CompressFormat.PNG,
                                                                        100, baos);
                                                            } catch (InterruptedException e1) {
                                                                e1.printStackTrace();
                                                            } catch (ExecutionException e1) {
                                                                e1.printStackTrace();
                                                            }
                                                            byte[] datas = baos
                                                                    .toByteArray();
                                                            contentValues
                                                                    .put("image",
                                                                            datas);
                                                            // The face image is written to external storage by
                                                            // saveImage, and only the resulting path text is
                                                            // stored in image_face.
                                                            try {
                                                                contentValues
                                                                        .put("image_face",
                                                                                saveImage(Ion
                                                                                        .with(contextforMain)
                                                                                        .load(url_ImgFace)
                                                                                        .asBitmap()
                                                                                        .get()));
                                                            } catch (InterruptedException e1) {
                                                                e1.printStackTrace();
                                                            } catch (ExecutionException e1) {
                                                                e1.printStackTrace();
                                                            }

                                                            contentValues
                                                                    .put("osce_user_name",
                                                                            myApp.getU_ID());

                                                            // The raw name put here is overwritten by the
                                                            // URL-decoded name inside the try block.
                                                            contentValues
                                                                    .put("marksheet_name",
                                                                            markData.MS_Name);
                                                            try {
                                                                // msk_kind is written only when present, unlike the
                                                                // empty-table branch, which decodes it without that
                                                                // check.
                                                                if (markData.MSK_Kind != null) {
                                                                    contentValues
                                                                            .put("msk_kind",
                                                                                    URLDecoder
                                                                                            .decode(markData.MSK_Kind,
                                                                                                    "UTF-8"));
                                                                }

                                                                contentValues
                                                                        .put("marksheet_name",
                                                                                URLDecoder
                                                                                        .decode(markData.MS_Name,
                                                                                                "UTF-8"));
                                                            } catch (UnsupportedEncodingException e1) {
                                                                e1.printStackTrace();
                                                            }

                                                            contentValues
                                                                    .put("group_id",
                                                                            myApp.getGroupId());

                                                            // uid holds the server's ScoreInfo_ID. findAllScore
                                                            // reads it back as "ScoreInfo_ID" for the next
                                                            // comparison.
                                                            contentValues
                                                                    .put("uid",
                                                                            onLineScore
                                                                                    .get(i).get("ScoreInfo_ID")
                                                                                    .toString());
                                                            db.insert("studentinfo",
                                                                    "",
                                                                    contentValues);
                                                            db.close();
                                                            // The break ends the scan of local rows once the
                                                            // record is stored.
                                                            break;
                                                        }
                                                    }
                                                }
                                            } else {

                                                // With no local scores at all, every online record
                                                // is inserted with the same columns as above.
                                                DBHelper dbHelper = new DBHelper(HandOsceMainActivity.this.getApplicationContext());
                                                SQLiteDatabase db = dbHelper
                                                        .getWritableDatabase();
                                                ContentValues contentValues = new ContentValues();
                                                contentValues
                                                        .put("name",
                                                                onLineScore
                                                                        .get(i)
                                                                        .get("name")
                                                                        .toString());
                                                if (onLineScore.get(i).get(
                                                        "Student_NO") == null) {
                                                    contentValues.put("number",
                                                            "");
                                                } else {
                                                    contentValues
                                                            .put("number",
                                                                    onLineScore
                                                                            .get(i)
                                                                            .get("Student_NO")
                                                                            .toString());
                                                }

                                                contentValues
                                                        .put("score",
                                                                onLineScore
                                                                        .get(i)
                                                                        .get("score")
                                                                        .toString());
                                                MarkSheetNew.MarkData markData = gson
                                                        .fromJson(
                                                                onLineScore
                                                                        .get(i)
                                                                        .get("marksheet")
                                                                        .toString(),
                                                                MarkSheetNew.MarkData.class);
                                                contentValues
                                                        .put("markdata",
                                                                Tools.saveObject(markData));
                                                // 添加备注
                                                if (onLineScore.get(i).get(
                                                        "Remark") != null) {
                                                    contentValues
                                                            .put("remark",
                                                                    onLineScore
                                                                            .get(i)
                                                                            .get("Remark")
                                                                            .toString());
                                                } else {
                                                    contentValues
                                                            .put("remark", "");
                                                }
                                                contentValues
                                                        .put("osce_original_grade",
                                                                "");
                                                contentValues
                                                        .put("osce_time",
                                                                onLineScore
                                                                        .get(i)
                                                                        .get("time")
                                                                        .toString());
                                                contentValues
                                                        .put("osce_time_start",
                                                                "");
                                                contentValues.put("upload",
                                                        "1");
                                                contentValues.put("pw_id",
                                                        myApp.getPW_ID());
                                                contentValues.put("stu_id",
                                                        myApp.getDS_studentId());
                                                contentValues
                                                        .put("osce_original_grade",
                                                                markData.MS_Sum);
                                                if (myApp.getGroupId().equals("")) {
                                                    contentValues.put("org_id",
                                                            "-1");
                                                } else {
                                                    contentValues
                                                            .put("org_id",
                                                                    myApp.getGroupId());
                                                }

                                                contentValues.put(
                                                        "osce_user_name",
                                                        myApp.getU_ID());

                                                contentValues.put(
                                                        "marksheet_name",
                                                        markData.MS_Name);
                                                try {
                                                    contentValues
                                                            .put("msk_kind",
                                                                    URLDecoder
                                                                            .decode(markData.MSK_Kind,
                                                                                    "UTF-8"));
                                                    contentValues
                                                            .put("marksheet_name",
                                                                    URLDecoder
                                                                            .decode(markData.MS_Name,
                                                                                    "UTF-8"));
                                                } catch (UnsupportedEncodingException e1) {
                                                    e1.printStackTrace();
                                                }

                                                Log.i("url", url);

                                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                                Bitmap bitmap = null;
                                                try {
                                                    bitmap = Ion.with(
                                                            contextforMain)
                                                            .load(url_Img)
                                                            .asBitmap()
                                                            .get();
                                                    bitmap.compress(
                                                            Bitmap.CompressFormat.PNG,
                                                            100, baos);
                                                } catch (InterruptedException e1) {
                                                    e1.printStackTrace();
                                                } catch (ExecutionException e1) {
                                                    e1.printStackTrace();
                                                }
                                                byte[] datas = baos
                                                        .toByteArray();
                                                contentValues.put("image",
                                                        datas);

                                                // This test only builds a request; nothing is
                                                // fetched until get() runs inside.
                                                if ((Ion.with(
                                                        contextforMain)
                                                        .load(url_ImgFace)) != null) {

                                                    try {
                                                        contentValues
                                                                .put("image_face",
                                                                        saveImage(Ion
                                                                                .with(contextforMain)
                                                                                .load(url_ImgFace)
                                                                                .asBitmap()
                                                                                .get()));
                                                    } catch (InterruptedException e1) {
                                                        Log.i(TAG, e1.toString());
                                                        e1.printStackTrace();
                                                    } catch (ExecutionException e1) {
                                                        e1.printStackTrace();
                                                    }
                                                }

                                                contentValues
                                                        .put("group_id",
                                                                myApp.getGroupId());

                                                contentValues
                                                        .put("uid",
                                                                onLineScore.get(i).get("ScoreInfo_ID").toString());
                                                // Each record opens and closes its own writable
                                                // database from a new DBHelper.
                                                db.insert("studentinfo", "",
                                                        contentValues);
                                                db.close();
                                            }

                                        }
                                    }
                                }.start();
                            } else {
                                getScoreOnline();
                            }

                        }
                    }
                });
    }

    /**
     * Loads every studentinfo row of the current U_ID that has a non-empty name, newest first, as
     * maps, and caches the result in the list field. When the group ID is unset, it is set to ""
     * as a side effect. Without a U_ID the list is empty.
     */
    private List<HashMap<String, Object>> findAllScore() {
        // The cursor indexes used below follow this order: 0 _id, 4 markdata, 5 image, 6
        // image_face, 8 osce_original_grade, 10 upload, 11 uid.
        String[] columns = new String[]{"_id", "name", "number", "score",
                "markdata", "image", "image_face", "osce_user_name",
                "osce_original_grade", "osce_time", "upload", "uid"};
        list = new ArrayList<HashMap<String, Object>>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        final GlobalSetting myApp = (GlobalSetting) getApplication();
        if (myApp.getU_ID() != null) {

            if (myApp.getGroupId() == null) {
                myApp.setGroupId("");
            }
            Cursor cursor = db.query("studentinfo", columns,
                    "osce_user_name=? and name!=?", new String[]{
                            myApp.getU_ID(), ""}, null, null, "_id desc",
                    null);
            if (cursor != null && cursor.getCount() > 0) {
                MarkSheetNew.MarkData markData = null;
                while (cursor.moveToNext()) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    // 评分表以序列化对象存储
                    byte[] data = cursor.getBlob(4);
                    // The markdata blob is deserialized with the same fallback from the old
                    // MarkSheet format to the new one that select uses.
                    ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(
                            data);
                    try {
                        ObjectInputStream inputStream = new ObjectInputStream(
                                arrayInputStream);
                        markData = (MarkSheetNew.MarkData) inputStream
                                .readObject();
                        inputStream.close();
                        arrayInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (ClassCastException e) {
                        // 旧格式评分表，转换为新格式
                        if (e.toString()
                                .contains("java.lang.ClassCastException")) {
                            try {
                                ByteArrayInputStream arrayInputStream2 = new ByteArrayInputStream(
                                        data);
                                ObjectInputStream inputStream2 = new ObjectInputStream(
                                        arrayInputStream2);
                                MarkSheet.MarkData markDataold = (MarkSheet.MarkData) inputStream2
                                        .readObject();
                                inputStream2.close();
                                arrayInputStream2.close();
                                Gson gson = new Gson();
                                String strResult = gson.toJson(markDataold);// json
                                markData = gson.fromJson(strResult,
                                        MarkSheetNew.MarkData.class);

                            } catch (IOException e1) {
                                e1.printStackTrace();
                            } catch (ClassNotFoundException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                    map.put("id", cursor.getInt(0));
                    map.put("marksheet", markData);
                    map.put("name", cursor.getString(1));
                    map.put("number", cursor.getString(2));
                    map.put("score", cursor.getString(3));
                    byte[] b = cursor.getBlob(5);
                    String score = cursor.getString(8);
                    String osce_time = cursor.getString(9);
                    String upload = cursor.getString(10);
                    String ScoreInfo_ID = cursor.getString(11);
                    // Appending "" turns a null image_face into the text "null" rather than a null
                    // value.
                    String img_face = cursor.getString(6) + "";
                    map.put("img", b);
                    map.put("img_face", img_face);
                    map.put("osce_original_grade", score);
                    map.put("osce_time", osce_time);
                    map.put("upload", upload);
                    // The stored uid is exposed as "ScoreInfo_ID", the key getScoreOnline compares
                    // against.
                    map.put("ScoreInfo_ID",ScoreInfo_ID);
                    list.add(map);
                }
            }
        }
        DatabaseManager.getInstance().closeDatabase();
        Log.i(TAG, "cursor");
        return list;
    }

    // 保存到本地
    public String saveImage(Bitmap bmp) {
        // Writes the bitmap as full-quality PNG to a temp folder on external storage, named after
        // the current milliseconds, and creates the folder if needed. It returns the file path, or
        // "" if opening or writing fails.
        String p = "";
        String path = "/temp/" + System.currentTimeMillis() + ".png";
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 100,
                    fos);
            fos.flush();
            fos.close();
            p = file.getPath();
        } catch (FileNotFoundException e) {
            p = "";
            e.printStackTrace();
        } catch (IOException e) {
            p = "";
            e.printStackTrace();
        }
        return p;
    }

    /**
     * 获取版本号
     *
     * @return 当前应用的版本号
     * @throws Exception
     */
    private int getVersionCode() throws Exception {
        // Reads the installed package's versionCode and logs it together with the version name. A
        // missing package surfaces as the declared exception.
        PackageManager packageManager = getPackageManager();
        PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),
                0);
        Log.e("TAG", "版本号" + packInfo.versionCode);
        Log.e("TAG", "版本名" + packInfo.versionName);
        return packInfo.versionCode;
    }

    private void updataOnline() {
    }

    /**
     * Shows a non-cancelable upgrade prompt. Confirming starts the download. A cancel button is
     * added only when flag is 1, so in every other case confirming is the only choice.
     */
    private void showDialogUpdate() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                HandOsceMainActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
        builder.setTitle("版本升级").setMessage("发现新版本！请及时更新").setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadNewVersionProgress();
                    }
                });
        if (flag == 1) {
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * 下载新版本并显示进度
     */
    private void loadNewVersionProgress() {
        // The progress bar counts kilobytes. The download, signature check and install run on a
        // background thread, and any exception ends in a "download failed" message.
        final ProgressDialog pd = new ProgressDialog(HandOsceMainActivity.this,
                android.R.style.Theme_Material_Light_Dialog_Alert);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage("正在下载更新");
        pd.setCancelable(false);
        pd.show();
        new Thread() {
            @Override
            public void run() {
                try {
                    File file = getFileFromServer(uri, pd);
                    // After the download, the thread waits three seconds before checking the
                    // archive.
                    sleep(3000);
                    // An archive not signed like this app is deleted, and the thrown
                    // SecurityException is reported as a download failure instead of being
                    // installed.
                    if (file != null && !isSignedLikeThisApp(file)) {
                        file.delete();
                        throw new SecurityException("安装包签名不匹配");
                    }
                    installApk(file);
                    pd.dismiss(); // 结束掉进度条对话框
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "下载新版本失败", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Returns false if the archive cannot be parsed, has no signatures or declares a different
     * package name. Otherwise it compares the signature arrays of the archive and of the installed
     * app element by element with Arrays.equals, so both the count and the order must match.
     */
    private boolean isSignedLikeThisApp(File file) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(own.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    protected void installApk(File file) {
        // Setting version back to true allows onResume to check for updates again.
        version = true;
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri contentUri = FileProvider.getUriForFile(this, "com.selroto.handosce.fileprovider", file);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        intent.setAction(Intent.ACTION_VIEW);
        startActivity(intent);
    }

    /**
     * 从服务器下载最新更新文件
     *
     * @param path 下载地址
     * @param pd   显示下载进度的对话框
     * @return 下载得到的文件，存储卡不可用时返回null
     * @throws Exception
     */
    public static File getFileFromServer(String path, ProgressDialog pd)
            throws Exception {
        // 如果相等的话表示当前的sdcard挂载在手机上并且是可用的
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            // Downloads only when external storage is mounted, and returns null otherwise.
            URL url = new URL(path);
            HttpURLConnection conn = (HttpURLConnection) url
                    .openConnection();
            // Only connecting is bounded at 5000 ms. The progress maximum is the content length in
            // KB: 5,242,880 bytes gives 5120. An unknown length of -1 gives 0 under integer
            // division.
            conn.setConnectTimeout(5000);
            // 获取到文件的大小
            pd.setMax(conn.getContentLength() / 1024);
            InputStream is = conn.getInputStream();
            long time = System.currentTimeMillis();

            // The file goes into the external storage root, named with the current milliseconds
            // followed by "updata.apk".
            File file = new File(Environment.getExternalStorageDirectory(),
                    time + "updata.apk");
            FileOutputStream fos = new FileOutputStream(file);
            BufferedInputStream bis = new BufferedInputStream(is);
            byte[] buffer = new byte[1024];
            int len;
            int total = 0;
            while ((len = bis.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
                // Progress is the running byte total in whole KB. After 3,000 bytes it shows 2.
                total += len;
                // 获取当前下载量
                pd.setProgress(total / 1024);
            }
            fos.close();
            bis.close();
            is.close();
            return file;
        } else {
            return null;
        }
    }

    /**
     * Filled by onCreate or onNewIntent; ImportMarksheet sends both.
     */
    String excelToBase64;
    String ExcelPath;

    /**
     * 上传评分表
     */
    public void ImportMarksheet() {
        // Posts the encoded file, its extension and the U_ID to the ImportMarksheet endpoint while
        // a HUD is shown.
        final GlobalSetting myApp = (GlobalSetting) getApplication();
        String url = "http://";
        SharedPreferences pref = getSharedPreferences("user_info", MODE_PRIVATE);
        String ip = pref.getString("ipconfig", "203.0.113.10:8006");
        url = url + ip + "/api/MarketItemApi/ImportMarksheet";
        mProgressHUD = ProgressHUD.show(HandOsceMainActivity.this, "正在上传中，请稍后", true, true,
                null);
        // The extension is everything after the last dot. For "/x/sheet.xlsx" that is "xlsx". A
        // path without a dot gives -1 + 1 = 0, so the whole path is sent.
        int one = ExcelPath.lastIndexOf(".");
        System.out.println(ExcelPath.substring(one + 1, ExcelPath.length()));
        Log.i("ddd", ExcelPath.substring(one + 1, ExcelPath.length()) + "");
        String FileExt = ExcelPath.substring(one + 1, ExcelPath.length());
        Ion.with(HandOsceMainActivity.this)
                .load(url)
                .setBodyParameter("UID", myApp.getU_ID())
                .setBodyParameter("MarksheetFile", excelToBase64)
                .setBodyParameter("FileExt", FileExt)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        try {
                            mProgressHUD.dismiss();
                            Log.i("HandOsceMainActivity", result + "");
                            Gson gson = new Gson();
                            Type type = new TypeToken<ImportMarkSheet>() {
                            }.getType();
                            // This local variable hides the infos field, which stays unchanged.
                            ImportMarkSheet infos = gson.fromJson(result, type);
                            // A missing response offers a retry that re-uploads. A response with a
                            // msg shows that message. A response without one counts as success: it
                            // sets the flag and runs SynchronousData so that the imported sheet is
                            // copied into the local table.
                            if (result != null) {
                                if (infos.msg == null) {
                                    AlertMessage1("导入评分表成功", false);
                                    importMarkSheetSuccess = true;
                                    SynchronousData();
                                } else {
                                    AlertMessage1(infos.msg, false);
                                }
                            } else {
                                AlertMessage1("网络超时，请重试", true);
                            }
                        } catch (Exception eJson) {
                            System.out.println(eJson);
                        }
                    }
                });
    }

    /**
     * Assigned first in onCreate. Message 2 starts ImportMarksheet.
     */
    Handler handler;


    /**
     * uri to File
     */

    public FileInputStream uriToFile(Uri uri) {
        // The display-name and size query runs first, and any failure in it is only logged.
        try {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
            cursor.moveToFirst();
            String name = cursor.getString(nameIndex);
            long size = cursor.getLong(sizeIndex);
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ParcelFileDescriptor inputPFD = null;
        try {
            // The URI is opened read-only through the content resolver, and its descriptor is
            // wrapped in a stream that the caller reads to the end, as read does.
            inputPFD = getContentResolver().openFileDescriptor(uri, "r");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        FileDescriptor fd = inputPFD.getFileDescriptor();
        FileInputStream inputStream = new FileInputStream(fd);
        return inputStream;
    }

    /**
     * Reads the stream to its end and returns every byte. For example, 2,500 bytes arrive as
     * chunks of 1024, 1024 and 452 before -1. An empty stream gives an empty array.
     */
    public static byte[] read(InputStream inputStream) throws IOException {
        // The finally block closes the input stream whether the read finishes or throws.
        try {
            // 建立一个byte数组输出流,这个数组会随着数据的不断写入而自动增长
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // 每次读取其中的1024个字节
            byte[] buffer = new byte[1024];
            // 接着循环读取其中的数据，放入到buffer数组中
            for (int num = inputStream.read(buffer); num != -1; num = inputStream
                    .read(buffer)) {
                // 将buffer数组的数据写入到baos中，添后偏移，即不停的添加
                baos.write(buffer, 0, num);
            }
            // 将流转换成一个byte数组
            baos.flush();
            byte[] result = baos.toByteArray();

            return result;
        } finally {
            if (inputStream != null)
                inputStream.close();
        }
    }

}
