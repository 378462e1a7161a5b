package com.selroto.handosce;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {

    @Test
    public void logsInWithAccountAndPassword() throws Exception {
        final HandOsceLogin login = Robolectric.buildActivity(HandOsceLogin.class).setup().get();
        Dialog privacy = ShadowDialog.getLatestDialog();
        privacy.findViewById(R.id.btn_enter).performClick();
        ((EditText) login.findViewById(R.id.username)).setText("teacher");
        ((EditText) login.findViewById(R.id.password)).setText("abc123");
        login.findViewById(R.id.login1).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(HandOsceMainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("1", ((com.selroto.webview.GlobalSetting) login.getApplication()).getU_ID());
    }
}
