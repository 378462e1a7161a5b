/*
 * Shows the signed-in user's marksheets stored in the local SQLite "marksheet" table in a
 * pull-to-refresh list, with keyword search, a kind filter on a slide-out panel, creation-time
 * sort order and paging driven by rowLimit. Search, filter, refresh, load-more, scroll-to-end, the
 * update broadcast and a registration result all rebuild data from select(). Most of these paths
 * then re-sort it with listDesc or listAsce according to sequences and hand it to the adapter. The
 * filter state is shared through fields: MS_Name, select_kind, position_kind, rowLimit and
 * sequences. A QR scan resolves a marksheet id through a web service and opens ScoreActivity,
 * falling back to a built-in test marksheet. Long-press delete removes a row only locally, or only
 * after the server confirms, depending on the user id.
 */
package com.selroto.handosce.Fragment;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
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
import android.widget.AbsListView;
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
import com.handscore.model.DeleteMarksheet;
import com.handscore.model.MarkSheet;
import com.handscore.model.MarkSheetKind;
import com.handscore.model.MarkSheetNew;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.selroto.db.DBHelper;
import com.selroto.db.DatabaseManager;
import com.selroto.handosce.PreviewActivity;
import com.selroto.handosce.R;
import com.selroto.handosce.RegistForPadActivity;
import com.selroto.handosce.adpter.MarkSheetMyAdapter;
import com.selroto.handosce.tools.SearchViewTops;
import com.selroto.handosce.tools.Tools;
import com.selroto.handosce.tools.zzz.XListView;
import com.selroto.utils.SupportDisplay;
import com.selroto.webview.GlobalSetting;
import com.selroto.webview.MyBroadcastReceiver;
import com.selroto.webview.ProgressHUD;
import com.selroto.webview.RegisterPhoneActivity;
import com.selroto.webview.ScoreActivity;
import com.selroto.webview.tools.SoftKeyboardStateHelper;
import com.selroto.zxing.app.CaptureActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class LocalFragment extends Fragment implements XListView.IXListViewListener{
    /**
     * SQL LIMIT passed to every select() query. It starts at 10, grows by 10 on each load-more or
     * scroll-to-end reload, and drops back to 10 on pull-to-refresh, so after two load-mores the
     * window is 30 rows.
     */
    int rowLimit = 10;
    /**
     * Name keyword for the marksheet_name LIKE clause in select(); null removes that clause. The
     * search box, the keyboard-closed listener and the filter button set it.
     */
    String MS_Name;
    String keyword;
    private static final String TAG = "LocalFragment";
    protected Activity mContext;
    private static final int REQUEST_QRCODE = 1;
    private View mContentView;
    private XListView listView;
    private RelativeLayout listNoData;
    private SearchViewTops searchView;
    private MarkSheetMyAdapter adapter;
    /**
     * Rows currently shown. Each map carries "id" (the table _id), "marksheet" (the deserialized
     * MarkData), "ScoreInfo_ID" (that object's MS_ID) and "CreateTime" (the stored create_time
     * text). Most refresh paths replace it with a new list from select().
     */
    List<HashMap<String, Object>> data;
    /**
     * Created in onCreateView on the main thread. select() sends it what = 1, and it pushes the
     * current data list into the adapter.
     */
    private Handler handler;
    private ProgressHUD mProgressHUD;
    private View content;
    private FrameLayout LinearLayoutMain;
    private LinearLayout Network_Error;
    private TextView nodata;
    private ImageView scan;
    /**
     * Raw screen coordinates of the last ACTION_DOWN on the select button. ACTION_UP compares
     * against them to tell a tap from a drag.
     */
    private int downX;
    private int downY;
    private int screenWidth;
    private int screenHeight;
    /**
     * select_view is the container the drag moves, select1 is the panel that slides in and out,
     * and select_body is measured to get the panel's slide distance.
     */
    private LinearLayout select_view, select_body, select1;
    private Button select;
    LinearLayout online;
    PopupWindow popupWindow;
    public List<HashMap<String, Object>> kindData;
    MarkSheetKind marksheekind;
    /**
     * Spinner index of the chosen kind. select() reads the kind name at this index, and the filter
     * button reads the kind id at the same index, both from GlobalSetting's kind data.
     */
    int position_kind;
    List<String> listKindName;
    /**
     * Measured width of select_body. The panel is laid out shifted right by this many pixels, and
     * a translationX of -width brings it fully on screen.
     */
    int width;
    private LinearLayout onlineSize;
    String kind_id = "0";
    /**
     * Stays false until the first search or filter. While false, select() filters only by user id.
     * Once true, it also filters by group id, kind and name, and needs a decoded kind name to run
     * at all.
     */
    Boolean select_kind = false;
    /**
     * True while the filter panel sits at translationX 0 (closed) and false once it has slid in.
     * onHiddenChanged and onPause slide it back and reset this flag.
     */
    Boolean select_button = true;
    /**
     * Outcome of the latest touch on the select button: true when the finger moved at most 5 px on
     * both axes. The click listener toggles the panel only when this is true.
     */
    private boolean clickormove=true;
    private boolean hasMeasured = false;
    /**
     * Bounds computed during the last ACTION_MOVE. On ACTION_UP, left and top become the
     * container's margins.
     */
    int left = 0;
    int top = 0;
    int right = 0;
    int bottom = 0;
    private ImageView sequence;
    /**
     * True for newest-first order (down icon) and false for oldest-first (up icon). Every reload
     * path checks it to choose listDesc or listAsce.
     */
    private Boolean sequences = true;
    /**
     * Both receivers are created and registered through LocalBroadcastManager in initView and
     * unregistered in onDestroyView.
     */
    MyBroadcastReceiver myReceiver;
    MyBroadcastReceiver myReceiver2;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate: ");
    }

    /**
     * Inflates the layout, creates the main-thread handler, loads and sorts the first page, then
     * wires the widgets. The order matters: initView builds the adapter over the data list that
     * select() has just returned.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView: ");
        mContext = this.getActivity();
        mContentView= inflater.inflate(R.layout.handosec_local_fragment,container,false);
        // This view is looked up in the host activity, not in the inflated fragment layout, so it
        // can be absent; the null check skips the display rescaling in that case.
        LinearLayoutMain = (FrameLayout) mContext.findViewById(R.id.LinearLayoutMain2);
        if (LinearLayoutMain != null){
            SupportDisplay.resetAllChildViewParam(LinearLayoutMain, true);
        }
        Network_Error = (LinearLayout)mContentView.findViewById(R.id.Network_Error);
        nodata = (TextView)mContentView.findViewById(R.id.nodata);
        Log.i(TAG, "select()1");
        handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // The first select() call in onCreateView sends this message before initView
                    // has created the adapter, so adapter can still be null when it arrives.
                    case 1: {
                        if (adapter!=null){
                            adapter.updateData(data);
                        }
                    }
                    break;
                }
            }
        };
        // select_kind is still false, so this first query matches only the user id and returns at
        // most 10 rows. It is sorted descending to match sequences starting as true.
        data = select();
        listDesc(data);
        initView();
        return mContentView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private final int CAMERACODE=911;
    /**
     * Binds every control of the fragment: scanner button, search box, sort toggle, draggable and
     * sliding filter panel, kind spinner, list with paging and delete/preview handlers, and the
     * two local broadcast receivers. It needs mContentView and data already set.
     */
    private  void initView(){
        scan = (ImageView) mContentView.findViewById(R.id.scan);
        //为scan注册一个监听事件，点击时申请权限并进入扫码界面
        scan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Camera and storage permissions are requested together. CAMERACODE ties the
                // permission result to onRequestPermissionsResult, which opens the same scanner
                // once camera access is granted.
                String[] permArray=new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (Tools.isPermissionsAllGrantedFragment(LocalFragment.this,permArray,CAMERACODE,"获取您的相机和存储权限是为了扫码")){
                    if (Tools.isHaveCameraPermission()) {
                        Intent intent = new Intent(mContext, CaptureActivity.class);//实例化意图对象，第一个参数为当前界面，第二个参数为要跳转的界面
                        // The scan result comes back in onActivityResult under REQUEST_QRCODE.
                        startActivityForResult(intent, REQUEST_QRCODE);//开始跳转，其中REQUEST_QRCODE是一个常量，用来表示请求码
                    }else{
                        Tools.dialog(mContext);
                    }
                }
            }
        });

        searchView = (SearchViewTops) mContentView.findViewById(R.id.searchView);
        // The cursor stays hidden until the box is tapped or focused, and it is hidden again after
        // a search runs.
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
        //点击键盘的搜索
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Empty text sets MS_Name to null so select() drops the LIKE clause. Any other
                // text becomes a "%text%" match, so "abc" finds "xabcx".
                if (v.getText().toString().equals("")){
                    MS_Name =null;
                }else{
                    MS_Name = v.getText().toString();
                }
                // From this point on select() applies the group, kind and name filters. Without
                // GlobalSetting kind data, those filtered queries cannot run.
                select_kind = true;
                data.clear();
                Log.i(TAG, "select()2");
                data = select();
                // Re-applies the order the user last chose, because select() returns rows by _id,
                // not by creation time.
                if (!sequences){
                    listAsce(data);
                }else{
                    listDesc(data);
                }
                adapter.updateData(data);
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                // With the search submitted, this toggle call hides the soft keyboard that was
                // open for typing.
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                searchView.setCursorVisible(false);
                return true;
            }
        });
        sequence = (ImageView) mContentView.findViewById(R.id.sequence);
        sequence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sorting happens in memory on the rows already loaded, with no new query. The
                // icon shows up for ascending and down for descending.
                if (sequences){
                    sequence.setBackgroundResource(R.drawable.up);
                    sequences = false;
                    listAsce(data);
                }else{
                    sequence.setBackgroundResource(R.drawable.down);
                    sequences = true;
                    listDesc(data);
                }
                adapter.updateData(data);
            }
        });
        select_view = (LinearLayout) mContentView.findViewById(R.id.select_view);
        listNoData = (RelativeLayout) mContentView.findViewById(R.id.listNoData1);

        final GlobalSetting myApp =(GlobalSetting)getActivity().getApplication();
        /*
         * select为展开/收起筛选栏的按钮
         * */
        select = (Button)mContentView.findViewById(R.id.select);
        select1 = (LinearLayout) mContentView.findViewById(R.id.select1);
        SupportDisplay.resetAllChildViewParam(select1,true);
        select_body = (LinearLayout) mContentView.findViewById(R.id.select_body);
        // Right-aligned, full height, with a right margin of -width: the panel body sits beyond
        // the right edge. For a body that measures 300 px, the margin is -300, and translationX
        // -300 slides it fully into view.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT,Gravity.RIGHT);
        // measure(0, 0) uses unspecified specs, which gives the body's natural width before any
        // layout pass has run.
        select_body.measure(0,0);
        width = select_body.getMeasuredWidth();
        lp.setMargins(0,0,-width,0);
        select1.setLayoutParams(lp);
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles only when the last gesture counted as a tap and kind names exist.
                // Without kind names there is nothing to filter by, so the panel stays shut.
                if (clickormove && null != myApp.getListKindName()){
                    if (select_button){
                        ObjectAnimator.ofFloat(select1,"translationX",0,-width).setDuration(500).start();
                        select_button = false;
                    }else{
                        ObjectAnimator.ofFloat(select1,"translationX",-width,0).setDuration(500).start();
                        select_button = true;
                    }
                }
            }
        });
        content = online;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        // Lets the user drag the select button's container. The drag moves the whole select_view,
        // and on release the new position is kept as layout margins.
        select.setOnTouchListener(new View.OnTouchListener() {
            private int lastX;
            private int lastY;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final View view = select_view;
                int ea = event.getAction();
                switch (ea) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                        //按下去的坐标
                        downX =  lastX;
                        downY = lastY;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Movement since the previous event, in raw screen pixels. It is added to
                        // the container's current bounds, and then lastX and lastY move forward.
                        int dx = (int) event.getRawX() - lastX;
                        int dy = (int) event.getRawY() - lastY;

                        left = view.getLeft() + dx;
                        top = view.getTop() + dy;
                        right = view.getRight() + dx;
                        bottom = view.getBottom() + dy;

                        // 设置不能出界
                        if (left < 0) {
                            Log.i(TAG, "onTouch:1 ");
                            left = 0;
                            right = left + view.getWidth();
                        }
                        if (right > 0) {
                            Log.i(TAG, "right" + right + "online.getWidth()" + online.getWidth());
                            Log.i(TAG, "onTouch:2 ");
                            right = online.getWidth();
                            left = right - online.getWidth();
                        }

                        if (top < 0) {
                            Log.i(TAG, "onTouch:3 ");
                            top = 0;
                            bottom = top + view.getHeight();
                        }
                        // Keeps the bottom edge inside the online container's height. online is
                        // assigned in onActivityCreated, which has run by the time a touch
                        // arrives.
                        if (bottom > online.getHeight()) {
                            Log.i(TAG, "onTouch:4 ");
                            bottom = online.getHeight();
                            top = bottom - view.getHeight();
                        }

                        // layout() moves the view at once, but a later layout pass would put it
                        // back. That is why ACTION_UP stores the position as margins.
                        view.layout(left, top, right, bottom);//按新位置重新布局
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                        break;

                    case MotionEvent.ACTION_UP://抬起时
                        //抬起以后按钮安坐标进行定位
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) select_view.getLayoutParams();
                        lp.setMargins(left, top, 0, 0);
                        select_view.setLayoutParams(lp);
                        int dxu = (int) (event.getRawX() - downX);
                        int dyu = (int) (event.getRawY() - downY);
                        // Example: down at (100,200) and up at (103,204) gives offsets 3 and 4,
                        // both within 5, so it is a tap. Up at (110,200) is a drag, and the click
                        // that follows is ignored.
                        if(Math.abs(dxu)<=5&&Math.abs(dyu)<=5) {
                            clickormove = true;
                        }else{
                            clickormove = false;
                        }
                        break;
                }

                // Returning false leaves the event to the button's own handling. ACTION_UP is
                // processed here before the click fires, so clickormove already describes the
                // current gesture.
                return false;
            }
        });

        Spinner spinner = (Spinner) mContentView.findViewById(R.id.spinner_online);

        // The spinner is filled only when GlobalSetting already holds kind names. getMarkSheetKind
        // fills it the same way after a kind request succeeds.
        if (null != myApp.getListKindName()){
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, myApp.getListKindName());
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(arrayAdapter);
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
        final EditText edit_kind = (EditText)mContentView.findViewById(R.id.edit_kind);
        Button button = (Button) mContentView.findViewById(R.id.select_online);
        // Applies the panel filter. The name comes from edit_kind, and an empty field is kept as
        // "". Under the "全部" kind this gives LIKE '%%', which matches every non-null name. Under
        // other kinds the empty name drops the clause.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MS_Name = edit_kind.getText().toString();
                final GlobalSetting myApp = (GlobalSetting)mContext.getApplication();
                if (null != myApp.getKindData()){
                    // The kind id is taken from the same kindData index that select() uses for the
                    // kind name. With no kind data in GlobalSetting the button does nothing.
                    kind_id = (String) myApp.getKindData().get(position_kind).get("kindId");
                    data.clear();
                    select_kind = true;
                    data = select();
                    // No re-sort here, so after filtering the rows keep the query's
                    // newest-_id-first order.
                    adapter.updateData(data);
                }
            }
        });


        listView = (XListView) mContentView.findViewById(R.id.list1);
        listView.setPullRefreshEnable(true);// 设置下拉刷新是否可用
        listView.setPullLoadEnable(true);// 设置上拉加载是否可用
        listView.setAutoLoadEnable(true);// 设置是否自动加载，即到底部自己主动获取，否则须要手动点击
        listView.setXListViewListener(this);// 设置监听事件
        // The refresh header shows the time from getTime(). onLoad updates it after each refresh
        // or load-more.
        listView.setRefreshTime(getTime());
        adapter = new MarkSheetMyAdapter(getActivity(), data);
        listView.setAdapter(adapter);
        // listNoData is shown in place of the list whenever the adapter has no rows.
        listView.setEmptyView(listNoData);
        Network_Error.setVisibility(View.GONE);
        nodata.setVisibility(View.VISIBLE);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // fullView records that the list overflowed the screen. When the item count later
                // fits within the visible items after having overflowed, one extra page is loaded.
                // It then waits for another overflow before it can trigger again.
                if (totalItemCount > visibleItemCount) {
                    fullView = true;
                } else {
                    if (fullView) {
                        Log.i(TAG, "snake");
                        fullView = false;
                        Handler handler = new Handler();
                        // Posted with zero delay, so the reload runs after the current scroll
                        // callback returns and not inside it.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.i(TAG, "snake-----------" + rowLimit);
                                rowLimit = rowLimit + 10;
                                Log.i(TAG, "select()5");
                                data = select();
                                if (sequences) {
                                    listDesc(data);
                                } else {
                                    listAsce(data);
                                }
                                adapter.updateData(data);
                            }
                        }, 0);
                    }
                }
            }
        });

        //长按删除量表
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                // XListView puts a header row at position 0, so adapter data index = position - 1.
                // The id is -1 for header and footer rows, and a long press on those is consumed
                // without a dialog.
                final int finalPosition = position - 1;
                if (id==-1){return true;}
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext,AlertDialog.THEME_HOLO_LIGHT);
                builder.setMessage("确定删除?");
                builder.setTitle("提示");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String url = "http://";
                        SharedPreferences userInfo = mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE);
                        // The server host comes from the "ipconfig" entry in user_info
                        // preferences, with a built-in default when it has never been set.
                        String ip = userInfo.getString("ipconfig", "203.0.113.10:8006");
                        Log.i(TAG, "ip " + ip);
                        url = url + ip + "/api/MarketItemApi/DelMarkSheetFavorite";
                        // A user id of "-1" deletes only the local row. Any other id, or a null
                        // one, first asks the server and deletes locally only after it answers
                        // success.
                        if (null!=myApp.getU_ID()&&myApp.getU_ID().equals("-1")){
                            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                            // "id" holds the table _id saved by select(), so the delete targets
                            // exactly that row.
                            String delete = data.get(finalPosition).get("id")+"";
                            db.delete("marksheet","_id = ?",new String[]{delete});
                            DatabaseManager.getInstance().closeDatabase();
                            data.remove(finalPosition);
                            adapter.notifyDataSetChanged();
                            Toast.makeText(mContext,"删除成功",Toast.LENGTH_SHORT).show();
                        }else{
                            if (Tools.isNetworkConnected(mContext)){
                                // Sends the marksheet's MS_ID (stored as ScoreInfo_ID) and the
                                // PW_ID from GlobalSetting as UID.
                                Ion.with(mContext).load(url).setBodyParameter("MS_ID", data.get(finalPosition).get("ScoreInfo_ID").toString())
                                        .setBodyParameter("UID", myApp.getPW_ID()).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                                    @Override
                                    public void onCompleted(Exception e, JsonObject result) {
                                        if (e == null) {
                                            Log.i(TAG, result + "");
                                            Gson gson = new Gson();
                                            DeleteMarksheet info = gson.fromJson(result.toString(), DeleteMarksheet.class);
                                            // Only a "true" success removes the row locally and
                                            // from data. "false" shows a failure toast, and a
                                            // request error does nothing visible.
                                            if (info.success.equals("true")) {
                                                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                                                String delete = data.get(finalPosition).get("id")+"";
                                                db.delete("marksheet","_id = ?",new String[]{delete});
                                                DatabaseManager.getInstance().closeDatabase();
                                                data.remove(finalPosition);
                                                adapter.notifyDataSetChanged();
                                                Toast.makeText(mContext,"删除成功",Toast.LENGTH_SHORT).show();
                                            } else if (info.success.equals("false")) {
                                                Toast.makeText(mContext,"删除失败",Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                                });
                            }else{
                                // Without a connection the server delete is not attempted, so the
                                // local row stays.
                                Tools.AlertMessageNetwork("删除失败，请检查网络是否连接",mContext);
                            }
                        }
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
                return true;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The same one-row header offset as the long-press handler.
                int i = position - 1;
                // Opens PreviewActivity for the tapped row, passing its deserialized marksheet,
                // its table _id as text and its data index.
                Intent intent = new Intent();
                intent.putExtra("Osce", "MyMarkSheet");
                intent.putExtra("Mark", i);
                intent.putExtra("infos", (Serializable) data.get(i).get("marksheet"));
                intent.putExtra("markSheetID", data.get(i).get("id").toString());
                intent.putExtra("downed", "1");
                intent.setClass(mContext, PreviewActivity.class);
                mContext.startActivity(intent);
            }
        });

        //注册本地数据更新的广播接收器
        myReceiver = new MyBroadcastReceiver(){
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                if (adapter != null&&getActivity()!=null) {
                    data.clear();
                    Log.i(TAG, "select()3");
                    data = select();

                    if (sequences){
                        listDesc(data);
                        adapter.updateData(data);
                    }else{
                        listAsce(data);
                        adapter.updateData(data);
                    }
                }
            }
        };
        IntentFilter  intentFilter = new IntentFilter();
        intentFilter.addAction("updataLocalData");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(myReceiver,intentFilter);

        // Handles "ShareMarkSheetToCloud" by setting MS_Share to "1" on the loaded marksheet whose
        // row id matches the "postion" extra. Both sides are compared as strings, so id 42 matches
        // "42". Only the in-memory object changes.
        myReceiver2 = new MyBroadcastReceiver(){
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                for(int i = 0; i < data.size(); i++){
                    if(String.valueOf(data.get(i).get("id")).equals(intent.getStringExtra("postion"))){
                        ((MarkSheetNew.MarkData)data.get(i).get("marksheet")).MS_Share = "1";
                    }
                }
            }
        };
        IntentFilter  intentFilter2 = new IntentFilter();
        intentFilter2.addAction("ShareMarkSheetToCloud");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(myReceiver2,intentFilter2);
    }
    /**
     * Starts true, so the first time the list fits the screen after creation one extra page is
     * requested.
     */
    private boolean fullView = true;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // initView registers both receivers again for each view it builds.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(myReceiver);
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(myReceiver2);
    }
    /**
     * online is looked up in the activity and rescaled. Its soft keyboard state then drives the
     * search: closing the keyboard runs the same query as pressing search, so dismissing it by
     * hand also applies the typed text.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        online = (LinearLayout) mContext.findViewById(R.id.onlineSize1);
        SupportDisplay.resetAllChildViewParam(online,true);
        SoftKeyboardStateHelper softKeyboardStateHelper = new SoftKeyboardStateHelper(online);
        softKeyboardStateHelper.addSoftKeyboardStateListener(new SoftKeyboardStateHelper.SoftKeyboardStateListener() {
            @Override
            public void onSoftKeyboardOpened(int keyboardHeightInPx) {
            }

            @Override
            public void onSoftKeyboardClosed() {
                // Skips the search while the fragment is hidden, so closing the keyboard in
                // another page does not requery this list.
                if (!onHidden){
                    Log.i("SoftKeyboardClosed", "LocalFragment");
                    if (searchView.getText().toString().equals("")){
                        MS_Name = null;
                    }else{
                        MS_Name = searchView.getText().toString();
                    }
                    select_kind = true;
                    data.clear();
                    Log.i(TAG, "select()2");
                    data = select();
                    if (!sequences){
                        listAsce(data);
                    }else{
                        listDesc(data);
                    }
                    adapter.updateData(data);
                    searchView.setCursorVisible(false);
                }
            }
        });
    }
    private boolean onHidden;
    /**
     * Records the hidden state for the keyboard listener, reloads data on a new thread, and slides
     * the filter panel closed if it was open. The adapter then receives the list through the
     * handler message that select() sends.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        onHidden = hidden;
        Log.i(TAG, "select()4");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                data = select();
            }
        });
        thread.start();
        if (!select_button){
            select_button = true;
            ObjectAnimator.ofFloat(select1,"translationX",-width,0).setDuration(500).start();
        }
    }

    /**
     * Loads at most rowLimit rows of the current user's marksheet table, newest _id first. It returns an
     * empty list when GlobalSetting has no user id, and when select_kind is set but no kind name is
     * known, because no query runs in those cases.
     */
    private List<HashMap<String, Object>> select() {
        String columns[] = {"_id","marksheet","create_time"};
        String selectName;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // select() needs an attached activity to reach GlobalSetting. A null user id leaves the
        // list empty without any query.
        final GlobalSetting myApp =(GlobalSetting)getActivity().getApplication();
        List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        Cursor cursor = null;
        if (null!=myApp.getU_ID()){
            if (null != myApp.getKindData()){
                try {
                    // Kind names are stored URL-encoded in kind data, so they are decoded the same
                    // way as the spinner labels before being compared with the decoded msk_kind
                    // column.
                    selectName = URLDecoder.decode((String) myApp.getKindData().get(position_kind).get("kindName"),"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    selectName = null;
                    e.printStackTrace();
                }
            }else{
                selectName = null;
            }
            // The query takes one of five shapes. Unfiltered: user id only, no group. Filtered
            // under "全部": user and group, plus name if set. Filtered under any other kind: user,
            // group and msk_kind, plus name if non-empty.
            if (select_kind){
                if (null != selectName){
                    if (selectName.equals("全部")) {
                        if (null != MS_Name){
                            // The last argument is the SQL LIMIT. With rowLimit = 30, at most 30 rows
                            // come back.
                            cursor = db.query("marksheet", columns, "osce_user_name=? and marksheet_name like? and group_id=?", new String[]{myApp.getU_ID(),"%"+MS_Name+"%",myApp.getGroupId()}, null, null, "_id desc", ""+rowLimit);
                        }else{
                            cursor = db.query("marksheet", columns, "osce_user_name=? and group_id=?", new String[]{myApp.getU_ID(),myApp.getGroupId()}, null, null, "_id desc", ""+rowLimit);
                        }
                    }else{
                        if (null != MS_Name && !MS_Name.equals("")){
                            cursor = db.query("marksheet", columns, "osce_user_name=? and marksheet_name like? and msk_kind=? and group_id=?", new String[]{myApp.getU_ID(),"%"+MS_Name+"%",selectName,myApp.getGroupId()}, null, null, "_id desc", ""+rowLimit);
                        }else{
                            cursor = db.query("marksheet", columns, "osce_user_name=? and msk_kind=? and group_id=?", new String[]{myApp.getU_ID(),selectName,myApp.getGroupId()}, null, null, "_id desc", ""+rowLimit);
                        }
                    }
                }
            }else{
                // The unfiltered query ignores group_id, so it can return rows from every group
                // for this user, newest _id first.
                cursor = db.query("marksheet", columns, "osce_user_name=?", new String[]{myApp.getU_ID()}, null, null, "_id desc", ""+rowLimit);
            }
            list = new ArrayList<HashMap<String, Object>>();
            if (cursor != null && cursor.getCount() > 0) {
                MarkSheetNew.MarkData markDatanew = null;
                while (cursor.moveToNext()) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    // Column 1 holds a Java-serialized MarkData object. This local byte array
                    // shadows the data field inside the loop.
                    byte[] data = cursor.getBlob(1);
                    ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(data);
                    try {
                        ObjectInputStream inputStream = new ObjectInputStream(arrayInputStream);
                        markDatanew = (MarkSheetNew.MarkData) inputStream.readObject();
                        inputStream.close();
                        arrayInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (ClassCastException e){
                        if(e.toString().contains("java.lang.ClassCastException")){
                            //markDataold为之前的旧实体
                            try {
                                Log.i(TAG, "select: 3333");
                                ByteArrayInputStream arrayInputStream1 = new ByteArrayInputStream(data);
                                ObjectInputStream inputStream1 = new ObjectInputStream(arrayInputStream1);
                                MarkSheet.MarkData markDataold = (MarkSheet.MarkData)inputStream1.readObject();
                                inputStream1.close();
                                arrayInputStream1.close();
                                //将旧实体，转换成新实体
                                Gson gson = new Gson();
                                markDatanew = gson.fromJson(gson.toJson(markDataold),MarkSheetNew.MarkData.class);
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            } catch (ClassNotFoundException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                    // These four keys are what the list handlers rely on: "id" for deletes and
                    // preview, "ScoreInfo_ID" for server deletes and sync, "CreateTime" for
                    // sorting.
                    map.put("id", cursor.getInt(0));
                    map.put("marksheet", markDatanew);
                    map.put("ScoreInfo_ID", markDatanew.MS_ID);
                    map.put("CreateTime", cursor.getString(2));
                    list.add(map);
                }
            }
        }
        // The message is sent even when the list is empty, so the adapter is always
        // refreshed from data on the main thread.
        Message message = new Message();
        message.what = 1;
        handler.sendMessage(message);
        // Pairs with openDatabase at the top of this method, so every call path closes what it
        // opened.
        DatabaseManager.getInstance().closeDatabase();
        return list;
    }

    /**
     * Slides the filter panel back if it is open when the fragment pauses, and marks it closed
     * again.
     */
    @Override
    public void onPause() {
        Log.i(TAG, "onPause: ");
        super.onPause();
        if (!select_button){
            select_button = true;
            ObjectAnimator.ofFloat(select1,"translationX",-width,0).setDuration(500).start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "onStop: ");
        if (!select_button){
            select_button = true;
            ObjectAnimator.ofFloat(select,"translationX",-width,0).setDuration(500).start();
        }
    }

    /**
     * Fetches marksheet kinds from the server and reads only the first element of the returned
     * JSON array. On result "1", it stores the kinds in GlobalSetting and builds kindData (raw
     * names with ids) and listKindName (URL-decoded names) in the same order. It then binds the
     * spinner, so position_kind indexes both lists alike.
     */
    private void getMarkSheetKind() {
        String url = "http://";
        SharedPreferences userInfo = mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        String ip = userInfo.getString("ipconfig", "203.0.113.10:8006");
        url = url + ip + "/AppDataInterface/HandScore.aspx/SearchMarksheetKind";
        Ion.with(mContext).load(url).asJsonArray().setCallback(new FutureCallback<JsonArray>() {
            @Override
            public void onCompleted(Exception e, JsonArray jsonElements) {
                if (e == null) {
                    Gson gson = new Gson();
                    Type type = new TypeToken<MarkSheetKind>() {}.getType();
                    marksheekind = gson.fromJson(jsonElements.get(0), type);
                    if (marksheekind.result.equals("1")) {
                        final GlobalSetting myApp = (GlobalSetting) mContext.getApplication();
                        myApp.setMarkSheetKind(marksheekind);
                        int i;
                        kindData = new ArrayList<>();
                        // kindData keeps the names still URL-encoded. select() decodes the entry
                        // it needs, while the spinner shows the already decoded listKindName.
                        for (i = 0; i < marksheekind.markKindList.size(); i++) {
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("kindId", marksheekind.markKindList.get(i).MSK_ID);
                            map.put("kindName", marksheekind.markKindList.get(i).MSK_Kind);
                            kindData.add(map);
                        }
                        if (null != kindData) {
                            myApp.setKindData(kindData);
                        }
                        listKindName = new ArrayList<>();
                        //解码评分表类别名称
                        for (i = 0; i < marksheekind.markKindList.size(); i++) {
                            try {
                                // A name that fails to decode is skipped. That would shift
                                // listKindName against kindData by one from that point, so indexes
                                // would no longer line up.
                                listKindName.add(URLDecoder.decode(marksheekind.markKindList.get(i).MSK_Kind, "UTF-8"));
                            } catch (UnsupportedEncodingException e1) {
                                e1.printStackTrace();
                            }
                            if (null != listKindName) {
                                myApp.setListKindName(listKindName);
                            }
                        }

                        // Rebinds the spinner with the freshly loaded names, replacing any adapter
                        // set in initView.
                        Spinner spinner = (Spinner) mContentView.findViewById(R.id.spinner_online);
                        if (null != kindData) {
                            //绑定 Adapter到控件
                            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, listKindName);
                            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinner.setAdapter(arrayAdapter);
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

                    }
                }
            }
        });
    }


    /**
     * Offers registration with a confirm dialog. Request code 1 equals REQUEST_QRCODE, so the
     * registration result arrives in onActivityResult and is picked up by the resultCode 2 check
     * there.
     */
    public void dialog(final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext,AlertDialog.THEME_HOLO_LIGHT);
        builder.setMessage(message);
        builder.setTitle("提示");
        builder.setPositiveButton("注册", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // reg=1 for request 1 is the one-screen registration, which answers 2 once the guest is a user
                Intent intent = new Intent(mContext, com.selroto.webview.RegisterActivity.class).putExtra("reg", 1);
                startActivityForResult(intent, 1);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 2 reloads the list with the current filters, for example after registration
        // completes.
        if (requestCode == REQUEST_QRCODE && resultCode == 2) {
            if (null != adapter) {
                this.data = select();
                adapter.updateData(this.data);
            }
        }
        // Scan results come back either as RESULT_OK with the text in "SCAN_RESULT" or as code 300
        // with it in "result". Both are parsed the same way.
        switch (requestCode) {
            case REQUEST_QRCODE://判断请求码是否为REQUEST_QRCODE，如果是就进行接下来的处理
                if (resultCode == Activity.RESULT_OK) {//判断 resultCode是否为RESULT_OK，如果是就接着进行接下来的数据处理
                    String uriString = data.getStringExtra("SCAN_RESULT"); //取得传递过来的二维码内容
                    Log.i("scan", uriString);
                    Log.i("scan1", uriString.substring(uriString.lastIndexOf("msid=") + 5));
                    // Text with neither "msid=" nor "share?id=" opens the test marksheet instead
                    // of contacting the server.
                    if (uriString.lastIndexOf("msid=")==-1&&uriString.lastIndexOf("share?id=")==-1){
                        Log.i(TAG, "url不包含msid: ");
                        goTestIntent();
                    }else{
                        // The id is the text after the last "msid=" (preferred when both markers
                        // exist) or the last "share?id=", with slashes removed and trimmed:
                        // "view?msid=123/" yields "123".
                        if (uriString.lastIndexOf("msid=")!=-1){
                            getScanMarkSheet(uriString.substring(uriString.lastIndexOf("msid=") + 5).replaceAll("/", "").trim());
                        }else{
                            getScanMarkSheet(uriString.substring(uriString.lastIndexOf("share?id=") + 9).replaceAll("/", "").trim());
                        }
                    }
                } else if (resultCode == 300) {
                    String codeResult = data.getStringExtra("result");
                    if (codeResult.lastIndexOf("msid=")==-1&&codeResult.lastIndexOf("share?id=")==-1){
                        Log.i(TAG, "url不包含msid ");
                        goTestIntent();
                    }else{
                        if (codeResult.lastIndexOf("msid=")!=-1){
                            getScanMarkSheet(codeResult.substring(codeResult.lastIndexOf("msid=") + 5).replaceAll("/", "").trim());
                        }else{
                            getScanMarkSheet(codeResult.substring(codeResult.lastIndexOf("share?id=") + 9).replaceAll("/", "").trim());
                        }
                    }
                }
                break;
        }
    }

    /**
     * Sorts the list in place, newest CreateTime first. Timestamps are parsed with the "yyyy-MM-dd
     * HH:mm:ss" pattern that SynchronousData writes. diff is a one-element array so the anonymous
     * comparator can assign it. On a parse error the comparator returns whatever value diff still
     * holds, which is 0 before any success.
     */
    public void listDesc(List<HashMap<String, Object>> list) {
        final int[] diff = new int[1];
        // 按创建时间降序排序
        Collections.sort(list, new Comparator<HashMap<String, Object>>() {
            @Override
            public int compare(HashMap<String, Object> o1, HashMap<String, Object> o2) {
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date d1;
                Date d2;
                try {
                    d1 = df.parse(o1.get("CreateTime").toString());
                    d2 = df.parse(o2.get("CreateTime").toString());

                    // The arguments are reversed to sort descending: o1 at 10:00 and o2 at 09:00
                    // compare 09:00 against 10:00, giving -1, so o1 comes first.
                    diff[0] = Long.compare(d2.getTime(), d1.getTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return diff[0];
            }
        });
    }

    /**
     * Sorts the list in place, oldest CreateTime first. It uses the same parsing and parse-error
     * behaviour as listDesc, with the comparison in natural order.
     */
    public void listAsce(List<HashMap<String, Object>> list) {
        final int[] diff = new int[1];
        // 按创建时间升序排序
        Collections.sort(list, new Comparator<HashMap<String, Object>>() {
            @Override
            public int compare(HashMap<String, Object> o1, HashMap<String, Object> o2) {
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date d1;
                Date d2;
                try {
                    d1 = df.parse(o1.get("CreateTime").toString());
                    d2 = df.parse(o2.get("CreateTime").toString());

                    // Natural order: o1 at 09:00 and o2 at 10:00 give -1, so the earlier row comes
                    // first.
                    diff[0] = Long.compare(d1.getTime(), d2.getTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return diff[0];
            }
        });
    }

    //处理相机权限申请的回调
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a result for CAMERACODE is handled. The scanner opens if camera permission is now
        // held, whatever the storage permission result was.
        if (requestCode==CAMERACODE) {
        if (Tools.isPermission(mContext, Manifest.permission.CAMERA)) {
            Intent intent = new Intent(mContext, CaptureActivity.class);//实例化意图对象，第一个参数为当前界面，第二个参数为要跳转的界面
            startActivityForResult(intent, REQUEST_QRCODE);//开始跳转，其中REQUEST_QRCODE是一个常量，用来表示请求码
        }
            }
    }

    /**
     * Last marksheet response parsed by getScanMarkSheet, kept in a field so the callback can
     * store it.
     */
    MarkSheetNew infos;

    /**
     * Looks up one marksheet by id on the server while a progress HUD is shown, then opens
     * ScoreActivity with the first returned marksheet. A failed request (null result), a result
     * other than "1" or an empty list opens the test marksheet instead. A parse exception is only
     * printed, and nothing is opened.
     */
    public void getScanMarkSheet(String MSID) {
        mProgressHUD = ProgressHUD.show(getActivity(), "正在加载数据", true, true, null);
        final GlobalSetting application = (GlobalSetting) mContext.getApplication();
        String url = "http://";
        final SharedPreferences userInfo = mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        String ip = userInfo.getString("ipconfig", "203.0.113.10:8006");
        url = url + ip + "/api/MarketItemApi/SearchSingleMarkSheet";
        Ion.with(mContext).load(url).setBodyParameter("MS_ID", MSID).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                mProgressHUD.dismiss();
                if (result == null) {
                    goTestIntent();
                } else {
                    try {
                        Gson gson = new Gson();
                        Type type = new TypeToken<MarkSheetNew>() {}.getType();
                        infos = gson.fromJson(result, type);
                        if (infos.result.equals("1")) {
                            Log.i(TAG, infos + "");
                            if (infos.mark_sheet_list.size()==0){
                                Log.i(TAG, "未查询到指定评分表: ");
                                goTestIntent();
                            }else{
                                // These extras match goTestIntent: Countdown "1" in preferences, a
                                // student name from student_count ("student1" when unset) and
                                // examElapseTime of 600000 ms, which is ten minutes.
                                userInfo.edit().putString("Countdown", "1").commit();
                                Intent intent = new Intent();
                                intent.putExtra("Osce", "MyMarkSheet");
                                intent.putExtra("infos", infos.mark_sheet_list.get(0));
                                intent.putExtra("Mark", 1);
                                final int student_count = userInfo.getInt("student_count", 1);
                                intent.putExtra("name", "student" + student_count);
                                intent.putExtra("num", "");
                                Bundle bundle = new Bundle();
                                bundle.putLong("examElapseTime",600000);
                                intent.putExtra("bundle",bundle);
                                intent.setClass(mContext, ScoreActivity.class);
                                startActivity(intent);
                            }
                        } else {
                            goTestIntent();
                        }
                    } catch (Exception eJson) {
                        System.out.println(eJson);
                    }
                }
            }
        });
    }
    
    /**
     * Opens ScoreActivity with the first marksheet parsed from GlobalSetting's TESTMarkSheet JSON.
     * It uses the same extras as a successful scan, so ScoreActivity receives the same inputs
     * either way.
     */
    private void goTestIntent(){
        final SharedPreferences userInfo = mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        userInfo.edit().putString("Countdown", "1").commit();
        Intent intent = new Intent();
        intent.putExtra("Osce", "MyMarkSheet");
        Gson gson = new Gson();
        Type type = new TypeToken<MarkSheetNew>() {}.getType();
        final GlobalSetting myApp = (GlobalSetting) getActivity().getApplication();
        MarkSheetNew testMarkSheet = gson.fromJson(myApp.TESTMarkSheet, type);
        intent.putExtra("infos", testMarkSheet.mark_sheet_list.get(0));
        intent.putExtra("Mark", 1);
        final int student_count = userInfo.getInt("student_count", 1);
        intent.putExtra("name", "student" + student_count);
        intent.putExtra("num", "");
        Bundle bundle = new Bundle();
        bundle.putLong("examElapseTime",600000);
        intent.putExtra("bundle",bundle);
        intent.setClass(mContext, ScoreActivity.class);
        startActivity(intent);
    }

    /**
     * Pull-to-refresh: after a 2 s delay, resets the window to 10 rows, queries again with the
     * current filters, restores the chosen order and stops the refresh indicators through onLoad.
     */
    @Override
    public void onRefresh() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rowLimit = 10;
                Log.i(TAG, "select()5");
                data = select();
                if (sequences) {
                    listDesc(data);
                } else {
                    listAsce(data);
                }
                adapter.updateData(data);
                onLoad();
            }
        }, 2000);
    }

    //同步数据
    public void SynchronousData() {
        // Downloads up to 1000 of the user's server marksheets (page 0) and inserts into the local
        // table those whose MS_ID is not among the rows select() returns. Nothing runs when the
        // user id is "-1".
        String url = "http://";
        SharedPreferences userInfo = mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        String ip = userInfo.getString("ipconfig", "203.0.113.10:8006");
        url = url + ip + "/api/MarketItemApi/SelectMarkSheetFavorite";
        final GlobalSetting myApp = (GlobalSetting) mContext.getApplication();
        if (null == myApp.getU_ID() || !myApp.getU_ID().equals("-1")) {
            Ion.with(this).load(url).setBodyParameter("UID", myApp.getPW_ID()).setBodyParameter("pageIndex", "0").setBodyParameter("pageSize", "1000").asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject jsonObject) {
                    if (e == null) {
                        Type type = new TypeToken<MarkSheetNew>() {
                        }.getType();
                        Gson gson = new Gson();
                        MarkSheetNew info = gson.fromJson(jsonObject, type);
                        Log.i(TAG, info.toString());
                        // This comparison set comes from select(), so it holds at most rowLimit rows
                        // under the current filters.
                        List<HashMap<String, Object>> marksheetIDdatabase = select();

                        if (null != info && null != info.mark_sheet_list) {
                            if (marksheetIDdatabase.size() == 0) {
                                // With no local rows to compare, every server marksheet is
                                // inserted.
                                for (int i = 0; i < info.mark_sheet_list.size(); i++) {
                                    // Each insert opens its own writable database through DBHelper
                                    // and closes it right after, separate from the DatabaseManager
                                    // instance used by select().
                                    DBHelper dbHelper = new DBHelper(mContext);
                                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                                    // 生成ContentValues对象
                                    ContentValues contentValues = new ContentValues();
                                    // The object goes into the marksheet column that select()
                                    // deserializes. Kind and name are stored decoded, so
                                    // select()'s LIKE and msk_kind filters compare against plain
                                    // text.
                                    contentValues.put("marksheet", Tools.saveObject(info.mark_sheet_list.get(i)));
                                    if (null != myApp.getU_ID()) {
                                        contentValues.put("osce_user_name", myApp.getU_ID());
                                    }

                                    try {
                                        contentValues.put("msk_kind", URLDecoder.decode(info.mark_sheet_list.get(i).MSK_Kind, "UTF-8"));
                                        contentValues.put("marksheet_name", URLDecoder.decode(info.mark_sheet_list.get(i).MS_Name, "UTF-8"));
                                    } catch (UnsupportedEncodingException e1) {
                                        e1.printStackTrace();
                                    }
                                    contentValues.put("group_id", myApp.getGroupId());
                                    // Written in the same "yyyy-MM-dd HH:mm:ss" pattern that
                                    // listDesc and listAsce parse.
                                    contentValues.put("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                                    db.insert("marksheet", "", contentValues);
                                    db.close();
                                }
                            } else {
                                for (int i = 0; i < info.mark_sheet_list.size(); i++) {
                                    // Inserts a server item only when the last local row is
                                    // reached without a match. With local ids A and B, server item
                                    // C fails at j=0, fails at j=1 (the last row) and is inserted.
                                    // Server item A matches at j=0 and the loop breaks.
                                    for (int j = 0; j < marksheetIDdatabase.size(); j++) {
                                        if (info.mark_sheet_list.get(i).MS_ID.equals(marksheetIDdatabase.get(j).get("ScoreInfo_ID"))) {
                                            Log.i(TAG, "onCompleted: 111");
                                            break;
                                        } else if (!info.mark_sheet_list.get(i).MS_ID.equals(marksheetIDdatabase.get(j).get("ScoreInfo_ID")) && j == marksheetIDdatabase.size() - 1) {
                                            Log.i(TAG, "onCompleted: 222");
                                            DBHelper dbHelper = new DBHelper(mContext);
                                            SQLiteDatabase db = dbHelper.getWritableDatabase();
                                            // 生成ContentValues对象
                                            ContentValues contentValues = new ContentValues();
                                            contentValues.put("marksheet", Tools.saveObject(info.mark_sheet_list.get(i)));
                                            if (null != myApp.getU_ID()) {
                                                contentValues.put("osce_user_name", myApp.getU_ID());
                                            }
                                            try {
                                                contentValues.put("msk_kind", URLDecoder.decode(info.mark_sheet_list.get(i).MSK_Kind, "UTF-8"));
                                                contentValues.put("marksheet_name", URLDecoder.decode(info.mark_sheet_list.get(i).MS_Name, "UTF-8"));
                                            } catch (UnsupportedEncodingException e1) {
                                                e1.printStackTrace();
                                            }
                                            contentValues.put("group_id", myApp.getGroupId());
                                            contentValues.put("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                                            db.insert("marksheet", "", contentValues);
                                            db.close();
                                        }
                                    }
                                }
                            }

                        }

                    }
                }
            });
        }
    }

    /**
     * Ends both the refresh and the load-more indicators and stamps the header with the current
     * time. Refresh and load-more both call it after reloading.
     */
    private void onLoad() {
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime(getTime());
    }

    // 获取当前时间
    private String getTime() {
        // Header timestamp in "MM-dd HH:mm" form, for example "03-15 14:05".
        return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date());
    }

    /**
     * Load-more: after a 2 s delay, widens the window by 10 rows and queries again from the top
     * rather than appending, so 20 loaded rows become up to 30. It then re-sorts and ends the
     * indicators.
     */
    @Override
    public void onLoadMore() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rowLimit = rowLimit + 10;
                Log.i(TAG, "select()5");
                data = select();
                if (sequences){
                    listDesc(data);
                }else{
                    listAsce(data);
                }
                adapter.updateData(data);
                onLoad();
            }
        }, 2000);
    }
}
