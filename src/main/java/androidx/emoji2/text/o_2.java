package androidx.emoji2.text;

/**
 * A small helper of the app that a shrinker moved into this library package: the speed graph's
 * series of (minimum, maximum, signed position of the extreme) per distance step, averaged into
 * blocks like app.calendar.DateViewFactory so that all graphs share one x axis. a is the block
 * size, b the number of filled slots, c the samples pending in the open slot; d, e and f are the
 * three float[] buffers.
 */
public final class o_2 {
    public int a = 1;
    public int b;
    public int c;
    public final Object d = new float[256];
    public final Object e = new float[256];
    public final Object f = new float[256];

    /**
     * Adds one step. When the buffers are full, neighbouring slots are merged and the block size
     * doubles; a slot keeps the lowest minimum, the highest maximum and the latest extreme position.
     */
    public void a(float min, float max, float extremeX) {
        float[] mins = (float[]) d;
        float[] maxs = (float[]) e;
        float[] extremes = (float[]) f;
        if (c == 0 && b >= mins.length) {
            int half = mins.length / 2;
            for (int k = 0; k < half; k++) {
                mins[k] = Math.min(mins[k * 2], mins[k * 2 + 1]);
                maxs[k] = Math.max(maxs[k * 2], maxs[k * 2 + 1]);
                extremes[k] = extremes[k * 2 + 1] != 0.0f ? extremes[k * 2 + 1] : extremes[k * 2];
            }
            b = half;
            a <<= 1;
        }
        if (c == 0) {
            mins[b] = min;
            maxs[b] = max;
            extremes[b] = extremeX;
        } else {
            mins[b] = Math.min(mins[b], min);
            maxs[b] = Math.max(maxs[b], max);
            if (extremeX != 0.0f) {
                extremes[b] = extremeX;
            }
        }
        c++;
        if (c == a) {
            b++;
            c = 0;
        }
    }
}
