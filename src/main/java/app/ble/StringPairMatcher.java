/*
 * Single-method predicate on a name and a prefix; implementations decide what matching means.
 */
package app.ble;

public interface StringPairMatcher {
    boolean matches(String name, String prefix);
}
