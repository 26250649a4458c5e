/*
 * Holds a kind byte and a fixed array of segments that is filled in at construction.
 */
package app.sensor;

import java.io.Serializable;

public final class SegmentGroup implements Serializable {

    public byte groupKind;

    // always four segments, each starting with value 0x0F
    public final Segment[] segments;

    public SegmentGroup() {
        this.segments = new Segment[4];
        int i = 0;
        while (i < this.segments.length) {
            // Each slot gets its own Segment object, so changing one never affects the others;
            // segmentKind stays 0.
            final Segment s = new Segment();
            s.segmentValue = 0x0F;
            this.segments[i] = s;
            ++i;
        }
    }

}
