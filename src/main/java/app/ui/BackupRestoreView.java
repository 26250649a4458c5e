/*
 * Backup and restore screen showing the latest backup date, backup and restore buttons, and a
 * progress area driven by sync broadcasts. refresh stores the backup metadata, and setup2 uses it
 * to set the date text and the restore group's visibility, so refresh must come first for a backup
 * to show. While attached, the view hears sign-in, sync, file and packet broadcasts through
 * syncReceiver. Around that period it resets and then cancels the shared DriveBackupManager task
 * state. setup2 also starts a silent sign-in when the manager has a sign-in client.
 */
package app.ui;

import android.content.Context;
import android.content.IntentFilter;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenmeno.cycling.R;
import com.google.android.gms.common.api.GoogleApi;

import java.text.MessageFormat;
import java.util.concurrent.Future;

import app.auth.HttpInitializer;
import app.broadcast.AndroidCompatHelper;
import app.cache.SuccessDispatcher;
import app.compat.FragmentManagerDelegate;
import app.core2.LocalReceiverManager;
import app.core2.ViewUtils;
import app.cycling.callback.DispatchReceiver;
import app.dialog.SimpleDialogFragment;
import app.drive.DriveBackupManager;
import app.intent.Utils;
import app.sensor.FileMetadata;
import app.trip2.DeviceController;
import app.trip2.SettingsStore;

public final class BackupRestoreView extends FrameLayout implements ScreenController {
   public final FragmentManagerDelegate presenter;
   public final DeviceController settings;
   public FunctionView functionView;
   /**
    * Receives the local broadcasts registered in onAttachedToWindow; onDetachedFromWindow
    * unregisters this same instance.
    */
   public final DispatchReceiver syncReceiver = new DispatchReceiver(this, 26);
   /**
    * Null until refresh supplies metadata. Null hides the restore group and shows a dash in place
    * of the date.
    */
   public FileMetadata backupInfo;

   public BackupRestoreView(Context context, FragmentManagerDelegate presenter, DeviceController settings) {
      super(context);
      this.presenter = presenter;
      this.settings = settings;
      inflate(this.getContext(), R.layout.general_backup_and_restore, this);
   }

   public static void showDriveSyncAlert(BackupRestoreView view, int count) {
      // The result receiver is registered with the system before the dialog is shown, so the
      // dialog's result broadcast cannot arrive unheard; the receiver is also handed the manager.
      LocalReceiverManager receiverManager = new LocalReceiverManager(view.getContext(), "Activity");
      receiverManager.register("ACTION_SIMPLE_DIALOG_RESULT", new DialogResultReceiver(view, receiverManager, 1));
      receiverManager.registerWithSystem();
      // count is formatted into the alert message; the dialog has a single OK button.
      SimpleDialogFragment.newInstance(view.getContext().getString(R.string.mes_drive_sync_alert, Integer.valueOf(count)), view.getContext().getString(R.string.dialog_ok), null).showNowIn(view.getContext(), view.presenter);
   }

