/*
 * Drives the scan home of a socket-queued exam end to end under Robolectric, one test per role or
 * flow: the main judge working the queue, a scanned student checked against the called one, a
 * judge whose main flag is missing, an assistant following the main judge's line, and untouched
 * choice items on upload. Each test logs a judge in, acts on views by id, and polls with await
 * until background replies reach the screen or the shared student list. The two private helpers
 * build the compare screen from an intent and find a student's row in the application's list by
 * U_ID.
 */
package com.selroto.webview;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.handscore.model.MarkSheetNew;
import com.selroto.handosce.HandOsceLogin;
import com.selroto.handosce.R;
import com.selroto.webview.tools.SocThread;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.Socket;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The scan home of a queued exam on the line socket (exam 102 of the seed: judge2 main, judge3 assistant). */
public class ExamSocketTest extends ExamBase {

    /**
     * The queue starts with three unscored students. Calling starts a countdown on the call
     * button, which stays unclickable while it runs. Skipping moves to the next queued student,
     * and marking absent moves on again and drops the unscored count from 3 to 2.
     */
    @Test
    public void theMainJudgeCallsMovesAndMarksAbsentOnTheLine() throws Exception {
        final ScanScoreActivity home = login("judge2");
        assertEquals("待考考生", text(home, R.id.currentOrNext));
        assertEquals("吴敏", text(home, R.id.StudentName));
        assertEquals("3 人", text(home, R.id.no_score_student));
        home.findViewById(R.id.callStudent).performClick();
        await(() -> text(home, R.id.callStudent).endsWith("秒"));
        assertFalse(home.findViewById(R.id.callStudent).isClickable());
        home.findViewById(R.id.skip_current_student).performClick();
        confirm();
        await(() -> text(home, R.id.StudentName).equals("郑凯"));
        home.findViewById(R.id.miss_test).performClick();
        confirm();
        await(() -> text(home, R.id.StudentName).equals("冯丽") && text(home, R.id.no_score_student).equals("2 人"));
        assertEquals("缺考", row(home, "612").get("itemZhuangtai"));
        // Exiting with students left warns with that count. Confirming returns to the login screen
        // with CLEAR_TOP, clears the service's static socket thread and must leave no SocThread
        // alive.
        home.findViewById(R.id.TVExit).performClick();
        assertTrue(showing("当前还有2名考生未评分"));
        confirm();
        Intent back = shadowOf(home).getNextStartedActivity();
        assertEquals(HandOsceLogin.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertNull(UploadServiceForOsve.socketThread);
        // Every live thread in the process is checked, so a socket thread left running by any
        // screen fails the test, not only the service's own thread.
        await(() -> !Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof SocThread && t.isAlive()));
        // The home is torn down before the login screen gets the returned intent through
        // newIntent. The next login expects the line's queue to start at the third student, so the
        // skip and the absent mark must have been kept.
        this.home.pause().stop().destroy();
        loginScreen.newIntent(back);
        assertEquals("冯丽", text(logIn("judge2"), R.id.StudentName));
    }

    /**
     * Scanning a student other than the called one opens the compare screen with both names.
     * Cancel only closes it, and begin asks whether to replace the queued student before scoring
     * starts.
     */
    @Test
    public void aScannedStudentIsComparedWithTheCalledOne() throws Exception {
        ScanScoreActivity home = login("judge2");
        scan(home, "612", "S012", "郑凯", "6");
        scanToCompare compare = compare(started(home, null));
        assertEquals("吴敏", text(compare, R.id.sysName));
        assertEquals("郑凯", text(compare, R.id.scanName));
        compare.findViewById(R.id.cancel).performClick();
        assertTrue(compare.isFinishing());
        scan(home, "612", "S012", "郑凯", "6");
        compare = compare(started(home, null));
        compare.findViewById(R.id.beginExam).performClick();
        assertScreen(ScoreActivityForOsve.class, started(compare, "是否使用当前考生替换待考考生"));
        // Beginning puts the scanned student's id on the line and flips SE_Status: 1 for the begun
        // student, and 0 again for the one that was called.
        assertEquals("612", ((GlobalSetting) home.getApplication()).getSocketUID());
        await(() -> "1".equals(row(home, "612").get("SE_Status")) && "0".equals(row(home, "611").get("SE_Status")));
        // A student already begun goes straight to scoring. The student who was called now
        // compares but begins without the replace question.
        scan(home, "612", "S012", "郑凯", "6");
        assertScreen(ScoreActivityForOsve.class, started(home, null));
        scan(home, "611", "S011", "吴敏", "6");
        compare = compare(started(home, null));
        compare.findViewById(R.id.beginExam).performClick();
        assertScreen(ScoreActivityForOsve.class, shadowOf(compare).getNextStartedActivity());
        await(() -> "1".equals(row(home, "611").get("SE_Status")));
    }

