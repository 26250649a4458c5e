/*
 * Holds two bytes and four ByteTriple objects with value semantics: clone copies each triple,
 * while equals and hashCode work on the contents rather than on identity.
 */
package app.sensor;

import java.util.Arrays;

public final class SensorBlock implements Cloneable {

    public byte blockByteA;
    public byte blockByteB;

    public ByteTriple[] triples;

    public SensorBlock() {
        // Each of the four slots gets a fresh triple, so code that loops over triples can write
        // into them without null checks.
        this.triples = new ByteTriple[4];
        for (int i = 0; i < this.triples.length; ++i)
            this.triples[i] = new ByteTriple();
    }

    @Override
    public SensorBlock clone() {
        SensorBlock copy;
        try {
            copy = (SensorBlock)super.clone();
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        try {
            // Cloning only the array would leave both blocks sharing the same triple objects, so
            // each element is cloned as well, and edits to the copy leave this block unchanged.
            copy.triples = this.triples.clone();
            for (int i = 0; i < this.triples.length; ++i)
                copy.triples[i] = this.triples[i].clone();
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
        if (SensorBlock.class != other.getClass())
            return false;
        final SensorBlock that = (SensorBlock)other;
        if (this.blockByteA != that.blockByteA)
            return false;
        if (this.blockByteB != that.blockByteB)
            return false;
        // Arrays.equals calls ByteTriple.equals slot by slot, so blocks holding different triple
        // objects with the same bytes are equal.
        return Arrays.equals(this.triples, that.triples);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: for A=1 and B=2 the running value is 31*1+2=33, and the result
        // is 31*33 plus the array hash, i.e. 1023 plus the content hash of the triples.
        int result = this.blockByteA;
        result = 31 * result + this.blockByteB;
        result = 31 * result + Arrays.hashCode(this.triples);
        return result;
    }
}
