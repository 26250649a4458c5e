package app.cycling.core;

/**
 * Receives stopwatch events and the encoded packet chunks that CyclingComputer produces.
 */
public interface DataListener {
    void onStart();

    void onStop();

    void onClear();

    void onPause();

    void onReset();

    void onLap(Object[] lapData);

    void onTick();

    void onSample(Object[] data, boolean fromTick);

    void onSendNotification(Object[] packet);

    void onDebugPacket(Object[] packet);

    void onStatus(Object[] data);

    void onFinish();

    void onRecord(Object[] record, boolean finalRecord);
}
