/*
 * Handles the firmware button on a DeviceSettingsView, using the firmware version text held in
 * RideState.INSTANCE.label. When a download is requested, it registers receivers for the progress
 * dialog result and the firmware list packet. It then shows a non-cancelable progress dialog and
 * queues an AccountListAction for the product id on the device manager's dispatcher. Otherwise it
 * compares the current version with two thresholds and shows one of three dialogs: the firmware is
 * too old to update, an update is offered, or the firmware is already current.
 */
package app.ui;

import android.view.View;

import com.fenmeno.cycling.R;

import app.core2.LocalReceiverManager;
import app.cycling.callback.AccountListAction;
import app.dialog.ProgressDialogFragment;
import app.dialog.SimpleDialogFragment;
import app.intent.Utils;
import app.trip2.BaseController;
import app.trip2.RideState;
import ble.protocol.TypeFlags;

public final class FirmwareClickListener implements View.OnClickListener {

    public final DeviceSettingsView owner;
    /**
     * True selects the download path with the progress dialog; false runs the version checks.
     */
    public final boolean downloadRequested;
    public final int firmwareId;

    public FirmwareClickListener(DeviceSettingsView owner, boolean checkOnly, int id) {

        this.owner = owner;
        downloadRequested = checkOnly;
        firmwareId = id;
    }

    @Override
    public final void onClick(View button) {

        boolean isOutdated = false;
        boolean unblockApi = false;
        String firmwareText = null;
        boolean checkOnly = downloadRequested;

        RideState rideState = RideState.INSTANCE;
        firmwareText = rideState.label;

        final DeviceSettingsView owner = this.owner;
        final int productId = firmwareId;

        if (checkOnly) {

            final LocalReceiverManager progressDialog6 = new LocalReceiverManager(owner.getContext(), "Activity");
            // Receivers are registered with the system before the dialog is shown and the command
            // is dispatched, so a fast reply is not missed.
            progressDialog6.register("ACTION_PROGRESS_DIALOG_RESULT", new CcActionReceiver(owner, progressDialog6, 1));

            progressDialog6.register("ACTION_PACKET_FIRMWARE_LIST", new FirmwareReceiver(owner, progressDialog6, productId, 0));

            progressDialog6.registerWithSystem();

            final ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(0, owner.getContext().getString(R.string.mes_downloading), owner.getContext().getString(R.string.dialog_cancel));
            // setCancelable(false) blocks dismissal by the back button, though the dialog still
            // carries a cancel label.
            dialog.setCancelable(false);
            dialog.showNowIn(owner.getContext(), owner.fragmentManager);

            BaseController service = owner.deviceManager;
            AccountListAction command = new AccountListAction(productId, 2);
            service.dispatcher.runWhenBound(command);

        } else {

            final String buildVersion = "1.0.0.A";

            // Null text counts as not outdated. The check is a case-insensitive string comparison:
            // for example, "0.9" against buildVersion compares '0' with '1', gives a negative
            // result and so is outdated.
            isOutdated = (firmwareText == null || firmwareText.compareToIgnoreCase(buildVersion) >= 0 ? 0 : 1) != 0;

            if (isOutdated) {
                final SimpleDialogFragment dialog2 = SimpleDialogFragment.newInstance(
                        owner.getContext().getString(R.string.mes_firmware_update_invalid, buildVersion),
                        owner.getContext().getString(R.string.dialog_ok),
                        null);

                dialog2.showNowIn(owner.getContext(), owner.fragmentManager);

            } else {

                final String upgradedVersion3 = "3.0.8.a";

                // Null text again counts as current. A version at or above upgradedVersion3 in
                // string order, for example "3.1", shows the latest-firmware notice; one below it,
                // for example "2.5", offers the update.
                unblockApi = (firmwareText == null || firmwareText.compareToIgnoreCase(upgradedVersion3) >= 0);

                if (unblockApi == false) {
                    final LocalReceiverManager dialog3 = new LocalReceiverManager(owner.getContext(), "Activity");
                    // Receiver kind 1 handles the update dialog's answer for this product id.
                    dialog3.register("ACTION_SIMPLE_DIALOG_RESULT", new FirmwareReceiver(owner, dialog3, productId, 1));
                    dialog3.registerWithSystem();

                    // For a product type that TypeFlags recognises, the message shows the label
                    // with a device prefix and no target version; otherwise it shows the label
                    // with upgradedVersion3 as the target.
                    boolean isLatest = TypeFlags.isKnownType(productId);

                    String versionMessage;

                    StringBuilder builder = Utils.newBuilderPair(owner.getContext().getString(R.string.mes_firmware_update_alert), "\n\n");

                    if (isLatest) {
                        String device = "AP";
                        String version2 = device + " " + rideState.label;
                        versionMessage = builder.append(PageTransitions.getFirmwareVersionText(owner.getContext(), version2, null)).toString();
                    } else {
                        versionMessage = builder.append(PageTransitions.getFirmwareVersionText(owner.getContext(), rideState.label, upgradedVersion3)).toString();
                    }

                    final SimpleDialogFragment dialog4 = SimpleDialogFragment.newInstance(versionMessage, owner.getContext().getString(R.string.dialog_ok), owner.getContext().getString(R.string.dialog_later));

                    dialog4.showNowIn(owner.getContext(), owner.fragmentManager);

                } else {
                    // This branch is also reached when the label is null, in which case
                    // StringBuilder.append adds the text "null".
                    final SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(
                            Utils.newBuilderPair(
                                    owner.getContext().getString(R.string.mes_latest_firmware),
                                    "\n\n"
                            ).append(owner.getContext().getString(R.string.firmware_version)).append(
                                    "\n"
                            ).append(
                                    rideState.label
                            ).toString(),
                            owner.getContext().getString(R.string.dialog_ok),
                            null
                    );

                    dialog.showNowIn(owner.getContext(), owner.fragmentManager);
                }
            }
        }
    }
}
