package app.prefs;

import android.content.SharedPreferences;

/**
 * Writes one preference and commits it at once, so a reader right after sees the new value.
 */
public final class PreferenceWriter {
    public static void putBoolean(SharedPreferences prefs, String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }
}
