/*
 * Holds two arbitrary values as an immutable pair, where equality compares both elements
 * null-safely.
 */
package app.util;

import java.util.Objects;

public final class Pair2 {
    public final Object first;
    public final Object second;

    public Pair2(Object a, Object b) {
        this.first = a;
        this.second = b;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof Pair2)) return false;
        Pair2 p = (Pair2) obj;
        return Objects.equals(p.first, this.first) && Objects.equals(p.second, this.second);
    }

    /**
     * XOR of the element hashes, so (x, y) and (y, x) hash alike and a pair of two equal elements
     * hashes to 0.
     */
    @Override
    public final int hashCode() {
        Object a = this.first;
        int h = a == null ? 0 : a.hashCode();
        Object b = this.second;
        return h ^ (b == null ? 0 : b.hashCode());
    }

    @Override
    public final String toString() {
        return "Pair{" + this.first + " " + this.second + "}";
    }
}
