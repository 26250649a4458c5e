package app.cache;

import androidx.emoji2.text.o_2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.core2.AdaptiveSampler;
import app.core2.FloatConsumer;
import app.core2.ReceiverCallback;
import app.cycling.callback.PermissionHelper;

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
