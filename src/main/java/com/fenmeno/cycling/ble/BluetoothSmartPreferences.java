/*
 * Keeps one shared store of sensor records and display-layout templates, backed by the
 * SharedPreferences assigned to the public preferences field. Each sensor is a key that is its
 * 17-character address, holding the pairing string "0" or "1". Sibling keys are formed by
 * appending suffixes such as "-Label" or "-Wheel". allocateSensor builds a Sensor with a free
 * pairing number, saveSensor writes it out, and loadSensors reads every record back into the
 * sensors and pairedSensors lists. Screen and lap layouts live only in memory: the init methods
 * fill the templates and the getters hand out copies.
 */
package com.fenmeno.cycling.ble;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.constant.Actions;
import com.fenmeno.cycling.constant.DeviceKeys;
import com.fenmeno.cycling.constant.DivisionTable;
import com.fenmeno.cycling.device.CCHelper;
import com.fenmeno.cycling.model.AppModel;
import com.fenmeno.cycling.type.LapScreenSetting;
import com.fenmeno.cycling.type.ScreenSetting;
import com.fenmeno.cycling.type.Sensor;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.fenmeno.cycling.util.PreferenceUtil;

import app.sensor.Channel;
import app.sensor.Config;
import app.sensor.SensorBlock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Bluetooth Smart Preference Utility Class.
 */
public final class BluetoothSmartPreferences {
    private static final String TAG = BluetoothSmartPreferences.class.getSimpleName();

    /**
     * Created eagerly, so getInstance always returns this one object and the lists, layouts and
     * pairingActive flag are shared by every caller. The private constructor leaves context and
     * preferences null, so callers must assign both before any method reads storage or broadcasts.
     */
    private static final BluetoothSmartPreferences INSTANCE = new BluetoothSmartPreferences();
    /**
     * Used for local broadcasts and for looking up product name strings in saveSensor.
     */
    public Context context;
    /**
     * Holds every sensor record; each address key is accompanied by suffixed keys for its other
     * fields.
     */
    public SharedPreferences preferences;
    /**
     * Rebuilt by loadSensors from every stored record, whatever its pairing string.
     */
    public ArrayList<Sensor> sensors = new ArrayList<Sensor>();
    /**
     * Subset of sensors whose type byte quadByteB is nonzero, filled in the same pass as sensors.
     */
    public ArrayList<Sensor> pairedSensors = new ArrayList<Sensor>();

    /**
     * Selects which layout template and which page mask getScreenSetting uses.
     */
    public enum ScreenSettingType {
        SC100B,
        GPS200
    }

    /**
     * One mask per page index 0 to 2; bit i of the mask decides whether item i of the SC100B
     * template is enabled in the copy that getScreenSetting returns.
     */
    private final int[] sc100Masks = {
        0x03,
        0x0D,
        0xAD
    };

    /**
     * Same role as sc100Masks, applied to the GPS200 template.
     */
    private final int[] gps200Masks = {
        0x03,
        0x4C,
        0x91
    };

    public static boolean isLegacyPairing() {
        return false;
    }

    public static BluetoothSmartPreferences getInstance() {
        return INSTANCE;
    }
    private BluetoothSmartPreferences() {}

    /**
     * Default block used for new sensors and whenever no -Di2Setting bytes are stored.
     * getDi2Status rewrites its blockByteB before handing it out: 0x09 becomes 0x0B when gear
     * information is 1 and the shifting-mode preference is true.
     */
    private static SensorBlock createDefaultDi2Status() {
        SensorBlock di2Status = new SensorBlock();
        di2Status.blockByteA = 0x03;
        di2Status.blockByteB = 0x09;
        return di2Status;
    }

    /**
     * Maps a sensor name to the value kept in Sensor.id: 1 or 2 for the two category keys, 0 for
     * anything else. A null name also gives 0, since equals is called on the constant.
     */
    public static int getSensorCategory(String sensorName) {
        if (DeviceKeys.CATEGORY_1_SENSOR.equals(sensorName)) {
            return 1;
        } else if (DeviceKeys.CATEGORY_2_SENSOR.equals(sensorName)) {
            return 2;
        }
        return 0;
    }

