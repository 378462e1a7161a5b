/*
 * Stores and reads single typed values in one private preferences file, the one named by
 * FILE_NAME. put and get both open that file, and each picks its typed accessor from the runtime
 * class of the value or of the default, so a key written by put reads back through get when the
 * default passed has the same type. put commits through apply, which writes asynchronously.
 */
package com.selroto.handosce.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed values in one preferences file: the type of the value (or of the default) picks the
 * getter and putter.
 */
public class SPUtil {
    private static final String FILE_NAME = "sp_util";

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        // Boolean, Long, Integer and Float are tested in turn, so a Short or Double value falls
        // through to the string branch below.
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Every other type, null included, is stored as its String.valueOf text, so a null
            // value is saved as the four characters "null".
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }

    public static Object get(Context context, String key, Object defaultValue) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sp.getFloat(key, (Float) defaultValue);
        }
        // Only a String or null default should reach this line; for any other type, such as a
        // Double, the cast throws ClassCastException.
        return sp.getString(key, (String) defaultValue);
    }
}
