/*
 * Forwards fragment operations and commits to the inner FragmentTransaction held in delegate,
 * which beginTransactionDelegate sets. FragmentTransaction methods not overridden here don't reach
 * it.
 */
package app.compat;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

/**
 * Forwards to delegate; methods returning FragmentTransaction return this wrapper, not the inner transaction, so
 * chained calls stay on the wrapper.
 */
public final class FragmentTransactionDelegate extends FragmentTransaction {
    public FragmentTransaction delegate;

    @Override
    public final FragmentTransaction add(Fragment fragment, String tag) {
        delegate.add(fragment, tag);
        return this;
    }

    @Override
    public final int commit() {
        // Commit results come straight from delegate, so the id returned is the inner
        // transaction's.
        return delegate.commit();
    }

    @Override
    public final int commitAllowingStateLoss() {
        return delegate.commitAllowingStateLoss();
    }

    @Override
    public final void commitNow() {
        delegate.commitNow();
    }

    @Override
    public final void commitNowAllowingStateLoss() {
        delegate.commitNowAllowingStateLoss();
    }

    @Override
    public final FragmentTransaction attach(Fragment fragment) {
        delegate.attach(fragment);
        return this;
    }

    @Override
    public final FragmentTransaction remove(Fragment fragment) {
        delegate.remove(fragment);
        return this;
    }

    @Override
    public final FragmentTransaction detach(Fragment fragment) {
        delegate.detach(fragment);
        return this;
    }

    /**
     * Unlike add, this is not an override and returns nothing, so it ends a chain; it places the
     * fragment into the container with the given id.
     */
    public final void addToContainer(int containerId, Fragment fragment, String tag) {
        delegate.add(containerId, fragment, tag);
    }

    @Override
    public final FragmentTransaction hide(Fragment fragment) {
        delegate.hide(fragment);
        return this;
    }
}
