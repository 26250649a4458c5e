package app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The values that the login and upload steps take out of the vendor server's XML replies. */
@RunWith(RobolectricTestRunner.class)
public class ValueStoreTest {

    @Test
    public void fillsTheRegisteredKeysFromTheReply() {
        ValueStore store = new ValueStore();
        store.put("ServerStatus");
        store.put("SessionId");
        store.parseXml("<?xml version=\"1.0\"?><Response><ServerStatus>success</ServerStatus>"
                + "<Other>x</Other><SessionId>ab12</SessionId></Response>");
        assertEquals("success", store.get("ServerStatus"));
        assertEquals("ab12", store.get("SessionId"));
    }

    @Test
    public void aMissingElementStaysNull() {
        // AccountAuthLoader counts a login as failed when its result element is absent.
        ValueStore store = new ValueStore();
        store.put("AuthenticateAccountResult");
        store.parseXml("<Fault><Reason>denied</Reason></Fault>");
        assertNull(store.get("AuthenticateAccountResult"));
    }
}
