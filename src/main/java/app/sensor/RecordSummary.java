package app.sensor;

/**
 * The totals of one month, as the summary loader computes and sends them.
 */
public class RecordSummary extends MonthlySummary {
}
