/*
 * Decodes the value of a screen or external display setting characteristic once a GATT operation
 * completes, and forwards it as an Intent through ServiceCallbacks; kind chooses which, and other
 * kinds go to CcGattService.broadcastReadResultAlt. The external display layout is the one
 * GattCharacteristicHandler builds for kind 6: two little-endian 16-bit words, then optional
 * fields enabled by their bits. hasCompleteExternalDisplaySetting computes the length those words
 * require before any field is read, so a short value yields a null setting and never reads past
 * the end.
 */
package app.ble.cycling;

import app.ble.WriteCallback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Parcelable;

import com.fenmeno.cycling.type.ExternalDisplaySetting;

import java.util.UUID;

import app.broadcast.ServiceCallbacks;

/**
 * Decodes screen and external display settings read from the computer and
 * broadcasts them; {@code kind} selects the setting.
 */
public final class SettingReadHandler implements WriteCallback {
	/**
	 * Service used only for the default broadcast.
	 */
	public final CcGattService owner;
	/**
	 * 0 selects the screen setting, 1 selects the external display setting, and any other value
	 * takes the default branch.
	 */
	public final int kind;

	public SettingReadHandler(CcGattService owner, int kind) {
		this.owner = owner;
		this.kind = kind;
	}

	@Override
	@SuppressWarnings("unused")
	public final void onWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
			int status, ServiceCallbacks serviceCallbacks) {
		final CcGattService ccgs = owner;

		switch (kind) {
			case 0: {
				byte[] sValue = characteristic.getValue();
				Parcelable screenSetting = null;
				// The screen setting is decoded only on success. Otherwise null is sent with the
				// status.
				if (status == BluetoothGatt.GATT_SUCCESS) {
					UUID[] uuids = CcSc100bProfile.serviceUuids;
					int length = sValue.length;
					screenSetting = SettingCodec.decodeScreen(sValue);
				}
				if (serviceCallbacks != null) {
					Intent intent = new Intent("ACTION_CC_SC100B_CCCS_SCREEN_SETTING");
					intent.putExtra("status", status);
					intent.putExtra("screenSetting", screenSetting);
					serviceCallbacks.forwardRd500bButtonStatus(intent);
				}
				return;
			}
			case 1: {
				byte[] sValue = characteristic.getValue();
				ExternalDisplaySetting eds = null;
				// Both success and a complete length are required. If either fails, the Intent
				// carries a null setting.
				if (status == BluetoothGatt.GATT_SUCCESS
						&& hasCompleteExternalDisplaySetting(sValue)) {
					UUID[] uuids = CcSc100bProfile.serviceUuids;
					int length = sValue.length;
					int codecState = SettingCodec.NONE;
					// Two flag words, then only the fields their bits enable.
					int offset = 0;
					eds = new ExternalDisplaySetting();
					int a0 = sValue[offset];
					a0 &= 0xff;
					int a1 = sValue[offset + 1];
					a1 &= 0xff;
					offset += 2;
					// The words are assembled low byte first. The short cast can make a value
					// negative, but only the low bits are tested.
					short a = (short) (a0 + (a1 << 8));
					int b0 = sValue[offset];
					b0 &= 0xff;
					int b1 = sValue[offset + 1];
					b1 &= 0xff;
					offset += 2;
					short b = (short) (b0 + (b1 << 8));
					boolean cadenceShown = (a & 1) != 0;
					boolean speedShown = (a & 2) != 0;
					boolean cumCadenceShown = (a & 4) != 0;
					boolean cumSpeedShown = (a & 8) != 0;
					boolean batteryShown = (a & 16) != 0;
					boolean latLonShown = (a & 32) != 0;
					boolean longMode = (b & 1) != 0;
					// Uses the same bit positions as the encoder: longType is bits 6-7 and
					// shortType is bits 8-9.
					short longType = (short) ((b >> 6) & 3);
					short shortType = (short) ((b >> 8) & 3);
					eds.features = a;
					eds.options = b;
					// Fields are read in the order the encoder writes them. Every offset stays in
					// range because the length was checked first.
					if (cadenceShown) {
						int tmp = sValue[offset++];
						tmp &= 0xff;
						eds.value01 = (short) tmp;
					}
					if (speedShown) {
						int tmp = sValue[offset++];
						tmp &= 0xff;
						eds.value02First = (short) tmp;
						tmp = sValue[offset++];
						tmp &= 0xff;
						eds.value02Second = (short) tmp;
					}
					if (cumCadenceShown) {
						int tmp = sValue[offset++];
						tmp &= 0xff;
						eds.value04First = (short) tmp;
						tmp = sValue[offset++];
						tmp &= 0xff;
						eds.value04Second = (short) tmp;
					}
					if (cumSpeedShown) {
						int tmp = sValue[offset++];
						tmp &= 0xff;
						eds.value08First = (short) tmp;
						tmp = sValue[offset++];
						tmp &= 0xff;
						eds.value08Second = (short) tmp;
					}
					if (batteryShown) {
						if (longType == 1) {
							// Four bytes are combined little-endian, so E8 03 00 00 gives 1000.
							// longMode chooses which field receives the value; the other keeps its
							// default.
							int tmp = sValue[offset++];
							tmp &= 0xff;
							int b1d = sValue[offset++];
							b1d &= 0xff;
							tmp |= (b1d << 8);
							b1d = sValue[offset++];
							b1d &= 0xff;
							tmp |= (b1d << 16);
							b1d = sValue[offset++];
							b1d &= 0xff;
							tmp |= (b1d << 24);
							if (longMode) {
								eds.countdownDistanceImperial = tmp;
							} else {
								eds.countdownDistanceMetric = tmp;
							}
						} else if (longType == 2) {
							int tmp = sValue[offset++];
							tmp &= 0xff;
							int b1d = sValue[offset++];
							b1d &= 0xff;
							tmp |= (b1d << 8);
							b1d = sValue[offset++];
							b1d &= 0xff;
							tmp |= (b1d << 16);
							b1d = sValue[offset++];
							b1d &= 0xff;
							tmp |= (b1d << 24);
							eds.countdownTime = tmp;
						} else if (longType == 3) {
							int tmp = sValue[offset++];
							tmp &= 0xff;
							int b1d = sValue[offset++];
							b1d &= 0xff;
							tmp |= (b1d << 8);
							b1d = sValue[offset++];
							b1d &= 0xff;
							tmp |= (b1d << 16);
							b1d = sValue[offset++];
							b1d &= 0xff;
							tmp |= (b1d << 24);
							if (longMode) {
								eds.countdownAltitudeImperial = tmp;
							} else {
								eds.countdownAltitudeMetric = tmp;
							}
						}
					}
					// longType and shortType values with no branch consume no bytes, matching the
					// length check.
					if (latLonShown) {
						if (shortType == 1) {
							int tmp = sValue[offset++];
							tmp &= 0xff;
							int b1d = sValue[offset++];
							b1d &= 0xff;
							tmp |= (b1d << 8);
							b1d = sValue[offset++];
							b1d &= 0xff;
							tmp |= (b1d << 16);
							b1d = sValue[offset++];
							b1d &= 0xff;
							tmp |= (b1d << 24);
							if (longMode) {
								eds.autoLapDistanceImperial = tmp;
							} else {
								eds.autoLapDistanceMetric = tmp;
							}
						} else if (shortType == 2) {
							int tmp = sValue[offset++];
							tmp &= 0xff;
							int b1d = sValue[offset++];
							b1d &= 0xff;
							tmp |= (b1d << 8);
							b1d = sValue[offset++];
							b1d &= 0xff;
							tmp |= (b1d << 16);
							b1d = sValue[offset++];
							b1d &= 0xff;
							tmp |= (b1d << 24);
							eds.autoLapTime = tmp;
						}
					}
				}
				if (serviceCallbacks != null) {
					Intent intent = new Intent("ACTION_CC_SC100B_CCCS_EXTERNAL_DISPLAY_SETTING");
					intent.putExtra("status", status);
					intent.putExtra("externalDisplaySetting", (Parcelable) eds);
					serviceCallbacks.forwardRd500bButtonStatus(intent);
				}
				return;
			}
			default:
				// Kinds other than 0 and 1 are forwarded unchanged to the service's generic read
				// broadcast.
				CcGattService.broadcastReadResultAlt(ccgs, gatt, characteristic, status,
						serviceCallbacks);
				return;
		}
	}

	/**
	 * Returns true only when the value holds every byte its two flag words call for. For example,
	 * {0x01, 0x00, 0x00, 0x00} needs 5 bytes, so this 4-byte array returns false. Null or fewer
	 * than 4 bytes also returns false.
	 */
	private static boolean hasCompleteExternalDisplaySetting(byte[] value) {
		if (value == null || value.length < 4) {
			return false;
		}
		int a = (value[0] & 0xff) | ((value[1] & 0xff) << 8);
		int b = (value[2] & 0xff) | ((value[3] & 0xff) << 8);
		int longType = (b >> 6) & 3;
		int shortType = (b >> 8) & 3;
		int len = 4;
		if ((a & 1) != 0) {
			len += 1;
		}
		if ((a & 2) != 0) {
			len += 2;
		}
		if ((a & 4) != 0) {
			len += 2;
		}
		if ((a & 8) != 0) {
			len += 2;
		}
		// Uses the same conditions as the encoder's length, so a value the encoder produced always
		// passes.
		if ((a & 16) != 0 && longType >= 1 && longType <= 3) {
			len += 4;
		}
		if ((a & 32) != 0 && (shortType == 1 || shortType == 2)) {
			len += 4;
		}
		return value.length >= len;
	}
}
