/*
 * A ServiceCallback that, once the service is ready, passes value to one CyclingService setter
 * chosen by kind. Kinds 0 and 2 share setBrightness, and any kind without its own case falls
 * through to setVolume. buildFitHeader separately packs value into a 14-byte block with a CRC-16
 * over its first 12 bytes.
 */
package app.cycling.callback;

import android.os.RemoteException;

import app.broadcast.CyclingService;
import app.broadcast.ServiceCallback;
import app.calendar.Crc16;

public final class FitHeaderPacket implements ServiceCallback {
    public final int kind;
    public int value;

    public FitHeaderPacket(int value, int kind) {
        this.kind = kind;
        this.value = value;
    }

    /**
     * value stays 0 with this constructor, so the setter or header receives 0.
     */
    public FitHeaderPacket(int kind) {
        this.kind = kind;
    }

    public byte[] buildFitHeader() {
        byte[] data = new byte[14];
        data[0] = 14;
        data[1] = 16;
        data[2] = -102;
        data[3] = 1;
        int value0 = this.value;
        // value is stored little-endian; for example 0x12345 gives 0x45, 0x23, 0x01 and 0x00 in
        // bytes 4 to 7.
        data[4] = (byte) (value0 & 255);
        data[5] = (byte) ((value0 >> 8) & 255);
        data[6] = (byte) ((value0 >> 16) & 255);
        data[7] = (byte) ((value0 >> 24) & 255);
        data[8] = 46;
        data[9] = 70;
        data[10] = 73;
        data[11] = 84;
        // The CRC covers bytes 0 to 11 and is stored low byte first in bytes 12 and 13.
        int crc = Crc16.update(data, 12, 0);
        data[12] = (byte) (crc & 255);
        data[13] = (byte) ((crc >> 8) & 255);
        return data;
    }

    @Override
    public void onServiceReady(CyclingService service) throws RemoteException {
        switch (this.kind) {
            case 2:
            case 0:
                service.setBrightness(this.value);
                break;
            case 3:
                service.setInterval(this.value);
                break;
            case 4:
                service.setMode(this.value);
                break;
            case 5:
                service.setPage(this.value);
                break;
            case 6:
                service.setFrequency(this.value);
                break;
            default:
                service.setVolume(this.value);
                break;
        }
    }
}
