package app.ble;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The device address as the 48-bit number sent to the computer (DeviceSession, LoggerServiceStub). */
public class MacAddressUtilTest {

    @Test
    public void firstPairIsTheHighestByte() {
        assertEquals(0x010203040506L, MacAddressUtil.parseMacAddress("01:02:03:04:05:06"));
        assertEquals(0xFEDCBA987654L, MacAddressUtil.parseMacAddress("FE:DC:BA:98:76:54"));
    }

    @Test
    public void textThatIsNoAddressGivesZero() {
        assertEquals(0L, MacAddressUtil.parseMacAddress("no address"));
    }
}
