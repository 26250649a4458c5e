/*
 * Turns each location fix into the logger service's shared state and rebroadcasts it. A fix is
 * used only if its accuracy is unknown, or is at most 1000 m and comes with speed, altitude or an
 * accuracy within 25 m, and if it is no more than 60 s old. A fix that passes gets its altitude
 * shifted by a cached offset. It then updates the trip data, the start mark, the auto-lap bearing
 * tracker, the milestone, the latest packet with a 0 to 100 signal level, and the speed and
 * distance triple, each under its own lock, and is finally posted locally as
 * ACTION_PACKET_LOCATION.
 */
package app.broadcast;

import android.content.Intent;
import android.location.Location;

import com.fenmeno.cycling.service.LoggerService;
import com.fenmeno.cycling.type.LocationMark;
import com.google.android.gms.location.LocationListener;

import app.sensor.Milestone;
import app.trip.AutoLapDetector;

public final class LocationUpdateListener implements LocationListener {

    public final LoggerService service;

    public LocationUpdateListener(LoggerService service) {
        this.service = service;
    }

    @Override
    public final void onLocationChanged(Location location) {
        float accuracy = location.hasAccuracy() ? location.getAccuracy() : Float.NaN;
        // Example: 30 m with neither speed nor altitude fails, 30 m with altitude passes, 1200 m
        // always fails, and an unknown (NaN) accuracy always passes.
        if (Float.isNaN(accuracy) || accuracy <= 1000.0f && (location.hasSpeed() || location.hasAltitude() || accuracy <= 25.0f)) {
            // Fixes stamped more than 60000 ms before the wall clock are dropped; a future-dated
            // fix gives a negative age and passes.
            if (System.currentTimeMillis() - location.getTime() <= 60000L) {
                double lat = location.getLatitude();
                double lon = location.getLongitude();
                float alt = location.hasAltitude() ? (float) location.getAltitude() : Float.NaN;
                float bearing = location.hasBearing() ? location.getBearing() : Float.NaN;
                LoggerService svc = this.service;
                // The offset is computed once, from the first fix that has an altitude, and its
                // result is cached in lastValue while that stays non-NaN.
                if (Float.isNaN(svc.lastValue) && !Float.isNaN(alt)) {
                    svc.lastValue = LoggerService.nearestMarkDistance(svc, lat, lon, alt);
                }
                // Example: altitude 120 with offset -5 gives 115; with no offset or no altitude,
                // dist is the raw altitude, which may be NaN.
                float dist = (Float.isNaN(svc.lastValue) || Float.isNaN(alt)) ? alt : alt + svc.lastValue;
                synchronized (svc.currentTripData) {
                    svc.currentTripData.gpsPower = accuracy;
                    svc.currentTripData.altitude = dist;
                    AutoLapDetector ms = svc.autoLapDetector;
                    // The heading is read before this fix updates the tracker below, so it
                    // reflects the bearing as of the previous fix.
                    svc.currentTripData.heading = ms.startBearing;
                    svc.currentTripData.goalMarkBearing = 0.0F;
                    svc.currentTripData.startMarkDistance = 0.0F;
                    svc.currentTripData.startMarkBearing = 0.0F;
                    svc.currentTripData.goalMarkDistance = 0.0F;
                }
                synchronized (svc.altitudeHolder) {
                    svc.altitudeHolder.altitude = dist;
                }
                // A fix at exactly (0,0) is treated as having no position and never places the
                // start mark.
                if (location.getLatitude() != 0.0 || location.getLongitude() != 0.0) {
                    // Bit 0x40 of recordOptions records that the start mark is placed, so the mark
                    // is added once; any mark equal to it is removed first.
                    if ((svc.recordOptions & 0x40) == 0) {
                        LocationMark startMark = new LocationMark();
                        startMark.name = "start";
                        startMark.latitude = lat;
                        startMark.longitude = lon;
                        svc.autoLapDetector.marks.remove(startMark);
                        svc.autoLapDetector.marks.add(startMark);
                    }
                    svc.recordOptions |= 0x40;
                }
                AutoLapDetector tracker = svc.autoLapDetector;
                if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
                    Location anchor = tracker.startLocation;
                    Location current = tracker.goalLocation;
                    // On the first fix the anchor is created at this position and the bearing
                    // starts at 0; goalLocation must already be non-null here.
                    if (anchor == null) {
                        (tracker.startLocation = new Location("")).setLatitude(lat);
                        tracker.startLocation.setLongitude(lon);
                        current.setLatitude(lat);
                        current.setLongitude(lon);
                        tracker.startBearing = 0.0F;
                        tracker.updateMarks();
                    } else {
                        current.setLatitude(lat);
                        current.setLongitude(lon);
                        // the bearing only moves on once the fix is more than 10 m from the anchor
                        if (tracker.startLocation.distanceTo(current) > 10.0) {
                            tracker.updateMarks();
                            // The bearing runs from the old anchor to the new fix, and only then
                            // does the anchor move, so each bearing spans a leg longer than 10 m.
                            tracker.startBearing = tracker.startLocation.bearingTo(current);
                            tracker.startLocation.setLatitude(lat);
                            tracker.startLocation.setLongitude(lon);
                        } else {
                            tracker.updateMarks();
                        }
                    }
                }
                // lastX is the distance from the previous accepted fix, or 0 for the first; the
                // milestone is updated only when a previous fix exists.
                float lastX = 0.0F;
                if (svc.lastLocation != null) {
                    lastX = svc.lastLocation.distanceTo(location);
                    Milestone milestone = svc.milestone;
                    synchronized (milestone) {
                        milestone.latitude = lat;
                        milestone.longitude = lon;
                        milestone.altitude = dist;
                    }
                }
                synchronized (svc.latestPacket) {
                    svc.latestPacket.latitude = lat;
                    svc.latestPacket.longitude = lon;
                    svc.latestPacket.altitude = location.hasAltitude() ? dist : Double.NaN;
                    // maps the accuracy in metres to a signal level from 0 to 100
                    int level = 0;
                    // Worked values: 2 m gives 19+67=86, 7 m gives 19+34=53, 55 m gives 16+1=17, 0
                    // m gives 100, and over 100 m or unknown gives 0.
                    if (!Float.isNaN(accuracy)) {
                        if (accuracy <= 5.0F) {
                            level = (int) ((5.0F - accuracy) * 33.0F / 5.0F) + 67;
                        } else if (accuracy <= 10.0F) {
                            level = (int) ((10.0F - accuracy) * 33.0F / 5.0F) + 34;
                        } else if (accuracy <= 100.0F) {
                            level = (int) ((100.0F - accuracy) * 33.0F / 90.0F) + 1;
                        }
                    }
                    svc.latestPacket.accuracy = level;
                }
                FloatTriple contentView = svc.deviceTable.triple;
                synchronized (contentView) {
                    float speed = location.getSpeed();
                    // Speeds under 0.8333 m/s (3 km/h) count as stopped, and distance is added to
                    // both totals only while moving.
                    if (speed < 0.8333333F) {
                        speed = 0.0F;
                    }
                    contentView.current = speed;
                    if (speed > 0.0F) {
                        contentView.accumulated += lastX;
                        contentView.offset += lastX;
                    }
                }
                // Stored after the distance step, so the next fix is measured from this one.
                svc.lastLocation = location;
                Intent intent = new Intent("ACTION_PACKET_LOCATION");
                intent.putExtra("location", location);
                AndroidCompatHelper.getLocalBroadcaster(svc).sendBroadcast(intent);
            }
        }
    }
}
