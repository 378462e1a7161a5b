/*
 * Drives scoring from end to end. It opens a sheet by scanning its code in each tab or from a
 * stored sheet's row and preview, scores items of each kind, and adds a number and a comment. It
 * then signs and saves the score as unsent, after which the scored tab shows it first. logIn logs
 * in as "teacher" and builds the main screen. tab clicks a tab label and returns its fragment, and
 * scan plays the scanner's round trip and returns the intent the tab starts next, whose "infos"
 * sheet sheetId reads. item, total and sign work on ScoreActivity, and row polls a list until a
 * row holding a given view id has been laid out.
 */
package com.selroto.handosce;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handscore.model.MarkSheetNew;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.selroto.db.DBHelper;
import com.selroto.handosce.Fragment.LocalFragment;
import com.selroto.handosce.Fragment.OnLineFragment;
import com.selroto.handosce.Fragment.ScoredFragment;
import com.selroto.webview.GlobalSetting;
import com.selroto.webview.ScoreActivity;
import com.selroto.webview.tools.WritePadDialog;
import com.selroto.webview.SegmentSeekBarView;
import com.selroto.zxing.app.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens are tall enough for every item of a sheet to be laid out at once. */
@Config(qualifiers = "h1200dp")
public class ScoringTest extends AppTest {

