/*
 * Tracks one encoded output file: the stream it writes to, a SipHasher keyed like the backup hash,
 * and flags for header and data. finish flushes and closes the stream and stores the hasher's
 * result in expectedCrc. checkStatus gives a meaningful hash comparison only after that.
 */
package app.trip2;

import app.core2.SipHasher;

import java.io.BufferedOutputStream;
import java.io.IOException;

public final class FitEncoder {

	public final String fileName;
	public final BufferedOutputStream output;
	public final byte[] buffer;
	public final DeviceController owner;
	public final SipHasher crc;

	public long expectedCrc;
	public long writtenCrc;
	public long dataSize;

	public boolean hasData;
	public boolean hasHeader;
	public boolean open;

	public FitEncoder(DeviceController owner, String fileName, BufferedOutputStream output) {

		this.owner = owner;
		this.fileName = fileName;
		this.output = output;

		open = true;
		buffer = new byte[1040];
		crc = new SipHasher(-7238443222245863982L, -5348088983632109328L);
	}

	/**
	 * finish encoding process
	 */
	public void finish() {

		BufferedOutputStream output = this.output;

		try {
			output.flush();
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		expectedCrc = crc.finish();
	}

	public int checkStatus() {

		// Checks run in order, so 1 (no header) outranks 2 (no data), which outranks 3 (hash
		// mismatch); 0 means all checks passed.
		if(!hasHeader) {
			return 1;
		}

		if(!hasData) {
			return 2;
		}

		if(writtenCrc != expectedCrc) {
			return 3;
		}

		return 0;
	}
}
