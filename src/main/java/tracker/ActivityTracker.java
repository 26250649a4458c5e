package tracker;

/**
 * The single tracker object that the account pages fetch before they change the Facebook account;
 * it holds no state of its own.
 */
public final class ActivityTracker {
    public static final ActivityTracker instance = new ActivityTracker();
}
