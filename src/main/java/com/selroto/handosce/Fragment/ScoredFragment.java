/*
 * Lists the current user's locally stored scoring records from the studentinfo SQLite table as one
 * entry per mark sheet, newest first. It also offers search, a kind filter, Excel export and
 * sharing, and QR scanning to start a scoring session. Worker threads call findAllScoreNew, or
 * findAllScore for the kind filter, which deserialize each row's markdata blob into
 * MarkSheetNew.MarkData. ScoredMarkSheetGroup then groups the rows by sheet id and sorts them, and
 * a message to handler1 hands the result to MarkSheetScoredAdapter on the main thread.
 * scoredMarksheets holds the full grouped list and scoredMarksheetsBase holds the list on screen,
 * which item clicks and exports index into. handler1 and the adapter are created in onCreateView,
 * so the later refresh paths check the adapter for null before using it.
 */
package com.selroto.handosce.Fragment;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.handscore.model.MarkSheet;
import com.handscore.model.MarkSheetKind;
import com.handscore.model.MarkSheetNew;
import com.handscore.model.ScoredMarksheet;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.selroto.db.DatabaseManager;
import com.selroto.handosce.R;
import com.selroto.handosce.RegistForPadActivity;
import com.selroto.handosce.RewritePopwindow;
import com.selroto.handosce.ScoredDetailActivity;
import com.selroto.handosce.adpter.MarkSheetScoredAdapter;
import com.selroto.handosce.tools.ExcelUtil;
import com.selroto.handosce.tools.SearchViewTops;
import com.selroto.handosce.tools.Tools;
import com.selroto.handosce.tools.zzz.XListView;
import com.selroto.handosce.wxapi.Util;
import com.selroto.utils.SupportDisplay;
import com.selroto.webview.GlobalSetting;
import com.selroto.webview.MyBroadcastReceiver;
import com.selroto.webview.ProgressHUD;
import com.selroto.webview.RegisterPhoneActivity;
import com.selroto.webview.ScoreActivity;
import com.selroto.webview.tools.SoftKeyboardStateHelper;
import com.selroto.zxing.app.CaptureActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves both as the XListView's pull listener (onRefresh, onLoadMore) and as the adapter's share
 * callback (clickListener).
 */
public class ScoredFragment extends Fragment  implements XListView.IXListViewListener, MarkSheetScoredAdapter.MyClickListener {
    protected Activity mContext;
    private View mContentView;

    private XListView listView;

    /**
     * Mirrors the last onHiddenChanged value; while hidden, a keyboard-closed event only hides the
     * search cursor and does not filter.
     */
    private boolean onHidden;
    private RelativeLayout listNoData;
    private SearchViewTops searchView;
    private ImageView scan;
    private LinearLayout select_body;
    private LinearLayout select1;
    private Button select;
    MyBroadcastReceiver myReceiver;
    /**
     * Row limit passed as the LIMIT of every findAllScore query; starts at 10, grows by 10 per
     * load-more and returns to 10 on refresh.
     */
    int rowLimit = 10;
    private LinearLayout select_view;
    String kind_id = "0";
    /**
     * Once true, findAllScore builds its query from selectName and MS_Name instead of the plain
     * per-user query.
     */
    Boolean select_kind = false;
    /**
     * True while the panel select1 sits at translationX 0; false after it has been slid by -width.
     */
    Boolean select_button = true;
    public static final String BROADCAST_ACTION = "com.upload.BroadcastReceiver";
    /**
     * Natural width of select_body, used both as the panel's negative right margin and as the
     * slide distance.
     */
    int width;
    /**
     * Set by the touch listener on ACTION_UP: false when the last gesture on select moved more
     * than 5 px, so the click that follows a drag is ignored.
     */
    private boolean clickormove = true;
    private boolean hasMeasured = false;
    private int screenWidth;
    private int screenHeight;
    private int downX;
    private int downY;
    /**
     * Last layout bounds computed while dragging select_view; ACTION_UP turns left and top into
     * margins.
     */
    int left=0;
    int top=0;
    int right=0;
    int bottom=0;
    LinearLayout online;
    View content;
    List<HashMap<String,Object>> list;

    Boolean firstDownScore=false;
    public List<HashMap<String,Object>> data;


    Boolean threadOK=true;
    /**
     * Kind name and name keyword that findAllScore turns into msk_kind and marksheet_name
     * conditions.
     */
    String selectName=null;
    String MS_Name;
    private final int CAMERACODE = 911;
    private RelativeLayout LinearLayoutMain;

    List<String> listKindName;
    public List<HashMap<String,Object>> kindData;
    PopupWindow popupWindow;

    MarkSheetKind marksheekind;

    /**
     * Spinner index of the chosen kind, used to index myApp.getListKindName(); stays 0 until the
     * user picks.
     */
    int position_kind;
    private static final String TAG = "ScoredFragment";
    MarkSheetNew infos;
    private  RewritePopwindow mPopwindow;
    private  MarkSheetScoredAdapter adapter;

    private static final int REQUEST_QRCODE = 1;
    private  final int STORAGECODE=333;

    /**
     * False while findAllScoreNew is running; onHiddenChanged reads it to avoid starting a second
     * query.
     */
    private boolean findAllScoreNew=true;

    private ProgressHUD mProgressHUD;

    public IWXAPI api;

    View view;
    /**
     * Main-thread handler created in onCreateView. Message 1 reloads on a worker, 2 attaches the
     * new adapter, 3 pushes scoredMarksheets into the adapter, and 4 does the same and ends the
     * pull indicators.
     */
    Handler handler1;
    List<HashMap<String,Object>> listnew;
    /**
     * scoredMarksheets is the full grouped list; scoredMarksheetsBase is the list on screen,
     * possibly filtered by search, and is what positions from clicks and tags refer to.
     */
    List<ScoredMarksheet> scoredMarksheets;
    List<ScoredMarksheet> scoredMarksheetsBase;
    /**
     * Static path of the last exported Excel file, written by clickListener or the permission
     * callback and read when a share option is chosen.
     */
    public static String path_excel;

