package com.selroto.handosce;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selroto.handosce.Fragment.LocalFragment;
import com.selroto.handosce.Fragment.OnLineFragment;
import com.selroto.handosce.Fragment.ScoredFragment;
import com.selroto.handosce.tools.SearchViewTops;
import com.selroto.webview.GlobalSetting;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;

import static com.selroto.handosce.MainScreenTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The online tab: the server's sheets, paged, searched, filtered and sorted; preview and download. */
public class OnlineTabTest extends AppTest {

    @BeforeClass
    public static void importSheets() throws Exception {
        for (int i = 1; i <= 8; i++) {
            post("/api/MarketItemApi/ImportMarksheet", "UID", "1", "FileExt", "xls",
                    "MarksheetFile", Base64.getEncoder().encodeToString(xls("评分表" + i)));
        }
    }

    /**
     * Pulls the list down past the header's trigger and lets the delayed reload run to its end (progress closed);
     * true when the header has stopped refreshing.
     */
    static boolean pull(ListView list) throws Exception {
        pullDown(list);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return !((TextView) list.getAdapter().getView(0, null, list)).getText().toString().startsWith("正在刷新");
    }

    static void pullDown(ListView list) {
        for (int[] move : new int[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
            list.onTouchEvent(MotionEvent.obtain(0, 0, move[0], 0, move[1], 0));
        }
    }

    /** The servers' address that the app holds now leads nowhere. */
    static void unreachable() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
                .putString("ipconfig", "127.0.0.1:" + closed.getLocalPort()).commit();
    }

