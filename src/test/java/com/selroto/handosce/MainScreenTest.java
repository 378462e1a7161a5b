/*
 * Static helpers that other test classes import sit next to tests of the main screen itself. The
 * helpers log in through a real login screen and start the main screen from the intent it
 * produces. They also press tabs, find fragments, read list rows and database columns, confirm
 * alerts, post forms to the local server as another device would, and build .xls sheets with jxl.
 * The tests cover tab switching, what login pulls into the marksheet and studentinfo tables, and
 * how a file opened with the app goes through the login and gets imported.
 */
package com.selroto.handosce;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selroto.db.DatabaseManager;
import com.selroto.handosce.Fragment.LocalFragment;
import com.selroto.handosce.Fragment.OnLineFragment;
import com.selroto.handosce.Fragment.ScoredFragment;
import com.selroto.handosce.Fragment.UploadMarksheetFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import javax.imageio.ImageIO;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: its tabs, the pulls after login and the import of a file opened with the app. */
public class MainScreenTest extends AppTest {

    /** Logs in from the login screen (user null: as a guest) and opens the main screen it starts. */
    static HandOsceMainActivity logIn(String user, String password) throws Exception {
        return open(logIn(Robolectric.buildActivity(HandOsceLogin.class).setup().get(), user, password));
    }

    static HandOsceMainActivity open(Intent intent) {
        // Robolectric's setup takes the activity through create, start and resume before it is
        // returned.
        return Robolectric.buildActivity(HandOsceMainActivity.class, intent).setup().get();
    }

    /** Gives the intent of the main screen that the login screen starts. */
    static Intent logIn(final HandOsceLogin login, String user, String password) throws Exception {
        // The latest dialog must be the privacy consent that a new login screen shows, and its
        // enter button has to be pressed before the login buttons are used.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_enter).performClick();
        if (user == null) {
            login.findViewById(R.id.login_tourist).performClick();
        } else {
            ((EditText) login.findViewById(R.id.username)).setText(user);
            ((EditText) login.findViewById(R.id.password)).setText(password);
            login.findViewById(R.id.login1).performClick();
        }
        // Peek leaves the intent queued so that the get below can take it; the wait covers a login
        // that answers over the network.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    /** Presses a tab and gives the fragment of that kind. */
    static <T extends Fragment> T tab(Activity main, int label, Class<T> type) {
        main.findViewById(label).performClick();
        // The idle runs the fragment transaction posted by the tab click, so the fragment is in
        // place when searched.
        shadowOf(Looper.getMainLooper()).idle();
        return fragment(main, type);
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(Activity main, Class<T> type) {
        // Gives the first fragment of that type in the manager's order, or null; with
        // Fragment.class any fragment matches, which is used only to press a tab.
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (T) f;
            }
        }
        return null;
    }

    /** The online tab's list once its first page is in. */
    static ListView online(Activity main) throws Exception {
        final ListView list = list(fragment(main, OnLineFragment.class));
        // Waits until the online tab's first page holds at least one row.
        waitFor(() -> !names(list).isEmpty());
        return list;
    }

    static View row(ListView list, String name) {
        // indexOf gives -1 for a missing name, and get then throws.
        return rows(list).get(names(list).indexOf(name));
    }

    static ListView list(Fragment f) {
        return (ListView) f.getView().findViewById(R.id.list1);
    }

