/*
 * Serializable, cloneable holder of three boolean flags and three float values.
 */
package com.fenmeno.cycling.type;

import java.io.Serializable;

public class SensorValue implements Serializable, Cloneable {
    private static final long serialVersionUID = -2521936864538438116L;

    public boolean a;
    public boolean b;
    public boolean c;

    public float d;
    public float e;
    public float f;

    public SensorValue() {
        reset();
    }

    /**
     * Zeroes only the three floats; the booleans keep their values.
     */
    public final void reset() {
        this.d = 0.0F;
        this.e = 0.0F;
        this.f = 0.0F;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
