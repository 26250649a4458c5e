/*
 * Supplies a nonce and a timestamp in seconds, both as strings.
 */
package app.signing;

public interface NonceProvider {
    public String getNonce();

    public String getTimestampInSeconds();
}
