/*
 * Routes broadcasts to an owning CyclingComputer2, with kind choosing which group of actions is
 * handled. Kind 0 turns timestamped button down and up events into Click, Release, Pressed1Sec and
 * Pressed3Sec actions for the owner's current state, keeping the timing in the owner's
 * ButtonState. It also applies setting updates and switches the owner's state when a recording
 * start, pause, resume or stop result is OK. It copies milestone and sensor-connection packets
 * into the owner before sending a frame, and raises a delayed mail alert. Any other kind handles
 * battery level and incoming SMS. Unmatched actions are ignored.
 */
package app.cycling.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.service.notification.StatusBarNotification;

import com.fenmeno.cycling.type.ComputerSetting;
import com.fenmeno.cycling.type.Notifications;

import app.core.MultiRoleHelper;
import app.sensor.Milestone;
import app.sensor.MilestoneState;
import app.task.BlinkTask;

public final class ButtonReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0: {
                String action = intent.getAction();
                boolean processed = false;
                if (action.equals("ACTION_CC_RD500B_BUTTON_STATUS")) {
                    long eventTime = intent.getLongExtra("time", 0L);
                    int button = intent.getIntExtra("buttonStatus", 0);
                    // ButtonState outlives each broadcast, so one press is measured across
                    // successive events.
                    ButtonState buttonState = this.owner.buttonState;

                    ScreenController screen = this.owner.buttonScreen;
                    // Bit 0 set marks a down event; any status without it is handled as an up
                    // event.
                    boolean downEvent = (button & 1) != 0;
                    boolean pressed = false;
                    if (downEvent) {
                        // pressTime is 0 only when no press is being tracked, so the first down
                        // event starts the measurement with duration 0.
                        if (buttonState.pressTime == 0L) {
                            buttonState.pressTime = eventTime;
                        }
                        long duration = eventTime - buttonState.pressTime;
                        long prevDuration = duration;
                        // prevDuration is how far the previous event lay from the press start;
                        // comparing it with duration catches the event that first crosses a
                        // threshold, so each hold action fires once per press.
                        if (buttonState.lastPressTime > 0L) prevDuration = buttonState.lastPressTime - buttonState.pressTime;
                        int pressCount = buttonState.pressCount;
                        // After the first event the next one must come strictly between 950 and
                        // 2000 ms after the start. Anything else ends tracking, unless both hold
                        // actions have already fired (pressFlags 3).
                        if (pressCount == 1) {
                            if (duration <= 950L || duration >= 2000L) {
                                pressed = duration >= 2900L && prevDuration < 2900L && pressCount > 2;
                                if (buttonState.pressFlags != 3) {
                                    buttonState.pressTime = 0L;
                                    buttonState.pressCount = 0;
                                    buttonState.pressFlags = 0;
                                }
                            } else {
                                if (pressCount == 1) {
                                    // Re-anchors pressTime so this event counts as exactly 1000
                                    // ms. A start at T and an event at T+1010 move pressTime to
                                    // T+10 and duration to 1000, so later events are checked
                                    // against whole seconds.
                                    buttonState.pressTime = buttonState.pressTime + (duration - 1000L);
                                    duration = eventTime - buttonState.pressTime;
                                    prevDuration = duration;
                                    if (buttonState.lastPressTime > 0L) prevDuration = buttonState.lastPressTime - buttonState.pressTime;
                                }
                                buttonState.pressCount = buttonState.pressCount + 1;
                            }
                        } else {
                            // Later events must land strictly within 50 ms of pressCount seconds
                            // after the anchored start. With pressCount 0 the first event
                            // (duration 0) always matches and sets the count to 1. With count 2
                            // and pressTime T+10, an event at T+2005 gives 1995, inside 1950 to
                            // 2050, so the count becomes 3.
                            long expected = pressCount * 1000;
                            if (duration <= expected - 50L || duration >= expected + 50L) {
                                pressed = duration >= 2900L && prevDuration < 2900L && pressCount > 2;
                                if (buttonState.pressFlags != 3) {
                                    buttonState.pressTime = 0L;
                                    buttonState.pressCount = 0;
                                    buttonState.pressFlags = 0;
                                }
                            } else {
                                buttonState.pressCount = buttonState.pressCount + 1;
                            }
                        }
                        // Continuing the example, the event at T+1010 has duration 1000 and
                        // prevDuration -10 (lastPressTime T minus T+10), so Pressed1Sec fires and
                        // value 1 is set in pressFlags.
                        if (duration >= 900L && prevDuration < 900L && buttonState.pressCount > 1) {
                            buttonState.pressFlags = buttonState.pressFlags | 1;
                            if (screen != null && screen.owner.running) {
                                screen.owner.currentState.onButton(ButtonAction2.Pressed1Sec);
                            }
                        } else if (pressed || (duration >= 2900L && prevDuration < 2900L && buttonState.pressCount > 2)) {
                            if (!pressed) {
                                buttonState.pressFlags = buttonState.pressFlags | 2;
                            }
                            if (screen != null && screen.owner.running) {
                                screen.owner.currentState.onButton(ButtonAction2.Pressed3Sec);
                            }
                        }
                    } else {
                        // On release, a tracked press shorter than 900 ms becomes a Click. A
                        // longer press, or a release with no tracked press, reports Release.
                        // Tracking is cleared in both cases.
                        long elapsed = 0L;
                        if (buttonState.pressTime > 0L) {
                            elapsed = eventTime - buttonState.pressTime;
                            if (elapsed < 900L) {
                                processed = true;
                                if (screen != null && screen.owner.running) {
                                    screen.owner.currentState.onButton(ButtonAction2.Click);
                                }
                            }
                            buttonState.pressTime = 0L;
                            buttonState.pressCount = 0;
                            buttonState.pressFlags = 0;
                        }
                        if (!processed) {
                            if (screen != null && screen.owner.running) {
                                screen.owner.currentState.onButton(ButtonAction2.Release);
                            }
                        }
                    }
                    // Stored for every event, so the next down event can compute prevDuration.
                    buttonState.lastPressTime = eventTime;
                } else if (action.equals("ACTION_CC_RD500B_COMPUTER_SETTING_UPDATE")) {
                    this.owner.applySetting((ComputerSetting) intent.getParcelableExtra("computerSetting"));
                } else if (action.equals("ACTION_LOGGER_SERVICE_START_RECORDING_RESULT")) {
                    // A successful start zeroes elapsed time and distance and resets all four
                    // channels before requesting the sensorListener state. A non-OK result changes
                    // nothing.
                    if (intent.getStringExtra("result").equals("OK")) {
                        this.owner.elapsedMs = 0L;
                        this.owner.distanceValue = 0.0F;
                        MultiRoleHelper helper = this.owner.channels;
                        ((MilestoneState) helper.primary).reset();
                        ((MilestoneState) helper.secondary).reset();
                        ((MilestoneState) helper.tertiary).reset();
                        ((MilestoneState) helper.quaternary).reset();
                        CyclingComputer2.requestState(this.owner, this.owner.sensorListener);
                    }
                } else if (action.equals("ACTION_LOGGER_SERVICE_PAUSE_RECORDING_RESULT")) {
                    if (intent.getStringExtra("result").equals("OK")) {
                        // Only a manual pause requests trackingState; when the auto extra is true,
                        // the current state is kept.
                        if (!intent.getBooleanExtra("auto", false)) {
                            CyclingComputer2.requestState(this.owner, this.owner.trackingState);
                        }
                    }
                } else if (action.equals("ACTION_LOGGER_SERVICE_RESUME_RECORDING_RESULT")) {
                    if (intent.getStringExtra("result").equals("OK")) {
                        CyclingComputer2.requestState(this.owner, this.owner.sensorListener);
                    }
                } else if (action.equals("ACTION_LOGGER_SERVICE_STOP_RECORDING_RESULT")) {
                    String s2 = intent.getStringExtra("result");
                    s2.equals("OK");
                    if (s2.equals("OK")) {
                        CyclingComputer2.requestState(this.owner, this.owner.pausedState);
                    }
                } else if (action.equals("ACTION_PACKET_MILESTONE")) {
                    // Copies the milestone into the owner, including altitude into speedValue and
                    // highlighted into flagK, then sends a frame with false.
                    Milestone milestone = (Milestone) intent.getSerializableExtra("milestone");
                    MultiRoleHelper helper = this.owner.channels;
                    helper.applyCapabilities(milestone);
                    this.owner.elapsedMs = milestone.elapsedTime;
                    this.owner.distanceValue = milestone.distance;
                    this.owner.speedValue = (float) milestone.altitude;
                    CyclingComputer2 computer = this.owner;
                    long start = milestone.startTime;
                    computer.startTime = start;
                    computer.lastTime = milestone.lastTime;
                    computer.flagK = milestone.highlighted;
                    computer.sendFrame(false);
                } else if (action.equals("ACTION_PACKET_SENSOR_CONNECTIONS")) {
                    // Bits 1, 2, 8 and 16 mark the primary, secondary, tertiary and quaternary
                    // channels as connected, and bit 4 is not read. For example, 9 connects
                    // primary and tertiary and disconnects the other two.
                    int flags = intent.getIntExtra("connections", 0);
                    MultiRoleHelper helper = this.owner.channels;
                    if ((flags & 1) != 0) {
                        ((MilestoneState) helper.primary).connected = true;
                    } else {
                        ((MilestoneState) helper.primary).connected = false;
                    }
                    if ((flags & 2) != 0) {
                        ((MilestoneState) helper.secondary).connected = true;
                    } else {
                        ((MilestoneState) helper.secondary).connected = false;
                    }
                    if ((flags & 8) != 0) {
                        ((MilestoneState) helper.tertiary).connected = true;
                    } else {
                        ((MilestoneState) helper.tertiary).connected = false;
                    }
                    if ((flags & 16) != 0) {
                        ((MilestoneState) helper.quaternary).connected = true;
                    } else {
                        ((MilestoneState) helper.quaternary).connected = false;
                    }
                    this.owner.sendFrame(false);
                } else if (action.equals("ACTION_MAIL_INFO")) {
                    Notifications cfg = this.owner.notifications;
                    // Raises the mail alert through flagW and posts a mode 1 SegmentTask to run 5
                    // s later, which moves the alert to flagX. Unlike the notification branch,
                    // this one does not check whether an alert is already pending.
                    if (cfg.switch8Enabled) {
                        this.owner.flagW = true;
                        this.owner.flagX = false;
                        this.owner.handler.postDelayed(new SegmentTask(this.owner, 1), 5000L);
                    }
                } else if (action.equals("ACTION_NOTIFICATION_POSTED")) {
                    Notifications cfg = this.owner.notifications;
                    if (cfg.switch65536Enabled) {
                        StatusBarNotification notification = (StatusBarNotification) intent.getParcelableExtra("statusBarNotification");
                        String packageName = notification.getPackageName();
                        // Only notifications from this one package with id 0 count, and only while
                        // no mail alert is pending, so a second one within the 5 s window posts no
                        // extra task.
                        if ("com.google.android.gm".equals(packageName)) {
                            if (notification.getId() == 0) {
                                if (!this.owner.flagW) {
                                    this.owner.flagW = true;
                                    this.owner.flagX = false;
                                    this.owner.handler.postDelayed(new SegmentTask(this.owner, 1), 5000L);
                                }
                            }
                        }
                    }
                }
                break;
            }
            default:
                String action = intent.getAction();
                if (action.equals("android.intent.action.BATTERY_CHANGED")) {
                    Notifications cfg = this.owner.notifications;
                    if (!cfg.switch1Enabled) {
                        this.owner.flagT = false;
                    } else {
                        int level = intent.getIntExtra("level", 0);
                        int scale = intent.getIntExtra("scale", 0);
                        // Integer percentage: level 15 with scale 100 gives 15, which is below a
                        // batteryLevel of 20, so flagT is set. A scale of 0 throws
                        // ArithmeticException.
                        boolean low = ((level * 100) / scale) < this.owner.notifications.batteryLevel;
                        this.owner.flagT = low;
                    }
                } else if (action.equals(CyclingComputer2.getSmsReceivedAction(this.owner.logger))) {
                    Notifications cfg = this.owner.notifications;
                    if (!cfg.smsAllowed) {
                        this.owner.flagY = false;
                        this.owner.flagZ = false;
                    } else {
                        // flagY is raised and a BlinkTask is posted 5 s later only when the extras
                        // carry a pdus array.
                        BaseBundle bundle = intent.getExtras();
                        if (bundle != null) {
                            Object[] pdus = (Object[]) bundle.get("pdus");
                            if (pdus != null) {
                                this.owner.flagY = true;
                                this.owner.flagZ = false;
                                this.owner.handler.postDelayed(new BlinkTask(this, 4), 5000L);
                            }
                        }
                    }
                }
                break;
        }
    }

    public ButtonReceiver(CyclingComputer2 owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    public final CyclingComputer2 owner;
    public final int kind;
}
