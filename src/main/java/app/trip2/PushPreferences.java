/*
 * Three shared instances each hold a SharedPreferences reference. init assigns only tertiary's,
 * opening the file in private mode (0) while holding a lock on that instance. saveSmsTime needs
 * prefs already set, and it writes synchronously through commit.
 */
package app.trip2;

import android.content.Context;
import android.content.SharedPreferences;

public final class PushPreferences {
    public static final PushPreferences primary = new PushPreferences();
    public static final PushPreferences secondary = new PushPreferences();
    public static final PushPreferences tertiary = new PushPreferences();
    public SharedPreferences prefs;

    public static void init(Context context) {
        PushPreferences writer = tertiary;
        synchronized (writer) {
            writer.prefs = context.getSharedPreferences("push_test", 0);
        }
    }

    public void saveSmsTime(long time) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("sms", time);
        edit.commit();
    }
}
