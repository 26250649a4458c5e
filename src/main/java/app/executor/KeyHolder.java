/*
 * Gives subclasses one shared KeyWrapper built from BaseKeyHolder.instance and PlainKey.INSTANCE.
 */
package app.executor;

import app.context.BaseKeyHolder;
import app.startup.HttpStatusUtils;

public abstract class KeyHolder extends HttpStatusUtils {

   public static final KeyWrapper defaultKey = new KeyWrapper(BaseKeyHolder.instance, PlainKey.INSTANCE);
}
