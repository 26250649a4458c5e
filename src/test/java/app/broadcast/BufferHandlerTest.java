package app.broadcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import app.ble.BleCommand;
import app.ble.GattManager;
import app.calendar.Crc16;
import com.fenmeno.cycling.service.LoggerService;
import com.fenmeno.cycling.type.CDTSCommand;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each chunk of a ride coming from the computer is checked, stored, and the finished ride saved. */
@RunWith(RobolectricTestRunner.class)
public class BufferHandlerTest {

    static final long ADDRESS = 0xC0FFEE123456L;
    static final long START = 0x18030F0A1E000000L; // 2024-03-15 10:30:00

    LoggerService service;
    GattManager gatt;
    CdtsTripSync sync;
    byte[] data;

    @Before
    public void setUp() {
        service = Robolectric.buildService(LoggerService.class).get();
        gatt = new GattManager(service, new Handler(Looper.getMainLooper()), null);
        sync = new CdtsTripSync(service, gatt, new AtomicInteger());
        CdtsTripSync.tempDirectory(service).mkdirs();
        TripEntry entry = new TripEntry();
        entry.timestamp = START;
        entry.info.distance = 1234;
        assertTrue(sync.openTripFile(entry, ADDRESS));

        // The ride's bytes end with their CRC, so the CRC over the whole ride is 0.
        data = new byte[40];
        for (int i = 0; i < 38; i++)
            data[i] = (byte) (i * 7);
        int crc = Crc16.update(data, 38, 0);
        data[38] = (byte) crc;
        data[39] = (byte) (crc >> 8);
    }

    /** The chunk notice: chunk size, ride size, ride number, chunk number, byte-sum check, start and key. */
    private void receiveChunk(int sum) {
        System.arraycopy(data, 0, sync.readBuffer, 0, data.length);
        ByteBuffer notice = ByteBuffer.allocate(31);
        notice.put((byte) 0).putShort((short) 64).putInt(data.length).putShort((short) 5).putShort((short) 0)
                .putShort((short) sum).putLong(ADDRESS).putLong(START);
        new BufferHandler(sync, 0).writeTo(notice);
    }

    private CDTSCommand lastCommand() {
        BleCommand sent = null;
        for (Object command : gatt.commandQueue)
            sent = (BleCommand) command;
        return (CDTSCommand) sent.value;
    }

    @Test
    public void lastGoodChunkSavesTheRide() throws Exception {
        int sum = 0;
        for (byte b : data)
            sum += b & 0xff;
        receiveChunk(sum);

        File trips = new File(service.getFilesDir(), "trips");
        assertTrue(new File(trips, "20240315103000A.trp").exists());
        assertArrayEquals(data, Files.readAllBytes(new File(trips, "20240315103000A.fit").toPath()));
        assertEquals(9, lastCommand().commandType); // sync done
    }

    @Test
    public void chunkWithWrongSumIsAskedForAgain() {
        receiveChunk(0x55);

        CDTSCommand request = lastCommand();
        assertEquals(3, request.commandType);
        assertEquals(5, request.param1);
        assertEquals(0, request.param4);
        assertFalse(new File(service.getFilesDir(), "trips").exists());
    }
}
