/*
 * Runs a group-scoring screen in which one rater marks several students, each holding a JSON deep
 * copy of a mark sheet in its row map under "markSheet". onCreate attaches the sheets to the
 * student list from the intent and wires a student ListView beside an expandable item list, whose
 * adapter shows the sheet of the student at onItemPosition. It also starts countdown timers whose
 * ticks post messages to mainHandler, so every view change lands on the main thread. Submitting
 * asks the rater to confirm full-score or zero-score students, then opens a signature pad that
 * receives mainHandler. Message 10 on that handler uploads each student's score over HTTP or
 * stores it in the local database, depending on E_Type. Leaving by Back or by any key resets the
 * group's status to "未考" in the application-wide gStudnetArray.
 */
package com.selroto.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.VolleyLog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.handscore.model.LoginInfoType;
import com.handscore.model.MarkSheetNew;
import com.handscore.model.PublicPara;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.selroto.db.DBHelper;
import com.selroto.handosce.R;
import com.selroto.handosce.adpter.ScoredDetailAdapter;
import com.selroto.handosce.tools.Tools;
import com.selroto.utils.SupportDisplay;
import com.selroto.webview.tools.DialogListener;
import com.selroto.webview.tools.WritePadDialogForOsve;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ScoreForGroupActivity  extends Activity  {
    /**
     * Message codes read by mainHandler's switch; codes 9, 10 and 11 are handled there too but
     * appear only as bare literals, and 9 is posted by timedownNo.
     */
    private static final int MSG_SHOW_EXAM_LEFT_TIME = 1;
    private static final int MSG_SHOW_SCORE_LEFT_TIME = 2;
    private static final int MSG_SHOW_EMPTY_TIME = 3;
    private static final int MSG_CHANGE_LEFT_TIME_COLOR = 4;
    private static final int MSG_EXAM_TIME_OUT = 5;
    private static final int MSG_STT = 6;

    /**
     * The sign view is hidden in onCreate; signPath holds the path of the last PNG written by
     * createFile, and that path is sent with each upload or stored in each local row.
     */
    private ImageView sign;
    private String signPath;
    /**
     * Resized signature that createFile compresses to PNG; it must be set before createFile runs,
     * which the signature callbacks do.
     */
    private Bitmap mSignBitmap;

    private TextToSpeech tts;
    /**
     * Flashes the countdown every 200 ms during the last minute of a phase; it is created only
     * while leftTimeWarning is false and cancelled when the phase ends.
     */
    private Timer splashTimer;
    private LinearLayout main;

    /**
     * Remaining exam time in milliseconds; myTimer's task lowers it by 1000 per second on a timer
     * thread, and once it reaches zero timedown moves on to scoreElapseTime.
     */
    private long examElapseTime;
    /**
     * Remaining scoring time in milliseconds, counted down only after examElapseTime has reached
     * zero.
     */
    private long scoreElapseTime;

    /**
     * Flash counter shared by both splash methods: odd values blank the label and even values show
     * the time, so the text toggles every 200 ms and completes a blink every 400 ms.
     */
    private long tick;

    private TextView leftTimeTextView;
    private TextView leftTimeInfoTextView;

    /**
     * Ensures the flash timer is created once per phase; timedown clears it when the exam phase
     * ends so the scoring phase can start its own flash.
     */
    private boolean leftTimeWarning;
    /**
     * Value of the "timePlan" preference, default "1"; "2" switches onCreate to a per-exam plan
     * stored under the exam's E_ID and limits spoken hints in case 9.
     */
    private String timePlanValue;

    private TextView text5;
    private TextView Back;
    private TextView PingFenBiaoName;
    private TextView TVBack;
    private TextView TVyulan;
    ScoredDetailAdapter adapterStundents;
    private Chronometer chronometer;
    private LoginInfoType loginItem;
    private ExpandableListView expandableListView;
    private MyExpandableListViewAdapterForGroup adapterGroup;
    private ListView LVListStundents;
    MarkSheetNew Infos;
    private TextView scoreText;
    private LinearLayout scoreSee;
    int groupPosition_local;
    /**
     * Value of the "modelValue" preference: under "0" any item still at "-1" (unscored) is filled
     * with its maximum when it is summed or drawn; under "1" it stays unscored and blocks preview.
     */
    private String modelValueStr;

    // 是否为零分
    private boolean bZero;

    // 是否为满分
    private boolean bScore;
    /**
     * Seek-bar step as a decimal string from the "progressStep" preference, default "1";
     * getChildView divides item maxima and scores by it.
     */
    private String progressStep;
    /**
     * Whole group as received in the intent extra "data"; each row map holds keys such as "U_ID",
     * "itemName", "itemXuehao", "itemZhuangtai" and "markSheet".
     */
    List<HashMap<String, Object>> stundentData;
    List<HashMap<String, Object>> stundentDataVariable;
    List<MarkSheetNew.MarkData> markDataGroup;
    /**
     * The list that student-list positions and onItemPosition refer to; onCreate makes it the same
     * list object as stundentData, and a search replaces it with a new filtered list that still
     * holds the same row maps.
     */
    private List<HashMap<String, Object>> upData;
    private TextView name;
    private TextView num;
    public TextView submit;
    Bundle bundle;
    /**
     * Phase of the countdown; timePlanDefault reads it from the bundle by ordinal and timedown
     * sets it to Out when scoring time runs out.
     */
    private StudentTimeState studentTimeState;
    private TextView TVshezhi;
    private ProgressHUD mProgressHUD;
    private EditText edit_search;
    private TextView tvTotal;
    private TextView tvActual;
    private TextView mImageView;
    private int mEdgePadding;
    private AbsoluteLayout.LayoutParams mFloatBtnWindowParams;
    private RelativeLayout mFloatBtnWrapper;
    private Rect mFloatViewBoundsInScreens;
    private FloatTouchListener mFloatTouchListener;
    private AbsoluteLayout mFloatRootView;
    private TextView groupname;
    private TextView scoreDuration;
    /**
     * Once-a-second countdown timer started by timePlanDefault or timePlanNo; it is cancelled when
     * time runs out and in onDestroy.
     */
    private Timer myTimer;

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there;
     * timer tasks post to it instead of touching views from their own threads.
     */
    @SuppressLint("HandlerLeak")
    private Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_SHOW_EXAM_LEFT_TIME:
                    leftTimeTextView.setText(getLeftTimeStr(examElapseTime));
                    break;
                // Shows the scoring countdown; msg.obj is optional, so the per-second ticks that
                // send none keep the label text already shown.
                case MSG_SHOW_SCORE_LEFT_TIME:
                    leftTimeTextView.setText(getLeftTimeStr(scoreElapseTime));
                    if(msg.obj != null){
                        String infoStr = (String)msg.obj;
                        leftTimeInfoTextView.setText(infoStr);
                    }
                    break;
                case MSG_SHOW_EMPTY_TIME:
                    leftTimeTextView.setText("");
                    break;
                case MSG_CHANGE_LEFT_TIME_COLOR: {
                    // The timer senders box a colour int into obj, so the cast unboxes it back.
                    int res = (int) msg.obj;
                    leftTimeTextView.setTextColor(res);
                }
                break;
                case MSG_EXAM_TIME_OUT: {
                    leftTimeInfoTextView.setText("考试时间已过");
                    leftTimeTextView.setVisibility(View.GONE);
                }
                break;
                // Speaks the hint text in obj; QUEUE_FLUSH cuts off anything still being spoken,
                // and nothing is said if TTS was not created.
                case MSG_STT:
                    String txt = (String)msg.obj;
                    if (tts != null) {
                        Log.i("语音播报", txt);
                        tts.speak(txt,
                                TextToSpeech.QUEUE_FLUSH,  //如果不想打断当前的语音就用QUEUE_ADD 否则用 QUEUE_FLUSH
                                null);
                    }
                    break;
                // Posted by timedownNo when a fixed-length exam reaches zero; the label changes in
                // every plan, but the hint is spoken only when timePlanValue is "2".
                case 9:{
                    leftTimeInfoTextView.setText("考试时间已到");
                    leftTimeTextView.setVisibility(View.GONE);
                    String txt1 = (String)msg.obj;
                    if (tts != null) {
                        if(timePlanValue.equals("2")){
                            Log.i("语音播报", txt1);
                            tts.speak(txt1,
                                    TextToSpeech.QUEUE_FLUSH,  //如果不想打断当前的语音就用QUEUE_ADD 否则用 QUEUE_FLUSH
                                    null);
                        }
                    }

                }
                break;
                // Starts saving the scores once the signature is done: E_Type "1" saves locally
                // and E_Type "2" uploads; any other or missing E_Type only logs.
                case 10:
                    GlobalSetting myApp = (GlobalSetting) getApplication();
                    if (myApp.getLoginItem().E_Type != null
                            && myApp.getLoginItem().E_Type.equals("1")) {
                        // For local saving, every student not marked "缺考" is first marked "未上传" in
                        // the global array, matched by U_ID, before addScoreInfoGeneral writes the
                        // rows.
                        for (int i = 0; i < stundentData.size(); i++) {
                            if(!stundentData.get(i).get("itemZhuangtai").equals("缺考")){
                                for (int j = 0; j < myApp.gStudnetArray.size(); j++) {
                                    if(stundentData.get(i).get("U_ID").toString().equals(myApp.gStudnetArray.get(j).get("U_ID"))){
                                        myApp.gStudnetArray.get(j).put("itemZhuangtai", "未上传");
                                    }
                                }
                            }
                        }
                        addScoreInfoGeneral();
                    } else if (myApp.getLoginItem().E_Type != null
                            && myApp.getLoginItem().E_Type.equals("2")) {
                        addScoreInfo();
                    }
                    Log.i("zzz", "addScoreInfo");
                    break;
                case 11:
                    // Broadcasts "StudentFinish " plus a JSON object from a background thread;
                    // with no socket UID the object is empty, giving "StudentFinish {}".
                    new Thread(new Runnable() {
                        public void run() {
                            GlobalSetting myApp = (GlobalSetting) getApplication();
                            Gson gson = new Gson();
                            Map<String, Object> content = new HashMap<String, Object>();
                            if (myApp.getSocketUID() != null) {
                                content.put("Student_ID", myApp.getSocketUID());
                            }
                            String StudentFinish = "StudentFinish "
                                    + gson.toJson(content);
                            Intent intentBroadcast = new Intent();
                            intentBroadcast
                                    .setAction("com.upload.BroadcastReceiver");
                            intentBroadcast.putExtra("sendContent",
                                    StudentFinish);
                            sendBroadcast(intentBroadcast);
                        }
                    }).start();
                    break;
            }
        }
    };
    /**
     * Index of the exam's own sheet in Infos.mark_sheet_list; onCreate looks it up after the group
     * sheets are attached, and getSum and the non-group paths read it.
     */
    int marksheet_position=0;

    // 控制学生名字、学号显示方式
    private int showName = 0;// 0代表正常显示，1代表隐藏显示
    // 当前选中学生的下标
    private int onItemPosition = 0;
    /**
     * The intent's "position" extra; a non-zero value makes onCreate show the group banner.
     */
    int position;

    /**
     * Setup needs the intent extras "bundle", "infos" and "data" and a logged-in item in the
     * application. The sheets must be attached to the students before getSumGroup, the adapter or
     * getMarkSheetInfo read "markSheet". Everything after the search listener runs inside one try,
     * so the first exception skips the rest of the wiring.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(VolleyLog.TAG, "onCreate: ");
        // Keeps the screen awake during the exam countdown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_scoreforgroup);
        sign = (ImageView) findViewById(R.id.sign);
        sign.setVisibility(View.GONE);
        Intent intent = getIntent();
        bundle = intent.getBundleExtra("bundle");
        Infos = (MarkSheetNew) getIntent().getSerializableExtra("infos");
        main = (LinearLayout) findViewById(R.id.main);
        GlobalSetting myApp = (GlobalSetting) getApplication();
        // Rescales every child view of the root layout to the device through SupportDisplay.
        SupportDisplay.resetAllChildViewParam(main, true);
        stundentData = (List<HashMap<String, Object>>) intent.getSerializableExtra("data");
        // Only this branch sets upData, modelValueStr, progressStep and scoreDuration, all of
        // which the later steps read.
        if(myApp.getLoginItem().IsGroup.equals("1")){
            //分组和全科获取单个学生信息
            position =intent.getIntExtra("position",0);

            // Each student's sheet is filled from the exam's sheet list in one of two ways, chosen
            // by the first student's MS_ID.
            int size=stundentData.size();

            markDataGroup =new ArrayList<MarkSheetNew.MarkData>();
            // 分组第一次进入学生评分默认取第一条数据
            if(stundentData.get(0).get("MS_ID").equals("0")){
                // A first MS_ID of "0" gives every student a copy of the sheet at
                // marksheet_position; that index is still its initial 0 here, because its lookup
                // runs later, so the first sheet is used.
                for (int i = 0; i < size; i++) {
                    Gson gson = new Gson();
                    // The Gson round trip makes an independent deep copy, so scoring one student
                    // never changes another student's or the exam's sheet.
                    String json = gson.toJson(Infos.mark_sheet_list.get(marksheet_position));
                    MarkSheetNew.MarkData markData = new MarkSheetNew.MarkData();
                    Type type = new TypeToken<MarkSheetNew.MarkData>() {
                    }.getType();
                    // 将json转成MarkData
                    markData = gson.fromJson(json, type);
                    stundentData.get(i).put("markSheet", markData);
                }
            }else {
                // Otherwise each student gets a copy of the sheet whose MS_ID equals its own.
                for (int i = 0; i < size; i++) {
                    // 根据主页中返回的 ms_id不断的在评分标列表中查找对应的
                    String scoredMS_ID = stundentData.get(i).get("MS_ID")
                            .toString();
                    for (int j = 0; j < Infos.mark_sheet_list.size(); j++) {

                        if (!scoredMS_ID
                                .equals(Infos.mark_sheet_list.get(j)
                                        .MS_ID.toString())) {
                            // A student whose MS_ID matches nothing still gets the sheet when the
                            // list holds exactly one sheet. For example, MS_ID "7" against sheets
                            // ["3"] gets sheet "3", but against ["3", "5"] it gets no "markSheet"
                            // entry at all.
                            if (j == Infos.mark_sheet_list.size() - 1&&Infos.mark_sheet_list.size()==1) {
                                Gson gson = new Gson();
                                String json = gson.toJson(Infos.mark_sheet_list.get(0));
                                MarkSheetNew.MarkData markData = new MarkSheetNew.MarkData();
                                Type type = new TypeToken<MarkSheetNew.MarkData>() {
                                }.getType();
                                // 将json转成MarkData
                                markData = gson.fromJson(json, type);
                                stundentData.get(i).put("markSheet", markData);
                            }
                        } else {
                            // 要显示评分细项
                            Gson gson = new Gson();
                            // 通过json来实现来实现深克隆
                            String json = gson
                                    .toJson(Infos.mark_sheet_list.get(j));
                            MarkSheetNew.MarkData markData = new MarkSheetNew.MarkData();
                            Type type = new TypeToken<MarkSheetNew.MarkData>() {
                            }.getType();
                            // 将json转成MarkData
                            markData = gson.fromJson(json, type);
                            stundentData.get(i).put("markSheet", markData);
                        }
                    }

                }
            }
            scoreDuration = (TextView) findViewById(R.id.scoreDuration);
            // Scoring options saved by the settings screen in the "user_info" preferences.
            SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
            // progressStep
            if (userInfo.contains("progressStep")) {
                progressStep = userInfo.getString("progressStep", null);
            } else {
                progressStep = "1";
            }

            // modelValueStr
            if (userInfo.contains("modelValue")) {
                modelValueStr = userInfo.getString("modelValue", null);
            } else {
                modelValueStr = "0";
            }
            // upData starts as the very same list object, so status and score changes made through
            // either list are seen by both.
            upData=stundentData;
            // Summing each student with nCase 1 has side effects: under modelValue "0" it fills
            // unscored items with their maxima, and it resets bZero.
            for (int i = 0; i <stundentData.size() ; i++) {
                getSumGroup(1,i);
            }
        }
        text5 = (TextView) findViewById(R.id.text5);
        // The count comes from the global mark sheet, but the MS_ID search runs over Infos; with
        // one sheet, or no match, the index stays 0.
        int marksheet_count = myApp.getMarkSheet().mark_sheet_list.size();
        if (marksheet_count > 0) {
            // 由数据参数带入，而不由全局变量带入？
            if (marksheet_count == 1) {
                marksheet_position = 0;
            } else {
                marksheet_position = 0;
                for (int i = 0; i < Infos.mark_sheet_list.size(); i++) {
                    String MS_ID = Infos.mark_sheet_list.get(i).MS_ID;

                    Log.i(VolleyLog.TAG, "myApp.getMarkSheet_positon()--"
                            + myApp.getMarkSheet_positon() + "--MS_ID--"
                            + MS_ID);
                    if (MS_ID.equals(myApp.getMarkSheet_positon())) {
                        marksheet_position = i;
                        Log.i("marksheet_position",
                                String.valueOf(marksheet_position));
                        Log.i(VolleyLog.TAG, "myApp.getMarkSheet_positon()--"
                                + myApp.getMarkSheet_positon() + "--MS_ID--"
                                + MS_ID + "--marksheet_position--"
                                + marksheet_position);
                        break;
                    }
                }
            }
        }
        scoreSee = (LinearLayout) findViewById(R.id.scoreSee);
        edit_search = (EditText) findViewById(R.id.edit_search);
        // Search runs when the keyboard action fires. It keeps students whose name contains the
        // trimmed text, or whose exam number does when showName is 1, so empty text keeps
        // everyone.
        edit_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // upData becomes a new list here, so student-list positions and onItemPosition now
                // index the filtered list, while submit and upload still walk stundentData.
                upData = new ArrayList<HashMap<String, Object>>();
                for (int i = 0; i < stundentData.size(); i++) {
                    if( showName ==0){
                        if (stundentData.get(i).get("itemName").toString().contains(v.getText().toString().trim()))
                       {
                           upData.add(stundentData.get(i));
                        }
                    }else{
                        if(stundentData.get(i).get("itemXuehao").toString().contains(v.getText().toString().trim())){
                            upData.add(stundentData.get(i));
                        }
                    }
                }
                // The adapter is rebuilt on the full list and then switched to the filtered rows.
                adapterStundents = new ScoredDetailAdapter(getApplicationContext(),stundentData);
                LVListStundents.setAdapter(adapterStundents);
                adapterStundents.updateData(upData);
                DecimalFormat df = new DecimalFormat("0.00");
                // When some students match, the first one is selected and its sheet is loaded;
                // onItemPosition becomes 0 because it indexes upData, where that student is first.
                if (upData.size()!=0){
                    scoreText.setText("分");
                    if( showName ==0){
                        name.setVisibility(View.VISIBLE);
                    }
                    //模板学生姓名
                    num.setVisibility(View.VISIBLE);
                    expandableListView.setVisibility(View.VISIBLE);
                    for (int i = 0; i < stundentData.size(); i++) {
                        if (stundentData.get(i).get("U_ID").equals(upData.get(0).get("U_ID"))) {
                            onItemPosition = 0;
                            break;
                        }
                    }
                    adapterGroup.notifyDataSetChanged();
                    //模板学生姓名
                    name.setText(upData.get(0).get("itemName").toString());
                    //不显示学生姓名只显示考号
                    if(showName ==1){
                        num.setText(upData.get(0).get("itemXuehao").toString());
                    }else{
                        num.setText("("+upData.get(0).get("itemXuehao").toString()+")");
                    }
                    getMarkSheetInfo(upData.get(0).get("U_ID").toString());
                }else{
                    // No match hides the sheet and the student labels and clears the score text.
                    adapterStundents.selectItem=0;
                    expandableListView.setVisibility(View.GONE);
                    name.setVisibility(View.GONE);
                    num.setVisibility(View.GONE);
                    tvActual.setText("");
                    scoreText.setText("");
                }
                return true;
            }
        });
        try {
            bScore = false;
            bZero = false;
            leftTimeWarning = false;

            tvTotal = (TextView) findViewById(R.id.TotalScore);
            tvActual = (TextView) findViewById(R.id.ActualScore);
            scoreText = (TextView) findViewById(R.id.scoreText);
            Back = (TextView) findViewById(R.id.Back);
            // Leaving by this button puts every student in upData (only the filtered ones after a
            // search) back to "未考" in the global array before closing.
            Back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int i = 0; i < upData.size(); i++) {
                        for (HashMap<String, Object> map : myApp.gStudnetArray) {
                            if(upData.get(i).get("U_ID").equals(map.get("U_ID"))){
                                map.put("itemZhuangtai", "未考");
                            }
                        }
                    }
                    finish();
                }
            });
            Log.i(VolleyLog.TAG,
                    "onCreate: "
                            + Infos.mark_sheet_list.get(marksheet_position).item_list.get(groupPosition_local).MSI_Score);


            leftTimeInfoTextView = (TextView) findViewById(R.id.TextViewLeftTimeInfo);
            leftTimeTextView = (TextView) findViewById(R.id.TextViewLeftTime);

            // TTS is initialised for Chinese; missing data, an unsupported language or a failed
            // engine only shows a toast asking the user to configure TTS, and speaking later is
            // attempted anyway.
            tts = new TextToSpeech(ScoreForGroupActivity.this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        int result = tts.setLanguage(Locale.CHINA);
                        if (result == TextToSpeech.LANG_MISSING_DATA
                                || result == TextToSpeech.LANG_NOT_SUPPORTED) {

                            Toast.makeText(ScoreForGroupActivity.this, "请到设置页面配置（文字转语音TTS）",
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {

                        Toast.makeText(ScoreForGroupActivity.this, "请到设置页面配置（文字转语音TTS）",
                                Toast.LENGTH_LONG).show();
                    }
                }
            });

            SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
            // The timing plan selects how the countdown is driven; "1" is used when the preference
            // is absent.
            timePlanValue = userInfo.getString("timePlan", "1");

            if (timePlanValue != null && timePlanValue.equals("2")) {
                // Under plan "2" the preference stored under the exam's E_ID is used only if it
                // exists and its text contains that E_ID.
                String timePlanValueP3 = userInfo.getString(myApp.getLoginItem().E_ID, "0");
                if ((userInfo.contains(myApp.getLoginItem().E_ID) && timePlanValueP3
                        .contains(myApp.getLoginItem().E_ID))) {
                    text5.setVisibility(View.VISIBLE);
                    // Spaces are removed before splitting on commas. For E_ID "42" and a stored
                    // value "42, 1, 15", the list is ["42", "1", "15"], so the screen shows "15分钟"
                    // and runs a 15-minute countdown through timePlanNo.
                    String str2 = timePlanValueP3.replace(" ", "");
                    List<String> list = Arrays.asList(str2.split(","));
                    if (list.get(1).equals("1")) {
                        scoreDuration.setText(list.get(2) + "分钟");
                        timePlanNo(list.get(2));
                    } else if (list.get(1).equals("0")) {
                        timePlanDefault();
                        scoreDuration.setText(list.get(2) + "分钟");
                        leftTimeInfoTextView.setText("考试进行中");
                        leftTimeTextView.setVisibility(View.GONE);
                    }

                } else {
                    text5.setVisibility(View.GONE);
                    timePlanDefault();
                    leftTimeInfoTextView.setText("考试进行中");
                    leftTimeTextView.setVisibility(View.GONE);
                }
            } else if (!timePlanValue.equals("2")) {
                text5.setVisibility(View.VISIBLE);
                scoreDuration.setText(myApp.getLoginItem().Exam_Time_Num + "分钟");
                timePlanDefault();
            }
            submit = (TextView) findViewById(R.id.submit);
            // Submitting walks every student in stundentData, filtered or not, and lists the
            // non-absent ones who need a second look before the signature pad opens.
            submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String score=null;
                    List<String> name=new ArrayList<String>();
                    // 收集得分为满分（或零分）的学生，提交前提示确认
                    for (int i = 0; i < stundentData.size(); i++) {
                        MarkSheetNew.MarkData markData = (MarkSheetNew.MarkData) stundentData.get(i).get("markSheet");
                        // score ends as the MS_Sum of the last student in the loop; it appears in
                        // the title only when there is one sheet.
                        score=markData.MS_Sum;
                        //满分教师实名化
                        if (modelValueStr.equals("0")) {
                            // 得分等于满分且非缺考
                            if(Float.parseFloat(markData.MS_Sum)==getSumGroup(1,stundentData.get(i))&&!stundentData.get(i).get("itemZhuangtai").toString().equals("缺考")){
                                // Under modelValue "0", a student is listed when the sheet's
                                // MS_Sum equals the actual sum; computing that sum also fills
                                // unscored items with their maxima first.
                                name.add(stundentData.get(i).get("itemName").toString());
                            }
                        } else {
                            // 如果分数为0
                            if(getSumGroup(1,stundentData.get(i))==0&&!stundentData.get(i).get("itemZhuangtai").toString().equals("缺考")){
                                // Under other modelValues, a student whose actual sum is 0 is
                                // listed.
                                name.add(stundentData.get(i).get("itemName").toString());
                            }
                            // 遍历出每一个评分细项
                            for (int ik = 0; ik < markData.item_list
                                    .size(); ik++) {
                                for (int j = 0; j < markData.item_list
                                        .get(ik).children_item_list.size(); j++) {
                                    // 获取每一个评分细项
                                    MarkSheetNew.children_item ci = markData
                                            .item_list.get(ik).children_item_list
                                            .get(j);
                                    // Under modelValue "1", unscored items are written as "0.00"
                                    // so the uploaded sheet carries a number for every item.
                                    if (ci.Item_Score.equals("-1")
                                            && modelValueStr.equals("1")) {
                                        ci.Item_Score = "0.00";
                                    }
                                }
                            }
                        }
                    }
                    // With names, a confirm dialog lists them joined by commas and opens the
                    // signature pad only on "确定"; with none, the pad opens at once.
                    if(name.size()!=0){
                        AlertDialog.Builder builder = new AlertDialog.Builder(ScoreForGroupActivity.this,AlertDialog.THEME_HOLO_LIGHT);
                        String title;
                        if(Infos.mark_sheet_list.size()>1){
                            if(modelValueStr.equals("0")){
                                title="以下学生成绩为满分";
                            }else{
                                title="以下学生成绩为零分";
                            }
                        }else{
                            if(modelValueStr.equals("0")){
                                title="以下学生成绩为满分" + score + "分";
                            }else{
                                title="以下学生成绩为零分";
                            }
                        }
                        builder.setTitle(title);
                        builder.setMessage(listToString(name));
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The flag is cleared before the pad opens; the upload callbacks
                                // clear it again.
                                PublicPara.bflag = false;
                                WritePadDialogForOsve writeTabletDialog = new WritePadDialogForOsve(
                                        ScoreForGroupActivity.this, new DialogListener() {

                                    @Override
                                    public void refreshActivity(Object object) {
                                        // The drawn signature is scaled to 568 x 300 and saved as
                                        // PNG; the path kept in signPath is what message 10's
                                        // saving sends or stores.
                                        mSignBitmap = resizeBitmap((Bitmap) object);
                                        signPath = createFile();

                                        BitmapFactory.Options opts = new BitmapFactory.Options();
                                        opts.inSampleSize = 15; // 注意返回的不是原始大小的，如果inSampleSize = 2,那么尺寸就是原始尺寸的一半
                                        opts.inTempStorage = new byte[5 * 1024];//分配5K缓冲
                                        Bitmap b = BitmapFactory.decodeFile(signPath, opts);
                                    }
                                }, mainHandler);
                                writeTabletDialog.show();
                            }
                        });
                        builder.setNegativeButton("不确定，我要调整", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    }else{
                        PublicPara.bflag = false;
                        WritePadDialogForOsve writeTabletDialog = new WritePadDialogForOsve(
                                ScoreForGroupActivity.this, new DialogListener() {

                            @Override
                            public void refreshActivity(Object object) {
                                mSignBitmap = resizeBitmap((Bitmap) object);
                                signPath = createFile();

                                BitmapFactory.Options opts = new BitmapFactory.Options();
                                opts.inSampleSize = 15; // 注意返回的不是原始大小的，如果inSampleSize = 2,那么尺寸就是原始尺寸的一半
                                opts.inTempStorage = new byte[5 * 1024];//分配5K缓冲
                                Bitmap b = BitmapFactory.decodeFile(signPath, opts);
                            }
                        }, mainHandler);
                        writeTabletDialog.show();
                    }
                }
            });
            PingFenBiaoName = (TextView) findViewById(R.id.PingFenBiaoName);

            // 获取当前学生名字和考号在界面显示
            LoginInfoType info = myApp.gLoginItem;
            // Shows the station name and the current global student's exam number and name, all
            // URL-decoded; any exception in this block is ignored, leaving the labels unset.
            try {
                if (info != null) {
                    TextView tvStationName = (TextView) findViewById(R.id.KaoZhan);
                    tvStationName.setText(URLDecoder.decode(
                            info.ES_Name, "UTF-8"));
                }
                // Scans the global student array for the entry whose U_ID equals gStudentId and
                // stops at the first match.
                for (HashMap<String, Object> map : myApp.gStudnetArray) {
                    Log.i("myapp", String.valueOf(myApp.gStudnetArray));
                    Log.i("studentid", myApp.gStudentId);
                    String sUid = (String) map.get("U_ID");
                    if (sUid.equals(myApp.gStudentId)) {
                        TextView labelExamNo = (TextView) findViewById(R.id.kaohao);
                        labelExamNo
                                .setText(URLDecoder
                                        .decode((String) map
                                                .get("itemKaohao"), "UTF-8"));
                        TextView StudentName = (TextView) findViewById(R.id.StudentName);
                        StudentName.setText(URLDecoder.decode(
                                (String) map.get("itemName"), "UTF-8"));
                        TextView StudentInfoName = (TextView) findViewById(R.id.StudentInfoName);
                        // showName 0, or no preference at all, shows the student's name; any other
                        // number hides it and keeps its space.
                        if (userInfo.contains("showName")) {
                            if (Integer.parseInt(userInfo.getString(
                                    "showName", null)) == 0) {
                                StudentName.setVisibility(View.VISIBLE);
                                StudentInfoName.setVisibility(View.VISIBLE);
                            } else {
                                StudentName.setVisibility(View.INVISIBLE);
                                StudentInfoName.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            StudentName.setVisibility(View.VISIBLE);
                            StudentInfoName.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                }
            } catch (Exception e1) {
            }
            //代入数据的方法
            LVListStundents = (ListView) findViewById(R.id.LVListStundents);
            // The list starts on the full group; the search listener swaps its rows for the
            // filtered list.
            adapterStundents = new ScoredDetailAdapter(
                    getApplicationContext(), stundentData);
            LVListStundents.setAdapter(adapterStundents);
            // A long press toggles a student between "缺考" (absent) and "未考" after confirmation.
            // The change is written to the shared row map, and so seen by submit, and to the
            // matching entry in the global array.
            LVListStundents.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                    // An id of -1 comes from a header row, which has no student, so nothing
                    // happens.
                    if (id == -1) {
                        // 表头
                    } else {

                        adapterStundents.selectItem = position;
                        boolean state = false;
                        String title;
                        if(upData.get(position).get("itemZhuangtai").equals("缺考")){
                            state=false;
                            title="确定取消当前学生缺考吗？";
                        }else{
                            state=true;
                            title="确定当前学生为缺考吗？";
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(ScoreForGroupActivity.this, AlertDialog.THEME_HOLO_LIGHT);
                        builder.setMessage(title);
                        builder.setTitle("提示");
                        // The position and new state are copied into finals so the dialog callback
                        // can use them.
                        final int finalPosition = position;
                        final boolean finalState = state;
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 点击确定之后标记这个学生为缺考
                                if (finalState) {
                                    // Marks the row absent; submit then skips it in its prompts
                                    // and message 10 reports it as absent instead of uploading a
                                    // score.
                                    upData.get(finalPosition).put("itemZhuangtai", "缺考");
                                    for (HashMap<String, Object> map : myApp.gStudnetArray) {
                                        if(upData.get(finalPosition).get("U_ID").equals(map.get("U_ID"))){
                                            map.put("itemZhuangtai", "缺考");
                                        }
                                        adapterStundents.updateData(upData);
                                    }
                                } else {
                                    // 取消了，又重新变为未考
                                    upData.get(finalPosition).put("itemZhuangtai", "未考");
                                    for (HashMap<String, Object> map : myApp.gStudnetArray) {
                                        if(upData.get(finalPosition).get("U_ID").equals(map.get("U_ID"))){
                                            map.put("itemZhuangtai", "未考");
                                        }
                                    }
                                    adapterStundents.updateData(upData);
                                }
                            }
                        });
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder.create().show();
                    }
                    return true;
                }
            });
            // Selecting a student points the sheet view at that student and shows their name,
            // number and actual sum.
            LVListStundents.setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {
                        int beforePositon = 0;

                        @Override
                        public void onItemClick(
                                AdapterView<?> parent,
                                View view,
                                int position,
                                long id) {
                            onItemPosition = position;
                            adapterStundents.selectItem = position;
                            adapterStundents.notifyDataSetChanged();
                            scoreText.setText("分");
                            if( showName ==0){
                                name.setVisibility(View.VISIBLE);
                            }
                            num.setVisibility(View.VISIBLE);
                            name.setText(upData.get(position).get("itemName").toString());
                            if(showName ==1){
                                num.setText(upData.get(position).get("itemXuehao").toString());
                            }else{
                                num.setText("("+upData.get(position).get("itemXuehao").toString()+")");
                            }

                            // 确定onItemPosition的位置
                            for (int i = 0; i < upData.size(); i++) {
                                // onItemPosition becomes the first upData index with the clicked
                                // U_ID, which is the clicked position unless U_IDs repeat.
                                if (upData.get(i).get("U_ID").equals(upData.get(position).get("U_ID"))) {
                                    onItemPosition = i;
                                    break;
                                }
                            }
                            // The adapter rereads onItemPosition on refresh, so this switches the
                            // expandable list to the new student's sheet.
                            adapterGroup.notifyDataSetChanged();
                            getMarkSheetInfo(adapterStundents.getdateData().get(position).get("U_ID").toString());
                            DecimalFormat df = new DecimalFormat("0.00");
                            Log.i("lll", "onItemClick1" + df.format(getSumGroup(1, position)));
                            // The actual score is recomputed for the selected student, which also
                            // resets bZero for the preview check.
                            tvActual.setText(df.format(getSumGroup(1, position)));
                            //让切换页面时，详情页中选中的是当前被切换页面选中的选项
                            MarkSheetNew.MarkData markData = (MarkSheetNew.MarkData) upData.get(position).get("markSheet");
                            // For each item that has detail rows, stores in MSIRD_ID the ID of the
                            // first detail row whose score text equals the item's score, so the
                            // chosen option travels with the sheet.
                            for(int i=0;i<markData.item_list.size();i++){
                                if(markData.item_list.get(i).children_item_list.size()>=1){
                                    for (int j=0;j<markData.item_list.get(i).children_item_list.size();j++){
                                        MarkSheetNew.children_item childitem = markData.item_list.get(i).children_item_list.get(j);
                                        if(childitem.Score_Type!="0"){
                                            if(childitem.item_detail_list!=null){
                                                for(int k=0;k<childitem.item_detail_list.size();k++){
                                                    MarkSheetNew.detail_item detailitem = childitem.item_detail_list.get(k);
                                                    if(detailitem.MSIRD_Score.equals(childitem.Item_Score)){
                                                        childitem.MSIRD_ID = detailitem.MSIRD_ID;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            beforePositon = position;

                        }
                    });
            expandableListView = (ExpandableListView) findViewById(R.id.LVList);
            expandableListView.setGroupIndicator(null);
            // 屏蔽分组点击，分组不可折叠
            expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(
                        ExpandableListView parent,
                        View v,
                        int groupPosition,
                        long id) {
                    // Consuming every group click keeps groups from collapsing; getMarkSheetInfo
                    // expands all of them.
                    return true;
                }
            });
            // The adapter starts on the first student, and getMarkSheetInfo then fills the sheet
            // name, bScore and the total for that student.
            if(myApp.getLoginItem().IsGroup.equals("1")){
                adapterGroup = new MyExpandableListViewAdapterForGroup(this,upData.get(0).get("U_ID").toString());
                expandableListView.setAdapter(adapterGroup);
            }

            getMarkSheetInfo(upData.get(0).get("U_ID").toString());

            TVBack = (TextView) findViewById(R.id.TVBack);
            // This return path asks for confirmation and closes without resetting student
            // statuses, unlike the Back button.
            TVBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ScoreForGroupActivity.this,AlertDialog.THEME_HOLO_LIGHT);
                    builder.setMessage("请确认是否返回主界面，如果确定则当前评分记录会丢失。");

                    builder.setTitle("确认返回主界面");

                    builder.setPositiveButton("确认",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    finish();
                                }
                            });
                    builder.setNegativeButton("取消",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();

                                }
                            });
                    builder.create().show();
                }
            });
            groupname= (TextView) findViewById(R.id.groupname);
            // Builds "第<group>组共<n>人正在考试中" and colours the group part and the count red. For group
            // 3 with 5 students the text is "第三组共5人正在考试中", with red spans [0,3) and [4,5).
            if (position!=0){
                String str0="第";
                String str1=numberToChinese(Integer.valueOf(stundentData.get(0).get("group").toString()));
                String str2="组";
                String str3="共";
                String str4 ="" +stundentData.size();
                String str5 ="人正在考试中";
                // 输入要显示的提示语句
                SpannableStringBuilder builder = new SpannableStringBuilder(str0+str1+str2+str3+str4+str5);
                // 红色
                builder.setSpan(new ForegroundColorSpan(Color.parseColor("#FF0000")), 0, (str0+str1+str2).length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                builder.setSpan(new ForegroundColorSpan(Color.parseColor("#FF0000")),(str0+str1+str2+str3).length(),(str0+str1+str2+str3+str4).length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                groupname.setText(builder);
            }

            // 记得捕获异常
            try {
                // Parses the first student's start and end times as "MM-dd HH:mm:ss" and splits
                // the difference into days, hours and minutes only for printing. A difference of
                // 5,400,000 ms gives 0 days, 1 hour and 30 minutes; a parse failure is ignored.
                DateFormat df = new SimpleDateFormat("MM-dd HH:mm:ss");
                Date d1 = df.parse(stundentData.get(0).get("itemEndTime").toString());
                Date d2 = df.parse(stundentData.get(0).get("itemTime").toString());
                long diff = d1.getTime() - d2.getTime();
                long days = diff / (1000 * 60 * 60 * 24);

                long hours = (diff - days * (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
                long minutes = (diff - days * (1000 * 60 * 60 * 24) - hours * (1000 * 60 * 60))
                        / (1000 * 60);
                System.out.println("" + days + "天" + hours + "小时" + minutes + "分");
            } catch (Exception e) {

            }
            //模板方案中页面中所需的学生信息
            name=(TextView) findViewById(R.id.name);
            num=(TextView) findViewById(R.id.num);
            // With showName 1 the name label is hidden and the number is shown bare; otherwise the
            // number is shown in parentheses.
            if (userInfo.contains("showName")) {
                String tempValue = userInfo.getString("showName", null);
                showName = Integer.parseInt(tempValue);
                if (showName == 1) {
                    name.setVisibility(View.GONE);
                }
            }
            // Both lists are still the same object here, so index 0 is the same student in both.
            name.setText(stundentData.get(0).get("itemName").toString());
            if(showName ==1){
                num.setText(upData.get(0).get("itemXuehao").toString());
            }else{
                num.setText("("+upData.get(0).get("itemXuehao").toString()+")");
            }

            TVshezhi=(TextView)findViewById(R.id.TVshezhi);
            TVshezhi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ScoreForGroupActivity.this, SettingActivityForOsve.class);
                    startActivity(intent);
                }
            });
            TVyulan=(TextView)findViewById(R.id.TVyulan);
            // Preview checks the selected student's own sheet, then hands it to the preview screen
            // through the global mark sheet.
            TVyulan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // bValue records that an unscored item was found; nSection and nIndex end as
                    // the group and child of the first one, and nScoreCount counts them all.
                    boolean bValue = false;
                    int nIndex = -1;
                    int nScoreCount = 0;
                    int nSection = -1;

                    Log.d("OK ", String.valueOf(info));
                    // 统计所选学生自己的评分表
                    MarkSheetNew.MarkData studentSheet = (MarkSheetNew.MarkData) upData.get(onItemPosition).get("markSheet");
                    if (Infos != null) {
                        GlobalSetting myApp = (GlobalSetting) getApplication();
                        if(myApp.getMarkSheet().mark_sheet_list.size()>0){
                            for(int i=0; i<studentSheet.item_list.size(); i++) {
                                // Before the first unscored item is found, each group moves
                                // nSection on and resets nIndex, and each child moves nIndex on;
                                // afterwards both stay put. If group 0 has two scored items and
                                // group 1 starts with an unscored one, they end at 1 and 0.
                                if(true!=bValue) {
                                    nIndex = -1;
                                    ++nSection;
                                }
                                for (int j = 0;j< studentSheet.item_list.get(i).children_item_list.size(); j++) {
                                    MarkSheetNew.children_item ci = studentSheet.item_list.get(i).children_item_list.get(j);
                                    if (true !=bValue) ++nIndex;
                                    // Under modelValue "1" an unscored item blocks preview; under
                                    // other values it is filled with its maximum.
                                    if (ci.Item_Score.equals("-1")) {
                                        if (modelValueStr.equals("1")) {
                                            bValue = true;
                                            ++nScoreCount;
                                        } else {
                                            ci.Item_Score = ci.MSI_Score;
                                        }
                                    }
                                }
                            }
                        }

                    }
                    // bZero comes from the last sum computed. Without bScore, unscored items block
                    // preview unless bZero is set; with bScore they always block it. A block
                    // selects the first unscored item and shows how many remain.
                    if(!bScore){
                        if (bZero != true && bValue) {
                            // 缺一个都不能前往。
                            expandableListView.setSelectedChild(nSection, nIndex, true);
                            String strMsg = String
                                    .format("还有%d项未打分，请完成打分再预览",
                                            nScoreCount);
                            new AlertDialog.Builder(ScoreForGroupActivity.this,AlertDialog.THEME_HOLO_LIGHT)
                                    .setTitle("提示")
                                    .setMessage(strMsg)
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialoginterface, int i) {

                                        }
                                    }).show();
                            return;
                        }
                    }else if (bValue){
                        expandableListView.setSelectedChild(nSection, nIndex, true);
                        String strMsg = String
                                .format("还有%d项未打分，请完成打分再预览",
                                        nScoreCount);
                        new AlertDialog.Builder(ScoreForGroupActivity.this,AlertDialog.THEME_HOLO_LIGHT)
                                .setTitle("提示")
                                .setMessage(strMsg)
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialoginterface, int i) {

                                    }
                                }).show();
                        return;

                    }

                    // The global mark sheet is replaced by a one-sheet wrapper around this
                    // student's sheet for the preview screen; onRestart puts Infos back.
                    GlobalSetting myApp = (GlobalSetting) getApplication();
                    HashMap<String, Object> student = upData.get(onItemPosition);
                    MarkSheetNew sheet = new MarkSheetNew();
                    sheet.mark_sheet_list = Arrays.asList((MarkSheetNew.MarkData) student.get("markSheet"));
                    myApp.setMarkSheet(sheet);
                    myApp.gStudentId = student.get("U_ID").toString();

                    Intent intent = new Intent(ScoreForGroupActivity.this, com.selroto.handosce.ScoreViewShowActivity.class);
                    Bundle bundle = new Bundle();
                    // The actual sum is passed as a float extra under "ActualScore" inside a
                    // nested bundle.
                    bundle.putFloat("ActualScore",getSumGroup(1, student));
                    intent.putExtra("bundle", bundle);
                    startActivity(intent);
                }
            });

            // Starts the on-screen stopwatch from zero.
            chronometer.setBase(SystemClock.elapsedRealtime()); // 计时器清零
            chronometer.start();
        } catch (Exception e1){
            e1.printStackTrace();
        }
    }

    /**
     * Sets up dragging and tapping for the floating signature button. The edge padding is 10 dp in
     * pixels, rounded, so a density of 2.0 gives 20 px. Drag bounds are the main layout's
     * on-screen rectangle, measured after layout.
     */
    private void setTouchListener() {
        float scale = getResources().getDisplayMetrics().density;
        mEdgePadding = (int) (10 * scale + 0.5);
        mFloatRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // must, prevent executing twice
                mFloatRootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // The listener removes itself first so the bounds and touch handling are set up
                // only once, on the first layout pass.
                mFloatViewBoundsInScreens = new Rect();
                int[] mainLocation = new int[2];

                int y = Math.max(mainLocation[1], mFloatBtnWrapper.getTop());
                main.getLocationOnScreen(mainLocation);
                mFloatViewBoundsInScreens.set(mainLocation[0], mainLocation[1],
                        mainLocation[0] + main.getWidth(), main.getHeight() + mainLocation[1]);
                mFloatTouchListener = new FloatTouchListener(ScoreForGroupActivity.this,
                        mFloatViewBoundsInScreens, mFloatBtnWrapper, mFloatBtnWindowParams,
                        mainLocation[1], mEdgePadding);
                mFloatTouchListener.setFloatButtonCallback(new FloatTouchListener.FloatButtonCallback() {
                    @Override
                    public void onPositionChanged(int root_x, int root_y, int gravity_x, float gravity_y) {
                    }
                    @Override
                    public void onTouch() {
                    }
                });
                mFloatBtnWrapper.setOnTouchListener(mFloatTouchListener);
                // Tapping the floating button opens the same signature pad as submit, saving the
                // resized signature to a new PNG.
                mFloatBtnWrapper.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        PublicPara.bflag = false;
                        WritePadDialogForOsve writeTabletDialog = new WritePadDialogForOsve(
                                ScoreForGroupActivity.this, new DialogListener() {

                            @Override
                            public void refreshActivity(Object object) {
                                mSignBitmap = resizeBitmap((Bitmap) object);
                                signPath = createFile();

                                BitmapFactory.Options opts = new BitmapFactory.Options();
                                opts.inSampleSize = 15; // 注意返回的不是原始大小的，如果inSampleSize = 2,那么尺寸就是原始尺寸的一半
                                opts.inTempStorage = new byte[5 * 1024];//分配5K缓冲
                                Bitmap b = BitmapFactory.decodeFile(signPath, opts);
                            }
                        }, mainHandler);
                        writeTabletDialog.show();
                    }
                });
            }
        });

    }

    /**
     * Places the floating button in an AbsoluteLayout added to the main layout; it must run before
     * setTouchListener, which reads the wrapper, root view and params set here.
     */
    private void addFloatBtn() {
        mFloatBtnWrapper = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.float_btn, null, false);
        mImageView=(TextView) mFloatBtnWrapper.findViewById(R.id.iv_shine);
        // Alpha 200 of 255 leaves the button background slightly see-through.
        mImageView.getBackground().setAlpha(200);
        // get screen size
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        Log.i(VolleyLog.TAG, "screenWidth: "+screenWidth+"screenHeight"+screenHeight);
        // The button starts one fifteenth of the screen width from the left and a navigation-bar
        // height plus 20 px above the bottom. On a 1920 x 1200 screen with a 48 px bar that is x
        // 128, y 1132.
        mFloatBtnWindowParams = new AbsoluteLayout.LayoutParams(
                AbsoluteLayout.LayoutParams.WRAP_CONTENT,
                AbsoluteLayout.LayoutParams.WRAP_CONTENT,
                screenWidth/15, (screenHeight-getNavigationBarHeight(this)));
        mFloatRootView = new AbsoluteLayout(this);
        main.addView(mFloatRootView,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        mFloatRootView.addView(mFloatBtnWrapper, mFloatBtnWindowParams);
    }
    /**
     * Looks up the system "navigation_bar_height" dimension by name and adds 20 px; if the
     * resource is not found, getDimensionPixelSize throws Resources.NotFoundException.
     */
    public int getNavigationBarHeight(Activity activity) {
        Resources resources = activity.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height","dimen", "android");
        //获取NavigationBar的高度
        int height = resources.getDimensionPixelSize(resourceId);
        // 额外加上20像素
        return height + 20;

    }

    /**
     * Called once a second on myTimer's thread. It counts the exam phase down, then the scoring
     * phase, and posts every view change to mainHandler. With 61,000 ms left, a tick leaves 60,000
     * and shows the time; the next leaves 59,000 and starts the red flash.
     */
    private void timedown() {
        if (examElapseTime > 0) {
            // 考试时间倒计时中
            examElapseTime -= 1000;
            // This tick ended the exam phase when the value is no longer positive; later ticks go
            // to the scoring branch.
            if (examElapseTime > 0) {
                // 考试中
                if (examElapseTime < 60 * 1000) {
                    // Under a minute: the first tick below 60,000 ms starts the 200 ms flash and
                    // turns the label red, and later ticks leave the display to the flash.
                    if (false == leftTimeWarning) {
                        leftTimeWarning = true;
                        splashTimer = new Timer();
                        splashTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                splashExamTime();
                            }
                        }, 0, 200);

                        Message msg = mainHandler.obtainMessage();
                        msg.what = MSG_CHANGE_LEFT_TIME_COLOR;
                        msg.obj = Color.RED;
                        msg.sendToTarget();
                    }
                } else {
                    // 显示考试剩余时间
                    Message msg = mainHandler.obtainMessage();
                    msg.what = MSG_SHOW_EXAM_LEFT_TIME;
                    msg.sendToTarget();
                }
            } else {
                // 考试时间已过
                leftTimeWarning = false;
                // The label switches to scoring time, red if under a minute is left and the normal
                // colour otherwise, the exam flash stops, and the student hint is spoken.
                Message msg = mainHandler.obtainMessage();
                msg.what = MSG_SHOW_SCORE_LEFT_TIME;
                msg.obj = "评分剩余时间：";
                msg.sendToTarget();

                // 是否最后一分钟？
                if (scoreElapseTime < 60 * 1000) {
                    // 用醒目颜色提示引起注意
                    Message msg1 = mainHandler.obtainMessage();
                    msg1.what = MSG_CHANGE_LEFT_TIME_COLOR;
                    msg1.obj = Color.RED;
                    msg1.sendToTarget();
                } else {
                    Message msg1 = mainHandler.obtainMessage();
                    msg1.what = MSG_CHANGE_LEFT_TIME_COLOR;
                    msg1.obj = getResources().getColor(
                            R.color.leftTime);
                    msg1.sendToTarget();
                }
                if (null != splashTimer) {
                    splashTimer.cancel();
                    splashTimer = null;
                }
                SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
                String txt;
                // The spoken hint falls back to the built-in string when the preference is missing
                // or empty.
                if (userInfo.contains("studentHint")) {
                    txt = userInfo.getString("studentHint", null);
                    if(TextUtils.isEmpty(txt)) {
                        txt = getResources().getString(R.string.default_student_hint);
                    }
                } else {
                    txt = getResources().getString(R.string.default_student_hint);
                }
                Message msg2 = mainHandler.obtainMessage();
                msg2.what = MSG_STT;
                msg2.obj = txt;
                msg2.sendToTarget();
            }
        } else {
            // 评分页面
            scoreElapseTime -= 1000;
            // The scoring phase repeats the exam logic with scoreElapseTime and splashScoreTime.
            if (scoreElapseTime > 0) {
                if (scoreElapseTime < 60 * 1000) {
                    if (false == leftTimeWarning) {
                        leftTimeWarning = true;
                        splashTimer = new Timer();
                        splashTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                splashScoreTime();
                            }
                        }, 0, 200);
                        Message msg = mainHandler.obtainMessage();
                        msg.what = MSG_CHANGE_LEFT_TIME_COLOR;
                        msg.obj = Color.RED;
                        msg.sendToTarget();
                    }
                } else {
                    Message msg = mainHandler.obtainMessage();
                    msg.what = MSG_SHOW_SCORE_LEFT_TIME;
                    msg.sendToTarget();
                }
            } else {
                // When scoring time runs out the countdown stops, the phase becomes Out, the label
                // reads "考试时间已过", and the teacher hint is spoken.
                if (null != myTimer) {
                    // 退出循环
                    myTimer.cancel();
                    myTimer = null;
                }
                studentTimeState = StudentTimeState.Out;
                Message msg = mainHandler.obtainMessage();
                msg.what = MSG_EXAM_TIME_OUT;
                msg.sendToTarget();
                if (null != splashTimer) {
                    splashTimer.cancel();
                    splashTimer = null;
                }
                SharedPreferences userInfo = getSharedPreferences("user_info",
                        MODE_PRIVATE);
                String txt;
                if (userInfo.contains("teacherHint")) {
                    txt = userInfo.getString("teacherHint", null);
                    if (TextUtils.isEmpty(txt)) {
                        txt = getResources().getString(
                                R.string.default_teacher_hint);
                    }
                } else {
                    txt = getResources().getString(
                            R.string.default_teacher_hint);
                }
                Message msg2 = mainHandler.obtainMessage();
                msg2.what = MSG_STT;
                msg2.obj = txt;
                msg2.sendToTarget();
            }
        }
    }

    /**
     * Alternates the exam countdown with a blank label; runs on splashTimer's thread and only
     * posts messages.
     */
    private void splashExamTime() {
        tick++;
        if (tick % 2 == 0) {
            Message msg = mainHandler.obtainMessage();
            msg.what = MSG_SHOW_EXAM_LEFT_TIME;
            msg.sendToTarget();
        } else {
            Message msg = mainHandler.obtainMessage();
            msg.what = MSG_SHOW_EMPTY_TIME;
            msg.sendToTarget();
        }
    }

    /**
     * Same blinking as splashExamTime, for the scoring countdown.
     */
    private void splashScoreTime() {
        tick++;
        if (tick % 2 == 0) {
            Message msg = mainHandler.obtainMessage();
            msg.what = MSG_SHOW_SCORE_LEFT_TIME;
            msg.sendToTarget();
        } else {
            Message msg = mainHandler.obtainMessage();
            msg.what = MSG_SHOW_EMPTY_TIME;
            msg.sendToTarget();
        }
    }

    /**
     * Stops the speech engine and the countdown timer when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Don't forget to shutdown tts!
        if (null != tts) {
            tts.shutdown();
        }

        if (null != myTimer) {
            // 退出循环
            myTimer.cancel();
            myTimer = null;
        }
    }

    /**
     * Finds the student's index in stundentData by U_ID (0 if none matches), then shows the sheet
     * name, sets bScore and shows the total.
     */
    private void getMarkSheetInfo(String studentUid) {
        int position =0;
        // 根据U_ID查找学生的下标
        for (int i = 0; i < stundentData.size(); i++) {
            if (stundentData.get(i).get("U_ID").equals(studentUid)) {
                position = i;
                break;
            }
        }
        GlobalSetting myApp = (GlobalSetting) getApplication();
        // In group mode the name and the full-score rule come from that student's sheet; bScore is
        // true when MarkSheetNumber2 is "0".
        if(myApp.getLoginItem().IsGroup.equals("1")){
            MarkSheetNew.MarkData markData = (MarkSheetNew.MarkData) stundentData.get(position).get("markSheet");
            try {
                PingFenBiaoName.setText(URLDecoder.decode(
                        markData.MS_Name, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // MarkSheetNumber2 值为0，满分教师实名制
            if (markData.MarkSheetNumber2.equals("0")) {
                bScore = true;
            } else {
                bScore = false;
            }
            // The refresh shows the current onItemPosition student, and expanding every group
            // keeps all items visible since groups cannot collapse.
            adapterGroup.notifyDataSetChanged();
            for (int i = 0; i < adapterGroup.getGroupCount(); i++) {
                expandableListView.expandGroup(i);
            }
            DecimalFormat df = new DecimalFormat("0.00");
            // getSum(0) returns the maximum total of the exam's sheet at marksheet_position, not
            // of the student's copy.
            tvTotal.setText(df.format(getSum(0)));
        }else{
            try {
                PingFenBiaoName.setText(URLDecoder.decode(
                        Infos.mark_sheet_list.get(marksheet_position).MS_Name, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (Infos.mark_sheet_list.get(marksheet_position).MarkSheetNumber2
                    .equals("0")) {
                bScore = true;
            } else {
                bScore = false;
            }
            DecimalFormat df = new DecimalFormat("0.00");
            tvTotal.setText(df.format(getSum(0)));
        }
    }

    /**
     * Formats milliseconds as HH:mm:ss in GMT so the zone adds no offset; 3,723,000 ms gives
     * "01:02:03", and 24 hours or more wraps round to 00.
     */
    private String getLeftTimeStr(long time) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
        format.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        Date date = new Date(time);
        String str = format.format(date);
        return str;
    }

    // 获得总分或实际得分
    private float getSum(int nCase) {
        // With nCase 0 the result is the sheet's maximum, the sum of MSI_Score; with any other
        // nCase it is the sum of scored Item_Score values, or 0 when bZero is set and bScore is
        // not. Items with maxima 5 and 10 and scores "3" and "-1" give 15 and 3.
        float nSum = 0;
        float nTotalSum = 0;
        // bZero is a field that every sum call resets, so it reflects only the last sheet summed.
        bZero = false;
        if (Infos != null) {
            if (Infos.mark_sheet_list.size() > 0) {
                for (int i = 0; i < Infos.mark_sheet_list.get(marksheet_position).item_list.size(); i++) {
                    for (int j = 0; j < Infos.mark_sheet_list.get(marksheet_position).item_list
                            .get(i).children_item_list.size(); j++) {
                        MarkSheetNew.children_item ci =
                                Infos.mark_sheet_list
                                        .get(marksheet_position)
                                        .item_list
                                        .get(i).children_item_list
                                        .get(j);
                        nSum += Float.parseFloat(ci.MSI_Score);
                        // Under modelValue "0" an unscored item gets its maximum, but only on the
                        // next call; in the example above the second item becomes "10", this call
                        // still returns 3, and the next returns 13.
                        if (ci.Item_Score.equals("-1")) {
                            if (modelValueStr.equals("0")) {
                                String score = String.valueOf(ci.MSI_Score);
                                ci.Item_Score =score;
                            }
                        } else {
                            // A yes/no item (Score_Type "2") whose score equals its first detail
                            // row's score sets bZero, which zeroes the actual sum unless bScore is
                            // set.
                            if (ci.Score_Type.equals("2")
                                    && ci.Item_Score.equals(ci.item_detail_list.get(0).MSIRD_Score)) {
                                bZero = true;
                            }
                            nTotalSum += Float.parseFloat(ci.Item_Score);
                        }
                    }
                }
            }
        }
        if (nCase != 0) {
            if (!bScore && bZero == true) {
                nSum = 0;
            } else {
                nSum = nTotalSum;
            }
        }
        return nSum;
    }

    /**
     * Sums the student at upData index position, so it follows the filtered list after a search.
     */
    private float getSumGroup(int nCase,int position) {
        return getSumGroup(nCase, upData.get(position));
    }

    // By the student's map: the submit loops run over stundentData, of which a search leaves upData a part.
    private float getSumGroup(int nCase, HashMap<String, Object> student) {
        float nSum = 0;
        float nTotalSum = 0;
        // Same rules as getSum, applied to the student's own sheet; it overwrites the shared bZero
        // field, which the preview check reads.
        bZero = false;
        if (Infos != null) {
            if (Infos.mark_sheet_list.size() > 0) {
                MarkSheetNew.MarkData markData = (MarkSheetNew.MarkData) student.get("markSheet");
                for (int i = 0; i < markData.item_list.size(); i++) {
                    for (int j = 0; j < markData.item_list
                            .get(i).children_item_list.size(); j++) {
                        MarkSheetNew.children_item ci =
                                markData.item_list
                                        .get(i).children_item_list
                                        .get(j);
                        nSum += Float.parseFloat(ci.MSI_Score);
                        if (ci.Item_Score.equals("-1")) {
                            if (modelValueStr.equals("0")) {
                                String score = String.valueOf(ci.MSI_Score);
                                ci.Item_Score =score;
                            }
                        } else {
                            if (ci.Score_Type.equals("2")
                                    && ci.Item_Score.equals(ci.item_detail_list.get(0).MSIRD_Score)) {
                                bZero = true;
                            }
                            nTotalSum += Float.parseFloat(ci.Item_Score);
                        }
                    }
                }
            }
        }
        if (nCase != 0) {
            if (!bScore && bZero == true) {
                nSum = 0;
            } else {
                nSum = nTotalSum;
            }
        }
        return nSum;
    }


    /**
     * View holder for an item row, kept as the row view's tag so recycled rows skip findViewById.
     */
    class ItemHolder {
        TextView itemNeiRong;
        TextView itemFenZhi;
        SegmentSeekBarView segSeekBar;
        LinearLayout ll_score_listview_background;
    }

    /**
     * View holder for a group header row, kept as its tag.
     */
    class GroupHolder {
        public TextView txt;
        public LinearLayout ll_parent_background;
    }

    /**
     * Groups are the sheet's item_list and children are each item's children_item_list, both read
     * from the sheet of the student at position1. Refreshing after onItemPosition changes switches
     * students, because getGroupCount copies onItemPosition into position1.
     */
    class MyExpandableListViewAdapterForGroup extends BaseExpandableListAdapter {
        private Context context;
        public int position1;

        /**
         * position1 is found here by U_ID in upData, but the first getGroupCount call replaces it
         * with onItemPosition.
         */
        public MyExpandableListViewAdapterForGroup(
                Context context, String studentUid) {
            this.context = context;
            if(studentUid!=null) {
                for (int i = 0; i < upData.size(); i++) {
                    if (upData.get(i).get("U_ID").equals(studentUid)) {
                        position1 = i;
                        break;
                    }
                }
            }
        }
        @Override
        public int getGroupCount() {
            // The list calls this before it reads children, so every other method here sees the
            // current selection.
            position1 =onItemPosition;
            int num = 0;
            if (Infos != null) {
                if (Infos.mark_sheet_list.size() > 0) {
                    MarkSheetNew.MarkData markData = (MarkSheetNew.MarkData) upData.get(position1).get("markSheet");
                    num = markData.item_list.size();
                }
            }
            return num;

        }

        @Override
        public int getChildrenCount(int groupPosition) {
            int num = 0;
            Log.d("getChildrenCount ", String.valueOf(Infos));
            if (Infos != null) {
                if (Infos.mark_sheet_list.size() > 0) {
                    MarkSheetNew.MarkData markData = (MarkSheetNew.MarkData) upData.get(position1).get("markSheet");
                    if (markData.item_list.get(groupPosition).children_item_list == null) {
                        DecimalFormat df = new DecimalFormat("0.00");
                        String Total_score = df.format(new BigDecimal(Infos.mark_sheet_list.get(marksheet_position).MS_Sum));
                        Log.i("lll", "onItemClick" + "8");
                        tvActual.setText(Total_score);
                        List<MarkSheetNew.children_item> childList = new ArrayList<MarkSheetNew.children_item>();
                        MarkSheetNew.Items item = markData.item_list.get(groupPosition);
                        MarkSheetNew.children_item ci = new MarkSheetNew.children_item();
                        ci.MSI_ID = item.MSI_ID;// 评分细项ID
                        ci.MSI_Item = item.MSI_Item; // 评分细项名称
                        ci.MSI_Score = item.MSI_Score; // 评分细项分值
                        ci.Item_Score = "-1";// 得分值
                        num = 1;
                        try {
                            childList.add(ci);
                            markData.item_list.get(groupPosition).children_item_list = childList;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        DecimalFormat df = new DecimalFormat("0.00");
                        String Total_score = df.format(new BigDecimal(markData.MS_Sum));
                        Log.i("lll", Total_score + "分" + "--9");
                        DecimalFormat df1 = new DecimalFormat("0.00");
                        tvActual.setText(df1.format(getSumGroup(1, 0)));
                        num = markData.item_list.get(
                                groupPosition).children_item_list
                                .size();

                    }
                }
            }
            return num;
        }

        @Override
        public Object getGroup(int groupPosition) {
            Object obj = null;
            Log.d("getGroup ", String.valueOf(Infos));
            if (Infos != null) {
                if (Infos.mark_sheet_list.size() > 0) {
                    MarkSheetNew.MarkData markData = (MarkSheetNew.MarkData) upData.get(position1).get("markSheet");

                    obj = markData.item_list
                            .get(groupPosition);
                }
            }
            return obj;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            Object obj = null;

            if (Infos != null) {
                MarkSheetNew.MarkData markData = (MarkSheetNew.MarkData) upData.get(position1).get("markSheet");
                if (markData.item_list.get(groupPosition).children_item_list == null) {
                    obj = markData.item_list
                            .get(groupPosition);
                } else {
                    obj = markData.item_list
                            .get(groupPosition).children_item_list
                            .get(childPosition);
                }
            }
            return obj;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Header rows are inflated once, rescaled and coloured blue, then reused through the
         * holder; an out-of-range group keeps the recycled text.
         */
        @Override
        public View getGroupView(
                int groupPosition,
                boolean isExpanded,
                View convertView,
                ViewGroup parent) {
            GroupHolder groupHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.activity_scoreparent, null);

                groupHolder = new GroupHolder();
                groupHolder.ll_parent_background = (LinearLayout) convertView.findViewById(R.id.ll_parent_background);
                if (groupHolder.ll_parent_background != null) {
                    SupportDisplay.resetAllChildViewParam(groupHolder.ll_parent_background, true);
                }
                groupHolder.txt = (TextView) convertView.findViewById(R.id.itemtitle);
                groupHolder.txt.setTextColor(getResources().getColor(R.color.blue));
                convertView.setTag(groupHolder);
            } else {
                groupHolder = (GroupHolder) convertView.getTag();
            }
            try {
                if (Infos != null) {
                    MarkSheetNew.MarkData markData = (MarkSheetNew.MarkData) upData.get(position1).get("markSheet");
                    if(markData.item_list.size()>groupPosition){
                        Log.i(VolleyLog.TAG, "getGroupView: "+Infos.mark_sheet_list.size());
                        Log.i(VolleyLog.TAG, "getGroupView1: "+markData.item_list.get(groupPosition).MSI_Item);
                        groupHolder.txt.setText(URLDecoder.decode(
                                markData.item_list.get(groupPosition).MSI_Item, "UTF-8"));
                    }
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        /**
         * Fills an item row with its decoded text, maximum and a scoring control chosen by
         * Score_Type: "0" seek bar, "1" star rating, "2" yes/no toggle. Font and size changes
         * apply only when a row is first inflated, so recycled rows keep theirs.
         */
        @Override
        public View getChildView(
                int groupPosition,
                int childPosition,
                boolean isLastChild,
                View convertView,
                ViewGroup parent) {
            ItemHolder itemHolder = null;
            SharedPreferences userInfo = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
            DecimalFormat df = new DecimalFormat("0.00");
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.activity_scorelist_osve, null);
                itemHolder = new ItemHolder();
                itemHolder.itemNeiRong = (TextView) convertView
                        .findViewById(R.id.itemNeiRong);

                // Set font size of sample
                if (userInfo.contains("sampleFontSize")) {
                    // The sample font size preference is a whole number of dp stored as text.
                    int fontSize = Integer.parseInt(userInfo.getString(
                            "sampleFontSize", null));
                    itemHolder.itemNeiRong
                            .setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
                }

                itemHolder.itemFenZhi = (TextView) convertView
                        .findViewById(R.id.itemFenZhi);
                float textSize = itemHolder.itemFenZhi.getTextSize();
                boolean flag = Tools.isTabletDevice(ScoreForGroupActivity.this);
                // The score text is rescaled from its current pixel size: ×0.75 on tablets and
                // ×0.95 otherwise, times the layout and density scales. A 20 px size with both
                // scales at 1.0 becomes 15 px or 19 px.
                if (flag) {
                    itemHolder.itemFenZhi.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            (float) (SupportDisplay.mLayoutScale * textSize * SupportDisplay.mDensityScale * 0.75));
                } else {
                    itemHolder.itemFenZhi.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            (float) (SupportDisplay.mLayoutScale * textSize * SupportDisplay.mDensityScale * 0.95));
                }
                itemHolder.segSeekBar = (SegmentSeekBarView) convertView
                        .findViewById(R.id.SegSeekBar);
                convertView.setTag(itemHolder);
            } else {
                itemHolder = (ItemHolder) convertView.getTag();
            }
            // A bad number or bad encoding in an item stops filling this row but still returns it;
            // other exceptions propagate.
            try {
                if (Infos != null) {
                    if (Infos.mark_sheet_list.size() > 0) {
                        MarkSheetNew.MarkData markData = (MarkSheetNew.MarkData) upData.get(position1).get("markSheet");
                        if (groupPosition < markData.item_list.size()) {
                            Log.i("sss",position1+"");
                            MarkSheetNew.children_item ci = markData.item_list
                                    .get(groupPosition).children_item_list
                                    .get(childPosition);
                            itemHolder.itemNeiRong.setText(URLDecoder.decode(
                                            ci.MSI_Item, "UTF-8"));

                            itemHolder.itemFenZhi.setText(ci.MSI_Score);
                            itemHolder.segSeekBar.setGroupId(groupPosition);
                            itemHolder.segSeekBar.setChildId(childPosition);
                            itemHolder.segSeekBar.setScore(bScore);

                            // The control reports a new score through this callback. The listener
                            // reads position1 when it fires, so it writes to the student shown at
                            // that moment and then refreshes the actual sum.
                            itemHolder.segSeekBar.setOnSegmentViewClickListener(
                                    new SegmentSeekBarView.onSegmentSeekBarViewClickListener() {

                                        @Override
                                        public void onSegmentSeekBarViewClick(int groupId, int childId,
                                                                              View v, HashMap<String, Object> map) {
                                            MarkSheetNew.MarkData markData = (MarkSheetNew.MarkData) upData.get(position1).get("markSheet");
                                            MarkSheetNew.children_item ciInfo = markData
                                                    .item_list.get(groupId).children_item_list
                                                    .get(childId);

                                            String TextValueStr = (String) map
                                                    .get("totalScore");

                                            if (map.containsKey("rating")) {
                                                ciInfo.rating = (String) map.get("rating");
                                            }
                                            if (map.containsKey("detailContent")) {
                                                ciInfo.detail = (String) map.get("detailContent");
                                            }
                                            if (map.containsKey("yesorno")) {
                                                ciInfo.yesorno = (String) map.get("yesorno");
                                            }
                                            // An empty score from the control is stored as "-1",
                                            // the value the rest of the code treats as unscored.
                                            if (TextValueStr.equals("")) {
                                                ciInfo.Item_Score = "-1";
                                            } else {
                                                ciInfo.Item_Score = TextValueStr;
                                            }

                                            DecimalFormat df = new DecimalFormat("0.00");
                                            tvActual.setText(df.format(getSumGroup(1, position1)));
                                            Log.i("lll", "onItemClick" + "10");

                                        }
                                    });
                            // Seek-bar items are drawn in steps of progressStep up to the item's
                            // maximum.
                            if (ci.Score_Type.equals("0")) {
                                itemHolder.segSeekBar.setFlag(0);
                                itemHolder.segSeekBar.init();

                                itemHolder.segSeekBar
                                        .setProgressStep(progressStep);
                                itemHolder.segSeekBar
                                        .setMaxScore(ci.MSI_Score);
                                itemHolder.segSeekBar.setMSI_RealScore(ci.Item_Score);

                                SeekBar sb = itemHolder.segSeekBar.getSb();
                                BigDecimal a = BigDecimal.valueOf(Double
                                        .parseDouble(progressStep));
                                BigDecimal b = BigDecimal.valueOf(Double
                                        .parseDouble(ci.MSI_Score));
                                System.out.println(b.divideAndRemainder(a)[1]);
                                // The bar maximum is the number of steps, rounded up when the step
                                // does not divide the maximum: 10 with step 3 gives 10/3+1, cut to
                                // 4; 10 with step 0.5 gives 20.
                                int maxValue = (int) (b.divideAndRemainder(a)[1]
                                        .doubleValue() == 0 ? Float
                                        .parseFloat(ci.MSI_Score)
                                        / Float.parseFloat(progressStep)
                                        : Float.parseFloat(ci.MSI_Score)
                                        / Float.parseFloat(progressStep) + 1);
                                sb.setMax(maxValue);
                                TextView tv = itemHolder.segSeekBar
                                        .getTextValue();
                                // An unscored item shows an empty bar under modelValue "1"; under
                                // other values it is filled with its maximum and shown full.
                                if (ci.Item_Score.equals("-1")) {
                                    if (modelValueStr.equals("1")) {
                                        tv.setText("");
                                        sb.setProgress(0);
                                    } else {
                                        sb.setProgress(sb.getMax());
                                        String score = String.valueOf(ci.MSI_Score);
                                        ci.Item_Score =score;
                                        tv.setText(score);
                                    }
                                    Log.i("lll", df.format(getSumGroup(1,position1))+"--11");
                                    tvActual.setText(df.format(getSumGroup(1, position1)));
                                } else {
                                    // The progress is the score in steps, rounded up the same way:
                                    // 7 with step 3 gives 7/3+1, cut to 3.
                                    int progress = (int) (Float.parseFloat(ci.Item_Score) % Float
                                            .parseFloat(progressStep) == 0 ? Float
                                            .parseFloat(ci.Item_Score)
                                            / Float.parseFloat(progressStep)
                                            : Float.parseFloat(ci.Item_Score)
                                            / Float.parseFloat(progressStep) + 1);
                                    sb.setProgress(progress);
                                    tv.setText(ci.Item_Score);
                                }
                            } else if (ci.Score_Type.equals("1")) {
                                // A rating of "-1" means not yet rated; under modelValue "0" the
                                // stars fill to the number of detail rows and the score becomes
                                // the maximum.
                                itemHolder.segSeekBar.setFlag(1);
                                itemHolder.segSeekBar.setChildrenItem(ci);
                                itemHolder.segSeekBar.init();
                                TextView tv = itemHolder.segSeekBar.getTextValue();
                                SimpleRatingBar rateBar = itemHolder.segSeekBar.getRateBar();
                                if (ci.rating.equals("-1")) {
                                    // 判断是否实行满分教师实名化及未打完分的处理，modelValue=0,满分教师实名化
                                    if (modelValueStr.equals("0")) {
                                        rateBar.setRating(ci.item_detail_list.size());// 控件上的星星个数
                                        String score = String.valueOf(ci.MSI_Score);
                                        ci.Item_Score =score;
                                    }
                                    Log.i("lll", "onItemClick" + "12");
                                    tvActual.setText(df.format(getSumGroup(1, position1)));
                                } else {
                                    rateBar.setRating(Float.valueOf(ci.rating));// 控件上的星星个数
                                    tv.setText(ci.Item_Score);// 文本框中的分数值
                                }
                                TextView tvDetail = itemHolder.segSeekBar.getDetailValue();
                                tvDetail.setText(ci.detail);

                            } else if (ci.Score_Type.equals("2")) {
                                // yesorno "-1" means unanswered, so under modelValue "0" it is
                                // checked and given the maximum; "0" shows unchecked and any other
                                // value checked.
                                itemHolder.segSeekBar.setFlag(2);
                                itemHolder.segSeekBar.setChildrenItem(ci);
                                itemHolder.segSeekBar.init();
                                TextView tv = itemHolder.segSeekBar.getTextValue();
                                if (!ci.Item_Score.equals("-1")) {
                                    tv.setText(ci.Item_Score);// 文本框中的分数值
                                }
                                ToggleButton YesOrNo = itemHolder.segSeekBar.getYesOrNo();
                                if (ci.yesorno.equals("-1")) {
                                    // 判断是否实行满分教师实名化及未打完分的处理，modelValue=0,满分教师实名化
                                    if (modelValueStr.equals("0")) {
                                        String score = String.valueOf(ci.MSI_Score);
                                        ci.Item_Score =score;
                                        YesOrNo.setChecked(true);
                                    }
                                    Log.i("lll", "onItemClick" + "13");
                                    tvActual.setText(df.format(getSumGroup(1, position1)));
                                } else if (ci.yesorno.equals("0")) {
                                    YesOrNo.setChecked(false);
                                } else {
                                    YesOrNo.setChecked(true);
                                }
                                TextView tvDetail = itemHolder.segSeekBar.getDetailValue();
                                tvDetail.setText(ci.detail);
                            }
                        }
                    }
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        /**
         * Children must be selectable for the preview check's setSelectedChild to move the
         * selection to an unscored item.
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Returns true without adding items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    // 每个学生各自上传成绩，缺考学生上报缺考；全部上传成功后（全部缺考时即刻）返回
    private void addScoreInfo() {
        // One-element array so the upload callbacks can count down the students still uploading.
        // With three students, one absent, it reaches 2; the first success takes it to 1 and
        // returns, and the second takes it to 0 and leaves the screen.
        final int[] left = {0};
        for (HashMap<String, Object> student : stundentData) {
            if (student.get("itemZhuangtai").equals("缺考")) {
                updateStudentInfo(student.get("U_ID").toString());
            } else {
                left[0]++;
                addScoreInfo(student, left);
            }
        }
        // If every student is absent there is nothing to wait for, so the screen leaves at once:
        // to the scan screen when "putExtra" is "0", otherwise to the main screen.
        if (left[0] == 0) {
            finish();
            startActivity(new Intent(this, "0".equals(getSharedPreferences("user_info", MODE_PRIVATE).getString("putExtra", null)) ? ScanScoreActivity.class : MainActivity.class));
        }
    }

    /**
     * Uploads one student's sheet, sum and signature as a multipart POST to the AddScoreInfo path
     * on the host stored under "osveip". Each student gets its own progress HUD; without "osveip"
     * no request is sent and the counter is not lowered.
     */
    private void addScoreInfo(final HashMap<String, Object> student, final int[] left) {
        GlobalSetting myApp = (GlobalSetting) getApplication();
        loginItem = myApp.gLoginItem;
        final ProgressHUD progressHUD = ProgressHUD.show(ScoreForGroupActivity.this, "正在上传成绩", true, true,
                null);
        Gson gson = new Gson();
        MarkSheetNew.MarkData MkData = (MarkSheetNew.MarkData) student.get("markSheet");

        // Before serialising, each item with detail rows records the ID of the detail row matching
        // its score, as the click handler does.
        for (int i = 0; i < MkData.item_list.size(); i++) {
            if(MkData.item_list.get(i).children_item_list.size()>=1){
                for (int j = 0; j < MkData.item_list.get(i).children_item_list.size(); j++) {
                    MarkSheetNew.children_item childitem = MkData.item_list.get(i).children_item_list.get(j);
                    if(childitem.Score_Type!="0"){
                        if(childitem.item_detail_list!=null){
                            for(int k=0;k<childitem.item_detail_list.size();k++){
                                MarkSheetNew.detail_item detailitem = childitem.item_detail_list.get(k);
                                if(detailitem.MSIRD_Score.equals(childitem.Item_Score)){
                                    childitem.MSIRD_ID = detailitem.MSIRD_ID;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        String sJson = gson.toJson(MkData);
        SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
        if (userInfo.contains("osveip")) {
            String BaseUrl = userInfo.getString("osveip", null);
            String url = "http://";
            url = url + BaseUrl
                    + "/AppDataInterface/HandScore.aspx/AddScoreInfo";
            Ion.with(this).load(url).setMultipartParameter("E_ID", loginItem.E_ID).setMultipartParameter("ES_ID", loginItem.ES_ID)
                    .setMultipartParameter("Room_ID", loginItem.Room_ID).setMultipartParameter("Student_ID", student.get("U_ID").toString())
                    .setMultipartParameter("Rater_ID", loginItem.U_ID).setMultipartParameter("SI_Score", String.valueOf(getSumGroup(1, student)))
                    .setMultipartParameter("SI_Item", MkData.MS_Name).setMultipartParameter("MS_ID", MkData.MS_ID)
                    .setMultipartParameter("EU_ID", loginItem.EU_ID).setMultipartParameter("SI_Items", sJson).setMultipartFile("image", new File(signPath))
                    .asJsonObject().setCallback(new FutureCallback<JsonObject>() {

                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            // The HUD is dismissed on every outcome before the result is read.
                            progressHUD.dismiss();
                            if (e == null) {
                                try {
                                    JSONObject obj = new JSONObject(result.toString());
                                    String res = obj.getString("result");
                                    PublicPara.bflag = false;
                                    // Result "1" means stored: a StudentFinish broadcast is sent,
                                    // the global entry becomes "已考" with its score, and the
                                    // counter is lowered. Any other result also broadcasts, then
                                    // warns of a repeat submission and closes when acknowledged.
                                    if (res.equals("1")) {
                                        Gson gson = new Gson();
                                        Map<String, Object> content = new HashMap<String, Object>();
                                        if (myApp.getSocketUID() != null) {
                                            content.put("Student_ID", myApp.getSocketUID());
                                        }
                                        String StudentFinish = "StudentFinish "
                                                + gson.toJson(content);
                                        Intent intentBroadcast = new Intent();
                                        intentBroadcast
                                                .setAction("com.upload.BroadcastReceiver");
                                        intentBroadcast.putExtra("sendContent",
                                                StudentFinish);
                                        sendBroadcast(intentBroadcast);
                                        GlobalSetting myApp = (GlobalSetting) getApplication();
                                        for (HashMap<String, Object> map : myApp.gStudnetArray) {
                                            String sUid = (String) map.get("U_ID");
                                            String name = (String) map.get("itemName");
                                            Log.i("zzz111", "myApp.gStudentId:" + myApp.gStudentId + "-----sUid" + sUid);
                                            if (sUid.equals(student.get("U_ID"))) {
                                                //上传完毕后遍历集合，如果uid对应上，那么更改学生状态
                                                map.put("itemZhuangtai", "已考");// 改变状态的标志位
                                                String sum = String.valueOf(getSumGroup(1, student));
                                                map.put("itemFenshu", sum);
                                                Log.i("zzz123", "sUid " + sUid + "--itemZhuangtai" + map.get("itemZhuangtai") + "--name" + name);
                                                break;
                                            }
                                        }

                                        for (HashMap<String, Object> objStudent : myApp.gStudnetArray) {
                                            if (objStudent.get("U_ID").equals(student.get("U_ID"))) {
                                                // The score written a few lines up by
                                                // String.valueOf, for example "12.5", is replaced
                                                // with a two-decimal form, "12.50".
                                                objStudent.put("itemFenshu", String.format("%.2f", getSumGroup(1, student)));
                                                break;
                                            }
                                        }
                                        // Only the last successful upload moves on; earlier ones
                                        // return here.
                                        if (--left[0] > 0) {
                                            return;
                                        }

                                        // The next screen comes from "putExtra": "0" opens the
                                        // scan screen and "1" the main screen.
                                        Intent intent2 = new Intent();

                                        SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
                                        String putExtra =userInfo.getString("putExtra", null);
                                        Log.i("ContentValues", "addScoreInfo: " + putExtra);
                                        if (userInfo.getString("putExtra", null) != null&&userInfo.getString("putExtra", null).equals("0")) {
                                            intent2.setClass(ScoreForGroupActivity.this, ScanScoreActivity.class);
                                        } else if (userInfo.getString("putExtra", null) != null&&userInfo.getString("putExtra", null).equals("1")) {
                                            intent2.setClass(ScoreForGroupActivity.this , MainActivity .class);
                                        }
                                        finish();
                                        startActivity(intent2);
                                    } else {
                                        Gson gson = new Gson();
                                        Map<String, Object> content = new HashMap<String, Object>();
                                        if (myApp.getSocketUID() != null) {
                                            content.put("Student_ID", myApp.getSocketUID());
                                        }
                                        String StudentFinish = "StudentFinish "
                                                + gson.toJson(content);
                                        Intent intentBroadcast = new Intent();
                                        intentBroadcast
                                                .setAction("com.upload.BroadcastReceiver");
                                        intentBroadcast.putExtra("sendContent",
                                                StudentFinish);
                                        sendBroadcast(intentBroadcast);
                                        AlertMessage("成绩已经提交，请不要重复提交。");
                                    }
                                } catch (Exception eJson) {
                                    System.out.println(eJson);
                                    e = eJson;
                                }
                            }
                            // A network error, or a reply that cannot be parsed, shows a failure
                            // dialog and stays on the page so the rater can submit again; the
                            // counter is not lowered.
                            if (e != null) {
                                // 成绩未上传：提示评委，留在本页重新提交
                                new AlertDialog.Builder(ScoreForGroupActivity.this,AlertDialog.THEME_HOLO_LIGHT).setTitle("提示")
                                        .setMessage("成绩提交失败，请检查您的网络状况，重新提交成绩").setPositiveButton("确定", null).show();
                            }
                        }
                    });
        }
    }
    /**
     * Saves every non-absent student's score as a row in the local "osvestudentinfo" table and
     * reports absent students to the server. The saving is posted to a Handler on the calling
     * thread, so when called from mainHandler it runs after this method returns and after the next
     * screen has been started.
     */
    private void addScoreInfoGeneral() {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (int i=0;i<stundentData.size();i++) {
                    if(stundentData.get(i).get("itemZhuangtai").equals("缺考")){
                        updateStudentInfo(stundentData.get(i).get("U_ID").toString());
                    }else {
                        Gson gson = new Gson();
                        MarkSheetNew.MarkData MkData = (MarkSheetNew.MarkData) stundentData.get(i).get("markSheet");
                        for (int i1 = 0; i1 < MkData.item_list.size(); i1++) {
                            if (MkData.item_list.get(i1).children_item_list.size() >= 1) {
                                for (int j = 0; j < MkData.item_list.get(i1).children_item_list.size(); j++) {
                                    MarkSheetNew.children_item childitem = MkData.item_list.get(i1).children_item_list.get(j);
                                    if (childitem.Score_Type != "0") {
                                        if (childitem.item_detail_list != null) {
                                            for (int k = 0; k < childitem.item_detail_list.size(); k++) {
                                                MarkSheetNew.detail_item detailitem = childitem.item_detail_list.get(k);
                                                if (detailitem.MSIRD_Score.equals(childitem.Item_Score)) {
                                                    childitem.MSIRD_ID = detailitem.MSIRD_ID;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        String sJson = gson.toJson(MkData);
                        GlobalSetting myApp = (GlobalSetting)getApplication();
                        loginItem = myApp.gLoginItem;
                        // Each student opens and closes its own writable database connection.
                        DBHelper dbHelper = new DBHelper(ScoreForGroupActivity.this);
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        ContentValues contentValues=new ContentValues();

                        // 组装一条成绩数据
                        contentValues.put("e_id", loginItem.E_ID);
                        contentValues.put("es_id", loginItem.ES_ID);
                        contentValues.put("room_id", loginItem.Room_ID);
                        contentValues.put("student_id", stundentData.get(i).get("U_ID").toString());
                        contentValues.put("rater_id", loginItem.U_ID);
                        contentValues.put("si_score", String.valueOf(getSumGroup(1, stundentData.get(i))));
                        contentValues.put("si_item", MkData.MS_Name);
                        contentValues.put("ms_id", MkData.MS_ID);
                        contentValues.put("eu_id", loginItem.EU_ID);
                        contentValues.put("si_items", sJson);
                        // Every row stores the same signature path, the one from the last
                        // signature saved.
                        contentValues.put("image",signPath);
                        db.insert("osvestudentinfo", "", contentValues);
                        db.close();
                    }
                }
            }
        });
        // The next screen comes from "putExtra" as in addScoreInfo, with CLEAR_TOP so a copy
        // already on the back stack is brought forward and the screens above it are closed.
        Intent intent2 = new Intent();
        SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
        String putExtra =userInfo.getString("putExtra", null);
        Log.i("ContentValues", "addScoreInfo: " + putExtra);
        if (userInfo.getString("putExtra", null) != null&&userInfo.getString("putExtra", null).equals("0")) {
            intent2.setClass(ScoreForGroupActivity.this, ScanScoreActivity.class);
        } else if (userInfo.getString("putExtra", null) != null&&userInfo.getString("putExtra", null).equals("1")) {
            intent2.setClass(ScoreForGroupActivity.this , MainActivity .class);
        }
        intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PublicPara.bflag = false;
        startActivity(intent2);

    }


    /**
     * Shows a message whose OK button closes the activity.
     */
    private void AlertMessage(String strMsg) {
        new AlertDialog.Builder(ScoreForGroupActivity.this,AlertDialog.THEME_HOLO_LIGHT)
                .setTitle("提示")
                .setMessage(strMsg)
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialoginterface,
                                    int i) {
                                finish();
                            }
                        }).show();
    }

    /**
     * Scales the signature to exactly 568 x 300, ignoring its aspect ratio: a 1136 x 900 image
     * uses scales 0.5 and 0.333.
     */
    private  Bitmap resizeBitmap(Bitmap sourceBitmap){

        int width = sourceBitmap.getWidth();
        int height = sourceBitmap.getHeight();
        int newWidth = 568;
        int newHeight = 300;

        // 计算缩放比例
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // 得到新的图片
        Bitmap resizedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, width, height, matrix, true);
        Log.i("resizedBitmap.width",""+resizedBitmap.getWidth());
        Log.i("resizedBitmap.height",""+resizedBitmap.getHeight());
        return resizedBitmap;
    }
    /**
     * Writes mSignBitmap as PNG to the app's private files directory, named by the current time in
     * milliseconds; the path is returned even if writing failed.
     */
    private String createFile() {
        String sign_dir = getApplicationContext().getFilesDir().getAbsolutePath() + File.separator;
        String filePath = sign_dir + System.currentTimeMillis() + ".png";
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect on the output.
            mSignBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] photoBytes = baos.toByteArray();
            if (photoBytes != null) {
                try (FileOutputStream fos = new FileOutputStream(new File(filePath))) {
                    fos.write(photoBytes);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null)
                    baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return filePath;
    }

    /**
     * Converts a non-negative int to Chinese numerals by splitting it into four-digit sections
     * from the lowest and adding 万 or 亿 to non-zero sections; int's range keeps the unit index at
     * most 2. 0 gives "零", and a negative number skips the loop and gives "".
     */
    public static String numberToChinese(int number) {
        int weight = 0;// 万、亿权位对应的下标
        String chinese = "";
        String chinese_section = "";
        boolean setZero = false;// 判断是否插入零

        if (number == 0) {
            chinese = nums[0];
            return chinese;
        }

        while (number > 0) {
            int section = number % 10000;

            // A lower section that was non-zero but under 1000 sets setZero, so 零 goes between it
            // and the next higher section. 10005 gives "五", then "零五", then "一万零五".
            if (setZero) {
                chinese = nums[0] + chinese;
            } // 如果上一段section<1000且section>0
            // 就要在这一段的汉字前面补一个零

            chinese_section = sectionTrans(section);

            if (section != 0) { // 如果这一段不是“0”那就在这一段后面添加权位“万”、“亿”
                chinese_section += weight_units[weight];
            }
            chinese = chinese_section + chinese;

            chinese_section = "";
            Log.d("TAG", chinese_section);
            if (section < 1000 && section > 0) {
                setZero = true;
            } else {
                setZero = false;
            }
            number = number / 10000;
            weight++;
        }

        // Leading "一十" becomes "十": 12 first reads "一十二" and becomes "十二"; 150000 reads "一十五万" and
        // becomes "十五万".
        if ((chinese.length() == 2 || chinese.length() == 3) && chinese.contains("一十")) {// 对10~19这几个数字变成十几
            chinese = chinese.substring(1, chinese.length());
        }
        if (chinese.indexOf("一十") == 0) {
            chinese = chinese.replaceFirst("一十", "十");
        }
        return chinese;
    }

    /**
     * Digit characters by value, place units for the ones to thousands digits, and section units
     * for sections 0 to 2.
     */
    private static String[] nums = { "零", "一", "二", "三", "四", "五", "六", "七", "八", "九" };
    private static String[] pos_units = { "", "十", "百", "千" };// 千百十个
    private static String[] weight_units = { "", "万", "亿" };// 亿万

    /**
     * Converts 0 to 9999 into Chinese numerals, reading digits from the lowest. Zeros below the
     * lowest non-zero digit give nothing, and a run of zeros between non-zero digits gives one 零.
     * 1010 builds "一十", then "零一十", then "一千零一十"; 0 gives "".
     */
    public static String sectionTrans(int section) {
        StringBuilder section_chinese = new StringBuilder();

        int pos = 0;// 定义千百十个前面的汉字下标
        boolean zero = true;// 用来判断十位百位千位是否有数字，有数字置false；没有数字置true

        while (section > 0) {
            int v = section % 10;

            if (v == 0) {// 当前位为零时，若前面（低位）有数字则补一个零
                if (!zero) {
                    zero = true;
                    section_chinese.insert(0, nums[0]);
                }
            } else {
                zero = false;// 先置个标志，后面好判断十位百位千位是否有数字
                section_chinese.insert(0, pos_units[pos]);
                section_chinese.insert(0, nums[v]);
            }

            pos++;// 位置往前挪
            section = section / 10;
        }

        return section_chinese.toString();
    }

    /**
     * Joins the names with commas for the confirm dialog; null gives null and an empty list "".
     */
    public static String listToString(List<String> list) {

        if (list == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        boolean first = true;
        // 第一个前面不拼接","
        for (String string : list) {
            if (first) {
                first = false;
            } else {
                result.append(",");
            }
            result.append(string);
        }
        return result.toString();
    }

    /**
     * Resumes timing from the values the previous screen put in the bundle: remaining exam and
     * scoring time and the phase. Only phase In outside plan "2" starts the one-second timer; the
     * other cases set a status label. Does nothing without a bundle.
     */
    private void timePlanDefault() {
        if (bundle != null) {
            examElapseTime = bundle.getLong("examElapseTime");
            scoreElapseTime = bundle.getLong("scoreElapseTime");
            // The stored int is an ordinal, so reordering StudentTimeState's constants changes
            // which phase is restored.
            studentTimeState = StudentTimeState.values()[bundle.getInt("studentTimeState")];
            switch (studentTimeState) {
                case Before:
                    if (timePlanValue != null && timePlanValue.equals("2")) {
                        leftTimeInfoTextView.setText("考试进行中");
                        leftTimeTextView.setVisibility(View.GONE);
                    } else {
                        leftTimeInfoTextView.setText("考试时间未到");
                        leftTimeTextView.setVisibility(View.GONE);
                    }
                    break;
                case In:
                    if (timePlanValue != null && timePlanValue.equals("2")) {
                        leftTimeInfoTextView.setText("考试进行中");
                        leftTimeTextView.setVisibility(View.GONE);
                    } else {
                        leftTimeTextView.setVisibility(View.VISIBLE);
                        if (examElapseTime > 0) {
                            leftTimeInfoTextView.setText("倒计时：");
                            leftTimeTextView.setText(getLeftTimeStr(examElapseTime));
                        } else {
                            // 进入算分页面了
                            leftTimeInfoTextView.setText("倒计时：");
                            leftTimeTextView.setText(getLeftTimeStr(scoreElapseTime));
                        }
                        // 是否最后一分钟？
                        if ((examElapseTime > 0 && examElapseTime < 60 * 1000) || scoreElapseTime < 60 * 1000) {
                            // 用醒目颜色提示引起注意
                            leftTimeTextView.setTextColor(Color.RED);
                        }
                        // Starts ticking at once and then every 1000 ms; timedown runs on the
                        // timer's thread.
                        myTimer = new Timer();
                        myTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                timedown();
                            }
                        }, 0, 1000);
                    }
                    break;
                case Out:
                    if (timePlanValue != null && timePlanValue.equals("2")) {
                        leftTimeInfoTextView.setText("考试进行中");
                        leftTimeTextView.setVisibility(View.GONE);
                    } else {
                        leftTimeInfoTextView.setText("考试时间已过");
                        leftTimeTextView.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }

    /**
     * Runs a fixed countdown of examTime minutes, with no scoring phase: "15" gives 900,000 ms.
     * Non-numeric text throws NumberFormatException, which onCreate's outer try catches. Does
     * nothing without a bundle.
     */
    private void timePlanNo(String examTime) {
        if (bundle != null) {
            examElapseTime = Long.parseLong(examTime) * 60 * 1000;
            leftTimeTextView.setVisibility(View.VISIBLE);
            if (examElapseTime > 0) {
                leftTimeInfoTextView.setText("倒计时：");
                leftTimeTextView.setText(getLeftTimeStr(examElapseTime));
            }
            // 是否最后一分钟？
            if (examElapseTime > 0 && examElapseTime < 60 * 1000) {
                // 用醒目颜色提示引起注意
                leftTimeTextView.setTextColor(Color.RED);
            }
            myTimer = new Timer();
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timedownNo();
                }
            }, 0, 1000);
        }
    }

    /**
     * Counts a fixed-length exam down by one second per tick and, at exactly zero, posts message
     * 9, stops the flash and stops itself. A start of 0 becomes -1000 on the first tick, which
     * matches neither branch, so the timer keeps running.
     */
    private void timedownNo() {
        examElapseTime -= 1000;
        Log.i(VolleyLog.TAG, "timedownNo: "+examElapseTime+(examElapseTime==0));
        if (examElapseTime > 0) {
            // 考试时间倒计时中
            if (examElapseTime < 60 * 1000) {
                if (false == leftTimeWarning) {
                    leftTimeWarning = true;
                    splashTimer = new Timer();
                    splashTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            splashExamTime();
                        }
                    }, 0, 200);

                    Message msg = mainHandler.obtainMessage();
                    msg.what = MSG_CHANGE_LEFT_TIME_COLOR;
                    msg.obj = Color.RED;
                    msg.sendToTarget();
                }
            } else {
                // 显示考试剩余时间
                Message msg = mainHandler.obtainMessage();
                msg.what = MSG_SHOW_EXAM_LEFT_TIME;
                msg.sendToTarget();
            }
        } else if (examElapseTime == 0) {
            SharedPreferences userInfo = getSharedPreferences("user_info",
                    MODE_PRIVATE);
            String txt;
            if (userInfo.contains("studentHint")) {
                txt = userInfo.getString("studentHint", null);
                if (TextUtils.isEmpty(txt)) {
                    txt = getResources().getString(
                            R.string.default_student_hint);
                }

            } else {
                txt = getResources().getString(
                        R.string.default_student_hint);
            }
            Message msg2 = mainHandler.obtainMessage();
            msg2.what = 9;
            msg2.obj = txt;
            msg2.sendToTarget();
            leftTimeWarning = false;

            if (null != splashTimer) {
                splashTimer.cancel();
                splashTimer = null;
            }
            if (null != myTimer) {
                // 退出循环
                myTimer.cancel();
                myTimer = null;
            }
        }
    }

    /**
     * Reports a student absent by posting a form to the AddScoreInfoWithMiss path on the "osveip"
     * host; the reply is read but not acted on, and errors are ignored.
     */
    private void updateStudentInfo(final String uId) {
        SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
        if (userInfo.contains("osveip")) {
            String BaseUrl = userInfo.getString("osveip", null);
            GlobalSetting myApp = (GlobalSetting) getApplication();
            LoginInfoType loginItem = myApp.getLoginItem();
            String url = "http://";
            url = url + BaseUrl + "/AppDataInterface/HandScore.aspx/AddScoreInfoWithMiss";

            Ion.with(ScoreForGroupActivity.this)
                    // load the url
                    .load(url)
                    .setBodyParameter("E_ID", loginItem.E_ID)
                    .setBodyParameter("ES_ID", loginItem.ES_ID)
                    .setBodyParameter("Room_ID",loginItem.Room_ID)
                    .setBodyParameter("U_ID", loginItem.U_ID)
                    .setBodyParameter("Student_U_ID", uId)
                    .setBodyParameter("EU_ID", loginItem.EU_ID)
                    // add a completion callback
                    .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            try {
                                if (e == null && result.has("result")) {
                                    String res = result.get("result").getAsString();

                                }
                            } catch (Exception e1) {
                            }
                        }
                    });
        }
    }

    /**
     * 预览换上了所选学生的评分表，返回时还原考试的评分表
     */
    @Override
    protected void onRestart() {
        // Puts the exam's sheet back in the global state after the preview screen, which was given
        // only the selected student's sheet.
        super.onRestart();
        ((GlobalSetting) getApplication()).setMarkSheet(Infos);
    }

    /**
     * 按键时将当前组学生状态恢复为未考
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Runs for every key, not only Back; the group's students in upData are reset to "未考"
        // before the default handling, and after a search only the filtered students are reset.
        GlobalSetting myApp = (GlobalSetting) getApplication();
        for (int i = 0; i < upData.size(); i++) {
            for (HashMap<String, Object> map : myApp.gStudnetArray) {
                if(upData.get(i).get("U_ID").equals(map.get("U_ID"))){
                    map.put("itemZhuangtai", "未考");
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
