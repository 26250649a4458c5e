/*
 * Turns a timeline list into a delete-activity screen. startUpdates sets the Title header with a
 * back button and hides the filter's right section. It labels the right operation action Delete
 * with a trash icon and hides the left action. stopRefresh detaches the two click listeners
 * startUpdates attached. performAction registers a local receiver for the dialog result and then
 * shows a Delete/Cancel confirmation through deleteDialogHost, so that field must be set before an
 * item action fires.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.fenmeno.cycling.R;

import app.broadcast.DispatchHandler;
import app.compat.FragmentManagerDelegate;
import app.core2.LocalReceiverManager;
import app.dialog.SimpleDialogFragment;
import app.trip2.TripManager;

public final class DeleteActivityItem extends TimelineListView {

    public FragmentManagerDelegate deleteDialogHost;
    public TripManager pageHost;

	public DeleteActivityItem(Context context) {
		super(context);
	}
	@Override
	public int getFirstPaddingSize() {
		// Top padding is whatever functionView reports for the Title style, the same style
		// startUpdates applies.
		return functionView.getSensorValue(HeaderStyle.Title);
	}
	@Override
	public int getLastPaddingSize() {
		// getHeight is 0 until the operation bar has been laid out, so this bottom padding is only
		// correct after layout.
		return operationView.getHeight();
	}
	@Override
	public final void stopRefresh() {
		// functionView
		functionView.getButton().setOnClickListener(null);
		// operationView
		operationView.getRightButton().setOnClickListener(null);
	}
	@Override
	public final void performAction(int position) {

        FragmentManagerDelegate deleteDialogHost = this.deleteDialogHost;
        // A new manager is built on every call; registering it before the dialog is shown means
        // the result broadcast already has a listener when the user answers.
        LocalReceiverManager localReceiverManager = new LocalReceiverManager(getContext(), "Activity");
        localReceiverManager.register("ACTION_SIMPLE_DIALOG_RESULT", new DispatchHandler(this, localReceiverManager, 14));
        localReceiverManager.registerWithSystem();

        SimpleDialogFragment.newInstance(getContext().getString(R.string.mes_activity_delete_alert), getContext().getString(R.string.dialog_delete), getContext().getString(R.string.dialog_cancel)).showNowIn(getContext(), deleteDialogHost);
	}
	@Override
	public final void startUpdates() {
		// functionView
		functionView.setType(HeaderStyle.Title);
		functionView.setTitle(R.string.delete_activity);
		View backButton = functionView.getButton();
		// ButtonClickListener code 0 drives the back button and code 1 the delete button;
		// stopRefresh clears both.
		backButton.setOnClickListener(new ButtonClickListener(this, 0));
        backButton.setBackgroundResource(R.drawable.i11_btn_back);
		// filterController
		filterController.setRightSectionVisible(false);
		// operationView
		{
			TextView rightCaption = operationView.getRightCaption();
			rightCaption.setText(R.string.delete);
			rightCaption.setVisibility(View.VISIBLE);
			View rightButton = operationView.getRightButton();
            rightButton.setBackgroundResource(R.drawable.i00_btn_trash);
			rightButton.setOnClickListener(new ButtonClickListener(this, 1));
		}
        // 左を隠す
        {
            View leftCaption = operationView.getLeftCaption();
            View leftButton = operationView.getLeftButton();
            leftCaption.setVisibility(View.INVISIBLE);
            leftButton.setVisibility(View.INVISIBLE);
        }
	}
	public void setImportButtonController(ImportButtonHelper importButtonHelper) {
	}
	public void setIndicatorHeight(int indicatorHeight) {
	}
    public void setMapController(MapController mapController) {
    }
}
