package di.provider;

import inject.Provider;

/**
 * A thread-safe {@link Provider} that calls its delegate once and caches the result for all
 * later calls. A recursive call that returns a different value is reported as an error.
 */
public final class ScopedProvider
  implements Provider
{
  /**
   * Sentinel for "not yet computed", so a delegate that returns null is still cached.
   */
  public static final Object UNINITIALIZED = new Object();

  public volatile ScopedSource delegate;
  public volatile Object cachedValue;

  public static Provider wrap (ScopedSource scopedSource) {
    // An already wrapped provider is returned as is, so wrapping twice never adds a second cache
    // layer.
    if ((Object) scopedSource instanceof ScopedProvider) {
      return scopedSource;
    }
    ScopedProvider scopedProvider = new ScopedProvider();
    scopedProvider.cachedValue = UNINITIALIZED;
    scopedProvider.delegate = scopedSource;
    return scopedProvider;
  }

  @Override
  public final Object get() {
    // The volatile field is read once without locking; the lock is taken only while nothing is
    // cached.
    Object local = cachedValue;
    if (local != UNINITIALIZED) {
      return local;
    }
    synchronized (this) {
      local = cachedValue;
      if (local == UNINITIALIZED) {
        local = delegate.get();
        // The delegate may have re-entered get() on this thread and cached a value already; a
        // second, different result is an error.
        Object localValue = cachedValue;
        if (localValue != UNINITIALIZED && localValue != local) {
          throw new IllegalStateException(
              "Scoped provider was invoked recursively returning different results: "
                  + localValue + " & " + local + ". This is likely due to a circular dependency.");
        }
        cachedValue = local;
        // Dropping the delegate after caching lets it be collected.
        delegate = null;
      }
      return local;
    }
  }

}
