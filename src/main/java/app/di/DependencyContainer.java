package app.di;

import java.util.Set;

import app.providers.ValueProvider;

/**
 * Hands out the instances, providers and sets of the dependencies it holds.
 */
public interface DependencyContainer {
    Object get(Class type);

    ValueProvider getProvider(Class type);

    Object getByKey(QualifiedKey key);

    Set getSetByKey(QualifiedKey key);

    ValueProvider getProviderByKey(QualifiedKey key);
}
