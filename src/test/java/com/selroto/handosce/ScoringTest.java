package com.selroto.handosce;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.handscore.model.MarkSheetNew;
import com.selroto.handosce.Fragment.LocalFragment;
import com.selroto.handosce.Fragment.OnLineFragment;
import com.selroto.handosce.Fragment.ScoredFragment;
import com.selroto.webview.ScoreActivity;
import com.selroto.zxing.app.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ScoringTest extends AppTest {

    /** Logs in as the seeded user and opens the main screen that the login starts. */
    static HandOsceMainActivity logIn() throws Exception {
        final HandOsceLogin login = Robolectric.buildActivity(HandOsceLogin.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_enter).performClick();
        ((EditText) login.findViewById(R.id.username)).setText("teacher");
        ((EditText) login.findViewById(R.id.password)).setText("abc123");
        login.findViewById(R.id.login1).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(HandOsceMainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    static <T extends Fragment> T tab(HandOsceMainActivity main, int label, Class<T> cls) {
        main.findViewById(label).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
        }
        throw new AssertionError(cls + " not shown");
    }

    /** Taps the tab's scan button, hands the code back as the scanner does, and returns the screen started then. */
    static Intent scan(final HandOsceMainActivity main, Fragment tab, String code) throws Exception {
        tab.getView().findViewById(R.id.scan).performClick();
        Intent capture = shadowOf(main).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), capture.getComponent().getClassName());
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    static String sheetId(Intent scoring) {
        assertEquals(ScoreActivity.class.getName(), scoring.getComponent().getClassName());
        return ((MarkSheetNew.MarkData) scoring.getSerializableExtra("infos")).MS_ID;
    }

    @Test
    public void scansASheetCodeInEachTabAndFallsBackToTheTestSheet() throws Exception {
        HandOsceMainActivity main = logIn();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("2", sheetId(scan(main, tab(main, R.id.lable1, OnLineFragment.class), "http://host/share?id=2/")));
        assertEquals("1", sheetId(scan(main, tab(main, R.id.lable2, LocalFragment.class), "http://host/app?msid=1")));
        // An id that names no sheet, and a code without one, open the built-in test sheet.
        ScoredFragment scored = tab(main, R.id.lable3, ScoredFragment.class);
        assertEquals("test", sheetId(scan(main, scored, "http://host/app?msid=999")));
        Intent scoring = scan(main, scored, "hello");
        assertEquals("test", sheetId(scoring));
        assertEquals("student1", scoring.getStringExtra("name"));
        assertEquals("1", main.getSharedPreferences("user_info", 0).getString("Countdown", null));
    }
}
