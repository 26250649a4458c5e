/*
 * Shows the general settings screen as a vertical list of rows, each summarising a stored
 * preference or toggling it. The constructor inflates general_home into this view, so children can
 * be found by id straight away, and it caches the auto lap text. setup2 fills the summaries from
 * SettingsStore and wires the function button and seven row buttons to ClickHandler2 with indices
 * 0 to 7. It also wires three slide switches to their listeners, and release clears each of those
 * listeners in turn. Several rows are hidden with visibility 8 (View.GONE) but still get
 * listeners. The DispatchReceiver is registered while attached to a window, and functionView must
 * be set before setup2 or release.
 */
package app.ui;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.widget.SlideSwitch;

import app.compat.FragmentManagerDelegate;
import app.core2.ViewUtils;
import app.cycling.callback.DispatchReceiver;
import app.trip2.DeviceController;
import app.trip2.JobConfigProvider;
import app.trip2.SettingsStore;
import app.intent.Utils;

public final class GeneralHomeView extends LinearLayout implements ScreenController {

    public final FragmentManagerDelegate cameraListenerHost;
    public final DeviceController settings;
    /**
     * Created once in the constructor with tag 27 and reused for every attach and detach, so
     * unregister always gets the instance that was registered.
     */
    public final DispatchReceiver settingsReceiver;
    /**
     * Looked up once after inflation; setup2 sets its text and colour.
     */
    public final TextView autoLapText;
    public FunctionView functionView;
    public SlidePanel slideView;
    public MapController mapController;

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public GeneralHomeView(Context context, FragmentManagerDelegate fragmentManagerDelegate,
                           DeviceController settings) {
        super(context);
        this.settingsReceiver = new DispatchReceiver(this, 27);
        this.cameraListenerHost = fragmentManagerDelegate;
        this.settings = settings;
        // 1 is LinearLayout.VERTICAL. Only the top padding is set, from general_padding_top.
        setOrientation(1);
        setPadding(
                0,
                getResources().getDimensionPixelSize(R.dimen.general_padding_top),
                0, 0
        );
        // Inflating with this view as the root adds the layout's views as children here, which the
        // findViewById on the next line relies on.
        inflate(getContext(), R.layout.general_home, this);
        autoLapText = (TextView) findViewById(R.id.text_auto_lap);
    }

    @Override
    public final void refresh(Object o) {
    }

    @Override
    public final void onMove(Direction move) {
    }

    /** 機能ビューをセット */
    public void setFunctionView(FunctionView functionView) {
        this.functionView = functionView;
    }

    /** スライドビューをセット */
    public void setSlideView(SlidePanel slideView) {
        this.slideView = slideView;
    }

    /** マップコントローラーをセット */
    public void setMapController(MapController mapController) {
        this.mapController = mapController;
    }

