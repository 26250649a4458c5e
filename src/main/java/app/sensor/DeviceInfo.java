package app.sensor;

/**
 * One paired device as the settings store lists it (keyed by its Bluetooth address), and the item
 * that the settings pages pass to each other. All fields start empty.
 */
public class DeviceInfo {

    public String address;
    public String id;
    public String deviceId;
    public String deviceName;
    public String sensorName;
    public String name;
    public String nickName;
    public String nickname;
    /** The device's kind by name: "CC", "DI2", "STB-1000"... */
    public String kind;
    public String deviceKind;
    public String category;
    public String model;
    public String accounts;
    public String a;

    public int type;
    public int deviceType;
    public int deviceModel;
    public int modelCode;
    public int mode;
    public int flags;
    public int typeFlags;
    public int features;
    public int switches;
    public int services;
    public int characteristics;
    public int cedsCharacteristics;
    public int command;
    public int commandType;
    public int sensorId;
    public int label;
    public int wheel;
    public int tireSize;
    public int h;

    public SensorBlock di2Setting;
}
