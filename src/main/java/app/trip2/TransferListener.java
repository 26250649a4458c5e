/*
 * No-argument callback pair reporting whether a transfer succeeded or failed.
 */
package app.trip2;

public interface TransferListener
{
	public void onSuccess ();
	public void onFailure ();
}
