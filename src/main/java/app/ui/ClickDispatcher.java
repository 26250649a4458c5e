/*
 * Dispatches a tap on a device settings screen by a fixed index given at construction. Most
 * indices push a new page onto the screen's parent flipper through PageTransitions.showNextPage,
 * passing the screen's device and a view factory chosen for that index. Two indices first register
 * a CcActionReceiver for "ACTION_SIMPLE_DIALOG_RESULT" and then show a confirmation dialog. One
 * index writes the DI2 shifting-mode bit back to SensorStore2 and, when it changed, sends the
 * refreshed sensor lists to the device manager. All data read or written lives on the
 * DeviceSettingsView or the singleton stores, not on the listener.
 */
package app.ui;

import android.view.View;

import com.fenmeno.cycling.R;

import app.core2.LocalReceiverManager;
import app.core2.ViewUtils;
import app.ble.SensorStore2;
import app.dialog.SimpleDialogFragment;
import app.sensor.SensorBlock;
import app.trip2.RideState;

import java.util.ArrayList;

/** 番号で処理を振り分けるクリックリスナー */
public final class ClickDispatcher implements View.OnClickListener {

    /**
     * Selects the branch in onClick. Values 0 to 20 have their own cases; any other value,
     * negative ones included, falls to the default branch, which opens factory 22.
     */
    public final int position;
    /**
     * The settings screen whose flipper, device, context, fragment manager and stores every branch
     * uses.
     */
    public final DeviceSettingsView screen;

    //コンストラクタ
    public ClickDispatcher(DeviceSettingsView computerPresenter, int counter) {
        // Both fields are final, so one listener stays tied to one screen and one branch for its
        // whole life.
        this.position = counter;
        this.screen = computerPresenter;
    }

