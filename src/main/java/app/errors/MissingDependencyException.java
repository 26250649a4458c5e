package app.errors;

/**
 * Thrown when a component asks for a dependency that it did not declare.
 */
public class MissingDependencyException extends RuntimeException {
    public MissingDependencyException(String message) {
        super(message);
    }
}
