/*
 * Fills a vertical screen from the device_home layout with stored devices grouped by sensor kind,
 * and runs a pairing flow through dialogs and local broadcast receivers. Discovered devices queue
 * as Bundles in pendingPairings, and processNextPairing drops the finished head and shows an alert
 * for the next one. finishPairingAttempt restores the buttons and rows, rebuilds the list, and
 * then either shows a not-found dialog or compares paired counts in reportPairedDevices. Receivers
 * are registered in onAttachedToWindow and removed in onDetachedFromWindow. setup2 wires the
 * buttons and release unwires them.
 */
package app.ui;

import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.broadcast.AndroidCompatHelper;
import app.callback.DiscoveryCallback;
import app.compat.FragmentManagerDelegate;
import app.core.MultiTaskHandler;
import app.core2.EllipsizeListener;
import app.core2.LocalReceiverManager;
import app.core2.ViewUtils;
import app.dialog.SimpleDialogFragment;
import app.ble.DialogCallback;
import app.ble.SensorStore2;
import app.ble.SensorStore;
import app.ble.DeviceCommandCallback;
import app.cycling.callback.DispatchReceiver;
import app.res.ResourceUtil;
import app.sensor.Bounds;
import app.sensor.DeviceInfo;
import app.task.BlinkTask;
import app.trip2.DeviceSettingsManager;
import app.trip2.RecordState;
import app.trip2.RideState;
import app.trip2.SpinnerAnimator;
import ble.protocol.TypeFlags;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.Sensor;
import com.fenmeno.cycling.widget.CButton;
import com.fenmeno.cycling.widget.ShrinkedTextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Timer;

/**
 * Device list and pairing screen. Device rows are rebuilt from SensorStore on every
 * refreshDeviceList, and the pairing UI is restored by finishPairingAttempt.
 */
public final class DeviceView extends LinearLayout implements ScreenController {

    /**
     * Fragment manager passed to showNowIn whenever this view shows a dialog.
     */
    public final FragmentManagerDelegate host;
    /**
     * Receives sendFlags and sendLists, and supplies settingStore, whose devices list decides
     * which rows get a check mark.
     */
    public final DeviceSettingsManager controller;
    public SlidePanel slideView;
    public FunctionView functionView;
    public MapController mapController;
    public OperationView operationView;

    public boolean resumed;
    /**
     * Shows save progress with the accessory sensor list after a pairing result or a locked page
     * event.
     */
    public final MultiTaskHandler pairingHelper;

    /**
     * When set, finishPairingAttempt clears it and may offer a firmware update for the selected
     * device.
     */
    public boolean awaitingPairingResult;
    /**
     * Guards finishPairingAttempt: while false, that method only cancels the timer.
     */
    public boolean pairingInProgress;
    /**
     * Raised by each discovery alert; zero when an attempt finishes means no device was found.
     */
    public int pairingAttempts;
    /**
     * Compared with the address of a connecting computer in updateConnectionState.
     */
    public String lastPairedAddress;

    /**
     * Spinner drawable whose level sets its drawn size; see setup.
     */
    public ScaleDrawable levelDrawable;
    public int levelOffset;
    public int retryCount;

    /**
     * Cancelled and set to null by both finishPairingAttempt and onDetachedFromWindow.
     */
    public Timer timeoutTimer;
    public AddressButtonsView postalAddressListView;
    /**
     * Registered with the local broadcaster only between attach and detach.
     */
    public final DispatchReceiver broadcastReceiver = new DispatchReceiver(this, 17);
    public static final int INITIAL_STATE = 0;
    public final HashSet addresses = new HashSet();
    /**
     * Queue of discovery Bundles; index 0 is the entry being shown, and all access in this class
     * locks on the list itself.
     */
    public final ArrayList pendingPairings = new ArrayList();
    /**
     * One SwitchHolder per device row, used to remove each row's layout listener before a rebuild
     * and to re-enable the row buttons.
     */
    public final ArrayList rowListeners = new ArrayList();
    public FunctionListView functionListView;
    public FunctionListView functionLapListView;
    public FunctionListView functionSwitchListView;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Earlier paired counts read by reportPairedDevices: left against main units, top against
     * types 3 plus 1, right against type 2, bottom against type 5.
     */
    public final Bounds pairedCounts = new Bounds();
    /**
     * Holds the discovered, paired and error receivers from setup; it is unregistered when an
     * attempt finishes or the view detaches.
     */
    public final LocalReceiverManager actionRegistry;
    public int destinationItemHeight;
    public final BlinkTask refreshTask = new BlinkTask(this, 28);

