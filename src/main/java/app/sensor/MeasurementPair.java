package app.sensor;

import java.io.Serializable;

/**
 * The totals of one period: those of the recorded trips and those of the imported summaries.
 */
public class MeasurementPair implements Serializable {

	public Measurement trip;
	public Measurement summary;
}
