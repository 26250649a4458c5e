package app.ble.cycling;

/**
 * Selects how parseComputerSetting reconciles the two odometer fields after reading. NONE
 * leaves both as read.
 */
public enum DeviceModel {
    NONE,
    RD500B_PA500B,
    SC100B,
    PA400B
}
