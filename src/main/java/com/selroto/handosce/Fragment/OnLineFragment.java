/*
 * Loads mark sheets from a configurable server with Ion and Gson, shows them in a pull-to-refresh
 * list that can be searched, filtered by kind and sorted by creation time, and flags the rows that
 * also exist in the local SQLite "marksheet" table. Each successful fetch stores its parsed reply
 * in infos and posts to handler1, which copies infos.mark_sheet_list into markData, advances
 * pageIndex, recomputes positon_marsheet through init_position and hands both to the adapter. The
 * search box, the kind filter panel and the refresh and load-more callbacks communicate only
 * through shared fields (MS_Name, kind_id, pageIndex, select_kind, ready), which they set before
 * calling a loader. A non-empty group id in the application object routes loading to
 * getMarkSheetInfoForJudges; an empty one routes it to getMarkSheetInfo. Tapping a row opens
 * PreviewActivity, and a QR scan opens ScoreActivity with the scanned sheet or with a built-in
 * test sheet.
 */
package com.selroto.handosce.Fragment;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.handscore.model.MarkSheet;
import com.handscore.model.MarkSheetKind;
import com.handscore.model.MarkSheetNew;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.selroto.db.DatabaseManager;
import com.selroto.handosce.PreviewActivity;
import com.selroto.handosce.R;
import com.selroto.handosce.adpter.MarkSheetAdapter;
import com.selroto.handosce.tools.SearchViewTops;
import com.selroto.handosce.tools.Tools;
import com.selroto.handosce.tools.zzz.XListView;
import com.selroto.utils.SupportDisplay;
import com.selroto.webview.GlobalSetting;
import com.selroto.webview.ProgressHUD;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class OnLineFragment extends Fragment implements XListView.IXListViewListener {
    private static final String TAG = "OnLineFragment";
    /**
     * Error panel; tapping it repeats the initial load, routed by group id the same way init()
     * routes it.
     */
    private LinearLayout Network_Error;
    /**
     * Most recent parsed server reply. Each callback overwrites it before posting to handler1, and
     * handler1 reads it when the message arrives.
     */
    MarkSheetNew infos;
    private XListView listView;
    private MarkSheetAdapter adapter;
    /**
     * Rows behind the adapter. handler1 clears this list for a new query and appends to it for a
     * further page. init() may replace it with the list object cached in the application.
     */
    private List<MarkSheetNew.MarkData> markData = new ArrayList<>();
    /**
     * The hosting activity, captured in onCreateView and used as the Context for requests,
     * preferences and intents.
     */
    protected Activity mContext;
    private int count = 0;
    private int page = 20;
    private LinearLayout LinearLayoutMain;
    private TextView nodata;
    private RelativeLayout listNoData;
    /**
     * Name keyword for the next query. Null or empty means no name filter. The search box, the
     * soft-keyboard close handler and the filter button set it.
     */
    String MS_Name;
    /**
     * Zero-based page to request next. New queries reset it to 0, and handler1 increments it after
     * each accepted reply.
     */
    int pageIndex = 0;
    /**
     * One map per kind with "kindId" and "kindName", in server order, built by getMarkSheetKind.
     */
    public List<HashMap<String, Object>> kindData;
    /**
     * Read only by Marksheet_UpdataToKind, where it allows the tablet page size of 20.
     */
    Boolean firstOnline = true;
    private ProgressHUD mProgressHUD;
    /**
     * When true, handler1 clears markData before appending, so the reply replaces the list instead
     * of extending it. handler1 resets it afterwards.
     */
    boolean select_kind = false;
    /**
     * Kind id sent as MSK_ID. It starts at "0" and is replaced from kindData when the filter
     * button is pressed.
     */
    String kind_id = "0";
    private ImageView scan;
    /**
     * Last parsed kind reply, also stored in the application.
     */
    MarkSheetKind marksheekind;
    /**
     * Decoded kind names that feed the spinner. The filter button only opens the panel once this
     * is non-null.
     */
    List<String> listKindName;
    private Button select;
    /**
     * True while the filter panel sits off screen and false while it is slid in. onStop, onPause
     * and onHiddenChanged reset it to true.
     */
    boolean select_button = true;
    /**
     * Search field. Its text becomes MS_Name on the editor action or when the keyboard closes.
     */
    private SearchViewTops searchView;
    boolean noData = false;
    private ImageView sequence;
    private LinearLayout select1;
    private LinearLayout select_body;
    private LinearLayout select_view;
    /**
     * Result of the last gesture on the filter button: true for a tap and false for a drag. The
     * click listener ignores drags.
     */
    private boolean clickormove = true;
    LinearLayout online;
    private int screenWidth;
    private int screenHeight;
    private boolean hasMeasured = false;
    /**
     * left, top, right and bottom hold the last clamped bounds of the dragged select_view.
     * ACTION_UP turns them into margins.
     */
    int left = 0;
    int top = 0;
    int right = 0;
    int bottom = 0;
    /**
     * Set by the judges loader so that handler1 calls updateDataOutoDownMarksheet once, without
     * sorting, and then clears it.
     */
    boolean OutoDownMarksheet = false;
    /**
     * Spinner index chosen by the user. It indexes kindData because both lists are built from
     * markKindList in the same order.
     */
    int position_kind;
    /**
     * Allows one network-error dialog at a time. It is cleared when a dialog is shown and set
     * again by that dialog's OK button.
     */
    boolean networkfirst = true;
    public static List<HashMap<String, Object>> data;
    /**
     * Last value passed to onHiddenChanged. A keyboard close only triggers a search while the
     * fragment is not hidden.
     */
    private boolean onHidden;
    TextView part;
    TextView marksheetName;
    PopupWindow popupWindow;
    /**
     * Sort order: true means newest MS_CreateDate first (down icon), false means oldest first (up
     * icon).
     */
    private Boolean sequences = true;
    /**
     * Request code for CaptureActivity, handled in onActivityResult.
     */
    private final static int REQUEST_QRCODE = 1;
    /**
     * Permission request code that lets onRequestPermissionsResult launch the scanner.
     */
    private final int CAMERACODE = 911;
    private View mContentView;
    private View content;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("HandlerLeak")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // mContext has to be set first, because getMarkSheetKind and init() both use it.
        mContext = getActivity();
        // Starts the kind request before the view is inflated. Its callback runs later and uses
        // mContentView to find the spinner.
        getMarkSheetKind();
        mContentView = inflater.inflate(R.layout.handosec_online_fragment, container, false);
        // Looked up in the activity, not in this fragment's inflated view.
        final FrameLayout online = (FrameLayout) mContext.findViewById(R.id.online);
        // LinearLayoutMain is assigned only in onActivityCreated, so this rescale is skipped when
        // the view is first created and runs only when the view is created again for the same
        // instance.
        if (LinearLayoutMain != null) {
            SupportDisplay.resetAllChildViewParam(online, true);
        }
        // init() starts the first request before handler1 exists. The reply arrives later through
        // Ion's callback, by which time handler1 has been assigned below.
        init();
        // Receives every loader result. what 1 is a page with data and what 2 is an empty page.
        // Both read the shared infos field.
        handler1 = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // A reply that arrives after the fragment has left its activity is dropped.
                if (getActivity() == null) {
                    return;
                }
                switch (msg.what) {
                    case 1:
                        // A reply without a list is ignored, and the progress dialog is left for
                        // the sender to close.
                        if (infos.mark_sheet_list != null) {
                            mProgressHUD.dismiss();
                            if (select_kind) {
                                //查询的时候
                                markData.clear();
                            }
                            // Retrieved but not used in this branch.
                            GlobalSetting application = (GlobalSetting) getActivity().getApplication();
                            for (int i = 0; i < infos.mark_sheet_list.size(); i++) {
                                markData.add(infos.mark_sheet_list.get(i));
                            }
                            // After the first page of a new query, pageIndex goes from 0 to 1, so
                            // the next load-more requests page 1.
                            pageIndex++;
                            // Must run after markData has changed, because positon_marsheet holds
                            // indices into markData.
                            init_position();
                            // Judge lists keep server order and go through the adapter's special
                            // update path.
                            if (OutoDownMarksheet) {
                                adapter.updateDataOutoDownMarksheet(markData, positon_marsheet, OutoDownMarksheet);
                                OutoDownMarksheet=false;
                            } else {
                                // Re-applies the order chosen with the sequence button, so
                                // appended pages are merged into that order.
                                if (sequences) {
                                    ListSortDesc(markData);
                                } else {
                                    ListSortAsce(markData);
                                }
                                adapter.updateData(markData, positon_marsheet);
                            }
                            select_kind = false;
                        }
                        break;
                    // Posted only by the U_ID branches of getMarkSheetInfo when the reply list is
                    // empty. Those senders dismiss the progress dialog themselves.
                    case 2:

                        if (select_kind) {
                            //查询的时候
                            markData.clear();
                        }
                        GlobalSetting application = (GlobalSetting) getActivity().getApplication();
                        for (int i = 0; i < infos.mark_sheet_list.size(); i++) {
                            markData.add(infos.mark_sheet_list.get(i));
                        }
                        // Advances even though the page was empty, so the next load-more asks for
                        // the following page.
                        pageIndex++;
                        init_position();
                        adapter.updateData(markData, positon_marsheet);
                        select_kind = false;
                        // With an empty markData the list shows listNoData. The error panel is
                        // hidden and the "no data" text is shown.
                        listView.setEmptyView(listNoData);
                        Network_Error.setVisibility(View.GONE);
                        nodata.setVisibility(View.VISIBLE);
                        break;
                }
            }

        };
        return mContentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Resolved here because the activity's layout is complete at this point.
        LinearLayoutMain = (LinearLayout) mContext.findViewById(R.id.LinearLayoutMain1);
        Network_Error = (LinearLayout) mContentView.findViewById(R.id.Network_Error);
        // Captured once and read by the retry click.
        final GlobalSetting myApp = (GlobalSetting) getActivity().getApplication();
        Network_Error.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A null group id matches neither branch, so the tap does nothing.
                if (myApp.getGroupId() != null && !myApp.getGroupId().equals("")) {
                    getMarkSheetInfoForJudges();

                } else if (myApp.getGroupId() != null && myApp.getGroupId().equals("")) {
                    // Hides the empty view before starting the general load.
                    listNoData.setVisibility(View.GONE);
                    getMarkSheetInfo();

                }
            }
        });
        nodata = (TextView) mContentView.findViewById(R.id.nodata);
        online = (LinearLayout) mContext.findViewById(R.id.onlineSize);
        SupportDisplay.resetAllChildViewParam(online, true);
        // Watches the activity layout for the soft keyboard opening and closing.
        SoftKeyboardStateHelper softKeyboardStateHelper = new SoftKeyboardStateHelper(online);
        softKeyboardStateHelper.addSoftKeyboardStateListener(new SoftKeyboardStateHelper.SoftKeyboardStateListener() {
            @Override
            public void onSoftKeyboardOpened(int keyboardHeightInPx) {

            }

            @Override
            public void onSoftKeyboardClosed() {
                // While hidden, the close only hides the cursor and no search is sent.
                if (!onHidden) {
                    Log.i("SoftKeyboardClosed", "OnLineFragment");
                    // The editor action sets windowSearch and has already loaded. The close that
                    // follows sees the flag, clears it and skips a second request. A close without
                    // a search key press runs the search here.
                    if (!windowSearch) {
                        if (searchView.getText().toString().equals("")) {
                            //无查询条件，加载所有考试
                            MS_Name = null;
                        } else {
                            //从输入框读取查询关键字
                            MS_Name = searchView.getText().toString();
                        }
                        // A new query: the result replaces the list, starting from page 0.
                        select_kind = true;
                        pageIndex = 0;
                        getMarkSheetInfo();
                        searchView.setCursorVisible(false);
                    } else {
                        windowSearch = false;
                    }


                } else {
                    searchView.setCursorVisible(false);
                }
            }
        });
    }

    /**
     * Set by the search key to stop the following keyboard close from repeating the query.
     */
    private boolean windowSearch = false;

    @SuppressLint("ClickableViewAccessibility")
    private void init() {
        // Application object holding group id, user id, cached lists and kind data.
        final GlobalSetting myApp = (GlobalSetting) getActivity().getApplication();
        part = (TextView) mContext.findViewById(R.id.part);
        marksheetName = (TextView) mContext.findViewById(R.id.marksheetName);

        // Initial load, routed by group id: non-empty uses the judges endpoint, empty uses the
        // general search, and null loads nothing.
        if (myApp.getGroupId() != null && !myApp.getGroupId().equals("")) {
            getMarkSheetInfoForJudges();
        } else if (myApp.getGroupId() != null && myApp.getGroupId().equals("")) {
            getMarkSheetInfo();
        }
        scan = (ImageView) mContentView.findViewById(R.id.scan);
        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scanner needs both camera and storage permissions.
                String[] permArray = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // When this returns false, the scanner is opened from onRequestPermissionsResult
                // once camera permission is present.
                if (Tools.isPermissionsAllGrantedFragment(OnLineFragment.this, permArray, CAMERACODE, "获取您的相机和存储权限是为了扫码")) {
                    // If the permission check passes but the camera test fails, a dialog is shown
                    // instead of the scanner.
                    if (Tools.isHaveCameraPermission()) {

                        Intent intent = new Intent(mContext, CaptureActivity.class);
                        startActivityForResult(intent, REQUEST_QRCODE);

                    } else {
                        Tools.dialog(mContext);
                    }
                }


            }
        });

        // Reuses the list from the last cached reply, so the list appears before the new request
        // returns. markData then refers to the same list object as the cached reply.
        if (myApp.getMarkSheet() != null) {
            Log.i(TAG, "init: ");
            markData = myApp.getMarkSheet().mark_sheet_list;
            // Marks the locally stored rows within that cached list.
            init_position();
        }

        searchView = (SearchViewTops) mContentView.findViewById(R.id.searchView);
        // The cursor stays hidden until the field is tapped or gains focus, and is hidden again
        // after each search.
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
        // Every editor action, whatever its actionId, runs the search and consumes the event.
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                windowSearch = true;

                // An empty box clears the name filter and loads every sheet for the current kind.
                if (v.getText().toString().equals("")) {
                    //无查询条件，加载所有考试
                    MS_Name = null;
                } else {
                    //从输入框读取查询关键字
                    MS_Name = v.getText().toString();
                }
                select_kind = true;
                pageIndex = 0;
                getMarkSheetInfo();
                searchView.setCursorVisible(false);
                return true;
            }
        });
        listView = (XListView) mContentView.findViewById(R.id.list1);
        // Enables both pull-down refresh and pull-up load-more, which call back into onRefresh and
        // onLoadMore.
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);
        listView.setAutoLoadEnable(true);
        listView.setXListViewListener(this);
        // The header shows the time of the last refresh, formatted by getTime.
        listView.setRefreshTime(getTime());
        listNoData = (RelativeLayout) mContentView.findViewById(R.id.listNoData);
        // Matches the initial descending state of sequences.
        if (markData != null) {
            ListSortDesc(markData);
        }
        adapter = new MarkSheetAdapter(mContext, markData, positon_marsheet);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter row is position minus one: position 1 opens markData[0].
                int i = position - 1;
                Intent intent = new Intent();
                intent.putExtra("Osce", "MyMarkSheet");
                intent.putExtra("Mark", i);
                // Passes the whole sheet object, so MarkData must be Serializable for this cast to
                // succeed.
                intent.putExtra("infos", (Serializable) markData.get(i));
                intent.putExtra("parent", "1");
                // The "downed" extra marks a row that also has a local copy. The check uses the
                // string form of the index, as init_position stores it.
                if (positon_marsheet.contains("" + i)) {
                    intent.putExtra("downed", "1");
                }
                intent.setClass(mContext, PreviewActivity.class);
                mContext.startActivity(intent);
            }
        });

        listView.setAdapter(adapter);

        sequence = (ImageView) mContentView.findViewById(R.id.sequence);
        sequence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the order, swaps the icon, re-sorts the current rows and recomputes
                // positions, because sorting moves rows away from their indices.
                if (sequences) {
                    sequence.setBackgroundResource(R.drawable.up);
                    sequences = false;
                    ListSortAsce(markData);
                } else {
                    sequence.setBackgroundResource(R.drawable.down);
                    sequences = true;
                    ListSortDesc(markData);
                }
                init_position();
                adapter.updateData(markData, positon_marsheet);
            }
        });

        select = (Button) mContentView.findViewById(R.id.select);
        select1 = (LinearLayout) mContentView.findViewById(R.id.select1);
        SupportDisplay.resetAllChildViewParam(select1, true);
        select_body = (LinearLayout) mContentView.findViewById(R.id.select_body);
        select_view = (LinearLayout) mContentView.findViewById(R.id.select_view);

        // Right-gravity params with full height keep the panel attached to the right edge.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT);
        // Measures with unspecified specs (0, 0) to get the panel's natural width before any
        // layout pass.
        select_body.measure(0, 0);
        width = select_body.getMeasuredWidth();

        // 筛选面板初始时移出屏幕右侧
        lp.setMargins(0, 0, -width, 0);
        select1.setLayoutParams(lp);

        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Only taps are handled, so ending a drag does not toggle the panel.
                if (clickormove) {
                    // Without cached kind names the kinds are requested again and the panel stays
                    // closed.
                    if (myApp.getListKindName() != null) {
                        if (select_button) {
                            if (listKindName != null) {
                                // Translating by -width slides the panel fully into view. The
                                // reverse animation moves it back off screen.
                                ObjectAnimator.ofFloat(select1, "translationX", 0, -width).setDuration(500).start();
                                select_button = false;
                            }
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

        content = online;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        // Lets the user drag select_view, kept inside the bounds of online, while plain taps still
        // reach the click listener.
        select.setOnTouchListener(new View.OnTouchListener() {
            // Raw screen position of the previous event, used to turn each move into a delta.
            int lastX, lastY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                View view = select_view;
                int ea = event.getAction();
                switch (ea) {
                    case MotionEvent.ACTION_DOWN:
                        // 手指按下的位置。  
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                        // Remembers where the press started, for the 5 px tap test on ACTION_UP.
                        downX = lastX;
                        downY = lastY;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Moves by the raw delta since the last event and clamps to online. For
                        // example, left 10, width 100 and dx -30 give left -20, which is clamped
                        // to left 0 and right 100.
                        int dx = (int) event.getRawX() - lastX;
                        int dy = (int) event.getRawY() - lastY;
                        left = view.getLeft() + dx;
                        top = view.getTop() + dy;
                        right = view.getRight() + dx;
                        bottom = view.getBottom() + dy;
                        if (left < 0) {
                            left = 0;
                            right = left + view.getWidth();
                        }
                        if (right > online.getWidth()) {
                            right = online.getWidth();
                            left = right - view.getWidth();
                        }
                        if (top < 0) {
                            top = 0;
                            bottom = top + view.getHeight();
                        }
                        if (bottom > online.getHeight()) {
                            bottom = online.getHeight();
                            top = bottom - view.getHeight();
                        }
                        // Repositions immediately. The margins set on ACTION_UP keep the position
                        // after the next layout pass.
                        view.layout(left, top, right, bottom);
                        // 记录当前手指位置。  
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // Stores the last dragged left and top as margins.
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) select_view.getLayoutParams();
                        lp.setMargins(left, top, 0, 0);
                        select_view.setLayoutParams(lp);
                        // Movement above 5 px on either axis counts as a drag. For example, a 3 px
                        // wobble still counts as a tap.
                        if (Math.abs((int) (event.getRawX() - downX)) > 5 || Math.abs((int) (event.getRawY() - downY)) > 5) {
                            clickormove = false;
                        } else {
                            clickormove = true;
                        }
                        break;
                }
                // Returning false leaves the event to the view, so the click listener still fires
                // on release.
                return false;
            }

        });


        // Name field inside the filter panel, which has its own name filter.
        final EditText edit_kind = (EditText) mContentView.findViewById(R.id.edit_kind);
        Button button = (Button) mContentView.findViewById(R.id.select_online);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel's name field replaces MS_Name. An empty field gives "" here, which the
                // general loader handles like null in its name branch.
                MS_Name = edit_kind.getText().toString();
                GlobalSetting myApp = (GlobalSetting) mContext.getApplication();
                if (myApp.getKindData() != null) {
                    // Reads the id at the spinner's current position. This only happens once
                    // kindData has been cached by getMarkSheetKind.
                    kind_id = (String) myApp.getKindData().get(position_kind).get("kindId");
                }
                pageIndex = 0;
                select_kind = true;
                // Routes the filtered query the same way as the initial load: the judges path is
                // used for a non-empty group id.
                if (myApp.getGroupId() != null && !myApp.getGroupId().equals("")) {
                    getMarkSheetInfoForJudges();
                } else if (myApp.getGroupId() != null && myApp.getGroupId().equals("")) {
                    getMarkSheetInfo();
                }

            }
        });

    }

    /**
     * Measured width of select_body. It sets the hidden margin and the slide distance in every
     * panel animation.
     */
    int width;

    /**
     * Fetches the list of sheet kinds and fills the kind spinner. On success it caches the kind
     * reply, kindData and the decoded names in the application.
     */
    private void getMarkSheetKind() {
        String url = "http://";
        SharedPreferences userInfo = mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        //读取ipconfig
        String ip = userInfo.getString("ipconfig", "203.0.113.10:8006");
        url = url + ip + "/api/MarketItemApi/SearchMarksheetKind";
        JsonObject json = new JsonObject();

        Ion.with(mContext).load(url)

                .setBodyParameter("", "")
                .asJsonArray().setCallback(new FutureCallback<JsonArray>() {
            @Override
            public void onCompleted(Exception e, JsonArray jsonElements) {

                // A failed request is ignored, so the spinner stays empty until a later tap on the
                // filter button retries it.
                if (e == null) {
                    // Only the first element of the returned array is parsed, as a single
                    // MarkSheetKind.
                    JsonElement element = jsonElements.get(0);
                    Gson gson = new Gson();
                    Type type = new TypeToken<MarkSheetKind>() {
                    }.getType();
                    marksheekind = gson.fromJson(jsonElements.get(0), type);
                    if (marksheekind.result.equals("1")) {
                        final GlobalSetting myApp = (GlobalSetting) mContext.getApplication();
                        myApp.setMarkSheetKind(marksheekind);
                        // Each kind becomes a map with keys "kindId" and "kindName", which the
                        // filter and Marksheet_UpdataToKind read back.
                        kindData = new ArrayList<>();
                        for (int i = 0; i < marksheekind.markKindList.size(); i++) {
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            map.put("kindId", marksheekind.markKindList.get(i).MSK_ID);
                            map.put("kindName", marksheekind.markKindList.get(i).MSK_Kind);
                            kindData.add(map);
                        }
                        if (kindData != null) {
                            myApp.setKindData(kindData);
                        }
                        listKindName = new ArrayList<>();
                        for (int i = 0; i < marksheekind.markKindList.size(); i++) {
                            try {
                                // Kind names arrive URL-encoded and are decoded as UTF-8 for
                                // display.
                                listKindName.add(URLDecoder.decode(marksheekind.markKindList.get(i).MSK_Kind, "UTF-8"));
                            } catch (UnsupportedEncodingException e1) {
                                e1.printStackTrace();
                            }
                            // Stores the same list object on every pass, so the application ends
                            // up holding the complete list.
                            if (listKindName != null) {
                                myApp.setListKindName(listKindName);
                            }

                        }
                        Spinner spinner = (Spinner) mContentView.findViewById(R.id.spinner_online);
                        if (kindData != null) {
                            // The spinner shows listKindName, and its selected index becomes
                            // position_kind.
                            ArrayAdapter arrayAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_item, listKindName);
                            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinner.setAdapter(arrayAdapter);

                            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    // The index only takes effect when the filter button is
                                    // pressed.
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

    private int downX, downY;

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "onStop: ");

        // Resets the flag without animating the panel.
        if (!select_button) {
            select_button = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume: ");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Slides an open filter panel back off screen when the fragment pauses.
        if (!select_button) {
            select_button = true;
            ObjectAnimator.ofFloat(select1, "translationX", -width, 0).setDuration(500).start();
        }
        Log.i(TAG, "onPause: ");
    }

    private void Marksheet_UpdataToKind() {
        String url = "http://";
        String pageSize = "10";
        // The page size is 10, or 20 on a tablet while firstOnline is still true.
        if (firstOnline) {
            boolean isTablet = Tools.isTabletDevice(mContext);
            if (isTablet) {
                pageSize = "20";
            }
        }
        final GlobalSetting myApp = (GlobalSetting) mContext.getApplication();
        SharedPreferences userInfo = mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        //读取ipconfig
        String ip = userInfo.getString("ipconfig", "203.0.113.10:8006");
        url = url + ip + "/AppDataInterface/HandScore.aspx/SearchMarkSheetForHandOsce";
        // Reads the kind id at position_kind, so kindData has to be present in the application.
        Ion.with(mContext).load(url).setBodyParameter("MSK_ID", (String) myApp.getKindData().get(position_kind).get("kindId"));


        if (MS_Name != null) {
            Ion.with(mContext).load(url).setBodyParameter("MS_Name", MS_Name);
        }

        Ion.with(mContext).load(url)


                .setBodyParameter("U_ID", myApp.getU_ID())
                .setBodyParameter("pageIndex", "" + pageIndex)
                .setBodyParameter("pageSize", pageSize)
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                // do stuff with the result or error
                try {
                    Gson gson = new Gson();
                    Type type = new TypeToken<MarkSheetNew>() {
                    }.getType();
                    infos = gson.fromJson(result, type);

                    // A reply with result "1" is cached and posted as what 1. Any other result
                    // only closes the progress dialog.
                    if (infos.result.equals("1")) {
                        myApp.setMarkSheet(infos);
                        Message message = new Message();
                        message.what = 1;
                        handler1.sendMessage(message);
                    } else {

                        mProgressHUD.dismiss();
                    }

                } catch (Exception eJson) {
                    System.out.println(eJson);
                }

            }
        });
    }

    /**
     * Created in onCreateView. Every loader posts its results here.
     */
    Handler handler1;

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Recorded before anything else so the keyboard listener sees the current visibility.
        onHidden = hidden;
        super.onHiddenChanged(hidden);
        Log.i(TAG, "onHiddenChanged: ");
        // Reloads the local ids from the database on every show or hide, so rows saved in the
        // meantime are flagged.
        init_position();
        adapter.updateData(markData, positon_marsheet);
        // Closes an open filter panel with the same slide as onPause.
        if (!select_button) {
            select_button = true;
            ObjectAnimator.ofFloat(select1, "translationX", -width, 0).setDuration(500).start();
        }
    }

    /**
     * Indices into markData, stored as decimal strings, of rows whose MS_ID also appears in the
     * local table. For example, local [A] and online [B, A] give ["1"].
     */
    private List<String> positon_marsheet;
    /**
     * Rows read by select(). Each map holds one deserialized sheet under "marksheet".
     */
    private List<HashMap<String, MarkSheetNew.MarkData>> data1;

    // 记录本地已保存的评分表在当前列表中的位置
    private void init_position() {
        // Each call reads the database again through select().
        data1 = select();
        List<String> localIds = new ArrayList<>();
        for (int i = 0; i < data1.size(); i++) {
            String localId = null;
            try {
                // Local ids are URL-decoded before they are compared.
                localId = URLDecoder.decode(data1.get(i).get("marksheet").MS_ID, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            localIds.add(localId);
        }
        List<String> onlineIds = new ArrayList<>();
        GlobalSetting application = (GlobalSetting) getActivity().getApplication();
        if (markData != null) {
            for (int i = 0; i < markData.size(); i++) {
                String onlineId = null;
                try {
                    // Online ids are decoded here and decoded once more in the comparison loop
                    // below.
                    onlineId = URLDecoder.decode(markData.get(i).MS_ID, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                onlineIds.add(onlineId);

            }
        }
        positon_marsheet = new ArrayList<>();
        // Compares every local id with every online id. A local id stored twice adds its index
        // twice, and an id that is not online adds nothing.
        for (int i = 0; i < localIds.size(); i++) {
            String localId = null;
            try {
                localId = URLDecoder.decode(data1.get(i).get("marksheet").MS_ID, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            for (int j = 0; j < onlineIds.size(); j++) {
                String onlineId = null;
                try {
                    onlineId = URLDecoder.decode(onlineIds.get(j), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (localId.equals(onlineId)) {
                    positon_marsheet.add("" + j);
                }
            }
        }

    }

    /**
     * Returns this user's saved sheets for the current group as one-entry maps. An unset U_ID
     * returns an empty list.
     */
    private List<HashMap<String, MarkSheetNew.MarkData>> select() {
        // Column order matters: index 0 is _id, 1 is the serialized blob and 2 is create_time.
        String[] columns = {"_id", "marksheet", "create_time"};
        MarkSheetNew.MarkData markDatanew = null;
        List<HashMap<String, MarkSheetNew.MarkData>> listnew = new ArrayList<>();
        //数据库对象
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        GlobalSetting myApp = (GlobalSetting) getActivity().getApplication();
        if (myApp.getU_ID() != null) {
            // Filters on osce_user_name equal to U_ID and group_id equal to the application's
            // group id.
            Cursor cursor = db.query("marksheet", columns, "osce_user_name=? and group_id=?", new String[]{myApp.getU_ID(), myApp.getGroupId()}, null, null, null);
            //遍历数据库
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // Rows without create_time get the current time written back, formatted
                    // "yyyy-MM-dd HH:mm:ss".
                    if (cursor.getString(2) == null) {
                        ContentValues cv = new ContentValues();
                        cv.put("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                        db.update("marksheet", cv, "_id = ?", new String[]{cursor.getString(0)});
                    }
                    HashMap<String, MarkSheetNew.MarkData> map1 = new HashMap<String, MarkSheetNew.MarkData>();
                    // The blob holds a Java-serialized sheet object.
                    byte[] data = cursor.getBlob(1);
                    try {
                        // 对象流,把字节数组变为java对象
                        ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(data);
                        ObjectInputStream inputStream = new ObjectInputStream(arrayInputStream);
                        // 读取java对象
                        markDatanew = (MarkSheetNew.MarkData) inputStream.readObject();
                        // 释放
                        inputStream.close();
                        arrayInputStream.close();
                    } catch (IOException e) {
                        Log.i(TAG, "select: ");
                        // A blob written with the older MarkSheet.MarkData class fails to read as
                        // the current class. It is read again as the old type and then converted.
                        if (e.toString().contains("java.io.InvalidClassException")) {
                            try {
                                ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(data);
                                ObjectInputStream inputStream = new ObjectInputStream(arrayInputStream);
                                MarkSheet.MarkData markDataold = (MarkSheet.MarkData) inputStream.readObject();
                                inputStream.close();
                                arrayInputStream.close();
                                Gson gson = new Gson();
                                // The Gson round trip copies each field into the new class by
                                // matching JSON field names.
                                markDatanew = gson.fromJson(gson.toJson(markDataold), MarkSheetNew.MarkData.class);
                            } catch (IOException e1) {
                                Log.i(TAG, "select: 12");
                                e1.printStackTrace();
                            } catch (ClassNotFoundException e1) {
                                Log.i(TAG, "select: 43");
                                e1.printStackTrace();
                            }

                        }
                        e.printStackTrace();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (ClassCastException e) {
                        if (e.toString().contains("java.lang.ClassCastException")) {
                            try {
                                Log.i(TAG, "select: 3333");
                                ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(data);
                                ObjectInputStream inputStream = new ObjectInputStream(arrayInputStream);
                                MarkSheet.MarkData markDataold = (MarkSheet.MarkData) inputStream.readObject();
                                inputStream.close();
                                arrayInputStream.close();
                                Gson gson = new Gson();
                                markDatanew = gson.fromJson(gson.toJson(markDataold), MarkSheetNew.MarkData.class);
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            } catch (ClassNotFoundException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                    // Each row produces one map entry under "marksheet".
                    map1.put("marksheet", markDatanew);
                    listnew.add(map1);
                }


            }
        }
        return listnew;
    }

    /**
     * Loads page pageIndex into infos and posts to handler1. The page size is 20 on tablets and 10
     * otherwise. A non-empty group id sends OrgInt; otherwise U_ID is sent. A null or empty
     * MS_Name omits the name parameter. In the group branch, a null name also omits MSK_ID.
     */
    private void getMarkSheetInfo() {
        // Every path dismisses this dialog: failure and non-"1" replies close it in the callback,
        // and a what 1 reply closes it in handler1.
        mProgressHUD = ProgressHUD.show(getActivity(), "正在加载数据", true, true, null);
        String pageSize;
        // The tablet check picks the page size, as the Javadoc above states.
        boolean isTablet = Tools.isTabletDevice(mContext);
        if (isTablet) {
            pageSize = "20";
        } else {
            pageSize = "10";
        }
        final GlobalSetting myApp = (GlobalSetting) mContext.getApplication();
        String url = "http://";
        SharedPreferences userInfo = mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        //读取ipconfig
        String ip = userInfo.getString("ipconfig", "203.0.113.10:8006");
        url = url + ip + "/api/MarketItemApi/SearchMarkSheetForHandOsce";
        // Group branch. It sends OrgInt instead of U_ID and never sets ready.
        if (myApp.getGroupId() != null && !myApp.getGroupId().equals("")) {
            //待评价的评分表查询
            if (MS_Name != null) {
                if (!MS_Name.equals("")) {
                    Ion.with(mContext).load(url)

                            .setBodyParameter("OrgInt", myApp.getGroupId())
                            .setBodyParameter("MS_Name", MS_Name)
                            .setBodyParameter("MSK_ID", kind_id)
                            .setBodyParameter("pageIndex", "" + pageIndex)//显示页数。
                            .setBodyParameter("pageSize", pageSize)//每一页的条数
                            .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            // Only the first failure opens a dialog. Later failures just close the
                            // progress dialog until OK is pressed.
                            if (e != null) {

                                if (networkfirst) {
                                    networkfirst = false;
                                    // Lets the list fall back to listNoData when it has no rows.
                                    listView.setEmptyView(listNoData);
                                    AlertMessage("网络连接错误。");
                                }

                                if (mProgressHUD != null) {
                                    mProgressHUD.dismiss();
                                }
                                return;
                            } else {
                                try {
                                    Gson gson = new Gson();
                                    Type type = new TypeToken<MarkSheetNew>() {
                                    }.getType();
                                    infos = gson.fromJson(result, type);
                                    // Only a reply with result "1" is cached and shown. Other
                                    // results just close the dialog.
                                    if (infos.result.equals("1")) {
                                        final GlobalSetting myApp = (GlobalSetting) mContext.getApplication();
                                        myApp.setMarkSheet(infos);
                                        Message message = new Message();
                                        message.what = 1;
                                        handler1.sendMessage(message);
                                    } else {
                                        mProgressHUD.dismiss();
                                    }

                                } catch (Exception eJson) {
                                    System.out.println(eJson);
                                }
                            }
                        }
                    });

                } else {
                    // An empty MS_Name drops the name filter but still filters by kind.
                    Ion.with(mContext).load(url)

                            .setBodyParameter("OrgInt", myApp.getGroupId())
                            .setBodyParameter("MSK_ID", kind_id)
                            .setBodyParameter("pageIndex", "" + pageIndex)//显示页数。
                            .setBodyParameter("pageSize", pageSize)//每一页的条数
                            .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            // do stuff with the result or error
                            if (e != null) {
                                if (networkfirst) {
                                    networkfirst = false;
                                    AlertMessage("网络连接错误。");
                                }

                                if (mProgressHUD != null) {
                                    mProgressHUD.dismiss();
                                }
                                return;
                            } else {
                                try {
                                    Gson gson = new Gson();
                                    Type type = new TypeToken<MarkSheetNew>() {
                                    }.getType();
                                    infos = gson.fromJson(result, type);
                                    if (infos.result.equals("1")) {
                                        final GlobalSetting myApp = (GlobalSetting) mContext.getApplication();
                                        myApp.setMarkSheet(infos);
                                        Message message = new Message();
                                        message.what = 1;
                                        handler1.sendMessage(message);
                                    } else {

                                        mProgressHUD.dismiss();
                                    }

                                } catch (Exception eJson) {
                                    System.out.println(eJson);
                                }
                            }

                        }
                    });

                }
            } else {
                // A null MS_Name in the group branch sends neither a name nor a kind.
                Ion.with(mContext).load(url)

                        .setBodyParameter("pageIndex", "" + pageIndex)//显示页数。
                        .setBodyParameter("OrgInt", myApp.getGroupId())
                        .setBodyParameter("pageSize", pageSize)//每一页的条数
                        .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // do stuff with the result or error
                        if (e != null) {
                            if (networkfirst) {
                                networkfirst = false;
                                AlertMessage("网络连接错误。");
                            }
                            if (mProgressHUD != null) {
                                mProgressHUD.dismiss();
                            }
                            return;
                        } else {
                            try {
                                Gson gson = new Gson();
                                Type type = new TypeToken<MarkSheetNew>() {
                                }.getType();
                                infos = gson.fromJson(result, type);
                                if (infos.result.equals("1")) {
                                    final GlobalSetting myApp = (GlobalSetting) mContext.getApplication();
                                    myApp.setMarkSheet(infos);
                                    Message message = new Message();
                                    message.what = 1;
                                    handler1.sendMessage(message);
                                } else {

                                    mProgressHUD.dismiss();
                                }

                            } catch (Exception eJson) {
                                System.out.println(eJson);
                            }
                        }

                    }
                });

            }


        } else {
            // User branch, keyed by U_ID. It is the only branch whose callbacks set ready back to
            // true.
            if (MS_Name != null) {
                if (!MS_Name.equals("")) {
                    // Aborts after a 15-second timeout.
                    Ion.with(mContext).load(url)
                            .setTimeout(15000)
                            .setBodyParameter("U_ID", myApp.getU_ID())
                            .setBodyParameter("MS_Name", MS_Name)
                            .setBodyParameter("MSK_ID", kind_id)

                            .setBodyParameter("pageIndex", "" + pageIndex)
                            .setBodyParameter("pageSize", pageSize)
                            .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            // do stuff with the result or error
                            ready = true;
                            if (e != null) {
                                if (networkfirst) {
                                    networkfirst = false;
                                    AlertMessage("网络连接错误。");
                                }
                                if (mProgressHUD != null) {
                                    mProgressHUD.dismiss();
                                }
                                return;
                            } else {
                                try {
                                    Gson gson = new Gson();
                                    Type type = new TypeToken<MarkSheetNew>() {
                                    }.getType();
                                    infos = gson.fromJson(result, type);

                                    if (infos.result.equals("1")) {
                                        final GlobalSetting myApp = (GlobalSetting) mContext.getApplication();
                                        myApp.setMarkSheet(infos);
                                        // An empty page is sent as what 2, which shows the empty
                                        // view. This branch closes the dialog itself because
                                        // handler1's what 2 case does not.
                                        if (infos.mark_sheet_list.size() == 0) {
                                            Message message = new Message();
                                            message.what = 2;
                                            handler1.sendMessage(message);
                                            mProgressHUD.dismiss();
                                        } else {
                                            Message message = new Message();
                                            message.what = 1;
                                            handler1.sendMessage(message);
                                        }
                                    } else {

                                        mProgressHUD.dismiss();
                                    }

                                } catch (Exception eJson) {
                                    System.out.println(eJson);
                                }
                            }
                        }
                    });

                } else {
                    // Empty name: the query keeps only U_ID and the kind filter.
                    Ion.with(mContext).load(url)

                            .setBodyParameter("U_ID", myApp.getU_ID())
                            .setBodyParameter("MSK_ID", kind_id)
                            .setBodyParameter("pageIndex", "" + pageIndex)
                            .setBodyParameter("pageSize", pageSize)
                            .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {

                            // do stuff with the result or error
                            ready = true;
                            if (e != null) {
                                if (networkfirst) {
                                    networkfirst = false;
                                    AlertMessage("网络连接错误。");
                                }
                                if (mProgressHUD != null) {
                                    mProgressHUD.dismiss();
                                }
                                return;
                            } else {
                                try {
                                    Gson gson = new Gson();
                                    Type type = new TypeToken<MarkSheetNew>() {
                                    }.getType();
                                    infos = gson.fromJson(result, type);
                                    if (infos.result.equals("1")) {
                                        final GlobalSetting myApp = (GlobalSetting) mContext.getApplication();
                                        myApp.setMarkSheet(infos);
                                        if (infos.mark_sheet_list.size() == 0) {
                                            Message message = new Message();
                                            message.what = 2;
                                            handler1.sendMessage(message);
                                            mProgressHUD.dismiss();
                                        } else {
                                            Message message = new Message();
                                            message.what = 1;
                                            handler1.sendMessage(message);
                                        }
                                    } else {

                                        mProgressHUD.dismiss();
                                    }

                                } catch (Exception eJson) {
                                    System.out.println(eJson);
                                }
                            }
                        }
                    });

                }

            } else {
                // With no name, this call sends the same parameters as the empty-name branch but
                // adds a timeout. An empty list still goes to what 1, which appends nothing.
                Ion.with(mContext).load(url)

                        .setTimeout(15000)
                        .setBodyParameter("U_ID", myApp.getU_ID())
                        .setBodyParameter("MSK_ID", kind_id)
                        .setBodyParameter("pageIndex", "" + pageIndex)
                        .setBodyParameter("pageSize", pageSize)
                        .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // do stuff with the result or error
                        ready = true;
                        if (e != null) {
                            if (networkfirst) {
                                networkfirst = false;
                                // Shows the empty view as well as the dialog on the first failure.
                                listView.setEmptyView(listNoData);
                                AlertMessage("网络连接错误。");
                            }
                            if (mProgressHUD != null) {
                                mProgressHUD.dismiss();
                            }
                            return;
                        } else {
                            try {
                                Gson gson = new Gson();
                                Type type = new TypeToken<MarkSheetNew>() {
                                }.getType();
                                infos = gson.fromJson(result, type);
                                if (infos.result.equals("1")) {
                                    final GlobalSetting myApp = (GlobalSetting) mContext.getApplication();
                                    myApp.setMarkSheet(infos);
                                    Message message = new Message();
                                    message.what = 1;
                                    handler1.sendMessage(message);
                                } else {

                                    mProgressHUD.dismiss();
                                }

                            } catch (Exception eJson) {
                                System.out.println(eJson);
                            }
                        }


                    }
                });

            }

        }

    }


    /**
     * Always requests page 0 for the user and the current kind, with no name filter, and clears
     * markData before posting, so the reply replaces the list.
     */
    private void getMarkSheetInfoRefresh() {
        mProgressHUD = ProgressHUD.show(getActivity(), "正在加载数据", true, true, null);
        String pageSize;
        boolean isTablet = Tools.isTabletDevice(mContext);
        if (isTablet) {
            pageSize = "20";
        } else {
            pageSize = "10";
        }
        final GlobalSetting myApp = (GlobalSetting) mContext.getApplication();
        String url = "http://";
        SharedPreferences userInfo = mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        //读取ipconfig
        String ip = userInfo.getString("ipconfig", "203.0.113.10:8006");
        url = url + ip + "/api/MarketItemApi/SearchMarkSheetForHandOsce";
        // pageIndex is not sent here. handler1 still increments it after this reply.
        Ion.with(mContext).load(url)

                .setTimeout(15000)
                .setBodyParameter("U_ID", myApp.getU_ID())
                .setBodyParameter("MSK_ID", kind_id)
                .setBodyParameter("pageIndex", "" + 0)
                .setBodyParameter("pageSize", pageSize)
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                // do stuff with the result or error
                ready = true;
                if (e != null) {
                    if (networkfirst) {
                        networkfirst = false;
                        listView.setEmptyView(listNoData);
                        AlertMessage("网络连接错误。");
                    }
                    if (mProgressHUD != null) {
                        mProgressHUD.dismiss();
                    }
                    return;
                } else {
                    try {
                        Gson gson = new Gson();
                        Type type = new TypeToken<MarkSheetNew>() {
                        }.getType();
                        infos = gson.fromJson(result, type);
                        if (infos.result.equals("1")) {
                            // Clearing here, before posting, makes the reply replace the list even
                            // when select_kind is false.
                            markData.clear();
                            final GlobalSetting myApp = (GlobalSetting) mContext.getApplication();
                            myApp.setMarkSheet(infos);
                            Message message = new Message();
                            message.what = 1;
                            handler1.sendMessage(message);
                        } else {

                            mProgressHUD.dismiss();
                        }

                    } catch (Exception eJson) {
                        System.out.println(eJson);
                    }
                }


            }
        });

    }

    /**
     * Judge load: posts the group id and PW_ID and treats a result "1" reply as the judge's sheet
     * list.
     */
    private void getMarkSheetInfoForJudges() {
        mProgressHUD = ProgressHUD.show(getActivity(), "正在加载数据", true, true, null);
        boolean isTablet = Tools.isTabletDevice(mContext);
        if (isTablet) {

        } else {
        }
        final GlobalSetting myApp = (GlobalSetting) mContext.getApplication();
        String url = "http://";
        SharedPreferences userInfo = mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        String ip = userInfo.getString("ipconfig", "203.0.113.10:8006");
        // A different endpoint from the general search, with no paging parameters.
        url = url + ip + "/AppDataInterface/HandScore.aspx/getMarketPw";
        Ion.with(mContext).load(url)

                .setBodyParameter("OrgID", myApp.getGroupId())
                .setBodyParameter("PwID", myApp.getPW_ID())
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                if (e != null) {
                    if (networkfirst) {
                        networkfirst = false;
                        listView.setEmptyView(listNoData);
                        AlertMessage("网络连接错误。");
                    }
                    // Unlike the other loaders, this dismisses the dialog without a null check.
                    mProgressHUD.dismiss();
                    return;
                }
                try {
                    Gson gson = new Gson();
                    Type type = new TypeToken<MarkSheetNew>() {
                    }.getType();
                    infos = gson.fromJson(result, type);
                    if (infos.result.equals("1")) {
                        // Announces the judge list with a local broadcast whose "two" extra is
                        // "1".
                        Intent intent = new Intent("com.upload.BroadcastReceiver");
                        intent.putExtra("two", "1");
                        Log.i("zzz", "send: ");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        GlobalSetting myApp1 = (GlobalSetting) mContext.getApplication();
                        myApp1.setMarkSheet(infos);
                        Message message = new Message();
                        message.what = 1;
                        // Set just before posting, so handler1 takes the unsorted update path for
                        // this reply.
                        OutoDownMarksheet = true;
                        handler1.sendMessage(message);
                    } else if (infos.result.equals("0")) {
                        myApp.setGroupId("");
                        mProgressHUD.dismiss();
                        getMarkSheetInfo();
                    }
                } catch (Exception eJson) {
                    System.out.println(eJson);
                }
            }
        });
    }

    /**
     * Shows a modal dialog that cannot be cancelled. Only its OK button sets networkfirst back to
     * true and re-enables error dialogs.
     */
    private void AlertMessage(String strMsg) {
        new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle("提示")
                .setMessage(strMsg)
                .setCancelable(false)
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialoginterface, int i) {
                                networkfirst = true;
                            }
                        }).show();
    }

    /**
     * Sorts in place by MS_CreateDate, parsed as "yyyy-MM-dd HH:mm:ss". An earlier date returns 1,
     * so it is placed after a later one.
     */
    private void ListSortDesc(List<MarkSheetNew.MarkData> list) {
        Collections.sort(list, new Comparator<MarkSheetNew.MarkData>() {
            @Override
            public int compare(MarkSheetNew.MarkData arg0, MarkSheetNew.MarkData arg1) {
                int flag = 0;
                // A new formatter is created for each comparison.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    Date dt1 = format.parse(arg0.MS_CreateDate);
                    Date dt2 = format.parse(arg1.MS_CreateDate);
                    if (dt1.getTime() < dt2.getTime()) {
                        flag = 1;
                    } else if (dt1.getTime() > dt2.getTime()) {
                        flag = -1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // 按创建时间降序
                return flag;
            }
        });
    }

    /**
     * The mirror of ListSortDesc: an earlier MS_CreateDate returns -1, so the oldest sheet comes
     * first. Unparsable dates also compare as equal.
     */
    private void ListSortAsce(List<MarkSheetNew.MarkData> list) {
        Collections.sort(list, new Comparator<MarkSheetNew.MarkData>() {
            @Override
            public int compare(MarkSheetNew.MarkData arg0, MarkSheetNew.MarkData arg1) {
                int flag = 0;
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    Date dt1 = format.parse(arg0.MS_CreateDate);
                    Date dt2 = format.parse(arg1.MS_CreateDate);
                    if (dt1.getTime() < dt2.getTime()) {
                        flag = -1;
                    } else if (dt1.getTime() > dt2.getTime()) {
                        flag = 1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // 按创建时间升序
                return flag;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Opens the scanner only for CAMERACODE and only when camera permission is now present.
        if (requestCode == CAMERACODE && Tools.isPermission(mContext, Manifest.permission.CAMERA)) {
            Intent intent = new Intent(mContext, CaptureActivity.class);
            startActivityForResult(intent, REQUEST_QRCODE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_QRCODE:
                // A normal scan delivers the text under "SCAN_RESULT". Result code 300 delivers it
                // under "result", and is parsed the same way.
                if (resultCode == Activity.RESULT_OK) {
                    // 解析扫描结果
                    String code = data.getStringExtra("SCAN_RESULT");
                    // The id follows the last "msid=", or failing that the last "share?id=".
                    // Slashes are removed and the rest trimmed. For example, "x?msid=ab/" gives
                    // "ab".
                    if (code.lastIndexOf("msid=") != -1 || code.lastIndexOf("share?id=") != -1) {
                        if (code.lastIndexOf("msid=") != -1) {
                            String msid = code.substring(code.lastIndexOf("msid=") + "msid=".length()).replaceAll("/", "").trim();
                            getScanMarkSheet(msid);
                        } else {
                            String msid = code.substring(code.lastIndexOf("share?id=") + "share?id=".length()).replaceAll("/", "").trim();
                            getScanMarkSheet(msid);
                        }
                    } else {
                        // Text with neither marker opens the built-in test sheet instead.
                        Log.i(TAG, "url不包含msid ");
                        goTestIntent();
                    }

                } else if (resultCode == 300) {
                    String code = data.getStringExtra("result");

                    if (code.lastIndexOf("msid=") != -1 || code.lastIndexOf("share?id=") != -1) {
                        if (code.lastIndexOf("msid=") != -1) {
                            String msid = code.substring(code.lastIndexOf("msid=") + "msid=".length()).replaceAll("/", "").trim();
                            getScanMarkSheet(msid);
                        } else {
                            String msid = code.substring(code.lastIndexOf("share?id=") + "share?id=".length()).replaceAll("/", "").trim();
                            getScanMarkSheet(msid);
                        }
                    } else {
                        Log.i(TAG, "url不包含msid ");
                        goTestIntent();
                    }
                }
                break;
        }

    }

    /**
     * Looks up one sheet by MS_ID and opens it in ScoreActivity. A missing reply, a non-"1" result
     * or an empty list opens the test sheet instead.
     */
    public void getScanMarkSheet(String MSID) {
        mProgressHUD = ProgressHUD.show(getActivity(), "正在加载数据", true, true, null);
        GlobalSetting application = (GlobalSetting) mContext.getApplication();
        String url = "http://";
        SharedPreferences userInfo = mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        //读取ipconfig
        String ip = userInfo.getString("ipconfig", "203.0.113.10:8006");
        url = url + ip + "/api/MarketItemApi/SearchSingleMarkSheet";
        Log.i("MSID", MSID);
        Ion.with(mContext).load(url)
                .setBodyParameter("MS_ID", MSID)

                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // do stuff with the result or error
                        mProgressHUD.dismiss();
                        // A null result is what Ion returns on failure, so network errors also
                        // lead to the test sheet.
                        if (result == null) {
                            goTestIntent();
                            return;
                        }
                        try {
                            Gson gson = new Gson();
                            Type type = new TypeToken<MarkSheetNew>() {
                            }.getType();
                            infos = gson.fromJson(result, type);
                            if (infos.result.equals("1")) {
                                Log.i(TAG, infos + "");
                                if (infos.mark_sheet_list.size() == 0) {
                                    Log.i(TAG, "未查询到指定评分表 ");
                                    goTestIntent();
                                } else {
                                    SharedPreferences userInfo = mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE);
                                    // Sets "Countdown" to "1" before ScoreActivity starts.
                                    userInfo.edit().putString("Countdown", "1").commit();
                                    Intent intent = new Intent();
                                    intent.putExtra("Osce", "MyMarkSheet");
                                    intent.putExtra("infos", infos.mark_sheet_list.get(0));
                                    intent.putExtra("Mark", 1);
                                    // The student label is "student" followed by the stored count,
                                    // which defaults to 1.
                                    int student_count = userInfo.getInt("student_count", 1);
                                    intent.putExtra("name", "student" + student_count);
                                    intent.putExtra("num", "");
                                    Bundle bundle = new Bundle();
                                    // 10 * 60 * 1000 ms = 600000 ms, a ten-minute exam time passed
                                    // in the bundle.
                                    bundle.putLong("examElapseTime", 10 * 60 * 1000l);
                                    intent.putExtra("bundle", bundle);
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
                });
    }

    /**
     * Opens ScoreActivity with the first sheet parsed from the application's TESTMarkSheet JSON.
     * It uses the same extras, Countdown flag and 600000 ms bundle as a found scan.
     */
    private void goTestIntent() {
        SharedPreferences userInfo = mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        userInfo.edit().putString("Countdown", "1").commit();
        Intent intent = new Intent();
        intent.putExtra("Osce", "MyMarkSheet");
        Gson gson = new Gson();
        Type type = new TypeToken<MarkSheetNew>() {
        }.getType();
        GlobalSetting myApp = (GlobalSetting) getActivity().getApplication();
        MarkSheetNew testMarkSheet = gson.fromJson(myApp.TESTMarkSheet, type);
        intent.putExtra("infos", testMarkSheet.mark_sheet_list.get(0));
        intent.putExtra("Mark", 1);
        int student_count = userInfo.getInt("student_count", 1);
        intent.putExtra("name", "student" + student_count);
        intent.putExtra("num", "");
        Bundle bundle = new Bundle();
        bundle.putLong("examElapseTime", 10 * 60 * 1000l);
        intent.putExtra("bundle", bundle);
        intent.setClass(mContext, ScoreActivity.class);
        startActivity(intent);
    }

    /**
     * Gate shared by onRefresh and onLoadMore. It is true when no pull-triggered load is pending.
     */
    private boolean ready = true;

    /**
     * 下拉刷新
     */
    @Override
    public void onRefresh() {
        // ready blocks overlapping loads. It is cleared here and set again when the request
        // callback completes. The work runs after a 2000 ms delay and does nothing for a judge
        // (non-empty group id). Otherwise it restarts at page 0 and replaces the list.
        if (ready) {
            ready = false;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Left before the delay ran out: nothing to load into.
                    if (getActivity() == null) {
                        return;
                    }
                    final HashMap<String, Object> map1 = new HashMap<>();
                    GlobalSetting myApp = (GlobalSetting) mContext.getApplication();
                    if (myApp.getGroupId() != null && !myApp.getGroupId().equals("")) {
                        ready = true;
                    } else if (myApp.getGroupId() != null && myApp.getGroupId().equals("")) {
                        pageIndex = 0;
                        select_kind = true;
                        getMarkSheetInfo();

                    }
                    // Runs straight after the request starts, so the refresh indicator stops
                    // before the data arrives.
                    onLoad();
                }
            }, 2000);
        }
    }

    /**
     * 加载更多
     */
    @Override
    public void onLoadMore() {
        // Same gating as onRefresh, but pageIndex is kept, so the next page is appended.
        if (ready) {
            ready = false;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Left before the delay ran out: nothing to load into.
                    if (getActivity() == null) {
                        return;
                    }
                    final HashMap<String, Object> map1 = new HashMap<>();
                    GlobalSetting myApp = (GlobalSetting) mContext.getApplication();
                    if (myApp.getGroupId() != null && !myApp.getGroupId().equals("")) {
                        ready = true;
                    } else if (myApp.getGroupId() != null && myApp.getGroupId().equals("")) {
                        // Sends the current pageIndex, which handler1 advanced after the last
                        // accepted page. select_kind is left alone, so the reply is appended.
                        getMarkSheetInfo();
                    }
                    onLoad();
                }
            }, 2000);
        }


    }


    /**
     * Stops both pull indicators and updates the header's time label.
     */
    private void onLoad() {
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime(getTime());

    }

    private String getTime() {
        // Month, day and time only, for example "07-15 09:30", using the Chinese locale.
        SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
        return format.format(new Date());
    }

}
