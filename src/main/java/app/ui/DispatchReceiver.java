/*
 * Routes local broadcasts about recording, sensors, laps, graphs and files to the screen object
 * held in `target`, choosing the branch by `kind`. Most kinds handle the intent directly in
 * `onReceive` on the delivering thread. Kinds 3, 6 and 7 run their work in `dispatchIntent`: it
 * runs inline when `ViewUtils.isMainThread` reports the main thread, and otherwise a `TaskRunner`
 * carrying this receiver, the context and the intent is posted to the target's handler. Handlers
 * write straight into the target's public fields, so the broadcasts they receive drive that state.
 * Several branches register a `LocalReceiverManager` listener before showing a dialog or
 * requesting a map refresh, so the reply broadcast has a receiver waiting.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ViewFlipper;

import app.ble.GattManager;
import app.ble.SensorStore2;
import app.broadcast.AndroidCompatHelper;
import app.broadcast.SyncCallback;
import app.core.MultiRoleHelper;
import app.core2.LocalReceiverManager;
import app.core2.AdaptiveSampler;
import app.core2.FloatConsumer;
import app.core2.ViewUtils;
import app.cycling.callback.ActionReceiver;
import app.cycling.callback.ServiceCallback;
import app.cycling.callback.TaskRunner;
import app.dialog.AutoPauseDialog;
import app.dialog.ProgressDialogFragment;
import app.dialog.SimpleDialogFragment;
import app.compat.FragmentManagerDelegate;
import app.calendar.DateViewFactory;
import androidx.viewpager.widget.ViewPager;
import app.sensor.Coordinates;
import app.sensor.DeviceInfo;
import app.sensor.ExtendedHeader;
import app.sensor.Milestone;
import app.sensor.SegmentGroup;
import app.cycling.core.BackgroundTask;
import app.trip2.EmptyTripRepository;
import app.trip2.ActivityLoader;
import app.trip2.FileTransferTask;
import app.trip2.PushPreferences;
import app.trip2.RecordState;
import app.trip2.RideState;
import app.trip2.ScreenshotSaver;
import app.trip2.TripRepository;
import app.ui.handler.MultiActionHandler;
import ble.protocol.TypeFlags;

import com.fenmeno.cycling.MainActivity;
import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.GraphInfo;
import com.fenmeno.cycling.type.Lap;
import com.fenmeno.cycling.type.ParcelableScaledArray;
import com.fenmeno.cycling.type.ParcelableScaledArrayPair;
import com.fenmeno.cycling.type.ParcelableUnitPacker;
import com.fenmeno.cycling.type.TripV3;
import com.fenmeno.cycling.widget.GraphView;
import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

/**
 * One receiver class serving many screens: `kind` picks both the branch and the type `target` is
 * cast to (0 TouchOverlayView, 1 ListFooterView, 2 SideMenuView, 3 TripDetailView, 4 SessionState,
 * 5 TripGraphView, 6 TripHomeLayout, 7 LapListView, 8 DeviceStatusView, 9 ActivityController, any
 * other UploadScreen). A mismatched pair fails with ClassCastException on the first broadcast, not
 * at construction.
 */
public final class DispatchReceiver extends BroadcastReceiver {

	/**
	 * Fixed at construction and read by both `onReceive` and `dispatchIntent`. In `dispatchIntent`
	 * only 3 and 6 have their own branches. Any other value, including 7, reaches the default
	 * branch there and is treated as a `LapListView`.
	 */
	public final int kind;
	/**
	 * The object every branch casts and mutates. It stays referenced for as long as this receiver
	 * is.
	 */
	public final Object target;

	/**
	 * Stores the pair without checking it; the kind and target type are only compared when a
	 * branch casts `target`.
	 */
	public DispatchReceiver(Object target, int kind) {
		this.kind = kind;
		this.target = target;
	}

