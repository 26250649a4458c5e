package ble.protocol;

/**
 * The Bluetooth LE constants under one name: each nested class is the holder of this package
 * with the same name, so BleConstants.CustomUuids.characteristic4022 is
 * CustomUuids.characteristic4022.
 */
public abstract class BleConstants {

    public abstract static class BatteryServiceUuids extends ble.protocol.BatteryServiceUuids {
    }

    public abstract static class CcServiceUuids extends ble.protocol.CcServiceUuids {
    }

    public abstract static class ConfigUuids extends ble.protocol.ConfigUuids {
    }

    public abstract static class CustomCharUuids extends ble.protocol.CustomCharUuids {
    }

    public abstract static class CustomUuids extends ble.protocol.CustomUuids {
    }

    public abstract static class CyclingPowerUuids extends ble.protocol.CyclingPowerUuids {
    }

    public abstract static class CyclingSpeedUuids extends ble.protocol.CyclingSpeedUuids {
    }

    public abstract static class DescriptorUuids extends ble.protocol.DescriptorUuids {
    }

    public abstract static class ExtendedCommandUuids extends ble.protocol.ExtendedCommandUuids {
    }

    public abstract static class ExtendedUuids extends ble.protocol.ExtendedUuids {
    }

    public abstract static class ExtendedUuidsB extends ble.protocol.ExtendedUuidsB {
    }

    public abstract static class ExtendedUuidsC extends ble.protocol.ExtendedUuidsC {
    }

    public abstract static class ExtraUuids extends ble.protocol.ExtraUuids {
    }

    public abstract static class HeartRateUuids extends ble.protocol.HeartRateUuids {
    }

    public abstract static class MiscUuids extends ble.protocol.MiscUuids {
    }

    public abstract static class NordicDfuUuids extends ble.protocol.NordicDfuUuids {
    }

    public abstract static class ProprietaryUuids extends ble.protocol.ProprietaryUuids {
    }

    public abstract static class ProprietaryUuidsB extends ble.protocol.ProprietaryUuidsB {
    }

    public abstract static class ProtocolUuids extends ble.protocol.ProtocolUuids {
    }

    public abstract static class ServiceUuids extends ble.protocol.ServiceUuids {
    }

    public abstract static class StatusUuids extends ble.protocol.StatusUuids {
    }

    public abstract static class TypeFlags extends ble.protocol.TypeFlags {
    }

    public abstract static class VendorUuids extends ble.protocol.VendorUuids {
    }

    public static boolean isKnownType(int flags) {
        return ble.protocol.TypeFlags.isKnownType(flags);
    }
}