    /**
     * Gives the number that allocateSensor stores in quadByteB; getSensorTypeKey maps it back for
     * types 1 to 7. Unknown or null names give 0, the same value that category sensors carry.
     */
    public static int getSensorType(String sensorName) {
        if (DeviceKeys.TYPE_1_SENSOR.equals(sensorName)) {
            return 1;
        } else if (DeviceKeys.TYPE_2_SENSOR.equals(sensorName)) {
            return 2;
        } else if (DeviceKeys.TYPE_3_SENSOR.equals(sensorName)) {
            return 3;
        } else if (DeviceKeys.TYPE_4_SENSOR.equals(sensorName)) {
            return 4;
        } else if (DeviceKeys.TYPE_5_SENSOR.equals(sensorName)) {
            return 5;
        } else if (DeviceKeys.TYPE_6_SENSOR.equals(sensorName)) {
            return 6;
        } else if (DeviceKeys.TYPE_7_SENSOR.equals(sensorName)) {
            return 7;
        } else {
            return 0;
        }
    }

    /**
     * Reads the type byte back into its key. For type 0 the key depends on id: a sensor with id 2
     * gives CATEGORY_2_SENSOR and any other id gives CATEGORY_1_SENSOR. Values outside 0 to 7,
     * including negative bytes, leave the key empty.
     */
    public static String getSensorTypeKey(Sensor sensor) {
        int type;
        String key = "";
        type = sensor.identity.quadByteB;
        if (type == 0x00) {
            key = sensor.id == 0x02 ? DeviceKeys.CATEGORY_2_SENSOR : DeviceKeys.CATEGORY_1_SENSOR;
        } else if (type == 0x01) {
            key = DeviceKeys.TYPE_1_SENSOR;
        } else if (type == 0x02) {
            key = DeviceKeys.TYPE_2_SENSOR;
        } else if (type == 0x03) {
            key = DeviceKeys.TYPE_3_SENSOR;
        } else if (type == 0x04) {
            key = DeviceKeys.TYPE_4_SENSOR;
        } else if (type == 0x05) {
            key = DeviceKeys.TYPE_5_SENSOR;
        } else if (type == 0x06) {
            key = DeviceKeys.TYPE_6_SENSOR;
        } else if (type == 0x07) {
            key = DeviceKeys.TYPE_7_SENSOR;
        }
        return key;
    }

    /**
     * Collects the stored addresses whose -SensorName equals the given name. Only keys exactly 17
     * characters long count as addresses, which skips the longer suffixed keys kept in the same
     * store.
     */
    private ArrayList<String> getSensorAddresses(String sensorName) {
        ArrayList<String> addresses = new ArrayList<String>();
        Map<String, ?> list = this.getAllPreferences();
        for (Map.Entry<String, ?> entry : list.entrySet()) {
            String address = entry.getKey();

            int key = address.length();
            if (key == 17) {
                if (sensorName.equals(getSensorName(address))) {
                    addresses.add(address);
                }
            }
        }
        return addresses;
    }

    /**
     * Creates a sensor with the first free pairing number (1 - 9).
     * @return the new sensor, or {@code null} when no number can be assigned
     */
    public Sensor allocateSensor(String address, String sensorName, int deviceCode, int services,
            int characteristics, int cedsCharacteristics) {
        // A category-2 sensor may be registered only once: any stored record with that name blocks
        // a new allocation.
        ArrayList<String> addresses = getSensorAddresses(sensorName);

        if (DeviceKeys.CATEGORY_2_SENSOR.equals(sensorName) && addresses.size() > 0) {
            return null;
        }
        // numbers[n] marks pairing number n as taken. Index 0 is never chosen, so flag 0 can mean
        // that nothing is free.
        byte[] numbers = new byte[10];
        for (String a : addresses) {
            // The label packs quadByteA into bits 0-7, quadByteB into 8-15, quadByteC into 16-23
            // and quadByteD into 24-31, as saveSensor writes it. For label 0x03020501, b is 3 and
            // c is 2, so number 3 is marked taken.
            int i = getLabel(a);
            int b = (i >> 24) & 0xFF;
            int c = (i >> 16) & 0xFF;
            // Only labels whose quadByteC is 2, the value this method assigns, reserve a number.
            if (c != 2) {
                continue;
            }
            if (address.equals(a)) {

            }
            numbers[b] = 1;
        }
        int flag = 0;
        int num = 0;
        // Picks the lowest free number from 1 to 9; with 1 and 2 taken, flag becomes 3. If all
        // nine are taken, flag stays 0 and the method returns null.
        for (num = 1; num < 10; num++) {
            if (numbers[num] == 0) {
                flag = num;
                break;
            }
        }
        if (flag == 0) {
            return null;
        }
        // Either speed characteristic bit, from the standard set or the CEDS set, makes the sensor
        // carry the default wheel size.
        boolean wheelEnabled = ((characteristics & DivisionTable.Data.CC_CHAR_DEVICE_SPEED) |
            (characteristics & DivisionTable.Data.CEDS_CHAR_DEVICE_SPEED)) != 0;
        Sensor device = new Sensor();
        device.name = address;
        device.id = getSensorCategory(sensorName);
        // Field mapping kept by saveSensor and loadSensors: interval is stored as -Command,
        // battery as -Wheel, status as -Power, type as -Services and channel as
        // -CEDSCharacteristics.
        device.interval = DeviceKeys.TYPE_4_SENSOR.equals(sensorName) ? 1 : 0;
        device.battery = wheelEnabled ? com.fenmeno.cycling.constant.DivisionTable.Defaults.WHEEL_SIZE : 0;
        device.status = services;
        device.type = characteristics;
        device.channel = cedsCharacteristics;
        // The identity bytes become the packed -Label: A holds the device code, B the type number,
        // C the constant 2 that the scan above checks, and D the pairing number.
        device.identity.quadByteB = (byte) this.getSensorType(sensorName);
        device.identity.quadByteA = (byte) deviceCode;
        device.identity.quadByteC = 2;
        device.identity.quadByteD = (byte) flag;
        device.settings = createDefaultDi2Status();
        return device;
    }

