/*
 * Stand-in for com.jph.takephoto.app.TakePhotoImpl of the TakePhoto library (not served by any
 * Maven registry). The library's own gallery and crop screens are not here: the system picker
 * (or the camera's returned picture) is read, turned upright from its EXIF data when asked,
 * centre-cropped to the aspect ratio in-process, written to the output Uri (a file: Uri), then
 * scaled to the compress config's max pixels and re-encoded until it fits its max size.
 */
package com.jph.takephoto.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.jph.takephoto.compress.CompressConfig;
import com.jph.takephoto.model.CropOptions;
import com.jph.takephoto.model.TImage;
import com.jph.takephoto.model.TResult;
import com.jph.takephoto.model.TakePhotoOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Keeps the output Uri and options of the last pick or capture call and does all the work in
 * onActivityResult: decode, rotate, centre-crop, write at full quality, then scale and re-encode
 * into the compressed file. Unlike the library, there is no crop screen and no compress dialog,
 * and showCompressDialog is ignored. EXIF correction applies only to picked pictures. A capture
 * gets only the small bitmap that the camera returns in the "data" extra, because no EXTRA_OUTPUT
 * is passed.
 */
public class TakePhotoImpl implements TakePhoto {
    private static final int PICK = 0x3001;
    private static final int CAPTURE = 0x3002;
    private final Activity activity;
    private final TakeResultListener listener;
    private Uri outPutUri;
    private CropOptions cropOptions;
    private TakePhotoOptions takePhotoOptions;
    private CompressConfig compressConfig;

    public TakePhotoImpl(Activity activity, TakeResultListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onPickFromGalleryWithCrop(Uri outPutUri, CropOptions options) {
        this.outPutUri = outPutUri;
        this.cropOptions = options;
        activity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK);
    }

    @Override
    public void onPickFromCaptureWithCrop(Uri outPutUri, CropOptions options) {
        this.outPutUri = outPutUri;
        this.cropOptions = options;
        activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAPTURE);
    }

    @Override
    public void setTakePhotoOptions(TakePhotoOptions options) {
        this.takePhotoOptions = options;
    }

    @Override
    public void onEnableCompress(CompressConfig config, boolean showCompressDialog) {
        this.compressConfig = config;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK && requestCode != CAPTURE) {
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.takeCancel();
            return;
        }
        try {
            Bitmap bitmap;
            int degrees = 0;
            if (requestCode == PICK) {
                InputStream in = activity.getContentResolver().openInputStream(data.getData());
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
                if (takePhotoOptions != null && takePhotoOptions.isCorrectImage()) {
                    in = activity.getContentResolver().openInputStream(data.getData());
                    switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
                        case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
                        case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
                        case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
                    }
                    in.close();
                }
            } else {
                bitmap = (Bitmap) data.getExtras().get("data");
            }
            bitmap = crop(bitmap, degrees);
            File original = new File(outPutUri.getPath());
            original.getParentFile().mkdirs();
            write(bitmap, original, Integer.MAX_VALUE);
            File compressed = original;
            if (compressConfig != null) {
                if (compressConfig.isEnableReserveRaw()) {
                    compressed = new File(original.getParentFile(), "compress_" + original.getName());
                }
                float scale = Math.min(1f, compressConfig.getMaxPixel() / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()));
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
                write(bitmap, compressed, compressConfig.getMaxSize());
            }
            listener.takeSuccess(new TResult(new TImage(original.getPath(), compressed.getPath())));
        } catch (Exception e) {
            listener.takeFail(null, e.toString());
        }
    }

    /** Turns the picture upright and cuts the largest centred part of the crop's aspect ratio. */
    private Bitmap crop(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (cropOptions == null) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w * cropOptions.getAspectY() > h * cropOptions.getAspectX()) {
            w = h * cropOptions.getAspectX() / cropOptions.getAspectY();
        } else {
            h = w * cropOptions.getAspectY() / cropOptions.getAspectX();
        }
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2, w, h);
    }

    /** Encodes as PNG or JPEG after the file's name, lowering the quality until maxSize bytes fit. */
    private void write(Bitmap bitmap, File file, int maxSize) throws Exception {
        Bitmap.CompressFormat format = file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        ByteArrayOutputStream bytes;
        int quality = 100;
        do {
            bytes = new ByteArrayOutputStream();
            bitmap.compress(format, quality, bytes);
            quality -= 10;
        } while (bytes.size() > maxSize && quality > 0);
        FileOutputStream out = new FileOutputStream(file);
        bytes.writeTo(out);
        out.close();
    }
}
