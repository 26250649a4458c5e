/*
 * Plain mutable holder grouping a sampler, a dispatcher, and a float array with index, count,
 * scale and offset.
 */
package app.trip;

import app.core2.AdaptiveSampler;

public final class RenderState {

    public AdaptiveSampler settings;

    public CommandDispatcher track;

    public float scale;

    public float[] values;

    public int index;

    public int count;

    public float offset;
}
