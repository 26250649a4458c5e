package app.events;

/**
 * Type under which a container offers event publishing to its components.
 */
public interface EventPublisher {
}
