package app.util2;

/**
 * Base of the static string helpers in this package; it declares nothing itself.
 */
public abstract class BaseUtils {
}
