/*
 * Drives a segment display for a cycling computer. It reads milestone values from the channels,
 * writes icon bits and digits into the encoder buffer, and hands the buffer to packetSender as two
 * packets. The displayed screen is a DeviceState, switched under stateLock by setState or
 * requestState; setState also forces a send. Call-state changes set incomingCall and missedCall,
 * which applyFlags turns into indicator bits.
 */
package app.cycling.core;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import app.broadcast.DispatchHandler;
import app.cycling.core.ButtonState;
import app.core.MultiRoleHelper;
import app.sensor.MilestoneState;
import com.fenmeno.cycling.service.LoggerService;
import com.fenmeno.cycling.type.ComputerSetting;
import com.fenmeno.cycling.type.Notifications;

import java.util.Arrays;

public final class CyclingComputer2 {

	public static final DispatchHandler BUFFER_POOL = new DispatchHandler(4);
	public static final CellInfoListener DEFAULT_CONFIG = new CellInfoListener(0);

	/**
	 * Requested display mode; getMode falls back to 1 when mode 2 or 3 is requested but its
	 * channel is disabled.
	 */
	public int mode;
	public long elapsedMs;
	public float primaryFactor;
	public float secondaryFactor;
	public long startedAt;
	public long stoppedAt;
	public long sendTimestamp;
	public boolean useImperial;
	public boolean running;
	public boolean hasSensor;
	public boolean flagK;
	public boolean flagL;
	public boolean flagM;
	public boolean flagN;
	public boolean flagO;
	public boolean flagP;
	public boolean flagQ;
	/**
	 * Set by setState; sendFrame measures the 20-minute idle reset from it.
	 */
	public long stateChangedAt;
	public boolean flagS;
	public boolean flagT;
	public boolean incomingCall;
	public boolean missedCall;
	public boolean flagW;
	public boolean flagX;
	public boolean flagY;
	public boolean flagZ;
	public LoggerService logger;
	public boolean compactIcons;
	public Handler handler;
	public boolean nightMode;
	public boolean useSensorSet;
	public SegmentDisplayWriter encoder;
	public SegmentTask refreshTask;
	public ButtonReceiver receiver;
	public Runnable updateTask;
	public ScreenController idleScreen;
	public SegmentTask blinkTask;
	public DeviceState standbyScreen;
	public ScreenController extraScreen;
	public ButtonState buttonState;
	public ScreenController screenH;
	public ScreenController screenI;
	public DeviceState currentState;
	public DeviceState pendingState;
	public ScreenController screenL;
	public ScreenController screenM;
	public ElapsedTimeMode elapsedTimeMode;
	public ScreenController screenO;
	public ScreenController screenP;
	public ScreenController screenQ;
	public ScreenController screenR;
	public ScreenController screenS;
	public ScreenController screenT;
	public ScreenController screenU;
	public PacketSender packetSender;
	public boolean connected;
	public Notifications notifications;
	public MultiRoleHelper channels;
	/** The screen whose owner takes the button events. */
	public ScreenController buttonScreen;
	/** The states shown while recording, while paused, and after the recording stopped. */
	public DeviceState sensorListener;
	public DeviceState trackingState;
	public DeviceState pausedState;
	/** Milestone values: distance, altitude, and the odometer in metric (startTime) and imperial (lastTime) units. */
	public float distanceValue;
	public float speedValue;
	public long startTime;
	public long lastTime;
	/** Set once the service has registered the receivers and started the periodic tasks. */
	public boolean started;
	public ButtonReceiver systemReceiver;
	public CallStateListener callStateListener;
	private final Object stateLock = new Object();

	/**
	 * Switches to the given state, or defers it while screen H or I is shown.
	 */
	public static void requestState(CyclingComputer2 computer, DeviceState state) {
		// The lock is also taken inside setState, which is fine because Java monitors are
		// reentrant. A deferred state is only stored here, and a later deferral overwrites an
		// earlier one.
		synchronized (computer.stateLock) {
			DeviceState current = computer.currentState;
			if (current != computer.screenI && current != computer.screenH) {
				computer.pendingState = null;
				computer.setState(state);
			} else {
				computer.pendingState = state;
			}
		}
	}

