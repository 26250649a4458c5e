package context.core;

import java.util.logging.Logger;

/**
 * Default ContextStorage, backed by a {@link ThreadLocal}.
 */
public final class ThreadLocalStorage extends ContextStorage {
  /**
   * Logger named after this class, so its records can be filtered on their own.
   */
  public static final Logger LOGGER = Logger.getLogger(ThreadLocalStorage.class.getName());

  /** Per-thread storage slot. */
  public static final ThreadLocal CURRENT = new ThreadLocal<>();
}
