/*
 * Classifies a connected BLE device from the GATT services and characteristics it exposes.
 * detectSensor tests fixed UUID groups in order and returns the first match as a type string plus
 * a channel bit mask. getSupportedFeatures turns optional characteristics into a feature bit mask.
 * The UUID arrays are shared lookup tables whose element order decides which bit each entry sets.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

import ble.protocol.CustomUuids;
import ble.protocol.CyclingPowerUuids;
import ble.protocol.CyclingSpeedUuids;
import ble.protocol.ExtendedCommandUuids;
import ble.protocol.ExtendedUuidsB;
import ble.protocol.ExtraUuids;
import ble.protocol.HeartRateUuids;
import ble.protocol.ProprietaryUuids;
import ble.protocol.ProtocolUuids;
import ble.protocol.ServiceUuids;
import ble.protocol.StatusUuids;

public abstract class GattServiceScanner {
  /**
   * A group matches only when every UUID in it is present; primary is tried first, then secondary,
   * then tertiary.
   */
  public static final UUID[] primaryServiceUuids = {
      CustomUuids.characteristic4002, ExtraUuids.service4004
  };
  public static final UUID[] secondaryServiceUuids = {
      ExtendedCommandUuids.characteristic26eb000d, ExtendedUuidsB.characteristic26eb001a
  };

  public static final UUID[] tertiaryServiceUuids = {
      ProprietaryUuids.service18ef
  };
  /**
   * Position sets the bit in detectSensor's serviceMask: speed/cadence is 1, heart rate is 2,
   * power is 4.
   */
  public static final UUID[] sensorServiceUuids = {
      CyclingSpeedUuids.service1816, HeartRateUuids.heartRateService, CyclingPowerUuids.service1818
  };
  /**
   * Position sets the feature bit in getSupportedFeatures: 4055 is 1, 405b is 2, 4053 is 4.
   */
  public static final UUID[] characteristicUuids = {
      StatusUuids.characteristic4055, StatusUuids.characteristic405b, StatusUuids.characteristic4053
  };

  /**
   * Byte i is shifted left by 8*i, so data {0x01,0x02,0,0,0,0,0,0} at offset 0 gives 0x0201 = 513;
   * offset+8 past the array end throws ArrayIndexOutOfBoundsException.
   */
  public static long readLittleEndianLong(byte[] data, int offset) {
    long value = 0;
    for (int i = 0; i < 8; i++) {
      value |= (long) (data[offset + i] & 0xFF) << (i * 8);
    }
    return value;
  }

  /**
   * Whether either variant of the protocol service is present.
   */
  public static boolean hasHeartRateService(BluetoothGatt gatt) {
    if (gatt.getService(ProtocolUuids.service4001) != null
        || gatt.getService(ProtocolUuids.altService4001) != null) {
      return true;
    }
    return false;
  }

  /**
   * Builds a feature bit mask from the services and characteristics the device offers.
   */
  public static int getSupportedFeatures(BluetoothGatt gatt) {
    // Without the custom service the result is 0. Characteristic 4096 outranks 4091, and both
    // outrank the bit-by-bit branch.
    BluetoothGattService service = gatt.getService(CustomUuids.characteristic4002);
    if (service != null) {
      if (service.getCharacteristic(CustomUuids.characteristic4096) != null) {
        String deviceName = gatt.getDevice().getName();
        return "CC-GPS100N".equals(deviceName) ? 0x180 : 0x80;
      } else if (service.getCharacteristic(CustomUuids.characteristic4091) != null) {
        return 0x40;
      } else {
        int result = 0;
        if (service.getCharacteristic(CustomUuids.characteristic402f) != null) {
          result |= 8;
        }
        // Example: 402f present, legacy service holding 4055 and 4053 but not 405b gives 8|1|4 =
        // 13, and with service 4008 also present 13|0x20 = 45.
        BluetoothGattService legacyService = gatt.getService(StatusUuids.service4005);
        if (legacyService != null) {
          int mask = 1;
          for (UUID characteristicUuid : characteristicUuids) {
            if (legacyService.getCharacteristic(characteristicUuid) != null) {
              result |= mask;
            }
            mask <<= 1;
          }
        } else {
          // Bit 0x10 marks that the legacy service is absent, so it never appears together with
          // bits 1, 2 or 4.
          result |= 0x10;
        }
        if (gatt.getService(ServiceUuids.service4008) != null) {
          result |= 0x20;
        }
        return result;
      }
    }
    return 0;
  }

  /**
   * Determines the sensor type and channel mask from the services the device offers.
   *
   * @param gatt The BluetoothGatt connection instance.
   * @param flag The channel bits used for a plain speed/cadence sensor.
   * @return The detected sensor, or null when no known service is present.
   */
  public static SensorInfo detectSensor(BluetoothGatt gatt, int flag) {
    SensorInfo sensor = new SensorInfo();
    sensor.reconnect = hasHeartRateService(gatt);
    BluetoothGattService service = gatt.getService(CustomUuids.characteristic4002);
    // A device with the custom service and characteristic 4091 skips every group test and is
    // reported as CC at the end.
    if (service == null || service.getCharacteristic(CustomUuids.characteristic4091) == null) {
      // each group only matches when all of its services are present
      boolean allFound = true;
      for (UUID uuid : primaryServiceUuids) {
        if (gatt.getService(uuid) == null) {
          allFound = false;
          break;
        }
      }
      if (allFound) {
        sensor.type = "CC";
        sensor.channel = 0;
        return sensor;
      }
      allFound = true;
      for (UUID uuid : secondaryServiceUuids) {
        if (gatt.getService(uuid) == null) {
          allFound = false;
          break;
        }
      }
      if (allFound) {
        sensor.type = "STB-1000";
        sensor.channel = 0;
        return sensor;
      }
      allFound = true;
      for (UUID uuid : tertiaryServiceUuids) {
        if (gatt.getService(uuid) == null) {
          allFound = false;
          break;
        }
      }
      if (allFound) {
        sensor.type = "DI2";
        sensor.channel = 32;
        return sensor;
      }
      int serviceMask = 0;
      int bit = 1;
      for (UUID uuid : sensorServiceUuids) {
        if (gatt.getService(uuid) != null) {
          serviceMask |= bit;
        }
        bit <<= 1;
      }
      // Example: speed and power services with flag 1 give serviceMask 5 and channel 1|16 = 17;
      // there is no HR bit, so the result is POW with (17 & ~3)|1 = 17.
      if (serviceMask != 0) {
        int channel = 0;
        if ((serviceMask & 1) != 0) {
          channel |= flag;
        }
        if ((serviceMask & 2) != 0) {
          channel |= 8;
        }
        if ((serviceMask & 4) != 0) {
          channel |= 16;
        }
        sensor.channel = channel;
        // Only the speed/cadence service is present, so channel is just flag unless the device
        // qualifies as CMD.
        if (serviceMask == 1) {
          BluetoothGattService ftmsService = gatt.getService(ProtocolUuids.service4001);
          if (ftmsService != null
              && ftmsService.getCharacteristic(ProtocolUuids.characteristic4012) != null
              && ftmsService.getCharacteristic(ProtocolUuids.characteristic4013) != null) {
            sensor.type = "CMD";
            sensor.channel = 4;
            return sensor;
          }
          if (flag == 1) {
            sensor.type = "SPD";
          } else if (flag == 2) {
            sensor.type = "CDC";
          } else if (flag == 3) {
            sensor.type = "ISC";
          } else {
            sensor.type = "ISC";
          }
        } else if ((serviceMask & 2) != 0) {
          sensor.type = "HR";
          sensor.channel = 8;
        } else if ((serviceMask & 4) != 0) {
          sensor.type = "POW";
          sensor.channel = (channel & 0xFFFFFFFC) | flag;
        }
        return sensor;
      }
      // Reached only when no group and none of the three sensor services match.
      return null;
    }
    sensor.type = "CC";
    sensor.channel = 0;
    return sensor;
  }
}
