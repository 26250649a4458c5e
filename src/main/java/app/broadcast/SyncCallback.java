/*
 * Serves two unrelated roles, chosen by the constructor. Built by ComputerManager.applySensors, it
 * drives the sensor writes. onSensorsLoaded writes one pending sensor per call, and finish
 * restores the saved sensor list, broadcasts the result and releases the receivers. Built from a
 * SideMenuView, it is a slide target whose getContentView builds a FirmwareUpdateView from strings
 * kept in the same fields. Each method casts the fields to one role's types, so calling it on an
 * instance of the other role throws ClassCastException.
 */
package app.broadcast;

import android.content.Intent;
import android.view.View;

import app.core2.LocalReceiverManager;
import app.ui.FirmwareUpdateView;
import app.ui.FunctionView;
import app.ui.OperationView;
import app.ui.SideMenuView;
import app.ui.SlideTarget;
import ble.protocol.CustomUuids;
import com.fenmeno.cycling.type.Sensor;

import java.io.Serializable;
import java.util.ArrayList;

public final class SyncCallback implements SlideTarget {
    public final Object manager;
    public final int flags;
    public Serializable ccSensors;
    public final String address;
    public Serializable sensors;
    public final Object listener;
    public boolean sensorsLoaded;
    public final boolean trip;

    /**
     * In this role ccSensors, sensors and listener hold the apVersion, extraInfo and version
     * strings, and flags holds the function view height.
     */
    public SyncCallback(SideMenuView manager, int flags, String address, String apVersion,
                        String extraInfo, String version, boolean sensorsLoaded, boolean trip) {
        this.manager = manager;
        this.flags = flags;
        this.address = address;
        this.ccSensors = apVersion;
        this.sensors = extraInfo;
        this.listener = version;
        this.sensorsLoaded = sensorsLoaded;
        this.trip = trip;
    }

    /**
     * Puts the list saved by applySensors back as the manager's ccSensors, then broadcasts status
     * 0 with address as the action; no failure status is sent from here.
     */
    public void sendResult() {
        ArrayList ccSetList = (ArrayList) this.ccSensors;
        ComputerManager manager = (ComputerManager) this.manager;
        manager.ccSensors = ccSetList;

        Intent intent = new Intent(address);
        intent.putExtra("status", 0);
        intent.putExtra("address", manager.address);
        intent.putExtra("CEDSCharacteristics", flags);
        AndroidCompatHelper.getLocalBroadcaster(manager.logger).sendBroadcast(intent);
    }

    public void finish() {
        sendResult();
        LocalReceiverManager listener = (LocalReceiverManager) this.listener;
        listener.unregisterFromSystem();
    }

    /**
     * The caller sets ccSensors afterwards, and sensors later holds the sensor being written.
     */
    public SyncCallback(ComputerManager manager, LocalReceiverManager listener,
                        String address, int flags, boolean trip) {
        this.manager = manager;
        this.listener = listener;
        this.address = address;
        this.flags = flags;
        this.trip = trip;
    }

    @Override
    public boolean accepts(View view) {
        return view instanceof FirmwareUpdateView;
    }

    @Override
    public View getContentView() {
        SideMenuView activityHolder = (SideMenuView) this.manager;
        FirmwareUpdateView targetView = new FirmwareUpdateView(
                activityHolder.getContext(),
                activityHolder.activityHolder,
                activityHolder.currentPage);

        FunctionView functionView = activityHolder.functionView;
        targetView.setFunctionView(functionView);
        int height = flags;
        targetView.setFunctionViewHeight(height);

        OperationView operationView = activityHolder.operationView;
        targetView.setOperationView(operationView);

        String addrStr = address;
        // The address field goes to bleVersion and the extraInfo string to ccVersion.
        targetView.bleVersion = addrStr;

        String apVersionStr = (String) ccSensors;
        targetView.apVersion = apVersionStr;

        String extraInfoStr = (String) sensors;
        targetView.ccVersion = extraInfoStr;

        String versionStr = (String) listener;
        targetView.version = versionStr;

        boolean sensorsLoadedBool = sensorsLoaded;
        targetView.setTripFlag(sensorsLoadedBool);

        boolean tripBool = trip;
        targetView.setStrictFlag(tripBool);

        return targetView;
    }

    /**
     * Writes the next pending sensor. The computer-side list arr2 goes first, through
     * writeFirstSensor to 4028. arr1 follows through writeSensor to 4027, after filterSensorTypes
     * drops types outside the manager's mode. Each call writes and removes one sensor, so repeated
     * calls drain both lists, and a refused write ends in finish.
     */
    public void onSensorsLoaded(String deviceAddress, ArrayList arr1, ArrayList arr2) {
        ComputerManager manager = (ComputerManager) this.manager;
        int mode = manager.mode;
        ComputerManager.filterSensorTypes(mode, arr1);
        if (!arr2.isEmpty()) {
            sensors = (Sensor) arr2.get(0);
            if (!ComputerManager.writeFirstSensor(manager, deviceAddress, arr2)) {
                finish();
            }
        } else if (!arr1.isEmpty()) {
            sensors = (Sensor) arr1.get(0);
            if (!manager.writeSensor(deviceAddress, arr1)) {
                finish();
            }
        } else {
            // With both lists empty, a callback with trip unset finishes at once. One with trip
            // set first writes 0 to 4095, the counterpart of the 1 that applySensors writes for
            // known types.
            if (!trip) {
                sendResult();
                LocalReceiverManager listener = (LocalReceiverManager) this.listener;
                listener.unregisterFromSystem();
            } else {
                if (!manager.connection.writeCharacteristic(
                        deviceAddress, CustomUuids.characteristic4095, new byte[]{0})) {
                    finish();
                }
            }
        }
    }
}
