/*
 * Read-only List base class with no public mutation: add, addAll, remove and set always throw.
 * Equality, hashing, searching, copying and iteration are built only on size() and get(int), which
 * subclasses supply. Slicing returns this, the shared empty list or an ImmutableSubList view.
 */
package app.immutable;

import app.startup.HttpStatusUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

public abstract class ImmutableList extends ImmutableCollection implements List, RandomAccess {
    public static final ImmutableListIterator emptyIterator;

    @Override
    public final boolean equals(Object object) {
        // Follows the List contract: any List of the same size with pairwise-equal elements in
        // order is equal, whatever its class; RandomAccess lists are compared by index and others
        // by walking both iterators.
        if (object == this) {
            return true;
        }
        if (!(object instanceof List)) {
            return false;
        }
        List that = (List) object;
        int size = this.size();
        if (size != that.size()) {
            return false;
        } else if (that instanceof RandomAccess) {
            for (int i = 0; i < size; ++i) {
                if (HttpStatusUtils.equal(this.get(i), that.get(i))) continue;
                return false;
            }
            return true;
        } else {
            Iterator iterator = this.iterator();
            Iterator iterator2 = that.iterator();
            while (iterator.hasNext()) {
                if (iterator2.hasNext() && HttpStatusUtils.equal(iterator.next(), iterator2.next())) continue;
                return false;
            }
            // Equal only if the other iterator is exhausted as well.
            return !iterator2.hasNext();
        }
    }

    @Override
    public final int hashCode() {
        // Uses the java.util.List hashCode formula, folding each element as 31 × n + hash from 1;
        // e.g. hashes 2 and 3 give 31 × 33 + 3 = 1026. Every element must be non-null, since
        // hashCode is called on each.
        int n = 1;
        int size = this.size();
        for (int i = 0; i < size; ++i) {
            n = 31 * n + this.get(i).hashCode();
            n = ~n;
            n = ~n;
        }
        return n;
    }

    @Override
    public final int indexOf(Object object) {
        // null is reported missing without a scan, so contains(null) is false; matches use
        // object.equals(element).
        if (object == null) {
            return -1;
        }
        int size = this.size();
        for (int i = 0; i < size; ++i) {
            if (!object.equals(this.get(i))) continue;
            return i;
        }
        return -1;
    }

    @Override
    public final int lastIndexOf(Object object) {
        if (object == null) {
            return -1;
        }
        // Scans from the end, so the highest matching index is returned.
        for (int i = this.size() - 1; i >= 0; --i) {
            if (!object.equals(this.get(i))) continue;
            return i;
        }
        return -1;
    }

    @Override
    public final boolean contains(Object object) {
        return this.indexOf(object) >= 0;
    }

    @Override
    public Iterator iterator() {
        return this.listIterator(0);
    }

    @Override
    public final ImmutableListIterator listIterator(int n) {
        // The position is checked before the empty case, so on an empty list listIterator(0)
        // returns the shared emptyIterator while listIterator(1) throws.
        HttpStatusUtils.checkPositionIndex(n, this.size());
        if (this.isEmpty()) {
            return emptyIterator;
        }
        return new ImmutableListIterator(this, n);
    }

    @Override
    public final void add(int n, Object object) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean addAll(int n, Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Object remove(int n) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Object set(int n, Object object) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int copyInto(Object[] objectArray) {
        // Default copy through get; target must hold at least size() slots, and the count is
        // returned.
        int size = this.size();
        for (int i = 0; i < size; ++i) {
            objectArray[i] = this.get(i);
        }
        return size;
    }

    @Override
    public ListIterator listIterator() {
        return this.listIterator(0);
    }

    @Override
    public ImmutableList subList(int start, int end) {
        // Bounds are checked first; e.g. subList(2, 5) on ten items gives a view with start 2 and
        // length 3, while subList(0, 10) returns this and subList(4, 4) returns EMPTY.
        HttpStatusUtils.checkRange(start, end, this.size());
        int n = end - start;
        if (n == this.size()) {
            return this;
        }
        if (n == 0) {
            return EmptyImmutableList.EMPTY;
        }
        return new ImmutableSubList(this, start, n);
    }

    static {
        // Wraps EMPTY at position 0, so both hasNext and hasPrevious are false.
        emptyIterator = new ImmutableListIterator(EmptyImmutableList.EMPTY, 0);
    }
}
