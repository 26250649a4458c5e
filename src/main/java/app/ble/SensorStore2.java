/*
 * Keeps paired sensor records in SharedPreferences and mirrors them into in-memory lists. Each
 * sensor is a 17-character base key whose string value is its enabled marker, with attributes
 * under suffixed keys such as "-Label", "-SensorName" and "-Services". loadSensors rebuilds Sensor
 * objects from those keys, and rebuildSensorSets then picks one speed, cadence and heart-rate
 * accessory name for each main unit; refresh runs the two in that order. createSensor builds a new
 * record with a free slot number, and saveSensor writes it. The DI2 methods split a settings block
 * between a per-sensor key and the SettingsStore preferences. prefs and activity must be assigned
 * on the shared INSTANCE before any of its methods that use them run.
 */
package app.ble;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import app.broadcast.AndroidCompatHelper;
import app.ble.cycling.SettingCodec;
import app.intent.Utils;
import app.sensor.ByteQuad;
import app.sensor.Channel;
import app.sensor.Config;
import app.sensor.SensorBlock;
import app.trip2.SettingsStore;
import ble.protocol.TypeFlags;

import com.fenmeno.cycling.MainActivity;
import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.CCSensorSet;
import com.fenmeno.cycling.type.LapScreenSetting;
import com.fenmeno.cycling.type.ScreenSetting;
import com.fenmeno.cycling.type.Sensor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class SensorStore2 {

    /**
     * Single shared store; its prefs and activity are assigned from outside, and every instance
     * method reads them.
     */
    public static final SensorStore2 INSTANCE = new SensorStore2();

    public SharedPreferences prefs;
    public MainActivity activity;
    /**
     * Every record found by loadSensors, in preference-map iteration order.
     */
    public final ArrayList sensors = new ArrayList();
    /**
     * Subset of sensors whose type byte (quadByteB) is non-zero; the type-0 main units are left
     * out.
     */
    public final ArrayList accessorySensors = new ArrayList();
    /**
     * One CCSensorSet per main unit, cleared and refilled by rebuildSensorSets.
     */
    public final ArrayList sensorSets = new ArrayList();
    /**
     * Indexed by the screen number passed to getScreenSetting, where bit n enables item n; for
     * example 13 is binary 1101 and enables items 0, 2 and 3.
     */
    public final int[] defaultScreenMasks = new int[]{3, 13, 173};
    public final int[] gps200ScreenMasks = new int[]{3, 76, 145};
    public final ScreenSetting defaultScreen = new ScreenSetting(8);
    public final ScreenSetting gps200Screen = new ScreenSetting(8);
    public final LapScreenSetting lapScreen = new LapScreenSetting();

    /**
     * Counts the sensors whose type byte equals i, giving 0 for an empty list.
     */
    public static int countByType(int i, ArrayList arrayList) {
        Iterator it = arrayList.iterator();
        int i2 = 0;
        while (it.hasNext()) {
            Sensor sensor = (Sensor) it.next();
            if (sensor.identity.quadByteB == i) {
                i2++;
            }
        }
        return i2;
    }

    /**
     * Returns the first sensor matching both type and name. A null str never matches, because
     * equals(null) is false.
     */
    public static Sensor findByTypeAndName(int i, String str, ArrayList arrayList) {
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            Sensor sensor = (Sensor) it.next();
            if (sensor.identity.quadByteB == i && sensor.name.equals(str)) {
                return sensor;
            }
        }
        return null;
    }

    /**
     * Returns the first sensor of the given type in list order, or null if there is none.
     */
    public static Sensor findByType(int i, ArrayList arrayList) {
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            Sensor sensor = (Sensor) it.next();
            if (sensor.identity.quadByteB == i) {
                return sensor;
            }
        }
        return null;
    }

    /**
     * Returns 1 for "CC", 2 for "STB-1000" and 0 for anything else, including null.
     */
    public static int kindFromName(String str) {
        return "CC".equals(str) ? 1 : "STB-1000".equals(str) ? 2 : 0;
    }

    /**
     * Builds type code, dash, then the slot byte. For accessories, "C" or "A" goes before the
     * slot, depending on whether quadByteC is 1; for example type 5, quadByteC 1 and quadByteD 3
     * give "HR-C3". A type-0 sensor with id 2 gets "STB-1000" with no suffix.
     */
    public static String formatSensorId(Sensor sensor) {
        if (sensor.identity.quadByteB == 0) {
            return sensor.id == 2 ? getTypeCode(sensor) : String.format(Locale.US, "%s-%1d", getTypeCode(sensor), Byte.valueOf(sensor.identity.quadByteD));
        }
        Locale locale = Locale.US;
        String typeCode = getTypeCode(sensor);
        ByteQuad byteQuad = sensor.identity;
        return String.format(locale, "%s-%s%1d", typeCode, byteQuad.quadByteC == 1 ? "C" : "A", Byte.valueOf(byteQuad.quadByteD));
    }

    /**
     * Maps type bytes 1 to 7 to their codes and any other non-zero byte to the empty string; type
     * 0 is split by id.
     */
    public static String getTypeCode(Sensor sensor) {
        byte b = sensor.identity.quadByteB;
        if (b == 0) {
            return sensor.id == 2 ? "STB-1000" : "CC";
        }
        if (b == 1) {
            return "SPD";
        }
        if (b == 2) {
            return "CDC";
        }
        if (b == 3) {
            return "ISC";
        }
        if (b == 4) {
            return "CMD";
        }
        if (b == 5) {
            return "HR";
        }
        if (b == 6) {
            return "POW";
        }
        return b == 7 ? "DI2" : "";
    }

    /**
     * Inverse of getTypeCode for types 1 to 7; "CC", "STB-1000", unknown codes and null all give
     * 0.
     */
    public static int typeFromCode(String str) {
        if ("SPD".equals(str)) {
            return 1;
        }
        if ("CDC".equals(str)) {
            return 2;
        }
        if ("ISC".equals(str)) {
            return 3;
        }
        if ("CMD".equals(str)) {
            return 4;
        }
        if ("HR".equals(str)) {
            return 5;
        }
        if ("POW".equals(str)) {
            return 6;
        }
        return "DI2".equals(str) ? 7 : 0;
    }

    /**
     * Sends a local broadcast through the activity, so activity must already be set.
     */
    public final void broadcastStb1000Pairing(boolean z) {
        Intent intent = new Intent("ACTION_STB1000_PAIRING_CHANGED");
        intent.putExtra("pairing", z);
        AndroidCompatHelper.getLocalBroadcaster(this.activity).sendBroadcast(intent);
    }

    /**
     * Writes only when the base key exists; for an unknown sensor it does nothing. commit writes
     * synchronously.
     */
    public final void saveCdcSensor(String str, String str2) {
        if (this.prefs.getString(str, null) != null) {
            SharedPreferences.Editor edit = this.prefs.edit();
            edit.putString(str + "-SelectedCdcSensor", str2);
            edit.commit();
        }
    }

    public final void saveHrSensor(String str, String str2) {
        if (this.prefs.getString(str, null) != null) {
            SharedPreferences.Editor edit = this.prefs.edit();
            edit.putString(str + "-SelectedHrSensor", str2);
            edit.commit();
        }
    }

    public final void saveSpdSensor(String str, String str2) {
        if (this.prefs.getString(str, null) != null) {
            SharedPreferences.Editor edit = this.prefs.edit();
            edit.putString(str + "-SelectedSpdSensor", str2);
            edit.commit();
        }
    }

    /**
     * For each main unit, resolves its stored speed, cadence and heart-rate selections against
     * accessorySensors. A stored name that no longer matches is replaced by the first available
     * sensor of that kind, or by null. Returns true once any unit had a non-null stored name
     * replaced by a different non-null name while at least two sensors of that kind exist. With z
     * true, the resolved names are also written back.
     */
    public final boolean rebuildSensorSets(boolean z) {
        Iterator it;
        ArrayList accessorySensors = this.accessorySensors;
        ArrayList arrayList = this.sensorSets;
        arrayList.clear();
        boolean z2 = false;
        // Slot 0 counts types 3 and 1 together, matching the speed fallback below that accepts
        // either type.
        int[] iArr = {countByType(3, accessorySensors) + countByType(1, accessorySensors), countByType(2, accessorySensors), countByType(5, accessorySensors)};
        String[] strArr = new String[3];
        Iterator it2 = this.sensors.iterator();
        while (it2.hasNext()) {
            Sensor sensor = (Sensor) it2.next();
            if (sensor.identity.quadByteB == 0) {
                int i = sensor.channel;
                // A main unit is a type-0 sensor whose channel passes either TypeFlags check;
                // countMainUnits uses the same test.
                if (TypeFlags.isBit80Set(i) || TypeFlags.isBit100Set(i)) {
                    String str = sensor.name;
                    strArr[0] = this.prefs.getString(str + "-SelectedSpdSensor", null);
                    strArr[1] = this.prefs.getString(str + "-SelectedCdcSensor", null);
                    strArr[2] = this.prefs.getString(str + "-SelectedHrSensor", null);
                    CCSensorSet cCSensorSet = new CCSensorSet();
                    cCSensorSet.sensorNames = new String[3];
                    cCSensorSet.label = str;
                    String[] strArr2 = cCSensorSet.sensorNames;
                    // This first copy keeps the stored names, so the comparison loop can tell
                    // whether fallback changed them.
                    System.arraycopy(strArr, 0, strArr2, 0, strArr2.length);
                    if (findByTypeAndName(3, strArr[0], accessorySensors) == null && findByTypeAndName(1, strArr[0], accessorySensors) == null) {
                        // Fallback prefers the first type-3 sensor and uses a type-1 sensor only
                        // when no type 3 exists.
                        Sensor findByType = findByType(3, accessorySensors);
                        if (findByType == null) {
                            findByType = findByType(1, accessorySensors);
                        }
                        strArr[0] = findByType != null ? findByType.name : null;
                    }
                    if (findByTypeAndName(2, strArr[1], accessorySensors) == null) {
                        Sensor findByType2 = findByType(2, accessorySensors);
                        strArr[1] = findByType2 != null ? findByType2.name : null;
                    }
                    if (findByTypeAndName(5, strArr[2], accessorySensors) == null) {
                        Sensor findByType3 = findByType(5, accessorySensors);
                        strArr[2] = findByType3 != null ? findByType3.name : null;
                    }
                    int i2 = 0;
                    while (true) {
                        String[] strArr3 = cCSensorSet.sensorNames;
                        it = it2;
                        if (i2 >= strArr3.length) {
                            break;
                        }
                        // Example: stored cadence "A" was removed and "B" is chosen, with two
                        // cadence sensors present, so the method returns true. With only one
                        // cadence sensor, the same replacement is not reported.
                        if (strArr3[i2] != null && strArr[i2] != null && !strArr3[i2].equals(strArr[i2]) && iArr[i2] >= 2) {
                            z2 = true;
                            break;
                        }
                        i2++;
                        it2 = it;
                    }
                    // With z false, only the in-memory sets change and the stored selections stay
                    // as they were.
                    if (z) {
                        saveSpdSensor(str, strArr[0]);
                        saveCdcSensor(str, strArr[1]);
                        saveHrSensor(str, strArr[2]);
                    }
                    String[] strArr4 = cCSensorSet.sensorNames;
                    // sensorNames is overwritten with the resolved names, so the set reflects the
                    // fallback choices.
                    System.arraycopy(strArr, 0, strArr4, 0, strArr4.length);
                    arrayList.add(cCSensorSet);
                    it2 = it;
                }
            }
        }
        return z2;
    }

    /**
     * loadSensors must run first, because rebuildSensorSets reads the lists it fills.
     */
    public final void refresh() {
        loadSensors();
        rebuildSensorSets(false);
    }

    public final void loadSensors() {
        ArrayList arrayList = this.sensors;
        arrayList.clear();
        ArrayList arrayList2 = this.accessorySensors;
        arrayList2.clear();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String key = entry.getKey();
            // Only keys of exactly 17 characters describe a stored sensor
            if ((key.length() == 17)) {
                getDeviceName(key);
                Sensor sensor = new Sensor();
                sensor.name = key;
                sensor.id = kindFromName(getSensorName(key));
                sensor.type = prefs.getInt(key.concat("-Services"), 0);
                sensor.channel = getCedsCharacteristics(key);
                sensor.interval = prefs.getInt(key.concat("-Command"), 0);
                sensor.battery = prefs.getInt(key.concat("-Wheel"), 0);
                sensor.status = prefs.getInt(key.concat("-Power"), 0);
                // The label unpacks lowest byte first, the reverse of the packing in saveSensor;
                // for example 0x03020501 gives A=1, type 5, C=2 and slot 3.
                int label = getLabel(key);
                ByteQuad byteQuad = sensor.identity;
                byteQuad.quadByteA = (byte) (label & 255);
                byteQuad.quadByteB = (byte) ((label >> 8) & 255);
                byteQuad.quadByteC = (byte) ((label >> 16) & 255);
                byteQuad.quadByteD = (byte) ((label >> 24) & 255);
                sensor.settings = loadDi2Setting(key);
                arrayList.add(sensor);
                // Main units (type 0) go only into sensors; every other type also goes into
                // accessorySensors.
                if (sensor.identity.quadByteB != 0) {
                    arrayList2.add(sensor);
                }
                byte b = sensor.identity.quadByteB;
            }
        }
    }

    /**
     * Applies the same main-unit test as rebuildSensorSets, so while sensors is unchanged the
     * count equals the number of sets it builds.
     */
    public final int countMainUnits() {
        Iterator it = this.sensors.iterator();
        int i = 0;
        while (it.hasNext()) {
            Sensor sensor = (Sensor) it.next();
            if (sensor.identity.quadByteB == 0) {
                int i2 = sensor.channel;
                if (TypeFlags.isBit80Set(i2) || TypeFlags.isBit100Set(i2)) {
                    i++;
                }
            }
        }
        return i;
    }

    /**
     * Builds an unsaved Sensor for base key str and type code str2; the caller must pass it to
     * saveSensor to persist it. Returns null when 18 or more non-CC sensors are stored, when an
     * STB-1000 already exists, or when slots 1 to 9 are all taken.
     */
    public final Sensor createSensor(String str, String str2, int i, int i2, int i3, int i4) {
        Iterator<? extends Map.Entry<String, ?>> it = prefs.getAll().entrySet().iterator();
        int i5 = 0;
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Map.Entry<String, ?> next = it.next();
            String key = next.getKey();
            Map.Entry<String, ?> next2 = next;
            String key2 = next2.getKey();
            // A key whose sensor name is missing also counts, because "CC".equals(null) is false.
            if (key2.length() == 17 && !"CC".equals(getSensorName(key2))) {
                i5++;
            }
        }
        if (i5 >= 18) {
            return null;
        }
        ArrayList sensorsNamed = getSensorsNamed(str2);
        if ("STB-1000".equals(str2) && sensorsNamed.size() > 0) {
            return null;
        }
        // Marks slot numbers taken, indexed by the top label byte, for existing sensors with the
        // same code.
        byte[] bArr = new byte[10];
        Iterator it2 = sensorsNamed.iterator();
        while (true) {
            if (!it2.hasNext()) {
                break;
            }
            String str3 = (String) it2.next();
            int label = getLabel(str3);
            int i6 = (label >> 24) & 255;
            // Only labels whose third byte is 2 occupy a slot; new sensors are given 2 in that
            // byte below.
            if (((label >> 16) & 255) == 2) {
                str.equals(str3);
                bArr[i6] = 1;
            }
        }
        // Pick the first free slot number from 1 to 9
        int i7 = 1;
        // Example: slots 1 and 2 taken gives 3; all of slots 1 to 9 taken leaves 0, which makes
        // the method return null.
        while (true) {
            if (i7 >= 10) {
                i7 = 0;
                break;
            } else if (bArr[i7] == 0) {
                break;
            } else {
                i7++;
            }
        }
        if (i7 == 0) {
            return null;
        }
        boolean z = true;
        // The "-Wheel" value is set to 2096 when bit 0 or bit 2 of the services value is set, and
        // to 0 otherwise.
        if ((i3 & 5) == 0) {
            z = false;
        }
        Sensor sensor = new Sensor();
        sensor.name = str;
        sensor.id = kindFromName(str2);
        sensor.interval = "CMD".equals(str2) ? 1 : 0;
        sensor.battery = z ? 2096 : 0;
        sensor.status = i2;
        sensor.type = i3;
        sensor.channel = i4;
        sensor.identity.quadByteB = (byte) typeFromCode(str2);
        ByteQuad byteQuad = sensor.identity;
        byteQuad.quadByteA = (byte) i;
        byteQuad.quadByteC = (byte) 2;
        byteQuad.quadByteD = (byte) i7;
        // These are the same defaults loadDi2Setting uses when no block is stored.
        SensorBlock sensorBlock = new SensorBlock();
        sensorBlock.blockByteA = 3;
        sensorBlock.blockByteB = 9;
        sensor.settings = sensorBlock;
        return sensor;
    }

    public final int getCedsCharacteristics(String str) {
        return prefs.getInt(str + "-CEDSCharacteristics", 0);
    }

    /**
     * Returns a new LapScreenSetting filled field by field from lapScreen, rather than lapScreen
     * itself.
     */
    public final LapScreenSetting getLapScreenSetting() {
        LapScreenSetting lapScreenSetting = new LapScreenSetting();
        LapScreenSetting lapScreenSetting2 = this.lapScreen;
        lapScreenSetting.mode = lapScreenSetting2.mode;
        for (int i = 0; i < lapScreenSetting.lapScreens.length; i++) {
            Config config = lapScreenSetting.lapScreens[i];
            Config config2 = lapScreenSetting2.lapScreens[i];
            config.enabled = config2.enabled;
            config.configByteA = config2.configByteA;
            config.configByteB = config2.configByteB;
            config.configByteC = config2.configByteC;
            for (int i2 = 0; i2 < config.configData.length; i2++) {
                config.configData[i2] = config2.configData[i2];
            }
        }
        return lapScreenSetting;
    }

    /**
     * i must be 0, 1 or 2, because it indexes the three-entry mask arrays. The item template comes
     * from gps200Screen or defaultScreen depending on the model. Example: GPS200 with i=1 uses
     * mask 76 (binary 1001100), which enables items 2, 3 and 6.
     */
    public final ScreenSetting getScreenSetting(int i, SensorModel sensorModel) {
        ScreenSetting screenSetting = new ScreenSetting(8);
        int i2 = this.defaultScreenMasks[i];
        if (sensorModel == SensorModel.GPS200) {
            i2 = this.gps200ScreenMasks[i];
        }
        ScreenSetting screenSetting3 = SensorModel.GPS200 == sensorModel ? this.gps200Screen : this.defaultScreen;
        screenSetting.count = screenSetting3.count;
        for (int i3 = 0; i3 < screenSetting.items.length; i3++) {
            Channel channel = screenSetting.items[i3];
            Channel channel2 = screenSetting3.items[i3];
            channel.enabledFlag = channel2.enabledFlag;
            // The mask decides which items are enabled
            channel.enabledFlag = ((1 << i3) & i2) != 0;
            channel.channelByteA = channel2.channelByteA;
            channel.channelByteB = channel2.channelByteB;
            for (int i4 = 0; i4 < channel.channelData.length; i4++) {
                channel.channelData[i4] = channel2.channelData[i4];
            }
        }
        return screenSetting;
    }

    public final String getDeviceName(String str) {
        return prefs.getString(str + "-DeviceName", null);
    }

    /**
     * Decodes the stored block if present, otherwise uses the defaults A=3 and B=9. Bit 2 and the
     * bits above 3 of blockByteB are then dropped. Example: the default 9 with gear information 0
     * and shifting mode true gives 1 | 0 | 8 = 9.
     */
    public final SensorBlock loadDi2Setting(String str) {
        byte[] loadBytesPref = AndroidCompatHelper.loadBytesPref(this.prefs, str + "-Di2Setting");
        SensorBlock sensorBlock;
        if (loadBytesPref != null) {
            sensorBlock = new SensorBlock();
            SettingCodec.readNibbleFields(0, sensorBlock, loadBytesPref);
        } else {
            sensorBlock = new SensorBlock();
            sensorBlock.blockByteA = 3;
            sensorBlock.blockByteB = 9;
        }
        SettingsStore settingsStore = SettingsStore.INSTANCE;
        // Bit 0 comes from the stored block, bits 1 and 3 from the app settings
        sensorBlock.blockByteB &= 1;
        sensorBlock.blockByteB = (byte) (sensorBlock.blockByteB | ((settingsStore.prefs.getInt("di2_gear_information", 0) & 1) << 1));
        sensorBlock.blockByteB = (byte) (sensorBlock.blockByteB | (((settingsStore.prefs.getBoolean("di2_shifting_mode_availability", true) ? 1 : 0) & 1) << 3));
        return sensorBlock;
    }

    public final byte[] getDi2SwitchInformation(String str) {
        return AndroidCompatHelper.loadBytesPref(this.prefs, str + "-Di2SwitchInformation");
    }

    public final long getFeatures(String str) {
        return prefs.getLong(str + "-Features", 0);
    }

    public final int getLabel(String str) {
        return prefs.getInt(str + "-Label", 0);
    }

    public final String getNickName(String str) {
        return prefs.getString(str + "-NickName", null);
    }

    /**
     * Returns matching base keys, not Sensor objects; str must not be null, since str.equals is
     * called on it.
     */
    public final ArrayList getSensorsNamed(String str) {
        ArrayList arrayList = new ArrayList();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String key = entry.getKey();
            Map.Entry<String, ?> entry2 = entry;
            String key2 = entry2.getKey();
            if ((key2.length() == 17) && str.equals(getSensorName(key2))) {
                arrayList.add(key2);
            }
        }
        return arrayList;
    }

    public final String getSensorName(String str) {
        return prefs.getString(str + "-SensorName", null);
    }

    /**
     * The default applies only when nothing is stored: 1931 below SDK 23, 1921 from 23 on.
     */
    public final int getSwitches(String str) {
        return prefs.getInt(str + "-Switches", Build.VERSION.SDK_INT < 23 ? 1931 : 1921);
    }

    /**
     * Enabling first sets every key with the same sensor name to "0", str included, then sets str
     * to "1", so str ends up the only enabled one of that name. Disabling touches str alone, and
     * an unknown key is ignored.
     */
    public final void setSensorEnabled(String str, boolean z) {
        if (prefs.getString(str, null) != null) {
            ArrayList arrayList = z ? getSensorsNamed(getSensorName(str)) : null;
            SharedPreferences.Editor edit = prefs.edit();
            if (z) {
                Iterator it = arrayList.iterator();
                while (it.hasNext()) {
                    edit.putString((String) it.next(), "0");
                }
            }
            edit.putString(str, z ? "1" : "0");
            edit.commit();
        }
    }

    public final void saveSensor(String str, String str2, String str3, Sensor sensor) {
        int i;
        SharedPreferences.Editor edit = prefs.edit();
        // The base key and UUID are created only on first save, so a later save keeps the enabled
        // marker and UUID.
        if (prefs.getString(str, null) == null) {
            edit.putString(str, "0");
            edit.putString(str + "-UUID", UUID.randomUUID().toString());
        }
        edit.putString(str + "-DeviceName", str2);
        int i2 = sensor.channel;
        // The "CC-" prefix and the model after it are replaced by a product string chosen from the
        // channel bits in this fixed order: 64, 16, 4, 2, 1, 256, 128. If none of them is set,
        // product_rd500b is used.
        if (str2.startsWith("CC-")) {
            if ((i2 & 64) != 0) {
                i = R.string.product_gps200;
            } else if ((i2 & 16) != 0) {
                i = R.string.product_pa400b;
            } else if ((i2 & 4) != 0) {
                i = R.string.product_sc100b;
            } else if ((i2 & 2) != 0) {
                i = R.string.product_pa500b;
            } else if ((i2 & 1) != 0) {
                i = R.string.product_rd500b;
            } else {
                if ((i2 & 256) != 0) {
                    i = R.string.product_gps100N;
                } else {
                    i = (i2 & 128) != 0 ? R.string.product_gps100 : R.string.product_rd500b;
                }
            }
            // The pattern consumes "CC-" and the word characters after it, so "CC-X1 2" becomes
            // the product string followed by " 2".
            str2 = str2.replaceFirst("CC-\\w*", activity.getString(i));
        }
        edit.putString(str + "-NickName", str2);
        edit.putString(str + "-SensorName", str3);
        edit.putInt(str + "-Flags", 561);
        // Main units, by the same bit tests as countMainUnits, get 38859 switches and other
        // sensors 1931. Features are reset to 0 on every save.
        int i3 = TypeFlags.isBit80Set(sensor.channel) ? 38859 : 1931;
        if (TypeFlags.isBit100Set(sensor.channel)) {
            i3 = 38859;
        }
        edit.putInt(str + "-Switches", i3);
        edit.putLong(str + "-Features", 0);
        edit.putInt(Utils.appendToBuilder(new StringBuilder(), str, "-Services"), sensor.type);
        edit.putInt(str + "-CEDSCharacteristics", sensor.channel);
        edit.putInt(str + "-Command", sensor.interval);
        edit.putInt(str + "-Wheel", sensor.battery);
        edit.putInt(str + "-Power", sensor.status);
        ByteQuad byteQuad = sensor.identity;
        // The label packs the four identity bytes, lowest byte first
        edit.putInt(str + "-Label", (byteQuad.quadByteA & 255) | ((byteQuad.quadByteB & 255) << 8) | ((byteQuad.quadByteC & 255) << 16) | ((byteQuad.quadByteD & 255) << 24));
        edit.commit();
        // Broadcasts are sent after the synchronous commit, so receivers that read the preferences
        // see the saved record.
        if (sensor.id == 2) {
            broadcastStb1000Pairing(true);
        }
        if (sensor.identity.quadByteB == 7) {
            broadcastDi2Pairing(true);
        }
    }

    /**
     * The three global DI2 values (bits 1, 2 and 3 of blockByteB) are written to SettingsStore
     * even when the sensor key does not exist; the per-sensor block is stored only if it does.
     */
    public final void saveDi2Setting(String str, SensorBlock sensorBlock) {
        int i = 1;
        SettingsStore settingsStore = SettingsStore.INSTANCE;
        int i2 = (sensorBlock.blockByteB & 2) != 0 ? 1 : 0;
        SharedPreferences.Editor edit = settingsStore.prefs.edit();
        edit.putInt("di2_gear_information", i2);
        edit.commit();
        boolean errorMessageAvailable = (sensorBlock.blockByteB & 4) != 0;
        Utils.saveBoolean(settingsStore.prefs, "di2_error_message_availability", errorMessageAvailable);
        boolean shiftingModeAvailable = (sensorBlock.blockByteB & 8) != 0;
        Utils.saveBoolean(settingsStore.prefs, "di2_shifting_mode_availability", shiftingModeAvailable);
        if (prefs.getString(str, null) != null) {
            SharedPreferences.Editor edit4 = prefs.edit();
            String concat2 = Utils.concat2(str, "-Di2Setting");
            // The encoded length is 1 byte, or 2 when bit 0 of blockByteA is set; for example
            // blockByteA 3 gives 2 + 6 = 8 bytes.
            byte b = sensorBlock.blockByteA;
            if ((b & 1) != 0) {
                i = 2;
            }
            // Bit 1 of the first byte adds six more bytes to the encoded block
            byte[] bArr = new byte[(b & 2) != 0 ? i + 6 : i];
            SettingCodec.writeNibbleFields(0, sensorBlock, bArr);
            AndroidCompatHelper.putBytesPref(edit4, concat2, bArr);
            edit4.commit();
        }
    }

    /**
     * Ignored for a key that has no stored sensor.
     */
    public final void setFeatures(long j, String str) {
        if (prefs.getString(str, null) != null) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putLong(str + "-Features", j);
            edit.commit();
        }
    }

    public final void broadcastDi2Pairing(boolean z) {
        Intent intent = new Intent("ACTION_DI2_PAIRING_CHANGED");
        intent.putExtra("pairing", z);
        AndroidCompatHelper.getLocalBroadcaster(this.activity).sendBroadcast(intent);
    }
}
