package app.compat;

import app.activity.SupportActivity;
import app.activity.TripEntry;
import app.loader.AbstractLoaderManager;
import app.state.InstanceStateProvider;

public abstract class BaseActivity extends SupportActivity {
    public final LoaderManagerDelegate loaderManager;
    public final FragmentManagerDelegate fragmentManager;

    {
        // Instance initializer, so this registration and the listener run for every constructor,
        // after the superclass constructor.
        getSavedStateRegistry().c("androidx:appcompat", new InstanceStateProvider(this));
        addOnContextAvailableListener(new TripEntry(this));
        loaderManager = new LoaderManagerDelegate();
        fragmentManager = new FragmentManagerDelegate();
    }

    public final LoaderManagerDelegate getLoaderManagerDelegate() {
        // Rebinds to the current manager on every call before returning the shared delegate.
        loaderManager.loaderManager = AbstractLoaderManager.getInstance(this);
        return loaderManager;
    }

    public final FragmentManagerDelegate getFragmentManagerDelegate() {
        fragmentManager.delegate = getSupportFragmentManager();
        return fragmentManager;
    }
}
