/*
 * Drives the exam home from the login kept in GlobalSetting. It fetches the mark sheet and the
 * student list from the exam server whose address is saved as "osveip", caches both in
 * GlobalSetting, and builds one row per student or per group. Every request goes through Ion and
 * finishes in a callback, so infos and the list fill in after onCreate returns. While the screen
 * is shown, a timer asks the server for its time every 10 s, and the group path turns that time
 * into the countdowns it hands on. Each resume also offers one signature for all scores still
 * stored unsigned.
 */
package com.selroto.webview;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.handscore.model.LoginInfoType;
import com.handscore.model.MarkSheetNew;
import com.handscore.model.PublicPara;
import com.handscore.model.StudentInfo;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.selroto.db.DBHelper;
import com.selroto.handosce.HandOsceLogin;
import com.selroto.handosce.R;
import com.selroto.handosce.tools.Tools;
import com.selroto.utils.SupportDisplay;
import com.selroto.webview.tools.DialogListener;
import com.selroto.webview.tools.WritePadDialogForOsve;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Exam home of grouped and list exams. Grouped exams (IsGroup "1") list one row per group: a group
 * still to score opens ScoreForGroupActivity, a scored one ScoreForGroupSeeActivity. List exams
 * list the students: an unscored one opens the scoring screen through
 * StudentGroupAdapter.getSystemTime, a scored one ScoreViewSeeActivityForOsve.
 */
public class MainActivity extends Activity {

    /**
     * Indexed by each student's integer student_state, 0 to 3. The click handlers compare rows
     * against the "已考" and "未考" labels, not against the raw state.
     */
    private final String[] Status = {"未定义", "缺考", "已考", "未考"};

    /** The exam's mark sheet, shared with the scan screen. */
    public static MarkSheetNew infos;

    /** Exam server time "yyyy-MM-dd HH:mm:ss", refreshed every 10 s while shown. */
    public static String systemTime;

