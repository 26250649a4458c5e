package app.di;

import app.events.EventPublisher;

/**
 * The publisher a component gets in place of the container's own.
 */
public final class RestrictedEventPublisher implements EventPublisher {
}
