package app.immutable;

import java.util.AbstractCollection;

/**
 * Base of the read-only lists. The mutators of AbstractCollection throw
 * UnsupportedOperationException here, because add does and the iterators' remove does. An
 * array-backed list shows its elements as internalArray from arrayStart up to arrayEnd.
 */
public abstract class ImmutableCollection extends AbstractCollection {

    /**
     * Copies the elements to the target from slot 0 and returns how many were copied.
     */
    public abstract int copyInto(Object[] target);

    public abstract Object[] internalArray();

    public abstract int arrayStart();

    public abstract int arrayEnd();
}
