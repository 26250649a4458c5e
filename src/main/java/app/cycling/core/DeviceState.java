/*
 * Display state lifecycle: started, refreshed, sent buttons, then stopped.
 */
package app.cycling.core;

public interface DeviceState {
	void refresh();

	void onStop();

	void onButton(ButtonAction2 action);

	void onStart(DeviceState previous);
}