    /** Logs a judge in by the judge's code: user id, name, true name, type 4 and the group id, split by \u0001. */
    static Intent judge() throws Exception {
        HandOsceLogin login = Robolectric.buildActivity(HandOsceLogin.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_enter).performClick();
        login.findViewById(R.id.login_scan).performClick();
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "1\u0001teacher\u0001李明\u00014\u00017"));
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void listsPagesNewestFirstAndLoadsMoreOrRefreshes() throws Exception {
        final ListView list = online(logIn("teacher", "abc123"));
        assertEquals(10, names(list).size());
        assertEquals(Arrays.asList("静脉输液", "心肺复苏"), names(list).subList(8, 10));
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> names(list).size() == 11);
        View first = row(list, "病史采集");
        assertEquals("24-05-06 09:00", text(first, R.id.department));
        assertEquals("已下载", text(first, R.id.down));
        assertTrue(pull(list));
        waitFor(() -> names(list).size() == 10);
    }

    @Test
    public void searchesFiltersByKindAndSorts() throws Exception {
        HandOsceMainActivity main = logIn("teacher", "abc123");
        final ListView list = online(main);
        View tab = fragment(main, OnLineFragment.class).getView();
        assertEquals(50, ScoredTabTest.drag(tab, 50));
        tab.findViewById(R.id.sequence).performClick();
        assertEquals("心肺复苏", names(list).get(0));
        tab.findViewById(R.id.sequence).performClick();
        assertEquals("静脉输液", names(list).get(8));

        SearchViewTops search = (SearchViewTops) tab.findViewById(R.id.searchView);
        search.setText("心肺");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> names(list).equals(Arrays.asList("心肺复苏")));
        search.setText("无此表");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> names(list).isEmpty());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.nodata).getVisibility());

        waitFor(() -> ((Spinner) tab.findViewById(R.id.spinner_online)).getCount() == 4);
        ((Spinner) tab.findViewById(R.id.spinner_online)).setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        tab.findViewById(R.id.select_online).performClick();
        waitFor(() -> names(list).equals(Arrays.asList("静脉输液")));
        // refreshing the filter with an empty name box stays usable
        assertTrue(pull(list));
        assertTrue(pull(list));
    }

    @Test
    public void aNetworkErrorOffersARetry() throws Exception {
        Intent intent = logIn(Robolectric.buildActivity(HandOsceLogin.class).setup().get(), "teacher", "abc123");
        unreachable();
        HandOsceMainActivity main = open(intent);
        ok("网络连接错误。");
        View tab = fragment(main, OnLineFragment.class).getView();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.listNoData).getVisibility());
        main.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
                .putString("ipconfig", "127.0.0.1:" + server.getPort()).commit();
        tab.findViewById(R.id.Network_Error).performClick();
        assertEquals(10, names(online(main)).size());
    }

    @Test
    public void aJudgesNetworkErrorIsShown() throws Exception {
        Intent intent = judge();
        unreachable();
        HandOsceMainActivity main = open(intent);
        ok("网络连接错误。");
        assertFalse(((Dialog) ReflectionHelpers.getField(fragment(main, OnLineFragment.class), "mProgressHUD")).isShowing());
    }

    @Test
    public void leavingWhileTheListLoadsIsQuiet() throws Exception {
        Intent intent = logIn(Robolectric.buildActivity(HandOsceLogin.class).setup().get(), "teacher", "abc123");
        ActivityController<HandOsceMainActivity> main = Robolectric.buildActivity(HandOsceMainActivity.class, intent).setup();
        ListView list = online(main.get());
        final OnLineFragment tab = fragment(main.get(), OnLineFragment.class);
        final Object infos = ReflectionHelpers.getField(tab, "infos");
        // a pull (it reloads 2 s later) and a search under way when the screen goes, as on a turn of the device
        pullDown(list);
        SearchViewTops search = (SearchViewTops) tab.getView().findViewById(R.id.searchView);
        search.setText("心肺");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        main.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> ReflectionHelpers.getField(tab, "infos") != infos);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void previewsARowAndDownloadsItIntoTheLocalTab() throws Exception {
        HandOsceMainActivity main = logIn("teacher", "abc123");
        final ListView list = online(main);
        SearchViewTops search = (SearchViewTops) fragment(main, OnLineFragment.class).getView().findViewById(R.id.searchView);
        search.setText("静脉");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> names(list).equals(Arrays.asList("静脉输液")));
        list.performItemClick(rows(list).get(0), 1, 0);
        Intent preview = shadowOf(main).getNextStartedActivity();
        assertEquals("1", preview.getStringExtra("parent"));
        assertNull(preview.getStringExtra("downed"));
        PreviewActivity shown = Robolectric.buildActivity(PreviewActivity.class, preview).setup().get();
        assertEquals("30", text(shown.getWindow().getDecorView(), R.id.total_score));

        row(list, "静脉输液").findViewById(R.id.down).performClick();
        waitFor(() -> "下载成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(post("/api/MarketItemApi/SelectMarkSheetFavorite", "UID", "1", "pageIndex", "0", "pageSize", "100")
                .contains("\"MS_ID\":\"3\""));
        assertEquals("已下载", text(row(list, "静脉输液"), R.id.down));
        shadowOf(Looper.getMainLooper()).idle();
        ListView local = list(fragment(main, LocalFragment.class));
        assertFalse(fragment(main, LocalFragment.class).isHidden());
        assertTrue(names(local).contains("静脉输液"));
        list.performItemClick(rows(list).get(0), 1, 0);
        assertEquals("1", shadowOf(main).getNextStartedActivity().getStringExtra("downed"));
    }

    @Test
    public void thePreviewsDownloadLeavesTheScreenFreeAndIsRetriedWithTheJudgeId() throws Exception {
        HandOsceMainActivity main = logIn("examiner", "abc123");
        ListView list = online(main);
        ((GlobalSetting) main.getApplication()).setU_ID("99");
        list.performItemClick(row(list, "心肺复苏"), names(list).indexOf("心肺复苏") + 1, 0);
        final PreviewActivity shown = Robolectric.buildActivity(PreviewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shown.findViewById(R.id.more).performClick();
        ExportTest.menu("下载");
        // the tap returns at once; the sheet is stored when the server has answered
        assertFalse(shown.isFinishing());
        waitFor(shown::isFinishing);
        assertEquals("下载成功", ShadowToast.getTextOfLatestToast());
        assertTrue(column("marksheet", "marksheet_name").contains("心肺复苏"));
    }

    @Test
    public void aDownloadRefusedForTheAccountIsRetriedWithTheJudgeId() throws Exception {
        HandOsceMainActivity main = logIn("teacher", "abc123");
        ListView list = online(main);
        // an account id the server refuses, beside the judge id (PW_ID) it knows
        ((GlobalSetting) main.getApplication()).setU_ID("99");
        row(list, "心肺复苏").findViewById(R.id.down).performClick();
        waitFor(() -> "已下载".equals(text(row(list, "心肺复苏"), R.id.down)));
        assertTrue(column("marksheet", "marksheet_name").contains("心肺复苏"));
    }

    @Test
    public void downloadsAfterATapOnADownloadedRowWithoutWaitingAndStoresNoneTheServerMissed() throws Exception {
        post("/api/MarketItemApi/ShareMarkSheetToCloud", "MS_ID", "3");
        HandOsceMainActivity main = logIn("examiner", "abc123");
        final ListView list = online(main);
        SearchViewTops search = (SearchViewTops) fragment(main, OnLineFragment.class).getView().findViewById(R.id.searchView);
        for (String name : new String[]{"病史采集", "心肺复苏"}) {
            search.setText(name);
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            waitFor(() -> names(list).equals(Arrays.asList(name)));
            row(list, name).findViewById(R.id.down).performClick();
        }
        waitFor(() -> "已下载".equals(text(row(list, "心肺复苏"), R.id.down)));
        assertTrue(column("marksheet", "marksheet_name").contains("心肺复苏"));

        tab(main, R.id.lable1, OnLineFragment.class);
        search.setText("静脉");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> names(list).equals(Arrays.asList("静脉输液")));
        // a server that takes the request and never answers, then goes away
        ServerSocket silent = new ServerSocket(0);
        main.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
                .putString("ipconfig", "127.0.0.1:" + silent.getLocalPort()).commit();
        final View down = row(list, "静脉输液").findViewById(R.id.down);
        down.performClick();
        assertFalse(down.isEnabled());
        silent.close();
        waitFor(down::isEnabled);
        assertFalse("已下载".equals(text(row(list, "静脉输液"), R.id.down)));
        assertFalse(column("marksheet", "marksheet_name").contains("静脉输液"));
    }

    @Test
    public void aJudgeGetsTheGroupsFirstSheetInTheLocalTab() throws Exception {
        HandOsceMainActivity main = open(judge());
        waitFor(() -> fragment(main, LocalFragment.class) != null);
        ListView local = list(fragment(main, LocalFragment.class));
        waitFor(() -> names(local).contains("心肺复苏"));
        assertNull(fragment(main, ScoredFragment.class));
        // pull to refresh, which does nothing for a judge, stays usable
        assertTrue(pull(list(fragment(main, OnLineFragment.class))));
        assertTrue(pull(list(fragment(main, OnLineFragment.class))));
    }
}
