package app.ui;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.view.View;

import com.fenmeno.cycling.R;

import app.broadcast.AndroidCompatHelper;
import app.broadcast.UploaderService2;
import app.compat.FragmentManagerDelegate;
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
        // requestAction calls performAction only when a ride is checked, else it shows the alert.
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestAction(0);
            }
        });
    }

    @Override
    public final void stopRefresh() {
        this.functionView.getButton().setOnClickListener(null);
        this.operationView.getRightButton().setOnClickListener(null);
    }

    /**
     * Hands each checked ride to the uploader service, with the target bits that UploadTask2 reads:
     * 1 the vendor cloud, 2 Strava, 4 TrainingPeaks, each when switched on. Nothing is sent while
     * the uploader service is not bound.
     */
    @Override
    public final void performAction(int action) {
        AppPreferences preferences = AppPreferences.INSTANCE;
        SharedPreferences prefs = preferences.prefs;
        int targets = (preferences.isAtlasAvailable() ? 1 : 0)
                | (prefs.getBoolean("strava_availability", false) ? 2 : 0)
                | (prefs.getBoolean("tp_availability", false) ? 4 : 0);
        boolean imperial = SettingsStore.INSTANCE.getUnits() == 1;
        UploaderService2 service = this.repository.store3.getService();
        if (service == null) {
            return;
        }
        try {
            for (int i = 0; i < this.displayCount; ++i) {
                if (this.selectedFlags[i]) {
                    service.uploadActivity(this.repository.getTripPath(this.displayItems[i]), preferences.getAccounts(),
                            targets, null, imperial, 0);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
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
