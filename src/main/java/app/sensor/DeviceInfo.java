package app.sensor;

/**
 * One paired device as the settings store lists it (keyed by its Bluetooth address), and the item
 * that the settings pages pass to each other. Each field carries the name of the value that
 * SensorStore.loadDevices reads from the store. All fields start empty.
 */
public class DeviceInfo {

    public String address;
    public String deviceName;
    /** The device's kind by name: "CC", "DI2", "STB-1000"... */
    public String sensorName;
    public String nickName;

    /** SensorStore2.kindFromName of the sensor name: 1 "CC", 2 "STB-1000", 0 any other. */
    public int kind;
    /** The model bits (0x40 GPS200, 0x80 GPS100, 0x100 GPS100N, 4 SC100B...). */
    public int cedsCharacteristics;
    public int services;
    public int switches;
    public int command;
    public int wheel;
    public int label;

    public SensorBlock di2Setting;
}
