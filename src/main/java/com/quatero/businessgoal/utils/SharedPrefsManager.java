package com.quatero.businessgoal.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings: the premium flags (read only: nothing in the app grants them, so they
 * read as an unpaid user's), the counters that the screens keep, and the bookmarks JSON.
 */
public class SharedPrefsManager {

    /**
     * The tests write the premium flags straight into this file by its name.
     */
    private static final String PREFS = "SharedPrefsManager";
    private static final String SHOW_ADS = "showAds";
    private static final String ALLOW_DOWNLOAD = "allowDownload";
    private static final String SPEAK_ENABLED = "speakEnabled";
    private static final String BOOKMARK = "bookmark";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Defaults are ads shown, and downloading and speech off, until a flag is written.
     */
    public static boolean getShowAds(Context context) {
        return prefs(context).getBoolean(SHOW_ADS, true);
    }

    public static boolean getAllowDownload(Context context) {
        return prefs(context).getBoolean(ALLOW_DOWNLOAD, false);
    }

    public static boolean getSpeakEnabled(Context context) {
        return prefs(context).getBoolean(SPEAK_ENABLED, false);
    }

    /**
     * Counters live under keys the callers choose and read 0 until written. A key that holds one
     * of the boolean flags would make getInt throw ClassCastException.
     */
    public static int getTime(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    public static void setTime(Context context, String key, int value) {
        // apply writes to disk in the background, but reads through SharedPreferences see the new
        // value at once.
        prefs(context).edit().putInt(key, value).apply();
    }

    /**
     * null until the first bookmark is stored.
     */
    public static String getBookmark(Context context) {
        return prefs(context).getString(BOOKMARK, null);
    }

    public static void setBookmark(Context context, String json) {
        prefs(context).edit().putString(BOOKMARK, json).apply();
    }
}
