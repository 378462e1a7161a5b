package com.selroto.webview.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TCP line client of socket exams. It connects to the "host:port" that login stored in the
 * user_info preference "socketIp", passes each line received to inHandler as msg.obj, and writes
 * what Send is given as it is (the callers end each command with "\r\n"); after each write
 * outHandler gets what=1 on success or what=0 on failure, with the text as obj.
 */
public class SocThread extends Thread {
    private static final String TAG = "SocThread";
    public volatile boolean isRun = true;
    private final Handler inHandler;
    private final Handler outHandler;
    private final Context context;
    private volatile Socket socket;
    private volatile OutputStream out;

    public SocThread(Handler inHandler, Handler outHandler, Context context) {
        this.inHandler = inHandler;
        this.outHandler = outHandler;
        this.context = context;
    }

    @Override
    public void run() {
        String address = context.getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("socketIp", "");
        int colon = address.lastIndexOf(':');
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(address.substring(0, colon),
                    Integer.parseInt(address.substring(colon + 1))), 5000);
            out = socket.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String line;
            while (isRun && (line = in.readLine()) != null) {
                Message msg = inHandler.obtainMessage();
                msg.obj = line;
                inHandler.sendMessage(msg);
            }
        } catch (Exception e) {
            Log.i(TAG, "socket closed: " + e);
        } finally {
            close();
        }
    }

    public void Send(String str) {
        Message msg = outHandler.obtainMessage();
        msg.obj = str;
        try {
            out.write(str.getBytes("UTF-8"));
            out.flush();
            msg.what = 1;
        } catch (Exception e) {
            msg.what = 0;
        }
        outHandler.sendMessage(msg);
    }

    public void close() {
        isRun = false;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
