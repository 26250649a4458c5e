/*
 * Implements a StopwatchState for a CyclingComputer, with mode picking the behaviour: entering a
 * state sets the idle, recording and paused flags in controller.packetState, button presses in
 * mode 3 and the default branch are passed to controller.listener, and a default-mode transition
 * resets the controller and releases its lock. Mode 0 does nothing in any callback, and mode 1
 * only sets its flags on entry.
 */
package app.cycling.core;

import android.os.SystemClock;

import com.fenmeno.cycling.service.LoggerService;

public final class RideStateAdapter implements StopwatchState {
    public final CyclingComputer controller;
    public final int mode;

    public RideStateAdapter(CyclingComputer controller, final int mode) {
        this.mode = mode;
        this.controller = controller;
    }

    private final void pauseTimer() {

    }

    private final void stopTimer() {

    }

    private final void resumeTimer() {

    }

    private final void attachListener(StopwatchState state) {

    }

    private final void handleEvent(ButtonAction action) {

    }

    private final void handleButton(ButtonAction button) {

    }

    @Override
    public void onEnter() {
        switch (mode) {
            case 0: {
                break;
            }
            case 1: {
                controller.packetState.idle = true;
                controller.packetState.recording = false;
                controller.packetState.paused = false;
                break;
            }
            // Listed before case 3, yet a switch checks every case label first, so this branch
            // runs for each mode other than 0, 1 and 3 and marks the ride as recording.
            default: {
                controller.packetState.idle = false;
                controller.packetState.recording = true;
                controller.packetState.paused = false;
                break;
            }
            case 3: {
                controller.packetState.idle = false;
                controller.packetState.recording = false;
                controller.packetState.paused = true;
                break;
            }
        }
    }

    @Override
    public void onExit() {
        switch (mode) {
            case 0: {
                break;
            }
            case 1: {
                final LoggerService logger = controller.context;
                break;
            }
            default: {
                return;
            }
        }
    }

    @Override
    public void onButton(ButtonAction action) {
        switch (mode) {
            case 0: {
                break;
            }
            case 1: {
                break;
            }
            default: {
                // In this state only Pause does anything, and it calls onClear.
                if (action == ButtonAction.Pause) {
                    controller.listener.onClear();
                }
                break;
            }
            case 3: {
                // In mode 3 Pause calls onStart and Reset calls onPause; Mode and Lap are ignored.
                if (action == ButtonAction.Pause) {
                    controller.listener.onStart();
                } else if (action == ButtonAction.Reset) {
                    controller.listener.onPause();
                }
                break;
            }
        }
    }

    @Override
    public void onTransition(StopwatchState next) {
        switch (mode) {
            case 0: {
                break;
            }
            case 1: {
                final LoggerService logger = controller.context;
                break;
            }
            default: {
                // resetAll runs on every default-mode transition; after it, a held lock is cleared
                // in both the controller and the packet, and lastPressTime is stamped with
                // elapsedRealtime, which keeps counting during deep sleep.
                CyclingComputer.resetAll(controller);
                if (controller.locked) {
                    controller.packetState.locked = false;
                    controller.locked = false;
                    controller.lastPressTime.set(SystemClock.elapsedRealtime());
                }
                break;
            }
            case 3: {
                final LoggerService logger = controller.context;
                break;
            }
        }
    }
}
