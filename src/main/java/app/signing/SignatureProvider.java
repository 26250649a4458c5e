/*
 * Names a signature method and signs a base string with two secrets.
 */
package app.signing;

public interface SignatureProvider {
    String getSignatureMethod();

    String getSignature(String baseString, String consumerSecret, String tokenSecret);
}
