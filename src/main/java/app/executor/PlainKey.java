/*
 * AbstractKey subclass used through its single shared INSTANCE.
 */
package app.executor;

import app.lang.AbstractKey;

public final class PlainKey extends AbstractKey {

    public static final PlainKey INSTANCE = new PlainKey();
}
