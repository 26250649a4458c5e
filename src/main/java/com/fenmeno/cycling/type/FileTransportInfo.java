/*
 * Serializable, cloneable holder of transfer fields: one byte, eight ints, three shorts and a
 * fixed 16-byte array.
 */
package com.fenmeno.cycling.type;

import java.io.Serializable;

public class FileTransportInfo implements Serializable, Cloneable {
    private static final long serialVersionUID = 1189229557774251749L;

    public byte a;

    public int b;
    public int c;
    public int d;
    public int e;

    public short f;
    public short g;
    public short h;

    public final byte[] i = new byte[16];

    public int j;
    public int k;
    public int l;
    public int m;

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
