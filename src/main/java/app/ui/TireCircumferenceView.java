/*
 * Settings page for a sensor's wheel circumference in millimetres. Its button shows the length
 * from the DeviceInfo given to the first refresh with non-null args, or 2096 when that length is
 * 0. The static helpers open an item picker of tire sizes or a number picker for the length, each
 * after registering a local receiver for its result action. A chosen size or length is written to
 * the DeviceInfo and the button, and saved in SensorStore2's preferences under the sensor address
 * plus "-Wheel" when that address already has an entry there. Each saved change marks the page
 * dirty until the next refresh, and refresh must run before setup2 or either picker, since they
 * read wheelData.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.fenmeno.cycling.R;

import java.text.MessageFormat;
import java.text.ParseException;

import app.ble.SensorStore2;
import app.ble.protocol.TireSizeTable;
import app.compat.FragmentManagerDelegate;
import app.core.MultiTaskHandler;
import app.core2.LocalReceiverManager;
import app.dialog.ItemPickerDialogFragment;
import app.dialog.NumberPickerDialogFragment;
import app.res.ResourceUtil;
import app.sensor.DeviceInfo;
import app.trip2.DeviceSettingsManager;
import ble.protocol.StringResolver;

public final class TireCircumferenceView extends LinearLayout implements ScreenController {
    public final FragmentManagerDelegate host;
    public final DeviceSettingsManager prefs;
    public final MultiTaskHandler controllerHelper;
    public FunctionView functionView;
    public DeviceInfo wheelData;
    /**
     * Set by every saved change and cleared by each refresh.
     */
    public boolean dirty;

    public TireCircumferenceView(Context context, FragmentManagerDelegate host, DeviceSettingsManager prefs) {
        super(context);
        this.host = host;
        this.prefs = prefs;
        this.controllerHelper = new MultiTaskHandler(context, host, prefs, 4);
        setup(context);
    }

    public void setFunctionView(FunctionView v) {
        this.functionView = v;
    }

    @Override
    public final void onPageEvent(Object args) {
    }

    @Override
    public final void setup2() {
        // setFunctionView must be called before setup2, or getButton throws a
        // NullPointerException.
        View back = this.functionView.getButton();
        // SyncClickListener type 0 serves the back button and type 1 the length button.
        back.setOnClickListener(new SyncClickListener(this, 0));
        back.setBackgroundResource(R.drawable.i11_btn_back);
        this.functionView.setTitle(R.string.tire_circumference);
        Button button_mm = (Button) findViewById(R.id.button_mm);
        button_mm.setOnClickListener(new SyncClickListener(this, 1));
        // Concatenating with "" turns the int into text, so 2096 becomes "2096".
        button_mm.setText(getWheelLength() + "");
    }

    private int getWheelLength() {
        int mm = this.wheelData.wheel;
        // A stored 0 is shown and offered to the picker as 2096, while the field itself stays 0
        // until a value is chosen.
        if (mm == 0) {
            return 2096;
        }
        return mm;
    }

    @Override
    public final void refresh(Object args) {
        // Only the first non-null args is kept. Later refreshes keep the same DeviceInfo and only
        // clear dirty.
        if (this.wheelData == null) {
            this.wheelData = (DeviceInfo) args;
        }
        this.dirty = false;
    }

    @Override
    public final void release() {
        // Detaches both click listeners that setup2 attached.
        this.functionView.getButton().setOnClickListener(null);
        ((Button) findViewById(R.id.button_mm)).setOnClickListener(null);
    }

    @Override
    public final void onMove(Direction dir) {
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public static void showTireSizePicker(TireCircumferenceView view) {
        LocalReceiverManager lbm = new LocalReceiverManager(view.getContext(), "Activity");
        // The receiver is registered before the dialog is shown and is handed the same manager;
        // type 0 here pairs with type 1 in the number picker below.
        lbm.register("ACTION_ITEM_PICKER_DIALOG_RESULT", new ActionReceiver(view, lbm, 0));
        lbm.registerWithSystem();

        String button1 = view.getContext().getString(R.string.dialog_done);
        String button2 = view.getContext().getString(R.string.dialog_cancel);
        String[] items = TireSizeTable.sizes;
        ItemPickerDialogFragment picker = new ItemPickerDialogFragment();
        Bundle args = new Bundle();
        args.putStringArray("items", items);
        args.putInt("number", 0);
        args.putString("button1", button1);
        args.putString("button2", button2);
        picker.setArguments(args);
        Context context = view.getContext();
        String tag = StringResolver.resolve(context, StringResolver.itemPickerKey);
        androidx.media.a_2.i(view.host, tag);
        androidx.media.a_2.Q(picker, view.host, StringResolver.resolve(context, StringResolver.itemPickerKey));
    }

    public static void showWheelLengthPicker(TireCircumferenceView view) {
        LocalReceiverManager lbm = new LocalReceiverManager(view.getContext(), "Activity");
        lbm.register("ACTION_NUMBER_PICKER_DIALOG_RESULT", new ActionReceiver(view, lbm, 1));
        lbm.registerWithSystem();

        String button1 = view.getContext().getString(R.string.dialog_done);
        String button2 = view.getContext().getString(R.string.dialog_cancel);
        String unit = view.getContext().getString(R.string.mm);
        // The number picker starts at getWheelLength(), so at 2096 when no length is stored, and
        // shows the mm unit label.
        NumberPickerDialogFragment.newInstance(NumberPickerDialogFragment.PickerType.N100_3999, view.getWheelLength(), null, button1, button2, unit).showIn(view.getContext(), view.host);
    }

    /**
     * Static wrappers forward to the private setters; tableIndex is an index into
     * TireSizeTable.sizes.
     */
    public static void applyTableSize(TireCircumferenceView view, int tableIndex) {
        view.setWheelLengthFromTable(tableIndex);
    }

    public static void applyWheelLength(TireCircumferenceView view, int length) {
        view.setWheelLength(length);
    }

    private void setWheelLength(int length) {
        this.wheelData.wheel = length;
        ((Button) findViewById(R.id.button_mm)).setText("" + length);

        String id = this.wheelData.address;
        SensorStore2 holder = SensorStore2.INSTANCE;
        // The length is only persisted if the address already has a string entry in SensorStore2's
        // prefs; otherwise the change lives only in memory and on screen.
        if (!(holder.prefs.getString(id, null) == null)) {
            SharedPreferences.Editor e = holder.prefs.edit();
            e.putInt(id + "-Wheel", length);
            // commit writes the preference synchronously on the calling thread.
            e.commit();
        }
        this.dirty = true;
    }

    private void setWheelLengthFromTable(int tableIndex) {
        // Index 0 keeps the default 2096 without reading the table.
        int mm = 2096;
        if (tableIndex != 0) {
            // The last word of a table entry holds the circumference as "<n>mm"
            String sizeStr = TireSizeTable.sizes[tableIndex];
            String[] parts = sizeStr.split(" ");
            // For example, an entry whose last word is "2100mm" is matched by the pattern and
            // gives the text "2100", which parses to 2100.
            String last = parts[parts.length - 1];
            MessageFormat mf = new MessageFormat("{0}mm");
            // mm is reset first, so when parsing throws ParseException a length of 0 is saved; the
            // button then shows "0", while getWheelLength reports 2096.
            mm = 0;
            try {
                mm = Integer.parseInt((String) mf.parse(last)[0]);
            } catch (ParseException e) {
            }
        }
        this.setWheelLength(mm);
    }

    private void setup(Context context) {
        // Vertical layout with equal padding on all sides, and the tire layout is inflated into
        // this view so findViewById can later reach button_mm.
        setOrientation(1);
        int margin = getResources().getDimensionPixelSize(R.dimen.default_margin);
        setPadding(margin, margin, margin, margin);
        View.inflate(context, R.layout.device_peripheral_speed_tire_c, this);
        setBackgroundColor(ResourceUtil.getColor(getContext(), R.color.base));
    }
}
