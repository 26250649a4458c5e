package binding;

/**
 * Marks a binding; implementations add their own members.
 */
public interface Binding {
}
