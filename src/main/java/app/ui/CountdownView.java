/*
 * Builds and maintains a countdown settings screen through the ScreenController calls. setup2
 * reads SettingsStore preferences to set the availability switch and the checked type radio, then
 * attaches listeners to the function button, the switch, the radio group and the input button.
 * release detaches exactly those four listeners. The static updateDisplay renders the input button
 * text and unit label for one type. refresh copies the stored Countdown into this view and
 * rebuilds the external display setting from countdownSetting. The receiver listens for
 * "ACTION_UNITS_CHANGED" only while the view is attached to a window.
 */
package app.ui;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.Countdown;
import com.fenmeno.cycling.type.ExternalDisplaySetting;
import com.fenmeno.cycling.widget.SlideSwitch;

import app.broadcast.DispatchHandler;
import app.compat.FragmentManagerDelegate;
import app.core2.ViewUtils;
import app.cycling.callback.DispatchReceiver;
import app.sensor.DeviceInfo;
import app.trip2.DeviceSettingsManager;
import app.core.MultiTaskHandler;
import app.trip2.DeviceSettings;
import app.trip2.SettingsStore;

public final class CountdownView extends LinearLayout implements ScreenController {
    public MultiTaskHandler unitsHolder;
    /**
     * Chooses the unit labels in updateDisplay: true shows mile or feet, false shows km or m.
     */
    public boolean enabled;
    /**
     * Replaced only when refresh gets a DeviceInfo. refresh always builds displaySetting from it,
     * so a refresh with any other object needs this field already set.
     */
    public DeviceSettings countdownSetting;
    /**
     * Must be non-null before refresh, which copies into it field by field instead of replacing
     * the reference.
     */
    public Countdown countdown;
    public ExternalDisplaySetting displaySetting;
    public DeviceSettingsManager settings;
    public FragmentManagerDelegate context;
    public FunctionView functionView;
    /**
     * Must be assigned before the view is attached, since attach registers this instance and
     * detach unregisters the same one.
     */
    public DispatchReceiver receiver;

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_UNITS_CHANGED");
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this.getContext());
        manager.registerReceiver(this.receiver, filter);
    }

    @Override
    public final void onDetachedFromWindow() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
        // Unregistered before super.onDetachedFromWindow(), the reverse of attach, where super
        // runs first.
        manager.unregisterReceiver(this.receiver);
        super.onDetachedFromWindow();
    }

    /**
     * Set functional view.
     *
     * @param view the functional
     */
    public void setFunctionView(FunctionView view) {
        this.functionView = view;
    }

    /**
     * Set slide view.
     *
     * @param view the slide
     */
    public void setSlideView(SlidePanel view) {
    }

    @Override
    public final void release() {
        // Needs functionView and the child views with these ids to be present. It clears the same
        // four listeners that setup2 attaches.
        this.functionView.getButton().setOnClickListener(null);
        SlideSwitch slideSwitch = (SlideSwitch) this.findViewById(R.id.slide);
        slideSwitch.setListener(null);
        RadioGroup radioGroup = (RadioGroup) this.findViewById(R.id.group_types);
        radioGroup.setOnCheckedChangeListener(null);
        Button inputButton = (Button) this.findViewById(R.id.button_input);
        inputButton.setOnClickListener(null);
    }

    public final void showPrevious() {
        PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(this), null,
                false, false, false);
    }

    @Override
    public final void setup2() {
        //Tabの文字列設定
        this.functionView.setTitle(R.string.countdown);
        SettingsStore prefs = SettingsStore.INSTANCE;
        //機能ボタン
        View showPreviousButton = functionView.getButton();
        // This ClickDispatcher comes from the widget package, not from the app.ui class of the
        // same name.
        showPreviousButton.setOnClickListener(new com.fenmeno.cycling.widget.ClickDispatcher(this, 10));
        showPreviousButton.setBackgroundResource(R.drawable.i11_btn_back);
        //矢印
        Drawable arrow = ContextCompat.getDrawable(getContext(), R.drawable.i05_bar_grayonly_icon);
        int arrowIntrinsicWidth = arrow.getIntrinsicWidth();
        int arrowIntrinsicHeight = arrow.getIntrinsicHeight();
        arrow.setBounds(0, 0, arrowIntrinsicWidth, arrowIntrinsicHeight);
        //タイトル
        String title = getResources().getString(R.string.countdown);
        TextView showTitle = (TextView) findViewById(R.id.text);
        showTitle.setText(title);
        int toggleValue = 0;
        //スライドボタン
        SlideSwitch slideSwitch = (SlideSwitch) findViewById(R.id.slide);
        slideSwitch.setChecked(prefs.prefs.getBoolean("countdown_availability", false));
        //スライドスイッチ
        slideSwitch.setListener(new DispatchHandler(this, prefs, 21));
        // Radioボタン
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.group_types);
        int countDownType = prefs.prefs.getInt("countdown_type", 0);
        // Only 0 and 1 are kept; any other stored type, 2 included, falls back to 0. Example: a
        // stored 2 becomes 0, so the distance button is checked.
        int checkedRadioId = (countDownType < 0 || countDownType > 1) ? 0 : countDownType;
        if (checkedRadioId < 0) checkedRadioId = toggleValue;
        //リスナハンドリング
        radioGroup.setOnCheckedChangeListener(new SettingsCheckListener(this, prefs, 0));

        int[] radioButtons = new int[]{R.id.button_distance, R.id.button_time, R.id.button_altitude};

        int checkedId = -1;
        if (checkedRadioId == 0) {
            checkedId = radioButtons[0];
        } else if (checkedRadioId == 1) {
            checkedId = radioButtons[1];
        } else if (checkedRadioId == 2) {
            checkedId = radioButtons[2];
        }
        radioGroup.check(checkedId);
        RadioButton timeRadio = (RadioButton) radioGroup.findViewById(R.id.button_time);
        RadioButton altitudeRadioButton = (RadioButton) radioGroup.findViewById(R.id.button_altitude);
        if (altitudeRadioButton != null) {
            // 8 is View.GONE, so the altitude option is removed from the layout. The time button,
            // now the last visible one, takes over its background.
            altitudeRadioButton.setVisibility(8);
            Drawable bkg = altitudeRadioButton.getBackground();
            timeRadio.setBackground(bkg);
        }
        //inputボタンをタップ
        Button inputButton = (Button) findViewById(R.id.button_input);
        // Gets the radio group so the listener can read which type is selected.
        inputButton.setOnClickListener(new MultiClickListener(this, radioGroup, 1));
    }

    /**
     * The constructor inflates nothing. setup2, release and updateDisplay look up children by id,
     * so those children must be added before any of them runs.
     */
    public CountdownView(Context context) {
        super(context);
    }

    /**
     * Update display.
     *
     * @param view the countdown view
     * @param type 0: distance, 1: time, 2: altitude
     */
    public static void updateDisplay(CountdownView view, int type) {
        // Any type other than 0, 1 or 2 leaves both views unchanged.
        Button inputButton;
        TextView unitsText;
        SettingsStore prefs = SettingsStore.INSTANCE;
        inputButton = (Button) view.findViewById(R.id.button_input);
        unitsText = (TextView) view.findViewById(R.id.text_units);
        if (type == 0) {
            inputButton.setText("" + prefs.getCountdownDistance());
            unitsText.setText(view.enabled ? R.string.mile : R.string.km);
        } else if (type == 1) {
            // The time is stored as hours times 100 plus minutes. Example: 130 formats as " 1:30",
            // and the default 1 shows " 0:01", with %2d padding the hour to two characters.
            int hhmm = prefs.prefs.getInt("countdown_time", 1);
            inputButton.setText(String.format("%2d:%02d", hhmm / 100, hhmm % 100));
            // Time has no unit, so the label is emptied.
            unitsText.setText("");
        } else if (type == 2) {
            inputButton.setText("" + prefs.getCountdownAltitude());
            unitsText.setText(view.enabled ? R.string.feet : R.string.m);
        }

    }

    @Override
    public final void onPageEvent(Object a) {
    }

    @Override
    public final void refresh(Object o) {
        // A DeviceInfo argument rebinds the setting to that device's address with the value 2; any
        // other object keeps the current setting.
        if (o instanceof DeviceInfo) {
            DeviceInfo info = (DeviceInfo) o;
            countdownSetting = new DeviceSettings(info.address, 2);
        }

        Countdown countdownOther = SettingsStore.INSTANCE.getCountdown();
        this.countdown.a = countdownOther.a;
        this.countdown.b = countdownOther.b;
        this.countdown.c = countdownOther.c;
        this.countdown.d = countdownOther.d;
        this.displaySetting = countdownSetting.buildExternalDisplaySetting();
    }


    @Override
    public final void onMove(Direction action) {
    }
}
