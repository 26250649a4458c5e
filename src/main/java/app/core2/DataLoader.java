/*
 * Loader that runs its owner's loadData on a background thread and keeps the delivered result. On
 * restart it hands that result back instead of reloading, and reset cancels work and drops it.
 */
package app.core2;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.content.AsyncTaskLoader;

// Internal loader wrapper to implement callbacks functionality.
public final class DataLoader extends AsyncTaskLoader {

	public final LoaderCallbacks owner;
	public final Bundle args;

	public Object result;
	public boolean forced = false;

	public DataLoader(LoaderCallbacks owner, Context context, Bundle args) {
		super(context);
		this.owner = owner;
		this.args = args;
	}

	@Override
	public final void deliverResult(Object data) {
		// Results that arrive after reset are neither cached nor delivered.
		if (isReset()) return;
		result = data;
		super.deliverResult(data);
	}

	@Override
	public final Object loadInBackground() {
		return owner.loadData(args);
	}

	@Override
	public final void onForceLoad() {
		super.onForceLoad();
		forced = true;
	}

	@Override
	public final void onReset() {
		super.onReset();
		cancelLoad();
		result = null;
	}

	@Override
	public final void onStartLoading() {
		// With nothing cached this always forces a load, since result == null holds.
		if (result != null) deliverResult(result);
		else if (!forced || takeContentChanged() || result == null) forceLoad();
	}

	@Override
	public final void onStopLoading() {
		cancelLoad();
	}

}