	public static void applyFlags(CyclingComputer2 computer) {
		// Bit 0 of byte 23 is set when any flag or call indicator is on, and bits 0 and 1 are
		// cleared first. For example, missedCall alone sets those two bits to 01. With
		// compactIcons, W and Y share level 0 and X and Z share level 1, and levels 4 and 5 are
		// left unchanged.
		int w = computer.flagW ? 1 : 0;
		int any = w == 0 && !computer.flagX && !computer.flagY && !computer.flagZ && !computer.incomingCall && !computer.missedCall ? 0 : 1;
		SegmentDisplayWriter encoder = computer.encoder;
		byte[] frame = encoder.buffer;
		frame[23] = (byte) (any | frame[23] & 0xfc);
		if (computer.compactIcons) {
			encoder.setLevelBits(0, w == 0 && !computer.flagY ? 0 : 1);
			encoder.setLevelBits(1, computer.flagX || computer.flagZ ? 1 : 0);
		} else {
			encoder.setLevelBits(0, w);
			encoder.setLevelBits(1, computer.flagX ? 1 : 0);
			encoder.setLevelBits(4, computer.flagY ? 1 : 0);
			encoder.setLevelBits(5, computer.flagZ ? 1 : 0);
		}
		encoder.setLevelBits(2, computer.incomingCall ? 1 : 0);
		encoder.setLevelBits(3, computer.missedCall ? 1 : 0);
	}

	public static void updateTrend(CyclingComputer2 computer, int arg0) {
		// With arg0 0, current and average speed are compared in tenths of the display unit. Both
		// icons 3 and 4 go off at zero speed and on when the speeds are equal; icon 3 alone means
		// faster and icon 4 alone means slower. For example, 5.0 m/s becomes 180 and 4.0 m/s
		// becomes 144, so icon 3 lights. With arg0 1 both icons light, and other values change
		// nothing.
		SegmentDisplayWriter encoder = computer.encoder;
		if (arg0 == 0) {
			MultiRoleHelper channels = computer.channels;
			int current = (int) (computer.convertSpeed(((MilestoneState) channels.primary).primaryValue) * 10.0F);
			int average = (int) (computer.convertSpeed(((MilestoneState) channels.primary).secondaryValue) * 10.0F);
			if (current == 0) {
				encoder.setIconBits(3, 0);
				encoder.setIconBits(4, 0);
				return;
			}
			if (current == average) {
				encoder.setIconBits(3, 1);
				encoder.setIconBits(4, 1);
				return;
			}
			if (current > average) {
				encoder.setIconBits(3, 1);
				encoder.setIconBits(4, 0);
				return;
			}
			encoder.setIconBits(3, 0);
			encoder.setIconBits(4, 1);
			return;
		}
		if (arg0 == 1) {
			encoder.setIconBits(3, 1);
			encoder.setIconBits(4, 1);
		}
	}

	public static void updateDisplay(CyclingComputer2 computer) {
		// Uses the effective mode from getMode. Level 2 is written when the channel is below its
		// limit, otherwise level 1.
		int mode = computer.getMode();
		MultiRoleHelper channels = computer.channels;
		SegmentDisplayWriter encoder = computer.encoder;
		if (mode == 3) {
			encoder.setIconBits(18, 1);
			MilestoneState tertiary = (MilestoneState) channels.tertiary;
			encoder.writeValue(false, (int) tertiary.primaryValue, 0, tertiary.belowLimit ? 2 : 1);
			return;
		}
		if (mode == 2) {
			encoder.setIconBits(19, 1);
			MilestoneState secondary = (MilestoneState) channels.secondary;
			encoder.writeValue(false, (int) secondary.primaryValue, 0, secondary.belowLimit ? 2 : 1);
			return;
		}
		computer.updateSpeed();
	}