    /**
     * Writes every record key for one address in a single commit, then notifies listeners for
     * category-2 and type-7 sensors.
     */
    public void saveSensor(String address, String deviceName, String sensorName, Sensor device) {
        SharedPreferences.Editor editor = preferences.edit();

        // Only a first save creates the pairing string "0" and a random UUID, so saving an
        // existing address again keeps its pairing state and UUID.
        if (preferences.getString(address, null) == null) {
            editor.putString(address, "0");
            editor.putString(address + "-UUID", UUID.randomUUID().toString());
        }
        editor.putString(address + "-DeviceName", deviceName);

        {
            // A device name starting with "CC-" has that prefix replaced by a product name. The
            // name comes from the first product bit set in channel, checked in the order GPS200,
            // PA400B, SC100B, PA500B, RD500B, and falls back to the RD500B string when none is
            // set. Other names are stored unchanged as the nickname.
            int productNameIdentifier = R.string.product_rd500b;

            int cedsCharacteristics = device.channel;

            if (deviceName.startsWith("CC-")) {
                if ((cedsCharacteristics & DeviceKeys.Product.GPS200) != 0) {
                    productNameIdentifier = R.string.product_gps200;
                } else if ((cedsCharacteristics & DeviceKeys.Product.PA400B) != 0) {
                    productNameIdentifier = R.string.product_pa400b;
                } else if ((cedsCharacteristics & DeviceKeys.Product.SC100B) != 0) {
                    productNameIdentifier = R.string.product_sc100b;
                } else if ((cedsCharacteristics & DeviceKeys.Product.PA500B) != 0) {
                    productNameIdentifier = R.string.product_pa500b;
                } else if ((cedsCharacteristics & DeviceKeys.Product.RD500B) != 0) {
                    productNameIdentifier = R.string.product_rd500b;
                }
                deviceName = deviceName.replaceFirst(
                        "CC-",
                        context.getString(productNameIdentifier));
            }
        }

        editor.putString(address + "-NickName", deviceName);
        editor.putString(address + "-SensorName", sensorName);
        // Flags, switches and features are reset to these defaults on every save, not only the
        // first; getSwitches falls back to the same 0x78B.
        editor.putInt(address + "-Flags", 0x231);
        editor.putInt(address + "-Switches", 0x78B);
        editor.putLong(address + "-Features", 0);

        if (device != null) {
            editor.putInt(address + "-Services", device.type);
            editor.putInt(address + "-CEDSCharacteristics", device.channel);
            editor.putInt(address + "-Command", device.interval);
            editor.putInt(address + "-Wheel", device.battery);
            editor.putInt(address + "-Power", device.status);
            // Masking each byte with 0xFF keeps a negative byte from spreading sign bits into the
            // higher fields. For A=1, B=5, C=2 and D=3, the value is 0x03020501.
            int value = (device.identity.quadByteA & 0xFF) |
                        ((device.identity.quadByteB & 0xFF) << 8) |
                        ((device.identity.quadByteC & 0xFF) << 16) |
                        ((device.identity.quadByteD & 0xFF) << 24);
            editor.putInt(address + "-Label", value);
        }

        // commit writes synchronously, so the broadcasts below are sent only after the record is
        // stored.
        editor.commit();

        // A category-2 sensor announces itself through ACTION_SENSOR_PAIRING with the extra
        // "pairing" set to true.
        if (device.id == 0x02) {
            sendPairingBroadcast(true);
        }

        // A type-7 sensor switches pairingActive on and broadcasts ACTION_PAIRING_ACTIVE.
        if (device.identity.quadByteB == 0x07) {
            setPairingActive(true);
        }
    }

