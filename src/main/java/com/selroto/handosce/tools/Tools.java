/*
 * Gathers stateless static helpers used by several screens, with no fields and no shared state.
 * encryptDES and decryptDES both build their cipher through des(), so text round-trips only under
 * the same key. The Activity and Fragment permission helpers both filter through missing() and
 * request only what is not yet granted. The Base64 helpers share streamToBase64, and the Handler
 * variants hand their result to post(), which delivers it as message 2.
 */
package com.selroto.handosce.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Static helpers shared by the screens: DES for the saved credentials, alerts and toasts, device
 * and network checks, runtime permissions, and file, Base64 and serialisation helpers.
 */
public class Tools {

    /** DES/ECB/PKCS5Padding with the first 8 bytes of key; the cipher text is Base64. */
    public static String encryptDES(String plain, String key) {
        try {
            // The plaintext is encoded as UTF-8 and the cipher bytes as single-line Base64
            // (NO_WRAP), which decryptDES reverses. Any failure, such as a key shorter than 8
            // bytes, is logged and yields null.
            return Base64.encodeToString(des(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String decryptDES(String cipherText, String key) {
        try {
            // Reverses encryptDES step by step: NO_WRAP Base64 decode, DES decrypt, UTF-8 decode.
            // A wrong key, bad padding or malformed Base64 returns null instead of throwing.
            return new String(des(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(cipherText, Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Cipher des(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        // DESKeySpec reads only the first 8 bytes of the UTF-8 key, so two keys that share those
        // bytes build the same cipher, and a key with fewer bytes throws InvalidKeyException.
        cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
        return cipher;
    }

    public static void AlertMessageEditError(String msg, Context context) {
        alert(msg, context);
    }

    public static void AlertMessageNetwork(String msg, Context context) {
        alert(msg, context);
    }

    /**
     * Both alert entry points show this same dialog. The positive button has no listener, so
     * tapping it only dismisses.
     */
    private static void alert(String msg, Context context) {
        new AlertDialog.Builder(context)
                .setTitle("提示")
                .setMessage(msg)
                .setPositiveButton("确定", null)
                .show();
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /** The camera cannot be opened: offers the app's settings page to grant it. */
    public static void dialog(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle("提示")
                .setMessage("无法使用相机，请在设置中开启相机权限")
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A package: Uri with this app's package name opens the app's system
                        // details page, where the camera permission can be switched on.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.getPackageName(), null));
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    public static boolean isTabletDevice(Context context) {
        // The size bits of screenLayout are ordered constants, so both large and xlarge screens
        // count as a tablet.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo returns null, which is read as not
        // connected.
        return info != null && info.isConnected();
    }

    public static boolean isPermission(Context context, String permission) {
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** True when granted; otherwise shows why and asks, the answer arriving in onRequestPermissionsResult. */
    public static boolean isPermissionGranted(Activity activity, String permission, int requestCode, String reason) {
        return isPermissionsAllGranted(activity, new String[]{permission}, requestCode, reason);
    }

    public static boolean isPermissionsAllGranted(Activity activity, String[] permissions, int requestCode, String reason) {
        // When every permission is already held, the method returns true at once and shows no
        // toast and no prompt.
        String[] missing = missing(activity, permissions);
        if (missing.length == 0) {
            return true;
        }
        // The reason toast appears first. The false result tells the caller to wait for the
        // permission result that carries requestCode.
        showToast(activity, reason);
        ActivityCompat.requestPermissions(activity, missing, requestCode);
        return false;
    }

    public static boolean isPermissionGrantedFragment(Fragment fragment, String permission, int requestCode, String reason) {
        return isPermissionsAllGrantedFragment(fragment, new String[]{permission}, requestCode, reason);
    }

    public static boolean isPermissionsAllGrantedFragment(Fragment fragment, String[] permissions, int requestCode, String reason) {
        // The Fragment version of the Activity check. Here the request goes through the fragment,
        // so the result arrives in the fragment's onRequestPermissionsResult. The fragment must be
        // attached, because its activity is used for both the check and the toast.
        String[] missing = missing(fragment.getActivity(), permissions);
        if (missing.length == 0) {
            return true;
        }
        showToast(fragment.getActivity(), reason);
        fragment.requestPermissions(missing, requestCode);
        return false;
    }

    private static String[] missing(Context context, String[] permissions) {
        List<String> list = new ArrayList<String>();
        for (String permission : permissions) {
            if (!isPermission(context, permission)) {
                list.add(permission);
            }
        }
        // Input order is kept. An empty array comes back when all are granted or when the input is
        // empty.
        return list.toArray(new String[list.size()]);
    }

    /** Probes the camera: some systems grant the permission but refuse to open it. */
    public static boolean isHaveCameraPermission() {
        try {
            // Camera.open returns null on a device with no back-facing camera. The release call
            // then throws, and the catch reports false. On success the camera is released at once,
            // so the real user of the camera can open it.
            Camera camera = Camera.open();
            camera.release();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Turns full-width characters (and the ideographic full stop) typed in an address into ASCII. */
    public static String cToe(String str) {
        char[] c = str.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == '\u3000') {
                c[i] = ' ';
            } else if (c[i] == '\u3002') {
                c[i] = '.';
            } else if (c[i] >= '\uFF01' && c[i] <= '\uFF5E') {
                // Full-width forms U+FF01 to U+FF5E sit exactly 0xFEE0 above ASCII U+0021 to
                // U+007E. For example, full-width A (FF21) minus FEE0 is 0041, plain A. The
                // ideographic space U+3000 lies outside that range, so it is mapped separately
                // above.
                c[i] = (char) (c[i] - 0xFEE0);
            }
        }
        return new String(c);
    }

    public static byte[] saveObject(Object obj) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(obj);
            // Closing the ObjectOutputStream flushes its block buffer into bos. Reading the bytes
            // before this would lose the tail. An object that is not Serializable throws here, is
            // logged, and gives null.
            oos.close();
            return bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Writes bytes to filePath/fileName (the folder is created) and returns that file. */
    public static File byte2File(byte[] bytes, String filePath, String fileName) {
        File dir = new File(filePath);
        // The result of mkdirs is ignored. If the folder cannot be made, the open below fails and
        // is logged, and the File is still returned with nothing written.
        dir.mkdirs();
        File file = new File(dir, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(bytes);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The File is returned whether or not the write succeeded.
        return file;
    }

    /** Saves the bitmap as PNG at path and returns the file. */
    public static File saveBitmapFile(Bitmap bitmap, String path) {
        File file = new File(path);
        // path must include a folder. For a bare file name, getParentFile returns null and this
        // line throws outside the try.
        file.getParentFile().mkdirs();
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    /** Base64 of the file at path, or null when it cannot be read. */
    public static String imageToBase64(String path) {
        try {
            return streamToBase64(new FileInputStream(path));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** As imageToBase64(path), then posts what=2 (obj = the Base64) to handler. */
    public static String imageToBase64(String path, Handler handler) {
        // The message is posted even when reading failed, and then its obj is null.
        return post(imageToBase64(path), handler);
    }

    public static String FileStreamToBase64(FileInputStream input, Handler handler) {
        return InputStreamToBase64(input, handler);
    }

    public static String InputStreamToBase64(InputStream input, Handler handler) {
        String base64 = null;
        try {
            base64 = streamToBase64(input);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return post(base64, handler);
    }

    private static String post(String base64, Handler handler) {
        // The message has what = 2 and obj = the Base64 string, and the handler receives it on its
        // own thread.
        Message msg = handler.obtainMessage(2, base64);
        handler.sendMessage(msg);
        return base64;
    }

    private static String streamToBase64(InputStream input) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The stream is read in 4096-byte chunks until read returns -1.
        for (int n = input.read(buffer); n != -1; n = input.read(buffer)) {
            bos.write(buffer, 0, n);
        }
        input.close();
        // DEFAULT inserts a newline every 76 characters, unlike the NO_WRAP format used for the
        // DES text.
        return Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
    }
}