	public static void updateOutputs(CyclingComputer2 computer, int arg0, int arg1, int arg2) {
		// arg0 goes to the primary digits: two digits in mode 3, three in mode 2, and it is unused
		// in mode 1. arg1 feeds the tertiary output and arg2 the secondary output. In mode 1,
		// icons 35 and 36 light only when both channels are enabled.
		int mode = computer.getMode();
		SegmentDisplayWriter encoder = computer.encoder;
		MultiRoleHelper channels = computer.channels;
		MilestoneState primary = (MilestoneState) channels.primary;
		MilestoneState secondary = (MilestoneState) channels.secondary;
		MilestoneState tertiary = (MilestoneState) channels.tertiary;
		if (mode == 3) {
			encoder.setIconBits(28, secondary.enabled ? 1 : 0);
			encoder.setIconBits(30, 1);
			computer.setBacklight(secondary.enabled);
			encoder.writeTwoDigits(arg0, primary.belowLimit ? 2 : 1);
			computer.updateOutput1(arg2);
			return;
		}
		if (mode == 2) {
			encoder.setIconBits(27, 1);
			encoder.setIconBits(24, tertiary.enabled ? 1 : 0);
			computer.setBacklight(tertiary.enabled);
			computer.updateOutput2(arg1);
			encoder.writeThreeDigits(arg0, primary.belowLimit ? 2 : 1);
			return;
		}
		encoder.setIconBits(24, tertiary.enabled ? 1 : 0);
		encoder.setIconBits(28, secondary.enabled ? 1 : 0);
		computer.setBacklight(tertiary.enabled && secondary.enabled);
		computer.updateOutput2(arg1);
		computer.updateOutput1(arg2);
	}

	public static String getSmsReceivedAction(Context arg2) {
		// Builds the action name by prefixing the app package name.
		return arg2.getPackageName() + ".cc.RD500B.SMS_RECEIVED";
	}

	/**
	 * Call states: 0 idle, 1 ringing, 2 off-hook. A call that stops ringing
	 * without being answered is shown as missed.
	 */
	public final void onCallStateChanged(int state) {
		// When phone state is not allowed, only incomingCall is cleared; missedCall keeps its
		// value.
		if (!notifications.phoneStateAllowed) {
			incomingCall = false;
			return;
		}
		if (state != 0) {
			if (state != 1) {
				if (state != 2) {
					return;
				}
				incomingCall = false;
				missedCall = false;
				return;
			}
			incomingCall = true;
			missedCall = false;
			return;
		}
		// Going back to idle turns an unanswered ring into a missed call. Off-hook clears
		// incomingCall first, so an answered call is never marked missed.
		missedCall = incomingCall;
		incomingCall = false;
	}

	public final float convertSpeed(float arg0) {
		// For example, 10 m/s gives 36000 / 1000 = 36.0 km/h, or 36000 / 1609.344 ≈ 22.37 mph.
		return arg0 * 3600.0F / (useImperial ? 1609.344F : 1000.0F);
	} //converts mps to kph or mph

	public final int getMode() {
		// Values other than 2 and 3, including 0, are returned unchanged. Modes 2 and 3 need the
		// secondary and tertiary channel enabled, otherwise the result is 1.
		int v = mode;
		if (v == 3) {
			if (((MilestoneState) channels.tertiary).enabled) {
				return 3;
			}
		} else {
			if (v != 2) {
				return v;
			}
			if (((MilestoneState) channels.secondary).enabled) {
				return 2;
			}
		}
		return 1;
	}

	public final void applySetting(ComputerSetting arg2) {
		// option0 is taken without range checks. hasSensor comes from bit 1 of the setting's mode.
		// Bits 0, 2, 3, 4 and 5 of option2 map to flags M through Q, and bit 1 is ignored.
		mode = arg2.option0;
		hasSensor = ((arg2.mode & 2) != 0);
		byte v0 = arg2.option2;
		flagM = (((v0 & 1)) != 0);
		flagN = (((v0 & 4)) != 0);
		flagO = (((v0 & 8)) != 0);
		flagP = (((v0 & 16)) != 0);
		flagQ = (((v0 & 32)) != 0);
	}

	public final void updateOutput1(int value) {
		MilestoneState secondary = (MilestoneState) channels.secondary;
		// A disabled channel leaves the frame untouched. An enabled channel that is not connected
		// gets fixed bytes in positions 7 to 9 instead of digits.
		if (secondary.enabled) {
			if (secondary.connected) {
				encoder.writeThreeDigits(value, secondary.belowLimit ? 2 : 1);
				return;
			}
			byte[] frame = encoder.buffer;
			frame[9] = 64;
			frame[8] = 64;
			frame[7] = 0;
		}
	}

