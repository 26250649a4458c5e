/*
 * Decodes one binary field into both a text dump and decoded state. The kind fixed at construction
 * decides how the bytes at offset and length are read through
 * AndroidCompatHelper.readLittleEndianLong, how the number is scaled, and which member of the
 * shared RecordState or its lap receives it. Every branch appends the field's name, looked up in
 * the FitDefinition, and then its value, or " - " when it is absent, to the output builder. In the
 * lap branches the field id chooses between start and end targets. Output and state are held by
 * reference, so each decode writes straight into objects the caller owns.
 */
package app.trip;

import com.fenmeno.cycling.type.Lap;

import app.broadcast.AndroidCompatHelper;

import java.util.Locale;

public final class FieldWriter implements FieldDecoder {
    /**
     * Branch selector for decode: kinds 0 to 14 each have their own handling, and any other value
     * takes the altitude branch.
     */
    public final int kind;
    public final StringBuilder output;
    public final RecordState state;

    public FieldWriter(StringBuilder stringBuilder, RecordState fieldsState, int type) {
        this.kind = type;
        this.output = stringBuilder;
        this.state = fieldsState;
    }

    @Override // app.trip.FieldDecoder
    public final void decode(FitDefinition message, byte field, byte[] state, int offset, int length) {
        // Only the kind 13 branch sets this.
        int lapType;
        RecordState fieldsState = this.state;
        StringBuilder stringBuilder = this.output;
        switch (this.kind) {
            case 0: {
                int value = (int) AndroidCompatHelper.readLittleEndianLong(state, offset, length, false);
                // Text entries take the form name, space, value, space, so consecutive fields read
                // like "name 12 other 34 ".
                stringBuilder.append(message.getFieldName(field));
                StringBuilder valueText = new StringBuilder();
                Locale locale = Locale.US;
                valueText.append(" " + value + " ");
                stringBuilder.append(valueText.toString());
                // Raw units are hundredths: 250 is stored as 2.5.
                fieldsState.slope = value / 100.0f;
                return;
            }
            case 1: {
                int value = (int) AndroidCompatHelper.readLittleEndianLong(state, offset, length, false);
                stringBuilder.append(message.getFieldName(field));
                StringBuilder valueText = new StringBuilder();
                Locale locale = Locale.US;
                valueText.append(" " + value + " ");
                stringBuilder.append(valueText.toString());
                // Raw units are thousandths: 3700 is stored as 3.7.
                fieldsState.voltage = value / 1000.0f;
                return;
            }
            // Kinds 2, 3 and 4 share this shape and store the number unscaled into cadence,
            // heartRate and power.
            case 2: {
                int value = (int) AndroidCompatHelper.readLittleEndianLong(state, offset, length, false);
                stringBuilder.append(message.getFieldName(field));
                StringBuilder valueText = new StringBuilder();
                Locale locale = Locale.US;
                valueText.append(" " + value + " ");
                stringBuilder.append(valueText.toString());
                fieldsState.cadence = value;
                return;
            }
            case 3: {
                int value = (int) AndroidCompatHelper.readLittleEndianLong(state, offset, length, false);
                stringBuilder.append(message.getFieldName(field));
                StringBuilder valueText = new StringBuilder();
                Locale locale = Locale.US;
                valueText.append(" " + value + " ");
                stringBuilder.append(valueText.toString());
                fieldsState.heartRate = value;
                return;
            }
            case 4: {
                int value = (int) AndroidCompatHelper.readLittleEndianLong(state, offset, length, false);
                stringBuilder.append(message.getFieldName(field));
                StringBuilder valueText = new StringBuilder();
                Locale locale = Locale.US;
                valueText.append(" " + value + " ");
                stringBuilder.append(valueText.toString());
                fieldsState.power = value;
                return;
            }
            case 5: {
                // The read is narrowed to int before it is widened to long, so only the low 32
                // bits survive.
                long value = (int) AndroidCompatHelper.readLittleEndianLong(state, offset, length, false);
                stringBuilder.append(message.getFieldName(field));
                StringBuilder valueText = new StringBuilder();
                Locale locale = Locale.US;
                valueText.append(" " + value + " ");
                stringBuilder.append(valueText.toString());
                Lap lap = fieldsState.lap;
                // startTime takes the value, while endTime adds it to what it already held: with
                // endTime at 100 and a value of 30, startTime becomes 30 and endTime becomes 130.
                lap.startTime = value;
                lap.endTime += value;
                return;
            }
            case 6: {
                stringBuilder.append(message.getFieldName(field));
                // Read with the last flag set to true, unlike most branches; kind 14 repeats the
                // same conversion.
                long semicircles = AndroidCompatHelper.readLittleEndianLong(state, offset, length, true);
                Lap lap = fieldsState.lap;
                // 2147483647 is treated as no value: the text shows " - " and the chosen lap field
                // becomes NaN.
                if (semicircles == 2147483647L) {
                    stringBuilder.append(" - ");
                    // Field id 5 selects distanceStart; every other id writes distanceEnd.
                    if (field == 5) {
                        lap.distanceStart = Double.NaN;
                    } else {
                        lap.distanceEnd = Double.NaN;
                    }
                } else {
                    // Maps 2^31 units to 180 degrees, multiplying in long arithmetic first:
                    // 1073741824 gives 90.0.
                    double degrees = (semicircles * 180) / 2.147483648E9d;
                    // The text shows the degrees, then the raw value in hex padded to eight
                    // digits; a negative long prints as sixteen hex digits.
                    stringBuilder.append(String.format(Locale.US, " %f(%08x) ", Double.valueOf(degrees), Long.valueOf(semicircles)));
                    if (field == 5) {
                        lap.distanceStart = degrees;
                    } else {
                        lap.distanceEnd = degrees;
                    }
                }
                return;
            }
            case 7: {
                int value = (int) AndroidCompatHelper.readLittleEndianLong(state, offset, length, false);
                stringBuilder.append(message.getFieldName(field));
                StringBuilder valueText = new StringBuilder();
                Locale locale = Locale.US;
                valueText.append(" " + value + " ");
                stringBuilder.append(valueText.toString());
                // Hundredths again: 550 gives 5.5, which replaces speedAverage but is added onto
                // speedMax.
                float speed = value / 100.0f;
                Lap lap = fieldsState.lap;
                lap.speedAverage = speed;
                lap.speedMax += speed;
                return;
            }
            case 8: {
                int value = (int) AndroidCompatHelper.readLittleEndianLong(state, offset, length, false);
                stringBuilder.append(message.getFieldName(field));
                StringBuilder valueText = new StringBuilder();
                Locale locale = Locale.US;
                valueText.append(" " + value + " ");
                stringBuilder.append(valueText.toString());
                // Thousandths: 12345 gives 12.345 in coordA of startPosition when the field id is
                // 13, and of endPosition otherwise.
                float speed = value / 1000.0f;
                Lap lap = fieldsState.lap;
                if (field == 13) {
                    lap.startPosition.coordA = speed;
                } else {
                    lap.endPosition.coordA = speed;
                }
                return;
            }
            case 9: {
                int value = (int) AndroidCompatHelper.readLittleEndianLong(state, offset, length, false);
                stringBuilder.append(message.getFieldName(field));
                StringBuilder valueText = new StringBuilder();
                Locale locale = Locale.US;
                valueText.append(" " + value + " ");
                stringBuilder.append(valueText.toString());
                Lap lap = fieldsState.lap;
                // Raw value; field id 17 targets startPosition, and any other id targets
                // endPosition.
                if (field == 17) {
                    lap.startPosition.coordB = value;
                } else {
                    lap.endPosition.coordB = value;
                }
                return;
            }
            case 10: {
                int value = (int) AndroidCompatHelper.readLittleEndianLong(state, offset, length, false);
                stringBuilder.append(message.getFieldName(field));
                StringBuilder valueText = new StringBuilder();
                Locale locale = Locale.US;
                valueText.append(" " + value + " ");
                stringBuilder.append(valueText.toString());
                Lap lap = fieldsState.lap;
                // Raw value; field id 15 targets startPosition, and any other id targets
                // endPosition.
                if (field == 15) {
                    lap.startPosition.coordC = value;
                } else {
                    lap.endPosition.coordC = value;
                }
                return;
            }
            case 11: {
                int value = (int) AndroidCompatHelper.readLittleEndianLong(state, offset, length, false);
                stringBuilder.append(message.getFieldName(field));
                StringBuilder valueText = new StringBuilder();
                Locale locale = Locale.US;
                valueText.append(" " + value + " ");
                stringBuilder.append(valueText.toString());
                // 65535 becomes NaN instead of a number; field id 19 selects startPosition.
                float power = value == 65535 ? Float.NaN : value;
                Lap lap = fieldsState.lap;
                if (field == 19) {
                    lap.startPosition.coordD = power;
                } else {
                    lap.endPosition.coordD = power;
                }
                return;
            }
            case 12: {
                // The flag is true here; 32767 becomes NaN, and anything else is read as
                // hundredths, so 250 gives 2.5.
                int value = (int) AndroidCompatHelper.readLittleEndianLong(state, offset, length, true);
                stringBuilder.append(message.getFieldName(field));
                StringBuilder valueText = new StringBuilder();
                Locale locale = Locale.US;
                valueText.append(" " + value + " ");
                stringBuilder.append(valueText.toString());
                float grade = value == 32767 ? Float.NaN : value / 100.0f;
                Lap lap = fieldsState.lap;
                // Only field ids 45 and 48 store the grade; any other id leaves the lap untouched,
                // and only the text is written.
                if (field == 45) {
                    lap.startPosition.coordE = grade;
                    return;
                } else {
                    if (field == 48) {
                        lap.endPosition.coordE = grade;
                        return;
                    }
                    return;
                }
            }
            case 13: {
                int value = (int) AndroidCompatHelper.readLittleEndianLong(state, offset, length, false);
                stringBuilder.append(message.getFieldName(field));
                StringBuilder valueText = new StringBuilder();
                Locale locale = Locale.US;
                valueText.append(" " + value + " ");
                stringBuilder.append(valueText.toString());
                // Only the low three bits count: 1 maps to 3, 2 to 2 and 4 to 1, while 0, 3, 5, 6
                // or 7 map to 0. A raw 10 has low bits 2, so lapType is 2.
                int typeBits = value & 7;
                if (typeBits != 1) {
                    lapType = typeBits != 2 ? typeBits == 4 ? 1 : 0 : 2;
                } else {
                    lapType = 3;
                }
                fieldsState.lap.lapType = lapType;
                return;
            }
            case 14: {
                stringBuilder.append(message.getFieldName(field));
                // Same conversion and 2147483647 check as kind 6, but into RecordState itself:
                // field id 0 sets latitude, and any other id sets longitude.
                long semicircles = AndroidCompatHelper.readLittleEndianLong(state, offset, length, true);
                if (semicircles == 2147483647L) {
                    stringBuilder.append(" - ");
                    if (field == 0) {
                        fieldsState.latitude = Double.NaN;
                    } else {
                        fieldsState.longitude = Double.NaN;
                    }
                } else {
                    double degrees = (semicircles * 180) / 2.147483648E9d;
                    stringBuilder.append(String.format(Locale.US, " %f(%08x) ", Double.valueOf(degrees), Long.valueOf(semicircles)));
                    if (field == 0) {
                        fieldsState.latitude = degrees;
                    } else {
                        fieldsState.longitude = degrees;
                    }
                }
                return;
            }
            default: {
                int value = (int) AndroidCompatHelper.readLittleEndianLong(state, offset, length, false);
                stringBuilder.append(message.getFieldName(field));
                StringBuilder valueText = new StringBuilder();
                Locale locale = Locale.US;
                valueText.append(" " + value + " ");
                stringBuilder.append(valueText.toString());
                // Altitude is the value divided by 5, minus 500, done in two steps: a raw 3000
                // gives 600 and then 100.
                fieldsState.altitude = value / 5.0f;
                fieldsState.altitude -= 500.0f;
                return;
            }
        }
    }
}
