/*
 * Supplies the body of one upload chunk. writeTo fills the shared buffer from the task's
 * cipherState, transforms it in 16-byte blocks and writes it out 1 KiB at a time. While
 * cipherState.done is set, a 64-byte header is produced in place of file data; the flag is then
 * cleared, so later blocks read from cipherState.stream. Because reading advances shared state,
 * the same body cannot be produced twice, and retrySupported returns false.
 */
package app.drive;

import com.google.api.client.http.HttpContent;

import app.trip.TripUtil;
import app.trip2.DeviceController;
import app.trip2.FitReader;

import android.content.Context;

import com.fenmeno.cycling.etc.XmlParser;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

public final class EncryptedFileContent implements HttpContent {
    public final DriveUploadTask task;
    public final long length;
    public final byte[] buffer;

    public EncryptedFileContent(DriveUploadTask task, long length, byte[] buffer) {
        this.task = task;
        this.length = length;
        this.buffer = buffer;
    }

    @Override
    public final void writeTo(OutputStream content) throws IOException {
        int more = 1;
        int nread;
        // Each outer pass fills up to 1024 bytes and writes them. Passes stop once length bytes
        // are written or the stream runs dry.
        for (int total = 0; more != 0 && total < length; total += nread) {
            byte[] bArr = buffer;
            nread = 0;
            int offset = 0;
            // Inside the loop, length is the room left in the 1 KiB buffer and shadows the chunk
            // length field.
            int length = 1024;
            while (nread < 1024) {
                final FitReader cipherState = task.cipherState;
                final boolean done = cipherState.done;
                final byte[] bytes = cipherState.bytes;
                int count;
                if (done) {
                    // the first block is a 64-byte header
                    final GoogleSignInAccount account = cipherState.listener.account;
                    final String accountId = (account != null) ? account.getId() : null;
                    final long fileSize = cipherState.file.length();
                    final ByteBuffer buffer = ByteBuffer.wrap(bArr);
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    // Header layout: 4 marker bytes, three random ints, then the file length and
                    // cipherState.size as little-endian longs, then the SHA-256 of the account id
                    // (32 zero bytes without one). That totals 4 + 12 + 16 + 32 = 64.
                    buffer.put((byte) 67);
                    buffer.put((byte) 66);
                    buffer.put((byte) 66);
                    buffer.put((byte) 0);
                    Random random = new SecureRandom();
                    buffer.putInt(random.nextInt());
                    buffer.putInt(random.nextInt());
                    buffer.putInt(random.nextInt());
                    buffer.putLong(fileSize);
                    buffer.putLong(cipherState.size);
                    buffer.putLong(0L);
                    buffer.putLong(0L);
                    buffer.putLong(0L);
                    buffer.putLong(0L);
                    TripUtil.checkDigest(32, accountId, buffer.array());
                    // Both working buffers of cipherState are cleared before the header goes
                    // through the block transform.
                    Arrays.fill(cipherState.buffer.array(), (byte) 0);
                    Arrays.fill(bytes, (byte) 0);
                    // The header counts as 64 bytes, which are already whole blocks, so rounding
                    // leaves the count unchanged.
                    count = 16 * 4;
                } else {
                    try {
                        // A read error is passed on to the caller, so the upload fails rather
                        // than ending short.
                        count = cipherState.stream.read(bArr, offset, length);
                    } catch (IOException e) {
                        throw e;
                    }
                }
                // A read of zero or -1 ends the chunk: the bytes gathered so far are still
                // written, and no further pass runs.
                if (count <= 0) {
                    more = 0;
                    break;
                }
                // round up to whole 16-byte blocks
                count = (count + 15) & ~15;
                final DeviceController owner = cipherState.owner;
                DeviceController.copyBytes(bArr, offset, 16, bytes, count);
                // Only on the header pass, the first two 16-byte blocks get an extra step both
                // before and after the transform.
                if (cipherState.done) {
                    final Context context = owner.context2;
                    androidx.media.a_2.j(bArr, 0, 16);
                    androidx.media.a_2.j(bArr, 16, 16);
                }
                XmlParser.convertToE2(bytes, count);
                DeviceController.copyBytes(bytes, 16, offset, bArr, count);
                if (cipherState.done) {
                    final Context context = owner.context2;
                    androidx.media.a_2.j(bArr, 0, 16);
                    androidx.media.a_2.j(bArr, 16, 16);
                }
                // The flag is cleared after the first block, so every later pass reads file data.
                cipherState.done = false;
                nread += count;
                offset += count;
                length -= count;
            }
            // Each pass writes only the bytes it produced, which can be fewer than 1024 on the
            // last pass.
            content.write(bArr, 0, nread);
        }
    }

    @Override
    public final long getLength() {
        // The declared body length; DriveUploadTask sets the same value as the chunk's
        // Content-Length.
        return length;
    }

    @Override
    public final String getType() {
        return "application/octet-stream";
    }

    @Override
    public final boolean retrySupported() {
        return false;
    }
}
