/*
 * Iterates ThumbnailLoader nodes from source.start along their prev links; the start state makes
 * the first next return the head itself.
 */
package app.collection;

import java.util.Iterator;

public final class NodeIterator implements Iterator<ThumbnailLoader>, NodeRemover {
    public final BaseUtils source;
    public boolean atStart;
    public ThumbnailLoader current;

    public NodeIterator(BaseUtils source) {
        this.source = source;
        this.atStart = true;
    }

    @Override
    public final boolean hasNext() {
        return atStart
                ? source.start != null
                : (current != null) && (current.prev != null);
    }

    @Override
    public final ThumbnailLoader next() {
        if (atStart) {
            atStart = false;
            current = source.start;
        } else {
            current = (current != null) ? current.prev : null;
        }
        return current;
    }

    @Override
    public final void remove(ThumbnailLoader obj) {
        if (obj == current) {
            // Removing the current node moves current to its next link. If that link is null, the
            // iterator returns to its start state and begins again at source.start.
            atStart = (current = current.next) == null;
        }
    }
}
