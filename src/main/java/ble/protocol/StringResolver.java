package ble.protocol;

import android.content.Context;

/**
 * Tags under which the dialogs and the map fragment are kept in a fragment manager.
 */
public final class StringResolver {
    public static final String DEFAULT_KEY = "dialog";
    public static final String defaultEntry = DEFAULT_KEY;
    public static final String simpleKey = "simple_dialog";
    public static final String progressKey = "progress_dialog";
    public static final String messageKey = "message_dialog";
    public static final String numberPickerKey = "number_picker_dialog";
    public static final String itemPickerKey = "item_picker_dialog";
    public static final String tagKey = "edit_text_dialog";
    public static final String TAG_KEY = "map";

    /** The fragment tag for key in this app. */
    public static String resolve(Context context, String key) {
        return context.getPackageName() + ":" + key;
    }
}
