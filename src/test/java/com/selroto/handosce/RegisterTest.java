/*
 * Tests registration and password reset on the tablet and phone screens, and checks that a guest's
 * stored scores and sheets move to the new account. guestData first writes rows owned by "-1".
 * Each test then drives the screens through Steps, using smsCode to get the verification code once
 * both the server and the screen hold it. logsInAsNewAccount follows the intent back to the
 * existing login controller and polls the database until the rows carry the new U_ID.
 * favouritesHang points the saved server address at a socket that never answers, so the scores can
 * be seen moving while the favourites are still pending.
 */
package com.selroto.handosce;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handscore.model.MarkSheet;
import com.handscore.model.MarkSheetNew;
import com.selroto.db.DBHelper;
import com.selroto.handosce.Fragment.ScoredFragment;
import com.selroto.handosce.tools.Tools;
import com.selroto.webview.GlobalSetting;
import com.selroto.webview.RegisterActivity;
import com.selroto.webview.RegisterPhoneActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegisterTest extends AppTest {

    /**
     * The screens store the new U_ID and nickname on this application object, which is where the
     * tests read them.
     */
    private static GlobalSetting app() {
        return (GlobalSetting) RuntimeEnvironment.getApplication();
    }

    /** Waits until the SMS code has reached the phone and the screen that asked for it. */
    private static String smsCode(final Activity screen, final String tel) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so the screen's own class must
        // declare getSMScode; a field it only inherits would throw NoSuchFieldException.
        final Field code = screen.getClass().getDeclaredField("getSMScode");
        code.setAccessible(true);
        // Both conditions must hold: the server has issued a code for tel, and the screen's field
        // holds the same value. Only then will a typed code match what the screen compares
        // against.
        waitFor(() -> server.smsCode(tel) != null && server.smsCode(tel).equals(code.get(screen)));
        return server.smsCode(tel);
    }

    /** A guest's score and two stored sheets, one of them in the old format. */
    private static void guestData() {
        // Opened from the application context, so it writes to the same database the screens read.
        SQLiteDatabase db = new DBHelper(app()).getWritableDatabase();
        // An old-format MarkSheet with MS_ID "3" next to a MarkSheetNew with MS_ID "2". The
        // migration must carry both formats.
        MarkSheet.MarkData old = new MarkSheet.MarkData();
        old.MS_ID = "3";
        MarkSheetNew.MarkData current = new MarkSheetNew.MarkData();
        current.MS_ID = "2";
        current.MS_Name = "%E5%BF%83%E8%82%BA%E5%A4%8D%E8%8B%8F";
        ContentValues score = new ContentValues();
        score.put("name", "张三");
        score.put("score", "20");
        // The score row's markdata is the serialized current sheet, not the old one.
        score.put("markdata", Tools.saveObject(current));
        score.put("osce_time", "2024-06-12 10:00:00");
        // "-1" in osce_user_name and pw_id marks the rows as the guest's. After registration none
        // may stay under "-1".
        score.put("osce_user_name", "-1");
        score.put("pw_id", "-1");
        db.insert("studentinfo", null, score);
        // One marksheet row per sheet gives two guest rows, which is why the checks later expect
        // rows("marksheet", uid) == 2.
        for (Object sheet : new Object[]{old, current}) {
            ContentValues row = new ContentValues();
            row.put("osce_user_name", "-1");
            row.put("marksheet", Tools.saveObject(sheet));
            db.insert("marksheet", null, row);
        }
        db.close();
    }

    /**
     * Opens and closes its own connection on each call, so it can be polled inside waitFor while
     * the app writes from other threads.
     */
    private static int rows(String table, String user) {
        SQLiteDatabase db = new DBHelper(app()).getReadableDatabase();
        Cursor cursor = db.query(table, null, "osce_user_name=?", new String[]{user}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }

    /** Back at the login screen (one task), the new account logs in and owns what the guest had. */
    private static void logsInAsNewAccount(ActivityController<HandOsceLogin> login, Activity last) throws Exception {
        Steps.later(2);
        Intent back = Steps.next(last);
        // The finishing screen's next intent must lead back to the login screen and not to a new
        // task.
        assertEquals(HandOsceLogin.class.getName(), Steps.target(back));
        // Delivers the intent to the login activity that is already running rather than building a
        // second one.
        login.newIntent(back);
        assertEquals(HandOsceMainActivity.class.getName(), Steps.target(Steps.next(login.get())));
        // Read after the login has moved to the main screen, so this is the account's id and not
        // the guest's "-1".
        final String uid = app().getU_ID();
        assertNotEquals("-1", uid);
        // The sheets are polled, but the score counts are asserted at once, including that none
        // stays under "-1".
        waitFor(() -> rows("marksheet", uid) == 2);
        assertEquals(1, rows("studentinfo", uid));
        assertEquals(0, rows("studentinfo", "-1"));
    }

    /**
     * Once the screen has registered the number, its favourites go to an address that takes them but never
     * answers: the guest's scores still move on at once, the favourites wait off the main thread, and their
     * failure shows.
     */
    private static void favouritesHang(final Activity screen, final int success, String tel) throws Exception {
        // A backlog of 50 on loopback lets the OS accept connections. Because accept is never
        // called, requests connect but get no response.
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        SharedPreferences prefs = app().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        // the stand-in has the new account; the screen has not read the answer yet
        long end = System.currentTimeMillis() + 15000;
        // Polls every 20 ms for at most 15 s. If the time runs out the loop just ends and nothing
        // here fails.
        while (server.userValue(tel, "U_ID").isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        synchronized (server) { // the login that follows waits until the address has changed
            // The success view is the sign that the screen has read the answer. Only then is the
            // address switched, so the favourites request goes to the silent socket.
            waitFor(() -> screen.findViewById(success).getVisibility() == View.VISIBLE);
            prefs.edit().putString("ipconfig", "127.0.0.1:" + silent.getLocalPort()).commit();
        }
        // Clearing first means the null check below sees only toasts raised after this point.
        ShadowToast.reset();
        waitFor(() -> rows("studentinfo", "-1") == 0);
        // The guest's scores have moved while the favourites request still hangs, and no failure
        // has been shown yet.
        assertNull(ShadowToast.getTextOfLatestToast());
        // Closing the socket breaks the pending connection, so the favourites request fails and a
        // toast must appear.
        silent.close();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // Restores the address from the ipconfig system property, so later steps in the same test
        // reach the server again.
        prefs.edit().putString("ipconfig", System.getProperty("ipconfig")).commit();
    }

    /**
     * Always logs in as "teacher". The reset tests use it to prove the new password is accepted by
     * reaching the main screen.
     */
    private static void logIn(HandOsceLogin login, String password) throws Exception {
        Steps.type(login, R.id.username, "teacher");
        Steps.type(login, R.id.password, password);
        Steps.click(login, R.id.login1);
        assertEquals(HandOsceMainActivity.class.getName(), Steps.target(Steps.next(login)));
    }

    @Test
    @Config(qualifiers = "large")
    public void registersOnATablet() throws Exception {
        // Seeded before the login screen starts, so the guest rows exist before registration
        // begins.
        guestData();
        ActivityController<HandOsceLogin> login = Steps.launch();
        Steps.click(login.get(), R.id.register);
        Activity pad = Steps.open(shadowOf(login.get()).getNextStartedActivity());
        assertTrue(pad instanceof RegistForPadActivity);
        Steps.type(pad, R.id.phone, "13900000002");
        Steps.type(pad, R.id.name, "王医生");
        Steps.tap(pad, R.id.smsTime);
        Steps.typeCode(pad, smsCode(pad, "13900000002"));
        Steps.type(pad, R.id.firstpass, "pass1234");
        Steps.type(pad, R.id.secondpass, "pass1234");
        Steps.click(pad, R.id.registNext);
        // The pad finishing is the signal that the server accepted the registration.
        waitFor(pad::isFinishing);
        logsInAsNewAccount(login, pad);
        assertEquals("王医生", app().getNikeName());
    }

    @Test
    public void registersOnAPhone() throws Exception {
        guestData();
        ActivityController<HandOsceLogin> login = Steps.launch();
        Steps.click(login.get(), R.id.register);
        Activity phone = Steps.open(shadowOf(login.get()).getNextStartedActivity());
        assertTrue(phone instanceof RegisterPhoneActivity);
        // Ten digits leave the next button disabled. The eleven-digit number typed next lets the
        // flow continue.
        Steps.type(phone, R.id.phone, "1390000000");
        assertFalse(phone.findViewById(R.id.registNext).isEnabled());
        Steps.type(phone, R.id.phone, "13900000003");
        Steps.tap(phone, R.id.registNext);
        Activity sms = Steps.open(Steps.next(phone));
        Steps.typeCode(sms, smsCode(sms, "13900000003"));
        Activity nick = Steps.open(Steps.next(sms));
        Steps.type(nick, R.id.phone, "小周");
        Steps.click(nick, R.id.next);
        Activity pass = Steps.open(shadowOf(nick).getNextStartedActivity());
        Steps.type(pass, R.id.firstpass, "pass1234");
        Steps.type(pass, R.id.secondpass, "pass1234");
        Steps.click(pass, R.id.success_button);
        // The phone flow stays on the password screen and shows regist_success instead of
        // finishing.
        waitFor(() -> pass.findViewById(R.id.regist_success).getVisibility() == View.VISIBLE);
        logsInAsNewAccount(login, pass);
        assertEquals("小周", app().getNikeName());
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletRefusesEmptyFieldsARegisteredNumberAndAWrongCode() throws Exception {
        Steps.launch();
        Activity pad = Steps.open(new Intent(app(), RegistForPadActivity.class));
        // The checks come in a fixed order: phone number, then code, then password, then whether
        // the code is right, then whether the two passwords match. Each alert here appears only
        // because every earlier field is already filled.
        Steps.click(pad, R.id.registNext);
        assertEquals("请输入手机号", Steps.alert());
        Steps.type(pad, R.id.phone, "13800000001");
        Steps.click(pad, R.id.registNext);
        assertEquals("请输入验证码", Steps.alert());
        Steps.tap(pad, R.id.smsTime);
        waitFor(() -> "该手机号已被注册".equals(ShadowToast.getTextOfLatestToast()));

        Steps.type(pad, R.id.phone, "13900000004");
        Steps.tap(pad, R.id.smsTime);
        String code = smsCode(pad, "13900000004");
        // Picks a code that surely differs from the real one: if the server sent "000000" it types
        // "111111", otherwise "000000".
        Steps.typeCode(pad, code.equals("000000") ? "111111" : "000000");
        Steps.click(pad, R.id.registNext);
        assertEquals("请输入密码", Steps.alert());
        Steps.type(pad, R.id.firstpass, "pass1234");
        Steps.type(pad, R.id.secondpass, "pass1234");
        Steps.click(pad, R.id.registNext);
        assertEquals("验证码不正确", Steps.alert());
        Steps.typeCode(pad, code);
        // The code is correct again, so only the second password, which has one extra character,
        // can trigger the mismatch alert.
        Steps.type(pad, R.id.secondpass, "pass12345");
        Steps.click(pad, R.id.registNext);
        assertEquals("两次输入的密码不一致", Steps.alert());
    }

    @Test
    @Config(qualifiers = "large")
    public void registrationSendsTheFavouritesOffTheMainThread() throws Exception {
        guestData();
        Steps.launch();
        // PassValidationActivity is opened directly with the phone number and nickname extras,
        // skipping the number and SMS screens.
        Activity pass = Steps.open(new Intent(app(), PassValidationActivity.class)
                .putExtra("phoneNum", "13900000009").putExtra("nikeName", "小吴"));
        Steps.type(pass, R.id.firstpass, "pass1234");
        Steps.type(pass, R.id.secondpass, "pass1234");
        Steps.click(pass, R.id.success_button);
        favouritesHang(pass, R.id.regist_success, "13900000009");

        // Seeded again because the first run moved the earlier guest rows to its new account.
        guestData();
        Activity pad = Steps.open(new Intent(app(), RegistForPadActivity.class));
        Steps.type(pad, R.id.phone, "13900000010");
        Steps.tap(pad, R.id.smsTime);
        Steps.typeCode(pad, smsCode(pad, "13900000010"));
        Steps.type(pad, R.id.firstpass, "pass1234");
        Steps.type(pad, R.id.secondpass, "pass1234");
        Steps.click(pad, R.id.registNext);
        // On the pad, the success signal is the toast view rather than regist_success.
        favouritesHang(pad, R.id.toast, "13900000010");
    }

    @Test
    public void phoneRefusesARegisteredNumberAndAWrongCode() throws Exception {
        Steps.launch();
        Activity phone = Steps.open(new Intent(app(), RegisterPhoneActivity.class));
        Steps.type(phone, R.id.phone, "13800000001");
        Steps.tap(phone, R.id.registNext);
        TextView toast = phone.findViewById(R.id.toast);
        waitFor(() -> toast.getVisibility() == View.VISIBLE);
        assertEquals("该手机号已被注册", toast.getText().toString());
        // A refused number must not open the SMS screen.
        assertNull(shadowOf(phone).getNextStartedActivity());

        Activity sms = Steps.open(new Intent(app(), SmsCode.class).putExtra("phoneNum", "13900000005"));
        String code = smsCode(sms, "13900000005");
        // The same code swap as on the tablet, so this is always a wrong code.
        Steps.typeCode(sms, code.equals("000000") ? "111111" : "000000");
        assertEquals("验证码不正确", Steps.alert());
        assertNull(shadowOf(sms).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "large")
    public void resetsAForgottenPasswordOnATablet() throws Exception {
        ActivityController<HandOsceLogin> login = Steps.launch();
        Steps.click(login.get(), R.id.forgetpsw);
        Activity pad = Steps.open(shadowOf(login.get()).getNextStartedActivity());
        Steps.type(pad, R.id.phone, "13900000006");
        Steps.tap(pad, R.id.smsTime);
        TextView toast = pad.findViewById(R.id.toast);
        // An unregistered number is turned away before any code is sent.
        waitFor(() -> "该手机号是未注册用户".equals(toast.getText().toString()));

        Steps.type(pad, R.id.phone, "13800000001");
        Steps.tap(pad, R.id.smsTime);
        Steps.typeCode(pad, smsCode(pad, "13800000001"));
        Steps.type(pad, R.id.firstpass, "tablet99");
        Steps.type(pad, R.id.secondpass, "tablet99");
        Steps.click(pad, R.id.registNext);
        // The reset confirms on the screen's toast view. The intent it then starts goes back to
        // the existing login.
        waitFor(() -> "设置成功！".equals(toast.getText().toString()));
        Steps.later(2);
        login.newIntent(Steps.next(pad));
        logIn(login.get(), "tablet99");
    }

    @Test
    public void resetsAForgottenPasswordOnAPhone() throws Exception {
        ActivityController<HandOsceLogin> login = Steps.launch();
        Steps.click(login.get(), R.id.forgetpsw);
        Activity forget = Steps.open(shadowOf(login.get()).getNextStartedActivity());
        // On a phone, the forgotten-password button opens ForgetPswActivity instead of the tablet
        // screen.
        assertTrue(forget instanceof ForgetPswActivity);
        Steps.type(forget, R.id.phone, "13800000001");
        Steps.click(forget, R.id.next);
        Activity sms = Steps.open(Steps.next(forget));
        Steps.typeCode(sms, smsCode(sms, "13800000001"));
        Activity pass = Steps.open(Steps.next(sms));
        Steps.type(pass, R.id.firstpass, "phone99");
        Steps.type(pass, R.id.secondpass, "phone99");
        Steps.click(pass, R.id.success_button);
        TextView done = pass.findViewById(R.id.regist_success);
        waitFor(() -> "设置成功！".equals(done.getText().toString()));
        Steps.later(2);
        login.newIntent(Steps.next(pass));
        logIn(login.get(), "phone99");
    }

    @Test
    public void guestRegistersInOneScreenFromTheScoredTab() throws Exception {
        guestData();
        Steps.click(Steps.launch().get(), R.id.login_tourist);
        Activity main = Steps.open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Switches to the scored tab. Idling the main looper lets the fragment attach before the
        // search below.
        Steps.click(main, R.id.lable3);
        shadowOf(Looper.getMainLooper()).idle();
        ScoredFragment scored = null;
        // If more than one ScoredFragment were found, the last one would be kept.
        for (Fragment fragment : main.getFragmentManager().getFragments()) {
            if (fragment instanceof ScoredFragment) {
                scored = (ScoredFragment) fragment;
            }
        }
        ListView list = scored.getView().findViewById(R.id.list1);
        // Waits for more than two rows so that row 1 exists and the data has loaded.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
        list.getAdapter().getView(1, null, list).findViewById(R.id.share).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent oneScreen = shadowOf(main).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), Steps.target(oneScreen));
        // Tapping share and confirming must start exactly one screen, the one-screen
        // RegisterActivity.
        assertNull(shadowOf(main).getNextStartedActivity());

        Activity register = Steps.open(oneScreen);
        Steps.type(register, R.id.name, "zhang01");
        Steps.type(register, R.id.password, "pass1234");
        Steps.type(register, R.id.phone, "13900000008");
        Steps.click(register, R.id.submit);
        waitFor(register::isFinishing);
        // Result code 2 is what the main screen acts on. Passing it back through receiveResult
        // triggers the move of the guest's rows.
        assertEquals(2, shadowOf(register).getResultCode());
        shadowOf(main).receiveResult(oneScreen, 2, shadowOf(register).getResultIntent());
        String uid = app().getU_ID();
        assertNotEquals("-1", uid);
        // Checked right after receiveResult without polling, so the main screen's result handling
        // must have moved the rows by the time it returns.
        assertEquals(2, rows("marksheet", uid));
        assertEquals(1, rows("studentinfo", uid));
    }
}
