/*
 * Handles GATT callbacks for one characteristic of a CcGattService, with the integer kind fixed at
 * construction choosing the behaviour in every method. Outgoing values enter through
 * onValueChanged, where typed settings are encoded into bytes and set on the characteristic, or
 * the value is handed to CcGattService.writeValue. Descriptor-write completions mostly go to
 * CcGattService.broadcastRwStatus. onWrite and onRead decode the characteristic's current bytes
 * into setting objects or plain numbers and pass them as Intent extras to
 * ServiceCallbacks.forwardRd500bButtonStatus. The handler holds no state beyond owner and kind.
 */
package app.ble.cycling;

import app.ble.NotifyCallback;
import app.ble.ReadCallback;
import app.ble.WriteCallback;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Parcelable;

import app.intent.Utils;

import app.broadcast.ServiceCallbacks;

import com.fenmeno.cycling.service.LoggerService;
import com.fenmeno.cycling.type.ComputerSetting;
import com.fenmeno.cycling.type.ExternalDisplaySetting;
import com.fenmeno.cycling.type.LapScreenSetting;
import com.fenmeno.cycling.type.ScreenSetting;
import com.fenmeno.cycling.type.Sensor;
import com.fenmeno.cycling.type.TripCC;

import java.util.UUID;

/**
 * Characteristic callbacks of a {@link CcGattService}; {@code kind} selects the
 * characteristic-specific behaviour.
 */
