/*
 * Shows a ride's laps in a list and redraws it when local broadcasts arrive. The constructor sets
 * the fields and then builds the layout, and it copies RideState's laps only when milestones are
 * shown. While the view is attached, a receiver listens for lap packets. In milestone mode it also
 * listens for milestone packets and for the results of recording start, pause, resume and stop.
 * Detaching removes the receiver, and refreshList tells the adapter to redraw after data changes.
 */
package app.ui;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.broadcast.AndroidCompatHelper;
import app.res.ResourceUtil;
import app.trip2.RecordState;
import app.trip2.RideState;
import app.trip2.SettingsStore;
import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.Lap;
import com.fenmeno.cycling.widget.OverScrollListView;

import java.util.ArrayList;

public final class LapListView extends LinearLayout {

    /**
     * Picks whether the label above the list reads av or mx; it starts as Average.
     */
    public AverageMode displayMode;
    public final Lap currentLap;
    public final boolean showMilestones;
    public boolean useMiles;
    /**
     * Snapshot of RideState's laps; it stays empty unless showMilestones is true.
     */
    public ArrayList laps;
    public final SwitchingCallback dataObserver;
    public RecordState lapList;
    public Handler handler;
    public OverScrollListView listView;
    public final DispatchReceiver receiver;
    public TextView averageLabel;

    public LapListView(Context context, boolean showMilestones) {
        super(context);
        this.laps = new ArrayList();
        this.dataObserver = new SwitchingCallback(this, 26);
        this.displayMode = AverageMode.Average;
        this.currentLap = new Lap();
        this.receiver = new DispatchReceiver(this, 7);
        this.showMilestones = showMilestones;
        setup(context);
    }

    private void setup(Context context) {
        this.setOrientation(1);
        this.handler = new Handler(Looper.getMainLooper());
        this.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        inflate(context, R.layout.trip_lap, this);
        this.setBackgroundColor(ResourceUtil.getColor(this.getContext(), R.color.base));
        // Miles are used only when the stored units setting is exactly 1.
        this.useMiles = SettingsStore.INSTANCE.getUnits() == 1;
        this.listView = (OverScrollListView) findViewById(R.id.list);
        if (this.showMilestones) {
            ArrayList rideLaps = RideState.INSTANCE.laps;
            // Copies the list while holding the lock on RideState's list, so the snapshot is not
            // taken in the middle of another thread's change. Later changes to the ride list do
            // not show here until laps is replaced.
            synchronized (rideLaps) {
                this.laps = new ArrayList(rideLaps);
            }
        }
        this.averageLabel = (TextView) findViewById(R.id.text_av_or_mx);
        // The constructor sets displayMode to Average before calling setup, so this always shows
        // the av label when the view is created.
        if (this.displayMode == AverageMode.Average)
            this.averageLabel.setText(R.string.av);
        else if (this.displayMode == AverageMode.Maximum)
            this.averageLabel.setText(R.string.mx);
        final ListView viewView2 = (ListView) findViewById(R.id.list);
        viewView2.setAdapter(new DetailListAdapter(this, 3));
        viewView2.setOnTouchListener(new ListScrollTouchListener(LapListView.this, viewView2));
        this.lapList = RideState.INSTANCE.state;
    }

    /**
     * Tells the list adapter to redraw from its data; the cast requires the list's adapter to be a
     * BaseAdapter.
     */
    public static void refreshList(LapListView view) {
        BaseAdapter listAdapter = (BaseAdapter) ((ListView) view.findViewById(R.id.list)).getAdapter();
        listAdapter.notifyDataSetChanged();
    }

    //----------------------------------------------------------------------------------------------
    // LIFE-CYCLE
    //----------------------------------------------------------------------------------------------
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        new Handler(Looper.getMainLooper());
        final IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_PACKET_LAPS");
        // Milestone and recording-state actions are subscribed only when milestones are shown; lap
        // packets are always subscribed.
        if (this.showMilestones) {
            filter.addAction("ACTION_PACKET_MILESTONE");
            filter.addAction("ACTION_LOGGER_SERVICE_START_RECORDING_RESULT");
            filter.addAction("ACTION_LOGGER_SERVICE_PAUSE_RECORDING_RESULT");
            filter.addAction("ACTION_LOGGER_SERVICE_RESUME_RECORDING_RESULT");
            filter.addAction("ACTION_LOGGER_SERVICE_STOP_RECORDING_RESULT");
        }
        AndroidCompatHelper.getLocalBroadcaster(this.getContext()).registerReceiver(LapListView.this.receiver, filter);
    }

    @Override
    public void onDetachedFromWindow() {
        // Unregisters the same receiver instance that was registered on attach, which pairs each
        // attach with its detach, and drops the touch listener before the parent detaches.
        AndroidCompatHelper.getLocalBroadcaster(this.getContext()).unregisterReceiver(LapListView.this.receiver);
        final ListView viewView = (ListView) findViewById(R.id.list);
        viewView.setOnTouchListener((View.OnTouchListener)null);
        super.onDetachedFromWindow();
    }
}
