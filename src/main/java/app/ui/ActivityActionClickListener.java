/*
 * Handles every button on the trip detail screen. Each listener holds one actionId, and onClick
 * switches on it to act on a shared TripDetailView. The result also depends on the view's type
 * (Trip or Activity) and its recording state, so one button can toggle a panel, change page, start
 * or stop recording, or ask for confirmation. Each confirmation follows the same pattern: a
 * LocalReceiverManager registers an IntentActionHandler for ACTION_SIMPLE_DIALOG_RESULT, and then
 * the SimpleDialogFragment is shown, so the answer comes back to the view tagged with a handler
 * kind. Any actionId other than 0 to 5 broadcasts a lap request.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.TripV3;

import app.broadcast.AndroidCompatHelper;
import app.core2.LocalReceiverManager;
import app.core2.ViewUtils;
import app.dialog.SimpleDialogFragment;
import app.trip2.CacheStore;
import app.trip2.RideState;
import app.trip2.TripRepository;
import app.trip2.TripStore;

public final class ActivityActionClickListener implements View.OnClickListener {
    /**
     * Picks the branch in onClick. Values 0 to 5 each have their own case, and every other value
     * falls through to the lap request.
     */
    public final int actionId;
    public final TripDetailView detailView;

    public ActivityActionClickListener(TripDetailView tripDetailView, int i) {
        this.actionId = i;
        this.detailView = tripDetailView;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        TripDetailView tripDetailView = this.detailView;
        switch (this.actionId) {
            case 0:
                // Action 0 is the back control. In Trip mode it only opens or closes the slide
                // panel.
                LapMode tripMode = tripDetailView.type;
                if (tripMode == LapMode.Trip) {
                    tripDetailView.slideView.toggle();
                    return;
                } else if (tripMode == LapMode.Activity) {
                    // Visibility 0 is View.VISIBLE, which means a title edit is under way. Instead
                    // of leaving at once, a stop/resume dialog is shown and its answer goes to
                    // handler kind 0.
                    if (tripDetailView.titleEditView.getVisibility() == 0) {
                        // The handler is registered before the dialog is shown, so it is already
                        // listening when the dialog posts its result.
                        LocalReceiverManager localReceiverManager = new LocalReceiverManager(tripDetailView.getContext(), "Activity");
                        localReceiverManager.register("ACTION_SIMPLE_DIALOG_RESULT", new IntentActionHandler(tripDetailView, localReceiverManager, 0));
                        localReceiverManager.registerWithSystem();
                        SimpleDialogFragment.newInstance(tripDetailView.getContext().getString(R.string.mes_title_edit_cancel_alert), tripDetailView.getContext().getString(R.string.dialog_stop), tripDetailView.getContext().getString(R.string.dialog_resume)).showNowIn(tripDetailView.getContext(), tripDetailView.fragmentManager);
                        return;
                    }
                    // If no edit is pending, the screen steps back to the previous page of its
                    // parent flipper.
                    PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(tripDetailView), null, true, false, false);
                    return;
                } else {
                    return;
                }
            case 1:
                // Action 1 starts title editing. The editor is filled with the trip's current
                // name, and the operation bar is swapped so that only a Save button shows on the
                // right. Visibility 4 (View.INVISIBLE) hides the left controls but keeps their
                // space. A click while the editor is already visible does nothing.
                if (tripDetailView.titleEditView.getVisibility() != 0) {
                    tripDetailView.titleEditView.getEditText().setText(tripDetailView.trip.mName);
                    tripDetailView.titleEditView.setVisibility(0);
                    View leftCaption = tripDetailView.operationView.getLeftCaption();
                    TextView rightCaption = tripDetailView.operationView.getRightCaption();
                    View leftButton = tripDetailView.operationView.getLeftButton();
                    View rightButton = tripDetailView.operationView.getRightButton();
                    leftCaption.setVisibility(4);
                    rightCaption.setText(R.string.save);
                    rightCaption.setVisibility(0);
                    leftButton.setVisibility(4);
                    rightButton.setBackgroundResource(R.drawable.i00_btn_upload02);
                    rightButton.setVisibility(0);
                    return;
                }
                return;
            case 2:
                if (tripDetailView.type == LapMode.Trip) {
                    // If the ccStatusOf flags contain FLAG_SPECIAL, the settings page is refused.
                    // The busy dialog passes null as its second button, so it offers OK only.
                    if ((TripDetailView.ccStatusOf(tripDetailView) & RideState.FLAG_SPECIAL) != 0) {
                        String string = tripDetailView.getContext().getString(R.string.dialog_ok);
                        SimpleDialogFragment.newInstance(tripDetailView.getContext().getString(R.string.mes_cc_busy_error), string, null).showNowIn(tripDetailView.getContext(), tripDetailView.fragmentManager);
                        return;
                    }
                    tripDetailView.getContext();
                    tripDetailView.base.sendFlags(true, false);
                    PageTransitions.showNextPage(ViewUtils.getParentFlipper(tripDetailView), false, null, new TripSettingViewFactory(tripDetailView));
                    return;
                }
                return;
            case 3:
                // Action 3 is the record button and depends on the recording state. Ready hands a
                // task to the dispatcher, Recording calls sendClear2, Pause goes through
                // onRecordPressed, and any other state is ignored.
                RecordingState2 recordState = tripDetailView.state;
                if (recordState == RecordingState2.Ready) {
                    RideState rideState = RideState.INSTANCE;
                    // If a sensor is available but no address is selected, the auto-pause alert is
                    // shown and the dispatcher is not used.
                    if (rideState.isSensorAvailable() && rideState.selectedAddress == null) {
                        tripDetailView.showAutoPauseAlert();
                        return;
                    } else {
                        // The cast assumes base is a TripRepository in this state.
                        TripRepository tripRepository = (TripRepository) tripDetailView.base;
                        androidx.emoji2.text.c_2 task = new androidx.emoji2.text.c_2(29);
                        tripRepository.dispatcher2.runWhenBound(task);
                        return;
                    }
                } else if (recordState == RecordingState2.Recording) {
                    ((TripRepository) tripDetailView.base).sendClear2();
                    return;
                } else if (recordState == RecordingState2.Pause) {
                    TripDetailView.onRecordPressed(tripDetailView);
                    return;
                } else {
                    return;
                }
            case 4:
                // Action 4 is the right-hand button, and its meaning changes with mode, state and
                // whether the title editor is open.
                LapMode tripMode2 = tripDetailView.type;
                if (tripMode2 == LapMode.Trip) {
                    // In Trip mode while Ready, the save-and-upload page opens with an empty
                    // Bundle. In any other state the recording is cleared first and a finish
                    // confirmation is shown, answered through handler kind 2.
                    if (tripDetailView.state == RecordingState2.Ready) {
                        Bundle bundle = new Bundle();
                        UploadMode uploadMode = UploadMode.SaveAndUpload;
                        PageTransitions.showNextPage(ViewUtils.getParentFlipper(tripDetailView), true, bundle, new ActionHost(tripDetailView, uploadMode, 21));
                        return;
                    }
                    ((TripRepository) tripDetailView.base).sendClear2();
                    LocalReceiverManager localReceiverManager2 = new LocalReceiverManager(tripDetailView.getContext(), "Activity");
                    localReceiverManager2.register("ACTION_SIMPLE_DIALOG_RESULT", new IntentActionHandler(tripDetailView, localReceiverManager2, 2));
                    localReceiverManager2.registerWithSystem();
                    // The message is formatted with countTadFiles() + 1. For example, 2 existing
                    // files show 3.
                    SimpleDialogFragment.newInstance(tripDetailView.getContext().getString(R.string.mes_finish_recording_alert, Integer.valueOf(tripDetailView.countTadFiles() + 1)), tripDetailView.getContext().getString(R.string.dialog_done), tripDetailView.getContext().getString(R.string.dialog_cancel)).showNowIn(tripDetailView.getContext(), tripDetailView.fragmentManager);
                    return;
                } else if (tripMode2 == LapMode.Activity) {
                    // In Activity mode with the editor open, this button acts as Save. A non-empty
                    // name is written to the trip, saved, and the cache is emptied so list items
                    // reload on ACTION_LISTITEM_UPDATE. An empty entry keeps the old name, but the
                    // editor still closes.
                    if (tripDetailView.titleEditView.getVisibility() == 0) {
                        String text = tripDetailView.titleEditView.getText();
                        if (!text.isEmpty()) {
                            TripV3 trip = tripDetailView.trip;
                            trip.mName = text;
                            ((TripStore) tripDetailView.base).saveTrip(trip);
                            CacheStore.INSTANCE.primaryCache.evictAll();
                            Intent intent = new Intent("ACTION_LISTITEM_UPDATE");
                            AndroidCompatHelper.getLocalBroadcaster(tripDetailView.getContext()).sendBroadcast(intent);
                            tripDetailView.updateTitleText();
                        }
                        // Hides the editor and brings back the activity buttons that action 1
                        // replaced.
                        tripDetailView.titleEditView.setVisibility(4);
                        tripDetailView.showActivityButtons();
                        return;
                    }
                    // With no edit open, the upload page opens for this trip.
                    TripV3 tripV3 = tripDetailView.trip;
                    UploadMode uploadMode2 = UploadMode.Upload;
                    PageTransitions.showNextPage(ViewUtils.getParentFlipper(tripDetailView), true, tripV3, new ActionHost(tripDetailView, uploadMode2, 21));
                    return;
                } else {
                    return;
                }
            case 5:
                // Action 5 asks before deleting, and handler kind 1 receives the answer.
                LocalReceiverManager localReceiverManager3 = new LocalReceiverManager(tripDetailView.getContext(), "Activity");
                localReceiverManager3.register("ACTION_SIMPLE_DIALOG_RESULT", new IntentActionHandler(tripDetailView, localReceiverManager3, 1));
                localReceiverManager3.registerWithSystem();
                SimpleDialogFragment.newInstance(tripDetailView.getContext().getString(R.string.mes_activity_delete_alert), tripDetailView.getContext().getString(R.string.dialog_delete), tripDetailView.getContext().getString(R.string.dialog_cancel)).showNowIn(tripDetailView.getContext(), tripDetailView.fragmentManager);
                return;
            default:
                // Any other actionId broadcasts a lap request locally and does not touch the view.
                Intent intent2 = new Intent("ACTION_LAP_REQUEST");
                AndroidCompatHelper.getLocalBroadcaster(tripDetailView.getContext()).sendBroadcast(intent2);
                return;
        }
    }
}
