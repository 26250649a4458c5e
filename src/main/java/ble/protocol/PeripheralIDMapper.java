package ble.protocol;

/**
 * Names of the data items a screen or a lap screen division shows, by item code; the table of
 * ApiEndpoints.
 */
public final class PeripheralIDMapper {

    public static final int[] DISPLAY_FUNCTION_NAMES = ApiEndpoints.itemNames;
    public static final int[] LAP_FUNCTION_NAMES = ApiEndpoints.itemNames;
}
