/*
 * Rebuilds the app's data objects from an Android Parcel, with one creator class serving many
 * types by switching on a kind number fixed at construction. createFromParcel and newArray branch
 * on the same kind, so one instance yields one type and arrays of that type. Kinds 0 to 2 hand the
 * parcel to androidx creators, and kinds 12, 15 and 20 hand it to that type's own Parcel
 * constructor. Every other kind builds a blank object and fills its fields from the parcel in a
 * fixed order, mostly as serialized boxed values and a few as byte arrays. That reading order must
 * match the order in which the object was written, field for field.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.IntentSenderRequest;
import androidx.versionedparcelable.ParcelImpl;

import com.fenmeno.cycling.debug.type.DebugParams;
import com.fenmeno.cycling.debug.type.SC100BDebug;
import com.fenmeno.cycling.mail.Mail;
import com.fenmeno.cycling.type.Accounts;
import com.fenmeno.cycling.type.Appendix;
import com.fenmeno.cycling.type.AutoLap;
import com.fenmeno.cycling.type.Binary;
import com.fenmeno.cycling.type.CCSensorSet;
import com.fenmeno.cycling.type.CDTSCommand;
import com.fenmeno.cycling.type.CDTSResponse;
import com.fenmeno.cycling.type.CDTSTripInformation;
import com.fenmeno.cycling.type.ComputerSetting;
import com.fenmeno.cycling.type.ComputerSetting2;
import com.fenmeno.cycling.type.Countdown;
import com.fenmeno.cycling.type.Destination;
import com.fenmeno.cycling.type.DownloadItem;
import com.fenmeno.cycling.type.ExternalDisplaySetting;
import com.fenmeno.cycling.type.FirmwareList;
import com.fenmeno.cycling.type.FitInformation;
import com.fenmeno.cycling.type.Gear;
import com.fenmeno.cycling.type.GraphInfo;
import com.fenmeno.cycling.type.Lap;
import com.fenmeno.cycling.type.LapScreenSetting;
import com.fenmeno.cycling.type.LocationMark;
import com.fenmeno.cycling.type.MailAccount;
import com.fenmeno.cycling.type.Notice;
import com.fenmeno.cycling.type.Notifications;

import app.broadcast.AndroidCompatHelper;

import app.sensor.Coordinates;
import app.sensor.Config;

// Parcelable creator shared by several types; kind selects which one is built.
public final class ParcelCreator implements Parcelable.Creator {
    /**
     * Picks the branch in both createFromParcel and newArray. Because it is final, one creator
     * instance always decodes the same type. Values 0 to 28 have their own cases. Any other value,
     * including a negative one, falls to the default branch and is decoded as Notifications.
     */
    public final int kind;

    /**
     * Accepts any int without checking it. An unexpected kind is not rejected here; it simply
     * reaches the default branch later.
     */
    public ParcelCreator(int kind) {
        this.kind = kind;
    }

    /**
     * A Parcel has no field names, only a cursor that advances with each read. Every case must
     * therefore read exactly the values the writer wrote, in the same order and with the same
     * types. One read too many or too few shifts every later field of this object, and of anything
     * read after it from the same parcel.
     */
    @Override
    public final Object createFromParcel(Parcel p) {
        // The case numbers here must match those in newArray. A new kind needs an entry in both
        // switches, or arrays and objects of different types would come from one creator.
        switch (this.kind) {
            case 0:
                // Kinds 0 to 2 do no reading of their own. The library type's own creator consumes
                // its part of the parcel and returns the object.
                return ParcelImpl.CREATOR.createFromParcel(p);
            case 1:
                return ActivityResult.CREATOR.createFromParcel(p);
            case 2:
                return IntentSenderRequest.CREATOR.createFromParcel(p);
            case 3:
                // Sixteen Boolean reads in a row. Each is a serialized object, so the writer must
                // have used writeSerializable for every flag, not writeInt or writeByte.
                DebugParams debugParams = new DebugParams();
                // All sixteen flags share one type, so a reordered line would not fail. It would
                // silently assign one flag's value to another, which makes the line order the only
                // guard.
                debugParams.enabled = (Boolean) AndroidCompatHelper.readSerializableCompat(p, Boolean.class);
                debugParams.fakePa400b = (Boolean) AndroidCompatHelper.readSerializableCompat(p, Boolean.class);
                debugParams.elapsedTime99990 = (Boolean) AndroidCompatHelper.readSerializableCompat(p, Boolean.class);
                debugParams.distance99900 = (Boolean) AndroidCompatHelper.readSerializableCompat(p, Boolean.class);
                debugParams.maxTempTrip3 = (Boolean) AndroidCompatHelper.readSerializableCompat(p, Boolean.class);
                debugParams.maxPairing2 = (Boolean) AndroidCompatHelper.readSerializableCompat(p, Boolean.class);
                debugParams.fakeSuperSensor = (Boolean) AndroidCompatHelper.readSerializableCompat(p, Boolean.class);
                debugParams.fakeBatteryLow = (Boolean) AndroidCompatHelper.readSerializableCompat(p, Boolean.class);
                debugParams.fakeClearBleCache = (Boolean) AndroidCompatHelper.readSerializableCompat(p, Boolean.class);
                debugParams.summaryDataProtection = (Boolean) AndroidCompatHelper.readSerializableCompat(p, Boolean.class);
                debugParams.endlessTripInfo = (Boolean) AndroidCompatHelper.readSerializableCompat(p, Boolean.class);
                debugParams.stopAndGo = (Boolean) AndroidCompatHelper.readSerializableCompat(p, Boolean.class);
                debugParams.fakePa400b2 = (Boolean) AndroidCompatHelper.readSerializableCompat(p, Boolean.class);
                debugParams.simulatePa400 = (Boolean) AndroidCompatHelper.readSerializableCompat(p, Boolean.class);
                debugParams.simulateGps100 = (Boolean) AndroidCompatHelper.readSerializableCompat(p, Boolean.class);
                debugParams.simulateGps100n = (Boolean) AndroidCompatHelper.readSerializableCompat(p, Boolean.class);
                return debugParams;
            case 4:
                // Seven values, data0 through data6, each read as a serialized Byte object rather
                // than a raw byte.
                SC100BDebug sc100BDebug = new SC100BDebug();
                sc100BDebug.data0 = (Byte) AndroidCompatHelper.readSerializableCompat(p, Byte.class);
                sc100BDebug.data1 = (Byte) AndroidCompatHelper.readSerializableCompat(p, Byte.class);
                sc100BDebug.data2 = (Byte) AndroidCompatHelper.readSerializableCompat(p, Byte.class);
                sc100BDebug.data3 = (Byte) AndroidCompatHelper.readSerializableCompat(p, Byte.class);
                sc100BDebug.data4 = (Byte) AndroidCompatHelper.readSerializableCompat(p, Byte.class);
                sc100BDebug.data5 = (Byte) AndroidCompatHelper.readSerializableCompat(p, Byte.class);
                sc100BDebug.data6 = (Byte) AndroidCompatHelper.readSerializableCompat(p, Byte.class);
                return sc100BDebug;
            case 5:
                // The constructor arguments are placeholders only. All four fields are overwritten
                // by the reads below, so the values passed here never reach the returned object.
                Mail.Summary summary = new Mail.Summary(null, null, 0L, false);
                summary.address = (String) AndroidCompatHelper.readSerializableCompat(p, String.class);
                summary.name = (String) AndroidCompatHelper.readSerializableCompat(p, String.class);
                summary.date = (Long) AndroidCompatHelper.readSerializableCompat(p, Long.class);
                summary.seen = (Boolean) AndroidCompatHelper.readSerializableCompat(p, Boolean.class);
                return summary;
            case 6:
                Accounts accounts = new Accounts();
                // Unlike most cases, this one calls readSerializable on the parcel directly
                // without passing an expected class. The layout is one Boolean followed by 23
                // Strings, 24 values in all, and they must be written in that exact sequence.
                accounts.flag = (Boolean) p.readSerializable();
                accounts.text1 = (String) p.readSerializable();
                accounts.text2 = (String) p.readSerializable();
                accounts.text3 = (String) p.readSerializable();
                accounts.text4 = (String) p.readSerializable();
                accounts.text5 = (String) p.readSerializable();
                accounts.text6 = (String) p.readSerializable();
                accounts.text7 = (String) p.readSerializable();
                accounts.text8 = (String) p.readSerializable();
                accounts.text9 = (String) p.readSerializable();
                accounts.text10 = (String) p.readSerializable();
                accounts.text11 = (String) p.readSerializable();
                accounts.text12 = (String) p.readSerializable();
                accounts.text13 = (String) p.readSerializable();
                accounts.text14 = (String) p.readSerializable();
                accounts.text15 = (String) p.readSerializable();
                accounts.text16 = (String) p.readSerializable();
                accounts.text17 = (String) p.readSerializable();
                accounts.text18 = (String) p.readSerializable();
                accounts.text19 = (String) p.readSerializable();
                accounts.text20 = (String) p.readSerializable();
                accounts.text21 = (String) p.readSerializable();
                accounts.text22 = (String) p.readSerializable();
                accounts.text23 = (String) p.readSerializable();
                return accounts;
            case 7:
                Appendix appendix = new Appendix();
                // Appendix takes 23 values in this order: name, elapsedTime, eleven Floats, two
                // Integer flag words, two Bytes, two Shorts, an Integer, two Bytes and the backup
                // Boolean. A shift across values of different types cannot get past the casts. A
                // shift inside the run of eleven Floats goes unnoticed.
                appendix.name = (String) AndroidCompatHelper.readSerializableCompat(p, String.class);
                appendix.elapsedTime = (Long) AndroidCompatHelper.readSerializableCompat(p, Long.class);
                appendix.distance = (Float) AndroidCompatHelper.readSerializableCompat(p, Float.class);
                appendix.speedMax = (Float) AndroidCompatHelper.readSerializableCompat(p, Float.class);
                appendix.speedAvr = (Float) AndroidCompatHelper.readSerializableCompat(p, Float.class);
                appendix.cadenceMax = (Float) AndroidCompatHelper.readSerializableCompat(p, Float.class);
                appendix.cadenceAvr = (Float) AndroidCompatHelper.readSerializableCompat(p, Float.class);
                appendix.heartRateMax = (Float) AndroidCompatHelper.readSerializableCompat(p, Float.class);
                appendix.heartRateAvr = (Float) AndroidCompatHelper.readSerializableCompat(p, Float.class);
                appendix.powerMax = (Float) AndroidCompatHelper.readSerializableCompat(p, Float.class);
                appendix.powerAvr = (Float) AndroidCompatHelper.readSerializableCompat(p, Float.class);
                appendix.altitude = (Float) AndroidCompatHelper.readSerializableCompat(p, Float.class);
                appendix.calorie = (Float) AndroidCompatHelper.readSerializableCompat(p, Float.class);
                appendix.flags = (Integer) AndroidCompatHelper.readSerializableCompat(p, Integer.class);
                appendix.extraFlags = (Integer) AndroidCompatHelper.readSerializableCompat(p, Integer.class);
                appendix.di2MaxFdGear = (Byte) AndroidCompatHelper.readSerializableCompat(p, Byte.class);
                appendix.di2MaxRdGear = (Byte) AndroidCompatHelper.readSerializableCompat(p, Byte.class);
                appendix.di2ChainRingsPattern = (Short) AndroidCompatHelper.readSerializableCompat(p, Short.class);
                appendix.di2SprocketsPattern = (Short) AndroidCompatHelper.readSerializableCompat(p, Short.class);
                appendix.di2GearShiftCount = (Integer) AndroidCompatHelper.readSerializableCompat(p, Integer.class);
                appendix.di2MajorityFdGear = (Byte) AndroidCompatHelper.readSerializableCompat(p, Byte.class);
                appendix.di2MajorityRdGear = (Byte) AndroidCompatHelper.readSerializableCompat(p, Byte.class);
                appendix.backup = (Boolean) AndroidCompatHelper.readSerializableCompat(p, Boolean.class);
                return appendix;
            case 8:
                AutoLap autoLap = new AutoLap();
                // Six values: the enabled Boolean, mode, distance and time as Integers, then
                // latitude and longitude as Doubles.
                autoLap.enabled = (Boolean) AndroidCompatHelper.readSerializableCompat(p, Boolean.class);
                autoLap.mode = (Integer) AndroidCompatHelper.readSerializableCompat(p, Integer.class);
                autoLap.distance = (Integer) AndroidCompatHelper.readSerializableCompat(p, Integer.class);
                autoLap.time = (Integer) AndroidCompatHelper.readSerializableCompat(p, Integer.class);
                autoLap.latitude = (Double) AndroidCompatHelper.readSerializableCompat(p, Double.class);
                autoLap.longitude = (Double) AndroidCompatHelper.readSerializableCompat(p, Double.class);
                return autoLap;
            case 9:
                Binary binary = new Binary();
                // The Integer address comes first. The data array follows it in the parcel,
                // carrying its own length prefix.
                binary.address = (Integer) AndroidCompatHelper.readSerializableCompat(p, Integer.class);
                // createByteArray reads the length prefix and returns a new array of exactly that
                // size. If a null array was written, it returns null, so data can be null here.
                binary.data = p.createByteArray();
                return binary;
            case 10:
                CCSensorSet cCSensorSet = new CCSensorSet();
                // The array is sized before the label is read. The loop below takes its bound from
                // this length, so changing the 3 changes how many Strings are consumed.
                cCSensorSet.sensorNames = new String[3];
                cCSensorSet.label = (String) AndroidCompatHelper.readSerializableCompat(p, String.class);
                // Reads exactly three sensor names after the label. For example, a label followed
                // by the names of three sensors consumes four String values in total.
                for (int i = 0; i < cCSensorSet.sensorNames.length; i++) {
                    cCSensorSet.sensorNames[i] = (String) AndroidCompatHelper.readSerializableCompat(p, String.class);
                }
                return cCSensorSet;
            case 11:
                CDTSCommand cDTSCommand = new CDTSCommand(0);
                // The payload array is allocated before reading because readByteArray fills an
                // existing array rather than creating one. That call throws when the length in the
                // parcel is not this array's length, so the writer must have written exactly 6
                // bytes.
                cDTSCommand.payload = new byte[6];
                // The command type precedes the payload in the parcel. The ten params follow in a
                // mix of Short, Byte and Integer, read through readSerializable without a class
                // argument.
                cDTSCommand.commandType = (Byte) p.readSerializable();
                p.readByteArray(cDTSCommand.payload);
                cDTSCommand.param1 = (Short) p.readSerializable();
                cDTSCommand.param2 = (Byte) p.readSerializable();
                cDTSCommand.param3 = (Byte) p.readSerializable();
                cDTSCommand.param4 = (Short) p.readSerializable();
                cDTSCommand.param5 = (Short) p.readSerializable();
                cDTSCommand.param6 = (Byte) p.readSerializable();
                cDTSCommand.param7 = (Byte) p.readSerializable();
                cDTSCommand.param8 = (Short) p.readSerializable();
                cDTSCommand.param9 = (Integer) p.readSerializable();
                cDTSCommand.param10 = (Short) p.readSerializable();
                return cDTSCommand;
            case 12:
                // The CDTSResponse constructor owns this layout and consumes the parcel itself.
                return new CDTSResponse(p);
            case 13:
                CDTSTripInformation cDTSTripInformation = new CDTSTripInformation(0);
                // All three arrays must exist at their final sizes before the readByteArray calls
                // below. Each call requires the written length to equal 8, 8 and 16 respectively,
                // and throws otherwise.
                cDTSTripInformation.tripHeader = new byte[8];
                cDTSTripInformation.tripData = new byte[8];
                cDTSTripInformation.tripExtra = new byte[16];
                // The layout is a Short status and two Byte flags, then the 8-byte header and
                // 8-byte data arrays. After them come four Integers, three Shorts, the 16-byte
                // extra array, and finally calories and ascent.
                cDTSTripInformation.tripStatus = (Short) p.readSerializable();
                cDTSTripInformation.tripFlag1 = (Byte) p.readSerializable();
                cDTSTripInformation.tripFlag2 = (Byte) p.readSerializable();
                p.readByteArray(cDTSTripInformation.tripHeader);
                p.readByteArray(cDTSTripInformation.tripData);
                cDTSTripInformation.distance = (Integer) p.readSerializable();
                cDTSTripInformation.time = (Integer) p.readSerializable();
                cDTSTripInformation.averageSpeed = (Integer) p.readSerializable();
                cDTSTripInformation.maxSpeed = (Integer) p.readSerializable();
                cDTSTripInformation.shortValue1 = (Short) p.readSerializable();
                cDTSTripInformation.shortValue2 = (Short) p.readSerializable();
                cDTSTripInformation.shortValue3 = (Short) p.readSerializable();
                p.readByteArray(cDTSTripInformation.tripExtra);
                cDTSTripInformation.calories = (Integer) p.readSerializable();
                cDTSTripInformation.ascent = (Integer) p.readSerializable();
                return cDTSTripInformation;
            case 14:
                ComputerSetting computerSetting = new ComputerSetting();
                // ComputerSetting takes 20 values. They are the Integer apiFlags, then ten Bytes
                // from mode through option2 covering the date, time and options. Two Long odometer
                // totals, four Byte trip values, Integer height, Byte weight and Integer target
                // complete the set.
                computerSetting.apiFlags = (Integer) AndroidCompatHelper.readSerializableCompat(p, Integer.class);
                computerSetting.mode = (Byte) AndroidCompatHelper.readSerializableCompat(p, Byte.class);
                computerSetting.year = (Byte) AndroidCompatHelper.readSerializableCompat(p, Byte.class);
                computerSetting.month = (Byte) AndroidCompatHelper.readSerializableCompat(p, Byte.class);
                computerSetting.day = (Byte) AndroidCompatHelper.readSerializableCompat(p, Byte.class);
                computerSetting.hour = (Byte) AndroidCompatHelper.readSerializableCompat(p, Byte.class);
                computerSetting.minute = (Byte) AndroidCompatHelper.readSerializableCompat(p, Byte.class);
                computerSetting.second = (Byte) AndroidCompatHelper.readSerializableCompat(p, Byte.class);
                computerSetting.option0 = (Byte) AndroidCompatHelper.readSerializableCompat(p, Byte.class);
                computerSetting.option1 = (Byte) AndroidCompatHelper.readSerializableCompat(p, Byte.class);
                computerSetting.option2 = (Byte) AndroidCompatHelper.readSerializableCompat(p, Byte.class);
                computerSetting.kilometer = (Long) AndroidCompatHelper.readSerializableCompat(p, Long.class);
                computerSetting.mile = (Long) AndroidCompatHelper.readSerializableCompat(p, Long.class);
                computerSetting.trip0 = (Byte) AndroidCompatHelper.readSerializableCompat(p, Byte.class);
                computerSetting.trip1 = (Byte) AndroidCompatHelper.readSerializableCompat(p, Byte.class);
                computerSetting.trip2 = (Byte) AndroidCompatHelper.readSerializableCompat(p, Byte.class);
                computerSetting.trip3 = (Byte) AndroidCompatHelper.readSerializableCompat(p, Byte.class);
                computerSetting.height = (Integer) AndroidCompatHelper.readSerializableCompat(p, Integer.class);
                computerSetting.weight = (Byte) AndroidCompatHelper.readSerializableCompat(p, Byte.class);
                computerSetting.target = (Integer) AndroidCompatHelper.readSerializableCompat(p, Integer.class);
                return computerSetting;
            case 15:
                // Like kinds 12 and 20, this kind leaves the reading to the type's constructor.
                return new ComputerSetting2(p);
            case 16:
                Countdown countdown = new Countdown();
                // Five values: the enabled Boolean followed by four Integers, in the order mode,
                // distance, time, altitude.
                countdown.enabled = (Boolean) AndroidCompatHelper.readSerializableCompat(p, Boolean.class);
                countdown.mode = (Integer) AndroidCompatHelper.readSerializableCompat(p, Integer.class);
                countdown.distance = (Integer) AndroidCompatHelper.readSerializableCompat(p, Integer.class);
                countdown.time = (Integer) AndroidCompatHelper.readSerializableCompat(p, Integer.class);
                countdown.altitude = (Integer) AndroidCompatHelper.readSerializableCompat(p, Integer.class);
                return countdown;
            case 17:
                Destination destination = new Destination();
                // Latitude and longitude are read as serialized Double objects, before the label,
                // name and address Strings.
                destination.latitude = (Double) p.readSerializable();
                destination.longitude = (Double) p.readSerializable();
                destination.label = (String) p.readSerializable();
                destination.name = (String) p.readSerializable();
                destination.address = (String) p.readSerializable();
                return destination;
            case 18:
                DownloadItem downloadItem = new DownloadItem();
                // Both values are Strings, so swapping the reads would silently exchange source
                // and destination instead of failing.
                downloadItem.source = (String) AndroidCompatHelper.readSerializableCompat(p, String.class);
                downloadItem.destination = (String) AndroidCompatHelper.readSerializableCompat(p, String.class);
                return downloadItem;
            case 19:
                ExternalDisplaySetting externalDisplaySetting = new ExternalDisplaySetting();
                // Nine Shorts come first, features and options followed by the paired value
                // fields. Eight Integers for countdown and auto-lap limits follow, each in a
                // metric and an imperial form where both exist.
                externalDisplaySetting.features = (Short) AndroidCompatHelper.readSerializableCompat(p, Short.class);
                externalDisplaySetting.options = (Short) AndroidCompatHelper.readSerializableCompat(p, Short.class);
                externalDisplaySetting.value01 = (Short) AndroidCompatHelper.readSerializableCompat(p, Short.class);
                externalDisplaySetting.value02First = (Short) AndroidCompatHelper.readSerializableCompat(p, Short.class);
                externalDisplaySetting.value02Second = (Short) AndroidCompatHelper.readSerializableCompat(p, Short.class);
                externalDisplaySetting.value04First = (Short) AndroidCompatHelper.readSerializableCompat(p, Short.class);
                externalDisplaySetting.value04Second = (Short) AndroidCompatHelper.readSerializableCompat(p, Short.class);
                externalDisplaySetting.value08First = (Short) AndroidCompatHelper.readSerializableCompat(p, Short.class);
                externalDisplaySetting.value08Second = (Short) AndroidCompatHelper.readSerializableCompat(p, Short.class);
                externalDisplaySetting.countdownDistanceMetric = (Integer) AndroidCompatHelper.readSerializableCompat(p, Integer.class);
                externalDisplaySetting.countdownDistanceImperial = (Integer) AndroidCompatHelper.readSerializableCompat(p, Integer.class);
                externalDisplaySetting.countdownTime = (Integer) AndroidCompatHelper.readSerializableCompat(p, Integer.class);
                externalDisplaySetting.countdownAltitudeMetric = (Integer) AndroidCompatHelper.readSerializableCompat(p, Integer.class);
                externalDisplaySetting.countdownAltitudeImperial = (Integer) AndroidCompatHelper.readSerializableCompat(p, Integer.class);
                externalDisplaySetting.autoLapDistanceMetric = (Integer) AndroidCompatHelper.readSerializableCompat(p, Integer.class);
                externalDisplaySetting.autoLapDistanceImperial = (Integer) AndroidCompatHelper.readSerializableCompat(p, Integer.class);
                externalDisplaySetting.autoLapTime = (Integer) AndroidCompatHelper.readSerializableCompat(p, Integer.class);
                return externalDisplaySetting;
            case 20:
                // The FirmwareList constructor reads its own layout, which may include a list of
                // entries of any length.
                return new FirmwareList(p);
            case 21:
                FitInformation fitInformation = new FitInformation();
                // Two Longs, then the Short index, then fileSize and receivedSize as Integers.
                fitInformation.dateTime = (Long) AndroidCompatHelper.readSerializableCompat(p, Long.class);
                fitInformation.startTime = (Long) AndroidCompatHelper.readSerializableCompat(p, Long.class);
                fitInformation.index = (Short) AndroidCompatHelper.readSerializableCompat(p, Short.class);
                fitInformation.fileSize = (Integer) AndroidCompatHelper.readSerializableCompat(p, Integer.class);
                fitInformation.receivedSize = (Integer) AndroidCompatHelper.readSerializableCompat(p, Integer.class);
                return fitInformation;
            case 22:
                Gear gear = new Gear();
                // The Float distance comes first, then the front and rear gear positions as Bytes.
                gear.distance = (Float) AndroidCompatHelper.readSerializableCompat(p, Float.class);
                gear.front = (Byte) AndroidCompatHelper.readSerializableCompat(p, Byte.class);
                gear.rear = (Byte) AndroidCompatHelper.readSerializableCompat(p, Byte.class);
                return gear;
            case 23:
                GraphInfo graphInfo = new GraphInfo();
                // Like kind 6, this case reads without an expected class. The layout is twelve
                // Floats in a row, then the Integer sampleCount last.
                graphInfo.distance = (Float) p.readSerializable();
                graphInfo.minAltitude = (Float) p.readSerializable();
                graphInfo.maxAltitude = (Float) p.readSerializable();
                graphInfo.maxSpeed = (Float) p.readSerializable();
                graphInfo.maxHeartRate = (Float) p.readSerializable();
                graphInfo.maxCadence = (Float) p.readSerializable();
                graphInfo.maxPower = (Float) p.readSerializable();
                graphInfo.levelA = (Float) p.readSerializable();
                graphInfo.levelD = (Float) p.readSerializable();
                graphInfo.levelG = (Float) p.readSerializable();
                graphInfo.levelJ = (Float) p.readSerializable();
                graphInfo.offsetB = (Float) p.readSerializable();
                graphInfo.sampleCount = (Integer) p.readSerializable();
                return graphInfo;
            case 24:
                // The int passed to the constructor does not decide the result. Every field read
                // below is assigned after construction.
                Lap lap = new Lap(0);
                // Both Coordinates objects are created before any read because their fields are
                // filled in place further down. The layout has 30 values: three Integers, two
                // Longs, two Floats, two Doubles, five start Floats, five end Floats, elapsedTime
                // as a Long, then the older pages' time, number, source, lap and split times,
                // distances, calories, and the average and maximum values.
                lap.startPosition = new Coordinates();
                lap.endPosition = new Coordinates();
                lap.startIndex = (Integer) AndroidCompatHelper.readSerializableCompat(p, Integer.class);
                lap.lapNumber = (Integer) AndroidCompatHelper.readSerializableCompat(p, Integer.class);
                lap.lapType = (Integer) AndroidCompatHelper.readSerializableCompat(p, Integer.class);
                lap.startTime = (Long) AndroidCompatHelper.readSerializableCompat(p, Long.class);
                lap.endTime = (Long) AndroidCompatHelper.readSerializableCompat(p, Long.class);
                lap.speedAverage = (Float) AndroidCompatHelper.readSerializableCompat(p, Float.class);
                lap.speedMax = (Float) AndroidCompatHelper.readSerializableCompat(p, Float.class);
                lap.distanceStart = (Double) AndroidCompatHelper.readSerializableCompat(p, Double.class);
                lap.distanceEnd = (Double) AndroidCompatHelper.readSerializableCompat(p, Double.class);
                // These assignments write into the Coordinates objects created above. Without
                // those two lines, the first of them would dereference null.
                lap.startPosition.coordA = (Float) AndroidCompatHelper.readSerializableCompat(p, Float.class);
                lap.startPosition.coordB = (Float) AndroidCompatHelper.readSerializableCompat(p, Float.class);
                lap.startPosition.coordC = (Float) AndroidCompatHelper.readSerializableCompat(p, Float.class);
                lap.startPosition.coordD = (Float) AndroidCompatHelper.readSerializableCompat(p, Float.class);
                lap.startPosition.coordE = (Float) AndroidCompatHelper.readSerializableCompat(p, Float.class);
                lap.endPosition.coordA = (Float) AndroidCompatHelper.readSerializableCompat(p, Float.class);
                lap.endPosition.coordB = (Float) AndroidCompatHelper.readSerializableCompat(p, Float.class);
                lap.endPosition.coordC = (Float) AndroidCompatHelper.readSerializableCompat(p, Float.class);
                lap.endPosition.coordD = (Float) AndroidCompatHelper.readSerializableCompat(p, Float.class);
                lap.endPosition.coordE = (Float) AndroidCompatHelper.readSerializableCompat(p, Float.class);
                lap.elapsedTime = (Long) AndroidCompatHelper.readSerializableCompat(p, Long.class);
                lap.time = (Long) AndroidCompatHelper.readSerializableCompat(p, Long.class);
                lap.number = (Integer) AndroidCompatHelper.readSerializableCompat(p, Integer.class);
                lap.source = (Integer) AndroidCompatHelper.readSerializableCompat(p, Integer.class);
                lap.lapTime = (Long) AndroidCompatHelper.readSerializableCompat(p, Long.class);
                lap.splitTime = (Long) AndroidCompatHelper.readSerializableCompat(p, Long.class);
                lap.distance = (Float) AndroidCompatHelper.readSerializableCompat(p, Float.class);
                lap.totalDistance = (Float) AndroidCompatHelper.readSerializableCompat(p, Float.class);
                lap.calories = (Float) AndroidCompatHelper.readSerializableCompat(p, Float.class);
                // The two Lap.Values are read whole, as nested serialized objects. The positions
                // above are instead flattened into ten separate Float values.
                lap.average = (Lap.Values) AndroidCompatHelper.readSerializableCompat(p, Lap.Values.class);
                lap.maximum = (Lap.Values) AndroidCompatHelper.readSerializableCompat(p, Lap.Values.class);
                return lap;
            case 25:
                LapScreenSetting lapScreenSetting = new LapScreenSetting(0);
                // A fixed count of two screens. The loop consumes exactly two groups of five
                // values after the mode Byte, so this case reads 11 values in all.
                lapScreenSetting.lapScreens = new Config[2];
                lapScreenSetting.mode = (Byte) AndroidCompatHelper.readSerializableCompat(p, Byte.class);
                for (int i2 = 0; i2 < lapScreenSetting.lapScreens.length; i2++) {
                    // A new array holds only nulls, so each slot needs its own Config before its
                    // fields can be set.
                    lapScreenSetting.lapScreens[i2] = new Config();
                    lapScreenSetting.lapScreens[i2].enabled = (Boolean) AndroidCompatHelper.readSerializableCompat(p, Boolean.class);
                    // configByteB is read before configByteA. The writer must emit them in this B,
                    // A, C order, or the two would swap silently since both are Bytes.
                    lapScreenSetting.lapScreens[i2].configByteB = (Byte) AndroidCompatHelper.readSerializableCompat(p, Byte.class);
                    lapScreenSetting.lapScreens[i2].configByteA = (Byte) AndroidCompatHelper.readSerializableCompat(p, Byte.class);
                    lapScreenSetting.lapScreens[i2].configByteC = (Byte) AndroidCompatHelper.readSerializableCompat(p, Byte.class);
                    // Each screen gets its own array sized from its length prefix. The array may
                    // be null if a null array was written.
                    lapScreenSetting.lapScreens[i2].configData = p.createByteArray();
                }
                return lapScreenSetting;
            case 26:
                LocationMark locationMark = new LocationMark();
                // The String name, two Double coordinates, then the Float altitude.
                locationMark.name = (String) AndroidCompatHelper.readSerializableCompat(p, String.class);
                locationMark.latitude = (Double) AndroidCompatHelper.readSerializableCompat(p, Double.class);
                locationMark.longitude = (Double) AndroidCompatHelper.readSerializableCompat(p, Double.class);
                locationMark.altitude = (Float) AndroidCompatHelper.readSerializableCompat(p, Float.class);
                return locationMark;
            case 27:
                MailAccount mailAccount = new MailAccount();
                // Six Strings, then the Integer port and the enabled Boolean. Any reordering among
                // the six Strings would go unnoticed at the casts.
                mailAccount.address = (String) AndroidCompatHelper.readSerializableCompat(p, String.class);
                mailAccount.user = (String) AndroidCompatHelper.readSerializableCompat(p, String.class);
                mailAccount.password = (String) AndroidCompatHelper.readSerializableCompat(p, String.class);
                mailAccount.hostname = (String) AndroidCompatHelper.readSerializableCompat(p, String.class);
                mailAccount.service = (String) AndroidCompatHelper.readSerializableCompat(p, String.class);
                mailAccount.description = (String) AndroidCompatHelper.readSerializableCompat(p, String.class);
                mailAccount.port = (Integer) AndroidCompatHelper.readSerializableCompat(p, Integer.class);
                mailAccount.enabled = (Boolean) AndroidCompatHelper.readSerializableCompat(p, Boolean.class);
                return mailAccount;
            case 28:
                Notice notice = new Notice();
                // The Long date comes before the title and body Strings.
                notice.date = (Long) AndroidCompatHelper.readSerializableCompat(p, Long.class);
                notice.title = (String) AndroidCompatHelper.readSerializableCompat(p, String.class);
                notice.body = (String) AndroidCompatHelper.readSerializableCompat(p, String.class);
                return notice;
            // This branch covers kind 29 and every other unmatched value, so an unknown kind is
            // decoded as Notifications rather than rejected.
            default:
                Notifications notifications = new Notifications();
                // Seven values: two Booleans, the Integer batteryLevel, three Booleans, then the
                // Integer mailFetchInterval.
                notifications.phoneStateAllowed = (Boolean) AndroidCompatHelper.readSerializableCompat(p, Boolean.class);
                notifications.switch1Enabled = (Boolean) AndroidCompatHelper.readSerializableCompat(p, Boolean.class);
                notifications.batteryLevel = (Integer) AndroidCompatHelper.readSerializableCompat(p, Integer.class);
                notifications.smsAllowed = (Boolean) AndroidCompatHelper.readSerializableCompat(p, Boolean.class);
                notifications.switch65536Enabled = (Boolean) AndroidCompatHelper.readSerializableCompat(p, Boolean.class);
                notifications.switch8Enabled = (Boolean) AndroidCompatHelper.readSerializableCompat(p, Boolean.class);
                notifications.mailFetchInterval = (Integer) AndroidCompatHelper.readSerializableCompat(p, Integer.class);
                return notifications;
        }
    }

    /**
     * Returns an array typed to the same class that createFromParcel builds for this kind, with n
     * null slots. A mismatch between the two switches would give the framework an array whose
     * element type differs from the objects it holds.
     */
    @Override
    public final Object[] newArray(int n) {
        // Mirrors the mapping in createFromParcel case for case. For example, kind 24 yields Lap
        // objects and Lap arrays.
        switch (this.kind) {
            case 0:
                return new ParcelImpl[n];
            case 1:
                return new ActivityResult[n];
            case 2:
                return new IntentSenderRequest[n];
            case 3:
                return new DebugParams[n];
            case 4:
                return new SC100BDebug[n];
            case 5:
                return new Mail.Summary[n];
            case 6:
                return new Accounts[n];
            case 7:
                return new Appendix[n];
            case 8:
                return new AutoLap[n];
            case 9:
                return new Binary[n];
            case 10:
                return new CCSensorSet[n];
            case 11:
                return new CDTSCommand[n];
            case 12:
                return new CDTSResponse[n];
            case 13:
                return new CDTSTripInformation[n];
            case 14:
                return new ComputerSetting[n];
            case 15:
                return new ComputerSetting2[n];
            case 16:
                return new Countdown[n];
            case 17:
                return new Destination[n];
            case 18:
                return new DownloadItem[n];
            case 19:
                return new ExternalDisplaySetting[n];
            case 20:
                return new FirmwareList[n];
            case 21:
                return new FitInformation[n];
            case 22:
                return new Gear[n];
            case 23:
                return new GraphInfo[n];
            case 24:
                return new Lap[n];
            case 25:
                return new LapScreenSetting[n];
            case 26:
                return new LocationMark[n];
            case 27:
                return new MailAccount[n];
            case 28:
                return new Notice[n];
            // Matches the default of createFromParcel, so any unmatched kind gets Notifications
            // arrays as well.
            default:
                return new Notifications[n];
        }
    }
}
