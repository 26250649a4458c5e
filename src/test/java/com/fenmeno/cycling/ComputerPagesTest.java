package com.fenmeno.cycling;

import static com.fenmeno.cycling.DevicePairingTest.await;
import static com.fenmeno.cycling.MainNavigationTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.ViewFlipper;

import app.ble.SensorStore;
import app.core2.ViewUtils;
import app.sensor.DeviceInfo;
import app.trip2.RideState;
import app.trip2.SettingsStore;
import app.ble.SensorStore2;
import app.ui.AutoLapView;
import app.ui.DestinationPlanView;
import app.ui.DisplaySettingView;
import app.ui.SoundSettingView;
import com.fenmeno.cycling.widget.SlideSwitch;
import com.fenmeno.cycling.widget.DraggableButton;
import app.ui.FunctionListView;
import app.ui.LapPageSettingsView;
import app.ui.LapScreenSettingView;
import app.ui.DeviceSettingsView;
import app.ui.DeviceView;
import app.ui.NavigationRouteView;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import playservices.MapsModule;
import standin.WebStandIn;
import standin.device.Computer;

/** J28: from the connected computer's settings, Navigation: a place search on the web stand-in, its message for no match, two places chosen as destinations. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = {MainActivityStartTest.PlayServicesOnPhone.class, MainActivityStartTest.MapsModuleOnPhone.class})
public class ComputerPagesTest {

    static UUID base(int id) {
        return UUID.fromString(String.format("0000%04x-ca7e-4e00-8000-00805f9b34fb", id));
    }

    /** Pairs the stand-in computer from the Device page, waits for the link, and opens its settings page. */
    static DeviceSettingsView openComputer(Computer computer) throws Exception {
        MainActivity main = DevicePairingTest.startWithBluetooth();
        DeviceView page = DevicePairingTest.pair(main, 1);
        await("connected", () -> computer.address.equals(RideState.INSTANCE.selectedAddress) && RideState.INSTANCE.level == 80);
        String name = null;
        for (DeviceInfo device : (ArrayList<DeviceInfo>) SensorStore.loadDevices(false)) {
            if (device.address.equals(computer.address)) name = device.nickName;
        }
        View row = DevicePagesTest.row(page, name);
        assertTrue(DevicePagesTest.texts(page, new ArrayList<String>()).toString(), row != null && row.performClick());
        idle();
        return (DeviceSettingsView) ViewUtils.getParentFlipper(page).getCurrentView();
    }

    static <T extends View> T open(View from, int button, Class<T> type) {
        ViewFlipper flipper = ViewUtils.getParentFlipper(from);
        assertTrue(from.findViewById(button).performClick());
        idle();
        return type.cast(flipper.getCurrentView());
    }

    /** The dialog on screen that shows the text, or null. */
    static Dialog message(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && DevicePairingTest.shows(dialog.getWindow().getDecorView(), text)) return dialog;
        }
        return null;
    }

    static void search(DestinationPlanView plan, String text) throws Exception {
        plan.searchEditText.setText(text);
        plan.searchEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Thread.sleep(500);
        idle();
    }

    @Test
    public void navigationSearchFindsPlacesAndSendsTheChosenDestinations() throws Exception {
        WebStandIn.start();
        Computer computer = Computer.near(Computer.Model.GPS200, "C0:00:00:00:02:00");
        DeviceSettingsView settings = openComputer(computer);
        NavigationRouteView route = open(settings, R.id.button_navigation, NavigationRouteView.class);
        DestinationPlanView plan = open(route, R.id.button_destination, DestinationPlanView.class);
        // the phone is online, as the host tells the app
        ConnectivityManager network = (ConnectivityManager) plan.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(network).getNetworkCallbacks()) {
            callback.onAvailable(network.getActiveNetwork());
        }

        search(plan, "Nowhere");
        String noMatch = plan.getContext().getString(R.string.mes_navigation_api_error);
        await("no match: the app's message", () -> message(noMatch) != null);
        message(noMatch).dismiss();

        search(plan, "o Station");
        await("two places found", () -> plan.mapController.destinationMarkers.size() == 2);
        Field delegate = Marker.class.getDeclaredField("zza");
        delegate.setAccessible(true);
        for (Marker marker : (ArrayList<Marker>) plan.mapController.destinationMarkers) {
            MapsModule.tap("setOnInfoWindowClickListener", delegate.get(marker));
        }
        int chosen = 0;
        for (Marker marker : (ArrayList<Marker>) plan.mapController.destinationMarkers) chosen += marker.getAlpha() == 1f ? 1 : 0;
        assertEquals("both chosen", 2, chosen);
        // back on the route page the two are kept as the computer's destinations, to be written once it has slid in
        assertTrue(plan.findViewById(R.id.button_decision).performClick());
        settle("back on the route page", () -> ViewUtils.getParentFlipper(route).getCurrentView() == route);
        assertTrue(route.pendingSave);
        assertEquals(2, SettingsStore.INSTANCE.getDestinations().size());
    }

    /** Waits with the clock running as fast as the wall clock, so the app's write timeouts don't pass before the computer answers. */
    static void settle(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(what, condition.getAsBoolean());
    }
}
