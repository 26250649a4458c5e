package app.geo;

/**
 * Answer of the address lookup for a map position: the HTTP status, the API status message and
 * the first address found.
 */
public final class RouteResult {
    public int responseCode;
    public String message;
    public String result;
}
