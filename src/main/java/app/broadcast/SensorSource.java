/*
 * Names the side whose sensor findDifferences returns for a differing pair.
 */
package app.broadcast;

public enum SensorSource
{
    CC, App
}
