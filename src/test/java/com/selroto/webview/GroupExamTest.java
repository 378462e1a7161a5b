/*
 * Exercises the group and single-student exam screens against a stub exam server started fresh for
 * each test. The home lists groups, a group screen scores, searches, marks absent and submits, and
 * a see screen shows stored scores. Static helpers carry a judge from the login screen to the
 * home, open rows, drive dialogs and draw a signature. Other helpers read results back from the
 * local database, the application's student list or the stub's HTTP interface. Tests that need
 * uploads run the upload service by hand, since Robolectric only records that the app started it,
 * and they poll with waitFor because replies arrive on other threads.
 */
package com.selroto.webview;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selroto.db.DBHelper;
import com.selroto.handosce.AppTest;
import com.selroto.handosce.HandOsceLogin;
import com.selroto.handosce.R;
import com.selroto.handosce.ScoreViewShowActivity;
import com.selroto.stub.Server;
import com.selroto.webview.tools.WritePadDialogForOsve;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GroupExamTest extends AppTest {

    /** The exam screens use the typed exam server only; the cloud address leads nowhere. */
    @BeforeClass
    public static void noCloudServer() {
        // Loopback port 1 gives the cloud address a target that no test starts a server on.
        System.setProperty("ipconfig", "127.0.0.1:1");
    }

    @Before
    public void freshServer() throws Exception {
        // Each test gets a new stub on port 0, read back through getPort, so every URL below is
        // built from the port actually in use.
        server.stop();
        server = Server.start(0);
    }

    /** Logs a judge in to the exam server typed on the login screen; the exam home once its sheet and clock are in. */
    static MainActivity home(String judge) throws Exception {
        // Same login path, but the upload service is not run.
        return home(judge, false);
    }

    /** The exam home, with the upload service that the login starts running from the start when asked. */
    static MainActivity home(String judge, boolean service) throws Exception {
        // The first dialog the login screen shows is dismissed through its enter button before the
        // form is used.
        final HandOsceLogin login = Robolectric.buildActivity(HandOsceLogin.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_enter).performClick();
        // The service is run here, before the login clicks, so it is already running when the
        // login completes.
        if (service) {
            running(login.getApplication());
        }
        // The switch and the address setting come before the credentials. The typed address is the
        // stub's loopback address and port.
        login.findViewById(R.id.loginSwitch).performClick();
        login.findViewById(R.id.tv_setIP).performClick();
        AlertDialog ip = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ip).getView()).setText("127.0.0.1:" + server.getPort());
        click(ip, DialogInterface.BUTTON_POSITIVE);
        ((EditText) login.findViewById(R.id.username)).setText(judge);
        ((EditText) login.findViewById(R.id.password)).setText("123456");
        login.findViewById(R.id.login1).performClick();
        // next waits for the started home. The home is only returned once the mark sheet and
        // server time, which arrive in the background, are both set.
        final MainActivity home = (MainActivity) next(login);
        final GlobalSetting app = (GlobalSetting) home.getApplication();
        waitFor(() -> app.getMarkSheet() != null && app.getSystemTime() != null);
        return home;
    }

    /** Runs the upload service that the app started, which the system lists as running. */
    static void running(Context app) {
        // Builds the service from the intent the app started. Calling create and then startCommand
        // with flags 0 and start id 1 runs it as the system would.
        Robolectric.buildService(UploadServiceForOsve.class, shadowOf((android.app.Application) app).getNextStartedService()).create().startCommand(0, 1);
        // The shadow ActivityManager is told this is the only running service, so code that lists
        // running services finds it.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, UploadServiceForOsve.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
    }

    /** Waits for the screen that one started and builds it. */
    static Activity next(final Activity from) throws Exception {
        // Peeking first means the wait does not consume the intent before it is taken. The screen
        // class comes from the intent's component by reflection, and setup runs it through create,
        // start and resume.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    /** Clicks a row of the home list and returns the screen it starts. */
    static Intent open(MainActivity home, int row) {
        ((ListView) home.findViewById(R.id.list)).performItemClick(null, row, row);
        return shadowOf(home).getNextStartedActivity();
    }

    static ScoreForGroupActivity group(MainActivity home, int row) {
        return Robolectric.buildActivity(ScoreForGroupActivity.class, open(home, row)).setup().get();
    }

    /** Clicks a dialog button; the dialog hands the click on through the main looper. */
    static void click(AlertDialog dialog, int which) {
        // Idling afterwards means the button's listener has run by the time this returns.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Object root, int id) {
        // Accepts an Activity or any view root. The view found must be a TextView, or the cast
        // throws.
        View v = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /** The scoring control of one item of the shown student, as its row lays it out. */
    static SegmentSeekBarView item(Activity screen, int group, int child) {
        ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.LVList);
        // With no view to reuse, the adapter builds a new row for that group and child, so the
        // control reflects the adapter's current data rather than a row on screen.
        return (SegmentSeekBarView) list.getExpandableListAdapter().getChildView(group, child, false, null, list)
                .findViewById(R.id.SegSeekBar);
    }

    static void search(Activity screen, String words) {
        EditText search = (EditText) screen.findViewById(R.id.edit_search);
        search.setText(words);
        // The editor search action, not the text change alone, is what the tests rely on to run
        // the search.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Long-presses a student and confirms: absent, or back from absent. */
    static void longPress(ScoreForGroupActivity screen, int row) {
        ListView students = (ListView) screen.findViewById(R.id.LVListStundents);
        // Calls the long-click listener directly with no view, then confirms the dialog that
        // follows. The same call toggles a student into absence or back again.
        students.getOnItemLongClickListener().onItemLongClick(students, null, row, row);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    /** Signs on the pad that submitting shows, and confirms it. */
    static void sign() throws Exception {
        Dialog pad = ShadowDialog.getLatestDialog();
        // Fails unless submitting left the signature pad as the latest dialog.
        assertTrue(pad instanceof WritePadDialogForOsve);
        // Idling lets the pad lay out, so its drawing view is present in the frame.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup frame = (ViewGroup) pad.findViewById(R.id.tablet_view);
        // The frame's last child is the drawing surface. A down at (10, 10) and an up at (40, 30)
        // give it one stroke.
        View paint = frame.getChildAt(frame.getChildCount() - 1);
        paint.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        paint.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 40, 30, 0));
        Thread.sleep(2000); // the pad takes no two OK clicks within 2 s
        // The OK click is followed by an idle so the pad's handling has run before the caller
        // continues.
        pad.findViewById(R.id.tablet_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Submits the group of all full marks: the confirmation names them, then the signature. */
    static void submitFullMarks(ScoreForGroupActivity screen, String names) throws Exception {
        // The first dialog after submit must be the full-marks confirmation. Its message is
        // compared to the names exactly as passed, e.g. two names joined by a comma.
        screen.findViewById(R.id.submit).performClick();
        AlertDialog full = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(full).getTitle().toString().startsWith("以下学生成绩为满分"));
        assertEquals(names, shadowOf(full).getMessage());
        click(full, DialogInterface.BUTTON_POSITIVE);
        sign();
    }

    /** A student as the exam server lists it. */
    static JsonObject student(String exam, String room, String uid) throws Exception {
        // Asks the stub's SearchStudentInfo for one page of up to 99 students of the exam and
        // room. It returns the one with that U_ID, or null, and closes the reader either way.
        URL url = new URL("http://127.0.0.1:" + server.getPort() + "/AppDataInterface/HandScore.aspx/SearchStudentInfo"
                + "?page_index=1&page_size=99&E_ID=" + exam + "&Room_ID=" + room);
        try (Reader in = new InputStreamReader(url.openStream(), "UTF-8")) {
            for (JsonElement s : JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("student_list")) {
                if (uid.equals(s.getAsJsonObject().get("U_ID").getAsString())) {
                    return s.getAsJsonObject();
                }
            }
        }
        return null;
    }

    static String status(GlobalSetting app, String uid) {
        // Reads the status text as the list is now, null when the id is missing. Callers poll it
        // whenever the list changes in the background.
        for (java.util.HashMap<String, Object> map : app.gStudnetArray) {
            if (uid.equals(map.get("U_ID"))) {
                return (String) map.get("itemZhuangtai");
            }
        }
        return null;
    }

    @Test
    public void homeListsTheGroupsAndOpensOneToScore() throws Exception {
        // Two groups are listed. The first row shows its name, two students and the not-examined
        // status. Opening it passes both students in data and an In time state, and lights the
        // row.
        MainActivity home = home("judge1");
        ListView list = (ListView) home.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("第一组", text(row, R.id.groupName));
        assertEquals("2", text(row, R.id.studentCounts));
        assertEquals("未考", text(row, R.id.itemZhuangtai1));
        assertEquals("第二组", text(list.getAdapter().getView(1, null, list), R.id.groupName));

        Intent intent = open(home, 0);
        assertEquals(ScoreForGroupActivity.class.getName(), intent.getComponent().getClassName());
        // A fresh row view from the adapter carries the lit background, read as a ColorDrawable.
        assertEquals(home.getColor(R.color.currentStudent), // the group being scored is lit
                ((ColorDrawable) list.getAdapter().getView(0, null, list).getBackground()).getColor());
        assertEquals(2, ((List<?>) intent.getSerializableExtra("data")).size());
        assertEquals(StudentTimeState.In.Get(), intent.getBundleExtra("bundle").getInt("studentTimeState"));
        ScoreForGroupActivity group = Robolectric.buildActivity(ScoreForGroupActivity.class, intent).setup().get();
        assertEquals("第一组共2人正在考试中", text(group, R.id.groupname));
        assertEquals("倒计时：", text(group, R.id.TextViewLeftTimeInfo));
        assertEquals("张伟", text(group, R.id.name));
    }

    @Test
    public void scoresPicksSearchesAndMarksTheStudentsOfTheGroup() throws Exception {
        ActivityController<ScoreForGroupActivity> screen = Robolectric.buildActivity(ScoreForGroupActivity.class, open(home("judge1"), 0)).setup();
        ScoreForGroupActivity g = screen.get();
        GlobalSetting app = (GlobalSetting) g.getApplication();
        // Answering no on the second item of the first student's sheet takes it to 0.00. The
        // second student's untouched sheet shows 50.00, the full score seen elsewhere in these
        // tests.
        item(g, 0, 1).getYesOrNo().performClick(); // 张伟 answers "no": the sheet scores zero
        assertEquals("0.00", text(g, R.id.ActualScore));
        ListView students = (ListView) g.findViewById(R.id.LVListStundents);
        students.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle(); // 刘洋's sheet lays out
        assertEquals("(S002)", text(g, R.id.num));
        assertEquals("50.00", text(g, R.id.ActualScore));
        item(g, 0, 1).getYesOrNo().performClick(); // 刘洋 too: the preview shows his own sheet and score
        g.findViewById(R.id.TVyulan).performClick();
        Activity preview = Robolectric.buildActivity(ScoreViewShowActivity.class, shadowOf(g).getNextStartedActivity()).setup().get();
        assertEquals("S002 0.0", text(preview, R.id.TextXueHao) + " " + text(preview, R.id.TextDeFen));
        screen.pause().stop().restart().start().resume(); // back: the home hands on the exam's sheet again
        // Both sheets are compared as Gson JSON, so the check compares content rather than object
        // identity.
        assertEquals(new Gson().toJson(g.getIntent().getSerializableExtra("infos")), new Gson().toJson(app.getMarkSheet()));

        // The search narrows the list to one student, who becomes the shown one. Two long presses
        // then mark that student absent and back again.
        search(g, "张");
        assertEquals(1, students.getAdapter().getCount());
        assertEquals("张伟", text(g, R.id.name));
        longPress(g, 0);
        assertEquals("缺考", status(app, "601"));
        longPress(g, 0);
        assertEquals("未考", status(app, "601"));

        g.findViewById(R.id.TVshezhi).performClick();
        assertEquals(SettingActivityForOsve.class.getName(), shadowOf(g).getNextStartedActivity().getComponent().getClassName());

        // The student is marked absent once more and the screen left by Back without submitting.
        // The test expects the student back at not examined and the screen finishing.
        longPress(g, 0);
        g.findViewById(R.id.Back).performClick();
        assertEquals("未考", status(app, "601"));
        assertTrue(g.isFinishing());
    }

    @Test
    public void countsDownTheSlotAndSpeaksThePrompts() throws Exception {
        Intent intent = open(home("judge1"), 0);
        Bundle slot = intent.getBundleExtra("bundle"); // as the home gives it in the last seconds of the slot
        slot.putLong("examElapseTime", 1500);
        slot.putLong("scoreElapseTime", 1500);
        // The changed bundle is put back on the intent before the group screen is built from it.
        intent.putExtra("bundle", slot);
        final ScoreForGroupActivity g = Robolectric.buildActivity(ScoreForGroupActivity.class, intent).setup().get();
        // Once the countdown runs out, the label shows the time-over text. By then the speech
        // shadow must hold the student hint and then the teacher hint, in that order.
        waitFor(() -> "考试时间已过".equals(text(g, R.id.TextViewLeftTimeInfo)));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals(Arrays.asList(g.getString(R.string.default_student_hint), g.getString(R.string.default_teacher_hint)),
                shadowOf(tts).getSpokenTextList());
    }

    @Test
    public void submitsAGroupStoringTheScoresAndReportingTheAbsent() throws Exception {
        ScoreForGroupActivity g = group(home("judge1"), 0);
        longPress(g, 1); // 刘洋 is absent
        // With the second student absent, only the first is named in the full-marks confirmation.
        submitFullMarks(g, "张伟");
        MainActivity back = (MainActivity) next(g);
        // The absent student is still reported: student_state for that id turns to 1 on the
        // server.
        waitFor(() -> "1".equals(student("101", "301", "602").get("student_state").getAsString()));

        // Only the scored student gets a local row, holding score 50.0, the scored items and the
        // path of a signature image that exists on disk.
        Cursor c = new DBHelper(g).getReadableDatabase().rawQuery("select student_id, si_score, si_items, image from osvestudentinfo", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("601", c.getString(0));
        assertEquals("50.0", c.getString(1));
        assertTrue(new java.io.File(c.getString(3)).exists());
        // the yes/no item scored "yes" names its answer
        JsonObject yesNo = JsonParser.parseString(c.getString(2)).getAsJsonObject().getAsJsonArray("item_list").get(0)
                .getAsJsonObject().getAsJsonArray("children_item_list").get(1).getAsJsonObject();
        // Compared as JsonElements, so the two ids must match in JSON type as well as value.
        assertEquals(yesNo.getAsJsonArray("item_detail_list").get(1).getAsJsonObject().get("MSIRD_ID"), yesNo.get("MSIRD_ID"));

        ListView list = (ListView) back.findViewById(R.id.list);
        // With no upload service running, the group row shows not uploaded.
        assertEquals("未上传", text(list.getAdapter().getView(0, null, list), R.id.itemZhuangtai1));
        // 张伟's score is not up yet and 刘洋 has none: both show as absent
        final int toasts = ShadowToast.shownToastCount();
        Activity see = Robolectric.buildActivity(ScoreForGroupSeeActivity.class, open(back, 0)).setup().get();
        ((ListView) see.findViewById(R.id.LVListStundents)).performItemClick(null, 1, 1);
        waitFor(() -> ShadowToast.shownToastCount() == toasts + 2 && "当前考生为缺考考生".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void submitsEachStudentsOwnScoreWhileASearchIsActive() throws Exception {
        ScoreForGroupActivity g = group(home("judge1"), 0);
        // The first student scores zero, and the search then leaves only the second, who alone is
        // named for full marks.
        item(g, 0, 1).getYesOrNo().performClick(); // 张伟 scores zero
        search(g, "刘洋");
        submitFullMarks(g, "刘洋");
        next(g);
        Cursor c = new DBHelper(g).getReadableDatabase().rawQuery(
                "select student_id, si_score from osvestudentinfo order by student_id", null);
        // Both students are stored, each with their own score (0.0 and 50.0), so the search
        // neither drops the hidden student nor swaps the scores.
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("601 0.0", c.getString(0) + " " + c.getString(1));
        c.moveToNext();
        assertEquals("602 50.0", c.getString(0) + " " + c.getString(1));
    }

    @Test
    public void asksAboutZeroMarksWhenEveryItemMustBeScored() throws Exception {
        MainActivity home = home("judge1");
        home.findViewById(R.id.tvSetting).performClick();
        Activity settings = next(home);
        // Selects the setting option tagged "1" and saves it before the group screen opens; the
        // preview and submit checks below depend on it.
        settings.findViewById(R.id.modelValue).findViewWithTag("1").performClick();
        settings.findViewById(R.id.save).performClick();

        ScoreForGroupActivity g = group(home, 0);
        g.findViewById(R.id.TVyulan).performClick();
        // The preview counts unscored items of the shown student's sheet only: 5 while untouched,
        // then 4 after one answer.
        assertEquals("还有5项未打分，请完成打分再预览", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        item(g, 0, 1).getYesOrNo().performClick(); // the preview counts the shown student's own sheet
        g.findViewById(R.id.TVyulan).performClick();
        assertEquals("还有4项未打分，请完成打分再预览", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Submit lists only students whose sheets total zero, so the first student, who answered
        // an item, is left out. Declining stops before the signature pad.
        g.findViewById(R.id.submit).performClick();
        AlertDialog zero = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("以下学生成绩为零分", shadowOf(zero).getTitle());
        assertEquals("刘洋", shadowOf(zero).getMessage()); // 张伟 has a point
        click(zero, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ShadowDialog.getLatestDialog() instanceof WritePadDialogForOsve);
    }

    @Test
    public void uploadsEachStudentOfASocketGroupAndRefusesARepeatedSubmit() throws Exception {
        // The upload service runs from the login onward, so this group's uploads go out during the
        // test.
        Intent intent = open(home("judge6", true), 0);
        ScoreForGroupActivity g = Robolectric.buildActivity(ScoreForGroupActivity.class, intent).setup().get();
        longPress(g, 0); // 罗斌 is absent
        ((ListView) g.findViewById(R.id.LVListStundents)).performItemClick(null, 1, 1);
        item(g, 0, 0).getYesOrNo().performClick(); // 梁爽 scores zero
        // Here submit opens the pad directly, with no confirmation dialog.
        g.findViewById(R.id.submit).performClick();
        sign();
        next(g);
        // The server holds the zero score for the second student and state 1 for the absent first.
        assertEquals("0.0", student("105", "307", "632").get("student_score").getAsString());
        waitFor(() -> "1".equals(student("105", "307", "631").get("student_state").getAsString()));
        final GlobalSetting app = (GlobalSetting) g.getApplication();
        assertEquals("已考", status(app, "632"));
        // the line's Refresh reloads the statuses (and the server's score): the group stays scored
        waitFor(() -> app.gStudnetArray.stream().anyMatch(map -> "632".equals(map.get("U_ID")) && "0.0".equals(map.get("itemFenshu"))));
        // A newly built home now opens the scored group in the see screen instead.
        assertEquals(ScoreForGroupSeeActivity.class.getName(),
                open(Robolectric.buildActivity(MainActivity.class).setup().get(), 0).getComponent().getClassName());

        // the group once more, as a screen left open elsewhere would submit it
        final ScoreForGroupActivity again = Robolectric.buildActivity(ScoreForGroupActivity.class, intent).setup().get();
        // A second screen built from the same intent submits again, and the server's refusal must
        // show as an alert.
        submitFullMarks(again, "梁爽");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "成绩已经提交，请不要重复提交。".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    @Test
    public void keepsASocketGroupOpenWhenItsUploadFails() throws Exception {
        ScoreForGroupActivity g = group(home("judge6"), 0);
        // The exam server address is changed only after the screen has opened, so it is the upload
        // at submit that fails.
        g.getSharedPreferences("user_info", 0).edit().putString("osveip", "127.0.0.1:1").commit(); // the exam server is out of reach
        submitFullMarks(g, "罗斌,梁爽");
        waitFor(() -> "成绩提交失败，请检查您的网络状况，重新提交成绩".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // After the failure the screen stays open, so the judge can submit again.
        assertFalse(g.isFinishing());
    }

    @Test
    public void reportsASocketGroupOfAbsentStudentsAndGoesHome() throws Exception {
        ScoreForGroupActivity g = group(home("judge6"), 0);
        // With both students absent, submit opens the pad with no confirmation and goes home once
        // signed. The server then shows SE_Status 2 for the absent student.
        longPress(g, 0);
        longPress(g, 1);
        g.findViewById(R.id.submit).performClick();
        sign();
        assertEquals(MainActivity.class.getName(), shadowOf(g).getNextStartedActivity().getComponent().getClassName());
        waitFor(() -> "2".equals(student("105", "307", "632").get("SE_Status").getAsString()));
    }

    @Test
    public void opensOneStudentWithTheTimeOfItsSlot() throws Exception {
        // This judge's rows are single students. The first slot is running; the second has not
        // begun and carries 120000 as its scoring elapse time.
        MainActivity home = home("judge7");
        Intent first = open(home, 0);
        assertEquals(ScoreActivityForOsve.class.getName(), first.getComponent().getClassName());
        assertEquals(StudentTimeState.In.Get(), first.getBundleExtra("bundle").getInt("studentTimeState"));
        Intent second = open(home, 1); // the next slot has not begun
        assertEquals(StudentTimeState.Before.Get(), second.getBundleExtra("bundle").getInt("studentTimeState"));
        assertEquals(120000, second.getBundleExtra("bundle").getLong("scoreElapseTime"));
    }

    @Test
    public void showsTheStoredScoresOfAScoredGroup() throws Exception {
        ScoreForGroupActivity g = group(home("judge1"), 0);
        submitFullMarks(g, "张伟,刘洋");
        MainActivity back = (MainActivity) next(g);
        final GlobalSetting app = (GlobalSetting) g.getApplication();
        // The service runs only after the submit, so the stored scores upload here and both
        // statuses turn examined.
        running(app);
        waitFor(() -> "已考".equals(status(app, "601")) && "已考".equals(status(app, "602")));

        ListView list = (ListView) back.findViewById(R.id.list);
        assertEquals("已考", text(list.getAdapter().getView(0, null, list), R.id.itemZhuangtai1));
        // With the app's sheet cleared, the see screen must still show the stored totals, two
        // groups in its expandable list and the signature image.
        app.setMarkSheet(null); // the home's sheet request failed: the scores still show
        final Activity see = Robolectric.buildActivity(ScoreForGroupSeeActivity.class, open(back, 0)).setup().get();
        waitFor(() -> "S001".equals(text(see, R.id.TextXueHao)));
        assertEquals("第一组 共2人", text(see, R.id.groupInfo));
        assertEquals("50.0", text(see, R.id.TextZongFen));
        assertEquals("50.0", text(see, R.id.TextDeFen));
        assertEquals(2, ((ExpandableListView) see.findViewById(R.id.LVListView)).getExpandableListAdapter().getGroupCount());
        waitFor(() -> ((ImageView) see.findViewById(R.id.iv_sign)).getDrawable() != null);

        ((ListView) see.findViewById(R.id.LVListStundents)).performItemClick(null, 1, 1);
        waitFor(() -> "S002".equals(text(see, R.id.TextXueHao)));
        search(see, "张");
        waitFor(() -> "S001".equals(text(see, R.id.TextXueHao)));
    }
}