    /**
     * actionRegistry, host and controller are assigned before setup runs, because setup registers
     * receivers on actionRegistry.
     */
    public DeviceView(Context ctx, FragmentManagerDelegate manager, DeviceSettingsManager ctrl) {
        super(ctx);
        actionRegistry = new LocalReceiverManager(getContext(), "Activity");
        host = manager;
        controller = ctrl;
        pairingHelper = new MultiTaskHandler(ctx, manager, ctrl, 4);
        setup(ctx);
    }

    /**
     * Drops the finished head of the queue and, if another discovery is waiting, shows its alert,
     * so only one discovery alert is shown at a time. The queue must hold at least the finished
     * entry, because remove(0) on an empty ArrayList throws IndexOutOfBoundsException.
     */
    public static void processNextPairing(DeviceView view) {
        synchronized (view.pendingPairings) {
            view.pendingPairings.remove(0);
            if (!view.pendingPairings.isEmpty()) {
                Bundle data = (Bundle) view.pendingPairings.get(0);
                String addr = data.getString("address");
                String model = data.getString("device");
                String name = data.getString("sensor");
                int state = data.getInt("manufacture", 0);
                int t1 = data.getInt("powerSensorType", 0);
                int t2 = data.getInt("services", 0);
                int t3 = data.getInt("CEDSCharacteristics", 0);
                // The address goes into showDiscoveredAlert's first parameter and the model string
                // picks the product label there; the sensor comes from SensorStore2.createSensor
                // with the three type integers.
                view.showDiscoveredAlert(addr, model, name, state, SensorStore2.INSTANCE.createSensor(addr, name, state, t1, t2, t3));
            }
        }
    }

    public static void updateConnectionState(DeviceView view, String address, String kind, boolean connected) {
        // Flags are sent only when the parent flipper shows a child past index 0; on the first
        // child this method sends nothing.
        int displayedChild = ViewUtils.getParentFlipper(view).getDisplayedChild();
        Log.e("f0", "DeviceView level " + displayedChild);
        if (displayedChild > 0) {
            // a computer only counts as connected when it is the one paired last
            boolean locked = connected && "CC".equals(kind) ? address.equals(view.lastPairedAddress) : connected;
            view.controller.sendFlags(locked, true);
        }
    }

    /**
     * The timer is cancelled on every call. UI restore, the list rebuild and result reporting run
     * only while pairingInProgress is set, and the flag is cleared further down, so a second call
     * only cancels the timer.
     */
    public static void finishPairingAttempt(DeviceView view) {
        if (view.timeoutTimer != null) {
            view.timeoutTimer.cancel();
            view.timeoutTimer = null;
        }
        if (view.pairingInProgress) {
            Button deleteBtn = view.findViewById(R.id.button_delete);
            Button pairingBtn = view.findViewById(R.id.button_pairing);
            DeviceSettingsManager manager = view.controller;
            // The delete button is hidden only when the stored preferences are empty; otherwise
            // its visibility is left unchanged.
            if (SensorStore2.INSTANCE.prefs.getAll().size() == 0) deleteBtn.setVisibility(View.GONE);

            // Puts back the idle pairing button background and clears its compound drawables.
            pairingBtn.setBackgroundResource(R.drawable.balloon_blue);
            pairingBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            pairingBtn.setEnabled(true);

            Iterator iter = view.rowListeners.iterator();
            while (iter.hasNext()) ((SwitchHolder) iter.next()).button.setEnabled(true);
            view.functionView.setEnabled(true);

            SensorStore store = manager.settingStore;
            store.sensorStore.runWhenBound(new DeviceCommandCallback(store, 4));
            manager.settingStore.requestRefresh(false);
            // Rows are rebuilt so their check marks come from the devices the store now holds.
            view.refreshDeviceList();
            view.actionRegistry.unregisterFromSystem();

            // No discovery alert during the attempt means no device was found, so an OK dialog
            // appears; otherwise the paired counts decide the save-progress result.
            if (view.pairingAttempts == 0) {
                LocalReceiverManager receiver = new LocalReceiverManager(view.getContext(), "Activity");
                receiver.register("ACTION_SIMPLE_DIALOG_RESULT", new ManagerReceiver(receiver, 1));
                receiver.registerWithSystem();
                SimpleDialogFragment.newInstance(view.getContext().getString(R.string.mes_device_not_found_alert), view.getContext().getString(R.string.dialog_ok), null).showNowIn(view.getContext(), view.host);
            } else {
                view.reportPairedDevices();
            }

            view.pairingInProgress = false;
            final RideState rideState = RideState.INSTANCE;
            // Auto-pause is turned off each time an attempt finishes with pairingInProgress set.
            rideState.autoPauseEnabled = false;
            view.getContext();

            if (view.awaitingPairingResult) {
                view.awaitingPairingResult = false;
                final String remoteAddr = rideState.selectedAddress;
                final String label = rideState.label;
                final int typeFlags = rideState.flags;
                final boolean ready = rideState.state == RecordState.Ready;

                // The update dialog needs all four conditions: bit 0x04 in the flags, state Ready,
                // an updatable label and a selected address. For example, flags 0x05 pass the bit
                // test and 0x03 fail it.
                if ((typeFlags & 0x04) != 0 && ready && PageTransitions.isFirmwareUpdatable(0, label) && remoteAddr != null) {
                    PageTransitions.showFirmwareUpdateDialog(view.getContext(), view.host, remoteAddr, typeFlags);
                }
            }
        }
    }

