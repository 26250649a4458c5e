/*
 * Keeps a file's fixed-size header as raw bytes: open reads them into buffer, readHeader parses
 * fields from it into a FileHeader through a little-endian view that shares the same array, and
 * writeHeader writes the array back to the start of the file. readHeader touches only memory, so
 * open must have succeeded before it is called.
 */
package app.trip;

import app.sensor.FileHeader;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public final class FileHeaderIO
{
	public static final int HEADER_SIZE;
	public static final int BUFFER_SIZE;
	static {
		// Field widths in bits; they sum to 456, and dividing by 8 gives 57 bytes for both
		// HEADER_SIZE and BUFFER_SIZE.
		final int[] fieldsSize = { 32, 8, 32, 32, 32, 32, 16, 16, 16, 16 * 8, 32, 32, 32, 16 };
		int headerSize = 0;
		for (int i : fieldsSize)
			headerSize += i;
		headerSize /= 8;

		HEADER_SIZE = headerSize;
		BUFFER_SIZE = Math.max(0, headerSize);
	}

	public final byte[] buffer;
	public final ByteBuffer headerBuffer;
	public RandomAccessFile file;
	
	public FileHeaderIO() {
		buffer = new byte[BUFFER_SIZE];
		headerBuffer = ByteBuffer.wrap(buffer);
		headerBuffer.order(ByteOrder.LITTLE_ENDIAN);
	}

	public final void close() {
		if (file != null) try {
			file.close();
		} catch (IOException e) { /* ignore */ }
		file = null;
	}

	public final boolean open(final File filePath)
	{
		final byte[] src = buffer;

		try {
			if (file != null)
				file.close();
			file = new RandomAccessFile(filePath, "rwd");

			// Zeroing first means a short or newly created file leaves zeros in the buffer, not
			// the previous file's bytes.
			Arrays.fill(src, (byte) 0);
			file.read(src);
		} catch (IOException e) {
			return false;
		}

		return true;
	}

	public final void readHeader(final FileHeader header)
	{
		final ByteBuffer src = headerBuffer;
		((Buffer) src).position(0);

		final int fitIndetifier = src.getInt();
		// On a mismatch no field is set, so header keeps its old values.
		if (fitIndetifier != 0x0049_5446)
			return;

		// Same order as CdtsTripSync.openTripFile writes: flags, distance, elapsed time, moving
		// time, calories, average and maximum speed, average cadence.
		header.unitFlags = src.get();
		header.distance = src.getInt();
		header.duration = src.getInt();
		header.elapsedTime = src.getInt();
		src.getInt();
		header.averageSpeed = src.getShort();
		header.maxSpeed = src.getShort();
		src.getShort();

		src.get(header.uuid);
		src.getInt();

		// After recordCount the position is 51, the start of the offset; the mark below records
		// that position.
		header.recordCount = src.getInt();
		((Buffer) src).mark();

		header.offset = src.getInt();
		header.checksum = src.getShort() & 0xFFFF;
	}

	public final void writeHeader()
	{
		// Does nothing without an open file; write errors are swallowed, so callers get no failure
		// signal.
		if (file != null)
			try {
				file.seek(0);
				file.write(buffer, 0, HEADER_SIZE);
			} catch (IOException e) { /* ignore */ }
	}
}
