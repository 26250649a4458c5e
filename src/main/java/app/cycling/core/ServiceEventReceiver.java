/*
 * Turns broadcast intents into updates on the shared CyclingComputer: mode 0 handles button,
 * recording-result, live-value, milestone, notification, lap, screen-setting, summary and caller
 * actions, while any other mode handles phone battery changes and received SMS. Most branches
 * write converted values into controller.packetState, switching between metric and imperial
 * factors on controller.imperial. Recording results move the ride through controller.requestState,
 * mail and SMS data are queued as tasks on eventQueue, and posted notifications go to the timer's
 * MessageQueue. The milestone branch compares new totals against the previous packet values before
 * overwriting them, so the order of its writes matters.
 */
package app.cycling.core;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import app.sensor.ActivitySummary;
import app.sensor.Channel;
import app.sensor.CurrentTripData;
import app.sensor.Milestone;

import com.fenmeno.cycling.service.LoggerService;
import com.fenmeno.cycling.type.ComputerSetting;
import com.fenmeno.cycling.type.Countdown;
import com.fenmeno.cycling.type.Lap;
import com.fenmeno.cycling.type.ScreenSetting;

import java.util.ArrayList;
import java.util.Iterator;

public final class ServiceEventReceiver extends BroadcastReceiver {
    public final CyclingComputer controller;
    /**
     * Selects which group of actions onReceive handles: 0 for the ride and notification actions,
     * anything else for battery and SMS.
     */
    public final int mode;

