/*
 * Shows a fixed product description screen whose back control closes the activity.
 */
package com.selroto.handosce;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selroto.utils.SupportDisplay;

public class AboutMeActivity extends Activity {
    private TextView aboutMe;
    LinearLayout back,aboutMeMain;
    /**
     * oncreate初始化函数
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_me_layout);
        back = (LinearLayout) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() returns to the activity below this one on the back stack; nothing is
                // passed back.
                AboutMeActivity.this.finish();
            }
        });
        aboutMeMain=(LinearLayout) findViewById(R.id.aboutMeMain);
        // Runs after setContentView, because aboutMeMain and its children exist only once the
        // layout is inflated.
        SupportDisplay.resetAllChildViewParam(aboutMeMain, true);
        aboutMe = (TextView) findViewById(R.id.aboutMe);
        // The text is set in code, so anything the layout's TextView held is replaced.
        aboutMe.setText("OSCE Now（随时考）系统为用户提供一种非常便捷的使用体验，无需进行任何排考操作就可以使用线上评分表库为任意学生评分，考后自动生成Excel成绩单，能轻松的通过邮箱分享给他人，随时考——“随时随地，想考就考”。");
    }

}