	public final void updateOutput2(int arg0) {
		MilestoneState tertiary = (MilestoneState) channels.tertiary;
		// Same pattern as updateOutput1, but for positions 5 and 6, and it also clears icon 39.
		if (tertiary.enabled) {
			if (tertiary.connected) {
				encoder.writeTwoDigits(arg0, tertiary.belowLimit ? 2 : 1);
				return;
			}
			byte[] frame = encoder.buffer;
			frame[6] = 64;
			frame[5] = 64;
			encoder.setIconBits(39, 0);
		}
	}

	public final void setBacklight(boolean on) {
		encoder.setIconBits(35, on ? 1 : 0);
		encoder.setIconBits(36, on ? 1 : 0);
	}

	public final void updateSpeed() {
		MilestoneState primary = (MilestoneState) channels.primary;
		float speed = convertSpeed(primary.primaryValue);
		// Level 2 while moving, level 1 when stopped. Icon 20 is cleared in imperial units, and
		// the value is written in tenths, so 36.0 km/h is written as 360.
		int level = speed > 0.0F ? 2 : 1;
		encoder.setIconBits(20, useImperial ? 0 : level);
		encoder.setIconBits(21, level);
		encoder.writeValue(false, (int) (speed * 10.0F), 1, primary.belowLimit ? 2 : 1);
	}

	public final void updateIndicators() {
		// Icons 6, 7, 9 and 10 mirror the connected flags of the four channels.
		encoder.setIconBits(6, ((MilestoneState) channels.primary).connected ? 1 : 0);
		encoder.setIconBits(7, ((MilestoneState) channels.secondary).connected ? 1 : 0);
		encoder.setIconBits(9, ((MilestoneState) channels.tertiary).connected ? 1 : 0);
		encoder.setIconBits(10, ((MilestoneState) channels.quaternary).connected ? 1 : 0);
	}

	/**
	 * Sends the display frame when forced or when it differs from the last one sent.
	 */
	public final void sendFrame(boolean force) {
		// Nothing is refreshed or sent unless running is set.
		if (!running) {
			return;
		}
		long sinceChange = SystemClock.elapsedRealtime() - stateChangedAt;
		// 20 minutes without a state change on the idle screens
		if (connected && flagS && sinceChange > 1200000) {
			DeviceState state = currentState;
			if (state == idleScreen || state == standbyScreen) {
				packetSender.onReset();
			}
		}

		synchronized (stateLock) {
			// The current state rewrites the buffer before the comparison, so the change check
			// sees the latest contents.
			currentState.refresh();

			// extraBuffer holds the last frame that send accepted. It is updated only when send
			// returns true, so a rejected frame still counts as changed on the next call.
			byte[] frame = force ? encoder.buffer : (Arrays.equals(encoder.buffer, encoder.extraBuffer) ? null : encoder.buffer);
			boolean changed = !Arrays.equals(encoder.buffer, encoder.extraBuffer);
			if (frame != null) {
				SegmentDisplayWriter enc = encoder;
				// The first packet is the counter followed by the buffer from index 0. The second
				// is the counter plus one followed by the buffer from index 10. The counter then
				// advances by 2 and wraps as a byte, so a counter of 4 tags the pair 4 and 5 and
				// the next pair starts at 6.
				byte[] first = enc.scratchBuffer;
				first[0] = enc.statusFlags;
				System.arraycopy(enc.buffer, 0, first, 1, first.length - 1);
				byte[] second = enc.spareBuffer;
				second[0] = (byte) (enc.statusFlags + 1);
				System.arraycopy(enc.buffer, 10, second, 1, second.length - 1);
				enc.statusFlags += 2;
				if (packetSender.send(encoder.scratchBuffer, encoder.spareBuffer, changed, sendTimestamp)) {
					System.arraycopy(encoder.buffer, 0, encoder.extraBuffer, 0, encoder.extraBuffer.length);
				}
			}
		}
	}

	public final void setState(DeviceState state) {
		// currentState must already be non-null. A null argument is ignored. The old state is
		// stopped before the swap, the new state is given the previous one, and a frame is always
		// forced out.
		synchronized (stateLock) {
			if (state != null) {
				currentState.onStop();
				DeviceState previous = currentState;
				currentState = state;
				stateChangedAt = SystemClock.elapsedRealtime();
				currentState.onStart(previous);
				sendFrame(true);
			}
		}
	}
}
