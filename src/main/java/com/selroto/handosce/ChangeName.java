/*
 * Lets the logged-in user submit a new nickname. The next button posts the trimmed field text and
 * the user's UID to a nickname endpoint on the server address saved in preferences. A success
 * reply updates the nickname held by the application object, reveals a confirmation label and
 * closes the screen after one second. A failure reply shows the server's message, and a request
 * that yields no JSON result shows nothing.
 */
package com.selroto.handosce;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.handscore.model.HandLoginInfo;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.selroto.utils.SupportDisplay;
import com.selroto.webview.GlobalSetting;

/**
 * 修改昵称
 */

public class ChangeName extends Activity {
    private LinearLayout main;
    private LinearLayout back;
    private MyEditText name;
    private Button next;
    private TextView changeName;

    /**
     * oncreate初始化函数
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_name_activity);
        main = (LinearLayout) findViewById(R.id.main);
        SupportDisplay.resetAllChildViewParam(main, true);
        name = (MyEditText) findViewById(R.id.name);
        next = (Button) findViewById(R.id.next);
        back = (LinearLayout) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangeName.this.finish();
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setChangeName();
            }
        });
        // changeName is only looked up here; it keeps its layout state until a success reply makes
        // it visible.
        changeName = (TextView) findViewById(R.id.changeName);

    }

    //修改昵称
    private void setChangeName() {
        String url = "http://";
        final GlobalSetting myApp = (GlobalSetting)ChangeName.this.getApplication();
        SharedPreferences perf = getSharedPreferences("user_info", Context.MODE_PRIVATE);
        // The server address comes from the ipconfig preference, falling back to a built-in host
        // and port when the key is absent. It is joined as host:port into an http URL.
        String ip = perf.getString("ipconfig", "203.0.113.10:8006");
        url = url + ip + "/api/UserLoginApi/ReviseNickname";

        // Ion sends the two form body parameters as a POST and parses the reply as one JSON
        // object. e is never read, so only a non-null result leads anywhere.
        Ion.with(ChangeName.this)
                .load(url)
                .setBodyParameter("UID",myApp.getU_ID())
                .setBodyParameter("nickname",name.getText().toString().trim())
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        try {
                            if (result != null) {
                                Gson gson = new Gson();
                                HandLoginInfo info = gson.fromJson(result.toString(), HandLoginInfo.class);
                                if (info != null) {
                                    String nCase = info.success;
                                    String msg = info.msg;
                                    // success is a string, not a boolean. A reply without it
                                    // leaves nCase null, and the equals call then throws into the
                                    // catch below, which toasts the exception text.
                                    if (nCase.equals("false")) {
                                        Toast.makeText(ChangeName.this, msg, Toast.LENGTH_SHORT).show();

                                    }
                                    if (nCase.equals("true")) {
                                        changeName.setVisibility(View.VISIBLE);
                                        // The stored nickname is read from the field again when
                                        // the reply arrives, so it reflects the field at that
                                        // moment.
                                        myApp.setNikeName(name.getText().toString().trim());
                                        // The delay leaves the confirmation label on screen for
                                        // 1000 ms before finish().
                                        Handler handler = new Handler();
                                        handler.postDelayed(new Runnable(){
                                            @Override
                                            public void run() {
                                                ChangeName.this.finish();
                                            }
                                        }, 1000);
                                    }
                                }
                            }
                        } catch (Exception eJson) {
                            Toast.makeText(ChangeName.this.getApplicationContext(), eJson + "", Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }
}
