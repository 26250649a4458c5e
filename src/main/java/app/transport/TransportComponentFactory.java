/*
 * Stateless singleton ComponentCreator: createComponent passes the MultiRoleHelper to
 * TransportRegistrar._lambda$getComponents$0 and returns whatever that builds, so callers can
 * share the instance field.
 */
package app.transport;

import com.google.firebase.datatransport.TransportRegistrar;

import app.component.ComponentCreator;

import app.core.MultiRoleHelper;

public final class TransportComponentFactory implements ComponentCreator {
    public static final TransportComponentFactory instance = new TransportComponentFactory();

    @Override // app.component.ComponentCreator
    public final Object createComponent(MultiRoleHelper multiRoleHelper) {
        return TransportRegistrar._lambda$getComponents$0(multiRoleHelper);
    }
}
