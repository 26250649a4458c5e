package app.broadcast;

/**
 * Hears how sending a sensor to the computer ended.
 */
public interface SensorSendCallback {
    void onSuccess();

    void onFailure();
}
