package app.analytics;

/**
 * The Facebook session holder. The account and share pages only touch its instance before they
 * show or change the Facebook row; it carries no state of its own.
 */
public final class Analytics {
    public static final Analytics INSTANCE = new Analytics();
}
