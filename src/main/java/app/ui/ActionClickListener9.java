/*
 * Click handler for the activity detail screen, where the constructor's mode picks one of three
 * actions on the shared ActivityController. Mode 0 closes the page. Mode 1 saves the activity,
 * guarded by the controller's saving flag. Any other mode shows a delete confirmation dialog, but
 * only in SaveAndUpload mode. On save, the page's edited fields go either into an Appendix passed
 * to ActivityController.saveAppendix, or, in SaveAndUpload mode with none of the low three flag
 * bits set, to a loader started behind a progress dialog.
 */
package app.ui;

import android.view.View;

import app.compat.LoaderManagerDelegate;
import app.core2.LocalReceiverManager;
import app.dialog.ProgressDialogFragment;
import app.dialog.SimpleDialogFragment;
import tracker.ActivityTracker;
import app.trip2.TripRepository;
import app.trip2.TripStore;
import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.Appendix;

public final class ActionClickListener9 implements View.OnClickListener {

    public final int mode;
    public final ActivityController page;

    public ActionClickListener9(final ActivityController page, final int mode) {
        this.mode = mode;
        this.page = page;
    }

    @Override
    public final void onClick(final View view) {
        ActivityController page2 = page;
        switch (mode) {
            case 0:
                page2.close();
                return;
            case 1:
                ActivityController page4 = page2;
                // The saving flag is set on the first tap and not cleared in this method, so later
                // taps on the same page do nothing more.
                if (page4.saving) {
                    page4.getContext();
                } else {
                    page4.saving = true;
                    // Only the bits tested below matter here: the low three bits choose the
                    // appendix path, and the tracker check looks at bits 1 and 8 together.
                    int category = ActivityController.computeFlags(page4);
                    if (((category & 1) != 0) && ((category & 8) != 0)) {
                        ActivityTracker tracker = ActivityTracker.instance;
                    }

                    TripStore manager = (TripStore) page4.repository;
                    String appInfo;

                    // In SaveAndUpload mode the file name comes from the selected entry of
                    // trackNames, so index must be inside that array; otherwise it comes from the
                    // page's own path.
                    if (page4.uploadMode == UploadMode.SaveAndUpload) {
                        appInfo = manager.getTrackName(page4.trackNames[page4.index]);
                    } else {
                        appInfo = manager.getTripPath(page4.path);
                    }

                    // Context.deleteFile only returns false when the file is absent, so this step
                    // is harmless on a first save.
                    page4.getContext().deleteFile("data.bak");

                    // Example: category 4 gives 4 & 7 = 4, so the appendix is written; category 8
                    // gives 0, so the code falls to the upload branch, or does nothing more
                    // outside SaveAndUpload.
                    if ((category & 7) != 0) {
                        String os = ActivityController.buildTitle(page4);
                        // The page's existing appendix is reused when present, so any of its
                        // fields not overwritten below keep their values.
                        Appendix appendix = page4.appendix != null ? page4.appendix : new Appendix();
                        appendix.name = os;
                        appendix.author = page4.author;
                        appendix.rating = page4.rating;
                        appendix.comment = page4.comment;
                        appendix.distance = page4.distance;
                        appendix.elapsedTime = page4.duration;
                        appendix.calorie = page4.calories;
                        appendix.altitude = page4.altitude;
                        appendix.heartRateAvr = page4.heartRate;
                        appendix.cadenceAvr = page4.cadence;
                        appendix.temperature = page4.temperature;
                        appendix.weather = page4.weather;
                        appendix.location = page4.location;
                        appendix.routeName = page4.routeName;
                        appendix.height = page4.height;
                        appendix.weight = page4.weight;
                        appendix.tagLine = page4.tagLine;
                        appendix.extra = page4.extra;
                        appendix.extraInfo = page4.extraInfo;

                        ActivityController.saveAppendix(page4, appInfo, category, appendix);
                    } else if (page4.uploadMode == UploadMode.SaveAndUpload) {
                        page4.getContext();
                        ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(0, null, null);
                        // The dialog is non-cancelable so the user cannot dismiss it while the
                        // loader for appInfo runs.
                        dialog.setCancelable(false);
                        dialog.showNowIn(page4.getContext(), page4.fragmentManager);
                        LoaderManagerDelegate manager2 = ((TripRepository) page4.repository).loaderManager;
                        // The loader is restarted under id 2, so a new SettingsLoader for this
                        // file replaces any earlier one with that id.
                        manager2.restartLoader(2, null, new SettingsLoader(page4, page4.getContext(), appInfo, manager2, 5));
                    }
                }
                return;
            default:
                if (page2.uploadMode == UploadMode.SaveAndUpload) {
                    // The receiver is registered before the dialog appears, so the result
                    // broadcast reaches DialogResultReceiver3 in mode 0. That receiver reloads on
                    // button index 0 and then unregisters itself.
                    LocalReceiverManager local = new LocalReceiverManager(page2.getContext(), "Activity");
                    local.register("ACTION_SIMPLE_DIALOG_RESULT", new DialogResultReceiver3(page2, local, 0));
                    local.registerWithSystem();

                    (SimpleDialogFragment.newInstance(page2.getContext().getString(R.string.mes_activity_delete_alert), page2.getContext().getString(R.string.dialog_delete), page2.getContext().getString(R.string.dialog_cancel))).showNowIn(page2.getContext(), page2.fragmentManager);
                }
                return;
        }
    }
}
