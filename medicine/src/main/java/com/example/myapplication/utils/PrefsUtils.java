/*
 * Reads a boolean from the preferences file named after the package plus "_preferences", and
 * returns defaultValue when the key is absent.
 */
package com.example.myapplication.utils;

import android.content.Context;

/** The app's default shared preferences. */
public class PrefsUtils {

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getBoolean(key, defaultValue);
    }
}
