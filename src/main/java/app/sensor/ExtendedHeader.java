/*
 * Holds four marker bytes and two short lengths as one serializable value.
 */
package app.sensor;

import java.io.Serializable;

public final class ExtendedHeader implements Serializable {

    public byte markerA;
    public byte markerB;
    public byte markerC;
    public byte markerD;

    public short lengthA;
    public short lengthB;

}
