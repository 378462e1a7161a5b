/*
 * Account settings screen that ties the photo library, the stored preferences and the application
 * object together. Photo choosing is handed to CustomHelper together with a TakePhoto whose
 * results arrive through takeSuccess, takeFail and takeCancel. onActivityResult forwards every
 * result to takePhoto, which is how those callbacks are reached. The photo path persists in the
 * "userPhoto" preference and is reloaded in onCreate, while the nickname is re-read from
 * GlobalSetting on every resume. Logout clears the saved login, clears the user id and returns to
 * HandOsceLogin.
 */
package com.selroto.handosce;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.app.TakePhotoImpl;
import com.jph.takephoto.model.TResult;
import com.selroto.handosce.tools.CustomHelper;
import com.selroto.webview.GlobalSetting;

/**
 * Account settings: photo, nickname, password, about, log out.
 */
public class SettingActivity extends Activity implements View.OnClickListener, TakePhoto.TakeResultListener {
    private TakePhoto takePhoto;
    private CustomHelper customHelper;
    private ImageView img;
    private TextView nikeName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        customHelper = CustomHelper.of(findViewById(R.id.main));
        takePhoto = new TakePhotoImpl(this, this);
        img = (ImageView) findViewById(R.id.img);
        nikeName = (TextView) findViewById(R.id.nikeName);
        // Null when no photo has been saved, in which case the ImageView keeps what the layout
        // gave it.
        String photo = getSharedPreferences("user_info", MODE_PRIVATE).getString("userPhoto", null);
        if (photo != null) {
            img.setImageBitmap(BitmapFactory.decodeFile(photo));
        }
        // One listener serves all seven controls; onClick dispatches on the view id.
        int[] ids = {R.id.back, R.id.btn_pick_photo, R.id.btn_take_photo, R.id.changePassword,
                R.id.changeNickName, R.id.aboutMe, R.id.logout};
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // ChangeName stores the new nickname in the application.
        nikeName.setText(((GlobalSetting) getApplication()).getNikeName());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.btn_pick_photo:
            case R.id.btn_take_photo:
                // Both photo buttons go to CustomHelper, which tells them apart from the view it
                // receives.
                customHelper.onClick(v, takePhoto);
                break;
            case R.id.changePassword:
                startActivity(new Intent(this, ConfirmPassword.class));
                break;
            case R.id.changeNickName:
                startActivity(new Intent(this, ChangeName.class));
                break;
            case R.id.aboutMe:
                startActivity(new Intent(this, AboutMeActivity.class));
                break;
            case R.id.logout:
                // Without the saved credentials HandOsceLogin no longer logs in by itself.
                SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
                // commit writes synchronously, so the credentials are gone before the login screen
                // starts.
                userInfo.edit().remove("log_userN").remove("log_userW").commit();
                ((GlobalSetting) getApplication()).setU_ID(null);
                // CLEAR_TOP removes activities above an existing HandOsceLogin in the task; finish
                // also ends this screen in case a new login instance is started instead.
                startActivity(new Intent(this, HandOsceLogin.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result goes to takePhoto first, so the photo callbacks run before the default
        // handling.
        takePhoto.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void takeSuccess(TResult result) {
        String path = result.getImage().getCompressPath();
        // Stores the compressed copy's path, which onCreate reads back the next time the screen
        // opens.
        getSharedPreferences("user_info", MODE_PRIVATE).edit().putString("userPhoto", path).commit();
        img.setImageBitmap(BitmapFactory.decodeFile(path));
    }

    @Override
    public void takeFail(TResult result, String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Cancelling leaves the current photo and the stored path unchanged.
     */
    @Override
    public void takeCancel() {
    }
}
