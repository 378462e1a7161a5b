/*
 * Tests the exam scan home and its score flow against a fresh local server from ExamBase. Most
 * tests log judge4 in, then feed QR codes through scan or codes typed into ScanError, and check
 * the started intents, toasts, alerts and view texts. The timetable case switches the timePlan
 * preference in user_info between scans to pick how an early student is handled. The upload tests
 * put rows in osvestudentinfo or post scores to the server over HTTP, then wait on the table count
 * and the server's records. The timer tests count live java.util.Timer threads before a screen is
 * built and after it is destroyed.
 */
package com.selroto.webview;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.google.gson.Gson;
import com.handscore.model.LoginInfoType;
import com.handscore.model.MarkSheetNew;
import com.selroto.db.DBHelper;

import com.selroto.handosce.R;

import org.junit.Test;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The scan home of a timetabled exam with anonymous places (exam 103 of the seed, judge4). */
public class ExamScanTest extends ExamBase {

    @Test
    public void homeShowsTheExamAndTheCurrentStudent() throws Exception {
        ScanScoreActivity home = login("judge4");
        assertEquals("护理技能考核", text(home, R.id.ExamName));
        assertEquals("第三站 静脉输液", text(home, R.id.KaoZhan));
        assertEquals("305室", text(home, R.id.FangJian));
        assertEquals("钱考官", text(home, R.id.pingwei));
        assertEquals("第 1 位考生", text(home, R.id.StudentName));
        assertEquals("已开始", text(home, R.id.StudentStatus));
        // Three students are still unscored and none is scored yet.
        assertEquals("3 人", text(home, R.id.no_score_student));
        assertEquals("(0)", text(home, R.id.scoredCount));
    }

