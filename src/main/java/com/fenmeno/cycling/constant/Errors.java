/*
 * Error codes reached through ErrorCode.getCode. FirmwareUpdate gives each failure its own
 * negative code, -1 to -9 in order and -100 for MCU_CONNECTION, so a result can travel as a plain
 * int.
 */
package com.fenmeno.cycling.constant;

public final class Errors {
    public static interface ErrorCode {
        int getCode();
    }

    public static enum FirmwareUpdate implements ErrorCode {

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


        public final int code;

        @Override
        public int getCode() {
            return code;
        }

        FirmwareUpdate(int code) {
            this.code = code;
        }
    }

}