    @Test
    public void aJudgeWithoutTheMainFlagIsTheMainJudge() throws Exception {
        // A login reply without IsMain and a cleared virtual setting must still give the
        // main-judge controls. The home is rebuilt so it reads the changed settings when it is
        // created.
        GlobalSetting app = (GlobalSetting) login("judge2").getApplication();
        app.getLoginItem().IsMain = null; // as a login reply without it
        app.setIsVirtual(null); // as a login to an empty list leaves it, with no number setting saved
        home.destroy();
        home = Robolectric.buildActivity(ScanScoreActivity.class).setup();
        assertEquals(View.VISIBLE, home.get().findViewById(R.id.mainJudges).getVisibility());
        // With the virtual setting at "0", a scan compares and begins as it does for a main judge.
        app.setIsVirtual("0");
        scan(home.get(), "611", "S011", "吴敏", "6");
        scanToCompare compare = compare(started(home.get(), null));
        compare.findViewById(R.id.beginExam).performClick();
        assertScreen(ScoreActivityForOsve.class, shadowOf(compare).getNextStartedActivity());
    }

    @Test
    public void anAssistantJudgeWaitsForTheMainJudge() throws Exception {
        final ScanScoreActivity home = login("judge3");
        // The assistant has no call button, and a scan only tells it to wait for the main judge.
        assertEquals(View.GONE, home.findViewById(R.id.callStudent).getVisibility());
        scan(home, "611", "S011", "吴敏", "6");
        await(() -> showing("请等待主评委开始考试"));
        // Plays the main judge on the stub's socket port. Each message is a command word, a space,
        // a JSON body and CRLF, and Identity names exam 102 before StudentBegin begins student
        // 611.
        try (Socket mainJudge = new Socket("127.0.0.1", server.getSocketPort())) {
            mainJudge.getOutputStream().write("Identity {\"ExamId\":\"102\"}\r\nStudentBegin {\"Student_ID\":\"611\"}\r\n".getBytes("UTF-8"));
            await(() -> "1".equals(row(home, "611").get("SE_Status")));
        }
        // the home's own reloads, every 5 s, keep the line's status as the login shows it
        final long reloaded = System.currentTimeMillis() + 6000;
        // Waits past one 5 s reload, so the checks below see the reloaded list and not only the
        // socket's update.
        await(() -> System.currentTimeMillis() > reloaded);
        assertEquals("已考", row(home, "611").get("itemZhuangtai"));
        assertEquals("2 人", text(home, R.id.no_score_student));
        // Once the student has begun, a scan skips the wait and opens scoring.
        scan(home, "611", "S011", "吴敏", "6");
        assertScreen(ScoreActivityForOsve.class, started(home, null));
    }

    @Test
    public void untouchedChoiceItemsGoUpWithTheirAnswer() throws Exception {
        // Submits from the floating button with no item touched, then checks the server's score
        // result and the answer stored for the first child item.
        ScanScoreActivity home = login("judge2");
        scan(home, "611", "S011", "吴敏", "6");
        scanToCompare compare = compare(started(home, null));
        compare.findViewById(R.id.beginExam).performClick();
        ScoreActivityForOsve score = Robolectric.buildActivity(ScoreActivityForOsve.class,
                shadowOf(compare).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle(); // the floating 提交 takes clicks once laid out
        ((View) score.findViewById(R.id.iv_shine).getParent()).performClick();
        GroupExamTest.sign();
        await(() -> "1".equals(scoreOnServer("102", "611").get("result").getAsString()));
        // 判断意识, a yes/no item left at full marks, goes up with its "yes"
        MarkSheetNew.children_item yesNo = ((GlobalSetting) home.getApplication()).getMarkSheet().mark_sheet_list.get(0)
                .item_list.get(0).children_item_list.get(0);
        // The expected id is detail 1 of the first child of the first item of the first sheet,
        // read from the app's own mark sheet.
        assertEquals(yesNo.item_detail_list.get(1).MSIRD_ID, answerOnServer("102", "611", 0, 0));
    }

    /**
     * The intent is checked first, so a wrong screen fails at the assertion rather than while it
     * is being built.
     */
    private static scanToCompare compare(Intent open) {
        assertScreen(scanToCompare.class, open);
        return Robolectric.buildActivity(scanToCompare.class, open).setup().get();
    }

    /**
     * Linear search by U_ID. It returns null when no row matches, which makes a caller's get
     * throw.
     */
    private static HashMap<String, Object> row(ScanScoreActivity home, String student) {
        for (HashMap<String, Object> row : ((GlobalSetting) home.getApplication()).getStudentList()) {
            if (student.equals(row.get("U_ID"))) {
                return row;
            }
        }
        return null;
    }
}
