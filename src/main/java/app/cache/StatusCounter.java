package app.cache;

/**
 * A repeat filter for one source of alerts: it counts what it accepts and remembers the time and
 * text of the last one.
 */
public final class StatusCounter {
    public int count;
    public long timestamp;
    public String text;

    public StatusCounter() {
    }

    public StatusCounter(int count) {
        this.count = count;
    }

    /**
     * Refuses the same text posted again within 5 s of the last accepted one, as when an app
     * updates a notification it has already shown.
     */
    public final synchronized boolean accept(long postTime, CharSequence tickerText) {
        String value = tickerText != null ? tickerText.toString() : null;
        if (count > 0 && postTime - timestamp < 5000L && (value == null ? text == null : value.equals(text))) {
            return false;
        }
        timestamp = postTime;
        text = value;
        count++;
        return true;
    }
}
