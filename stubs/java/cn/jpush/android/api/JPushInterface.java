/*
 * Stand-in for the JPush SDK's JPushInterface (cn.jpush.android:jpush, not served by any Maven
 * registry): the calls the app makes, with no push service behind them. Alias and tags go
 * nowhere; the registration id is made once per install.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;
import java.util.UUID;

public class JPushInterface {
    public static void init(Context context) {
        getRegistrationID(context);
    }

    public static String getRegistrationID(Context context) {
        SharedPreferences sp = context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
        String id = sp.getString("registration_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("registration_id", id).apply();
        }
        return id;
    }

    public static void setAlias(Context context, int sequence, String newAlias) {
    }

    public static void setTags(Context context, int sequence, Set<String> newTags) {
    }
}
