/*
 * Negative status codes, -1 to -9 in sequence and -100 for MCU_CONNECTION, each returned by id().
 */
package ble.protocol;

public enum StatusCode implements Identifiable {
    CANCEL(-1),
    BATTERY(-2),
    SESSION(-3),
    DFU_COMMAND(-4),
    DFU_PROCESS(-5),
    MCU_PROCESS(-6),
    CC_BUSY(-7),
    CC_CHARGING(-8),
    CC_INVALID_SCREEN(-9),
    MCU_CONNECTION(-100);

    private final int mID;

    StatusCode(int id) {
        mID = id;
    }

    @Override
    public int id() {
        return mID;
    }
}
