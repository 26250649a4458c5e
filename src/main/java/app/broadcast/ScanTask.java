/*
 * Drives periodic sensor scanning for a LoggerService on each scheduled run, using
 * service.scanTick as a shared countdown. While scanTick is nonzero it only advances and wraps at
 * s_longInterval / 1000 runs. When it reaches 0, connect mode starts a Find scan if none is
 * running. Otherwise the task compares the sensors linked through secondary connections with the
 * registered sensors, and on a mismatch drops idle links and starts a Connect scan. Outside
 * connect mode every run also calls touchConnections.
 */
package app.broadcast;

import com.fenmeno.cycling.service.LoggerService;

import java.util.ArrayList;
import java.util.Iterator;

import app.ble.GattManager;
import app.ble.GattConnection;
import app.ble.ScanMode;

public final class ScanTask implements Runnable {
    public final LoggerService service;
    public final boolean connectMode;
    /**
     * The first run resets scanTick to 0, so a new task starts with a check instead of inheriting
     * a count.
     */
    public boolean started;

    public ScanTask(LoggerService service, boolean connectMode) {
        this.service = service;
        this.connectMode = connectMode;
        this.started = false;
    }

    @Override
    public final void run() {
        Thread.currentThread().setName("LoggerService.Scan");
        if (!this.started) {
            this.started = true;
            this.service.scanTick = 0;
        }
        if (this.service.scanTick == 0) {
            if (this.connectMode) {
                GattManager manager = this.service.mSensorManager;
                long timeout = LoggerService.s_shortInterval;
                if (!manager.scanning) {
                    manager.mode = ScanMode.Find;
                    manager.startScan(timeout);
                    // Advancing to 1 delays the next check by a full cycle; for example, with
                    // s_longInterval 10000, ticks 1 to 9 pass before the counter wraps to 0. If a
                    // scan is already running, the tick stays 0 and the check repeats on the next
                    // run.
                    this.service.scanTick = (int) ((this.service.scanTick + 1) % (LoggerService.s_longInterval / 1000));
                } else {
                    this.service.scanTick = 0;
                }
            } else {
                GattManager manager = this.service.mSensorManager;
                long timeout = LoggerService.s_shortInterval;
                boolean busy = manager.scanning;
                if (!busy) {
                    int connectedMask = 0;
                    if (!busy) {
                        ArrayList gattConnections = (ArrayList) manager.connections.secondary;
                        synchronized (gattConnections) {
                            Iterator it = gattConnections.iterator();
                            while (it.hasNext()) {
                                GattConnection gattConnection = (GattConnection) it.next();
                                // Each secondary connection sets the bit of its sensor id;
                                // negative ids are skipped.
                                int index = GattManager.getSensorIdForSide(gattConnection.mode, gattConnection.sensorName);
                                if (index >= 0) {
                                    connectedMask |= 1 << index;
                                }
                            }
                        }
                    }
                    // Only a mismatch with the registered sensors triggers a disconnect of the idle
                    // links and a Connect scan. When they match, the tick stays 0 and the check
                    // repeats every run.
                    if (connectedMask != manager.getRegisteredSensorMask()) {
                        manager.disconnectIdle();
                        if (!manager.scanning) {
                            manager.mode = ScanMode.Connect;
                            manager.startScan(timeout);
                        }
                        this.service.scanTick = (int) ((this.service.scanTick + 1) % (LoggerService.s_longInterval / 1000));
                    } else {
                        this.service.scanTick = 0;
                    }
                } else {
                    this.service.scanTick = 0;
                }
            }
        } else {
            this.service.scanTick = (int) ((this.service.scanTick + 1) % (LoggerService.s_longInterval / 1000));
        }
        if (!this.connectMode) {
            // Runs on every run outside connect mode, whatever the state of the countdown.
            this.service.mSensorManager.touchConnections();
        }
    }
}
