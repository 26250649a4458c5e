/*
 * Holds five public float values that clone copies together as one object.
 */
package app.sensor;

public final class Coordinates implements Cloneable {

    public float coordA;
    public float coordB;
    public float coordC;
    public float coordD;
    public float coordE;

    @Override
    public Coordinates clone() {
        // The class is Cloneable, so the checked exception should not arise; if it does, it is
        // rethrown as InternalError instead of returning null.
        try {
            return (Coordinates)super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
