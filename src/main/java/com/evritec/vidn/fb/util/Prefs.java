/*
 * Static wrapper around the app's default SharedPreferences. init must run before any getter or
 * setter, because prefs stays null until then. init uses the application context and ignores later
 * calls. Writes use apply, so a value can be read back at once while it is saved to disk in the
 * background.
 */
package com.evritec.vidn.fb.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Prefs {
    private static SharedPreferences prefs;
    public static void init(Context c)
    {
        if (null == prefs) {
            Context con = c.getApplicationContext();
            prefs = PreferenceManager.getDefaultSharedPreferences(con);
        }
    }

    public static SharedPreferences getPrefs() {
        return prefs;
    }

    public static void putString(String key, String value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * The boxed value is unboxed by the editor call, so passing null throws NullPointerException;
     * putBoolean behaves the same way.
     */
    public static void putLong(String key, Long value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void putInt(String key, int value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void putBoolean(String key, Boolean value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static boolean getBoolean(String key, boolean def) {
        return getPrefs().getBoolean(key, def);
    }

    public static int getInt(String key, int def) {
        return getPrefs().getInt(key, def);
    }

    public static String getString(String key, String def) {
        return getPrefs().getString(key, def);
    }

    /**
     * Returns the value from before the increment and starts from 1 when the key is absent: the
     * first call returns 1 and stores 2.
     */
    public static int incrementInt(String key) {
        int value = getInt(key, 1);
        putInt(key, value+1);
        return value;
    }

    /**
     * Defaults to 0 when no count has been stored.
     */
    public static int getSessionCount() {
        String key = "S341008"+"129509152";
        return getInt(key, 0);
    }

    public static void setSessionCount(int c) {
        String key = "S341008"+"129509152";
        putInt(key, c);
    }

    public static void setHelpVideo(String video) {
        String key = "Key_AppHelpVideo";
        Prefs.putString(key, video);
    }

    /**
     * Null until a help video has been set.
     */
    public static String getHelpVideo() {
        return getString("Key_AppHelpVideo", null);
    }

}
