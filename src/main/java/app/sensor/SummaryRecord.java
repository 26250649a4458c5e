package app.sensor;

/**
 * The totals of one page of the activity summary.
 */
public class SummaryRecord extends MeasurementPair {
}
