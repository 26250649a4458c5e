/*
 * Handles replies that arrive during a trip sync with a device, and the mode fixed at construction
 * selects what is done. Mode 0 takes one chunk of trip data. It waits out a pending command,
 * checks the chunk's byte sum, writes the chunk into the session's trip file at its offset and
 * records progress and a running CRC in the file header. It then requests the next chunk, retries
 * the same one or finishes. Mode 1 finishes a sync from a header already stored, and any other
 * mode walks the session's entry iterator to save trips and request the next one. Every branch
 * reads its fields from the buffer starting at position 0 and acts through the shared CdtsTripSync
 * session.
 */
package app.broadcast;

import app.calendar.Crc16;
import app.core2.BufferWriter;
import app.sensor.FileHeader;
import app.trip.CommandDispatcher;
import app.trip.FileHeaderIO;
import com.fenmeno.cycling.type.CDTSCommand;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

public final class BufferHandler implements BufferWriter {
    /**
     * Selects the branch taken in writeTo: 0 for data chunks, 1 for finishing from the stored
     * header, and any other value for walking the trip entries.
     */
    public final int mode;
    public final CdtsTripSync session;
    /**
     * Scratch header filled by this handler and passed on to saveTrip; modes 0 and 1 overwrite its
     * fields before use.
     */
    public final FileHeader cursor;

    public BufferHandler(CdtsTripSync session, int mode) {
        this.mode = mode;
        // All three branches assign the same session and a fresh FileHeader, so the mode only
        // changes what writeTo does.
        switch (mode) {
            case 1:
                this.session = session;
                cursor = new FileHeader();
                break;
            case 2:
                this.session = session;
                cursor = new FileHeader();
                break;
            default:
                this.session = session;
                cursor = new FileHeader();
                break;
        }
    }

