/*
 * Decides whether the left button of an OperationView is shown and clickable as the import button.
 * refresh reads the device id, kind and name from the RideState singleton, drops an id that does
 * not match the connected device name, and hands the result to updateFor. updateFor combines the
 * record state, the trip count and TypeFlags into an importable flag and passes it to applyState.
 * applyState sets the caption, background, visibility and click listener, and records both flags
 * in the public fields. notifyFilesChanged reloads the store's trip list and then sends three
 * local broadcasts, the last one synchronously.
 */
package app.ui;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.fenmeno.cycling.R;
import app.compat.FragmentManagerDelegate;
import app.trip2.TripManager;
import app.trip2.RideState;
import app.trip2.RecordState;
import app.core.MultiTaskHandler;
import app.broadcast.AndroidCompatHelper;
import ble.protocol.TypeFlags;

/**
 * Drives the left button of an OperationView as the import button, based on the shared RideState.
 */
public final class ImportButtonHelper {
    public final TripManager store;
    public final MultiTaskHandler importController;
    public final Context context;
    /** 左側のボタンが押せるようになる */
    public boolean leftButtonEnabled;
    /** importが押せるようになる */
    public boolean importEnabled;
    /**
     * A single listener instance, attached again by every applyState call whose showButton is
     * true.
     */
    public final ClickHandler3 clickListener = new ClickHandler3(this, 3);
    public final OperationView view;

    /**
     * Both flags stay false until the first applyState call.
     */
    public ImportButtonHelper(Context context, FragmentManagerDelegate delegate, TripManager store, OperationView hostParam) {
        super();
        leftButtonEnabled = false;
        importEnabled = false;
        this.context = context;
        this.store = store;
        this.view = hostParam;
        importController = new MultiTaskHandler(context, delegate, store);
    }

    /**
     * 機器種別とそのIDにより、動作ボタンの設定を行う。
     * 
     * @param deviceType 機器の種別
     * @param deviceId デバイスID
     * @param ready 動作可能
     */
    public void updateFor(int deviceType, String deviceId, boolean ready) {
        // 現在の状況
        RideState rideState = RideState.INSTANCE;
        int tripCountWithDevice = rideState.count;
        RecordState state = rideState.state;
        final boolean running = (state == RecordState.Run);
        // 走行中は取り込み不可
        boolean importable = ! running;
        // Positive only when RideState reports at least one trip count for the device.
        boolean gearEnabled = (tripCountWithDevice > 0);
        boolean sensorEnabled = TypeFlags.isKnownType(deviceType);
        // Import also needs a device id and either a positive count or a device type that
        // TypeFlags knows. Example: not running, id present, count 0 and an unknown type give
        // false.
        importable = importable && deviceId != null &&
                (gearEnabled || sensorEnabled);

        // The arguments shift roles here: ready becomes showButton, importable becomes visible and
        // sensorEnabled becomes importAllowed. importEnabled therefore tracks only whether
        // TypeFlags knows the device type, not the full importable result.
        applyState(ready, importable, sensorEnabled);
    }

    /**
     * 現在の機器情報を取得して表示を更新する
     * @param ready 機器が使用可能
     */
    public void refresh(boolean ready) {
        RideState rideState = RideState.INSTANCE;
        Pair<String, Integer> driveInfo = rideState.getPair();
        String deviceId = driveInfo.first;
        int deviceKind = driveInfo.second;
        String deviceName = rideState.deviceName;

        // 接続中の機器と異なるIDは扱わない
        if ((deviceId != null) && !deviceId.equals(deviceName)) {
            // A null id makes updateFor return importable false whatever the count or type.
            // Example: id "A" with connected name "B" leaves the button hidden.
            deviceId = null;
        }
        updateFor(deviceKind, deviceId, ready);
    }

    /**
     * アップロードボタンの表記を更新する
     *
     * @param showButton ボタンが活性化する
     */
    public void applyState(boolean showButton, boolean visible, boolean importAllowed) {

        View buttonLeft = view.getLeftButton();
        TextView labelLeft = view.getLeftCaption();

        // When showButton is false only the listener is removed, so the caption, background and
        // visibility keep the values from the last enabled call.
        if (showButton) {
            labelLeft.setText(R.string.import_from_cc);
            labelLeft.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            buttonLeft.setBackgroundResource(R.drawable.i05_bar_upload);
            buttonLeft.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            buttonLeft.setOnClickListener(clickListener);
        } else {
            buttonLeft.setOnClickListener(null); 
        }
        importEnabled = importAllowed;
        leftButtonEnabled = showButton;
    }


    /**
     * ローカルブロードキャストを送る
     */
    public void notifyFilesChanged() {
        // The trip list is reloaded before any broadcast goes out.
        store.loadTripList();

        Intent intent = new Intent("ACTION_FILES_CHANGED");
        AndroidCompatHelper.getLocalBroadcaster(context).sendBroadcast(intent);

        Intent notify = new Intent("ACTION_LISTITEM_UPDATE");
        AndroidCompatHelper.getLocalBroadcaster(context).sendBroadcast(notify);

        Intent resetView = new Intent("ACTION_RESET_VIEW");
        LocalBroadcastManager manager = AndroidCompatHelper.getLocalBroadcaster(context);
        // LocalBroadcastManager.sendBroadcastSync delivers to matching receivers before returning,
        // while the two sendBroadcast calls above are queued and delivered later.
        manager.sendBroadcastSync(resetView);
    }

}
