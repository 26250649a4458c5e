package app.broadcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.emoji2.text.c_2;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ble.BleCommand;
import ble.protocol.CustomUuids;

import com.fenmeno.cycling.service.LoggerService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J22: "reset trip distance" starts the computer's initialization measurement (characteristic 4096). */
@RunWith(RobolectricTestRunner.class)
public class ResetTripDistanceTest {

    private static final String COMPUTER = "00:11:22:33:44:55";

    private final LoggerService service = Robolectric.buildService(LoggerService.class).create().get();
    private final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(service);
    private final List<Integer> results = new ArrayList<>();

    private void status(String address, java.util.UUID uuid, int status) {
        Intent reply = new Intent("ACTION_BLE_CHARACTERISTIC_RW_STATUS");
        reply.putExtra("address", address);
        reply.putExtra("uuid", uuid);
        reply.putExtra("status", status);
        lbm.sendBroadcastSync(reply);
    }

    @Test
    public void writesInitializationAndReportsTheComputersReply() throws Exception {
        lbm.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                results.add(intent.getIntExtra("status", 99));
            }
        }, new IntentFilter("ACTION_CC_GPS100_INITIALIZATION_MEASUREMENT_WRITE"));
        service.deviceSession.address = COMPUTER;

        // SettingChannel.requestRefresh queues this task for the bound service.
        new c_2(19).onServiceReady((LoggerServiceStub) service.mBinder);
        BleCommand write = (BleCommand) service.mSensorManager.commandQueue.poll();
        assertEquals(COMPUTER, write.address);
        assertEquals(CustomUuids.characteristic4096, write.characteristicUuid);
        assertArrayEquals(new byte[] {1}, (byte[]) write.value);

        status("00:11:22:33:44:66", CustomUuids.characteristic4096, 0); // another device
        status(COMPUTER, CustomUuids.characteristic4091, 0);            // another characteristic
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), results);

        status(COMPUTER, CustomUuids.characteristic4096, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(0), results);
    }
}
