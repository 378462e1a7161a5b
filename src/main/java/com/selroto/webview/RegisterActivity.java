/*
 * Registers a new account from a name, password and optional phone by posting them to the
 * RegeditLogin endpoint. On success it binds the JPush alias and tag from the reply, then branches
 * on the "reg" extra. With 0 it returns result 222 and closes. With 1 (guest upgrade) it returns
 * result 2, logs in with the same credentials and stores the user in GlobalSetting. It then moves
 * local studentinfo and marksheet rows saved under "-1" to the new user id and uploads each sheet
 * as a favourite before closing. The names and passwords fields, set on submit, carry the
 * credentials into the later login call.
 */
package com.selroto.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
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
import com.selroto.handosce.R;
import com.selroto.utils.SupportDisplay;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Set;

public class RegisterActivity extends Activity implements View.OnClickListener{


    /**
     * Root layout; SupportDisplay rescales it and all its children before any child view is looked
     * up.
     */
    private LinearLayout main;
    private TextView submit,weixin,back;
    private EditText name,password,phone;
    /**
     * Trimmed inputs captured on submit; getLoginUserInfo reads names and passwords from here, so
     * it must run only after a submit has filled them.
     */
    String names,passwords,phones;
    /**
     * 1 means a guest upgrading to a user, 0 a normal registration; with any other value a
     * successful registration sets no result and leaves the screen open.
     */
    int touristsToUser=0;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        init();
        // Defaults to 0 when the caller passes no "reg" extra; it is read only in the network
        // callback, so setting it after init is enough.
        touristsToUser = getIntent().getIntExtra("reg",0);
        //touristsToUser = 1,游客升级为用户；0，正常注册跳转
    }

    /**
     * Looks up the form views and routes the submit, back and weixin taps to this activity's
     * onClick, which dispatches on the view id.
     */
    private void init(){
        main = (LinearLayout) findViewById(R.id.main);
        SupportDisplay.resetAllChildViewParam(main,true);
        name = (EditText) findViewById(R.id.name);
        password = (EditText) findViewById(R.id.password);
        phone = (EditText) findViewById(R.id.phone);
        submit = (TextView) findViewById(R.id.submit);
        submit.setOnClickListener(this);
        back = (TextView) findViewById(R.id.back);
        back.setOnClickListener(this);
        weixin = (TextView) findViewById(R.id.weixin);
        weixin.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                finish();
                break;
            case R.id.submit:
                names =name.getText().toString().trim();
                passwords = password.getText().toString().trim();
                phones = phone.getText().toString().trim();
                // Name is checked before password, so with both empty only "请输入用户名" (case 2) is
                // shown; the phone is never required and an empty phone is sent as an empty
                // string.
                if (!names.equals("") && !passwords.equals("")) {
                    String url = "http://";
                    SharedPreferences preferences = getSharedPreferences("user_info",MODE_PRIVATE);
                    String ip = preferences.getString("ipconfig","203.0.113.10:8006");
                    url += ip + "/api/UserLoginApi/RegeditLogin";
                    Ion.with(this)
                            .load(url)
                            .setBodyParameter("UserName", names)
                            .setBodyParameter("UserPassword", passwords)
                            .setBodyParameter("Telphone",phones)
                            .asJsonObject()
                            .setCallback(new FutureCallback<JsonObject>() {
                                @Override
                                public void onCompleted(Exception e, JsonObject result) {
                                    // When the request fails, e is non-null and nothing is shown;
                                    // the user simply stays on the form.
                                    if (e == null) {
                                        Gson gson = new Gson();
                                        RegisterInfo info = gson.fromJson(result.toString(),RegisterInfo.class);
                                        if (info.success.equals("true")) {
                                            String msgRID = info.msgRID;
                                            String msgUID = info.msgUID;
                                            // The push registration gets msgUID as its alias and a
                                            // one-element tag set holding msgRID, both with
                                            // sequence 0.
                                            Set<String> label = new HashSet<>();
                                            label.add(msgRID);
                                            // 别名方法
                                            JPushInterface.setAlias(getApplicationContext(),0,msgUID);
                                            JPushInterface.setTags(getApplicationContext(), 0, label);
                                            // The caller receives the name and password through
                                            // this intent, under result code 2 for an upgrade or
                                            // 222 for a normal registration.
                                            Intent intent = new Intent();
                                            intent.putExtra("names",names);
                                            intent.putExtra("passwords",passwords);
                                            if (touristsToUser == 1) {
                                                // The upgrade path does not finish here; the screen
                                                // closes only after getLoginUserInfo's background
                                                // upload thread completes.
                                                setResult(2, intent);
                                                GlobalSetting myApp = (GlobalSetting) RegisterActivity.this.getApplicationContext();
                                                // Replaces a null group id with an empty string so
                                                // later readers of GlobalSetting get a non-null
                                                // value.
                                                if (myApp.getGroupId() == null) myApp.setGroupId("");
                                                getLoginUserInfo();
                                            }else if (touristsToUser == 0) {
                                                setResult(222, intent);
                                                finish();
                                            }
                                        }else {
                                            // The server's own msg text is shown when success is
                                            // anything other than "true".
                                            AlertMessage(info.msg);
                                        }
                                    }
                                }
                            });
                } else if (names.equals("")) {
                    dealError(2);
                } else if (passwords.equals("")) {
                    dealError(1);
                }
                break;
        }
    }

    /**
     * Maps an error code to a prompt: 1 password, 2 user name, 3 IP address, 4 phone, any other
     * value the generic internal-error text; this screen only passes 1 and 2.
     */
    private void dealError(int nCase) {
        String sMessage = "其他内部错误";
        switch (nCase) {
            case 1:
                sMessage = "请输入密码";
                break;
            case 2:
                sMessage = "请输入用户名";
                break;
            case 3:
                sMessage = "请设置IP地址";
                break;
            case 4:
                sMessage = "请输入电话号码";
                break;
        }
        AlertMessage(sMessage);
    }
    /**
     * Shows a Holo-light dialog titled "提示"; the OK button's handler is empty, so pressing it only
     * dismisses the dialog.
     */
    private void AlertMessage(String strMsg) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        dialog.setTitle("提示").setMessage(strMsg)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialoginterface, int i) {

                    }
                }).show();
    }

    /**
     * Logs in with the credentials just registered and adopts locally stored guest data for the
     * returned user id.
     */
    private void getLoginUserInfo() {
        String url="http://";
        SharedPreferences preferences = getSharedPreferences("user_info", MODE_PRIVATE);
        String ip = preferences.getString("ipconfig", "203.0.113.10:8006");
        url +=  ip+"/api/UserLoginApi/LoginUser";
        Ion.with(this)
                .load(url)
                .setBodyParameter("UserName", names)
                .setBodyParameter("UserPassword", passwords)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // A failed request (e non-null) is ignored without feedback, and the
                        // screen stays open.
                        if (e ==null){
                            try {
                                Gson gson = new Gson();
                                HandLoginInfo info = gson.fromJson(result.toString(),HandLoginInfo.class);
                                if (info != null) {
                                    String nCase = info.success;
                                    String strMessage = info.msg;
                                    // "false" shows the server message; a success value other than
                                    // "true" or "false" does nothing.
                                    if (nCase.equals("false")) {
                                        AlertMessage(strMessage);
                                    }
                                    if (nCase.equals("true")) {
                                        GlobalSetting myApp = (GlobalSetting)getApplication();
                                        myApp.setU_ID(info.U_ID);
                                        // PW_ID receives U_ID as well, matching the pw_id written
                                        // into studentinfo below.
                                        myApp.setPW_ID(info.U_ID);
                                        // The real name arrives URL-encoded and is decoded as
                                        // UTF-8, for example "Li+Lei" becomes "Li Lei"; a
                                        // malformed encoding throws and lands in the outer catch
                                        // as a toast.
                                        String name = URLDecoder.decode(info.U_TrueName, "UTF-8");
                                        myApp.setName(name);//记录当前登陆人的实际名字
                                        //1.检查学生信息数据库中，用户名是否有-1的情况，如果有的话，改为当前登陆用户
                                        DBHelper dbHelper = new DBHelper(RegisterActivity.this);
                                        // The same database handle serves both queries and all the
                                        // updates, including those made later on the upload
                                        // thread.
                                        SQLiteDatabase db = dbHelper.getReadableDatabase();
                                        Cursor cursor = db.query("studentinfo", null, "osce_user_name=?", new String[]{"-1"}, null, null, null);
                                        Cursor UploadCollectionMarkSheet = db.query("marksheet", null, "osce_user_name=?", new String[]{"-1"}, null, null, null);
                                        // studentinfo rows are reassigned here on the callback
                                        // thread, setting both osce_user_name and pw_id to U_ID
                                        // for each "-1" row, while marksheet rows are handled
                                        // inside the thread below.
                                        if (cursor != null && cursor.getCount() > 0)
                                            while (cursor.moveToNext()) {
                                                String updata = cursor.getString(cursor.getColumnIndex("_id"));
                                                ContentValues cv = new ContentValues();
                                                cv.put("osce_user_name", info.U_ID);
                                                cv.put("pw_id", info.U_ID);
                                                db.update("studentinfo", cv, "_id = ?", new String[]{updata});
                                            }
                                        new Thread(new Runnable() { // one blocking request per sheet: off the UI thread, which closes the screen after them
                                            @Override
                                            public void run() {
                                                try {
                                        // The studentinfo cursor and the database are closed only
                                        // inside this thread, after the marksheet loop, so they
                                        // stay open until every upload has returned.
                                        if (UploadCollectionMarkSheet != null && UploadCollectionMarkSheet.getCount() > 0) {
                                            String url = "http://";
                                            Context context = getApplicationContext();
                                            SharedPreferences userInfo = context.getSharedPreferences("user_info", MODE_PRIVATE);
                                            String ip = userInfo.getString("ipconfig", "203.0.113.10:8006");
                                            url = url + ip + "/api/MarketItemApi/SaveMarkSheetFavorite";
                                            while (UploadCollectionMarkSheet.moveToNext()) {
                                                MarkSheetNew.MarkData markData = null;
                                                // Each row's "marksheet" column holds a
                                                // Java-serialized sheet object that is read back
                                                // with ObjectInputStream.
                                                byte[] data = UploadCollectionMarkSheet.getBlob(UploadCollectionMarkSheet.getColumnIndex("marksheet"));
                                                ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(data);
                                                ObjectInputStream inputStream = null;
                                                Object object = null;
                                                try {
                                                    inputStream = new ObjectInputStream(arrayInputStream);
                                                    object = inputStream.readObject();
                                                    markData = (MarkSheetNew.MarkData) object;
                                                } catch (IOException e1) {
                                                    e1.printStackTrace();
                                                } catch (ClassNotFoundException e1) {
                                                    e1.printStackTrace();
                                                } catch (ClassCastException e1) {
                                                    // 旧格式的数据，转换为新格式
                                                    MarkSheet.MarkData markDataOld = (MarkSheet.MarkData) object;
                                                    // Round-trips the old-format object through JSON, so
                                                    // fields with matching names copy into the new type;
                                                    // object is the value readObject returned before the
                                                    // failed cast.
                                                    markData = gson.fromJson(gson.toJson(markDataOld), MarkSheetNew.MarkData.class);
                                                }
                                                inputStream.close();
                                                arrayInputStream.close();
                                                // The local row is reassigned before its upload, so
                                                // it keeps the new owner even if the upload then
                                                // fails.
                                                String updata = UploadCollectionMarkSheet.getString(UploadCollectionMarkSheet.getColumnIndex("_id"));
                                                ContentValues cv = new ContentValues();
                                                cv.put("osce_user_name", info.U_ID);
                                                db.update("marksheet", cv, "_id = ?", new String[]{updata});
                                                // get() blocks this thread until the server answers,
                                                // so the sheets are uploaded strictly one after
                                                // another in cursor order.
                                                JsonObject json = Ion.with(getApplicationContext())
                                                        .load(url)
                                                        .setBodyParameter("UID", myApp.getU_ID())
                                                        .setBodyParameter("MS_ID", markData.MS_ID)
                                                        .asJsonObject().get();
                                                json.get("success");
                                            }
                                        }
                                        cursor.close();
                                        db.close();
                                        // finish has to run on the UI thread; it is reached only
                                        // when every row uploaded without an exception, or when
                                        // there were no rows.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                finish();
                                            }
                                        });
                                                } catch (final Exception eSheet) {
                                                    // Any exception stops the remaining uploads, shows
                                                    // its text in a long toast, and leaves the screen
                                                    // open.
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(getApplicationContext(), "" + eSheet, Toast.LENGTH_LONG).show();
                                                        }
                                                    });
                                                }
                                            }
                                        }).start();
                                    }
                                }
                            } catch (Exception eJson) {
                                // A JSON mapping, decoding or database error in the login callback
                                // is shown as a toast, and the screen stays open.
                                Toast.makeText(getApplicationContext(), "" + eJson, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
    }
}
