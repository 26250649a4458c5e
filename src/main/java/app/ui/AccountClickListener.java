/*
 * Handles clicks on the buttons of a DeviceStatusView and picks its action by the index fixed at
 * construction. Index 0 makes the operation view visible again and flips the parent ViewFlipper
 * back one page. Every other index builds a DeviceInfo from the address and characteristics pair
 * held by RideState.INSTANCE and flips forward to a page made by FunctionViewFactory. Indices 1
 * and 2 map to factory kinds 0 and 1, and any other index maps to kind 2. Index 2 also stops map
 * tracking first, and the default branch also adds the stored device name.
 */
package app.ui;

import android.util.Pair;
import android.view.View;
import android.widget.ViewFlipper;

import app.ble.SensorStore2;
import app.core2.ViewUtils;
import app.sensor.DeviceInfo;
import app.trip2.RideState;

public final class AccountClickListener implements View.OnClickListener {

    public final DeviceStatusView owner;
    public final int index;

    public AccountClickListener(DeviceStatusView owner, int num) {

        this.owner = owner;
        index = num;
    }

    @Override
    public final void onClick(View view) {
        switch(index) {
            case 0:
                // Only INVISIBLE is switched back to VISIBLE; a view set to GONE stays hidden.
                if (owner.operationView.getVisibility() == View.INVISIBLE) {
                    owner.operationView.setVisibility(View.VISIBLE);
                }
                ViewFlipper flipper6 = ViewUtils.getParentFlipper(owner);
                PageTransitions.showPreviousPage(flipper6, null, false, false, false);
                break;
            case 1:
                RideState rideState2 = RideState.INSTANCE;
                Pair pair2 = rideState2.getPair();
                DeviceInfo info2 = new DeviceInfo();
                // The pair's first element must be a String and its second an Integer, or these
                // casts throw ClassCastException.
                info2.address = (String) pair2.first;
                info2.cedsCharacteristics = (Integer) pair2.second;
                ViewFlipper flipper2 = ViewUtils.getParentFlipper(owner);
                PageTransitions.showNextPage(flipper2, false, info2, new FunctionViewFactory(owner, 0));
                break;
            case 2:
                owner.mapController.stopTracking();

                RideState rideState = RideState.INSTANCE;
                Pair pair = rideState.getPair();
                DeviceInfo info = new DeviceInfo();
                info.address = (String) pair.first;
                info.cedsCharacteristics = (Integer) pair.second;
                ViewFlipper flipper = ViewUtils.getParentFlipper(owner);

                PageTransitions.showNextPage(flipper, false, info, new FunctionViewFactory(owner, 1));
                break;
            default:
                RideState rideState3 = RideState.INSTANCE;
                Pair pair3 = rideState3.getPair();
                DeviceInfo info3 = new DeviceInfo();
                info3.address = (String) pair3.first;
                info3.cedsCharacteristics = (Integer) pair3.second;
                SensorStore2 sensorStore2 = SensorStore2.INSTANCE;
                // The name is looked up by the same address that was just stored in info3.address.
                info3.deviceName = sensorStore2.getDeviceName((String) pair3.first);
                ViewFlipper flipper3 = ViewUtils.getParentFlipper(owner);
                PageTransitions.showNextPage(flipper3, false, info3, new FunctionViewFactory(owner, 2));
        }
    }
}
