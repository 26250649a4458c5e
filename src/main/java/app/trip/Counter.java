package app.trip;

/**
 * Running statistics of one recorded value (speed, cadence, heart rate, power, gradient): the
 * latest reading, and the maximum, sum and count of the readings taken while moving.
 */
public final class Counter {
    /** The kind given to the constructor. */
    public int name;
    public boolean shown;
    public float current;
    public float max;
    public double sum;
    public int count;

    public Counter() {
    }

    public Counter(int kind) {
        this.name = kind;
    }

    /** Readings taken while not moving only update the current value. */
    public final void add(float value, boolean moving) {
        current = value;
        if (moving) {
            sum += value;
            count++;
            if (value > max) {
                max = value;
            }
        }
    }

    /** 0 when nothing has been counted yet. */
    public final float average() {
        return count == 0 ? 0.0F : (float) (sum / count);
    }

    public final void reset() {
        current = 0.0F;
        max = 0.0F;
        sum = 0.0;
        count = 0;
    }
}
