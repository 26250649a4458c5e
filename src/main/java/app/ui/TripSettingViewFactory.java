/*
 * Builds the quick-setting DeviceStatusView for a TripDetailView and later releases it on the main
 * thread. getContentView wires the new view to the host's fragment manager, controller, map
 * controller, functionView, operationView and altitudePresetListView. It then adds a spacer as
 * tall as the function view's Sensors header, inflates trip_quick_setting below it, and looks up
 * the auto-lap and countdown texts. accepts recognises views of that class.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.fenmeno.cycling.R;

import app.compat.FragmentManagerDelegate;
import app.res.ResourceUtil;
import app.trip2.BaseController;
import app.trip2.TripViewLifecycle;

public final class TripSettingViewFactory implements SlideTarget, TripViewLifecycle {

    public final TripDetailView host;

    public TripSettingViewFactory(TripDetailView host) {
        this.host = host;
    }

    @Override
    public void release() {
        // The release work is posted to the main looper as TaskRunnable kind 4, so it runs on the
        // UI thread after the current message, whichever thread calls release.
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new TaskRunnable(this, 4));
    }

    @Override
    public boolean accepts(View view) {
        return view instanceof DeviceStatusView;
    }

    @Override
    public View getContentView() {
        TripDetailView host = this.host;
        Context context = host.getContext();
        FragmentManagerDelegate fragment = host.fragmentManager;
        BaseController controller = host.base;
        DeviceStatusView rv = new DeviceStatusView(context);

        rv.statusReceiver = new DispatchReceiver(rv, 8);
        rv.settingsStore = fragment;
        rv.settingsBinding = controller;

        rv.setOrientation(LinearLayout.VERTICAL);
        rv.setBackgroundColor(ResourceUtil.getColor(rv.getContext(), R.color.base));
        rv.setMapController(host.mapController);
        rv.setFunctionView(host.functionView);
        rv.setOperationView(host.operationView);
        rv.setPostalAddressListView(host.altitudePresetListView);
        rv.setListener(new SwitchingCallback(this, 25));

        Context context2 = rv.getContext();
        Space spacer = new Space(context2);
        // The spacer height comes from the header value, and the -1 width in the layout params is
        // MATCH_PARENT.
        int spacerHeight = rv.functionView.getSensorValue(HeaderStyle.Sensors);
        rv.addView(spacer, new LinearLayout.LayoutParams(-1, spacerHeight));

        View.inflate(rv.getContext(), R.layout.trip_quick_setting, rv);
        LinearLayout linearLayout = (LinearLayout)rv.findViewById(R.id.group_scroll);
        rv.autoLapText = (TextView)rv.findViewById(R.id.text_auto_lap);
        rv.countdownText = (TextView)rv.findViewById(R.id.text_countdown);
        return rv;
    }
}