    public String getNickName(String address) {
        return preferences.getString(address + "-NickName", null);
    }

    /**
     * Returns null for an address with no record; getSensorAddresses compares names against this
     * value.
     */
    public String getSensorName(String address) {
        return preferences.getString(address + "-SensorName", null);
    }

    public String getDeviceName(String address) {
        return preferences.getString(address + "-DeviceName", null);
    }

    public Map<String, ?> getAllPreferences() {
        return preferences.getAll();
    }

    /**
     * Builds the label shown for a sensor. Category sensors with id 2 show only their key, and
     * other category sensors add "-" and the pairing number. Typed sensors add "-", then "C" when
     * quadByteC is 1 and "A" otherwise, then the number: type 3 with C 2 and D 4 gives the
     * TYPE_3_SENSOR key followed by "-A4".
     */
    public static String getSensorDisplayName(Sensor sensor) {
        if (sensor.identity.quadByteB == 0x00) {
            return sensor.id == 0x02
                    ? String.format("%s", BluetoothSmartPreferences.getSensorTypeKey(sensor))
                    : String.format(Locale.US, "%s-%1d",
                                    BluetoothSmartPreferences.getSensorTypeKey(sensor),
                                    sensor.identity.quadByteD);
        } else {
            return String.format(Locale.US,"%s-%s%1d",
                    BluetoothSmartPreferences.getSensorTypeKey(sensor),
                    sensor.identity.quadByteC == 0x01 ? "C" : "A",
                    sensor.identity.quadByteD);
        }
    }

    /**
     * Rebuilds both lists from storage. Call it after saveSensor or setSensorPaired to see their
     * effect, since neither of them updates the lists.
     */
    public void loadSensors() {
        Map<String, ?> list = this.getAllPreferences();
        sensors.clear();
        pairedSensors.clear();

        for (Map.Entry<String, ?> entry : list.entrySet()) {
            String address = entry.getKey();

            int count = address.length();
            // Same 17-character rule as getSensorAddresses, so only address keys produce a Sensor.
            if (count == 17) {
                String displayName = getDeviceName(address);

                Sensor device = new Sensor();
                device.name = address;
                device.id = getSensorCategory(getSensorName(address));
                device.type = getServices(address);
                device.channel = getCedsCharacteristics(address);
                device.interval = getCommand(address);
                device.battery = getWheel(address);
                device.status = getPower(address);
                // Unpacks the label in the layout that saveSensor writes. A missing label reads as
                // 0, which gives a category sensor with pairing number 0.
                int label = getLabel(address);
                device.identity.quadByteA = (byte) ( label        & 0xFF);
                device.identity.quadByteB       = (byte) ((label >>  8) & 0xFF);
                device.identity.quadByteC     = (byte) ((label >> 16) & 0xFF);
                device.identity.quadByteD     = (byte) ((label >> 24) & 0xFF);
                device.settings = getDi2Status(address);
                sensors.add(device);
                // Membership in pairedSensors depends on the type byte, not on the "0"/"1" pairing
                // string, so category sensors never appear there.
                boolean paired = device.identity.quadByteB != 0x00;
                if (paired) {
                    pairedSensors.add(device);
                }
                if (device.identity.quadByteB == 0x07) {
                    // Only ever set to true here, and without a broadcast; a stored type-7 sensor
                    // restores the flag on load.
                    pairingActive = true;
                }
            }
        }
    }

    /**
     * Set Sensor Pairing Authentication
     * @param address Bluetooth Address
     * @param isPaired {@code true}: Paired / {@code false}: Unpaired
     */
    public void setSensorPaired(String address, boolean isPaired) {
        // Does nothing for an address that was never saved. When pairing, every address with the
        // same sensor name is set to "0" in the same edit; the later put for this address wins, so
        // afterwards it is the only one of that name marked "1".
        if (preferences.getString(address, null) != null) {
            ArrayList<String> addresses = null;
            if (isPaired) {
                addresses = getSensorAddresses(getSensorName(address));
            }
            SharedPreferences.Editor editor = preferences.edit();
            if (isPaired) {
                for (String a : addresses) {
                    editor.putString(a, "0");
                }
            }
            new StringBuilder().append(address).append(" ").append(isPaired);
            editor.putString(address, isPaired ? "1" : "0");
            editor.commit();
        }
    }

    public long getFeatures(String address) {
        return preferences.getLong(address + "-Features", 0);
    }

    public void setFeatures(String address, long value) {
        // Like the other setters, it ignores an address that has no stored record.
        if (preferences.getString(address, null) != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(address + "-Features", value);
            editor.commit();
        }
    }

