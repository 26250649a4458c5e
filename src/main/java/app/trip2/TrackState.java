/*
 * Track label, size, index and start time, plus min and max calls; complete only when the label
 * and both names and values are non-null.
 */
package app.trip2;

public final class TrackState {

	public final RemoteCall min = new RemoteCall();
	public final RemoteCall max = new RemoteCall();

	public String label;
	public int height;
	public int width;
	public int index;
	public long startTime;

	public boolean isComplete() {

		if(label != null && min.name != null && min.value != null && max.name != null && max.value != null) {

			return true;
		}

		return false;
	}
}
