/*
 * Lets an examiner type a student's exam code, finds that student in the cached roster, and opens
 * the scoring screen or a comparison screen according to exam type, timing and status. On start it
 * schedules a Timer that scans the roster every second for the current student. It also loads the
 * roster and mark sheet from the GlobalSetting application object or by POSTing to the exam server
 * saved under "osveip", and builds a Handler whose message 2 reruns the lookup after a roster
 * reload. The button runs getLocalstundentinfo; a code missing from the roster goes to
 * getVirtualInfo, whose server answer can reload the roster through getStudentInfo1 and so return
 * to getLocalstundentinfo through the handler. State is shared through GlobalSetting, the static
 * mark sheet and instance fields that the UI thread, the Ion callbacks and the Timer thread all
 * read and write.
 */
package com.selroto.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.handscore.model.LoginInfoType;
import com.handscore.model.MarkSheet;
import com.handscore.model.MarkSheetNew;
import com.handscore.model.StudentInfo;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.selroto.handosce.R;
import com.selroto.handosce.tools.Tools;
import com.selroto.utils.SupportDisplay;

import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanError extends Activity {
    private static final String TAG="ScanScoreActivity";
    /**
     * Mark sheet parsed from SearchMarkSheet or taken from the application. It is static, so every
     * instance shares it. init sets it to null before reloading, so the button refuses to look up
     * a code until a sheet is present again.
     */
    static  MarkSheetNew infos ;
    /**
     * Labels indexed by a row's student_state number when E_Type is not "2"; for example "3" gives
     * 未考, the label the scoring paths test for.
     */
    private final String[] Status=new String[]{"未定义","缺考","已考","未考"};
    /**
     * Labels indexed by a row's SE_Status number when E_Type is "2": "0" gives 未考, "1" 已考, "2" 缺考
     * and "3" 结束考试.
     */
    private final String[] StatusResponse=new String[]{"未考","已考","缺考","结束考试"};
    /**
     * Assigned at the end of onCreate and used by the Ion callbacks and by checkCurrentStudent to
     * pass work back to the UI thread.
     */
    Handler handler;
    Context context;
    String scanName,scanNumber; //录入姓名和考号
    /**
     * sName, sNumber and sUID are rewritten every second by checkCurrentStudent and passed on to
     * scanToCompare. sStartTime and sEndTime are full yyyy-MM-dd HH:mm:ss strings built by
     * getLocalstundentinfo, and sStartTime being non-null also means the code was found in the
     * roster.
     */
    String sName,sNumber,sTime,sStartTime,sEndTime,sUID;
    private ArrayList<HashMap<String,Object>> studentArray; //全部学生
    /**
     * Roster rows as maps keyed itemName, itemXuehao, U_ID, SE_Status, itemZhuangtai and so on. It
     * is either the application's array or this screen's list, which the server callbacks clear
     * and refill.
     */
    private ArrayList<HashMap<String,Object>> filterStudentArray;
    ArrayList<HashMap<String,Object>> filter ;
    /**
     * Shown while the Bindstudent request is pending and dismissed in its callback.
     */
    private ProgressHUD mProgressHUD; //加载进度
    private Button button;
    private EditText editText;
    private Timer timer_current ;
    /**
     * Exam code typed by the examiner. It is sent to Bindstudent and compared with each row's
     * U_ID.
     */
    String UserID;
    /**
     * These three dates are reassigned by both toScore and checkCurrentStudent before each use;
     * neither relies on a value left by the other.
     */
    Date dateSystem = new Date();
    Date dateStart = new Date(); //开始时间
    Date dateEnd = new Date(); //结束时间
    private LoginInfoType loginItem;
    private TextView back;
    LoginInfoType info;
    /**
     * Status label of the matched row, such as 未考 or 已考, that toScore branches on.
     */
    String state;  //当前状态
    /**
     * Milliseconds computed in toScore. The dialog buttons read them when clicked, not when the
     * dialog is built.
     */
    long scoreElapsedTime;//评分
    long  examElapsedTime;//考试
    /**
     * Exam length minus scoring time in milliseconds, computed in getLocalstundentinfo for exam
     * types other than "1".
     */
    Long  examTime;//考试
    /**
     * Number of 未考 rows, reset to zero and recounted on every timer tick.
     */
    int studentNoScore = 0;
    /**
     * Set by getVirtualInfo when the server answers 3 in virtual mode. The lookup that runs after
     * the roster reload can then tell a student bound elsewhere from an unknown one. It is cleared
     * when the student is found locally or when its message has been shown.
     */
    Boolean Binded1 = false;
    Boolean Binded2 = true;

    @SuppressLint("HandlerLeak")
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_error_activity_layout);
        // Rescales every child view of the root layout to the screen before any view is looked up.
        SupportDisplay.resetAllChildViewParam(((LinearLayout) findViewById(R.id.main)),true); //自动适配
        filterStudentArray = new ArrayList<>();
        timer_current = new Timer();
        // Ticks run on the Timer's own thread, not the UI thread. The first runs immediately, and
        // they repeat every 1000 ms until onDestroy cancels the timer.
        timer_current.schedule(new ScanError.RemindTask1(), 0, 1000);//每隔1秒检测一次当前考生
        // init starts the roster and mark sheet downloads, so their callbacks can arrive only
        // after onCreate has returned and the handler below exists.
        init();
        studentArray = new ArrayList<>();
        filter = new ArrayList<>();
        final GlobalSetting myApp = (GlobalSetting)getApplication();
        // For exam type "2" an empty broadcast goes to the upload receiver. It is separate from
        // the StudentBegin broadcast that getLocalstundentinfo sends for a main examiner.
        if (myApp.getLoginItem().E_Type != null && myApp.getLoginItem().E_Type.equals("2")) {
            Intent intent=new Intent();
            intent.setAction("com.upload.BroadcastReceiver");
            sendBroadcast(intent);
        }
        // Runs on the UI thread. Message 2 arrives after getStudentInfo1 has refreshed the roster
        // and reruns the lookup for gStudentId. Message 3 points filterStudentArray at the
        // application's roster when one exists.
        handler = new Handler() {
            final GlobalSetting myApp = (GlobalSetting)getApplication();
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 2:
                        Log.i(TAG, "handleMessage2: ");
                        getLocalstundentinfo();
                        break;
                    case 3:
                        Log.i(TAG, "handleMessage3: ");
                        if (myApp.getStudentList() != null) {
                            filterStudentArray = myApp.gStudnetArray;
                            Log.i(TAG, "filterStudentArray:" + filterStudentArray);
                        }
                        break;
                }
            }
        };
    }

    private void init(){
        // Cleared so that the button's null check reflects only a sheet available to this screen.
        infos = null;
        context = this;
        final GlobalSetting myApp = (GlobalSetting) getApplication();
        info = myApp.gLoginItem;
        // The roster request is started before the mark sheet one; the two responses can arrive in
        // either order.
        getStudentInfo2();//刷新身份信息
        if (myApp.getMarkSheet() == null) {
            getMarkSheetInfo();
        } else {
            infos = myApp.getMarkSheet();
        }
        back = (TextView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScanError.this.finish();
            }
        });
        editText=(EditText)findViewById(R.id.editText);
        button=(Button)findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Three checks run in order: a network connection, a non-empty code, and a loaded
                // mark sheet. Only after all three does the lookup run.
                if(Tools.isNetworkConnected(ScanError.this)){
                    if(editText.getText().toString().equals("")){
                        AlertMessage("请输入考试码");
                    }
                    else if (infos != null){
                        UserID=editText.getText().toString();
                        // Stored on the application as well, because the handler's rerun of
                        // getLocalstundentinfo matches rows against gStudentId, not UserID.
                        myApp.gStudentId = UserID; //考试码
                        // Reset so that getLocalstundentinfo's sStartTime == null test reports on
                        // this code rather than on an earlier one.
                        sStartTime = null;
                        getLocalstundentinfo();
                    }else {
                        Toast.makeText(ScanError.this,"正在下载评分表请稍后",Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Tools.AlertMessageEditError("请检查网络是否连接",ScanError.this);
                }
            }
        });
    }
    /**
     * One-button notice dialog; its button only closes it.
     */
    private  void AlertMessage(String strMsg){
        new AlertDialog.Builder(ScanError.this,AlertDialog.THEME_HOLO_LIGHT).setTitle("提示").setMessage(strMsg).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialoginterface, int i) {
            }
        }).show();
    }

    /**
     * POSTs EU_ID to SearchMarkSheet and stores the parsed MarkSheetNew both in infos and on the
     * application; later screens receive it through their intents. Nothing is sent without a login
     * item or a saved server address, and parse errors are only printed, so infos keeps its
     * previous value.
     */
    private void getMarkSheetInfo(){
        final GlobalSetting myApp = (GlobalSetting) getApplication();
        if (myApp.gLoginItem != null) {
            loginItem = myApp.gLoginItem;
            SharedPreferences mPerferences = getSharedPreferences("user_info", Activity.MODE_PRIVATE);
            if (mPerferences.contains("osveip")) {
                String BaseUrl = mPerferences.getString("osveip", null);
                String url = "http://";
                url += BaseUrl + "/AppDataInterface/HandScore.aspx/SearchMarkSheet";
                Ion.with(this)
                        .load(url)
                        .setBodyParameter("EU_ID", loginItem.EU_ID)
                        .asJsonObject()
                        .setCallback(new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                try {
                                    Gson gson = new Gson();
                                    Type type = new TypeToken<MarkSheetNew>() {}.getType();
                                    infos = gson.fromJson(result, type);
                                    myApp.setMarkSheet(infos);
                                } catch (Exception eJson) {
                                    System.out.println(eJson);
                                }
                            }
                        });
            }
        }
    }

    /**
     * Looks up gStudentId in the roster and branches. An unknown code goes to the server through
     * getVirtualInfo. A known code goes to toScore for E_Type "1", and otherwise to
     * ScoreActivityForOsve or scanToCompare. It is entered from the button and again from handler
     * message 2 after a server bind reloads the roster.
     */
    public void getLocalstundentinfo() {
        GlobalSetting myApp = (GlobalSetting) getApplication();
        // Starts at -1 and is incremented before each comparison, so after a match it holds that
        // row's index. That index is later read from gStudents.student_list, which getStudentInfo1
        // and getStudentInfo2 fill from the same response in the same order.
        int studentPosition = -1;
        for (HashMap<String, Object> map : myApp.getStudentList()) {
            studentPosition++;
            String sUid = (String) map.get("U_ID");
            Log.i(TAG, "getLocalstundentinfo: " + sUid + "--" + myApp.gStudentId);
            if (sUid.equals(myApp.gStudentId)) {
                Binded1 = false;
                // The first five characters of the system time ("yyyy-") are put before the row's
                // "MM-dd HH:mm:ss" value, giving the yyyy-MM-dd HH:mm:ss form that toScore parses.
                sStartTime = myApp.getSystemTime().substring(0, 5) + map.get("itemTime");
                sEndTime = myApp.getSystemTime().substring(0, 5) + map.get("itemEndTime");
                state = (String) map.get("itemZhuangtai");  //当前状态
                String state_SE = (String) map.get("SE_Status");
                myApp.setMarkSheet_positon((String) map.get("MS_ID"));
                Log.i("toScore:", state);
                Log.i(TAG, "getLocalstundentinfo-1" + sStartTime);
                Log.i("hhh", "myApp.getLoginItem().IsMain "+myApp.getLoginItem().IsMain+"state_SE"+state_SE);
                // A non-main examiner in exam type "2" must wait until the row's SE_Status is "1".
                // A null SE_Status or IsMain skips this gate. Returning here leaves sStartTime set
                // but launches nothing.
                if (state_SE != null && myApp.getLoginItem().IsMain != null && !myApp.getLoginItem().IsMain.equals("1") && !state_SE.equals("1") && (myApp.getLoginItem().E_Type.equals("2"))) {
                    ScanError.this.dialog("请等待主评委开始考试");
                    return;
                }
                // Stops at the first row with this U_ID; any later duplicate is ignored.
                break;
            }
        }
        //考生不存在本地
        if (sStartTime == null) {
            // Not in the roster. In non-virtual mode the server is asked every time. Because the
            // request is asynchronous, the Binded1 test below sees only what an earlier answer
            // set, which is the case on the rerun after a bind.
            if(myApp.getIsVirtual().equals("0")){
                getVirtualInfo(); //从服务器获取一个考生信息
            }
            // A set flag means this is the rerun after a bind answer of 3 and the student is still
            // missing. A message for the current mode is shown and the flag is cleared instead of
            // asking the server again.
            if (Binded1){
                if (myApp.getIsVirtual().equals("1")){
                    Toast.makeText(ScanError.this, "其他评委已对此考生进行了扫码，请勿重复扫码",Toast.LENGTH_LONG).show();
                    Binded1 = false;
                }else if (myApp.getIsVirtual().equals("0")){
                    Toast.makeText(ScanError.this, "请考生确认考试时间是否是今天",Toast.LENGTH_LONG).show();
                    Binded1 = false;
                }
            }else {
                if (myApp.getIsVirtual().equals("1")){
                    getVirtualInfo(); //从服务器获取一个考生信息
                }
            }
        } else {
            //考生存在本地
            if ((infos != null) && (infos.mark_sheet_list != null)) {
                if ((info != null) && (info.E_Type != null)) {
                    // Exam type "1" uses the timed routing in toScore.
                    if (info.E_Type.equals("1")) {
                        Log.i(TAG, "getLocalstundentinfo: "+info.E_Type);
                        toScore();
                        Binded1 = false;
                    } else if (myApp.getLoginItem() != null) {
                        SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("MM-dd HH:mm:ss");
                        if (myApp.getIsVirtual().equals("1")){
                            try {
                                // For example, a start at 09:00:00, an end at 09:10:00 on the same
                                // day and Score_Time_Num "2" give 600000 - 120000 = 480000 ms. A
                                // ParseException only prints, so examTime keeps its previous
                                // value.
                                examTime = simpleDateFormat1.parse(myApp.gStudents.student_list.get(studentPosition).Exam_EndTime).getTime() -
                                        simpleDateFormat1.parse(myApp.gStudents.student_list.get(studentPosition).Exam_StartTime).getTime() -
                                        Long.parseLong(myApp.getLoginItem().Score_Time_Num) * 60L * 1000L;
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // Score_Time_Num is parsed here as a whole number of minutes, so "3"
                            // gives 180000 ms. toScore instead accepts fractional values.
                            long scoretime =Long.parseLong(myApp.getLoginItem().Score_Time_Num) * 60L * 1000L;
                            SharedPreferences  user_info = getSharedPreferences("user_info",MODE_PRIVATE);
                            // The "putExtra" preference is written as "0" before every launch of
                            // the scoring screen, as toScore also does.
                            user_info.edit().putString("putExtra" , "0").commit();
                            Intent intent = new Intent(this, ScoreActivityForOsve.class);
                            Bundle bundle=new Bundle();
                            bundle.putLong("examElapseTime", examTime);
                            bundle.putLong("scoreElapseTime", scoretime);
                            // StudentTimeState is passed as its ordinal, so the receiving screen
                            // must map the int back to the same enum order.
                            bundle.putInt("studentTimeState", StudentTimeState.In.ordinal());
                            intent.putExtra("infos", infos);
                            intent.putExtra("bundle", bundle);
                            startActivity(intent);
                            // Only the main examiner broadcasts the start. For UserID "A1" the
                            // sendContent extra is StudentBegin {"Student_ID":"A1"}.
                            if (myApp.getLoginItem().IsMain != null && myApp.getLoginItem().IsMain.equals("1")){
                                Gson gson = new Gson();
                                Map<String,Object> content=new HashMap<>();
                                content.put("Student_ID", UserID);
                                String StudentBegin = "StudentBegin " + gson.toJson(content);
                                Intent intent_service = new Intent();
                                intent_service.setAction("com.upload.BroadcastReceiver");
                                intent_service.putExtra("sendContent", StudentBegin);
                                sendBroadcast(intent_service); //主评委考生开始考试
                                myApp.setSocketUID(UserID);//给考生UID赋值用于广播
                            }
                        }else {
                            try {
                                examTime = simpleDateFormat1.parse(myApp.gStudents.student_list.get(studentPosition).Exam_EndTime).getTime() -
                                        simpleDateFormat1.parse(myApp.gStudents.student_list.get(studentPosition).Exam_StartTime).getTime() -
                                        Long.parseLong(myApp.getLoginItem().Score_Time_Num) * 60L * 1000L;
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            long scoretime =Long.parseLong(myApp.getLoginItem().Score_Time_Num) * 60L * 1000L;

                            SharedPreferences  user_info = getSharedPreferences("user_info",MODE_PRIVATE);
                            user_info.edit().putString("putExtra" , "0").commit();
                            // Non-virtual mode: each row whose U_ID equals the code decides the
                            // target, and the loop does not stop at the first match. SE_Status "1"
                            // opens scoring directly. Any other status opens scanToCompare with
                            // that row's entered name and number beside the sName, sNumber and
                            // sUID set by the latest timer tick.
                            for (int i = 0;i < filterStudentArray.size();i++){
                                if(filterStudentArray.get(i).get("U_ID").equals(UserID)){
                                    if (filterStudentArray.get(i).get("SE_Status").equals("1")){
                                        Intent intent = new Intent(this, ScoreActivityForOsve.class);
                                        Bundle bundle=new Bundle();
                                        bundle.putLong("examElapseTime", examTime);
                                        bundle.putLong("scoreElapseTime", scoretime);
                                        bundle.putInt("studentTimeState", StudentTimeState.In.ordinal());
                                        intent.putExtra("infos", infos);
                                        intent.putExtra("bundle", bundle);
                                        startActivity(intent);
                                        myApp.setSocketUID(UserID);//给考生UID赋值用于广播
                                    } else {
                                        Intent intent = new Intent(this, scanToCompare.class);
                                        intent.putExtra("sUID", sUID);
                                        intent.putExtra("scanUID", UserID);
                                        intent.putExtra("sName", sName);
                                        intent.putExtra("sNumber", sNumber);
                                        intent.putExtra("scanName", (filterStudentArray.get(i).get("itemName")).toString());     //录入姓名
                                        intent.putExtra("scanNumber", (filterStudentArray.get(i).get("itemXuehao")).toString());   //录入考号
                                        intent.putExtra("examTime", examTime);
                                        startActivity(intent);
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // The download is restarted here; the examiner has to press the button again once
                // it finishes.
                getMarkSheetInfo();
                ScanError.this.AlertMessage("评分表未下载成功，请稍候");
            }
            Log.i(TAG, "getLocalstundentinfo1" + sStartTime);
        }
    }

    /**
     * Asks Bindstudent to bind the typed code to this exam table and room, then acts on the
     * numeric "result". 0 means an invalid code, and 1 reloads the roster and reruns the lookup. 2
     * shows a mode-specific message that there is nothing to score. 3 reports the wrong room in
     * non-virtual mode; in any other mode it sets Binded1 and reloads so the rerun can report the
     * repeat scan. Any other number does nothing.
     */
    private void getVirtualInfo(){
        // Shown before the address and code check, and dismissed only in the response callback.
        mProgressHUD = ProgressHUD.show(this, "请稍后", true, true, null);
        SharedPreferences vlues_info = getSharedPreferences("user_info", MODE_PRIVATE);
        // Without the exam server's address or a UserID, no request is made.
        if(vlues_info.contains("osveip") && UserID!= null){
            final GlobalSetting myApp = (GlobalSetting) getApplication();
            Log.i("zzz1",myApp.getIsVirtual());
            final LoginInfoType loginItem = myApp.gLoginItem;
            String BaseUrl = vlues_info.getString("osveip", null);
            String url = "http://";
            url += BaseUrl + "/AppDataInterface/HandScore.aspx/Bindstudent";
            Ion.with(this)
                    .load(url)
                    .setBodyParameter("tempExamTableId", loginItem.E_ID)
                    .setBodyParameter("UserID", UserID)
                    .setBodyParameter("Room_ID", loginItem.Room_ID)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            // Dismissed first, whatever the outcome.
                            mProgressHUD.dismiss();
                            // A failed request is reported the same way as result 0.
                            if (e != null){
                                Toast.makeText(getApplicationContext(), "这是一个无效的考试码", Toast.LENGTH_LONG).show();
                            }else {
                                Log.i("result", String.valueOf(result));
                                Log.i("UserID",UserID);
                                String s = "";
                                try {
                                    // The Gson result is parsed again with org.json to read
                                    // "result"; for example {"result":1} yields "1".
                                    s = new JSONObject(result.toString()).get("result").toString();//绑定结果
                                    Log.i("getVirtualInfo",s);
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                                GlobalSetting myApp = (GlobalSetting) getApplication();
                                switch (Integer.parseInt(s)){
                                    case 0:
                                        Toast.makeText(getApplicationContext(), "这是一个无效的考试码", Toast.LENGTH_LONG).show();
                                        break;
                                    case 1:
                                        // gStudentId must equal the code so that the handler's
                                        // rerun matches the reloaded row.
                                        myApp.gStudentId = UserID;
                                        getStudentInfo1();
                                        break;
                                    case 2:
                                        Log.i("zzz",myApp.getIsVirtual());
                                        if (myApp.getIsVirtual().equals("0")){
                                            Toast.makeText(getApplicationContext(), "当前考生无考试", Toast.LENGTH_SHORT).show();
                                        }else if (myApp.getIsVirtual().equals("1")){
                                            Toast.makeText(getApplicationContext(), "当前队列中所有考生都是实体考生", Toast.LENGTH_SHORT).show();
                                        }
                                        break;
                                    case 3:
                                        if (myApp.getIsVirtual().equals("0")){
                                            Toast.makeText(getApplicationContext(),"此考生不在当前房间考试。",Toast.LENGTH_SHORT).show();
                                        }else {
                                            myApp.gStudentId = UserID;
                                            Binded1 = true;
                                            getStudentInfo1();
                                        }
                                        break;
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Routes an exam type "1" student by comparing server time with the row's start and end. It
     * sets the remaining exam and scoring times, then starts ScoreActivityForOsve at once or after
     * a dialog, depending on the saved timePlan and the row's status.
     */
    private void toScore() {
        //从Sharedpreferences获取数据
        SharedPreferences user_info = getSharedPreferences("user_info", MODE_PRIVATE);
        // A missing timePlan counts as "1". "2" launches without asking, "1" asks for
        // confirmation, and "0" offers a preview with browse="0"; any other value shows nothing
        // for a not-yet-started student.
        String timePlanValue = user_info.getString("timePlan", "1");
        final GlobalSetting myApp = (GlobalSetting)getApplication();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            // All three times must match yyyy-MM-dd HH:mm:ss. A ParseException skips all routing
            // below.
            dateSystem=simpleDateFormat.parse(myApp.getSystemTime());
            dateStart=simpleDateFormat.parse(sStartTime);
            dateEnd=simpleDateFormat.parse(sEndTime);
            // differenceSE >= 0 means the exam has started, and differenceEE >= 0 means it has not
            // yet ended.
            long differenceSE = dateSystem.getTime() - dateStart.getTime();
            long differenceEE = dateEnd.getTime() - dateSystem.getTime();
            long examtime =(long)(Double.valueOf(myApp.getLoginItem().Exam_Time_Num) * 60 * 1000);
            // Score_Time_Num may be fractional: "1.5" gives 90000 ms.
            long scoretime = (long)(Double.valueOf(myApp.getLoginItem().Score_Time_Num) * 60 * 1000);
            // Before the start, the exam time also counts the wait until it begins. For example, a
            // start in 5 minutes, an end in 15 and 3 minutes of scoring give an exam time of 12
            // minutes and a scoring time of 3.
            if (differenceSE < 0) {//考试未开始
                examElapsedTime = differenceEE - scoretime;
                scoreElapsedTime = scoretime;
            } else if ((differenceSE >= 0) && (differenceEE >= 0)) {//考试进行中
                // During the exam, 10 minutes left with 3 minutes of scoring gives 7 and 3. With
                // only 2 minutes left, the exam time is 0 and all 2 minutes go to scoring.
                if (differenceEE > scoretime) {
                    examElapsedTime =  differenceEE - scoretime;
                    scoreElapsedTime = scoretime;
                } else {
                    examElapsedTime = 0;
                    scoreElapsedTime = differenceEE;
                }
            }
            user_info.edit().putString("putExtra" , "0").commit();
            final Intent intent = new Intent(this, ScoreActivityForOsve.class);
            // Only rows still 未考 go to scoring. A row that is 未考 after its end is offered late
            // scoring in the branch further down.
            if ( (differenceSE >= 0) && (differenceEE >= 0) && state.equals("未考")) {
                Bundle bundle=new Bundle();
                bundle.putLong("examElapseTime", examElapsedTime);
                bundle.putLong("scoreElapseTime", scoreElapsedTime);
                bundle.putInt("studentTimeState", StudentTimeState.In.ordinal());
                intent.putExtra("infos", infos);
                intent.putExtra("bundle", bundle);
                startActivity(intent);
            } else if ((differenceSE < 0) && state.equals("未考")){
                if (timePlanValue != null && timePlanValue.equals("2")) {
                    Bundle bundle=new Bundle();
                    bundle.putLong("examElapseTime", examElapsedTime);
                    bundle.putLong("scoreElapseTime", scoreElapsedTime);
                    bundle.putInt("studentTimeState", StudentTimeState.Before.ordinal());
                    intent.putExtra("infos", infos);
                    intent.putExtra("bundle", bundle);
                    Log.i("toScore: ","ssssssssssssssssssssss2");
                    startActivity(intent);
                } else if (timePlanValue != null && !timePlanValue.equals("2")) {
                    if (timePlanValue.equals("1")) {
                        // The dialog callbacks share the final intent built above and add their
                        // extras only when the examiner confirms.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT);
                        builder.setMessage("当前学生还没有开始考试，请确认是否继续评分？");
                        builder.setTitle("提示");
                        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Bundle bundle=new Bundle();
                                bundle.putLong("examElapseTime", examElapsedTime);
                                bundle.putLong("scoreElapseTime", scoreElapsedTime);
                                bundle.putInt("studentTimeState", StudentTimeState.Before.ordinal());
                                intent.putExtra("infos", infos);
                                intent.putExtra("bundle", bundle);
                                Log.i("toScore: ","ssssssssssssssssssssss2");
                                startActivity(intent);
                            }
                        });
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    } else if (timePlanValue.equals("0")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT);
                        builder.setMessage("当前学生还没有开始考试，是否预览查看？");
                        builder.setTitle("提示");
                        builder.setPositiveButton("查看", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Bundle bundle=new Bundle();
                                bundle.putLong("examElapseTime", examElapsedTime);
                                bundle.putLong("scoreElapseTime", scoreElapsedTime);
                                bundle.putInt("studentTimeState", StudentTimeState.Before.ordinal());
                                intent.putExtra("infos", infos);
                                intent.putExtra("bundle", bundle);
                                intent.putExtra("browse","0");
                                startActivity(intent);
                            }
                        });
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    }
                }
            } else if ((differenceEE < 0) && state.equals("未考")) {
                if (timePlanValue != null && timePlanValue.equals("2")) {
                    Bundle bundle=new Bundle();
                    bundle.putInt("studentTimeState", StudentTimeState.Out.ordinal());
                    intent.putExtra("infos", infos);
                    intent.putExtra("bundle", bundle);
                    Log.i("toScore: ","ssssssssssssssssssssss3");
                    startActivity(intent);
                } else if (timePlanValue != null && !timePlanValue.equals("2")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT);
                    builder.setMessage("当前学生考试时间已过,请确认是否继续评分？");
                    builder.setTitle("提示");
                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Bundle bundle=new Bundle();
                            bundle.putInt("studentTimeState", StudentTimeState.Out.ordinal());
                            intent.putExtra("infos", infos);
                            intent.putExtra("bundle", bundle);
                            Log.i("toScore: ","ssssssssssssssssssssss3");
                            startActivity(intent);
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            } else if (state.equals("已考")) {
                Toast.makeText(context, "该考生已评分", Toast.LENGTH_SHORT).show();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
    /**
     * Fills the roster. It reuses the application's rows when they exist; otherwise it POSTs
     * SearchStudentInfo for page 1 of up to 1000 students and turns each into a map. Unlike
     * getStudentInfo1, it also decides virtual mode and does not queue the lookup rerun.
     */
    private void getStudentInfo2() {
        final GlobalSetting myApp = (GlobalSetting) getApplication();
        if (myApp.gStudnetArray != null){
            filterStudentArray = myApp.gStudnetArray;
        } else {
            if (myApp.gLoginItem != null) {
                loginItem = myApp.gLoginItem;
                SharedPreferences mPerferences = getSharedPreferences("user_info", MODE_PRIVATE);
                if (mPerferences.contains("osveip")) {
                    String BaseUrl = mPerferences.getString("osveip", null);
                    String url = "http://";
                    url += BaseUrl + "/AppDataInterface/HandScore.aspx/SearchStudentInfo";
                    Ion.with(ScanError.this)
                            .load(url)
                            .setBodyParameter("E_ID", loginItem.E_ID)
                            .setBodyParameter("ES_ID", loginItem.ES_ID)
                            .setBodyParameter("Room_ID", loginItem.Room_ID)
                            .setBodyParameter("U_ID", loginItem.U_ID)
                            .setBodyParameter("search_type", "1")
                            .setBodyParameter("search_keyword","")
                            .setBodyParameter("page_index", "1")
                            .setBodyParameter("page_size", "1000")
                            .asJsonObject()
                            .setCallback(new FutureCallback<JsonObject>() {
                                @Override
                                public void onCompleted(Exception e, JsonObject result) {
                                    if (e != null) {
                                        Message message = new Message();
                                        // On failure the handler is messaged so it can fall back
                                        // to the application's roster.
                                        handler.sendMessage(message);
                                        message.what = 3;
                                    } else {
                                        DecimalFormat df = new DecimalFormat("0.0");
                                        try {
                                            // Cleared before refilling so that repeated loads
                                            // don't duplicate rows.
                                            filterStudentArray.clear();
                                            Gson gson = new Gson();
                                            Type type = new TypeToken<StudentInfo>() {

                                            }.getType();
                                            StudentInfo studentInfos = gson.fromJson(result, type);
                                            GlobalSetting myApp = (GlobalSetting) getApplication();
                                            // Kept alongside the maps because getLocalstundentinfo
                                            // reads Exam_StartTime and Exam_EndTime from it by
                                            // index.
                                            myApp.gStudents = studentInfos;
                                            for (StudentInfo.Student obj : studentInfos.student_list) {
                                                HashMap<String, Object> map = new HashMap<String, Object>();
                                                map.put("itemImage", R.drawable.username);
                                                // Text fields are URL-decoded as UTF-8. Any
                                                // exception in this loop, such as a bad status
                                                // number, reaches the empty catch, and the roster is
                                                // then never published.
                                                map.put("itemName", URLDecoder.decode(obj.U_TrueName, "UTF-8"));
                                                map.put("itemTime", obj.Exam_StartTime);
                                                map.put("itemKaohao", URLDecoder.decode(obj.EStu_ExamNumber, "UTF-8"));
                                                map.put("itemXuehao", URLDecoder.decode(obj.U_Name, "UTF-8"));
                                                map.put("itemBanJi", URLDecoder.decode(obj.O_Name, "UTF-8"));
                                                // For example, with E_Type "2" and SE_Status "1" the
                                                // label is 已考; with any other type and student_state
                                                // "3" it is 未考.
                                                map.put("itemZhuangtai", myApp.getLoginItem().E_Type.equals("2") ? StatusResponse[Integer.parseInt(obj.SE_Status)] : Status[Integer.parseInt(obj.student_state)]);
                                                map.put("itemFenshu", obj.student_score);
                                                map.put("U_ID", obj.U_ID);
                                                map.put("itemEndTime", obj.Exam_EndTime);
                                                map.put("IsVirtual", obj.IsVirtual);
                                                map.put("MS_ID", obj.MS_ID);
                                                map.put("SE_Status", obj.SE_Status);
                                                filterStudentArray.add(map);
                                            }
                                            // Virtual mode becomes "1" as soon as any row has
                                            // IsVirtual "1". Before that, "0" is written for each
                                            // earlier row, and an empty roster leaves the setting
                                            // as it was.
                                            for(int i=0;i<filterStudentArray.size();i++){
                                                if (((String) filterStudentArray.get(i).get("IsVirtual")).equals("1")) {
                                                    myApp.setIsVirtual("1");
                                                    break;
                                                }
                                                myApp.setIsVirtual("0");
                                            }
                                            // Publishes the rows that the button and timer paths
                                            // read through the application.
                                            myApp.setStudentList(filterStudentArray);
                                        } catch (Exception e1) {

                                        }
                                    }
                                }
                            });
                }
            }
        }
    }
    /**
     * Reloads the roster after a successful bind, with the same request and row mapping as
     * getStudentInfo2. It skips the cached-roster shortcut and the virtual-mode decision, and on
     * success queues handler message 2 so getLocalstundentinfo runs again on the new rows.
     */
    private void getStudentInfo1() {
        GlobalSetting myApp = (GlobalSetting) getApplication();
        loginItem = myApp.gLoginItem;
        SharedPreferences mPerferences = getSharedPreferences("user_info", MODE_PRIVATE);
        if (mPerferences.contains("osveip")) {
            String BaseUrl = mPerferences.getString("osveip", null);
            String url = "http://";
            url += BaseUrl + "/AppDataInterface/HandScore.aspx/SearchStudentInfo";
            Ion.with(ScanError.this)
                    .load(url)
                    .setBodyParameter("E_ID", loginItem.E_ID)
                    .setBodyParameter("ES_ID", loginItem.ES_ID)
                    .setBodyParameter("Room_ID", loginItem.Room_ID)
                    .setBodyParameter("U_ID", loginItem.U_ID)
                    .setBodyParameter("search_type", "1")
                    .setBodyParameter("search_keyword","")
                    .setBodyParameter("page_index", "1")
                    .setBodyParameter("page_size", "1000")
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            if (e != null) {
                                Message message = new Message();
                                handler.sendMessage(message);
                                message.what = 3;
                            } else {
                                DecimalFormat df = new DecimalFormat("0.0");
                                try {
                                    // The same list object may also be the application's roster,
                                    // so it is refilled in place before being published again.
                                    filterStudentArray.clear();
                                    Gson gson = new Gson();
                                    Type type = new TypeToken<StudentInfo>() {

                                    }.getType();
                                    StudentInfo studentInfos = gson.fromJson(result, type);
                                    GlobalSetting myApp = (GlobalSetting) getApplication();
                                    myApp.gStudents = studentInfos;
                                    for (StudentInfo.Student obj : studentInfos.student_list) {
                                        HashMap<String, Object> map = new HashMap<String, Object>();
                                        map.put("itemImage", R.drawable.username);
                                        map.put("itemName", URLDecoder.decode(obj.U_TrueName, "UTF-8"));
                                        map.put("itemTime", obj.Exam_StartTime);
                                        map.put("itemKaohao", URLDecoder.decode(obj.EStu_ExamNumber, "UTF-8"));
                                        map.put("itemXuehao", URLDecoder.decode(obj.U_Name, "UTF-8"));
                                        map.put("itemBanJi", URLDecoder.decode(obj.O_Name, "UTF-8"));
                                        map.put("itemZhuangtai", myApp.getLoginItem().E_Type.equals("2") ? StatusResponse[Integer.parseInt(obj.SE_Status)] : Status[Integer.parseInt(obj.student_state)]);
                                        map.put("itemFenshu", obj.student_score);
                                        map.put("U_ID", obj.U_ID);
                                        map.put("itemEndTime", obj.Exam_EndTime);
                                        map.put("IsVirtual", obj.IsVirtual);
                                        map.put("MS_ID", obj.MS_ID);
                                        map.put("SE_Status", obj.SE_Status);
                                        filterStudentArray.add(map);
                                    }
                                    myApp.setStudentList(filterStudentArray);
                                    // The lookup rerun is queued only after setStudentList, so it
                                    // sees the reloaded rows.
                                    Message message = new Message();
                                    handler.sendMessage(message);
                                    message.what = 2;
                                } catch (Exception e1) {

                                }
                            }
                        }
                    });
        }
    }

    /**
     * Called every second on the Timer thread. It walks the application's roster to pick the
     * student for the current moment into sName, sNumber, sTime and sUID, then recounts the 未考
     * rows. Any exception, such as a missing roster or login info, is logged, and the next tick
     * tries again.
     */
    public void checkCurrentStudent(){
        SharedPreferences mPerferences = getSharedPreferences("user_info",MODE_PRIVATE);
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            final GlobalSetting myApp = (GlobalSetting) getApplication();
            int i = 0;
            studentNoScore = 0;
            for (HashMap<String, Object> map : myApp.gStudnetArray) {
                // These locals hide the fields of the same name, so the tick never changes the
                // sStartTime that getLocalstundentinfo uses as its found flag.
                String  sStartTime = myApp.getSystemTime().substring(0,5)+map.get("itemTime");
                String  sEndTime  =  myApp.getSystemTime().substring(0,5)+map.get("itemEndTime");
                dateSystem=simpleDateFormat.parse(myApp.getSystemTime());
                dateStart=simpleDateFormat.parse(sStartTime);
                dateEnd=simpleDateFormat.parse(sEndTime);
                long differenceSE = dateSystem.getTime() - dateStart.getTime();
                long differenceEE = dateEnd.getTime() - dateSystem.getTime();
                if ((info != null) && (info.E_Type != null)) {
                    if (info.E_Type.equals("1")) {
                        // Exam type "1": a student who has not started is reported only if they
                        // are the first row (i == 0). Otherwise the first row whose window
                        // contains the current time is reported, as 已结束 if already scored and 已开始
                        // if not.
                        if ( (dateSystem.getTime() < dateStart.getTime())&&i==0) {
                            sName = (String) map.get("itemName");
                            sNumber = (String) map.get("itemXuehao");
                            sTime = myApp.getSystemTime().substring(0,5)+(String)map.get("itemTime");
                            Message message = new Message();
                            message.what = 5;
                            Bundle bundle = new Bundle();
                            bundle.putString("examStation","未开始");
                            message.setData(bundle);
                            handler.sendMessage(message);
                            break;
                        } else if ((dateEnd.getTime() > dateSystem.getTime()) && (dateSystem.getTime() > dateStart.getTime())) {
                            sName = (String) map.get("itemName");
                            sNumber = (String) map.get("itemXuehao");
                            sTime = myApp.getSystemTime().substring(0,5)+(String)map.get("itemTime");
                            Message message = new Message();
                            message.what = 5;
                            String Zhuangtai = (String) map.get("itemZhuangtai");
                            Bundle bundle = new Bundle();
                            if (Zhuangtai.equals("已考")) {
                                bundle.putString("examStation","已结束");
                            } else {
                                bundle.putString("examStation","已开始");
                            }
                            message.setData(bundle);
                            handler.sendMessage(message);
                            break;
                        }
                    } else {
                        // Other exam types: the fields follow each row until the first 未考 one. If
                        // no row is 未考, they end on the last row.
                        sName = (String) map.get("itemName");
                        sNumber = (String) map.get("itemXuehao");
                        sUID = (String) map.get("U_ID");
                        if (map.get("itemZhuangtai").equals("未考")) {
                            break;
                        }
                    }
                }
                i++;
            }
            Log.i("studentNoScore4", "" + studentNoScore);
            for (HashMap<String, Object> map : myApp.gStudnetArray) {
                // Only exam types "1" and "2" are counted; any other type leaves studentNoScore at
                // zero.
                if ( info.E_Type.equals("2") && map.get("itemZhuangtai").equals("未考") ) {
                    studentNoScore++;
                    Log.i("studentNoScore2", "" + studentNoScore);
                } else if (info.E_Type.equals("1") && map.get("itemZhuangtai").equals("未考") ) {
                    studentNoScore++;
                    Log.i("studentNoScore3", "" + studentNoScore);
                }
            }
            Log.i("studentNoScore", "" + studentNoScore);
        } catch (Exception eJson) {
            Log.i(TAG, "checkCurrentStudent: " + eJson.toString());
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the ticks so that no checks run against a finished activity.
        timer_current.cancel();
    }

    /**
     * Task scheduled in onCreate; its run method executes on the Timer's background thread.
     */
    private class RemindTask1 extends TimerTask {
        @Override
        public void run() {
            checkCurrentStudent();//每隔一秒检测当前考生
        }
    }

    /**
     * One-button notice used when a non-main examiner must wait for the main examiner to start the
     * student.
     */
    public void dialog(String txt){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setMessage(txt);
        builder.setTitle("提示");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }
}
