package androidx.emoji2.text;

import app.core.MultiRoleHelper;
import app.font.MetadataTable;
import app.platform.FlatTable;

/**
 * One emoji entry of the metadata that a MultiRoleHelper (kind 5) holds in primary: the index-th
 * item of its list. Field 4 of an item is its id, field 16 its code points.
 */
public final class n_2 {
    public final MultiRoleHelper repo;
    public final int index;

    public n_2(MultiRoleHelper repo, int index) {
        this.repo = repo;
        this.index = index;
    }

    /**
     * The item table of this entry.
     */
    public FlatTable b() {
        MetadataTable list = (MetadataTable) repo.primary;
        FlatTable item = new FlatTable();
        int listOffset = list.offset(6);
        if (listOffset != 0) {
            int vector = listOffset + list.position;
            vector += list.buffer.getInt(vector);
            int element = vector + 4 + index * 4;
            item.position = element + list.buffer.getInt(element);
            item.buffer = list.buffer;
        }
        return item;
    }

    /**
     * Code point i of this entry, or 0 when the item has none.
     */
    public int a(int i) {
        FlatTable item = b();
        int pointsOffset = item.offset(16);
        if (pointsOffset == 0) {
            return 0;
        }
        int vector = pointsOffset + item.position;
        vector += item.buffer.getInt(vector);
        return item.buffer.getInt(vector + 4 + i * 4);
    }
}
