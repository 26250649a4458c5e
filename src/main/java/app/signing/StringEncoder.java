/*
 * Lazily creates one shared encoder on the first getInstance call, under the class lock. Since
 * CommonsCodecEncoder.isPresent returns false, that encoder is always a DatatypeEncoder, and
 * type() reports its getType.
 */
package app.signing;

public abstract class StringEncoder {
    private static StringEncoder encoder;

    private static StringEncoder createEncoderInstance() {
        if (CommonsCodecEncoder.isPresent())
            return new CommonsCodecEncoder();
        return new DatatypeEncoder();
    }

    public synchronized static StringEncoder getInstance() {
        if (encoder == null)
            encoder = createEncoderInstance();
        return encoder;
    }

    public abstract String encode(byte[] data);

    public abstract String getType();

    public static String type() {
        return getInstance().getType();
    }
}
