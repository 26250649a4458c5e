package ble.protocol;

/**
 * Names of the lap screen functions, full and short; the tables of ApiEndpoints.
 */
public final class FunctionNames {

    public static final int[] functionNamesFull = ApiEndpoints.fullFunctionNames;
    public static final int[] functionNamesShort = ApiEndpoints.shortFunctionNames;
}