    /** The rows of a tab's list (header and footer left out), each drawn by its adapter. */
    static List<View> rows(ListView list) {
        List<View> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The wrapping adapter gives id -1 to header and footer positions; each row gets a
            // fresh view because no convertView is passed.
            if (adapter.getItemId(i) != -1) {
                rows.add(adapter.getView(i, null, list));
            }
        }
        return rows;
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (View row : rows(list)) {
            names.add(text(row, R.id.marksheetName));
        }
        return names;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** One column of the rows of a table, in _id order. */
    static List<String> column(String table, String column) {
        List<String> values = new ArrayList<>();
        // column may be any SQL expression. A blob is reported as its length, so a 120-byte image
        // gives "120 bytes" and an empty one "0 bytes".
        Cursor cursor = DatabaseManager.getInstance().openDatabase().query(table, new String[]{column}, null, null, null, null, "_id");
        while (cursor.moveToNext()) {
            values.add(cursor.getType(0) == Cursor.FIELD_TYPE_BLOB ? cursor.getBlob(0).length + " bytes" : cursor.getString(0));
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return values;
    }

    /** Waits for the alert with this message and presses its OK button. */
    static void ok(final String message) throws Exception {
        // Matches the whole message of the latest alert; the idle after the click runs what the OK
        // button posted.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A call to the servers' stand-in made by another device. */
    static String post(String path, String... pairs) throws Exception {
        // setDoOutput with a written body makes HttpURLConnection send a POST.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
        c.setDoOutput(true);
        StringBuilder body = new StringBuilder();
        // Pairs alternate name and value, only values are URL-encoded, and every pair after the
        // first is joined with &, so ("UID", "1", "MS_ID", "3") becomes UID=1&MS_ID=3.
        for (int i = 0; i < pairs.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        // The \A delimiter matches only at the start of input, so next() returns the whole
        // response body; an empty body makes next() throw.
        return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /** An .xls mark sheet: title in A1, then group, item and full marks. */
    static byte[] xls(String title) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WritableWorkbook book = Workbook.createWorkbook(out);
        WritableSheet sheet = book.createSheet("sheet", 0);
        // Six cells, three to a row, at column i % 3 and row i / 3. The title lands in A1 with B1
        // and C1 empty, and row 2 holds 操作, 洗手 and 10; e.g. i = 4 lands in B2.
        String[] cells = {title, "", "", "操作", "洗手", "10"};
        for (int i = 0; i < cells.length; i++) {
            sheet.addCell(new Label(i % 3, i / 3, cells[i]));
        }
        book.write();
        book.close();
        return out.toByteArray();
    }

    @Test
    public void switchesTheFourTabsAndOpensSettings() throws Exception {
        HandOsceMainActivity main = logIn("teacher", "abc123");
        // Tabs are pressed in this order, and shown.get(i) is the fragment tab i must show; each
        // step checks that exactly that fragment exists and is not hidden.
        int[] tabs = {R.id.lable2, R.id.lable3, R.id.lable4, R.id.lable1};
        List<Class<? extends Fragment>> shown = Arrays.asList(LocalFragment.class, ScoredFragment.class,
                UploadMarksheetFragment.class, OnLineFragment.class);
        for (int i = 0; i < tabs.length; i++) {
            tab(main, tabs[i], Fragment.class);
            for (Class<? extends Fragment> type : shown) {
                Fragment f = fragment(main, type);
                assertEquals(type.getSimpleName(), type == shown.get(i), f != null && !f.isHidden());
            }
        }
        main.findViewById(R.id.setting).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginPullsTheFavouriteSheetsAndTheScores() throws Exception {
        // An 8 by 8 PNG, sent Base64-encoded as both the signature and the picture of the score.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        String image = java.util.Base64.getEncoder().encodeToString(png.toByteArray());
        // A score given by rater 1 on sheet 2, posted before login; SI_Items carries the sheet's
        // URL-encoded name and kind and its full marks, MS_Sum 40.
        post("/api/SocreInfoApi/AddSocreInfo", "Rater_ID", "1", "MS_ID", "2", "SI_Score", "35", "Student_Name", "王芳",
                "Student_NO", "S9", "Remark", "good", "SI_DigitalSignature", image, "SI_Pictur", image, "SI_Items",
                "{\"MS_ID\":\"2\",\"MS_Name\":\"%E5%BF%83%E8%82%BA%E5%A4%8D%E8%8B%8F\",\"MSK_Kind\":\"%E6%80%A5%E6%95%91\",\"MS_Sum\":\"40\"}");
        logIn("teacher", "abc123");
        // Waits for the single pulled score row and at least one sheet row.
        waitFor(() -> column("studentinfo", "uid").size() == 1 && column("marksheet", "_id").size() > 0);
        assertTrue(column("marksheet", "marksheet_name").contains("病史采集"));
        assertEquals("[王芳]", column("studentinfo", "name").toString());
        // One expression joins the columns with spaces: number S9, score 35, MS_Sum 40 as
        // osce_original_grade, the remark, the decoded sheet name and kind, and upload 1.
        assertEquals("[S9 35 40 good 心肺复苏 急救 1]", column("studentinfo",
                "number || ' ' || score || ' ' || osce_original_grade || ' ' || remark || ' ' || marksheet_name || ' ' || msk_kind || ' ' || upload").toString());
        // A value starting with "0 " would mean an empty image blob, in column's length format.
        assertFalse(column("studentinfo", "image").get(0).startsWith("0 "));
        // image_face holds a file path, and that file must have been written.
        assertTrue(new File(column("studentinfo", "image_face").get(0)).exists());
    }

    @Test
    public void importsAMarkSheetFileOpenedWithTheApp() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sheet.xls");
        FileOutputStream out = new FileOutputStream(file);
        out.write(xls("导入的评分表"));
        out.close();
        // Opening the main screen with a file Uri and no user shows the login alert, and the login
        // screen it starts carries the file's path as excelPath.
        HandOsceMainActivity opened = Robolectric.buildActivity(HandOsceMainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
        ok("登录后才可上传评分表");
        Intent toLogin = shadowOf(opened).getNextStartedActivity();
        assertEquals(file.getPath(), toLogin.getStringExtra("excelPath"));
        // The login screen is built from that intent so it keeps excelPath, and the main screen it
        // starts confirms the import.
        HandOsceMainActivity main = open(logIn(Robolectric.buildActivity(HandOsceLogin.class, toLogin).setup().get(), "teacher", "abc123"));
        ok("导入评分表成功");
        final LocalFragment local = tab(main, R.id.lable2, LocalFragment.class);
        waitFor(() -> names(list(local)).contains("导入的评分表"));
    }

    @Test
    public void aMainScreenWithNoUserAndNoFileSendsToTheLogin() throws Exception {
        // With no user and no file the main screen still shows the alert, then starts the login
        // screen and finishes.
        HandOsceMainActivity main = open(new Intent(RuntimeEnvironment.getApplication(), HandOsceMainActivity.class));
        ok("登录后才可上传评分表");
        assertEquals(HandOsceLogin.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    /** A login that leaves no user id (WeChat) still pulls the favourites: none of this device's to compare. */
    @Test
    public void thePullAfterALoginWithoutUserIdStoresNothing() throws Exception {
        // viewIntent Login makes the main screen pull favourites even though no user id is set.
        open(new Intent(RuntimeEnvironment.getApplication(), HandOsceMainActivity.class).putExtra("viewIntent", "Login"));
        // The deadline is fixed once, so waitFor holds the test until three seconds of wall time
        // have passed, giving the pull time to store anything.
        long end = System.currentTimeMillis() + 3000;
        waitFor(() -> System.currentTimeMillis() > end);
        Cursor rows = DatabaseManager.getInstance().openDatabase().rawQuery("select * from marksheet", null);
        assertEquals(0, rows.getCount());
        rows.close();
    }

    @Test
    public void aGuestWhoOpensAFileIsAskedToLogIn() throws Exception {
        HandOsceMainActivity main = logIn(null, null);
        // Clears the dialog history so that the null check below sees only what onNewIntent shows.
        ShadowAlertDialog.reset();
        main.onNewIntent(new Intent()); // no file: nothing to do
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The path is handed on as it is; the file need not exist for the prompt to appear.
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File("/sdcard/a.xls"))));
        ok("登录后才可上传评分表");
        Intent toLogin = shadowOf(main).getNextStartedActivity();
        assertEquals(HandOsceLogin.class.getName(), toLogin.getComponent().getClassName());
        assertEquals("/sdcard/a.xls", toLogin.getStringExtra("excelPath"));
    }
}
