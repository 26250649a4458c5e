package segment;

/** One segment flag of the display: the word of the flag buffer it sits in and its bit mask. */
public final class SegmentMapping {
    public final int wordIndex;
    public final int mask;

    public SegmentMapping(int wordIndex, int mask) {
        this.wordIndex = wordIndex;
        this.mask = mask;
    }
}
