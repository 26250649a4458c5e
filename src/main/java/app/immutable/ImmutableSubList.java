/*
 * Read-only view of the parent's elements from start up to start + length, with no copy made.
 * Reads shift the index by start, and the array range helpers add start to the parent's own
 * offset. Slicing a view asks the parent directly, so views do not stack up.
 */
package app.immutable;

import app.startup.HttpStatusUtils;

import java.util.Iterator;
import java.util.ListIterator;

public final class ImmutableSubList extends ImmutableList {

    public final ImmutableList parent;
    public final transient int start;
    public final transient int length;

    public ImmutableSubList(ImmutableList parent, int start, int length) {
        this.parent = parent;
        this.start = start;
        this.length = length;
    }

    @Override
    public final Object[] internalArray() {
        return parent.internalArray();
    }

    @Override
    public final int arrayEnd() {
        // Offsets add up through each level, so the range stays in the coordinates of the one
        // shared backing array.
        return parent.arrayStart() + start + length;
    }

    @Override
    public final int arrayStart() {
        return parent.arrayStart() + start;
    }

    @Override
    public final ImmutableList subList(int fromIndex, int toIndex) {
        // The range is checked against this view's length and then shifted; e.g. with start 2,
        // subList(1, 3) becomes parent.subList(3, 5).
        HttpStatusUtils.checkRange(fromIndex, toIndex, length);
        int offset = this.start;
        return parent.subList(fromIndex + offset, toIndex + offset);
    }

    @Override
    public final Object get(int index) {
        // Indexes are checked against length, so positions outside the view throw even when the
        // parent holds them.
        HttpStatusUtils.checkElementIndex(index, length);
        return parent.get(index + this.start);
    }

    @Override
    public final Iterator iterator() {
        return listIterator(0);
    }

    @Override
    public final ListIterator listIterator() {
        return listIterator(0);
    }

    @Override
    public final int size() {
        return length;
    }
}
