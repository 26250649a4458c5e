/*
 * FragmentManager wrapper whose overrides each forward to delegate. delegate must be assigned
 * first, as BaseActivity.getFragmentManagerDelegate does before returning the wrapper; while it is
 * null, every override throws NullPointerException. FragmentManager methods not overridden here
 * don't reach delegate. beginTransactionDelegate wraps delegate's new transaction in a
 * FragmentTransactionDelegate, while beginTransaction hands back the inner transaction unwrapped.
 */
package app.compat;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.List;

public final class FragmentManagerDelegate extends FragmentManager {
    public FragmentManager delegate;

    @Override
    public final int getBackStackEntryCount() {
        return delegate.getBackStackEntryCount();
    }

    @Override
    public final List<Fragment> getFragments() {
        return delegate.getFragments();
    }

    @Override
    public final Fragment getPrimaryNavigationFragment() {
        return delegate.getPrimaryNavigationFragment();
    }

    @Override
    public final boolean isDestroyed() {
        return delegate.isDestroyed();
    }

    @Override
    public final boolean isStateSaved() {
        return delegate.isStateSaved();
    }

    @Override
    public final void popBackStack(int id, int flags) {
        delegate.popBackStack(id, flags);
    }

    @Override
    public final boolean popBackStackImmediate() {
        return delegate.popBackStackImmediate();
    }

    /**
     * Each call begins a fresh transaction on delegate, and the wrappers it returns share nothing
     * with each other.
     */
    public final FragmentTransactionDelegate beginTransactionDelegate() {
        FragmentTransactionDelegate fragmentTransactionDelegate = new FragmentTransactionDelegate();
        fragmentTransactionDelegate.delegate = delegate.beginTransaction();
        return fragmentTransactionDelegate;
    }

    @Override
    public final FragmentTransaction beginTransaction() {
        // Returns delegate's transaction itself, so chained calls and commit go straight to it
        // without the wrapper.
        return delegate.beginTransaction();
    }

    @Override
    public final void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        delegate.dump(prefix, fd, writer, args);
    }

    @Override
    public final boolean executePendingTransactions() {
        return delegate.executePendingTransactions();
    }

    @Override
    public final Fragment findFragmentById(int id) {
        return delegate.findFragmentById(id);
    }

    @Override
    public final Fragment findFragmentByTag(String tag) {
        return delegate.findFragmentByTag(tag);
    }
}