    public int getCedsCharacteristics(String address) {
        return preferences.getInt(address + "-CEDSCharacteristics", 0);
    }

    public int getLabel(String address) {
        return preferences.getInt(address + "-Label", 0);
    }

    public int getServices(String address) {
        return preferences.getInt(address + "-Services", 0);
    }

    public int getCommand(String address) {
        return preferences.getInt(address + "-Command", 0);
    }

    public int getWheel(String address) {
        return preferences.getInt(address + "-Wheel", 0);
    }

    public int getPower(String address) {
        return preferences.getInt(address + "-Power", 0);
    }

    public int getSwitches(String address) {
        // The default matches the value saveSensor writes for a new record.
        return preferences.getInt(address + "-Switches", 0x78B);
    }

    /**
     * Decodes the stored block, or uses the default, and then overwrites parts of blockByteB from
     * app-wide settings held by AppModel. The returned value therefore reflects those settings
     * rather than only what was saved.
     */
    public SensorBlock getDi2Status(String address) {
        SensorBlock result = null;

        byte[] data = PreferenceUtil.getBytes(preferences, address + "-Di2Setting");

        // A null result selects the default block; stored bytes are decoded by CCHelper.
        if (data != null) {
            result = CCHelper.parseSensorData(data);
        } else {
            result = createDefaultDi2Status();
        }

        {
            AppModel model = AppModel.getInstance();
            {
                // Keeps bit 0, sets bit 1 from bit 0 of the gear-information setting and clears
                // every higher bit. From the default 0x09 with gear information 1, this gives
                // 0x03.
                int item = result.blockByteB & 0x01;
                item = item | ((model.getDi2GearInformation() & 0x01) << 1);
                result.blockByteB = (byte)item;
            }
            {
                // Keeps bits 0 to 2 and sets bit 3 from the shifting-mode preference, which
                // defaults to true; 0x03 then becomes 0x0B.
                int i = result.blockByteB & 0x07;
                i = i | ((model.preferences.getBoolean("di2_shifting_mode_availability", true) ? 0x01 : 0x00) << 3);
                result.blockByteB = (byte)i;
            }
        }

        return result;
    }

    /**
     * Returns the stored bytes as PreferenceUtil gives them, with no default substituted.
     */
    public byte[] getDi2SwitchInformation(String address) {
        byte[] data = PreferenceUtil.getBytes(preferences, address + "-Di2SwitchInformation");

        return data;
    }

    /**
     * Save DI2 Setting
     * @param address Sensor address
     * @param status DI2 Information
     */
    public void saveDi2Setting(String address, SensorBlock status) {
        // This local name shadows the preferences field, so the record store below has to be
        // reached through this.preferences.
        AppModel preferences = AppModel.getInstance();
        {
            // Bits 1, 2 and 3 of blockByteB are split into three app-wide settings, each committed
            // separately. They are written even when the address has no record.
            int gearInformation = ((status.blockByteB & (0x01 << 1)) != 0x00) ? 1 : 0;
            savePreferences(preferences.preferences, "di2_gear_information", gearInformation);
        }
        {
            boolean isErrorDisplayEnabled = ((status.blockByteB & (0x01 << 2)) != 0x00);
            savePreferences(preferences.preferences, "di2_error_message_availability", isErrorDisplayEnabled);
        }
        {
            boolean availability = ((status.blockByteB & (0x01 << 3)) != 0x00);
            savePreferences(preferences.preferences, "di2_shifting_mode_availability", availability);
        }

        // The encoded block is stored only for an address that already has a record.
        if (this.preferences.getString(address, null) != null) {
            SharedPreferences.Editor editor = this.preferences.edit();
            PreferenceUtil.putBytes(editor, address + "-Di2Setting", CCHelper.encodeSensorData(status));
            editor.commit();
        }
    }