   public static void runSync(BackupRestoreView view) {
      // Moves the enclosing flipper back to its previous page; the three flags are passed as they
      // stand.
      PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(view), null, true, false, false);
   }

   public static void applyProgressStyle(BackupRestoreView view, int style) {
      view.setProgressStyle(style);
   }

   public static void applyEnabledProgress(BackupRestoreView view, boolean enabled) {
      view.setEnabledProgress(enabled);
   }

   private void setEnabledProgress(boolean enabled) {
      ViewGroup group = (ViewGroup)this.findViewById(R.id.group_progress);
      if(group != null) {
         int visibility;
         if(enabled) {
            // 0 and 4 are View.VISIBLE and View.INVISIBLE, so a hidden group still keeps its space
            // in the layout.
            visibility = 0;
         } else {
            visibility = 4;
         }

         group.setVisibility(visibility);
      }

   }

   // 0 shows the circular indicator, 1 the horizontal bar
   private void setProgressStyle(int style) {
      // Either indicator may be absent from the layout and is only touched when found; a style
      // other than 0 or 1 hides both.
      ProgressBar circle = (ProgressBar)this.findViewById(R.id.progress_circle);
      ProgressBar bar = (ProgressBar)this.findViewById(R.id.progress_bar);
      int visibility;
      if(circle != null) {
         if(style == 0) {
            visibility = 0;
         } else {
            visibility = 4;
         }

         circle.setVisibility(visibility);
      }

      if(bar != null) {
         if(style == 1) {
            visibility = 0;
         } else {
            visibility = 4;
         }

         bar.setVisibility(visibility);
      }

   }

   @Override
   public final void release() {
      // Drops the click listeners set in setup2 so they stop referring to this view; functionView
      // must still be set.
      this.functionView.getButton().setOnClickListener(null);
      ((Button)this.findViewById(R.id.button_backup)).setOnClickListener(null);
      ((Button)this.findViewById(R.id.button_restore)).setOnClickListener(null);
   }

   @Override
   public final void onMove(Direction action) {
   }

   @Override
   public final void onPageEvent(Object event) {
   }

   @Override
   public final void refresh(Object data) {
      this.backupInfo = (FileMetadata)data;
   }

   public void setFunctionView(FunctionView functionView) {
      this.functionView = functionView;
   }

   public void setSlideView(SlidePanel slideView) {
   }

   @Override
   public final void setup2() {
      this.functionView.setTitle(R.string.backup_and_restore);
      MessageFormat pairFormat = SettingsStore.PAIR_FORMAT;
      View button = this.functionView.getButton();
      button.setOnClickListener(new BackupRestoreClickListener(this, 0));
      button.setBackgroundResource(R.drawable.i11_btn_back);
      // The date text and the restore group visibility both come from backupInfo as refresh left
      // it.
      this.updateBackupDate();
      ((Button)this.findViewById(R.id.button_backup)).setOnClickListener(new BackupRestoreClickListener(this, 1));
      ((Button)this.findViewById(R.id.button_restore)).setOnClickListener(new BackupRestoreClickListener(this, 2));
      ViewGroup restoreGroup = (ViewGroup)this.findViewById(R.id.group_restore);
      int visibility;
      if(this.backupInfo != null) {
         visibility = 0;
      } else {
         visibility = 4;
      }

      restoreGroup.setVisibility(visibility);
      // The screen opens with the circular indicator shown.
      this.setProgressStyle(0);
      this.setEnabledProgress(true);
      DriveBackupManager manager = DriveBackupManager.instance;
      GoogleApi client = manager.signInClient;
      // With a sign-in client present, a silent sign-in starts. Its success and failure go to
      // listeners bound to the manager and the client's application context.
      if(client != null) {
         Context applicationContext = client.getApplicationContext();
         manager.signInClient.silentSignIn().addOnSuccessListener(new SuccessDispatcher(manager, applicationContext, 12, false)).addOnFailureListener(new HttpInitializer(manager, applicationContext));
      }
   }

   @Override
   public final void onAttachedToWindow() {
      super.onAttachedToWindow();
      DriveBackupManager manager = DriveBackupManager.instance;
      // Resets the pending task to the noTask placeholder and clears cancelled.
      // onDetachedFromWindow later takes and cancels whatever task is stored.
      manager.pendingTask.set(manager.noTask);
      manager.cancelled.set(false);
      // Only the actions listed here reach syncReceiver, so any new broadcast it must handle has
      // to be added to this filter.
      IntentFilter filter = new IntentFilter();
      filter.addAction("ACTION_GOOGLE_SIGN_IN_SUCCESS");
      filter.addAction("ACTION_GOOGLE_SIGN_IN_FAILED");
      filter.addAction("ACTION_GOOGLE_DRIVE_SYNCHRONIZED");
      filter.addAction("ACTION_GOOGLE_DRIVE_FILE_CREATED");
      filter.addAction("ACTION_GOOGLE_DRIVE_FILE_RECEIVED");
      filter.addAction("ACTION_GOOGLE_DRIVE_FILE_DOWNLOAD_PROGRESS");
      filter.addAction("ACTION_BACKUP_FILE_DEPLOYED");
      filter.addAction("ACTION_PACKET_FILE_METADATA");
      filter.addAction("ACTION_PACKET_BACKUP_ZIP");
      AndroidCompatHelper.getLocalBroadcaster(this.getContext()).registerReceiver(this.syncReceiver, filter);
   }

   @Override
   public final void onDetachedFromWindow() {
      AndroidCompatHelper.getLocalBroadcaster(this.getContext()).unregisterReceiver(this.syncReceiver);
      DriveBackupManager manager = DriveBackupManager.instance;
      // getAndSet takes the task and clears the slot in one step, so the slot holds null until the
      // next attach stores noTask; cancel(true) may interrupt a running task.
      Future pending = (Future)manager.pendingTask.getAndSet(null);
      if(pending != null) {
         pending.cancel(true);
      }

      // cancelled is set only after the pending task has been taken and cancelled.
      manager.cancelled.set(true);
      super.onDetachedFromWindow();
   }

   public final void updateBackupDate() {
      TextView dateView = (TextView)this.findViewById(R.id.text_backup_date);
      // With a backup the text is the prefix, the formatted date and the time as " kk:mm", for
      // example prefix + date + " 07:30"; without one it is the prefix followed by "-".
      String prefix = this.getContext().getString(R.string.latest_backup) + this.getContext().getString(R.string.colon) + " ";
      FileMetadata backupInfo = this.backupInfo;
      String text;
      if(backupInfo != null) {
         long backupTime = backupInfo.backupTime;
         text = Utils.newBuilderWith(prefix).append(AndroidCompatHelper.formatDate(this.getContext(), backupTime)).append(DateFormat.format(" kk:mm", backupTime).toString()).toString();
      } else {
         text = Utils.concat2(prefix, "-");
      }

      dateView.setText(text);
   }
}
