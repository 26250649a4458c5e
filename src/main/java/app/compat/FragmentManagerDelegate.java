package app.compat;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.U_2;
import androidx.fragment.app.d0;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Forwards every call to delegate, which must be set first, as getFragmentManagerDelegate does;
 * otherwise calls throw NullPointerException.
 */
public final class FragmentManagerDelegate extends U_2 {
    public U_2 delegate;

    @Override
    public final int A() {
        return delegate.A();
    }

    @Override
    public final List<Fragment> D() {
        return delegate.D();
    }

    @Override
    public final Fragment E() {
        return delegate.E();
    }

    @Override
    public final boolean G() {
        return delegate.G();
    }

    @Override
    public final boolean K() {
        return delegate.K();
    }

    @Override
    public final void N(int id) {
        delegate.N(id);
    }

    @Override
    public final boolean O() {
        return delegate.O();
    }

    /**
     * Returns a new wrapper on each call, each around its own transaction from the delegate.
     */
    public final FragmentTransactionDelegate beginTransactionDelegate() {
        FragmentTransactionDelegate fragmentTransactionDelegate = new FragmentTransactionDelegate();
        fragmentTransactionDelegate.a = new ArrayList();
        fragmentTransactionDelegate.o = false;
        fragmentTransactionDelegate.delegate = delegate.d();
        return fragmentTransactionDelegate;
    }

    @Override
    public final d0 d() {
        return delegate.d();
    }

    @Override
    public final void q(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        delegate.q(prefix, fd, writer, args);
    }

    @Override
    public final boolean w() {
        return delegate.w();
    }

    @Override
    public final Fragment x(int id) {
        return delegate.x(id);
    }

    @Override
    public final Fragment y(String tag) {
        return delegate.y(tag);
    }
}
