/*
 * Page for choosing the speed unit (km/h or mph) as a radio group. setup2 wires the header back
 * button, styles both radios and checks the one that matches the stored units. refresh records the
 * stored value so isChanged can compare against it later. saveUnit sends the unit with the sensor
 * lists to the settings bus. writeToCc either returns to the previous page when no computer is
 * selected, or shows a progress dialog and sends the unit to the computer. release removes the
 * listeners that setup2 added.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fenmeno.cycling.R;

import app.ble.SensorStore2;
import app.compat.FragmentManagerDelegate;
import app.core.MultiRoleHelper;
import app.core.MultiTaskHandler;
import app.core2.LocalReceiverManager;
import app.core2.ViewUtils;
import app.cycling.callback.FitHeaderPacket;
import app.dialog.ProgressDialogFragment;
import app.trip2.DeviceController;
import app.trip2.RideState;
import app.trip2.SettingSender;
import app.trip2.SettingsStore;
import app.util.TypedHandler;

import java.util.ArrayList;

public final class SpeedUnitView extends RadioGroup implements ScreenController
{
    public FunctionView functionView;
    /**
     * The units value captured by refresh.
     */
    public int savedUnits;
    public MultiTaskHandler host;
    public DeviceController settings;
    public SpeedUnitView(Context context)
    {
        super(context);
    }

    public static boolean isChanged(SpeedUnitView s)
    {
        // Reads the store, not the radio selection, so it only sees changes already written to
        // SettingsStore.
        return s.get() != s.savedUnits;
    }

    public static void saveUnit(SpeedUnitView s)
    {
        int unit_id = s.get();
        DeviceController settings = s.settings;
        SensorStore2 cyclingComputer = SensorStore2.INSTANCE;
        ArrayList accessorySensors = cyclingComputer.accessorySensors;
        ArrayList sensorSets = cyclingComputer.sensorSets;
        // The unit and both sensor lists go out as one message, handed to runWhenBound on the
        // settings bus.
        TypedHandler message = new TypedHandler(unit_id, accessorySensors, sensorSets, 4);
        settings.bus.runWhenBound(message);
    }

    private int get()
    {
        int units = SettingsStore.INSTANCE.getUnits();
        // Negative stored values are clamped, so -1 reads as 0.
        return units < 0 ? 0 : units;
    }

    private int getCCStatus()
    {
        RideState state = RideState.INSTANCE;
        // 0 when no computer address is selected, otherwise the flags RideState computes for that
        // address.
        return state.selectedAddress == null ? 0 : state.computeFlags(state.selectedAddress);
    }

    public static int getCCStatusOf(SpeedUnitView s)
    {
        return s.getCCStatus();
    }

    public static void writeToCc(SpeedUnitView s)
    {
        int unit_id = s.get();
        IndexedHolder cc = new IndexedHolder(s, 0);
        MultiTaskHandler host = s.host;
        Context context = (Context) host.context;
        LocalReceiverManager broadcaster = new LocalReceiverManager(context, "Activity");
        RideState state = RideState.INSTANCE;
        // Without a selected address nothing is written and the view just returns to the previous
        // page of its parent flipper.
        if (state.selectedAddress == null)
        {
            PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(s), null, false, false, false);
            return;
        }
        else
        {
            String message = context.getString(R.string.mes_saving_to_cc);
            ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(0, message, null);
            // Not cancelable, so a back press cannot dismiss it while the write is pending.
            dialog.setCancelable(false);
            dialog.showNowIn(context, (FragmentManagerDelegate) host.listener);
            // The result receiver is registered before the packet is sent and is given the dialog
            // and its own broadcaster.
            broadcaster.register("ACTION_CC_RD500B_COMPUTER_SETTING_WRITE", new MultiRoleHelper(host, dialog, cc, broadcaster, 26));
            broadcaster.registerWithSystem();
            FitHeaderPacket message2 = new FitHeaderPacket(unit_id, 4);
            SettingSender.instance.dispatcher.runWhenBound(message2);
            return;
        }
    }

    @Override
    public final void release()
    {
        // Reverses setup2 by clearing the back-button and checked-change listeners.
        View button = functionView.getButton();
        button.setOnClickListener(null);
        SpeedUnitView radio = this;
        radio.setOnCheckedChangeListener(null);
    }

    @Override
    public final void onPageEvent(Object payload)
    {
    }

    @Override
    public final void onMove(Direction screenDirection)
    {
    }

    @Override
    public final void refresh(Object state)
    {
        // Snapshot used later by isChanged.
        savedUnits = get();
    }

    @Override
    public final void setup2()
    {
        functionView.setTitle(R.string.units);
        View button = functionView.getButton();
        button.setOnClickListener(new ClickHandler3(this, 2));
        button.setBackgroundResource(R.drawable.i11_btn_back);
        RadioButton radio = (RadioButton)super.findViewById(R.id.button_kmh);
        ViewUtils.setBackgroundKeepPadding(radio, R.drawable.window_top);
        radio = (RadioButton)super.findViewById(R.id.button_mph);
        ViewUtils.setBackgroundKeepPadding(radio, R.drawable.window_bottom);
        SpeedUnitView r = this;
        // The listener is set before check, so the initial check also notifies
        // OptionCheckListener.
        r.setOnCheckedChangeListener(new OptionCheckListener(this, 11));
        SettingsStore settings = SettingsStore.INSTANCE;
        // Only a stored value of 1 selects mph. Anything else, negatives included, shows km/h.
        int id = settings.getUnits() == 1 ? R.id.button_mph : R.id.button_kmh;
        r.check(id);
    }

    @Override
    public final void onAttachedToWindow()
    {
        super.onAttachedToWindow();
    }

    @Override
    public final void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
    }

    public void setFunctionView(FunctionView v)
    {
        this.functionView = v;
    }

}
