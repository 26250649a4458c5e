package app.trip2;

/**
 * Told when a trip's thumbnail has been saved, so that the trip view can show it
 * (ActivityLoader, mode 1).
 */
public interface TripViewLifecycle
{
	void release();
}
