package com.selroto.webview;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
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
import android.speech.tts.TextToSpeech;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AbsoluteLayout;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.handscore.model.StudentInfo;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.selroto.db.DBHelper;
import com.selroto.handosce.CenterImageSpan;
import com.selroto.handosce.CommentActivity;
import com.selroto.handosce.R;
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

/**
 * Keeps all screen state in fields spread through the class. Infos is set only when the screen is
 * launched with infosOrMarkData 0, so several checks accept either Infos or InfosMarkData being
 * non-null before they read InfosMarkData, which is the sheet actually shown and scored.
 */
public class ScoreActivityForOsve extends Activity {

    /**
     * Message codes for mainHandler. The countdown methods post codes 1 to 6 from Timer threads;
     * the handler also has cases for the plain numbers 9, 10 and 11.
     */
    private static final int MSG_SHOW_EXAM_LEFT_TIME = 1;

    private static final int MSG_SHOW_SCORE_LEFT_TIME = 2;

    /**
     * Blanks leftTimeTextView. The flash timers alternate this with the time messages every 200
     * ms.
     */
    private static final int MSG_SHOW_EMPTY_TIME = 3;

    /**
     * The new colour travels as an Integer in msg.obj, and the handler unboxes it before applying
     * it.
     */
    private static final int MSG_CHANGE_LEFT_TIME_COLOR = 4;

    /**
     * Hides the hour, minute and second fields and switches the label to the time-passed text.
     */
    private static final int MSG_EXAM_TIME_OUT = 5;

    /**
     * Carries the text to speak in msg.obj. Whether it is spoken depends on timePlanValue and on
     * demo mode (see the handler).
     */
    private static final int MSG_STT = 6;

    /**
     * Layout params for the comment row. addComment rebuilds them each time it runs.
     */
    LinearLayout.LayoutParams Comment;

    /**
     * Whole sheet set read from the "infos" extra in mode 0. In mode 1 it stays null, and the
     * preview button then skips its scan for unscored rows.
     */
    MarkSheetNew Infos;

    /**
     * The one sheet being scored. Scoring controls write Item_Score, rating, detail and yesorno
     * into its child items in place, so totals, validation and submission all read from here.
     */
    MarkSheetNew.MarkData InfosMarkData;

    /**
     * Index into Infos.mark_sheet_list. It stays 0 when there is a single sheet, when the app
     * holds no sheets, or when no MS_ID matches the application's stored one.
     */
    int marksheet_position = 0;

    int groupPosition_local;

    private Chronometer chronometer;

    /**
     * Rebuilt from nothing on every poll in getStudentInfoToRefresh; one map per student, using
     * the same keys as the application's student array.
     */
    private ArrayList<HashMap<String, Object>> filterStudentArray;

    private LoginInfoType loginItem;

    /**
     * The submit button. It is created only in the footer branch used when there is no login item
     * or E_Type is "1".
     */
    Button textView;

    /**
     * True when the name label is hidden; the exam number is then shown bare instead of in
     * parentheses.
     */
    private boolean noName = false;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalSetting myApp = (GlobalSetting) getApplication();
        filterStudentArray = new ArrayList<HashMap<String, Object>>();//OSVE
        // Keeps the display awake while this window is visible, so the screen does not sleep
        // during the countdown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_score_osve);

        Intent intent = getIntent();
        // 0 means the extra "infos" holds a whole sheet set; 1 means it holds a single sheet and
        // "remark" holds an earlier comment. Any other value leaves InfosMarkData null.
        int infosOrMarkData = intent.getIntExtra("infosOrMarkData", 0);
        // The bundle supplies the remaining times and state that timePlanDefault and timePlanNo
        // read; both do nothing when it is null.
        bundle = intent.getBundleExtra("bundle");

