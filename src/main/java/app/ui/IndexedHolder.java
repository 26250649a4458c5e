/*
 * Pairs a SpeedUnitView with an index and only holds data.
 */
package app.ui;

public final class IndexedHolder {
    public final int index;
    public final SpeedUnitView owner;

    public IndexedHolder(SpeedUnitView owner, int index) {
        this.index = index;
        this.owner = owner;
    }
}
