/*
 * Tests the cloud upload service against the local test server. Each test puts unsent rows in the
 * studentinfo table, either directly or by logging in and signing two scores, and then starts the
 * service through start. It then waits on the table's upload='0' count, on local broadcasts of the
 * service's action, or on the wake lock the service takes. The service field keeps the running
 * controller so that stopService can destroy it after the test, and a test that destroys it itself
 * sets the field to null so the hook skips it.
 */
package com.selroto.handosce;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.handscore.model.MarkSheetNew;
import com.selroto.db.DBHelper;
import com.selroto.handosce.tools.Tools;
import com.selroto.webview.GlobalSetting;
import com.selroto.webview.MainActivity;
import com.selroto.webview.UploadService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tall screens, as the scoring helpers need. */
@Config(qualifiers = "h1200dp")
public class UploadTest extends AppTest {
    private ServiceController<UploadService> service;

    /** Stops the service's 15 s timer before the next test. */
    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * Starts the service as the system does, a sticky restart with no intent. Ion sends a service's requests
     * only while the activity manager lists it as running, which Robolectric's does not do by itself.
     */
    private static ServiceController<UploadService> start(Intent intent) {
        // The running-services list is filled before the service is created and started, so the
        // service already counts as running when its first requests go out.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        Context app = RuntimeEnvironment.getApplication();
        info.service = new ComponentName(app, UploadService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        ServiceController<UploadService> service = Robolectric.buildService(UploadService.class, intent).create();
        // onStartCommand is called directly with start id 1 and the given intent, which may be
        // null; a test can call it again with id 2 to act as a repeat start.
        service.get().onStartCommand(intent, 0, 1);
        return service;
    }

    /** An unsent score of a rater with the sheet (or other bytes) in markdata, the cloud server set. */
    private static void unsentScore(Context app, String rater, byte[] markdata) {
        ContentValues row = new ContentValues();
        row.put("name", "孙三");
        row.put("score", "20");
        row.put("markdata", markdata);
        row.put("image", new byte[]{1, 2, 3});
        row.put("osce_user_name", rater);
        row.put("pw_id", rater);
        // The value "0" is what unsent counts; the rater value goes into both osce_user_name and
        // pw_id.
        row.put("upload", "0");
        new DBHelper(app).getWritableDatabase().insert("studentinfo", null, row);
        // The service's host comes from the ipconfig preference, copied here from the system
        // property that the test setup holds.
        app.getSharedPreferences("user_info", 0).edit().putString("ipconfig", System.getProperty("ipconfig")).commit();
    }

    private static byte[] sheet() {
        // Serializes the first sheet of the built-in test mark sheet with Tools.saveObject, so the
        // markdata bytes can be read back, unlike the three-byte array that
        // anUnreadableScoreHoldsUpNoOther stores.
        return Tools.saveObject(new Gson().fromJson(GlobalSetting.TESTMarkSheet, MarkSheetNew.class).mark_sheet_list.get(0));
    }

    private static long unsent(Context context) {
        // Counts the rows still marked upload='0'; the tests follow the service's progress only
        // through this count.
        return DatabaseUtils.queryNumEntries(new DBHelper(context).getReadableDatabase(), "studentinfo", "upload='0'");
    }

    @Test
    public void uploadsTheUnsentScoresOneEvery15SecondsAndAnnouncesTheEnd() throws Exception {
        final HandOsceMainActivity main = ScoringTest.logIn();
        Intent started;
        // Each getNextStartedService call pops one started-service intent, so the loop discards
        // the others until it reaches UploadService's, which is then handed to start.
        do {  // the login starts the exam's service too
            started = shadowOf(main.getApplication()).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(UploadService.class.getName()));
        // Signing two score screens leaves two unsent rows.
        ScoringTest.sign(ScoringTest.scoreScreen(main));
        ScoringTest.sign(ScoringTest.scoreScreen(main));
        final List<Intent> told = new ArrayList<>();
        // Registered before the service starts, so no broadcast from its first run is missed.
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told.add(intent);
            }
        }, new IntentFilter(UploadService.BROADCAST_ACTION));

        service = start(started);
        // The first row goes up on the first run, and timing starts only from then; with one row
        // left, nothing has been broadcast yet.
        waitFor(() -> unsent(main) == 1);
        long first = System.currentTimeMillis();
        assertTrue(told.isEmpty());
        // The next run of the timer sends the other one and then broadcasts "completed".
        while (unsent(main) == 1 && System.currentTimeMillis() - first < 20000) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(0, unsent(main));
        assertTrue(System.currentTimeMillis() - first > 13000);
        waitFor(() -> told.size() == 1);
        assertEquals("completed", told.get(0).getStringExtra("completed"));
        // The \A delimiter makes Scanner return the whole response body as one token, which must
        // name both students.
        String onServer = new Scanner(new URL("http://127.0.0.1:" + server.getPort()
                + "/api/SocreInfoApi/SearchSocre?pwID=1&pageIndex=1&pageSize=50").openStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(onServer, onServer.contains("student1") && onServer.contains("student2"));
    }

    @Test
    public void aRefusedUploadTellsTheExamHomeWhenItIsOnTop() throws Exception {
        // A score kept for a rater the server does not know, while the exam home is the top activity.
        Context app = RuntimeEnvironment.getApplication();
        // Rater 9 is not known to the server, so the upload is refused.
        unsentScore(app, "9", sheet());
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, MainActivity.class);
        // The reported top activity is MainActivity, the only case in which the service sends the
        // exam home its broadcast.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

        service = start(new Intent(app, UploadService.class));
        waitFor(() -> {
            // This is a global broadcast, read from the application's sent list rather than
            // through LocalBroadcastManager.
            for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if ("com.handscore.MainActivity".equals(sent.getAction())) {
                    return true;
                }
            }
            return false;
        });
        // The refused row stays unsent.
        assertEquals(1, unsent(app));
    }

    @Test
    public void anUnreadableScoreHoldsUpNoOther() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        // The unreadable row goes in first; the test ends once the readable row is sent, leaving
        // one row.
        unsentScore(app, "1", new byte[]{1, 2, 3});
        unsentScore(app, "1", sheet());
        service = start(new Intent(app, UploadService.class));
        waitFor(() -> unsent(app) == 1);
    }

    @Test
    public void aStickyRestartWithoutIntentAnnouncesTheEndAndHoldsOneWakeLock() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        unsentScore(app, "1", sheet());
        final List<Intent> told = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told.add(intent);
            }
        }, new IntentFilter(UploadService.BROADCAST_ACTION));
        // A null intent, as the system passes on a sticky restart.
        service = start(null);
        // Taken right after start, so it is the lock the service acquired.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        waitFor(() -> told.size() == 1);
        assertEquals("completed", told.get(0).getStringExtra("completed"));
        // After a second start with id 2 and then destroy, the first lock must no longer be held;
        // the field is nulled so the After hook does not destroy the service again.
        service.get().onStartCommand(null, 0, 2);
        service.destroy();
        service = null;
        assertFalse(lock.isHeld());
    }
}
