package app.sensor;

/**
 * The totals of one month, as the calendar pages receive them.
 */
public class MonthlySummary extends SummaryRecord {
}
