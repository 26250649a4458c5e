package app.compat;

import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * Forwards every call to loaderManager, which must be set first, as getLoaderManagerDelegate does.
 */
public final class LoaderManagerDelegate extends LoaderManager {
    public LoaderManager loaderManager;

    @Override
    public final Loader getLoader(int id) {
        return loaderManager.getLoader(id);
    }

    /**
     * Only on the main thread and not while a loader is being created; an unknown id is ignored.
     */
    @Override
    public final void destroyLoader(int id) {
        loaderManager.destroyLoader(id);
    }

    /**
     * An existing loader with this id is destroyed and a new one created.
     */
    @Override
    public final Loader restartLoader(int id, Bundle bundle, LoaderManager.LoaderCallbacks loaderCallbacks) {
        return loaderManager.restartLoader(id, bundle, loaderCallbacks);
    }

    @Override
    public final Loader initLoader(int id, Bundle bundle, LoaderManager.LoaderCallbacks loaderCallbacks) {
        return loaderManager.initLoader(id, bundle, loaderCallbacks);
    }

    /** As restartLoader: pages share loader ids, so a loader left by another page never answers this one. */
    public final Loader startLoader(int id, Bundle bundle, LoaderManager.LoaderCallbacks loaderCallbacks) {
        return loaderManager.restartLoader(id, bundle, loaderCallbacks);
    }

    public final Loader reinitializeLoader(int id, Bundle bundle, LoaderManager.LoaderCallbacks loaderCallbacks) {
        return loaderManager.restartLoader(id, bundle, loaderCallbacks);
    }

    @Override
    public final void markForRedelivery() {
        loaderManager.markForRedelivery();
    }

    @Override
    public final void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        loaderManager.dump(prefix, fd, writer, args);
    }
}
