/*
 * Wraps one java.util.Random, created at construction, for nonce generation.
 */
package app.signing;

import java.util.Random;

public final class NonceRandom {
    public final Random random;

    public NonceRandom() {
        random = new Random();
    }
}
