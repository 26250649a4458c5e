/*
 * Serializable holder of twelve bytes and two shorts; a to f start at explicit values, and g to l
 * start at zero.
 */
package com.fenmeno.cycling.type;

import java.io.Serializable;

public class Di2Gears implements Serializable {

    public byte a = 0;
    public byte b = 0;
    public byte c = 1;
    public byte d = 3;
    public byte e = 1;
    public byte f = 11;
    public byte g;
    public byte h;
    public byte i;
    public byte j;
    public byte k;
    public byte l;
    public short m = 0;
    public short n = 0;
}