    @Override
    public final void writeTo(ByteBuffer buffer) {
        FileHeaderIO fw;
        FileHeader fh;
        CommandDispatcher dispatcher;
        switch (this.mode) {
            case 0:
                CdtsTripSync session = this.session;
                // Snapshot of the request counter. If it changes during the wait, a newer request
                // has replaced this one and the reply is dropped without touching the file.
                int counter = session.counter.get();
                // wait for a pending command; give up once a newer request has started
                while (session.cmdPending.get() && !session.busy.get()) {
                    try {
                        // An interrupt is only printed, so the loop keeps polling every 100 ms.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (counter != session.counter.get()) {
                        return;
                    }
                }
                ((Buffer) buffer).position(0);
                buffer.get();
                int chunkSize = buffer.getShort() & 0xffff;
                int tripsize = buffer.getInt();
                short tripIndex = buffer.getShort();
                int chunkIndex = buffer.getShort() & 0xffff;
                int chunkChecksum = buffer.getShort() & 0xffff;
                long startTime = buffer.getLong();
                long endTime = buffer.getLong();
                // Bytes left from this chunk's start, capped at one chunk. For example, with
                // tripsize 1000 and chunkSize 256, chunkIndex 1 gives 744, which is capped to 256.
                // chunkIndex 3 gives 1000 - 768 = 232, the short final chunk.
                int size = tripsize - chunkSize * chunkIndex;
                if (size >= chunkSize) {
                    size = chunkSize;
                }
                // The chunk's bytes are expected to be in session.readBuffer already; only the
                // first size bytes are summed, as unsigned values.
                int sum = 0;
                for (int i = 0; i < size; i++) {
                    sum += session.readBuffer[i] & 0xff;
                }
                // Only the low 8 bits are compared. For example, bytes F0 and 20 sum to 0x110,
                // which matches a checksum whose low byte is 0x10.
                if ((sum & 0xff) == ((short) chunkChecksum & 0xff)) {
                    // The running CRC is chained from the previous chunk's value in
                    // session.tripCount; this path requests chunks strictly one after another.
                    session.tripCount = Crc16.update(session.readBuffer, size, session.tripCount);
                    // Each chunk goes to a fixed offset, so a retried chunk overwrites the same
                    // region of the file.
                    int pos = chunkSize * chunkIndex;

                    try {
                        session.tripFile.seek(pos);
                        session.tripFile.write(session.readBuffer, 0, size);
                    } catch (IOException er) {
                        // A failed write ends the sync. The header still holds the offset and CRC
                        // of the last chunk written, where the next sync resumes.
                        session.sendSyncDone();
                        return;
                    }

                    fh = cursor;
                    // offset is the first byte not yet written, and checksum is the CRC over
                    // everything written so far.
                    fh.offset = pos + size;
                    fh.checksum = session.tripCount;
                    session.pendingCount += size;
                    fw = session.fileWriter;
                    // For any chunk but the last, progress is saved to the header first and then
                    // the next chunk index is requested.
                    if (fh.offset < tripsize) {
                        ByteBuffer buf = fw.headerBuffer;
                        ((Buffer) buf).reset();
                        buf.putInt(fh.offset);
                        buf.putShort((short) fh.checksum);
                        fw.writeHeader();
                        session.sendTripRequest(tripIndex, (short) (chunkIndex + 1));
                    } else {
                        String.format(Locale.US, "%04x", fh.checksum);
                        boolean syncDone = true;
                        // After the final chunk, a nonzero running CRC clears the header to offset
                        // 0, marks the session as having data pending and busy, and skips saving
                        // the trip.
                        if (session.tripCount != 0) {
                            fh.offset = 0;
                            fh.checksum = 0;
                            session.dataPending.set(true);
                            session.busy.set(true);
                            syncDone = false;
                        } else {
                            // With a zero CRC, bit 0x80 is ORed into byte 4 of the header buffer
                            // when sendAllFlag is set.
                            byte activeFlag = (byte) ((session.sendAllFlag) ? 0x80 : 0x00);
                            ByteBuffer buf = fw.headerBuffer;
                            buf.put(4, (byte) ((buf.get(4) | activeFlag)));
                        }
                        // The header is rewritten in both cases, either with the final offset and
                        // CRC or with zeros.
                        ByteBuffer buf = fw.headerBuffer;
                        ((Buffer) buf).reset();
                        buf.putInt(fh.offset);
                        buf.putShort((short) fh.checksum);
                        fw.writeHeader();
                        if (syncDone) {
                            // The header is read back into fh so that saveTrip gets the values
                            // just stored.
                            fw.readHeader(fh);
                            CdtsTripSync.saveTrip(session, startTime, endTime, true, true, false, fh, session.localCalendar);
                            dispatcher = session.dispatcher;
                            if (dispatcher != null)
                                dispatcher.sendActivityListUpdate();
                        }
                        // The sync ends after the last chunk whether or not the trip was saved.
                        session.sendSyncDone();
                    }
                } else {
                    // On a checksum mismatch nothing is written and the same chunk is requested
                    // again.
                    session.sendTripRequest(tripIndex, (short) chunkIndex);
                }
                break;

            case 1:
                ((Buffer) buffer).position(0);
                // A mode 1 reply carries only the start and end times.
                long startTime1 = buffer.getLong();
                long endTime1 = buffer.getLong();
                session = this.session;
                FileHeaderIO fw1 = session.fileWriter;
                FileHeader fh1 = cursor;
                fw1.readHeader(fh1);
                // The trip is saved only when the stored header's checksum is zero; the sync is
                // ended either way.
                if (fh1.checksum == 0) {
                    CdtsTripSync.saveTrip(session, startTime1, endTime1, true, true, false, fh1, session.localCalendar);
                    dispatcher = session.dispatcher;
                    if (dispatcher != null)
                        dispatcher.sendActivityListUpdate();
                }
                session.sendSyncDone();
                break;

            default:
                ((Buffer) buffer).position(0);
                // Reply layout: three flag bytes and a status byte, then the end time followed by
                // the start time.
                boolean partial = buffer.get() != 0;
                boolean completeOnly = buffer.get() != 0;
                boolean requestNext = buffer.get() != 0;
                int status = buffer.get() & 0xff;
                long tripEndTime = buffer.getLong();
                long tripStartTime = buffer.getLong();
                Map.Entry entry;
                // Each pass may save a trip, then advances the session's shared entry iterator to
                // the next eligible entry. The loop ends when no eligible entry is left or a
                // request for the next trip has been sent.
                while (true) {
                    session = this.session;
                    if (status == 0) {
                        // When the next trip is about to be requested, saveTrip is not restricted
                        // to complete trips.
                        boolean saveCompleteOnly = requestNext ? false : completeOnly;
                        CdtsTripSync.saveTrip(session, tripEndTime, tripStartTime, !partial, saveCompleteOnly, true, this.cursor, session.localCalendar);
                    }

                    session.currentEntry = null;
                    // An entry is eligible when it is active and, if completeOnly is set, its
                    // count equals info.ascent. Skipped entries are consumed from the iterator and
                    // are not visited again.
                    while (session.entryIterator.hasNext()) {
                        try {
                            entry = (Map.Entry) session.entryIterator.next();
                        } catch (NoSuchElementException er) {
                            // A failing next ends handling without sending sync done.
                            return;
                        }
                        TripEntry tripEntry = (TripEntry) entry.getValue();
                        if ((tripEntry.active) && ((!completeOnly) || tripEntry.count == tripEntry.info.ascent)) {
                            session.currentEntry = entry;
                            break;
                        }
                    }
                    Map.Entry selectedEntry = session.currentEntry;
                    // With no eligible entry left, the sync is ended and the activity list is
                    // refreshed.
                    if (selectedEntry == null) {
                        session.sendSyncDone();
                        dispatcher = session.dispatcher;
                        if (dispatcher != null)
                            dispatcher.sendActivityListUpdate();
                        break;
                    }
                    if (requestNext) {
                        // The map keys are cast to Short, which becomes the parameter of command
                        // type 8.
                        short key = (Short) selectedEntry.getKey();
                        CDTSCommand command = new CDTSCommand();
                        command.commandType = 8;
                        command.param1 = key;
                        session.sendCommand(command);
                        break;
                    } else {
                        // Without requestNext, the loop goes on with this entry's timestamp as the
                        // start time. status stays as read, so with status 0 a trip is saved once
                        // for each eligible entry.
                        tripStartTime = CdtsTripSync.getEntryTimestamp(selectedEntry);
                    }
                }
                break;
        }
    }
}