    /**
     * 广播接收
     */
    @Override
    public void onStart() {

        // Only a "score" or UploadService broadcast whose "completed" extra equals "completed"
        // triggers a reload. The query runs on a worker thread, and the list is applied on the
        // main thread through message 3.
        myReceiver = new MyBroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                String completed = intent.getStringExtra("completed");
                if(completed!=null && completed.equals("completed")){
                    new Thread(){
                        @Override
                        public void run() {
                            super.run();


                            scoredMarksheets= ScoredMarkSheetGroup(findAllScoreNew());
                            Message message = new Message();
                            message.what = 3;
                            handler1.sendMessage(message);
                            Log.i("zzz", "complete");
                        }
                    }.start();

                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("score");
        intentFilter.addAction(BROADCAST_ACTION);
        // Registered through LocalBroadcastManager, so only broadcasts sent in this process reach
        // it; onStop removes it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(myReceiver, intentFilter);

        super.onStart();
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GlobalSetting application = (GlobalSetting) getActivity().getApplication();

    }

    //加载数据库
    @Override
    public void onResume() {
        // The adapter is built by the worker thread in onCreateView, so a resume that happens
        // before that thread finishes skips the reload.
        if(adapter!=null) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    scoredMarksheets= ScoredMarkSheetGroup(findAllScoreNew());

                    Log.i("ScoredFragment", "run1 ");
                    // Message 3 assigns scoredMarksheetsBase again from scoredMarksheets, so the
                    // on-screen list ends up unfiltered either way.
                    scoredMarksheetsBase   = scoredMarksheets;
                    Message message = new Message();
                    message.what = 3;
                    handler1.sendMessage(message);


                }
            }.start();
        }
        super.onResume();
    }
    @SuppressLint("HandlerLeak")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Log.i("ScoredFragment", "onCreateView: ");
        mContext = getActivity();
        // The view is inflated without attaching, and the container adds it after this method
        // returns.
        mContentView = inflater.inflate(R.layout.handosec_scored_fragment, container, false);

        // 屏幕适配代码，控制所有控件的位置与尺寸
        LinearLayoutMain = (RelativeLayout) mContext.findViewById(R.id.LinearLayoutMain3);
        if (LinearLayoutMain != null) {
            SupportDisplay.resetAllChildViewParam(LinearLayoutMain, true);
        }

        //为了获取全局变量
        final GlobalSetting myApp = (GlobalSetting) getActivity().getApplication();
        //以下IWXAPI类的作用是注册一个API到微信中，获得认证才可以调用接口
        api = myApp.api;

        initView();
        // The handler is created here on the main thread; every worker in this class posts to it
        // and never touches views directly.
        handler1=new Handler() {
            public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {

                        // Message 1 runs the query off the main thread and then chains into
                        // message 3 to apply the result.
                        case 1:new Thread(){
                            @Override
                            public void run() {
                                super.run();
                                scoredMarksheets= ScoredMarkSheetGroup(findAllScoreNew());

                                Message message = new Message();
                                message.what = 3;
                                handler1.sendMessage(message);


                            }

                        }.start();
                            break;
                        // Message 2 attaches the adapter built by the worker thread; setEmptyView
                        // makes listNoData appear when the adapter has no rows.
                        case 2: listView.setAdapter(adapter);
                            listView.setEmptyView(listNoData);
                            onLoad();
                            break;

                        case 3:
                             if(adapter!=null){
                                 // The assignment inside the call resets the on-screen list to the
                                 // full list, which drops any search filter in effect.
                                 adapter.updateData(scoredMarksheetsBase = scoredMarksheets);
                             }

                            break;
                        // Message 4 is sent only by onRefresh and onLoadMore, so onLoad is called
                        // here to stop the header and footer indicators.
                        case 4: adapter.updateData(scoredMarksheetsBase = scoredMarksheets);
                            onLoad();
                            break;
                    }
            }
        };
        // Kept in a local because `this` inside the Thread subclass would refer to the thread; the
        // adapter calls back into clickListener through it.
        final ScoredFragment fragment=this;
          new Thread(){
            @Override
            public void run() {
                super.run();
                // The raw rows are also stored in data; scoredMarksheetsBase is set after the
                // message is posted, and message 2 does not read it.
                data=findAllScoreNew();
                scoredMarksheets= ScoredMarkSheetGroup(data);
                adapter = new MarkSheetScoredAdapter(getActivity(), scoredMarksheets,fragment);
                Log.i("ScoredFragment", "adapter");
                Message message = new Message();
                message.what = 2;
                handler1.sendMessage(message);
                scoredMarksheetsBase   = scoredMarksheets;
            }
        }.start();
        return mContentView;
    }

    private void initView() {
        //扫一扫
        scan = (ImageView) mContentView.findViewById(R.id.scan);
        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //请求权限，相机权限，写入存储权限
                String[] permArray=new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // Requests any missing permission with CAMERACODE; if that happens,
                // onRequestPermissionsResult opens the scanner once the camera is granted.
                if(Tools.isPermissionsAllGrantedFragment(ScoredFragment.this,permArray,CAMERACODE,"获取您的相机和存储权限是为了扫码")){
                    if(Tools.isHaveCameraPermission()){
                        Intent intent = new Intent(mContext, CaptureActivity.class);
                        // The scan result comes back to onActivityResult under REQUEST_QRCODE.
                        startActivityForResult(intent, REQUEST_QRCODE);
                    }else{
                        Tools.dialog(mContext);
                    }
                }
            }
        });

        //搜索框
        searchView = (SearchViewTops) mContentView.findViewById(R.id.searchView);
        // The cursor stays hidden until the field is tapped or focused, and is hidden again on an
        // IME action or when the keyboard closes.
        searchView.setCursorVisible(false);
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                searchView.setCursorVisible(true);
            }
        });
        searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                searchView.setCursorVisible(true);

            }
        });
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // 隐藏软键盘

                InputMethodManager manager = (InputMethodManager) mContext
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // HIDE_NOT_ALWAYS hides the keyboard unless it was forced open. The filtering
                // itself runs in onSoftKeyboardClosed, which this closing triggers.
                manager.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);

                searchView.setCursorVisible(false);
                // Returning true consumes the editor action, so the field does not run its default
                // action.
                return true;
            }
        });
        listnew = data;
        ScoredMarkSheetGroup(listnew);


        select_view = (LinearLayout)mContentView.findViewById(R.id.select_view);

        listNoData = (RelativeLayout) mContentView.findViewById(R.id.listNoData2);

        final GlobalSetting myApp = (GlobalSetting) getActivity().getApplication();
        //筛选标准按钮
        select= (Button) mContentView.findViewById(R.id.select);

        select1 = (LinearLayout)mContentView.findViewById(R.id.select1);
        SupportDisplay.resetAllChildViewParam(select1, true);


        select_body=(LinearLayout)mContentView.findViewById(R.id.select_body);

        // The panel is anchored to the right with a right margin of -width, so select_body starts
        // off-screen. measure(0,0) measures with unspecified specs and gives the content's natural
        // width. For example, with width 300 the margin is -300 and a translationX of -300 brings
        // the panel fully into view.
        FrameLayout.LayoutParams lp= new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,Gravity.RIGHT);
        select_body.measure(0,0);
        width = select_body.getMeasuredWidth();
        lp.setMargins(0,0,-width,0);
        select1.setLayoutParams(lp);

        //筛选标准按钮点击
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(clickormove) {
                    // While the kind names are not cached, a click fetches them instead of opening
                    // the panel; a later click opens it.
                    if (myApp.getListKindName()!=null) {
                        if (select_button) {

                            ObjectAnimator.ofFloat(select1, "translationX", 0, -width).setDuration(500).start();
                            select_button = false;
                        } else {

                            ObjectAnimator.ofFloat(select1, "translationX", -width, 0).setDuration(500).start();
                            select_button = true;
                        }
                    }else{
                        getMarkSheetKind();
                    }
            }

            }
        });
        //spinner//

        Spinner spinner = (Spinner) mContentView.findViewById(R.id.spinner_online);
        // The spinner is filled here only when kind names are already cached on the application;
        // otherwise getMarkSheetKind fills it after its request completes.
        if(myApp.getListKindName()!=null){
            ArrayAdapter<String> adapterSpinner = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, myApp.getListKindName());
            adapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapterSpinner);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    position_kind = position;


                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        content=online;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        /**
         * 筛选按钮移动
         */
        select.setOnTouchListener(new View.OnTouchListener() {
            int lastX, lastY;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                View view1;
                view1= select_view;
                int ea = event.getAction();
                switch(ea){
                    // Both the running reference point and the gesture start are recorded; the
                    // start is used on ACTION_UP to tell a tap from a drag.
                    case MotionEvent.ACTION_DOWN: lastX = (int)event.getRawX();
                        lastY = (int)event.getRawY();
                        downX = lastX;
                        downY = lastY;
                        break;

                    // The delta is taken from the previous event, not from the start, so each move
                    // shifts the view by only the latest step.
                    case MotionEvent.ACTION_MOVE: int dx = (int)event.getRawX() - lastX;
                        int dy = (int)event.getRawY() - lastY;
                        left = view1.getLeft() + dx;
                        top = view1.getTop() + dy;
                        right = view1.getRight() + dx;
                        bottom = view1.getBottom() + dy;
                        // The view is kept between the left and right edges of online, keeping its width.
                        if(left<0){
                            Log.i("ScoredFragment", "onTouch:1 ");
                            left=0;
                            right=left+view1.getWidth();
                        }
                        if(right>online.getWidth()){
                            Log.i("ScoredFragment", "right"+right+"online.getWidth()"+online.getWidth());
                            Log.i("ScoredFragment", "onTouch:2 ");
                            right=online.getWidth();
                            left=right-view1.getWidth();
                        }
                        if(top<0){
                            Log.i("ScoredFragment", "onTouch:3 ");
                            top=0;
                            bottom=top+view1.getHeight();
                        }
                        if(bottom>online.getHeight()){
                            Log.i("ScoredFragment", "onTouch:4 ");
                            bottom=online.getHeight();
                            top=bottom-view1.getHeight();
                        }
                        // layout() moves the view at once without a layout pass; the margins set
                        // on ACTION_UP keep the position when the parent lays out again.
                        view1.layout(left, top, right, bottom);
                        lastX = (int)event.getRawX();
                        lastY = (int)event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // Persisting left and top as margins assumes the LayoutParams of
                        // select_view are LinearLayout.LayoutParams, as the cast requires.
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)select_view.getLayoutParams();
                        layoutParams.setMargins(left, top, 0, 0);
                        select_view.setLayoutParams(layoutParams);
                        // Any axis moving more than 5 px counts as a drag: a release 3 px from the
                        // start is a click, 8 px is a move.
                        if (Math.abs((int) (event.getRawX() - downX)) > 5 || Math.abs((int) (event.getRawY() - downY)) > 5){
                            clickormove = false;
                            break;}
                        else clickormove =  true;
                }
                // Returning false lets the click listener still see the gesture, which is why it
                // checks clickormove.
                return false;
            }
        });

        final EditText edt_kind= (EditText) mContentView.findViewById(R.id.edit_kind);
        Button select_online= (Button) mContentView.findViewById(R.id.select_online);
        //查询：所选类别（列表的第一项为全部）与名称关键字
        select_online.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This requires myApp.getListKindName() to be loaded. position_kind is 0 until the
                // spinner reports a selection.
                MS_Name = edt_kind.getText().toString();
                selectName = myApp.getListKindName().get(position_kind);
                select_kind = true;
                // findAllScore runs synchronously on the main thread here, and its grouped result
                // replaces the on-screen list.
                adapter.updateData(scoredMarksheetsBase = ScoredMarkSheetGroup(findAllScore()));
            }
        });

        listView = (XListView)mContentView.findViewById(R.id.list1);

        // Pull-down calls onRefresh, and pull-up or reaching the end calls onLoadMore; both finish
        // through message 4.
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);
        listView.setAutoLoadEnable(true);

        listView.setXListViewListener(this);
        listView.setRefreshTime(getTime());

        /**
         * 成绩单点击进入成绩详情
         */
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                Intent intent = new Intent(mContext, ScoredDetailActivity.class);
                // The detail screen reads the list shown (filtered or not) from the application
                // object; only the index travels in the intent.
                myApp.setScoredlist(scoredMarksheetsBase);
                // The list position is shifted down by one, so list position 1 opens entry 0 of
                // the list handed to the application.
                intent.putExtra("position",i-1);
                startActivity(intent);

            }
        });

    }

    @Override
    public void onPause() {
        Log.i("ScoredFragment", "onPause: ");
        super.onPause();

        // Slides the panel back when the fragment pauses, so it is closed when the screen returns.
        if(!select_button){

            select_button=true;

            ObjectAnimator.ofFloat(select1, "translationX", -width,0).setDuration(500).start();

        }
    }

    @Override
    public void onStop() {
        Log.i("ScoredFragment", "onStop: ");
        super.onStop();
        // onStart registers a new receiver each time.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(myReceiver);
        // The HUD is cleared to null so that getScanMarkSheet's callback, which checks for null,
        // does not dismiss it twice.
        if(mProgressHUD!=null){
            mProgressHUD.dismiss();
            mProgressHUD = null;
        }
        if(!select_button){
            select_button=true;
            ObjectAnimator.ofFloat(select, "translationX", -width,0).setDuration(500).start();

        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // online is part of the activity's layout, so it can only be looked up once the activity
        // exists; it bounds the drag and hosts the keyboard watcher.
        online = (LinearLayout)mContext.findViewById(R.id.onlineSize2);
        SupportDisplay.resetAllChildViewParam(online, true);

        //监听系统键盘打开或关闭
        SoftKeyboardStateHelper softKeyboardStateHelper =
                new SoftKeyboardStateHelper(online);
        softKeyboardStateHelper.addSoftKeyboardStateListener(new SoftKeyboardStateHelper.SoftKeyboardStateListener() {
            @Override
            public void onSoftKeyboardOpened(int keyboardHeightInPx) {
            }

            @Override
            public void onSoftKeyboardClosed() {
                if(!onHidden) {
                    Log.i("SoftKeyboardClosed", "OnLineFragment");
                    selectName = "全部";
                    // An empty search box clears MS_Name so that findAllScore skips the name
                    // condition.
                    if (searchView.getText().toString().equals("")) {
                        MS_Name = null;
                    } else {
                        MS_Name = searchView.getText().toString();
                    }

                    select_kind = true;
                    // The list is filtered in memory from scoredMarksheets, not re-queried. Names
                    // are URL-decoded and matched by substring against the trimmed text, so an
                    // empty box keeps every entry.
                    scoredMarksheetsBase = new ArrayList<>();
                    for (int i = 0; i < scoredMarksheets.size(); i++) {
                        try {
                            String name = URLDecoder.decode(scoredMarksheets.get(i).getMarksheetName(), "UTF-8");
                            if (name.contains(searchView.getText().toString().trim())) {
                                scoredMarksheetsBase.add(scoredMarksheets.get(i));

                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    adapter.updateData(scoredMarksheetsBase);

                    searchView.setCursorVisible(false);
                }else{
                    searchView.setCursorVisible(false);
                }

            }
        });
    }





    /**
     * 历史成绩查询
     */
    private List<HashMap<String,Object>> findAllScore(){
        // The row limit is rowLimit, newest _id first. onLoadMore raises it by 10 and onRefresh resets it
        // to 10.
        String[] columns = new String[] {"_id", "name", "number","score","markdata","image","image_face","osce_user_name","osce_original_grade","osce_time","upload","uid","remark"};
        list=new ArrayList<>();
        // Every path from here reaches the closeDatabase call below, so opens and closes stay
        // paired through DatabaseManager.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        GlobalSetting myApp = (GlobalSetting)mContext.getApplication();

        Cursor cursor = null;

        // Without a user id no query runs, and the method returns the fresh empty list.
        if(myApp.getU_ID()!=null){
            if(myApp.getKindData()!=null){
            }

            // select_kind becomes true after 查询, which sets selectName to the chosen kind, or after
            // a keyboard close, which sets it to "全部".
            if(select_kind){

                // When selectName is null the cursor stays null and the result is empty.
                if(selectName!=null) {

                    if (selectName.equals("全部")) {
                        if (MS_Name != null && !MS_Name.equals("")) {

                            Log.i("ScoredFragment", "first1");
                            // The keyword is wrapped in %, so marksheet_name matches it as a
                            // substring; rows must also match the application's group id.
                            cursor = db.query("studentinfo", columns, "osce_user_name=? and marksheet_name like? and group_id=?", new String[]{myApp.getU_ID(), "%" + MS_Name + "%",myApp.getGroupId()}, null, null, "_id desc", "" + rowLimit);

                        } else {
                            Log.i("ScoredFragment", "first2");
                            cursor = db.query("studentinfo", columns, "osce_user_name=? and group_id=?", new String[]{myApp.getU_ID(),myApp.getGroupId()}, null, null, "_id desc", "" + rowLimit);

                        }
                    } else {
                        Log.i("ScoredFragment", "first3");
                        if (MS_Name != null && !MS_Name.equals("")) {

                            cursor = db.query("studentinfo", columns, "osce_user_name=? and marksheet_name like? and msk_kind=? and group_id=?", new String[]{myApp.getU_ID(), "%" + MS_Name + "%",selectName,myApp.getGroupId()}, null, null, "_id desc", "" + rowLimit);
                        } else {
                            Log.i("ScoredFragment", "first4");
                            cursor = db.query("studentinfo", columns, "osce_user_name=? and msk_kind=? and group_id=?", new String[]{myApp.getU_ID(),selectName,myApp.getGroupId()}, null, null, "_id desc", "" + rowLimit);
                        }
                    }

                }
            }else {


                Log.i("ScoredFragment", "first");
                // Storing an empty group id here means later filtered queries bind "" rather than
                // null.
                if(myApp.getGroupId()==null){
                    myApp.setGroupId("");
                }
                // This unfiltered branch matches on user and a non-empty name only, so group_id
                // plays no part in it.
                cursor = db.query("studentinfo", columns, "osce_user_name=? and name!=?", new String[]{myApp.getU_ID(), ""}, null, null, "_id desc", "" + rowLimit);

            }


            if (cursor!=null&&cursor.getCount()>0){
                MarkSheetNew.MarkData markDatanew = null;
                while (cursor.moveToNext()){
                    HashMap<String, Object> map = new HashMap<>();

                    // Indexes follow the columns array: 4 is markdata, a Java-serialized MarkData
                    // object; 5 is image, 6 image_face, 8 osce_original_grade, 9 osce_time, 10
                    // upload, 11 uid and 12 remark.
                    byte[] data = cursor.getBlob(4);
                    ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(data);
                    ObjectInputStream inputStream = null;
                    try {
                        inputStream = new ObjectInputStream(arrayInputStream);
                        // A blob written from the older MarkSheet.MarkData type fails this cast,
                        // and the catch below converts it.
                        markDatanew = (MarkSheetNew.MarkData)inputStream.readObject();
                        inputStream.close();
                        arrayInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }catch (ClassCastException e){
                        // 旧版评分表数据，通过Gson转换为新版结构
                        if(e.toString().contains("java.lang.ClassCastException")){
                            try {
                                MarkSheet.MarkData markDataold = null;
                                Log.i("ScoredFragment", "select: 3333");
                                arrayInputStream = new ByteArrayInputStream(data);
                                inputStream = new ObjectInputStream(arrayInputStream);
                                markDataold = (MarkSheet.MarkData)inputStream.readObject();
                                inputStream.close();
                                arrayInputStream.close();

                                // The conversion goes through JSON, so only fields whose names
                                // match between the old and new MarkData types carry over.
                                Gson gson = new Gson();
                                String jsonstr = gson.toJson(markDataold);
                                markDatanew = gson.fromJson(jsonstr, MarkSheetNew.MarkData.class);
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            } catch (ClassNotFoundException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                    map.put("id", cursor.getInt(0));
                    map.put("marksheet", markDatanew);
                    map.put("name", cursor.getString(1));
                    map.put("number", cursor.getString(2));
                    // The "score" key holds the float column score, while "osce_original_grade"
                    // receives the string from column 8.
                    map.put("score",cursor.getFloat(3));
                    byte[] imageBytes = cursor.getBlob(5);
                    String score=cursor.getString(8);
                    String osce_time=cursor.getString(9);
                    String upload=cursor.getString(10);
                    // The "ScoreInfo_ID" entry is taken from the uid column.
                    String ScoreInfo_ID=cursor.getString(11);
                    // String.valueOf turns a null image_face into the text "null" rather than
                    // leaving it null.
                    String img_face = String.valueOf(cursor.getString(6));

                        map.put("img", imageBytes);
                        map.put("img_face", img_face);
                        map.put("osce_original_grade", score);
                        map.put("osce_time", osce_time);
                        map.put("upload", upload);
                        map.put("ScoreInfo_ID", ScoreInfo_ID);
                        map.put("Remark", cursor.getString(12));
                        list.add(map);

                }
            }

        }
        if (cursor != null) {
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();

        return list;
    }
    /**
     * 历史成绩查询，按时间倒序查询全部成绩；查询进行中时直接返回上次的结果
     */
    private List<HashMap<String,Object>> findAllScoreNew(){
        // Cleared here and restored at the end; onHiddenChanged only starts a query while it is
        // true.
        findAllScoreNew =false;
        Log.i("ScoredFragment", "run2 ");
        //全局变量myapp
        final GlobalSetting myApp = (GlobalSetting)mContext.getApplication();
            // The application's scoredData flag gates the query. A call that finds it false skips
            // the database entirely and returns the list field as it currently stands.
            if(myApp.isScoredData()){
                myApp.setScoredData(false);
                String[] columns = new String[] {"_id", "name", "number","score","markdata","image","image_face","osce_user_name","osce_original_grade","osce_time","upload","uid","remark"};
                list=new ArrayList<>();
                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

                Cursor cursor = null;

                if(myApp.getU_ID()!=null){
                    if(myApp.getGroupId()==null){
                        myApp.setGroupId("");
                    }
                    // Reads every row of the current user that has a non-empty name, newest
                    // osce_time first. No row limit applies here, so the counter rowLimit that the pull
                    // callbacks change has no effect on this query.
                    cursor = db.query("studentinfo", columns, "osce_user_name=? and name!=?", new String[]{myApp.getU_ID(),""}, null, null, "osce_time desc",null);


                    if (cursor!=null&&cursor.getCount()>0){
                        MarkSheetNew.MarkData markDatanew = null;
                        while (cursor.moveToNext()){
                            HashMap<String, Object> map = new HashMap<>();
                            // Same column layout and old-format conversion as in findAllScore.
                            byte[] data = cursor.getBlob(4);
                            ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(data);
                            ObjectInputStream inputStream = null;
                            try {
                                inputStream = new ObjectInputStream(arrayInputStream);
                                markDatanew = (MarkSheetNew.MarkData)inputStream.readObject();
                                inputStream.close();
                                arrayInputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }catch (ClassCastException e){
                                // 旧版评分表数据，通过Gson转换为新版结构
                                if(e.toString().contains("java.lang.ClassCastException")){
                                    try {
                                        MarkSheet.MarkData markDataold = null;
                                        Log.i("ScoredFragment", "select: 3333");
                                        arrayInputStream = new ByteArrayInputStream(data);
                                        inputStream = new ObjectInputStream(arrayInputStream);
                                        markDataold = (MarkSheet.MarkData)inputStream.readObject();
                                        inputStream.close();
                                        arrayInputStream.close();

                                        Gson gson = new Gson();
                                        String jsonstr = gson.toJson(markDataold);
                                        markDatanew = gson.fromJson(jsonstr, MarkSheetNew.MarkData.class);
                                        URLDecoder.decode(markDatanew.MS_Name,"UTF-8");
                                    } catch (IOException e1) {
                                        e1.printStackTrace();
                                    } catch (ClassNotFoundException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            }

                            map.put("id", cursor.getInt(0));
                            map.put("marksheet", markDatanew);
                            map.put("name", cursor.getString(1));
                            map.put("number", cursor.getString(2));
                            map.put("score",cursor.getFloat(3));
                            byte[] imageBytes = cursor.getBlob(5);
                            String score=cursor.getString(8);
                            String osce_time=cursor.getString(9);
                            // Rows with no osce_time get the current time written back, so later
                            // loads can parse and sort them; the map built in this pass still
                            // carries the old empty value.
                            if(cursor.getString(9)==null||cursor.getString(9).equals("")){
                                ContentValues cv = new ContentValues();
                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                String date = formatter.format(new Date());
                                cv.put("osce_time",date);
                                db.update("studentinfo",cv,"_id = ?",new String[] {cursor.getString(0)});

                            }
                            String upload=cursor.getString(10);
                            String ScoreInfo_ID=cursor.getString(11);
                            String img_face = String.valueOf(cursor.getString(6));


                                map.put("img", imageBytes);
                                map.put("img_face", img_face);
                                map.put("osce_original_grade", score);
                                map.put("osce_time", osce_time);
                                map.put("upload", upload);
                                map.put("ScoreInfo_ID", ScoreInfo_ID);
                                map.put("Remark", cursor.getString(cursor.getColumnIndex("remark")));
                                list.add(map);

                        }
                    }

                }

                if (cursor != null) {
                    cursor.close();
                }
                DatabaseManager.getInstance().closeDatabase();

            }

        // Reopens the gate for the next caller whether or not this call ran the query.
        myApp.setScoredData(true);

        findAllScoreNew =true;
        return list;
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        onHidden=hidden;
        // On becoming visible again, the list is reloaded only if no load is running; message 3 is
        // sent either way and re-applies whatever scoredMarksheets holds.
        if(!hidden){

            new Thread(){
                @Override
                public void run() {
                    super.run();
                    if (findAllScoreNew){
                        scoredMarksheets= ScoredMarkSheetGroup(findAllScoreNew());
                    }

                    Message message = new Message();
                    message.what = 3;
                    handler1.sendMessage(message);
                }
            }.start();


        }
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // This resumes the export that clickListener left off, using the stored view's tag as the
        // row index into the list shown.
        if(requestCode==STORAGECODE&&Tools.isPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // view is the share button stored by clickListener, so its tag still names the row
            // that was tapped before the permission prompt.
            int postion = (int) view.getTag();
            try {
                path_excel = ExcelUtil.writeExcel(getActivity(),scoredMarksheetsBase.get(postion),scoredMarksheetsBase.get(postion).get("name").toString() + "的成绩单");

            } catch (Exception e) {
                e.printStackTrace();
            }
            /*  导出分享  */

            mPopwindow = new RewritePopwindow(getActivity(), itemsOnClick);
            mPopwindow.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
        // Completes a scan that was waiting for the camera permission.
        if(requestCode==CAMERACODE&& Tools.isPermission(mContext, Manifest.permission.CAMERA)){
            Intent intent = new Intent(mContext, CaptureActivity.class);
            startActivityForResult(intent, REQUEST_QRCODE);
        }
    }
    /**
     * adapter分享接口的实现
     */
    @Override
    public void clickListener(View v) {

        // Stored so that onRequestPermissionsResult can reuse the tag and anchor the popup after a
        // permission prompt.
        view=v;

        final GlobalSetting myApp = (GlobalSetting)mContext.getApplication();
        // A user id of "-1" is treated as a guest: the guest is asked to register instead of
        // exporting.
        if("-1".equals(myApp.getU_ID())){
            dialog("游客分享需要注册为正式用户");
        }else if(Tools.isPermissionGrantedFragment(ScoredFragment.this, Manifest.permission.WRITE_EXTERNAL_STORAGE,STORAGECODE,"获取您的存储权限是为了分享成绩单")){

            int postion = (int) v.getTag();
            Log.i("path_excel","1111111111");
            try {
                // The view's tag, set by the adapter, is the row of the list shown; its sheet entry
                // holds the newest score of that sheet, which is exported.
                path_excel = ExcelUtil.writeExcel(getActivity(),scoredMarksheetsBase.get(postion),scoredMarksheetsBase.get(postion).get("name").toString() + "的成绩单");
                Log.i("path_excel",path_excel);
                /*  导出分享  */
                mPopwindow = new RewritePopwindow(getActivity(), itemsOnClick);
                // The popup's buttons report to itemsOnClick, which shares the file at path_excel.
                mPopwindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 为弹出窗口实现监听类
     */
    private View.OnClickListener  itemsOnClick = new View.OnClickListener(){
        public void onClick(View v) {
            // The popup is dismissed and the window's dimming undone before the chosen action
            // runs.
            mPopwindow.dismiss();
            mPopwindow.backgroundAlpha(getActivity(), 1f);
            switch (v.getId()) {
                case R.id.email:
                    //email分享
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    File file = new File(path_excel);
                    Uri u = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        u = FileProvider.getUriForFile(mContext, "com.selroto.handosce.fileprovider", file);
                        intent.putExtra(Intent.EXTRA_STREAM, u);
                    } else {
                        intent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(file));}
                    // The intent is started without a chooser and is sent as an Excel type.
                    intent.setType("application/vnd.ms-excel");
                    getActivity().startActivity(intent);
                    break;
                case R.id.weixinghaoyou:
                    mProgressHUD=ProgressHUD.show(mContext, "正在加载", true, true,null);
                    new Thread(new Runnable() {
                        public void run() {
                            Intent share_intent = new Intent();
                            share_intent.setAction(Intent.ACTION_SEND);//设置分享行为
                            // The intent names an explicit component of the messaging app, so only
                            // that activity can receive it.
                            ComponentName cn = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
                            share_intent.setComponent(cn);
                            Log.i("path_excel1",path_excel);
                            File file1 = new File(path_excel);
                            share_intent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(file1));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Log.i(TAG, "N");
                                // On Android N and above, this content URI replaces the file URI
                                // added just above.
                                share_intent.putExtra(Intent.EXTRA_STREAM,
                                        FileProvider.getUriForFile(mContext,
                                                "com.selroto.handosce.fileprovider",
                                                file1));
                            }  else{Log.i(TAG, "N-1");
                                share_intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file1));}
                            share_intent.setType("*/*");//设置分享内容的类型
                            startActivity(Intent.createChooser(share_intent, "发送"));
                        }
                    }).start();

                    break;
                case R.id.pengyouquan:
                    // When the IWXAPI object reports the client missing, only a toast is shown.
                    if (!api.isWXAppInstalled()) {
                        Toast.makeText(getActivity(), "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
                    }else {
                        // This option shares a web page link with a thumbnail, not the exported
                        // file.
                        WXWebpageObject webpage = new WXWebpageObject();
                        // 这里是分享的url
                        webpage.webpageUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=com.selroto.handosce";
                        //设置标题描述图片
                        WXMediaMessage msg = new WXMediaMessage(webpage);
                        msg.title = "随时考";
                        msg.description = "描述描述描述描述描述描述描述描述描述描述描述描述描述描述描述描述描述描述描述描述描述";
                        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
                        // The icon is scaled to a 150 x 150 thumbnail, and the full-size bitmap is
                        // recycled once the copy exists.
                        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150,  true);
                        bmp.recycle();
                        msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        // transaction用于唯一标识一个请求（可自定义）
                        req.transaction = String.valueOf(System.currentTimeMillis());
                        req.message = msg;
                        // 发送到用户朋友圈
                        req.scene = SendMessageToWX.Req.WXSceneTimeline;
                        api.sendReq(req);
                    }
                    break;

            }

        }
    };

    //得到markshheekind
    private void getMarkSheetKind() {
        String url = "http://";

        SharedPreferences userInfog=mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        // The server host comes from the "ipconfig" preference, with a built-in default.
        String ip=userInfog.getString("ipconfig", "203.0.113.10:8006");
        url+=ip+"/AppDataInterface/HandScore.aspx/SearchMarksheetKind";
        Ion.with(mContext)
                .load(url)
                .asJsonArray()
                .setCallback(new FutureCallback<JsonArray>() {
                    @Override
                    public void onCompleted(Exception e, JsonArray result) {
                        // On a request error nothing is cached and the panel stays unavailable
                        // until a later click retries.
                        if (e == null) {
                            Gson gson = new Gson();
                            Type type = new TypeToken<MarkSheetKind>() {
                            }.getType();


                            // Only the first element of the JSON array is read.
                            marksheekind = gson.fromJson(result.get(0), type);
                            // Kind data is cached on the application only when result is "1"; both
                            // kindData and the decoded names are stored there.
                            if (marksheekind.result.equals("1")) {
                                GlobalSetting myApp = (GlobalSetting) mContext.getApplication();
                                myApp.setMarkSheetKind(marksheekind);
                                kindData=new ArrayList<>();
                                for (int i=0;i<marksheekind.markKindList.size();i++){
                                    HashMap<String,Object> map = new HashMap<>();
                                    map.put("kindId",marksheekind.markKindList.get(i).MSK_ID);
                                    map.put("kindName",marksheekind.markKindList.get(i).MSK_Kind);
                                    kindData.add(map);
                                }
                                if(kindData!=null){
                                    myApp.setKindData(kindData);}

                                listKindName=new ArrayList<>();
                                for (int i = 0; i < marksheekind.markKindList.size(); i++) {
                                    try {
                                        // Display names are URL-decoded, while kindData keeps the
                                        // raw MSK_Kind values.
                                        listKindName.add(URLDecoder.decode(marksheekind.markKindList.get(i).MSK_Kind,"UTF-8"));
                                    } catch (UnsupportedEncodingException e1) {
                                        e1.printStackTrace();
                                    }
                                    if(listKindName!=null){
                                        myApp.setListKindName(listKindName);

                                    }
                                }

                                // The spinner is rebuilt with the fresh names, and its listener
                                // updates position_kind as in initView.
                                Spinner spinner = (Spinner) mContentView.findViewById(R.id.spinner_online);
                                if(kindData!=null){
                                    ArrayAdapter<String> adapterSpinner = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, listKindName);
                                    adapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    spinner.setAdapter(adapterSpinner);
                                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                        @Override
                                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                                            position_kind = position;//下拉列表的position就是该项的值

                                        }

                                        @Override
                                        public void onNothingSelected(AdapterView<?> parent) {

                                        }
                                    });
                                }

                            }
                        }


                    }
                });


    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("ScoredFragment", "onDestroy: ");

    }

    //上拉加载数据
    @Override
    public void onLoadMore() {
        Handler handler = new Handler();
        // The Handler is bound to the thread that calls onLoadMore, and the query starts after a
        // 2000 ms delay.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        // Raising rowLimit only affects findAllScore. The list shown here comes from
                        // findAllScoreNew.
                        rowLimit = rowLimit + 10;
                        scoredMarksheets=ScoredMarkSheetGroup(findAllScoreNew());
                        Message message = new Message();
                        // Message 4 swaps in the new list and stops the footer indicator.
                        message.what = 4;
                        handler1.sendMessage(message);
                    }
                }.start();



            }
        }, 2000);

    }

    /**
     * 下拉刷新数据
     */
    @Override
    public void onRefresh() {
        Handler handler = new Handler();
        // Same 2000 ms delay and message 4 path as onLoadMore.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        // rowLimit goes back to its initial page size of 10.
                        rowLimit = 10;
                        scoredMarksheets=ScoredMarkSheetGroup(findAllScoreNew());
                        Message message = new Message();
                        message.what = 4;
                        handler1.sendMessage(message);
                    }
                }.start();
            }
        }, 2000);

    }

    /**
     * 将图片保存到外部存储的temp目录，返回文件路径，失败时返回空字符串
     */
    public String saveImage(Bitmap bmp) {
        // The file is named after the current time in milliseconds. The temp directory is not
        // created here, so if it is missing, opening the stream fails and "" is returned.
        String path = "/temp/"+System.currentTimeMillis()+".png";
        String pathReturn = "";
        File file = new File(Environment.getExternalStorageDirectory(), path);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // PNG is lossless, so the quality argument 100 has no effect on the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            pathReturn = file.getPath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return  pathReturn;
    }

    public void dialog(String str) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(
                mContext, AlertDialog.THEME_HOLO_LIGHT);
        dialog.setMessage(str);
        dialog.setTitle("提示");
        dialog.setPositiveButton("注册",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent;
                        if(Tools.isTabletDevice(mContext)) {
                            intent = new Intent(mContext, RegistForPadActivity.class);
                        }else{
                            intent = new Intent(mContext, RegisterPhoneActivity.class);}
                        // reg=1 for request 1 is the one-screen registration, which answers 2 once the guest is a user
                        intent = new Intent(mContext, com.selroto.webview.RegisterActivity.class).putExtra("reg", 1);
                        // Request code 1 comes back to onActivityResult, where a result code of 2
                        // reloads the list.
                        startActivityForResult(intent, 1);
                    }
                });
        dialog.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                    }
                });
        dialog.create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After registration succeeds the list is reloaded off the main thread, but only once the
        // adapter exists.
        if(requestCode == 1 && resultCode == 2){

            new Thread() {
                @Override
                public void run() {
                    super.run();
                    if(adapter!=null) {
                        scoredMarksheets = ScoredMarkSheetGroup(findAllScoreNew());
                        Message message = new Message();
                        message.what = 3;
                        handler1.sendMessage(message);
                    }

                }
            }.start();
        }
        // REQUEST_QRCODE is also 1, so a registration result also reaches this case; its result
        // code 2 matches neither branch below.
        switch (requestCode) {
            //扫一扫返回结果通过msid获取成绩单
            case REQUEST_QRCODE:
                if (resultCode == Activity.RESULT_OK) {
                    String code = data.getStringExtra("SCAN_RESULT");
                    Log.i("scan",code);
                    Log.i("scan1",code.substring(code.lastIndexOf("msid=")+5));
                    // Text containing neither "msid=" nor "share?id=" opens the built-in test
                    // sheet instead.
                    if (code.lastIndexOf("msid=")==-1&&code.lastIndexOf("share?id=")==-1) {
                        Log.i(TAG, "url不包含msid: ");
                        goTestIntent();
                    } else {
                        if (code.lastIndexOf("msid=")!=-1) {
                            // The id is the text after the last "msid=", with slashes removed and
                            // trimmed; for example "x?msid=42/" gives "42".
                            getScanMarkSheet(code.substring(code.lastIndexOf("msid=") + 5).replaceAll("/", "").trim());
                        }else{
                            getScanMarkSheet(code.substring(code.lastIndexOf("share?id=") + 9).replaceAll("/","").trim());
                        }
                    }
                } else if (resultCode == 300) {
                    String code = data.getStringExtra("result");
                    if (code.lastIndexOf("msid=")==-1&&code.lastIndexOf("share?id=")==-1) {
                        Log.i(TAG, "url不包含msid ");
                        goTestIntent();
                    } else {
                        if (code.lastIndexOf("msid=")!=-1) {
                            getScanMarkSheet(code.substring(code.lastIndexOf("msid=") + 5).replaceAll("/", "").trim());
                        }else{
                            getScanMarkSheet(code.substring(code.lastIndexOf("share?id=") + 9).replaceAll("/","").trim());
                        }
                    }
                }
                break;

            default:
                break;
        }
    }
    /**
     * list集合按MS_ID分组
     */
    private List<List<HashMap<String,Object>>> groupByMarkSheetId(
            List<HashMap<String,Object>> scoredList) throws Exception {

        //为了归类合并
        Map<String, List<HashMap<String,Object>>> resultMap = new HashMap<String, List<HashMap<String,Object>>>();

        // Each row must carry a MarkData under "marksheet". A null one throws, and
        // ScoredMarkSheetGroup's catch then returns an empty list.
        for (int i = 0; i < scoredList.size(); i++) {
            String msId = null;
            MarkSheetNew.MarkData markData = (MarkSheetNew.MarkData)(scoredList.get(i).get("marksheet"));
            msId = markData.MS_ID;

            // Rows keep their input order within a group, so with findAllScoreNew the first row is
            // the newest by osce_time. A null MS_ID is allowed as a HashMap key and forms its own
            // group.
            if (resultMap.containsKey(msId)) {
                resultMap.get(msId).add(scoredList.get(i));
            } else {

                List<HashMap<String,Object>> tmpList = new ArrayList<HashMap<String,Object>>();
                tmpList.add(scoredList.get(i));
                resultMap.put(markData.MS_ID, tmpList);
            }
        }
        // Groups come out in HashMap order, which is arbitrary; the caller sorts them afterwards.
        List<List<HashMap<String,Object>>> groups = new ArrayList<>();
        Iterator<Map.Entry<String,List<HashMap<String,Object>>>> entries = resultMap.entrySet().iterator();
        while(entries.hasNext()){
            Map.Entry<String, List<HashMap<String,Object>>> entry = entries.next();
            groups.add(entry.getValue());
        }
        return groups;
    }
    /**
     * 成绩单按组分类存进list集合然后传给adapter
     */
    private List<ScoredMarksheet> ScoredMarkSheetGroup(List<HashMap<String,Object>> list){


        List<ScoredMarksheet> ScoredMarksheet1 =new ArrayList<>();
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            List<List<HashMap<String,Object>>> groups = groupByMarkSheetId(list);
            for (int i=0;i<groups.size();i++){
                String time = null;
                // 取组内最新的评分时间
                for (int j=0;j<groups.get(i).size();j++){
                    if(j!=0){


                        // A time that does not match the pattern throws ParseException. The outer
                        // catch then returns the entries built so far, unsorted.
                        Date dt1=formatter.parse(time);
                        Date dt2=formatter.parse(groups.get(i).get(j).get("osce_time").toString());
                        if (dt1.getTime() <dt2.getTime())
                        {
                            time = String.valueOf(groups.get(i).get(j).get("osce_time"));


                        }
                    }else{time = String.valueOf(groups.get(i).get(j).get("osce_time"));}
                }

                // The sheet name is taken from the group's first row.
                MarkSheetNew.MarkData markData = (MarkSheetNew.MarkData)(groups.get(i).get(0).get("marksheet"));
                ScoredMarksheet stu = new ScoredMarksheet();
                stu.setMarksheetName(markData.MS_Name);
                stu.setScoredTime(time);
                stu.setItem_list(groups.get(i));
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("ScoredTime",time);
                map.put("MarksheetName",markData.MS_Name);
                map.put("item_list",groups.get(i));
                ScoredMarksheet1.add(stu);}
            Log.i(TAG, "initView: "+ScoredMarksheet1);
            // The sort runs only if every group was built without an exception.
            ListSort(ScoredMarksheet1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ScoredMarksheet1;
    }
    /**
     * 集合按照时间降序排序
     */
    private void ListSort(List<ScoredMarksheet> list){
        Collections.sort(list, new Comparator<ScoredMarksheet>() {
            @Override
            public int compare(ScoredMarksheet O1, ScoredMarksheet O2) {
                int resultInt = 0;
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                try {
                    Date dt1=formatter.parse(O1.getScoredTime());
                    Date dt2=formatter.parse(O2.getScoredTime());

                    // Returns 1 when O1 is older, so newer entries come first; two equal or
                    // unparsable times compare as 0 and keep their relative order.
                    if (dt1.getTime() <dt2.getTime())
                    {resultInt = 1;}
                    else if (dt1.getTime() >dt2.getTime())
                    {resultInt=-1;}
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                return resultInt;
            }
        });
    }

    //扫码成功，得到MSID，通过扫码进入答题界面
    public void getScanMarkSheet(String MSID){
        // The HUD is kept in a field so that onStop can dismiss it if the screen stops before the
        // reply arrives.
        mProgressHUD=ProgressHUD.show(getActivity(), "正在加载数据", true, true,null);
        GlobalSetting application = (GlobalSetting) mContext.getApplication();

        String url = "http://";
        final SharedPreferences userInfo = mContext.getSharedPreferences("user_info",
                Context.MODE_PRIVATE);
        String ip=userInfo.getString("ipconfig", "203.0.113.10:8006");
        // MS_ID is sent as a form body parameter, and the reply is parsed as a single JSON object.
        url+=ip+"/api/MarketItemApi/SearchSingleMarkSheet";
        Ion.with(mContext)
                .load(url)
                .setBodyParameter("MS_ID",MSID).asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // The HUD is dismissed before branching, unless onStop has already done so. A
                        // null result, such as after a network error, falls back to the test sheet.
                        if(mProgressHUD!=null){
                            mProgressHUD.dismiss();
                        }
                        if (result==null){
                            goTestIntent();
                        }else{
                            try {
                                Gson gson = new Gson();
                                Type type = new TypeToken<MarkSheetNew>() {
                                }.getType();


                                infos = gson.fromJson(result, type);
                                // Only result "1" with a non-empty mark_sheet_list starts
                                // ScoreActivity with the first sheet; every other reply opens the
                                // test sheet.
                                if (infos.result.equals("1")) {
                                    Log.i(TAG, infos+"");
                                    if(infos.mark_sheet_list.size()==0){
                                        Log.i(TAG, "未查询到指定评分表: ");
                                        goTestIntent();
                                    }else{

                                        // The "Countdown" preference is set to "1" before
                                        // launching, as goTestIntent also does.
                                        userInfo.edit().putString("Countdown", "1").commit();

                                        Intent intent = new Intent();

                                        intent.putExtra("Osce","MyMarkSheet");
                                        intent.putExtra("infos",infos.mark_sheet_list.get(0));
                                        intent.putExtra("Mark",1);
                                        // The student label defaults to "student1" when no
                                        // student_count has been stored.
                                        int student_count=userInfo.getInt("student_count", 1);
                                        intent.putExtra("name", "student" + student_count);
                                        intent.putExtra("num", "");
                                        Bundle bundle = new Bundle();
                                        // 10 * 60 * 1000 is 600000 ms, that is ten minutes.
                                        bundle.putLong("examElapseTime", 10 * 60 * 1000);
                                        intent.putExtra("bundle", bundle);



                                        intent.setClass(mContext,ScoreActivity.class);
                                        startActivity(intent);
                                    }
                                }else{
                                    goTestIntent();}
                            } catch (Exception eJson) {
                                System.out.println(eJson);
                            }
                        }
                    }
                });

    }

    private void goTestIntent(){
        SharedPreferences userInfo=mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        userInfo.edit().putString("Countdown", "1").commit();
        Intent intent = new Intent();
        intent.putExtra("Osce","MyMarkSheet");
        Gson gson = new Gson();
        Type type = new TypeToken<MarkSheetNew>() {
        }.getType();

        GlobalSetting myApp = (GlobalSetting)getActivity().getApplication();
        // Starts ScoreActivity with the first sheet parsed from the application's TESTMarkSheet
        // JSON, using the same extras as the scan path.
        MarkSheetNew testinfos = gson.fromJson(myApp.TESTMarkSheet, type);
        intent.putExtra("infos",testinfos.mark_sheet_list.get(0));
        intent.putExtra("Mark",1);
        int student_count=userInfo.getInt("student_count", 1);
        intent.putExtra("name", "student" + student_count);
        intent.putExtra("num", "");
        Bundle bundle = new Bundle();
        bundle.putLong("examElapseTime", 10 * 60 * 1000);
        intent.putExtra("bundle", bundle);
        intent.setClass(mContext,ScoreActivity.class);
        startActivity(intent);
    }

    /**
     * 停止刷新
     */
    private void onLoad() {
        // Ends both pull indicators and stamps the header with the current time.
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime(getTime());
    }

    /**
     * 得到当前刷新时间
     */
    private String getTime() {
        // Formats the time as month-day hour:minute for the pull header.
        SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
        return format.format(new Date());
    }

    /*
	 *广播接收器
     */
    public class myReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts only when the "completed" extra equals "completed", like the receiver built
            // in onStart.
            String completed = intent.getStringExtra("completed");
            if(completed!=null && completed.equals("completed")){

                new Thread(){
                    @Override
                    public void run() {
                        super.run();

                        scoredMarksheets= ScoredMarkSheetGroup(findAllScoreNew());
                        // As message 3 does for the receiver in onStart, this one also resets the filtered list
                        // to the full list.
                        scoredMarksheetsBase  = scoredMarksheets;
                        Message message = new Message();
                        message.what = 3;
                        handler1.sendMessage(message);
                    }
                }.start();

            }
        }
    }

}