    /** Logs in as the seeded user and opens the main screen that the login starts. */
    static HandOsceMainActivity logIn() throws Exception {
        final HandOsceLogin login = Robolectric.buildActivity(HandOsceLogin.class).setup().get();
        // The privacy dialog has to be accepted before the login fields are used.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_enter).performClick();
        ((EditText) login.findViewById(R.id.username)).setText("teacher");
        ((EditText) login.findViewById(R.id.password)).setText("abc123");
        login.findViewById(R.id.login1).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(HandOsceMainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    static <T extends Fragment> T tab(HandOsceMainActivity main, int label, Class<T> cls) {
        main.findViewById(label).performClick();
        // Running the looper commits the fragment transaction the label click started, so
        // fragment() can find it.
        shadowOf(Looper.getMainLooper()).idle();
        return fragment(main, cls);
    }

    static <T extends Fragment> T fragment(HandOsceMainActivity main, Class<T> cls) {
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
        }
        // Unlike ScoredTabTest.fragment, a missing fragment fails the test at once instead of
        // giving null.
        throw new AssertionError(cls + " not shown");
    }

    /** Taps the tab's scan button, hands the code back as the scanner does, and returns the screen started then. */
    static Intent scan(final HandOsceMainActivity main, Fragment tab, String code) throws Exception {
        tab.getView().findViewById(R.id.scan).performClick();
        // The scan button must start the scanner, whose result is then handed back as RESULT_OK
        // with the code in SCAN_RESULT.
        Intent capture = shadowOf(main).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), capture.getComponent().getClassName());
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        // The tab looks up the scanned sheet asynchronously before it starts the scoring screen.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    static String sheetId(Intent scoring) {
        assertEquals(ScoreActivity.class.getName(), scoring.getComponent().getClassName());
        // The scoring intent carries the sheet as a MarkData extra under "infos", and its MS_ID
        // identifies which sheet opened.
        return ((MarkSheetNew.MarkData) scoring.getSerializableExtra("infos")).MS_ID;
    }

    @Test
    public void scansASheetCodeInEachTabAndFallsBackToTheTestSheet() throws Exception {
        HandOsceMainActivity main = logIn();
        // Camera and storage permissions are granted before scan() expects the capture screen to
        // start.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The tabs take the id from both code forms used here, the "id=" parameter with a trailing
        // slash and the "msid=" parameter.
        assertEquals("2", sheetId(scan(main, tab(main, R.id.lable1, OnLineFragment.class), "http://host/share?id=2/")));
        assertEquals("1", sheetId(scan(main, tab(main, R.id.lable2, LocalFragment.class), "http://host/app?msid=1")));
        // An id that names no sheet, and a code without one, open the built-in test sheet.
        ScoredFragment scored = tab(main, R.id.lable3, ScoredFragment.class);
        assertEquals("test", sheetId(scan(main, scored, "http://host/app?msid=999")));
        Intent scoring = scan(main, scored, "hello");
        assertEquals("test", sheetId(scoring));
        // A code without a usable id opens the test sheet under the default student name, and the
        // "Countdown" preference is then "1".
        assertEquals("student1", scoring.getStringExtra("name"));
        assertEquals("1", main.getSharedPreferences("user_info", 0).getString("Countdown", null));
    }

    /** Lays the list out until a row holding the view id shows, and returns that row. */
    static View row(final ViewGroup list, final int id) throws Exception {
        // A one-element array holds the found row because the lambda cannot assign a local
        // variable.
        final View[] found = new View[1];
        waitFor(() -> {
            // Each poll advances the looper 100 ms so the list can lay out more children; only
            // laid-out children are searched.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (int i = 0; i < list.getChildCount() && found[0] == null; i++) {
                if (list.getChildAt(i).findViewById(id) != null) {
                    found[0] = list.getChildAt(i);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void scoresAStoredSheetFromItsRowAndFromItsPreview() throws Exception {
        HandOsceMainActivity main = logIn();
        LocalFragment local = tab(main, R.id.lable2, LocalFragment.class);
        // The local tab's row for stored sheet 1 holds both the scored and preview buttons.
        View row = row((ViewGroup) local.getView().findViewById(R.id.list1), R.id.scored);
        row.findViewById(R.id.scored).performClick();
        assertEquals("1", sheetId(shadowOf(main).getNextStartedActivity()));
        row.findViewById(R.id.preview).performClick();
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The preview's go-score button must open the same sheet 1 as the row's scored button.
        preview.findViewById(R.id.goScoreText).performClick();
        assertEquals("1", sheetId(shadowOf(preview).getNextStartedActivity()));
    }

    /** The score control of the item named text on the scoring screen. */
    static SegmentSeekBarView item(ScoreActivity score, String text) throws Exception {
        View row = null;
        ViewGroup list = (ViewGroup) score.findViewById(R.id.LVList);
        // Only children already laid out are searched, which the tall screen from @Config allows;
        // if several rows match, the last wins, and if none matches, row stays null and the next
        // return throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.itemNeiRong);
            if (name != null && name.getText().toString().equals(text)) {
                row = list.getChildAt(i);
            }
        }
        return (SegmentSeekBarView) row.findViewById(R.id.SegSeekBar);
    }

    static String total(ScoreActivity score) {
        return ((TextView) score.findViewById(R.id.tvActual)).getText().toString();
    }

    /** Scans the code of sheet 1 in the online tab and opens the scoring screen it starts. */
    static ScoreActivity scoreScreen(HandOsceMainActivity main) throws Exception {
        // Permissions are granted here too, since scan() waits for the scanner to start.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(ScoreActivity.class,
                scan(main, tab(main, R.id.lable1, OnLineFragment.class), "http://host/app?msid=1")).setup().get();
    }

    /** Submits, draws a stroke on the signature pad and confirms it, as the judge does. */
    static void sign(ScoreActivity score) throws Exception {
        score.findViewById(R.id.TVsubmit).performClick();
        Dialog pad = ShadowDialog.getLatestDialog();
        ViewGroup tablet = (ViewGroup) pad.findViewById(R.id.tablet_view);
        // The drawing surface is taken as the last child of the tablet view.
        View paint = tablet.getChildAt(tablet.getChildCount() - 1);
        // The looper is advanced 2 s before the stroke is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // x = 20 + action * 30 gives different points: down (0) at 20, move (2) at 80, up (1)
            // at 50, all at y 40.
            paint.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 20 + action * 30, 40, 0));
        }
        ReflectionHelpers.setStaticField(WritePadDialog.class, "lastClickTime", 0L); // its 2 s guard reads the wall clock
        pad.findViewById(R.id.tablet_ok).performClick();
        // Confirming the signature saves the score and finishes the scoring screen.
        waitFor(score::isFinishing);
    }

    @Test
    public void scoresEveryKindOfItemSignsAndSavesForTheScoredTab() throws Exception {
        HandOsceMainActivity main = logIn();
        ScoreActivity score = scoreScreen(main);
        // Unscored items count their full marks.
        assertEquals("50.0", total(score));
        SeekBar slider = item(score, "自我介绍").getSb();
        // Progress 6 on the slider takes 2 marks off, from 50.0 to 48.0.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 6, true);
        assertEquals("48.0", total(score));
        SimpleRatingBar stars = item(score, "现病史").getRateBar();
        // A touch at half the star bar's width takes 8 more marks off, bringing 48.0 to 40.0.
        stars.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, stars.getWidth() * 0.5f, 1, 0));
        assertEquals("40.0", total(score));

        ((EditText) score.findViewById(R.id.edit_num)).setText("2024001");
        score.findViewById(R.id.tv_comment).performClick();
        Intent commentIntent = shadowOf(score).getNextStartedActivity();
        CommentActivity comment = Robolectric.buildActivity(CommentActivity.class, commentIntent).setup().get();
        ((EditText) comment.findViewById(R.id.edit)).setText("问诊有条理");
        comment.findViewById(R.id.submit).performClick();
        // The comment screen's result is passed back by hand, as Robolectric does not deliver it
        // between separately built activities.
        shadowOf(score).receiveResult(commentIntent, shadowOf(comment).getResultCode(), shadowOf(comment).getResultIntent());
        sign(score);

        // The login pulled the user's earlier scores in as sent; the new one waits for upload.
        Cursor row = new DBHelper(main).getReadableDatabase().rawQuery(
                "select name, number, score, remark, osce_user_name, length(image) from studentinfo where upload='0'", null);
        assertEquals(1, row.getCount());
        assertTrue(row.moveToFirst());
        assertEquals("student1|2024001|40.0|问诊有条理|1", row.getString(0) + "|" + row.getString(1) + "|" + row.getString(2)
                + "|" + row.getString(3) + "|" + row.getString(4));
        // A positive image length shows the signature was stored with the score.
        assertTrue(row.getInt(5) > 0);
        // The scored tab comes to the front, its newest sheet first: the one just scored.
        ScoredFragment scored = fragment(main, ScoredFragment.class);
        // After saving, the main screen shows the scored tab rather than the online tab the scan
        // started from.
        assertTrue(scored.isVisible());
        View scoredRow = row((ViewGroup) scored.getView().findViewById(R.id.list1), R.id.personCounts);
        assertEquals("病史采集", ((TextView) scoredRow.findViewById(R.id.marksheetName)).getText().toString());
    }

    @Test
    public void refusesAMissingNameAndZeroesTheTotalOnAVetoingNo() throws Exception {
        // The sheet alone, as the preview and the stored sheet's row hand it over; here the built-in one.
        MarkSheetNew.MarkData sheet = new Gson().fromJson(GlobalSetting.TESTMarkSheet, MarkSheetNew.class).mark_sheet_list.get(0);
        ScoreActivity score = Robolectric.buildActivity(ScoreActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ScoreActivity.class).putExtra("infos", sheet)).setup().get();
        score.findViewById(R.id.TVsubmit).performClick();
        assertEquals("请输入考生姓名", ShadowToast.getTextOfLatestToast());
        // The refusal only shows a toast and opens no signature dialog.
        assertNull(ShadowDialog.getLatestDialog());

        // With nothing scored, the built-in test sheet totals its full 20.0.
        assertEquals("20.0", total(score));
        // A single click on the Hand hygiene yes/no control zeros the whole total, not just that
        // item's marks.
        item(score, "Hand hygiene").getYesOrNo().performClick();
        assertEquals("0.0", total(score));
        ((EditText) score.findViewById(R.id.edit_name)).setText("王五");
        score.findViewById(R.id.TVsubmit).performClick();
        // The confirmation dialog shown on submit carries the zeroed total.
        assertEquals("0.0", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.score)).getText().toString());
    }
}
