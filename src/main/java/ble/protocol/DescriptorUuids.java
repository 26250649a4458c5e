/*
 * Client Characteristic Configuration descriptor (0x2902), written to switch notifications or
 * indications on or off.
 */
package ble.protocol;

import java.util.UUID;

public abstract class DescriptorUuids {
    public static final UUID clientConfigDescriptor =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
