/*
 * Base type joining a telephony callback with call-state listening.
 */
package app.broadcast;

import android.telephony.TelephonyCallback;

public abstract class PhoneStateCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
}
