/*
 * Exercises the main screen's local tab against the local server and the app's database. Nine .xls
 * sheets are imported on the server once for the whole class. Each test logs in through
 * MainScreenTest's shared helpers and waits for the login pull to fill the marksheet table. It
 * then drives the tab's list, search box, kind spinner, long-press delete or preview share. Some
 * tests write rows straight into the marksheet table, to have sheets there that the login pull
 * would not store.
 */
package com.selroto.handosce;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.handscore.model.MarkSheet;
import com.handscore.model.MarkSheetNew;
import com.selroto.db.DatabaseManager;
import com.selroto.handosce.Fragment.LocalFragment;
import com.selroto.handosce.tools.SearchViewTops;
import com.selroto.handosce.tools.Tools;
import com.selroto.webview.GlobalSetting;
import com.selroto.webview.RegisterActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import static com.selroto.handosce.MainScreenTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The local tab: the sheets stored on the device, searched, filtered, sorted, paged and deleted. */
public class LocalTabTest extends AppTest {

    /**
     * Runs once before the tests of the class and posts sheets titled 评分表1 to 评分表9 for user 1;
     * each body carries the .xls bytes as Base64 because post sends form text.
     */
    @BeforeClass
    public static void importSheets() throws Exception {
        for (int i = 1; i <= 9; i++) {
            post("/api/MarketItemApi/ImportMarksheet", "UID", "1", "FileExt", "xls",
                    "MarksheetFile", Base64.getEncoder().encodeToString(xls("评分表" + i)));
        }
    }

    /**
     * Depth-first search for the first TextView whose whole text equals text: the view itself is
     * checked before its children, and null comes back when nothing matches.
     */
    static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // The loop condition fails at once for a view that is no ViewGroup, so leaves end the
        // recursion.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The listener gets i + 1 because rows leaves out the header at position 0; a name not in the
     * list gives index -1, and rows(list).get then throws.
     */
    static void longPress(ListView list, String name) {
        int i = names(list).indexOf(name);
        list.getOnItemLongClickListener().onItemLongClick(list, rows(list).get(i), i + 1, 0);
    }

