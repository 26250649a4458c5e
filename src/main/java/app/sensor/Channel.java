package app.sensor;

public final class Channel {

	public boolean enabledFlag;

	public byte channelByteA;
	public byte channelByteB;
	public byte[] channelData;

    public Channel() {
        // Defaults to eight zero bytes until replaced.
        this.channelData = new byte[8];
    }

	// Maps a raw value to an index; 9..12 are remapped, all others pass through
    public static int remapIndex(final int index) {
        if (index == 9)
            return 3;
        if (index == 10)
            return 6;
        if (index == 11)
            return 2;
        // Inputs 3 and 9 both return 3 (and likewise 6/10, 2/11, 4/12), so the mapping cannot be
        // reversed.
        if (index != 12)
            return index;
        return 4;
    }

    /**
     * The number of cells of a screen layout: layouts 1 to 8 have as many cells as their number,
     * and 9 to 12 are the layouts of 3, 6, 2 and 4 cells drawn another way.
     */
    public static int getCellCount(final int layoutType) {
        return remapIndex(layoutType);
    }
}
