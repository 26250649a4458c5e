package app.sensor;

/**
 * The key under which a notice is stored, listed beside the notice.
 */
public final class NoticeKey {

    public String key;
}
