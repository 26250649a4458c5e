package app.ui.handler;

/**
 * The one shared target that a MultiActionHandler made for an HttpInitializer holds.
 */
public final class TargetHolder {
    public static final TargetHolder instance = new TargetHolder();
}
