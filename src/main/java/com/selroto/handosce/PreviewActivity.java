/*
 * Shows one mark sheet as an always-expanded two-level list, where groups are the sheet's items
 * and children are their scoring criteria, and offers download, export and cloud sharing for it.
 * onCreate picks the sheet (markData) out of the intent, builds the popup menu and buttons
 * according to the "parent" and "downed" extras and the sheet's MS_Share value, then fills the
 * list through MyExpandableListViewAdapter and getMarkSheetInfo. Downloading calls
 * UploadDownloadedMarkSheet on a worker thread and, on success, inserts the serialized sheet into
 * the local "marksheet" table and broadcasts "score". Sharing posts to the server and reports back
 * through handler1, which updates the stored row. Exporting writes an Excel file whose path the
 * RewritePopwindow share handlers in itemsOnClick later read. The adapter, getSum and the save
 * paths all share markData, and the adapter writes default scores into it while rendering, so what
 * is saved or exported includes those defaults.
 */
package com.selroto.handosce;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.JsonObject;
import com.handscore.model.LoginInfoType;
import com.handscore.model.MarkSheetNew;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.selroto.db.DBHelper;
import com.selroto.handosce.tools.ExcelUtilMarkSheet;
import com.selroto.handosce.tools.Tools;
import com.selroto.handosce.tools.ZoomTextView;
import com.selroto.handosce.wxapi.Util;
import com.selroto.utils.SupportDisplay;
import com.selroto.webview.GlobalSetting;
import com.selroto.webview.ProgressHUD;
import com.selroto.webview.SegmentSeekBarView;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.concurrent.ExecutionException;

import me.kareluo.ui.OptionMenu;
import me.kareluo.ui.OptionMenuView;
import me.kareluo.ui.PopupMenuView;

/**
 * Acts as the listener for the popup menu's dismissal, where onDismiss restores full window
 * opacity. The activity's own onOptionMenuClick handles nothing; each menu gets its own click
 * listener in onCreate.
 */
