package androidx.emoji2.text;

import android.util.SparseArray;

/**
 * A node of the emoji lookup tree: its children by code point, and the entry that ends here.
 */
public final class r_2 {
    public final SparseArray children;
    public n_2 data;

    public r_2(int capacity) {
        this.children = new SparseArray(capacity);
    }

    /**
     * Adds entry along its code points start..end; the node of the last one holds the entry.
     */
    public void a(n_2 entry, int start, int end) {
        int codepoint = entry.a(start);
        r_2 node = (r_2) children.get(codepoint);
        if (node == null) {
            node = new r_2(1);
            children.put(codepoint, node);
        }
        if (end > start) {
            node.a(entry, start + 1, end);
        } else {
            node.data = entry;
        }
    }
}
