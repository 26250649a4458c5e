package app.cycling.core;

/**
 * Device model identifiers.
 */
public enum DeviceModel {
    RD500B,
    PA500B;
}
