/*
 * Carries four public bytes that can be copied as a unit with clone.
 */
package app.sensor;

public final class ByteQuad implements Cloneable {

    public byte quadByteA;
    public byte quadByteB;
    public byte quadByteC;
    public byte quadByteD;

    /**
     * Object.clone copies the four bytes by value; if it throws, the trace is printed and null is
     * returned.
     */
    @Override
    public ByteQuad clone() {
        ByteQuad copy = null;
        try {
            copy = (ByteQuad)super.clone();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return copy;
    }
}
