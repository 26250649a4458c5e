package app.trip;

import com.fenmeno.cycling.type.ParcelableScaledArray;
import com.fenmeno.cycling.type.ParcelableScaledArrayPair;
import com.fenmeno.cycling.type.ParcelableUnitPacker;

/**
 * The graph series of a ride and the sampler state behind each, as sent with
 * ACTION_PACKET_ASH_GRAPHS_RESUME so that recording can go on drawing them.
 */
public final class GraphData {
    public ParcelableScaledArray altitudes;
    public ParcelableUnitPacker upAltitude;
    public ParcelableScaledArrayPair speeds;
    public ParcelableUnitPacker upSpeed;
    public ParcelableScaledArray heartRates;
    public ParcelableUnitPacker upHeartRate;
    public ParcelableScaledArray cadences;
    public ParcelableUnitPacker upCadence;
    public ParcelableScaledArray powers;
    public ParcelableUnitPacker upPower;
}
