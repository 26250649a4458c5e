package standin.device;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * The SC-100B stand-in's firmware loader (part of {@link Computer}), as the app's FirmwareTransfer,
 * DataPacketSender and GattEventHandler (mode 2) drive it: a header on 40f2 (0, six bytes, the
 * image's load address) is answered on 40f5 with the blocks a chunk holds; each chunk comes on
 * 40f4 as 19-byte blocks (index, length, 16 bytes) and a trailer (0xff, the 16-bit byte sum), and
 * is taken (2, 0) when its blocks come in order, in number and with their sum, else asked for
 * again (2, 1); the image's CRC-32 (1, CRC) is checked against what was taken (1, 0 or 1), and
 * the end (2) is answered (3, 0).
 */
public final class FirmwareLoader {
    static final UUID COMMAND = Computer.base(0x40f2);
    static final UUID PACKETS = Computer.base(0x40f4);
    static final UUID ANSWER = Computer.base(0x40f5);
    /** Blocks of 16 bytes a chunk holds. */
    static final int CHUNK = 4;

    final Computer computer;
    /** The images taken, by load address, each once its CRC matched. */
    public final Map<Integer, byte[]> images = new LinkedHashMap<>();
    /** Chunks that came out of order, in the wrong number or with a wrong sum. */
    public volatile int rejected;
    /** Whether the app ended the update. */
    public volatile boolean finished;
    private int address;
    private ByteArrayOutputStream image;
    private boolean lastChunk;
    private final List<byte[]> blocks = new ArrayList<>();

    FirmwareLoader(Computer computer) {
        this.computer = computer;
    }

    void onWrite(UUID uuid, byte[] value) {
        if (COMMAND.equals(uuid) && value.length == 11 && value[0] == 0) {
            address = (value[7] & 0xff) | (value[8] & 0xff) << 8 | (value[9] & 0xff) << 16 | (value[10] & 0xff) << 24;
            image = new ByteArrayOutputStream();
            lastChunk = false;
            blocks.clear();
            byte[] answer = new byte[13];
            System.arraycopy(value, 1, answer, 2, 6);
            answer[8] = CHUNK;
            computer.notify(ANSWER, answer);
        } else if (PACKETS.equals(uuid) && image != null && value.length == 3 && value[0] == (byte) 0xff) {
            computer.notify(ANSWER, new byte[] {2, (byte) (takeChunk((value[1] & 0xff) | (value[2] & 0xff) << 8) ? 0 : 1)});
        } else if (PACKETS.equals(uuid) && image != null) {
            blocks.add(value);
        } else if (COMMAND.equals(uuid) && value.length == 5 && value[0] == 1 && image != null) {
            byte[] taken = image.toByteArray();
            CRC32 crc = new CRC32();
            crc.update(taken);
            for (int i = taken.length; i % 16 != 0; i++) {
                crc.update(0xff);
            }
            long expected = (value[1] & 0xffL) | (value[2] & 0xffL) << 8 | (value[3] & 0xffL) << 16 | (value[4] & 0xffL) << 24;
            boolean good = crc.getValue() == expected;
            if (good) {
                images.put(address, taken);
            }
            image = null;
            computer.notify(ANSWER, new byte[] {1, (byte) (good ? 0 : 1)});
        } else if (COMMAND.equals(uuid) && value.length == 1 && value[0] == 2) {
            finished = true;
            computer.notify(ANSWER, new byte[] {3, 0});
        }
    }

    /** Takes the chunk's blocks if they are in order and in number and their sum is the trailer's. */
    private boolean takeChunk(int trailerSum) {
        int sum = 0;
        boolean good = !lastChunk && !blocks.isEmpty() && blocks.size() <= CHUNK;
        for (int i = 0; good && i < blocks.size(); i++) {
            byte[] block = blocks.get(i);
            int length = block.length >= 18 ? block[1] : 0;
            // in order, and only the image's last block short
            good = block[0] == i && length > 0 && length <= 16 && (length == 16 || i == blocks.size() - 1);
            for (int j = 2; good && j < 18; j++) {
                sum += block[j] & 0xff;
            }
        }
        good = good && (sum & 0xffff) == trailerSum;
        if (good) {
            for (byte[] block : blocks) {
                image.write(block, 2, block[1]);
            }
            lastChunk = blocks.size() < CHUNK || blocks.get(blocks.size() - 1)[1] < 16;
        } else {
            rejected++;
        }
        blocks.clear();
        return good;
    }
}
