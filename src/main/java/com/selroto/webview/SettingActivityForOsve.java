/*
 * Edits the exam settings stored in "user_info". onCreate reads each key into its control, using
 * the same default that the readers use, and save writes them all back in one commit and then
 * closes the screen. Radio groups are linked to stored strings through button tags: check selects
 * the button whose tag equals the stored value, and tag reads back the tag of the checked button.
 * The exam time limit is stored under a key named after the login's E_ID, so each exam keeps its
 * own value.
 */
package com.selroto.webview;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.selroto.handosce.R;

/**
 * Exam settings: writes the "user_info" keys that the exam screens read, in the formats they parse.
 */
public class SettingActivityForOsve extends Activity {
    private CheckBox nameCheck;
    private CheckBox numCheck;
    private CheckBox verification;
    private RadioGroup modelValue;
    private RadioGroup progressStep;
    private RadioGroup timePlan;
    private EditText sampleFontSize;
    private EditText examMinutes;
    private EditText studentHint;
    private EditText teacherHint;
    private SharedPreferences userInfo;
    /**
     * The login's E_ID, used as the preference key of this exam's time plan.
     */
    private String eId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_for_osve);
        userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
        eId = ((GlobalSetting) getApplication()).getLoginItem().E_ID;
        nameCheck = (CheckBox) findViewById(R.id.nameCheck);
        numCheck = (CheckBox) findViewById(R.id.numCheck);
        verification = (CheckBox) findViewById(R.id.verification);
        modelValue = (RadioGroup) findViewById(R.id.modelValue);
        progressStep = (RadioGroup) findViewById(R.id.progressStep);
        timePlan = (RadioGroup) findViewById(R.id.timePlan);
        sampleFontSize = (EditText) findViewById(R.id.sampleFontSize);
        examMinutes = (EditText) findViewById(R.id.examMinutes);
        studentHint = (EditText) findViewById(R.id.studentHint);
        teacherHint = (EditText) findViewById(R.id.teacherHint);

        // Each control starts at the value that the readers take when the key is absent.
        nameCheck.setChecked(userInfo.getString("nameCheck", "true").equals("true"));
        numCheck.setChecked(userInfo.getString("numCheck", "true").equals("true"));
        verification.setChecked(userInfo.getString("verification_score", "0").equals("1"));
        check(modelValue, userInfo.getString("modelValue", "0"));
        check(progressStep, userInfo.getString("progressStep", "0.5"));
        check(timePlan, userInfo.getString("timePlan", "1"));
        sampleFontSize.setText(userInfo.getString("sampleFontSize", ""));
        // Only the minutes part of the plan is shown; for example, "E7,1,45" splits into three
        // parts and index 2 is "45".
        String plan = userInfo.getString(eId, "");
        if (plan.contains(",")) {
            examMinutes.setText(plan.split(",")[2]);
        }
        studentHint.setText(userInfo.getString("studentHint", ""));
        teacherHint.setText(userInfo.getString("teacherHint", ""));

        // Back closes the screen without saving, so any edits are dropped.
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        boolean showName = nameCheck.isChecked();
        // The name box is written twice in opposite forms: checked gives nameCheck "true" and
        // showName "0".
        SharedPreferences.Editor editor = userInfo.edit()
                .putString("nameCheck", String.valueOf(showName))
                .putString("showName", showName ? "0" : "1")
                .putString("numCheck", String.valueOf(numCheck.isChecked()))
                .putString("verification_score", verification.isChecked() ? "1" : "0")
                .putString("modelValue", tag(modelValue))
                .putString("progressStep", tag(progressStep))
                .putString("timePlan", tag(timePlan))
                .putString("studentHint", studentHint.getText().toString().trim())
                .putString("teacherHint", teacherHint.getText().toString().trim());
        // Empty numbers drop the key, so the readers use their defaults.
        String fontSize = sampleFontSize.getText().toString().trim();
        if (fontSize.isEmpty()) {
            editor.remove("sampleFontSize");
        } else {
            editor.putString("sampleFontSize", fontSize);
        }
        // Per-exam plan of timePlan "2": "E_ID,1,minutes" counts down the given minutes.
        String minutes = examMinutes.getText().toString().trim();
        if (minutes.isEmpty()) {
            editor.remove(eId);
        } else {
            // For example, eId "E7" with "45" typed stores "E7,1,45", which onCreate splits back
            // into "45".
            editor.putString(eId, eId + ",1," + minutes);
        }
        // The home that a submitted score returns to: "0" ScanScoreActivity, "1" MainActivity.
        String from = getIntent().getStringExtra("activity");
        // Without an "activity" extra, putExtra keeps its old value; "Scan" stores "0" and any
        // other value "1".
        if (from != null) {
            editor.putString("putExtra", from.equals("Scan") ? "0" : "1");
        }
        // commit writes synchronously, so the values are stored before the Toast and finish.
        editor.commit();
        Toast.makeText(this, "设置已保存", Toast.LENGTH_SHORT).show();
        finish();
    }

    private static String tag(RadioGroup group) {
        // The checked button's tag must be a String, since it is cast and stored as the preference
        // value.
        return (String) group.findViewById(group.getCheckedRadioButtonId()).getTag();
    }

    private static void check(RadioGroup group, String value) {
        // findViewWithTag compares by equals, so the stored "0.5" selects the button tagged "0.5";
        // the group needs a button for every value it may read.
        group.check(group.findViewWithTag(value).getId());
    }
}
