package app.core2;

// Callback for request progress and failures.
public interface ProgressListener {

	/**
	 * The method will be called once progress will be updated.
	 * @param progress New progress value.
	 */
	void onProgress(int progress);

	/**
	 * The method will be called on failure.
	 * @param failureMessage Error message.
	 */
	void onError(String failureMessage);

}
