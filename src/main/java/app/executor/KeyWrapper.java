/*
 * Key that stores its base key as delegate, taking the inner delegate when given another
 * KeyWrapper, so wrappers never nest.
 */
package app.executor;

import app.context.Key;
import kotlin.jvm.internal.Intrinsics;

public final class KeyWrapper implements Key {

   public final Key delegate;

   public KeyWrapper(Key baseKey, PlainKey plainKey) {
      // A null base key fails here, before any unwrapping.
      Intrinsics.checkNotNull(baseKey, "baseKey");
      Key key = baseKey;
      if (baseKey instanceof KeyWrapper) {
         key = ((KeyWrapper)baseKey).delegate;
      }

      this.delegate = key;
   }
}
