/*
 * A multipurpose callback object whose behaviour is chosen by the int kind. Each method casts the
 * two Object slots, target and state, to the types that kind expects, so an instance must be built
 * with matching slot contents or the casts throw ClassCastException. onReceive handles one-shot
 * local broadcast results, such as dialog answers, loaded settings and battery status. Every one
 * of its branches ends by unregistering the LocalReceiverManager kept in state, so each
 * registration serves a single broadcast. Other kinds hold gradient colour stops, resolve
 * transport backend factories through a cached metadata map, hold a cross-process file lock,
 * forward fetch results to a Handler, or build the save-and-upload view.
 */
package app.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Space;

import app.ble.DeviceCommandCallback;
import app.ble.SensorModel;
import app.ble.SensorStore;
import app.ble.SensorStore2;
import app.broadcast.AndroidCompatHelper;
import app.broadcast.DispatchHandler;
import inject.Provider;
import app.compat.FragmentManagerDelegate;
import app.core.MultiRoleHelper;
import app.core2.LocalReceiverManager;
import app.core2.ReceiverCallback;
import app.core2.ViewUtils;
import app.cycling.callback.TaskConfig;
import app.cycling.callback.TaskRunner;
import app.dialog.AutoPauseDialog;
import app.dialog.ProgressDialogFragment;
import app.dialog.SimpleDialogFragment;
import app.fetch.FetchResult;
import app.intent.Utils;
import app.messaging.IntentHandler;
import app.trip2.AccountService;
import app.trip2.BaseController;
import app.trip2.DeviceController;
import app.trip2.DeviceSettings;
import app.trip2.EventCallback;
import app.trip2.RemoteCall;
import app.trip2.RideState;
import app.trip2.SettingSender;
import app.trip2.SettingSyncTask;
import app.trip2.SettingsStore;
import app.trip2.TripViewLifecycle;
import ble.protocol.TypeFlags;
import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.ComputerSetting;
import com.fenmeno.cycling.type.ExternalDisplaySetting;
import com.fenmeno.cycling.type.ScreenSetting;
import com.fenmeno.cycling.widget.SlideSwitch;
import com.fenmeno.cycling.widget.ToggleCallback;
import com.google.android.datatransport.cct.CctBackendFactory;
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import di.provider.InstanceSource;
import di.provider.ScopedSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class ActionHost implements ReceiverCallback, ToggleCallback, EventCallback, SlideTarget, ScopedSource, OnCompleteListener, TripViewLifecycle {
  // Selects which of the shared callbacks this instance serves
  public final int kind;
  /**
   * Primary object for the current kind: the listener or view a broadcast result is applied to, a
   * Context, a colour array or a FileChannel.
   */
  public Object target;
  /**
   * Secondary object for the current kind: usually the LocalReceiverManager to unregister, or a
   * cached map, a Handler, a FileLock or a float array of stop positions.
   */
  public Object state;

  /**
   * Both slots stay null until a caller assigns them.
   */
  public ActionHost() {
    kind = 22;
  }

  /**
   * The slot order here is the reverse of the (Object, Object, int) constructor: the parent goes
   * to state and the item to target. Passing a ViewGroup as the first argument selects this
   * overload.
   */
  public ActionHost(ViewGroup parent, Object item, int kind) {
    this.kind = kind;
    state = parent;
    target = item;
  }

  public ActionHost(Object first, Object second, int kind) {
    this.kind = kind;
    target = first;
    state = second;
  }

  /**
   * state starts null on purpose, because getBackendFactory treats a null state as a signal to
   * read and cache the backend map.
   */
  public ActionHost(Context context) {
    kind = 26;
    state = null;
    target = context;
  }

  /**
   * Copies parallel lists into an int[] of colours and a float[] of stop positions, sized by the
   * colour list. positions needs at least as many entries as colors, or get throws
   * IndexOutOfBoundsException. A null or wrongly typed element fails on unboxing or on the cast.
   */
  public ActionHost(ArrayList colors, ArrayList positions) {
    kind = 25;
    int size = colors.size();
    target = new int[size];
    state = new float[size];
    for (int i = 0; i < size; i++) {
      ((int[]) target)[i] = (Integer) colors.get(i);
      ((float[]) state)[i] = (Float) positions.get(i);
    }
  }

  /**
   * Two-stop gradient with the start colour at 0 and the end colour at 1.
   */
  public ActionHost(int startColor, int endColor) {
    kind = 25;
    target = new int[]{startColor, endColor};
    state = new float[]{0.0F, 1.0F};
  }

  /**
   * Three-stop gradient with the centre colour fixed at the midpoint 0.5.
   */
  public ActionHost(int startColor, int centerColor, int endColor) {
    kind = 25;
    target = new int[]{startColor, centerColor, endColor};
    state = new float[]{0.0F, 0.5F, 1.0F};
  }

  @Override
  public void onReceive(Context localContext, Intent intent) {
    // Kinds that have no case here, for example 2 or 12, fall through to default and must
    // therefore hold an UploadScreen in target.
    switch (this.kind) {
      case 0:
        {
          // If the extra is missing, the listener receives null.
          ComputerSetting cs = intent.getParcelableExtra("computerSetting");
          ((ComputerSettingListener) target).onSettingChanged(cs);
          ((LocalReceiverManager) this.state).unregisterFromSystem();
          break;
        }

      case 1:
        {
          ExternalDisplaySetting extdisp =
              intent.getParcelableExtra("externalDisplaySetting");
          AutoLapView v = ((ConfirmDialogListener) target).autoLapView;
          // A present setting is stored on the view. A missing one makes the view submit a
          // ConfirmDialogListener of kind 3 to its connector.
          if (extdisp != null) {
            v.displaySetting = extdisp;
            v.getContext();
            String.format("%04x", extdisp.features);
            String.format("%04x", extdisp.options);
          } else {
            int defaultValue = AutoLapView.defaultValue;
            ConfirmDialogListener cdl = new ConfirmDialogListener(v, 3);
            v.connector.submit(cdl);
          }
          ((LocalReceiverManager) this.state).unregisterFromSystem();
          break;
        }

      case 3:
        // The index extra defaults to -1, so a missing extra counts as not choosing the first
        // button, and nothing is reloaded.
        if (intent.getIntExtra("index", -1) == 0) {
          LapScreenSettingView ls = (LapScreenSettingView) this.target;
          ls.editSettings = SensorStore2.INSTANCE.getLapScreenSetting();
          ls.refreshItems();
        }

        ((LocalReceiverManager) this.state).unregisterFromSystem();
        break;

      case 4:
        if ("ok".equals(intent.getStringExtra("status"))) {
          NightModeView nmv = (NightModeView) target;
          // The mode comes from the currently checked radio button, not from the broadcast, so the
          // entered number is applied to whichever mode is selected when the result arrives.
          int selectedMode =
              NightModeView.modeForButton(((RadioGroup) nmv.getModeGroup()).getCheckedRadioButtonId());
          int value = intent.getIntExtra("number", 0);
          // In mode 2 the number 11 is stored as 0. For example, mode 2 with number 11 sets limit
          // to 0 and shows 0. A mode outside 0 to 2 changes no counter field but is still passed
          // to showValues.
          if (selectedMode == 2 && value == 11) {
            value = 0;
          }
          CounterState mns = nmv.state;
          if (selectedMode == 0) {
            mns.count = value;
          } else if (selectedMode == 1) {
            mns.index = value;
          } else if (selectedMode == 2) {
            mns.limit = value;
          }
          nmv.showValues(selectedMode, value);
        }

        ((LocalReceiverManager) this.state).unregisterFromSystem();
        break;

      case 5:
        if ("ok".equals(intent.getStringExtra("status"))) {
          // The int extra is widened to long. A missing number gives a distance of 0.
          long d = intent.getIntExtra("number", 0);
          OdometerSettingView odv = (OdometerSettingView) target;
          odv.distance = d;
          OdometerSettingView.updateDistanceText(odv);
        }

        ((LocalReceiverManager) this.state).unregisterFromSystem();
        break;

      case 6:
        if (intent.getIntExtra("index", -1) == 0) {
          ScreenSetupView view = (ScreenSetupView) target;

          ScreenSetting[] screenSettings = view.savedSettings;
          // For each saved screen slot, the default setting is fetched using GPS200 when the
          // device's characteristics are a known type and SC100B otherwise. It is persisted
          // through the reader and also replaces the in-memory entry, so the view and storage
          // agree before refreshValues runs.
          for (int i = 0; i < screenSettings.length; i++) {
            DeviceSettings reader = view.settingsReader;
            SensorStore2 defaults = SensorStore2.INSTANCE;
            ScreenSetting ss = defaults.getScreenSetting(i,
                TypeFlags.isKnownType(defaults.getCedsCharacteristics(reader.deviceId))
                    ? SensorModel.GPS200
                    : SensorModel.SC100B);
            view.settingsReader.saveScreenSetting(ss, i);
            screenSettings[i] = ss;
          }
          view.loaded = true;
          view.refreshValues();
        }

        ((LocalReceiverManager) this.state).unregisterFromSystem();
        break;

      case 7:
        ((DismissListener) target).onDismiss();
        ((LocalReceiverManager) this.state).unregisterFromSystem();
        break;

      case 8:
        {
          // Both values default to -1 when the broadcast omits them.
          int status = intent.getIntExtra("status", -1);
          int bl = intent.getIntExtra("level", -1);
          ((ProgressListener) target).onProgress(status, bl);

          ((LocalReceiverManager) this.state).unregisterFromSystem();
          break;
        }

      case 9:
        {
          int deviceIndex = intent.getIntExtra("index", -1);
          MultiRoleHelper multiRoleHelper = (MultiRoleHelper) this.target;
          // The helper's slots are read as listener (secondary), address (primary), Context
          // (tertiary) and fragment manager (quaternary), and must be filled in that order by
          // whoever builds it.
          DeviceListener listener = (DeviceListener) multiRoleHelper.secondary;
          String address = (String) multiRoleHelper.primary;

          if (deviceIndex == 0) {
            listener.onSelected(address);
          } else if (deviceIndex == 1) {
            listener.onDeviceState(address, false);

            Context dialogContext = (Context) multiRoleHelper.tertiary;
            ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(-1,
                dialogContext.getString(R.string.mes_transferring_firmware),
                dialogContext.getString(R.string.dialog_cancel));
            dialog.setCancelable(false);
            dialog.showNowIn(dialogContext, (FragmentManagerDelegate) multiRoleHelper.quaternary);
          }

          ((LocalReceiverManager) this.state).unregisterFromSystem();
          break;
        }

      case 10:
        {
          ((LocalReceiverManager) this.state).unregisterFromSystem();
          // Unregistering happens first here. The loading dialog is created only when
          // extraListener is null, so a repeated broadcast does not stack a second dialog.
          FunctionView fv = (FunctionView) target;
          if (fv.extraListener == null) {
            fv.extraListener = ProgressDialogFragment.newInstance(
                0, fv.getContext().getString(R.string.mes_loading_from_cc), null);
            fv.extraListener.setCancelable(false);
            fv.extraListener.showNowIn(fv.getContext(), fv.controller);
          }
          break;
        }

      case 11:
        if ("ok".equals(intent.getStringExtra("status"))) {
          int p = intent.getIntExtra("number", 0);
          AltitudePresetView apv = (AltitudePresetView) target;
          // The number is written as text into the button before saving, so savePresetAltitude
          // reads the updated value from the view.
          apv.altitudeButton.setText(p + "");
          AltitudePresetView.savePresetAltitude(apv);
        }

        ((LocalReceiverManager) this.state).unregisterFromSystem();
        break;

      case 13:
        {
          IndexedHolder dpp = (IndexedHolder) target;
          // Index 1 and every other index make the same call to go back one page.
          switch (dpp.index) {
            case 1:
              PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(dpp.owner), null, false, false, false);
              break;

            default:
              PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(dpp.owner), null, false, false, false);
              break;
          }

          ((LocalReceiverManager) this.state).unregisterFromSystem();
          break;
        }

      case 14:
        if (intent.getIntExtra("index", -1) == 0) {
          DestinationView mav = (DestinationView) target;
          AccountService mas = (AccountService) mav.settingsHost;
          // The account is removed and the list saved. Then notifications built from a kind-2
          // DeviceSettings for the page's address are saved asynchronously, before the view
          // confirms.
          mas.removeAccount(mav.mailAccount);
          mas.saveAccounts();
          DeviceSettings deviceSettings =
              new DeviceSettings(mav.pageData.address, 2);
          mas.saveNotificationsAsync(deviceSettings.buildNotifications());

          mav.confirm();
        }

        ((LocalReceiverManager) this.state).unregisterFromSystem();
        break;

      case 15:
        if (intent.getIntExtra("index", -1) == 0) {
          NotificationSettingsView nsv = (NotificationSettingsView) target;
          // Opening the notification listener settings is delegated by local broadcast, with
          // request code 7006 so the receiver can match the result.
          Intent request = new Intent("ACTION_START_ACTIVITY_FOR_RESULT");
          request.putExtra("action", Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
          request.putExtra("requestCode", 7006);
          AndroidCompatHelper.getLocalBroadcaster(nsv.getContext()).sendBroadcast(request);
        }

        ((LocalReceiverManager) this.state).unregisterFromSystem();
        break;

      case 16:
        {
          int status = intent.getIntExtra("status", -1);
          int batteryLevel = intent.getIntExtra("level", -1);

          DownloadRequest dr = (DownloadRequest) target;
          Context context = dr.context;
          FragmentManagerDelegate manager = dr.manager;
          // Any auto-pause dialog is dismissed whatever the status. The transfer or alert logic
          // below runs only when the status is 0.
          AutoPauseDialog pauseDialog = AutoPauseDialog.find(context, manager);
          if (pauseDialog != null) {
            pauseDialog.dismiss(context, manager);
          }

          if (status == 0) {
            int deviceType = dr.deviceType;
            boolean knownType = TypeFlags.isKnownType(deviceType);
            SwitchingCallback cb = dr.callback;

            // Start a transfer when indicated by parameters and a sufficient battery level
            if (knownType ? batteryLevel >= 20 : batteryLevel >= 55) {
              BaseController controller = dr.controller;
              DispatchHandler handler =
                  new DispatchHandler(context, cb, controller);

              final String address = dr.address;
              PageTransitions.showTransferProgressDialog(context, manager, address,
                  deviceType, handler);

              RideState rideState = RideState.INSTANCE;
              Pair r = Pair.create(rideState.receiveCode, rideState.sendCode);
              String.format(Locale.US, "R %02x S %02x", r.first, r.second);
              // The send is issued before queueing the file calls, and each RemoteCall runs only
              // once the dispatcher is bound.
              controller.sendDevice(address);

              // Single-image mode sends only the named firmware as mode 1. Otherwise the named
              // firmware (mode 2, if any) is queued, followed by dfu.zip from the files
              // directory's firmwares folder (mode 0) in every case.
              if (dr.singleImage) {
                if (dr.firmwareName != null) {
                  String p = PageTransitions.getFirmwareFilePath(context, dr.firmwareName);
                  RemoteCall rc = new RemoteCall(address, p, 1);
                  controller.dispatcher.runWhenBound(rc);
                }
              } else {
                if (dr.firmwareName != null) {
                  String p = PageTransitions.getFirmwareFilePath(context, dr.firmwareName);
                  RemoteCall rc = new RemoteCall(address, p, 2);
                  controller.dispatcher.runWhenBound(rc);
                }

                String firmwareFilePath = context.getFilesDir().getPath() + "/firmwares/";
                String p = firmwareFilePath + "dfu.zip";
                RemoteCall rc = new RemoteCall(address, p, 0);
                controller.dispatcher.runWhenBound(rc);
              }
            } else {
              // Ask the user to do something with the low battery

              if (knownType || batteryLevel < 55) {
                // The result receiver is registered before the dialog is shown, so the user's
                // answer cannot arrive unobserved.
                LocalReceiverManager sender =
                    new LocalReceiverManager(context, "Activity");
                sender.register("ACTION_SIMPLE_DIALOG_RESULT",
                    new DispatchHandler(sender, cb, 28, false));
                sender.registerWithSystem();
                String messageText =
                    context.getString((TypeFlags.isKnownType(deviceType))
                            ? R.string.mes_cc_battery_alert_for_gps200
                            : R.string.mes_cc_battery_alert);
                SimpleDialogFragment.newInstance(messageText,
                    context.getString(R.string.dialog_ok), null).showNowIn(context, manager);
              }
            }
          }

          ((LocalReceiverManager) this.state).unregisterFromSystem();
          break;
        }

      case 17:
        {
          SwitchingCallback sc = (SwitchingCallback) target;
          Di2SwitchView clv = ((SaveDialogCallback) sc.target).host;
          int[] values = Di2SwitchView.DI2_SWITCH_LABELS;

          // A kind-5 command is sent through the shared sensor store once it is bound. Then the
          // flipper goes back a page, passing whether the switch view currently holds a view.
          SensorStore ms = (SensorStore) SettingSyncTask.instance.payload;
          DeviceCommandCallback command = new DeviceCommandCallback(ms, 5);
          ms.sensorStore.runWhenBound(command);

          boolean hasCurrent = clv.view != null;
          PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(clv), Boolean.TRUE, true, hasCurrent, false);

          ((LocalReceiverManager) this.state).unregisterFromSystem();
          break;
        }

      case 19:
        ((LocalReceiverManager) this.state).unregisterFromSystem();
        ((SideMenuView) target).vibrate(false);
        break;

      default:
        {
          int pos = intent.getIntExtra("index", -1);
          UploadScreen screen = (UploadScreen) target;

          // Index 0 broadcasts a cancel to the uploader. Any other value, including a missing -1,
          // instead shows a non-cancelable uploading dialog.
          if (pos == 0) {
            Intent cancel = new Intent("ACTION_UPLOADER_SERVICE_CANCEL");
            AndroidCompatHelper.getLocalBroadcaster(screen.getContext()).sendBroadcast(cancel);
          } else {
            // Create a progress dialog fragment to prevent operations while uploading
            ProgressDialogFragment pdf = ProgressDialogFragment.newInstance(
                0, screen.getContext().getString(R.string.mes_uploading),
                screen.getContext().getString(R.string.dialog_cancel));
            pdf.setCancelable(false);
            pdf.showNowIn(screen.getContext(), screen.manager);
          }

          // The latch broadcast with mode 1 is sent in both cases, after the cancel or the dialog.
          Intent i = Utils.createIntentWithExtra(1, "ACTION_UPLOADER_SERVICE_LATCH", "mode");
          AndroidCompatHelper.getLocalBroadcaster(screen.getContext()).sendBroadcast(i);

          ((LocalReceiverManager) this.state).unregisterFromSystem();
          break;
        }
    }
  }

  @Override
  public void onToggled(boolean checked) {
    switch (this.kind) {
      case 2:
        LapPageSettingsView sp = (LapPageSettingsView) state;
        // With only one screen available the switch cannot be turned off. It is forced back on
        // and the lap screen stays unchanged.
        if (sp.availableScreenCount == 1 && !checked) {
          ((SlideSwitch) target).setChecked(true);
        } else {
          sp.lapScreen.enabled = checked;
        }

        break;
      default:
        // The new state is persisted under auto_lap_availability before the device controller is
        // asked to act. The action object built with 26 runs only when the controller's bus is
        // bound.
        SettingsStore settings = (SettingsStore) target;
        Utils.saveBoolean(settings.prefs,
            "auto_lap_availability", checked);

        AutoLapView autoLapView = (AutoLapView) state;
        DeviceController controller = autoLapView.lapSettings;
        androidx.emoji2.text.c_2 action = new androidx.emoji2.text.c_2(26);
        controller.bus.runWhenBound(action);

        break;
    }
  }

  @Override
  public void onEvent() {
    // The work is posted to the main looper, so TaskRunnable kind 3 runs on the UI thread
    // whichever thread fires the event.
    new Handler(Looper.getMainLooper()).post(new TaskRunnable(this, 3));
  }

  /** Kind 20: the ride's thumbnail is saved (ActivityLoader mode 1). */
  @Override
  public void release() {
    onEvent();
  }

  /**
   * The first call reads the application's metadata for TransportBackendDiscovery (flag 128 is
   * GET_META_DATA) and caches the parsed map in state. Later calls reuse it, and an empty map is
   * cached too, so failures are not retried. The argument is looked up in that map and the mapped
   * string is loaded as a class and instantiated with its no-arg constructor.
   */
  public CctBackendFactory getBackendFactory(String name) {
    if ((Map) state == null) {
      Context context = (Context) target;
      BaseBundle metadata;
      try {
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
          Log.w("BackendRegistry", "Context has no PackageManager.");
          metadata = null;
        } else {
          ServiceInfo serviceInfo = packageManager.getServiceInfo(
              new ComponentName(context, TransportBackendDiscovery.class), 128);
          if (serviceInfo != null) {
            metadata = serviceInfo.metaData;
          } else {
            Log.w("BackendRegistry", "TransportBackendDiscovery has no service info.");
            metadata = null;
          }
        }
      } catch (PackageManager.NameNotFoundException e) {
        Log.w("BackendRegistry", "Application info not found.");
        metadata = null;
      }
      Map backends;
      if (metadata == null) {
        Log.w("BackendRegistry", "Could not retrieve metadata, returning empty list of transport backends.");
        backends = Collections.EMPTY_MAP;
      } else {
        HashMap<String, String> found = new HashMap<>();
        for (String key : metadata.keySet()) {
          Object value = metadata.get(key);
          // Entries look like "backend:<name>" -> "<class>,<class>,..."
          if (value instanceof String && key.startsWith("backend:")) {
            // Splitting with limit -1 keeps empty pieces, which the trim-and-empty check then
            // skips. For example, "a.B, c.D," under key "backend:cct" maps "a.B" and "c.D" to
            // "cct", the text after the 8-character prefix.
            String[] classNames = ((String) value).split(",", -1);
            for (String className : classNames) {
              String trimmed = className.trim();
              if (!trimmed.isEmpty()) {
                found.put(trimmed, key.substring(8));
              }
            }
          }
        }
        backends = found;
      }
      state = backends;
    }
    String className = (String) ((Map) state).get(name);
    if (className == null) {
      return null;
    }
    // Reflection failures are logged and yield null. A loaded class that is not a
    // CctBackendFactory makes asSubclass throw ClassCastException, which is not caught here.
    try {
      return (CctBackendFactory) Class.forName(className).asSubclass(CctBackendFactory.class)
          .getDeclaredConstructor().newInstance();
    } catch (ClassNotFoundException e) {
      Log.w("BackendRegistry", "Class " + className + " is not found.", e);
    } catch (IllegalAccessException e) {
      Log.w("BackendRegistry", "Could not instantiate " + className + ".", e);
    } catch (InstantiationException e) {
      Log.w("BackendRegistry", "Could not instantiate " + className + ".", e);
    } catch (NoSuchMethodException e) {
      Log.w("BackendRegistry", "Could not instantiate ".concat(className), e);
    } catch (InvocationTargetException e) {
      Log.w("BackendRegistry", "Could not instantiate ".concat(className), e);
    }
    return null;
  }

  /**
   * Results are always posted to the Handler in state, so the callback runs on that Handler's
   * thread. Status 0 posts the value as a kind-29 TaskRunner, and any other status posts a
   * TaskRunnable carrying that status.
   */
  public void deliverResult(FetchResult result) {
    int status = result.status;
    Handler handler = (Handler) this.state;
    SwitchingCallback callback = (SwitchingCallback) target;
    if (status == 0) {
      handler.post(new TaskRunner(callback, result.value, 29, false));
      return;
    }
    handler.post(new TaskRunnable(callback, status));
  }

  @Override
  public View getContentView() {
    // A new ActivityController is built on each call and wired with the trip view's map, function
    // and operation views before the upload mode is set.
    TripDetailView tdv = (TripDetailView) this.state;
    ActivityController ac = new ActivityController(tdv.getContext(), tdv.fragmentManager, tdv.base);
    ac.setMapController(tdv.mapController);
    ac.setFunctionView(tdv.functionView);
    ac.setOperationView(tdv.operationView);
    ac.setType((UploadMode) target);
    // Reserve room for the title bar and the upload buttons once
    if (!ac.decorated && ac.functionView != null && ac.operationView != null) {
      ac.addView(new Space(ac.getContext()),
          new LinearLayout.LayoutParams(-1, ac.functionView.getSensorValue(HeaderStyle.TitleAndDivider)));
      ((LayoutInflater) ac.getContext().getSystemService("layout_inflater")).inflate(R.layout.save_and_upload, ac);
      ((LinearLayout) ac.findViewById(R.id.group_upload))
          .addView(new Space(ac.getContext()), new LinearLayout.LayoutParams(-1, ac.operationView.getHeight()));
      int dimensionPixelSize = ac.getResources().getDimensionPixelSize(R.dimen.default_margin);
      // The horizontal padding is 30 dp converted to pixels. For example, density 2.0 gives 60 px
      // on each side.
      int horizontal = (int) (ac.getContext().getResources().getDisplayMetrics().density * 30.0F);
      ac.setPadding(horizontal, dimensionPixelSize, horizontal, dimensionPixelSize);
      ac.decorated = true;
    }
    return ac;
  }

  @Override
  public boolean accepts(View view) {
    // Matches the view type that getContentView returns.
    return view instanceof ActivityController;
  }

  /**
   * The task's result is not inspected. The stored Intent is handed to the handler whether the
   * task succeeded or failed.
   */
  @Override
  public void onComplete(Task task) {
    ((IntentHandler) target).handle((Intent) this.state);
  }

  @Override
  public Object get() {
    return new TaskRunner((Context) ((InstanceSource) this.target).value,
        (TaskConfig) ((Provider) this.state).get());
  }

  /**
   * Creates or opens the lock file in the app's files directory and blocks until an exclusive lock
   * is held. On success the channel goes in target and the lock in state, the layout release2
   * expects. On IOException or Error, whatever was acquired is released or closed and null is
   * returned, so callers must handle null.
   */
  public static ActionHost acquireLock(Context context) {
    File lockFile;
    FileLock lock = null;
    FileChannel channel = null;
    try {
      lockFile = new File(context.getFilesDir(), "generatefid.lock");
      channel = new RandomAccessFile(lockFile, "rw").getChannel();
      lock = channel.lock();
      return new ActionHost(channel, lock, 24);
    } catch (IOException | Error e) {
      Log.e("CrossProcessLock",
          "encountered error while creating and acquiring the lock, ignoring", e);
      if (lock != null) {
        try {
          lock.release();
        } catch (IOException ignored) {
        }
      }
      if (channel != null) {
        try {
          channel.close();
        } catch (IOException ignored) {
        }
      }
      return null;
    }
  }

  /**
   * The lock is released before its channel is closed. Failures are logged and not thrown.
   */
  public void release2() {
    try {
      ((FileLock) this.state).release();
      ((FileChannel) this.target).close();
    } catch (IOException e) {
      Log.e("CrossProcessLock", "encountered error while releasing, ignoring", e);
    }
  }

  /**
   * Needs a Context in target and a FragmentManagerDelegate in state. With no selected device, the
   * listener is sent to page 0 and nothing is shown or sent.
   */
  public void syncSensors(ArrayList accounts, PageListener pageListener) {
    Context context;
    LocalReceiverManager sender = new LocalReceiverManager((context = (Context) this.target), "Activity");
    if (RideState.INSTANCE.selectedAddress == null) {
      pageListener.onPageChanged(0);
      return;
    }
    ProgressDialogFragment pdf = ProgressDialogFragment.newInstance(
        0, context.getString(R.string.mes_saving_to_cc), null);
    pdf.setCancelable(false);
    pdf.showNowIn(context, (FragmentManagerDelegate) this.state);
    // The sync receiver is registered, and the dialog shown, before the accounts are sent, so the
    // reply cannot arrive before anything listens for it.
    sender.register("ACTION_CC_RD500B_SYNC_SENSORS",
        new MultiRoleHelper(this, pdf, pageListener, sender, 28));
    sender.registerWithSystem();
    SettingSender s = SettingSender.instance;
    s.sendAccounts(accounts);
  }
}