    /**
     * Writes one key and commits at once; the boolean overload below differs only in the put call.
     */
    private void savePreferences(SharedPreferences preferences, String key, int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    private void savePreferences(SharedPreferences preferences, String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Set by setPairingActive and by loadSensors when a type-7 sensor is stored.
     */
    public boolean pairingActive;
    void setPairingActive(boolean paired) {
        // The field changes before the broadcast is sent, so a receiver reading pairingActive sees
        // the new value; the "pairing" extra carries the same boolean.
        pairingActive = paired;
        Intent intent = new Intent(Actions.ACTION_PAIRING_ACTIVE);
        intent.putExtra("pairing", paired);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers inside this app get it; context must
     * already be set.
     */
    void sendPairingBroadcast(boolean pairing) {
         Intent intent = new Intent(Actions.ACTION_SENSOR_PAIRING);
         intent.putExtra("pairing", pairing);
         LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Template layouts filled by initScreenSettings. getScreenSetting copies from them and never
     * hands out the templates themselves.
     */
    private ScreenSetting screenSetting = new ScreenSetting(com.fenmeno.cycling.constant.DivisionTable.Defaults.SCREEN_SIZE);
    private ScreenSetting gps200ScreenSetting = new ScreenSetting(com.fenmeno.cycling.constant.DivisionTable.Defaults.SCREEN_SIZE);

    /**
     * read out screen structure for the given device type
     * @param pageNo pager ID (0 - 2)
     * @return screen structure
     */
    public ScreenSetting getScreenSetting(int pageNo, ScreenSettingType deviceType) {
        // Returns a deep copy, so callers can edit the result without changing the template.
        // pageNo must be 0, 1 or 2, the length of the mask arrays, or the lookup throws
        // ArrayIndexOutOfBoundsException.
        ScreenSetting result = new ScreenSetting(com.fenmeno.cycling.constant.DivisionTable.Defaults.SCREEN_SIZE);
        ScreenSetting src = screenSetting;
        int pageMask = sc100Masks[pageNo];
        if (deviceType == ScreenSettingType.GPS200) {
            src = gps200ScreenSetting;
            pageMask = gps200Masks[pageNo];
        }

        /* DeviceSetting */
        result.count = src.count;

        // The loops index the template by the result's lengths; both objects are built with the
        // same SCREEN_SIZE.
        for (int i = 0; i < result.items.length; i++) {
            Channel dest = result.items[i];
            Channel srcDiv = src.items[i];

            dest.enabledFlag = srcDiv.enabledFlag;
            // The template's flag is replaced by bit i of the page mask. For GPS200 page 1, the
            // mask 0x4C has bits 2, 3 and 6 set, so only items 2, 3 and 6 come out enabled.
            dest.enabledFlag = ((pageMask & (1 << i)) != 0x00);
            dest.channelByteA = srcDiv.channelByteA;
            dest.channelByteB = srcDiv.channelByteB;
            for (int j = 0; j < dest.channelData.length; j++) {
                dest.channelData[j] = srcDiv.channelData[j];
            }
        }
        return result;
    }

    /**
     * Lap layout template, filled by initLapScreenSettings and copied by getLapScreenSetting.
     */
    private LapScreenSetting lapScreenSetting = new LapScreenSetting();

    /**
     * Returns a deep copy of the mode and every lap screen, so edits to the result leave the
     * template untouched. Before initLapScreenSettings runs, it copies whatever a new
     * LapScreenSetting holds.
     */
    public LapScreenSetting getLapScreenSetting() {
        LapScreenSetting dstSetting = new LapScreenSetting();
        LapScreenSetting srcSetting = this.lapScreenSetting;

        // デバイス全体の設定を取得
        {
            dstSetting.mode = srcSetting.mode;
        }

        // 各区画の設定を取得
        {
            for (int i = 0; i < dstSetting.lapScreens.length; i++) {
                Config dstItem = dstSetting.lapScreens[i];
                Config srcItem = srcSetting.lapScreens[i];

                dstItem.enabled = srcItem.enabled;
                dstItem.configByteA = srcItem.configByteA;
                dstItem.configByteB = srcItem.configByteB;
                dstItem.configByteC = srcItem.configByteC;
                for (int j = 0; j < dstItem.configData.length; j++) {
                    dstItem.configData[j] = srcItem.configData[j];
                }
            }
        }

        return dstSetting;
    }

    public int getCustomAvrPowerTime(String address) {
        // Defaults to 5 when the address has no stored value.
        return preferences.getInt(address + "-CustomAvrPowerTimeForCC", 5);
    }

    /**
     * Resets every lap screen to disabled, with configByteA set to its 1-based index and its data
     * zeroed. It then enables the first screen with lap time, lap distance and lap average speed
     * in its first three slots.
     */
    public void initLapScreenSettings() {
        // 変数初期化
        {
            lapScreenSetting.mode = 2;

            for (int i = 0; i < lapScreenSetting.lapScreens.length; i++) {
                Config item = lapScreenSetting.lapScreens[i];

                item.enabled = false;
                item.configByteA = (byte)(i + 1);
                item.configByteB = 5;
                item.configByteC = 3;
                Arrays.fill(item.configData, (byte)0);
            }
        }

        // デフォルトレイアウトに設定
        {
            Config item = lapScreenSetting.lapScreens[0];

            item.enabled = true;
            item.configByteB = 5;
            item.configByteC = 3;
            item.configData[0] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.LAP_TIME;
            item.configData[1] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.LAP_DISTANCE;
            item.configData[2] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.LAP_AVG_SPEED;
        }
    }

    /***
     * 画面構造初期化
     */
    public void initScreenSettings() {
        // 変数初期化
        {
            // デバイス全体の設定
            {
                // Both templates are reset first: count 0x08, every item disabled, channelByteA
                // set to its 1-based index, channelByteB 0 and channelData zeroed. Any slot that a
                // default below does not fill therefore stays 0.
                screenSetting.count = 0x08;
            }

            // 各区画の設定
            {
                for (int i = 0; i < screenSetting.items.length; i++) {
                    Channel item = screenSetting.items[i];

                    item.enabledFlag = false;
                    item.channelByteA = (byte)(i + 1);
                    item.channelByteB = 0;
                    Arrays.fill(item.channelData, (byte)0);
                }
            }
        }

        // デフォルトレイアウトに設定
        {
            // SC100B 用のスクリーン
            {
                // 第一区画
                {
                    // Each default fills the leading entries of channelData in display order. The
                    // enabled flags set here are replaced by the page mask bit whenever
                    // getScreenSetting copies the item.
                    Channel item = screenSetting.items[0];
                    item.enabledFlag = true;
                    item.channelByteB = 5;
                    item.channelData[0] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.SPEED;
                    item.channelData[1] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.CLOCK;
                    item.channelData[2] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.AVG_SPEED;
                    item.channelData[3] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.ELAPSED_TIME;
                    item.channelData[4] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.TRIP_DISTANCE;
                }
                // 第二区画
                {
                    Channel item = screenSetting.items[1];
                    item.enabledFlag = true;
                    item.channelByteB = 3;
                    item.channelData[0] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.SPEED;
                    item.channelData[1] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.TRIP_DISTANCE;
                    item.channelData[2] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.ELAPSED_TIME;
                }
                // 第三区画
                {
                    Channel item = screenSetting.items[2];
                    item.enabledFlag = false;
                    item.channelByteB = 6;
                    item.channelData[0] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.SPEED;
                    item.channelData[1] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.HEART_RATE;
                    item.channelData[2] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.TRIP_DISTANCE;
                    item.channelData[3] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.AVG_HEART_RATE;
                    item.channelData[4] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.ELAPSED_TIME;
                    item.channelData[5] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.MAX_HEART_RATE;
                }
                // 第四区画
                {
                    Channel item = screenSetting.items[3];
                    item.enabledFlag = false;
                    item.channelByteB = 6;
                    item.channelData[0] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.SPEED;
                    item.channelData[1] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.CADENCE;
                    item.channelData[2] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.TRIP_DISTANCE;
                    item.channelData[3] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.AVG_CADENCE;
                    item.channelData[4] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.ELAPSED_TIME;
                    item.channelData[5] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.MAX_CADENCE;
                }
                // 第五区画
                {
                    Channel item = screenSetting.items[4];
                    item.enabledFlag = false;
                    item.channelByteB = 6;
                    item.channelData[0] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.GRADIENT;
                    item.channelData[1] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.ALTITUDE;
                    item.channelData[2] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.DESCENT;
                    item.channelData[3] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.MAX_ALTITUDE;
                    item.channelData[4] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.MIN_ALTITUDE;
                    item.channelData[5] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.ASCENT;
                }
                // 第六区画
                {
                    Channel item = screenSetting.items[5];
                    item.enabledFlag = false;
                    item.channelByteB = 7;
                    item.channelData[0] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.POWER;
                    item.channelData[1] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.SPEED;
                    item.channelData[2] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.CUSTOM_AVG_POWER;
                    item.channelData[3] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.AVG_HEART_RATE;
                    item.channelData[4] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.AVG_CADENCE;
                    item.channelData[5] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.ELAPSED_TIME;
                    item.channelData[6] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.MAX_POWER;
                }
                // 第七区画
                {
                    Channel item = screenSetting.items[6];
                    item.enabledFlag = false;
                    item.channelByteB = 8;
                    item.channelData[0] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.SPEED;
                    item.channelData[1] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.CALORIES;
                    item.channelData[2] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.ELAPSED_TIME;
                    item.channelData[3] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.ODOMETER;
                    item.channelData[4] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.TRIP_DISTANCE;
                    item.channelData[5] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.HEART_RATE;
                    item.channelData[6] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.CLOCK;
                    item.channelData[7] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.CADENCE;
                }
                // 第八区画
                {
                    Channel item = screenSetting.items[7];
                    item.enabledFlag = false;
                    item.channelByteB = 8;
                    item.channelData[0] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.AVG_SPEED;
                    item.channelData[1] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.MAX_SPEED;
                    item.channelData[2] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.AVG_HEART_RATE;
                    item.channelData[3] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.MAX_HEART_RATE;
                    item.channelData[4] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.AVG_CADENCE;
                    item.channelData[5] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.MAX_CADENCE;
                    item.channelData[6] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.ELAPSED_TIME;
                    item.channelData[7] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.TRIP_DISTANCE;
                }
            }
        }

        // GPS200 用のスクリーン
        {
            // 変数初期化
            {
                // The GPS200 template is reset the same way before its own defaults are written.
                gps200ScreenSetting.count = 0x08;

                for (int i = 0; i < gps200ScreenSetting.items.length; i++) {
                    Channel item = gps200ScreenSetting.items[i];

                    item.enabledFlag = false;
                    item.channelByteA = (byte)(i + 1);
                    item.channelByteB = 0;
                    Arrays.fill(item.channelData, (byte)0);
                }
            }
            // 第一区画
            {
                // As for SC100B, only the leading channelData entries are filled, and the rest
                // keep the zero from the reset above.
                Channel item = gps200ScreenSetting.items[0];
                item.enabledFlag = true;
                item.channelByteB = 3;
                item.channelData[0] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.SPEED;
                item.channelData[1] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.ELAPSED_TIME;
                item.channelData[2] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.TRIP_DISTANCE;
            }
            // 第二区画
            {
                Channel item = gps200ScreenSetting.items[1];
                item.enabledFlag = true;
                item.channelByteB = 9;
                item.channelData[0] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.SPEED;
                item.channelData[1] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.AVG_SPEED;
                item.channelData[2] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.ALTITUDE;
            }
            // 第三区画
            {
                Channel item = gps200ScreenSetting.items[2];
                item.enabledFlag = false;
                item.channelByteB = 12;
                item.channelData[0] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.SPEED;
                item.channelData[1] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.AVG_SPEED;
                item.channelData[2] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.ELAPSED_TIME;
                item.channelData[3] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.TRIP_DISTANCE;
            }
            // 第四区画
            {
                Channel item = gps200ScreenSetting.items[3];
                item.enabledFlag = false;
                item.channelByteB = 6;
                item.channelData[0] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.SPEED;
                item.channelData[1] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.AVG_SPEED;
                item.channelData[2] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.HEART_RATE;
                item.channelData[3] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.AVG_HEART_RATE;
                item.channelData[4] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.CADENCE;
                item.channelData[5] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.AVG_CADENCE;
            }
            // 第五区画
            {
                Channel item = gps200ScreenSetting.items[4];
                item.enabledFlag = false;
                item.channelByteB = 10;
                item.channelData[0] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.SPEED;
                item.channelData[1] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.POWER;
                item.channelData[2] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.HEART_RATE;
                item.channelData[3] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.CADENCE;
                item.channelData[4] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.ELAPSED_TIME;
                item.channelData[5] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.TRIP_DISTANCE;
            }
            // 第六区画
            {
                Channel item = gps200ScreenSetting.items[5];
                item.enabledFlag = false;
                item.channelByteB = 7;
                item.channelData[0] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.GRADIENT;
                item.channelData[1] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.ALTITUDE;
                item.channelData[2] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.SPEED;
                item.channelData[3] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.ASCENT;
                item.channelData[4] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.DESCENT;
                item.channelData[5] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.VERTICAL_SPEED;
                item.channelData[6] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.ELAPSED_TIME;
            }
            // 第七区画
            {
                Channel item = gps200ScreenSetting.items[6];
                item.enabledFlag = false;
                item.channelByteB = 12;
                item.channelData[0] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.ELAPSED_TIME;
                item.channelData[1] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.CALORIES;
                item.channelData[2] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.ODOMETER;
                item.channelData[3] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.SECOND_TRIP_DISTANCE;
            }
            // 第八区画
            {
                Channel item = gps200ScreenSetting.items[7];
                item.enabledFlag = false;
                item.channelByteB = 7;
                item.channelData[0] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.AVG_SPEED;
                item.channelData[1] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.AVG_HEART_RATE;
                item.channelData[2] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.MAX_SPEED;
                item.channelData[3] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.AVG_CADENCE;
                item.channelData[4] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.ELAPSED_TIME;
                item.channelData[5] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.AVG_POWER;
                item.channelData[6] = (byte)com.fenmeno.cycling.constant.DivisionTable.Data.Item.TRIP_DISTANCE;
            }
        }
    }
}