    @Override
    //タップメソッド
    public final void onClick(View v) {
        // The mapping from index to factory number is not in order: 0 opens 23, 1 opens 12, 3
        // opens 11 and 4 opens 10. The factory number cannot be worked out from the position, so
        // each case has to be read.
        switch (this.position) {
            case 0: {
                DeviceSettingsView p = screen;
                // Every page push in this listener passes false as the second argument.
                PageTransitions.showNextPage(ViewUtils.
                                getParentFlipper(p), false,
                        p.device, new PeripheralViewFactory(p, 23));
                return;
            }
            case 1: {
                DeviceSettingsView p = screen;
                PageTransitions.showNextPage(ViewUtils.
                                getParentFlipper(p), false,
                        p.device, new PeripheralViewFactory(p, 12));
                return;
            }
            case 2: {
                DeviceSettingsView p = screen;
                PageTransitions.showNextPage(ViewUtils.
                                getParentFlipper(p), false,
                        p.device, new PeripheralViewFactory(p, 13));
                return;
            }
            case 3: {
                DeviceSettingsView p = screen;
                PageTransitions.showNextPage(ViewUtils.
                                getParentFlipper(p), false,
                        p.device, new PeripheralViewFactory(p, 11));
                return;
            }
            case 4: {
                DeviceSettingsView p = screen;
                PageTransitions.showNextPage(ViewUtils.
                                getParentFlipper(p), false,
                        p.device, new PeripheralViewFactory(p, 10));
                return;
            }
            case 5: {
                DeviceSettingsView p = screen;
                PageTransitions.showNextPage(ViewUtils.
                                getParentFlipper(p), false,
                        p.device, new PeripheralViewFactory(p, 14));
                return;
            }
            case 6: {
                DeviceSettingsView p = screen;
                PageTransitions.showNextPage(ViewUtils.
                                getParentFlipper(p), false,
                        p.device, new PeripheralViewFactory(p, 15));
                return;
            }
            case 7: {
                DeviceSettingsView p = screen;
                PageTransitions.showNextPage(ViewUtils.
                                getParentFlipper(p), false,
                        p.device, new PeripheralViewFactory(p, 16));
                return;
            }
            case 8: {
                DeviceSettingsView p = screen;
                PageTransitions.showNextPage(ViewUtils.
                                getParentFlipper(p), false,
                        p.device, new PeripheralViewFactory(p, 17));
                return;
            }
            case 9: {
                DeviceSettingsView p = screen;
                PageTransitions.showNextPage(ViewUtils.
                                getParentFlipper(p), false,
                        p.device, new PeripheralViewFactory(p, 25));
                return;
            }
            case 10: {
                DeviceSettingsView p = screen;
                PageTransitions.showNextPage(ViewUtils.
                                getParentFlipper(p), false,
                        p.device, new PeripheralViewFactory(p, 26));
                return;
            }
            case 11: {
                DeviceSettingsView p = screen;
                // Index 11 is the only page push that uses ListViewFactory instead of a numbered
                // PeripheralViewFactory.
                PageTransitions.showNextPage(ViewUtils.
                                getParentFlipper(p), false,
                        p.device, new ListViewFactory(p));
                return;
            }
            case 12: {
                // トリップ距離リセットの確認ダイアログ
                DeviceSettingsView p = screen;
                // The receiver is registered and hooked to the system before the dialog is shown,
                // so the dialog's result broadcast already has a listener. The trailing 0 tells
                // this receiver apart from the delete dialog's receiver, which gets 2.
                LocalReceiverManager task = new LocalReceiverManager(p.getContext(),
                        "Activity");
                task.register("ACTION_SIMPLE_DIALOG_RESULT",
                        new CcActionReceiver(p, task, 0));
                task.registerWithSystem();
                // Arguments are the message, then the reset label, then the later label, each read
                // from string resources through the screen's context.
                SimpleDialogFragment.
                        newInstance(screen.getContext().getString(R.string.mes_reset_trip_distance2),
                                screen.getContext().getString(R.string.dialog_reset),
                                screen.getContext().getString(R.string.dialog_later)).
                        showNowIn(screen.getContext(), screen.fragmentManager);
                return;
            }
            case 13: {
                DeviceSettingsView p = screen;
                PageTransitions.showNextPage(ViewUtils.
                                getParentFlipper(p), false,
                        p.device, new PeripheralViewFactory(p, 28));
                return;
            }
            case 14: {
                DeviceSettingsView p = screen;
                PageTransitions.showNextPage(ViewUtils.
                                getParentFlipper(p), false,
                        null, new PeripheralViewFactory(p, 18));
                return;
            }
            case 15: {
                DeviceSettingsView p = screen;
                PageTransitions.showNextPage(ViewUtils.
                                getParentFlipper(p), false,
                        p.device, new PeripheralViewFactory(p, 20));
                return;
            }
            case 16: {
                DeviceSettingsView p = screen;
                PageTransitions.showNextPage(ViewUtils.
                                getParentFlipper(p), false,
                        p.device, new PeripheralViewFactory(p, 19));
                return;
            }
            case 17: {
                // DI2設定のシフティングモードの変更
                DeviceSettingsView p = screen;

                String address = RideState.INSTANCE.selectedAddress;
                // Calling equals on the literal means a null sensorName gives false instead of
                // throwing.
                boolean isButtonShowing = "DI2".equals(p.device.sensorName);
                //設定をカレントDIデバイスから取得
                String currentAddress = p.device.address;
                SensorStore2 store = SensorStore2.INSTANCE;
                SensorBlock setting = store.loadDi2Setting(currentAddress);
                store.getDi2SwitchInformation(currentAddress);

                // 内容に変化があったとき、またはエラー発生後だけ更新
                boolean updated =
                        p.errorMessageOn || ((setting.blockByteB & 0x08) != 0) != p.shiftingModeOn;
                if (updated) {
                    if (p.shiftingModeOn) {
                        setting.blockByteB |= 0x08;
                    } else {
                        setting.blockByteB &= ~0x08;
                    }
                    // The setting is saved whenever updated is true, even when the sensor is not
                    // named "DI2". Only the list sending below also needs that name.
                    store.saveDi2Setting(currentAddress, setting);
                }
                if (isButtonShowing && updated) {
                    // Needs update
                    store.refresh();
                    // Both lists are read after store.refresh(), so the device manager and the
                    // save progress get the refreshed contents.
                    ArrayList accessories = store.accessorySensors;
                    ArrayList sensors = store.sensorSets;
                    p.deviceManager.sendLists(accessories, sensors);
                    PeripheralViewFactory listener = new PeripheralViewFactory(p, 2);
                    // The progress display receives the accessory list and a PeripheralViewFactory
                    // with index 2 as its listener.
                    p.commandHelper.showSaveProgress(accessories, listener);
                } else {
                    // Reached when nothing changed or the sensor is not named "DI2", including the
                    // case where the setting was just saved.
                    p.sendStateChange(false, false, false);
                }

                return;
            }
            case 18: {
                // センサー削除の確認ダイアログ
                DeviceSettingsView p = screen;
                LocalReceiverManager manager = new LocalReceiverManager(p.getContext(),
                        "Activity");
                // Same order as the trip reset case: register, hook to the system, then show the
                // dialog. Here the receiver is tagged 2 for the sensor delete confirmation.
                manager.register("ACTION_SIMPLE_DIALOG_RESULT",
                        new CcActionReceiver(p, manager, 2));
                manager.registerWithSystem();
                SimpleDialogFragment.
                        newInstance(screen.getContext().getString(R.string.mes_device_delete_alert),
                                screen.getContext().getString(R.string.dialog_delete),
                                screen.getContext().getString(R.string.dialog_cancel)).
                        showNowIn(screen.getContext(), screen.fragmentManager);
                return;
            }
            case 19: {
                DeviceSettingsView p = screen;
                PageTransitions.showNextPage(ViewUtils.
                                getParentFlipper(p), false,
                        p.device, new PeripheralViewFactory(p, 24));
                return;
            }
            case 20: {
                DeviceSettingsView p = screen;
                PageTransitions.showNextPage(ViewUtils.
                                getParentFlipper(p), false,
                        p.device, new PeripheralViewFactory(p, 21));
                return;
            }

            default:
                // Any index outside 0 to 20 ends up here.
                DeviceSettingsView p = screen;
                PageTransitions.showNextPage(ViewUtils.
                                getParentFlipper(p), false,
                        p.device, new PeripheralViewFactory(p, 22));
                return;

        }
    }
}
