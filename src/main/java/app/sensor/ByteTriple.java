/*
 * Holds three public bytes that are compared, hashed and copied by value, so two triples with the
 * same bytes match in arrays or hash-based collections.
 */
package app.sensor;

public final class ByteTriple implements Cloneable {

    public byte tripleByteA;
    public byte tripleByteB;
    public byte tripleByteC;

    @Override
    public ByteTriple clone() {
        ByteTriple copy = null;
        try {
            copy = (ByteTriple)super.clone();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return copy;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other)
            return true;
        if (other == null)
            return false;
        // Requires an exact class match, so only another ByteTriple with the same three bytes is
        // equal.
        if (ByteTriple.class != other.getClass())
            return false;
        final ByteTriple that = (ByteTriple)other;
        if (this.tripleByteA != that.tripleByteA)
            return false;
        if (this.tripleByteB != that.tripleByteB)
            return false;
        return this.tripleByteC == that.tripleByteC;
    }

    @Override
    public int hashCode() {
        // Bytes are sign-extended: A=1, B=2, C=3 gives 1, then 31*1+2=33, then 31*33+3=1026; a
        // byte of -1 adds -1.
        int result = this.tripleByteA;
        result = 31 * result + this.tripleByteB;
        result = 31 * result + this.tripleByteC;
        return result;
    }
}
