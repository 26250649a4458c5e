/*
 * Lists two device models as enum constants.
 */
package app.ui;

public enum DeviceModel2 {
   PA400B,
   GPS100
}
