package app.trip2;

/**
 * Told of an event that its handler takes on the main thread (ActionHost).
 */
public interface EventCallback
{
	void onEvent();
}
