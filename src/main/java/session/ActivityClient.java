package session;

/**
 * The session client that MainActivity holds from onCreate and hands its lifecycle calls to
 * (result, pause, saved state). It keeps no state of its own, so there is one shared instance.
 */
public final class ActivityClient {
    public static final ActivityClient INSTANCE = new ActivityClient();

    private ActivityClient() {
    }
}
