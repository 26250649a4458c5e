package app.font;

import app.platform.FlatTable;

/**
 * The root table of the emoji metadata; field 6 is the list of entries.
 */
public final class MetadataTable extends FlatTable {
}
