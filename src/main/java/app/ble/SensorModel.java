package app.ble;

/**
 * Known models. Ordinals follow declaration order, so reordering changes them.
 */
public enum SensorModel {
  SC100B,
  GPS200
}
