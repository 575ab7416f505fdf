/*
 * Wraps one private SharedPreferences file with static get and put helpers, each of which looks
 * the file up by name on every call.
 */
package com.mojing.remote.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own preferences (OTA state, device identity), all in one file.
 */
public class PreferencesUtils {

    private static final String PREFERENCE_NAME = "mojing_remote";

    private static SharedPreferences getPreferences(Context context) {
        // Every helper goes through this one name, so all keys share a single namespace across
        // callers.
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the key is absent.
     */
    public static String getString(Context context, String key) {
        return getPreferences(context).getString(key, null);
    }

    public static boolean putString(Context context, String key, String value) {
        // commit writes synchronously and returns false if the write fails, so the calling thread
        // blocks until the value is stored.
        return getPreferences(context).edit().putString(key, value).commit();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static boolean putInt(Context context, String key, int value) {
        return getPreferences(context).edit().putInt(key, value).commit();
    }
}