    @Override
    public final void setup2() {
        //**************************
        // FunctionView
        //**************************
        //タイトル
        functionView.setTitle(R.string.general);
        //共有データ
        SettingsStore prefs = SettingsStore.INSTANCE;
        //記録間隔
        TextView intervalView = (TextView) findViewById(R.id.text_recording_interval);
        SharedPreferences preferences = prefs.prefs;
        // Only 1, 2 and 5 get a number in front of the seconds label. Any other stored value, for
        // example 10, shows the bare unit string. The default 1 gives "1 " joined to the label.
        int interval = preferences.getInt("recording_interval", 1);
        String intervalText = getResources().getString(R.string.sec);
        if (interval == 1) {
            intervalText = Utils.concat2(
                    "1 ", intervalText);
        } else if (interval == 2) {
            intervalText = Utils.concat2(
                    "2 ", intervalText);
        } else if (interval == 5) {
            intervalText = Utils.concat2(
                    "5 ", intervalText);
        }
        intervalView.setText(intervalText);
        //単位 (1: マイル)
        TextView unitsView = (TextView) findViewById(R.id.text_units);
        int units = prefs.getUnits();
        // 1 means miles; every other value, 0 included, shows km.
        unitsView.setText(units == 1 ? R.string.mile : R.string.km);
        //高度プリセット
        prefs.getPresets();
        prefs.prefs.getInt("preset_number", 0);
        ((TextView) findViewById(R.id.text_altitude_preset)).setText("");

        autoLapText.setText(prefs.getAutoLapLabel());
        //オートラップの有効化・無効化
        autoLapText.setTextColor(
                ContextCompat.getColor(getContext(), prefs.prefs.getBoolean("auto_lap_availability", false)
                        ? R.color.black
                        : R.color.gray));
        //機能ボタン
        View function = functionView.getButton();
        // Index 0 goes to the function button. The row buttons below take 1 to 7 in top-to-bottom
        // order.
        function.setOnClickListener(new ClickHandler2(this, 0));
        function.setBackgroundResource(R.drawable.i05_btn_menu);
        //アローのサイズ
        Drawable arrow = ContextCompat.getDrawable(getContext(), R.drawable.i05_bar_grayonly_icon);
        // setCompoundDrawables draws with the drawable's current bounds, unlike
        // setCompoundDrawablesWithIntrinsicBounds, so the bounds must be set first. The same arrow
        // instance is shared by all seven row buttons.
        arrow.setBounds(0, 0, arrow.getIntrinsicWidth(), arrow.getIntrinsicHeight());

        //**************************
        // Button
        //**************************
        //記録間隔
        Button button = (Button) findViewById(R.id.button_recording_interval);
        button.setOnClickListener(new ClickHandler2(this, 1));
        button.setCompoundDrawables(null, null, arrow, null);
        // The background follows the row's place in the list: window_top for the first row,
        // window_bottom for backup, window_center between them.
        ViewUtils.setBackgroundKeepPadding(button, R.drawable.window_top);

        //通知設定
        button = (Button) findViewById(R.id.button_notification_setting);
        button.setOnClickListener(new ClickHandler2(this, 2));
        button.setCompoundDrawables(null, null, arrow, null);
        ViewUtils.setBackgroundKeepPadding(button, R.drawable.window_center);
        // The notification row is hidden but keeps its listener, which release clears.
        button.setVisibility(8);
        //単位
        button = (Button) findViewById(R.id.button_units);
        button.setOnClickListener(new ClickHandler2(this, 3));
        button.setCompoundDrawables(null, null, arrow, null);
        ViewUtils.setBackgroundKeepPadding(button, R.drawable.window_center);
        //高度プリセット
        button = (Button) findViewById(R.id.button_altitude_preset);
        button.setOnClickListener(new ClickHandler2(this, 4));
        button.setCompoundDrawables(null, null, arrow, null);
        ViewUtils.setBackgroundKeepPadding(button, R.drawable.window_center);
        ViewGroup andConfigGroup = (ViewGroup) findViewById(R.id.group_altitude_preset);

        //オートラップ設定
        button = (Button) findViewById(R.id.button_auto_lap);
        button.setOnClickListener(new ClickHandler2(this, 5));
        button.setCompoundDrawables(null, null, arrow, null);
        ViewUtils.setBackgroundKeepPadding(button, R.drawable.window_center);
        ViewGroup autoLapGroup = (ViewGroup) findViewById(R.id.group_auto_lap);

        //セキュリティ
        button = (Button) findViewById(R.id.button_security);
        button.setOnClickListener(new ClickHandler2(this, 6));
        button.setCompoundDrawables(null, null, arrow, null);
        ViewUtils.setBackgroundKeepPadding(button, R.drawable.window_center);
        //バックアップ/復元
        button = (Button) findViewById(R.id.button_backup);
        button.setOnClickListener(new ClickHandler2(this, 7));
        button.setCompoundDrawables(null, null, arrow, null);
        ViewUtils.setBackgroundKeepPadding(button, R.drawable.window_bottom);
        //Wifi
        SlideSwitch toggle = (SlideSwitch) findViewById(R.id.slide_wifi_control);
        // Checked only when the stored int is exactly 1. The default -1, or any other value,
        // leaves the switch off.
        toggle.setChecked(prefs.prefs.getInt("wifi_control", -1) == 1);
        toggle.setListener(new PreferenceToggleListener(prefs, 1));
        View wifiControlGroup = (ViewGroup) findViewById(R.id.group_wifi_control);
        ViewUtils.setBackgroundKeepPadding(wifiControlGroup, R.drawable.window_center);
        wifiControlGroup.setVisibility(8);
        //Google Fit
        toggle = (SlideSwitch) findViewById(R.id.slide_google_fit_connect);
        // Always starts unchecked, whatever was stored before.
        toggle.setChecked(false);
        toggle.setListener(new JobConfigProvider(18));
        View connectStravaGroup = (ViewGroup) findViewById(R.id.group_google_fit_connect);
        ViewUtils.setBackgroundKeepPadding(connectStravaGroup, R.drawable.window_bottom);
        connectStravaGroup.setVisibility(8);
        //オートポーズ
        toggle = (SlideSwitch) findViewById(R.id.slide_auto_pause);
        toggle.setChecked(prefs.prefs.getBoolean("auto_pause", false));
        // PreferenceToggleListener gets 1 for Wi-Fi and 2 for auto pause, both with the shared
        // store.
        toggle.setListener(new PreferenceToggleListener(prefs, 2));
        View autoPauseGroup = (ViewGroup) findViewById(R.id.group_auto_pause);
        ViewUtils.setBackgroundKeepPadding(autoPauseGroup, R.drawable.window_bottom);
        autoPauseGroup.setVisibility(8);
        View aboutAutoPause = findViewById(R.id.text_about_auto_pause);
        // The explanation text is hidden together with its row.
        aboutAutoPause.setVisibility(8);
    }

