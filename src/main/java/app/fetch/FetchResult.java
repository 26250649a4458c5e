package app.fetch;

/**
 * Result of a fetch handed to ActionHost.deliverResult: status 0 carries the fetched value, any
 * other status is the failure code.
 */
public final class FetchResult {
    public Object value;
    public int status;
}
