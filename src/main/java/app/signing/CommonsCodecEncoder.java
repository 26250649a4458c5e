/*
 * StringEncoder that StringEncoder.getInstance never selects, because isPresent always returns
 * false.
 */
package app.signing;

public class CommonsCodecEncoder extends StringEncoder {
    public static boolean isPresent() {
        return false;
    }

    @Override
    public String encode(byte[] data) {
        return new String();
    }

    @Override
    public String getType() {
        return "CommonsCodec";
    }
}
