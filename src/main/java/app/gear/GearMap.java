package app.gear;

/**
 * Gear use during a recording: the last gear position seen (table, a GearPosition), how often it
 * changed, the distance covered in each gear (values, 256 floats indexed by front gear in the low
 * 3 bits and rear gear in the next 5), and the index of the gear used the longest.
 */
public final class GearMap {
    public Object table;
    public Object values;
    public int changes;
    public int lastIndex;
}