public class PreviewActivity extends Activity  implements OptionMenuView.OnOptionMenuClickListener,
        PopupWindow.OnDismissListener {


    private static final String TAG = "ScoreActivity";
    //定时器
    private Timer splashTimer;
    private Timer myTimer;
    //标示计时的时间
    private long tick;


    /**
     * Created in onCreate with its language set to Chinese once the engine reports success. It is
     * shut down in onDestroy.
     */
    private TextToSpeech tts;
    //设置是否为百分制带来的问题
    private boolean bScore;

    //本地化数据
    MarkSheetNew Infos;
    /**
     * Infos and this list are only set when the "infos" extra holds a whole MarkSheetNew. When
     * "Osce" is "MyMarkSheet" they stay null and only markData is used.
     */
    List<MarkSheetNew.MarkData> mark_sheet_list;

    /**
     * Holds the single sheet on screen. The adapter reads it, getSum and the seek bar listener
     * mutate it, and the download, share and export paths serialize it.
     */
    private MarkSheetNew.MarkData markData;

    private LinearLayout TVBack;
    private MyExpandableListViewAdapter adapter;

    /**
     * Holds the "Mark" extra. The value -1 means no station was chosen, which switches on the OSCE
     * lookup in onCreate.
     */
    int marksheet_position = 0;
    boolean osec = false;
    /**
     * Reset at the start of each getSum call. It becomes true when a type "2" (veto) item's score
     * equals its first detail's MSIRD_Score.
     */
    private boolean bZero;
    private boolean leftTimeWarning;
    /**
     * Holds the "modelValue" preference, "0" by default. In mode "0", unscored items are filled
     * with full marks. In mode "1", they stay blank.
     */
    private String modelValueStr;

    /**
     * Holds the seek bar step size as a decimal string from the "progressStep" preference, "0.5"
     * by default. It is parsed with Float.parseFloat every time a row is bound.
     */
    private String progressStep;

    /**
     * Shows the running total. getChildrenCount sets it to MS_Sum, and getChildView and the seek
     * bar listener overwrite it with getSum(1).
     */
    private TextView tvActual;
    private ExpandableListView expandableListView;
    private TextView TVshezhi;
    private TextView TVyulan;
    private TextView caozuo;
    private TextView PingFenBiaoName;
    private LoginInfoType loginItem;
    private TextView leftTimeInfoTextView;
    private TextView leftTimeTextView;
    private TextView zongfeng;
    private TextView down;
    private TextView defeng;
    private Chronometer chronometer;

    private TextView export;

    //进度框
    private ProgressHUD mProgressHUD;

    Button more;

    //自定义弹出框
    private PopupWindow popupWindow;
    private LinearLayout ll_score_background;
    public IWXAPI api; //微信分享
    private RewritePopwindow mPopwindow;
    /**
     * Holds the "Osce" extra. When it equals "MyMarkSheet", the "infos" extra is a single MarkData
     * rather than a whole MarkSheetNew.
     */
    String myMarkSheet;
    /**
     * Set by each export action and read by the email and WeChat-friend share handlers. A failed
     * export leaves the previous path in place.
     */
    public String path_excel;

    /**
     * Holds the result of the most recent download request, kept across calls because it is a
     * field.
     */
    boolean outcome;

    /**
     * Created on the main thread in onCreate, so its messages are handled on the UI thread. What 1
     * re-zooms the row texts, 2 records a successful share, and 3 shows a server message.
     */
    Handler handler1;
    private PopupMenuView mCustomMenuView;
    private OptionMenuView mMenuView;

    /**
     * Each child row view, when first inflated, adds its criterion TextView here. The list is
     * never cleared, so it grows with every newly inflated row, and ZoomTextView works over it.
     */
    List<TextView> textViewList = new ArrayList<>();
    int groupPosition_local;
    String img_face;
    String name;
    String num;

    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must run before any findViewById below, since all of those views live in this layout.
        this.setContentView(R.layout.show_page_activity);


        ll_score_background = findViewById(R.id.ll_score_background);

        // 计算并设置要缩放的大小到SupportDisplay.
        SupportDisplay.resetAllChildViewParam(ll_score_background, true);

        Intent intent = getIntent();

        LinearLayout goScore = findViewById(R.id.goScore);
        final TextView goScoreText = findViewById(R.id.goScoreText);
        more = findViewById(R.id.more);
        // Opens the popup menu built further down. Which menu exists depends on the parent, downed
        // and MS_Share branches below.
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCustomMenuView.backgroundAlpha(0.5f);// 设置透明度
                mCustomMenuView.setOrientation(LinearLayout.VERTICAL);
                mCustomMenuView.show(view);
            }
        });

        if (intent.getStringExtra("parent") != null) {//我的考试点过来的
            if (intent.getStringExtra("parent").equals("1")) {
                // Hides the row holding the score shortcut when the screen is opened from the
                // user's exam list.
                goScore.setVisibility(View.GONE);
            }
        }

        goScoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the scoring screen, passing the same markData instance as the "infos"
                // extra.
                Intent intent = new Intent();
                intent.putExtra("infos", markData);
                intent.setClass(PreviewActivity.this, com.selroto.webview.ScoreActivity.class);
                startActivity(intent);
            }
        });

        // An absent extra yields -1, which puts the screen in OSCE mode.
        marksheet_position = intent.getIntExtra("Mark", -1); //位置
        //判断是Osce还是单个考试
        if (marksheet_position == -1) {
            osec = true;
        }

        myMarkSheet = intent.getStringExtra("Osce");

        // The application object carries shared state used here: the WeChat API, the current sheet
        // list, the selected MS_ID, and the user and group IDs.
        final GlobalSetting myApp = (GlobalSetting) getApplication();
        api = myApp.api;


        //显示osce考试
        if (osec) {
            // In OSCE mode the position becomes the index of the station whose MS_ID equals the
            // selected one, or 0 when there is a single station or no match. For example, with
            // three stations where the selected MS_ID belongs to the third, the position is 2. The
            // index is looked up in the application's sheet list but applied below to the list
            // carried in the intent.
            int marksheet_count = myApp.getMarkSheet().mark_sheet_list.size();
            if (marksheet_count > 0) {
                //如果mark_sheet_list长度为1就显示 0 该考试站
                if (marksheet_count != 1) {
                    marksheet_position = 0;
                    //找到需要评分的站
                    for (int i = 0; i < marksheet_count; i++) {
                        String MS_ID = myApp.getMarkSheet().mark_sheet_list.get(i).MS_ID;
                        Log.i(TAG, "myApp.getMarkSheet_positon()--" + myApp.getMarkSheet_positon() + "--MS_ID--" + MS_ID);
                        if (MS_ID.equals(myApp.getMarkSheet_positon())) {
                            marksheet_position = i;
                            Log.i("marksheet_position", String.valueOf(marksheet_position));
                            Log.i(TAG, "myApp.getMarkSheet_positon()--" + myApp.getMarkSheet_positon() + "--MS_ID--" + MS_ID + "--marksheet_position--" + marksheet_position);
                            break;
                        }
                    }
                } else {
                    marksheet_position = 0;
                }
            }
        }

        if (myMarkSheet != null && myMarkSheet.equals("MyMarkSheet")) {
            markData = (MarkSheetNew.MarkData) getIntent().getSerializableExtra("infos");
        } else {
            // The sheet at marksheet_position becomes markData. Both extras are Serializable, so
            // this activity works on its own deserialized copy.
            Infos = (MarkSheetNew) getIntent().getSerializableExtra("infos");//infos为得到的实体类
            mark_sheet_list = Infos.mark_sheet_list;
            markData = Infos.mark_sheet_list.get(marksheet_position);
        }

        handler1 = new Handler() {
            @Override
            //定义更新View的行为。
            //所有的更新UI的操作通知handler。
            public void handleMessage(Message msg) {
                // A message arrives with what 1 from each getChildView call, 2 after a successful
                // share, and 3 with the server's error text in obj.
                switch (msg.what) {
                    case 1:
                        float zoomScale = 1.0f;
                        // Applies ZoomTextView to every criterion text view collected so far, at a
                        // scale of 1.0.
                        new ZoomTextView(expandableListView, zoomScale, textViewList);
                        break;
                    case 2:
                        DBHelper dbHelper = new DBHelper(PreviewActivity.this);
                        SQLiteDatabase db = dbHelper.getReadableDatabase();
                        ContentValues cv = new ContentValues();
                        //修改该值
                        markData.MS_Share = "1";
                        cv.put("marksheet", Tools.saveObject(markData));
                        // Rewrites the row whose _id is the "markSheetID" extra, so that extra
                        // must name the stored row this sheet came from.
                        db.update("marksheet", cv, "_id =?", new String[]{getIntent().getStringExtra("markSheetID")});
                        db.close();
                        Tools.showToast(PreviewActivity.this, "共享成功");
                        more.setVisibility(View.GONE);
                        export.setVisibility(View.VISIBLE);
                        Intent intent = new Intent();
                        // Tells local listeners which stored sheet was shared, using the extra key
                        // "postion" as spelled here.
                        intent.setAction("ShareMarkSheetToCloud");
                        intent.putExtra("postion", getIntent().getStringExtra("markSheetID"));
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        break;
                    case 3:
                        Toast.makeText(myApp, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
        // Keeps the display on while this screen is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Any exception in the setup below is only logged, so every step after the failing one is
        // skipped and the screen stays partly wired.
        try {
            bScore = false;
            bZero = false;
            leftTimeWarning = false;
            tvActual = findViewById(R.id.tvActual);
            zongfeng = findViewById(R.id.total_score);
            // Shows the sheet's full-mark total as stored, without reformatting.
            zongfeng.setText(markData.MS_Sum);
            leftTimeInfoTextView = findViewById(R.id.TextViewLeftTimeInfo);
            leftTimeTextView = findViewById(R.id.TextViewLeftTime);

            //语音播报时间
            tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        // setLanguage is called only after initialisation succeeds. If
                        // initialisation fails, the engine keeps its default language.
                        tts.setLanguage(Locale.CHINA);
                    }
                }
            });

            //评分表名字
            PingFenBiaoName = findViewById(R.id.PingFenBiaoName);

            // The "user_info" file holds the server address, step, mode and font size.
            SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
            down = findViewById(R.id.down);
            export = findViewById(R.id.export);
            // Writes the sheet to an Excel file and opens the share popup. If writing throws,
            // path_excel keeps its earlier value; with no file written yet no popup opens.
            export.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Uses the URL-decoded sheet name as the name argument. A decoding or
                        // writing failure is printed, and the null check below then decides
                        // whether the popup opens.
                        path_excel = ExcelUtilMarkSheet.writeExcel(PreviewActivity.this, markData, URLDecoder.decode(markData.MS_Name, "UTF-8"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (path_excel == null) {
                        return;
                    }
                    mPopwindow = new RewritePopwindow(PreviewActivity.this, itemsOnClick, true);
                    mPopwindow.showAtLocation(ll_score_background, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                }
            });


            //进行了下载
            if (intent.getStringExtra("downed") != null) {
                if (intent.getStringExtra("downed").equals("1")) {
                    //隐藏下载按钮
                    down.setVisibility(View.GONE);
                }
            }

            // There are three menu states. Opened from the exam list and already downloaded, there
            // is no menu. Opened from the exam list and not downloaded, the menu offers download
            // and export, and both buttons are hidden. Opened elsewhere, a shared sheet has no
            // menu, and an unshared one offers export and share, with the export button hidden.
            if (intent.getStringExtra("parent") != null && intent.getStringExtra("parent").equals("1")) {//我的考试点过来的
                if (intent.getStringExtra("downed") != null && intent.getStringExtra("downed").equals("1")) {//进行了下载
                    //修改使更多选项消失
                    more.setVisibility(View.GONE);
                } else {//没下载的显示下载选项
                    mCustomMenuView = new PopupMenuView(this,
                            R.layout.layout_custom_menu, this);
                    // The items come from the menu_pop resource. The click listener below matches
                    // them by title text, so titles in that resource must stay exactly "下载" and
                    // "导出".
                    mCustomMenuView.inflate(R.menu.menu_pop, new MenuBuilder(this));
                    // Restores window opacity when the menu closes, undoing the 0.5 dimming set
                    // when it opened.
                    mCustomMenuView.setOnDismissListener(this);


                    down.setVisibility(View.GONE);
                    export.setVisibility(View.GONE);

                    mCustomMenuView
                            .setOnMenuClickListener(new OptionMenuView.OnOptionMenuClickListener() {
                                @Override
                                public boolean onOptionMenuClick(int position,
                                                                 OptionMenu menu) {

                                    if (menu.getTitle() != null && menu.getTitle().equals("下载")) {
                                        // UploadDownloadedMarkSheet blocks on the network, so it
                                        // runs here on a new thread. The database insert, toast
                                        // and finish are posted back with runOnUiThread.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                final boolean b = UploadDownloadedMarkSheet(markData.MS_ID);
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                        // When the server call fails, nothing is stored and no
                                        // message is shown.
                                        if (b) {
                                            DBHelper dbHelper = new DBHelper(PreviewActivity.this);
                                            SQLiteDatabase db = dbHelper.getWritableDatabase();
                                            ContentValues contentValues = new ContentValues();
                                            // Stores the serialized markData, including any
                                            // default scores the adapter wrote into it while
                                            // rendering.
                                            contentValues.put("marksheet", Tools.saveObject(markData));

                                            //传UID
                                            if (myApp.getU_ID() != null) {
                                                contentValues.put("osce_user_name", myApp.getU_ID());
                                            }

                                            try {
                                                //当前时间
                                                SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                                String date = sDateFormat.format(new Date());
                                                contentValues.put("create_time", date);
                                                // Kind and name are stored decoded in their own
                                                // columns beside the serialized sheet. If decoding
                                                // fails, the creation time put just before still
                                                // stands, but both decoded columns are skipped.
                                                contentValues.put("msk_kind", URLDecoder.decode(markData.MSK_Kind, "UTF-8"));
                                                contentValues.put("marksheet_name", URLDecoder.decode(markData.MS_Name, "UTF-8"));
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                            }
                                            contentValues.put("group_id", myApp.getGroupId());
                                            //插入数据

                                            db.insert("marksheet", "", contentValues);
                                            db.close();
                                            Tools.showToast(PreviewActivity.this, "下载成功");
                                            // Finishes first and then broadcasts "score" with path
                                            // "one", letting a listening screen refresh its list.
                                            finish();
                                            Intent intent1 = new Intent();
                                            intent1.setAction("score");
                                            intent1.putExtra("path", "one");
                                            LocalBroadcastManager.getInstance(PreviewActivity.this)
                                                    .sendBroadcast(intent1);
                                        }
                                                    }
                                                });
                                            }
                                        }).start();
                                    } else if (menu.getTitle() != null && menu.getTitle().equals("导出")) {


                                        try {
                                            path_excel = ExcelUtilMarkSheet.writeExcel(PreviewActivity.this, markData, URLDecoder.decode(markData.MS_Name, "UTF-8"));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // A failed export with no earlier file consumes the click
                                        // without opening the share popup.
                                        if (path_excel == null) {
                                            return true;
                                        }
                                        mPopwindow = new RewritePopwindow(PreviewActivity.this, itemsOnClick, true);
                                        mPopwindow.showAtLocation(ll_score_background, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                                    }
                                    return true;
                                }
                            });
                }
            } else {
                // A sheet counts as shared when MS_Share is non-null and not "0". The inner test
                // is then always true, so the more button is hidden for any shared sheet.
                if (markData.MS_Share != null && !markData.MS_Share.equals("0")) {
                    if (markData.MS_Share != null || markData.MS_Share.equals("1")) {
                        more.setVisibility(View.GONE);
                    }
                } else {
                    mCustomMenuView = new PopupMenuView(this,
                            R.layout.layout_custom_menu, this);
                    // The items come from the menu_pop2 resource, matched below by the titles "导出"
                    // and "共享".
                    mCustomMenuView.inflate(R.menu.menu_pop2, new MenuBuilder(this));
                    mCustomMenuView.setOnDismissListener(this);

                    export.setVisibility(View.GONE);

                    mCustomMenuView
                            .setOnMenuClickListener(new OptionMenuView.OnOptionMenuClickListener() {
                                @Override
                                public boolean onOptionMenuClick(int position,
                                                                 OptionMenu menu) {
                                    if (menu.getTitle() != null && menu.getTitle().equals("导出")) {
                                        try {
                                            path_excel = ExcelUtilMarkSheet.writeExcel(PreviewActivity.this, markData, URLDecoder.decode(markData.MS_Name, "UTF-8"));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        if (path_excel == null) {
                                            return true;
                                        }
                                        mPopwindow = new RewritePopwindow(PreviewActivity.this, itemsOnClick, true);
                                        mPopwindow.showAtLocation(ll_score_background, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

                                    } else if (menu.getTitle() != null
                                            && menu.getTitle().equals("共享")) {
                                        // Returns at once. The outcome comes back through handler1
                                        // messages 2 or 3.
                                        ShareMarkSheetToCloud(markData.MS_ID);
                                    }
                                    return true;
                                }
                            });
                }
            }

            // Same insert as the menu's 下载 item.
            down.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs off the UI thread because the request waits for the server. A
                            // false result leaves the screen unchanged.
                            final boolean b = UploadDownloadedMarkSheet(markData.MS_ID);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                    if (b) {
                        DBHelper dbHelper = new DBHelper(PreviewActivity.this);
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("marksheet", Tools.saveObject(markData));

                        //传UID
                        if (myApp.getU_ID() != null) {
                            contentValues.put("osce_user_name", myApp.getU_ID());
                        }

                        try {
                            contentValues.put("msk_kind", URLDecoder.decode(markData.MSK_Kind, "UTF-8"));
                            contentValues.put("marksheet_name", URLDecoder.decode(markData.MS_Name, "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        contentValues.put("group_id", myApp.getGroupId());
                        // Unlike the menu path, the creation time is put after the decoded
                        // columns, so it is still stored when decoding fails.
                        contentValues.put("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                        //插入数据
                        db.insert("marksheet", "", contentValues);
                        db.close();
                        Tools.showToast(PreviewActivity.this, "下载成功");
                        finish();
                        Intent intent = new Intent();
                        intent.setAction("score");
                        intent.putExtra("path", "one");
                        LocalBroadcastManager.getInstance(PreviewActivity.this)
                                .sendBroadcast(intent);

                    }
                }
            });
                        }
                    }).start();
                }
            });


            // A missing preference falls back to a step of 0.5. Any stored value must parse as a
            // float, or binding a type "0" row throws NumberFormatException.
            if (userInfo.contains("progressStep")) {
                progressStep = userInfo.getString("progressStep", null);
            } else {
                progressStep = "0.5";
            }
            if (userInfo.contains("modelValue")) {
                modelValueStr = userInfo.getString("modelValue", null);
            } else {
                modelValueStr = "0";
            }
            expandableListView = (ExpandableListView) findViewById(R.id.LVList);
            expandableListView.setGroupIndicator(null);
            // Consumes every group click, so groups cannot be collapsed. Together with expandGroup
            // in getMarkSheetInfo, all groups stay open.
            expandableListView.setOnGroupClickListener
                    (new ExpandableListView.OnGroupClickListener() {
                        @Override
                        public boolean onGroupClick
                                (ExpandableListView parent, View v, int groupPosition, long id) {
                            return true;
                        }

                    });

            adapter = new MyExpandableListViewAdapter(this);
            expandableListView.setAdapter(adapter);

            // Must run after markData, the adapter and the list view are set, since it refreshes
            // the adapter and expands every group.
            getMarkSheetInfo();

            //返回按钮
            TVBack = (LinearLayout) findViewById(R.id.back);
            TVBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    PreviewActivity.this.finish();
                }
            });


            //设置按钮
            TVshezhi = (TextView) findViewById(R.id.TVshezhi);
            TVshezhi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                }
            });


            //预览按钮，隐藏
            TVyulan = (TextView) findViewById(R.id.TVyulan);
            // Hidden because this screen is itself the preview.
            TVyulan.setVisibility(View.GONE);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause: ");
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.i(TAG, "onResume: ");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy: ");
        // Releases the speech engine created in onCreate.
        if (tts != null) {
            tts.shutdown();
        }

        if (myTimer != null) {
            myTimer.cancel();
        }
    }

    /**
     * Fills the title, derives bScore from the sheet, refreshes the list and expands every group.
     */
    private void getMarkSheetInfo() {
        try {
            // Names are stored URL-encoded, so they are decoded as UTF-8 before display. This
            // applies to the sheet name here and the item texts in the adapter.
            PingFenBiaoName.setText(URLDecoder.decode(markData.MS_Name, "UTF-8"));//评分表名称

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        //从本地获取到Json数据之后，给bScore赋值
        if (markData.MarkSheetNumber2.equals("0")) {
            bScore = true;//选0显示是评分站
        } else {//否则显示胜利站
            bScore = false;
        }
        adapter.notifyDataSetChanged();

        //解析完JSON之后设置成展开的样子：
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            expandableListView.expandGroup(i);
        }
    }

    /**
     * Formats a millisecond duration as HH:mm:ss by treating it as an instant in GMT+0, so no zone
     * offset is added. For example, 3723000 gives 01:02:03. Because HH is the hour of the day,
     * durations of 24 hours or more wrap around.
     */
    private String getLeftTimeStr(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        Date date = new Date(time);
        return sdf.format(date);
    }

    /*
    * 获取总分，正常返回值和累计值
    * nCase = 0 返回总分
    * nCase = 1 返回当前值
     */
    private float getSum(int nCase) {
        // nSum collects the full marks of every criterion, and nTotalSum collects the scores of
        // those already scored.
        float nTotalSum = 0f, nSum = 0f;
        //对试卷中的每一项累加求得总分
        bZero = false;
        if (Infos != null || markData != null) {
            if (mark_sheet_list != null || markData != null) {
                for (int i = 0; i < markData.item_list.size(); i++) {//分组
                    for (int j = 0; j < markData.item_list.get(i).children_item_list.size(); j++) {//每一组的小项
                        MarkSheetNew.children_item ci = markData.item_list.get(i).children_item_list.get(j);

                        nSum += Float.parseFloat(ci.MSI_Score);//MSI_Score为该项的原始分
                        // In mode "0", an unscored item gets full marks written into markData, but
                        // it is not added to nTotalSum in this call. For example, with criteria
                        // worth 5 and 3, the first scored 4 and the second unscored, getSum(1)
                        // returns 4, sets the second to "3", and the next call returns 7.
                        if (ci.Item_Score.equals("-1")) {//没有分数的项
                            if (modelValueStr.equals("0")) {    //模式为“0”时，未作答的项目记满分
                                ci.Item_Score = String.valueOf(ci.MSI_Score);
                            }
                        } else {
                            //若采用一票否决重要项“是”，则总分记为0
                            if (ci.Score_Type.equals("2") && ci.Item_Score.equals(ci.item_detail_list.get(0).MSIRD_Score)) {
                                bZero = true;
                            }

                            //累加已打分项的得分
                            nTotalSum += Float.parseFloat(ci.Item_Score);
                        }
                    }
                }
            }
        }

        // nCase 0 returns the full-mark total. Any other value returns the scored total, or 0 when
        // bScore is false and a veto item was triggered.
        if (nCase != 0) {
            if (!bScore && bZero) {
                nSum = 0;
            } else {
                nSum = nTotalSum;
            }
        }
        return nSum;
    }

    /**
     * Serves markData.item_list directly, with items as groups and each item's children_item_list
     * as children. It creates a missing child list the first time it is asked for the count.
     */
    class MyExpandableListViewAdapter extends BaseExpandableListAdapter {

        private Context context;

        public MyExpandableListViewAdapter(Context context) {
            this.context = context;
        }

        @Override
        // 此方法是获得一级列表的总数
        public int getGroupCount() {
            int groupCount = 0;
            Log.d("getGroupCount ", String.valueOf(Infos));
            // Both checks pass whenever markData is non-null, so markData must be set before the
            // list is drawn.
            if (Infos != null || markData != null) {
                if (mark_sheet_list != null || markData != null) {
                    groupCount = markData.item_list.size();//item_list
                }
            }
            return groupCount;
        }

        @Override
        // 此方法是获得某一组里子项总数
        public int getChildrenCount(int groupPosition) {
            Log.d("getChildrenCount ", String.valueOf(Infos));
            int childCount = 0;
            if (Infos != null || markData != null) {
                if (mark_sheet_list != null || markData != null) {
                    // A group with no child list gets a single child built from the group's own
                    // ID, text and full marks, with Item_Score "-1". The list is stored back into
                    // markData, so every later call and getChildView finds it.
                    if (markData.item_list.get(groupPosition).children_item_list == null) {

                        DecimalFormat df = new DecimalFormat("0.0");//格式化小数
                        // Runs on every count query. It resets the total display to MS_Sum with
                        // one decimal, so "100" shows as "100.0". MS_Sum must be numeric or the
                        // BigDecimal constructor throws.
                        String Total_score = df.format(new BigDecimal(markData.MS_Sum));
                        tvActual.setText(Total_score);
                        List<MarkSheetNew.children_item> childList = new ArrayList<>();
                        MarkSheetNew.Items item = markData.item_list.get(groupPosition);
                        MarkSheetNew.children_item ci = new MarkSheetNew.children_item();
                        ci.MSI_ID = item.MSI_ID;
                        ci.MSI_Item = item.MSI_Item;
                        ci.MSI_Score = item.MSI_Score;
                        ci.Item_Score = "-1";
                        try {
                            childList.add(ci);
                            markData.item_list.get(groupPosition).children_item_list = childList;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        childCount = 1;
                    } else {
                        DecimalFormat df = new DecimalFormat("0.0");//格式化小数
                        String Total_score = df.format(new BigDecimal(markData.MS_Sum));
                        tvActual.setText(Total_score);

                        childCount = markData.item_list.get(groupPosition).children_item_list.size();
                    }
                }
            }
            return childCount;
        }

        @Override
        // 获取当前父item的数据
        public Object getGroup(int groupPosition) {
            Object groupData = null;
            Log.d("getGroup ", String.valueOf(Infos));
            if (Infos != null || markData != null) {
                if (mark_sheet_list != null || markData != null) {
                    groupData = markData.item_list.get(groupPosition);//item_list
                }
            }
            return groupData;
        }

        @Override
        // 获取当前子item的数据
        public Object getChild(int groupPosition, int childPosition) {
            Object childData = null;
            if (Infos != null || markData != null) {
                // When a group has no child list, the group item itself stands in for its child.
                if (markData.item_list.get(groupPosition).children_item_list == null) {
                    childData = markData.item_list.get(groupPosition);
                } else {
                    childData = markData.item_list.get(groupPosition).children_item_list.get(childPosition);
                }
            }
            return childData;
        }

        @Override
        // 获取当前父item的id
        public long getGroupId(int groupPosition) {
            // Ids are list positions, not values taken from the sheet data.
            return groupPosition;
        }

        @Override
        // 获取当前子item的id
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        // id是否稳定
        public boolean hasStableIds() {
            return true;
        }

        @Override
        //对一级标题的设置
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {

            // The holder cached in the row's tag avoids repeated view lookups when the list
            // recycles a group row.
            GroupHolder groupHolder = null;
            if (convertView == null) {
                // 获得一级标题的布局（或者视图）
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.activity_scoreparent, null);
                groupHolder = new GroupHolder();
                // 获得控件,因为要设置数据，所以要new出来
                groupHolder.LinearLayoutMain = (LinearLayout) convertView.findViewById(R.id.ll_parent_background);
                // Scales the row's children only once, when the row is first inflated. Recycled
                // rows keep that scaling.
                if (groupHolder.LinearLayoutMain != null) {
                    // 计算并设置要缩放的大小到SupportDisplay.
                    SupportDisplay.resetAllChildViewParam(groupHolder.LinearLayoutMain, true);
                }
                groupHolder.txt = (TextView) convertView.findViewById(R.id.itemtitle);
                //评分标准名
                groupHolder.txt.setTextColor(getResources()
                        .getColor(R.color.blue));
                // 锁定holder
                convertView.setTag(groupHolder);
            } else {
                groupHolder = (GroupHolder) convertView.getTag();
            }
            //给一级标题控件赋值
            try {
                if (Infos != null || markData != null) {
                    // Guards against a position past the end of item_list, which would leave the
                    // recycled title text unchanged.
                    if (markData.item_list.size() > groupPosition) {
                        groupHolder.txt.setText(URLDecoder.decode
                                (markData.item_list.get(groupPosition).MSI_Item, "UTF-8"));//MSI_Item
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return convertView;
        }

        @Override
        //对子标题的设置
        public View getChildView(final int groupPosition, final int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {

            final SharedPreferences userInfo = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
            final DecimalFormat df = new DecimalFormat("0.0");//格式化小数
            ItemHolder itemHolder = null;
            if (convertView == null) {
                // 获得二级条目的布局视图
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.activity_scorelist, null);
                itemHolder = new ItemHolder();
                itemHolder.LinearLayoutMain = (LinearLayout) convertView.findViewById(R.id.ll_child_background);
                if (itemHolder.LinearLayoutMain != null) {
                    // 计算并设置要缩放的大小到SupportDisplay.
                    SupportDisplay.resetAllChildViewParam(itemHolder.LinearLayoutMain, true);
                }
                itemHolder.itemNeiRong = (TextView) convertView
                        .findViewById(R.id.itemNeiRong);

                // Registered here and never removed, so the zoom pass reaches every row text
                // created so far.
                textViewList.add(itemHolder.itemNeiRong);
                if (userInfo.contains("sampleFontSize")) {
                    // The preference is stored as a string and must parse as an integer. It is
                    // applied in dip units.
                    int fontSize = Integer.parseInt(userInfo.getString("sampleFontSize", null));

                    itemHolder.itemNeiRong.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);//设置字体大小
                }


                itemHolder.itemFenZhi = (TextView) convertView.findViewById(R.id.itemFenZhi);
                itemHolder.segSeekBar = (SegmentSeekBarView) convertView.findViewById(R.id.SegSeekBar);
                itemHolder.segSeekBar.setVisibility(View.GONE);

                // 锁定holder
                convertView.setTag(itemHolder);
            } else {
                itemHolder = (ItemHolder) convertView.getTag();
            }
            try {
                if (Infos != null || markData != null)
                    if (mark_sheet_list != null || markData != null)
                        if (groupPosition < markData.item_list.size())
                        {
                            //获取评分标准内容
                            MarkSheetNew.children_item ci = markData.item_list.get(groupPosition)
                                    .children_item_list.get(childPosition);
                            itemHolder.itemNeiRong.setText(URLDecoder.decode(ci.MSI_Item, "UTF-8"));
                            //评分标准分数
                            itemHolder.itemFenZhi.setText(ci.MSI_Score);

                            // The seek bar reports these ids back in its callback, which is how
                            // the listener finds the criterion to update.
                            itemHolder.segSeekBar.setGroupId(groupPosition);
                            itemHolder.segSeekBar.setChildId(childPosition);
                            itemHolder.segSeekBar.setScore(bScore);
/*
*   设置每个子项的事件监听器，当移动图表，或者输入分数的时候
*	返回groupId和childId所对应的项目的子表对象
*	返回值中包含： totalScore 项目在移动或输入改变后的总分
*				rating				达标度（条件）
*				detailContent		程度（条件）
*				yesorno				是/否,一票否决类项目
*   				groupId 组号
*						childId父表中该子表的序号
 */
                            itemHolder.segSeekBar.setOnSegmentViewClickListener(
                                    new SegmentSeekBarView.onSegmentSeekBarViewClickListener() {
                                        @Override
                                        public void onSegmentSeekBarViewClick(int groupId, int childId, View v,
                                                                              HashMap<String, Object> map) {

                                            MarkSheetNew.children_item ciInfo = markData.item_list.get(groupId)
                                                    .children_item_list.get(childId);
                                            String TextValueStr = (String) map.get("totalScore");

                                            if (map.containsKey("rating")) {
                                                ciInfo.rating = (String) map.get("rating");
                                            }
                                            if (map.containsKey("detailContent")) {
                                                ciInfo.detail = (String) map.get("detailContent");
                                            }
                                            if (map.containsKey("yesorno")) {
                                                ciInfo.yesorno = (String) map.get("yesorno");
                                            }

                                            if (TextValueStr.equals("")) {
                                                ciInfo.Item_Score = "-1";
                                            } else {
                                                ciInfo.Item_Score = TextValueStr;
                                            }

                                            tvActual.setText(df.format(getSum(1)));
                                        }
                                    });


                            //选择的是0表示评分项目
                            if (ci.Score_Type.equals("0")) {
                                itemHolder.segSeekBar.setFlag(0);
                                itemHolder.segSeekBar.init();
                                itemHolder.segSeekBar.setProgressStep(progressStep);
                                itemHolder.segSeekBar.setMaxScore(ci.MSI_Score);//评分标准分数
                                itemHolder.segSeekBar.setMSI_RealScore(ci.Item_Score);//Item_Score表示实际得分

                                SeekBar sb = itemHolder.segSeekBar.getSb();
                                //总步数
                                int maxValue = (int) ((Float.parseFloat(ci.MSI_Score) % Float.parseFloat(progressStep) == 0) ?
                                        (Float.parseFloat(ci.MSI_Score) / Float.parseFloat(progressStep)) :
                                        (Float.parseFloat(ci.MSI_Score) / Float.parseFloat(progressStep) + 1));
                                sb.setMax(maxValue);

                                TextView tv = itemHolder.segSeekBar.getTextValue();
                                //获取Item_Score判断是否打分
                                if (ci.Item_Score.equals("-1")) {//没有分数的项
                                    if (modelValueStr.equals("1")) {//若采用1模式历史记录
                                        tv.setText("");
                                        sb.setProgress(0);
                                    } else {
                                        //textview上的分数等于原始分数
                                        sb.setProgress(sb.getMax());
                                        ci.Item_Score = String.valueOf(ci.MSI_Score);
                                        tv.setText(ci.Item_Score);
                                    }
                                    tvActual.setText(df.format(getSum(1)));
                                } else {
                                    //填写的分数换算成进度条位置
                                    int score = (int) ((Float.parseFloat(ci.Item_Score) % Float.parseFloat(progressStep) == 0) ?
                                            (Float.parseFloat(ci.Item_Score) / Float.parseFloat(progressStep)) :
                                            (Float.parseFloat(ci.Item_Score) / Float.parseFloat(progressStep) + 1));

                                    sb.setProgress(score);
                                    tv.setText(ci.Item_Score);
                                }


                            } else if (ci.Score_Type.equals("1"))//设置的是1表示条件是否达标项目
                            {
                                itemHolder.segSeekBar.setFlag(1);
                                itemHolder.segSeekBar.setChildrenItem(ci);
                                itemHolder.segSeekBar.init();

                            /*
                            * 给rate和detailedit设值
							* -1为未设置分数
							* 模式为0时rate置为最大值
                            */
                                TextView tv = itemHolder.segSeekBar.getTextValue();
                                SimpleRatingBar rateBar = itemHolder.segSeekBar.getRateBar();
                                // A rating of "-1" means none was given. In mode "0" every star is
                                // selected, one per detail entry, and full marks are recorded. The
                                // rating must be non-null and, when set, numeric.
                                if (ci.rating.equals("-1")) {
                                    // 非历史记录模型下直接默认全选
                                    if (modelValueStr.equals("0")) {
                                        rateBar.setRating(ci.item_detail_list.size());
                                        ci.Item_Score = String.valueOf(ci.MSI_Score);
                                    }
                                    tvActual.setText(df.format(getSum(1)));
                                } else {
                                    rateBar.setRating(Float.valueOf(ci.rating));
                                    tv.setText(ci.Item_Score);
                                }
                                //给detailedit设值
                                TextView tvDetail = itemHolder.segSeekBar.getDetailValue();
                                tvDetail.setText(ci.detail);
                            } else if (ci.Score_Type.equals("2"))//满足的是二类（一票否决项目）
                            {
                                itemHolder.segSeekBar.setFlag(2);
                                itemHolder.segSeekBar.setChildrenItem(ci);
                                itemHolder.segSeekBar.init();
/*
* 给yesorno设值，-1为未设置分数
* 模式为0时置checkstate为true
 * */
                                TextView tv = itemHolder.segSeekBar.getTextValue();
                                // The score text is left unchanged while the item is unscored.
                                if (!ci.Item_Score.equals("-1")) {
                                    tv.setText(ci.Item_Score);
                                }
                                ToggleButton YesOrNo = itemHolder.segSeekBar.getYesOrNo();

                                // A yes/no value of "-1" means unanswered, and mode "0" defaults
                                // it to checked with full marks. "0" shows unchecked, and any
                                // other value shows checked.
                                if (ci.yesorno.equals("-1")) {
                                    //非历史记录模式默认全选
                                    if (modelValueStr.equals("0")) {
                                        ci.Item_Score = String.valueOf(ci.MSI_Score);
                                        YesOrNo.setChecked(true);
                                    }
                                    tvActual.setText(df.format(getSum(1)));
                                } else if (ci.yesorno.equals("0")) {
                                    YesOrNo.setChecked(false);
                                } else {
                                    YesOrNo.setChecked(true);
                                }
                                //得到详细描述
                                TextView tvDetail = itemHolder.segSeekBar.getDetailValue();
                                tvDetail.setText(ci.detail);
                            }
                        }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            //通知handler缩放文字
            Message message = new Message();
            message.what = 1;
            handler1.sendMessage(message);


            return convertView;
        }

        @Override
        //通知调用的方法：用户可以选择的子列表项，返回true
        public boolean isChildSelectable(int groupPosition,
                                         int childPosition) {
            return true;
        }
    }

    /**
     * Cached lookups for a group row, stored as the row view's tag.
     */
    class GroupHolder {
        public LinearLayout LinearLayoutMain;
        public TextView txt;
    }

    /**
     * Cached lookups for a criterion row, stored as the row view's tag and reused when the list
     * recycles the view.
     */
    class ItemHolder {
        public LinearLayout LinearLayoutMain;
        TextView itemNeiRong, itemFenZhi;
        SegmentSeekBarView segSeekBar;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no items added leaves the options menu empty. The popup menus built
        // in onCreate take its place.
        return true;
    }


    @Override
    public boolean onOptionMenuClick(int position, OptionMenu menu) {
        return false;
    }

    @Override
    public void onDismiss() {
        // Undoes the dimming applied when the popup menu opened by putting the window's alpha back
        // to 1.0.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 1.0f;
        getWindow().setAttributes(lp);
    }

    /**
     * 下载试卷
     * @param MSID  试卷id
     */
    public boolean UploadDownloadedMarkSheet(String MSID) {
        // Returns true without any request when the user ID is "-1", and returns outcome
        // otherwise. The server address comes from the "ipconfig" preference, with a built-in
        // default.
        boolean b = true;
        String url = "http://";
        String ip = getSharedPreferences("user_info", MODE_PRIVATE).getString("ipconfig", "203.0.113.10:8006");
        url = url + ip + "/api/MarketItemApi/SaveMarkSheetFavorite";
        GlobalSetting myApp = (GlobalSetting) getApplicationContext();
        // getU_ID must not return null here.
        if (!myApp.getU_ID().equals("-1")) {
            try {
                // get() blocks the calling thread until the server answers. The callers run it on
                // a thread of their own and store the sheet on the UI thread.
                JsonObject result = Ion.with(this)
                        .load(url)
                        .setBodyParameter("UID", myApp.getU_ID())
                        .setBodyParameter("MS_ID", MSID)
                        .asJsonObject().get();

                // Compares the JSON element's text form, so only a JSON boolean true matches. A
                // string "true" prints with its quotes and fails the test.
                if (result.get("success").toString().equals("true")) {
                    outcome = true;
                } else {
                    //通过PW_ID再上传一次
                    JsonObject result2 = Ion.with(this)
                            .load(url)
                            .setBodyParameter("UID", myApp.getPW_ID())
                            .setBodyParameter("MS_ID", MSID)
                            .asJsonObject().get();
                    // outcome is a field, not a local. When a request throws, the result is
                    // whatever outcome already held, which starts as false.
                    outcome = result2.get("success").toString().equals("true");
                }

            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
            // After a thrown request, b takes whatever outcome held from earlier calls.
            b = outcome;
        }
        return b;
    }

    /**
     * Posts the share request without blocking. The callback forwards success as message 2 and
     * refusal as message 3 to handler1, and any other outcome is dropped.
     */
    public void ShareMarkSheetToCloud(String MSID) {
        String url = "http://";
        String ip = getSharedPreferences("user_info", MODE_PRIVATE).getString("ipconfig", "203.0.113.10:8006");
        url = url + ip + "/api/MarketItemApi/ShareMarkSheetToCloud";
        GlobalSetting myApp = (GlobalSetting) getApplicationContext();

        Ion.with(this)
                .load(url)
                .setBodyParameter("UID", myApp.getU_ID())
                .setBodyParameter("MS_ID", MSID)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        //请求失败时没有返回结果
                        if (result == null) {
                            return;
                        }
                        Message message = new Message();
                        if (result.get("success").toString().equals("true")) {
                            message.what = 2;
                            handler1.sendMessage(message);
                        } else if (result.get("success").toString().equals("false")) {
                            message.what = 3;
                            // A refusal must carry a "msg" string, which handler1 shows as a
                            // toast.
                            message.obj = result.get("msg").getAsString();
                            handler1.sendMessage(message);
                        }
                    }
                });
    }

    //给PopuWindow绑定监听器
    private View.OnClickListener itemsOnClick = new View.OnClickListener() {
        public void onClick(View v) {
            mPopwindow.dismiss();
            mPopwindow.backgroundAlpha(PreviewActivity.this, 1.0f);
            switch (v.getId()) {
                case R.id.pengyouquan://分享到朋友圈
                    // Stops with a toast when WeChat is not installed, since sendReq needs the
                    // client.
                    if (!api.isWXAppInstalled()) {
                        Toast.makeText(PreviewActivity.this, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=com.selroto.handosce";
                    WXMediaMessage msg = new WXMediaMessage(webpage);
                    msg.title = "随时考";
                    msg.description = "描述描述描述描述描述描述描述描述描述描述描述描述描述描述描述描述描述描述描述描述描述";
                    Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
                    // Scales the app icon to a 150×150 thumbnail and recycles the full-size bitmap
                    // once the copy exists.
                    Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
                    bmp.recycle();
                    msg.thumbData = Util.bmpToByteArray(thumbBmp, true);

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    // The current time in milliseconds serves as the request's transaction tag.
                    req.transaction = String.valueOf(System.currentTimeMillis());
                    req.message = msg;
                    req.scene = SendMessageToWX.Req.WXSceneTimeline;//分享到朋友圈.

                    // 调用api接口，发送数据到微信
                    api.sendReq(req);
                    break;
                case R.id.email:
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    // path_excel is set here, because the popup only opens after a successful
                    // export.
                    File file = new File(path_excel);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //大于7.0使用此方法
                        //参数1 上下文, 参数2 Provider主机地址 和配置文件中保持一致   参数3  共享的文件

                        Uri apkUri = FileProvider.getUriForFile(PreviewActivity.this, "com.selroto.handosce.fileprovider", file);
                        intent.putExtra(Intent.EXTRA_STREAM, apkUri);
                    } else {
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                    }

                    intent.setType("application/vnd.ms-excel");
                    startActivity(intent);
                    break;
                case R.id.weixinghaoyou://分享到微信好友
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            Intent intent = new Intent(Intent.ACTION_SEND);
                            // Targets WeChat's share screen directly. The chooser below wraps this
                            // intent.
                            ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
                            intent.setComponent(comp);
                            Log.i("path_excel1", path_excel);
                            File file = new File(path_excel);
                            // This extra is replaced by the version branch below, because putExtra
                            // with the same key overwrites the earlier value.
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //大于7.0使用此方法
                                //参数1 上下文, 参数2 Provider主机地址 和配置文件中保持一致   参数3  共享的文件

                                Uri apkUri = FileProvider.getUriForFile(PreviewActivity.this, "com.selroto.handosce.fileprovider", file);

                                intent.putExtra(Intent.EXTRA_STREAM, apkUri);
                            } else {
                                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                            }
                            // The wildcard type leaves the receiving app to decide how to open the
                            // spreadsheet.
                            intent.setType("*/*");
                            startActivity(Intent.createChooser(intent, "发送"));


                        }
                    }).start();


                    break;
                default:
                    break;
            }

        }
    };
}
