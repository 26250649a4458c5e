/*
 * Per-trip record used during sync; BufferHandler checks active and compares count with
 * info.ascent.
 */
package app.broadcast;

import com.fenmeno.cycling.type.CDTSTripInformation;

public final class TripEntry {
    public final CDTSTripInformation info = new CDTSTripInformation();
    public boolean flagged;
    public boolean active;
    public int index;
    public int count;
    public long timestamp;
}