    /**
     * Shows an OK-only over-pairing dialog; a receiver registered just for it hands the result to
     * DialogResultReceiver.
     */
    public static void showOverPairingAlert(DeviceView view) {
        LocalReceiverManager receiver = new LocalReceiverManager(view.getContext(), "Activity");
        receiver.register("ACTION_SIMPLE_DIALOG_RESULT", new DialogResultReceiver(view, receiver, 1));
        receiver.registerWithSystem();
        SimpleDialogFragment.newInstance(view.getContext().getString(R.string.mes_over_pairing_alert), view.getContext().getString(R.string.dialog_ok), null).showNowIn(view.getContext(), view.host);
    }

    public static void refreshAppSensors(DeviceView view) {
        view.setAppSensors(true);
    }

    /**
     * With refresh set, sensors are reloaded and the sensor sets rebuilt before sending; without
     * it, the lists from the last build are sent.
     */
    private void setAppSensors(boolean refresh) {
        SensorStore2 holder = SensorStore2.INSTANCE;
        if (refresh) {
            holder.loadSensors();
            holder.rebuildSensorSets(true);
        }
        ArrayList accessorySensors = holder.accessorySensors;
        ArrayList sensorSets = holder.sensorSets;
        controller.sendLists(accessorySensors, sensorSets);
    }

    /**
     * Called once from the constructor. Inflates device_home into this vertical, full-size layout
     * with top and bottom margin padding, prepares the spinner and registers the pairing
     * receivers.
     */
    private void setup(Context context) {
        Resources resources = getResources();
        setOrientation(LinearLayout.VERTICAL);
        int defaultMargin = resources.getDimensionPixelSize(R.dimen.default_margin);
        setPadding(0, defaultMargin, 0, defaultMargin);
        LayoutParams layoutParams = new LayoutParams(-1, -1);
        setLayoutParams(layoutParams);
        View.inflate(context, R.layout.device_home, this);
        setBackgroundColor(ResourceUtil.getColor(getContext(), R.color.base));

        // 스피너 설정
        Drawable spinner = SpinnerAnimator.INSTANCE.drawable;
        Resources r = getResources();
        // Sets the level so the target icon size is a share of 10000. For example, a 48px target
        // on a 96px spinner gives level 5000, which draws it at half size with scale 1.0.
        int dpSize = r.getDimensionPixelSize(R.dimen.progress_spinner_icon_size) * 10000 / spinner.getIntrinsicWidth();
        levelDrawable = new ScaleDrawable(spinner, 19, 1.0f, 1.0f);
        levelDrawable.setLevel(dpSize);
        levelOffset = 0 - spinner.getIntrinsicWidth();

        // Each action gets its own PairingReceiver, told apart by index 0, 1 or 2.
        actionRegistry.register("ACTION_BLUETOOTH_SMART_DEVICE_DISCOVERED", new PairingReceiver(this, 0));
        actionRegistry.register("ACTION_BLUETOOTH_SMART_DEVICE_PAIRED", new PairingReceiver(this, 1));
        actionRegistry.register("ACTION_BLUETOOTH_SMART_DEVICE_ERROR", new PairingReceiver(this, 2));
    }

