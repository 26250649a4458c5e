/*
 * Sends a buffer through client writes. prepareBlocks cuts a window of buffer into blocks of 16
 * data bytes, each framed with an index and a length, adds a trailer holding a 16-bit byte sum,
 * and hands them to sendBlocks, which writes them all in one call to characteristic40f4 under
 * command. sendPayload writes payload alone to characteristic40f2. Both paths record progress in
 * state: status 1 while blocks go out, 0 after a payload write, active true, and updatedAt stamped
 * from elapsedRealtime. buffer must be set before prepareBlocks, and payload before sendPayload.
 */
package app.broadcast;

import android.os.SystemClock;

import app.ble.GattManager;
import app.ble.GattEventHandler;
import app.trip.CommandDispatcher;
import ble.protocol.CustomCharUuids;

import com.fenmeno.cycling.service.LoggerService;

import java.text.MessageFormat;
import java.util.zip.CRC32;

public final class DataPacketSender {
    public static final byte[] EMPTY_BLOCK = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    public static final DispatchHandler lock = new DispatchHandler(1);
    public byte[][] blocks;
    public final GattManager client;
    public CommandDispatcher listener;
    public final GattEventHandler handler = new GattEventHandler(this, 2);
    public final byte[] trailer = new byte[3];
    public final MessageFormat format = new MessageFormat("{0}:{1}:{2}");
    public String command;
    public final LoggerService service;
    public byte[] payload;
    public int totalBytes;
    public boolean started;
    public int blockLength;
    public byte[] buffer;
    public int totalBlocks;
    public long firstSentAt;
    public long lastSentAt;
    /**
     * Upper bound on the offsets read from buffer; block filling stops at this position.
     */
    public int maxBytes = 32768;
    public int blockCount;
    public final byte[] scratch = new byte[6];
    public final CRC32 crc = new CRC32();
    public final TransferState state = new TransferState();

    public DataPacketSender(LoggerService loggerService, GattManager bleSensorManager) {
        service = loggerService;
        client = bleSensorManager;
        lock.cancelAll();
    }

    public void sendBlocks() {
        int totalBlocks = this.totalBlocks;
        // One slot per block plus one for the trailer, so the trailer always goes last in the same
        // write.
        Object[] values = new Object[totalBlocks + 1];
        for (int i = 0; i < totalBlocks; i++) {
            values[i] = this.blocks[i];
        }
        values[totalBlocks] = this.trailer;
        client.writeMultipleNoResponseNoWait(command, CustomCharUuids.characteristic40f4, values);
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // firstSentAt is set only on the first send, while it is still 0; lastSentAt moves on
        // every send.
        if (firstSentAt == 0) {
            firstSentAt = elapsedRealtime;
        }
        lastSentAt = elapsedRealtime;
        synchronized (state) {
            TransferState transferState = state;
            transferState.updatedAt = lastSentAt;
        }
    }

    public void sendPayload() {
        client.writeNoResponse(command, CustomCharUuids.characteristic40f2, payload);
        synchronized (state) {
            TransferState transferState = state;
            transferState.status = 0;
            transferState.updatedAt = 0;
            transferState.active = true;
            // Java monitors are reentrant, so this inner lock on the object already held doesn't
            // block.
            synchronized (transferState) {
                state.updatedAt = SystemClock.elapsedRealtime();
            }
        }
    }

    // Splits the selected chunk of the buffer into 16-byte blocks (padded with 0xFF)
    // followed by a trailer holding the byte sum, then sends them.
    public void prepareBlocks(int count, int chunkBits) {
        int position;
        if (blocks == null) {
            blockCount = count;
            // Rows are allocated once, sized by the first call's count, and later calls reuse them
            // whatever count they pass. Each row holds the index, the length and 16 data bytes in
            // its first 18 of 19 bytes.
            blocks = new byte[count][19];
        }
        // Start of the window in buffer. For example, count 4 and chunkBits 2 give offset 4*2*16 =
        // 128, so four blocks cover bytes 128 to 191.
        int offset = count * chunkBits * 16;
        int filledBytes = 0;
        int byteSum = 0;
        int blockIdx = 0;
        while (true) {
            byte[][] rows = blocks;
            if (blockIdx >= rows.length || (position = (blockIdx * 16) + offset) >= maxBytes) {
                break;
            }
            // Short last block: with position 32760 and maxBytes 32768, len is 8, and the other 8
            // data bytes are padded with 0xFF.
            int len = maxBytes - position;
            if (len >= 16) {
                len = 16;
            }
            if (len <= 0) {
                break;
            }
            byte[] block = rows[blockIdx];
            block[0] = (byte) blockIdx;
            block[1] = (byte) len;
            int dataByteIdx = 0;
            while (dataByteIdx < len) {
                byte dataByte = buffer[position];
                blocks[blockIdx][dataByteIdx + 2] = dataByte;
                byteSum += dataByte & 0xFF;
                dataByteIdx++;
                position++;
            }
            while (dataByteIdx < 16) {
                blocks[blockIdx][dataByteIdx + 2] = -1;
                // Each pad byte adds 255, so the sum covers all 16 data bytes of every block,
                // padded or not.
                byteSum += 255;
                dataByteIdx++;
            }
            filledBytes += len;
            blockIdx++;
        }
        byte[] tail = trailer;
        tail[0] = -1;
        // Low byte first, then high byte; a sum above 65535 keeps only its low 16 bits.
        tail[1] = (byte) (byteSum & 255);
        tail[2] = (byte) ((byteSum >> 8) & 255);
        // Once started is true, later calls leave blockLength, totalBytes and totalBlocks
        // unchanged, so sendBlocks keeps using the earlier block count.
        if (!started) {
            blockLength = chunkBits;
            totalBytes = filledBytes;
            totalBlocks = blockIdx;
        }
        synchronized (state) {
            TransferState transferState = state;
            transferState.status = 1;
            transferState.updatedAt = 0;
            transferState.active = true;
        }
        sendBlocks();
    }
}
