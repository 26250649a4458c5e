package app.cycling.callback;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import app.trip.BufferReader;
import app.trip.FirmwareBlock;
import app.trip2.ScreenshotSaver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J34: the bundled SC-100B image (res/raw) is unpacked into address/size blocks for the transfer. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundLoaderTest {

    @BeforeClass
    public static void loadLibrary() {
        System.loadLibrary("cycling");
    }

    @Test
    public void bundledImageGivesItsBlocks() {
        Application app = RuntimeEnvironment.getApplication();
        ScreenshotSaver saver = ScreenshotSaver.instance;
        saver.context = app;
        BufferReader reader = (BufferReader) new BackgroundLoader(saver, app, "00:11:22:33:44:55", 2).loadData(null);

        assertEquals(1, reader.items.size());
        FirmwareBlock block = (FirmwareBlock) reader.items.get(0);
        assertEquals(0x20000, block.address);
        assertEquals(256, block.size);
        assertEquals(8, block.offset);
        assertEquals(0, reader.data[block.offset]);
        assertEquals((byte) 0xFF, reader.data[block.offset + block.size - 1]);
    }
}
