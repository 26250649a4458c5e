package com.fenmeno.cycling;

import static com.fenmeno.cycling.MainNavigationTest.find;
import static com.fenmeno.cycling.MainNavigationTest.idle;
import static com.fenmeno.cycling.MainNavigationTest.start;
import static com.fenmeno.cycling.MainNavigationTest.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ble.SensorStore2;
import com.fenmeno.cycling.type.Sensor;
import app.ui.DeviceSettingsView;
import app.ui.DeviceView;
import app.ui.Di2SwitchView;
import app.ui.PageTransitions;
import app.ui.PeripheralViewFactory;
import app.ui.TargetAltitudeView;
import app.ui.TireCircumferenceView;
import app.ui.TripDetailView;
import app.trip2.RideState;
import app.cycling.core.RecordEncoder;
import app.core2.ViewUtils;

import com.fenmeno.cycling.widget.DrumPicker;
import com.fenmeno.cycling.widget.PickerScrollView;
import com.fenmeno.cycling.widget.SlideSwitch;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.device.Computer;

/** The Device page lists the paired devices, and each device's settings pages open. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = {MainActivityStartTest.PlayServicesOnPhone.class, MainActivityStartTest.MapsModuleOnPhone.class})
public class DevicePagesTest {

    static final String COMPUTER = "C0:11:22:33:44:55";
    static final String SENSOR = "D0:11:22:33:44:66";

    /** Stores a computer (GPS200 model bit 0x40) and a speed sensor as PairingReceiver stores them. */
    static void pair() {
        SensorStore2 store = SensorStore2.INSTANCE;
        Sensor computer = store.createSensor(COMPUTER, "CC", 0, 0, 0, 0x40);
        store.saveSensor(COMPUTER, "CC-GPS200", "CC", computer);
        Sensor speed = store.createSensor(SENSOR, "SPD", 0, 0, 1, 0);
        store.saveSensor(SENSOR, SensorStore2.formatSensorId(speed), "SPD", speed);
    }

    static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    static View row(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = row(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Taps the device's row on the Device page, then opens each settings page of the device and goes back.
     */
    static DeviceSettingsView openEachPage(DeviceView page, String name) {
        assertTrue(row(page, name).performClick());
        idle();
        android.widget.ViewFlipper flipper = ViewUtils.getParentFlipper(page);
        DeviceSettingsView settings = (DeviceSettingsView) flipper.getCurrentView();
        for (int type = 5; type <= 27; type++) {
            PageTransitions.showNextPage(flipper, false, settings.device, new PeripheralViewFactory(settings, type));
            idle();
            assertTrue("page " + type, flipper.getCurrentView() != settings);
            PageTransitions.showPreviousPage(flipper, null, false, false, false);
            idle();
        }
        return settings;
    }

    @Test
    public void devicePageListsPairedDevicesAndEverySettingsPageOpens() throws Exception {
        MainActivity main = start();
        pair();
        assertEquals("GPS200", SensorStore2.INSTANCE.getNickName(COMPUTER));
        DeviceView page = find(tapMenu(main, R.id.button_device).currentView, DeviceView.class);
        List<String> rows = texts(page, new ArrayList<String>());
        assertTrue(rows.toString(), rows.contains("GPS200") && rows.contains("SPD-A1"));
        DeviceSettingsView computer = openEachPage(page, "GPS200");
        assertTrue(texts(computer, new ArrayList<String>()).toString(), texts(computer, new ArrayList<String>()).contains("GPS200"));
        openEachPage(page, "SPD-A1");
    }

    static final String SPEED = "5E:00:00:00:00:02";
    static final String DI2 = "D2:00:00:00:00:07";

    /** The GPS200, a Di2 unit and a speed/cadence sensor near the phone, all paired, the computer connected and the named device's page open once the pairing's sensor list is sent. */
    static DeviceSettingsView pairBoth(MainActivity main, Computer computer, java.util.function.Supplier<String> name) throws Exception {
        standin.device.Sensor.near(standin.device.Sensor.Kind.DI2, DI2);
        standin.device.Sensor.near(standin.device.Sensor.Kind.SPEED_CADENCE, SPEED);
        DeviceSettingsView page = ComputerJobsTest.connectAndOpen(main, computer, name, 3);
        DevicePairingTest.settle("the pairing's sensor list sent", () -> computer.lastWritten(Computer.base(0x4095)) != null
                && computer.lastWritten(Computer.base(0x4095))[0] == 0);
        return page;
    }

    /** On the paired speed/cadence sensor's page, the tire picked from the table, then in mm, is stored, sent to the computer, and the page goes back. */
    @Test
    public void tirePickedFromTheTableAndInMillimetresIsStoredAndSent() throws Exception {
        Computer computer = Computer.near(Computer.Model.GPS200, "C0:00:00:00:02:00");
        MainActivity main = DevicePairingTest.startWithBluetooth();
        DeviceSettingsView sensor = pairBoth(main, computer, () -> SensorStore2.INSTANCE.getNickName(SPEED));
        android.widget.ViewFlipper flipper = ViewUtils.getParentFlipper(sensor);
        // row 3 is "16x1.5 1185mm"; then "enter mm" (row 0) opens the number picker (hundreds, then the rest): 2105
        for (int[] rowAndPositions : new int[][] {{3}, {0, 20, 5}}) {
            TireCircumferenceView tire = ComputerPagesTest.open(sensor, R.id.button_tire, TireCircumferenceView.class);
            assertTrue(tire.findViewById(R.id.button_mm).performClick());
            for (int i = 0; i < rowAndPositions.length; i++) {
                idle();
                android.app.Dialog dialog = ShadowDialog.getLatestDialog();
                PickerScrollView drum = (PickerScrollView) find(dialog.getWindow().getDecorView(), DrumPicker.class).scrollers.get(i == 0 ? 0 : i - 1);
                drum.snapToItem(rowAndPositions[i] * drum.itemHeight);
                if (i == 0 || i == 2) assertTrue(dialog.findViewById(android.R.id.button1).performClick());
            }
            int mm = rowAndPositions.length == 1 ? 1185 : 2105;
            idle();
            assertEquals(mm + "", ((TextView) tire.findViewById(R.id.button_mm)).getText().toString());
            int sent = computer.written(Computer.base(0x4027)).size();
            main.functionView.getButton().performClick();
            // a sync of the computer's list that overlaps may write the sensor too, before or after
            DevicePairingTest.settle("sent and back", () -> computer.written(Computer.base(0x4027)).stream().skip(sent).anyMatch(value -> ComputerSettingsTest.holds(value, mm))
                    && flipper.getCurrentView() == sensor);
            assertEquals(mm, SensorStore2.INSTANCE.prefs.getInt(SPEED + "-Wheel", 0));
        }
    }

    /** In the computer's sensor selection, the speed/cadence sensor picked for speed is stored for the computer, sent to it, and the page goes back. */
    @Test
    public void sensorPickedInTheComputersSelectionIsStoredAndSent() throws Exception {
        Computer computer = Computer.near(Computer.Model.GPS200, "C0:00:00:00:02:00");
        MainActivity main = DevicePairingTest.startWithBluetooth();
        DeviceSettingsView page = pairBoth(main, computer, () -> SensorStore2.INSTANCE.getNickName(computer.address));
        android.widget.ViewFlipper flipper = ViewUtils.getParentFlipper(page);
        View select = ComputerPagesTest.open(page, R.id.button_select_sensor, View.class);
        // the page told the computer that the phone is at work; a pick is sent once the computer answers that it took that
        DevicePairingTest.settle("the computer taken", () -> (RideState.INSTANCE.computeFlags(computer.address) & RideState.FLAG_NOT_ACTIVE) == 0);
        assertTrue(row(select, SensorStore2.INSTANCE.getNickName(SPEED)).performClick());
        int written = computer.written(Computer.base(0x4095)).size();
        main.functionView.getButton().performClick();
        // the sensor list exchange (1, then 0 on 4095) ran and the page went back
        DevicePairingTest.settle("sent and back", () -> computer.written(Computer.base(0x4095)).size() >= written + 2
                && computer.lastWritten(Computer.base(0x4095))[0] == 0 && flipper.getCurrentView() == page);
        assertEquals(SPEED, SensorStore2.INSTANCE.prefs.getString(computer.address + "-SelectedSpdSensor", null));
        synchronized (computer.sensors) {
            // the sensor's entry: its number, then its address from the last byte
            assertTrue(computer.sensors.stream().anyMatch(entry -> java.util.Arrays.equals(entry, 0, 6, new byte[] {2, 0, 0, 0, 0, 0x5E}, 0, 6)));
        }
    }

    /** The status byte (field 0x2000) of a display packet on 4053 (a header: flags, sequence, 24-bit field mask; then the fields in bit order), or -1. */
    static int statusFlags(byte[] packet) {
        int mask = packet.length < 5 ? 0 : (packet[2] & 0xff) | (packet[3] & 0xff) << 8 | (packet[4] & 0xff) << 16;
        int at = 5;
        for (int bit = 0; bit < 13; bit++) at += (mask & 1 << bit) != 0 ? RecordEncoder.BIT_WIDTHS[bit] : 0;
        return (mask & 0x2000) != 0 && at < packet.length ? packet[at] & 0xff : -1;
    }

    /**
     * The SC-100B and a Di2 unit paired and connected: the computer's display packets carry the unit's DI2 mode
     * and value; on the unit's Di2 switch page the switch turned off is stored, the packets carry the new value, and the
     * page goes back.
     */
    @Test
    public void di2SwitchTurnedOffIsStoredAndReachesTheComputersDisplayPackets() throws Exception {
        Computer computer = Computer.near(Computer.Model.SC100B, "C0:00:00:00:02:00");
        standin.device.Sensor.near(standin.device.Sensor.Kind.DI2, DI2);
        MainActivity main = DevicePairingTest.startWithBluetooth();
        DeviceSettingsView page = ComputerJobsTest.connectAndOpen(main, computer, () -> SensorStore2.INSTANCE.getNickName(DI2), 2);
        android.widget.ViewFlipper flipper = ViewUtils.getParentFlipper(page);
        // the stored block (mode 3, value 9): no 64 for mode 2, the value shifted left by 2
        DevicePairingTest.settle("the DI2 value in the status byte", () -> computer.written(Computer.base(0x4053)).stream().anyMatch(packet -> statusFlags(packet) >= 0 && (statusFlags(packet) & ~1) == 9 << 2));
        Di2SwitchView di2 = ComputerPagesTest.open(page, R.id.button_di2_switch, Di2SwitchView.class);
        SlideSwitch slide = di2.findViewById(R.id.slide);
        assertTrue(slide.isChecked());
        slide.setCurrentItem(slide.checkedPosition ^ 1);
        idle();
        int sent = computer.written(Computer.base(0x4053)).size();
        main.functionView.getButton().performClick();
        DevicePairingTest.settle("the new value sent and back", () -> computer.written(Computer.base(0x4053)).stream().skip(sent)
                .anyMatch(packet -> statusFlags(packet) >= 0 && (statusFlags(packet) & ~1) == 8 << 2) && flipper.getCurrentView() == page);
        assertEquals(8, SensorStore2.INSTANCE.loadDi2Setting(DI2).blockByteB);
    }

    /** With the stand-in computer paired and connected, Target altitude opens from the Trip page's quick settings. */
    @Test
    public void targetAltitudeOpensFromTheTripPagesQuickSettings() throws Exception {
        Computer computer = Computer.near(Computer.Model.GPS200, "C0:00:00:00:02:00");
        MainActivity main = DevicePairingTest.startWithBluetooth();
        DevicePairingTest.pair(main, 1);
        DevicePairingTest.await("connected", () -> computer.address.equals(RideState.INSTANCE.selectedAddress));
        TripDetailView trip = find(tapMenu(main, R.id.button_trip).currentView, TripDetailView.class);
        trip.pager.setCurrentItem(1);
        idle();
        assertTrue(trip.functionView.getQuickSettingButton().isShown());
        assertTrue(trip.functionView.getQuickSettingButton().performClick());
        idle();
        android.widget.ViewFlipper flipper = ViewUtils.getParentFlipper(trip);
        assertTrue(flipper.getCurrentView().findViewById(R.id.button_target_altitude).performClick());
        idle();
        TargetAltitudeView altitude = (TargetAltitudeView) flipper.getCurrentView();
        assertEquals(computer.address, altitude.target.address);
        assertEquals(main.getString(R.string.target_altitude), main.functionView.getTextView().getText().toString());
    }
}
