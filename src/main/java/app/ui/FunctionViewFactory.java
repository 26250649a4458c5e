/*
 * Serves DeviceStatusView with quick-setting pages and broadcast handling, with kind choosing the
 * variant. Kind 0 is the security settings page, 1 the navigation route page, and any other kind
 * the target altitude page. accepts recognises an existing page of that type, and getContentView
 * builds a new one from the host's context, settings objects and shared views. onReceive switches
 * the host's waiting view.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.compat.FragmentManagerDelegate;
import app.core2.ReceiverCallback;
import app.trip2.BaseController;

public final class FunctionViewFactory implements SlideTarget, ReceiverCallback {
    public final DeviceStatusView host;
    public final int kind;

    public FunctionViewFactory(DeviceStatusView host, int kind) {
        super();
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final boolean accepts(View candidate) {
        switch (this.kind) {
            case 0: {
                return candidate instanceof SecuritySettingsView;
            }
            case 1: {
                return candidate instanceof NavigationRouteView;
            }
            default: {
                return candidate instanceof TargetAltitudeView;
            }
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            // Only kind 3 reads the intent: a sensor extra equal to CC sends 0, the value of
            // View.VISIBLE, while a missing or different extra sends nothing. Every other kind
            // sends 4, the value of View.INVISIBLE, for any intent.
            case 3: {
                String event = intent.getStringExtra("sensor");
                if ("CC".equals(event)) {
                    this.host.sendWaitingViewVisibility(0);
                }
                break;
            }
            default: {
                this.host.sendWaitingViewVisibility(4);
                break;
            }
        }
    }

    @Override
    public final View getContentView() {
        switch (this.kind) {
            case 0: {
                DeviceStatusView owner = this.host;
                Context ctx = owner.getContext();
                BaseController cfg = owner.settingsBinding;
                SecuritySettingsView view = new SecuritySettingsView(ctx, cfg);
                FunctionView fv = owner.functionView;
                view.setFunctionView(fv);
                SettingsCategory2 type = SettingsCategory2.QuickSetting;
                view.setType(type);
                // The build call comes last, after the function view and type are set; the other
                // two branches keep the same order.
                view.buildLayout();
                return view;
            }
            case 1: {
                DeviceStatusView owner = this.host;
                Context ctx = owner.getContext();
                FragmentManagerDelegate settings = owner.settingsStore;
                BaseController cfg = owner.settingsBinding;
                NavigationRouteView view = new NavigationRouteView(ctx, settings, cfg);
                MapController map = owner.mapController;
                FunctionView fv = owner.functionView;
                OperationView attr = owner.operationView;
                AddressButtonsView addrList = owner.postalAddressListView;
                SettingsCategory type = SettingsCategory.QuickSetting;
                view.setMapController(map);
                view.setFunctionView(fv);
                view.setOperationView(attr);
                view.setPostalAddressListView(addrList);
                view.setType(type);
                view.setupLayout();
                return view;
            }
            default: {
                DeviceStatusView owner = this.host;
                Context ctx = owner.getContext();
                FragmentManagerDelegate store = owner.settingsStore;
                BaseController cfg = owner.settingsBinding;
                TargetAltitudeView view = new TargetAltitudeView(ctx, store, cfg);
                FunctionView fv = owner.functionView;
                view.setFunctionView(fv);
                DeviceTab type = DeviceTab.QuickSetting;
                view.setType(type);
                view.inflateLayout();
                return view;
            }
        }
    }
}
