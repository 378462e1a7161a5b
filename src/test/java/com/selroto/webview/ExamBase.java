package com.selroto.webview;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.selroto.handosce.AppTest;
import com.selroto.handosce.HandOsceLogin;
import com.selroto.handosce.R;
import com.selroto.stub.Server;
import com.selroto.zxing.app.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Exam logins on a fresh stand-in per test, with the upload service running as the app starts it. */
public abstract class ExamBase extends AppTest {
    protected ServiceController<UploadServiceForOsve> service;
    protected ActivityController<ScanScoreActivity> home;
    protected ActivityController<HandOsceLogin> loginScreen;

    @Before
    public void freshServer() throws Exception {
        server.stop();
        server = Server.start(0);
        // The cloud server is not the exam server: exam calls sent to it must fail.
        System.setProperty("ipconfig", "127.0.0.1:1");
    }

    @After
    public void stopTimers() {
        if (home != null) {
            home.destroy();
        }
        if (service != null) {
            service.destroy();
        }
    }

    /** Starts the app and logs the judge in on the exam server typed on the login screen. */
    protected ScanScoreActivity login(String judge) throws Exception {
        loginScreen = Robolectric.buildActivity(HandOsceLogin.class).setup();
        HandOsceLogin login = loginScreen.get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_enter).performClick();
        startService(login);
        login.findViewById(R.id.loginSwitch).performClick();
        login.findViewById(R.id.tv_setIP).performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("127.0.0.1:" + server.getPort());
        confirm();
        return logIn(judge);
    }

    /** Runs the upload service that the app started. */
    protected void startService(Activity app) {
        service = Robolectric.buildService(UploadServiceForOsve.class,
                shadowOf(app.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // The system lists it as running (Ion sends no request for a service that is not).
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, UploadServiceForOsve.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
    }

    /** Logs in on the login screen; returns the scan home once it shows a student. */
    protected ScanScoreActivity logIn(String judge) throws Exception {
        final HandOsceLogin login = loginScreen.get();
        ((EditText) login.findViewById(R.id.username)).setText(judge);
        ((EditText) login.findViewById(R.id.password)).setText("123456");
        login.findViewById(R.id.login1).performClick();
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent opened = shadowOf(login).getNextStartedActivity();
        assertScreen(ScanScoreActivity.class, opened);
        home = Robolectric.buildActivity(ScanScoreActivity.class, opened).setup();
        final ScanScoreActivity activity = home.get();
        // A judge's first tap comes after the socket's greeting, which the service sends a second after login.
        final long greeted = System.currentTimeMillis() + 2000;
        await(() -> text(activity, R.id.no_score_student).matches("[1-9].*") && System.currentTimeMillis() > greeted);
        return activity;
    }

    /** Shows the scanner, opened by the scan button, a code of id, number, name and role joined by U+0001. */
    protected static void scan(Activity home, String... fields) throws Exception {
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home.findViewById(R.id.scan).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, open).setup().get();
        BitMatrix code = new QRCodeWriter().encode(String.join("\u0001", fields), BarcodeFormat.QR_CODE, 240, 240,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        byte[] frame = new byte[240 * 240];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) (code.get(i % 240, i / 240) ? 0 : 255);
        }
        capture.decodeFrame(frame, 240, 240);
        shadowOf(home).receiveResult(open, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
    }

    /** The stand-in's record of the score of a student (SearchStudentScore), its items in "item_score_list". */
    protected static JsonObject scoreOnServer(String exam, String student) throws Exception {
        URL url = new URL("http://127.0.0.1:" + server.getPort() + "/AppDataInterface/HandScore.aspx/SearchStudentScore?E_ID="
                + exam + "&Student_U_ID=" + student);
        try (Reader in = new InputStreamReader(url.openStream(), "UTF-8")) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    /** The answer (MSIRD_ID) that the stand-in holds for an item of the sheet of a student's score. */
    protected static String answerOnServer(String exam, String student, int group, int child) throws Exception {
        return scoreOnServer(exam, student).getAsJsonArray("item_score_list").get(group).getAsJsonObject()
                .getAsJsonArray("children_item_list").get(child).getAsJsonObject().get("MSIRD_ID").getAsString();
    }

    /** Waits for the screen that the activity starts, confirming the prompt first when one is given. */
    protected static Intent started(final Activity from, final String prompt) throws Exception {
        await(() -> shadowOf(from).peekNextStartedActivity() != null || prompt != null && showing(prompt));
        if (prompt != null) {
            confirm();
        }
        return shadowOf(from).getNextStartedActivity();
    }

    /** Presses the positive button of the latest alert, whose listener runs through the main looper. */
    protected static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static boolean showing(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && String.valueOf(shadowOf(dialog).getMessage()).contains(message);
    }

    protected static void assertScreen(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Like waitFor, with the main looper's clock keeping pace with the real one, so that delayed posts and countdowns run. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        long start = System.currentTimeMillis(), shown = start;
        while (!condition.call()) {
            long now = System.currentTimeMillis();
            assertTrue("timed out", now < start + 20000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - shown));
            shown = now;
            Thread.sleep(20);
        }
    }
}