    @Test
    public void aScannedStudentIsScoredByTheTimePlan() throws Exception {
        ScanScoreActivity home = login("judge4");
        scan(home, "621", "S021", "林芳", "5");
        // Role 5 is refused with a toast and opens nothing; role 6 below is accepted.
        assertEquals("当前用户角色不是考生", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
        // Each student is bound to the next free place: 621's slot is over, 622's is on, 623's is to come.
        scan(home, "621", "S021", "林芳", "6");
        // The time-over prompt is confirmed first, then the score screen opens with state Out.
        assertEquals(StudentTimeState.Out, timeState(started(home, "考试时间已过")));
        scan(home, "622", "S022", "高远", "6");
        // With the slot running, the screen opens at once without a prompt.
        assertEquals(StudentTimeState.In, timeState(started(home, null)));
        prefs(home).edit().putString("timePlan", "0").commit();
        scan(home, "623", "S023", "孙悦", "6");
        // With timePlan 0, an early student gets only an alert and no screen.
        await(() -> showing("不能提前评分"));
        assertNull(shadowOf(home).getNextStartedActivity());
        prefs(home).edit().putString("timePlan", "1").commit();
        scan(home, "623", "S023", "孙悦", "6");
        // With timePlan 1, the alert is a prompt; confirming it opens the screen with state
        // Before.
        assertEquals(StudentTimeState.Before, timeState(started(home, "还没有开始考试")));
        prefs(home).edit().putString("timePlan", "2").commit();
        scan(home, "623", "S023", "孙悦", "6");
        // With timePlan 2, the screen opens with no prompt at all.
        assertEquals(StudentTimeState.Before, timeState(started(home, null)));
    }

    @Test
    public void aTypedExamCodeIsScoredLikeAScannedOne() throws Exception {
        ScanScoreActivity home = login("judge4");
        home.findViewById(R.id.scanError).performClick();
        // The count is taken before the ScanError activity is built, so the new screen's timer is
        // not part of it.
        final int timers = timers();
        ActivityController<ScanError> screen = Robolectric.buildActivity(ScanError.class, shadowOf(home).getNextStartedActivity()).setup();
        ScanError typed = screen.get();
        typed.findViewById(R.id.button).performClick();
        // Clicking with the box empty shows an alert asking for a code.
        assertTrue(showing("请输入考试码"));
        type(typed, "999");
        // A code that names no exam place gets only a toast.
        await(() -> "这是一个无效的考试码".equals(ShadowToast.getTextOfLatestToast()));
        type(typed, "622");
        // A valid code goes the same way as a scan, through the time-over prompt to the score
        // screen.
        assertEquals(StudentTimeState.Out, timeState(started(typed, "考试时间已过")));
        screen.pause().stop().destroy(); // its per-second check of the current student stops with it
        // await fails after 20 s if the timer count does not fall back.
        await(() -> timers() == timers);
    }

    @Test
    public void theLastMinuteFlashStopsWithTheScoreScreen() throws Exception {
        ScanScoreActivity home = login("judge4");
        // 621 is scanned first so that 622 takes the place whose slot is running.
        scan(home, "621", "S021", "林芳", "6");
        started(home, "考试时间已过");
        scan(home, "622", "S022", "高远", "6");
        Intent open = started(home, null);
        // The intent's bundle is changed before the activity is built from it, so the screen reads
        // the new value when it starts.
        open.getBundleExtra("bundle").putLong("examElapseTime", 30000); // the exam's last minute
        final int timers = timers();
        ActivityController<ScoreActivityForOsve> score = Robolectric.buildActivity(ScoreActivityForOsve.class, open).setup();
        final ScoreActivityForOsve shown = score.get();
        await(() -> text(shown, R.id.TextViewLeftTime).isEmpty()); // the digits flash
        score.pause().stop().destroy();
        // Destroying the screen must end its timer thread.
        await(() -> timers() == timers);
    }

    @Test
    public void aScoredStudentShowsTheStoredScoreAndIsNotScoredAgain() throws Exception {
        ScanScoreActivity home = login("judge4");
        scan(home, "622", "S022", "高远", "6");
        started(home, "考试时间已过");
        // The score is posted to the server behind the home's back; the home's list picks it up by
        // itself, which the await below waits for.
        storedScore((GlobalSetting) home.getApplication(), "622", "28");
        final ListView list = (ListView) home.findViewById(R.id.list);
        await(() -> list.getCount() == 1);
        assertEquals("(1)", text(home, R.id.scoredCount));
        list.performItemClick(null, 0, 0);
        final ScoreViewSeeActivityForOsve seen = Robolectric.buildActivity(ScoreViewSeeActivityForOsve.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // The view screen loads the stored score from the server, so await waits for 28 to appear.
        await(() -> "28".equals(text(seen, R.id.TextDeFen)));
        assertEquals("S022", text(seen, R.id.TextXueHao));
        scan(home, "622", "S022", "高远", "6");
        // A second scan of a scored student only shows a toast.
        assertEquals("该考生已评分", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void theSettingsAreReadByTheHome() throws Exception {
        ScanScoreActivity home = login("judge4");
        assertEquals(View.VISIBLE, home.findViewById(R.id.nameL).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.GeneralExamination).getVisibility());
        prefs(home).edit().putString("timePlan", "0").commit();
        home.findViewById(R.id.tvSetting).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        // The settings screen is told that the scan home opened it.
        assertEquals("Scan", open.getStringExtra("activity"));
        SettingActivityForOsve settings = Robolectric.buildActivity(SettingActivityForOsve.class, open).setup().get();
        ((CheckBox) settings.findViewById(R.id.nameCheck)).setChecked(false);
        RadioGroup plan = (RadioGroup) settings.findViewById(R.id.timePlan);
        // The radio buttons carry the plan values as tags; the checked one shows the 0 saved
        // above.
        assertEquals("0", plan.findViewById(plan.getCheckedRadioButtonId()).getTag());
        plan.check(plan.findViewWithTag("2").getId());
        settings.findViewById(R.id.save).performClick();
        assertTrue(settings.isFinishing());
        // Pausing and resuming the home makes it read the saved settings again; unchecking the
        // name box hides both views.
        this.home.pause().resume();
        assertEquals(View.GONE, home.findViewById(R.id.nameL).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.GeneralExamination).getVisibility());
    }

    @Test
    public void savedScoresGoUpUnderOneSignatureFromTheListHome() throws Exception {
        MainActivity list = GroupExamTest.home("judge7"); // a list exam of the app store
        ScoreActivityForOsve score = Robolectric.buildActivity(ScoreActivityForOsve.class, GroupExamTest.open(list, 0)).setup().get();
        save(score); // keeps the score on the device, unsigned
        shadowOf(Looper.getMainLooper()).idle();
        GroupExamTest.next(score); // the list home again, which asks for the signature
        GroupExamTest.sign(); // no upload service runs yet, so the scores stay unsigned
        Robolectric.buildActivity(MainActivity.class).setup(); // back again: the pad takes no empty signature
        Thread.sleep(2000);
        ShadowDialog.getLatestDialog().findViewById(R.id.tablet_ok).performClick();
        // Pressing OK on an empty pad brings up the alert asking to sign first.
        assertTrue(showing("请先签名再点击提交"));
        // Only from here does an upload service run, so the next signature sends the kept scores.
        startService(list);
        Robolectric.buildActivity(MainActivity.class).setup();
        GroupExamTest.sign();
        final SQLiteDatabase db = new DBHelper(score).getReadableDatabase();
        // Done when the server reports result 1 for student 641 of exam 106 and the device table
        // is empty.
        await(() -> "1".equals(scoreOnServer("106", "641").get("result").getAsString())
                && DatabaseUtils.queryNumEntries(db, "osvestudentinfo") == 0);
        assertEquals("50.00", scoreOnServer("106", "641").get("SI_Score").getAsString());
        MarkSheetNew.children_item yesNo = ((GlobalSetting) score.getApplication()).getMarkSheet().mark_sheet_list.get(0)
                .item_list.get(0).children_item_list.get(1);
        // The answer stored on the server for the second item of the first group must be the
        // sheet's second detail of that item.
        assertEquals(yesNo.item_detail_list.get(1).MSIRD_ID, answerOnServer("106", "641", 0, 1));
    }

    @Test
    public void eachPendingScoreLeavesTheDeviceByItsOwnExamOnceTheServerHasIt() throws Exception {
        ScanScoreActivity home = login("judge4");
        storedScore((GlobalSetting) home.getApplication(), "623", "28"); // so the server answers -1 for 623
        File sign = File.createTempFile("sign", ".png");
        final SQLiteDatabase db = new DBHelper(home).getWritableDatabase();
        // Of the three rows, 699 stays, 622 goes up, and 623 is refused with -1; because the
        // server already holds 623, that row still leaves, so one row remains.
        pending(db, "101", "401", "699", sign); // no such student: it stays
        pending(db, "103", "403", "622", sign);
        pending(db, "103", "403", "623", sign);
        await(() -> DatabaseUtils.queryNumEntries(db, "osvestudentinfo") == 1);
    }

    @Test
    public void aSecondStartAddsNoClockNorReceiverAndOneWakeLockIsHeldTillTheEnd() throws Exception {
        ScanScoreActivity home = login("judge4");
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // The service started at login took this wake lock.
        assertTrue(lock.isHeld());
        service.startCommand(0, 2);
        final GlobalSetting app = (GlobalSetting) home.getApplication();
        // Over 3 s the app's server-time string must advance by less than 5 s, whereas a second
        // clock ticking alongside would add about 6 s.
        await(() -> app.getSystemTime() != null);
        SimpleDateFormat clock = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long before = clock.parse(app.getSystemTime()).getTime();
        Thread.sleep(3000);
        assertTrue(clock.parse(app.getSystemTime()).getTime() - before < 5000);
        service.destroy();
        service = null;
        assertFalse(lock.isHeld());
        // sendBroadcast returns false when no local receiver takes beginUpload, so the service
        // left none registered.
        assertFalse(LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("beginUpload")));
    }

    @Test
    public void aStopSocketWithNoSocketAndAnExamWithNoTypeLeaveTheServiceUp() throws Exception {
        ScanScoreActivity home = login("judge4");
        ((GlobalSetting) home.getApplication()).getLoginItem().E_Type = null;
        home.sendBroadcast(new Intent(UploadServiceForOsve.BROADCAST_ACTION).putExtra("stopSocket", "stopSocket"));
        // The exam type is nulled and stopSocket is sent before any socket exists; the test passes
        // if idling runs without an exception.
        shadowOf(Looper.getMainLooper()).idle(); // the service's receiver throws nothing
    }

    /** A signed score kept on the device for upload, by judge4. */
    private static void pending(SQLiteDatabase db, String exam, String examUser, String student, File sign) {
        ContentValues row = new ContentValues();
        // Only the exam, exam user and student vary between rows; rater 504 and the other fields
        // are fixed, and image holds the path of the temporary sign file.
        for (String[] column : new String[][]{{"e_id", exam}, {"es_id", "203"}, {"room_id", "305"}, {"student_id", student},
                {"rater_id", "504"}, {"si_score", "20"}, {"si_item", ""}, {"ms_id", "3"}, {"eu_id", examUser},
                {"si_items", "{}"}, {"image", sign.getPath()}, {"remark", ""}}) {
            row.put(column[0], column[1]);
        }
        db.insert("osvestudentinfo", null, row);
    }

    /** Clicks 保存成绩, the button under the sheet in exams of the app store. */
    private static void save(ScoreActivityForOsve score) {
        ListView sheet = (ListView) score.findViewById(R.id.LVList);
        // The footer is the adapter's last item, built with getView; its last child is the save
        // button.
        ViewGroup footer = (ViewGroup) sheet.getAdapter().getView(sheet.getAdapter().getCount() - 1, null, sheet);
        footer.getChildAt(footer.getChildCount() - 1).performClick();
    }

    private static void type(ScanError screen, String code) {
        ((EditText) screen.findViewById(R.id.editText)).setText(code);
        // The same button both reads the code and shows the empty-code alert.
        screen.findViewById(R.id.button).performClick();
    }

    /** The judge's score of a student, as an earlier upload left it on the exam server. */
    private static void storedScore(GlobalSetting app, String student, String score) throws Exception {
        LoginInfoType login = app.getLoginItem();
        // The form carries the logged-in judge's exam, station, room and user ids, with the first
        // sheet as URL-encoded JSON.
        String form = "E_ID=" + login.E_ID + "&ES_ID=" + login.ES_ID + "&Room_ID=" + login.Room_ID + "&Student_ID=" + student
                + "&Rater_ID=" + login.U_ID + "&SI_Score=" + score + "&EU_ID=" + login.EU_ID
                + "&SI_Items=" + URLEncoder.encode(new Gson().toJson(app.getMarkSheet().mark_sheet_list.get(0)), "UTF-8");
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort()
                + "/AppDataInterface/HandScore.aspx/AddScoreInfo").openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(form.getBytes("UTF-8"));
        // A 200 answer shows the server took the score.
        assertEquals(200, post.getResponseCode());
    }

    /** The running java.util.Timer threads. */
    private static int timers() {
        // Each java.util.Timer runs on one TimerThread, so live threads of that class count the
        // timers.
        return (int) Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getClass().getName().equals("java.util.TimerThread")).count();
    }

    private static StudentTimeState timeState(Intent score) {
        assertScreen(ScoreActivityForOsve.class, score);
        // The state travels in the bundle as an ordinal and is mapped back through values().
        return StudentTimeState.values()[score.getBundleExtra("bundle").getInt("studentTimeState")];
    }

    private static SharedPreferences prefs(Activity activity) {
        // The user_info preferences in private mode (0), where the home reads timePlan.
        return activity.getSharedPreferences("user_info", 0);
    }
}
