package app.core2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Device key code and backup digest: SipHash-2-4 as MainInitTask and BackupLoader use it. */
public class SipHasherTest {

    private static final long K0 = 0x0706050403020100L;
    private static final long K1 = 0x0f0e0d0c0b0a0908L;

    private static byte[] bytes(int n) {
        byte[] data = new byte[n];
        for (int i = 0; i < n; i++) {
            data[i] = (byte) i;
        }
        return data;
    }

    @Test
    public void matchesTheReferenceVectors() {
        SipHasher empty = new SipHasher(K0, K1);
        assertEquals(0x726fdb47dd0e0e31L, empty.finish());

        SipHasher fifteen = new SipHasher(K0, K1);
        fifteen.update(bytes(15), 0, 15);
        assertEquals(0xa129ca6149be45e5L, fifteen.finish());
    }

    @Test
    public void chunkedUpdatesGiveTheSameHashAsOne() {
        // BackupLoader feeds the zip file buffer by buffer; a full block in one chunk and the
        // tail in the next must hash like the whole.
        byte[] data = bytes(15);
        SipHasher chunked = new SipHasher(K0, K1);
        chunked.update(data, 0, 3);
        chunked.update(data, 3, 9);
        chunked.update(data, 12, 3);
        assertEquals(0xa129ca6149be45e5L, chunked.finish());
    }
}
