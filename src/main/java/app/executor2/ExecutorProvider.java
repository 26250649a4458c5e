/*
 * Builds an ExecutorSet inside a dependency container. The four providers passed to the
 * constructor are kept. On each create call they are resolved through the container into three
 * Executors and one ScheduledExecutorService. These are passed together with the container's
 * FirebaseAppContext instance and a provider of ActivityTask.
 */
package app.executor2;

import app.core.MultiRoleHelper;

import app.startup.FirebaseAppContext;

import app.executor.ExecutorSet;

import app.component.ComponentFactory;
import inject.Provider;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

import app.task.ActivityTask;

public final class ExecutorProvider implements ComponentFactory {
    public final Provider ioExecutor;
    public final Provider computeExecutor;
    public final Provider diskExecutor;
    public final Provider scheduler;

    public ExecutorProvider(Provider provider, Provider provider2, Provider provider3, Provider provider4) {
        this.ioExecutor = provider;
        this.computeExecutor = provider2;
        this.diskExecutor = provider3;
        this.scheduler = provider4;
    }

    @Override
    public final Object create(MultiRoleHelper container) {
        // Argument order matters: ExecutorSet receives io, compute and disk executors, then the
        // scheduler, so swapping constructor arguments swaps executors without any error.
        return new ExecutorSet((FirebaseAppContext) container.get(FirebaseAppContext.class), container.getProvider(ActivityTask.class), (Executor) container.resolve(ioExecutor), (Executor) container.resolve(computeExecutor), (Executor) container.resolve(diskExecutor), (ScheduledExecutorService) container.resolve(scheduler));
    }
}
