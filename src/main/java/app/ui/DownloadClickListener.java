/*
 * Click handler for FirmwareUpdateView: kind 0 goes back, and any other kind starts a firmware
 * download. The download path registers two local result handlers, shows a non-cancelable progress
 * dialog, then queues up to two DownloadItems on the firmware controller's dispatcher.
 * Progress-dialog results go to a MultiTaskHandler, and download results go to a StatusReceiver2
 * that is given the model code, both firmware paths, the device address, the about view and a
 * SwitchingCallback.
 */
package app.ui;

import android.content.Context;
import android.view.View;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.DownloadItem;

import java.util.ArrayList;

import app.compat.FragmentManagerDelegate;
import app.core.MultiTaskHandler;
import app.core2.LocalReceiverManager;
import app.dialog.ProgressDialogFragment;
import app.sensor.DeviceInfo;
import app.trip2.BaseController;
import app.trip2.ListAction;

public final class DownloadClickListener implements View.OnClickListener {
    public final int kind;
    public final FirmwareUpdateView owner;

    public DownloadClickListener(FirmwareUpdateView owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.owner.goBack();
                return;
            default:
                FirmwareUpdateView firmwareUpdateView = this.owner;
                Context context = firmwareUpdateView.getContext();
                BaseController controller = firmwareUpdateView.firmwareModel;
                FragmentManagerDelegate host = firmwareUpdateView.deviceSettings;
                String path = firmwareUpdateView.ccVersion;
                String dfuPath = firmwareUpdateView.bleVersion;
                DeviceInfo info = firmwareUpdateView.firmwareInfo;
                String address = info.address;
                int modelCode = info.cedsCharacteristics;
                SwitchingCallback callback = new SwitchingCallback(firmwareUpdateView, 2);
                LocalReceiverManager broadcaster = new LocalReceiverManager(context, "Activity");
                // Both handlers are registered and the manager is registered with the system
                // before the dialog appears and before any download is queued.
                broadcaster.register("ACTION_PROGRESS_DIALOG_RESULT", new MultiTaskHandler(broadcaster, host, controller, 3));
                broadcaster.register("ACTION_FILE_DOWNLOAD_RESULT", new StatusReceiver2(modelCode, dfuPath, broadcaster, host, controller, firmwareUpdateView.aboutView, address, path, callback));
                broadcaster.registerWithSystem();
                ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(0, context.getString(R.string.mes_downloading), context.getString(R.string.dialog_cancel));
                // With cancelable set to false, the back key and outside taps do not close the
                // dialog; only the supplied cancel label remains.
                dialog.setCancelable(false);
                dialog.showNowIn(context, host);
                final ArrayList<DownloadItem> list = new ArrayList<>();
                // When bleVersion is non-null, the DFU package is queued first and always saved as
                // firmwares/dfu.zip under the app's files directory.
                if (dfuPath != null) {
                    String str = context.getFilesDir().getPath() + "/firmwares/";
                    DownloadItem item = new DownloadItem();
                    item.source = dfuPath;
                    item.destination = str + "dfu.zip";
                    list.add(item);
                }
                // The main firmware's destination is derived by PageTransitions from its source.
                // With both versions null, the queued list is empty.
                if (path != null) {
                    DownloadItem item2 = new DownloadItem();
                    item2.source = path;
                    item2.destination = PageTransitions.getFirmwareFilePath(context, path);
                    list.add(item2);
                }
                // ListAction code 0 wraps the list before it is handed to the dispatcher.
                ListAction action = new ListAction(0, list);
                controller.dispatcher.runWhenBound(action);
                return;
        }
    }
}
