/*
 * Sets up a TakePhoto instance and starts a photo pick or camera capture for the clicked button.
 * onClick makes a temporary PNG target under the app's external Pictures directory and applies
 * compression and gallery options. By the clicked view's id, it then asks TakePhoto to pick from
 * the gallery or capture with the camera, cropping square into that target. Both paths first need
 * the Tools camera-permission check to pass, and otherwise show Tools.dialog. Of the root view,
 * only the image view is looked up.
 */
package com.selroto.handosce.tools;

import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.compress.CompressConfig;
import com.jph.takephoto.model.CropOptions;
import com.jph.takephoto.model.TakePhotoOptions;
import com.selroto.handosce.R;

import java.io.File;

public class CustomHelper {
	/**
	 * Each call builds a new helper bound to the given root view.
	 */
	public static CustomHelper of(View contentView) {
		return new CustomHelper(contentView);
	}
    private ImageView img;

    private RadioGroup rgFrom;
    private RadioGroup rgCompress;
    private RadioGroup rgCrop;
    private RadioGroup rgRawFile;
    private RadioGroup rgCropSize;
    private RadioGroup rgShowProgressBar;
    private RadioGroup rgCompressTool;
    private RadioGroup rgCorrectTool;
    private RadioGroup rgCropTool;
    private RadioGroup rgPickTool;

    private EditText etLimit;
    private EditText etSize;
    private EditText etCropWidth;
    private EditText etCropHeight;
    private EditText etWidthPx;
    private EditText etHeightPx;

    private View rootView;

    /**
     * rootView is set before init because init, and later the permission dialog, read it.
     */
    private CustomHelper(View rootView) {
        this.rootView = rootView;
        init();
    }

    private void init() {
    	img = (ImageView) rootView.findViewById(R.id.img);

    }

    public void onClick(View v, TakePhoto takePhoto) {
    	// 手机拍照临时缓存地址
        File file = new File(v.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "/temp/" + System.currentTimeMillis() + ".png");
        //判断父目录是否存在
        if (!file.getParentFile().exists()) file.getParentFile().mkdirs();
        //Uri:统一资源标识符
        Uri imageUri = Uri.fromFile(file);
        //设置配置压缩图片大小
        configCompress(takePhoto);
        //设置相册与图片旋转纠正选项
        configTakePhotoOption(takePhoto);
        //裁剪的一些基本信息（比如剪裁大小，裁剪的框形状等）
        new CropOptions.Builder().setAspectX(1).setAspectY(1).setWithOwnCrop(true).create();
        // Any other id starts nothing, though the options above have already been applied to
        // takePhoto.
        switch (v.getId()) {
            case R.id.btn_pick_photo:
            	//判断是否有相机权限
            	if (Tools.isHaveCameraPermission()) {
            		// 从相册选取图片并裁剪，裁剪结果存放到 imageUri
            		takePhoto.onPickFromGalleryWithCrop(imageUri, getCropOptions());
                } else {
                	Tools.dialog(rootView.getContext());}
                break;
            case R.id.btn_take_photo:
            	if (Tools.isHaveCameraPermission()){
            		// 通过相机拍照并裁剪，裁剪结果存放到 imageUri
            		takePhoto.onPickFromCaptureWithCrop(imageUri, getCropOptions());
                } else {
                	Tools.dialog(rootView.getContext());}
                break;

        }
    }

    private void configTakePhotoOption(TakePhoto takePhoto) {
        TakePhotoOptions.Builder builder = new TakePhotoOptions.Builder();
        // Uses the system gallery instead of the library's own gallery screen.
        builder.setWithOwnGallery(false);
        //纠正旋转角度
        builder.setCorrectImage(true);
        takePhoto.setTakePhotoOptions(builder.create());
    }

    private void configCompress(TakePhoto takePhoto) {
        String text = ("1024");
        // The constants give a compression limit of 1024 and a maximum pixel size of 400, and the
        // raw-file option is enabled.
        int maxSize = Integer.parseInt(text);
        String text1 =("400");
        int width = Integer.parseInt(text1);
        String text2 = ("400");
        int height = Integer.parseInt(text2);
        boolean showProgressBar = false;
        boolean enableRawFile = true;
        CompressConfig config;
        config = new CompressConfig.Builder().setMaxSize(maxSize)
                .setMaxPixel(width)
                .enableReserveRaw(enableRawFile)
                .create();
        //设置压缩配置
        takePhoto.onEnableCompress(config, showProgressBar);
    }
    
    private CropOptions getCropOptions() {

        String text1 = ("400");
        int height = Integer.parseInt(text1);
        String text2 = ("400");
        int width = Integer.parseInt(text2);
        boolean withWonCrop = true;
        CropOptions.Builder builder = new CropOptions.Builder();

        // A 1:1 aspect ratio with the library's own crop tool crops every picked or captured image
        // square.
        builder.setAspectX(1).setAspectY(1);
        builder.setWithOwnCrop(withWonCrop);
        return builder.create();
    }
}
