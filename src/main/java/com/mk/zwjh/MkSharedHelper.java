/*
 * Stores one string flag in the app's private preferences file and reads it back as a one-entry
 * map. save writes it with commit, which is synchronous, so a read made straight after sees the
 * new value.
 */
package com.mk.zwjh;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps whether the user refused the start-up permission request, so the next start asks nothing.
 */
public class MkSharedHelper {

    private static final String PREFS_NAME = "mkShared";
    private static final String KEY_CANCELL = "isCancellPermissions";

    private final Context mContext;

    public MkSharedHelper(Context context) {
        mContext = context;
    }

    public void save(String isCancellPermissions) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_CANCELL, isCancellPermissions);
        editor.commit();
    }

    public Map<String, String> read() {
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Map<String, String> data = new HashMap<>();
        // When nothing was saved, the map holds an empty string under the key, never null, so
        // callers can compare it without a null check.
        data.put(KEY_CANCELL, sp.getString(KEY_CANCELL, ""));
        return data;
    }
}
