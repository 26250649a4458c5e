/*
 * Each instance is one display state of a CyclingComputer2, and its fixed mode picks the branch
 * taken in every method. refresh composes the owner's SegmentDisplayWriter buffer from owner
 * fields. It draws pattern frames for modes 1, 2 and unlisted modes, and for modes 3 to 11 one
 * clamped reading: a converted value, channel values, the clock, elapsed time, a time field or
 * distance. onStart drops pending alerts, onButton turns a one-second hold into a pause of the
 * packet sender, and selectModule maps the mode to one of the owner's screen fields.
 */
package app.cycling.core;

import android.text.format.DateFormat;

import app.core.MultiRoleHelper;
import app.sensor.MilestoneState;

/**
 * Display state: render the dashboard view per screen mode.
 */
public class ScreenController implements DeviceState {
    /**
     * mode selects what refresh draws, whether buttons act, and which screen selectModule returns
     * next.
     */
    public final int mode;
    public final CyclingComputer2 owner;

    public ScreenController(CyclingComputer2 owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    private void startSession(DeviceState s) {
    }

    private void stopSession(DeviceState s) {
    }

    private void resetDisplay() {
    }

    private void clearSegments() {
    }

    private void handleButton(ButtonAction2 action) {
    }

    private void handleEvent(ButtonAction2 action) {
    }

    @Override
    public void refresh() {
        switch (this.mode) {
            // Draws a pattern frame: mode bits are 2 while flagT (ButtonReceiver's low-battery
            // flag) is set and 1 otherwise, then PATTERN_C fills buffer bytes 5 to 9.
            case 1: {
                CyclingComputer2 computer = this.owner;
                computer.encoder.setDefaultMode();
                SegmentDisplayWriter display = computer.encoder;
                display.setModeBits(computer.flagT ? 2 : 1);
                computer.encoder.clearAllSegments();
                computer.encoder.clearHeader();
                int i = 0;
                final SegmentDisplayWriter display2 = computer.encoder;
                final byte[] bytes = SegmentDisplayWriter.PATTERN_C;
                final byte[] buffer = display2.buffer;
                System.arraycopy(bytes, 0, buffer, 5, 5);
                // The while loop runs exactly once. i goes from 0 to 4, so setDigitBits with 2
                // covers positions 5 to 9, the same bytes the pattern fills.
                while (true) {
                    for (int j = 5; i < j; ++i) {
                        int n = 5 + i;
                        computer.encoder.setDigitBits(n, 2);
                    }
                    computer.encoder.clearLowerRegion();
                    computer.encoder.clearSecondaryIcons();
                    computer.encoder.buffer[23] = 0;
                    computer.updateIndicators();
                    break;
                }
                break;
            }
            // Like mode 1 but with fixed mode bits 2 and no pattern or digit bits, so the cleared
            // regions stay blank.
            case 2: {
                final CyclingComputer2 owner = this.owner;
                owner.encoder.setDefaultMode();
                owner.encoder.setModeBits(2);
                owner.encoder.clearAllSegments();
                owner.encoder.clearHeader();
                owner.encoder.clearLowerRegion();
                owner.encoder.clearSecondaryIcons();
                owner.encoder.buffer[23] = 0;
                owner.updateIndicators();
                break;
            }
            case 3: {
                final CyclingComputer2 owner2 = this.owner;
                // Every reading mode from 3 to 11 first calls updateTrend with 0. Modes 3, 5, 6,
                // 8, 10 and 11 also call updateDisplay, while 4, 7 and 9 call updateSpeed instead,
                // on all or some paths.
                CyclingComputer2.updateTrend(owner2, 0);
                CyclingComputer2.updateDisplay(owner2);
                // speedValue holds the milestone altitude copied by ButtonReceiver. In imperial it
                // is divided by 0.3048 and truncated, so 100.0 shows 328, and the result is then
                // capped at 99999.
                final float speedValue = owner2.speedValue;
                int n3;
                if (owner2.useImperial) {
                    n3 = (int)(speedValue / 0.3048f);
                }
                else {
                    n3 = (int)speedValue;
                }
                final int min = Math.min(n3, 99999);

                final SegmentDisplayWriter display3 = owner2.encoder;
                // The value is unscaled and passed with 0 as the third argument, whereas the
                // readings scaled by ten pass 1.
                display3.writeNumber(false, min, 0, 1);
                owner2.encoder.setIconBits(0, 1);
                break;
            }
            case 4: {
                final CyclingComputer2 owner3 = this.owner;
                CyclingComputer2.updateTrend(owner3, 0);
                // Icon 15 marks this screen. Mode 9 draws the same layout with icon 16 and the
                // tertiaryValue fields in place of secondaryValue.
                owner3.encoder.setIconBits(15, 1);
                final MultiRoleHelper channels = owner3.channels;
                // With neither the tertiary nor the secondary channel enabled, only the primary
                // reading is drawn, through writeNumber under icon 27. Otherwise getMode picks
                // which channel fills the digits, and updateOutputs receives all three values.
                if (!((MilestoneState) channels.tertiary).enabled && !((MilestoneState) channels.secondary).enabled) {
                    owner3.updateSpeed();
                    owner3.encoder.setIconBits(27, 1);
                    // The convertSpeed result is scaled by ten and truncated, so 23.47 becomes
                    // 234. The last argument is 2 when the channel is below its limit and 1
                    // otherwise.
                    final int n4 = (int)(owner3.convertSpeed(((MilestoneState) owner3.channels.primary).secondaryValue) * 10.0f);
                    final SegmentDisplayWriter encoder = owner3.encoder;
                    int n5;
                    if (((MilestoneState) owner3.channels.primary).belowLimit) {
                        n5 = 2;
                    }
                    else {
                        n5 = 1;
                    }
                    encoder.writeNumber(false, n4, 1, n5);
                }
                else {
                    // getMode 3 shows the tertiary channel under icon 18 and 2 the secondary
                    // channel under icon 19. Any other value shows the converted primary under
                    // icons 20 and 21, with icon 20 set to 1 in metric and 0 in imperial.
                    final int mode = owner3.getMode();
                    final MultiRoleHelper channels2 = owner3.channels;
                    final SegmentDisplayWriter encoder2 = owner3.encoder;
                    if (mode == 3) {
                        encoder2.setIconBits(18, 1);
                        final SegmentDisplayWriter encoder3 = owner3.encoder;
                        final MilestoneState tertiary = (MilestoneState) channels2.tertiary;
                        final float f = tertiary.secondaryValue;
                        int n6;
                        if (tertiary.belowLimit) {
                            n6 = 2;
                        }
                        else {
                            n6 = 1;
                        }
                        encoder3.writeValue(false, (int)f, 0, n6);
                    }
                    else if (mode == 2) {
                        encoder2.setIconBits(19, 1);
                        final SegmentDisplayWriter encoder4 = owner3.encoder;
                        final MilestoneState secondary = (MilestoneState) channels2.secondary;
                        final float f2 = secondary.secondaryValue;
                        int n7;
                        if (secondary.belowLimit) {
                            n7 = 2;
                        }
                        else {
                            n7 = 1;
                        }
                        encoder4.writeValue(false, (int)f2, 0, n7);
                    }
                    else {
                        final SegmentDisplayWriter encoder5 = owner3.encoder;
                        int n8;
                        if (!owner3.useImperial) {
                            n8 = 1;
                        }
                        else {
                            n8 = 0;
                        }
                        encoder5.setIconBits(20, n8);
                        owner3.encoder.setIconBits(21, 1);
                        final SegmentDisplayWriter encoder6 = owner3.encoder;
                        final int n9 = (int)(owner3.convertSpeed(((MilestoneState) channels2.primary).secondaryValue) * 10.0f);
                        final MilestoneState primary = (MilestoneState) channels2.primary;
                        int n10;
                        if (primary.belowLimit) {
                            n10 = 2;
                        }
                        else {
                            n10 = 1;
                        }
                        encoder6.writeValue(false, n9, 1, n10);
                    }
                    final CyclingComputer2 owner4 = this.owner;
                    // updateOutputs gets the converted primary value plus the tertiary and
                    // secondary values, each truncated and capped at 199.
                    CyclingComputer2.updateOutputs(owner4, (int) owner4.convertSpeed(((MilestoneState) owner4.channels.primary).secondaryValue), Math.min((int) ((MilestoneState) owner4.channels.tertiary).secondaryValue, 199), (int)Math.min((int)((MilestoneState) owner4.channels.secondary).secondaryValue, 199));
                }
                break;
            }
            case 5: {
                final CyclingComputer2 owner5 = this.owner;
                CyclingComputer2.updateTrend(owner5, 0);
                CyclingComputer2.updateDisplay(owner5);
                // kkmm is parsed as an integer, so 14:05 becomes 1405 and 09:30 becomes 930.
                int clockValue = Integer.parseInt(DateFormat.format("kkmm", System.currentTimeMillis()).toString());
                // hasSensor switches to a 12-hour reading. Values from 1300 lose 1200 (1405
                // becomes 205) and take icon 33; 1200 to 1259 keep their value with icon 33;
                // earlier times get icon 32.
                if (owner5.hasSensor) {
                    if (clockValue >= 1200) {
                        if (clockValue >= 1300) clockValue -= 1200;
                        owner5.encoder.setIconBits(33, 1);
                    }
                    else {
                        owner5.encoder.setIconBits(32, 1);
                    }
                }
                final SegmentDisplayWriter encoder7 = owner5.encoder;
                final byte[] byArray = encoder7.buffer;
                // Position 9 is blanked before the four digits fill positions 8 down to 5.
                byArray[9] = 0;
                encoder7.setDigitBits(9, 1);
                int n12;
                int i = 0;
                int idx = 8;
                // write the four clock digits right to left, blanking a leading zero
                while (i < 4) {
                    final int n11 = clockValue % 10;
                    clockValue /= 10;
                    n12 = idx - 1;
                    final SegmentDisplayWriter display4 = owner5.encoder;
                    final byte[] byArray2 = display4.buffer;
                    byte[] digits = SegmentDisplayWriter.DIGIT_TABLE;
                    // For 205, the digits 5, 0, 2 and 0 go into bytes 8, 7, 6 and 5, and that last
                    // 0 is blanked. Only position 5 can be blanked, so inner zeros stay visible.
                    byArray2[idx] = ((i == 3 && n11 == 0) ? 0 : digits[n11]);
                    display4.setDigitBits(idx, 1);
                    idx = n12;
                    ++i;
                }
                owner5.encoder.setIconBits(39, 0);
                owner5.encoder.setIconBits(31, 1);
                owner5.encoder.setIconBits(36, 2);
                break;
            }
            // Writes no digits itself and only passes the primaryValue readings to updateOutputs,
            // with the same 199 caps as modes 4 and 9.
            case 6: {
                final CyclingComputer2 owner6 = this.owner;
                CyclingComputer2.updateTrend(owner6, 0);
                CyclingComputer2.updateDisplay(owner6);
                final CyclingComputer2 owner7 = this.owner;
                CyclingComputer2.updateOutputs(owner7, (int) owner7.convertSpeed(((MilestoneState) owner7.channels.primary).primaryValue), Math.min((int) ((MilestoneState) owner7.channels.tertiary).primaryValue, 199), (int)Math.min((int)((MilestoneState) owner7.channels.secondary).primaryValue, 199));
                break;
            }
            case 7: {
                final CyclingComputer2 owner8 = this.owner;
                CyclingComputer2.updateTrend(owner8, 0);
                owner8.updateSpeed();
                // The tertiary primaryValue is capped at 199 and the quaternary one at 9999. Icons
                // 24 and 29 follow whether those two channels are enabled.
                final int min2 = Math.min((int) ((MilestoneState) owner8.channels.tertiary).primaryValue, 199);
                final int min3 = Math.min((int) ((MilestoneState) owner8.channels.quaternary).primaryValue, 9999);
                final SegmentDisplayWriter encoder8 = owner8.encoder;
                final MilestoneState tertiaryChannel = (MilestoneState) owner8.channels.tertiary;
                int n13;
                if (tertiaryChannel.enabled) {
                    n13 = 1;
                }
                else {
                    n13 = 0;
                }
                encoder8.setIconBits(24, n13);
                final SegmentDisplayWriter encoder9 = owner8.encoder;
                final MilestoneState quaternaryChannel = (MilestoneState) owner8.channels.quaternary;
                int n14;
                if (quaternaryChannel.enabled) {
                    n14 = 1;
                }
                else {
                    n14 = 0;
                }
                encoder9.setIconBits(29, n14);
                // The backlight follows the tertiary channel's enabled flag, the same one that
                // drives icon 24.
                final MilestoneState backlightChannel = (MilestoneState) owner8.channels.tertiary;
                boolean a;
                if (backlightChannel.enabled) {
                    a = true;
                }
                else {
                    a = false;
                }
                owner8.setBacklight(a);
                owner8.updateOutput2(min2);
                // Values of 1000 or more keep only their last three digits with a final argument
                // of 3, so 1234 writes 234. Smaller values use 2 when the quaternary channel is
                // below its limit or flagK is set, and 1 otherwise.
                if (min3 >= 1000) {
                    final SegmentDisplayWriter encoder10 = owner8.encoder;
                    encoder10.writeThreeDigits(min3 % 1000, 3);
                }
                else {
                    final SegmentDisplayWriter encoder11 = owner8.encoder;
                    final MultiRoleHelper channels3 = owner8.channels;
                    int n15;
                    if (!((MilestoneState) channels3.quaternary).belowLimit && !owner8.flagK) {
                        n15 = 1;
                    }
                    else {
                        n15 = 2;
                    }
                    encoder11.writeThreeDigits(min3, n15);
                }
                break;
            }
            case 8: {
                final CyclingComputer2 owner9 = this.owner;
                CyclingComputer2.updateTrend(owner9, 0);
                CyclingComputer2.updateDisplay(owner9);
                // Elapsed milliseconds are rounded to the nearest second and capped at 99999 s
                // before splitting, so the hours part never exceeds 27.
                final long n16 = (owner9.elapsedMs + 500L) / 1000L;
                final float n17 = 99999.0f;
                final long min4 = Math.min(n16, (long) n17);

                final int i2 = (int)(min4 % 60L);

                long n18 = min4 / 60L;
                final int j2 = (int)(n18 % 60L);

                n18 /= 60L;
                final int k = (int)n18;

                final SegmentDisplayWriter display5 = owner9.encoder;
                final int n19 = k;
                final int n20 = j2 * 100;
                // Packs hours, minutes and seconds into decimal places. 3661499 ms rounds to 3661
                // s, which is 1 h 1 min 1 s and writes 10101.
                final int n21 = n19 * 10000 + n20;
                final int n22 = i2;
                final int n23 = 1;
                final int n24 = 2;
                display5.writeNumber(true, n21 + n22, n24, n23);

                owner9.encoder.setIconBits(23, 1);
                owner9.encoder.setIconBits(34, 1);
                break;
            }
            case 9: {
                final CyclingComputer2 owner10 = this.owner;
                CyclingComputer2.updateTrend(owner10, 0);
                owner10.encoder.setIconBits(16, 1);
                final MultiRoleHelper channels4 = owner10.channels;
                if (!((MilestoneState) channels4.tertiary).enabled && !((MilestoneState) channels4.secondary).enabled) {
                    owner10.updateSpeed();
                    owner10.encoder.setIconBits(27, 1);
                    final int n25 = (int)(owner10.convertSpeed(((MilestoneState) owner10.channels.primary).tertiaryValue) * 10.0f);
                    final SegmentDisplayWriter encoder12 = owner10.encoder;
                    int n26;
                    if (((MilestoneState) owner10.channels.primary).belowLimit) {
                        n26 = 2;
                    }
                    else {
                        n26 = 1;
                    }
                    encoder12.writeNumber(false, n25, 1, n26);
                }
                else {
                    final int mode2 = owner10.getMode();
                    final MultiRoleHelper channels5 = owner10.channels;
                    final SegmentDisplayWriter encoder13 = owner10.encoder;
                    if (mode2 == 3) {
                        encoder13.setIconBits(18, 1);
                        final SegmentDisplayWriter encoder14 = owner10.encoder;
                        final MilestoneState tertiary = (MilestoneState) channels5.tertiary;
                        final float e = tertiary.tertiaryValue;
                        int n27;
                        if (tertiary.belowLimit) {
                            n27 = 2;
                        }
                        else {
                            n27 = 1;
                        }
                        encoder14.writeValue(false, (int)e, 0, n27);
                    }
                    else if (mode2 == 2) {
                        encoder13.setIconBits(19, 1);
                        final SegmentDisplayWriter encoder15 = owner10.encoder;
                        final MilestoneState secondary = (MilestoneState) channels5.secondary;
                        final float e2 = secondary.tertiaryValue;
                        int n28;
                        if (secondary.belowLimit) {
                            n28 = 2;
                        }
                        else {
                            n28 = 1;
                        }
                        encoder15.writeValue(false, (int)e2, 0, n28);
                    }
                    else {
                        final SegmentDisplayWriter encoder16 = owner10.encoder;
                        int n29;
                        if (!owner10.useImperial) {
                            n29 = 1;
                        }
                        else {
                            n29 = 0;
                        }
                        encoder16.setIconBits(20, n29);
                        owner10.encoder.setIconBits(21, 1);
                        final SegmentDisplayWriter encoder17 = owner10.encoder;
                        final int n30 = (int)(owner10.convertSpeed(((MilestoneState) channels5.primary).tertiaryValue) * 10.0f);
                        final MilestoneState primary = (MilestoneState) channels5.primary;
                        int n31;
                        if (primary.belowLimit) {
                            n31 = 2;
                        }
                        else {
                            n31 = 1;
                        }
                        encoder17.writeValue(false, n30, 1, n31);
                    }
                    final CyclingComputer2 owner11 = this.owner;
                    CyclingComputer2.updateOutputs(owner11, (int) owner11.convertSpeed(((MilestoneState) owner11.channels.primary).tertiaryValue), Math.min((int) ((MilestoneState) owner11.channels.tertiary).tertiaryValue, 199), (int)Math.min((int)((MilestoneState) owner11.channels.secondary).tertiaryValue, 199));
                }
                break;
            }
            case 10: {
                final CyclingComputer2 owner12 = this.owner;
                CyclingComputer2.updateTrend(owner12, 0);
                CyclingComputer2.updateDisplay(owner12);
                double min5;
                // Imperial shows lastTime and metric shows startTime, both divided by 1e6 and
                // capped at 99999.
                if (owner12.useImperial) {
                    min5 = owner12.lastTime;
                }
                else {
                    min5 = owner12.startTime;
                }
                final float min6 = Math.min((float)(min5 / 1E06), 99999.0f);
                float n32;
                int n33;
                // Below 10000 the value is scaled by ten and passed with 1, so 1234.56 writes
                // 12345. From 10000 up it is written whole with 0.
                if (min6 >= 10000.0f) {
                    n32 = min6;
                    n33 = 0;
                }
                else {
                    n32 = min6 * 10.0f;
                    n33 = 1;
                }
                final SegmentDisplayWriter encoder18 = owner12.encoder;
                final int n34 = (int) n32;
                int n35 = n33;
                int n36 = 1;
                encoder18.writeNumber(false, n34, n35, n36);
                owner12.encoder.setIconBits(22, 1);
                break;
            }
            case 11: {
                final CyclingComputer2 owner13 = this.owner;
                CyclingComputer2.updateTrend(owner13, 0);
                CyclingComputer2.updateDisplay(owner13);
                float min7;
                if (owner13.useImperial) {
                    // distanceValue is divided by 1609.344 in imperial and by 1000 otherwise,
                    // capped at 999.99, then scaled by 100. A metric 12345 gives 12.345 and writes
                    // 1234.
                    min7 = 1609.344f;
                }
                else {
                    min7 = 1000.0f;
                }
                final float min8 = Math.min(owner13.distanceValue / min7, 999.99f);

                final SegmentDisplayWriter encoder19 = owner13.encoder;
                encoder19.writeNumber(false, (int)(min8 * 100.0f), 2, 1);
                owner13.encoder.setIconBits(25, 1);
                break;
            }
            // Unlisted modes, including 0 and anything above 11, draw PATTERN_A with the
            // battery-dependent mode bits and run applyFlags before updateIndicators. Unlike modes
            // 1 and 2, they leave byte 23 untouched.
            default: {
                final CyclingComputer2 owner14 = this.owner;
                owner14.encoder.setDefaultMode();
                owner14.encoder.setModeBits(owner14.flagT ? 2 : 1);
                owner14.encoder.clearAllSegments();
                owner14.encoder.clearHeader();
                System.arraycopy(SegmentDisplayWriter.PATTERN_A, 0, owner14.encoder.buffer, 5, 5);
                owner14.encoder.clearLowerRegion();
                owner14.encoder.clearSecondaryIcons();
                CyclingComputer2.applyFlags(owner14);
                owner14.updateIndicators();
            }
        }
    }

    @Override
    public void onStop() {
        // No mode does any work when the state stops.
        switch (this.mode) {
            default:
        }
    }

    @Override
    public void onButton(final ButtonAction2 buttonAction2) {
        // Modes 1 and 2 ignore all buttons. Other modes react only to Pressed1Sec, which
        // ButtonReceiver sends once a hold passes 900 ms, by pausing the packet sender.
        switch (this.mode) {
            case 1:
            case 2: {
                break;
            }
            default: {
                if (buttonAction2 == ButtonAction2.Pressed1Sec) this.owner.packetSender.onPause();
            }
        }
    }

    /**
     * Maps 3 to screenQ, 4 to screenS, 5 to screenL, 6 to elapsedTimeMode, 7 to screenP, 8 to
     * screenM, 9 to screenT and 10 to screenU. Every other mode, including 1, 2 and 11, maps to
     * screenR.
     */
    public ScreenController selectModule() {
        CyclingComputer2 owner;
        switch (mode) {
            default: {
                owner = this.owner;
                return owner.screenR;
            }
            case 10: {
                owner = this.owner;
                return owner.screenU;
            }
            case 9: {
                owner = this.owner;
                return owner.screenT;
            }
            case 8: {
                owner = this.owner;
                return owner.screenM;
            }
            case 7: {
                owner = this.owner;
                return owner.screenP;
            }
            case 6: {
                owner = this.owner;
                return owner.elapsedTimeMode;
            }
            case 5: {
                owner = this.owner;
                return owner.screenL;
            }
            case 4: {
                owner = this.owner;
                return owner.screenS;
            }
            case 3: {
                owner = this.owner;
                return owner.screenQ;

            }
        }
    }

    @Override
    public void onStart(DeviceState s) {
        // Entering any mode other than 1 and 2 drops pending alerts by clearing flags W, X, Y and
        // Z and the missed call.
        switch (this.mode) {
            case 1:
            case 2: {
                break;
            }
            default: {
                // The previous state s is not read.
                CyclingComputer2 computer = this.owner;
                computer.flagW = false;
                computer.flagX = false;
                computer.flagY = false;
                computer.flagZ = false;
                computer.missedCall = false;
            }
        }
    }
}
