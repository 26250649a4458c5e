/*
 * Serves many unrelated callback roles from one class, with mode, fixed at construction, deciding
 * which branch each interface method takes and what target is cast to. Settings screens use it to
 * step back through their parent flipper after save results, sometimes first queuing a
 * DeviceCommandCallback with code 5. It also builds content views for destination-edit and notice
 * pages, saves an auto-lap map position, forwards a sync result, flips notification switches, and
 * in send posts a gzip-compressed JSON request over HTTP. onSelected and onIndexSelected create
 * follow-up instances in modes 0, 3, 8, 10 and 13 that wrap the current one, which is why
 * onDismiss reaches the screen through target.target in those modes.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.LocationMark;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import app.ble.DeviceCommandCallback;
import app.ble.DialogCallback;
import app.ble.SensorStore;
import app.core.MultiTaskHandler;
import app.core2.ReceiverCallback;
import app.core2.ViewUtils;
import app.dialog.ProgressDialogFragment;
import com.google.android.datatransport.cct.internal.LogResponse;
import com.google.android.datatransport.runtime.logging.Logging;
import com.google.firebase.encoders.DataEncoder;
import com.google.firebase.encoders.EncodingException;
import app.compat.FragmentManagerDelegate;
import app.compat.LoaderManagerDelegate;
import app.transport.TransportConfig;
import app.transport.TransportResponse;
import app.trip2.AccountService;
import app.trip2.DeviceController;
import app.trip2.ListAction;
import app.trip2.SettingsStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Every method relies on mode matching the runtime type of target; a mismatch ends in
 * ClassCastException.
 */
public final class SwitchingCallback implements DismissListener2, IndexListener, IndexSelectionListener, ReceiverCallback, SlideTarget, OnIndexSelectedListener, Tagged, CameraChangeListener2, FlagListener, ContentHost {
   // Selects which of the callback behaviours below this instance performs.
   public final int mode;
   /**
    * Mode 6 expects a DestinationPlanView and mode 19 a MapLongClickListener. Modes 0, 3, 8, 10 and 13
    * expect another SwitchingCallback, whose own target is the view. `send` expects a
    * TransportConfig.
    */
   public Object target;

   /**
    * Mode 6 accepts only DestinationEditView components and every other mode only NoticeItemView2,
    * the same view types getContentView builds for those modes.
    */
   @Override
   public boolean accepts(View component) {
      switch (this.mode) {
         case 6:
            return component instanceof DestinationEditView;
         default:
            return component instanceof NoticeItemView2;
      }
   }

   /**
    * Builds a new view on each call: in mode 6 a DestinationEditView sharing the plan view's host,
    * store, function view and destination history, in other modes a NoticeItemView2 for a
    * NoticeListView target.
    */
   @Override
   public View getContentView() {
      switch (this.mode) {
         case 6:
            DestinationPlanView destinationPlanView = (DestinationPlanView)this.target;
            DestinationEditView destinationEditView = new DestinationEditView(destinationPlanView.getContext(), destinationPlanView.host, destinationPlanView.store);
            destinationEditView.setFunctionView(destinationPlanView.functionView);
            destinationEditView.setDestinations(destinationPlanView.destinationHistories);
            DisplayMode type = destinationPlanView.type;
            // Only the Device and QuickSetting display modes map to a setting scope; for any other
            // mode setType is not called.
            if (type == DisplayMode.Device) {
               destinationEditView.setType(SettingScope.Device);
            } else if (type == DisplayMode.QuickSetting) {
               destinationEditView.setType(SettingScope.QuickSetting);
            }

            destinationEditView.setTargetType(HistoryMode.History);
            // initLayout runs after every setter, so the layout is built with the function view,
            // destinations, type and target type already in place.
            destinationEditView.initLayout();
            return destinationEditView;
         default:
            NoticeListView noticeListView = (NoticeListView)this.target;
            NoticeItemView2 noticeItemView2 = new NoticeItemView2(noticeListView.getContext());
            noticeItemView2.setOrientation(1);
            // The three text views are looked up once after inflating notice_message and kept on
            // the item, along with the list's button.
            View.inflate(noticeItemView2.getContext(), R.layout.notice_message, noticeItemView2);
            noticeItemView2.dateText = (TextView)noticeItemView2.findViewById(R.id.text_date);
            noticeItemView2.titleText = (TextView)noticeItemView2.findViewById(R.id.text_title);
            noticeItemView2.bodyText = (TextView)noticeItemView2.findViewById(R.id.text_message);
            noticeItemView2.setButton(noticeListView.button);
            return noticeItemView2;
      }
   }

