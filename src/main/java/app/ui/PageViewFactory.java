/*
 * Builds the sub-pages opened from the general home screen, one for each type from 0 to 6, and
 * lets a caller check whether an existing view already is that page. accepts and getContentView
 * switch on the same type, so the class tested in accepts matches the view built for it; any type
 * outside 0 to 5 falls to the backup page in both. Every built page receives the owner's settings
 * and function view, all but the security page also get the owner's cameraListenerHost, and the
 * altitude and auto-lap pages get the owner's mapController.
 */
package app.ui;

import android.content.Context;
import android.view.View;

import com.fenmeno.cycling.R;

import app.cycling.callback.DispatchReceiver;
import app.core.MultiTaskHandler;
import app.trip2.SettingsStore;

public final class PageViewFactory implements SlideTarget {
    public final GeneralHomeView owner;
    public final int type;

    public PageViewFactory(GeneralHomeView owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final boolean accepts(View view) {
        // ClickHandler2 opens these types: its type 1 gives type 0 here, and so on, up to its
        // default branch giving type 6.
        switch (this.type) {
            case 0:
                return view instanceof RecordingIntervalGroup;
            case 1:
                return view instanceof NotificationSettingsView;
            case 2:
                return view instanceof SpeedUnitView;
            case 3:
                return view instanceof AltitudePresetView;
            case 4:
                return view instanceof AutoLapView;
            case 5:
                return view instanceof SecuritySettingsView;
            default:
                return view instanceof BackupRestoreView;
        }
    }

    @Override
    public final View getContentView() {
        RecordingIntervalGroup contentView;
        switch (this.type) {
            case 0:
                contentView = new RecordingIntervalGroup(this.owner.getContext(), this.owner.cameraListenerHost, this.owner.settings);
                contentView.setFunctionView(this.owner.functionView);
                return contentView;
            case 1:
                NotificationSettingsView nsv = new NotificationSettingsView(this.owner.getContext(), this.owner.cameraListenerHost, this.owner.settings);
                nsv.setFunctionView(this.owner.functionView);
                return nsv;
            // The speed-unit page is wired field by field: its MultiTaskHandler is built with 7
            // and given the context, settings and owner's cameraListenerHost before the view takes
            // it as host.
            case 2: {
                Context context = this.owner.getContext();
                SpeedUnitView v = new SpeedUnitView(context);
                v.settings = this.owner.settings;
                MultiTaskHandler helper = new MultiTaskHandler(7);
                helper.context = context;
                helper.settings = this.owner.settings;
                helper.listener = this.owner.cameraListenerHost;
                v.host = helper;
                // Orientation 1 is LinearLayout.VERTICAL; the top padding comes from the
                // general_padding_top dimension.
                v.setOrientation(1);
                v.setPadding(0, v.getResources().getDimensionPixelSize(R.dimen.general_padding_top), 0, 0);
                View.inflate(v.getContext(), R.layout.general_units, v);
                v.setFunctionView(this.owner.functionView);
                return v;
            }
            case 3:
                AltitudePresetView altitudeView = new AltitudePresetView(this.owner.getContext(), this.owner.cameraListenerHost, this.owner.settings);
                altitudeView.setMapController(this.owner.mapController);
                altitudeView.setFunctionView(this.owner.functionView);
                return altitudeView;
            // Wired by hand like case 2. milesMode is read once, at build time, and is true only
            // when the units setting is 1.
            case 4: {
                Context context = this.owner.getContext();
                AutoLapView alv = new AutoLapView(context);
                alv.receiver = new DispatchReceiver(alv, 25);
                alv.screenHost = this.owner.cameraListenerHost;
                alv.lapSettings = this.owner.settings;
                alv.connector = new MultiTaskHandler(context, this.owner.cameraListenerHost, this.owner.settings, 4);
                alv.setOrientation(1);
                View.inflate(alv.getContext(), R.layout.general_auto_lap, alv);
                alv.milesMode = SettingsStore.INSTANCE.getUnits() == 1;
                alv.setMapController(this.owner.mapController);
                alv.setFunctionView(this.owner.functionView);
                return alv;
            }
            case 5:
                SecuritySettingsView ssv = new SecuritySettingsView(this.owner.getContext(), this.owner.settings);
                ssv.setFunctionView(this.owner.functionView);
                // Unlike the other pages, this one is built without the cameraListenerHost and
                // gets an explicit buildLayout call after its category is set to General.
                ssv.setType(SettingsCategory2.General);
                ssv.buildLayout();
                return ssv;
            // Any type not handled above, negatives included, builds the backup page, matching the
            // default branch in accepts.
            default:
                BackupRestoreView v2 = new BackupRestoreView(this.owner.getContext(), this.owner.cameraListenerHost, this.owner.settings);
                v2.setFunctionView(this.owner.functionView);
                return v2;
        }
    }
}
