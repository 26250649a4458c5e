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

    /** The GPS200 (bit 0x40). */
    public static boolean isGps200(int flags) {
        return isBit40Set(flags);
    }

    /** The GPS100 (bit 0x80). */
    public static boolean isGps100(int flags) {
        return isBit80Set(flags);
    }

    /** The GPS100N (bit 0x100). */
    public static boolean isGps100N(int flags) {
        return isBit100Set(flags);
    }

    /** Any GPS computer; these show the map. */
    public static boolean isMapSupported(int flags) {
        return isBit40Set(flags) || isBit80Set(flags) || isBit100Set(flags);
    }

    /** A GPS computer, which takes its units and running state from the app. */
    public static boolean isSet(int flags) {
        return isMapSupported(flags);
    }

    public static boolean usesAppUnits(int flags) {
        return isMapSupported(flags);
    }

    /** Only the GPS200 keeps a list of destinations. */
    public static boolean hasDestinationList(int flags) {
        return isBit40Set(flags);
    }

    /** The GPS100 models have no auto lap. */
    public static boolean hasNoAutoLap(int flags) {
        return isBit80Set(flags) || isBit100Set(flags);
    }
}
