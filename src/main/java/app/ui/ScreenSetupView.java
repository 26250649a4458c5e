/*
 * Settings page listing three screen sets. Each row shows the names of the set's enabled screens,
 * and an icon marks the set selected on the device. refresh with a DeviceInfo builds a
 * DeviceSettings reader for its address and fills the settings arrays; setup2 wires the title, row
 * and reset buttons, and release clears those listeners. setFunctionView must be called before
 * setup2 or release, and a DeviceInfo refresh must come before setup2, because both methods read
 * settingsReader.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.ScreenSetting;

import app.compat.FragmentManagerDelegate;
import app.core.MultiTaskHandler;
import app.core2.ViewUtils;
import app.res.ResourceUtil;
import app.sensor.Channel;
import app.sensor.DeviceInfo;
import app.trip2.DeviceSettings;
import app.trip2.DeviceSettingsManager;

public final class ScreenSetupView extends LinearLayout implements ScreenController {
    /**
     * screenSetNames labels the three rows; screenNames holds eight labels indexed by channel
     * position.
     */
    public static final int[] screenNames;
    public static final int[] screenSetNames;
    public FunctionView functionView;
    public FunctionListView functionListView;
    /**
     * The checked icon marks the selected set and the unchecked icon marks the others; the gray
     * icon is always the right-hand drawable.
     */
    public final Drawable checkedIcon;
    public final Drawable grayIcon;
    public final FragmentManagerDelegate host;
    public final MultiTaskHandler helper;
    public final Drawable uncheckedIcon;
    public final DeviceSettingsManager viewModel;
    public boolean loaded;
    /**
     * Screen set id read from the device settings on each DeviceInfo refresh.
     */
    public int selectedIndex;
    /**
     * Last touch x-coordinate, updated for every event dispatched to this view.
     */
    public int touchX;
    /**
     * One row per screen set, matching the three-element settings arrays.
     */
    public final FileItemView[] rows;
    /**
     * currentSettings is filled only on a DeviceInfo refresh. savedSettings is rebuilt on every
     * refresh and in setup2, and it is what the rows display.
     */
    public final ScreenSetting[] currentSettings;
    public final ScreenSetting[] savedSettings;
    public DeviceInfo deviceSetting;
    public DeviceSettings settingsReader;

    public ScreenSetupView(Context context, FragmentManagerDelegate fragmentManager, DeviceSettingsManager viewModel) {
        super(context);
        this.rows = new FileItemView[3];
        this.currentSettings = new ScreenSetting[3];
        this.savedSettings = new ScreenSetting[3];
        this.host = fragmentManager;
        this.viewModel = viewModel;
        // Helper code 4; DismissHandler uses its showSaveError.
        this.helper = new MultiTaskHandler(context, fragmentManager, viewModel, 4);
        this.setOrientation(1);
        View.inflate(this.getContext(), R.layout.device_peripheral_cc_screen_set, this);
        LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService("layout_inflater");
        final Drawable drawableCompat = ResourceUtil.getDrawable(this.getContext(), R.drawable.i05_bar_balloon_check);
        drawableCompat.setBounds(0, 0, drawableCompat.getIntrinsicWidth(), drawableCompat.getIntrinsicHeight());
        final Drawable uncheck = ResourceUtil.getDrawable(this.getContext(), R.drawable.uncheck);
        // The unchecked icon gets the checked icon's bounds, so both take the same space and the
        // row text does not shift when the selection moves.
        uncheck.setBounds(0, 0, drawableCompat.getIntrinsicWidth(), drawableCompat.getIntrinsicHeight());
        final Drawable gray = ResourceUtil.getDrawable(this.getContext(), R.drawable.i05_bar_grayonly_icon);
        gray.setBounds(0, 0, gray.getIntrinsicWidth(), gray.getIntrinsicHeight());
        this.checkedIcon = drawableCompat;
        this.uncheckedIcon = uncheck;
        this.grayIcon = gray;
        final LinearLayout
                linearLayout = (LinearLayout)this.findViewById(R.id.group_scroll);
        int i = 0;
        FileItemView fileItemView;
        // Builds one row per screen set and adds a divider between rows but not after the last
        // one, so three rows get two dividers.
        while (true) {
            FileItemView[] rows = this.rows;
            if (i >= rows.length) {
                break;
            }
            fileItemView = new FileItemView(this.getContext());
            fileItemView.getScreenTextView().setText(ScreenSetupView.screenSetNames[i]);
            rows[i] = fileItemView;
            linearLayout.addView(fileItemView);
            if (i < rows.length - 1) {
                linearLayout.addView(inflater.inflate(R.layout.divider, null));
            }
            ++i;
        }
        ResourceUtil.getColor(this.getContext(), R.color.black);
        ResourceUtil.getColor(this.getContext(), R.color.gray);
    }

    static {
        screenSetNames = new int[]{R.string.screen_set_a, R.string.screen_set_b, R.string.screen_set_c};
        screenNames = new int[]{R.string.screen_1, R.string.screen_2, R.string.screen_3, R.string.screen_4, R.string.screen_5, R.string.screen_6, R.string.screen_7, R.string.screen_8};
    }

    // More than three enabled screens are listed two per line, separated by "/".
    public final String describeSetting(ScreenSetting screenSetting) {
        // The first pass counts the enabled channels to choose between the two layouts.
        Channel[] channels = screenSetting.items;
        int count = 0;
        for (Channel channel : channels) {
            if (channel.enabledFlag) {
                ++count;
            }
        }
        final StringBuilder sb = new StringBuilder();
        final Context context = this.getContext();
        final int[] screenNames = ScreenSetupView.screenNames;
        final Channel[] channels2 = screenSetting.items;
        int length;
        int screenIndex;
        // Example: with enabled items at positions 0, 1, 3, 4 and 6, the output is L0/L1, L3/L4
        // and L6 on three lines. A newline comes before every even count after zero, and a slash
        // before every odd count.
        if (count > 3) {
            for (length = channels2.length, screenIndex = 0, count = 0; screenIndex < length; ++screenIndex) {
                if (channels2[screenIndex].enabledFlag) {
                    if (count > 0 && (count & 0x1) == 0x0) {
                        sb.append("\n");
                    }
                    if ((count & 0x1) != 0x0) {
                        sb.append("/");
                    }
                    sb.append(context.getString(screenNames[screenIndex]));
                    ++count;
                }
            }
        }
        else {
            // With three or fewer enabled items there is one label per line; with none the result
            // is an empty string.
            for (length = channels2.length, count = 0, screenIndex = 0; screenIndex < length; ++screenIndex) {
                if (channels2[screenIndex].enabledFlag) {
                    if (count > 0) {
                        sb.append("\n");
                    }
                    sb.append(context.getString(screenNames[screenIndex]));
                    ++count;
                }
            }
        }
        return sb.toString();
    }

    /**
     * Only the row whose index equals n gets the checked icon; an n outside 0 to 2 leaves every
     * row unchecked.
     */
    public final void updateIcons(final int n) {
        for (int i = 0; i < this.rows.length; ++i) {
            this.rows[i].getButton().setCompoundDrawables((n == i) ? this.checkedIcon : this.uncheckedIcon, null, this.grayIcon, null);
        }
    }

    /**
     * Displays savedSettings, so refresh or setup2 must have filled them first.
     */
    public final void refreshValues() {
        for (int i = 0; i < this.rows.length; ++i) {
            this.rows[i].getValuesTextView().setText(this.describeSetting(this.savedSettings[i]));
        }
    }

    @Override
    public final boolean dispatchTouchEvent(final MotionEvent motionEvent) {
        // Records the x-coordinate before the event is passed on unchanged.
        this.touchX = (int)motionEvent.getX();
        motionEvent.getY();
        return super.dispatchTouchEvent(motionEvent);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public final void onMove(final Direction direction) {
    }

    @Override
    public final void onPageEvent(final Object o) {
        // Only a Boolean true triggers a redisplay; any other object is ignored.
        if (o instanceof Boolean && (boolean)o) {
            this.refreshValues();
        }
    }

    @Override
    public final void refresh(final Object o) {
        // A DeviceInfo switches the page to that device and reloads the selected set and
        // currentSettings. Any other argument only re-reads savedSettings, which needs a reader
        // from an earlier DeviceInfo call.
        if (o instanceof DeviceInfo) {
            this.deviceSetting = (DeviceInfo)o;
            this.settingsReader = new DeviceSettings(this.deviceSetting.address, 2);
            this.selectedIndex = this.settingsReader.getScreenSetId();
            for (int i = 0; i < this.currentSettings.length; ++i) {
                this.currentSettings[i] = this.settingsReader.buildEightScreenSetting(i);
            }
            this.loaded = false;
        }
        this.getContext();
        final String deviceId = this.settingsReader.deviceId;
        for (int j = 0; j < this.savedSettings.length; ++j) {
            this.savedSettings[j] = this.settingsReader.buildEightScreenSetting(j);
        }
        this.refreshValues();
    }

    @Override
    public final void release() {
        // Needs functionView to be set, because its button is dereferenced.
        this.functionView.getButton().setOnClickListener(null);
        final FileItemView[] rows = this.rows;
        for (int length = rows.length, i = 0; i < length; ++i) {
            final FileItemView fileItemView = rows[i];
            fileItemView.getButton().setOnClickListener(null);
            fileItemView.setOnDragListener(null);
        }
        ((Button)this.findViewById(R.id.button_reset)).setOnClickListener(null);
    }

    @Override
    public final void setup2() {
        this.functionView.setTitle(R.string.screen_set);
        final View button = this.functionView.getButton();
        // ScreenSettingClickListener kind 0 is on the title button and kind 1 on the reset button.
        button.setOnClickListener(new ScreenSettingClickListener(this, 0));
        button.setBackgroundResource(R.drawable.i11_btn_back);
        final Drawable drawableCompat = ResourceUtil.getDrawable(this.getContext(), R.drawable.i05_bar_grayonly_icon);
        drawableCompat.setBounds(0, 0, drawableCompat.getIntrinsicWidth(), drawableCompat.getIntrinsicHeight());
        for (int i = 0; i < this.savedSettings.length; ++i) {
            this.savedSettings[i] = this.settingsReader.buildEightScreenSetting(i);
        }
        for (int j = 0; j < this.rows.length; ++j) {
            final FileItemView fileItemView = this.rows[j];
            fileItemView.getValuesTextView().setText(this.describeSetting(this.savedSettings[j]));
            final View button2 = fileItemView.getButton();
            // Each row gets an ActionClickListener with code 8 that carries the row index in
            // value, so one class serves all three rows.
            final ActionClickListener functionListPopupHost = new ActionClickListener(this, 8);
            functionListPopupHost.value = j;
            button2.setOnClickListener(functionListPopupHost);
        }
        // The icon selection comes from the reader, not from selectedIndex.
        this.updateIcons(this.settingsReader.getScreenSetId());
        final Button button3 = (Button)this.findViewById(R.id.button_reset);
        button3.setOnClickListener(new ScreenSettingClickListener(this, 1));
        ViewUtils.setBackgroundKeepPadding(button3, R.drawable.window);
    }

    public void setFunctionListView(final FunctionListView functionListView) {
        this.functionListView = functionListView;
    }

    public void setFunctionView(final FunctionView functionView) {
        this.functionView = functionView;
    }
}
