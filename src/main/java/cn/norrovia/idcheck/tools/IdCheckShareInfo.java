/*
 * Lazy singleton over SharedPreferences: each call opens the named file from the given context and
 * reads or writes one key.
 */
package cn.norrovia.idcheck.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept across restarts, in the app's shared preferences, one file a name.
 */
public class IdCheckShareInfo {
    private static IdCheckShareInfo instance;

    public static synchronized IdCheckShareInfo getInstance() {
        if (instance == null) {
            instance = new IdCheckShareInfo();
        }
        return instance;
    }

    private SharedPreferences file(Context context, String name) {
        // MODE_PRIVATE keeps the file to this app; the platform caches each named file, so
        // reopening it on every call is cheap.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void putString(Context context, String name, String key, String value) {
        // apply changes memory at once and writes to disk in the background, so a read right after
        // sees the new value.
        file(context, name).edit().putString(key, value).apply();
    }

    public String getString(Context context, String name, String key, String defaultValue) {
        return file(context, name).getString(key, defaultValue);
    }

    public void putBoolean(Context context, String name, String key, boolean value) {
        file(context, name).edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(Context context, String name, String key, boolean defaultValue) {
        return file(context, name).getBoolean(key, defaultValue);
    }
}
