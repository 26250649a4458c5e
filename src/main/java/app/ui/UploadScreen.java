package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.View;

import com.fenmeno.cycling.R;

import java.util.ArrayDeque;

import app.broadcast.AndroidCompatHelper;
import app.broadcast.ServiceTask;
import app.compat.FragmentManagerDelegate;
import app.core2.LocalReceiverManager;
import app.core2.ReceiverCallback;
import app.dialog.ProgressDialogFragment;
import app.trip2.AppPreferences;
import app.trip2.EmptyTripRepository;
import app.trip2.SettingsStore;

/**
 * Upload page of the side menu: the local rides as a check-box list. While attached, listener
 * (DispatchReceiver kind 10) hears the file list, file changes and the top menu closing. The right
 * button uploads the checked rides to the services switched on in the account settings.
 */
public final class UploadScreen extends TimelineListView {
    public static int debugLevel;

    public DispatchReceiver listener;
    public FragmentManagerDelegate manager;
    public EmptyTripRepository repository;
    public boolean loaded;
    public boolean autoPauseShown;
    public boolean uploading;
    public String uploadList;
    public LocalReceiverManager uploadReceivers;

    public UploadScreen(Context context) {
        super(context);
    }

    @Override
    public int getFirstPaddingSize() {
        return this.functionView.getSensorValue(HeaderStyle.Tab);
    }

    @Override
    public int getLastPaddingSize() {
        // The bottom padding matches the operation bar's height.
        return this.operationView.getHeight();
    }

    @Override
    public final void startUpdates() {
        this.functionView.setType(HeaderStyle.Tab);
        this.functionView.setTitle(R.string.upload);
        this.functionView.getBottomTextView().setVisibility(GONE);
        View button = this.functionView.getButton();
        button.setVisibility(VISIBLE);
        button.setBackgroundResource(R.drawable.i05_btn_menu);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UploadScreen.this.slideView.toggle();
            }
        });

        OperationView operation = this.operationView;
        operation.getLeftTextView().setVisibility(INVISIBLE);
        operation.getLeftCaption().setVisibility(INVISIBLE);
        operation.getLeftButton().setVisibility(INVISIBLE);
        operation.getCenterButton().setVisibility(INVISIBLE);
        operation.getRightCaption().setText(R.string.upload);
        operation.getRightCaption().setVisibility(VISIBLE);
        View rightButton = operation.getRightButton();
        rightButton.setBackgroundResource(R.drawable.i05_btn_check);
        rightButton.setVisibility(VISIBLE);
        // Starts the upload (requestAction calls performAction only when a ride is checked, else it
        // shows the alert), or stops the one under way.
        rightButton.setOnClickListener(new ToggleClickListener(this, 0));
    }

    @Override
    public final void stopRefresh() {
        this.functionView.getButton().setOnClickListener(null);
        this.operationView.getRightButton().setOnClickListener(null);
    }

    /**
     * Hands the checked rides to the uploader service one after another, with the target bits that
     * UploadTask2 reads: 1 the vendor cloud, 2 Strava, 4 TrainingPeaks, each when switched on; the
     * uploader service is started and bound first when it isn't.
     */
    @Override
    public final void performAction(int action) {
        AppPreferences preferences = AppPreferences.INSTANCE;
        SharedPreferences prefs = preferences.prefs;
        int targets = (preferences.isAtlasAvailable() ? 1 : 0)
                | (prefs.getBoolean("strava_availability", false) ? 2 : 0)
                | (prefs.getBoolean("tp_availability", false) ? 4 : 0);
        boolean imperial = SettingsStore.INSTANCE.getUnits() == 1;
        // One ride at a time, as the service writes each into the same data files.
        ArrayDeque<String> rides = new ArrayDeque<>();
        for (int i = 0; i < this.displayCount; ++i) {
            if (this.selectedFlags[i]) {
                rides.add(this.repository.getTripPath(this.displayItems[i]));
            }
        }
        ServiceTask next = service -> service.uploadActivity(rides.poll(), preferences.getAccounts(), targets, null, imperial, 0);
        // The progress dialog's cancel button asks to stop or resume (UploadProgressReceiver 0);
        // UploadProgressReceiver 1 shows the progress, and the result ends the upload.
        ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(0,
                getContext().getString(R.string.mes_uploading), getContext().getString(R.string.dialog_cancel));
        dialog.setCancelable(false);
        dialog.showNowIn(getContext(), this.manager);
        LocalReceiverManager receivers = new LocalReceiverManager(getContext(), "Activity");
        receivers.register("ACTION_PROGRESS_DIALOG_RESULT", new UploadProgressReceiver(this, 0));
        receivers.register("ACTION_UPLOADER_SERVICE_PROGRESS", new UploadProgressReceiver(this, 1));
        receivers.register("ACTION_UPLOADER_SERVICE_RESULT", new ReceiverCallback() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("OK".equals(intent.getStringExtra("result")) && !rides.isEmpty()) {
                    UploadScreen.this.repository.store3.runWhenBound(next);
                    return;
                }
                ProgressDialogFragment progress = ProgressDialogFragment.find(getContext(), UploadScreen.this.manager);
                if (progress != null) {
                    progress.dismissIn(getContext(), UploadScreen.this.manager);
                }
                UploadScreen.this.uploadReceivers.unregisterFromSystem();
                UploadScreen.this.uploadReceivers = null;
                setUploading(false);
            }
        });
        receivers.registerWithSystem();
        this.uploadReceivers = receivers;
        this.uploading = true;
        this.repository.store3.runWhenBound(next);
    }

    /**
     * Stopping asks the uploader service to cancel and drops the upload receivers, unless the result
     * has already ended the upload.
     */
    public void setUploading(boolean uploading) {
        if (!uploading) {
            if (this.uploadReceivers != null) {
                this.uploadReceivers.unregisterFromSystem();
                this.uploadReceivers = null;
                AndroidCompatHelper.getLocalBroadcaster(getContext()).sendBroadcast(new Intent("ACTION_UPLOADER_SERVICE_CANCEL"));
            }
        }
        this.uploading = uploading;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_PACKET_FILE_LIST");
        filter.addAction("ACTION_FILES_CHANGED");
        filter.addAction("ACTION_TOPMENU_CLOSED");
        AndroidCompatHelper.getLocalBroadcaster(getContext()).registerReceiver(this.listener, filter);
    }

    @Override
    public final void onDetachedFromWindow() {
        AndroidCompatHelper.getLocalBroadcaster(getContext()).unregisterReceiver(this.listener);
        super.onDetachedFromWindow();
    }
}
