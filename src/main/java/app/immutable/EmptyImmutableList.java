/*
 * Immutable list backed by the first length slots of an array, with the shared EMPTY instance
 * holding a zero-length array. Reads are checked against length, and internalArray, arrayStart and
 * arrayEnd expose the backing range directly.
 */
package app.immutable;

import app.startup.HttpStatusUtils;

public final class EmptyImmutableList extends ImmutableList {
    public static final EmptyImmutableList EMPTY;
    public final transient Object[] array;
    public final transient int length;

    public EmptyImmutableList(Object[] array, int length) {
        this.array = array;
        this.length = length;
    }

    @Override
    public final int copyInto(Object[] target) {
        // Writes the elements to the front of target and returns the count; target must have at
        // least length slots.
        System.arraycopy(this.array, 0, target, 0, this.length);
        return this.length;
    }

    @Override
    public final Object get(int n) {
        // Bounds come from length, not array.length, so slots past length are never returned.
        HttpStatusUtils.checkElementIndex(n, this.length);
        return this.array[n];
    }

    @Override
    public final int size() {
        return this.length;
    }

    @Override
    public final Object[] internalArray() {
        return this.array;
    }

    @Override
    public final int arrayStart() {
        return 0;
    }

    @Override
    public final int arrayEnd() {
        return this.length;
    }

    static {
        EMPTY = new EmptyImmutableList(new Object[0], 0);
    }
}
