package app.trip;

import static org.junit.Assert.assertEquals;

import app.sensor.FileHeader;

import java.io.File;
import java.nio.ByteBuffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The 57-byte header of a ride file taken from the computer (CdtsTripSync writes it, BufferHandler reads it). */
public class FileHeaderIOTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void headerWrittenThroughTheBufferReadsBack() throws Exception {
        File file = new File(folder.getRoot(), "trip.fti");
        FileHeaderIO io = new FileHeaderIO();
        io.open(file);
        ByteBuffer buf = io.headerBuffer;
        buf.rewind();
        buf.putInt(4805702);
        buf.put((byte) 3);
        buf.putInt(1000).putInt(2000).putInt(3000).putInt(4000);
        buf.putShort((short) 1).putShort((short) 250).putShort((short) 240);
        buf.put(new byte[16]);
        buf.putInt(500).putInt(42);
        buf.putInt(123456);
        buf.putShort((short) 0xBEEF);
        io.writeHeader();
        io.close();

        FileHeaderIO reader = new FileHeaderIO();
        reader.open(file);
        FileHeader header = new FileHeader();
        reader.readHeader(header);
        reader.close();

        assertEquals(57, FileHeaderIO.HEADER_SIZE);
        assertEquals(57, file.length());
        assertEquals(123456, header.offset);
        assertEquals(0xBEEF, header.checksum);
    }

    @Test
    public void fileWithoutTheMarkLeavesTheHeaderAsItWas() throws Exception {
        File file = folder.newFile("empty.fti");
        FileHeaderIO io = new FileHeaderIO();
        io.open(file);
        FileHeader header = new FileHeader();
        header.offset = -1;
        io.readHeader(header);
        io.close();
        assertEquals(-1, header.offset);
    }
}
