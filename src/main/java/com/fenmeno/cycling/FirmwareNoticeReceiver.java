/*
 * Handles a one-shot broadcast that carries firmware lists for a device. When the offered version
 * is newer than the installed one, it fills the activity's shared TrackState with device and
 * version details. It unregisters first, picks a firmware model from the device type flags and
 * requires non-empty lists for that model. It then compares a value parsed from the first list
 * entry with one parsed from RideState's label. A stored preference can force the notice whatever
 * the versions are.
 */
package com.fenmeno.cycling;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import app.broadcast.AndroidCompatHelper;
import app.core2.LocalReceiverManager;
import app.core2.ReceiverCallback;
import app.trip2.RemoteCall;
import app.trip2.PushPreferences;
import app.trip2.RideState;
import app.trip2.TrackState;

import ble.protocol.TypeFlags;

import com.fenmeno.cycling.type.FirmwareList;

import java.util.Map;
import java.util.TreeMap;

public final class FirmwareNoticeReceiver implements ReceiverCallback {
    public final MainActivity activity;
    public final LocalReceiverManager dispatcher;
    public final int deviceType;
    public final String deviceId;

    public FirmwareNoticeReceiver(final MainActivity context, final LocalReceiverManager lbm, final int deviceType, final String deviceId) {
        this.activity = context;
        this.dispatcher = lbm;
        this.deviceType = deviceType;
        this.deviceId = deviceId;
    }

    @Override // ReceiverCallback
    public void onReceive(final Context context, final Intent intent) {
        // Unregistering before anything else makes this receiver one-shot: it is detached even
        // when a later check returns early.
        dispatcher.unregisterFromSystem();

        final FirmwareList apList = (FirmwareList) AndroidCompatHelper.getParcelableExtraCompat(intent, "apList", FirmwareList.class);
        final FirmwareList nrList = (FirmwareList) AndroidCompatHelper.getParcelableExtraCompat(intent, "nrList", FirmwareList.class);

        final MainActivity.FirmwareModel model;
        // The flags are tested in this order, so gps200 wins over gps100N and gps100N wins over
        // gps100; a type that matches none of them falls back to gps100.
        if (TypeFlags.isGps200(deviceType)) {
            model = MainActivity.FirmwareModel.gps200;
        } else if (TypeFlags.isGps100N(deviceType)) {
            model = MainActivity.FirmwareModel.gps100N;
        } else if (TypeFlags.isGps100(deviceType)) {
            model = MainActivity.FirmwareModel.gps100;
        } else {
            model = MainActivity.FirmwareModel.gps100;
        }

        // gps200 needs both lists non-empty, other models only nrList; returning here keeps the
        // first-entry lookups below from calling next() on an empty iterator, which throws.
        if (model == MainActivity.FirmwareModel.gps200) {
            if (apList.firmwareMap.size() <= 0) {
                return;
            }
            if (nrList.firmwareMap.size() <= 0) {
                return;
            }
        }
        else {
            if (nrList.firmwareMap.size() <= 0) {
                return;
            }
        }

        // The installed value goes through the same J conversion as the version codes below, so
        // both sides of the comparison are numbers of the same kind.
        final long currentVersionNumber = androidx.media.a_2.J(RideState.INSTANCE.label);

        String apVersionNumber = "";
        String apVersionCode = "";
        String nrVersionNumber = "";
        String nrVersionCode = "";
        long patchVersionCode = 0;

        switch (model) {
        case gps200:
            // Only the first map entry counts: its key is the version code, and the value of the
            // first entry of its TreeMap is the version number.
            Map.Entry<String, TreeMap<Integer, String>> apModel = apList.firmwareMap.entrySet().iterator().next();
            Map.Entry<String, TreeMap<Integer, String>> nrModel = nrList.firmwareMap.entrySet().iterator().next();
            apVersionNumber = apModel.getValue().firstEntry().getValue();
            apVersionCode = apModel.getKey();
            nrVersionNumber = nrModel.getValue().firstEntry().getValue();
            nrVersionCode = nrModel.getKey();
            patchVersionCode = androidx.media.a_2.J(apVersionCode);
            break;
        // The gps100 models share one path and leave both ap fields as empty strings.
        case gps100:
        case gps100N:
            nrModel = nrList.firmwareMap.entrySet().iterator().next();
            nrVersionNumber = nrModel.getValue().firstEntry().getValue();
            nrVersionCode = nrModel.getKey();
            patchVersionCode = androidx.media.a_2.J(nrVersionCode);
            break;
        }

        // A zero on either side means no comparison and no notice; for example, patch 120 against
        // current 115 is outdated, while 115 against 120 is not.
        boolean outdated = patchVersionCode != 0 && currentVersionNumber != 0 && patchVersionCode > currentVersionNumber;

        // When this preference is set, the notice is raised even for equal, older or unparsed
        // versions, but the empty-list checks above still apply.
        final boolean alwaysNotify = PushPreferences.secondary.prefs.getBoolean("force_fw_notification_availability", false);
        if (alwaysNotify) {
            outdated = true;
        }

        // The activity's TrackState is overwritten in place: min takes the ap version, max takes
        // the nr version, and startTime records the moment on the elapsed-realtime clock.
        if (outdated) {
            final TrackState notice = activity.trackState;
            notice.label = deviceId;
            notice.index = deviceType;
            final RemoteCall apVersion = notice.min;
            apVersion.name = apVersionNumber;
            apVersion.value = apVersionCode;
            final RemoteCall nrVersion = notice.max;
            nrVersion.name = nrVersionNumber;
            nrVersion.value = nrVersionCode;
            notice.startTime = SystemClock.elapsedRealtime();
        }
    }
}
