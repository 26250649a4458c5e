package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.broadcast.ServiceBinding;
import app.trip2.DeviceController;
import app.trip2.SettingsStore;

import com.fenmeno.cycling.MainActivity;
import com.fenmeno.cycling.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * General settings: the units page that GeneralHomeView's
 * PageViewFactory builds, saving through SettingsStore as MainActivity sets it up.
 */
@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsPagesTest {

    private MainActivity activity;
    private GeneralHomeView home;
    private final List<Intent> unitsChanged = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).get();
        SettingsStore.INSTANCE.activity = activity;
        SettingsStore.INSTANCE.prefs = activity.getSharedPreferences("general", 0);
        DeviceController settings = new DeviceController(activity, null, null, null);
        settings.context2 = activity;
        settings.bus = new ServiceBinding(activity);
        home = new GeneralHomeView(activity, null, settings);
        home.setFunctionView(new FunctionView(activity, null));
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                unitsChanged.add(intent);
            }
        }, new IntentFilter("ACTION_UNITS_CHANGED"));
    }

    private <T> T page(int type) {
        @SuppressWarnings("unchecked")
        T view = (T) new PageViewFactory(home, type).getContentView();
        ((ScreenController) view).refresh(null);
        ((ScreenController) view).setup2();
        return view;
    }

    @Test
    public void choosingMphStoresMilesAndTellsTheApp() {
        SpeedUnitView units = page(2);
        // Never set: km/h is shown.
        assertEquals(R.id.button_kmh, units.getCheckedRadioButtonId());

        units.check(R.id.button_mph);

        assertEquals(1, SettingsStore.INSTANCE.getUnits());
        assertTrue(SpeedUnitView.isChanged(units));
        shadowOf(Looper.getMainLooper()).idle();
        Intent last = unitsChanged.get(unitsChanged.size() - 1);
        assertTrue(last.getBooleanExtra("mileAndFeet", false));
        // Reopened, the page shows the stored choice.
        assertEquals(R.id.button_mph, ((SpeedUnitView) page(2)).getCheckedRadioButtonId());
    }
}
