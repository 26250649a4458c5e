package app.core2;

import static org.junit.Assert.assertArrayEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Ride graphs: the average over every completed step of a piecewise linear series. */
public class AdaptiveSamplerTest {

    @Test
    public void emitsTheAverageOfEachCompletedStep() {
        final List<Float> averages = new ArrayList<>();
        FloatConsumer consumer = new FloatConsumer() {
            @Override
            public void onSample(float value) {
                averages.add(value);
            }
        };
        AdaptiveSampler sampler = new AdaptiveSampler(1.0F);
        // y = x: the steps [0,1], [1,2], [2,3] average 0.5, 1.5, 2.5; the second sample crosses
        // three step boundaries at once.
        sampler.sample(0.5F, 0.5F, consumer);
        sampler.sample(3.5F, 3.5F, consumer);

        float[] actual = new float[averages.size()];
        for (int i = 0; i < actual.length; i++) {
            actual[i] = averages.get(i);
        }
        assertArrayEquals(new float[] {0.5F, 1.5F, 2.5F}, actual, 1e-5F);
    }
}
