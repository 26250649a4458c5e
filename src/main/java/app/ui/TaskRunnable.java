/*
 * Runs one branch chosen by kind, 0 to 12 or the default, and casts target to the type that branch
 * needs, so a kind paired with a target of the wrong type fails with ClassCastException at run
 * time. Most branches first dismiss a progress or auto-pause dialog found through the owner's
 * context and fragment manager. They then broadcast a local intent, show a short message dialog
 * that a TaskRunner handles after 750 ms, or register receivers before starting a pending device
 * operation. Kind 7 posts a kind-6 task wrapping itself to the main looper, so the kind-6 branch
 * reaches its CommandLoader through two target fields.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import com.fenmeno.cycling.MainActivity;
import com.fenmeno.cycling.R;

import java.util.ArrayDeque;

import app.alert.controller.AlertParams;
import app.broadcast.AndroidCompatHelper;
import app.cycling.callback.BackgroundLoader;
import app.cycling.callback.TaskRunner;
import app.core.MultiTaskHandler;
import app.core.MultiRoleHelper;
import app.core2.LocalReceiverManager;
import app.crash.FileBrowserDialog;
import app.dialog.AutoPauseDialog;
import app.dialog.ProgressDialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer;
import app.trip2.BaseController;
import app.trip2.CacheStore;
import app.trip2.SettingChannel;
import app.ui.handler.MultiActionHandler;

public final class TaskRunnable implements Runnable {
    /**
     * Chooses the switch branch and is fixed at construction.
     */
    public final int kind;
    /**
     * Its runtime type must match the type the branch for kind casts it to.
     */
    public final Object target;

    /**
     * A target whose static type is SwitchingCallback picks the more specific constructor below
     * instead, which forces kind 12.
     */
    public TaskRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                CcActivityListView view = (CcActivityListView) this.target;
                Context context = view.getContext();
                ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(
                        -1,
                        context.getString(R.string.mes_transferring_data),
                        context.getString(R.string.dialog_cancel));
                // The transfer dialog cannot be cancelled by the user, so it stays until code
                // dismisses it.
                progressDialog.setCancelable(false);
                // All three receivers are added before registerWithSystem, and registration
                // completes before the dialog is shown.
                LocalReceiverManager receiverManager = new LocalReceiverManager(context, "R3");
                // StatusReceiver is handed the manager itself along with the view.
                receiverManager.register("ACTION_PROGRESS_DIALOG_RESULT", new StatusReceiver(view, receiverManager, 5));
                receiverManager.register("ACTION_CC_FILE_TRANSFER_PROGRESS", new ImportResultReceiver(view, 1));
                receiverManager.register("ACTION_CC_FILE_TRANSFER_RESULT", new ImportResultReceiver(view, 0));
                receiverManager.registerWithSystem();
                progressDialog.showNowIn(context, view.host);
                break;
            case 1:
                MapController mapController = (MapController) this.target;
                // Marks the controller cancelled, then broadcasts ACTION_PACKET_BITMAP with a null
                // bitmap extra.
                mapController.cancelled = true;
                MapController mapController2 = (MapController) this.target;
                Context context2 = mapController2.context;
                Intent broadcastIntent = new Intent("ACTION_PACKET_BITMAP");
                // The cast chooses the putExtra(String, Parcelable) overload for the null value.
                broadcastIntent.putExtra("bitmap", (Parcelable) null);
                AndroidCompatHelper.getLocalBroadcaster(mapController2.context).sendBroadcast(broadcastIntent);
                break;
            case 2:
                app.cycling.callback.DataLoader dataWorker = (app.cycling.callback.DataLoader) this.target;
                MultiTaskHandler helper = (MultiTaskHandler) dataWorker.owner;
                // Any progress dialog already showing is dismissed before the deleting dialog
                // replaces it.
                ProgressDialogFragment progressDialog2 = ProgressDialogFragment.find(
                        (Context) helper.target, (app.compat.FragmentManagerDelegate) helper.listener);
                MultiTaskHandler helper2 = (MultiTaskHandler) dataWorker.owner;
                if (progressDialog2 != null) {
                    progressDialog2.dismissIn((Context) helper2.target, (app.compat.FragmentManagerDelegate) helper2.listener);
                }
                SwitchingCallback extra = (SwitchingCallback) dataWorker.extra;
                Context context3 = (Context) helper2.target;
                LocalReceiverManager r = new LocalReceiverManager(context3, "Activity");
                ProgressDialogFragment progressDialog3 = ProgressDialogFragment.newInstance(
                        0, context3.getString(R.string.mes_deleting_from_cc), null);
                progressDialog3.setCancelable(false);
                progressDialog3.showNowIn(context3, (app.compat.FragmentManagerDelegate) helper2.listener);
                // The delete-all receiver gets the new dialog and the callback, and it is
                // registered before requestStatus is sent.
                r.register("ACTION_CC_RD500B_DELETE_ALL", new MultiRoleHelper(helper2, r, extra, progressDialog3, 29));
                r.registerWithSystem();
                ((SettingChannel) ((BaseController) helper2.owner)).requestStatus();
                break;
            case 3:
                ActionHost actionHost = (ActionHost) this.target;
                // Dismisses any open progress dialog, then broadcasts ACTION_THUMBNAIL_RESULT with
                // no extras.
                ProgressDialogFragment pd = ProgressDialogFragment.find(
                        ((SideMenuView) actionHost.state).getContext(),
                        ((SideMenuView) actionHost.state).activityHolder);
                if (pd != null) {
                    pd.dismissIn(
                            ((SideMenuView) actionHost.state).getContext(),
                            ((SideMenuView) actionHost.state).activityHolder);
                }
                Intent thumbIntent = new Intent("ACTION_THUMBNAIL_RESULT");
                AndroidCompatHelper.getLocalBroadcaster(((SideMenuView) actionHost.state).getContext()).sendBroadcast(thumbIntent);
                ((SideMenuView) actionHost.state).getContext();
                Object tmpTarget = actionHost.target;
                break;
            case 4:
                TripSettingViewFactory factory = (TripSettingViewFactory) this.target;
                ViewPager pager = factory.host.pager;
                if (pager != null) {
                    // The pager moves to page 1 before the cache is cleared; with no pager this
                    // step and the adapter refresh are skipped.
                    pager.setCurrentItem(1);
                }
                // The secondary cache is evicted before the list-update broadcast and the page reload,
                // so the page reload cannot read stale entries.
                CacheStore.INSTANCE.secondaryCache.evictAll();
                Intent listIntent = new Intent("ACTION_LISTITEM_UPDATE");
                AndroidCompatHelper.getLocalBroadcaster(factory.host.getContext()).sendBroadcast(listIntent);
                // The trip pages are rebuilt from the fresh entries.
                if (pager != null) {
                    pager.getAdapter().notifyDataSetChanged();
                }
                break;
            case 5:
                TripHomeLayout tripLayout = (TripHomeLayout) this.target;
                // Redraws every trip field from the values cached on the layout.
                tripLayout.setTripTime(tripLayout.paused, tripLayout.timerBase);
                boolean stopped = tripLayout.stopped;
                long timerBase = tripLayout.timerBase;
                long lastUpdate = tripLayout.lastUpdate;
                // Elapsed time gets the smaller of timerBase and lastUpdate. For example,
                // timerBase 5000 and lastUpdate 4000 pass 4000.
                tripLayout.setElapsedTime(stopped, timerBase >= lastUpdate ? lastUpdate : timerBase);
                float lastAltitude = tripLayout.lastAltitude;
                // Each reading is passed with a flag that is true only when the reading is not
                // negative, so a cached -1 passes false.
                tripLayout.setSpeed(lastAltitude, lastAltitude >= 0.0f);
                int lastCadence = tripLayout.lastCadence;
                tripLayout.setCadence(lastCadence, lastCadence >= 0);
                int lastHeartRate = tripLayout.lastHeartRate;
                tripLayout.setHeartRate(lastHeartRate, lastHeartRate >= 0);
                int lastPower = tripLayout.lastPower;
                tripLayout.setPower(lastPower, lastPower >= 0);
                break;
            case 6:
                TaskRunnable parent = (TaskRunnable) this.target;
                CommandLoader saveWorker = (CommandLoader) parent.target;
                ProgressDialogFragment saveProgress = ProgressDialogFragment.find(
                        saveWorker.owner.getContext(), saveWorker.owner.fragmentManager);
                if (saveProgress != null) {
                    saveProgress.dismissIn(saveWorker.owner.getContext(), saveWorker.owner.fragmentManager);
                }
                // A "cancel" action or stopOnExit shows a message dialog instead of calling
                // handleSaveResult. The message is the save-completed text for "cancel" and the
                // save-and-upload text when only stopOnExit is set.
                boolean cancelOnly = "cancel".equals(saveWorker.action);
                boolean keepOpen = saveWorker.stopOnExit;
                ActivityController activityController = saveWorker.owner;
                if (keepOpen || cancelOnly) {
                    String message = cancelOnly
                            ? activityController.getContext().getString(R.string.mes_save_completed)
                            : activityController.getContext().getString(R.string.mes_save_and_upload_completed);
                    Context ctx = activityController.getContext();
                    MultiActionHandler builder = new MultiActionHandler(ctx);
                    ((AlertParams) builder.target).message = message;
                    Dialog dialog = builder.buildDialog();
                    dialog.show();
                    // The dialog goes to a kind-27 TaskRunner posted 750 ms later on the main
                    // looper.
                    new Handler(Looper.getMainLooper()).postDelayed(new TaskRunner(activityController, dialog, 27), 750L);
                } else {
                    ActivityController.handleSaveResult(activityController, saveWorker.action);
                }
                break;
            case 7:
                Handler mainHandler = new Handler(Looper.getMainLooper());
                // The new task's target is this runnable, so this.target must be a CommandLoader,
                // and the case-6 work runs on the main thread.
                mainHandler.post(new TaskRunnable(this, 6));
                break;
            case 8:
                SettingsLoader settingsWorker = (SettingsLoader) this.target;
                Context settingsContext = ((ActivityController) settingsWorker.view).getContext();
                ActivityController activityCtrl = (ActivityController) settingsWorker.view;
                ProgressDialogFragment settingsProgress = ProgressDialogFragment.find(
                        settingsContext, activityCtrl.fragmentManager);
                if (settingsProgress != null) {
                    settingsProgress.dismissIn(activityCtrl.getContext(), activityCtrl.fragmentManager);
                }
                Context applyContext = activityCtrl.getContext();
                String savedMessage = activityCtrl.getContext().getString(R.string.mes_save_completed);
                MultiActionHandler applyBuilder = new MultiActionHandler(applyContext);
                ((AlertParams) applyBuilder.target).message = savedMessage;
                Dialog applyDialog = applyBuilder.buildDialog();
                applyDialog.show();
                // Unlike case 6, the TaskRunner here gets this runnable rather than the
                // controller, with code 28.
                new Handler(Looper.getMainLooper()).postDelayed(new TaskRunner(this, applyDialog, 28), 750L);
                break;
            case 9:
                BackgroundLoader loader = (BackgroundLoader) this.target;
                ActivityController ac = (ActivityController) loader.source;
                ProgressDialogFragment uploadProgress = ProgressDialogFragment.find(ac.getContext(), ac.fragmentManager);
                if (uploadProgress != null) {
                    uploadProgress.dismissIn(ac.getContext(), ac.fragmentManager);
                }
                // uploaderReceiver is cleared before disconnectAndFinish runs, so finish() no
                // longer waits on the upload.
                MainActivity.instance.uploaderReceiver = null;
                MainActivity.instance.disconnectAndFinish();
                break;
            case 10:
                DispatchReceiver dispatchWorker = (DispatchReceiver) this.target;
                AutoPauseDialog autoPauseDialog = AutoPauseDialog.find(
                        ((UploadScreen) dispatchWorker.target).getContext(),
                        ((UploadScreen) dispatchWorker.target).manager);
                if (autoPauseDialog != null) {
                    autoPauseDialog.dismiss(
                            ((UploadScreen) dispatchWorker.target).getContext(),
                            ((UploadScreen) dispatchWorker.target).manager);
                }
                ((UploadScreen) dispatchWorker.target).refresh(true);
                break;
            case 11:
                FileBrowserDialog browser = (FileBrowserDialog) this.target;
                // Holding the queue's monitor keeps other code that locks the same queue from
                // changing it during the iteration.
                synchronized ((ArrayDeque) browser.queue) {
                    SharedPreferences.Editor editor = ((SharedPreferences) browser.listener).edit();
                    // currentPath serves as the preference key.
                    String key = (String) browser.currentPath;
                    StringBuilder joined = new StringBuilder();
                    // Every entry is followed by the separator, the last one included.
                    for (String entry : (ArrayDeque<String>) browser.queue) {
                        joined.append(entry);
                        joined.append((String) browser.filter);
                    }
                    // For queue entries a and b with separator ";", the stored string is "a;b;".
                    // commit writes synchronously on the calling thread.
                    editor.putString(key, joined.toString()).commit();
                }
                break;
            case 12:
                SwitchingCallback callbackWorker = (SwitchingCallback) this.target;
                Object hookView = callbackWorker.target;
                break;
            default:
                // Any kind other than 0 to 12 treats target as the transport WorkInitializer, which
                // schedules every active context on its executor.
                WorkInitializer holder = (WorkInitializer) this.target;
                holder.ensureContextsScheduled();
                break;
        }
    }

    /**
     * Always builds a kind-12 task around the callback; the int argument does not change the kind.
     */
    public TaskRunnable(SwitchingCallback target, int ignored) {
        this.kind = 12;
        this.target = target;
    }
}
