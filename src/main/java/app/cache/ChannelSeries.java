package app.cache;

import androidx.emoji2.text.o_2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.UUID;

import app.broadcast.Session2;
import app.core2.AdaptiveSampler;
import app.core2.LocalReceiverManager;
import app.core2.FloatConsumer;
import app.core2.ReceiverCallback;
import app.cycling.callback.PermissionHelper;
import app.intent.Utils;
import ble.protocol.CustomUuids;

/**
 * Kind-switched helper. Kind 18 feeds the speed graph: for each completed step of the sampler
 * (second) it stores the step's minimum, maximum and extreme position in the series (first).
 */
public final class ChannelSeries implements FloatConsumer, ReceiverCallback {
    public Object first;
    public Object second;
    public final int kind;

    /**
     * Kind 13: the Drive backup query result, first the backup file and second its folder, both
     * null until found.
     */
    public ChannelSeries(int kind) {
        this.kind = kind;
    }

    public ChannelSeries(Object first, Object second, int kind) {
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public void onSample(float sample) {
        switch (kind) {
            case 18: {
                // The step's average goes to no series here; only its range is kept.
                AdaptiveSampler sampler = (AdaptiveSampler) second;
                ((o_2) first).a(sampler.minValue, sampler.maxValue, sampler.extremeX);
                return;
            }
            default:
                return;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 21:
            case 26:
            case 27: {
                // The write status of the initialization measurement (4096, kind 21), of
                // ComputerSetting2 (4091, kind 26) or of the waypoints (4092, kind 27) for the
                // address in first: the result goes out with 0 or -1 and the session's receivers
                // in second are dropped.
                UUID uuid = (UUID) intent.getSerializableExtra("uuid");
                UUID expected = kind == 21 ? CustomUuids.characteristic4096 : kind == 26 ? CustomUuids.characteristic4091 : CustomUuids.characteristic4092;
                String action = kind == 21 ? "ACTION_CC_GPS100_INITIALIZATION_MEASUREMENT_WRITE" : kind == 26 ? "ACTION_CC_GPS200_COMPUTER_SETTING2_WRITE" : "ACTION_CC_GPS200_WAYPOINTS_WRITE";
                if (((String) first).equals(intent.getStringExtra("address")) && expected.equals(uuid)) {
                    Session2 finish = (Session2) second;
                    Intent result = Utils.createIntentWithExtra(intent.getIntExtra("status", -1) == 0 ? 0 : -1, action, "status");
                    Utils.sendLoggerIntent(finish.view.service, result, finish.listener);
                }
                return;
            }
            case 24:
            case 25:
            case 28: {
                // The write status of a screen setting (4023, kinds 24 and 28) or of a lap screen
                // setting (402f, kind 25) for the address in first: the dispatcher in second
                // reports 0 or -1 and its receivers are dropped.
                UUID uuid = (UUID) intent.getSerializableExtra("uuid");
                UUID expected = kind == 25 ? CustomUuids.characteristic402f : CustomUuids.characteristic4023;
                if (((String) first).equals(intent.getStringExtra("address")) && expected.equals(uuid)) {
                    ActionDispatcher finish = (ActionDispatcher) second;
                    finish.sendSettingWrite(intent.getIntExtra("status", -1) == 0 ? 0 : -1);
                    ((LocalReceiverManager) finish.first).unregisterFromSystem();
                }
                return;
            }
            case 9: {
                // The intent forwarded from the Strava sign-in page: its "code" query parameter is
                // kept in the state (second) for when the tab is hidden.
                String dataString = intent.getStringExtra("dataString");
                if (dataString != null) {
                    ((PermissionHelper) second).activity = Uri.parse(dataString).getQueryParameter("code");
                }
                return;
            }
            default:
                return;
        }
    }
}
