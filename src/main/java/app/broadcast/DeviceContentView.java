package app.broadcast;

/**
 * The type of DeviceTable.config, which nothing reads: the GPS speed and distances that it was
 * meant to hold are kept in DeviceTable.triple (FloatTriple), where the recording and the
 * odometer read them.
 */
public final class DeviceContentView {
}
