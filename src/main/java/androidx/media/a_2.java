package androidx.media;

/**
 * The app's own static helpers that a shrinker moved into this library package.
 */
public class a_2 {

    /** Hex text of len bytes of data from off, two lower-case digits a byte. */
    public static String j(byte[] data, int off, int len) {
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = off; i < off + len; i++) {
            sb.append(String.format("%02x", data[i] & 0xff));
        }
        return sb.toString();
    }
}
