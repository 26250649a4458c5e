/*
 * Holds four marker bytes and two short length values, serializable as a unit.
 */
package app.sensor;

import java.io.Serializable;

public final class Header implements Serializable {

    public byte markerA;
    public byte markerB;
    public byte markerC;
    public byte markerD;

    public short lengthA;
    public short lengthB;

}
