package app.compat;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;

public abstract class BaseActivity extends AppCompatActivity {
    public final LoaderManagerDelegate loaderManager;
    public final FragmentManagerDelegate fragmentManager;

    {
        // Instance initializer, so it runs for every constructor, after the superclass constructor
        // (AppCompatActivity registers its own saved state provider and context listener there).
        loaderManager = new LoaderManagerDelegate();
        fragmentManager = new FragmentManagerDelegate();
    }

    public final LoaderManagerDelegate getLoaderManagerDelegate() {
        // Rebinds to the current manager on every call before returning the shared delegate.
        loaderManager.loaderManager = LoaderManager.getInstance(this);
        return loaderManager;
    }

    public final FragmentManagerDelegate getFragmentManagerDelegate() {
        fragmentManager.delegate = getSupportFragmentManager();
        return fragmentManager;
    }
}