	/**
	 * Main-thread half of kinds 3, 6 and 7. Every branch calls `equals` on the intent's action, so
	 * the action must be non-null. The `result` and `caller` extras are read the same way, so they
	 * must be present whenever their actions arrive.
	 */
	public void dispatchIntent(Intent intent) {
		switch (this.kind) {
			case 3: {
				String action = intent.getAction();
				TripDetailView dhv = (TripDetailView) this.target;
				// The first-recording result always dismisses the pending dialog. When `append` is
				// set, the dialog-result listener is registered before the continue/done dialog is
				// shown, so the user's answer has a receiver.
				if (action.equals("ACTION_LOGGER_SERVICE_FIRST_RECORDING_RESULT")) {
					TripDetailView.dismissPendingDialog(dhv);
					if (intent.getBooleanExtra("append", false)) {
						LocalReceiverManager manager = new LocalReceiverManager(dhv.getContext(), "Activity");
						manager.register("ACTION_SIMPLE_DIALOG_RESULT", new IntentActionHandler(dhv, manager, 3));
						manager.registerWithSystem();
						SimpleDialogFragment.newInstance(dhv.getContext().getString(R.string.mes_continue_recording_alert),
								dhv.getContext().getString(R.string.dialog_continue),
								dhv.getContext().getString(R.string.dialog_done)).showNowIn(dhv.getContext(), dhv.fragmentManager);
					}
					dhv.updateQuickSettingVisibility();
				} else if (action.equals("ACTION_LOGGER_SERVICE_START_RECORDING_RESULT")) {
					// Only a result of exactly "OK" changes the screen. Any other value leaves the
					// pending dialog and the operation view as they were.
					if (intent.getStringExtra("result").equals("OK")) {
						TripDetailView.dismissPendingDialog(dhv);
						dhv.updateQuickSettingVisibility();
						dhv.updateOperationView(RecordingState2.Recording, false);
					}
				} else if (action.equals("ACTION_LOGGER_SERVICE_PAUSE_RECORDING_RESULT")) {
					if (intent.getStringExtra("result").equals("OK")) {
						TripDetailView.dismissPendingDialog(dhv);
						dhv.updateQuickSettingVisibility();
						// `auto` is passed on to `updateOperationView` together with the Pause
						// state, and `resumed` takes the intent's `pause` flag as sent.
						boolean auto = intent.getBooleanExtra("auto", false);
						dhv.resumed = intent.getBooleanExtra("pause", false);
						dhv.updateOperationView(RecordingState2.Pause, auto);
					}
				} else if (action.equals("ACTION_LOGGER_SERVICE_RESUME_RECORDING_RESULT")) {
					if (intent.getStringExtra("result").equals("OK")) {
						TripDetailView.dismissPendingDialog(dhv);
						dhv.updateQuickSettingVisibility();
						dhv.updateOperationView(RecordingState2.Recording, false);
					}
				} else if (action.equals("ACTION_LOGGER_SERVICE_STOP_RECORDING_RESULT")) {
					if (intent.getStringExtra("result").equals("OK")) {
						TripDetailView.dismissPendingDialog(dhv);
						dhv.updateQuickSettingVisibility();
						dhv.updateOperationView(RecordingState2.Ready, false);
						intent.getLongExtra("time", 0L);
						intent.getFloatExtra("distance", 0.0F);
						// Only the "APP" caller moves the parent flipper to the next page. It
						// passes the stop intent's full extras bundle and an `ActionHost` built
						// with `SaveAndUpload` and kind 21.
						String caller = intent.getStringExtra("caller");
						if (caller.equals("APP")) {
							Bundle bundle = intent.getExtras();
							UploadMode mode = UploadMode.SaveAndUpload;
							PageTransitions.showNextPage(ViewUtils.getParentFlipper(dhv), true, bundle,
									new ActionHost(dhv, mode, 21));
						} else {
							caller.equals("CC");
						}
					}
				} else if (action.equals("ACTION_PACKET_SENSOR_VALUES")) {
					// A missing `speed` extra becomes -1, which disables the center button. Any
					// value from 0.0 upward enables it, so a stationary reading of 0.0 still
					// enables it.
					float speed = intent.getFloatExtra("speed", -1.0F);
					dhv.operationView.getCenterButton().setEnabled(speed >= 0.0F);
				} else if (action.equals("ACTION_PACKET_MILESTONE")) {
					TextView left_view = dhv.indicatorView.getLeftTextView();
					View right_view = dhv.indicatorView.getRightTextView();
					// The clock appears only when the secondary preference `clock_availability` is
					// true, and it defaults to off. The current time is formatted as kk:mm:ss,
					// wrapped in big tags and rendered through `fromHtml`.
					if (PushPreferences.secondary.prefs.getBoolean("clock_availability", false)) {
						left_view.setVisibility(View.VISIBLE);
						left_view.setText(AndroidCompatHelper.fromHtml("<big>"
								+ DateFormat.format("kk:mm:ss", System.currentTimeMillis()).toString()
								+ "</big>"));
					} else {
						left_view.setVisibility(View.GONE);
					}
					// The right indicator is hidden on every milestone, whatever the clock
					// setting.
					right_view.setVisibility(View.GONE);
				} else if (action.equals("ACTION_DETAILS_RESULT")) {
					boolean thumbnail_valid = intent.getBooleanExtra("thumbnail", false);
					String thumbnail_path = intent.getStringExtra("thumbnailPath");
					TripV3 trip = dhv.trip;
					// trip type flags live in the upper bits of mFlags
					int type_flags = trip.mFlags >> 8;
					// Bit 0x40 of the shifted flags marks a shared trip. For example, mFlags
					// 0x4100 gives type_flags 0x41, so `is_shared` is true.
					boolean is_shared = (type_flags & 0x40) != 0;
					// The screenshot path runs only when there is no valid thumbnail, the trip is
					// not a summary, and either no type flags are set or the shared bit is set.
					// With type_flags 0x41 the path is taken; with 0x01 the detail dialog is shown
					// instead.
					if (!thumbnail_valid && !trip.mSummary && (type_flags == 0 || is_shared)) {
						ViewPager pager = dhv.pager;
						// The pager may be absent, so it is null-checked before being moved to
						// page 0 ahead of the capture.
						if (pager != null) {
							pager.setCurrentItem(0);
						}
						TripSettingViewFactory fact = new TripSettingViewFactory(dhv);
						FileTransferTask task = FileTransferTask.INSTANCE;
						// The bitmap listener uses the transfer task's context. It receives the
						// thumbnail path, the setting-view factory and its own manager, with kind
						// 10.
						LocalReceiverManager manager = new LocalReceiverManager((Context) task.context, "Activity");
						manager.register("ACTION_PACKET_BITMAP",
								new MultiRoleHelper((Object) task, (Object) thumbnail_path, (Object) fact, (Object) manager, 10));
						manager.registerWithSystem();
						// The refresh is requested after the bitmap listener is registered, so a
						// bitmap broadcast it produces can be caught. The delay is 30000 ms and no
						// bounds are given.
						dhv.mapController.scheduleRefresh(true, 30000L, null, null);
					} else {
						dhv.showDetailDialog();
					}
				} else if (action.equals("ACTION_BLUETOOTH_SMART_DEVICE_CONNECTED")) {
					String address = intent.getStringExtra("address");
					String device_type = intent.getStringExtra("sensor");
					int ceds_characteristics = intent.getIntExtra("CEDSCharacteristics", 0);
					// Bit 0x10 of the characteristics marks a pedal device. For example, 0x10
					// passes the check below and makes `sessionActive` true.
					boolean pedal = (ceds_characteristics & 0x10) != 0;
					boolean is_recording_4 = TypeFlags.isBit80Set(ceds_characteristics);
					boolean is_ceds_1 = TypeFlags.isKnownType(ceds_characteristics);
					// Only a "CC" sensor that is a pedal device or passes `isKnownType` starts a
					// session. Its address becomes the tag, and `sessionActive` is set by the
					// pedal bit or by `isBit80Set`.
					if ("CC".equals(device_type) && (pedal || is_ceds_1)) {
						dhv.sessionTag = address;
						dhv.sessionActive = pedal || is_recording_4;
						TripDetailView.applySubType(dhv, DisplayMode2.Map);
					}
				} else if (action.equals("ACTION_BLUETOOTH_SMART_DEVICE_DISCONNECTED")) {
					String address = intent.getStringExtra("address");
					// A disconnect clears the session only for the address stored at connect time,
					// so a different CC dropping out leaves the Map mode in place. The address
					// extra must be non-null here.
					if ("CC".equals(intent.getStringExtra("sensor")) && address.equals(dhv.sessionTag)) {
						dhv.sessionTag = null;
						dhv.sessionActive = false;
						TripDetailView.applySubType(dhv, DisplayMode2.Normal);
					}
				}
				return;
			}
			case 6: {
				String action = intent.getAction();
				if (action.equals("ACTION_PACKET_LOCATION")) {
					Location location = (Location) intent.getParcelableExtra("location");
				} else {
					// The cast happens only for non-location actions, so a location broadcast
					// never touches the layout.
					TripHomeLayout layout = (TripHomeLayout) this.target;
					if (action.equals("ACTION_PACKET_MILESTONE")) {
						Milestone milestone = (Milestone) intent.getSerializableExtra("milestone");
						// The milestone's elapsed time becomes the timer base, and the trip time
						// is shown in paused form from that base.
						long timer_base = layout.timerBase = milestone.elapsedTime;
						layout.paused = true;
						layout.setTripTime(true, timer_base);
						long now_time = milestone.movingTime;
						// The moving-time cap works out to 99,999,000 ms (99999 × 1000).
						long impossible_time = (long) 99999.0F * 1000L;
						if (now_time >= impossible_time) {
							// The callback runs only when the cap is first crossed. For example,
							// if lastUpdate was 99,998,000 and 100,000,000 arrives, the callback
							// runs once and 99,999,000 is stored. After that, lastUpdate equals
							// the cap, so later milestones above it do not repeat the callback.
							if (layout.lastUpdate < impossible_time) {
								layout.callbacks.dispatcher.runWhenBound(new ServiceCallback(true, 4));
							}
							now_time = impossible_time;
						}
						layout.lastUpdate = now_time;
						layout.stopped = true;
						long trip_time = milestone.movingTime;
						long base = milestone.elapsedTime;
						// The elapsed display shows the smaller of moving time and elapsed time.
						// For example, moving 600000 and elapsed 550000 shows 550000.
						layout.setElapsedTime(true, trip_time >= base ? base : trip_time);
						float d = milestone.distance;
						// The distance cap is 999.99 display units in meters. That gives 999,990 m
						// in metric and about 1,609,328 m (999.99 × 1609.344) in imperial. The
						// same once-only callback rule applies, with `lastSpeed` holding the
						// previous capped distance.
						float impossible_distance = 999.99F * (layout.imperialUnits ? 1609.344F : 1000.0F);
						if (d >= impossible_distance) {
							if (layout.lastSpeed < impossible_distance) {
								layout.callbacks.dispatcher.runWhenBound(new ServiceCallback(true, 4));
							}
							d = impossible_distance;
						}
						layout.lastSpeed = d;
						layout.setDistance(d, true);
					} else if (action.equals("ACTION_PACKET_SENSOR_VALUES")) {
						float speed = intent.getFloatExtra("speed", -1.0F);
						// The speed is cached in `lastAltitude` so that a units change can redraw
						// it without a new packet. Negative values mean no reading and are shown
						// as unavailable.
						layout.lastAltitude = speed;
						layout.setSpeed(speed, speed >= 0.0F);
						int cadence = intent.getIntExtra("cadence", -1);
						layout.lastCadence = cadence;
						layout.setCadence(cadence, cadence >= 0);
						int heart_rate = intent.getIntExtra("heartRate", -1);
						layout.lastHeartRate = heart_rate;
						layout.setHeartRate(heart_rate, heart_rate >= 0);
						int power = intent.getIntExtra("power", -1);
						layout.lastPower = power;
						layout.setPower(power, power >= 0);
						// The altitude is cached in `lastDistance`. A missing extra defaults to
						// NaN, which marks it unavailable rather than showing 0.
						boolean available = !Float.isNaN(layout.lastDistance = intent.getFloatExtra("altitude", Float.NaN));
						layout.setAltitude(layout.lastDistance, available);
						// Missing battery levels default to 100, so a sensor that reports none is
						// never blanked. A level below 20 blanks its value: 19 blanks, 20 does
						// not.
						int speed_ch_level = intent.getIntExtra("speedBattery", 100);
						int cadence_ch_level = intent.getIntExtra("cadenceBattery", 100);
						int heart_rate_ch_level = intent.getIntExtra("heartRateBattery", 100);
						int power_ch_level = intent.getIntExtra("powerBattery", 100);
						boolean one_side_power = intent.getBooleanExtra("oneSidePower", false);
						layout.speedBlanked = speed_ch_level < 20;
						layout.cadenceBlanked = cadence_ch_level < 20;
						layout.heartRateBlanked = heart_rate_ch_level < 20;
						// Power is also blanked when one-side power is reported, even with a
						// healthy battery.
						layout.powerBlanked = power_ch_level < 20 || one_side_power;
					} else if (action.equals("ACTION_UNITS_CHANGED")) {
						// Only the unit flag changes here; speed and distance are redrawn from the
						// cached values so that they pick up the new units.
						layout.imperialUnits = intent.getBooleanExtra("mileAndFeet", false);
						float speed = layout.lastAltitude;
						layout.setSpeed(speed, speed >= 0.0F);
						layout.setDistance(layout.lastSpeed, true);
					} else if (action.equals("ACTION_POWER_SENSOR_CALIBRATE_RESULT")) {
						// The calibrate control is re-enabled when a calibration result arrives.
						layout.calibrateText.setEnabled(true);
					} else if (action.equals("ACTION_PACKET_DI2_GEARS")) {
						ExtendedHeader ext_header = (ExtendedHeader) intent.getSerializableExtra("di2Gears");
						byte rear = ext_header.markerA;
						// The gear display receives `markerA`, `markerC`, `lengthA` and `lengthB`
						// from the extended header, in that order.
						layout.setGears(true, rear, ext_header.markerC, ext_header.lengthA, ext_header.lengthB);
					} else if (action.equals("ACTION_PACKET_DI2_INSTANTANEOUS_INFORMATION")) {
						SegmentGroup container = (SegmentGroup) intent.getSerializableExtra("di2InstantaneousInformation");
						// Only group kind 2 updates gear states. The loop writes one entry per
						// segment, so `gearStates` must be at least as long as `segments`.
						if (container.groupKind == 2) {
							for (int i = 0; i < container.segments.length; ++i) {
								layout.gearStates[i] = container.segments[i].segmentValue;
							}
							layout.setGearStates(true, layout.gearStates);
							return;
						}
					}
				}
				return;
			}
			default: {
				String action = intent.getAction();
				// This branch is the one `dispatchIntent` uses for every kind except 3 and 6.
				LapListView llv = (LapListView) this.target;
				if (action.equals("ACTION_PACKET_LAPS")) {
					ArrayList laps = intent.getParcelableArrayListExtra("laps");
					boolean saved = intent.getBooleanExtra("file", false);
					// The lap list is replaced only when the `file` flag differs from
					// `showMilestones`. A copy is stored, so the later `clear` on stop empties
					// that copy and not the list carried by the intent. `laps` must be non-null.
					if (llv.showMilestones != saved) {
						llv.laps = new ArrayList<>(laps);
						LapListView.refreshList(llv);
					}
				} else if (action.equals("ACTION_PACKET_MILESTONE")) {
					Milestone milestone = (Milestone) intent.getSerializableExtra("milestone");
					// The current lap and its two `Coordinates` objects are overwritten field by
					// field, keeping the same instances. Lap number and type are reset to 0.
					Lap lap = llv.currentLap;
					lap.lapNumber = 0;
					lap.lapType = 0;
					lap.elapsedTime = milestone.lap_trip_time;
					lap.speedAverage = milestone.lap_average_speed;
					lap.distanceEnd = milestone.distance;
					Coordinates coord = lap.startPosition;
					coord.coordA = milestone.start_coord_src;
					coord.coordB = milestone.start_coord_lat;
					coord.coordC = milestone.start_coord_lng;
					coord.coordD = milestone.start_coord_crs;
					coord.coordE = milestone.start_coord_alt;
					Coordinates coord2 = lap.endPosition;
					coord2.coordA = milestone.end_coord_src;
					coord2.coordB = milestone.end_coord_lat;
					coord2.coordC = milestone.end_coord_lng;
					coord2.coordD = milestone.end_coord_crs;
					coord2.coordE = milestone.end_coord_alt;
					// When splitting is off, the fifth coordinate of both positions is set to NaN
					// instead of the milestone's altitude values.
					if (!RideState.INSTANCE.splitEnabled) {
						coord.coordE = Float.NaN;
						coord2.coordE = Float.NaN;
					}
					LapListView.refreshList(llv);
				} else if (action.equals("ACTION_LOGGER_SERVICE_START_RECORDING_RESULT")) {
					// These state changes ignore the `result` extra, so the list state follows
					// every recording-result broadcast, whatever its result.
					llv.lapList = RecordState.Run;
					LapListView.refreshList(llv);
				} else if (action.equals("ACTION_LOGGER_SERVICE_PAUSE_RECORDING_RESULT")) {
					llv.lapList = RecordState.Pause;
					LapListView.refreshList(llv);
				} else if (action.equals("ACTION_LOGGER_SERVICE_RESUME_RECORDING_RESULT")) {
					llv.lapList = RecordState.Run;
					LapListView.refreshList(llv);
				} else if (action.equals("ACTION_LOGGER_SERVICE_STOP_RECORDING_RESULT")) {
					llv.lapList = RecordState.Ready;
					// Stop also empties the lap list before the refresh, so no laps are shown once
					// recording is ready again.
					llv.laps.clear();
					LapListView.refreshList(llv);
				}
				return;
			}
		}
	}

