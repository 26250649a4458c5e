/*
 * Plain holder of five public float values with no behaviour.
 */
package app.ui;

public final class FloatBundle {
   public float value1;
   public float value2;
   public float value3;
   public float value4;
   public float value5;
}
