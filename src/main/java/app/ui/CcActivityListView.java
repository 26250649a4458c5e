/*
 * Shows the activities stored on a connected cycle computer and lets the user upload or delete the
 * rows they select. startUpdates sets up the header and the bottom operation bar, then
 * loadActivities shows the waiting overlay and sends a list request to the controller's
 * dispatcher. Replies arrive as "ACTION_PACKET_FIT_INFORMATION_LIST" broadcasts, which
 * fitInfoReceiver hears only while the view is attached. performAction turns the selected rows
 * into registry entries and either sends an upload request or asks for delete confirmation through
 * a dialog whose result comes back as a local broadcast. refresh must have stored a DeviceInfo
 * before startUpdates, loadActivities, performAction or stopRefresh run, because each of them
 * reads its address.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.fenmeno.cycling.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.ble.SensorStore2;
import app.broadcast.AndroidCompatHelper;
import app.cycling.callback.DispatchReceiver;
import app.compat.FragmentManagerDelegate;
import app.dialog.SimpleDialogFragment;
import app.intent.Utils;
import app.core2.LocalReceiverManager;
import request.FitUploadRequest;
import app.sensor.DeviceInfo;
import state.ListState;
import app.core.MultiTaskHandler;
import app.trip2.BaseController;
import app.trip2.FitInfoRegistry;
import app.trip2.PushPreferences;
import app.trip2.RideState;
import app.trip2.StringFlagAction;

import java.util.ArrayList;
import java.util.Locale;

public final class CcActivityListView extends TimelineListView {
    /**
     * Fragment host that the confirmation and error dialogs are shown in.
     */
    public final FragmentManagerDelegate host;

    public final BaseController dataStore;

    /**
     * Set only by refresh when it is given a DeviceInfo; its address and deviceName are read
     * without a null check.
     */
    public DeviceInfo activityInfo;

    /**
     * Set by the owner through setFirstPaddingSize and returned as the list's top padding.
     */
    public int firstPaddingSize;
    public HeaderStyle functionViewType;

    /**
     * Sent with every waiting-overlay broadcast as the "functionHeight" extra.
     */
    public int waitingViewPaddingSize;

    public final ListState listState = new ListState(3);

    /**
     * Header type in effect before startUpdates replaced it; stopRefresh puts it back, so
     * startUpdates has to run first.
     */
    public HeaderStyle savedFunctionType;
    /**
     * Registered in onAttachedToWindow and unregistered in onDetachedFromWindow, so list packets
     * are received only while the view is on screen.
     */
    public final DispatchReceiver fitInfoReceiver = new DispatchReceiver(this, 29);

    public CcActivityListView(Context context, FragmentManagerDelegate host, BaseController dataStore) {
        super(context);

        this.host = host;
        this.dataStore = dataStore;

        setLimitFlag(false);
    }

    @Override
    public final void refresh(Object info) {
        // The superclass handles the object first; only a DeviceInfo also replaces the stored
        // device.
        super.refresh(info);

        if (info instanceof DeviceInfo) {
            activityInfo = (DeviceInfo) info;
        }
    }

    @Override
    public int getFirstPaddingSize() {
        return firstPaddingSize;
    }

    @Override
    public int getLastPaddingSize() {
        // Bottom padding follows the operation bar's current height, which is 0 until the bar has
        // been laid out.
        return operationView.getHeight();
    }

    @Override
    public final void stopRefresh() {
        functionView.setType(savedFunctionType);
        functionView.getButton().setOnClickListener(null);
        operationView.getLeftButton().setOnClickListener(null);
        operationView.getRightButton().setOnClickListener(null);

        // 4 is View.INVISIBLE, which hides the overlay that loadActivities showed with 0.
        setWaitingVisibility(4);

        dataStore.sendDevice(activityInfo.address);
    }

    @Override
    public final void performAction(int mode) {
        FitInfoRegistry registry = FitInfoRegistry.instance;

        ArrayList infoList = new ArrayList<>();
        // Each selected row's display text is parsed as a start time and looked up in the
        // registry. For example, text "1500000000000" gives that long value, while non-numeric
        // text throws NumberFormatException. The flag is cleared as each row is taken, so the
        // refresh below redraws the rows unselected.
        for (int i = 0; i < displayCount; i++) {
            if (selectedFlags[i]) {
                long startTime = Long.parseLong(displayItems[i]);
                infoList.add(registry.findByStartTime(startTime));

                selectedFlags[i] = false;
            }
        }

        refresh();

        // Mode 0 uploads the collected entries; any other mode asks for delete confirmation first.
        if (mode == 0) {
            SensorStore2 instance = null;

            PushPreferences.secondary.prefs.getBoolean("summary_data_protection_availability", false);
            long flags = SensorStore2.INSTANCE.getSwitches(activityInfo.address);
            // Bit 0x8000 of the device's switch word, the same bit loadActivities reads. For
            // example, switches 0x8001 gives true and 0x0001 gives false.
            boolean selected = (flags & 0x8000) != 0;

            BaseController controller = dataStore;
            String address = RideState.INSTANCE.selectedAddress;
            FitUploadRequest task = new FitUploadRequest(address, infoList, true, selected);
            controller.dispatcher.runWhenBound(task);

            Runnable runnable = new TaskRunnable(this, 0);
            // View.post runs the runnable on the UI thread after the current message finishes.
            post(runnable);
        } else {
            Context context = getContext();

            LocalReceiverManager receiverManager = new LocalReceiverManager(context, "Activity");

            // The handler holds the selected entries and its receiver manager, and it is
            // registered before the dialog appears so the dialog's result broadcast cannot arrive
            // unheard.
            MultiTaskHandler task = new MultiTaskHandler(this, infoList, receiverManager, 9, false);
            receiverManager.register("ACTION_SIMPLE_DIALOG_RESULT", task);
            receiverManager.registerWithSystem();

            SimpleDialogFragment
                    .newInstance(getContext().getString(R.string.mes_activity_delete_alert)
                            , getContext().getString(R.string.dialog_delete) , getContext().getString(R.string.dialog_cancel))
                    .showNowIn(getContext(), host);
        }
    }

    @Override
    public final void startUpdates() {
        // Saved before the header type is overwritten so that stopRefresh can restore it.
        savedFunctionType = functionView.getType();

        functionView.setType(functionViewType);

        functionView.setTitle(R.string.activities_in_cc);
        View backButton = functionView.getButton();
        // The back, upload (right) and delete (left) buttons get ClickAction codes 0, 1 and 2.
        backButton.setOnClickListener(new ClickAction(this, 0));
        backButton.setBackgroundResource(R.drawable.i11_btn_back);

        operationView.setVisibility(View.VISIBLE);
        operationView.getLeftTextView().setVisibility(View.INVISIBLE);

        operationView.getCenterButton().setVisibility(View.INVISIBLE);

        TextView rightTextView = operationView.getRightCaption();
        rightTextView.setText(R.string.select_to_import);
        rightTextView.setVisibility(View.VISIBLE);

        View rightButton = operationView.getRightButton();
        rightButton.setBackgroundResource(R.drawable.i05_bar_upload);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(new ClickAction(this, 1));

        TextView leftTextView = operationView.getLeftCaption();
        leftTextView.setText(R.string.select_to_delete);
        leftTextView.setVisibility(View.VISIBLE);

        View leftButton = operationView.getLeftButton();
        leftButton.setBackgroundResource(R.drawable.i00_btn_trash);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(new ClickAction(this, 2));

        TextView ccDeviceTextView = functionView.getCCDeviceTextView();
        // Each of the two header text views is filled only when the current header layout provides
        // it.
        if (ccDeviceTextView != null) {
            StringBuilder builder = Utils.newBuilderPair(getResources().getString(R.string.device_name)
                    , getResources().getString(R.string.colon));

            builder.append(activityInfo.deviceName);
            ccDeviceTextView.setText(builder.toString());
        }

        TextView caption = functionView.getCCCaptionTextView();
        if (caption != null) {
            caption.setText(getResources().getString(R.string.trip_start_date_time));
        }

        // -1 shows "-" until a real usage value is known.
        setMemoryUsageText(-1);

        // Runs last, after the header and bar are ready, because it shows the waiting overlay and
        // starts the request.
        loadActivities();
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();

        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_PACKET_FIT_INFORMATION_LIST");
        AndroidCompatHelper.getLocalBroadcaster(getContext()).registerReceiver(fitInfoReceiver, filter);
    }

    @Override
    public final void onDetachedFromWindow() {
        AndroidCompatHelper.getLocalBroadcaster(getContext()).unregisterReceiver(fitInfoReceiver);

        LocalReceiverManager.unregister(getContext(), "R3");

        super.onDetachedFromWindow();
    }

    public final void loadActivities() {
        // 0 is View.VISIBLE.
        setWaitingVisibility(0);

        BaseController controller = dataStore;
        controller.sendDevice(activityInfo.address);

        SensorStore2 instance = null;
        // The device's 0x8000 switch bit travels with the address in the list request.
        boolean user = (SensorStore2.INSTANCE.getSwitches(activityInfo.address) & 0x8000) != 0;
        String address = activityInfo.address;
        StringFlagAction task = new StringFlagAction(address, user, 0);
        controller.dispatcher.runWhenBound(task);
    }

    public void setFirstPaddingSize(int firstPaddingSize) {
        this.firstPaddingSize = firstPaddingSize;
    }

    public void setFunctionViewType(HeaderStyle functionViewType) {
        this.functionViewType = functionViewType;
    }

    public void setWaitingViewPaddingSize(int waitingViewPaddingSize) {
        this.waitingViewPaddingSize = waitingViewPaddingSize;
    }

    public final void setWaitingVisibility(int visibility) {
        Intent intent = Utils.createIntentWithExtra(visibility, "ACTION_CHANGE_WAITING_VIEW_VISIBILITY", "visibility");
        intent.putExtra("functionHeight", waitingViewPaddingSize);

        LocalBroadcastManager manager = AndroidCompatHelper.getLocalBroadcaster(getContext());
        // sendBroadcastSync delivers to every matching local receiver before it returns, so the
        // overlay has changed by the time this method ends.
        manager.sendBroadcastSync(intent);
    }

    public final void setMemoryUsageText(int memoryUsage) {
        TextView ccInfoTextView = functionView.getCCInfoTextView();
        if (ccInfoTextView != null) {
            StringBuilder builder = Utils.newBuilderPair(getResources().getString(R.string.cc_memory_used)
                    , getResources().getString(R.string.colon));

            // A negative value prints "-"; otherwise the number is printed with Locale.US digits,
            // so 42 becomes the label, the colon and "42%".
            if (memoryUsage < 0) {
                builder.append("-");
            } else {
                builder.append(String.format(Locale.US, "%d", memoryUsage)).append("%");
            }

            ccInfoTextView.setText(builder.toString());
        }
    }

    /**
     * Shows a load-failure dialog for the given view, using a StatusReceiver registered under the
     * "Activity" tag to pick up the dialog result. A lastActivityTime of 0 adds no date line; any
     * other value adds the formatted date and a 24-hour " kk:mm" time.
     */
    public static void showLoadError(CcActivityListView view, int errorType, long lastActivityTime) {
        Context context = view.getContext();

        LocalReceiverManager receiverManager = new LocalReceiverManager(context, "Activity");
        receiverManager.register("ACTION_SIMPLE_DIALOG_RESULT", new StatusReceiver(view, receiverManager, 4));
        receiverManager.registerWithSystem();

        String message = context.getString(R.string.mes_loading_from_cc_error);

        if (lastActivityTime != 0) {
            String date = AndroidCompatHelper.formatDate(view.getContext(), lastActivityTime)
                    + DateFormat.format(" kk:mm", lastActivityTime).toString();

            message = Utils.concat3(message, "\n", date);
        }

        String errorMessage;
        // -1 maps to CONNECTION and -2 to CRC; any other value gives UNKNOWN. For example, -2 ends
        // the message with "\n(CRC ERROR)".
        if (errorType == -1) {
            errorMessage = "CONNECTION";
        } else if (errorType == -2) {
            errorMessage = "CRC";
        } else {
            errorMessage = "UNKNOWN";
        }

        // the error kind is appended below the message
        StringBuilder builder = Utils.newBuilderWith(message);
        Locale locale = Locale.US;
        message = builder.append("\n(" + errorMessage + " ERROR)").toString();

        // Only an OK button is shown, since the second label is null.
        SimpleDialogFragment.newInstance(message, context.getString(R.string.dialog_ok), null)
                .showNowIn(context, view.host);
    }
}