	/**
	 * Runs on the thread the broadcast is delivered on. Kinds 3, 6 and 7 hop to the main thread
	 * first, while the other kinds touch their targets directly in this method.
	 */
	@Override
	public final void onReceive(Context context, Intent intent) {
		Object self = this.target;
		switch (kind) {
			case 0: {
				if (intent.getAction().equals("ACTION_LOG_MESSAGE")) {
					intent.getStringExtra("message");
					TouchOverlayView overlay = (TouchOverlayView) self;
					// The overlay posts `BackgroundTask(4)` to its handler only when the broadcast
					// arrives off the main thread; on the main thread a log message causes no
					// work.
					if (!ViewUtils.isMainThread(overlay.getContext())) {
						overlay.handler.post(new BackgroundTask(4));
					}
				}
				return;
			}
			case 1: {
				if (intent.getAction().equals("ACTION_LISTVIEW_TOUCH_EVENT")) {
					intent.getIntExtra("action", -1);
					((ListFooterView) self).getClass();
				}
				return;
			}
			case 2: {
				String action = intent.getAction();
				SideMenuView menu = (SideMenuView) self;
				// Touch is locked from the "opened" broadcast and unlocked by "closing", not by
				// "closed".
				if (action.equals("ACTION_TOPMENU_CLOSING")) {
					menu.touchLocked = false;
				} else if (action.equals("ACTION_TOPMENU_OPENED")) {
					menu.touchLocked = true;
				} else if (action.equals("ACTION_LOGGER_SERVICE_START_RECORDING_RESULT")) {
					// Settings are disabled while recording runs (start, resume) and enabled while
					// paused or stopped, each only for an "OK" result.
					if (intent.getStringExtra("result").equals("OK")) {
						SideMenuView.applyEnabledSetting(menu, false);
					}
				} else if (action.equals("ACTION_LOGGER_SERVICE_PAUSE_RECORDING_RESULT")) {
					if (intent.getStringExtra("result").equals("OK")) {
						SideMenuView.applyEnabledSetting(menu, true);
					}
				} else if (action.equals("ACTION_LOGGER_SERVICE_RESUME_RECORDING_RESULT")) {
					if (intent.getStringExtra("result").equals("OK")) {
						SideMenuView.applyEnabledSetting(menu, false);
					}
				} else if (action.equals("ACTION_LOGGER_SERVICE_STOP_RECORDING_RESULT")) {
					if (intent.getStringExtra("result").equals("OK")) {
						SideMenuView.applyEnabledSetting(menu, true);
					}
				} else if (action.equals("ACTION_CHANGE_TO_ACTIVITY_LIST")) {
					menu.buildListPages(true);
				} else if (action.equals("ACTION_CHANGE_TO_DI2_SWITCH")) {
					String address = intent.getStringExtra("address");
					ViewGroup view = menu.currentView;
					// The id handed to the next page depends on the current view: `PageFlipper`
					// uses the Sensors value, `FlipperPanel` uses the Tab value, and anything else
					// uses 0.
					int flip_id = view instanceof PageFlipper ? menu.functionView.getSensorValue(HeaderStyle.Sensors)
							: view instanceof FlipperPanel ? menu.functionView.getSensorValue(HeaderStyle.Tab) : 0;
					// If no flipper is found, the DI2 page is not opened and the broadcast has no
					// effect.
					ViewFlipper flipper = SideMenuView.findFlipper(view);
					if (flipper != null) {
						DeviceInfo info = new DeviceInfo();
						info.address = address;
						info.sensorName = "DI2";
						PageTransitions.showNextPage(flipper, true, info, new MultiActionHandler(menu, flip_id, 15));
					}
				} else if (action.equals("ACTION_CHANGE_TO_CC_FIRMWARE_GPS200")) {
					String address = intent.getStringExtra("address");
					String controller_upper_url = intent.getStringExtra("apUrl");
					String controller_upper_version = intent.getStringExtra("apVersion");
					String controller_lower_url = intent.getStringExtra("nrUrl");
					String controller_lower_version = intent.getStringExtra("nrVersion");
					// The `strict` extra becomes the downgrade flag passed to `SyncCallback`.
					boolean enable_down_grade = intent.getBooleanExtra("strict", false);
					ViewGroup view = menu.currentView;
					int flip_id = view instanceof PageFlipper ? menu.functionView.getSensorValue(HeaderStyle.Sensors)
							: view instanceof FlipperPanel ? menu.functionView.getSensorValue(HeaderStyle.Tab) : 0;
					ViewFlipper flipper2 = SideMenuView.findFlipper(view);
					if (flipper2 != null) {
						// The back key is enabled only when the menu's current view is a
						// `PageFlipper`.
						boolean enable_back_key = menu.currentView instanceof PageFlipper;
						SensorStore2 data = SensorStore2.INSTANCE;
						DeviceInfo info = new DeviceInfo();
						info.address = address;
						info.sensorName = "CC";
						// The nickname and characteristics are read from the `SensorStore2`
						// singleton by address, not from the intent.
						info.nickName = data.getNickName(address);
						info.cedsCharacteristics = data.getCedsCharacteristics(address);
						PageTransitions.showNextPage(flipper2, true, info,
								new SyncCallback(menu, flip_id, controller_upper_url, controller_upper_version,
										controller_lower_url, controller_lower_version, enable_back_key, enable_down_grade));
					}
				} else if (action.equals("ACTION_BLUETOOTH_STATE_CHANGED")) {
					// The extras bundle must be present; the state uses the adapter's state extra
					// key.
					int state = intent.getExtras().getInt("android.bluetooth.adapter.extra.STATE");
					menu.getContext();
					// 10 == BluetoothAdapter.STATE_OFF
					if (state == 10) {
						Intent enable_bt = GattManager.createEnableBluetoothIntent(menu.getContext());
						MainActivity activity = MainActivity.instance;
						LocalReceiverManager manager = new LocalReceiverManager(activity, "Activity");
						// The dialog-result listener gets the enable-Bluetooth intent and is
						// registered before the alert is shown, so the user's answer can act on
						// it.
						manager.register("ACTION_SIMPLE_DIALOG_RESULT", new ActionReceiver(activity, enable_bt, manager, 2));
						manager.registerWithSystem();
						activity.showBluetoothAlert();
					}
				} else if (action.equals("ACTION_THUMBNAIL_REQUEST")) {
					String path = intent.getStringExtra("path");
					LatLng latlng_min = (LatLng) AndroidCompatHelper.getParcelableExtraCompat(intent, "latLngMin", LatLng.class);
					LatLng latlng_max = (LatLng) AndroidCompatHelper.getParcelableExtraCompat(intent, "latLngMax", LatLng.class);
					// The non-cancelable progress dialog is shown only while `ccStatusPending` is
					// false.
					if (!menu.ccStatusPending) {
						ProgressDialogFragment frag = ProgressDialogFragment.newInstance(0, null, null);
						frag.setCancelable(false);
						frag.showNowIn(menu.getContext(), menu.activityHolder);
					}
					ActionHost screen_shot_helper = new ActionHost(menu, path, 20);
					boolean waiting = menu.ccStatusPending;
					FileTransferTask task = FileTransferTask.INSTANCE;
					// While status is pending, the bitmap goes to a `ScreenshotSaver` holding the
					// path, the helper and its manager. Otherwise a `MultiRoleHelper` of kind 10
					// is used, the same kind the detail screen uses for thumbnails.
					if (waiting) {
						LocalReceiverManager manager2 = new LocalReceiverManager((Context) task.context, "Activity");
						ScreenshotSaver saver = new ScreenshotSaver();
						saver.context = path;
						saver.helper = screen_shot_helper;
						saver.listener = manager2;
						manager2.register("ACTION_PACKET_BITMAP", saver);
						manager2.registerWithSystem();
					} else {
						LocalReceiverManager manager2 = new LocalReceiverManager((Context) task.context, "Activity");
						manager2.register("ACTION_PACKET_BITMAP",
								new MultiRoleHelper((Object) task, (Object) path, (Object) screen_shot_helper, (Object) manager2, 10));
						manager2.registerWithSystem();
					}
					Objects.toString(latlng_min);
					Objects.toString(latlng_max);
					// The refresh is requested after the bitmap listener is registered, with a
					// 3000 ms delay and the requested bounds.
					menu.mapController.scheduleRefresh(false, 3000L, latlng_min, latlng_max);
				} else if (action.equals("ACTION_PACKET_UNREAD_NOTICES")) {
					TextView notices = (TextView) menu.findViewById(R.id.button_notices);
					if (notices != null) {
						// The four compound drawables are left, top, right and bottom. Only the
						// left one is replaced: with the badge, or with null when the count is 0.
						// The other three are kept.
						Drawable[] ds = notices.getCompoundDrawables();
						ds[0] = menu.getResources().getDrawable(R.drawable.badge, menu.getContext().getTheme());
						if (intent.getIntExtra("count", 0) == 0) {
							ds[0] = null;
						}
						notices.setCompoundDrawablesWithIntrinsicBounds(ds[0], ds[1], ds[2], ds[3]);
					}
				} else if (action.equals("ACTION_ACTIVITY_START")) {
					// An activity start clears `ccStatusPending` and an activity stop sets it.
					// This flag controls the thumbnail path above.
					menu.ccStatusPending = false;
				} else if (action.equals("ACTION_ACTIVITY_STOP")) {
					menu.ccStatusPending = true;
				} else if (action.equals("ACTION_SECURITY_ALERT")) {
					int type = intent.getIntExtra("type", 0);
					Context context2 = menu.getContext();
					FragmentManagerDelegate manager = menu.activityHolder;
					// A new security dialog is shown only when no simple dialog is already
					// present, so repeated alerts do not stack dialogs.
					if (SimpleDialogFragment.find(context2, manager) != null) {
						menu.getContext();
					} else {
						LocalReceiverManager manager2 = new LocalReceiverManager(menu.getContext(), "Activity");
						manager2.register("ACTION_SIMPLE_DIALOG_RESULT", new ActionHost((Object) menu, (Object) manager2, 19));
						manager2.registerWithSystem();
						menu.vibrate(true);
						// Type 0 selects the computer message and any other type selects the
						// sensor message. The dialog has only a check button.
						SimpleDialogFragment.newInstance(menu.getContext()
										.getString(type == 0 ? R.string.mes_security_computer : R.string.mes_security_sensor),
								menu.getContext().getString(R.string.dialog_check), null).showNowIn(menu.getContext(), manager);
					}
				} else if (action.equals("ACTION_PACKET_MEMORY_INFO")) {
					// nothing to do
				} else if (action.equals("ACTION_CC_CCCS_RESPONSE_STATUS")) {
					// Each value is reduced to its low byte. For example, 0x1FF becomes 0xFF.
					int r = intent.getIntExtra("response", 0) & 0xff;
					int s = intent.getIntExtra("status", 0) & 0xff;
					int f = intent.getIntExtra("flagSet", 0) & 0xff;
					int count = intent.getIntExtra("count", 0);
					menu.ccResponseR = r;
					menu.ccResponseS = s;
					menu.ccResponseF = f;
					// Only a count of 0 with status 2 rewinds to the previous page. The key code
					// is shown for every response.
					if (count == 0) {
						menu.getContext();
						String.format(Locale.US, "R%02X S%02X F%02X", Integer.valueOf(menu.ccResponseR),
								Integer.valueOf(menu.ccResponseS), Integer.valueOf(menu.ccResponseF));
						if (s == 2) {
							SideMenuView.rewindToPreviousPage(menu);
						}
					}
					menu.showDeviceKeyCode();
				} else if (action.equals("ACTION_CC_DISCONNECTED")) {
					// For a `FlipperPanel`, the search goes one level deeper when the displayed
					// child is itself a `ViewFlipper`. A `MainPageView` gives its own flipper, and
					// any other view yields none.
					ViewGroup view = menu.currentView;
					ViewFlipper flipper;
					if (view instanceof FlipperPanel) {
						flipper = ((FlipperPanel) view).getViewFlipper();
						View view2 = flipper.getChildAt(flipper.getDisplayedChild());
						if (view2 instanceof ViewFlipper) {
							flipper = (ViewFlipper) view2;
						}
					} else if (view instanceof MainPageView) {
						flipper = ((MainPageView) view).getViewFlipper();
					} else {
						flipper = null;
					}
					// On a CC disconnect, the flipper steps back only when the CC activity list is
					// the page being shown.
					if (flipper != null
							&& flipper.getChildAt(flipper.getDisplayedChild()) instanceof CcActivityListView) {
						PageTransitions.showPreviousPage(flipper, null, true, false, false);
					}
				} else if (action.equals("ACTION_BLUETOOTH_SMART_DEVICE_CONNECTED")) {
					intent.getStringExtra("address");
					// A connect passes the `services` extra, while a disconnect passes
					// `connectingServices`. Both use the final boolean to tell them apart.
					SideMenuView.handleCcEvent(menu, intent.getStringExtra("sensor"), intent.getIntExtra("services", 0),
							intent.getIntExtra("CEDSCharacteristics", 0), true);
				} else if (action.equals("ACTION_BLUETOOTH_SMART_DEVICE_DISCONNECTED")) {
					intent.getStringExtra("address");
					SideMenuView.handleCcEvent(menu, intent.getStringExtra("sensor"), intent.getIntExtra("connectingServices", 0),
							intent.getIntExtra("CEDSCharacteristics", 0), false);
				}
				return;
			}
			case 3: {
				TripDetailView dhv = (TripDetailView) self;
				// On the main thread the intent is handled inline; otherwise it is posted as
				// `TaskRunner` kind 23. Kinds 6 and 7 do the same with kinds 24 and 26.
				if (ViewUtils.isMainThread(dhv.getContext())) {
					this.dispatchIntent(intent);
				} else {
					dhv.handler.post(new TaskRunner(this, context, intent, 23));
				}
				return;
			}
			case 4: {
				String action = intent.getAction();
				SessionState sto = (SessionState) self;
				if (action.equals("ACTION_PACKET_MILESTONE")) {
					Milestone milestone = (Milestone) AndroidCompatHelper.getSerializableExtraCompat(intent, "milestone", Milestone.class);
					double ele = milestone.altitude;
					// A NaN altitude is treated as 0 for sampling and for the running sum. That 0
					// also keeps it out of the `maxSpeed` update below.
					if (Double.isNaN(ele)) {
						ele = 0.0;
					}
					sto.distance = milestone.distance;
					sto.flags = milestone.flags;
					sto.cadence = (short) milestone.cadence;
					sto.power = (short) milestone.power;
					sto.elapsedTime = (int) milestone.elapsedTime;
					sto.gear = milestone.gear;
					sto.mode = milestone.mode;
					// A negative heart rate is clamped to 0 before sampling.
					int h = Math.max(milestone.heartRate, 0);
					AdaptiveSampler[] sr = sto.gauges;
					float altitude = (float) ele;
					FloatConsumer[] cells = sto.dials;
					// Samplers 0 to 4 take altitude, speed, heart rate, average cadence and
					// average power, each keyed on distance and written to the matching dial.
					sr[0].sample(sto.distance, altitude, cells[0]);
					sr[1].sample(sto.distance, milestone.speed, cells[1]);
					sr[2].sample(sto.distance, h, cells[2]);
					sr[3].sample(sto.distance, milestone.cadenceAverage, cells[3]);
					sr[4].sample(sto.distance, milestone.powerAverage, cells[4]);
					FloatBundle current = sto.endVector;
					// current.value1 is a running sum over milestones, while peak.value1 keeps
					// the maximum.
					current.value1 += altitude;
					current.value2 = milestone.speedMax;
					current.value3 = milestone.heartRateMax;
					current.value4 = milestone.cadenceMax;
					current.value5 = milestone.powerMax;
					// `maxSpeed` keeps the smallest non-zero altitude seen. For example, altitudes
					// 120, 0 and 95 leave it at min(start, 95), with the 0 skipped.
					if (ele != 0.0) {
						sto.maxSpeed = Math.min(sto.maxSpeed, altitude);
					}
					FloatBundle peak = sto.startVector;
					peak.value1 = Math.max(peak.value1, altitude);
					peak.value2 = milestone.speedMin;
					peak.value3 = milestone.heartRateMin;
					peak.value4 = milestone.cadenceMin;
					peak.value5 = milestone.powerMin;
					// `sampleCount` increases by one per milestone.
					sto.sampleCount++;
				} else if (action.equals("ACTION_LOGGER_SERVICE_START_RECORDING_RESULT")) {
					// A start resets the stored data only when the result is "OK" and the start is
					// not marked `fake`. An "OK" stop always resets.
					if (intent.getStringExtra("result").equals("OK") && !intent.getBooleanExtra("fake", false)) {
						sto.reset();
					}
				} else if (action.equals("ACTION_LOGGER_SERVICE_STOP_RECORDING_RESULT")) {
					if (intent.getStringExtra("result").equals("OK")) {
						sto.reset();
					}
				} else if (action.equals("ACTION_PACKET_ASH_GRAPHS_RESUME")) {
					ParcelableScaledArray famous_altitudes = (ParcelableScaledArray) AndroidCompatHelper.getSerializableExtraCompat(intent, "altitudes",
							ParcelableScaledArray.class);
					ParcelableUnitPacker altitudes = (ParcelableUnitPacker) AndroidCompatHelper.getSerializableExtraCompat(intent, "upAltitude",
							ParcelableUnitPacker.class);
					Serializable speeds = intent.getSerializableExtra("speeds");
					// The speeds extra can be a three-array pair or a single scaled array. If it
					// is neither, the speed series is left untouched, but its sampler is still
					// re-initialised.
					boolean is_pair_array = speeds instanceof ParcelableScaledArrayPair;
					if (!is_pair_array) {
						boolean is_scale_array = speeds instanceof ParcelableScaledArray;
					}
					ParcelableUnitPacker speed_unit_packer = (ParcelableUnitPacker) AndroidCompatHelper.getSerializableExtraCompat(intent, "upSpeed",
							ParcelableUnitPacker.class);
					ParcelableScaledArray bpm_binding = (ParcelableScaledArray) AndroidCompatHelper.getSerializableExtraCompat(intent, "heartRates",
							ParcelableScaledArray.class);
					ParcelableUnitPacker bpm_unit_packer = (ParcelableUnitPacker) AndroidCompatHelper.getSerializableExtraCompat(intent, "upHeartRate",
							ParcelableUnitPacker.class);
					ParcelableScaledArray cadence_binding = (ParcelableScaledArray) AndroidCompatHelper.getSerializableExtraCompat(intent, "cadences",
							ParcelableScaledArray.class);
					ParcelableUnitPacker cadence_unit_packer = (ParcelableUnitPacker) AndroidCompatHelper.getSerializableExtraCompat(intent, "upCadence",
							ParcelableUnitPacker.class);
					ParcelableScaledArray instant_deplete_binding = (ParcelableScaledArray) AndroidCompatHelper.getSerializableExtraCompat(intent, "powers",
							ParcelableScaledArray.class);
					ParcelableUnitPacker power_unit_packer = (ParcelableUnitPacker) AndroidCompatHelper.getSerializableExtraCompat(intent, "upPower",
							ParcelableUnitPacker.class);
					GraphInfo metadata_raw = (GraphInfo) AndroidCompatHelper.getSerializableExtraCompat(intent, "graphInfo", GraphInfo.class);
					// The restore takes counts, distance and extremes from `GraphInfo`. The
					// minimum altitude goes into `maxSpeed`, the maxima go into `startVector`, and
					// the current values go into `endVector`. The running altitude sum in
					// `endVector.value1` starts again at 0.
					sto.sampleCount = metadata_raw.sampleCount;
					sto.distance = metadata_raw.distance;
					sto.maxSpeed = metadata_raw.minAltitude;
					float max_altitude = metadata_raw.maxAltitude;
					FloatBundle peak = sto.startVector;
					peak.value1 = max_altitude;
					peak.value2 = metadata_raw.maxSpeed;
					peak.value3 = metadata_raw.maxHeartRate;
					peak.value4 = metadata_raw.maxCadence;
					peak.value5 = metadata_raw.maxPower;
					FloatBundle current = sto.endVector;
					current.value1 = 0.0F;
					current.value2 = metadata_raw.speed;
					current.value3 = metadata_raw.heartRate;
					current.value4 = metadata_raw.cadence;
					current.value5 = metadata_raw.power;
					DateViewFactory[] series = sto.panelCells;
					// Each restored series is followed by its sampler's `init` from the matching
					// unit packer, so index n of `panelCells` and index n of `gauges` describe the
					// same metric.
					series[0].restore(famous_altitudes.values, famous_altitudes.minIndex, famous_altitudes.maxIndex, famous_altitudes.length);
					AdaptiveSampler[] samplers = sto.gauges;
					samplers[0].init(altitudes.factor, altitudes.unitType, altitudes.offset, altitudes.minValue, altitudes.maxValue);
					if (is_pair_array) {
						ParcelableScaledArrayPair parcelable_instant_speed = (ParcelableScaledArrayPair) speeds;
						androidx.emoji2.text.o_2 ref = sto.cellStates[1];
						float[] first = parcelable_instant_speed.values1;
						float[] second = parcelable_instant_speed.values2;
						float[] third = parcelable_instant_speed.values3;
						int first_count = parcelable_instant_speed.count1;
						int second_count = parcelable_instant_speed.count2;
						int third_count = parcelable_instant_speed.count3;
						float[] s0 = (float[]) ref.d;
						// Each copy takes the shorter of the two lengths. A longer source is
						// truncated, and a shorter one leaves the tail of the target array
						// unchanged. The three counts are stored as received.
						System.arraycopy(first, 0, s0, 0, Math.min(first.length, s0.length));
						float[] s1 = (float[]) ref.e;
						System.arraycopy(second, 0, s1, 0, Math.min(second.length, s1.length));
						float[] s2 = (float[]) ref.f;
						System.arraycopy(third, 0, s2, 0, Math.min(third.length, s2.length));
						ref.a = first_count;
						ref.b = second_count;
						ref.c = third_count;
					} else if (speeds instanceof ParcelableScaledArray) {
						ParcelableScaledArray speed_array = (ParcelableScaledArray) speeds;
						series[1].restore(speed_array.values, speed_array.minIndex, speed_array.maxIndex, speed_array.length);
					}
					samplers[1].init(speed_unit_packer.factor, speed_unit_packer.unitType, speed_unit_packer.offset,
							speed_unit_packer.minValue, speed_unit_packer.maxValue);
					series[2].restore(bpm_binding.values, bpm_binding.minIndex, bpm_binding.maxIndex, bpm_binding.length);
					samplers[2].init(bpm_unit_packer.factor, bpm_unit_packer.unitType, bpm_unit_packer.offset,
							bpm_unit_packer.minValue, bpm_unit_packer.maxValue);
					series[3].restore(cadence_binding.values, cadence_binding.minIndex, cadence_binding.maxIndex, cadence_binding.length);
					samplers[3].init(cadence_unit_packer.factor, cadence_unit_packer.unitType, cadence_unit_packer.offset,
							cadence_unit_packer.minValue, cadence_unit_packer.maxValue);
					series[4].restore(instant_deplete_binding.values, instant_deplete_binding.minIndex, instant_deplete_binding.maxIndex,
							instant_deplete_binding.length);
					samplers[4].init(power_unit_packer.factor, power_unit_packer.unitType, power_unit_packer.offset,
							power_unit_packer.minValue, power_unit_packer.maxValue);
				}
				return;
			}
			case 5: {
				String action = intent.getAction();
				TripGraphView graph = (TripGraphView) self;
				if (action.equals("ACTION_PACKET_MILESTONE")) {
					// A milestone only asks the graph to refresh itself from its own data.
					TripGraphView.refreshGraph(graph);
				} else if (action.equals("ACTION_PACKET_ASH_GRAPHS")) {
					float[] altitudes = intent.getFloatArrayExtra("altitudes");
					float oldest = intent.getFloatExtra("minAltitude", 0.0F);
					float newest = intent.getFloatExtra("maxAltitude", 0.0F);
					float[] speeds = intent.getFloatArrayExtra("speeds");
					float[] xSpeeds = intent.getFloatArrayExtra("speeds2");
					float[] ySpeeds2 = intent.getFloatArrayExtra("speeds3");
					float oldestSpeed = intent.getFloatExtra("maxSpeed", 0.0F);
					float[] bpm_list = intent.getFloatArrayExtra("heartRates");
					float newest_bpm = intent.getFloatExtra("maxHeartRate", 0.0F);
					float[] cadences = intent.getFloatArrayExtra("cadences");
					float oldest_cadence = intent.getFloatExtra("maxCadence", 0.0F);
					float[] powers = intent.getFloatArrayExtra("powers");
					float fresh_power = intent.getFloatExtra("maxPower", 0.0F);
					graph.mMinElevation = oldest;
					graph.mMaxElevation = newest;
					float[] altitude_bound = graph.mAltitudeRange;
					altitude_bound[0] = oldest;
					altitude_bound[1] = newest;
					// The altitude range is rounded in place in `mAltitudeRange`. The labels and
					// the altitude series both use the rounded bounds, not the raw ones.
					graph.roundAltitudeRange(altitude_bound);
					float lower = altitude_bound[0];
					float upper = altitude_bound[1];
					graph.updateAltitudeLabels(lower, upper);
					GraphView[] gs = graph.mGraphViews;
					GraphView status_view = gs[0];
					status_view.setColor(-2147418368);
					status_view.setType(GraphView.GraphType.Height);
					TripGraphView.drawSeries(status_view, altitudes, null, null, lower, upper);
					GraphView speed_view = gs[1];
					speed_view.setColor(-16776961);
					GraphView.GraphType line = GraphView.GraphType.Line;
					speed_view.setType(line);
					// Every series except altitude runs from 0 up to a ceiling derived from its
					// maximum. Speed also passes the second and third arrays.
					TripGraphView.drawSeries(speed_view, speeds, xSpeeds, ySpeeds2, 0.0F, graph.ceilSpeed(oldestSpeed));
					GraphView heart_rate_view = gs[2];
					heart_rate_view.setColor(-65536);
					heart_rate_view.setType(line);
					TripGraphView.drawSeries(heart_rate_view, bpm_list, null, null, 0.0F, TripGraphView.ceilHeartRateAxis(newest_bpm));
					GraphView cadence_view = gs[3];
					cadence_view.setColor(-16738048);
					cadence_view.setType(line);
					TripGraphView.drawSeries(cadence_view, cadences, null, null, 0.0F, TripGraphView.ceilCadenceAxis(oldest_cadence));
					GraphView power_view = gs[4];
					power_view.setColor(-1028064);
					power_view.setType(line);
					TripGraphView.drawSeries(power_view, powers, null, null, 0.0F, TripGraphView.ceilPowerAxis(fresh_power));
					// Laps and the gear tab are drawn after all five series.
					graph.drawLaps();
					graph.showGearTab();
				} else if (action.equals("ACTION_PACKET_LAPS")) {
					graph.mTripLaps = intent.getParcelableArrayListExtra("laps");
					// Laps are drawn only when their source matches the view: laps from a file
					// need a loaded trip, live laps need mTrip == null.
					if (intent.getBooleanExtra("file", false)) {
						if (graph.mTrip != null) {
							graph.drawLaps();
						}
					} else if (graph.mTrip == null) {
						graph.drawLaps();
					}
				} else if (action.equals("ACTION_PACKET_GEARS")) {
					ArrayList gears = graph.mTripGears = intent.getParcelableArrayListExtra("gears");
					graph.getContext();
					gears.size();
					// Gears follow the same file-versus-live rule as laps.
					if (intent.getBooleanExtra("file", false)) {
						if (graph.mTrip != null) {
							graph.showGearTab();
						}
					} else if (graph.mTrip == null) {
						graph.showGearTab();
					}
				} else if (action.equals("ACTION_LOGGER_SERVICE_START_RECORDING_RESULT")) {
					// Only an "OK", non-fake start on the live view (no loaded trip) marks the six
					// graphs for redraw.
					if (intent.getStringExtra("result").equals("OK") && !intent.getBooleanExtra("fake", false)
							&& graph.mTrip == null) {
						GraphView graph1 = (GraphView) graph.findViewById(R.id.graph_altitude);
						graph1.needsRedraw = true;
						graph1.invalidate();
						GraphView graph2 = (GraphView) graph.findViewById(R.id.graph_speed);
						graph2.needsRedraw = true;
						graph2.invalidate();
						GraphView graph3 = (GraphView) graph.findViewById(R.id.graph_heart_rate);
						graph3.needsRedraw = true;
						graph3.invalidate();
						GraphView graph4 = (GraphView) graph.findViewById(R.id.graph_cadence);
						graph4.needsRedraw = true;
						graph4.invalidate();
						GraphView graph5 = (GraphView) graph.findViewById(R.id.graph_power);
						graph5.needsRedraw = true;
						graph5.invalidate();
						GraphView graph6 = (GraphView) graph.findViewById(R.id.graph_lap);
						graph6.needsRedraw = true;
						graph6.invalidate();
					}
				} else if (action.equals("ACTION_LOGGER_SERVICE_STOP_RECORDING_RESULT")) {
					if (intent.getStringExtra("result").equals("OK")) {
						// The graph data is reset only if it exists, and tab values are recomputed
						// in every case. The live view also drops its laps and gears.
						SessionState graphData2 = graph.mGraphData;
						if (graphData2 != null) {
							graphData2.reset();
						}
						graph.updateTabValues();
						if (graph.mTrip == null) {
							// Fresh lists replace the ones taken from earlier intents rather than
							// clearing them.
							graph.mTripLaps = new ArrayList<>();
							graph.mTripGears = new ArrayList<>();
							GraphView[] gs = graph.mGraphViews;
							GraphView graph0 = gs[0];
							graph0.path.reset();
							graph0.needsRedraw = true;
							graph0.invalidate();
							GraphView graph1 = gs[1];
							graph1.path.reset();
							graph1.needsRedraw = true;
							graph1.invalidate();
							GraphView graph2 = gs[2];
							graph2.path.reset();
							graph2.needsRedraw = true;
							graph2.invalidate();
							GraphView graph3 = gs[3];
							graph3.path.reset();
							graph3.needsRedraw = true;
							graph3.invalidate();
							GraphView graph4 = gs[4];
							graph4.path.reset();
							graph4.needsRedraw = true;
							graph4.invalidate();
							GraphView lap_graph = gs[5];
							ArrayList labels = graph.mLapIndices;
							// Label views are removed from their layouts before the index lists
							// are cleared, so no label stays attached once its entry is gone.
							for (TextView label : (ArrayList<TextView>) labels) {
								graph.mLapLayout.removeView(label);
							}
							labels.clear();
							lap_graph.path.reset();
							lap_graph.needsRedraw = true;
							lap_graph.invalidate();
							GraphView gear_graph = gs[5];
							ArrayList gear_labels = graph.mGearIndices;
							for (TextView v : (ArrayList<TextView>) gear_labels) {
								graph.mGearLayout.removeView(v);
							}
							gear_labels.clear();
							gear_graph.needsRedraw = true;
							gear_graph.invalidate();
						}
					}
				} else if (action.equals("ACTION_UNITS_CHANGED")) {
					graph.mUseImperial = intent.getBooleanExtra("mileAndFeet", false);
					graph.updateTabValues();
				} else if (action.equals("ACTION_ACTIVITY_START")) {
					// A start unpauses the graph and recomputes tab values; a stop only sets the
					// paused flag.
					graph.mPaused = false;
					graph.updateTabValues();
				} else if (action.equals("ACTION_ACTIVITY_STOP")) {
					graph.mPaused = true;
				}
				return;
			}
			case 6: {
				TripHomeLayout layout = (TripHomeLayout) self;
				if (ViewUtils.isMainThread(layout.getContext())) {
					this.dispatchIntent(intent);
				} else {
					layout.mainHandler.post(new TaskRunner(this, context, intent, 24));
				}
				return;
			}
			case 7: {
				LapListView llv = (LapListView) self;
				if (ViewUtils.isMainThread(llv.getContext())) {
					this.dispatchIntent(intent);
				} else {
					llv.handler.post(new TaskRunner(this, context, intent, 26));
				}
				return;
			}
			case 8: {
				String action = intent.getAction();
				RideState std = RideState.INSTANCE;
				DeviceStatusView quickView = (DeviceStatusView) self;
				if (action.equals("ACTION_CC_CONNECTED")) {
					// CC connect and disconnect use the shared `RideState` services value. Other
					// sensors use the intent's `connectingServices`. CC device broadcasts are
					// skipped here because the CC actions cover them.
					quickView.updateButtonsVisibility(std.connectingServices);
				} else if (action.equals("ACTION_CC_DISCONNECTED")) {
					quickView.updateButtonsVisibility(std.connectingServices);
				} else if (action.equals("ACTION_BLUETOOTH_SMART_DEVICE_CONNECTED")) {
					if (!"CC".equals(intent.getStringExtra("sensor"))) {
						quickView.updateButtonsVisibility(intent.getIntExtra("connectingServices", 0));
					}
				} else if (action.equals("ACTION_BLUETOOTH_SMART_DEVICE_DISCONNECTED")
						&& !"CC".equals(intent.getStringExtra("sensor"))) {
					quickView.updateButtonsVisibility(intent.getIntExtra("connectingServices", 0));
				}
				return;
			}
			case 9: {
				if (intent.getAction().equals("ACTION_UNITS_CHANGED")) {
					boolean imperial = intent.getBooleanExtra("mileAndFeet", false);
					ActivityController vc = (ActivityController) self;
					// The units flag is stored before `applyUnits`, which reads it from the
					// controller.
					vc.imperial = imperial;
					vc.applyUnits();
				}
				return;
			}
			default: {
				String action = intent.getAction();
				UploadScreen ust = (UploadScreen) self;
				if (action.equals("ACTION_PACKET_FILE_LIST")) {
					// The file list must be non-null. Its full length is passed to `setData` and
					// the adapter is notified. A `TaskRunnable` of kind 10 is then posted to the
					// main looper 500 ms later.
					String[] files = intent.getStringArrayExtra("fileList");
					ust.setData(files, files.length, false);
					((BaseAdapter) ust.getAdapter()).notifyDataSetChanged();
					new Handler(Looper.getMainLooper()).postDelayed(new TaskRunnable(this, 10), 500L);
					ust.loaded = true;
				} else if (action.equals("ACTION_FILES_CHANGED")) {
					EmptyTripRepository adapter = ust.repository;
					// Restarting loader id 1 with a fresh `ActivityLoader` (kind 2) replaces any
					// loader running under that id, so the file change is reloaded from scratch.
					ActivityLoader loader = new ActivityLoader(adapter, adapter.context, 2);
					adapter.loaderManager.restartLoader(1, null, loader);
				} else if (action.equals("ACTION_TOPMENU_CLOSED")) {
					// The first top-menu close shows the non-cancelable auto-pause dialog and
					// reloads the activities. Every later close only marks the list loaded and
					// refreshes it.
					if (!ust.autoPauseShown) {
						ust.autoPauseShown = true;
						AutoPauseDialog dialog = new AutoPauseDialog();
						dialog.setCancelable(false);
						dialog.show(ust.getContext(), ust.manager);
						EmptyTripRepository adapter = ust.repository;
						ActivityLoader loader = new ActivityLoader(adapter, adapter.context, 2);
						adapter.loaderManager.restartLoader(1, null, loader);
					} else {
						ust.loaded = true;
						ust.refresh(true);
					}
				}
				return;
			}
		}
	}
}
