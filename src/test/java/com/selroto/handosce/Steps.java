package com.selroto.handosce;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.selroto.handosce.tools.PrivacyDialog;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Steps that the login, registration and account tests share. */
final class Steps {

    /** Starts the launcher screen, agreeing to the privacy consent when it shows. */
    static ActivityController<HandOsceLogin> launch() {
        ActivityController<HandOsceLogin> login = Robolectric.buildActivity(HandOsceLogin.class).setup();
        Dialog privacy = ShadowDialog.getLatestDialog();
        if (privacy instanceof PrivacyDialog && privacy.isShowing()) {
            privacy.findViewById(R.id.btn_enter).performClick();
        }
        return login;
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Opens the screen that the intent names, as the system would. */
    static Activity open(Intent intent) throws Exception {
        return open(Class.forName(target(intent)).asSubclass(Activity.class), intent);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Types into the SMS code box (its digit cells take the typing through the edit laid over them). */
    static void typeCode(Activity activity, String code) {
        ((EditText) ((phoneNumView) activity.findViewById(R.id.verify_code_view)).getChildAt(1)).setText(code);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Clicks a button that ignores taps within 2 s of the last one, as a user who tapped it long ago. */
    static void tap(Activity activity, int id) throws Exception {
        Field last = activity.getClass().getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.set(null, 0L);
        click(activity, id);
    }

    /** Waits until the activity starts another one and hands back that intent. */
    static Intent next(final Activity activity) throws Exception {
        AppTest.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static String target(Intent intent) {
        return intent.getComponent().getClassName();
    }

    static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Lets the clock run, for the screens that move on after a delay. */
    static void later(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