    @Override
    public final void setup2() {
        functionView.setTitle(R.string.device);
        View btn = functionView.getButton();
        btn.setOnClickListener(new PairingClickListener(this, 2));
        btn.setBackgroundResource(R.drawable.i05_btn_menu);

        Button btnDelete = findViewById(R.id.button_delete);
        Button btnPairing = findViewById(R.id.button_pairing);
        btnPairing.setEnabled(RideState.INSTANCE.isBluetoothAvailable());
        btnDelete.setVisibility(View.GONE);

        btnDelete.setOnClickListener(new PairingClickListener(this, 0));
        btnPairing.setOnClickListener(new PairingClickListener(this, 1));
        refreshDeviceList();
    }

    @Override
    public final void onPageEvent(Object event) {
        controller.sendFlags(false, true);
        if (!(event instanceof ViewFlags)) return;
        ViewFlags result = (ViewFlags) event;
        Log.e("f0", "DevicePeripheralView.Result " + result.dirty + " " + result.locked + " " + result.visible);

        if (result.dirty) refreshDeviceList();
        if (result.locked) {
            SensorStore2 holder = SensorStore2.INSTANCE;
            boolean hasData = holder.rebuildSensorSets(true);
            if (result.visible) {
                String addr = RideState.INSTANCE.selectedAddress;
                boolean ceds = addr != null && TypeFlags.isBit80Set(holder.getCedsCharacteristics(addr));
                setAppSensors(false);
                ArrayList sensors = ceds ? null : holder.accessorySensors;
                pairingHelper.showSaveProgress(sensors, new DialogCallback(this, hasData));
            }
        }
    }

    @Override
    public final void refresh(Object event) {}
    @Override
    public final void onMove(Direction dir) {}
    @Override
    public final void release() {
        functionView.getButton().setOnClickListener(null);
        Button btnPair = findViewById(R.id.button_delete);
        Button btnState = findViewById(R.id.button_pairing);
        btnPair.setOnClickListener(null);
        btnState.setOnClickListener(null);
    }