   /**
    * A null position is ignored in both branches. Mode 19 restarts loader 3 on the altitude preset
    * view's loader bridge for the camera target; other modes save the target and zoom as the
    * auto-lap location and place the auto-lap marker.
    */
   @Override
   public void onCameraChange(CameraPosition cameraPosition) {
      switch (this.mode) {
         case 19:
            if (cameraPosition != null) {
               LatLng cameraTarget = cameraPosition.target;
               AltitudePresetView presetView = ((MapLongClickListener)this.target).view;
               presetView.getContext();
               double latitude = cameraTarget.latitude;
               LoaderManagerDelegate loaderHost = presetView.controller.bridge;
               loaderHost.restartLoader(3, null, new SettingsLoader(presetView, presetView.getContext(), cameraTarget, loaderHost, 4));
            }
            break;
         default:
            if (cameraPosition != null) {
               LatLng target = cameraPosition.target;
               MapLongClickListener2 mapLongClickListener2 = (MapLongClickListener2)this.target;
               AutoLapView autoLapView = mapLongClickListener2.owner;
               autoLapView.getContext();
               double latitude = target.latitude;
               SettingsStore settings = mapLongClickListener2.settings;
               SharedPreferences.Editor edit = settings.prefs.edit();
               float latitude2;
               // Coordinates are narrowed to float for SharedPreferences; near 35 degrees a float
               // is precise to about 4 millionths of a degree, under half a metre.
               if (Double.isNaN(target.latitude)) {
                  latitude2 = Float.NaN;
               } else {
                  latitude2 = (float)target.latitude;
               }

               edit.putFloat("auto_lap_latitude", latitude2);
               float longitude2;
               if (Double.isNaN(target.longitude)) {
                  longitude2 = Float.NaN;
               } else {
                  longitude2 = (float)target.longitude;
               }

               edit.putFloat("auto_lap_longitude", longitude2);
               edit.commit();
               float zoom = cameraPosition.zoom;
               SharedPreferences.Editor edit2 = settings.prefs.edit();
               edit2.putFloat("auto_lap_zoom", zoom);
               edit2.commit();
               DeviceController lapSettings = autoLapView.lapSettings;
               // A stored auto-lap mark is sent as a one-item list with ListAction code 2 through
               // the device controller's bus; the marker is placed at the camera target either
               // way.
               LocationMark autoLapMark = SettingsStore.INSTANCE.getAutoLapMark();
               if (autoLapMark != null) {
                  ArrayList<LocationMark> arrayList = new ArrayList<LocationMark>();
                  arrayList.add(autoLapMark);
                  ListAction listAction = new ListAction(2, arrayList);
                  lapSettings.bus.runWhenBound(listAction);
               }

               autoLapView.mapController.addMarker(SettingItem.AutoLapGps, target);
            }
      }
   }

