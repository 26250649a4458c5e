package app.compat;

import android.os.Bundle;
import android.os.Looper;

import app.containers.ArraySearch;
import app.containers.IntKeyedArray;
import app.core2.LoaderCallbacks;
import app.loader.AbstractLoaderManager;
import app.loader.DefaultLoaderManager;
import app.loader.LoaderEntry;
import app.loader.LoaderRegistry;
import app.loader.LoaderSpec;

public final class LoaderManagerDelegate extends AbstractLoaderManager {
    public DefaultLoaderManager loaderManager;

    @Override
    public final androidx.loader.content.e createLoader(LoaderSpec spec) {
        return loaderManager.createLoader(spec);
    }

    /**
     * Only on the main thread and not while a loader is being created; an unknown id is ignored.
     */
    public final void destroyLoader(int id) {
        LoaderRegistry registry = loaderManager.registry;
        if (registry.creatingLoader) {
            throw new IllegalStateException("Called while creating a loader");
        }
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalStateException("destroyLoader must be called on the main thread");
        }
        LoaderEntry entry = (LoaderEntry) registry.loaders.get(id, null);
        if (entry != null) {
            entry.destroy(true);
            IntKeyedArray loaders = registry.loaders;
            int[] keys = loaders.keys;
            int size = loaders.size;
            // Marks the slot DELETED and sets garbage instead of shifting the arrays; a slot
            // already DELETED is left untouched.
            int index = ArraySearch.binarySearch(size, id, keys);
            if (index >= 0) {
                Object[] values = loaders.values;
                Object value = values[index];
                Object deleted = IntKeyedArray.DELETED;
                if (value != deleted) {
                    values[index] = deleted;
                    loaders.garbage = true;
                }
            }
        }
    }

    public final androidx.loader.content.e restartLoader(int id, Bundle bundle, LoaderCallbacks loaderCallbacks) {
        DefaultLoaderManager manager = loaderManager;
        LoaderRegistry registry = manager.registry;
        if (registry.creatingLoader) {
            throw new IllegalStateException("Called while creating a loader");
        }
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalStateException("restartLoader must be called on the main thread");
        }
        LoaderEntry entry = (LoaderEntry) registry.loaders.get(id, null);
        // An existing entry is destroyed with false and the result passed to installLoader; with
        // no entry, null is passed.
        return manager.installLoader(id, bundle, loaderCallbacks, entry != null ? entry.destroy(false) : null);
    }
}
