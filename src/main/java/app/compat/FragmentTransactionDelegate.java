package app.compat;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.d0;

/**
 * Forwards to delegate; methods returning d0 return this wrapper, not the inner transaction, so
 * chained calls stay on the wrapper.
 */
public final class FragmentTransactionDelegate extends d0 {
    public d0 delegate;

    @Override
    public final d0 b(Fragment fragment, String tag) {
        delegate.b(fragment, tag);
        return this;
    }

    @Override
    public final int d() {
        return delegate.d();
    }

    @Override
    public final int e() {
        return delegate.e();
    }

    @Override
    public final void f() {
        delegate.f();
    }

    @Override
    public final void g() {
        delegate.g();
    }

    @Override
    public final d0 i(Fragment fragment) {
        delegate.i(fragment);
        return this;
    }

    @Override
    public final d0 j(Fragment fragment) {
        delegate.j(fragment);
        return this;
    }

    @Override
    public final void k(int containerId, Fragment fragment, String tag) {
        delegate.k(containerId, fragment, tag);
    }

    @Override
    public final d0 l(Fragment fragment) {
        delegate.l(fragment);
        return this;
    }
}
