package app.cache;

import androidx.emoji2.text.o_2;

import app.core2.AdaptiveSampler;
import app.core2.FloatConsumer;

/**
 * Kind-switched helper. Kind 18 feeds the speed graph: for each completed step of the sampler
 * (first) it stores the step's minimum, maximum and extreme position in the series (second).
 */
public final class ChannelSeries implements FloatConsumer {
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
        // The step's average goes to no series here; only its range is kept.
        AdaptiveSampler sampler = (AdaptiveSampler) second;
        ((o_2) first).a(sampler.minValue, sampler.maxValue, sampler.extremeX);
    }
}
