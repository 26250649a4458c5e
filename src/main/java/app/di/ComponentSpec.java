package app.di;

import java.util.Set;

/**
 * A component: the DependencySpecs it declares and the event types it publishes.
 */
public final class ComponentSpec {
    public final Set dependencies;
    public final Set publishedEvents;

    public ComponentSpec(Set dependencies, Set publishedEvents) {
        this.dependencies = dependencies;
        this.publishedEvents = publishedEvents;
    }
}
