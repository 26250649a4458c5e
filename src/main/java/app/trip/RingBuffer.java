/*
 * Fixed-capacity array of long values, with start, size and total fields that all begin at zero
 * and a step that begins at one.
 */
package app.trip;

public final class RingBuffer {
	public int start;
	public int size;
	public int step;
	public final long[] values;
	public long total;

	public RingBuffer(int capacity) {
		this.values = new long[capacity];
		this.step = 1;

		for(int i = 0; i < this.values.length; i = i + 1) {
			this.values[i] = 0;
		}

		this.start = 0;
		this.size = 0;
		this.total = 0;
	}
}
