package app.broadcast;

import android.os.ConditionVariable;

import app.core.SaveTaskHolder;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Both outcomes open the condition so the waiter always wakes. The version is stored before the
 * open so the waiter sees it.
 */
public final class VersionListener implements OnFailureListener, OnSuccessListener<SaveTaskHolder> {
	public final DispatchHandler owner;
	public VersionListener(DispatchHandler owner) {
		this.owner = owner;
	}

	@Override public void onFailure(Exception e) {
		((ConditionVariable) owner.first).open();
	}

	@Override public void onSuccess(SaveTaskHolder result) {
		owner.second = result.version;
		((ConditionVariable) owner.first).open();
	}

}
