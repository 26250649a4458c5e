package app.ble.cycling;

import app.ble.BleProfile;
import app.ble.GattController;
import app.ble.NotifyCallback;
import app.ble.ReadCallback;
import app.ble.WriteCallback;
import ble.protocol.ExtendedCommandUuids;
import ble.protocol.ExtendedUuidsB;
import com.fenmeno.cycling.service.LoggerService;

import java.util.UUID;

/**
 * Profile for the main unit that is not a CC computer, the STB-1000 (detected by its two
 * services). Its data protocol is not part of this code, so the link is kept and tracked with no
 * characteristic read, written or notified.
 */
public final class GenericProfile implements BleProfile {
    public static final UUID[] serviceUuids = {
            ExtendedCommandUuids.characteristic26eb000d,
            ExtendedUuidsB.characteristic26eb001a
    };
    public static final UUID[][] emptyUuids = {
            {},
            {}
    };

    @Override
    public final UUID[] getAllUuids() {
        return serviceUuids;
    }

    @Override
    public final int getCount() {
        return 0;
    }

    @Override
    public final GattController createController(LoggerService loggerService) {
        return new Controller();
    }

    @Override
    public final UUID[] getServiceUuids(int serviceIndex) {
        return emptyUuids[serviceIndex];
    }

    @Override
    public final UUID[] getCharacteristicUuids(int serviceIndex) {
        return emptyUuids[serviceIndex];
    }

    @Override
    public final UUID[] getDescriptorUuids(int serviceIndex) {
        return emptyUuids[serviceIndex];
    }

    @Override
    public final boolean hasService(UUID uuid) {
        return false;
    }

    @Override
    public final boolean matchesDevice(String name, String type) {
        return "STB-1000".equals(type);
    }

    /** Keeps the profile and address of the link; there are no handlers to return. */
    public static final class Controller implements GattController {
        public BleProfile profile;
        public String address;

        @Override
        public final BleProfile getProfile() {
            return this.profile;
        }

        @Override
        public final void connect(BleProfile profile, String address, int flags, boolean enabled) {
            this.profile = profile;
            this.address = address;
        }

        @Override
        public final void close(int circumference) {
        }

        @Override
        public final void disconnect2(int state) {
        }

        @Override
        public final ReadCallback getReadCallback(int service, int characteristic) {
            return null;
        }

        @Override
        public final WriteCallback getWriteCallback(int service, int characteristic) {
            return null;
        }

        @Override
        public final NotifyCallback getNotifyCallback(int service, int characteristic) {
            return null;
        }

        @Override
        public final int getState() {
            return 0;
        }

        @Override
        public final void setState(int state) {
        }
    }
}
