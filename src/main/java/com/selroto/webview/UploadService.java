/*
 * Runs a background service that, every 15 seconds, uploads score rows not yet marked as sent from
 * the local studentinfo table to a server whose host and port come from the "user_info"
 * preferences. Control passes from onStartCommand to a Timer task, then to findAllScoreNew, then
 * to an asynchronous Ion POST whose callback flags the row as uploaded. The fields Uploaded,
 * ion_ok and i are shared between the timer thread and these callbacks. They limit each tick to at
 * most one request and block any new request while one is still pending. A partial wake lock taken
 * in onStart keeps the CPU running until onDestroy releases it.
 */
package com.selroto.webview;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.handscore.model.MarkSheet;
import com.handscore.model.MarkSheetNew;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.selroto.db.DBHelper;
import com.selroto.handosce.tools.Tools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

/**
 * Nearly all state lives in plain fields, because the Timer thread and the anonymous Ion callbacks
 * each need to read or reset it between ticks.
 */
public class UploadService extends Service  {
    private static final String TAG = "UploadService";
    private PowerManager.WakeLock wakeLock;
    private PowerManager pm;
    private Timer timer;
    Handler handler;
    private int recLen = 0;
    Intent intent;
    /**
     * The completion broadcast sets this action on the stored start intent and sends it through
     * LocalBroadcastManager, so only receivers registered in this process get it.
     */
    public static  final String BROADCAST_ACTION="com.upload.BroadcastReceiver"; //广播标识，静态，不能被修改
    /**
     * Channel id used on Android 8.0 and later for the notification that keeps the service in the
     * foreground.
     */
    public static final String CHANNEL_ID_STRING = "znke001";
    /**
     * Holds the last raw time string returned by the server; it is static, so it is shared by
     * every instance of the service.
     */
    static  String  systemTime;
    Thread thread;
    /**
     * Loop flag for MyThread; onDestroy clears it before interrupting the thread so that the loop
     * ends.
     */
    Boolean threadBoolean  =  true  ;
    /**
     * Counts answered requests within the current tick; it is compared with the row count captured
     * when that tick began.
     */
    int i=0;

    /**
     * Cleared only after a server time string has been fetched and parsed.
     */
    boolean first = true;
    /**
     * ion_ok is false from the moment a request is sent until its callback runs, whatever the
     * outcome, so a slow reply holds back later ticks.
     */
    boolean Uploaded = true,ion_ok=true; //上传完成,true   上传未完成,false


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.i(TAG,"onCreate: ");
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // The wake lock is set up only once per service instance, even though onStart can run
        // again for later start requests.
        this.intent = intent != null ? intent : new Intent(); // a sticky restart brings no intent
        Log.i(TAG,"onStart: ");

