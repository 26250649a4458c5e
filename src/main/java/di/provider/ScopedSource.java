/*
 * Marker subtype of Provider, used as the input type of ScopedProvider.wrap.
 */
package di.provider;

import inject.Provider;

public interface ScopedSource
  extends Provider
{
}