        final ImageView prompt = (ImageView) findViewById(R.id.prompt);
        toolbar = (LinearLayout) findViewById(R.id.toolbar);
        toolbarsize = (LinearLayout) findViewById(R.id.toolbarsize);
        nameL = (LinearLayout) findViewById(R.id.nameL);
        labelExamNo = (TextView) findViewById(R.id.kaohao);
        StudentName = (TextView) findViewById(R.id.StudentName);
        hh = (TextView) findViewById(R.id.hh);
        mm = (TextView) findViewById(R.id.mm);
        ss = (TextView) findViewById(R.id.ss);
        // The "user_info" preferences drive the display toggles, the time plan, the slider step,
        // the scoring mode and the server address used throughout the class.
        SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);

        // The exam number is shown when "numCheck" is absent or exactly "true"; any other stored
        // value hides it.
        if (userInfo.contains("numCheck")) {
            String tempValue = userInfo.getString("numCheck", null);
            if (tempValue.equals("true")) {
                labelExamNo.setVisibility(View.VISIBLE);
            } else {
                labelExamNo.setVisibility(View.GONE);
            }
        } else {
            labelExamNo.setVisibility(View.VISIBLE);
        }
        // Same rule for the name. noName is recorded so that the exam-number text drops its
        // parentheses when the name is hidden.
        if (userInfo.contains("nameCheck")) {
            String tempValue = userInfo.getString("nameCheck", null);
            if (tempValue.equals("true")) {
                StudentName.setVisibility(View.VISIBLE);
                noName = false;
            } else {
                noName = true;
                StudentName.setVisibility(View.GONE);
            }
        } else {
            noName = false;
            StudentName.setVisibility(View.VISIBLE);
        }
        titleL = (LinearLayout) findViewById(R.id.titleL);
        // Giving the title bar a listener makes it clickable, so taps on it are consumed there and
        // do not reach the list underneath.
        titleL.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Starts the repeating bounce of the scroll-hint arrow; stopFlick later fades it out.
        up(prompt);
        // Plan "2" reads a per-exam timing record; any other value, including the default "1",
        // uses the bundle's times.
        timePlanValue = userInfo.getString("timePlan", "1");
        main = (RelativeLayout) findViewById(R.id.Score_main);
        SupportDisplay.resetAllChildViewParam(main, true);

        // E_Type "2" gets a draggable submit button. setTouchListener must run after addFloatBtn
        // because it reads mFloatRootView and mFloatBtnWrapper, which addFloatBtn creates.
        if ((myApp.getLoginItem() != null) && (myApp.getLoginItem().E_Type != null) && (myApp.getLoginItem().E_Type.equals("2"))) {
            addFloatBtn();
            setTouchListener();
        }

        /** 得到传递的数据 **/
        if (infosOrMarkData == 0) {
            Infos = (MarkSheetNew) getIntent().getSerializableExtra("infos");
            // The count comes from the application's sheet set, but the search walks Infos. When
            // nothing matches, marksheet_position keeps its initial 0.
            int marksheet_count = myApp.getMarkSheet().mark_sheet_list.size();
            Log.i("marksheet_count", "" + myApp.getMarkSheet().mark_sheet_list.size());
            if (marksheet_count > 0) {
                if (marksheet_count == 1) {
                    marksheet_position = 0;
                } else {
                    for (int i = 0; i < Infos.mark_sheet_list.size(); i++) {
                        String MS_ID = Infos.mark_sheet_list.get(i).MS_ID;
                        Log.i(VolleyLog.TAG, "myApp.getMarkSheet_positon()--" + myApp.getMarkSheet_positon() + "--MS_ID--" + MS_ID);
                        // Matches on MS_ID against the id the application stored; the first match
                        // wins and the loop stops.
                        if (MS_ID.equals(myApp.getMarkSheet_positon())) {
                            marksheet_position = i;
                            Log.i("marksheet_position", String.valueOf(marksheet_position));
                            Log.i(VolleyLog.TAG, "myApp.getMarkSheet_positon()--" + myApp.getMarkSheet_positon() + "--MS_ID--" + MS_ID + "--marksheet_position--" + marksheet_position);
                            break;
                        }
                    }
                }
            }
            // From here on every path reads only InfosMarkData, so mode 0 and mode 1 share the
            // same rendering and scoring code.
            InfosMarkData = Infos.mark_sheet_list.get(marksheet_position);
        } else if (infosOrMarkData == 1) {
            InfosMarkData = (MarkSheetNew.MarkData) getIntent().getSerializableExtra("infos");
            // Shown later in the comment row so an earlier comment can be reviewed and edited.
            remark = getIntent().getStringExtra("remark");
        }


        try {
            // Reset before anything reads them; getMarkSheetInfo sets bScore properly at the end
            // of onCreate, and getSum recomputes bZero on every call.
            bScore = false;
            bZero = false;
            leftTimeWarning = false;
            tvTotal = (TextView) findViewById(R.id.TotalScore);
            tvActual = (TextView) findViewById(R.id.ActualScore);
            leftTimeInfoTextView = (TextView) findViewById(R.id.TextViewLeftTimeInfo);
            leftTimeTextView = (TextView) findViewById(R.id.TextViewLeftTime);
            // The engine starts up asynchronously; on failure, or when Chinese voice data is
            // missing or unsupported, a toast asks the user to set up text-to-speech in the system
            // settings.
            tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        int result = tts.setLanguage(Locale.CHINA);
                        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            Toast.makeText(ScoreActivityForOsve.this, "请到设置页面配置（文字转语音TTS）", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(ScoreActivityForOsve.this, "请到设置页面配置（文字转语音TTS）", Toast.LENGTH_LONG).show();
                    }
                }
            });
            /**
             * choose which mode to use.
             */
            if ((timePlanValue != null) && (timePlanValue.equals("2"))) {

                // The per-exam record is keyed by E_ID. For example "E1, 1, 30" loses its spaces,
                // splits into ["E1","1","30"], and calls timePlanNo("30") for a 30-minute
                // countdown.
                String timePlanValueP3 = userInfo.getString(myApp.getLoginItem().E_ID, "0");
                // The record must exist and must also contain the E_ID text itself; otherwise the
                // exam runs with no countdown.
                if (userInfo.contains(myApp.getLoginItem().E_ID) && timePlanValueP3.contains(myApp.getLoginItem().E_ID)) {

                    String str2 = timePlanValueP3.replace(" ", "");
                    List<String> list = Arrays.asList(str2.split(","));
                    // The second field chooses the mode: "1" starts a fixed countdown in minutes,
                    // "0" shows only the in-progress label. Any other value leaves the time labels
                    // unchanged.
                    if (list.get(1).equals("1")) {
                        timePlanNo(list.get(2));
                    } else if (list.get(1).equals("0")) {
                        timePlanDefault();
                        leftTimeInfoTextView.setText("考试进行中");
                        leftTimeTextView.setVisibility(View.GONE);
                    }
                } else {
                    // With no usable record the exam is treated as untimed.
                    timePlanDefault();
                    leftTimeInfoTextView.setText("考试进行中");
                    leftTimeTextView.setVisibility(View.GONE);

                }

            } else if (!timePlanValue.equals("2")) {
                timePlanDefault();
            }

            PingFenBiaoName = (TextView) findViewById(R.id.PingFenBiaoName);
            // A null student array means demo mode: the slider step is 0.1 and mode "0" gives
            // unscored rows full marks. Otherwise the preferences apply, defaulting to 0.5 and
            // "0".
            if (myApp.gStudnetArray == null) {
                progressStep = "0.1";
                modelValueStr = "0";
            } else {
                if (userInfo.contains("progressStep")) {
                    progressStep = userInfo.getString("progressStep", null);
                } else {
                    progressStep = "0.5";
                }
                if (userInfo.contains("modelValue"))
                    modelValueStr = userInfo.getString("modelValue", null);
                else
                    modelValueStr = "0";
            }

            final LoginInfoType info = myApp.gLoginItem;
            try {
                TextView tvStationName = (TextView) findViewById(R.id.KaoZhan);
                if (info != null) {
                    // The station name arrives URL-encoded, so it is decoded as UTF-8 before
                    // display.
                    tvStationName.setText(URLDecoder.decode(info.ES_Name, "UTF-8"));
                }
                if (myApp.gStudnetArray != null) {
                    // Finds the current examinee by comparing each map's U_ID with gStudentId; the
                    // exam number and name are decoded the same way as the station name.
                    for (HashMap<String, Object> map : myApp.gStudnetArray) {
                        Log.i("myapp", String.valueOf(myApp.gStudnetArray));
                        Log.i("studentid", myApp.gStudentId);
                        String sUid = (String) map.get("U_ID");
                        if (sUid.equals(myApp.gStudentId)) {
                            if (noName) {
                                labelExamNo.setText(URLDecoder.decode((String) map.get("itemXuehao"), "UTF-8"));
                            } else {
                                labelExamNo.setText("(" + URLDecoder.decode((String) map.get("itemXuehao"), "UTF-8") + ")");
                            }
                            StudentName.setText(URLDecoder.decode((String) map.get("itemName"), "UTF-8"));
                            break;
                        }
                    }
                } else {
                    // Demo mode has no real examinee, so fixed placeholder labels are shown
                    // instead.
                    StudentName.setText("OSVE考生");
                    labelExamNo.setText("OSVE考生");

                    tvStationName.setText("OSVE考站");
                }
            } catch (Exception e1) {
            }


            expandableListView = (ExpandableListView) findViewById(R.id.LVList);
            // Posted so that it runs after layout, when the toolbar's height is known. A blank
            // header of that height keeps the first rows from starting under the toolbar, and
            // tapping the header closes the screen.
            toolbar.post(new Runnable() {
                @Override
                public void run() {
                    int height = toolbar.getHeight();
                    View header = new View(ScoreActivityForOsve.this);
                    header.setLayoutParams(new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT, height));
                    header.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                    expandableListView.addHeaderView(header);
                    expandableListView.setHeaderDividersEnabled(false);
                }
            });
            // Returning true consumes every touch on the toolbar, so nothing falls through to the
            // list behind it.
            toolbar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            //点击半透明部分自适应
            expandableListView.setOnTouchListener(new View.OnTouchListener() {


                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Records where a drag starts and compares each move against it; returning
                    // false lets the list keep its normal scrolling.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mFirstY = event.getY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            mCurrentY = event.getY();
                            // A downward drag farther than minInstance sets status 0; anything
                            // else, including an upward drag, sets status 1.
                            if (mCurrentY - mFirstY > minInstance) {
                                status = 0;

                            } else {
                                status = 1;
                            }

                            // status 1 only clears the flags when the list has scrolled away from
                            // the top while the toolbar is marked shown; status 0 at the top calls
                            // toolbarAnim(0) and marks it shown.
                            if (status == 1) {
                                if (hanerView1 && mShow) {
                                    Log.i("bbb", "onTouch1");
                                    mShow = false;
                                    hanerView1 = false;
                                }
                            } else if (hanerView && !mShow) {
                                Log.i(VolleyLog.TAG, "hanerView1" + hanerView);
                                toolbarAnim(0);
                                mShow = true;
                                hanerView = false;
                            }
                            break;

                    }
                    return false;
                }
            });
            expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                @Override
                public boolean onChildClick(ExpandableListView parent, View v,
                                            int groupPosition, int childPosition, long id) {
                    return false;
                }
            });
            expandableListView.setGroupIndicator(null);
            expandableListView.setVerticalScrollBarEnabled(false);
            expandableListView.setFastScrollEnabled(false);
            // Consuming group clicks stops groups from collapsing; getMarkSheetInfo expands every
            // group, so all rows stay visible.
            expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v,
                                            int groupPosition, long id) {
                    return true;
                }
            });
            // The adapter is attached only after the footers are added further down, because older
            // platform versions accept footer views only before setAdapter.
            adapter = new MyExpandableListViewAdapter(this);
            TVBack = (TextView) findViewById(R.id.TVBack);
            TVBack.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    GlobalSetting myApp = (GlobalSetting) getApplication();
                    final EditText edit = new EditText(ScoreActivityForOsve.this);
                    // In contest mode leaving needs the code "0000" typed into the dialog.
                    if (myApp.contest == true) {

                        final AlertDialog mDialog = new AlertDialog.Builder(ScoreActivityForOsve.this, AlertDialog.THEME_HOLO_LIGHT)
                                .setPositiveButton("确定", null)
                                .setNegativeButton("取消", null)
                                .setMessage("请输入“0000”返回")
                                .setTitle("确认返回主界面")
                                .setView(edit)
                                .create();
                        // The buttons exist only once the dialog is shown, so their listeners are
                        // replaced here. Replacing the positive button's listener keeps the dialog
                        // open after a wrong entry instead of letting it close automatically.
                        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                Button positionButton = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                Button negativeButton = mDialog.getButton((AlertDialog.BUTTON_NEGATIVE));
                                positionButton.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Input is trimmed, so spaces around the code are
                                        // accepted.
                                        if (edit.getText().toString().trim().equals("0000")) {
                                            mDialog.dismiss();
                                            finish();
                                        } else {
                                            mDialog.setMessage("您输入的数字不正确");
                                            Toast.makeText(ScoreActivityForOsve.this, "您输入的数字不正确", Toast.LENGTH_SHORT)
                                                    .show();
                                        }
                                    }
                                });
                                negativeButton.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mDialog.dismiss();
                                    }
                                });
                            }
                        });
                        mDialog.show();
                    } else if (myApp.gStudnetArray == null) {
                        finish();
                        return;
                    } else {


                        // Otherwise the user confirms leaving, since the current scores are
                        // discarded.
                        Builder builder = new Builder(ScoreActivityForOsve.this, AlertDialog.THEME_HOLO_LIGHT);
                        builder.setMessage("请确认是否返回主界面，如果确定则当前评分记录会丢失。");
                        builder.setTitle("确认返回主界面");
                        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    }
                }
            });
            // E_Type "2" offers no back action; the floating button is its only way to submit.
            if ((myApp.getLoginItem() != null) && (myApp.getLoginItem().E_Type != null) && (myApp.getLoginItem().E_Type.equals("2"))) {
                TVBack.setVisibility(View.GONE);
            }
            TVshezhi = (TextView) findViewById(R.id.TVshezhi);
            TVshezhi.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ScoreActivityForOsve.this, SettingActivityForOsve.class);
                    startActivity(intent);
                }
            });

            // The preview button checks for unscored rows, then opens the read-only view of the
            // sheet.
            TVyulan = (TextView) findViewById(R.id.TVyulan);
            TVyulan.setOnClickListener(new OnClickListener() {
                @SuppressWarnings("rawtypes")
                @Override
                public void onClick(View v) {

                    // bValue turns true at the first unscored row, and nSection and nIndex then
                    // stop moving, so they point at that row. For example, with groups of 2 and 3
                    // children and the first unscored row at group 1, child 1, the loop ends with
                    // nSection 1 and nIndex 1.
                    boolean bValue = false;
                    int nIndex = -1;
                    int nScoreCount = 0;
                    int nSection = -1;

                    Log.d("OK ", String.valueOf(info));

                    // Only mode 0 has Infos, so in mode 1 the scan is skipped and bValue stays
                    // false.
                    if (Infos != null) {
                        GlobalSetting myApp = (GlobalSetting) getApplication();
                        if (myApp.getMarkSheet().mark_sheet_list.size() > 0) {
                            for (int i = 0; i < Infos.mark_sheet_list.get(marksheet_position).item_list.size(); i++) {
                                if (bValue == false) {
                                    nIndex = -1;
                                    nSection++;
                                }
                                for (int j = 0; j < Infos.mark_sheet_list.get(marksheet_position).item_list.get(i).children_item_list.size(); j++) {
                                    MarkSheetNew.children_item ci = Infos.mark_sheet_list.get(marksheet_position).item_list.get(i).children_item_list.get(j);
                                    if (!bValue) {
                                        nIndex++;
                                    }
                                    // Mode "1" counts a row still at "-1" as unscored; any other
                                    // mode fills it with full marks (MSI_Score) and does not count
                                    // it.
                                    if (ci.Item_Score.equals("-1")) {
                                        if (modelValueStr.equals("1")) {
                                            bValue = true;
                                            nScoreCount++;
                                        } else {
                                            ci.Item_Score = ci.MSI_Score;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // When bScore is false, a sheet with a type-2 row set to its first option
                    // (bZero, from the latest getSum call) may go ahead even with unscored rows;
                    // otherwise any unscored row blocks.
                    if (bScore == false) {
                        if ((bZero == false) && (bValue == true)) {
                            //跳转到未打分项目
                            expandableListView.setSelectedChild(nSection, nIndex, true);
                            String strMsg = String.format("还有%d项未打分，请完成打分再提交", nScoreCount);
                            new AlertDialog.Builder(ScoreActivityForOsve.this, AlertDialog.THEME_HOLO_LIGHT)
                                    .setTitle("提示").setMessage(strMsg)
                                    .setPositiveButton("确定",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialoginterface, int i) {
                                                }
                                            }).show();
                            return;
                        }
                    } else {
                        // When bScore is true, any unscored row blocks and selects that row.
                        if (bValue == true) {
                            //跳转到未打分项目
                            expandableListView.setSelectedChild(nSection, nIndex, true);
                            String strMsg = String.format("还有%d项未打分，请完成打分再提交", nScoreCount);
                            new AlertDialog.Builder(ScoreActivityForOsve.this, AlertDialog.THEME_HOLO_LIGHT)
                                    .setTitle("提示").setMessage(strMsg)
                                    .setPositiveButton("确定",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialoginterface, int i) {
                                                }
                                            }).show();
                            return;
                        }
                    }
                    // The sheet is stored on the application object before the next screen opens;
                    // mode 1 has none (Infos is null), so the app's sheet stays. The displayed
                    // total goes along as "ActualScore".
                    GlobalSetting myApp = (GlobalSetting) getApplication();
                    if (Infos != null) {
                        myApp.setMarkSheet(Infos);
                    }

                    Intent intent = new Intent(ScoreActivityForOsve.this, com.selroto.handosce.ScoreViewShowActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putFloat("ActualScore", getSum(1).floatValue());
                    intent.putExtra("bundle", bundle);
                    startActivity(intent);

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The login type decides the footer. A non-"1" E_Type gets only the comment row (the inner
        // test reduces to E_Type "2" here); a missing login item or E_Type "1" gets the comment
        // row plus the submit button.
        if (myApp.getLoginItem() != null && (myApp.getLoginItem().E_Type == null || !myApp.getLoginItem().E_Type.equals("1"))) {
            if ((myApp.getLoginItem() == null) || (myApp.getLoginItem().E_Type != null) && (myApp.getLoginItem().E_Type.equals("2"))) {
                LinearLayout linearLayout = new LinearLayout(this);
                linearLayout.setBackgroundColor(Color.TRANSPARENT);
                linearLayout.setOrientation(LinearLayout.VERTICAL);

                LinearLayout.LayoutParams layoutParams_tv = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams_tv.gravity = Gravity.CENTER;
                layoutParams_tv.setMargins(500, 20, 500, 20);

                // Tapping the comment row opens the comment editor; an existing comment is passed
                // along so it can be edited.
                LinearLayout CommentView = addComment();
                linearLayout.addView(CommentView);
                CommentView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ScoreActivityForOsve.this, CommentActivity.class);
                        if (!comment.equals("")) {
                            intent.putExtra("text", comment);
                        }
                        // Request code 1 is the one onActivityResult checks.
                        startActivityForResult(intent, 1);
                    }
                });
                expandableListView.addFooterView(linearLayout);


            }
        } else {
            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setBackgroundColor(Color.TRANSPARENT);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            textView = new Button(this);
            textView.setTextSize(14);


            // The label reads "save score" when IsAppStore is "1" and "sign and submit score"
            // otherwise.
            if ((myApp.getLoginItem() != null) && (myApp.getLoginItem().IsAppStore != null) && (myApp.getLoginItem().IsAppStore.equals("1"))) {
                textView.setText("保存成绩");
            } else {
                textView.setText("签名提交成绩");
            }
            // getTextSize returns pixels for the 14sp just set; that size is then multiplied by
            // the layout and density scales, and by 0.75 on tablets or 0.95 on phones.
            float textSize = textView.getTextSize();
            if (Tools.isTabletDevice(this)) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (SupportDisplay.mLayoutScale * textSize * SupportDisplay.mDensityScale * 0.75));
            } else {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (SupportDisplay.mLayoutScale * textSize * SupportDisplay.mDensityScale * 0.95));
            }
            textView.setTextColor(getResources().getColor(R.color.white));
            textView.setGravity(Gravity.CENTER);
            textView.setPadding(50, 10, 50, 10);
            textView.setBackgroundResource(R.color.textBlue);
            // Same scan as the preview button, but it walks InfosMarkData, so it also works in
            // mode 1.
            textView.setOnClickListener(new OnClickListener() {
                @SuppressWarnings("rawtypes")
                @Override
                public void onClick(View v) {
                    boolean bValue = false;
                    int nIndex = -1;
                    int nScoreCount = 0;
                    int nSection = -1;
                    if ((Infos != null) || (InfosMarkData != null)) {
                        GlobalSetting myApp = (GlobalSetting) getApplication();
                        if (myApp.getMarkSheet().mark_sheet_list.size() > 0) {
                            for (int i = 0; i < InfosMarkData.item_list.size(); i++) {
                                if (bValue == false) {
                                    nIndex = -1;
                                    nSection++;
                                }
                                for (int j = 0; j < InfosMarkData.item_list.get(i).children_item_list.size(); j++) {
                                    MarkSheetNew.children_item ci = InfosMarkData.item_list.get(i).children_item_list.get(j);
                                    if (bValue == false) {
                                        nIndex++;
                                    }
                                    if (ci.Item_Score.equals("-1")) {
                                        if (modelValueStr.equals("1")) {
                                            bValue = true;
                                            nScoreCount++;
                                        } else {
                                            ci.Item_Score = ci.MSI_Score;
                                        }
                                    }
                                }
                            }

                        }
                    }
                    if (bScore == false) {
                        if ((bZero == false) && (bValue == true)) {
                            //跳转到未打分项目
                            expandableListView.setSelectedChild(nSection, nIndex, true);
                            String strMsg = String.format("还有%d项未打分，请完成打分再提交", nScoreCount);
                            Builder builder = new Builder(ScoreActivityForOsve.this, AlertDialog.THEME_HOLO_LIGHT);

                            builder.setTitle("提示").setMessage(strMsg)
                                    .setPositiveButton("确定",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialoginterface, int i) {
                                                }
                                            }).show();

                            return;
                        }
                    } else {
                        // When bScore is true, unscored rows block only if the
                        // "verification_score" preference parses to 1; with the default "0"
                        // submission goes ahead.
                        if (Integer.parseInt(userInfo.getString("verification_score", "0")) == 1 && nScoreCount != 0) {
                            //跳转到未打分项目
                            expandableListView.setSelectedChild(nSection, nIndex, true);
                            String strMsg = String.format("还有%d项未打分，请完成打分再提交", nScoreCount);
                            Builder builder = new Builder(ScoreActivityForOsve.this, AlertDialog.THEME_HOLO_LIGHT);

                            builder.setTitle("提示").setMessage(strMsg)
                                    .setPositiveButton("确定",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialoginterface, int i) {
                                                }
                                            }).show();
                            return;
                        }
                    }

                    // Local save without a signature: IsAppStore "1", E_Type "1", IsGroup "0" and
                    // IsVirtual "0" must all hold. This path marks the examinee as saved with the
                    // formatted total, then stores the sheet through addScoreInfoGeneral.
                    if ((myApp.getLoginItem() != null) && (myApp.getLoginItem().IsAppStore != null)
                            && (myApp.getLoginItem().IsAppStore.equals("1")) && (myApp.getLoginItem().E_Type.equals("1")) && (myApp.getLoginItem().IsGroup.equals("0")) && myApp.getIsVirtual().equals("0")) {
                        GlobalSetting myApp = (GlobalSetting) getApplication();
                        for (HashMap<String, Object> map : myApp.gStudnetArray) {
                            String sUid = (String) map.get("U_ID");
                            String name = (String) map.get("itemName");
                            Log.i("zzz111", "myApp.gStudentId:" + myApp.gStudentId + "-----" + "sUid" + sUid);
                            if (sUid.equals(myApp.gStudentId)) {
                                map.put("itemZhuangtai", "已保存");
                                String sum = df.format(getSum(1));
                                map.put("itemFenshu", sum);
                                Log.i("zzz123", "sUid " + sUid + "--" + "itemZhuangtai" + map.get("itemZhuangtai") + "--" + "name" + name);
                                break;
                            }
                        }
                        // Before saving, mode "1" turns rows still at "-1" into "0.00", and rating
                        // rows at "0.00" get rating "1".
                        for (int i = 0; i < InfosMarkData.item_list.size(); i++) {
                            for (int j = 0; j < InfosMarkData.item_list.get(i).children_item_list.size(); j++) {

                                MarkSheetNew.children_item ci = InfosMarkData.item_list.get(i).children_item_list.get(j);
                                if (ci.Item_Score.equals("-1")) {
                                    if (modelValueStr.equals("1")) {
                                        ci.Item_Score = "0.00";
                                    }
                                }
                                if (ci.Score_Type.equals("1")) {
                                    if ((ci.Item_Score.equals("0.00")) && (modelValueStr.equals("1"))) {
                                        ci.rating = "1";
                                    }

                                }
                            }
                        }
                        // The return skips the signature pad on this path.
                        addScoreInfoGeneral();
                        return;
                    }

                    // The pad is handed mainHandler. Its result bitmap is scaled to 568×300 and
                    // written to a PNG whose path lands in signPath; the file is then decoded
                    // again at 1/15 scale.
                    WritePadDialogForOsve writeTabletDialog = new WritePadDialogForOsve(ScoreActivityForOsve.this,
                            new DialogListener() {
                                @Override
                                public void refreshActivity(Object object) {
                                    mSignBitmap = resizeBitmap((Bitmap) object);
                                    signPath = createFile();
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inSampleSize = 15;
                                    options.inTempStorage = new byte[5 * 1024];
                                    BitmapFactory.decodeFile(signPath, options);
                                }
                            }, mainHandler);
                    writeTabletDialog.show();
                }
            });

            // Centres the button and sets fixed 500-pixel side margins and 20-pixel top and bottom
            // margins.
            LinearLayout.LayoutParams layoutParams_tv = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams_tv.gravity = Gravity.CENTER;
            layoutParams_tv.setMargins(500, 20, 500, 20);

            LinearLayout CommentView = addComment();
            linearLayout.addView(CommentView);
            CommentView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ScoreActivityForOsve.this, CommentActivity.class);
                    if (!comment.equals("")) {
                        intent.putExtra("text", comment);
                    }
                    startActivityForResult(intent, 1);
                }
            });
            // The button sits under the comment row inside the same footer.
            linearLayout.addView(textView, layoutParams_tv);
            expandableListView.addFooterView(linearLayout);


            // An empty remark keeps the add-comment prompt. A non-empty one becomes the current
            // comment and is shown with an edit icon.
            if (remark != null) {
                if (remark.equals("")) {
                    tv1.setVisibility(View.VISIBLE);
                    tv2.setVisibility(View.VISIBLE);
                    tv3.setVisibility(View.GONE);
                } else {
                    comment = remark;
                    tv1.setVisibility(View.GONE);
                    tv2.setVisibility(View.GONE);
                    tv3.setVisibility(View.VISIBLE);
                    // The four characters of "icon" after two spaces are replaced by the image:
                    // for the remark "Good" the text is "Good  icon" and the span covers positions
                    // 6 to 10.
                    final Spannable content = new SpannableStringBuilder(remark + "  icon");
                    CenterImageSpan span = new CenterImageSpan(this, R.drawable.edit, ImageSpan.ALIGN_BASELINE);
                    content.setSpan(span, remark.length() + 2, remark.length() + 6, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    tv3.setText(content);
                    tv3.setTextColor(getResources().getColor(R.color.black));
                }
            }
        }

        // The "browse" extra set to "0" hides the submit button, so the sheet can be viewed but
        // not submitted.
        if (intent.getStringExtra("browse") != null) {
            if (intent.getStringExtra("browse").equals("0")) {
                textView.setVisibility(View.GONE);
            }
        }
        expandableListView.setAdapter(adapter);
        expandableListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int lastVisibleItemPosition;// 标记上次滑动位置
            boolean isFirst = false;
            private int lastVisibleItemPosition1 = 0;// 标记上次滑动位置
            private boolean scrollFlag = false;// 标记是否滑动

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 滑动状态改变时调用
                switch (scrollState) {
                    // 当不滚动时
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        scrollFlag = false;
                        // 判断滚动到底部
                        if (expandableListView.getLastVisiblePosition() == (expandableListView
                                .getCount()) - 1) {
                        }
                        // 判断滚动到顶部
                        if (expandableListView.getFirstVisiblePosition() == 0) {
                        }

                        break;
                    // 手指拖动时
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        scrollFlag = true;
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        scrollFlag = true;
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                Log.i("onScroll", "firstVisibleItem" + firstVisibleItem + "lastVisibleItemPosition" + lastVisibleItemPosition + "visibleItemCount" + visibleItemCount + "totalItemCount" + totalItemCount);
                // The hint arrow shows only while the list does not fit on one screen.
                if (visibleItemCount < totalItemCount) {
                    Log.i("ss", "没有一次显示完");
                    prompt.setVisibility(View.VISIBLE);

                } else {
                    Log.i("ss", "一次显示完了");
                    prompt.setVisibility(View.GONE);
                }
                // Only while firstList holds: once the list has scrolled down, stopFlick fades the
                // arrow two seconds later and clears firstList, so this happens once.
                if (firstList && isFirst == false) {
                    if ((firstVisibleItem) > lastVisibleItemPosition) {
                        final ImageView view1 = prompt;
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                stopFlick(view1);
                            }
                        }, 2000);
                    }
                    lastVisibleItemPosition = firstVisibleItem;
                    isFirst = false;
                }
                // Being at the top (first visible item 0) shows the toolbar again; scrolling away
                // hides it. mShow tracks which state toolbarAnim was last asked for, so each
                // change is requested once.
                if (firstVisibleItem == 0) {
                    hanerView = true;
                } else {
                    hanerView = false;
                }

                if (firstVisibleItem != 0) {
                    hanerView1 = true;
                    if (mShow) {
                        Log.i("bbb", "onTouch2");
                        toolbarAnim(1);
                        mShow = false;
                        hanerView1 = false;
                    }
                }
                if (hanerView) {
                    if (mShow == false) {
                        Log.i(VolleyLog.TAG, "hanerView1" + hanerView);
                        toolbarAnim(0);
                        mShow = true;
                        hanerView = false;
                    }
                }

            }
        });
        // Runs last because it needs the adapter, the list, the total label and the mode strings
        // set up above.
        getMarkSheetInfo();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the virtual-mode poll while the screen is in the background; onResume makes a new
        // timer.
        if (timer_currentVirtualState != null) {
            timer_currentVirtualState.cancel();
            timer_currentVirtualState = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        GlobalSetting myApp = (GlobalSetting) getApplication();
        // Only virtual exams poll, starting at once and repeating every 5 seconds.
        if (myApp.getIsVirtual() != null && myApp.getIsVirtual().equals("1")) {
            timer_currentVirtualState = new Timer();
            timer_currentVirtualState.schedule(new RemindTask2(), 0, 5000);
        }
    }


    /**
     * Runs on the Timer's own thread and just starts the network refresh.
     */
    private class RemindTask2 extends TimerTask {
        @Override
        public void run() {
            Log.i("RemindTask3", "RemindTask3");
            getStudentInfoToRefresh();
        }
    }

    /**
     * Asks the server for this room's student list and checks that the current examinee is still
     * on it.
     */
    private void getStudentInfoToRefresh() {
        GlobalSetting myApp = (GlobalSetting) getApplication();
        loginItem = ((GlobalSetting) getApplication()).gLoginItem;
        SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
        if (userInfo.contains("osveip")) {
            String BaseUrl = userInfo.getString("osveip", null);
            String url = "http://";
            url = url + BaseUrl + "/AppDataInterface/HandScore.aspx/SearchStudentInfo";
            // Posts the exam, station, room and rater ids from the login item, with search type
            // "1", an empty keyword, page 1 and page size 1000, so the whole list comes back in
            // one page.
            Ion.with(this).load(url).setBodyParameter("E_ID", loginItem.E_ID)
                    .setBodyParameter("ES_ID", loginItem.ES_ID).setBodyParameter("Room_ID", loginItem.Room_ID)
                    .setBodyParameter("U_ID", loginItem.U_ID).setBodyParameter("search_type", "1").setBodyParameter("search_keyword", "")
                    .setBodyParameter("page_index", "1").setBodyParameter("page_size", "1000").asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    // Network errors are skipped silently; the next poll tries again.
                    if (e == null) {
                        DecimalFormat df1 = new DecimalFormat("0.0");
                        try {
                            filterStudentArray.clear();
                            Type type = new TypeToken<StudentInfo>() {
                            }.getType();
                            Gson gson = new Gson();
                            StudentInfo StudentInfos = gson.fromJson(result, type);
                            GlobalSetting myApp = (GlobalSetting) getApplication();
                            // The parsed list replaces the application's copy before the local
                            // array is rebuilt.
                            myApp.gStudents = StudentInfos;

                            // Student names and numbers arrive URL-encoded and are decoded as
                            // UTF-8; scores, times and ids are stored as received.
                            for (StudentInfo.Student obj : StudentInfos.student_list) {
                                HashMap<String, Object> map = new HashMap<String, Object>();
                                map.put("itemImage", R.drawable.username);
                                map.put("itemName", URLDecoder.decode(obj.U_TrueName, "UTF-8"));
                                map.put("itemTime", obj.Exam_StartTime);
                                map.put("itemKaohao", URLDecoder.decode(obj.EStu_ExamNumber, "UTF-8"));
                                map.put("itemXuehao", URLDecoder.decode(obj.U_Name, "UTF-8"));
                                map.put("itemBanJi", URLDecoder.decode(obj.O_Name, "UTF-8"));
                                map.put("itemFenshu", obj.student_score);
                                map.put("U_ID", obj.U_ID);
                                map.put("itemEndTime", obj.Exam_EndTime);
                                map.put("IsVirtual", obj.IsVirtual);
                                map.put("MS_ID", obj.MS_ID);
                                map.put("SE_Status", obj.SE_Status);
                                filterStudentArray.add(map);
                            }

                            // The missing-student dialog is raised only at the last index, after
                            // no earlier entry has matched. An empty list skips the loop, so no
                            // dialog appears.
                            for (int i = 0; i < filterStudentArray.size(); i++) {
                                HashMap<String, Object> map = filterStudentArray.get(i);
                                if (myApp.gStudentId.equals(map.get("U_ID"))) {
                                    break;
                                } else if (!myApp.gStudentId.equals(map.get("U_ID")) && i == filterStudentArray.size() - 1) {
                                    // Polling stops first so the dialog is not raised again; the
                                    // dialog cannot be cancelled, and confirming it closes the
                                    // screen.
                                    if (timer_currentVirtualState != null) {
                                        timer_currentVirtualState.cancel();
                                        timer_currentVirtualState = null;
                                    }
                                    new AlertDialog.Builder(ScoreActivityForOsve.this, AlertDialog.THEME_HOLO_LIGHT)
                                            .setTitle("提示").setMessage("当前学生已被解绑！").setCancelable(false)
                                            .setPositiveButton("确定",
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialoginterface, int i) {
                                                            finish();
                                                        }
                                                    }).show();
                                }
                            }
                        } catch (Exception eJson) {
                            eJson.printStackTrace();
                        }
                    }

                }

            });

        }

    }

    //时间计划
    private void timePlanDefault() {
        /**
         * 得到传递的数据
         */
        if (bundle != null) {
            // The bundle's values are milliseconds left in the exam phase and in the scoring
            // phase, plus the index of a StudentTimeState constant.
            examElapseTime = bundle.getLong("examElapseTime");
            scoreElapseTime = bundle.getLong("scoreElapseTime");
            // Looks the state up by its position in StudentTimeState.values(); an index out of
            // range throws and leaves the time labels unset.
            studentTimeState = StudentTimeState.values()[bundle
                    .getInt("studentTimeState")];
            // Under plan "2" every state shows only the in-progress label. Otherwise Before and
            // Out show static text and In starts the live countdown.
            switch (studentTimeState) {
                case Before:
                    if ((timePlanValue != null) && (timePlanValue.equals("2"))) {

                        leftTimeInfoTextView.setText("考试进行中");
                        leftTimeTextView.setVisibility(View.GONE);
                    } else {
                        leftTimeInfoTextView.setText("考试时间未到");
                        leftTimeTextView.setVisibility(View.GONE);
                    }
                    break;
                case In:
                    if ((timePlanValue != null) && (timePlanValue.equals("2"))) {

                        leftTimeInfoTextView.setText("考试进行中");
                        leftTimeTextView.setVisibility(View.GONE);
                    } else {
                        leftTimeTextView.setVisibility(View.VISIBLE);
                        // A positive exam time shows the exam countdown; otherwise the scoring
                        // countdown is shown from the start.
                        if (examElapseTime > 0) {
                            leftTimeInfoTextView.setText("考试剩余时间：");
                            leftTimeTextView.setText(getLeftTimeStr(examElapseTime));
                        } else {
                            leftTimeInfoTextView.setText("评分剩余时间：");
                            leftTimeTextView.setText(getLeftTimeStr(scoreElapseTime));
                        }
                        // Red is used when the exam phase has under a minute left, or when the
                        // scoring allowance itself is under a minute.
                        if (((examElapseTime > 0) && (examElapseTime < (60 * 1000)))
                                || (scoreElapseTime < (60 * 1000))) {
                            leftTimeTextView.setTextColor(Color.RED);
                        }
                        // Ticks every second from time zero; timedown counts down and posts the
                        // display updates.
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
                    if ((timePlanValue != null) && (timePlanValue.equals("2"))) {

                        leftTimeInfoTextView.setText("考试进行中");
                        leftTimeTextView.setVisibility(View.GONE);
                    } else {
                        leftTimeInfoTextView.setText("考试时间已过");
                        leftTimeTextView.setVisibility(View.GONE);
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Counts down a fixed number of minutes taken from the per-exam record, with no scoring phase
     * after it.
     */
    private void timePlanNo(String examTime) {


        /**
         * 得到传递的数据
         */
        if (bundle != null) {
            // Minutes become milliseconds: "30" gives 30 × 60 × 1000 = 1,800,000. A non-numeric
            // value throws here.
            examElapseTime = Long.parseLong(examTime) * 60 * 1000;
            leftTimeTextView.setVisibility(View.VISIBLE);
            if (examElapseTime > 0) {
                leftTimeInfoTextView.setText("考试剩余时间：");
                leftTimeTextView.setText(getLeftTimeStr(examElapseTime));
            }
            if (((examElapseTime > 0) && (examElapseTime < (60 * 1000)))) {
                leftTimeTextView.setTextColor(Color.RED);
            }
            // Because the start is a whole number of seconds, subtracting 1000 per tick reaches
            // exactly zero, which is the case timedownNo acts on.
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
     * The floating button's text view; its background is drawn at alpha 200 of 255.
     */
    private TextView mImageView;

    private TextToSpeech tts;

    /**
     * Y position where the current drag on the list started.
     */
    private float mFirstY;

    private float mCurrentY;

    private RelativeLayout main;

    /**
     * The signature after scaling; createFile writes it out as a PNG.
     */
    private Bitmap mSignBitmap;

    private LinearLayout toolbar;


    /**
     * Shows the full-mark total as "/" followed by two decimals.
     */
    private TextView tvTotal;

    //公共
    String comment = "";
    /**
     * tv1 and tv2 are the add-comment icon and label; tv3 shows an existing comment with an edit
     * icon. Exactly one of these states is visible.
     */
    TextView tv3;
    private String remark;
    ImageView tv1;
    TextView tv2;

    LinearLayout nameL;

    private String timePlanValue;

    /**
     * The earned-score label, refreshed from getSum(1) after each scoring change.
     */
    private TextView tvActual;

    /**
     * hh, mm and ss show the two-digit parts of getLeftTimeStr's output.
     */
    private TextView hh;

    private TextView mm;

    private TextView ss;
    private LinearLayout toolbarsize;

    /**
     * Moves the view up 50 px over 1.5 s and repeats without end; stopFlick clears the animation.
     */
    private void up(View view) {

        view.clearAnimation();

        TranslateAnimation animation = new TranslateAnimation(0f, 0f, 0f, -50f);

        animation.setDuration(1500);
        animation.setRepeatCount(Animation.INFINITE);
        view.startAnimation(animation);

    }


    /**
     * The floating button's views and layout: mFloatBtnWrapper is the button, mFloatRootView the
     * layer added to main, and mFloatBtnWindowParams its position.
     */
    private RelativeLayout mFloatBtnWrapper;

    private AbsoluteLayout mFloatRootView;

    private AbsoluteLayout.LayoutParams mFloatBtnWindowParams;

    private FloatTouchListener mFloatTouchListener;

    /**
     * main's on-screen rectangle, the area the floating button may be dragged within.
     */
    private Rect mFloatViewBoundsInScreens;

    private int mEdgePadding;

    /**
     * 设置浮动按钮点击事件
     */
    private void setTouchListener() {
        // 10 dp becomes pixels with rounding: at density 3.0 that is 30.5, truncated to 30.
        final float scale = getResources().getDisplayMetrics().density;
        mEdgePadding = (int) (10 * scale + 0.5f); // 10dp to px

        // Waits for the first layout pass, since main's size and screen position are zero before
        // it. Removing the listener at once makes the setup run only once.
        mFloatRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mFloatRootView.getViewTreeObserver()
                                .removeGlobalOnLayoutListener(this);

                        mFloatViewBoundsInScreens = new Rect();
                        int[] mainLocation = new int[2];

                        int maxY = Math
                                .max(mainLocation[1], mFloatBtnWrapper.getTop());
                        // Fills mainLocation with main's top-left corner on screen; the drag
                        // rectangle is built from it and main's size.
                        main.getLocationOnScreen(mainLocation);
                        mFloatViewBoundsInScreens.set(mainLocation[0],
                                mainLocation[1],
                                mainLocation[0] + main.getWidth(),
                                main.getHeight() + mainLocation[1]);//最重要的设置可以滑动的实心范围
                        // The listener is created here because the bounds it needs only exist
                        // after layout. Its position and touch callbacks do nothing, so dragging
                        // just moves the button.
                        mFloatTouchListener = new FloatTouchListener(ScoreActivityForOsve.this,
                                mFloatViewBoundsInScreens,// 可以滑动的范围
                                mFloatBtnWrapper,// 浮动按钮
                                mFloatBtnWindowParams,// 浮动按钮的属性值
                                mainLocation[1],// 可以滑动的范围的y坐标
                                mEdgePadding);// EdgePadding添加边缘值
                        mFloatTouchListener
                                .setFloatButtonCallback(new FloatTouchListener.FloatButtonCallback() {
                                    @Override
                                    public void onPositionChanged(int edgePaddedX,
                                                                  int edgePaddedY, int horizontalGravity,
                                                                  float verticleScale) {

                                    }


                                    @Override
                                    public void onTouch() {


                                    }
                                });
                        mFloatBtnWrapper.setOnTouchListener(mFloatTouchListener);
                        // Same unscored-row scan as the footer button, with two differences: there
                        // is no local-save shortcut, so it always opens the signature pad, and
                        // when bScore is true any unscored row blocks.
                        mFloatBtnWrapper.setOnClickListener(new OnClickListener() {
                            @SuppressWarnings("rawtypes")
                            @Override
                            public void onClick(View view) {
                                boolean bValue = false;
                                int nIndex = -1;
                                int nScoreCount = 0;
                                int nSection = -1;
                                if ((Infos != null) || (InfosMarkData != null)) {
                                    GlobalSetting myApp = (GlobalSetting) getApplication();
                                    if (myApp.getMarkSheet().mark_sheet_list.size() > 0) {
                                        for (int i = 0; i < InfosMarkData.item_list.size(); i++) {
                                            if (bValue == false) {
                                                nIndex = -1;
                                                nSection++;
                                            }
                                            for (int j = 0; j < InfosMarkData.item_list.get(i).children_item_list.size(); j++) {
                                                MarkSheetNew.children_item ci = InfosMarkData.item_list.get(i).children_item_list.get(j);
                                                if (bValue == false) {
                                                    nIndex++;
                                                }

                                                if (ci.Item_Score.equals("-1")) {
                                                    if (modelValueStr.equals("1")) {
                                                        bValue = true;
                                                        nScoreCount++;
                                                    } else {
                                                        ci.Item_Score = ci.MSI_Score;
                                                    }

                                                }
                                            }
                                        }

                                    }
                                }
                                if (bScore == false) {
                                    if ((bZero == false) && (bValue == true)) {
                                        //跳转到未打分项目
                                        expandableListView.setSelectedChild(nSection, nIndex, true);
                                        String strMsg = String.format("还有%d项未打分，请完成打分再提交", nScoreCount);

                                        AlertDialog.Builder builder = new Builder(ScoreActivityForOsve.this, AlertDialog.THEME_HOLO_LIGHT);

                                        builder.setTitle("提示").setMessage(strMsg)
                                                .setPositiveButton("确定",
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(
                                                                    DialogInterface dialoginterface, int i) {
                                                            }
                                                        }).show();

                                        return;
                                    }
                                } else {
                                    if (bValue == true) {
                                        //跳转到未打分项目
                                        expandableListView.setSelectedChild(nSection, nIndex, true);
                                        String strMsg = String.format("还有%d项未打分，请完成打分再提交", nScoreCount);

                                        AlertDialog.Builder builder = new Builder(ScoreActivityForOsve.this, AlertDialog.THEME_HOLO_LIGHT);

                                        builder.setTitle("提示").setMessage(strMsg)
                                                .setPositiveButton("确定",
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(
                                                                    DialogInterface dialoginterface, int i) {
                                                            }
                                                        }).show();

                                        return;
                                    }
                                }
                                // Cleared before the pad opens; the upload and save paths clear it
                                // again when they finish.
                                PublicPara.bflag = false;
                                WritePadDialogForOsve writeTabletDialog = new WritePadDialogForOsve(ScoreActivityForOsve.this,
                                        new DialogListener() {
                                            @Override
                                            public void refreshActivity(Object object) {
                                                mSignBitmap = resizeBitmap((Bitmap) object);
                                                signPath = createFile();
                                                BitmapFactory.Options options = new BitmapFactory.Options();
                                                options.inSampleSize = 15;
                                                options.inTempStorage = new byte[5 * 1024];
                                                BitmapFactory.decodeFile(signPath, options);
                                            }
                                        }, mainHandler);
                                writeTabletDialog.show();
                            }
                        });//点击button弹出签名板

                    }
                });
    }

    /**
     * 在当前屏幕上方添加一个可以移动的浮动按钮。
     */
    private void addFloatBtn() {
        // Inflated with no parent, so the button is placed only by the AbsoluteLayout params set
        // below.
        mFloatBtnWrapper = (RelativeLayout) LayoutInflater.from(this).inflate(
                R.layout.float_btn, null, false);
        SupportDisplay.resetAllChildViewParam((RelativeLayout) mFloatBtnWrapper.findViewById(R.id.main), true);

        mImageView = (TextView) mFloatBtnWrapper.findViewById(R.id.iv_shine);

        // Changes the alpha of the button's shared background drawable, so the button is partly
        // see-through.
        mImageView.getBackground().setAlpha(200);

        WindowManager wm = getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        Log.i(VolleyLog.TAG, "screenWidth: " + screenWidth + "screenHeight" + screenHeight);
        if (Tools.isTabletDevice(this)) {
            // The button starts at 1/15 of the screen width, above the
            // navigation bar: 2× its height on tablets, 1.5× on phones. For example, 1080×1920
            // with a 116 px bar gives x 72, and y 1746 on a phone or 1688 on a tablet.
            mFloatBtnWindowParams = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, screenWidth / 15, screenHeight - getNavigationBarHeight(this) * 2);
        } else {
            mFloatBtnWindowParams = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, screenWidth / 15, (int) (screenHeight - getNavigationBarHeight(this) * 1.5));
        }

        // An AbsoluteLayout is laid over main so that the button can be positioned by exact x and
        // y.
        mFloatRootView = new AbsoluteLayout(this);
        // 将绝对布局放到当前xml的上的布局中
        main.addView(mFloatRootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // 将浮动按钮加入绝对布局
        mFloatRootView.addView(mFloatBtnWrapper, mFloatBtnWindowParams);
    }

    /**
     * Returns the system navigation-bar height plus a 20-pixel margin.
     */
    public int getNavigationBarHeight(Activity activity) {

        Resources resources = activity.getResources();

        // The system dimension is looked up by its resource name in the "android" package.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");

        int height = resources.getDimensionPixelSize(resourceId);

        // For example, a 96-pixel bar gives 116.
        return height + 20;
    }

    private ObjectAnimator animator;

    // 右上角计时器
    private Timer myTimer;

    /**
     * Drives the 200 ms flashing in the final minute.
     */
    private Timer splashTimer;

    /**
     * Drives the five-second virtual-mode poll.
     */
    private Timer timer_currentVirtualState;

    /**
     * Called once a second on myTimer's thread. It runs the exam phase, then the scoring phase,
     * and posts every view change to mainHandler.
     */
    private void timedown() {

        // The exam phase lasts while examElapseTime is positive; after that each tick spends
        // scoring time.
        if (examElapseTime > 0) {
            examElapseTime = examElapseTime - 1000;
            if (examElapseTime > 0) {
                // In the last minute the per-second update stops and the flash timer drives the
                // display. For example, 61,000 ms drops to 60,000, which is still shown normally;
                // the next tick gives 59,000 and the flashing starts.
                if (examElapseTime < 60 * 1000) {
                    // leftTimeWarning makes sure the flash timer starts only once per phase.
                    if (!leftTimeWarning) {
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
                    Message msg = mainHandler.obtainMessage();
                    msg.what = MSG_SHOW_EXAM_LEFT_TIME;
                    msg.sendToTarget();
                }
            } else {
                // Reset at the end of the exam phase so the scoring phase can start its own
                // flashing.
                leftTimeWarning = false;

                Message msg = mainHandler.obtainMessage();
                msg.what = MSG_SHOW_SCORE_LEFT_TIME;
                msg.obj = "评分剩余时间：";
                msg.sendToTarget();
                // The new label is red from the start when the scoring allowance is already under
                // a minute.
                if (scoreElapseTime < 60 * 1000) {
                    msg = mainHandler.obtainMessage();
                    msg.what = MSG_CHANGE_LEFT_TIME_COLOR;
                    msg.obj = Color.RED;
                    msg.sendToTarget();
                } else {
                    msg = mainHandler.obtainMessage();
                    msg.what = MSG_CHANGE_LEFT_TIME_COLOR;
                    msg.obj = this.getResources().getColor(R.color.leftTime);
                    msg.sendToTarget();
                }
                // Flashing from the exam phase stops before the scoring display takes over.
                if (splashTimer != null) {
                    splashTimer.cancel();
                    splashTimer = null;
                }
                String txt;
                SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
                // Speaks the examinee prompt from the "studentHint" preference, falling back to
                // the built-in string when it is missing or empty.
                if (userInfo.contains("studentHint")) {
                    txt = userInfo.getString("studentHint", null);
                    if (TextUtils.isEmpty(txt)) {
                        txt = this.getResources().getString(R.string.default_student_hint);
                    }
                } else {
                    txt = this.getResources().getString(R.string.default_student_hint);
                }
                msg = mainHandler.obtainMessage();
                msg.what = MSG_STT;
                msg.obj = txt;
                msg.sendToTarget();
            }
        } else {
            // This branch runs only after the exam phase, counting down scoring time.
            scoreElapseTime = scoreElapseTime - 1000;
            if (scoreElapseTime > 0) {
                if (scoreElapseTime < 60 * 1000) {
                    if (!leftTimeWarning) {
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
                // Stopping the tick timer here makes this the last tick; the state becomes Out.
                if (myTimer != null) {
                    myTimer.cancel();
                    myTimer = null;
                }
                studentTimeState = StudentTimeState.Out;
                Message msg = mainHandler.obtainMessage();
                msg.what = MSG_EXAM_TIME_OUT;
                msg.sendToTarget();
                if (splashTimer != null) {
                    splashTimer.cancel();
                    splashTimer = null;
                }

                String txt;
                SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
                // The teacher prompt follows the same fallback rule as the examinee prompt.
                if (userInfo.contains("teacherHint")) {
                    txt = userInfo.getString("teacherHint", null);
                    if (TextUtils.isEmpty(txt)) {
                        txt = this.getResources().getString(R.string.default_teacher_hint);
                    }
                } else {
                    txt = this.getResources().getString(R.string.default_teacher_hint);
                }
                msg = mainHandler.obtainMessage();
                msg.what = MSG_STT;
                msg.obj = txt;
                msg.sendToTarget();
            }
        }

    }


    //NO PLAN :DISPLAY
    private void timedownNo() {

        // Counts down from a whole number of seconds, so it reaches 0 exactly; values below zero
        // match neither branch.
        examElapseTime = examElapseTime - 1000;
        Log.i(VolleyLog.TAG, "timedownNo: " + examElapseTime + (examElapseTime == 0));
        if (examElapseTime > 0) {
            if (examElapseTime < 60 * 1000) {
                if (!leftTimeWarning) {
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
                Message msg = mainHandler.obtainMessage();
                msg.what = MSG_SHOW_EXAM_LEFT_TIME;
                msg.sendToTarget();
            }
        } else if (examElapseTime == 0) {
            String txt;
            SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
            if (userInfo.contains("studentHint")) {
                txt = userInfo.getString("studentHint", null);
                if (TextUtils.isEmpty(txt)) {
                    txt = this.getResources().getString(R.string.default_student_hint);
                }
            } else {
                txt = this.getResources().getString(R.string.default_student_hint);
            }
            Message msg = mainHandler.obtainMessage();
            // Case 9 speaks only under plan "2" or in demo mode, unlike MSG_STT.
            msg.what = 9;
            msg.obj = txt;
            msg.sendToTarget();

            leftTimeWarning = false;
            if (splashTimer != null) {
                splashTimer.cancel();
                splashTimer = null;
            }
            if (myTimer != null) {
                myTimer.cancel();
                myTimer = null;
            }

        }

    }


    /**
     * Called every 200 ms; even ticks post the exam time and odd ticks post a blank, so the
     * display changes every 200 ms.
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
     * Same alternation for the scoring time.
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
     * Releases the speech engine and stops the per-second, flash and polling timers.
     */
    @Override
    protected void onDestroy() {
        // Cancelling the timers also stops further messages reaching mainHandler after the views
        // are gone.
        super.onDestroy();
        if (tts != null) {
            tts.shutdown();
        }
        if (myTimer != null) {
            myTimer.cancel();
            myTimer = null;
        }
        if (splashTimer != null) {
            splashTimer.cancel();
            splashTimer = null;
        }
        if (timer_currentVirtualState != null) {
            timer_currentVirtualState.cancel();
            timer_currentVirtualState = null;
        }
    }

    /**
     * 必设项
     * 获取打分表信息然后更新界面逻辑
     */
    private void getMarkSheetInfo() {
        try {
            // The sheet title arrives URL-encoded.
            PingFenBiaoName.setText(URLDecoder.decode(InfosMarkData.MS_Name, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // bScore is true only when MarkSheetNumber2 is "0"; it decides whether unscored rows
        // always block submission and whether getSum may zero the total.
        if (InfosMarkData.MarkSheetNumber2.equals("0")) {
            bScore = true;
        } else {
            bScore = false;
        }

        adapter.notifyDataSetChanged();
        // Expands every group; group clicks are consumed, so they cannot be collapsed afterwards.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            expandableListView.expandGroup(i);
        }
        DecimalFormat df = new DecimalFormat("0.00");
        // getSum(0) adds up every row's MSI_Score, so this shows the full-mark total.
        tvTotal.setText("/" + df.format(getSum(0)));
    }

    /**
     * 剩余时间处理逻辑
     */
    private String getLeftTimeStr(long time) {
        // Formats a duration by treating it as a time after the epoch in GMT, so the fields read
        // as hours, minutes and seconds: 3,725,000 ms gives "01:02:05". The hour field wraps at 24
        // hours.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss",
                Locale.CHINA);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        Date d = new Date(time);
        return dateFormat.format(d);
    }

    /**
     * 计算总分：nCase 为 0 时返回满分，否则返回实得分
     */

    private Double getSum(int nCase) {

        // nSum gathers full marks and nTotalSum the earned scores; bZero is recomputed here on
        // each call.
        Double nSum = 0.0;
        Double nTotalSum = 0.0;
        bZero = false;

        if ((Infos != null) || (InfosMarkData != null)) {
            for (int i = 0; i < InfosMarkData.item_list.size(); i++) {

                for (int j = 0; j < InfosMarkData.item_list.get(i).children_item_list
                        .size(); j++) {
                    MarkSheetNew.children_item ci = InfosMarkData.item_list.get(i).children_item_list
                            .get(j);
                    // Every row's full mark counts toward nSum, scored or not.
                    nSum = nSum + Double.valueOf(ci.MSI_Score);
                    // In mode "0" an unscored row is given full marks but is not added on this
                    // call. For example, rows worth 5 and 10 scored "3" and "-1" give 3 now and 13
                    // on the next call.
                    if (ci.Item_Score.equals("-1")) {
                        if (modelValueStr.equals("0")) {
                            String score = String.valueOf(ci.MSI_Score);
                            ci.Item_Score = score;
                        }
                    } else {
                        // A type-2 row set to its first option's score raises bZero.
                        if ((ci.Score_Type.equals("2")) && (ci.Item_Score.equals(ci.item_detail_list.get(0).MSIRD_Score))) {
                            bZero = true;
                        }
                        nTotalSum = nTotalSum + Double.valueOf(ci.Item_Score);
                    }
                }
            }
        }
        // Any non-zero nCase returns the earned total instead of full marks.
        if (nCase != 0) {

            // When bScore is false and bZero is set, the earned total is forced to 0.0.
            if (bScore == false && bZero == true) {
                nSum = 0.0;
            } else {
                // A negative earned total is raised to 0.0.
                if (nTotalSum < 0) {
                    nTotalSum = 0.0;
                }
                nSum = nTotalSum;
            }
        }

        return nSum;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no items added leaves the options menu empty.
        return true;
    }

    /**
     * Uploads the sheet, its total, the comment and the signature image. On success it tells
     * listeners the examinee is finished, updates the shared student list and moves to the next
     * screen.
     */
    private void addScoreInfo() {
        final GlobalSetting myApp = (GlobalSetting) getApplication();
        loginItem = myApp.gLoginItem;
        // The progress dialog is dismissed in the callback, whatever the result.
        mProgressHUD = ProgressHUD.show(this, "正在上传成绩", true, true, null);
        Gson gson = new Gson();
        MarkSheetNew.MarkData MkData = InfosMarkData ;
        // Fills MSIRD_ID for every non-type-0 row from the first option whose MSIRD_Score equals
        // the row's Item_Score, so the server gets the chosen option's id. Rows with no match keep
        // their previous MSIRD_ID.
        for (int i = 0; i < MkData.item_list.size(); i++) {
            if (MkData.item_list.get(i).children_item_list.size() >= 1) {
                for (int j = 0; j < MkData.item_list.get(i).children_item_list
                        .size(); j++) {
                    MarkSheetNew.children_item childitem = MkData.item_list.get(i).children_item_list
                            .get(j);
                    //MSIRD_ID 从Score_Type 为2的数据源寻找到匹配项
                    if (!childitem.Score_Type.equals("0")) {
                        if (childitem.item_detail_list != null) {
                            for (int k = 0; k < childitem.item_detail_list.size(); k++) {
                                MarkSheetNew.detail_item detailitem = childitem.item_detail_list
                                        .get(k);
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

        // The whole sheet, including the ids just filled, is sent as JSON in "SI_Items".
        String sJson = gson.toJson(MkData);
        SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
        // Nothing is sent unless the "osveip" server address is set.
        if (userInfo.contains("osveip")) {
            String BaseUrl = userInfo.getString("osveip", null);
            String url = "http://";
            url = url + BaseUrl + "/AppDataInterface/HandScore.aspx/AddScoreInfo";

            // signPath is set only by the signature pad callbacks, so the image part refers to the
            // PNG written there.
            Ion.with(this).load(url).setMultipartParameter("E_ID", loginItem.E_ID)
                    .setMultipartParameter("ES_ID", loginItem.ES_ID)
                    .setMultipartParameter("Room_ID", loginItem.Room_ID)
                    .setMultipartParameter("Student_ID", myApp.gStudentId)
                    .setMultipartParameter("Rater_ID", loginItem.U_ID)
                    .setMultipartParameter("SI_Score", df.format(getSum(1)))
                    .setMultipartParameter("SI_Item", InfosMarkData.MS_Name)
                    .setMultipartParameter("MS_ID", InfosMarkData.MS_ID)
                    .setMultipartParameter("EU_ID", loginItem.EU_ID)
                    .setMultipartParameter("SI_Items", sJson)
                    .setMultipartParameter("Remark", comment)
                    .setMultipartFile("image", new File(signPath)).asJsonObject().setCallback(new FutureCallback<JsonObject>() {

                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    mProgressHUD.dismiss();

                    // A network failure shows a dialog that keeps the screen open so the user can
                    // submit again.
                    if (e != null) {
                        AlertMessage1("成绩提交失败，请检查您的网络状况，重新提交成绩");
                    } else {
                        try {

                            // The server replies with a "result" field: "1" success, "-1" already
                            // submitted, anything else an internal error.
                            JSONObject obj = new JSONObject(result.toString());
                            String res = obj.getString("result");
                            PublicPara.bflag = false;
                            if (res.equals("1")) {
                                Map<String, Object> content = new HashMap<String, Object>();
                                // The broadcast text is "StudentFinish " followed by JSON, for
                                // example {"Student_ID":"..."}, or "{}" when no socket id is
                                // known.
                                if (myApp.getSocketUID() != null) {
                                    content.put("Student_ID", myApp.getSocketUID());
                                }
                                String StudentFinish = "StudentFinish " + gson.toJson(content);
                                Intent intentBroadcast = new Intent();
                                intentBroadcast.setAction("com.upload.BroadcastReceiver");
                                intentBroadcast.putExtra("sendContent", StudentFinish);
                                sendBroadcast(intentBroadcast);
                                GlobalSetting myApp = (GlobalSetting) getApplication();
                                // The current examinee's entry is marked as examined and given the
                                // formatted total, which the second loop writes again.
                                for (HashMap<String, Object> map : myApp.gStudnetArray) {
                                    String sUid = (String) map.get("U_ID");
                                    String name = (String) map.get("itemName");
                                    Log.i("zzz111", "myApp.gStudentId:" + myApp.gStudentId + "-----" + "sUid" + sUid);
                                    if (sUid.equals(myApp.gStudentId)) {
                                        map.put("itemZhuangtai", "已考");
                                        String sum = df.format(getSum(1));
                                        map.put("itemFenshu", sum);
                                        Log.i("zzz123", "sUid " + sUid + "--" + "itemZhuangtai" + map.get("itemZhuangtai") + "--" + "name" + name);
                                        break;
                                    }
                                }
                                for (HashMap<String, Object> objStudent : myApp.gStudnetArray) {
                                    if (objStudent.get("U_ID").equals(myApp.gStudentId)) {
                                        objStudent.put("itemFenshu", df.format(getSum(1)));
                                        break;
                                    }
                                }
                                Intent intent2 = new Intent();
                                SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
                                String putExtra = userInfo.getString("putExtra", null);
                                Log.i("ContentValues", "addScoreInfo: " + putExtra);
                                // The "putExtra" preference picks the next screen: "0" the scan
                                // screen, "1" the main screen.
                                if ((userInfo.getString("putExtra", null) != null) && (userInfo.getString("putExtra", null).equals("0"))) {
                                    intent2.setClass(ScoreActivityForOsve.this, ScanScoreActivity.class);
                                } else if ((userInfo.getString("putExtra", null) != null) && (userInfo.getString("putExtra", null).equals("1"))) {
                                    intent2.setClass(ScoreActivityForOsve.this, MainActivity.class);
                                }
                                finish();
                                startActivity(intent2);
                            } else if (res.equals("-1")) {
                                // AlertMessage closes the screen on OK, because a repeat
                                // submission cannot succeed.
                                AlertMessage("成绩已经提交，请不要重复提交。");
                            } else {
                                AlertMessage1("其他内部错误");
                            }
                        } catch (Exception eJson) {
                            System.out.println(eJson);
                        }
                    }
                }
            });


        }
    }

    /**
     * Saves the sheet to the local "osvestudentinfo" table and opens the next screen. The save is
     * posted to a Handler on the calling thread, so it runs on a later turn of that looper, after
     * startActivity has been called.
     */
    private void addScoreInfoGeneral() {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                Gson gson = new Gson();
                MarkSheetNew.MarkData MkData = InfosMarkData;
                // Fills MSIRD_ID the same way as addScoreInfo, so the stored JSON matches what an
                // upload would send.
                for (int i = 0; i < MkData.item_list.size(); i++) {
                    if (MkData.item_list.get(i).children_item_list.size() >= 1) {
                        for (int j = 0; j < MkData.item_list.get(i).children_item_list
                                .size(); j++) {
                            MarkSheetNew.children_item childitem = MkData.item_list.get(i).children_item_list
                                    .get(j);
                            // MSIRD_ID 从Score_Type 为2的数据源寻找到匹配项
                            if (!childitem.Score_Type.equals("0")) {
                                if (childitem.item_detail_list != null) {
                                    for (int k = 0; k < childitem.item_detail_list.size(); k++) {
                                        MarkSheetNew.detail_item detailitem = childitem.item_detail_list
                                                .get(k);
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
                final GlobalSetting myApp = (GlobalSetting) getApplication();
                loginItem = myApp.gLoginItem;
                DBHelper dbHelper = new DBHelper(ScoreActivityForOsve.this);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put("e_id", loginItem.E_ID);

                contentValues.put("es_id", loginItem.ES_ID);
                contentValues.put("room_id", loginItem.Room_ID);
                contentValues.put("student_id", myApp.gStudentId);
                contentValues.put("rater_id", loginItem.U_ID);
                contentValues.put("si_score", df.format(getSum(1)));
                contentValues.put("si_item", InfosMarkData.MS_Name);
                contentValues.put("ms_id", InfosMarkData.MS_ID);
                contentValues.put("eu_id", loginItem.EU_ID);
                contentValues.put("si_items", sJson);
                // "0" in the image column marks a row saved without a signature; the update below
                // matches only such rows.
                if (signPath == null) {
                    contentValues.put("image", "0");
                } else {
                    contentValues.put("image", signPath);
                }
                contentValues.put("remark", comment);
                // If the examinee is already in listHaveScored, the unsigned row for this rater
                // id, exam and examinee is updated with the new JSON, total and comment. Otherwise
                // a new row is inserted.
                if ((myApp.getListHaveScored() != null) && (myApp.getListHaveScored().size() > 0)) {
                    for (int i = 0; i < myApp.getListHaveScored().size(); i++) {
                        if (myApp.getListHaveScored().get(i).get("Student_ID").toString().equals(myApp.gStudentId)) {
                            Log.i("zzz", "run111 ");
                            ContentValues cv = new ContentValues();
                            cv.put("si_items", sJson);
                            cv.put("si_score", df.format(getSum(1)));
                            cv.put("remark", comment);
                            db.update("osvestudentinfo", cv, "eu_id =?  and e_id =?  and student_id =?  and image =? ", new String[]{myApp.getLoginItem().EU_ID, myApp.getLoginItem().E_ID, myApp.gStudentId, "0"});
                            break;
                        } else if (i == (myApp.getListHaveScored().size()-1)) {
                            Log.i("zzz", "run222 ");
                            db.insert("osvestudentinfo", "", contentValues);
                        }
                    }
                } else {
                    Log.i("zzz", "run333");
                    db.insert("osvestudentinfo", "", contentValues);
                }
                db.close();
            }
        });
        // The next screen follows the same "putExtra" rule as addScoreInfo.
        Intent intent = new Intent();
        SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
        String putExtra = userInfo.getString("putExtra", null);
        Log.i("ContentValues", "addScoreInfo: " + putExtra);
        if ((userInfo.getString("putExtra", null) != null) && (userInfo.getString("putExtra", null).equals("0"))) {
            intent.setClass(this, ScanScoreActivity.class);
        } else if ((userInfo.getString("putExtra", null) != null) && (userInfo.getString("putExtra", null).equals("1"))) {
            intent.setClass(this, MainActivity.class);
        }
        // CLEAR_TOP closes the activities above the target when the target is already in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PublicPara.bflag = false;
        startActivity(intent);

    }

    /**
     * A message dialog whose OK button also closes the screen.
     */
    private void AlertMessage(String strMsg) {
        new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle("提示").setMessage(strMsg)
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialoginterface, int i) {
                                finish();
                            }
                        }).show();
    }

    /**
     * A message dialog whose OK button only dismisses it, leaving the screen open.
     */
    private void AlertMessage1(String strMsg) {
        new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle("提示").setMessage(strMsg)
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialoginterface, int i) {

                            }
                        }).show();
    }

    /**
     * Scales any signature to exactly 568×300 with separate x and y factors. For example, 1136×600
     * uses 0.5 on both axes, while 800×600 uses about 0.71 and 0.5, which stretches it.
     */
    private Bitmap resizeBitmap(Bitmap mBitmap) {
        // 获得图片的宽高
        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();
        // 设置想要的大小
        int newWidth = 568;
        int newHeight = 300;
        // 计算缩放比例
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        // Filtering is on in createBitmap, so the scaled strokes are smoothed.
        matrix.postScale(scaleWidth, scaleHeight);
        // 得到新的图片
        Bitmap newBitmap = Bitmap.createBitmap(mBitmap, 0, 0, width, height,
                matrix, true);
        Log.i("resizedBitmap.width", "" + newBitmap.getWidth());
        Log.i("resizedBitmap.height", "" + newBitmap.getHeight());
        return newBitmap;
    }


    private ProgressHUD mProgressHUD;

    /**
     * Exam-number and name labels in the title bar.
     */
    private TextView labelExamNo, StudentName;

    /**
     * Set when the last-minute flashing has started in the current phase.
     */
    private boolean leftTimeWarning;

    /**
     * Before, In or Out. timedown sets it to Out when scoring time runs out.
     */
    private StudentTimeState studentTimeState;

    private ExpandableListView expandableListView;

    private TextView TVBack;
    private TextView TVshezhi;
    private TextView TVyulan;

    private TextView PingFenBiaoName;

    private MyExpandableListViewAdapter adapter;

    /**
     * "1" means unscored rows stay blank and must be scored by hand; "0" means they take full
     * marks.
     */
    private String modelValueStr;

    /**
     * Slider step as a decimal string, such as "0.5"; row scores must be multiples of it to land
     * exactly on a slider position.
     */
    private String progressStep;

    /**
     * Path of the latest signature PNG; null until the pad returns a bitmap.
     */
    private String signPath;

    private Bundle bundle;

    private TextView leftTimeInfoTextView;

    private TextView leftTimeTextView;

    /**
     * Milliseconds left in the exam phase; at zero or below, timedown counts scoring time instead.
     */
    private long examElapseTime;

    /**
     * Milliseconds left for scoring after the exam phase.
     */
    private long scoreElapseTime;

    /**
     * Shared by both flash methods; its parity picks between showing the time and blanking it.
     */
    private long tick;

    /**
     * Set by getSum when a type-2 row holds its first option's score.
     */
    private boolean bZero;

    /**
     * Set from MarkSheetNumber2 in getMarkSheetInfo, and passed to each row's scoring view.
     */
    private boolean bScore;

    /**
     * Two-decimal format used for every total that is saved, uploaded or written into the student
     * list.
     */
    DecimalFormat df = new DecimalFormat("0.00");

    /**
     * True until the hint arrow has been faded once.
     */
    private boolean firstList = true;

    /**
     * Threshold, in pixels, a downward drag must pass to count as a pull.
     */
    private int minInstance;

    private int status;

    /**
     * True while the toolbar is meant to be shown; the touch and scroll handlers use it so each
     * show or hide is requested once.
     */
    private boolean mShow = true;

    private boolean hanerView = false;

    private boolean hanerView1 = false;

    /**
     * Created on the main thread, so every message from the Timer threads is handled there, where
     * views and the speech engine can be used.
     */
    @SuppressLint("HandlerLeak")
    private Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            GlobalSetting myApp = (GlobalSetting) getApplication();
            switch (msg.what) {
                // Shows the exam time as three two-digit fields, red under a minute and green
                // otherwise.
                case MSG_SHOW_EXAM_LEFT_TIME:
                    hh.setVisibility(View.VISIBLE);
                    mm.setVisibility(View.VISIBLE);
                    ss.setVisibility(View.VISIBLE);
                    if (examElapseTime < 60 * 1000) {
                        hh.setTextColor(getResources().getColor(R.color.red));
                        mm.setTextColor(getResources().getColor(R.color.red));
                        ss.setTextColor(getResources().getColor(R.color.red));
                    } else {
                        hh.setTextColor(getResources().getColor(R.color.greensome));
                        mm.setTextColor(getResources().getColor(R.color.greensome));
                        ss.setTextColor(getResources().getColor(R.color.greensome));
                    }
                    // getLeftTimeStr returns "HH:mm:ss", so positions 0–2, 3–5 and 6–8 are the
                    // hours, minutes and seconds.
                    hh.setText(getLeftTimeStr(examElapseTime).substring(0, 2));
                    mm.setText(getLeftTimeStr(examElapseTime).substring(3, 5));
                    ss.setText(getLeftTimeStr(examElapseTime).substring(6, 8));
                    break;
                case MSG_SHOW_SCORE_LEFT_TIME:
                    hh.setVisibility(View.VISIBLE);
                    mm.setVisibility(View.VISIBLE);
                    ss.setVisibility(View.VISIBLE);
                    if (scoreElapseTime < 60 * 1000) {
                        hh.setTextColor(getResources().getColor(R.color.red));
                        mm.setTextColor(getResources().getColor(R.color.red));
                        ss.setTextColor(getResources().getColor(R.color.red));
                    } else {
                        hh.setTextColor(getResources().getColor(R.color.greensome));
                        mm.setTextColor(getResources().getColor(R.color.greensome));
                        ss.setTextColor(getResources().getColor(R.color.greensome));
                    }
                    hh.setText(getLeftTimeStr(scoreElapseTime).substring(0, 2));
                    mm.setText(getLeftTimeStr(scoreElapseTime).substring(3, 5));
                    ss.setText(getLeftTimeStr(scoreElapseTime).substring(6, 8));
                    // A label in msg.obj, as sent when the exam phase ends, replaces the info
                    // text; plain ticks send none.
                    if (msg.obj != null) {
                        String infoStr = (String) msg.obj;
                        leftTimeInfoTextView.setText(infoStr);
                    }
                    break;
                case MSG_SHOW_EMPTY_TIME:
                    leftTimeTextView.setText("");
                    break;
                case MSG_CHANGE_LEFT_TIME_COLOR:
                    // The colour arrives boxed as an Integer.
                    int res = (Integer) msg.obj;
                    leftTimeTextView.setTextColor(res);
                    break;
                case MSG_EXAM_TIME_OUT:
                    hh.setVisibility(View.GONE);
                    mm.setVisibility(View.GONE);
                    ss.setVisibility(View.GONE);
                    leftTimeInfoTextView.setText("考试时间已过");
                    leftTimeTextView.setVisibility(View.GONE);
                    break;

                case MSG_STT:
                    String txt = (String) msg.obj;
                    // Speaks unless plan "2" is in use, though demo mode always speaks.
                    // QUEUE_FLUSH cuts off any speech still playing.
                    if ((tts != null && !timePlanValue.equals("2")) || (tts != null && myApp.gStudnetArray == null)) {

                        Log.i("语音播报", txt);
                        tts.speak(txt, TextToSpeech.QUEUE_FLUSH, null);
                    }
                    break;
                // Posted by timedownNo when its countdown reaches zero; it speaks only under plan
                // "2" or in demo mode.
                case 9:

                    leftTimeInfoTextView.setText("考试时间已到");
                    leftTimeTextView.setVisibility(View.GONE);
                    String txt1 = (String) msg.obj;
                    if ((tts != null && timePlanValue.equals("2")) || (tts != null && myApp.gStudnetArray == null)) {

                        Log.i("语音播报", txt1);
                        tts.speak(txt1, TextToSpeech.QUEUE_FLUSH, null);
                    }
                    break;
                // In demo mode this only reports that the submission demo is complete. Otherwise
                // unscored rows are filled and the sheet is saved locally for E_Type "1" or
                // uploaded for E_Type "2".
                case 10:
                    if (myApp.gStudnetArray == null) {
                        AlertMessage1("提交成绩演示完成");
                    } else {

                        // This walks InfosMarkData, the open sheet in both modes.
                        for (int i = 0; i < InfosMarkData.item_list.size(); i++) {
                            for (int j = 0; j < InfosMarkData.item_list.get(i).children_item_list.size(); j++) {
                                MarkSheetNew.children_item ci = InfosMarkData.item_list.get(i).children_item_list.get(j);
                                if (ci.Item_Score.equals("-1")) {
                                    if (modelValueStr.equals("1")) {
                                        ci.Item_Score = "0.00";
                                    }
                                }
                                if (ci.Score_Type.equals("1")) {
                                    if ((ci.Item_Score.equals("0.00")) && (modelValueStr.equals("1"))) {
                                        ci.rating = "1";
                                    }

                                }

                            }
                        }
                        // For E_Type "1" the examinee is marked "not uploaded" with the total,
                        // except under the IsAppStore "1" and IsGroup "0" combination; either way
                        // the sheet is saved locally.
                        if ((myApp.getLoginItem().E_Type != null) && (myApp.getLoginItem().E_Type.equals("1"))) {
                            for (HashMap<String, Object> map : myApp.gStudnetArray) {
                                String sUid = (String) map.get("U_ID");
                                String name = (String) map.get("itemName");
                                Log.i("zzz111", "myApp.gStudentId:" + myApp.gStudentId + "-----" + "sUid" + sUid);
                                if (sUid.equals(myApp.gStudentId)) {
                                    if ((myApp.getLoginItem().IsAppStore != null) && (myApp.getLoginItem().IsAppStore.equals("1")) && (myApp.getLoginItem().E_Type.equals("1")) && (myApp.getLoginItem().IsGroup.equals("0"))) {
                                        break;
                                    } else {
                                        map.put("itemZhuangtai", "未上传");
                                        String sum = df.format(getSum(1));
                                        map.put("itemFenshu", sum);
                                        Log.i("zzz123", "sUid " + sUid + "--" + "itemZhuangtai" + map.get("itemZhuangtai") + "--" + "name" + name);
                                        break;
                                    }
                                }
                            }
                            addScoreInfoGeneral();
                        } else if ((myApp.getLoginItem().E_Type != null) && (myApp.getLoginItem().E_Type.equals("2"))) {
                            addScoreInfo();
                        }
                        Log.i("zzz", "addScoreInfo");

                    }
                    break;
                // Sends the same "StudentFinish" broadcast as a successful upload, built on a
                // separate thread.
                case 11:


                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final GlobalSetting myApp = (GlobalSetting) getApplication();
                            // 创建Gson对象
                            Gson gson = new Gson();

                            // 需要发送的内容封装成一个Map
                            Map<String, Object> content = new HashMap<String, Object>();
                            if (myApp.getSocketUID() != null) {
                                content.put("Student_ID", myApp.getSocketUID());
                            }
                            // 调用toJson()方法，将Map转换成json字符串
                            String StudentFinish = "StudentFinish " + gson.toJson(content);
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction("com.upload.BroadcastReceiver");
                            intentBroadcast.putExtra("sendContent", StudentFinish);
                            sendBroadcast(intentBroadcast);
                        }
                    }).start();
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Replaces the bounce with a two-second fade that holds at full transparency, hides the view
     * at once, and clears firstList so the scroll listener does not fade it again.
     */
    private void stopFlick(View view) {
        if (null == view) {
            return;
        }
        view.clearAnimation();
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setRepeatCount(0);
        alphaAnimation.setDuration(2000);
        view.startAnimation(alphaAnimation);//开始动画
        view.setVisibility(View.GONE);
        firstList = false;
    }


    /**
     * 展开相关的逻辑
     */

    class MyExpandableListViewAdapter extends BaseExpandableListAdapter {
        /**
         * Context used to inflate the row layouts and read preferences.
         */
        private Context context;

        public MyExpandableListViewAdapter(Context context) {
            this.context = context;
        }

        /**
         * One group per top-level item of InfosMarkData.
         */
        @Override
        public int getGroupCount() {
            Log.d("getGroupCount ", String.valueOf(Infos));
            // Either field being set is enough, but the count is always read from InfosMarkData.
            if ((Infos != null) || (InfosMarkData != null)) {
                return InfosMarkData.item_list.size();
            }
            return 0;

        }

        /**
         * Returns the number of rows in a group and keeps tvActual up to date while doing so.
         */
        @SuppressWarnings("rawtypes")
        @Override
        public int getChildrenCount(int groupPosition) {
            Log.d("getChildrenCount ", String.valueOf(Infos));
            if ((Infos != null) || (InfosMarkData != null)) {
                // A group with no child list gets one synthetic child copied from the group itself
                // and marked unscored with "-1", so every group has at least one scorable row. The
                // list is stored back into the sheet, so this happens once per group.
                if (InfosMarkData.item_list.get(groupPosition).children_item_list == null) {
                    DecimalFormat df = new DecimalFormat("0.0");
                    // MS_Sum is shown with one decimal here, for example "85" as "85.0", and with
                    // two decimals in the other branch.
                    String Total_score = df.format(new BigDecimal(InfosMarkData.MS_Sum));
                    tvActual.setText(Total_score);

                    List<MarkSheetNew.children_item> childList = new ArrayList<MarkSheetNew.children_item>();
                    MarkSheetNew.Items item = InfosMarkData.item_list.get(groupPosition);
                    MarkSheetNew.children_item ci = new MarkSheetNew.children_item();
                    ci.MSI_ID = item.MSI_ID;
                    ci.MSI_Item = item.MSI_Item;
                    ci.MSI_Score = item.MSI_Score;
                    ci.Item_Score = "-1";

                    try {
                        childList.add(ci);
                        InfosMarkData.item_list.get(groupPosition).children_item_list = childList;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    return 1;
                } else {
                    final DecimalFormat df = new DecimalFormat("0.00");
                    String Total_score = df.format(new BigDecimal(InfosMarkData.MS_Sum));
                    tvActual.setText(Total_score);
                    GlobalSetting myApp = (GlobalSetting) getApplication();
                    /**
                     * 打开之前的页面再关闭/退出程序时改变右上角的值
                     */
                    if (Infos == null) {
                        // In mode 1 the label shows the score saved earlier for this examinee in
                        // listHaveScored; with several matches the last one wins.
                        for (int i = 0; i < myApp.getListHaveScored().size(); i++) {
                            if (myApp.getListHaveScored().get(i).get("Student_ID").toString().equals(myApp.gStudentId)) {
                                tvActual.setText(myApp.getListHaveScored().get(i).get("score").toString());
                            }
                        }
                    }


                }
                // With a synthetic child added, this also returns 1 on later calls.
                return InfosMarkData.item_list.get(groupPosition).children_item_list
                        .size();
            } else {
                return 0;
            }

        }

        @Override
        public Object getGroup(int groupPosition) {
            // Returns the top-level item at that position from InfosMarkData.
            Log.d("getGroup ", String.valueOf(Infos));
            if ((Infos != null) || (InfosMarkData != null)) {
                return InfosMarkData.item_list.get(groupPosition);
            } else {
                return null;
            }
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            if ((Infos != null) || (InfosMarkData != null)) {
                // A group with no child list returns the group item itself as its only child.
                if (InfosMarkData.item_list.get(groupPosition).children_item_list == null) {
                    return InfosMarkData.item_list.get(groupPosition);
                } else {
                    return InfosMarkData.item_list.get(groupPosition).children_item_list
                            .get(childPosition);
                }

            } else {
                return null;
            }

        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are positions, which stay fixed because the sheet's layout does not change while
            // it is shown.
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
         * Reuses rows through GroupHolder and shows the decoded group title in blue.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            GroupHolder groupHolder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.activity_scoreparent, null);
                groupHolder = new GroupHolder();
                groupHolder.txt = (TextView) convertView
                        .findViewById(R.id.itemtitle);
                groupHolder.txt.setTextColor(getResources().getColor(R.color.blue));
                groupHolder.ll_parent_background = (LinearLayout) convertView
                        .findViewById(R.id.ll_parent_background);
                if (groupHolder.ll_parent_background != null) {
                    SupportDisplay.resetAllChildViewParam(groupHolder.ll_parent_background, true);
                }
                convertView.setTag(groupHolder);

            } else {
                groupHolder = (GroupHolder) convertView.getTag();
            }
            try {
                if ((Infos != null) || (InfosMarkData != null)) {
                    if (InfosMarkData.item_list.size() > groupPosition) {
                        groupHolder.txt.setText(URLDecoder.decode(InfosMarkData.item_list
                                .get(groupPosition).MSI_Item, "UTF-8"));
                    }
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        /**
         * Binds one criterion row: it shows the decoded text and maximum score, and sets up the
         * scoring view for the row's Score_Type ("0" slider, "1" rating, "2" yes/no).
         */
        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            ItemHolder itemHolder;
            final SharedPreferences userInfo = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
            final DecimalFormat df = new DecimalFormat("0.00");
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.activity_scorelist_osve, null);
                itemHolder = new ItemHolder();
                itemHolder.itemNeiRong = (TextView) convertView
                        .findViewById(R.id.itemNeiRong);
                itemHolder.ll_score_listview_background = (LinearLayout) convertView
                        .findViewById(R.id.ll_score_listview_background);
                if (itemHolder.ll_score_listview_background != null) {
                    SupportDisplay.resetAllChildViewParam(itemHolder.ll_score_listview_background, true);
                }
                // A stored font size is applied in dp; otherwise 20 is used in the default sp
                // unit.
                if (userInfo.contains("sampleFontSize")) {
                    int fontSize = Integer.parseInt(userInfo.getString("sampleFontSize", null));
                    itemHolder.itemNeiRong.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
                } else {
                    int fontSize = Integer.parseInt(userInfo.getString("sampleFontSize", "20"));
                    itemHolder.itemNeiRong.setTextSize(fontSize);
                }


                itemHolder.itemFenZhi = (TextView) convertView
                        .findViewById(R.id.itemFenZhi);
                itemHolder.segSeekBar = (SegmentSeekBarView) convertView
                        .findViewById(R.id.SegSeekBar);
                convertView.setTag(itemHolder);
            } else {
                itemHolder = (ItemHolder) convertView.getTag();
            }
            try {
                if ((Infos != null) || (InfosMarkData != null)) {
                    if (groupPosition < InfosMarkData.item_list.size()) {
                        MarkSheetNew.children_item ci = InfosMarkData.item_list.get(
                                groupPosition).children_item_list.get(childPosition);
                        itemHolder.itemNeiRong.setText(URLDecoder.decode(ci.MSI_Item, "UTF-8"));
                        itemHolder.itemFenZhi.setText(ci.MSI_Score);
                        // The row's group and child positions are stored on the scoring view,
                        // which passes them back in its click callback, so recycled views still
                        // update the right item.
                        itemHolder.segSeekBar.setGroupId(groupPosition);
                        itemHolder.segSeekBar.setChildId(childPosition);
                        itemHolder.segSeekBar.setScore(bScore);
                        // Copies whatever the view reports into the item: an empty "totalScore"
                        // means unscored ("-1"), and rating, detail and yesorno are copied only
                        // when present. The earned total is refreshed after each change.
                        itemHolder.segSeekBar
                                .setOnSegmentViewClickListener(new SegmentSeekBarView.onSegmentSeekBarViewClickListener() {

                                    @Override
                                    public void onSegmentSeekBarViewClick(
                                            int groupId, int childId, View v,
                                            HashMap<String, Object> map) {
                                        MarkSheetNew.children_item ci = InfosMarkData.item_list
                                                .get(groupId).children_item_list
                                                .get(childId);
                                        String TextValueStr = (String) map.get("totalScore");
                                        if (map.containsKey("rating")) {
                                            ci.rating = (String) map.get("rating");
                                        }
                                        if (map.containsKey("detailContent")) {
                                            ci.detail = (String) map.get("detailContent");
                                        }
                                        if (map.containsKey("yesorno")) {
                                            ci.yesorno = (String) map.get("yesorno");
                                        }
                                        if (TextValueStr.equals("")) {
                                            ci.Item_Score = "-1";
                                        } else {
                                            ci.Item_Score = TextValueStr;
                                        }
                                        tvActual.setText(df.format(getSum(1)));

                                    }
                                });

                        // 改变拖动条的值和后面的分数
                        if (ci.Score_Type.equals("0")) {

                            // Slider rows: init runs after setFlag and before the step and scores
                            // are set.
                            itemHolder.segSeekBar.setFlag(0);
                            itemHolder.segSeekBar.init();
                            itemHolder.segSeekBar.setProgressStep(progressStep);
                            itemHolder.segSeekBar.setMaxScore(ci.MSI_Score);
                            itemHolder.segSeekBar.setMSI_RealScore(ci.Item_Score);
                            SeekBar sb = itemHolder.segSeekBar.getSb();
                            // The number of steps is rounded up when the maximum is not a multiple
                            // of the step. For example, 10 with step 0.5 gives 20, while 2.3 gives
                            // 4.6 + 1, truncated to 5.
                            BigDecimal a = BigDecimal.valueOf(Double.parseDouble(progressStep));
                            BigDecimal b = BigDecimal.valueOf(Double.parseDouble(ci.MSI_Score));
                            BigDecimal[] divideAndRemainderOFb = b.divideAndRemainder(a);
                            System.out.println(divideAndRemainderOFb[1]);
                            int maxValue = (int) ((divideAndRemainderOFb[1].doubleValue() == 0) ? Float
                                    .parseFloat(ci.MSI_Score) / Float.parseFloat(progressStep) : Float
                                    .parseFloat(ci.MSI_Score) / Float.parseFloat(progressStep) + 1);
                            sb.setMax(maxValue);

                            TextView tv = itemHolder.segSeekBar.getTextValue();
                            // An unscored slider starts empty at 0 in mode "1", or full with full
                            // marks written into the item in mode "0".
                            if (ci.Item_Score.equals("-1")) {
                                if (modelValueStr.equals("1")) {
                                    tv.setText("");
                                    sb.setProgress(0);
                                } else {
                                    sb.setProgress(sb.getMax());
                                    String score = String.valueOf(ci.MSI_Score);
                                    ci.Item_Score = score;
                                    tv.setText(score);
                                }

                                tvActual.setText(df.format(getSum(1)));
                            } else {

                                // A saved score becomes a slider position the same way, rounding
                                // up: 7.5 with step 0.5 gives 15.
                                int progress = (int) ((Float.parseFloat(ci.Item_Score) % Float
                                        .parseFloat(progressStep) == 0) ? Float
                                        .parseFloat(ci.Item_Score)
                                        / Float.parseFloat(progressStep)
                                        : Float.parseFloat(ci.Item_Score)
                                        / Float.parseFloat(progressStep) + 1);
                                sb.setProgress(progress);
                                tv.setText(ci.Item_Score);
                            }
                        } else if (ci.Score_Type.equals("1")) {
                            // Rating rows: an unrated item gets every star and full marks in mode
                            // "0"; a rated one restores its stars and shown score.
                            itemHolder.segSeekBar.setFlag(1);
                            itemHolder.segSeekBar.setChildrenItem(ci);
                            itemHolder.segSeekBar.init();

                            SimpleRatingBar rateBar = itemHolder.segSeekBar.getRateBar();
                            TextView tv = itemHolder.segSeekBar.getTextValue();

                            if (ci.rating.equals("-1")) {
                                if (modelValueStr.equals("0")) {

                                    // Full stars equal the number of options in item_detail_list.
                                    rateBar.setRating(ci.item_detail_list.size());
                                    String score = String.valueOf(ci.MSI_Score);
                                    ci.Item_Score = score;
                                }
                                tvActual.setText(df.format(getSum(1)));
                            } else {
                                rateBar.setRating(Float.valueOf(ci.rating));
                                tv.setText(ci.Item_Score);
                            }
                            TextView tvDetail = itemHolder.segSeekBar.getDetailValue();
                            tvDetail.setText(ci.detail);

                        } else if (ci.Score_Type.equals("2")) {

                            // Yes/no rows: "-1" means untouched and, in mode "0", takes full marks
                            // with the toggle on; "0" is off and any other value is on.
                            itemHolder.segSeekBar.setFlag(2);
                            itemHolder.segSeekBar.setChildrenItem(ci);
                            itemHolder.segSeekBar.init();


                            TextView tv = itemHolder.segSeekBar.getTextValue();

                            // An unscored row leaves the score label as the view set it.
                            if (!ci.Item_Score.equals("-1")) {
                                tv.setText(ci.Item_Score);
                            }

                            ToggleButton YesOrNo = itemHolder.segSeekBar.getYesOrNo();
                            if (ci.yesorno.equals("-1")) {
                                if (modelValueStr.equals("0")) {
                                    String score = String.valueOf(ci.MSI_Score);
                                    ci.Item_Score = score;
                                    YesOrNo.setChecked(true);
                                }
                                tvActual.setText(df.format(getSum(1)));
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
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Called with 0 when the list comes back to the top and 1 when it scrolls away.
     */
    private void toolbarAnim(final int state) {


    }

    /**
     * Views cached on each group row through setTag.
     */
    class GroupHolder {
        public TextView txt;

        private LinearLayout ll_parent_background;
    }

    /**
     * Views cached on each criterion row through setTag.
     */
    class ItemHolder {

        TextView itemNeiRong;

        SegmentSeekBarView segSeekBar;

        TextView itemFenZhi;

        LinearLayout ll_score_listview_background;
    }

    /**
     * Converts dp to pixels with rounding: 10 dp at density 2.75 gives 27.5 + 0.5, so 28.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources()
                .getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }


    /**
     * 将签名图片写入应用文件目录并返回路径
     */
    private String createFile() {


        // The path is chosen before writing, so if writing throws IOException it is still
        // returned.
        String path = null;
        ByteArrayOutputStream baos = null;
        try {
            String sign_dir = getApplicationContext().getFilesDir()
                    .getAbsolutePath() + File.separator;
            // A millisecond timestamp names each file, so a new signature gets its own file in the
            // app's private files folder.
            path = sign_dir + System.currentTimeMillis() + ".png";
            baos = new ByteArrayOutputStream();
            // The quality value has no effect on PNG, which is lossless.
            mSignBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] photoBytes = baos.toByteArray();

            if (photoBytes != null) {
                new FileOutputStream(new File(path))
                        .write(photoBytes);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return path;
    }


    private LinearLayout titleL;

    /**
     * Builds the comment row: a plus icon and an "add comment" label, plus a hidden text view for
     * an existing comment. The new views are kept in tv1, tv2 and tv3, so a later call replaces
     * them.
     */
    private LinearLayout addComment() {

        Comment = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Comment.setMargins(20, 10, 0, 10);
        LinearLayout view = new LinearLayout(this);
        view.setLayoutParams(Comment);
        view.setOrientation(LinearLayout.HORIZONTAL);


        LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout.LayoutParams vlp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        vlp.gravity = Gravity.CENTER_VERTICAL;
        vlp2.gravity = Gravity.CENTER_VERTICAL;

        tv1 = new ImageView(this);
        tv2 = new TextView(this);
        tv3 = new TextView(this);
        tv1.setLayoutParams(vlp);
        tv2.setLayoutParams(vlp2);

        tv1.setBackgroundResource(R.drawable.plus);
        tv2.setText("添加评语");

        tv2.setTextSize(14);

        // The label size is scaled like the submit button's: by 0.75 on tablets and 0.95 on
        // phones, times the layout and density scales; tv3 gets the same size.
        float textSize = tv2.getTextSize();
        if (Tools.isTabletDevice(this)) {
            tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (SupportDisplay.mLayoutScale * textSize * SupportDisplay.mDensityScale * 0.75));
            tv3.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (SupportDisplay.mLayoutScale * textSize * SupportDisplay.mDensityScale * 0.75));
        } else {
            tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (SupportDisplay.mLayoutScale * textSize * SupportDisplay.mDensityScale * 0.95));
            tv3.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (SupportDisplay.mLayoutScale * textSize * SupportDisplay.mDensityScale * 0.95));
        }
        tv2.setTextColor(getResources().getColor(R.color.black));
        tv2.setPadding(calculateDpToPx(10), 0, 0, 0);

        view.addView(tv1);
        view.addView(tv2);
        view.addView(tv3);

        // The comment view starts hidden; onActivityResult and the remark handling in onCreate
        // switch between it and the prompt.
        tv3.setVisibility(View.GONE);
        tv3.setPadding(0, 10, 0, 10);
        return view;
    }

    /**
     * Same dp-to-pixel rounding as dip2px, using this activity's resources.
     */
    private int calculateDpToPx(int padding_in_dp) {
        final float scale = getResources().getDisplayMetrics().density;
        int padding_in_px = (int) (padding_in_dp * scale + 0.5f);
        return padding_in_px;
    }


    @SuppressWarnings("rawtypes")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the comment editor's request code 1 with result code 1 is handled; any other result
        // leaves the comment unchanged.
        if (requestCode == 1 && resultCode == 1) {
            // The returned text becomes the comment sent with the score; an empty string removes
            // it.
            comment = data.getStringExtra("comment");

            if (comment.equals("")) {
                tv1.setVisibility(View.VISIBLE);
                tv2.setVisibility(View.VISIBLE);
                tv3.setVisibility(View.GONE);
            } else {
                // Same layout as the remark in onCreate: the comment, two spaces, and an edit icon
                // in place of "icon".
                final Spannable content = new SpannableStringBuilder(comment + "  icon");
                CenterImageSpan span = new CenterImageSpan(this, R.drawable.edit, ImageSpan.ALIGN_BASELINE);
                content.setSpan(span, comment.length() + 2, comment.length() + 6, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                tv3.setText(content);
                tv3.setTextColor(getResources().getColor(R.color.black));
                tv1.setVisibility(View.GONE);
                tv2.setVisibility(View.GONE);
                tv3.setVisibility(View.VISIBLE);
            }
        }
    }

}