    /**
     * Rebuilds every row from loadDevices(false). Layout listeners are removed and rowListeners
     * cleared along with the old views, then each sensor kind adds its header and rows in a fixed
     * order, so computers always come first.
     */
    public final void refreshDeviceList() {
        LinearLayout listContainer = findViewById(R.id.group_devices);
        ArrayList devices = SensorStore.loadDevices(false);

        int textColor = ResourceUtil.getColor(getContext(), R.color.black);
        int defaultHeight = getResources().getDimensionPixelSize(R.dimen.default_height);
        int defaultMargin = getResources().getDimensionPixelSize(R.dimen.default_margin);

        float largeTxt = getResources().getDimension(R.dimen.text_size_large);
        float mediumTxt = getResources().getDimension(R.dimen.text_size_medium);

        Drawable bondIcon = ResourceUtil.getDrawable(getContext(), R.drawable.i05_bar_grayonly_icon);
        bondIcon.setBounds(0, 0, bondIcon.getIntrinsicWidth(), bondIcon.getIntrinsicHeight());

        Drawable rightArrow = ResourceUtil.getDrawable(getContext(), R.drawable.alert_arrow);
        rightArrow.setBounds(0, 0, rightArrow.getIntrinsicWidth(), rightArrow.getIntrinsicHeight());

        Drawable checkOn = ResourceUtil.getDrawable(getContext(), R.drawable.i05_bar_balloon_check);
        checkOn.setBounds(0, 0, checkOn.getIntrinsicWidth(), checkOn.getIntrinsicHeight());

        Drawable checkOff = ResourceUtil.getDrawable(getContext(), R.drawable.uncheck);
        // Sized like checkOn, so switching a row between checked and unchecked keeps its text in
        // the same place.
        checkOff.setBounds(0, 0, checkOn.getIntrinsicWidth(), checkOn.getIntrinsicHeight());

        // Each button's layout listener must come off its observer before the views are dropped,
        // or the old EllipsizeListeners stay attached.
        Iterator iterator = rowListeners.iterator();
        while (iterator.hasNext()) {
            SwitchHolder holder = (SwitchHolder) iterator.next();
            ViewUtils.removeLayoutListener(holder.button.getViewTreeObserver(), holder.panel);
        }
        listContainer.removeAllViews();
        rowListeners.clear();

        addDeviceRows("CC", R.string.computer, devices, listContainer, largeTxt, mediumTxt, defaultHeight, defaultMargin, textColor, checkOn, checkOff, bondIcon);
        addDeviceRows("ISC", R.string.speed_cadence_sensor, devices, listContainer, largeTxt, mediumTxt, defaultHeight, defaultMargin, textColor, checkOn, checkOff, bondIcon);
        addDeviceRows("HR", R.string.heart_rate_sensor, devices, listContainer, largeTxt, mediumTxt, defaultHeight, defaultMargin, textColor, checkOn, checkOff, bondIcon);
        addDeviceRows("POW", R.string.power_sensor, devices, listContainer, largeTxt, mediumTxt, defaultHeight, defaultMargin, textColor, checkOn, checkOff, bondIcon);
        addDeviceRows("CMD", R.string.command_sensor, devices, listContainer, largeTxt, mediumTxt, defaultHeight, defaultMargin, textColor, checkOn, checkOff, bondIcon);
        addDeviceRows("SPD", R.string.speed_sensor, devices, listContainer, largeTxt, mediumTxt, defaultHeight, defaultMargin, textColor, checkOn, checkOff, bondIcon);
        addDeviceRows("CDC", R.string.cadence_sensor, devices, listContainer, largeTxt, mediumTxt, defaultHeight, defaultMargin, textColor, checkOn, checkOff, bondIcon);
        addDeviceRows("STB-1000", R.string.stb_1000, devices, listContainer, largeTxt, mediumTxt, defaultHeight, defaultMargin, textColor, checkOn, checkOff, bondIcon);
        addDeviceRows("DI2", R.string.electric_speed_shifter, devices, listContainer, largeTxt, mediumTxt, defaultHeight, defaultMargin, textColor, checkOn, checkOff, bondIcon);
    }

