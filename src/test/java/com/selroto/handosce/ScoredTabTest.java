/*
 * Shared helpers and tests for the main screen's scored tab. scoredTab accepts the privacy dialog
 * and logs in as guest or "examiner". It builds the main activity from the intent the login
 * started, waits until the pulled scores are in studentinfo and the list is filled, and keeps the
 * controller so a test can pause, stop and restart that same screen. The other helpers query the
 * local database, find a fragment and its list, unwrap the list's header adapter, act out the
 * keyboard closing for a search, drag the filter button, and POST a form to the test server.
 * ScoredDetailTest imports these helpers, so changing them affects both test classes.
 */
package com.selroto.handosce;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selroto.db.DBHelper;
import com.selroto.handosce.Fragment.ScoredFragment;
import com.selroto.webview.ScoreActivity;
import com.selroto.webview.UploadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScoredTabTest extends AppTest {
    /** The main screen that scoredTab opened last. */
    static ActivityController<HandOsceMainActivity> controller;

    /** Logs in (the guest by the guest button, else "examiner", who has scored), waits until the user's scores are pulled, opens the scored tab. */
    static HandOsceMainActivity scoredTab(boolean guest) throws Exception {
        final HandOsceLogin login = Robolectric.buildActivity(HandOsceLogin.class).setup().get();
        // The login screen opens with a privacy dialog, and btn_enter has to be clicked before the
        // login buttons are used.
        Dialog privacy = ShadowDialog.getLatestDialog();
        privacy.findViewById(R.id.btn_enter).performClick();
        if (guest) {
            login.findViewById(R.id.login_tourist).performClick();
        } else {
            ((EditText) login.findViewById(R.id.username)).setText("examiner");
            ((EditText) login.findViewById(R.id.password)).setText("abc123");
            login.findViewById(R.id.login1).performClick();
        }
        // Login finishes asynchronously, so the main screen's intent appears only after the reply
        // comes back.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        // The controller is stored so that theFilterButton… can later pause, stop and restart this
        // activity.
        final HandOsceMainActivity main = (controller = Robolectric.buildActivity(HandOsceMainActivity.class,
                shadowOf(login).getNextStartedActivity()).setup()).get();
        // "examiner" has three scores on the server and the guest has none; the local table must
        // reach that count before the tab is opened.
        final int pulled = guest ? 0 : 3;
        waitFor(() -> count(main, "select count(*) from studentinfo") == pulled);
        main.findViewById(R.id.lable3).performClick();
        // The fragment's view and adapter are created after the click, so both are checked for
        // null before rows is called; three scores across two sheets give two rows.
        waitFor(() -> list(main) != null && list(main).getAdapter() != null && rows(main) == (guest ? 0 : 2));
        return main;
    }

    static int count(Activity a, String sql) {
        // Reads column 0 of the first result row, so the query must return one row, as a count(*)
        // does; the cursor is closed, but the helper is not.
        Cursor c = new DBHelper(a).getReadableDatabase().rawQuery(sql, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /**
     * Returns the first added fragment of the class, or null when none is added, which list()
     * depends on.
     */
    static <T extends Fragment> T fragment(Activity main, Class<T> tab) {
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (tab.isInstance(f)) {
                return tab.cast(f);
            }
        }
        return null;
    }

    static ListView list(Activity main, Class<? extends Fragment> tab) {
        Fragment f = fragment(main, tab);
        // Gives null until the fragment is added and its view is created, letting callers poll for
        // the list.
        return f == null || f.getView() == null ? null : (ListView) f.getView().findViewById(R.id.list1);
    }

    static ListView list(Activity main) {
        return list(main, ScoredFragment.class);
    }

    static int rows(Activity main) {
        // The raw adapter counts the header too, so the wrapped adapter is read to get data rows
        // alone.
        return ((HeaderViewListAdapter) list(main).getAdapter()).getWrappedAdapter().getCount();
    }

    /** The row view of the scored list's data position i, as the list binds it. */
    static View row(Activity main, int i) {
        ListAdapter a = ((HeaderViewListAdapter) list(main).getAdapter()).getWrappedAdapter();
        // Binds a fresh view (convertView null) for position i, so the row can be read even when
        // it is not laid out on screen.
        return a.getView(i, null, list(main));
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Types into a search field and closes the soft keyboard (the window's visible frame shrinks, then grows back), which is when the screens filter. */
    static void search(EditText field, String text) {
        field.setText(text);
        // Halving the display height and dispatching a layout acts out the keyboard opening;
        // restoring it and dispatching again acts out the keyboard closing, which triggers the
        // filter.
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        int height = field.getRootView().getHeight();
        display.setHeight(height / 2);
        field.getViewTreeObserver().dispatchOnGlobalLayout();
        display.setHeight(height);
        field.getViewTreeObserver().dispatchOnGlobalLayout();
        // Running the main looper lets the filtering posted by the layout listener finish before
        // the caller counts rows.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Drags the tab's filter button dx pixels to the right and gives the left margin it keeps. */
    static int drag(View tab, int dx) {
        // Sends down at x 10, a move to 10 + dx and an up there, all at y 10; for example, dx 50
        // ends at x 60 and should leave a left margin of 50.
        for (int[] move : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 10 + dx}, {MotionEvent.ACTION_UP, 10 + dx}}) {
            tab.findViewById(R.id.select).dispatchTouchEvent(MotionEvent.obtain(0, 0, move[0], move[1], 10, 0));
        }
        return ((ViewGroup.MarginLayoutParams) tab.findViewById(R.id.select_view).getLayoutParams()).leftMargin;
    }

    /** Posts a form to the servers' stand-in and returns its reply. */
    static String post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
        // setDoOutput makes the connection a POST that carries the form as its body.
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes("UTF-8"));
        // The "\\A" delimiter makes next() return the whole body at once; an empty reply makes
        // Scanner throw NoSuchElementException.
        return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    @Test
    public void listsTheScoresBySheetNewestFirstAndFillsTheKindPanel() throws Exception {
        HandOsceMainActivity main = scoredTab(false);
        // 心肺复苏 holds the newest score, so it comes before 病史采集, which groups two scores.
        assertEquals("心肺复苏", text(row(main, 0), R.id.marksheetName));
        assertEquals("1人次", text(row(main, 0), R.id.personCounts));
        assertEquals("病史采集", text(row(main, 1), R.id.marksheetName));
        assertEquals("2人次", text(row(main, 1), R.id.personCounts));
        // The kind spinner is filled only after the filter panel is opened, so its adapter is
        // awaited.
        fragment(main, ScoredFragment.class).getView().findViewById(R.id.select).performClick();
        final Spinner kinds = (Spinner) fragment(main, ScoredFragment.class).getView().findViewById(R.id.spinner_online);
        waitFor(() -> kinds.getAdapter() != null);
        assertEquals(4, kinds.getAdapter().getCount());
        assertEquals("急救", kinds.getAdapter().getItem(2));
    }

    @Test
    public void theKindPanelQueriesTheScoredSheetsOfAKind() throws Exception {
        HandOsceMainActivity main = scoredTab(false);
        View tab = fragment(main, ScoredFragment.class).getView();
        tab.findViewById(R.id.select).performClick();
        final Spinner kinds = (Spinner) tab.findViewById(R.id.spinner_online);
        waitFor(() -> kinds.getAdapter() != null);
        // kinds: 0 全部, 1 内科 (病史采集), 2 急救 (心肺复苏), 3 护理 (no scores)
        for (String[] query : new String[][]{{"1", "病史", "[病史采集]"}, {"3", "", "[]"}, {"0", "", "[心肺复苏, 病史采集]"}}) {
            // Running the looper after setSelection lets the spinner's selection listener fire
            // before the query is sent.
            kinds.setSelection(Integer.parseInt(query[0]));
            shadowOf(Looper.getMainLooper()).idle();
            ((EditText) tab.findViewById(R.id.edit_kind)).setText(query[1]);
            tab.findViewById(R.id.select_online).performClick();
            List<String> names = new ArrayList<>();
            for (int i = 0; i < rows(main); i++) {
                names.add(text(row(main, i), R.id.marksheetName));
            }
            // Sorting makes the comparison ignore the order rows arrive in; as Java strings, 心肺复苏
            // sorts before 病史采集.
            Collections.sort(names);
            assertEquals(query[2], names.toString());
            // The empty view must show exactly when the query returns no sheet.
            assertEquals(names.isEmpty() ? View.VISIBLE : View.GONE, list(main).getEmptyView().getVisibility());
        }
        kinds.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        tab.findViewById(R.id.select_online).performClick();
        // Position 1 is the first data row, which is 病史采集, the only sheet of kind 1.
        list(main).performItemClick(null, 1, 0);
        ScoredDetailActivity detail = Robolectric.buildActivity(ScoredDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // the student rows of 病史采集 (a test before may have added one), as the detail lists them
        ListView students = (ListView) detail.findViewById(R.id.LVList);
        int zhao = 0;
        // Each adapter item is a Map with a "name" key; the loop runs past the end if 赵强 is
        // absent.
        while (!"赵强".equals(((Map<?, ?>) students.getAdapter().getItem(zhao)).get("name"))) {
            zhao++;
        }
        students.performItemClick(null, zhao, zhao);
        assertEquals("35.0/50", text(detail.getWindow().getDecorView(), R.id.score));
        // The selected student's remark is held in the private field comment, which is read by
        // reflection.
        assertEquals("问诊条理清楚", ReflectionHelpers.getField(detail, "comment"));
    }

    @Test
    public void aSearchOpensTheMatchedSheet() throws Exception {
        HandOsceMainActivity main = scoredTab(false);
        search((EditText) fragment(main, ScoredFragment.class).getView().findViewById(R.id.searchView), "病史");
        assertEquals(1, rows(main));
        list(main).performItemClick(null, 1, 0);
        ScoredDetailActivity detail = Robolectric.buildActivity(ScoredDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("病史采集", text(detail.getWindow().getDecorView(), R.id.PingFenBiaoName));
    }

    @Test
    public void reloadsWhenTheUploadServiceHasSentANewScore() throws Exception {
        final HandOsceMainActivity main = scoredTab(false);
        // a new score of the same sheet, stored unsent as the scoring screen stores it
        new DBHelper(main).getWritableDatabase().execSQL("insert into studentinfo (name, number, score, markdata, image,"
                + " osce_user_name, osce_time, upload, pw_id, uid, remark, marksheet_name, group_id) select '钱明', '',"
                + " 40, markdata, image, osce_user_name, '2024-07-01 08:00:00', '0', pw_id, 'u1', '', marksheet_name,"
                + " group_id from studentinfo where name = '王芳'");
        // startCommand(0, 1) passes flags 0 and start id 1 and starts the service's upload work.
        UploadService upload = Robolectric.buildService(UploadService.class, new Intent()).create().startCommand(0, 1).get();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(main, UploadService.class);
        // The shadow ActivityManager is made to list UploadService among the running services.
        shadowOf((ActivityManager) main.getSystemService(Activity.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        waitFor(() -> text(row(main, 0), R.id.personCounts).equals("3人次"));
        ((Timer) ReflectionHelpers.getField(upload, "timer")).cancel();
        assertEquals("病史采集", text(row(main, 0), R.id.marksheetName));
        // The new score must also have reached the server's sheet 2.
        assertTrue(post("/api/SocreInfoApi/SearchSocre", "pwID=2&pageIndex=1&pageSize=50").contains("钱明"));
    }

    @Test
    public void previewsTheSheetsNewestScore() throws Exception {
        HandOsceMainActivity main = scoredTab(false);
        // Row 1 is 病史采集, whose newest score is 赵强's 35.0 of 50, the one the preview must show.
        row(main, 1).findViewById(R.id.preview).performClick();
        ScoreViewShowActivity view = Robolectric.buildActivity(ScoreViewShowActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        View v = view.getWindow().getDecorView();
        assertEquals("病史采集", text(v, R.id.PingFenBiaoName));
        assertEquals("赵强", text(v, R.id.name));
        assertEquals("35.0", text(v, R.id.TextDeFen));
        assertEquals("50.0", text(v, R.id.TextZongFen));
    }

    @Test
    public void theFilterButtonFollowsADragAndAStopDuringAScanLookupKeepsOneReceiver() throws Exception {
        final HandOsceMainActivity main = scoredTab(false);
        ScoredFragment scored = fragment(main, ScoredFragment.class);
        assertEquals(50, drag(scored.getView(), 50));
        // mActions maps each action to its receivers; the number listening to "score" is kept to
        // compare after the restart.
        Map<?, ?> actions = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(main), "mActions");
        int receivers = ((List<?>) actions.get("score")).size();
        // the screen stops (screen off) while the scanned sheet is looked up; the lookup still opens it
        scored.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "http://x/share?msid=2"));
        controller.pause().stop();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(ScoreActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Restarting must not register the "score" receiver a second time, so the count must match
        // the one taken before.
        controller.restart();
        assertEquals(receivers, ((List<?>) actions.get("score")).size());
    }

    @Test
    public void aGuestWithoutScoresSeesTheEmptyList() throws Exception {
        HandOsceMainActivity main = scoredTab(true);
        // A guest has no scores, so the list's empty view must show.
        assertEquals(View.VISIBLE, list(main).getEmptyView().getVisibility());
    }
}
