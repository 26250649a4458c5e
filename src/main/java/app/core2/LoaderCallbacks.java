package app.core2;

import android.content.Context;
import android.os.Bundle;

import app.compat.LoaderManagerDelegate;
import androidx.loader.app.LoaderManager;

/**
 * Callbacks class for async loader. Remembers the id of the last created loader.
 * loadData() is called on a background thread.
 */
abstract public class LoaderCallbacks implements LoaderManager.LoaderCallbacks {

	public final Context context;

	public LoaderCallbacks(Context context) {
		this.context = context;
	}

	public final void sendLoaderId(LoaderManagerDelegate manager) {
		// Uses the id from the last onCreateLoader; before any call it is 0.
		manager.destroyLoader(loaderId);
	}

	@Override
	public final androidx.loader.content.Loader onCreateLoader(int id, Bundle bundle) {
		// Recorded so sendLoaderId can destroy this loader later.
		loaderId = id;
		return new DataLoader(this, context, bundle);
	}

	@Override
	public final void onLoaderReset(androidx.loader.content.Loader loader) {}

	// Actual loading.
	abstract public Object loadData(Bundle extras);

	public int loaderId;

}
