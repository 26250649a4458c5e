/*
 * For every mark in marks, measures its bearing from startLocation, taken relative to startBearing
 * and wrapped to be non-negative, and its distance from goalLocation. A "start" or "goal" mark has
 * these two values stored in the owning LoggerService's currentTripData, while a "lap" mark can
 * add a lap while recording with auto lap enabled in mode 2. The call does nothing when context is
 * null, and the three Location fields must be non-null because each pass dereferences them.
 */
package app.trip;

import android.location.Location;

import app.broadcast.DispatchHandler;
import app.cycling.callback.ServiceCallback;
import com.fenmeno.cycling.service.LoggerService;
import com.fenmeno.cycling.type.AutoLap;
import com.fenmeno.cycling.type.LocationMark;
import app.sensor.CurrentTripData;

import java.util.HashSet;

public final class AutoLapDetector {
    public HashSet marks;
    public Location startLocation;
    public Location goalLocation;
    /**
     * Scratch Location overwritten with each mark's latitude and longitude, so one object serves
     * every mark in the loop.
     */
    public Location markLocation;
    public float startBearing;
    public DispatchHandler context;

    public final void updateMarks() {
        DispatchHandler context;
        if ((context = this.context) != null) {
            this.startLocation.bearingTo(this.goalLocation);
            for (LocationMark mark : (HashSet<LocationMark>) this.marks) {
                this.markLocation.setLatitude(mark.latitude);
                this.markLocation.setLongitude(mark.longitude);
                this.startLocation.distanceTo(this.markLocation);
                float bearingStart = this.startLocation.bearingTo(this.markLocation);
                float distGoal = this.goalLocation.distanceTo(this.markLocation);
                this.goalLocation.bearingTo(this.markLocation);
                float relStart = 0.0F;
                // Location.bearingTo gives degrees in -180..180, so the difference can be
                // negative: a bearing of -45 with startBearing 90 gives -135, and adding 360 makes
                // it 225.
                float relBearingStart = bearingStart - (float) this.startBearing;
                if (relBearingStart < relStart) {
                    relBearingStart += (float) 360;
                }

                relStart = relBearingStart;
                if ("start".equals(mark.name)) {
                    // Holding the lock on currentTripData makes a mark's bearing and distance
                    // change together for code that reads them under the same lock.
                    synchronized(((LoggerService) context.owner).currentTripData) {
                        CurrentTripData trip = ((LoggerService) context.owner).currentTripData;
                        trip.startMarkBearing = relStart;
                        trip.startMarkDistance = distGoal;
                        continue;
                    }
                }

                if ("goal".equals(mark.name)) {
                    synchronized(((LoggerService) context.owner).currentTripData) {
                        CurrentTripData trip = ((LoggerService) context.owner).currentTripData;
                        trip.goalMarkBearing = relStart;
                        trip.goalMarkDistance = distGoal;
                        continue;
                    }
                }

                if ("lap".equals(mark.name) && ((LoggerService) context.owner).recording) {
                    AutoLap autoLap = ((LoggerService) context.owner).autoLap;
                    if (autoLap.enabled && autoLap.mode == 2) {
                        ServiceCallback callback = (ServiceCallback) context.payload;
                        // Fire a lap within 50 m of a lap mark; re-arm once farther than 100 m
                        if (callback.flag) {
                            // Between 50 and 100 m the flag keeps its value, so a distance
                            // hovering near one threshold cannot fire repeated laps.
                            if ((float) 100 < distGoal) {
                                callback.flag = false;
                            }
                        } else if ((float) 50 > distGoal) {
                            // Setting the flag before addLap stops later calls that are still
                            // within 50 m from adding another lap until the distance has exceeded
                            // 100 m.
                            callback.flag = true;
                            ((LoggerService) context.owner).addLap(1, false);
                        }
                    }
                }
            }

        }
    }
}
