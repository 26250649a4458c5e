/*
 * Turns a stream of (x, y) points into one average per fixed-width x range, integrating piecewise
 * linearly and passing each average to a FloatConsumer. State carries over between sample calls,
 * so x must grow from call to call, and reset or init set the starting point.
 */
package app.core2;

// Take lower count of samples for given fixed interval.
public final class AdaptiveSampler {

	public AdaptiveSampler(float step) {
		reset(step);
	}

	// Integrates the curve piecewise linearly and emits the average for every completed [step] range.
	public final void sample(float x, float y, FloatConsumer consumer) {
		while (true) {
			// Example with step 10 from (0, 0): sample(15, 30) crosses 10 and interpolates y 20
			// there. It emits 100 / 10 = 10, then adds 125 of area toward the next range.
			float boundary = (segment + 1) * step;
			if (x < boundary) {
				float width = x - lastX;
				area += (lastY + y) * 0.5F * width;
				if (minValue > y) { minValue = y; extremeX = -x; }
				if (maxValue < y) { maxValue = y; extremeX = x; }
				lastX = x;
				lastY = y;
				return;
			}
			float width = boundary - lastX;
			float boundaryY = (y - lastY) * width / (x - lastX) + lastY;
			area += (lastY + boundaryY) * 0.5F * width;
			if (minValue > y) { minValue = y; extremeX = -x; }
			if (maxValue < y) { maxValue = y; extremeX = x; }
			consumer.onSample(area / step);
			segment++;
			area = 0.0F;
			minValue = Float.MAX_VALUE;
			maxValue = -Float.MAX_VALUE;
			extremeX = 0.0F;
			lastX = boundary;
			lastY = boundaryY;
		}
	}

	// Keeps the accumulated area
	public final void reset(float step) {
		this.step = step;
		this.segment = 0;
		this.lastX = 0.0F;
		this.lastY = 0.0F;
		this.minValue = Float.MAX_VALUE;
		this.maxValue = -Float.MAX_VALUE;
		this.extremeX = 0.0F;
	}

	public final void init(float step, int segment, float lastX, float lastY, float areaAbove) {
		this.step = step;
		this.segment = segment;
		this.lastX = lastX;
		this.lastY = lastY;
		this.area = areaAbove;
		this.minValue = Float.MAX_VALUE;
		this.maxValue = -Float.MAX_VALUE;
		this.extremeX = 0.0F;
	}

	public float step;
	public int segment;
	public float lastX;
	public float lastY;
	public float area; // Integral over the current step
	public float minValue;
	public float maxValue;
	/**
	 * Positive x when the latest extreme in the range was a maximum, negated x when it was a
	 * minimum.
	 */
	public float extremeX;

}