    public ServiceEventReceiver(final CyclingComputer controller, int mode) {
        this.mode = mode;
        this.controller = controller;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (mode) {
            case 0: {
                // The action is not checked for null, so an intent without one throws at the first
                // equals.
                String action = intent.getAction();
                if (action.equals("ACTION_CC_SC100B_BUTTON_STATUS")) {
                    final int keyEvents = intent.getIntExtra("keyEvents", 0);
                    final int screenNumber = intent.getIntExtra("screenNumber", 0);
                    final int otherStatus = intent.getIntExtra("otherStatus", 0);
                    // Only the first set bit in this order is dispatched, so Reset wins over Mode,
                    // Lap and Pause; keyEvents 0x21 sends only Reset, and a value with none of
                    // these bits sends nothing. Each press goes to whichever StopwatchState is
                    // current.
                    if ((keyEvents & 0x01) != 0) {
                        controller.currentState.onButton(ButtonAction.Reset);
                    } else if ((keyEvents & 0x02) != 0) {
                        controller.currentState.onButton(ButtonAction.Mode);
                    } else if ((keyEvents & 0x10) != 0) {
                        controller.currentState.onButton(ButtonAction.Lap);
                    } else if ((keyEvents & 0x20) != 0) {
                        controller.currentState.onButton(ButtonAction.Pause);
                    }
                } else if (action.equals("ACTION_CC_RD500B_COMPUTER_SETTING_UPDATE")) {
                    final ComputerSetting computerSetting = (ComputerSetting) intent.getParcelableExtra("computerSetting");
                    final byte displayUnit = computerSetting.displayUnit;
                } else if (action.equals("ACTION_LOGGER_SERVICE_START_RECORDING_RESULT")) {
                    // A missing result extra makes equals throw; any result other than OK leaves
                    // the state unchanged.
                    if (intent.getStringExtra("result").equals("OK")) {
                        // A fake start skips resetAll, so the previous figures stay, but the state
                        // still moves to modeState.
                        final boolean fake = intent.getBooleanExtra("fake", false);
                        if (!fake) {
                            CyclingComputer.resetAll(controller);
                        }
                        controller.requestState(controller.modeState);
                    }
                } else if (action.equals("ACTION_LOGGER_SERVICE_PAUSE_RECORDING_RESULT")) {
                    if (intent.getStringExtra("result").equals("OK")) {
                        // An automatic pause changes nothing here; only a manual one clears the
                        // timer counters and notify flags and moves to resetState.
                        final boolean auto = intent.getBooleanExtra("auto", false);
                        if (!auto) {
                            controller.timer.warningCount = 0;
                            controller.timer.alertCount = 0;
                            controller.timer.noticeCount = 0;
                            controller.notifyState.flags = 0;
                            controller.requestState(controller.resetState);
                        }
                    }
                } else if (action.equals("ACTION_LOGGER_SERVICE_RESUME_RECORDING_RESULT")) {
                    if (intent.getStringExtra("result").equals("OK")) {
                        controller.requestState(controller.modeState);
                    }
                } else if (action.equals("ACTION_LOGGER_SERVICE_STOP_RECORDING_RESULT")) {
                    final String result = intent.getStringExtra("result");
                    LoggerService logger = controller.context;
                    if (result.equals("OK")) {
                        // lastPressTime is stamped and the counters and flags are cleared before
                        // requestState, so they are already zeroed when pauseState is requested.
                        controller.lastPressTime.set(SystemClock.elapsedRealtime());
                        CyclingComputer.resetAll(controller);
                        controller.timer.warningCount = 0;
                        controller.timer.alertCount = 0;
                        controller.timer.noticeCount = 0;
                        controller.notifyState.flags = 0;
                        controller.requestState(controller.pauseState);
                    }
                } else if (action.equals("ACTION_PACKET_CURRENT_VALUES")) {
                    // Negative readings are clamped to 0 and a NaN altitude becomes 0 before any
                    // conversion, so negative sensor values reach the packet as 0.
                    final CurrentTripData values = (CurrentTripData) intent.getSerializableExtra("currentValues");

                    final float speed = values.speed < 0 ? 0 : values.speed;
                    final int cadence = values.cadence < 0 ? 0 : values.cadence;
                    final int heartRate = values.heartRate < 0 ? 0 : values.heartRate;
                    final int power = values.power < 0 ? 0 : values.power;
                    final int battery = values.batteryLevel;
                    final float altitude = Float.isNaN(values.altitude) ? 0 : values.altitude;
                    // Bit 0x08 of flagsP raises the trip format index by one for trips under 10.
                    final boolean uturn = (controller.flagsP & 0x08) != 0;

                    // display format chosen by the magnitude of the trip distance
                    final float trip = values.tripDistance;
                    byte tripFormatIndex = 0;
                    // A NaN trip keeps index 0. Example: trip 7.5 gives 1, or 2 with the flagsP
                    // bit set; trip 3.0 gives 2 or 3; trip 250 gives 0 either way.
                    if (!Float.isNaN(trip)) {
                        if (trip < 5.0f) {
                            tripFormatIndex = (byte) (uturn ? 3 : 2);
                        } else if (trip < 10.0f) {
                            tripFormatIndex = (byte) (uturn ? 2 : 1);
                        } else if (trip < 100.0f) {
                            tripFormatIndex = 1;
                        } else {
                            tripFormatIndex = 0;
                        }
                    }
                    controller.packetState.tripFormat = tripFormatIndex;

                    final int flags = values.sensorFlags;
                    final byte speedBattery = values.speedBattery;
                    final byte cadenceBattery = values.cadenceBattery;
                    final byte powerBattery = values.powerBattery;
                    final byte heartRateBattery = values.heartRateBattery;

                    // two bits per connected sensor, the upper bit marks a low battery
                    byte cc = 0;
                    // Example: a speed sensor at battery 15 and a cadence sensor at 50 give 0x03 |
                    // 0x04 = 0x07. The heart-rate pair is 0xC0 when its battery is low or when
                    // oneSidePower is set, and because |= narrows the int to byte, a byte holding
                    // that bit reads as negative.
                    if ((flags & 0x0001) != 0) {
                        cc |= (speedBattery < 20) ? 0x03 : 0x01;
                    }
                    if ((flags & 0x0002) != 0) {
                        cc |= (cadenceBattery < 20) ? 0x0C : 0x04;
                    }
                    if ((flags & 0x0008) != 0) {
                        cc |= (powerBattery < 20) ? 0x30 : 0x10;
                    }
                    if ((flags & 0x0010) != 0) {
                        cc |= (heartRateBattery < 20) ? 0xC0 : (values.oneSidePower ? 0xC0 : 0x40);
                    }

                    controller.packetState.sensorStatus = cc;
                    // Bit 0 comes from sensor flag 0x0400; the remaining bits come from
                    // sensorFlagByte.
                    controller.packetState.statusFlags = (byte) ((((flags & 0x0400) != 0) ? 0x01 : 0x00) | controller.sensorFlagByte);
                    controller.packetState.grade = values.grade;

                    // The heading is negated before encodeHeading, and 0xff is sent while
                    // headingEnabled is false.
                    controller.packetState.heading = controller.headingEnabled ? CyclingComputer.encodeHeading(-values.heading) : (byte) 0xff;

                    // Example: speed 5.0 gives 5 * 10 * 3600 / 1000 = 180 in metric and 111 in
                    // imperial, where the cast truncates 111.8.
                    controller.packetState.speed = (short) (speed * 10 * 3600 / (controller.imperial ? 1609.344f : 1000.0f));
                    controller.packetState.cadence = (short) cadence;
                    controller.packetState.heartRate = (short) heartRate;
                    controller.packetState.power = (short) power;
                    // A negative battery level is sent as 0xff.
                    controller.packetState.battery = (battery < 0) ? (byte) 0xff : (byte) battery;
                    // Imperial divides by 0.3048, so 100.0 becomes 328; altitudeToTarget on the
                    // next line is taken from this converted value, so the two lines must stay in
                    // this order.
                    controller.packetState.altitude = (int) (altitude / (controller.imperial ? 0.3048f : 1.0f));
                    controller.packetState.altitudeToTarget = controller.targetAltitude.altitude - controller.packetState.altitude;

                    // Shared divisor for the lap and route distances below: 1000 in metric,
                    // 1609.344 in imperial.
                    final float tripf = (controller.imperial ? 1609.344f : 1000.0f);
                    // The local named time holds the odometer, scaled by 0.6213712 only in
                    // imperial, so 10000 becomes 6213.
                    final long time = controller.imperial ? (long) ((double) values.odometer * 0.6213712f) : (long) values.odometer;
                    controller.packetState.odometer = time;

                    // Compares by identity with pauseState; while paused the lap direction and
                    // distance are zeroed instead of converted.
                    if (controller.currentState == controller.pauseState) {
                        controller.packetState.lapDirection = 0;
                        controller.packetState.lapDistance = 0;
                    } else {
                        controller.packetState.lapDirection = CyclingComputer.encodeHeading(values.lapDirection);
                        // Example: lapDistance 2500 gives 2500 * 100 / 1000 = 250 in metric and
                        // 155 in imperial.
                        controller.packetState.lapDistance = (int) (values.lapDistance * 100 / tripf);
                    }

                    // Route values are converted in every state, unlike the lap values above.
                    controller.packetState.routeDirection = CyclingComputer.encodeHeading(values.routeDirection);
                    controller.packetState.routeDistance = (int) (values.routeDistance * 100 / tripf);

                } else if (action.equals("ACTION_PACKET_MILESTONE")) {
                    final Milestone milestone = (Milestone) intent.getSerializableExtra("milestone");

                    // Capabilities are applied to sensorBuffers before any packet field is written
                    // from this milestone.
                    controller.sensorBuffers.applyCapabilities(milestone);

                    // milliseconds rounded to seconds
                    controller.packetState.lapTime = (int) ((milestone.lapElapsedMillis + 500) / 1000);
                    final float trip_f = (controller.imperial ? 1609.344f : 1000.0f);
                    // Same speed conversion as the live values: times 10 * 3600, divided by metres
                    // per kilometre or per mile.
                    controller.packetState.lapSpeed = (short) (milestone.lapAverageSpeed * 10 * 3600 / trip_f);
                    controller.packetState.averageSpeed = (short) (milestone.averageSpeed * 10 * 3600 / trip_f);
                    controller.packetState.maxSpeed = (short) (milestone.maxSpeed * 10 * 3600 / trip_f);
                    controller.packetState.lapCadence = (short) milestone.lapAverageCadence;
                    controller.packetState.averageCadence = (short) milestone.averageCadence;
                    controller.packetState.lapPower = (short) milestone.lapAveragePower;
                    controller.packetState.lapHeartRate = (short) milestone.lapAverageHeartRate;
                    controller.packetState.maxCadence = (short) milestone.maxCadence;
                    controller.packetState.averageHeartRate = (short) milestone.averageHeartRate;
                    controller.packetState.powerIndex = (short) milestone.powerIndex;
                    controller.packetState.maxHeartRate = (short) milestone.maxHeartRate;
                    controller.packetState.averagePower = (short) milestone.averagePower;
                    controller.packetState.maxPower = (short) milestone.maxPower;
                    controller.packetState.lapPowerIndex = (short) milestone.lapPowerIndex;
                    // These byte casts keep only the low 8 bits, so gradients outside -128 to 127
                    // wrap around.
                    controller.packetState.altitudeRate = (byte) milestone.gradient;
                    controller.packetState.averageSlope = (byte) milestone.averageGradient;
                    // Left and right power and balance are kept on the controller itself, not in
                    // packetState.
                    controller.leftPower = milestone.leftPower;
                    controller.rightPower = milestone.rightPower;
                    controller.leftBalance = milestone.leftBalance;
                    controller.rightBalance = milestone.rightBalance;
                    controller.packetState.peakSlope = (byte) milestone.maxGradient;

                    // time, distance and altitude are computed in packet units before packetState
                    // is updated, so the countdown below can compare the previous packet value
                    // with the new one and flag the milestone that crosses a target;
                    // countdownReached is set here and not cleared in this branch.
                    final int time = (int) ((milestone.elapsedMillis + 500) / 1000);
                    final long distance = (long) (milestone.distance * (controller.imperial ? 621.3712f : 1000.0f));
                    final int altitude = (int) (milestone.ascent / (controller.imperial ? 0.3048f : 1.0f));

                    Countdown countdown = controller.countdown;
                    if (countdown.enabled) {
                        switch (countdown.mode) {
                            case 0: {
                                // Example: countdown.distance 5 gives a target of 5000000; a new
                                // distance of 4200000 leaves 800000 / 10000 = 80 remaining, and
                                // once the target is passed the remainder clamps to 0.
                                final long targetDistance = countdown.distance * 1000000L;
                                if ((controller.packetState.distance < targetDistance) && (targetDistance <= distance)) {
                                    controller.packetState.countdownReached = true;
                                }
                                controller.packetState.distanceRemaining = (int) (Math.max(targetDistance - distance, 0) / 10000);
                                break;
                            }
                            case 1: {
                                // target time is stored as hhmm
                                final int minutes = countdown.time / 100;
                                // Example: time 130 gives 1 and 30, so targetTime = (60 + 30) * 60
                                // = 5400.
                                final int seconds =  countdown.time % 100;
                                final int targetTime = (minutes * 60 + seconds) * 60;
                                if ((controller.packetState.elapsedTime < targetTime) && (targetTime <= time)) {
                                    controller.packetState.countdownReached = true;
                                }
                                controller.packetState.timeRemaining = Math.max(targetTime - time, 0);
                                break;
                            }
                            case 2: {
                                final int targetAltitude = countdown.altitude;
                                // countdown.altitude is compared with the converted ascent, so it
                                // is in feet when imperial.
                                if ((controller.packetState.climb < targetAltitude) && (targetAltitude <= altitude)) {
                                    controller.packetState.countdownReached = true;
                                }
                                controller.packetState.climbRemaining = Math.max(targetAltitude - altitude, 0);
                                break;
                            }
                        }
                    }

                    controller.packetState.timeOfDay = (int) ((milestone.timestamp + 500) / 1000);
                    // The previous-packet values are overwritten only after the countdown checks
                    // have read them.
                    controller.packetState.elapsedTime = time;
                    controller.packetState.distance = (long) (milestone.distance * (controller.imperial ? 621.3712f : 1000.0f));
                    controller.packetState.climb = (int) (milestone.ascent / (controller.imperial ? 0.3048f : 1.0f));

                    // tripClimb is kept so the all-activity summary branch can recompute
                    // totalClimb; the sum of previousClimb and tripClimb is converted and divided
                    // by 1000, so 1200 plus 300 in metric gives 1.
                    controller.tripClimb = milestone.ascent;
                    int distance_km = (int) ((controller.previousClimb + controller.tripClimb) / (controller.imperial ? 0.3048f : 1.0f) / 1000.0f);
                    controller.packetState.totalClimb = distance_km;

                    controller.packetState.energy = (int) milestone.calories;
                    // rideDistance is scaled by 0.1 in metric and 0.062137123 in imperial, so
                    // 12345 becomes 1234 or 767.
                    controller.packetState.rideDistance = (int) (milestone.rideDistance * (controller.imperial ? 0.062137123f : 0.1f));

                    // lastTimestamp keeps the unrounded timestamp, not the seconds value sent as
                    // timeOfDay.
                    controller.lastTimestamp = milestone.timestamp;
                } else if (action.equals("ACTION_PACKET_SENSOR_VALUES")) {
                    final float speed = intent.getFloatExtra("speed", -1.0f);
                    final int cadence = intent.getIntExtra("cadence", -1);
                    final int heartRate = intent.getIntExtra("heartRate", -1);
                    final int power = intent.getIntExtra("power", -1);
                    final float altitude = intent.getFloatExtra("altitude", Float.NaN);

                    final int speedBattery = intent.getIntExtra("speedBattery", 100);
                    final int cadenceBattery = intent.getIntExtra("cadenceBattery", 100);
                    final int heartRateBattery = intent.getIntExtra("heartRateBattery", 100);
                    final int powerBattery = intent.getIntExtra("powerBattery", 100);
                    final boolean oneSidePower = intent.getBooleanExtra("oneSidePower", false);
                } else if (action.equals("ACTION_PACKET_SENSOR_CONNECTIONS")) {
                    final int connections = intent.getIntExtra("connections", 0);
                } else if (action.equals("ACTION_MAIL_INFO")) {
                    intent.getIntExtra("newCount", 0);
                    // Mail summaries are forwarded only while switch8Enabled is set; they go on
                    // eventQueue as a NotificationTask, the queue whose entries DisplayWorker's
                    // loop takes and runs.
                    if (controller.notifications.switch8Enabled) {
                        ArrayList messages = intent.getParcelableArrayListExtra("newMailSummaries");
                        NotificationTask task = new NotificationTask(0);
                        task.logger = controller.context;
                        task.payload = messages;
                        controller.eventQueue.offer(task);
                    }
                } else if (action.equals("ACTION_NOTIFICATION_POSTED")) {
                    StatusBarNotification sbNotification = intent.getParcelableExtra("statusBarNotification");
                    MessageQueue relay = controller.timer;
                    LoggerService logger = controller.context;
                    final boolean gmailEnabled = controller.notifications.switch65536Enabled;
                    final String packageName = sbNotification.getPackageName();
                    boolean watched = false;
                    // The recent package list is scanned under its own lock, which is released
                    // before any filtering or queueing; a package that is not in the list is
                    // ignored.
                    synchronized (relay.recentMessages) {
                        Iterator iterator = relay.recentMessages.iterator();
                        while (iterator.hasNext()) {
                            if (((String) iterator.next()).equals(packageName)) {
                                watched = true;
                                break;
                            }
                        }
                    }
                    if (watched) {
                        LogMessage message = new LogMessage();
                        Notification notification = sbNotification.getNotification();
                        final long postTime = sbNotification.getPostTime();
                        CharSequence tickerText = notification.tickerText;
                        boolean accepted;
                        // Each recognised package string sets the message type and picks the
                        // matching relay filter, whose accept decides from the post time and
                        // ticker text whether to forward; an unrecognised package is never
                        // accepted.
                        if ("com.google.android.talk".equals(packageName)) {
                            message.type = 2;
                            accepted = relay.sensorStatus.accept(postTime, tickerText);
                        } else if ("com.whatsapp".equals(packageName)) {
                            message.type = 6;
                            accepted = relay.batteryStatus.accept(postTime, tickerText);
                        } else if ("com.facebook.katana".equals(packageName)) {
                            message.type = 7;
                            accepted = relay.linkStatus.accept(postTime, tickerText);
                        } else if ("jp.naver.line.android".equals(packageName)) {
                            message.type = 8;
                            accepted = relay.gpsStatus.accept(postTime, tickerText);
                        } else if ("com.skype.raider".equals(packageName)) {
                            message.type = 9;
                            accepted = relay.speedStatus.accept(postTime, tickerText);
                        } else if (gmailEnabled && "com.google.android.gm".equals(packageName) && sbNotification.getId() == 0) {
                            message.type = 4;
                            accepted = relay.cadenceStatus.accept(postTime, tickerText);
                            // only printable ASCII text is forwarded
                            if (tickerText != null && !tickerText.toString().matches("[\\x20-\\x5f\\x61-\\x7e]+")) {
                                tickerText = null;
                            }
                        } else {
                            accepted = false;
                        }
                        if (accepted) {
                            final int type = message.type;
                            // Type 4 is broadcast at once with the filtered ticker text, or Other
                            // when that is null; every other type is queued on the relay with the
                            // fixed text Other.
                            if (type == 4) {
                                MessageQueue.broadcastMessage(logger, type, tickerText != null ? tickerText.toString() : "Other");
                            } else {
                                message.text = "Other";
                                relay.enqueue(message);
                            }
                        }
                    }
                } else if (action.equals("ACTION_PACKET_LAP")) {
                    Lap lap = intent.getParcelableExtra("lap");
                    boolean last = intent.getBooleanExtra("last", false);
                    // Only laps not marked last are sent, so sendLap here always receives false.
                    if (!last) {
                        CyclingComputer.sendLap(controller, lap, last);
                    }
                } else if (action.equals("ACTION_CC_SC100B_SCREEN_SETTING_READ")) {
                    ScreenSetting screenSetting = intent.getParcelableExtra("screenSetting");
                    // A null setting is ignored; otherwise it replaces the stored one whole before
                    // the screen flags are recomputed.
                    if (screenSetting != null) {
                        controller.screenSetting = screenSetting;
                        CyclingComputer.updateScreenFlags(controller);
                    }
                } else if (action.equals("ACTION_CC_SC100B_SCREEN_SETTING_WRITE")) {
                    final int characteristics = intent.getIntExtra("CEDSCharacteristics", 0x00);
                    // Bit 0x04 of CEDSCharacteristics must be set for the write to be merged. Each
                    // incoming item replaces the first stored item with the same channelByteA;
                    // items with no match are dropped, and the stored count stays the same. A
                    // stored screenSetting must already exist.
                    if ((characteristics & 0x04) != 0) {
                        ScreenSetting screenSetting = intent.getParcelableExtra("screenSetting");
                        LoggerService logger = controller.context;
                        if (screenSetting != null) {
                            for (int i = 0; i < screenSetting.count; i++) {
                                Channel newScreenValue = screenSetting.items[i];
                                for (int j = 0; j < controller.screenSetting.count; j++) {
                                    if (controller.screenSetting.items[j].channelByteA == newScreenValue.channelByteA) {
                                        controller.screenSetting.items[j] = newScreenValue;
                                        break;
                                    }
                                }
                            }
                            CyclingComputer.updateScreenFlags(controller);
                        }
                    } else {
                        LoggerService logger = controller.context;
                    }
                } else if (action.equals("ACTION_PACKET_ALL_ACTIVITY_SUMMARY")) {
                    ActivitySummary values = (ActivitySummary) intent.getSerializableExtra("allActivitySummary");
                    // previousClimb comes from the all-activity summary and is added to the
                    // current tripClimb with the same formula as the milestone branch, so
                    // whichever of the two broadcasts arrives last sets totalClimb.
                    controller.previousClimb = (float) values.all.sampleValueB;
                    int distance_km = (int) ((controller.previousClimb + controller.tripClimb) / (controller.imperial ? 0.3048f : 1.0f) / 1000.0f);
                    controller.packetState.totalClimb = distance_km;
                } else if (action.equals("ACTION_PACKET_CALLER")) {
                    // The caller name becomes the notify payload, or null when the extra is
                    // absent.
                    controller.notifyState.payload = intent.getStringExtra("name");
                }
                break;
            }
            default: {
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                    final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                    // EXTRA_SCALE defaults to 0 here, so an intent without it divides by zero and
                    // throws ArithmeticException.
                    final int percent = level * 100 / scale;
                    final byte lowBattery = (byte) percent;
                    // Worked example: level 45 of 100 gives 45; below batteryLevel with the
                    // alert enabled this is sent as 0x80 | 45 = 0xAD. While charging or full, 0xff
                    // is sent.
                    final byte low = (percent < controller.notifications.batteryLevel) ? (byte) 0x80 : (byte) 0x00;
                    final int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                    final boolean charging = BatteryManager.BATTERY_STATUS_CHARGING == status || BatteryManager.BATTERY_STATUS_FULL == status;
                    // The 0x80 low-battery bit is added only while switch1Enabled is set;
                    // otherwise the plain percentage is sent.
                    controller.packetState.phoneBattery = charging ? (byte) 0xff : (byte) (controller.notifications.switch1Enabled ? (low | lowBattery) : lowBattery);
                } else if (action.equals(controller.context.getPackageName() + ".cc.RD500B.SMS_RECEIVED") && controller.notifications.smsAllowed) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        final String format = bundle.getString("format");
                        final Object[] pdus = (Object[]) bundle.get("pdus");
                        // Missing extras or a missing pdus entry drop the message; otherwise the
                        // raw PDUs and their format are queued together as an SmsTask.
                        if (pdus != null) {
                            SmsTask task = new SmsTask();
                            task.logger = controller.context;
                            task.pdus = pdus;
                            task.format = format;
                            controller.eventQueue.offer(task);
                        }
                    }
                }
                break;
            }
        }
    }
}
