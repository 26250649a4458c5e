/*
 * Holds an enabled flag, three bytes and a six-byte array allocated at construction.
 */
package app.sensor;

public final class Config {

	public boolean enabled;

	public byte configByteA;
	public byte configByteB;
	public byte configByteC;

	public byte[] configData = new byte[6];
}
