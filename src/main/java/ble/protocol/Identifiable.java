/*
 * Exposes a numeric id; StatusCode implements it to return each constant's code.
 */
package ble.protocol;

public interface Identifiable {
    int id();
}
