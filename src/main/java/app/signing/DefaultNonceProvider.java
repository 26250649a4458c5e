/*
 * Builds the nonce as the current Unix seconds plus a random int, summed as a long; for example,
 * 1000 seconds plus -3 gives "997". setTimer swaps in the random source.
 */
package app.signing;

public class DefaultNonceProvider implements NonceProvider {
    private NonceRandom timer;

    public DefaultNonceProvider() {
        timer = new NonceRandom();
    }

    private Long getTs() {
        return Long.valueOf(System.currentTimeMillis() / 1000);
    }

    @Override
    public String getNonce() {
        return String.valueOf(getTs() + timer.random.nextInt());
    }

    @Override
    public String getTimestampInSeconds() {
        return String.valueOf(getTs());
    }

    public void setTimer(NonceRandom timer) {
        this.timer = timer;
    }
}
