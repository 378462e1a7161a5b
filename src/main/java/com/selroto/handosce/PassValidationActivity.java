/*
 * Collects a new password twice, checks its form and that both entries match, then sends either a
 * password change or a registration request to a server whose host is read from the "user_info"
 * preferences. The launching intent picks the branch through its "changePassword" extra and
 * supplies the phone number and nickname sent as request fields. After a successful registration
 * the code sets push alias and tags, logs in with the same credentials to store the user's ID and
 * name in the application object, and moves local rows tagged "-1" to that ID. It also uploads
 * saved mark sheets on a background thread. Two seconds later it opens the login screen with the
 * credentials. After a successful password change it opens the login or settings screen, as chosen
 * by the "changepass" extra.
 */
package com.selroto.handosce;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.handscore.model.HandLoginInfo;
import com.handscore.model.MarkSheet;
import com.handscore.model.MarkSheetNew;
import com.handscore.model.RegisterInfo;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.selroto.db.DBHelper;
import com.selroto.handosce.tools.Tools;
import com.selroto.utils.SupportDisplay;
import com.selroto.webview.GlobalSetting;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class PassValidationActivity extends Activity {

    private MyEditText firstpass, secondpass;
    LinearLayout back, LinearLayoutMain;
    Button success_button;
    private TextView regist_success;
    /**
     * Launching intent, kept so that later callbacks can still read its "phoneNum", "nikeName" and
     * "changePassword" extras.
     */
    Intent intentold;
    /**
     * Value of the "changepass" extra. 1 sends the user to the login screen after a password
     * change; any other value sends them to settings.
     */
    int position;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to 1 when the extra is absent, so callers that omit it get the login-screen
        // route.
        position = getIntent().getIntExtra("changepass",1);
        setContentView(R.layout.activity_pass_validation);
        LinearLayoutMain = findViewById(R.id.LinearLayoutMain);
        SupportDisplay.resetAllChildViewParam(LinearLayoutMain,true);
        init();
    }

    private void init() {
        intentold = getIntent();
        regist_success = (TextView) findViewById(R.id.regist_success);
        back = (LinearLayout) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        firstpass = (MyEditText) findViewById(R.id.firstpass);
        secondpass = (MyEditText) findViewById(R.id.secondpass);
        success_button = (Button) findViewById(R.id.success_button);
        success_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lookaheads require at least one letter and one digit, and the body allows
                // only 6 to 18 letters, digits or underscores. For example "abc123" passes,
                // "abcdef" fails for lack of a digit, and "ab1" fails at length 3.
                Pattern psd = Pattern.compile("^(?=.*?[a-zA-Z])(?=.*?[0-9])[a-zA-Z0-9_]{6,18}$");
                // The first field is matched untrimmed, so "abc123 " fails here because of the
                // space, even though the comparison below trims.
                boolean isPSD = psd.matcher(firstpass.getText()).matches();
                if (isPSD) {
                    // Only the first entry is checked against the pattern; the second only has to
                    // equal it after trimming.
                    if (firstpass.getText().toString().trim().equals(secondpass.getText().toString().trim())) {
                        // The null check comes first; an absent extra or any value other than "1"
                        // leads to registration.
                        if(intentold.getStringExtra("changePassword")!=null&&intentold.getStringExtra("changePassword").equals("1")){
                            changePassword();
                        }else{
                            RegistSubmit();
                        }
                    } else {
                        Tools.AlertMessageEditError("两次输入的密码不一致", PassValidationActivity.this);
                    }
                } else {
                    Tools.AlertMessageEditError("密码由6-18位数字和字母组合而成", PassValidationActivity.this);
                }

            }
        });
    }

    private void changePassword() {
        String prefixUrl = "http://";
        SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
        String ip = userInfo.getString("ipconfig","203.0.113.10:8006");
        String final_url = prefixUrl+ip+"/api/UserLoginApi/RevisePassword";

        Intent intent = this.getIntent();

        // The phone number from the intent identifies the account. The second field is sent as the
        // new password; it equals the first after the check in init.
        Ion.with(this).load(final_url).setBodyParameter("Telphone",intentold.getStringExtra("phoneNum"))
                .setBodyParameter("Password",secondpass.getText().toString().trim())
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                // When the request fails, the callback shows nothing.
                if (e == null) {
                    Gson gson = new Gson();
                    RegisterInfo info = gson.fromJson(result.toString(), RegisterInfo.class);
                    // success is compared as the string "true"; any other value shows the server's
                    // msg in an alert.
                    if (info.success.equals("true")) {
                        regist_success.setText("设置成功！");
                        regist_success.setVisibility(View.VISIBLE);
                        // The 2000 ms delay leaves the success text on screen before the next
                        // screen starts; this activity is not finished here.
                        new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                Intent intent;
                                // Because of the default read in onCreate, a launch without
                                // "changepass" also lands here.
                                if(position==1){
                                    intent =  new Intent(PassValidationActivity.this,HandOsceLogin.class);
                                }else{
                                    intent =  new Intent(PassValidationActivity.this,SettingActivity.class);
                                }
                                startActivity(intent);
                                return false;
                            }
                        }).sendEmptyMessageDelayed(0, 2000);
                    }else {
                        Tools.AlertMessageEditError(info.msg, PassValidationActivity.this);
                    }
                }
            }
        });
    }

    private void RegistSubmit() {
        String prefixUrl = "http://";
        SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
        String ip = userInfo.getString("ipconfig","203.0.113.10:8006");
        // Same host lookup as changePassword, but this calls the registration endpoint.
        String final_url = prefixUrl+ip+"/api/UserLoginApi/RegeditLogin";

        Intent intent = this.getIntent();
        // The phone number is sent as both UserName and Telphone, and the nickname comes from the
        // "nikeName" extra.
        Ion.with(this).load(final_url).setBodyParameter("UserName", intentold.getStringExtra("phoneNum"))
                .setBodyParameter("UserPassword", secondpass.getText().toString().trim())
                .setBodyParameter("Telphone", intentold.getStringExtra("phoneNum"))
                .setBodyParameter("nickname", intentold.getStringExtra("nikeName"))
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                if (e == null) {
                    Gson gson = new Gson();
                    RegisterInfo info = gson.fromJson(result.toString(), RegisterInfo.class);
                    if (info.success.equals("true")) {
                        // The server returns the two push identifiers used just below.
                        String msgRID = info.msgRID, msgUID = info.msgUID;

                        // The tag set holds the single msgRID value, while msgUID becomes the
                        // alias; both calls pass sequence 0.
                        Set<String> label = new HashSet<>();
                        label.add(msgRID);
                        JPushInterface.setAlias(getApplicationContext(),0,msgUID);
                        JPushInterface.setTags(getApplicationContext(),0,label);
                        // No text is set here, so the label shows whatever text it already holds.
                        regist_success.setVisibility(View.VISIBLE);
                        /**
                         * 查询返回用户的信息
                         */
                        getLoginUserInfo();
                        // This runs at the same time as the login started just above: navigation
                        // happens after 2000 ms whether or not that login has finished.
                        new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                Intent intent = new Intent(PassValidationActivity.this, HandOsceLogin.class);
                                // The login screen receives the registered credentials as "names"
                                // and "passwords" extras.
                                intent.putExtra("names",intentold.getStringExtra("phoneNum"));
                                intent.putExtra("passwords",secondpass.getText().toString().trim());
                                startActivity(intent);
                                return false;
                            }
                        }).sendEmptyMessageDelayed(0, 2000);
                    } else {
                        Tools.AlertMessageEditError(info.msg, PassValidationActivity.this);
                    }
                }
            }
        });
    }


    /**
     * Logs in with the phone number and password just registered, so this is only meaningful after
     * RegistSubmit succeeds.
     */
    private void getLoginUserInfo() {
        String prefixUrl = "http://";
        SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
        String ip = userInfo.getString("ipconfig","203.0.113.10:8006");
        // Same host lookup as the other requests, against the login endpoint.
        String final_url = prefixUrl+ip+"/api/UserLoginApi/LoginUser";
        Ion.with(this).load(final_url).setBodyParameter("UserName", intentold.getStringExtra("phoneNum"))
                .setBodyParameter("UserPassword", secondpass.getText().toString().trim())
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (e == null) {
                            try {
                                Gson gson = new Gson();
                                HandLoginInfo info = gson.fromJson(result.toString(), HandLoginInfo.class);
                                if (info != null) {
                                    String nCase = info.success;
                                    String msg = info.msg;
                                    // A "false" result is ignored; nothing is shown to the user.
                                    if (nCase.equals("false")) {

                                    } else if (nCase.equals("true")) {
                                        //登录成功，存下用户的UID和UTrueName;
                                        GlobalSetting myApp = (GlobalSetting) getApplication();
                                        // The returned U_ID is stored both as the user ID and as
                                        // PW_ID.
                                        myApp.setU_ID(info.U_ID);
                                        myApp.setPW_ID(info.U_ID);

                                        //查库，如果原来数据库中有数据，改成用户线上的ID；
                                        String TrueName = URLDecoder.decode(info.U_TrueName, "UTF-8");
                                        myApp.setName(TrueName);
                                        {
                                            DBHelper dbHelper = new DBHelper(PassValidationActivity.this);
                                            SQLiteDatabase database = dbHelper.getReadableDatabase();
                                            // Both queries select rows whose owner is "-1",
                                            // meaning rows saved before an online ID existed.
                                            Cursor cursor = database.query("studentinfo", null,
                                                    "osce_user_name=?", new String[]{"-1"}, null, null, null);
                                            // This cursor is read only inside the background
                                            // thread below.
                                            Cursor UploadCollectionMarkSheet = database.query("marksheet",null,"osce_user_name=?", new String[]{"-1"}, null, null, null);
                                            if (cursor != null && cursor.getCount() > 0) {
                                                // Each selected studentinfo row gets U_ID as both
                                                // owner and pw_id, updated by its _id on the current
                                                // thread.
                                                while (cursor.moveToNext()) {
                                                    int row = cursor.getColumnIndex("_id");
                                                    String updata = cursor.getString(row);
                                                    ContentValues cv = new ContentValues();
                                                    cv.put("osce_user_name", info.U_ID);
                                                    cv.put("pw_id", info.U_ID);
                                                    database.update("studentinfo", cv, "_id = ?", new String[]{updata});
                                                }
                                            }
                                            // The thread closes cursor and database itself after
                                            // the upload loop. Closing them on this thread after
                                            // start would break the loop's reads and writes.
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                            if (UploadCollectionMarkSheet != null) {
                                                if (UploadCollectionMarkSheet.getCount() > 0) {
                                                    String prefixUrl = "http://";
                                                    SharedPreferences userInfo = getApplicationContext().getSharedPreferences("user_info", MODE_PRIVATE);
                                                    String ip = userInfo.getString("ipconfig", "203.0.113.10:8006");
                                                    String final_url = prefixUrl + ip + "/api/MarketItemApi/SaveMarkSheetFavorite";
                                                    while (UploadCollectionMarkSheet.moveToNext()) {
                                                        MarkSheetNew.MarkData mark = null;
                                                        // The "marksheet" column holds a Java-serialized
                                                        // object, which is read back and cast to the new
                                                        // MarkData type.
                                                        int BytesColumnIndex = UploadCollectionMarkSheet.getColumnIndex("marksheet");
                                                        byte[] data = UploadCollectionMarkSheet.getBlob(BytesColumnIndex);
                                                        ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(data);
                                                        ObjectInputStream inputStream = null;
                                                        Object object = null;
                                                        try {
                                                            inputStream = new ObjectInputStream(arrayInputStream);
                                                            object = inputStream.readObject();
                                                            mark = (MarkSheetNew.MarkData) object;
                                                        } catch (IOException ioException) {
                                                            ioException.printStackTrace();
                                                        } catch (ClassNotFoundException classNotFoundException) {
                                                            classNotFoundException.printStackTrace();
                                                        } catch (ClassCastException classCastException){
                                                            // older records hold the previous MarkData type; convert it via JSON
                                                            MarkSheet.MarkData mark_old = (MarkSheet.MarkData) object;
                                                            // The copy goes through JSON, so only fields with
                                                            // matching names carry over; Gson ignores JSON
                                                            // fields the new type lacks.
                                                            String current =  gson.toJson(mark_old);
                                                            mark = gson.fromJson(current,MarkSheetNew.MarkData.class);
                                                        }
                                                        inputStream.close();
                                                        arrayInputStream.close();
                                                        /**
                                                         * 收藏上传服务器
                                                         * UID	用户主键
                                                         MS_ID	MarkSheet主键
                                                         */
                                                        int row = UploadCollectionMarkSheet.getColumnIndex("_id");
                                                        String collectId = UploadCollectionMarkSheet.getString(row);
                                                        ContentValues cv = new ContentValues();
                                                        cv.put("osce_user_name", info.U_ID);
                                                        database.update("marksheet", cv, "_id = ?", new String[]{collectId});
                                                        // get() blocks this background thread until the
                                                        // response arrives, so uploads run one row at a
                                                        // time. Any exception ends the loop and goes to the
                                                        // catch below.
                                                        JsonObject result_upload = Ion.with(getApplicationContext()).load(final_url)
                                                                .setBodyParameter("UID", myApp.getU_ID())
                                                                .setBodyParameter("MS_ID", mark.MS_ID)
                                                                .asJsonObject().get();
                                                        result_upload.get("success");
                                                    }
                                                }
                                            }
                                            // Closed here because the loop above still needs the
                                            // database for its updates.
                                            cursor.close();
                                            database.close();
                                                    } catch (final Exception eJson) {
                                                        // Toasts must be shown on the UI thread, so the
                                                        // error is posted there from the worker thread.
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(getApplicationContext(), eJson + "", Toast.LENGTH_LONG).show();
                                                            }
                                                        });
                                                    }
                                                }
                                            }).start();
                                        }
                                    }
                                }
                            } catch (Exception eJson) {
                                // Catches JSON parsing, decoding and database errors on this path
                                // and shows the exception text.
                                Toast.makeText(getApplicationContext(), eJson + "", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
    }

}
