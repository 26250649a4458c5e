/*
 * Holds a kind byte and a value byte together as a serializable pair.
 */
package app.sensor;

import java.io.Serializable;

public final class Segment implements Serializable {

    public byte segmentKind;
    public byte segmentValue;

}
