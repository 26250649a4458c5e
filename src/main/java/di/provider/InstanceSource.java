package di.provider;

/**
 * A source that always returns the same given instance.
 */
public final class InstanceSource
  implements ScopedSource
{

  /** The instance returned by {@link #get()}. */
  public final Object value;

  /**
   * The value may be null; get() then returns null every time.
   */
  public InstanceSource(Object value) {
    this.value = value;
  }

  @Override
  public Object get() {
    return value;
  }
}
