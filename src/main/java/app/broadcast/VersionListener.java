package app.broadcast;

import android.os.ConditionVariable;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.InstanceIdResult;

/**
 * Both outcomes open the condition so the waiter always wakes. The token is stored before the
 * open so the waiter sees it.
 */
public final class VersionListener implements OnFailureListener, OnSuccessListener<InstanceIdResult> {
	public final DispatchHandler owner;
	public VersionListener(DispatchHandler owner) {
		this.owner = owner;
	}

	@Override public void onFailure(Exception e) {
		((ConditionVariable) owner.payload).open();
	}

	@Override public void onSuccess(InstanceIdResult result) {
		owner.owner = result.getToken();
		((ConditionVariable) owner.payload).open();
	}

}
