/*
 * Handler that a ReceiverRegistration pairs with one broadcast action.
 */
package app.core2;

import android.content.Context;
import android.content.Intent;

// Callback for [LocalReceiverManager].
public interface ReceiverCallback {

	void onReceive(Context context, Intent intent);

}