    @Override
    public final void onPageEvent(Object o) {
    }

    @Override
    public final void release() {

        // Mirrors setup2: every listener set there is cleared here, including those on hidden
        // rows. Like setup2, it needs functionView and the inflated children.
        functionView.getButton().setOnClickListener(null);
        Button button = (Button) findViewById(R.id.button_recording_interval);
        button.setOnClickListener(null);
        button = (Button) findViewById(R.id.button_notification_setting);
        button.setOnClickListener(null);
        button = (Button) findViewById(R.id.button_units);
        button.setOnClickListener(null);
        button = (Button) findViewById(R.id.button_altitude_preset);
        button.setOnClickListener(null);
        button = (Button) findViewById(R.id.button_auto_lap);
        button.setOnClickListener(null);
        button = (Button) findViewById(R.id.button_security);
        button.setOnClickListener(null);
        button = (Button) findViewById(R.id.button_backup);
        button.setOnClickListener(null);
        SlideSwitch toggle = (SlideSwitch) findViewById(R.id.slide_wifi_control);
        toggle.setListener(null);
        toggle = (SlideSwitch) findViewById(R.id.slide_google_fit_connect);
        toggle.setListener(null);
        toggle = (SlideSwitch) findViewById(R.id.slide_auto_pause);
        toggle.setListener(null);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter registrar = new IntentFilter();
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.
                getInstance(getContext());
        // Paired with the unregister in onDetachedFromWindow, which gets the same receiver
        // instance.
        localBroadcastManager.registerReceiver(this.settingsReceiver, registrar);
    }

    @Override
    public final void onDetachedFromWindow() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.
                getInstance(getContext());
        // Unregistered before super.onDetachedFromWindow(), the reverse of attach, where super
        // runs first.
        localBroadcastManager.unregisterReceiver(this.settingsReceiver);
        super.onDetachedFromWindow();
    }
}
