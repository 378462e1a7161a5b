/*
 * Shows the scheduled student (the sys views) beside the scanned student (the scan views), with
 * exam, station, room and judge labels from the global login item and two student photos from the
 * server. The server host is read from the "user_info" preferences key "osveip". Pressing
 * beginExam checks whether the scanned ID matches the scheduled one. A main judge then opens
 * ScoreActivityForOsve, broadcasts a start or replace message and records the socket UID. A
 * non-main judge either asks the server whether the main judge has started this student, or is
 * refused a replacement. onCreate must store info before init runs, because init reads it.
 */
package com.selroto.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.handscore.model.LoginInfoType;
import com.handscore.model.StudentInfo;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.selroto.handosce.R;
import com.selroto.utils.SupportDisplay;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One screen per scan. Every exit path, including cancel and both dialog buttons, calls finish.
 */
public class scanToCompare extends Activity implements View.OnClickListener {
    private TextView cancel;
    private TextView sysName;
    private TextView scanName;
    private TextView sysNumber;
    private TextView scanNumber;
    private TextView beginExam;
    private Object infos;
    ImageView sysImg;
    ImageView scanImg;
    private TextView KaoZhan;
    private TextView FangJian;
    private TextView pingwei;
    private TextView ExamName;
    private TextView mainJudges;
    /**
     * Written and read only by getStudentInfo. init declares a local of the same name.
     */
    private LoginInfoType loginItem;
    /**
     * Elapsed exam time passed in by the caller, or 0 when the "examTime" extra is absent. It is
     * forwarded as examElapseTime only when the scanned student matches.
     */
    Long examTime;
    /**
     * ID of the scheduled student. It keys the sys photo, the server status lookup and the plain
     * start message.
     */
    String sUID;
    /**
     * ID of the scanned student, read from the "scanUID" extra. It is compared with sUID and
     * becomes the new student in a replacement.
     */
    String UserID;
    LoginInfoType info;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_compare_activity_layout);
        GlobalSetting myApp = (GlobalSetting) getApplication();
         // Assigned before init() because init decodes this item's names into the header labels.
         info = myApp.gLoginItem;
        SupportDisplay.resetAllChildViewParam((LinearLayout) findViewById(R.id.main), true);
        init();
    }

    private void init() {
        Intent intent = getIntent();
        examTime = intent.getLongExtra("examTime",0);
        String scanName_ = intent.getStringExtra("scanName");
        String scanNumber_  = intent.getStringExtra("scanNumber");
        sUID = intent.getStringExtra("sUID");
        UserID = intent.getStringExtra("scanUID");
        sysName = (TextView) findViewById(R.id.sysName);
        sysName.setText(intent.getStringExtra("sName"));
        sysNumber = (TextView) findViewById(R.id.sysNumber);
        sysNumber.setText(intent.getStringExtra("sNumber"));
        scanName = (TextView) findViewById(R.id.scanName);
        scanName.setText(intent.getStringExtra("scanName"));
        scanNumber = (TextView) findViewById(R.id.scanNumber);
        scanNumber.setText(intent.getStringExtra("scanNumber"));
        sysImg = (ImageView) findViewById(R.id.sysImg);
        beginExam = (TextView) findViewById(R.id.beginExam);
        beginExam.setOnClickListener(this);
        cancel = (TextView) findViewById(R.id.cancel);
        cancel.setOnClickListener(this);
        KaoZhan = (TextView) findViewById(R.id.KaoZhan);
        FangJian= (TextView) findViewById(R.id.FangJian);
        pingwei= (TextView) findViewById(R.id.pingwei);
        ExamName= (TextView) findViewById(R.id.ExamName);
        mainJudges = (TextView) findViewById(R.id.mainJudges);
        if(info!=null){
            try {
                // The login item's names are stored URL-encoded, so each is decoded as UTF-8
                // before display. For example, "%E8%80%83" becomes one Chinese character.
                ExamName.setText(URLDecoder.decode(info.E_Name, "UTF-8"));
                KaoZhan.setText(URLDecoder.decode(info.ES_Name, "UTF-8"));
                FangJian.setText(URLDecoder.decode(info.Room_Name, "UTF-8"));
                pingwei.setText(URLDecoder.decode(info.U_TrueName, "UTF-8"));
                // Only an explicit value other than "1" hides the main-judge label. A null IsMain
                // keeps it visible, matching onClick, which treats null as a main judge.
                if(info.IsMain!=null&&!info.IsMain.equals("1")){
                        mainJudges.setVisibility(View.GONE);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
        SharedPreferences userInfo = getSharedPreferences("user_info",MODE_PRIVATE);
        String BaseUrl = userInfo.getString("osveip",null);
        String url = "http://";
        url +=BaseUrl;
        url +="/AppDataInterface/HandScore.aspx/SearchStudentPhoto?U_ID=";
        // The rand timestamp makes every request URL unique, so a cached photo from an earlier
        // scan is not reused.
        String imgUrl = url+intent.getStringExtra("sUID")+"&rand="+System.currentTimeMillis();
        if(imgUrl!=null&&!imgUrl.equals("")){
            // The studentimg drawable shows both while loading and when the request fails.
            Ion.with(sysImg).
                    placeholder(R.drawable.studentimg).
                    error(R.drawable.studentimg).
                    load(imgUrl);
        }
        scanImg = (ImageView) findViewById(R.id.scanImg);
        GlobalSetting myApp = (GlobalSetting) getApplication();
        LoginInfoType loginItem = myApp.getLoginItem();
        url = "http://"+BaseUrl+"/AppDataInterface/HandScore.aspx/SearchStudentPhotoFromUserPhoto?";
        // Needs a non-null login item with E_ID set. For example, scanUID "B7" and E_ID "3" give
        // U_ID=B7&E_ID=3&rand=<current millis>.
        String imgUpload = url+String.format("U_ID=%s&E_ID=%s&rand=%d",intent.getStringExtra("scanUID"),loginItem.E_ID.toString(),System.currentTimeMillis());
        // Uses noCache as well as the rand parameter, so the scanned student's uploaded photo is
        // always fetched fresh.
        Ion.with(this).load(imgUpload)
                .noCache()
                .withBitmap()
                .placeholder(R.drawable.studentimg)
                .error(R.drawable.studentimg)
                .intoImageView(scanImg);
    }

    @Override
    public void onClick(View v) {
        GlobalSetting myApp = (GlobalSetting) getApplication();
        switch (v.getId()) {
            case R.id.beginExam:
                // IDs match, so the scanned student is the scheduled one. sUID must be non-null
                // here.
                if(sUID.equals(UserID)){
                    // A non-main judge cannot start on its own and defers to the server status
                    // check in getStudentInfo.
                    if(myApp.getLoginItem().IsMain!=null&&!myApp.getLoginItem().IsMain.equals("1")){
                        getStudentInfo();
                    }else{
                        Intent intent = new Intent(scanToCompare.this, ScoreActivityForOsve.class);
                        // Score_Time_Num is in minutes and is converted to milliseconds. For
                        // example, "15" becomes 15 * 60 * 1000 = 900000. Text that is not an
                        // integer makes parseLong throw NumberFormatException.
                        long scoreInterval = Long.parseLong(myApp.getLoginItem().Score_Time_Num) * 60 * 1000;
                        Bundle bundle = new Bundle();
                        // Carries over the caller's elapsed exam time, unlike the replacement
                        // path, which uses the full Exam_Time_Num.
                        bundle.putLong("examElapseTime", examTime);
                        bundle.putLong("scoreElapseTime", scoreInterval);
                        intent.putExtra("infos", myApp.getMarkSheet());
                        intent.putExtra("bundle", bundle);
                        startActivity(intent);
                        Gson gson = new Gson();
                        Map<String,Object> content = new HashMap<>();
                        content.put("Student_ID",sUID);
                        // The message is a command word, a space, then JSON. For example, sUID
                        // "42" gives StudentBegin {"Student_ID":"42"}.
                        String StudentBegin  = "StudentBegin "+gson.toJson(content);
                        Intent intent_service= new Intent();
                        // The text travels in the "sendContent" extra of a broadcast with this
                        // action.
                        intent_service.setAction("com.upload.BroadcastReceiver");
                        intent_service.putExtra("sendContent",StudentBegin);
                        sendBroadcast(intent_service);
                        //设置sockedID
                        myApp.setSocketUID(sUID);
                        finish();
                    }
                }else{
                    // Mismatch. A null IsMain counts as a main judge here, so only a main judge
                    // may substitute the scanned student.
                    if(myApp.getLoginItem().IsMain==null||myApp.getLoginItem().IsMain.equals("1")){
                        AlertDialog.Builder builder3 = new AlertDialog.Builder(scanToCompare.this,
                                AlertDialog.THEME_HOLO_LIGHT);
                        builder3.setMessage("当前考生非计划考生，是否使用当前考生替换待考考生？");
                        builder3.setTitle("提示");
                        builder3.setPositiveButton("是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                GlobalSetting myApp = (GlobalSetting) getApplication();
                                Intent intent = new Intent(scanToCompare.this, ScoreActivityForOsve.class);
                                // A replaced student starts with the full exam time from
                                // Exam_Time_Num rather than the passed-in examTime.
                                long examInterval = Long.parseLong(myApp.getLoginItem().Exam_Time_Num) * 60 * 1000;
                                long scoreInterval = Long.parseLong(myApp.getLoginItem().Score_Time_Num) * 60 * 1000;
                                Bundle bundle = new Bundle();
                                bundle.putLong("examElapseTime", examInterval);
                                bundle.putLong("scoreElapseTime", scoreInterval);
                                intent.putExtra("infos", myApp.getMarkSheet());
                                intent.putExtra("bundle", bundle);
                                startActivity(intent);
                                Gson gson = new Gson();
                                // LinkedHashMap keeps insertion order, so the JSON always lists
                                // the old ID first, e.g. StudentBeginReplace
                                // {"OldStudent_ID":"A","NewStudent_ID":"B"}.
                                Map<String,Object> content = new LinkedHashMap<>();
                                content.put("OldStudent_ID",sUID);
                                content.put("NewStudent_ID",UserID);
                                String StudentBegin  = "StudentBeginReplace "+gson.toJson(content);
                                Intent intent_service= new Intent();
                                intent_service.setAction("com.upload.BroadcastReceiver");
                                intent_service.putExtra("sendContent",StudentBegin);
                                sendBroadcast(intent_service);
                                //设置sockedID
                                myApp.setSocketUID(UserID);
                                finish();
                            }
                        });
                        // Declining sends no broadcast and leaves the socket UID unchanged, then
                        // closes the screen.
                        builder3.setNegativeButton("否", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                        builder3.create().show();
                    }else{
                        // A non-main judge with a mismatched student gets a notice only. Its
                        // single button closes the screen.
                        AlertDialog.Builder builder3 = new AlertDialog.Builder(scanToCompare.this,
                                AlertDialog.THEME_HOLO_LIGHT);
                        builder3.setMessage("副评委不能替换待考考生");
                        builder3.setTitle("提示");
                        builder3.setPositiveButton("是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        builder3.create().show();
                    }
                }
                break;
            // Leaves without starting scoring or broadcasting anything.
            case R.id.cancel:
                finish();
                break;
        }
    }


    // Non-main judges may only start scoring once the main judge has started this student (SE_Status "1").
    private void getStudentInfo(){
        GlobalSetting myApp = (GlobalSetting) getApplication();
        loginItem = myApp.gLoginItem;
        SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
        // If no host is stored, no request is sent and pressing beginExam has no visible effect.
        if (userInfo.contains("osveip")) {
            String BaseUrl = userInfo.getString("osveip", null);
            String url = "http://";
            url += BaseUrl;
            url += "/AppDataInterface/HandScore.aspx/SearchStudentInfo";
            Ion.with(this)
                    .load(url)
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
                            {
                                // On a network or parse error, e is non-null, nothing happens and
                                // the screen stays open.
                                if (e == null) {
                                    DecimalFormat df = new DecimalFormat("0.0");
                                    try {
                                        Gson gson = new Gson();
                                        Type type = new TypeToken<StudentInfo>() {
                                        }.getType();
                                        // Maps the response onto StudentInfo, whose student_list
                                        // entries carry U_ID and SE_Status.
                                        StudentInfo studentInfos = gson.fromJson(result, type);
                                        for (int i = 0; i < studentInfos.student_list.size(); i++) {
                                            // Only the row for the scheduled student (sUID)
                                            // decides the outcome. The scanned ID is not looked
                                            // up, because this path runs only when the two match.
                                            if (sUID.equals(studentInfos.student_list.get(i).U_ID)) {
                                                if (studentInfos.student_list.get(i).SE_Status.equals("1")) {
                                                    Intent intent = new Intent(scanToCompare.this, ScoreActivityForOsve.class);
                                                    // Despite its name, this holds the score time.
                                                    // examElapseTime receives the caller's examTime, as
                                                    // in the main-judge path.
                                                    long examInterval = Long.parseLong(myApp.getLoginItem().Score_Time_Num) * 60 * 1000;
                                                    Bundle bundle = new Bundle();
                                                    bundle.putLong("examElapseTime", examTime);
                                                    bundle.putLong("scoreElapseTime", examInterval);
                                                    intent.putExtra("infos", myApp.getMarkSheet());
                                                    intent.putExtra("bundle", bundle);
                                                    startActivity(intent);
                                                    finish();
                                                } else {
                                                    // The screen stays open, so the judge can press
                                                    // beginExam again once the main judge has started.
                                                    dialog("请等待主评委开始考试");
                                                }
                                            }
                                        }
                                    } catch (Exception e1) {
                                    }
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Shows a titled notice whose confirm button does nothing beyond the dialog's default
     * dismissal, leaving the activity open.
     */
    public void dialog(String txt) {
        AlertDialog.Builder builder = new AlertDialog.Builder(scanToCompare.this,
                AlertDialog.THEME_HOLO_LIGHT);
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