    /**
     * Adds a header before the first device whose sensorName equals kind, then one CButton per
     * matching device. A button whose CEDS type is known is wrapped with a right-aligned level
     * text. Nothing is added when no device matches.
     */
    public final void addDeviceRows(String kind, int labelRes, ArrayList devices, LinearLayout list, float mainText, float subText, int rowHeight, int padding, int textColor, Drawable checkOn, Drawable checkOff, Drawable rightArrow) {
        RideState state = RideState.INSTANCE;
        ArrayList rowViews = new ArrayList();

        for (int i = 0; i < devices.size(); i++) {
            DeviceInfo info = (DeviceInfo) devices.get(i);
            if (!info.sensorName.equals(kind)) continue;

            if (rowViews.isEmpty()) {
                ShrinkedTextView header = new ShrinkedTextView(getContext(), (int) mainText);
                header.setText(labelRes);
                header.setTextSize(0, mainText);
                // Gravity 19 is Gravity.LEFT plus Gravity.CENTER_VERTICAL.
                header.setGravity(19);
                header.setTextColor(textColor);
                list.addView(header, new LayoutParams(-1, rowHeight));
            }

            SwitchHolder holder = new SwitchHolder();
            boolean isTyped = TypeFlags.isKnownType(info.cedsCharacteristics);
            int rightPadding = getResources().getDimensionPixelSize(R.dimen.device_text_padding_right);

            CButton item = new CButton(getContext());
            holder.button = item;
            item.setText(info.nickName);
            item.setTextSize(0, mainText);
            TextUtils.TruncateAt truncateAt = TextUtils.TruncateAt.END;
            Field cachedField = ViewUtils.cachedTextLineField;
            holder.panel = new EllipsizeListener(item, info.nickName, isTyped ? -rightPadding : 0.0F);

            ViewTreeObserver vto = item.getViewTreeObserver();
            if (vto != null) vto.addOnGlobalLayoutListener(holder.panel);

            item.setGravity(19);
            item.setTextColor(textColor);
            // The left drawable shows whether the address is in the store's devices list; the
            // right one is the icon passed in as rightArrow.
            item.setCompoundDrawables(isDevicePaired(info.address) ? checkOn : checkOff, null, rightArrow, null);
            item.setOnClickListener(new MultiClickListener(this, info, 0));

            if (isTyped) {
                FrameLayout wrapper = new FrameLayout(getContext());
                wrapper.addView(item, new FrameLayout.LayoutParams(-1, rowHeight));
                TextView indicator = new TextView(getContext());
                indicator.setTextSize(0, subText);
                indicator.setGravity(21);
                indicator.setTextColor(textColor);
                indicator.setPadding(padding, padding, getResources().getDimensionPixelSize(R.dimen.two_text_padding_right), padding);
                // Only the selected device shows a level, formatted by RideState.formatPercent;
                // other devices get empty text.
                if (info.address.equals(state.selectedAddress)) {
                    indicator.setText(RideState.formatPercent(state.level));
                } else {
                    indicator.setText("");
                }
                wrapper.addView(indicator);
                rowViews.add(wrapper);
            } else {
                rowViews.add(item);
            }
            rowListeners.add(holder);
        }

        // 배경 적용
        for (int j = 0; j < rowViews.size(); j++) {
            View targetView = (View) rowViews.get(j);
            // For wrapped rows the background goes on child 0, the button, not on the FrameLayout.
            View backgroundView = (targetView instanceof ViewGroup) ? ((ViewGroup)targetView).getChildAt(0) : targetView;

            // A single row gets the plain window background; several rows get top, center and
            // bottom pieces. For example, three rows get top, center and bottom in that order.
            if (rowViews.size() > 1) {
                if (j == 0) backgroundView.setBackgroundResource(R.drawable.window_top);
                else if (j == rowViews.size() - 1) backgroundView.setBackgroundResource(R.drawable.window_bottom);
                else backgroundView.setBackgroundResource(R.drawable.window_center);
            } else {
                backgroundView.setBackgroundResource(R.drawable.window);
            }
            list.addView((View) rowViews.get(j), new LayoutParams(-1, rowHeight));
            // Padding is set after the background, because setBackgroundResource can replace the
            // padding with the drawable's own.
            backgroundView.setPadding(padding, padding, padding, padding);
        }
    }

    public final boolean isDevicePaired(String address) {
        SensorStore store = controller.settingStore;
        // Locks the store's devices list while searching it for the address.
        synchronized (store.devices) {
            return store.devices.indexOf(address) >= 0;
        }
    }

    /**
     * Counts the attempt and registers a receiver just for this dialog, which passes the sensor
     * and identifiers to DiscoveryCallback. Then it shows a pairing/skip dialog naming the
     * product. CC-ESP32 uses the gps200 label, FENMENO_CSC and FENMENO_HRM map to labels only when
     * state is 0, and any other model shows the raw model text.
     */
    public final void showDiscoveredAlert(String name, String model, String code, int state, Sensor info) {
        pairingAttempts++;
        LocalReceiverManager receiver = new LocalReceiverManager(getContext(), "Activity");
        receiver.register("ACTION_SIMPLE_DIALOG_RESULT", new DiscoveryCallback(this, info, code, name, model, receiver, 4));
        receiver.registerWithSystem();

        Context ctx = getContext();
        String productName;
        if ("CC-RD500B".equals(model)) productName = ctx.getString(R.string.product_rd500b);
        else if ("CC-PA500B".equals(model)) productName = ctx.getString(R.string.product_pa500b);
        else if ("CC-SC100B".equals(model)) productName = ctx.getString(R.string.product_sc100b);
        else if ("CC-PA400B".equals(model)) productName = ctx.getString(R.string.product_pa400b);
        else if ("CC-GPS200".equals(model)) productName = ctx.getString(R.string.product_gps200);
        else if ("CC-GPS100".equals(model)) productName = ctx.getString(R.string.product_gps100);
        else if ("CC-ESP32".equals(model)) productName = ctx.getString(R.string.product_gps200);
        else if (state == 0 && "FENMENO_CSC".equals(model)) productName = ctx.getString(R.string.product_isc12);
        else if (state == 0 && "FENMENO_HRM".equals(model)) productName = ctx.getString(R.string.product_hr12);
        else if ("CC-GPS100N".equals(model)) productName = ctx.getString(R.string.product_gps100N);
        else productName = model;

        getContext();
        SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(getContext().getString(R.string.mes_device_discovered_alert, productName), getContext().getString(R.string.dialog_pairing), getContext().getString(R.string.dialog_skip));
        // Not cancelable, so the dialog ends only through its pairing or skip button.
        dialog.setCancelable(false);
        dialog.showNowIn(getContext(), host);
    }

