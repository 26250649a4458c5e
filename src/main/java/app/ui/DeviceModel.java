/*
 * Enum of three device models: SC100B, SC100B_V3 and GPS200.
 */
package app.ui;

public enum DeviceModel {
    SC100B,
    SC100B_V3,
    GPS200,
}
