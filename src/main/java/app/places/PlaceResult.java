package app.places;

import app.cache.ChannelSeries;

/**
 * Answer of the place search: the HTTP status, the API status and the places found, each a
 * ChannelSeries holding its name (first) and position (second).
 */
public final class PlaceResult {
    public int responseCode;
    public String status;
    public ChannelSeries[] places;
}
