/*
 * Builds a vertical screen that lists stored sensor devices in speed, heart rate and cadence
 * sections. In each section, a row's button is checked when its address matches the saved choice
 * for that section. refresh takes a DeviceInfo, finds its stored sensor set in SensorStore2 and
 * copies the three saved names into values and savedValues. setup2 titles the function view, wires
 * its button and calls refreshDevices, which rebuilds every row from savedValues, so the check
 * marks reflect whatever refresh stored before. Rows are kept as ButtonState records so that their
 * ellipsize layout listeners can be removed before the next rebuild.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import app.ble.SensorStore;
import app.ble.SensorStore2;
import app.compat.FragmentManagerDelegate;
import app.res.ResourceUtil;
import app.core.MultiTaskHandler;
import app.core2.ViewUtils;
import app.core2.EllipsizeListener;
import app.core2.LocalReceiverManager;
import app.cycling.callback.DispatchReceiver;
import app.sensor.DeviceInfo;
import app.trip2.DeviceSettings;
import app.trip2.DeviceSettingsManager;
import app.trip2.RideState;
import ble.protocol.TypeFlags;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.CCSensorSet;
import com.fenmeno.cycling.widget.CButton;
import com.fenmeno.cycling.widget.ClickDispatcher;
import com.fenmeno.cycling.widget.ShrinkedTextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public final class SensorSelectView2 extends LinearLayout implements ScreenController {
    public static final int NONE = 0;

    /**
     * Created against the "Activity" name and unregistered in onDetachedFromWindow.
     */
    public final LocalReceiverManager receiver;
    public final MultiTaskHandler helper;
    public final DeviceSettingsManager model;
    /**
     * ButtonState entries for every device row currently shown, kept so that each row's
     * EllipsizeListener can be detached from its button's ViewTreeObserver.
     */
    public final ArrayList rows;
    // currently selected device
    public DeviceInfo selected;
    /**
     * Saved choice per slot: 0 speed, 1 cadence, 2 heart rate. This matches the log labels in
     * refresh and the indices passed to addSensorRows.
     */
    public final String[] savedValues;
    public final String[] values;
    public FunctionView functionView;
    public DeviceSettings presenter;    // is made each time a device is passed in

    public SensorSelectView2(Context context, FragmentManagerDelegate manager, DeviceSettingsManager model) {
        super(context);
        new DispatchReceiver(this, 21);
        new HashSet();
        new ArrayList();
        rows = new ArrayList();
        new Handler(Looper.getMainLooper());
        values = new String[3];
        savedValues = new String[3];
        receiver = new LocalReceiverManager(getContext(), "Activity");
        this.model = model;
        helper = new MultiTaskHandler(context, manager, model, 4);
        // setup inflates the layout into this view, and findViewById in refreshDevices relies on
        // that content being present.
        setup(context);
    }

    private void setup(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.default_margin);
        setPadding(0, padding, 0, padding);
        // -1 is MATCH_PARENT, so the view fills its parent in both directions.
        setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        View.inflate(context, R.layout.device_peripheral_cc_select_sensor, this);
        setBackgroundColor(ResourceUtil.getColor(getContext(), R.color.base));
    }

    @Override
    public final void release() {
        // functionView must have been set through setFunctionView first, or this throws
        // NullPointerException.
        functionView.getButton().setOnClickListener(null);
    }

    public void setFunctionView(FunctionView functionView) {
        this.functionView = functionView;
    }

    public void setSlideView(SlidePanel panel) {
    }

    /**
     * Ignores anything that is not a DeviceInfo. The first stored set whose label equals the device
     * id wins. If none matches, values and savedValues keep whatever they held before.
     */
    @Override
    public final void refresh(Object object) {
        if (object instanceof DeviceInfo) {
            selected = ((DeviceInfo) object);
            presenter = new DeviceSettings(selected.address, 2);
            // find the stored sensor set of this device
            Iterator iterator = SensorStore2.INSTANCE.sensorSets.iterator();
            CCSensorSet inSet;
            while (true) {
                if (iterator.hasNext()) {
                    inSet = ((CCSensorSet) iterator.next());
                    if (inSet.label.equals(selected.address)) {
                        break;
                    }
                } else {
                    inSet = null;
                    break;
                }
            }
            if (inSet != null) { // take over the stored sensor names
                // Copies exactly three entries, so sensorNames must hold at least three or
                // arraycopy throws IndexOutOfBoundsException.
                System.arraycopy(inSet.sensorNames, 0, values, 0, values.length);
                // savedValues gets its own copy of the contents, so later writes into values do
                // not change the saved choice.
                System.arraycopy(values, 0, savedValues, 0, values.length);
            }
            Log.e("a2", "spd " + this.savedValues[0]);
            Log.e("a2", "cdc " + this.savedValues[1]);
            Log.e("a2", "hr " + this.savedValues[2]);
            return;
        }
    }

    @Override
    public final void onPageEvent(Object object) {
    }

    @Override
    public final void onMove(Direction direction) {

    }

    @Override
    public final void setup2() {
        // Needs functionView to be set; the ClickDispatcher with code 18 becomes the listener of
        // the function button.
        functionView.setTitle(R.string.select_sensor);
        View button = functionView.getButton();
        button.setOnClickListener(new ClickDispatcher(this, 18));
        button.setBackgroundResource(R.drawable.i11_btn_back);
        refreshDevices();
    }

    public final void refreshDevices() {
        LinearLayout container = findViewById(R.id.group_devices);
        // This list feeds all three sections, and each section keeps only the devices whose
        // sensorName matches one of its type codes.
        ArrayList devices = SensorStore.loadDevices(false);
        int textColor = ResourceUtil.getColor(getContext(), R.color.black);
        int rowHeight = getResources().getDimensionPixelSize(R.dimen.default_height);
        int padding = getResources().getDimensionPixelSize(R.dimen.default_margin);

        float largeTextSize = getResources().getDimension(R.dimen.text_size_large);
        getResources().getDimension(R.dimen.text_size_medium);

        Drawable defaultDrawable = ResourceUtil.getDrawable(this.getContext(), R.drawable.i05_bar_grayonly_icon);
        defaultDrawable.setBounds(0, 0, defaultDrawable.getIntrinsicWidth(), defaultDrawable.getIntrinsicHeight());
        Drawable alertDrawable = ResourceUtil.getDrawable(this.getContext(), R.drawable.alert_arrow);
        alertDrawable.setBounds(0, 0, alertDrawable.getIntrinsicWidth(), alertDrawable.getIntrinsicHeight());
        Drawable checkDrawable = ResourceUtil.getDrawable(this.getContext(), R.drawable.i05_bar_balloon_check);
        checkDrawable.setBounds(0, 0, checkDrawable.getIntrinsicWidth(), checkDrawable.getIntrinsicHeight());
        Drawable uncheckDrawable = ResourceUtil.getDrawable(this.getContext(), R.drawable.uncheck);
        // Bounds are taken from the check drawable, so both marks occupy the same box whichever
        // one is shown.
        uncheckDrawable.setBounds(0, 0, checkDrawable.getIntrinsicWidth(), checkDrawable.getIntrinsicHeight());

        Iterator iterator;
        // Detach each old row's EllipsizeListener before the views are removed, so that no
        // listener stays registered on a discarded button's observer.
        for (iterator = rows.iterator(); iterator.hasNext(); ) {
            ButtonState data = (ButtonState) iterator.next();
            ViewTreeObserver observer = data.button.getViewTreeObserver();
            ViewUtils.removeLayoutListener(observer, data.listener);
        }
        container.removeAllViews();
        rows.clear();

        // The speed section lists ISC and SPD devices under a title joined from both sensor names
        // and checks against slot 0. Heart rate follows using slot 2, then cadence using slot 1.
        addSensorRows(new String[]{"ISC", "SPD"}, getContext().getString(R.string.speed_sensor) + getContext().getString(R.string.sound_delimiter)
                        + getContext().getString(R.string.speed_cadence_sensor),
                devices, savedValues[0], 0, container, largeTextSize, rowHeight, padding, textColor, checkDrawable, uncheckDrawable);

        addSensorRows(new String[]{"HR"}, getContext().getString(R.string.heart_rate_sensor),
                devices, savedValues[2], 2, container, largeTextSize, rowHeight, padding, textColor, checkDrawable, uncheckDrawable);

        addSensorRows(new String[]{"CDC"}, getContext().getString(R.string.cadence_sensor),
                devices, savedValues[1], 1, container, largeTextSize, rowHeight, padding, textColor, checkDrawable, uncheckDrawable);
    }

    /**
     * Adds a title and then one button per device whose sensorName equals any of typeCodes, and
     * styles the buttons as one stacked group. Devices appear in typeCodes order, then in list
     * order. With no match, nothing is added, not even the title. Each button gets a
     * DrawableSelectListener for this index and a ButtonState record in rows.
     */
    public final void addSensorRows(String[] typeCodes, String title, ArrayList<DeviceInfo> devices, String selectedCode, int index, LinearLayout parent, float textSize, int rowHeight, int padding, int textColor, Drawable selectedDrawable, Drawable unselectedDrawable) {
        RideState rideState = RideState.INSTANCE;
        ArrayList buttons = new ArrayList();
        for (String typeCode : typeCodes) {
            {
                for (DeviceInfo deviceData : devices) {
                    if (deviceData.sensorName.equals(typeCode)) {
                        // section title before the first matching device
                        if (buttons.isEmpty()) {
                            final ShrinkedTextView textView = new ShrinkedTextView(getContext(), (int) textSize);
                            textView.setText(title);
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                            // 19 is Gravity.CENTER_VERTICAL | Gravity.LEFT.
                            textView.setGravity(19);
                            textView.setTextColor(textColor);
                            parent.addView(textView, new LinearLayout.LayoutParams(-1, rowHeight));
                        }

                        ButtonState data = new ButtonState();
                        // When the device's characteristics are a known type, cut is minus
                        // device_text_padding_right; otherwise it is 0. EllipsizeListener receives
                        // cut together with the device name.
                        boolean isSupported = TypeFlags.isKnownType(deviceData.cedsCharacteristics);
                        int padding2 = getResources().getDimensionPixelSize(R.dimen.device_text_padding_right);
                        CButton button = new CButton(getContext());
                        data.button = button;
                        button.setText(deviceData.deviceName);
                        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                        String label = deviceData.deviceName;
                        float cut = isSupported ? -padding2 : 0;
                        TextUtils.TruncateAt truncateAt = TextUtils.TruncateAt.END;
                        Field field = ViewUtils.cachedTextLineField;
                        data.listener = new EllipsizeListener(button, label, cut);
                        ViewTreeObserver observer = button.getViewTreeObserver();
                        EllipsizeListener listener = data.listener;
                        // The listener is attached only when the button returns a non-null
                        // observer.
                        if (observer != null) {
                            observer.addOnGlobalLayoutListener(listener);
                        }

                        button.setGravity(19);
                        button.setTextColor(textColor);
                        String status = deviceData.address;
                        data.label = status;
                        data.index = index;
                        // The check mark goes to the device whose address equals the saved code; a
                        // null saved code checks none, since equals(null) is false.
                        Drawable drawable = status.equals(selectedCode) ? selectedDrawable : unselectedDrawable;
                        button.setCompoundDrawables(drawable, null, null, null);
                        button.setOnClickListener(new DrawableSelectListener(this, index, selectedDrawable, unselectedDrawable));
                        buttons.add(button);
                        rows.add(data);
                    }
                }
            }
        }

        // The backgrounds form one visual block. A single button uses window; otherwise the
        // buttons get top, centre and bottom pieces. For example, three buttons get window_top,
        // window_center and window_bottom.
        for (int j = 0; j < buttons.size(); ++j) {
            View itemView = (View) buttons.get(j);
            // If a button is a ViewGroup, its first child receives the background and padding
            // instead of the button itself.
            if (itemView instanceof ViewGroup) {
                itemView = ((ViewGroup) itemView).getChildAt(0);
            }

            if (buttons.size() > 1) {
                if (j == 0) {
                    itemView.setBackgroundResource(R.drawable.window_top);
                } else if (j == buttons.size() - 1) {
                    itemView.setBackgroundResource(R.drawable.window_bottom);
                } else {
                    itemView.setBackgroundResource(R.drawable.window_center);
                }
            } else {
                itemView.setBackgroundResource(R.drawable.window);
            }

            parent.addView((View) buttons.get(j), new LinearLayout.LayoutParams(-1, rowHeight));
            itemView.setPadding(padding, padding, padding, padding);

        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public final void onDetachedFromWindow() {
        // Drops the row records and unregisters the receiver created in the constructor before
        // detaching.
        rows.clear();
        receiver.unregisterFromSystem();
        super.onDetachedFromWindow();
    }
}