    @Test
    public void listsPagesSortsSearchesAndFiltersTheStoredSheets() throws Exception {
        // a sheet stored by an older version of the app, in the old format
        MarkSheet.MarkData old = new MarkSheet.MarkData();
        old.MS_ID = "77";
        old.MS_Name = URLEncoder.encode("旧版评分表", "UTF-8");
        old.MS_CreateDate = "2020-01-01 08:00:00";
        old.item_list = new ArrayList<>();
        ContentValues row = new ContentValues();
        // Tools.saveObject turns the old-format object into the blob of the marksheet column;
        // MS_Name is URL-encoded, as in the other stored sheets.
        row.put("marksheet", Tools.saveObject(old));
        // Alternating column names and values: the loop steps by two, so columns[i] names the
        // column and columns[i + 1] is its value, e.g. i = 4 puts 护理 into msk_kind.
        String[] columns = {"osce_user_name", "1", "marksheet_name", "旧版评分表", "msk_kind", "护理", "group_id", "", "create_time", old.MS_CreateDate};
        for (int i = 0; i < columns.length; i += 2) {
            row.put(columns[i], columns[i + 1]);
        }
        DatabaseManager.getInstance().openDatabase().insert("marksheet", null, row);
        DatabaseManager.getInstance().closeDatabase();

        final HandOsceMainActivity main = logIn("teacher", "abc123");
        // The table must hold eleven rows, the one inserted above plus those the login pull
        // stores, and the kind names must be loaded, which the spinner filter below relies on.
        waitFor(() -> column("marksheet", "_id").size() == 11 && ((GlobalSetting) main.getApplication()).getListKindName() != null);
        View tab = tab(main, R.id.lable2, LocalFragment.class).getView();
        final ListView list = (ListView) tab.findViewById(R.id.list1);
        // The first page shows ten sheets, and the old one, last in this order, is not on it.
        assertEquals(10, names(list).size());
        assertFalse(names(list).contains("旧版评分表"));
        // The adapter's last item is the footer, and clicking it loads the next page; idleFor
        // moves the main looper clock two seconds so that delayed work posted by that load runs.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(11, names(list).size());
        assertEquals("旧版评分表", names(list).get(10));
        // The stored time 2020-01-01 08:00:00 is shown with a two-digit year and without seconds.
        assertEquals("20-01-01 08:00", text(rows(list).get(10), R.id.department));
        // Position 11 is row 10 plus the header; the opened screen gets the old sheet as a
        // MarkSheetNew.MarkData that keeps MS_ID 77.
        list.performItemClick(rows(list).get(10), 11, 0);
        assertEquals("77", ((MarkSheetNew.MarkData) shadowOf(main).getNextStartedActivity().getSerializableExtra("infos")).MS_ID);

        // The sequence button flips the order: the old sheet moves from last to first, and a
        // second press puts it back.
        tab.findViewById(R.id.sequence).performClick();
        assertEquals("旧版评分表", names(list).get(0));
        tab.findViewById(R.id.sequence).performClick();
        assertEquals("旧版评分表", names(list).get(10));

        SearchViewTops search = (SearchViewTops) tab.findViewById(R.id.searchView);
        // The search keeps the nine imported sheets and 旧版评分表, which all contain 评分表, and drops
        // 病史采集, leaving ten with the old sheet last.
        search.setText("评分表");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(10, names(list).size());
        assertEquals("旧版评分表", names(list).get(9));

        // Each pair is a spinner position and the one sheet that kind leaves. Position 1 gives
        // 病史采集, which the search above dropped, so the kind filter is not narrowed by that search.
        // The idle after setSelection lets the spinner's posted selection reach the tab before the
        // select button is pressed.
        for (String[] kind : new String[][]{{"1", "病史采集"}, {"3", "旧版评分表"}}) {
            ((Spinner) tab.findViewById(R.id.spinner_online)).setSelection(Integer.parseInt(kind[0]));
            shadowOf(Looper.getMainLooper()).idle();
            tab.findViewById(R.id.select_online).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList(kind[1]), names(list));
        }
    }

    @Test
    public void longPressDeletesASheetOnTheServerThenHere() throws Exception {
        // Made a favourite of user 1 before login, so the login pull stores 静脉输液 on the device.
        post("/api/MarketItemApi/SaveMarkSheetFavorite", "UID", "1", "MS_ID", "3");
        HandOsceMainActivity main = logIn("teacher", "abc123");
        waitFor(() -> column("marksheet", "marksheet_name").contains("静脉输液"));
        final ListView list = list(tab(main, R.id.lable2, LocalFragment.class));
        longPress(list, "静脉输液");
        // After confirming, the success toast is awaited; then the sheet must be gone from the
        // list, from the marksheet table and from user 1's favourites on the server.
        ok("确定删除?");
        waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(names(list).contains("静脉输液"));
        assertFalse(column("marksheet", "marksheet_name").contains("静脉输液"));
        assertFalse(post("/api/MarketItemApi/SelectMarkSheetFavorite", "UID", "1", "pageIndex", "0", "pageSize", "100")
                .contains("\"MS_ID\":\"3\""));
    }

    @Test
    public void aGuestStoresNothingAtLoginAndDeletesOnlyHere() throws Exception {
        HandOsceMainActivity main = logIn(null, null);
        ListView online = online(main);
        // A guest login stores no sheet, so the table starts empty and the sheet arrives only
        // through the online tab's download button.
        assertTrue(column("marksheet", "_id").isEmpty());
        row(online, "心肺复苏").findViewById(R.id.down).performClick();
        waitFor(() -> "下载成功".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idle();
        LocalFragment tab = fragment(main, LocalFragment.class);
        ListView list = list(tab);
        assertEquals(Arrays.asList("心肺复苏"), names(list));
        longPress(list, "心肺复苏");
        ok("确定删除?");
        // For the guest the toast is read right after confirming, without waiting; the emptied
        // list must then show the nodata view.
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertTrue(names(list).isEmpty());
        assertTrue(column("marksheet", "_id").isEmpty());
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.nodata).getVisibility());
    }

    @Test
    public void theGuestPromptOpensTheOneScreenRegistrationOnceAndItsAnswerReloadsTheList() throws Exception {
        HandOsceMainActivity main = logIn(null, null);
        LocalFragment tab = tab(main, R.id.lable2, LocalFragment.class);
        // Shows the guest prompt directly; accepting it starts RegisterActivity, and a second
        // getNextStartedActivity that gives null proves a single start.
        tab.dialog("游客需要注册");
        ok("游客需要注册");
        Intent oneScreen = shadowOf(main).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), oneScreen.getComponent().getClassName());
        assertNull(shadowOf(main).getNextStartedActivity());
        // a sheet stored while the registration is open shows once it answers 2
        MarkSheetNew.MarkData sheet = new MarkSheetNew.MarkData();
        sheet.MS_ID = "2";
        sheet.MS_Name = URLEncoder.encode("心肺复苏", "UTF-8");
        sheet.MS_CreateDate = "2024-05-06 09:00:00";
        ContentValues row = new ContentValues();
        row.put("marksheet", Tools.saveObject(sheet));
        // The row belongs to -1, the guest's user id, and sets no marksheet_name, so the name
        // shown can only come from the sheet in the blob.
        row.put("osce_user_name", "-1");
        row.put("create_time", sheet.MS_CreateDate);
        DatabaseManager.getInstance().openDatabase().insert("marksheet", null, row);
        DatabaseManager.getInstance().closeDatabase();
        // Result code 2 from the registration screen makes the tab reload and pick up the row
        // inserted meanwhile.
        shadowOf(main).receiveResult(oneScreen, 2, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("心肺复苏"), names(list(tab)));
    }

    @Test
    public void syncStoresInFullOnlyTheFavouritesMissingHere() throws Exception {
        // The examiner is user 2, whose pull at login stores 病史采集.
        HandOsceMainActivity main = logIn("examiner", "abc123");
        waitFor(() -> column("marksheet", "marksheet_name").contains("病史采集"));
        post("/api/MarketItemApi/SaveMarkSheetFavorite", "UID", "2", "MS_ID", "3");
        // SynchronousData is called directly, not through the UI. The table must then hold exactly
        // 病史采集 and 静脉输液, so the favourite already stored is not stored a second time.
        tab(main, R.id.lable2, LocalFragment.class).SynchronousData();
        waitFor(() -> column("marksheet", "marksheet_name").contains("静脉输液"));
        assertEquals(Arrays.asList("病史采集", "静脉输液"), column("marksheet", "marksheet_name"));
        // Reads the newest row's blob back with Java deserialization; a first item that has
        // children shows that the full sheet was stored.
        Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery("select marksheet from marksheet where _id = (select max(_id) from marksheet)", null);
        cursor.moveToFirst();
        Object stored = new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(0))).readObject();
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        assertFalse(((MarkSheetNew.MarkData) stored).item_list.get(0).children_item_list.isEmpty());
    }

    @Test
    public void theLocalTabOpensEmptyOnceTheUserIsLoggedOut() throws Exception {
        HandOsceMainActivity main = logIn("teacher", "abc123");
        waitFor(() -> column("marksheet", "marksheet_name").contains("病史采集"));
        // the settings' log out forgets the user, and the main screen stays behind the login screen
        ((GlobalSetting) main.getApplication()).setU_ID(null);
        assertTrue(names(list(tab(main, R.id.lable2, LocalFragment.class))).isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aRedrawnLocalTabListensOnce() throws Exception {
        HandOsceMainActivity main = logIn("teacher", "abc123");
        LocalFragment tab = tab(main, R.id.lable2, LocalFragment.class);
        // Reads LocalBroadcastManager's private map from action to registered receivers, to count
        // those for updataLocalData.
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        Map<String, List<?>> receivers = (Map<String, List<?>>) actions.get(LocalBroadcastManager.getInstance(main));
        int listening = receivers.get("updataLocalData").size();
        // Detaching and attaching with commitNow rebuilds the fragment's view at once; the count
        // must match the one before, so a rebuilt view does not register a second receiver.
        main.getFragmentManager().beginTransaction().detach(tab).commitNow();
        main.getFragmentManager().beginTransaction().attach(tab).commitNow();
        assertEquals(listening, receivers.get("updataLocalData").size());
    }

    @Test
    public void sharingFromThePreviewMarksTheRowShared() throws Exception {
        HandOsceMainActivity main = logIn("teacher", "abc123");
        waitFor(() -> column("marksheet", "marksheet_name").contains("评分表1"));
        ListView list = list(tab(main, R.id.lable2, LocalFragment.class));
        int i = names(list).indexOf("评分表1");
        list.performItemClick(rows(list).get(i), i + 1, 0);
        // handed over as the system does, through a parcel: the preview gets a copy of the sheet
        Parcel parcel = Parcel.obtain();
        shadowOf(main).getNextStartedActivity().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup().get();
        preview.findViewById(R.id.more).performClick();
        // The more button opens a popup window, and withText finds its 共享 entry in the content
        // view.
        withText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "共享").performClick();
        waitFor(() -> "共享成功".equals(ShadowToast.getTextOfLatestToast()));
        // Opening the row again must hand over MS_Share 1, which the list cannot have got from the
        // copied object.
        list.performItemClick(rows(list).get(i), i + 1, 0);
        assertEquals("1", ((MarkSheetNew.MarkData) shadowOf(main).getNextStartedActivity().getSerializableExtra("infos")).MS_Share);
    }
}
