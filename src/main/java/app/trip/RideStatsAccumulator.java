package app.trip;

import java.io.BufferedInputStream;
import java.io.IOException;

/**
 * Reads the averages and maxima of a ride from the session message (18) of a FIT file that the
 * computer sent (CdtsTripSync); a value holding FIT's all-ones "no value" marker is not taken.
 */
public final class RideStatsAccumulator implements FitVisitor {
    public static final short MESG_SESSION = 18;

    /** An average and a maximum. */
    public static final class Value {
        public int average;
        public int max;
    }

    public final Value cadence = new Value();
    public final Value heartRate = new Value();
    public final Value power = new Value();
    public boolean hasCadence;
    public boolean hasHeartRate;
    public boolean hasPower;
    public boolean hasCalorie;

    @Override
    public void onMesgDefinition(FitDefinition definition) {
        // Nothing is kept from a definition; decodeField reads each record against its own.
    }

    @Override
    public int decodeField(int localType, FitDefinition definition, BufferedInputStream input) throws IOException {
        byte[] data = new byte[definition.count];
        int read = 0;
        while (read < data.length) {
            int n = input.read(data, read, data.length - read);
            if (n < 0) {
                return read;
            }
            read += n;
        }
        if (definition.globalMesgNum != MESG_SESSION) {
            return read;
        }
        byte[] fields = definition.fieldDefs;
        int offset = 0;
        for (int i = 0; i < fields.length; i += 3) {
            int size = fields[i + 1] & 0xff;
            int value = (int) TripUtil.readField(data, offset, size, false);
            offset += size;
            if (value < 0) {
                continue;
            }
            switch (fields[i] & 0xff) {
                case 11:
                    hasCalorie = true;
                    break;
                case 16:
                    heartRate.average = value;
                    hasHeartRate = true;
                    break;
                case 17:
                    heartRate.max = value;
                    hasHeartRate = true;
                    break;
                case 18:
                    cadence.average = value;
                    hasCadence = true;
                    break;
                case 19:
                    cadence.max = value;
                    hasCadence = true;
                    break;
                case 20:
                    power.average = value;
                    hasPower = true;
                    break;
                case 21:
                    power.max = value;
                    hasPower = true;
                    break;
                default:
                    break;
            }
        }
        return read;
    }
}
