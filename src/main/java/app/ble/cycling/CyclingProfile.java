/*
 * Describes the CC-RD500B and CC-PA500B cycling computers to the BLE layer. It recognises them by
 * name and supplies UUID tables whose row lengths mirror the handler tables in CyclingDevice. Each
 * controller request gets a new CyclingDevice. The tables are built once in the static initializer
 * and returned by reference, so every caller shares them and must not modify them.
 */
package app.ble.cycling;

import app.ble.BleProfile;
import app.ble.GattController;

import ble.protocol.BatteryServiceUuids;
import ble.protocol.CustomUuids;
import ble.protocol.ExtraUuids;
import ble.protocol.StatusUuids;

import com.fenmeno.cycling.service.LoggerService;

import java.util.UUID;

/**
 * BleProfile implementation for the CC-RD500B / CC-PA500B cycling computers.
 */
public final class CyclingProfile implements BleProfile {

    public static final UUID[] serviceUuids;
    public static final UUID[][] settingUuids;
    public static final UUID[][] sensorUuids;
    public static final UUID[][] characteristicUuids;

    static {
        serviceUuids = new UUID[]{CustomUuids.characteristic4002, ExtraUuids.service4004, StatusUuids.service4005};
        settingUuids = new UUID[][]{new UUID[0], new UUID[0], {StatusUuids.characteristic405c}, new UUID[0]};
        // This one UUID appears twice: it is sensorUuids[0][1] and characteristicUuids[0][0].
        final UUID computerSetting = CustomUuids.characteristic4022;
        sensorUuids = new UUID[][]{
                {CustomUuids.characteristic4021, computerSetting, CustomUuids.characteristic4025, CustomUuids.characteristic4026},
                {ExtraUuids.characteristic4042, ExtraUuids.characteristic4043},
                new UUID[0],
                {BatteryServiceUuids.batteryLevel}};
        characteristicUuids = new UUID[][]{
                {computerSetting, CustomUuids.characteristic4027, CustomUuids.characteristic4028, CustomUuids.characteristic4029},
                {ExtraUuids.characteristic4045, ExtraUuids.characteristic4048},
                {StatusUuids.characteristic4053, StatusUuids.characteristic4054, StatusUuids.characteristic4055},
                new UUID[0]};
    }

    @Override
    public final GattController createController(LoggerService loggerService) {
        // A new controller for each call, so timer state is never shared between controllers.
        return new CyclingDevice(loggerService);
    }

    @Override
    public final UUID[] getAllUuids() {
        return serviceUuids;
    }

    @Override
    public final int getCount() {
        return 1;
    }

    @Override
    public final UUID[] getDescriptorUuids(int serviceIndex) {
        return settingUuids[serviceIndex];
    }

    @Override
    public final boolean hasService(UUID serviceUuid) {
        return false;
    }

    @Override
    public final boolean matchesDevice(String deviceName, String profileId) {
        // Both checks are exact and case-sensitive, and a null argument gives false: ("CC-RD500B",
        // "CC") matches, while ("cc-rd500b", "CC") and ("CC-RD500B", "cc") do not.
        return "CC".equals(profileId)
                && ("CC-RD500B".equals(deviceName) || "CC-PA500B".equals(deviceName));
    }

    /**
     * Returns sensorUuids, the table shaped like dataHandlers.
     */
    @Override
    public final UUID[] getServiceUuids(int serviceIndex) {
        // An index outside 0-3 throws ArrayIndexOutOfBoundsException, and row 2 is empty.
        return sensorUuids[serviceIndex];
    }

    @Override
    public final UUID[] getCharacteristicUuids(int serviceIndex) {
        return characteristicUuids[serviceIndex];
    }
}
