/*
 * Abstract base for Binding implementations; adds no members of its own.
 */
package app.binding;

import binding.Binding;

public abstract class AbstractBinding implements Binding {
}
