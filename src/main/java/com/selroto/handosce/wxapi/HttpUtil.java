package com.selroto.handosce.wxapi;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {

    /**
     * Exchanges the WeChat authorisation code in url for an access token (blocking; call it off
     * the main thread), then sends the local broadcast "weixinLogin" that the login screen waits
     * for, with extra "error" when no token came back.
     */
    public static void HttpsPost(String url, Context context) {
        Intent intent = new Intent("weixinLogin");
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                body.write(buffer, 0, n);
            }
            in.close();
            conn.disconnect();
            JSONObject json = new JSONObject(body.toString("UTF-8"));
            if (!json.has("access_token")) {
                intent.putExtra("error", "微信登录失败：" + json.optString("errmsg"));
            }
        } catch (Exception e) {
            intent.putExtra("error", "微信登录失败，请检查网络是否连接");
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
