package app.core2;

// Callback for [AdaptiveSampler].
public interface FloatConsumer {

	void onSample(float sample);

}