public final class GattCharacteristicHandler
		implements WriteCallback, NotifyCallback, ReadCallback {
	/**
	 * Service whose logger and static helpers the branches call; final, so it is fixed for the
	 * handler's life.
	 */
	public final CcGattService owner;
	/**
	 * Selects the switch branch in each callback. A kind with no case falls to default, and each
	 * method's default does something different: onWrite's default decodes a computer setting.
	 */
	public final int kind;

	public GattCharacteristicHandler(CcGattService owner, int kind) {
		this.owner = owner;
		this.kind = kind;
	}

	/**
	 * Every kind except 16 forwards the status through broadcastRwStatus, and unlisted kinds reach
	 * it through default. Kind 16 forwards no status.
	 */
	@Override
	@SuppressWarnings("unused")
	public void onDescriptorWrite(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status,
			ServiceCallbacks serviceCallbacks) {
		final CcGattService ccgs = owner;

		switch (kind) {
			case 4: {
				CcGattService.broadcastRwStatus(ccgs, gatt, characteristic, status,
						serviceCallbacks);
				return;
			}
			case 5: {
				CcGattService.broadcastRwStatus(ccgs, gatt, characteristic, status,
						serviceCallbacks);
				return;
			}
			case 6: {
				CcGattService.broadcastRwStatus(ccgs, gatt, characteristic, status,
						serviceCallbacks);
				return;
			}
			case 7: {
				CcGattService.broadcastRwStatus(ccgs, gatt, characteristic, status,
						serviceCallbacks);
				return;
			}
			case 8: {
				CcGattService.broadcastRwStatus(ccgs, gatt, characteristic, status,
						serviceCallbacks);
				return;
			}
			case 9: {
				CcGattService.broadcastRwStatus(ccgs, gatt, characteristic, status,
						serviceCallbacks);
				return;
			}
			case 11: {
				CcGattService.broadcastRwStatus(ccgs, gatt, characteristic, status,
						serviceCallbacks);
				return;
			}
			case 12: {
				CcGattService.broadcastRwStatus(ccgs, gatt, characteristic, status,
						serviceCallbacks);
				return;
			}
			case 13: {
				CcGattService.broadcastRwStatus(ccgs, gatt, characteristic, status,
						serviceCallbacks);
				return;
			}
			case 14: {
				CcGattService.broadcastRwStatus(ccgs, gatt, characteristic, status,
						serviceCallbacks);
				return;
			}
			case 15: {
				CcGattService.broadcastRwStatus(ccgs, gatt, characteristic, status,
						serviceCallbacks);
				return;
			}
			case 16: {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					byte[] bytes = characteristic.getValue();
					// The length check of exactly 2 guards the bytes[1] read. Bit 0 of the first
					// byte must also be set.
					if ((bytes != null) && (bytes.length == 2)
							&& ((bytes[0] & 1) != 0)) {
						byte state = bytes[1];
					}
				}
				return;
			}
			case 17: {
				CcGattService.broadcastRwStatus(ccgs, gatt, characteristic, status,
						serviceCallbacks);
				return;
			}
			case 18: {
				CcGattService.broadcastRwStatus(ccgs, gatt, characteristic, status,
						serviceCallbacks);
				return;
			}
			case 19: {
				CcGattService.broadcastRwStatus(ccgs, gatt, characteristic, status,
						serviceCallbacks);
				return;
			}
			case 20: {
				CcGattService.broadcastRwStatus(ccgs, gatt, characteristic, status,
						serviceCallbacks);
				return;
			}
			case 22: {
				CcGattService.broadcastRwStatus(ccgs, gatt, characteristic, status,
						serviceCallbacks);
				return;
			}
			case 23: {
				CcGattService.broadcastRwStatus(ccgs, gatt, characteristic, status,
						serviceCallbacks);
				return;
			}
			case 24: {
				CcGattService.broadcastRwStatus(ccgs, gatt, characteristic, status,
						serviceCallbacks);
				return;
			}
			default:
				CcGattService.broadcastRwStatus(ccgs, gatt, characteristic, status,
						serviceCallbacks);
				return;
		}
	}

	/**
	 * Only kind 10 reacts to a read; every other kind returns without touching the value.
	 */
	@Override
	@SuppressWarnings("unused")
	public void onRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
			ServiceCallbacks serviceCallbacks) {
		switch (kind) {
			case 10: {
				// The first byte flags which button fields follow.
				byte[] bytes = characteristic.getValue();
				// A null or empty value gives length 0, so flags is 0 and every field stays 0.
				int length = bytes != null ? bytes.length : 0;
				// flags keeps the signed byte, but only bits 1, 2 and 4 are tested, so the sign
				// does not matter.
				int flags = length > 0 ? bytes[0] : 0;
				int idx = 1;
				int keyEvents = 0;
				int screenNumber = 0;
				int other = 0;
				// Each set flag bit consumes the next byte, in the order 1, 2, 4. For example,
				// bytes {0x05, 0x03, 0x07} give keyEvents 3, screenNumber 0 (bit 2 clear) and
				// other 7. A field whose byte is missing stays 0.
				if ((flags & 1) != 0 && idx < length) {
					// Masking with 255 turns the signed byte into 0..255, so (byte) 0xF0 becomes
					// 240.
					keyEvents = 255 & bytes[idx++];
				}
				if ((flags & 2) != 0 && idx < length) {
					screenNumber = 255 & bytes[idx++];
				}
				if ((flags & 4) != 0 && idx < length) {
					other = 255 & bytes[idx++];
				}
				if (serviceCallbacks != null) {
					Intent intent = new Intent("ACTION_CC_SC100B_BUTTON_STATUS");
					intent.putExtra("keyEvents", keyEvents);
					intent.putExtra("screenNumber", screenNumber);
					intent.putExtra("otherStatus", other);
					serviceCallbacks.forwardRd500bButtonStatus(intent);
				}
				return;
			}
			default:
				return;
		}
	}

	/**
	 * Prepares a value before it is written. For kinds 4, 5, 6 and 11, a byte[] is set unchanged
	 * and a typed setting is encoded first. Most other kinds pass the value to
	 * CcGattService.writeValue.
	 */
	@Override
	@SuppressWarnings("unused")
	public void onValueChanged(BluetoothGattCharacteristic characteristic, Object value) {
		final CcGattService ccgs = owner;

		switch (kind) {
			case 4: {
				if (value instanceof byte[]) {
					characteristic.setValue((byte[]) value);
				} else if (value instanceof ComputerSetting) {
					ComputerSetting cs = (ComputerSetting) value;
					// 6144 is 2048 + 4096, so both bits must be set. None of the bits set below
					// (4, 16, 64) overlap these.
					boolean sc3Mode = ((cs.apiFlags & 6144) == 6144);
					// Bit 128 forces bit 64. Bits 4 and 16 are then always set. All of this
					// mutates the caller's ComputerSetting in place.
					if ((cs.apiFlags & 128) != 0) {
						cs.apiFlags |= 64;
					}
					cs.apiFlags |= 4;
					cs.apiFlags |= 16;
					byte[] out = SettingCodec.encodeComputerSetting(
							owner.logger, cs, false);
					if (sc3Mode) {
						// Encoded output shorter than 21 bytes is zero-padded to 21. Longer output
						// is kept as is.
						if (out.length < 21) {
							byte[] padded = new byte[21];
							System.arraycopy(out, 0, padded, 0, out.length);
							out = padded;
						}
					}
					if (!sc3Mode) {
						String.format("%04x", cs.apiFlags);
					}

					characteristic.setValue(out);
				}
				return;
			}
			case 5: {
				if (value instanceof byte[]) {
					characteristic.setValue((byte[]) value);
				} else if (value instanceof ScreenSetting) {
					characteristic.setValue(
							SettingCodec.encodeScreen((ScreenSetting) value));
				}
				return;
			}
			case 6: {
				if (value instanceof byte[]) {
					characteristic.setValue((byte[]) value);
				} else if (value instanceof ExternalDisplaySetting) {
					ExternalDisplaySetting eds =
							(ExternalDisplaySetting) value;
					// Sets bit 32 of options on the caller's object before encoding, so the bit
					// appears in buf[2].
					eds.options |= 32;
					int codecState = SettingCodec.NONE;
					short a = eds.features;
					boolean cadenceShown = (a & 1) != 0;
					boolean speedShown = (a & 2) != 0;
					boolean cumCadenceShown = (a & 4) != 0;
					boolean cumSpeedShown = (a & 8) != 0;
					boolean batteryShown = (a & 16) != 0;
					boolean latLonShown = (a & 32) != 0;
					boolean longMode = (eds.options & 1) != 0;
					// longType is options bits 6-7 and shortType is bits 8-9. For example, options
					// 0x0141 gives longMode true, longType 1 and shortType 1.
					short longType = (short) ((eds.options >> 6) & 3);
					short shortType = (short) ((eds.options >> 8) & 3);
					// Two flag words, then only the fields their bits enable.
					int len = 4;
					// The length computed here must match the writes below exactly: any extra
					// bytes would stay zero, and too few would overflow buf. For example, features
					// 0x13 with longType 2 gives 4 + 1 + 2 + 4 = 11 bytes.
					if (cadenceShown) {
						len++;
					}
					if (speedShown) {
						len += 2;
					}
					if (cumCadenceShown) {
						len += 2;
					}
					if (cumSpeedShown) {
						len += 2;
					}
					if (batteryShown) {
						// When longType is 0, bit 16 adds no bytes, which matches the write branch
						// below that also writes nothing.
						if ((longType == 1) || (longType == 2) || (longType == 3)) {
							len += 4;
						}
					}
					if (latLonShown) {
						if ((shortType == 1) || (shortType == 2)) {
							len += 4;
						}
					}
					byte[] buf = new byte[len];
					// Both 16-bit words are written low byte first.
					buf[0] = (byte) (a & 255);
					buf[1] = (byte) ((a >> 8) & 255);
					buf[2] = (byte) (eds.options & 255);
					buf[3] = (byte) ((eds.options >> 8) & 255);
					int idx = 4;
					if (cadenceShown) {
						// Each single-byte field keeps only its low 8 bits.
						buf[idx++] = (byte) eds.value01;
					}
					if (speedShown) {
						buf[idx++] = (byte) eds.value02First;
						buf[idx++] = (byte) eds.value02Second;
					}
					if (cumCadenceShown) {
						buf[idx++] = (byte) eds.value04First;
						buf[idx++] = (byte) eds.value04Second;
					}
					if (cumSpeedShown) {
						buf[idx++] = (byte) eds.value08First;
						buf[idx++] = (byte) eds.value08Second;
					}
					int tmp = 0;
					if (batteryShown) {
						// 32-bit values go out little-endian, so 1000 (0x3E8) becomes E8 03 00 00.
						// longMode chooses the imperial or the metric field.
						if (longType == 1) {
							tmp = longMode ? eds.countdownDistanceImperial : eds.countdownDistanceMetric;
							buf[idx++] = (byte) (tmp & 255);
							buf[idx++] = (byte) ((tmp >> 8) & 255);
							buf[idx++] = (byte) ((tmp >> 16) & 255);
							buf[idx++] = (byte) ((tmp >> 24) & 255);
						} else if (longType == 2) {
							tmp = eds.countdownTime;
							buf[idx++] = (byte) (tmp & 255);
							buf[idx++] = (byte) ((tmp >> 8) & 255);
							buf[idx++] = (byte) ((tmp >> 16) & 255);
							buf[idx++] = (byte) ((tmp >> 24) & 255);
						} else if (longType == 3) {
							tmp = longMode ? eds.countdownAltitudeImperial : eds.countdownAltitudeMetric;
							buf[idx++] = (byte) (tmp & 255);
							buf[idx++] = (byte) ((tmp >> 8) & 255);
							buf[idx++] = (byte) ((tmp >> 16) & 255);
							buf[idx++] = (byte) ((tmp >> 24) & 255);
						}
					}
					if (latLonShown) {
						if (shortType == 1) {
							// Uses the same 4-byte little-endian layout. shortType 3 or 0 writes
							// nothing, which agrees with the length computed above.
							tmp = longMode ? eds.autoLapDistanceImperial : eds.autoLapDistanceMetric;
							buf[idx++] = (byte) (tmp & 255);
							buf[idx++] = (byte) ((tmp >> 8) & 255);
							buf[idx++] = (byte) ((tmp >> 16) & 255);
							buf[idx++] = (byte) ((tmp >> 24) & 255);
						} else if (shortType == 2) {
							tmp = eds.autoLapTime;
							buf[idx++] = (byte) (tmp & 255);
							buf[idx++] = (byte) ((tmp >> 8) & 255);
							buf[idx++] = (byte) ((tmp >> 16) & 255);
							buf[idx++] = (byte) ((tmp >> 24) & 255);
						}
					}
					characteristic.setValue(buf);
				}
				return;
			}
			case 7: {
				// Kind 7 only encodes a Sensor. A raw byte[] or any other type leaves the
				// characteristic unchanged.
				if (value instanceof Sensor) {
					characteristic.setValue(
							SettingCodec.encodeSensor((Sensor) value));
				}
				return;
			}
			case 8: {
				if (value instanceof byte[]) {
					LoggerService logger = ccgs.logger;
				}
				// Kind 8 forwards the value to writeValue whatever its type.
				CcGattService.writeValue(ccgs, characteristic, value);
				return;
			}
			case 9: {
				CcGattService.writeValue(ccgs, characteristic, value);
				return;
			}
			case 11: {
				if (value instanceof byte[]) {
					characteristic.setValue((byte[]) value);
				} else if (value instanceof LapScreenSetting) {
					characteristic.setValue(
							SettingCodec.encodeLapScreen((LapScreenSetting) value));
				}
				return;
			}
			case 12: {
				CcGattService.writeValue(ccgs, characteristic, value);
				return;
			}
			case 13: {
				CcGattService.writeValue(ccgs, characteristic, value);
				return;
			}
			case 14: {
				CcGattService.writeValue(ccgs, characteristic, value);
				return;
			}
			case 15: {
				CcGattService.writeValue(ccgs, characteristic, value);
				return;
			}
			case 16: {
				CcGattService.writeValue(ccgs, characteristic, value);
				return;
			}
			case 17: {
				CcGattService.writeValue(ccgs, characteristic, value);
				return;
			}
			case 18: {
				CcGattService.writeValue(ccgs, characteristic, value);
				return;
			}
			case 19: {
				CcGattService.writeValue(ccgs, characteristic, value);
				return;
			}
			case 20: {
				CcGattService.writeValue(ccgs, characteristic, value);
				return;
			}
			case 22: {
				CcGattService.writeValue(ccgs, characteristic, value);
				return;
			}
			case 23: {
				CcGattService.writeValue(ccgs, characteristic, value);
				return;
			}
			case 24: {
				// Kind 24 forwards only byte arrays. Other types are dropped.
				if (value instanceof byte[]) {
					CcGattService.writeValue(ccgs, characteristic, value);
				}
				return;
			}
			default:
				CcGattService.writeValue(ccgs, characteristic, value);
				return;
		}
	}

	/**
	 * Decodes the characteristic's value after the operation and broadcasts it. Decoding runs only
	 * on GATT_SUCCESS; on other statuses the extras carry null or 0 alongside the status. The
	 * Intent is built only when serviceCallbacks is non-null.
	 */
	@Override
	@SuppressWarnings("unused")
	public void onWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
			int status, ServiceCallbacks serviceCallbacks) {
		final CcGattService ccgs = owner;

		switch (kind) {
			case 0: {
				byte[] bytes = characteristic.getValue();
				Sensor sensor = null;
				if (status == BluetoothGatt.GATT_SUCCESS) {
					sensor = SettingCodec.decodeSensor(bytes);
				}
				if (serviceCallbacks != null) {
					Intent intent = Utils.createIntentWithExtra(status,
							"ACTION_CC_RD500B_CCCS_SENSOR_ID_LIST", "status");
					int index = 0;
					if (status == BluetoothGatt.GATT_SUCCESS
							&& bytes != null && bytes.length > 0) {
						// The first byte is read unsigned as the index. The index is 0 on failure
						// or on an empty value.
						index = bytes[0] & 0xff;
					}
					intent.putExtra("index", index);
					intent.putExtra("sensor", (Parcelable) sensor);
					serviceCallbacks.forwardRd500bButtonStatus(intent);
				}
				return;
			}
			case 1: {
				byte[] bytes = characteristic.getValue();
				LapScreenSetting setting = null;
				if (status == BluetoothGatt.GATT_SUCCESS) {
					UUID[] uuids = CcSc100bProfile.serviceUuids;
					int length = bytes.length;
					// decodeLapScreen result goes into the Intent as a Parcelable, or null when
					// the status was not success.
					setting = SettingCodec.decodeLapScreen(bytes);
				}
				if (serviceCallbacks != null) {
					Intent intent = new Intent("ACTION_CC_SC100B_CCCS_LAP_SCREEN_SETTING");
					intent.putExtra("status", status);
					intent.putExtra("lapScreenSetting", (Parcelable) setting);
					serviceCallbacks.forwardRd500bButtonStatus(intent);
				}
				return;
			}
			case 2: {
				CcGattService.broadcastReadResultAlt(ccgs, gatt, characteristic, status,
						serviceCallbacks);
				return;
			}
			case 3: {
				// The timestamp is taken before decoding and is stored in tripCC.a only when
				// decoding returns a non-null object.
				long timestamp = System.currentTimeMillis();
				byte[] bytes = characteristic.getValue();
				TripCC tripCC = null;
				if (status == BluetoothGatt.GATT_SUCCESS) {
					tripCC = SettingCodec.decodeTripCC(bytes);
					if (tripCC != null) {
						tripCC.a = timestamp;
					}
				}
				if (serviceCallbacks != null) {
					Intent intent = Utils.createIntentWithExtra(status,
							"ACTION_CC_RD500B_CRMS_FILE_INFO", "status");
					int index = 0;
					if (status == BluetoothGatt.GATT_SUCCESS
							&& bytes != null && bytes.length > 1) {
						// Here the index comes from the second byte, so at least two bytes are
						// required.
						index = bytes[1] & 0xff;
					}
					intent.putExtra("index", index);
					intent.putExtra("tripCC", (Parcelable) tripCC);
					serviceCallbacks.forwardRd500bButtonStatus(intent);
				}
				return;
			}
			case 26: {
				// getStringValue(0) decodes the bytes from offset 0 to the end as a string.
				String revision = status == BluetoothGatt.GATT_SUCCESS
						? characteristic.getStringValue(0) : null;
				if (serviceCallbacks != null) {
					BluetoothDevice device = gatt.getDevice();
					Intent intent = Utils.createIntentWithExtra(status,
							"ACTION_CC_SOFTWARE_REVISION", "status");
					// The address extra is null when the GATT has no device.
					intent.putExtra("address", device != null ? device.getAddress() : null);
					intent.putExtra("revision", revision);
					serviceCallbacks.forwardRd500bButtonStatus(intent);
				}
				return;
			}
			case 27: {
				int level = 0;
				if (status == BluetoothGatt.GATT_SUCCESS) {
					// Reads an unsigned 8-bit integer at offset 0, so the level is 0..255.
					level = characteristic.getIntValue(
							BluetoothGattCharacteristic.FORMAT_UINT8, 0);
				}
				if (serviceCallbacks != null) {
					Intent intent = new Intent("ACTION_CC_BATTERY_LEVEL");
					intent.putExtra("status", status);
					intent.putExtra("level", level);
					serviceCallbacks.forwardRd500bButtonStatus(intent);
				}
				return;
			}
			case 28: {
				int feature = 0;
				if (status == BluetoothGatt.GATT_SUCCESS) {
					// Reads an unsigned 16-bit integer at offset 0, low byte first, as Android
					// defines FORMAT_UINT16.
					feature = characteristic.getIntValue(
							BluetoothGattCharacteristic.FORMAT_UINT16, 0);
				}
				if (serviceCallbacks != null) {
					Intent intent = new Intent("ACTION_CC_RD500B_CCCS_FEATURE");
					intent.putExtra("status", status);
					intent.putExtra("feature", feature);
					serviceCallbacks.forwardRd500bButtonStatus(intent);
				}
				return;
			}
			// Any kind not listed above is decoded as a computer setting for the SC100B model.
			default: {
				byte[] bytes = characteristic.getValue();
				ComputerSetting setting = null;
				if (status == BluetoothGatt.GATT_SUCCESS) {
					setting = SettingCodec.decodeComputerSetting(bytes,
							DeviceModel.SC100B);
				}
				if (serviceCallbacks != null) {
					Intent intent = new Intent("ACTION_CC_RD500B_CCCS_COMPUTER_SETTING");
					intent.putExtra("status", status);
					intent.putExtra("computerSetting", (Parcelable) setting);
					serviceCallbacks.forwardRd500bButtonStatus(intent);
				}
				return;
			}
		}
	}
}
