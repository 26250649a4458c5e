package com.fenmeno.cycling;

import static com.fenmeno.cycling.DevicePairingTest.settle;
import static com.fenmeno.cycling.MainNavigationTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;

import app.core2.ViewUtils;
import app.trip2.SettingsStore;
import app.ui.DestinationPlanView;
import app.ui.DeviceSettingsView;
import app.ui.NavigationRouteView;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;

import playservices.MapsModule;
import standin.WebStandIn;
import standin.device.Computer;

/** From the connected computer's settings, Navigation: a place search on the web stand-in, its message for no match, two places chosen as destinations and written to the computer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = {MainActivityStartTest.PlayServicesOnPhone.class, MainActivityStartTest.MapsModuleOnPhone.class, ComputerPagesTest.SlidingPages.class})
public class ComputerPagesTest {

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

    static void search(DestinationPlanView plan, String text) {
        plan.searchEditText.setText(text);
        plan.searchEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void navigationSearchFindsPlacesAndSendsTheChosenDestinations() throws Exception {
        WebStandIn.start();
        Computer computer = Computer.near(Computer.Model.GPS200, "C0:00:00:00:02:00");
        DeviceSettingsView settings = ComputerJobsTest.connectAndOpen(DevicePairingTest.startWithBluetooth(), computer, R.string.product_gps200);
        NavigationRouteView route = open(settings, R.id.button_navigation, NavigationRouteView.class);
        DestinationPlanView plan = open(route, R.id.button_destination, DestinationPlanView.class);
        // the phone is online, as the host tells the app
        ConnectivityManager network = (ConnectivityManager) plan.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(network).getNetworkCallbacks()) {
            callback.onAvailable(network.getActiveNetwork());
        }

        search(plan, "Nowhere");
        String noMatch = plan.getContext().getString(R.string.mes_navigation_api_error);
        settle("no match: the app's message", () -> message(noMatch) != null);
        message(noMatch).dismiss();

        search(plan, "o Station");
        settle("two places found", () -> plan.mapController.destinationMarkers.size() == 2);
        Field delegate = Marker.class.getDeclaredField("zza");
        delegate.setAccessible(true);
        for (Marker marker : (ArrayList<Marker>) plan.mapController.destinationMarkers) {
            MapsModule.tap("setOnInfoWindowClickListener", delegate.get(marker));
        }
        int chosen = 0;
        for (Marker marker : (ArrayList<Marker>) plan.mapController.destinationMarkers) chosen += marker.getAlpha() == 1f ? 1 : 0;
        assertEquals("both chosen", 2, chosen);
        // back on the route page the two are kept as the computer's destinations, and written to it once the page has slid in
        assertTrue(plan.findViewById(R.id.button_decision).performClick());
        assertTrue(route.pendingSave);
        assertEquals(2, SettingsStore.INSTANCE.getDestinations().size());
        settle("the destinations written to the computer", () -> !computer.written(Computer.base(0x4092)).isEmpty());
        // as the count, then each latitude and longitude in 1e-7 degrees: Kyoto Station and Tokyo Station
        ByteBuffer sent = ByteBuffer.wrap(computer.lastWritten(Computer.base(0x4092))).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(2, sent.get(0));
        assertEquals(Set.of(349858L, 356812L), Set.of(Math.round(sent.getInt(1) / 1000.0), Math.round(sent.getInt(9) / 1000.0)));
    }

    /**
     * Robolectric's own ViewAnimator shadow shows a page without its slide; with the real one the
     * page slides, Robolectric runs the slide on the clock, and at its end the page hears that it
     * has slid in (PageTransitions.pageState), as on a phone.
     */
    @Implements(ViewAnimator.class)
    public static class SlidingPages extends ShadowViewGroup {
    }

}