    private ListView listView;
    private StudentGroupAdapter adapter;
    /**
     * The adapter is handed this very list, so showStudents refills it in place rather than
     * replacing it.
     */
    private ArrayList<HashMap<String, Object>> students = new ArrayList<HashMap<String, Object>>();
    /**
     * One list per group, in first-seen order; used only when the exam is grouped.
     */
    private List<List<HashMap<String, Object>>> listGroup = new ArrayList<List<HashMap<String, Object>>>();
    /**
     * Created in each onResume and cancelled in onPause, since a cancelled Timer cannot be
     * scheduled again.
     */
    private Timer timer;
    /**
     * Fixed once in onCreate from the login's IsGroup; it chooses both the row layout and the
     * click path.
     */
    private boolean isGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_exam);
        SupportDisplay.resetAllChildViewParam((ViewGroup) findViewById(R.id.main_exam), true);
        final GlobalSetting myApp = (GlobalSetting) getApplication();
        // Requires a login already stored in GlobalSetting; each header field and request below
        // reads from it.
        LoginInfoType info = myApp.gLoginItem;
        isGroup = "1".equals(info.IsGroup);
        // The server sends these names URL-encoded, so '+' and %-escapes are turned back into text
        // before display.
        try {
            ((TextView) findViewById(R.id.ExamName)).setText(URLDecoder.decode(info.E_Name, "UTF-8"));
            ((TextView) findViewById(R.id.KaoZhan)).setText(URLDecoder.decode(info.ES_Name, "UTF-8"));
            ((TextView) findViewById(R.id.FangJian)).setText(URLDecoder.decode(info.Room_Name, "UTF-8"));
            ((TextView) findViewById(R.id.pingwei)).setText(URLDecoder.decode(info.U_TrueName, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Only a visit without a cached sheet asks the server, and infos stays as it was until
        // that reply arrives; exit sets it back to null.
        if (myApp.getMarkSheet() == null) {
            getMarkSheetInfo();
        } else {
            infos = myApp.getMarkSheet();
        }

        adapter = new StudentGroupAdapter(this, listGroup);
        adapter.setList(students);
        listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In the grouped layout, positions index listGroup, not students.
                if (isGroup) {
                    openGroup(position);
                    return;
                }
                // In the list layout the listAdapter is built over students, so the row position
                // is also its index here.
                HashMap<String, Object> map = students.get(position);
                // Set before either screen starts, because both read the chosen student from
                // GlobalSetting.
                myApp.gStudentId = (String) map.get("U_ID");
                if ("已考".equals(map.get("itemZhuangtai"))) {
                    startActivity(new Intent(MainActivity.this, ScoreViewSeeActivityForOsve.class));
                } else {
                    // The adapter gets the sheet as it is now, because infos may have arrived
                    // after the adapter was built.
                    adapter.setSheet(infos);
                    adapter.getSystemTime(map);
                }
            }
        });

        findViewById(R.id.tvSetting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SettingActivityForOsve.class));
            }
        });
        findViewById(R.id.TVExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The scoring screens come back here when "putExtra" is "1".
        getSharedPreferences("user_info", MODE_PRIVATE).edit().putString("putExtra", "1").commit();
        GlobalSetting myApp = (GlobalSetting) getApplication();
        // A cached list is shown as it is; the server is asked only when nothing is cached, as
        // after login or exit.
        if (myApp.getStudentList() != null) {
            showStudents(myApp.getStudentList());
        } else {
            getStudentInfo();
        }
        // Scores that 保存成绩 kept unsigned (image "0") go up together under one signature.
        SQLiteDatabase db = new DBHelper(this).getReadableDatabase();
        // Counted per rater and exam, so unsigned rows of other logins or exams don't bring up the
        // pad here.
        long unsigned = DatabaseUtils.queryNumEntries(db, "osvestudentinfo", "rater_id =?  and e_id =?  and image =? ",
                new String[]{myApp.getLoginItem().U_ID, myApp.getLoginItem().E_ID, "0"});
        db.close();
        // Checked on every resume, so the pad comes back each time the screen shows while such
        // rows remain.
        if (unsigned > 0) {
            new WritePadDialogForOsve(this, new DialogListener() {
                @Override
                public void refreshActivity(Object object) {
                    PublicPara.bflag = false;
                    // A millisecond-stamped name gives each signature its own file in app storage.
                    // The image is scaled to 568×300 first, and only its path travels in the
                    // "beginUpload" broadcast.
                    String signPath = getFilesDir() + File.separator + System.currentTimeMillis() + ".png";
                    Tools.saveBitmapFile(Bitmap.createScaledBitmap((Bitmap) object, 568, 300, true), signPath);
                    LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent("beginUpload").putExtra("signPath", signPath));
                }
            }, new Handler()).show();
        }
        // A delay of 0 fetches the time at once, then every 10 000 ms; each fetch is started from
        // the timer's own thread.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                getSystemTime();
            }
        }, 0, 10000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the polling while the screen is hidden.
        timer.cancel();
    }

    /**
     * Shows the students, or their groups in order of first appearance, keyed by "group".
     */
    private void showStudents(ArrayList<HashMap<String, Object>> list) {
        // clear and addAll keep the list object that the adapter already holds.
        students.clear();
        students.addAll(list);
        if (isGroup) {
            // LinkedHashMap keeps groups in first-seen order: GroupNumber "2", "1", "2" yields
            // [[first, third], [second]]. String.valueOf turns a missing group into the key
            // "null", so all such students share one group.
            Map<String, List<HashMap<String, Object>>> groups = new LinkedHashMap<String, List<HashMap<String, Object>>>();
            for (HashMap<String, Object> map : students) {
                String group = String.valueOf(map.get("group"));
                if (!groups.containsKey(group)) {
                    groups.put(group, new ArrayList<HashMap<String, Object>>());
                }
                groups.get(group).add(map);
            }
            listGroup.clear();
            listGroup.addAll(groups.values());
            // The adapter is set again after each rebuild, so the list redraws with the new
            // groups.
            adapter.setListGroup(listGroup);
            listView.setAdapter(adapter);
        } else {
            listView.setAdapter(new listAdapter(this, students));
        }
    }

    /**
     * A group with a student still "未考" is scored, any other is shown with its stored scores.
     */
    private void openGroup(int position) {
        // Copied into an ArrayList, which can travel as a Serializable extra.
        ArrayList<HashMap<String, Object>> group = new ArrayList<HashMap<String, Object>>(listGroup.get(position));
        // Each group was created while adding its first member, so group.get(0) below always
        // exists. A single member still "未考" is enough to send the whole group to scoring.
        boolean scored = true;
        for (HashMap<String, Object> map : group) {
            if ("未考".equals(map.get("itemZhuangtai"))) {
                scored = false;
            }
        }
        Intent intent;
        if (scored) {
            intent = new Intent(this, ScoreForGroupSeeActivity.class);
            intent.putExtra("stundents", group);
        } else {
            intent = new Intent(this, ScoreForGroupActivity.class);
            // The scoring screen shows this student, and the home highlights its group.
            ((GlobalSetting) getApplication()).gStudentId = (String) group.get(0).get("U_ID");
            getSharedPreferences("user_info", MODE_PRIVATE).edit().putString("U_ID", (String) group.get(0).get("U_ID")).commit();
            intent.putExtra("data", group);
            // One-based group number for the scoring screen.
            intent.putExtra("position", position + 1);
            intent.putExtra("infos", infos);
            // The first member's start and end times stand for the whole group.
            intent.putExtra("bundle", timeBundle(group.get(0)));
        }
        startActivity(intent);
    }

    /**
     * The exam and scoring time left for a group from the server time, as StudentGroupAdapter
     * works it out for one student ("itemTime"/"itemEndTime" are "MM-dd HH:mm").
     */
    private Bundle timeBundle(HashMap<String, Object> map) {
        Bundle bundle = new Bundle();
        GlobalSetting myApp = (GlobalSetting) getApplication();
        try {
            String now = myApp.getSystemTime();
            SimpleDateFormat dfHour = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            long cur = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(now).getTime();
            // now.substring(0, 5) is the "yyyy-" prefix, which turns "MM-dd HH:mm" into a full
            // date in the server's year.
            long begin = dfHour.parse(now.substring(0, 5) + map.get("itemTime")).getTime();
            long end = dfHour.parse(now.substring(0, 5) + map.get("itemEndTime")).getTime();
            // Score_Time_Num is a count of minutes. With now 09:30:00, itemTime 09:00, itemEndTime
            // 10:00 and 10 minutes: examElapseTime = max(30 − 10, 0) = 20 min (1 200 000 ms),
            // scoreElapseTime = min(30, 10) = 10 min, and the state is In.
            long score = Long.parseLong(myApp.getLoginItem().Score_Time_Num) * 60 * 1000;
            bundle.putLong("examElapseTime", Math.max(end - cur - score, 0));
            bundle.putLong("scoreElapseTime", Math.min(end - cur, score));
            // Before the start the state is Before, up to and including the end it is In, and
            // after that it is Out.
            StudentTimeState state = cur < begin ? StudentTimeState.Before
                    : (cur <= end ? StudentTimeState.In : StudentTimeState.Out);
            bundle.putInt("studentTimeState", state.Get());
        } catch (Exception e) {
            // With no server time yet, or with a field that fails to parse, the bundle comes back
            // without some or all of these keys.
            e.printStackTrace();
        }
        return bundle;
    }

    /**
     * Does nothing without a saved "osveip"; after a failed request, infos and the cache keep
     * their earlier values.
     */
    private void getMarkSheetInfo() {
        final GlobalSetting myApp = (GlobalSetting) getApplication();
        SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
        if (sp.contains("osveip")) {
            Ion.with(this)
                    .load("http://" + sp.getString("osveip", null) + "/AppDataInterface/HandScore.aspx/SearchMarkSheet")
                    .setBodyParameter("EU_ID", myApp.gLoginItem.EU_ID)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            if (e == null) {
                                infos = new Gson().fromJson(result, MarkSheetNew.class);
                                myApp.setMarkSheet(infos);
                            }
                        }
                    });
        }
    }

    /**
     * Asks for up to 1000 students on one page with an empty keyword, so the whole room comes back
     * in a single reply.
     */
    private void getStudentInfo() {
        final GlobalSetting myApp = (GlobalSetting) getApplication();
        LoginInfoType loginItem = myApp.gLoginItem;
        SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
        if (sp.contains("osveip")) {
            Ion.with(this)
                    .load("http://" + sp.getString("osveip", null) + "/AppDataInterface/HandScore.aspx/SearchStudentInfo")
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
                            // A failed request leaves the cached list null, so the next resume
                            // asks again.
                            if (e != null) {
                                return;
                            }
                            try {
                                StudentInfo studentInfos = new Gson().fromJson(result, StudentInfo.class);
                                myApp.gStudents = studentInfos;
                                ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
                                // Each student becomes one map, keyed as the row adapters and
                                // click handlers expect.
                                for (StudentInfo.Student obj : studentInfos.student_list) {
                                    HashMap<String, Object> map = new HashMap<String, Object>();
                                    map.put("itemImage", R.drawable.username);
                                    map.put("itemName", URLDecoder.decode(obj.U_TrueName, "UTF-8"));
                                    map.put("itemTime", obj.Exam_StartTime);
                                    map.put("itemKaohao", URLDecoder.decode(obj.EStu_ExamNumber, "UTF-8"));
                                    map.put("itemXuehao", URLDecoder.decode(obj.U_Name, "UTF-8"));
                                    map.put("itemBanJi", URLDecoder.decode(obj.O_Name, "UTF-8"));
                                    map.put("itemZhuangtai", Status[Integer.parseInt(obj.student_state)]);
                                    map.put("itemFenshu", obj.student_score);
                                    map.put("U_ID", obj.U_ID);
                                    map.put("itemEndTime", obj.Exam_EndTime);
                                    map.put("IsVirtual", obj.IsVirtual);
                                    map.put("MS_ID", obj.MS_ID);
                                    map.put("SE_Status", obj.SE_Status);
                                    // GroupNumber is the value that showStudents groups by.
                                    map.put("group", obj.GroupNumber);
                                    list.add(map);
                                }
                                // Cached before display, so returning from a scoring screen shows
                                // the same rows without a new request.
                                myApp.setStudentList(list);
                                showStudents(list);
                            } catch (UnsupportedEncodingException e1) {
                                e1.printStackTrace();
                            }
                        }
                    });
        }
    }

    /**
     * The reply is stored as text in both the static field and GlobalSetting; a failed poll keeps
     * the last time.
     */
    private void getSystemTime() {
        SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
        if (sp.contains("osveip")) {
            Ion.with(this)
                    .load("http://" + sp.getString("osveip", null) + "/AppDataInterface/HandScore.aspx/SearchCurrentSystemDatetime")
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {
                            if (e == null) {
                                systemTime = result;
                                ((GlobalSetting) getApplication()).setSystemTime(result);
                            }
                        }
                    });
        }
    }

    /**
     * Leaves the exam as the scan screen does: clears the exam state and returns to login.
     */
    private void exit() {
        GlobalSetting myApp = (GlobalSetting) getApplication();
        // These are the fields the exam home fills, so the next login starts by fetching them
        // again.
        myApp.setStudentList(null);
        myApp.setSystemTime(null);
        myApp.setMarkSheet(null);
        myApp.setIsVirtual(null);
        myApp.setMarkSheet_positon(null);
        infos = null;
        systemTime = null;
        Intent intent = new Intent(this, HandOsceLogin.class);
        // CLEAR_TOP finishes the screens above an existing login screen instead of stacking a new
        // one on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Only exams of E_Type "2" get the stopSocket broadcast.
        if ("2".equals(myApp.getLoginItem().E_Type)) {
            Intent intentService = new Intent();
            intentService.setAction("com.upload.BroadcastReceiver");
            intentService.putExtra("stopSocket", "stopSocket");
            sendBroadcast(intentService);
        }
        finish();
    }
}
