/*
 * Immutable link between one action string, its callback and the manager that created it through
 * register.
 */
package app.core2;

// Pairs a broadcast action with its callback.
public final class ReceiverRegistration {

	public final String group;
	public final ReceiverCallback receiver;

	public final LocalReceiverManager manager;

	public ReceiverRegistration(LocalReceiverManager manager, String group, ReceiverCallback receiver) {
		this.manager = manager;
		this.group = group;
		this.receiver = receiver;
	}

}
