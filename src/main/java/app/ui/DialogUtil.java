package app.ui;

import android.content.Context;

/**
 * Text patterns of the graph page's info texts.
 */
public final class DialogUtil {
    /**
     * The HTML pattern of a value with its unit, as the other info texts are laid out: the number,
     * formatted by numberFormat, in big text, then the unit (the second format argument, a
     * localized string) in small text.
     */
    public static String localizedFormat(Context context, String numberFormat) {
        return "<big>" + numberFormat + "</big><small> %s</small>";
    }
}
