/*
 * Serializable holder of four byte and two short public fields, all starting at zero.
 */
package com.fenmeno.cycling.type;

import java.io.Serializable;

public class Di2GearCache implements Serializable {
    public byte a;
    public byte b;
    public byte c;
    public byte d;
    public short e;
    public short f;
}
