/*
 * Serializable holder of three bytes and four SwitchCommand entries.
 */
package com.fenmeno.cycling.type;

import java.io.Serializable;

public class Di2InstantaneousInformation implements Serializable {
    public byte a;
    public byte b;
    public byte c;
    public SwitchCommand[] d = new SwitchCommand[4];

    /**
     * Fills every array slot, so no entry is null after construction; each entry starts with b at
     * 15.
     */
    public Di2InstantaneousInformation() {
        for (int i = 0; i < this.d.length; i++) {
            this.d[i] = new SwitchCommand();
        }
    }

    public static class SwitchCommand implements Serializable {
        public byte a;
        public byte b = 15;
    }
}
