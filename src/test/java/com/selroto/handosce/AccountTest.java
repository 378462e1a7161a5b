package com.selroto.handosce;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.selroto.webview.GlobalSetting;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void changesNicknameAndPasswordAndShowsTheAboutPage() throws Exception {
        ActivityController<HandOsceLogin> login = Steps.launch();
        Steps.type(login.get(), R.id.username, "teacher");
        Steps.type(login.get(), R.id.password, "abc123");
        Steps.click(login.get(), R.id.login1);
        Activity main = Steps.open(Steps.next(login.get()));
        Steps.click(main, R.id.setting);
        // Settings gets its own controller, unlike the screens opened through Steps, so that the
        // test can later cycle it through pause and resume.
        ActivityController<SettingActivity> settings =
                Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        assertEquals("李老师", text(settings.get(), R.id.nikeName));

        Steps.click(settings.get(), R.id.aboutMe);
        Activity about = Steps.open(shadowOf(settings.get()).getNextStartedActivity());
        assertTrue(text(about, R.id.aboutMe).startsWith("OSCE Now"));

        Steps.click(settings.get(), R.id.changeNickName);
        Activity rename = Steps.open(shadowOf(settings.get()).getNextStartedActivity());
        Steps.type(rename, R.id.name, "李主任");
        Steps.click(rename, R.id.next);
        // The rename answers asynchronously; waitFor runs the main looper until the confirmation
        // view shows.
        waitFor(() -> rename.findViewById(R.id.changeName).getVisibility() == View.VISIBLE);
        Steps.later(1);
        assertTrue(rename.isFinishing());
        // The new nickname is expected only after this pause-resume cycle, so the settings screen
        // refreshes it on resume.
        settings.pause().resume();
        assertEquals("李主任", text(settings.get(), R.id.nikeName));

        Steps.click(settings.get(), R.id.changePassword);
        Activity confirm = Steps.open(shadowOf(settings.get()).getNextStartedActivity());
        Steps.type(confirm, R.id.password, "wrong1");
        Steps.click(confirm, R.id.next);
        // A wrong current password keeps the same confirm screen open with a toast, and that same
        // instance is retried with the right password.
        waitFor(() -> "请输入正确的登录密码".equals(ShadowToast.getTextOfLatestToast()));
        Steps.type(confirm, R.id.password, "abc123");
        Steps.click(confirm, R.id.next);
        Activity pass = Steps.open(Steps.next(confirm));
        Steps.type(pass, R.id.firstpass, "newpass1");
        Steps.type(pass, R.id.secondpass, "newpass1");
        Steps.click(pass, R.id.success_button);
        waitFor(() -> "设置成功！".equals(text(pass, R.id.regist_success)));
        Steps.later(2);
        assertEquals(SettingActivity.class.getName(), Steps.target(Steps.next(pass)));

        // Logged out, the account logs in with its new password.
        Steps.click(settings.get(), R.id.logout);
        // newIntent hands the logout's intent to the existing login activity, so the fields below
        // are typed on that same instance rather than on a new screen.
        login.newIntent(shadowOf(settings.get()).getNextStartedActivity());
        Steps.type(login.get(), R.id.username, "teacher");
        Steps.type(login.get(), R.id.password, "newpass1");
        Steps.click(login.get(), R.id.login1);
        assertEquals(HandOsceMainActivity.class.getName(), Steps.target(Steps.next(login.get())));
        assertEquals("李主任", ((GlobalSetting) RuntimeEnvironment.getApplication()).getNikeName());
    }
}
