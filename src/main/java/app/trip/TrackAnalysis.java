package app.trip;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

/**
 * What TripUtil.loadRideData reads from a ride file for the map and the graphs: the line and its
 * bounds, the series with their maxima, the laps and the gear changes.
 */
public class TrackAnalysis {
    public final PolylineOptions polylineOptions = new PolylineOptions();
    public LatLng latLngStart;
    public LatLng latLngGoal;
    public LatLng latLngMin;
    public LatLng latLngMax;
    public float[] altitudes;
    public float minAltitude;
    public float maxAltitude;
    public float[] speeds;
    public float[] speeds2;
    public float[] speeds3;
    public float maxSpeed;
    public float[] heartRates;
    public float maxHeartRate;
    public float[] cadences;
    public float maxCadence;
    public float[] powers;
    public float maxPower;
    public int xAxisMax;
    public ArrayList laps;
    public ArrayList gears;
}
