package app.storage;

import app.cycling.core.DataListener;
import app.cycling.core.PacketSender;

/**
 * The listener a computer starts with, until the logger service hands it its own callbacks:
 * events and packets sent before then are dropped.
 */
public final class DataStore implements DataListener, PacketSender {
    public final int kind;

    public DataStore(int kind) {
        this.kind = kind;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onClear() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onLap(Object[] lapData) {
    }

    @Override
    public void onTick() {
    }

    @Override
    public void onSample(Object[] data, boolean fromTick) {
    }

    @Override
    public void onSendNotification(Object[] packet) {
    }

    @Override
    public void onDebugPacket(Object[] packet) {
    }

    @Override
    public void onStatus(Object[] data) {
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onRecord(Object[] record, boolean finalRecord) {
    }

    @Override
    public boolean send(byte[] firstPacket, byte[] secondPacket, boolean changed, long timestamp) {
        return false;
    }
}
