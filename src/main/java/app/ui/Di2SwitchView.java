/*
 * Screen for a Di2 switch's settings. refresh loads the device's stored setting block and raw
 * switch information, setup2 builds the slide switch and the list from them, and release undoes
 * what setup2 set up. setFunctionView, setOperationView and setFunctionViewHeight must run before
 * setup2, which reads their values. setup2 hides the operation view and remembers its visibility
 * so release can restore it. isSwitchEnabled decodes one switch's enabled bit from rawData, and
 * treats missing data as enabled.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.ble.SensorStore2;
import app.compat.FragmentManagerDelegate;
import app.core2.ViewUtils;
import app.list.ItemClickDispatcher;
import app.res.ResourceUtil;
import app.sensor.ByteTriple;
import app.sensor.DeviceInfo;
import app.sensor.SensorBlock;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.widget.ClickDispatcher;
import com.fenmeno.cycling.widget.SlideSwitch;

public final class Di2SwitchView extends LinearLayout implements ScreenController {
    public static final int[] DI2_SWITCH_LABELS = new int[]{R.string.function_list_di2switch_none,
            R.string.function_list_di2switch_screen_switching_normal,
            R.string.function_list_di2switch_screen_switching_reversed,
            R.string.function_list_di2switch_trip_measurement_pause,
            R.string.function_list_di2switch_input_lap,
            R.string.function_list_di2switch_navigation_display};

    public final ActionHost helper;

    public DeviceInfo device;
    /**
     * Raw switch information from the store; it is null until refresh has seen a DeviceInfo, and
     * isSwitchEnabled then reports every switch as enabled.
     */
    public byte[] rawData;
    public ByteTriple[] switchSettings;
    public boolean slideOn;
    public ListView listView;
    public FunctionListView functionListView;
    public FunctionView functionView;
    public OperationView view;
    public int viewHeight;
    /**
     * The visibility the operation view had before setup2 hid it, restored by release.
     */
    public int savedVisibility;

    public Di2SwitchView(Context context, FragmentManagerDelegate fragmentManager) {
        super(context);
        this.helper = new ActionHost(context, fragmentManager, 18);
        setOrientation(VERTICAL);

        inflate(getContext(), R.layout.device_peripheral_di2_switch, this);
        setBackgroundColor(ResourceUtil.getColor(getContext(), R.color.base));
    }

    public static boolean isSwitchEnabled(Di2SwitchView view, int switchX) {
        byte[] data = view.rawData;
        if (data != null) {
            // Each group of three switches shares one 5-byte block whose first byte holds their
            // bits. For example, switchX 4 gives offset (4 / 3) * 5 = 5 and remainder 1, so it
            // tests bit value 4 of data[5].
            int byteOffset = (switchX / 3) * 5;
            // A switch whose byte lies beyond the data counts as disabled, unlike the null case
            // below, which counts as enabled.
            if (byteOffset >= data.length) {
                return false;
            }
            // Remainders 0, 1 and 2 map to bit values 1, 4 and 2, in that order. A negative
            // switchX gives a negative remainder and falls through to false.
            int remainder = switchX % 3;
            if (remainder == 0) {
                return (data[byteOffset] & 1) != 0;
            } else if (remainder == 1) {
                return (data[byteOffset] & 4) != 0;
            } else if (remainder == 2) {
                return (data[byteOffset] & 2) != 0;
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public void release() {
        functionView.setEnabledSimpleMode(false);

        functionView.getButton().setOnClickListener(null);

        // The operation view is optional; when it is set, it gets back the visibility saved in
        // setup2.
        if (view != null) {
            view.setVisibility(savedVisibility);
        }

        SlideSwitch slideSwitch = (SlideSwitch) findViewById(R.id.slide);
        slideSwitch.setListener(null);

        // listView is assigned only in setup2, so release must not run before setup2.
        ListView listView = this.listView;
        listView.setOnItemClickListener(null);

        FunctionListView functionListView = this.functionListView;
        if (functionListView != null) {
            functionListView.setListener(null);
        }
    }

    @Override
    public void onPageEvent(Object obj) {
    }

    @Override
    public void refresh(Object obj) {
        if (obj instanceof DeviceInfo) {
            DeviceInfo deviceInfo = (DeviceInfo) obj;
            this.device = deviceInfo;
            String deviceId = deviceInfo.address;
            SensorBlock setting = SensorStore2.INSTANCE.loadDi2Setting(deviceId);
            byte[] switchInfo = SensorStore2.INSTANCE.getDi2SwitchInformation(deviceId);
            // The slide state is bit value 1 of blockByteB: 0x03 gives on and 0x02 gives off.
            this.slideOn = (setting.blockByteB & 1) != 0;
            ByteTriple[] triples = setting.triples;
            // The array is rebuilt from each element's clone() result, so the screen works on its
            // own array rather than the one held by the loaded block.
            ByteTriple[] cloned = new ByteTriple[triples.length];
            for (int i = 0; i < cloned.length; i++) {
                cloned[i] = triples[i].clone();
            }
            this.switchSettings = cloned;
            this.rawData = switchInfo;
        }
    }

    @Override
    public void onMove(Direction direction) {
        if (direction == Direction.In) {
        }
    }

    @Override
    public void setup2() {
      
        functionView.setTitle(R.string.di2_switch);
        // Simple mode is switched on here and switched off again in release.
        functionView.setEnabledSimpleMode(true);

        View menuButton = functionView.getButton();

        menuButton.setOnClickListener(new ClickDispatcher(this, 22));
        menuButton.setBackgroundResource(R.drawable.i11_btn_back);

        View quickSettingButton = functionView.getQuickSettingButton();
        quickSettingButton.setVisibility(INVISIBLE);

        if (view != null) {
            savedVisibility = view.getVisibility();
            view.setVisibility(INVISIBLE);
        }

        // The spacer is full width (-1 is MATCH_PARENT) and as tall as the value given to
        // setFunctionViewHeight, or 0 if that was never called.
        findViewById(R.id.space).setLayoutParams(new LinearLayout.LayoutParams(-1, viewHeight));

        ViewUtils.setBackgroundKeepPadding(
                (ViewGroup) findViewById(R.id.group_switch),
                R.drawable.window);

        SlideSwitch slideSwitch = (SlideSwitch) findViewById(R.id.slide);
        // The checked state comes from refresh; without an earlier DeviceInfo it stays false.
        slideSwitch.setChecked(this.slideOn);
        slideSwitch.setListener(new SaveDialogCallback(this));

        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(new DetailListAdapter(this, 1));
        listView.setOnItemClickListener(new ItemClickDispatcher(this, 3));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void setFunctionListView(FunctionListView functionListView) {
        this.functionListView = functionListView;
    }

    public void setFunctionView(FunctionView functionView) {
        this.functionView = functionView;
    }

    public void setFunctionViewHeight(int height) {
        this.viewHeight = height;
    }

    public void setOperationView(OperationView operationPanel) {
        this.view = operationPanel;
    }
}
