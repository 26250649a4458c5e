/*
 * One public field holding a replaceable byte array reference.
 */
package app.core2;

public final class ByteHolder {

	public byte[] data;

}
