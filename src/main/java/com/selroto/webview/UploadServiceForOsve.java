/*
 * Runs in the background as an Android service that keeps the CPU awake, pushes locally cached
 * exam scores to the server saved under "osveip", and keeps a server-based clock ticking in
 * GlobalSetting. onStartCommand registers three receivers: a global one for socket start, stop and
 * send commands, a local one that switches the one-second clock, and a local one that triggers
 * upload of rows waiting for a signature image. It also starts a five-second timer that calls
 * findAllScore and asks for the server time whenever none is held. Each upload answer updates the
 * shared student list in GlobalSetting, deletes the uploaded row from the osvestudentinfo table
 * and broadcasts so screens refresh. A SocThread fed by the two Handlers built in handlerSocket
 * receives server commands, and a Refresh command reloads the student list from the server.
 */
package com.selroto.webview;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.handscore.model.LoginInfoType;
import com.handscore.model.SocketResult;
import com.handscore.model.StudentInfo;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.selroto.db.DBHelper;
import com.selroto.handosce.R;
import com.selroto.webview.tools.SocThread;

import java.io.File;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class UploadServiceForOsve extends Service {
    /**
     * Used as the filter action of the global command receiver and also as the action of the
     * progress broadcasts built from the intent field; those are sent through
     * LocalBroadcastManager, so the global receiver does not hear them.
     */
    public static final String BROADCAST_ACTION = "com.upload.BroadcastReceiver";
    private static final String TAG = "UploadService";
    /**
     * Counts "1" answers in the current upload pass; findAllScore and findTemporaryScore both
     * reset it to 0 at the start of a pass and compare it with the row count to decide when to
     * send "completed".
     */
    int i = 0;
    /**
     * The last start intent, set in onStart and again in onStartCommand; the upload methods reset
     * and add the "undone"/"completed" extras on this same object and rebroadcast it as the
     * progress signal.
     */
    Intent intent;
    Handler handler;
    private PowerManager pm;
    private PowerManager.WakeLock wakeLock;
    private Timer timer;
    private Timer timerTimePlus;
    /**
     * Latest formatted clock value, written both by the one-second tick and by the server time
     * answer, and mirrored into GlobalSetting.
     */
    static String systemTime;
    private LoginInfoType loginItem;
    private MyBroadcastReceiver ReceiveBeginUpload;
    MyBroadcastReceiver myReceiver;
    String signPath = null;
    /**
     * Indexed by the server's SE_Status parsed as an int, so only "0" to "3" are valid; for
     * example "1" selects the second label.
     */
    private final String Status[] = new String[] {"未考", "已考" ,"缺考" ,"结束考试"};
    /**
     * Cleared and refilled on every refresh, and the same list instance is handed to GlobalSetting
     * each time.
     */
    private ArrayList<HashMap<String, Object>> filterStudentArray = new ArrayList<HashMap<String, Object>>();
    /**
     * Keeps the clock-switch receiver from being registered more than once across repeated start
     * commands; onDestroy unregisters it and clears the flag.
     */
    private boolean mReceiverTag = false;
    MyBroadcastReceiver ReceiverTimeSwitch;

    /**
     * Returns null, so the service cannot be bound and is only used through start commands.
     */
    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public void onCreate() {
        Log.i(TAG, "onCreate: ");

        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        this.intent = intent;
        Log.i(TAG, "onStart: ");
        // The wake lock is created and acquired once per service instance; the null check stops
        // repeated start commands from acquiring it again, and onDestroy releases it. A partial
        // lock keeps the CPU running with the screen off, so the timers keep firing.
        if (wakeLock == null) {
            pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            wakeLock = this.pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CPUKeepRunning");
            wakeLock.acquire();
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        onStart(intent, startId); // takes the wake lock
        // The previous global receiver is unregistered before a new one is built, so each start
        // command leaves exactly one registered.
        if (myReceiver != null) {unregisterReceiver(myReceiver);}
        myReceiver = new MyBroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                super.onReceive(context, intent);
                final GlobalSetting myApp = (GlobalSetting) getApplication();
                // One broadcast may carry several extras; they are checked in order: stop, then
                // start, then the E_Type "2" branch below.
                if (intent.getStringExtra("stopSocket") !=null && intent.getStringExtra("stopSocket").equals("stopSocket")) {
                    if (socketThread != null) {stopSocket();}
                    Log.i("stopSocket", "stopSocket");

                }
                // Clearing socketInitial first keeps the E_Type branch below from starting a
                // second socket for the same broadcast; handlerSocket must run before startSocket
                // because the new SocThread takes the two handlers.
                if (intent.getStringExtra("startSocket") !=null && intent.getStringExtra("startSocket").equals("startSocket")) {
                    socketInitial = false;
                    handlerSocket();
                    startSocket();
                    Log.i("startSocket123", "startSocket");
                    Handler handler =new Handler();
                    // The Handler is created inside onReceive, which runs on the main thread, so
                    // the identity message is posted to the main looper one second later, giving
                    // the socket thread time to connect first.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if(myApp.getLoginItem() != null&& myApp.getLoginItem().E_Type!=null&&myApp.getLoginItem().E_Type.equals("2")){
                                Log.i(TAG, "E_Type: ");
                                Gson gson = new Gson();
                                // Gson turns this map into a JSON object, so the line sent looks
                                // like Identity
                                // {"ExamId":...,"ExamStationId":...,"ClientType":"1"}.
                                final Map data = new HashMap<String, String>();
                                data.put("ExamId", myApp.getLoginItem().E_ID);
                                data.put("ExamStationId", myApp.getLoginItem().ES_ID);
                                data.put("ClientType", "1");
                                sendstr = "Identity "+gson.toJson(data);
                                // The send runs on its own thread because network I/O on the main
                                // thread is refused by Android; it reads the sendstr field and
                                // appends "\r\n" as the line end.
                                new Thread(new Runnable(){
                                    @Override
                                    public void run() {
                                        socketThread.Send(sendstr+"\r\n");
                                    }
                                }).start();
                            }
                        }
                    }, 1000);
                }
                // Only for logins whose E_Type is "2": the first broadcast after the service
                // starts opens the socket and identifies, and every later broadcast forwards its
                // sendContent extra as one line.
                if(myApp.getLoginItem() != null&&"2".equals(myApp.getLoginItem().E_Type)) {
                    if (socketInitial == true) {
                        handlerSocket();
                        startSocket();
                        Log.i("startSocket123", "startSocket");
                        Handler handler =new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if(myApp.getLoginItem() != null&& myApp.getLoginItem().E_Type!=null&&myApp.getLoginItem().E_Type.equals("2")){
                                    Log.i(TAG, "E_Type: ");
                                    Gson gson = new Gson();
                                    final Map data = new HashMap<String, String>();
                                    data.put("ExamId", myApp.getLoginItem().E_ID);
                                    data.put("ExamStationId", myApp.getLoginItem().ES_ID);
                                    data.put("ClientType", "1");
                                    sendstr = "Identity "+gson.toJson(data);
                                    new Thread(new Runnable(){
                                        @Override
                                        public void run() {
                                            socketThread.Send(sendstr+"\r\n");
                                        }
                                    }).start();
                                }
                            }
                        }, 1000);
                        // From here on socketInitial stays false, so later broadcasts take the
                        // sendContent branch instead of reconnecting.
                        socketInitial = false;
                    } else {
                        // A broadcast without sendContent sends nothing; the null check on
                        // socketThread covers a socket that a stop command has already cleared.
                        final String sendContent = intent.getStringExtra("sendContent");
                        if (sendContent != null){
                            new Thread(new Runnable(){
                                @Override
                                public void run() {
                                    if(socketThread != null) {
                                        socketThread.Send(sendContent+"\r\n");
                                    }
                                }
                            }).start();
                        }
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BROADCAST_ACTION);
        // Registered with the Context rather than LocalBroadcastManager, so it receives
        // system-wide broadcasts carrying BROADCAST_ACTION.
        registerReceiver(myReceiver, intentFilter);

        if (!mReceiverTag){
            mReceiverTag = true;
            ReceiverTimeSwitch = new MyBroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    super.onReceive(context, intent);
                    // The "switch" extra must be present; "0" stops and drops the clock timer, and
                    // any other value starts it again only when none is running, so at most one
                    // clock ticks.
                    if(intent.getStringExtra("switch").equals("0")){
                        Log.i("UploadService","关闭计时器");
                        if (timerTimePlus != null){
                            timerTimePlus.cancel();
                            timerTimePlus = null;
                        }
                    }else {
                        if (timerTimePlus == null) startTimer();
                    }
                }
            };
            IntentFilter intentFilter2=new IntentFilter();
            intentFilter2.addAction("com.selroto.osce.ReceiverTimeSwitch");
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(ReceiverTimeSwitch, intentFilter2);
        }

        // Like the global receiver, the upload trigger is rebuilt on each start command after its
        // predecessor is unregistered.
        if (ReceiveBeginUpload != null) LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(ReceiveBeginUpload);
        ReceiveBeginUpload = new MyBroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                Log.i(TAG, "upload");
                // signPath must be set before findTemporaryScore runs, because that method
                // attaches the file at this path to every row it uploads.
                signPath=intent.getStringExtra("signPath");
                findTemporaryScore();
            }
        };
        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction("beginUpload");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(ReceiveBeginUpload, intentFilter2);
        Log.i(TAG, "onStartCommand: ");
        this.intent = intent;
        // Cancelling the old timer keeps repeated start commands from stacking periodic jobs; the
        // new one runs at once and then every 5000 ms on the Timer's own thread, so findAllScore's
        // database work stays off the main thread.
        if (this.timer != null) this.timer.cancel();
        this.timer = new Timer();
        this.timer.schedule(new TimerTask() {
            public void run() {
                findAllScore();//更新所有成绩信息
                SharedPreferences userInfo = getSharedPreferences("user_info", Context.MODE_PRIVATE);
                String BaseUrl  = userInfo.getString("osveip", null);
                // Asked again whenever the clock was cleared (the scan home's exit clears it).
                if (BaseUrl != null && !BaseUrl.equals("") && ((GlobalSetting) getApplication()).getSystemTime() == null) {
                    getSystemTime();
                }
            }
        }, 0, 5000);
        // The clock-switch receiver may have stopped the clock, so it is restarted here only when
        // no clock timer exists.
        if (timerTimePlus == null) startTimer();
        // With START_REDELIVER_INTENT the system restarts a killed service with the last intent,
        // so the intent field is filled again.
        return Service.START_REDELIVER_INTENT;
    }
    /**
     * Every second this parses GlobalSetting's time string, adds one second through Calendar and
     * writes it back; for example 12:00:59 becomes 12:01:00, and 23:59:59 rolls over to 00:00:00
     * of the next day. The stored value must match yyyy-MM-dd HH:mm:ss for the parse to succeed.
     */
    private void startTimer()
    {
        timerTimePlus = new Timer();
        timerTimePlus.schedule(new TimerTask() {
            public void run() {
                GlobalSetting myApp = (GlobalSetting) getApplication();
                // While no server time is held, each tick does nothing; the five-second timer
                // keeps requesting one until it arrives.
                if (myApp.getSystemTime() != null) {
                    String pattern = "yyyy-MM-dd HH:mm:ss";
                    SimpleDateFormat sdf = new SimpleDateFormat(pattern);
                    Date d = null;
                    try {
                        d = sdf.parse(myApp.getSystemTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(d);
                    calendar.add(Calendar.SECOND, 1);
                    systemTime = sdf.format(calendar.getTime());
                    Log.e("zzzzzzzzzzzz", systemTime);
                    myApp.setSystemTime(systemTime);
                }
            }
        }, 0, 1000);
    }
    /**
     * Fetches the server's current time with a GET; time1 marks the request start so that the
     * round trip can be measured in the answer.
     */
    private void getSystemTime() {
        final long time1 = System.currentTimeMillis();
        Log.i("getSystemTime: ", String.valueOf(time1));
        SharedPreferences userInfo = getSharedPreferences("user_info", Context.MODE_PRIVATE);
        // Without a saved server address no request is made, and the clock stays empty until one
        // is saved.
        if (userInfo.contains("osveip")) {
            String BaseUrl = userInfo.getString("osveip", null);
            String url = "http://";
            url += BaseUrl + "/AppDataInterface/HandScore.aspx/SearchCurrentSystemDatetime";
            Ion.with(this)
                    .load(url)
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {
                            // result is null when the request failed; the strict date check also
                            // rejects error pages and other text, so only a well-formed time
                            // string reaches GlobalSetting.
                            if (result != null && isValidDate(result)) {
                                systemTime = result;
                                // Round-trip time in milliseconds; for example, a request started
                                // at t and answered at t+300 gives 300, which is added to the
                                // parsed server time only for the logged value.
                                long time2 = System.currentTimeMillis()-time1;
                                Log.i("time2", String.valueOf(time2));
                                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                Date nowDate = null;
                                try {
                                    nowDate = df.parse(systemTime);
                                } catch (ParseException e1) {
                                    e.printStackTrace();
                                }
                                Date newDate2 = new Date(nowDate.getTime() + time2);
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                String dateOK = simpleDateFormat.format(newDate2);
                                Log.i("systemTime", "------result------" + dateOK);
                                Log.i(TAG, "systemTime: " + systemTime);
                                GlobalSetting myApp = (GlobalSetting) getApplication();
                                // The raw server string is stored, and from this point the
                                // one-second timer advances it.
                                myApp.setSystemTime(systemTime);
                                first = false;
                            }
                        }
                    });
        }
    }

    /**
     * Uploads every cached row whose image column is not "0", using that column as the path of the
     * file to attach. Before each request the student is shown as not uploaded; a "1" or "-1"
     * answer marks the student done, deletes the row and broadcasts a refresh, while a failed
     * request or a "0" answer leaves the row for the next five-second pass.
     */
    private void findAllScore() { //获取离线的缓存
        final String[] columns = {"_id", "e_id", "es_id", "room_id", "student_id", "rater_id", "si_score", "si_item", "ms_id", "eu_id", "si_items", "image", "remark"};
        final DBHelper dbHelper = new DBHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (intent != null) {
            // Resets both progress extras so a stale "undone" or "completed" from an earlier pass
            // is not sent again.
            intent.putExtra("undone", "");
            intent.putExtra("completed", "");
        }
        // The "image!=?" selection with "0" leaves out the rows that findTemporaryScore sends with
        // the signature file.
        final Cursor cursor1 = db.query("osvestudentinfo", columns, "image!=?", new String[]{"0"}, null, null, null);
        if (cursor1 != null && cursor1.getCount() > 0) {
            GlobalSetting myApp = (GlobalSetting) getApplication();
            // ScanUpdata is false while rows are pending and becomes true in the else branch once
            // the table has none left.
            myApp.ScanUpdata = false;
            Log.i("uploadScan1", "" +myApp.ScanUpdata);
            intent.setAction(BROADCAST_ACTION);
            intent.putExtra("undone", "undone");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            i = 0;
            // The row count is captured before the loop because the callbacks compare against it
            // after the cursor has been closed.
            final int rows = cursor1.getCount();
            while (cursor1.moveToNext()) {//选择多条数据上传
                String delete = cursor1.getString(cursor1.getColumnIndex("student_id"));
                Log.d("findAllScore", delete);
                final String EU_ID = cursor1.getString(cursor1.getColumnIndex("eu_id"));
                final String E_ID = cursor1.getString(cursor1.getColumnIndex("e_id"));
                SharedPreferences userInfo = getSharedPreferences("user_info", Context.MODE_PRIVATE);
                // Without a saved server address the method returns at the first row without
                // sending anything.
                if (!userInfo.contains("osveip")) {
                    return;
                } else {
                    if (myApp.gStudnetArray != null) {
                        for (HashMap<String, Object> item : myApp.gStudnetArray) {
                            String sUid = (String) item.get("U_ID");
                            // A list entry matches when its U_ID equals the row's student_id and
                            // the row belongs to the exam unit of the current login.
                            if (delete.equals(sUid) && EU_ID.equals(myApp.getLoginItem().EU_ID)) {
                                item.put("itemZhuangtai", "未上传");
                                item.put("itemFenshu", cursor1.getString(cursor1.getColumnIndex("si_score")));
                                Intent intent = new Intent("com.selroto.osce.MainLayoutUpload");
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                            }
                        }
                    }
                    String BaseUrl = userInfo.getString("osveip", null);
                    String url = "http://";
                    url += BaseUrl + "/AppDataInterface/HandScore.aspx/AddScoreInfo";
                    db.acquireReference(); // released by the answer, which still writes to the database
                    // All field values are read from the cursor while the request is built, since
                    // the cursor is closed right after the loop and the callback only uses
                    // captured values; each request times out after 5000 ms.
                    Ion.with(this)
                            .load(url)
                            .setTimeout(5000)
                            .setMultipartParameter("E_ID", cursor1.getString(cursor1.getColumnIndex("e_id")))
                            .setMultipartParameter("ES_ID", cursor1.getString(cursor1.getColumnIndex("es_id")))
                            .setMultipartParameter("Room_ID", cursor1.getString(cursor1.getColumnIndex("room_id")))
                            .setMultipartParameter("Student_ID", cursor1.getString(cursor1.getColumnIndex("student_id")))
                            .setMultipartParameter("Rater_ID", cursor1.getString(cursor1.getColumnIndex("rater_id")))
                            .setMultipartParameter("SI_Score", cursor1.getString(cursor1.getColumnIndex("si_score")))
                            .setMultipartParameter("SI_Item", cursor1.getString(cursor1.getColumnIndex("si_item")))
                            .setMultipartParameter("MS_ID", cursor1.getString(cursor1.getColumnIndex("ms_id")))
                            .setMultipartParameter("EU_ID", EU_ID)
                            .setMultipartParameter("SI_Items", cursor1.getString(cursor1.getColumnIndex("si_items")))
                            .setMultipartParameter("Remark", cursor1.getString(cursor1.getColumnIndex("remark")))
                            .setMultipartFile("image", new File(cursor1.getString(cursor1.getColumnIndex("image"))))
                            .asJsonObject()
                            .setCallback(new FutureCallback<JsonObject>() {
                                @Override
                                public void onCompleted(final Exception e, final JsonObject result) {
                                    // When e is set (timeout or network failure) nothing is
                                    // changed, so the row stays in the table and the next timer
                                    // pass retries it.
                                    if (e == null) {
                                        String myResult = null;
                                        Log.i("bingfa", "" +result);
                                        try {
                                            JSONObject jsonObj = new JSONObject(result.toString());
                                            // Only the "1" and "-1" answers change state; each
                                            // deletes the row and marks the student done. "0" only
                                            // triggers the refresh broadcast below, and a body
                                            // without "result" lands in the catch.
                                            myResult= jsonObj.getString("result");
                                            Log.i(TAG, "onCompleted: " + myResult + myResult.equals("1"));
                                            // The score is read again before the delete so the
                                            // list can show the stored value; if no row matches,
                                            // score stays "".
                                            Cursor cu1 = db.query("osvestudentinfo", columns, "student_id = ?", new String[]{delete}, null, null, null);
                                            String score = "";
                                            if (myResult.equals("1")) { //上传成功
                                                if (cu1.moveToFirst()) {
                                                    score = cu1.getString(cu1.getColumnIndex("si_score"));
                                                }
                                                cu1.close();
                                                    Log.i("hhehehehe1",EU_ID + "------" + E_ID + "-----------" + delete);
                                                    // The delete also requires image != "0", so a
                                                    // signature-pending row for the same student and
                                                    // unit survives.
                                                    db.delete("osvestudentinfo", "eu_id =?  and e_id =?  and image !=?  and student_id =? ", new String[]{EU_ID, E_ID, "0" , delete});                                                                                   //删除一条数据
                                                GlobalSetting myApp = (GlobalSetting) getApplication();
                                                for (HashMap<String, Object> item : myApp.gStudnetArray) {
                                                    String sUid = (String) item.get("U_ID");
                                                    if (delete.equals(sUid) && EU_ID.equals(myApp.getLoginItem().EU_ID)) {
                                                        item.put("itemZhuangtai", "已考");
                                                        item.put("itemFenshu", score);
                                                    }
                                                }
                                                Log.i("guangbo", "guangbo");
                                                Intent intent=new Intent("com.selroto.osce.MainLayoutUpload");
                                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                            } else if (myResult.equals("-1")) {
                                                if (cu1.moveToFirst()) {
                                                    score = cu1.getString(cu1.getColumnIndex("si_score"));
                                                }
                                                cu1.close();
                                                GlobalSetting myApp = (GlobalSetting) getApplication();
                                                if (myApp.gStudnetArray != null) {
                                                    for (HashMap<String, Object> item : myApp.gStudnetArray) {
                                                        String sUid = (String) item.get("U_ID");
                                                        if (delete.equals(sUid) && EU_ID.equals(myApp.getLoginItem().EU_ID)) {
                                                            item.put("itemZhuangtai", "已考");
                                                            item.put("itemFenshu", score);
                                                        }
                                                    }
                                                }
                                                Log.i("hhehehehe",EU_ID + "------" + E_ID + "-----------" + delete);
                                                db.delete("osvestudentinfo", "eu_id =?  and e_id =?  and image !=?  and student_id =? ", new String[]{EU_ID, E_ID, "0", delete});//删除一条数据
                                                // Checks the class name of the top activity and
                                                // notifies that screen through a local broadcast
                                                // only when it is in front.
                                                if (getRunningActivityName().equals("com.osve.webview.MainActivity1")) {
                                                    Intent intent = new Intent();
                                                    intent.setAction("com.handscore.MainActivity1");
                                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);//发射广播
                                                } else if (getRunningActivityName().equals("com.osve.webview.MainActivity1")) {
                                                }
                                            } else if (myResult.equals("0")) {
                                            }
                                            // Sent for every parsed answer, including "0", so the
                                            // main layout re-reads the shared student list.
                                            Intent intent=new Intent("com.selroto.osce.MainLayoutUpload");
                                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                        } catch (Exception eJson) {
                                            System.out.println(eJson);
                                        }
                                        if ("1".equals(myResult)) {
                                            i++;
                                        }
                                        // For example, with 3 rows and answers 1, 1, 1, i reaches
                                        // 3 on the third answer and "completed" is broadcast; with
                                        // 1, -1, 1, i stops at 2 and no completion is sent during
                                        // this pass.
                                        if (rows == i && !"0".equals(myResult)) {
                                            intent.setAction(BROADCAST_ACTION);
                                            intent.putExtra("completed", "completed");
                                            Log.i(TAG, "findAllScore: completed");
                                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                        }
                                    }
                                    db.close();
                                }
                            });
                }
            }
            // The loop only queues the requests, so the cursor is closed here while their answers
            // are still pending.
            cursor1.close();
            db.close();
        } else {
            GlobalSetting myApp = (GlobalSetting) getApplication();
            myApp.ScanUpdata = true;
            cursor1.close();
            db.close();
        }
    }

    /**
     * Uploads the current rater's rows for the current exam whose image is "0", attaching the file
     * at signPath to each of them. The flow mirrors findAllScore: mark the student as not
     * uploaded, post, then on "1" or "-1" set the status label, delete and broadcast. A login item
     * must be set, because the query and the deletes read its ids.
     */
    private void findTemporaryScore() {
        final GlobalSetting myApp = (GlobalSetting) getApplication();
        final String[] columns = {"_id", "e_id", "es_id", "room_id", "student_id", "rater_id", "si_score", "si_item", "ms_id", "eu_id", "si_items", "image", "remark"};
        final DBHelper dbHelper = new DBHelper(this);
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (intent != null) {
            intent.putExtra("undone", "");
            intent.putExtra("completed", "");
        }
        // Restricted to rows written by the logged-in rater (rater_id = U_ID) for the logged-in
        // exam.
        final Cursor cursor2 = db.query("osvestudentinfo", columns, "rater_id =?  and e_id =?  and image =? ", new String[]{myApp.getLoginItem().U_ID, myApp.getLoginItem().E_ID, "0"}, null, null, null);
        if (cursor2 != null && cursor2.getCount() > 0) {
            myApp.ScanUpdata = false;
            Log.i("uploadScan1", "" + myApp.ScanUpdata);
            intent.setAction(BROADCAST_ACTION);
            intent.putExtra("undone", "undone");
            Log.i(TAG, "findAllScore: undone");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            // This is the same counter findAllScore uses, shared between both upload paths.
            i = 0;
            while (cursor2.moveToNext()) {
                String delete = cursor2.getString(cursor2.getColumnIndex("student_id"));
                Log.d("findAllScore", delete);
                final String EU_ID = cursor2.getString(cursor2.getColumnIndex("eu_id"));
                SharedPreferences userInfo = getSharedPreferences("user_info", Context.MODE_PRIVATE);
                if (!userInfo.contains("osveip")) {
                    return;
                } else {
                    if (myApp.gStudnetArray != null) {
                        for (HashMap<String, Object> item : myApp.gStudnetArray) {
                            String sUid = (String) item.get("U_ID");
                            // Here the refresh broadcast fires for any student id match, while the
                            // status and score change only when the exam unit also matches the
                            // login.
                            if (delete.equals(sUid)) {
                                if(EU_ID.equals(myApp.getLoginItem().EU_ID)) {
                                    item.put("itemZhuangtai", "未上传");
                                    item.put("itemFenshu", cursor2.getString(cursor2.getColumnIndex("si_score")));
                                }
                                Intent intent = new Intent("com.selroto.osce.MainLayoutUpload");
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                            }
                        }
                    }
                    String BaseUrl = userInfo.getString("osveip", null);
                    String url = "http://";
                    url += BaseUrl + "/AppDataInterface/HandScore.aspx/AddScoreInfo";
                            // Every request in this pass carries the same signPath file, read when
                            // the request is built.
                            Ion.with(this)
                            .load(url)
                            .setTimeout(5000)
                            .setMultipartParameter("E_ID", cursor2.getString(cursor2.getColumnIndex("e_id")))
                            .setMultipartParameter("ES_ID", cursor2.getString(cursor2.getColumnIndex("es_id")))
                            .setMultipartParameter("Room_ID", cursor2.getString(cursor2.getColumnIndex("room_id")))
                            .setMultipartParameter("Student_ID", cursor2.getString(cursor2.getColumnIndex("student_id")))
                            .setMultipartParameter("Rater_ID", cursor2.getString(cursor2.getColumnIndex("rater_id")))
                            .setMultipartParameter("SI_Score", cursor2.getString(cursor2.getColumnIndex("si_score")))
                            .setMultipartParameter("SI_Item", cursor2.getString(cursor2.getColumnIndex("si_item")))
                            .setMultipartParameter("MS_ID", cursor2.getString(cursor2.getColumnIndex("ms_id")))
                            .setMultipartParameter("EU_ID", EU_ID)
                            .setMultipartParameter("SI_Items", cursor2.getString(cursor2.getColumnIndex("si_items")))
                            .setMultipartParameter("Remark", cursor2.getString(cursor2.getColumnIndex("remark")))
                            .setMultipartFile("image", new File(signPath))
                                    .asJsonObject()
                                    .setCallback(new FutureCallback<JsonObject>() {
                                        @Override
                                        public void onCompleted(final Exception e, final JsonObject result) {
                                            if (e == null) {
                                                String myResult = null;
                                                Log.i("bingfa", "" +result);
                                                    try {
                                                        JSONObject jsonObj = new JSONObject(result.toString());
                                                        myResult= jsonObj.getString("result");
                                                        Log.i(TAG, "onCompleted: " + myResult + myResult.equals("1"));
                                                        // The score lookup is narrowed to this rater, this
                                                        // exam, image "0" and this student, matching the
                                                        // rows the pass selected.
                                                        Cursor cu1 = db.query("osvestudentinfo", columns, "rater_id =?  and e_id =?  and image =?  and student_id =? ", new String[]{myApp.getLoginItem().U_ID, myApp.getLoginItem().E_ID, "0", delete}, null, null, null);
                                                        String score;
                                                        if (myResult.equals("1")) { //上传成功
                                                            Log.d("delete", delete);
                                                            if (cu1.moveToFirst()) {
                                                                score = cu1.getString(cu1.getColumnIndex("si_score"));
                                                            } else {
                                                                score = cu1.getString(cu1.getColumnIndex("si_score"));
                                                            }
                                                            cu1.close();
                                                            Log.i("score312", score);

                                                            // This delete matches student, rater and the login's
                                                            // exam unit without checking the image column, so it
                                                            // also removes that student's image rows by this
                                                            // rater in this unit.
                                                            db.delete("osvestudentinfo", "student_id = ? and rater_id =?  and eu_id =? ", new String[]{delete, myApp.getLoginItem().U_ID, myApp.getLoginItem().EU_ID});//删除数据
                                                            GlobalSetting myApp = (GlobalSetting) getApplication();
                                                            for (HashMap<String, Object> item : myApp.gStudnetArray) {
                                                                String sUid = (String) item.get("U_ID");
                                                                if (EU_ID.equals(myApp.getLoginItem().EU_ID) && delete.equals(sUid)) {
                                                                    item.put("itemZhuangtai", "已提交");
                                                                    item.put("itemFenshu", score);
                                                                }
                                                            }
                                                            Log.i("guangbo", "guangbo");
                                                            Intent intent=new Intent("com.selroto.osce.MainLayoutUpload");
                                                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                                        } else if (myResult.equals("-1")) {
                                                            if(cu1.moveToFirst()){
                                                                score = cu1.getString(cu1.getColumnIndex("si_score"));
                                                            } else {
                                                                score = cu1.getString(cu1.getColumnIndex("si_score"));
                                                            }
                                                            cu1.close();
                                                            GlobalSetting myApp = (GlobalSetting) getApplication();
                                                            for (HashMap<String, Object> item : myApp.gStudnetArray) {
                                                                String sUid = (String) item.get("U_ID");
                                                                if (delete.equals(sUid) && EU_ID.equals(myApp.getLoginItem().EU_ID)) {
                                                                    item.put("itemZhuangtai", "已考");
                                                                    item.put("itemFenshu", score);
                                                                }
                                                            }
                                                            Log.i("upload", "-1");
                                                            // For "-1" the delete is keyed by the login's exam
                                                            // id instead of the exam unit.
                                                            db.delete("osvestudentinfo", "student_id = ? and rater_id =?  and e_id =? ", new String[]{delete, myApp.getLoginItem().U_ID, myApp.getLoginItem().E_ID});//删除数据
                                                            if (getRunningActivityName().equals("com.osve.webview.MainActivity1")) {
                                                                Intent intent = new Intent();
                                                                intent.setAction("com.handscore.MainActivity1");
                                                                // Unlike findAllScore, this notice goes out as a
                                                                // global broadcast rather than through
                                                                // LocalBroadcastManager.
                                                                sendBroadcast(intent);//发射广播
                                                            } else if (getRunningActivityName().equals("com.osve.webview.MainActivity1")){
                                                            }
                                                        } else if (myResult.equals("0")) {
                                                        }
                                                        // The main layout is told to refresh after every
                                                        // parsed answer, whatever the result.
                                                        Intent intent=new Intent("com.selroto.osce.MainLayoutUpload");
                                                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                                    } catch (Exception eJson) {
                                                        System.out.println(eJson);
                                                    }
                                                    if ("1".equals(myResult)) {
                                                    i++;
                                                    }
                                                // cursor2 is left open in this branch, so its row
                                                // count can still be read inside the callback.
                                                if (cursor2.getCount() == i && !"0".equals(myResult)) {
                                                    intent.setAction(BROADCAST_ACTION);
                                                    intent.putExtra("completed", "completed");
                                                    Log.i(TAG, "findAllScore: completed");
                                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                                }
                                            }
                                        }
                                    });
                }
            }
        } else {
            // Only the branch with no pending rows closes the cursor and database here.
            cursor2.close();
            db.close();
        }
    }

    /**
     * Holds the last identity line; the sending thread reads this field when it runs.
     */
    String sendstr;

    /**
     * Builds the two Handlers that SocThread reports to. When called from the receiver they bind
     * to the main looper, so their handleMessage runs on the main thread. mhandler decodes server
     * lines and mhandlerSend logs the outcome of each send.
     */
    @SuppressLint("HandlerLeak")
    private void handlerSocket() {
        // Each incoming message is one server line decoded as a SocketResult; only the "Refresh"
        // command starts any work, and the other listed types are just logged.
        mhandler = new Handler() {//接收服务器广播的handler
            public void handleMessage(Message msg) {
                try {

                    Log.i(TAG, "mhandler接收到msg=" + msg.toString());
                    if (msg.obj != null) {
                        final String s = msg.obj.toString();
                        Log.i(TAG, "返回值" + s);
                        // A blank line is skipped; malformed JSON or a missing CommandType throws
                        // and is caught below, so one bad line does not stop the handler.
                        if (s.trim().length() > 0) {
                            Gson gson = new Gson();
                            Type type = new TypeToken<SocketResult>(){}.getType();
                            SocketResult socketResult = gson.fromJson(s, type);
                            switch (socketResult.CommandType){
                                case "Received":
                                    if(socketResult.CommandBody.equals("Examination ")){
                                    }
                                    break;
                                case "Refresh": //刷新子界面
                                    getStudentInfoToRefresh();
                                    break;
                                case "ExecuteWebFailed": //web接口执行返回值失败
                                    Log.i(TAG, "web接口执行返回错误");
                                    break;
                                case "ExecuteWebException"://服务端调用web接口出现异常
                                    Log.i(TAG, "服务端调用web接口出现异常");
                                    break;
                            }

                            Log.i(TAG, "mhandler接收到obj=" + s);
                            Log.i(TAG, "开始更新UI");
                            Log.i(TAG, "handleMessage: " + s);
                            Log.i(TAG, "更新UI完毕");
                        } else {
                            Log.i(TAG, "没有数据返回不更新");
                        }
                    }
                } catch (Exception ee) {
                    Log.i(TAG, "加载过程出现异常");
                    ee.printStackTrace();
                }
            }
        };
        mhandlerSend = new Handler() {//发送服务器广播的handler
            Thread thread = null;

            public void handleMessage(Message msg) {
                try {
                    Log.i(TAG, "mhandlerSend接收到msg.what=" + msg.what);
                    // throws when the message carries no payload
                    msg.obj.toString();
                    // A what of 1 means the send succeeded; any other value is logged as a failed
                    // send.
                    if (msg.what == 1) {
                        if (thread != null) {
                            thread.interrupt();
                        }
                        Log.i(TAG, "handleMessage: " + "成功");
                    } else {
                        Log.i(TAG, "handleMessage: " + "发送失败");
                    }
                } catch (Exception ee) {
                    Log.i(TAG, "加载过程出现异常");
                    ee.printStackTrace();
                }
            }
        };
    }

    /**
     * recLen, thread and threadBoolean are fields of the service; onDestroy clears threadBoolean
     * and interrupts thread.
     */
    private int recLen = 0;
    Handler mhandler, mhandlerSend;
    Thread thread;
    Boolean threadBoolean = true;
    boolean first = true;

    /**
     * Only logs and then defers to the platform.
     */
    @Override public boolean stopService(Intent intent) {
        Log.i(TAG, "stopService: ");
        return super.stopService(intent);
    }

    /**
     * Stops both timers, releases the wake lock, unregisters every receiver and closes the socket.
     * timer.cancel assumes onStartCommand has already created the timer.
     */
    @Override public void onDestroy() {
        if(timerTimePlus != null) timerTimePlus.cancel();
        timerTimePlus = null;
        timer.cancel();
        super.onDestroy();
        Log.i(TAG, "onDestroy: ");
        // The lock was acquired once in onStart, so a single release balances it.
        if (this.wakeLock != null) {this.wakeLock.release();}
        threadBoolean = false;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        if (myReceiver != null) {unregisterReceiver(myReceiver);}
        if (ReceiveBeginUpload != null) LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(ReceiveBeginUpload);
        if (socketThread != null) {stopSocket();}
        if (mReceiverTag) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(ReceiverTimeSwitch);
            mReceiverTag = false;
        }
    }

    /**
     * Unbinding also cancels the five-second upload timer; the clock timer keeps running.
     */
    @Override public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind: ");
        timer.cancel();
        return super.onUnbind(intent);
    }

    /**
     * True until the first socket start; a startSocket extra or the first E_Type "2" broadcast
     * sets it to false.
     */
    Boolean socketInitial = true;
    /**
     * Shows a one-button dialog with the given message, using the service's own context, and logs
     * the name of the top activity.
     */
    private void AlertMessage(String strMsg) {
        Log.i(TAG, "AlertMessage: " + getRunningActivityName());
        Log.i(TAG, "AlertMessage: " + getRunningActivityName());
        new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle("提示")
                .setMessage(strMsg)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).show();
    }
    /**
     * Returns the class name of the top activity in the front task; getRunningTasks(1) returns at
     * most one entry, and on newer platform releases only the app's own tasks are listed.
     */
    private String getRunningActivityName() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        String runningActivity = activityManager.getRunningTasks(1).get(0).topActivity.getClassName();
        return runningActivity;
    }

    /**
     * Replaces the static socketThread with a new thread bound to the current handlers, so
     * handlerSocket must run first.
     */
    public void startSocket() {
        socketThread = new SocThread(mhandler, mhandlerSend, UploadServiceForOsve.this);
        socketThread.start();
    }

    /**
     * Static, so other classes can reach the active socket thread and every send above goes
     * through it.
     */
    public static SocThread socketThread = null;
    /**
     * Callers must check for null first; clearing isRun before close lets the thread's loop see
     * that it should stop.
     */
    private void stopSocket() {
        socketThread.isRun = false;
        socketThread.close();
        socketThread = null;
        Log.i(TAG, "Socket已终止");
    }

    /**
     * Returns true only when the text parses as yyyy-MM-dd HH:mm:ss; with lenient parsing off,
     * out-of-range fields such as month 13 fail, though text after a valid prefix is not checked.
     */
    public static boolean isValidDate(String str) {
        boolean convertSuccess = true;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            format.setLenient(false);
            format.parse(str);
        } catch (ParseException e) {
            convertSuccess = false;
        }
        return convertSuccess;
    }

    /**
     * @description 请求web接口，刷新考生列表
     */
    private void getStudentInfoToRefresh() {
        // Uses gLoginItem, read straight from the field, as the source of the exam, station, room
        // and user ids sent below.
        final GlobalSetting myApp = (GlobalSetting) getApplication();
        this.loginItem = myApp.gLoginItem;
        // 登录时保存的服务器ip地址
        SharedPreferences userInfo = getSharedPreferences("user_info", Context.MODE_PRIVATE);
        if (userInfo.contains("osveip")) {
            String BaseUrl  = userInfo.getString("osveip", null);
            String url = "http://";
            // 根据url地址拼出用户信息的地址
            url += BaseUrl + "/AppDataInterface/HandScore.aspx/SearchStudentInfo";
            // Asks for the first page of up to 1000 students with an empty keyword and search_type
            // "1".
            Ion.with(this)
                    .load(url)
                    .setBodyParameter("E_ID", this.loginItem.E_ID)
                    .setBodyParameter("ES_ID", this.loginItem.ES_ID)
                    .setBodyParameter("Room_ID", this.loginItem.Room_ID)
                    .setBodyParameter("U_ID", this.loginItem.U_ID)
                    .setBodyParameter("search_type", "1")
                    .setBodyParameter("search_keyword", "")
                    .setBodyParameter("page_index", "1")
                    .setBodyParameter("page_size", "1000")
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>(){
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            // A failed request changes nothing, so the shared list keeps its
                            // previous contents.
                            if (e == null) {
                                DecimalFormat df = new DecimalFormat("0.0");
                                try {
                                    filterStudentArray.clear();
                                    Gson gson = new Gson();
                                    Type type = new TypeToken<StudentInfo>(){}.getType();
                                    // The JSON body is mapped onto StudentInfo, and the whole
                                    // object is also kept in GlobalSetting as gStudents.
                                    StudentInfo studentInfos = gson.fromJson(result,type);
                                    GlobalSetting myApp = (GlobalSetting) getApplication();
                                    myApp.gStudents = studentInfos;
                                    for (StudentInfo.Student obj: studentInfos.student_list) {
                                        HashMap<String, Object> map = new HashMap<>();
                                        map.put("itemImage", R.drawable.username);
                                        // The text fields arrive URL-encoded and are decoded as
                                        // UTF-8; a null name throws and ends the refresh in the
                                        // catch.
                                        map.put("itemName", URLDecoder.decode(obj.U_TrueName, "UTF-8"));
                                        map.put("itemTime", obj.Exam_StartTime);
                                        map.put("itemKaohao", URLDecoder.decode(obj.EStu_ExamNumber, "UTF-8"));
                                        map.put("itemXuehao", URLDecoder.decode(obj.U_Name, "UTF-8"));
                                        map.put("itemBanJi", URLDecoder.decode(obj.O_Name, "UTF-8"));
                                        // A non-numeric SE_Status or one outside 0 to 3 throws
                                        // here, the exception is swallowed, and the partly rebuilt
                                        // list is never handed to GlobalSetting.
                                        map.put("itemZhuangtai", Status[Integer.parseInt(obj.SE_Status)]);
                                        map.put("itemFenshu", obj.student_score);
                                        map.put("U_ID", obj.U_ID);
                                        map.put("itemEndTime", obj.Exam_EndTime);
                                        map.put("IsVirtual",obj.IsVirtual);
                                        map.put("MS_ID",obj.MS_ID);
                                        map.put("SE_Status",obj.SE_Status);
                                        map.put("group", obj.GroupNumber);
                                        filterStudentArray.add(map);
                                    }
                                    // Sets IsVirtual to "1" as soon as one student has IsVirtual
                                    // "1", otherwise "0"; with an empty list the flag is left
                                    // unchanged.
                                    for (int i = 0; i < filterStudentArray.size(); i++) {
                                        if (filterStudentArray.get(i).get("IsVirtual").equals("1")) {
                                            myApp.setIsVirtual("1");
                                            break;
                                        } else {
                                            myApp.setIsVirtual("0");
                                        }
                                    }
                                    // The same filterStudentArray instance is stored, so later
                                    // refreshes clear and refill the list the app already holds.
                                    myApp.setStudentList(filterStudentArray);
                                    Intent intent=new Intent();
                                    intent.setAction("com.upload.refresh");
                                    // Sent as a global broadcast, so receivers registered through
                                    // LocalBroadcastManager do not get it.
                                    sendBroadcast(intent);//发射广播
                                } catch (Exception e1) {
                                }
                            }
                        }
                    });
        }
    }
}
