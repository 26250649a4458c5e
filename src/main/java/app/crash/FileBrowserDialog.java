/*
 * One class plays several unrelated roles chosen by kind, which each constructor fixes and which
 * onReceive and toString switch on; the five Object fields hold different types per role and are
 * cast back wherever they are read. As a file picker (kind 0) a constructor lists a directory into
 * entries, createDialog shows them, DialogClickListener sends clicks back to openDirectory or the
 * PathSelectedListener, and each move builds a fresh instance. As a stored string queue (kind 9)
 * loadQueue fills an ArrayDeque from SharedPreferences, and peekQueue and removeItem lock on that
 * deque. Other constructors set it up as broadcast-result receivers, GATT callback tables, a
 * scheduler provider, a font-request description, a firmware-view source or a set of counters;
 * methods that cast fields to one role's types throw on an instance built for another role.
 */
package app.crash;

import app.ui.handler.MultiActionHandler;

import app.ble.BleProfile;
import app.ble.GattController;
import app.ble.ReadCallback;
import app.ble.WriteCallback;
import app.ble.NotifyCallback;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.service.LoggerService;
import com.fenmeno.cycling.widget.SlideSwitch;

import app.ble.cycling.Di2CharacteristicHandler;

import app.dialog.ProgressDialogFragment;
import app.dialog.SimpleDialogFragment;

import app.trip.Counter;

import app.trip2.BaseController;

import app.core2.ReceiverCallback;
import app.core2.LocalReceiverManager;

import app.ui.DeviceSettingsView;
import app.ui.FlagListener;
import app.ui.NotificationSettingsView;
import app.ui.SlideTarget;
import app.ui.TaskRunnable;
import app.ui.SwitchingCallback;
import app.ui.FirmwareUpdateView;

import app.core.MultiTaskHandler;

import app.intent.Utils;

import app.compat.FragmentManagerDelegate;
import app.compat.LoaderManagerDelegate;

import app.cycling.callback.DataLoader;

import di.provider.ScopedSource;
import inject.Provider;

import app.connection.ViewHolder;
import app.font.FontRequestFormatter;
import app.alert.controller.AlertParams;

import com.google.android.datatransport.runtime.backends.BackendRegistry;
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

public final class FileBrowserDialog implements GattController, SlideTarget, ReceiverCallback, ScopedSource {
   /**
    * Fixed by the constructor; 7 picks the permission branch of onReceive and 10 the font-request
    * text in toString.
    */
   public final int kind;
   public Object listener;
   public Object currentPath;
   public Object filter;
   public Object queue;
   /**
    * Listed names in the file-picker role, the executor in the queue role, and a callback table,
    * view or handler in the others.
    */
   public Object entries;

   /**
    * Only kind is set; all five object fields stay null until the caller assigns them.
    */
   public FileBrowserDialog(int kind, boolean unused) {
      this.kind = kind;
   }

   /**
    * Builds a kind 9 instance and loads the value stored under "topic_operation_queue", split on
    * ",". For "a,b,,c," the split with limit -1 gives a, b, empty, c, empty, and the empty items
    * are skipped, so the queue holds a, b, c. An empty value, or one without any ",", leaves the
    * queue empty.
    */
   public static FileBrowserDialog loadQueue(SharedPreferences preferences, ScheduledThreadPoolExecutor executor) {
      FileBrowserDialog dialog = new FileBrowserDialog(preferences, executor);
      // Locks the deque itself, the same lock peekQueue and removeItem take.
      synchronized ((ArrayDeque)dialog.queue) {
         ((ArrayDeque)dialog.queue).clear();
         String stored = ((SharedPreferences)dialog.listener).getString((String)dialog.currentPath, "");
         if (TextUtils.isEmpty(stored) || !stored.contains((String)dialog.filter)) {
            return dialog;
         }
         String[] items = stored.split((String)dialog.filter, -1);
         if (items.length == 0) {
            Log.e("FirebaseMessaging", "Corrupted queue. Please check the queue contents and item separator provided");
         }

         for (String item : items) {
            if (!TextUtils.isEmpty(item)) {
               ((ArrayDeque)dialog.queue).add(item);
            }
         }
      }
      return dialog;
   }

