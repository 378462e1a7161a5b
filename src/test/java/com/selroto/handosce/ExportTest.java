/*
 * Exercises exporting scored sheets as .xls files and sharing them by e-mail and WeChat, from the
 * scored detail screen, the per-sheet summary, rows of the scored tab and sheet previews, plus the
 * guest path that asks to register instead. Shared storage is faked per test with a mounted state
 * and a chosen free-block count, so one click is tried with too little room and again with enough.
 * E-mail shares are checked by opening the ACTION_SEND intent's FileProvider URI with jxl and
 * reading cells; WeChat shares by the intent the SDK starts toward the WeChat package, which
 * exists only after installWeChat registers it.
 */
package com.selroto.handosce;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.handscore.model.MarkSheetNew;
import com.selroto.db.DBHelper;
import com.selroto.handosce.Fragment.LocalFragment;
import com.selroto.handosce.tools.Tools;
import com.selroto.webview.GlobalSetting;
import com.selroto.webview.RegisterActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jxl.Sheet;
import jxl.Workbook;

import static com.selroto.handosce.ScoredTabTest.post;
import static com.selroto.handosce.ScoredTabTest.row;
import static com.selroto.handosce.ScoredTabTest.scoredTab;
import static com.selroto.handosce.ScoredTabTest.text;
import static com.selroto.handosce.ScoredDetailTest.detail;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExportTest extends AppTest {

    /** Shared storage mounted with the given free space. */
    static void storage(int freeBlocks) {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear(); // its roots are per test here
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Stats for "/" with 10000 total blocks and the given free and available count; the tests
        // pass 100 for too little room and 1000 for enough.
        ShadowStatFs.registerStats("/", 10000, freeBlocks, freeBlocks);
        // With the permission already held, an export goes straight to writing instead of asking
        // first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Clicks a button of the share popup that is showing. */
    static void share(int button) {
        // Works on the application's latest popup; if none was shown, getLatestPopupWindow gives
        // null and the test fails with a NullPointerException.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
    }

    /** The .xls sheet that an e-mail share started from the activity carries. */
    static Sheet mailed(Activity a) throws Exception {
        // getNextStartedActivity removes the intent it returns, so each call inspects the next
        // started activity.
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/vnd.ms-excel", send.getType());
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.selroto.handosce.fileprovider", file.getAuthority());
        // Opening through the content resolver makes the app's provider serve the file; the export
        // sits in the workbook's first sheet.
        return Workbook.getWorkbook(a.getContentResolver().openInputStream(file)).getSheet(0);
    }

    /** WeChat as installed: its package, signed with the certificate the SDK checks for. */
    static void installWeChat() throws Exception {
        // ISO-8859-1 maps each byte to exactly one char, and the "\\A" delimiter makes next()
        // return the whole class file as one string.
        String sdk = new Scanner(WXAPIFactory.class.getResourceAsStream("/com/tencent/mm/opensdk/openapi/WXApiImplComm.class"),
                "ISO-8859-1").useDelimiter("\\A").next();
        // The first lowercase-hex run with that prefix is taken as the signature bytes; if find()
        // fails, group() throws IllegalStateException.
        Matcher cert = Pattern.compile("308202eb[0-9a-f]+").matcher(sdk);
        cert.find();
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        wx.signatures = new Signature[]{new Signature(cert.group())};
        // Registered with the shadow package manager, so the SDK's installation and signature
        // checks find this package.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wx);
    }

    /** What the WeChat SDK hands to the WeChat app at a sendReq. */
    static Intent sentToWeChat() throws Exception {
        // A one-element array lets the lambda store the intent, since lambdas capture only
        // effectively final locals.
        final Intent[] sent = new Intent[1];
        waitFor(() -> {
            // Started activities are consumed one by one; any not aimed at the WeChat package are
            // dropped until one is, or waitFor fails after 15 seconds.
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getPackageName().equals("com.tencent.mm")) {
                sent[0] = i;
            }
            return sent[0] != null;
        });
        return sent[0];
    }

    @Test
    public void mailsOneStudentsReportAndSharesToWeChatFromTheDetail() throws Exception {
        final ScoredDetailActivity d = detail(1);
        // with too little room no file is written and no share popup opens
        storage(100);
        // A result of 0 (PERMISSION_GRANTED) for request code 333 starts the export directly; with
        // 100 free blocks it stops before any popup.
        d.onRequestPermissionsResult(333, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        storage(1000);
        // With the permission denied, the share click asks for it instead of exporting.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        d.findViewById(R.id.share).performClick();
        // the storage permission is asked for, granted, and the export goes on
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered by calling the callback by hand, now with the permission held and
        // 1000 free blocks.
        d.onRequestPermissionsResult(333, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        share(R.id.email);
        Sheet xls = mailed(d);
        // getCell takes column then row: the title is at A1, the name at B2, the number at B3, the
        // total row is row 12 with its value in column D, and the remark follows in row 13.
        assertEquals("病史采集", xls.getCell(0, 0).getContents());
        assertEquals("赵强", xls.getCell(1, 1).getContents());
        assertEquals("2021002", xls.getCell(1, 2).getContents());
        assertEquals("总分", xls.getCell(0, 11).getContents());
        assertEquals(35, Double.parseDouble(xls.getCell(3, 11).getContents()), 0);
        assertEquals("  评语：问诊条理清楚", xls.getCell(0, 12).getContents());

        installWeChat();
        d.findViewById(R.id.share).performClick();
        share(R.id.weixinghaoyou);
        Intent friend = sentToWeChat();
        // The SDK passes the message as intent extras: the title, the web page URL carrying the
        // sheet's SID, and the scene, here a chat session.
        assertEquals("赵强的成绩单", friend.getStringExtra("_wxobject_title"));
        assertTrue(friend.getStringExtra("_wxwebpageobject_webpageUrl").contains("MarksheetList.html?SID="));
        assertEquals(SendMessageToWX.Req.WXSceneSession, friend.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
        d.findViewById(R.id.share).performClick();
        share(R.id.pengyouquan);
        Intent moments = sentToWeChat();
        // The timeline message puts the scored count and rank, here 3 and 1, at the end of its
        // title.
        assertTrue(moments.getStringExtra("_wxobject_title").endsWith("已考评3人次，居排行榜第1名"));
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, moments.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
    }

    @Test
    public void summarisesASheetSortedByScoreAndSharesTheSummary() throws Exception {
        HandOsceMainActivity main = scoredTab(false);
        storage(1000);
        // The count button on row 1 opens the summary of that row's sheet.
        row(main, 1).findViewById(R.id.personCounts).performClick();
        final GatherScoreActivity g = Robolectric.buildActivity(GatherScoreActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("2人次", text(g.getWindow().getDecorView(), R.id.personCounts));
        ListView students = (ListView) g.findViewById(R.id.stuList);
        // Each click on the sequence control reverses the order: after the first, 赵强 (35) leads;
        // after the second, 王芳 with 44.0, so the list ends sorted by score from high to low.
        g.findViewById(R.id.sequenceL).performClick();
        assertEquals("赵强", text(students.getAdapter().getView(0, null, students), R.id.name));
        g.findViewById(R.id.sequenceL).performClick();
        assertEquals("王芳", text(students.getAdapter().getView(0, null, students), R.id.name));
        assertEquals("44.0 分", text(students.getAdapter().getView(0, null, students), R.id.score));
        g.findViewById(R.id.gather).performClick();
        // The summary's share popup hides the timeline button, leaving e-mail and chat.
        assertEquals(View.GONE, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.pengyouquan).getVisibility());
        share(R.id.email);
        Sheet xls = mailed(g);
        assertEquals("病史采集", xls.getCell(0, 0).getContents());
        // The file follows the same high-to-low order: 王芳 in row 3, 赵强 in row 4 with 35 in column
        // I.
        assertEquals("王芳", xls.getCell(1, 2).getContents());
        assertEquals("赵强", xls.getCell(1, 3).getContents());
        assertEquals(35, Double.parseDouble(xls.getCell(8, 3).getContents()), 0);
        // to a WeChat friend the summary file goes through WeChat's own share screen
        g.findViewById(R.id.gather).performClick();
        share(R.id.weixinghaoyou);
        // The friend share runs asynchronously; peek leaves the intent in place so the next line
        // can take it.
        waitFor(() -> shadowOf(g).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(g).getNextStartedActivity();
        // The started intent is a chooser; the actual share is wrapped in its EXTRA_INTENT and
        // aimed at WeChat's own share screen class.
        Intent file = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", file.getComponent().getClassName());
        assertEquals("com.selroto.handosce.fileprovider", ((Uri) file.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
    }

    @Test
    public void theScoredTabExportsTheSheetsNewestScoreWhenTheStorageHasRoom() throws Exception {
        HandOsceMainActivity main = scoredTab(false);
        storage(100);
        row(main, 0).findViewById(R.id.share).performClick();
        // With 100 free blocks the row's share shows a toast and opens no popup.
        assertEquals("SD卡不可用", ShadowToast.getTextOfLatestToast());
        storage(1000);
        row(main, 0).findViewById(R.id.share).performClick();
        share(R.id.email);
        Sheet xls = mailed(main);
        assertEquals("心肺复苏", xls.getCell(0, 0).getContents());
        assertEquals("孙丽", xls.getCell(1, 1).getContents());
    }

    @Test
    public void aGuestIsAskedToRegisterInsteadOfExporting() throws Exception {
        final HandOsceMainActivity main = scoredTab(true);
        // a guest's score, as the scoring screen stores it
        ContentValues score = new ContentValues();
        score.put("name", "student1");
        score.put("score", 30);
        // markdata is the first sheet of the test mark sheet JSON, serialised with
        // Tools.saveObject as the scoring screen stores it.
        score.put("markdata", Tools.saveObject(new Gson().fromJson(GlobalSetting.TESTMarkSheet, MarkSheetNew.class).mark_sheet_list.get(0)));
        // "-1" is the U_ID a guest login sets, so this row belongs to the guest.
        score.put("osce_user_name", "-1");
        score.put("osce_time", "2024-07-01 08:00:00");
        score.put("upload", "0");
        new DBHelper(main).getWritableDatabase().insert("studentinfo", null, score);
        // Switching to another tab and back to the scored tab makes it reload its list, now
        // holding the inserted row.
        main.findViewById(R.id.lable1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.lable3).performClick();
        waitFor(() -> ScoredTabTest.rows(main) == 1);
        row(main, 0).findViewById(R.id.share).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("游客分享需要注册为正式用户", shadowOf(ask).getMessage());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent register;
        // Other activities may start first; the loop drops intents until RegisterActivity's, and a
        // null intent would end it with a NullPointerException.
        do {
            register = shadowOf(main).getNextStartedActivity();
        } while (!register.getComponent().getClassName().equals(RegisterActivity.class.getName()));
        assertEquals(1, register.getIntExtra("reg", 0));
    }

    /** Clicks the entry of the popup menu (the "more" button's) with the given title. */
    static void menu(String title) {
        // The popup's content view holds a group whose children are the TextView entries; every
        // entry whose text matches is clicked, not just the first.
        ViewGroup items = (ViewGroup) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView()).getChildAt(0);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (((TextView) items.getChildAt(i)).getText().toString().equals(title)) {
                items.getChildAt(i).performClick();
            }
        }
    }

    @Test
    public void previewsStoredSheetsExportsOneBlankAndSharesOneToTheCloud() throws Exception {
        post("/api/MarketItemApi/SaveMarkSheetFavorite", "UID=2&MS_ID=3"); // 静脉输液, kept from another device
        final HandOsceMainActivity main = scoredTab(false);
        storage(1000);
        main.findViewById(R.id.lable2).performClick();
        // The local list carries a header, so the sheet count is read from the wrapped adapter;
        // two sheets are expected.
        waitFor(() -> ScoredTabTest.list(main, LocalFragment.class) != null && ((HeaderViewListAdapter)
                ScoredTabTest.list(main, LocalFragment.class).getAdapter()).getWrappedAdapter().getCount() == 2);
        ListView local = ScoredTabTest.list(main, LocalFragment.class);
        Intent[] preview = new Intent[2];
        for (int i = 0; i < 2; i++) {
            // Position i + 1 skips the header row.
            local.performItemClick(null, i + 1, 0);
            preview[i] = shadowOf(main).getNextStartedActivity();
        }
        // the second row's sheet, unscored, counts every item at full marks: no yes/no item vetoes the total
        PreviewActivity second = Robolectric.buildActivity(PreviewActivity.class, preview[1]).setup().get();
        // The total renders as a double, so a sum of 50 shows as "50.0"; an unscored sheet must
        // show its full MS_Sum.
        String full = ((MarkSheetNew.MarkData) preview[1].getSerializableExtra("infos")).MS_Sum + ".0";
        assertEquals(full, text(second.getWindow().getDecorView(), R.id.tvActual));

        // List order is not fixed, so the preview of the sheet with MS_ID 1 is picked at run time.
        boolean firstIsHistory = ((MarkSheetNew.MarkData) preview[0].getSerializableExtra("infos")).MS_ID.equals("1");
        PreviewActivity history = Robolectric.buildActivity(PreviewActivity.class, preview[firstIsHistory ? 0 : 1]).setup().get();
        // with too little room no file is written and no share popup opens
        storage(100);
        history.findViewById(R.id.export).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        storage(1000);
        history.findViewById(R.id.export).performClick();
        share(R.id.email);
        Sheet xls = mailed(history);
        assertEquals("病史采集", xls.getCell(0, 0).getContents());
        assertEquals("自我介绍", xls.getCell(1, 4).getContents());
        assertEquals("总分", xls.getCell(0, 9).getContents());
        // The history sheet's total row is row 10, with 50 in column C.
        assertEquals(50, Double.parseDouble(xls.getCell(2, 9).getContents()), 0);

        Intent infusion = preview[firstIsHistory ? 1 : 0];
        PreviewActivity before = Robolectric.buildActivity(PreviewActivity.class, infusion).setup().get();
        // Two previews of the same sheet are opened before sharing, so one of them still holds the
        // state from before the share.
        PreviewActivity sharing = Robolectric.buildActivity(PreviewActivity.class, infusion).setup().get();
        sharing.findViewById(R.id.more).performClick();
        menu("共享");
        waitFor(() -> "共享成功".equals(ShadowToast.getTextOfLatestToast()));
        // After a successful share the more button hides and export stays visible.
        assertEquals(View.GONE, sharing.findViewById(R.id.more).getVisibility());
        assertEquals(View.VISIBLE, sharing.findViewById(R.id.export).getVisibility());
        // a preview opened before the share offers it again; the cloud refuses with its message
        before.findViewById(R.id.more).performClick();
        menu("共享");
        waitFor(() -> "该评分表已分享".equals(ShadowToast.getTextOfLatestToast()));
    }
}
