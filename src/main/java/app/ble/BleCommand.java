package app.ble;

import java.util.UUID;

/**
 * One queued BLE operation for the command worker. The value is the payload (byte[], a setting,
 * an Object[] for multiple writes, a status or a mode); delay is the pause in ms that a Wait
 * command sleeps.
 */
public final class BleCommand {
    public final CommandType type;
    public final String address;
    public final UUID serviceUuid;
    public final UUID characteristicUuid;
    public final Object value;
    public final int delay;

    public BleCommand(CommandType type, String address, UUID serviceUuid, UUID characteristicUuid, Object value, int delay) {
        this.type = type;
        this.address = address;
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.value = value;
        this.delay = delay;
    }
}
