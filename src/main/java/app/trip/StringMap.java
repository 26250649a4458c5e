/*
 * Raw HashMap subclass that adds no members, so keys and values are untyped.
 */
package app.trip;

import java.util.HashMap;

public final class StringMap extends HashMap {
}