    /**
     * Reloads the sensor lists, counts main units and accessory types, and asks for save progress
     * with a flag that is true when a usable set gained a member.
     */
    public final void reportPairedDevices() {
        String addr = RideState.INSTANCE.selectedAddress;
        boolean ceds = addr != null && TypeFlags.isBit80Set(SensorStore2.INSTANCE.getCedsCharacteristics(addr));
        setAppSensors(true);

        Bounds oldCount = pairedCounts;
        Log.e("f0", "PairedDeviceCount(old) " + oldCount.left + " " + oldCount.top + " " + oldCount.right + " " + oldCount.bottom);

        SensorStore2 holder = SensorStore2.INSTANCE;
        int t1 = holder.countMainUnits();
        ArrayList sensors = holder.accessorySensors;
        // Types 3 and 1 are counted together as one group.
        int t2 = SensorStore2.countByType(3, sensors) + SensorStore2.countByType(1, sensors);
        int t3 = SensorStore2.countByType(2, holder.accessorySensors);
        int t4 = SensorStore2.countByType(5, holder.accessorySensors);

        Log.e("f0", "PairedDeviceCount(new) " + t1 + " " + t2 + " " + t3 + " " + t4);

        boolean b1 = t1 > 0;
        boolean b2 = t2 >= 2;
        boolean b3 = t3 >= 2;
        boolean b4 = t4 >= 2;
        boolean c0 = oldCount.left < t1;
        boolean c1 = b2 && oldCount.top < t2;
        boolean c2 = b3 && oldCount.right < t3;
        boolean c3 = b4 && oldCount.bottom < t4;

        // True when a main unit exists and some group with at least two sensors grew, or when some
        // group has at least two and the main-unit count grew. For example, old counts 1,1,0,0 and
        // new counts 1,2,0,0 give true; new counts 1,1,0,0 give false.
        boolean result = (b1 && (c1 || c2 || c3)) || ((b2 || b3 || b4) && c0);
        // A selected device with bit 0x80 in its CEDS characteristics gets a null list instead of
        // the accessory sensors.
        ArrayList finalSensors = ceds ? null : holder.accessorySensors;
        pairingHelper.showSaveProgress(finalSensors, new DialogCallback(this, result));
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_CC_CONNECTED");
        filter.addAction("ACTION_BLUETOOTH_AVAILABILITY_CHANGED");
        filter.addAction("ACTION_BLUETOOTH_SMART_DEVICE_CHANGED");
        filter.addAction("ACTION_STB1000_PAIRING_REQUEST");
        filter.addAction("ACTION_CC_BATTERY_LEVEL");
        filter.addAction("ACTION_BLUETOOTH_SMART_DEVICE_CONNECTED");
        filter.addAction("ACTION_BLUETOOTH_SMART_DEVICE_DISCONNECTED");
        AndroidCompatHelper.getLocalBroadcaster(getContext()).registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public final void onDetachedFromWindow() {
        AndroidCompatHelper.getLocalBroadcaster(getContext()).unregisterReceiver(broadcastReceiver);
        rowListeners.clear();
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        actionRegistry.unregisterFromSystem();
        super.onDetachedFromWindow();
    }

    /**
     * functionView must be set before setup2 and finishPairingAttempt run, because both call it.
     */
    public void setDestinationItemHeight(int top) { destinationItemHeight = top; }
    public void setFunctionLapListView(FunctionListView v) { functionLapListView = v; }
    public void setFunctionListView(FunctionListView v) { functionListView = v; }
    public void setFunctionSwitchListView(FunctionListView v) { functionSwitchListView = v; }
    public void setFunctionView(FunctionView v) { functionView = v; }
    public void setMapController(MapController v) { mapController = v; }
    public void setOperationView(OperationView v) { operationView = v; }
    public void setPostalAddressListView(AddressButtonsView v) { postalAddressListView = v; }
    public void setSlideView(SlidePanel v) { slideView = v; }
}