   /**
    * True only when the package is installed, enabled and has a major version of at least 45; an
    * uninstalled package returns false at once.
    */
   public static boolean isAppEnabled(Context context, String packageName) {
      PackageManager pm = context.getPackageManager();
      boolean enabled = false;
      
      try {
         ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
         enabled = info.enabled;
      } catch (PackageManager.NameNotFoundException e) {
         return false;
      }
      
      // major version taken from the installed package's version name
      int versionCode = 0;
      try {
         // For "46.2.1" the major version is 46. A missing version name or a non-numeric first
         // component leaves the major version at 0.
         String versionName = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA).versionName;
         String[] components = versionName == null ? new String[0] : versionName.split("\\.");
         if (components.length > 0) {
            versionCode = Integer.parseInt(components[0]);
         }
      } catch (PackageManager.NameNotFoundException | NumberFormatException e) {
         versionCode = 0;
      }
      
      // An enabled package at "44.9" gives false, one at "45.0" gives true.
      return enabled && versionCode >= 45;
   }

   /**
    * Builds an unshown list dialog titled "Open ..." over the entries from listDirectory; the
    * caller builds and shows it, as openDirectory does. Clicks go to DialogClickListener with kind
    * 0 and this instance as target.
    */
   public final MultiActionHandler createDialog(Context context) {
      new ArrayList();
      MultiActionHandler handler = new MultiActionHandler(context);
      AlertParams params = (AlertParams)handler.target;
      params.title = "Open ...";
      String[] items = (String[])this.entries;
      DialogClickListener clickListener = new DialogClickListener(this, context, 0);
      params.items = items;
      params.onClickListener = clickListener;
      params.onCancelListener = new DialogCancelListener(this);
      return handler;
   }

   /**
    * Indexed [state][profile]; in the kind 1 setup both rows are empty, so no index is valid
    * there.
    */
   @Override
   public final NotifyCallback getNotifyCallback(int state, int profile) {
      return ((NotifyCallback[][])this.entries)[state][profile];
   }

   @Override
   public final boolean accepts(View view) {
      return view instanceof FirmwareUpdateView;
   }

   /**
    * The profile becomes what getProfile returns; state and flag are not kept.
    */
   @Override
   public final void connect(BleProfile profile, String address, int state, boolean flag) {
      this.listener = profile;
      this.currentPath = address;
   }

   @Override
   public final void disconnect2(int state) {
   }

   @Override
   public final Object get() {
      // Each call asks every provider again and builds a new DefaultScheduler; arguments follow the
      // constructor's field order.
      return new DefaultScheduler((Executor)((Provider)this.listener).get(), (BackendRegistry)((Provider)this.currentPath).get(), (WorkScheduler)((MultiTaskHandler)this.filter).get(), (EventStore)((Provider)this.queue).get(), (SynchronizationGuard)((Provider)this.entries).get());
   }

   /**
    * Each branch first unregisters its receiver, so one instance handles one result.
    */
   @Override
   public final void onReceive(Context context, Intent intent) {
      switch (kind) {
         case 7:
            LocalReceiverManager manager = (LocalReceiverManager) this.listener;
            manager.unregisterFromSystem();
            // Without the "granted" extra the result counts as refused.
            if (intent.getBooleanExtra("granted", false)) {
               ((FlagListener)this.filter).onStateChanged(true);
            } else {
               // On refusal the switch is turned back off and a dialog offers to open settings;
               // its answer arrives as ACTION_SIMPLE_DIALOG_RESULT at a new receiver with a kind 8
               // MultiTaskHandler.
               SlideSwitch slideSwitch = (SlideSwitch) this.queue;
               slideSwitch.setChecked(false);
               NotificationSettingsView settingsView = (NotificationSettingsView) this.entries;
               settingsView.getClass();
               LocalReceiverManager dialogReceiver = new LocalReceiverManager(settingsView.getContext(), "Activity");
               MultiTaskHandler resultHandler = new MultiTaskHandler(settingsView, slideSwitch, dialogReceiver, 8, false);
               dialogReceiver.register("ACTION_SIMPLE_DIALOG_RESULT", resultHandler);
               dialogReceiver.registerWithSystem();
               String settingLabel = settingsView.getContext().getString(R.string.dialog_setting);
               String cancelLabel = settingsView.getContext().getString(R.string.dialog_cancel);
               // The message shown is the string held in currentPath, passed in by the kind 7
               // constructor.
               SimpleDialogFragment.newInstance((String) this.currentPath, settingLabel, cancelLabel).showNowIn(settingsView.getContext(), settingsView.navigator);
            }
            return;
         default:
            AtomicBoolean handled = (AtomicBoolean)this.listener;
            // getAndSet returns the old value, so only the first delivery gets past this check
            // even if the result arrives twice.
            if (!handled.getAndSet(true)) {
               LocalReceiverManager receiverManager = (LocalReceiverManager)this.currentPath;
               receiverManager.unregisterFromSystem();
               ArrayList tripCCs = intent.getParcelableArrayListExtra("tripCCs");
               MultiTaskHandler handler = (MultiTaskHandler)this.entries;
               // With a trip list the loader with id 2 is restarted to process it; without one the
               // progress dialog is dismissed and a load error shown.
               if (tripCCs != null) {
                  LoaderManagerDelegate loaderManager = ((BaseController)handler.owner).bridge;
                  loaderManager.restartLoader(2, null, new DataLoader(handler, (Context)handler.target, tripCCs, loaderManager, (SwitchingCallback)this.filter, 3));
               } else {
                  ProgressDialogFragment progressDialog = (ProgressDialogFragment)this.queue;
                  Objects.toString(progressDialog);
                  progressDialog.dismissIn((Context) handler.target, (FragmentManagerDelegate) handler.listener);
                  MultiTaskHandler.showLoadError(handler);
               }
            }
            return;
      }
   }

   @Override
   public final void close(int state) {
   }

   @Override
   public final WriteCallback getWriteCallback(int profile, int state) {
      // Indexed [profile][state], the reverse of the read table; in kind 1, [0][0] and [1][0] give
      // handlers 3 and 4.
      return ((WriteCallback[][])this.queue)[profile][state];
   }

   /**
    * Fills entries with the names under path: the optional filter and comparator are applied,
    * directories come before files, a "../" row leads unless path is the root or withParent is
    * false, and directory names get a trailing "/". getCanonicalPath can throw IOException, which
    * the directory constructor catches.
    */
   public final void listDirectory(String path, Comparator comparator, boolean withParent) throws IOException {
      File file = new File(path);
      FilenameFilter nameFilter = (FilenameFilter) this.filter;
      String[] names;
      if (nameFilter != null) {
         // File.list returns null when path is not a readable directory; the code below handles
         // that null at each step.
         names = file.list(nameFilter);
      } else {
         names = file.list();
      }
      if (comparator != null && names != null) {
         Arrays.sort(names, comparator);
      }
      if (names != null) {
         // directories first, then files
         String[] ordered = new String[names.length];
         // count runs on through both loops, and each name goes into exactly one, so ordered ends
         // up full. Sorted [a, b.txt, c] with a and c directories becomes [a, c, b.txt], keeping
         // sort order within each group.
         int count = 0;
         for (int index = 0; index < names.length; index++) {
            String name = names[index];
            if (new File(Utils.concat3(path, "/", name)).isDirectory()) {
               ordered[count] = name;
               count++;
            }
         }
         for (int index = 0; index < names.length; index++) {
            String name = names[index];
            if (!new File(Utils.concat3(path, "/", name)).isDirectory()) {
               ordered[count] = name;
               count++;
            }
         }
         names = ordered;
      }
      // The canonical form is compared, so a path such as "//" that resolves to the root is
      // treated as the root and gets no "../" row.
      boolean isRoot = file.getCanonicalPath().equals("/");
      // Starting at 1 keeps the marking loop off the "../" row at index 0.
      int start = 1;
      if (!isRoot) {
         int length;
         if (names != null) {
            length = names.length;
         } else {
            length = 0;
         }
         String[] listed = new String[length + (withParent ? 1 : 0)];
         this.entries = listed;
         if (withParent) {
            listed[0] = "../";
            if (names != null) {
               System.arraycopy(names, 0, listed, 1, length);
            } else {
               // With only "../" listed the loop starts at 0, checks path + "/../" as a directory
               // and makes the row "..//", which the check after the loop turns back into "../".
               start = 0;
            }
         } else {
            if (names != null) {
               System.arraycopy(names, 0, listed, 0, length);
            }
            start = 0;
         }
      } else {
         // At the root a failed listing still gives one empty row, so the dialog is never built
         // from a null array.
         this.entries = names == null ? new String[]{""} : names;
         start = 0;
      }
      // mark directories with a trailing separator
      String[] current;
      while (true) {
         // entries is read again on each pass; start is the next row to check.
         current = (String[]) this.entries;
         if (start >= current.length) {
            break;
         }
         if (new File(Utils.newBuilderPair(path, "/").append(((String[]) this.entries)[start]).toString()).isDirectory()) {
            StringBuilder builder = new StringBuilder();
            String[] listedEntries = (String[]) this.entries;
            listedEntries[start] = Utils.appendToBuilder(builder, listedEntries[start], "/");
         }
         start++;
      }
      // Undoes the extra "/" added when the "../" row itself was marked as a directory.
      if (current.length > 0 && current[0].equals("..//")) {
         ((String[]) this.entries)[0] = "../";
      }
   }

   @Override
   public final View getContentView() {
      // Kind 6 only: each call builds a new FirmwareUpdateView from the stored settings view and
      // version strings.
      DeviceSettingsView settingsView = (DeviceSettingsView) this.entries;
      Context context = settingsView.getContext();
      FirmwareUpdateView updateView = new FirmwareUpdateView(context, settingsView.fragmentManager, settingsView.deviceManager);
      updateView.setFunctionView(settingsView.functionView);
      // The constructor's deviceName, apVersion, buildNumber and version land in ccVersion,
      // apVersion, bleVersion and version in that order.
      updateView.ccVersion = (String)this.currentPath;
      updateView.apVersion = (String)this.listener;
      updateView.bleVersion = (String)this.filter;
      updateView.version = (String)this.queue;
      updateView.setStrictFlag(true);
      return updateView;
   }

   @Override
   public final ReadCallback getReadCallback(int state, int profile) {
      return ((ReadCallback[][])this.filter)[state][profile];
   }

   public final void openDirectory(Context context, String directory) {
      Comparator comparator = (Comparator) this.queue;
      // A fresh kind 0 instance keeps this filter and comparator and always lists a "../" row
      // unless the directory is the root.
      FileBrowserDialog dialog = new FileBrowserDialog(directory, (FilenameFilter) this.filter, comparator, true);
      // The same PathSelectedListener carries over, so a file picked several levels down still
      // reaches the original caller.
      dialog.listener = (PathSelectedListener)this.listener;
      MultiActionHandler handler = dialog.createDialog(context);
      handler.buildDialog().show();
   }

   public final String peekQueue() {
      synchronized ((ArrayDeque)this.queue) {
         // Head of the queue without removing it, or null when empty.
         return (String)((ArrayDeque)this.queue).peek();
      }
   }

   @Override
   public final int getState() {
      return 0;
   }

   @Override
   public final void setState(int state) {
   }

   @Override
   public final BleProfile getProfile() {
      return (BleProfile)this.listener;
   }

   public final boolean removeItem(Object item) {
      synchronized ((ArrayDeque)this.queue) {
         // Removes only the first equal item.
         boolean removed = ((ArrayDeque)this.queue).remove(item);
         if (removed) {
            // A TaskRunnable with kind 11 runs on the stored executor after each successful
            // removal; it is submitted while the deque lock is held.
            TaskRunnable task = new TaskRunnable(this, 11);
            ((ScheduledThreadPoolExecutor)this.entries).execute(task);
         }
         return removed;
      }
   }

   /**
    * Only valid on instances from the int constructor with a kind other than 4, where all five
    * fields hold Counter objects.
    */
   public final void closeAll() {
      Counter counter = (Counter) this.listener;
      counter.reset();
      counter = (Counter) this.currentPath;
      counter.reset();
      counter = (Counter) this.filter;
      counter.reset();
      counter = (Counter) this.queue;
      counter.reset();
      counter = (Counter) this.entries;
      counter.reset();
   }

   @Override
   public final String toString() {
      // Only kind 10 gets the font-request text; every other kind uses Object.toString.
      switch (kind) {
         case 10:
            StringBuilder builder = new StringBuilder();
            StringBuilder header = new StringBuilder("FontRequest {mProviderAuthority: ");
            header.append((String)this.currentPath);
            header.append(", mProviderPackage: ");
            header.append((String)this.listener);
            header.append(", mQuery: ");

            // Header and query go to FontRequestFormatter together with builder; only builder's
            // contents are returned.
            FontRequestFormatter.appendQueryAndCertificates(header, (String) this.filter, ", mCertificates:", builder);
            int index = 0;

            // Each inner list becomes one bracket group of Base64 strings; [[c1, c2], [c3]] gives
            // [ "c1" "c2" ] [ "c3" ] followed by "}mCertificatesArray: 0". Flag 0 is
            // Base64.DEFAULT, which wraps long output with line breaks.
            while (true) {
               List certificates = (List)this.queue;
               if (index >= certificates.size()) {
                  builder.append("}");
                  builder.append("mCertificatesArray: ");
                  builder.append(0);
                  return builder.toString();
               }

               builder.append(" [");
               List certificateSet = (List)certificates.get(index);

               for (int certIndex = 0; certIndex < certificateSet.size(); ++certIndex) {
                  builder.append(" \"");
                  builder.append(Base64.encodeToString((byte[])certificateSet.get(certIndex), 0));
                  builder.append("\"");
               }

               builder.append(" ]");
               ++index;
            }
         default:
            return super.toString();
      }
   }

   /**
    * Queue role: preferences, storage key, separator "," and executor fill four fields; loadQueue
    * then reads the stored items.
    */
   public FileBrowserDialog(SharedPreferences sharedPrefs, ScheduledThreadPoolExecutor scheduledThreadPoolExecutor) {
      this.kind = 9;
      this.queue = new ArrayDeque();
      this.listener = sharedPrefs;
      this.currentPath = "topic_operation_queue";
      this.filter = ",";
      this.entries = scheduledThreadPoolExecutor;
   }

   /**
    * Kind 4 holds only a ViewHolder in entries; every other kind gets the five Counter objects
    * that closeAll resets.
    */
   public FileBrowserDialog(int kind) {
      this.kind = kind;
      switch (kind) {
         case 4:
            this.entries = new ViewHolder(this, 0);
            return;
         default:
            Counter first = new Counter(1);
            this.listener = first;
            Counter second = new Counter(2);
            this.currentPath = second;
            this.filter = new Counter(0);
            this.queue = new Counter(0);
            Counter last = new Counter();
            last.name = 0;
            last.shown = false;
            this.entries = last;
            first.name = 0;
            second.name = 0;
            return;
      }
   }

   /**
    * Lists the directory before storing it, so entries is ready for createDialog. A leading "//"
    * loses one character, so "//sdcard" is stored as "/sdcard", while listing uses the path as
    * given.
    */
   public FileBrowserDialog(String directory, FilenameFilter nameFilter, Comparator comparator, boolean withParent) {
      this.kind = 0;
      this.filter = nameFilter;
      this.queue = comparator;

      try {
         this.listDirectory(directory, comparator, withParent);
      } catch (IOException e) {
         e.printStackTrace();
      }

      if (directory.startsWith("//")) {
         this.currentPath = directory.substring(1);
      } else {
         this.currentPath = directory;
      }
   }

   /**
    * Kind 11 keeps the five sources that get() asks for each scheduler it builds.
    */
   public FileBrowserDialog(Provider provider1, Provider provider2, MultiTaskHandler multiTaskHandler, Provider provider3, Provider provider4) {
      this.kind = 11;
      this.listener = provider1;
      this.currentPath = provider2;
      this.filter = multiTaskHandler;
      this.queue = provider3;
      this.entries = provider4;
   }

   /**
    * Authority, package and certificates must be non-null, since getClass throws on null; query
    * may be null. entries keeps "authority-package-query" as an id string.
    */
   public FileBrowserDialog(String providerAuthority, String providerPackage, String query, List certificates) {
      this.kind = 10;
      providerAuthority.getClass();
      this.currentPath = providerAuthority;
      providerPackage.getClass();
      this.listener = providerPackage;
      this.filter = query;
      certificates.getClass();
      this.queue = certificates;
      this.entries = (new StringBuilder(providerAuthority)).append("-").append(providerPackage).append("-").append(query).toString();
   }

   public FileBrowserDialog(MultiTaskHandler handler, AtomicBoolean atomicBoolean, LocalReceiverManager localReceiverManager, SwitchingCallback switchingCallback, ProgressDialogFragment progressDialogFragment) {
      this.kind = 8;
      this.entries = handler;
      this.listener = atomicBoolean;
      this.currentPath = localReceiverManager;
      this.filter = switchingCallback;
      this.queue = progressDialogFragment;
   }

   /**
    * Kind 1 fills the read, write and notify tables read by the GATT getters; the service argument
    * is not stored.
    */
   public FileBrowserDialog(LoggerService service) {
      this.kind = 1;
      this.filter = new ReadCallback[][]{{new Di2CharacteristicHandler(this, 0), new Di2CharacteristicHandler(this, 1)}, {new Di2CharacteristicHandler(this, 2)}};
      this.queue = new WriteCallback[][]{{new Di2CharacteristicHandler(this, 3)}, {new Di2CharacteristicHandler(this, 4)}};
      this.entries = new NotifyCallback[][]{new NotifyCallback[0], new NotifyCallback[0]};
   }

   /**
    * Kind 7 receiver; str is the message of the settings dialog shown on refusal.
    */
   public FileBrowserDialog(NotificationSettingsView notificationSettingsView, LocalReceiverManager localReceiverManager, FlagListener flagListener, SlideSwitch slideSwitch, String str) {
      this.kind = 7;
      this.entries = notificationSettingsView;
      this.listener = localReceiverManager;
      this.filter = flagListener;
      this.queue = slideSwitch;
      this.currentPath = str;
   }

   /**
    * Kind 6 stores what getContentView needs to build the firmware view.
    */
   public FileBrowserDialog(DeviceSettingsView settingsView, String deviceName, String apVersion, String buildNumber, String version) {
      this.kind = 6;
      this.entries = settingsView;
      this.currentPath = deviceName;
      this.listener = apVersion;
      this.filter = buildNumber;
      this.queue = version;
   }
}
