/*
 * Tests the screen that opens when a sheet row of the scored tab is tapped. It shows the sheet's
 * students, and the time, score and signature of the one selected. It also sends a comment to the
 * selected student and deletes scores, closing once no row is left. detail() gets there by logging
 * in through ScoredTabTest.scoredTab, clicking a list row and building the activity from the
 * intent that click recorded; students() returns the student list the tests click and long-click.
 * Most checks read both the local studentinfo table (count) and the server's reply (post), so they
 * depend on the three "examiner" scores that the login pulls.
 */
package com.selroto.handosce;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.handscore.model.MarkSheetNew;
import com.selroto.db.DBHelper;
import com.selroto.handosce.tools.Tools;
import com.selroto.webview.GlobalSetting;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.selroto.handosce.ScoredTabTest.count;
import static com.selroto.handosce.ScoredTabTest.post;
import static com.selroto.handosce.ScoredTabTest.scoredTab;
import static com.selroto.handosce.ScoredTabTest.search;
import static com.selroto.handosce.ScoredTabTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScoredDetailTest extends AppTest {

    /** Logs in and opens the detail of the scored tab's row (0 心肺复苏, 1 病史采集). */
    static ScoredDetailActivity detail(int row) throws Exception {
        HandOsceMainActivity main = scoredTab(false);
        // The scored list has a header view, so list position 0 is the header and data row r sits
        // at position r + 1; for example, row 1 (病史采集) is clicked at position 2.
        ScoredTabTest.list(main).performItemClick(null, row + 1, 0);
        // Robolectric records a started activity but does not run it, so the recorded intent is
        // taken and the detail screen is built from it through setup().
        return Robolectric.buildActivity(ScoredDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static ListView students(ScoredDetailActivity d) {
        return (ListView) d.findViewById(R.id.LVList);
    }

    @Test
    public void showsTheSheetsStudentsAndTheSelectedOnesScore() throws Exception {
        ScoredDetailActivity d = detail(1);
        View v = d.getWindow().getDecorView();
        assertEquals("病史采集", text(v, R.id.PingFenBiaoName));
        // 病史采集 holds two scores; the first listed is selected on opening, which gives the 10:10
        // time and the 35.0 of 50.
        assertEquals(2, students(d).getAdapter().getCount());
        assertEquals("2024-06-03 10:10:00", text(v, R.id.time));
        assertEquals("35.0/50", text(v, R.id.score));
        assertEquals(2, ((ExpandableListView) d.findViewById(R.id.LVListMore)).getExpandableListAdapter().getGroupCount());
        // Position 1 selects the second student, and the time, score and signature switch to that
        // row's values.
        students(d).performItemClick(null, 1, 1);
        assertEquals("2024-06-03 09:30:00", text(v, R.id.time));
        assertEquals("44.0/50", text(v, R.id.score));
        assertNotNull(d.findViewById(R.id.sign).getBackground());
    }

    @Test
    public void aCommentAfterASearchGoesToTheFoundStudent() throws Exception {
        final ScoredDetailActivity d = detail(1);
        // Only the student whose name holds "王" survives the filter, and the header follows the
        // filtered row (44.0) rather than the first row of the full list.
        search((EditText) d.findViewById(R.id.edit_search), "王");
        assertEquals(1, students(d).getAdapter().getCount());
        assertEquals("44.0/50", text(d.getWindow().getDecorView(), R.id.score));
        // the canned remarks come from the exam server, whose address the login screen stores
        d.getSharedPreferences("user_info", 0).edit().putString("osveip", "127.0.0.1:" + server.getPort()).commit();
        ListView items = (ListView) d.findViewById(R.id.LVListMore);
        ListAdapter a = items.getAdapter();
        ((ViewGroup) a.getView(a.getCount() - 1, null, items)).getChildAt(0).performClick();
        Intent asked = shadowOf(d).getNextStartedActivity();
        final CommentActivity comment = Robolectric.buildActivity(CommentActivity.class, asked).setup().get();
        final GridView remarks = (GridView) comment.findViewById(R.id.comGrid);
        // The remarks arrive from the server after the screen is set up, so the grid has no
        // adapter at first.
        waitFor(() -> remarks.getAdapter() != null);
        remarks.performItemClick(null, 1, 1);
        comment.findViewById(R.id.submit).performClick();
        // The comment screen finishes with result code 1, which is passed back by hand because
        // Robolectric does not deliver results between separately built activities.
        assertEquals(1, shadowOf(comment).getResultCode());
        shadowOf(d).receiveResult(asked, 1, shadowOf(comment).getResultIntent());
        // The remark is written to 王芳, the student the search left, and not to the student first
        // in the unfiltered list.
        waitFor(() -> count(d, "select count(*) from studentinfo where name = '王芳' and remark = '沟通到位'") == 1);
        // The same remark must also reach the server's copy of sheet 2.
        assertTrue(post("/api/SocreInfoApi/SearchSocre", "pwID=2&pageIndex=1&pageSize=50").contains("沟通到位"));
    }

    @Test
    public void deletesScoresAndClosesWhenNoneIsLeft() throws Exception {
        final ScoredDetailActivity d = detail(1);
        // 王芳 is selected first, so deleting row 0 (赵强) removes a row other than the selected one.
        students(d).performItemClick(null, 1, 1);
        students(d).getOnItemLongClickListener().onItemLongClick(students(d), null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deletion runs asynchronously, so the test waits for the list to shrink from two rows to
        // one.
        waitFor(() -> students(d).getAdapter().getCount() == 1);
        assertEquals(0, count(d, "select count(*) from studentinfo where name = '赵强'"));
        assertFalse(post("/api/SocreInfoApi/SearchSocre", "pwID=2&pageIndex=1&pageSize=50").contains("赵强"));
        // After the deletion the header still shows the remaining row's 44.0.
        assertEquals("44.0/50", text(d.getWindow().getDecorView(), R.id.score));
        // the share goes on with the row left
        ExportTest.storage(1000);
        d.findViewById(R.id.share).performClick();
        ExportTest.share(R.id.email);
        // Cell (1, 1) of the mailed sheet holds the one student still listed.
        assertEquals("王芳", ExportTest.mailed(d).getCell(1, 1).getContents());
        // Deleting the last row must finish the activity.
        students(d).getOnItemLongClickListener().onItemLongClick(students(d), null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(d::isFinishing);
    }

    @Test
    public void aCommentUploadEndingAfterTheScreenStopsIsStored() throws Exception {
        HandOsceMainActivity main = scoredTab(false);
        // Position 2 is data row 1 (病史采集), opened by hand so the controller can be kept for pause
        // and stop.
        ScoredTabTest.list(main).performItemClick(null, 2, 0);
        ActivityController<ScoredDetailActivity> c = Robolectric.buildActivity(ScoredDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        final ScoredDetailActivity d = c.get();
        // The comment goes to the selected student, which on opening is 赵强, the first listed.
        d.editComment("沟通到位");
        // Stopping the screen before the upload ends must not lose the local write that the next
        // line waits for.
        c.pause().stop();
        waitFor(() -> count(d, "select count(*) from studentinfo where name = '赵强' and remark = '沟通到位'") == 1);
    }

    @Test
    public void aGuestsDeletionShowsTheRowLeft() throws Exception {
        // A guest pulls no scores, so the two scores inserted below are the only ones shown.
        final HandOsceMainActivity main = scoredTab(true);
        MarkSheetNew.MarkData sheet = new Gson().fromJson(GlobalSetting.TESTMarkSheet, MarkSheetNew.class).mark_sheet_list.get(0);
        for (int i = 1; i <= 2; i++) {
            ContentValues score = new ContentValues();
            score.put("name", "student" + i);
            score.put("score", 30 + i);
            score.put("markdata", Tools.saveObject(sheet));
            score.put("image", new byte[0]);
            // osce_user_name "-1" and upload "0" mark the rows as a guest's unsent scores, both on
            // the built-in test sheet.
            score.put("osce_user_name", "-1");
            score.put("osce_time", "2024-07-0" + i + " 08:00:00");
            score.put("upload", "0");
            new DBHelper(main).getWritableDatabase().insert("studentinfo", null, score);
        }
        // Switching to the first tab and back to the scored tab makes it reload the inserted rows.
        main.findViewById(R.id.lable1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.lable3).performClick();
        // Both rows share one sheet, so the scored tab groups them into a single row.
        waitFor(() -> ScoredTabTest.rows(main) == 1);
        ScoredTabTest.list(main).performItemClick(null, 1, 0);
        ScoredDetailActivity d = Robolectric.buildActivity(ScoredDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        View v = d.getWindow().getDecorView();
        // The time shown on opening belongs to the row that the deletion below leaves.
        String left = text(v, R.id.time);
        students(d).performItemClick(null, 1, 1);
        // Position 1 is deleted while it is selected, and the screen must fall back to showing the
        // remaining row.
        students(d).getOnItemLongClickListener().onItemLongClick(students(d), null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the deletion and the list refresh finish before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, students(d).getAdapter().getCount());
        assertEquals(left, text(v, R.id.time));
    }
}
