/*
 * Picks the process-wide ContextStorage once, during class initialization. It uses the override
 * class if it can be loaded and built with its no-argument constructor, and a ThreadLocalStorage
 * otherwise. A missing class is logged at FINE after STORAGE is assigned. Any other failure aborts
 * initialization with a RuntimeException.
 */
package context.core;

import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

/**
 * Loads the context storage, preferring an override class when one is present.
 */
public abstract class ContextStorageLoader {
  public static final ContextStorage STORAGE;

  static {
    ContextStorage storage = null;
    AtomicReference<Throwable> deferredStorageFailure = new AtomicReference<Throwable>();
    try {
      Class<? extends ContextStorage> overrideClass =
          Class.forName("io.grpc.override.ContextStorageOverride")
              .asSubclass(ContextStorage.class);
      storage = overrideClass.getConstructor().newInstance();
    } catch (ClassNotFoundException e) {
      deferredStorageFailure.set(e);
      storage = new ThreadLocalStorage();
    } catch (Exception e) {
      throw new RuntimeException("Storage override failed to initialize", e);
    }
    STORAGE = storage;
    Throwable failure = deferredStorageFailure.get();
    if (failure != null) {
      ContextNode.LOGGER.log(Level.FINE, "Storage override doesn't exist. Using default", failure);
    }
  }
}