        /*保持后台服务运行*/
        if (wakeLock == null) {
            pm = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CPUKeepRunning");
            // A partial wake lock keeps the CPU awake with the screen off, so the 15-second timer
            // keeps firing.
            wakeLock.acquire();
        }
    }
    @Override
    @SuppressLint("WrongConstant")
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand: " );
        // Stores the start intent; the upload callbacks later reuse this same object as the
        // completion broadcast.
        this.intent = intent != null ? intent : new Intent();
        // Cancelling the previous timer keeps repeated start commands from stacking several
        // 15-second upload loops.
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                // Reopens the Uploaded gate on every tick, so a row whose reply failed can be
                // tried again; ion_ok still blocks a send while a request is pending.
                Uploaded = true;
                Log.i("upload", "上传");
                findAllScoreNew();
            }
        },0,15000);

        NotificationManager notificationManager = (NotificationManager) getApplication().getSystemService(NOTIFICATION_SERVICE);
        // Only on Android 8.0 (API 26) and later does the service create a high-importance channel
        // and move itself to the foreground with notification id 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID_STRING, "服务", importance);
            notificationManager.createNotificationChannel(mChannel);
            Notification notification = new Notification.Builder(getApplicationContext(),CHANNEL_ID_STRING).build();
            startForeground(1,notification);
        }
        // The base class decides the restart mode; a sticky restart delivers a null intent, which
        // is why a blank intent is stored when none is given.
        return  super.onStartCommand(intent, Service.START_STICKY,startId);

    }

    /**
     * Reads marksheet rows with group_id 0 whose osce_user_name is not "-1", deserializes each
     * blob as MarkSheet.MarkData and posts UID and MS_ID to the favorite endpoint, one row at a
     * time.
     */
    private  void  UploadCollectionMarkSheet() throws ExecutionException, InterruptedException {

        String[] projection = {"marksheet"};
        String url = "http://" , ip;
        SharedPreferences sharedPreferences  =  getSharedPreferences("user_info",MODE_PRIVATE);
        // Without a stored "ipconfig" value, the built-in default host and port are used.
        ip  =  sharedPreferences.getString("ipconfig", "203.0.113.10:8006");
        url  =  url + ip + "/api/MarketItemApi/SaveMarkSheetFavorite";
        GlobalSetting myApp = (GlobalSetting) getApplication();

        DBHelper dbHelper = new DBHelper (this );
        SQLiteDatabase db = dbHelper.getReadableDatabase ();
        Cursor cursorUploadCollection = db.query("marksheet", projection, "group_id=? and osce_user_name!=?", new String[] { "0","-1" }, null, null, null);
        if (cursorUploadCollection != null && cursorUploadCollection.getCount() > 0) {
            while (cursorUploadCollection.moveToNext()) {

                MarkSheet.MarkData markData = null;
                byte[] data = cursorUploadCollection.getBlob(0);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                try {
                    ObjectInputStream ois = new ObjectInputStream(bais);
                    markData = (MarkSheet.MarkData)(ois.readObject());
                    ois.close();
                    bais.close();
                } catch (IOException e) {
                    e. printStackTrace();
                } catch (ClassNotFoundException e) {
                    e. printStackTrace();
                }


                // Calling get() blocks until the server answers, so this method waits on each row
                // in turn and must not run on the main thread; request failures surface as
                // ExecutionException.
                JsonObject jsonObjectHandResult = Ion .with(this)
                        .load(url)
                        .setBodyParameter("UID", myApp.getU_ID())
                        .setBodyParameter("MS_ID", markData.MS_ID)
                        .asJsonObject().get();
                jsonObjectHandResult.get("success").toString().equals("true");
            }
        }

    }

    /**
     * Asks the server for its current time and corrects it by the round trip. For example, if the
     * reply arrives 250 ms after the request started and the server says 12:00:00, the corrected
     * value is 12:00:00.250, which the seconds-only format logs as 12:00:00.
     */
    private void getSystemTime() {

        final long time1 = new Date().getTime();
        Log.i("getSystemTime: ",String.valueOf(time1));
        SharedPreferences sharedPreferences  = getSharedPreferences("user_info",MODE_PRIVATE);
        // Without a configured server address there is nothing to query, so the method returns
        // before any request is made.
        if(! sharedPreferences.contains("ipconfig")){
            return;
        }
        String BaseUrl = sharedPreferences.getString("ipconfig", "203.0.113.10:8006");

        String url="http://";

        url=url+BaseUrl+"/AppDataInterface/HandScore.aspx/SearchCurrentSystemDatetime";
        Ion.with(this)
                .load(url)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if(result !=null){

                            systemTime =  result;
                            // Measures the time from sending the request to getting the reply, in
                            // milliseconds.
                            long time2 = new Date().getTime() - time1;

                            Log.i("time2",String.valueOf(time2));

                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
                            Date nowDate = null;
                            try {
                                nowDate = df.parse(systemTime)     ;
                            } catch (ParseException e1) {
                                e1.printStackTrace();
                                // On a parse failure, first stays true, although systemTime
                                // already holds the raw reply.
                                return;
                            }
                            Date newDate2 = new Date(nowDate.getTime()+time2 )     ;
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String dateOK = simpleDateFormat.format(newDate2);

                            Log.i("systemTime","------result------"+ dateOK);
                            Log.i(TAG, "systemTime: "+ systemTime);

                             // Cleared only after a successful parse, so first records whether a
                             // usable server time has been obtained.
                             first  = false;

                        }
                    }
                });

    }


    /**
     * Posts pending studentinfo rows as multipart forms to AddMatchNewScoreInfo, sending the face
     * image as a file when one exists. A reply whose "result" is "1" marks the row uploaded.
     */
    private  void  findAllScore(){

        final String[] projection = {"_id"
                ,"name"
                ,"number"
                ,"score"
                ,"markdata"
                ,"image"
                ,"image_face"
                ,"osce_time"
                ,"osce_time_start"
                ,"upload"
                ,"pw_id"
                ,"stu_id"
                ,"org_id"
                };
        DBHelper dbHelper = new DBHelper (this );
        final   SQLiteDatabase db = dbHelper.getReadableDatabase ();
        final Cursor cursor = db.query( "studentinfo", projection, "upload=?", new String[] { "0" }, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            // Resets the answer counter so that it counts only the replies to this pass.
            i = 0;
            while (cursor.moveToNext()) {
                    final String updata  =  cursor.getString(cursor.getColumnIndex("_id"));
                MarkSheet.MarkData markData = null;
                // Column 4 of the projection is markdata, a Java-serialized MarkSheet.MarkData.
                byte[] data = cursor.getBlob(4);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                try {
                    ObjectInputStream ois = new ObjectInputStream(bais);
                    markData = (MarkSheet.MarkData)(ois.readObject());
                    ois.close();
                    bais.close();
                } catch (IOException e) {
                    e. printStackTrace();
                } catch (ClassNotFoundException e) {
                    e. printStackTrace();
                }
                Gson gson = new Gson();
                final String sJson = gson.toJson(markData);

                           SharedPreferences sharedPreferences  = getSharedPreferences("user_info",MODE_PRIVATE);
                            if(! sharedPreferences.contains("ipconfig")){
                                return;
                            }
                            String BaseUrl = sharedPreferences.getString("ipconfig", "203.0.113.10:8006");
                            String url="http://";


                            url=url+BaseUrl+"/AppDataInterface/HandScore.aspx/AddMatchNewScoreInfo";
                            // The first send clears Uploaded, and only a successful reply sets it
                            // again. The remaining rows in the same pass are therefore read but
                            // not sent.
                            if(Uploaded==true){
                                Uploaded = false;
                                // A non-null image_face is taken as a file path and attached as
                                // CS_Pictur; the else branch below sends the same fields without
                                // it.
                                if(cursor.getString(cursor.getColumnIndex("image_face")) != null){


                                    Ion.with(this)
                                            .load(url)
                                            .setMultipartParameter("MS_ID",markData.MS_ID)
                                            .setMultipartParameter("CS_Score",cursor.getString(cursor.getColumnIndex("score")))
                                            .setMultipartParameter("CS_Items",sJson)
                                        .setMultipartFile("CS_Pictur",new File(cursor.getString(cursor.getColumnIndex("image_face"))))
                                            .setMultipartParameter("Student_ID",cursor.getString(cursor.getColumnIndex("stu_id")))
                                            .setMultipartParameter("PW_ID",cursor.getString(cursor.getColumnIndex("pw_id")))
                                            .setMultipartParameter("Orgint",cursor.getString(cursor.getColumnIndex("org_id")))
                                            .setMultipartParameter("CS_BeginTime",cursor.getString(cursor.getColumnIndex("osce_time_start")))
                                            .setMultipartParameter("CS_EndTime",cursor.getString(cursor.getColumnIndex("osce_time")))
                                            .setMultipartFile("CS_DigitalSignature",Tools.byte2File(cursor.getBlob(cursor.getColumnIndex("image")),Environment. getExternalStorageDirectory().getPath()+"/osce_sign.png","sign"))
                                            .asJsonObject()
                                            .setCallback(new FutureCallback<JsonObject>() {
                                                @Override
                                                public void onCompleted(Exception e, JsonObject result) {

                                                   if (e==null) {
                                                       try {
                                                           String res = new JSONObject (result.toString()) .getString("result");
                                              Log.i(TAG, "onCompleted: "+res);
                                                           // "1" means the server stored the score; writing
                                                           // upload=1 keeps later queries from selecting this
                                                           // row again.
                                                           if (res.equals("1")) {
                                                               Uploaded = true;
                                                               ContentValues cv = new ContentValues();
                                                               cv.put("upload", "1");
                                                               db.update("studentinfo", cv, "_id = ?", new String[]{updata});

                                                           } else if (res.equals("-1")) {

                                                               // A "-1" reply is relayed as a global broadcast with
                                                               // action "com.handscore.MainActivity", but only
                                                               // while MainActivity is the top activity.
                                                               if(getRunningActivityName().equals("com.selroto.webview.MainActivity")){
                                                                   Intent intent = new Intent();
                                                                   intent.setAction("com.handscore.MainActivity");
                                                                   sendBroadcast(intent);
                                                               }else if(getRunningActivityName().equals("com.selroto.webview.MainActivity")){

                                                               }

                                                           }
                                                       } catch (Exception eJson) {
                                                           System.out.println(eJson);
                                                       }

                                                       i++;
                                                       // The completion broadcast goes out once the number
                                                       // of answered requests equals the cursor's row
                                                       // count.
                                                       if(cursor.getCount()==i ){
                                                           intent.setAction(BROADCAST_ACTION);
                                                           intent.putExtra("completed","completed");
                                                           Log.i("zzz", "send: ");
                                                  LocalBroadcastManager.getInstance(UploadService.this.getApplicationContext()).sendBroadcast(intent) ;
                                                       }
                                                   }

                                                }
                                            });

                                }else {

                                    Log.i(TAG, "findAllScore: "+markData.MS_ID
                                    +cursor.getString(cursor.getColumnIndex("score"))
                                    +sJson
                                    +cursor.getString(cursor.getColumnIndex("stu_id"))
                                    +cursor.getString(cursor.getColumnIndex("pw_id"))
                                    +cursor.getString(cursor.getColumnIndex("org_id"))
                                    +cursor.getString(cursor.getColumnIndex("osce_time_start"))
                                    +cursor.getString(cursor.getColumnIndex("osce_time"))
                                    +Tools.byte2File(cursor.getBlob(cursor.getColumnIndex("image")),Environment. getExternalStorageDirectory().getPath()+"/osce_sign.png","sign")
                                    );

                                    Ion.with(this)
                                            .load(url)
                                            .setMultipartParameter("MS_ID",markData.MS_ID)
                                            .setMultipartParameter("CS_Score",cursor.getString(cursor.getColumnIndex("score")))
                                            .setMultipartParameter("CS_Items",sJson)
                                            .setMultipartParameter("Student_ID",cursor.getString(cursor.getColumnIndex("stu_id")))
                                            .setMultipartParameter("PW_ID",cursor.getString(cursor.getColumnIndex("pw_id")))
                                            .setMultipartParameter("Orgint",cursor.getString(cursor.getColumnIndex("org_id")))
                                            .setMultipartParameter("CS_BeginTime",cursor.getString(cursor.getColumnIndex("osce_time_start")))
                                            .setMultipartParameter("CS_EndTime",cursor.getString(cursor.getColumnIndex("osce_time")))
                                            .setMultipartFile("CS_DigitalSignature",Tools.byte2File(cursor.getBlob(cursor.getColumnIndex("image")),Environment. getExternalStorageDirectory().getPath()+"/osce_sign.png","sign"))
                                            .asJsonObject()
                                            .setCallback(new FutureCallback<JsonObject>() {
                                                @Override
                                                public void onCompleted(Exception e, JsonObject result) {
                                                    Log.i(TAG, "onCompleted: "+result);
                                                  if (e==null) {

                                                      try {
                                                          String res = new JSONObject (result.toString()) .getString("result");
                                                          Log.i(TAG, "onCompleted: "+res);
                                                          if (res.equals("1")) {
                                                              Uploaded = true;
                                                              ContentValues cv = new ContentValues();
                                                              cv.put("upload", "1");
                                                              db.update("studentinfo", cv, "_id = ?", new String[]{updata});

                                                          } else if (res.equals("-1")) {

                                                              if(getRunningActivityName().equals("com.selroto.webview.MainActivity")){
                                                                  Intent intent = new Intent();
                                                                  intent.setAction("com.handscore.MainActivity");
                                                                  sendBroadcast(intent);
                                                              }else if(getRunningActivityName().equals("com.selroto.webview.MainActivity")){

                                                              }

                                                          }
                                                      } catch (Exception eJson) {
                                                          System.out.println(eJson);
                                                      }

                                                      i++;
                                                      if(cursor.getCount()==i ){
                                                          intent.setAction(BROADCAST_ACTION);
                                                          intent.putExtra("completed","completed");
                                                          Log.i(TAG, "findAllScore: completed");
                                                          LocalBroadcastManager.getInstance(UploadService.this.getApplicationContext()).sendBroadcast(intent) ;
                                                      }
                                                  }

                                                }
                                            });

                                }

                            }


            }
        }else {

            // When no row is pending, the cursor and database are closed here; in the other branch
            // the callbacks still use them.
            cursor.close();
            db.close();

            }

        }

    /**
     * Uploads pending studentinfo rows to AddSocreInfo as form fields, adding a Base64 face photo
     * when image_face is set. A reply with "success" equal to "true" marks the row uploaded. Each
     * tick sends at most one row.
     */
    private  void  findAllScoreNew(){
        final String[] projection = {"_id"
                ,"name"
                ,"number"
                ,"score"
                ,"markdata"
                ,"image"
                ,"image_face"
                ,"osce_time"
                ,"osce_time_start"
                ,"upload"
                ,"pw_id"
                ,"stu_id"
                ,"org_id"
                ,"uid"
                ,"remark"
        };
        DBHelper dbHelper = new DBHelper (this );
        final   SQLiteDatabase db = dbHelper.getReadableDatabase ();
        final Cursor cursor1;
        // Selects rows still marked upload=0, leaving out those whose osce_user_name is "-1".
        cursor1 = db.query( "studentinfo", projection, "upload=? and osce_user_name!=?", new String[] { "0" ,"-1"}, null, null, null);
        Log.i(TAG, "cursor1---" + cursor1.getCount());

        if (cursor1 != null && cursor1.getCount() > 0) {
            i = 0;
            int j=0;
            // The row count is captured in a final variable so each callback can compare it with i
            // after the cursor is closed.
            final int rows = cursor1.getCount();
            // The loop condition is ordered so that moveToNext runs before ion_ok is checked. Once
            // a send clears ion_ok, the loop ends after advancing the cursor one more row.
            while (cursor1.getCount() >= j && cursor1.moveToNext() && ion_ok==true) {
                //  当前数据库的总数     进行成功条数      数据库操作条件
                final String updata = cursor1.getString(cursor1.getColumnIndex("_id"));
                MarkSheetNew.MarkData markData = null;
                byte[] data = cursor1.getBlob(4);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                try {
                    ObjectInputStream ois = new ObjectInputStream(bais);
                    // Rows written by the older model make this cast throw ClassCastException,
                    // which is handled by the branch below.
                    markData = (MarkSheetNew.MarkData) (ois.readObject());
                    ois.close();
                    bais.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (ClassCastException e) {
                    // Older rows hold a MarkSheet.MarkData; convert it through JSON
                    ByteArrayInputStream bais1 = new ByteArrayInputStream(data);
                    try {
                        ObjectInputStream ois1 = new ObjectInputStream(bais1);
                        MarkSheet.MarkData markDataold = (MarkSheet.MarkData) (ois1.readObject());
                        ois1.close();
                        bais1.close();

                        Gson gson = new Gson();
                        String sJsonOld = gson.toJson(markDataold);

                        // Only fields whose JSON names match between the old and new MarkData
                        // classes carry over in this round trip.
                        markData = gson.fromJson(sJsonOld, MarkSheetNew.MarkData.class);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    } catch (ClassNotFoundException e1) {
                        e1.printStackTrace();
                    }

                }
                if (markData == null) continue; // an unreadable row stays unsent and holds up no other
                Gson gson = new Gson();
                final String sJson = gson.toJson(markData);

                SharedPreferences sharedPreferences = getSharedPreferences("user_info", MODE_PRIVATE);
                // Unlike the older method, this one does not check for "ipconfig" first, so the
                // default host and port are used when it is missing.
                String BaseUrl = sharedPreferences.getString("ipconfig", "203.0.113.10:8006");
                String url = "http://";

                url = url + BaseUrl + "/api/SocreInfoApi/AddSocreInfo";
                // Both gates must be open: Uploaded is reopened on each tick and on a successful
                // reply, while ion_ok is reopened by any reply.
                if (Uploaded == true && ion_ok==true &&  Uploaded ==true) {
                    Uploaded = false;
                    // A non-null image_face path makes this branch add SI_Pictur from
                    // Tools.imageToBase64; the else branch sends the same fields without the
                    // photo.
                    if (cursor1.getString(cursor1.getColumnIndex("image_face")) != null) {
                        j++;
                        ion_ok = false;
                        db.acquireReference(); // released by the answer, which still writes to the database
                        Ion.with(this)
                                .load(url)
                                .setBodyParameter("MS_ID", markData.MS_ID)
                                .setBodyParameter("SI_Score", cursor1.getString(cursor1.getColumnIndex("score")))
                                .setBodyParameter("SI_Items", sJson)
                                .setBodyParameter("Student_Name", cursor1.getString(cursor1.getColumnIndex("name")))
                                .setBodyParameter("Student_NO", cursor1.getString(cursor1.getColumnIndex("number")))
                                .setBodyParameter("Rater_ID", cursor1.getString(cursor1.getColumnIndex("pw_id")))
                                .setBodyParameter("ScoreInfo_ID", cursor1.getString(cursor1.getColumnIndex("uid")))
                                .setBodyParameter("SI_DigitalSignature", byte2Base64StringFun(cursor1.getBlob(cursor1.getColumnIndex("image"))))
                                .setBodyParameter("SI_Pictur", Tools.imageToBase64(cursor1.getString(cursor1.getColumnIndex("image_face"))))
                                .setBodyParameter("Remark", cursor1.getString(cursor1.getColumnIndex("remark")))
                                .asJsonObject()
                                .setCallback(new FutureCallback<JsonObject>() {
                                    @Override
                                    public void onCompleted(Exception e, JsonObject result) {
                                        // Reopens the send gate before the reply is checked, so
                                        // even an error or an unexpected reply lets the next tick
                                        // send again.
                                        ion_ok = true;
                                        if (e == null) {
                                            try {
                                                // A missing "success" key or an unparseable body
                                                // throws into the catch below, so the row stays at
                                                // upload=0 and is tried again on a later tick.
                                                String res = new JSONObject(result.toString()).getString("success");
                                              Log.i(TAG, "onCompleted: " + res);
                                                if (res.equals("true")) {
                                                    Uploaded = true;
                                                    ContentValues cv = new ContentValues();
                                                    cv.put("upload", "1");
                                                    // Marks only this row by its _id, so the next tick's
                                                    // query no longer selects it.
                                                    db.update("studentinfo", cv, "_id = ?", new String[]{updata});

                                                } else if (res.equals("-1")) {

                                                    if (getRunningActivityName().equals("com.selroto.webview.MainActivity")) {
                                                        Intent intent = new Intent();
                                                        intent.setAction("com.handscore.MainActivity");
                                                        sendBroadcast(intent);
                                                    } else if (getRunningActivityName().equals("com.selroto.webview.MainActivity")) {

                                                    }

                                                }
                                            } catch (Exception eJson) {
                                                System.out.println(eJson);
                                            }

                                            i++;
                                            // rows is the pending count from this tick. Because
                                            // each tick sends one row, the broadcast fires on the
                                            // tick where a single row was pending. For example,
                                            // with 3 pending rows that all succeed in time, i
                                            // reaches 1 while rows is 3, then 2, and the broadcast
                                            // fires when rows is 1.
                                            if (rows == i) {
                                                intent.setAction(BROADCAST_ACTION);
                                                intent.putExtra("completed", "completed");
                                                Log.i("zzz", "send: ");
                                                LocalBroadcastManager.getInstance(UploadService.this.getApplicationContext()).sendBroadcast(intent);
                                            }
                                        }
                                        // Releases the reference taken just before the request,
                                        // once the update above has run.
                                        db.close();
                                    }
                                });

                    } else {
                        // The branch without a photo also counts the send and closes the gate
                        // until its reply arrives.
                        j++;
                        ion_ok = false;
                        Log.i("zzz", url);
                        // Building this log line calls Tools.byte2File on the signature blob as
                        // well.
                        Log.i(TAG, "name" + cursor1.getString(cursor1.getColumnIndex("name"))
                                + "--number" + cursor1.getString(cursor1.getColumnIndex("number"))
                                + "--PWID" + cursor1.getString(cursor1.getColumnIndex("pw_id"))
                                + "----" + cursor1.getString(cursor1.getColumnIndex("org_id"))
                                + cursor1.getString(cursor1.getColumnIndex("osce_time_start"))
                                + cursor1.getString(cursor1.getColumnIndex("osce_time"))
                                + Tools.byte2File(cursor1.getBlob(cursor1.getColumnIndex("image")), Environment.getExternalStorageDirectory().getPath() + "/osce_sign.png", "sign")
                        );
                        db.acquireReference(); // released by the answer, which still writes to the database
                        Ion.with(this)
                                .load(url)
                                .setBodyParameter("MS_ID", markData.MS_ID)
                                .setBodyParameter("SI_Score", cursor1.getString(cursor1.getColumnIndex("score")))
                                .setBodyParameter("SI_Items", sJson)
                                .setBodyParameter("Student_Name", cursor1.getString(cursor1.getColumnIndex("name")))
                                .setBodyParameter("Student_NO", cursor1.getString(cursor1.getColumnIndex("number")))
                                .setBodyParameter("Rater_ID", cursor1.getString(cursor1.getColumnIndex("pw_id")))
                                .setBodyParameter("ScoreInfo_ID", cursor1.getString(cursor1.getColumnIndex("uid")))
                                .setBodyParameter("SI_DigitalSignature", byte2Base64StringFun(cursor1.getBlob(cursor1.getColumnIndex("image"))))
                                .setBodyParameter("Remark", cursor1.getString(cursor1.getColumnIndex("remark")))
                                .asJsonObject()
                                .setCallback(new FutureCallback<JsonObject>() {
                                    @Override
                                    public void onCompleted(Exception e, JsonObject result) {
                                        ion_ok = true;
                                        Log.i(TAG, "onCompleted: " + result);
                                        if (e == null) {
                                            try {
                                                // Same reply handling as the photo branch: only
                                                // "success" equal to "true" marks the row uploaded.
                                                String res = new JSONObject(result.toString()).getString("success");
                                                Log.i(TAG, "onCompleted: " + res);
                                                if (res.equals("true")) {
                                                    Uploaded = true;
                                                    ContentValues cv = new ContentValues();
                                                    cv.put("upload", "1");
                                                    db.update("studentinfo", cv, "_id = ?", new String[]{updata});

                                                } else if (res.equals("-1")) {

                                                    if (getRunningActivityName().equals("com.selroto.webview.MainActivity")) {
                                                        Intent intent = new Intent();
                                                        intent.setAction("com.handscore.MainActivity");
                                                        sendBroadcast(intent);
                                                    } else if (getRunningActivityName().equals("com.selroto.webview.MainActivity")) {

                                                    }

                                                }
                                            } catch (Exception eJson) {
                                                System.out.println(eJson);
                                            }

                                            i++;
                                            if (rows == i) {
                                                intent.setAction(BROADCAST_ACTION);
                                                intent.putExtra("completed", "completed");
                                                Log.i("UploadService", "findAllScore: completed");
                                                LocalBroadcastManager.getInstance(UploadService.this.getApplicationContext()).sendBroadcast(intent);
                                            }
                                        }
                                        // Drops the reference acquired before this request was
                                        // sent.
                                        db.close();
                                    }
                                });
                    }


                }
            }
        }
        // Closing here drops the method's own database reference; a pending request's extra
        // reference keeps the database open until its callback closes it.
        cursor1.close();
        db.close();
    }


    @Override
    public boolean stopService(Intent name) {
        Log.i(TAG, "stopService: ");
        return super.stopService(name);
    }

    @Override
    public void onDestroy() {
        // Stops future ticks; a request already sent can still finish and run its callback
        // afterwards.
        if(timer != null){
            timer.cancel();
        }
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            // Removes the foreground notification that was posted only on Android 8.0 and later.
            stopForeground(true);
        }

        super.onDestroy();
        Log.i(TAG,"onDestroy: ");
        // Releases the wake lock taken in onStart, so the CPU may sleep again.
        wakeLock.release();
        // The flag is cleared before the interrupt, so when the interrupted sleep throws,
        // MyThread's loop sees false and exits.
        threadBoolean  = false ;
        if(thread !=  null){
            thread.interrupt();
            thread = null;
        }
    }



    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG,"onUnbind: ");
        timer.cancel();
        return super.onUnbind(intent);
    }

    /**
     * Shows a dialog with a single confirm button from the service context; before that, it logs
     * the top activity name.
     */
    private void AlertMessage(String strMsg){

        Log.i(TAG, "AlertMessage: "+getRunningActivityName());
        Log.i(TAG, "AlertMessage: "+getRunningActivityName());

        new AlertDialog.Builder(UploadService.this, AlertDialog.THEME_HOLO_LIGHT).setTitle("提示")
                .setMessage(strMsg)
                .setPositiveButton("确定",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialoginterface, int i) {
                        //按钮事件
                    }
                })
                .show();


    }

    /**
     * Returns the class name of the top activity in the most recent task; the "-1" reply branches
     * compare it with MainActivity.
     */
    private String getRunningActivityName(){
        ActivityManager am=  (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        String runningActivity=am.getRunningTasks(1).get(0).topActivity.getClassName();

        return runningActivity;
    }

    /*字节数组 to Base64*/
    public String byte2Base64StringFun(byte[] b) {
        // With Base64.DEFAULT, the output breaks lines every 76 characters and ends with a
        // newline, and the server receives it in that form.
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    /**
     * While threadBoolean stays true, sends a message with what=1 to handler once a second. Any
     * exception, including an interrupt during sleep, is swallowed, and the loop goes on until the
     * flag turns false.
     */
    private class MyThread implements Runnable{

        @Override
        public void run() {
            while (threadBoolean) {
                try {
                    Thread.sleep(1000);
                    Message message=new Message();
                    message.what=1;
                    handler.sendMessage(message);
                } catch (Exception ex) {
                }
            }
        }
    }

}
