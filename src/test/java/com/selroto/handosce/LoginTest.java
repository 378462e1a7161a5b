package com.selroto.handosce;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.selroto.handosce.tools.Tools;
import com.selroto.handosce.wxapi.WXEntryActivity;
import com.selroto.webview.GlobalSetting;
import com.selroto.webview.MainActivity;
import com.selroto.webview.ScanScoreActivity;
import com.selroto.webview.UploadServiceForOsve;
import com.selroto.zxing.app.CaptureActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {

    private static GlobalSetting app() {
        return (GlobalSetting) RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE);
    }

    private static String text(HandOsceLogin login, int id) {
        return ((TextView) login.findViewById(id)).getText().toString();
    }

    private static void logIn(HandOsceLogin login, String name, String password) {
        Steps.type(login, R.id.username, name);
        Steps.type(login, R.id.password, password);
        Steps.click(login, R.id.login1);
    }

    @Test
    public void privacyConsentAtFirstStart() throws Exception {
        HandOsceLogin refused = Robolectric.buildActivity(HandOsceLogin.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_exit).performClick();
        assertTrue(refused.isFinishing());

        HandOsceLogin login = Robolectric.buildActivity(HandOsceLogin.class).setup().get();
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        TextView tips = privacy.findViewById(R.id.tv_privacy_tips);
        Set<String> opened = new HashSet<>();
        for (ClickableSpan link : ((Spanned) tips.getText()).getSpans(0, tips.length(), ClickableSpan.class)) {
            link.onClick(tips);
            Intent intent = shadowOf(login).getNextStartedActivity();
            Steps.open(intent);
            opened.add(Steps.target(intent));
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList(UserAgreementActivity.class.getName(),
                PrivacyPolicyActivity.class.getName())), opened);
        assertNull(app().api);
        privacy.findViewById(R.id.btn_enter).performClick();
        assertFalse(privacy.isShowing());
        assertNotNull(app().api);
        assertEquals(UploadServiceForOsve.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());

        Robolectric.buildActivity(HandOsceLogin.class).setup();
        assertSame(privacy, ShadowDialog.getLatestDialog());
    }

    @Test
    public void logsInWithAccountAndPassword() throws Exception {
        HandOsceLogin login = Steps.launch().get();
        logIn(login, "teacher", "abc123");
        Intent main = Steps.next(login);
        assertEquals(HandOsceMainActivity.class.getName(), Steps.target(main));
        assertEquals("Login", main.getStringExtra("viewIntent"));
        assertEquals("1", app().getU_ID());
        assertEquals("李老师", app().getNikeName());
        // the device's address, from the address service, is reported to the cloud server
        waitFor(() -> "127.0.0.1".equals(server.userValue("teacher", "IP")));

        // The credentials are kept DES-enciphered, and the next start logs in with them by itself.
        String saved = prefs().getString("log_userW", null);
        assertNotEquals("abc123", saved);
        assertEquals("abc123", Tools.decryptDES(saved, "YOUR_KEY"));
        app().setU_ID(null);
        HandOsceLogin again = Steps.launch().get();
        assertEquals(HandOsceMainActivity.class.getName(), Steps.target(Steps.next(again)));
        assertEquals("1", app().getU_ID());
    }

    @Test
    public void refusesEmptyFieldsAndAWrongPassword() throws Exception {
        HandOsceLogin login = Steps.launch().get();
        logIn(login, "", "");
        assertEquals("请输入账号", Steps.alert());
        logIn(login, "teacher", "");
        assertEquals("请输入密码", Steps.alert());
        logIn(login, "teacher", "wrong1");
        waitFor(() -> "用户名或密码错误".equals(Steps.alert()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(prefs().getString("log_userN", null));
    }

    @Test
    public void logsInAsGuest() throws Exception {
        HandOsceLogin login = Steps.launch().get();
        Steps.click(login, R.id.login_tourist);
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(HandOsceMainActivity.class.getName(), Steps.target(main));
        assertEquals("Login", main.getStringExtra("viewIntent"));
        assertEquals("-1", app().getU_ID());
        assertEquals("游客", app().getNikeName());
    }

    @Test
    public void switchesToExamModeAndSetsTheServerAddress() throws Exception {
        HandOsceLogin login = Steps.launch().get();
        assertEquals(View.GONE, login.findViewById(R.id.tv_setIP).getVisibility());
        Steps.click(login, R.id.loginSwitch);
        assertEquals("OSVE登录", text(login, R.id.loginTitle));
        assertEquals("1", prefs().getString("loginMode", null));
        logIn(login, "judge1", "123456");
        assertEquals("请设置IP地址", Steps.alert());

        // An address typed with a Chinese keyboard comes in full width.
        String address = "127.0.0.1:" + server.getPort();
        StringBuilder typed = new StringBuilder();
        for (char c : address.toCharArray()) {
            typed.append((char) (c + 0xFEE0));
        }
        Steps.click(login, R.id.tv_setIP);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(typed);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(address, prefs().getString("osveip", null));

        HandOsceLogin again = Steps.launch().get();
        assertEquals("OSVE登录", text(again, R.id.loginTitle));
        assertEquals(View.VISIBLE, again.findViewById(R.id.tv_setIP).getVisibility());
        Steps.click(again, R.id.loginSwitch);
        assertEquals("随时考登录", text(again, R.id.loginTitle));
        assertEquals("0", prefs().getString("loginMode", null));
    }

    @Test
    public void examLoginOpensTheScreenThatTheExamChooses() throws Exception {
        prefs().edit().putString("loginMode", "1").putString("osveip", "127.0.0.1:" + server.getPort()).commit();
        HandOsceLogin login = Steps.launch().get();
        // Only the exam server is reachable, as in an exam room.
        prefs().edit().putString("ipconfig", "127.0.0.1:1").commit();

        logIn(login, "judge5", "123456");
        waitFor(() -> "当前没有您的考试".equals(Steps.alert()));

        logIn(login, "judge1", "123456");
        Intent intent = Steps.next(login);
        assertEquals(MainActivity.class.getName(), Steps.target(intent));
        assertEquals("Login", intent.getStringExtra("viewIntent"));
        assertEquals("101", app().getLoginItem().E_ID);
        assertEquals(4, app().getStudentList().size());

        logIn(login, "judge4", "123456");
        assertEquals(ScanScoreActivity.class.getName(), Steps.target(Steps.next(login)));
        assertEquals("1", app().getIsVirtual());
        assertEquals("1", prefs().getString("modelValueStr_Scan", null));
        for (final HashMap<String, Object> student : app().getStudentList()) {
            waitFor(() -> student.get("img") != null);
        }
    }

    @Test
    public void logsInByScanningAQrCode() throws Exception {
        HandOsceLogin login = Steps.launch().get();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Steps.click(login, R.id.login_scan);
        Intent scan = shadowOf(login).getNextStartedActivity();
        CaptureActivity capture = Steps.open(CaptureActivity.class, scan);

        // The account's code: U_ID, login name, a spare field and the type 4, split by U+0001.
        BitMatrix code = new QRCodeWriter().encode("1\u0001teacher\u0001x\u00014", BarcodeFormat.QR_CODE, 200, 200,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        byte[] frame = new byte[200 * 200 * 3 / 2];
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                frame[y * 200 + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        capture.decodeFrame(frame, 200, 200);
        assertTrue(capture.isFinishing());
        shadowOf(login).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());

        assertEquals("teacher", text(login, R.id.username));
        assertEquals(HandOsceMainActivity.class.getName(), Steps.target(Steps.next(login)));
        assertEquals("1", app().getU_ID());
        // The password came enciphered from the server and was deciphered to log in.
        assertEquals("abc123", Tools.decryptDES(prefs().getString("log_userW", null), "YOUR_KEY"));
    }

    @Test
    public void weChatLogin() throws Exception {
        // A login screen that was closed (as when the device turns) no longer answers the broadcasts.
        ActivityController<HandOsceLogin> closed = Steps.launch();
        closed.pause().stop().destroy();
        HandOsceLogin login = Steps.launch().get();
        Steps.click(login, R.id.weixinLogin);
        assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast());

        // WeChat answers through WXEntryActivity; a cancelled authorisation just closes it.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendAuth.Resp cancelled = new SendAuth.Resp();
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        entry.onResp(cancelled);
        assertTrue(entry.isFinishing());

        // HttpUtil ends the code exchange with this broadcast; the login screen goes on to the main screen.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("weixinLogin"));
        Intent main = Steps.next(login);
        assertEquals(HandOsceMainActivity.class.getName(), Steps.target(main));
        assertEquals("Login", main.getStringExtra("viewIntent"));
        assertNull(shadowOf(closed.get()).getNextStartedActivity());

        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("weixinLogin").putExtra("error", "微信登录失败"));
        waitFor(() -> "微信登录失败".equals(Steps.alert()));
    }

    @Test
    public void showsTheVersionLine() {
        HandOsceLogin login = Steps.launch().get();
        assertEquals("Example Co. 版权所有  版本：Android 1.0", text(login, R.id.tv_version));
    }
}
