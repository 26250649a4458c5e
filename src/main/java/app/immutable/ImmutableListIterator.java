/*
 * Bidirectional, read-only cursor over an ImmutableList. index is the gap between elements: next
 * returns the element after the gap and moves right, previous moves left and returns the element
 * it passes. The cursor reads through get and never changes the list.
 */
package app.immutable;

import app.startup.HttpStatusUtils;

import java.util.Iterator;
import java.util.ListIterator;
import java.util.NoSuchElementException;

public final class ImmutableListIterator implements ListIterator, Iterator {

    public final ImmutableList list;
    /**
     * Taken once at construction, which matches the list because the list cannot change size.
     */
    public final int size;
    public int index;

    public ImmutableListIterator(ImmutableList list, int start) {
        this.list = list;
        this.size = list.size();
        HttpStatusUtils.checkPositionIndex(start, size);
        this.index = start;
    }

    @Override
    public final boolean hasNext() {
        return index < size;
    }

    @Override
    public final Object next() {
        if (!hasNext()) throw new NoSuchElementException();
        // E.g. at index 2, next returns get(2) and leaves index 3; a following previous returns
        // get(2) again.
        return elementAt(index++);
    }

    @Override
    public final int nextIndex() {
        return index;
    }

    @Override
    public final boolean hasPrevious() {
        return index > 0;
    }

    @Override
    public final Object previous() {
        if (!hasPrevious()) throw new NoSuchElementException();
        return elementAt(--index);
    }

    @Override
    public final int previousIndex() {
        return index - 1;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void set(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void add(Object obj) {
        throw new UnsupportedOperationException();
    }

    public final Object elementAt(int i) {
        return list.get(i);
    }
}
