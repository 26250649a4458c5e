package ble.protocol;

public abstract class TypeFlags {
    /**
     * Tests a single bit, whatever the other bits or the sign; for example 0xC0 gives true.
     */
    public static boolean isBit80Set(int flags) {
        return (flags & 0x80) != 0;
    }

    public static boolean isBit100Set(int flags) {
        return (flags & 0x100) != 0;
    }

    public static boolean isBit40Set(int flags) {
        return (flags & 0x40) != 0;
    }

    /**
     * True when any of 0x40, 0x80 or 0x100 is set, so 0xC0 gives true while 0x20 or 0 gives false.
     */
    public static boolean isKnownType(int flags) {
        // Prints the flags in hex to standard output on every call, before the bits are tested.
        System.out.println("type: " + Integer.toHexString(flags));
        return isBit40Set(flags) || isBit80Set(flags) || isBit100Set(flags);
    }
}