   /**
    * Modes 0, 3 and 7 only step back. Modes 8, 10 and 13 first queue code 5 on the screen's
    * setting store, then step back. Mode 15 queues it and sends a state change of three false
    * flags; any other mode sends true, true and the dialog callback's showAlert flag.
    */
   @Override
   public void onDismiss() {
      switch (this.mode) {
         case 0:
            FtpSettingView ftpSettingView = (FtpSettingView)((SwitchingCallback)this.target).target;
            int ftpNone = FtpSettingView.NONE;
            PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(ftpSettingView), null, false, false, false);
            return;
         case 3:
            ExternalDisplayView externalDisplayView = (ExternalDisplayView)((SwitchingCallback)this.target).target;
            int defaultSelection = ExternalDisplayView.DEFAULT_SELECTION;
            PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(externalDisplayView), null, false, false, false);
            return;
         case 7:
            SensorSelectView2 owner = ((PresetDialogCallbacks)this.target).owner;
            int selectNone = SensorSelectView2.NONE;
            PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(owner), null, false, false, false);
            return;
         case 8:
            SensorModeView sensorModeView = (SensorModeView)((SwitchingCallback)this.target).target;
            SensorStore modeSensorStore = sensorModeView.settings.settingStore;
            DeviceCommandCallback modeCommandCallback = new DeviceCommandCallback(modeSensorStore, 5);
            modeSensorStore.sensorStore.runWhenBound(modeCommandCallback);
            PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(sensorModeView), null, false, false, false);
            return;
         case 10:
            GearInfoRadioGroup gearInfoRadioGroup = (GearInfoRadioGroup)((SwitchingCallback)this.target).target;
            SensorStore sensorStore = gearInfoRadioGroup.settings.settingStore;
            DeviceCommandCallback deviceCommandCallback = new DeviceCommandCallback(sensorStore, 5);
            sensorStore.sensorStore.runWhenBound(deviceCommandCallback);
            PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(gearInfoRadioGroup), null, false, false, false);
            return;
         case 13:
            TireCircumferenceView tireCircumferenceView = (TireCircumferenceView)((SwitchingCallback)this.target).target;
            SensorStore sensorStore2 = tireCircumferenceView.prefs.settingStore;
            DeviceCommandCallback deviceCommandCallback2 = new DeviceCommandCallback(sensorStore2, 5);
            sensorStore2.sensorStore.runWhenBound(deviceCommandCallback2);
            PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(tireCircumferenceView), null, false, false, false);
            return;
         case 15:
            DeviceSettingsView deviceSettingsView = ((PeripheralViewFactory)this.target).screen;
            SensorStore sensorStore3 = deviceSettingsView.deviceManager.settingStore;
            DeviceCommandCallback deviceCommandCallback3 = new DeviceCommandCallback(sensorStore3, 5);
            sensorStore3.sensorStore.runWhenBound(deviceCommandCallback3);
            deviceSettingsView.sendStateChange(false, false, false);
            return;
         default:
            DialogCallback dialogCallback = (DialogCallback)this.target;
            DeviceSettingsView deviceSettingsView2 = (DeviceSettingsView)dialogCallback.host;
            int defaultFlags = DeviceSettingsView.DEFAULT_FLAGS;
            deviceSettingsView2.sendStateChange(true, true, dialogCallback.showAlert);
      }
   }

   /**
    * Mode 9 serves SensorModeView, 11 GearInfoRadioGroup and any other mode TireCircumferenceView.
    * Index 0 queues code 5 and steps back at once; any other index shows the save error with a
    * follow-up whose dismissal queues code 5 and steps back the same way.
    */
   @Override
   public void onIndexSelected(int which) {
      switch (this.mode) {
         case 9:
            SensorModeView sensorModeView = (SensorModeView)this.target;
            if (which == 0) {
               SensorStore sensorStore = sensorModeView.settings.settingStore;
               DeviceCommandCallback deviceCommandCallback = new DeviceCommandCallback(sensorStore, 5);
               sensorStore.sensorStore.runWhenBound(deviceCommandCallback);
               PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(sensorModeView), null, false, false, false);
            } else {
               sensorModeView.adapter.showSaveError(new SwitchingCallback(this, 8));
            }
            break;
         case 11:
            GearInfoRadioGroup gearInfoRadioGroup = (GearInfoRadioGroup)this.target;
            if (which == 0) {
               SensorStore sensorStore2 = gearInfoRadioGroup.settings.settingStore;
               DeviceCommandCallback deviceCommandCallback2 = new DeviceCommandCallback(sensorStore2, 5);
               sensorStore2.sensorStore.runWhenBound(deviceCommandCallback2);
               PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(gearInfoRadioGroup), null, false, false, false);
            } else {
               gearInfoRadioGroup.connector.showSaveError(new SwitchingCallback(this, 10));
            }
            break;
         default:
            TireCircumferenceView tireCircumferenceView = (TireCircumferenceView)this.target;
            if (which == 0) {
               SensorStore sensorStore3 = tireCircumferenceView.prefs.settingStore;
               DeviceCommandCallback deviceCommandCallback3 = new DeviceCommandCallback(sensorStore3, 5);
               sensorStore3.sensorStore.runWhenBound(deviceCommandCallback3);
               PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(tireCircumferenceView), null, false, false, false);
            } else {
               tireCircumferenceView.controllerHelper.showSaveError(new SwitchingCallback(this, 13));
            }
      }
   }

   /**
    * Dismisses the sync task's progress dialog, passes the status extra to the task's callbacks
    * (-1 when the intent has none), then calls unregisterFromSystem on the task's broadcast
    * manager.
    */
   @Override
   public void onReceive(Context context, Intent intent) {
      SensorSyncTask sensorSyncTask = (SensorSyncTask)this.target;
      ProgressDialogFragment progressDialog = sensorSyncTask.sensorSettings;
      MultiTaskHandler connectionHolder = sensorSyncTask.connectionHolder;
      progressDialog.dismissIn((Context)connectionHolder.target, (FragmentManagerDelegate)connectionHolder.listener);
      int status = intent.getIntExtra("status", -1);
      sensorSyncTask.callbacks.onIndexSelected(status);
      sensorSyncTask.broadcastManager.unregisterFromSystem();
   }

   /**
    * Mode 1 serves FtpSettingView and any other mode ExternalDisplayView; index 0 steps back, and
    * any other index shows a save error whose mode 0 or 3 follow-up steps back on dismissal.
    */
   @Override
   public void onSelected(int which) {
      switch (this.mode) {
         case 1:
            FtpSettingView ftpSettingView = (FtpSettingView)this.target;
            if (which == 0) {
               PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(ftpSettingView), null, false, false, false);
            } else {
               ftpSettingView.presenter.showSaveError(new SwitchingCallback(this, 0));
            }
            break;
         default:
            ExternalDisplayView externalDisplayView = (ExternalDisplayView)this.target;
            if (which == 0) {
               PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(externalDisplayView), null, false, false, false);
            } else {
               externalDisplayView.presenter.showSaveError(new SwitchingCallback(this, 3));
            }
      }
   }

   /**
    * Mode 21 sets switch 2 and saves through saveNotifications; other modes set switch 8 and use
    * saveNotificationsAsync. Either way the whole notification set is rebuilt from the settings
    * after the switch changes.
    */
   @Override
   public void onStateChanged(boolean enabled) {
      switch (this.mode) {
         case 21:
            SwitchPermissionListener listener = (SwitchPermissionListener)this.target;
            listener.settings.setSwitch(2, enabled);
            ((AccountService)listener.owner.model).saveNotifications(listener.settings.buildNotifications());
            break;
         default:
            SwitchPermissionListener defaultListener = (SwitchPermissionListener)this.target;
            defaultListener.settings.setSwitch(8, enabled);
            ((AccountService)defaultListener.owner.model).saveNotificationsAsync(defaultListener.settings.buildNotifications());
      }
   }

   /**
    * Posts request.owner, encoded as JSON and gzip-compressed, to the URL in request.target,
    * adding the API key from request.listener when present. The result is 400 with no wait if
    * encoding fails, the bare status for other non-200 codes, the Location URL for 301, 302 and
    * 307, and for 200 the next-request wait read from the response body.
    */
   public TransportResponse send(MultiTaskHandler request) throws IOException {
      TransportConfig config = (TransportConfig)this.target;
      StringBuilder builder = new StringBuilder("Making request to: ");
      URL url = (URL)request.target;
      builder.append(url);
      Logging.d("CctTransportBackend", builder.toString());
      HttpURLConnection connection = (HttpURLConnection)url.openConnection();
      // The connect timeout is fixed at 30 s and the read timeout comes from the config; automatic
      // redirects are off so that redirects can be returned to the caller.
      connection.setConnectTimeout(30000);
      connection.setReadTimeout(config.readTimeout);
      connection.setDoOutput(true);
      connection.setInstanceFollowRedirects(false);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("User-Agent", "datatransport/2.2.0 android/");
      connection.setRequestProperty("Content-Encoding", "gzip");
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("Accept-Encoding", "gzip");
      String apiKey = (String)request.listener;
      if (apiKey != null) {
         connection.setRequestProperty("X-Goog-Api-Key", apiKey);
      }

      // The body is compressed fully into memory before anything is written, so an encoding
      // failure can return 400 with nothing sent; the outer finally still closes the channel.
      WritableByteChannel channel = Channels.newChannel(connection.getOutputStream());
      try {
         ByteArrayOutputStream output = new ByteArrayOutputStream();
         OutputStream gzipStream = new GZIPOutputStream(output);
         try {
            DataEncoder encoder = config.encoder;
            Object body = request.owner;
            OutputStreamWriter writer = new OutputStreamWriter(gzipStream);
            encoder.encode(body, writer);
            writer.flush();
         } catch (EncodingException | IOException e) {
            Log.e("TransportRuntime.".concat("CctTransportBackend"), "Couldn't encode request, returning with 400", e);
            // Encoding failures become a 400 response instead of an exception.
            return new TransportResponse(400, null, 0L);
         } finally {
            // Closing the gzip stream writes its trailer, so it must happen before
            // output.toByteArray reads the bytes below.
            gzipStream.close();
         }

         channel.write(ByteBuffer.wrap(output.toByteArray()));
         int responseCode = connection.getResponseCode();
         Logging.d("CctTransportBackend", "Status Code: %d", responseCode);
         Logging.d("CctTransportBackend", "Content-Type: %s", connection.getHeaderField("Content-Type"));
         Logging.d("CctTransportBackend", "Content-Encoding: %s", connection.getHeaderField("Content-Encoding"));
         if (responseCode != 302 && responseCode != 301 && responseCode != 307) {
            if (responseCode != 200) {
               return new TransportResponse(responseCode, null, 0L);
            }

            String contentEncoding = connection.getHeaderField("Content-Encoding");
            InputStream input;
            // Only an exact lower-case gzip value is decompressed; any other or missing encoding
            // is read as plain text.
            if (contentEncoding != null && contentEncoding.equals("gzip")) {
               input = new GZIPInputStream(connection.getInputStream());
            } else {
               input = connection.getInputStream();
            }

            try {
               // The response JSON gives the wait before the next request in milliseconds; the
               // input stream is closed whether parsing succeeds or throws.
               long delayMillis = LogResponse.fromJson(new InputStreamReader(input)).getNextRequestWaitMillis();
               return new TransportResponse(responseCode, null, delayMillis);
            } finally {
               input.close();
            }
         }

         // The redirect body is not read; new URL throws MalformedURLException when Location is
         // missing or relative.
         String location = connection.getHeaderField("Location");
         return new TransportResponse(responseCode, new URL(location), 0L);
      } finally {
         channel.close();
      }
   }

   /**
    * No switch in this class names mode 28, so every switch takes its default branch; target stays
    * null until assigned.
    */
   public SwitchingCallback() {
      this.mode = 28;
   }

   /**
    * owner becomes target and must be of the type that the chosen mode casts it to.
    */
   public SwitchingCallback(Object owner, int mode) {
      this.mode = mode;
      this.target = owner;
   }
}
