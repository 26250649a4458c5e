/*
 * Wraps an Executor so it can be used as a Closeable: close shuts it down only when it is an
 * ExecutorService. When the wrapped executor is a ScheduledThreadPoolExecutor, the constructor
 * invokes the method from ExecutorReflection on it with true. Equality and hashing follow the
 * identity of the wrapped executor.
 */
package app.executor;

import kotlin.jvm.internal.Intrinsics;
import app.reflect.ExecutorReflection;

import java.io.Closeable;
import java.lang.reflect.Method;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class ClosingExecutor extends KeyHolder implements Closeable {

   public final Executor executor;

   static {
      // Checks at class load that the inherited defaultKey exists.
      Intrinsics.checkNotNull(defaultKey, "baseKey");
   }

   public ClosingExecutor(Executor executor) {
      this.executor = executor;
      Method method = ExecutorReflection.method;

      ScheduledThreadPoolExecutor scheduledExecutor;
      try {
         if (executor instanceof ScheduledThreadPoolExecutor) {
            scheduledExecutor = (ScheduledThreadPoolExecutor)executor;
         } else {
            scheduledExecutor = null;
         }

         // Only a ScheduledThreadPoolExecutor gets the reflective call, and only when
         // ExecutorReflection found a method.
         if (scheduledExecutor != null) {
            method = ExecutorReflection.method;
            if (method != null) {
               // Any failure is swallowed, so reflection problems never stop construction.
               method.invoke(scheduledExecutor, true);
            }
         }
      } catch (Throwable ignored) {
         // reflection failures are ignored
      }

   }

   @Override
   public final void close() {
      Executor executor = this.executor;
      ExecutorService service;
      if (executor instanceof ExecutorService) {
         service = (ExecutorService)executor;
      } else {
         service = null;
      }

      if (service != null) {
         // shutdown lets queued tasks finish but does not wait for them; plain Executors are left
         // alone.
         service.shutdown();
      }

   }

   @Override
   public final boolean equals(Object other) {
      boolean same;
      // Uses reference equality, so two wrappers of the same executor are equal, matching the
      // identityHashCode in hashCode.
      if (other instanceof ClosingExecutor && ((ClosingExecutor)other).executor == this.executor) {
         same = true;
      } else {
         same = false;
      }

      return same;
   }

   @Override
   public final int hashCode() {
      return System.identityHashCode(this.executor);
   }

   @Override
   public final String toString() {
      return this.executor.toString();
   }
}
