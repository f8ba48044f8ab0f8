/*
 * Follows GPS fixes, keeps a working set of database points around the vehicle, and decides on
 * each fix which of them should raise an alert, handing a sorted list to the service's alert
 * manager. start() opens the database and may launch a TelemetryCollector; its result reaches
 * onResult(), which calls loadFrom() to run an UpdateTask, and onProgress() status 6 reopens the
 * database. onLocation() drives each fix: it derives and damps the heading, lets updatePoints()
 * reload candidates, filters them by distance, angle and speed into alerts, and sends the sorted
 * alerts on. Below 5 km/h only collectNearby() runs, and pickClosest() can keep a passed point
 * alive. The static currentSpeed, heading and reloadPending are shared by every instance.
 */
package com.solvalix.estrelka;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.solvalix.util.SpeedcamData;
import com.solvalix.util.GeoUtils;
import com.solvalix.util.ProgressListener;
import com.solvalix.util.TrackStore;
import com.solvalix.util.UpdateTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class SpeedCameraTracker implements ResultCallback, ProgressListener {

    /**
     * Speed in km/h, truncated from the fix speed in m/s; stays -1 until the first fix arrives.
     */
    static int currentSpeed = -1;
    /**
     * Damped heading in degrees, kept in [0, 360) once computed; -1 until two fixes have been
     * seen.
     */
    static double heading = -1.0;

    GPSService gpsService;
    SpeedcamData database;
    TelemetryCollector updater;
    UpdateTask loadTask;
    /**
     * Points loaded from the database near lastLatitude/lastLongitude; onLocation and
     * collectNearby iterate it while holding its own lock.
     */
    ArrayList<GpsData> candidates;
    /**
     * Rebuilt on every fix and handed to the alert manager; updatePoints also keeps any candidate
     * that is still in this list.
     */
    ArrayList<GpsData> alerts;
    /**
     * -199 means "no position yet"; the checks compare against -180, so any real coordinate
     * passes.
     */
    double latitude = -199;
    double longitude = -199;
    int accuracy = 10000;
    TrackRegistry trackRegistry;
    /**
     * Starts as the refresh interval and is forced to 0 when database.l() returns less than 1 or
     * loadTimeSec has passed; many later checks treat it as an on/off switch.
     */
    int refreshCount = 0;
    /**
     * Seconds since the epoch; start() multiplies it by 1000L so the comparison is done in long
     * milliseconds.
     */
    int loadTimeSec = 0;
    int[] typeFilter = null;
    RadarTypeRegistry typeMap = null;
    /**
     * Previous fix, used only to compute the bearing of travel.
     */
    double prevLatitude = -199;
    double prevLongitude = -199;
    /**
     * Position where candidates were last reloaded; updatePoints measures the 3071 m reload
     * distance from here.
     */
    double lastLatitude = -199;
    double lastLongitude = -199;
    /**
     * Heading stored only while faster than 10 km/h; collectNearby treats -1 as unknown and skips
     * its heading test.
     */
    double lastBearing = -1;
    /**
     * Set when a database select fails or a new database has been loaded, so that the next fix
     * reloads candidates.
     */
    static boolean reloadPending = false;
    /**
     * Counts consecutive clamped heading steps in one direction, positive for increasing heading;
     * kept between -3 and 3.
     */
    int turnCount = 0;
    double previousHeading = -1;
    /**
     * 1 - candidates/300, floored at 0.7; for example 60 candidates give 0.8. It narrows the angle
     * limits when many points are loaded.
     */
    double densityFactor = 1.0;
    int dayOfWeek = 0;
    GpsData closestPoint = null;
    /**
     * Derived in start() from tagByte and compared with checkByte to choose how the alert distance
     * is computed.
     */
    byte vehicleType = 0;
    /**
     * True once start() has opened the database and the tracker follows fixes.
     */
    boolean ready = false;

    /**
     * Only stores the arguments; start() must run to open the database and create the alerts list,
     * without which onLocation returns before producing alerts.
     */
    SpeedCameraTracker(GPSService parent, int refreshInterval, int dbAge, int[] filteredTypes) {
        gpsService = parent;
        refreshCount = refreshInterval;
        loadTimeSec = dbAge;
        typeFilter = filteredTypes;
    }

    /**
     * Opens the database, decides whether refreshing stays on, may start the collector, then takes
     * the type map, track registry and starting position from the service.
     */
    void start() {
        if (gpsService == null)
            return;
        if (alerts == null)
            alerts = new ArrayList<GpsData>(5);
        // Taken once here and passed to every checkTrigger call, so it does not change while the
        // tracker runs.
        dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        database = new SpeedcamData(gpsService);
        if (database == null) {
            gpsService.stopSelf();
            return;
        }
        if (database != null) {
            if (database.l(gpsService.deviceId, gpsService.secondaryConfig) < 1)
                refreshCount = 0;
        }
        // When the stored time is already in the past, refreshing is switched off for this run.
        if (loadTimeSec * 1000L < System.currentTimeMillis())
            refreshCount = 0;
        if (!database.isUpToDate(3)) {
            // The collector starts only when refreshing is on, autostart has finished and the
            // network is up. Otherwise the service stops unless database.isUpToDate(20) holds.
            if ((refreshCount > 0) && (gpsService.autostartDone) && ThisApp.isNetworkAvailable(false)) {
                try {
                    // Any running collector is stopped first, so only one collector reports to
                    // onResult at a time.
                    if (updater != null)
                        updater.stop();
                    updater = null;
                    updater = new TelemetryCollector(gpsService, this);
                    updater.start();
                } catch (Exception e) {
                }
            } else if (!database.isUpToDate(20)) {
                ThisApp.showErrorToast(R.string.db_EmptyOrOld);
                gpsService.stopSelf();
                return;
            }
        }
        typeMap = ((ThisApp)gpsService.getApplicationContext()).replaceHelper();
        trackRegistry = new TrackRegistry(this);
        // Maps tagByte by a fixed rule: values whose tb - 25 is below 33 get 68 added, the rest
        // lose 25. For example 40 gives 108 and 100 gives 75.
        int tb = gpsService.tagByte;
        if ((tb - 25) < 33)
            tb = tb + 68;
        else
            tb = tb - 25;
        vehicleType = (byte)tb;
        // Starting position comes from the service; prevLatitude stays unset, so the first fix in
        // onLocation only seeds the bearing.
        latitude = gpsService.lastLatitude;
        longitude = gpsService.lastLongitude;
        if (database != null)
            database.setTypeFilter(typeFilter);
        lastBearing = -1;
        ready = true;
    }

    /**
     * Stops tracking and writes pending statistics; after this, updatePoints finds no database and
     * keeps reloadPending set until the database is reopened.
     */
    void release() {
        ready = false;
        if (candidates != null) {
            TrackStore store = new TrackStore(gpsService);
            for (GpsData d : candidates) {
                // Only points that recorded an over-speed in markShown have a trigger speed and
                // time; reset() clears them so they are not written twice.
                if ( (d != null) && (gpsService.statsEnabled > 0) && (d.triggerSpeed > 0) && (d.triggerTime > 0) ) {
                    // The record stores the tracker's current position, not the point's own
                    // coordinates.
                    store.writeRecord(d.triggerTime, latitude, longitude, d.type, d.refSpeed, d.triggerSpeed, d.triggerDistance);
                    d.reset();
                }
            }
        }
        lastBearing = -1;
        if (candidates != null) {
            candidates.clear();
        }
        candidates = null;
        if (trackRegistry != null) {
            trackRegistry.clear();
        }
        trackRegistry = null;
        if (database != null) {
            database.free();
        }
        database = null;
    }

    /**
     * Handles one fix: notifies listeners, updates heading, refreshes candidates, builds alerts
     * and passes them to the alert manager.
     */
    void onLocation(Location lastLocation) {
        if ((gpsService == null) || (lastLocation == null))
            return;

        latitude = lastLocation.getLatitude();
        longitude = lastLocation.getLongitude();
        // Converts m/s to km/h and truncates; for example 13.9 m/s gives 50.
        currentSpeed = (int) (3.6f * lastLocation.getSpeed());
        accuracy = (int) lastLocation.getAccuracy();
        // Listeners hear every fix, including the first one, before any filtering, while the list
        // is locked.
        if (gpsService.listeners != null) {
            synchronized (gpsService.listeners) {
                Iterator<GPSService.StateListener> iterator = gpsService.listeners.iterator();
                while (iterator.hasNext()) {
                    iterator.next().onPosition(latitude, longitude, currentSpeed, accuracy, gpsService.autoStopOnDelay);
                }
            }
        }
        // A heading needs two positions, so the first fix only stores the previous position and
        // returns.
        if ( (prevLatitude < -180) || (prevLongitude < -180) ) {
            prevLatitude = latitude;
            prevLongitude = longitude;
            return;
        }
        // The bearing can come back in [-180, 0); it is moved into [0, 360).
        heading = ThisApp.bearing(prevLatitude, prevLongitude, latitude, longitude);
        if ((heading >= -180.0) && (heading < 0.0))
            heading += 360.0;
        prevLatitude = latitude;
        prevLongitude = longitude;
        updatePoints();
        if ((candidates == null) || (alerts == null))
            return;
        alerts.clear();
        if (currentSpeed >= 5) {
            // damp sudden heading changes
            if (previousHeading >= 0) {
                // The change is wrapped into [-180, 180]; for example previous 350 and new 10 give
                // -340, which becomes 20.
                double df = heading - previousHeading;
                if (df > 180.0)
                    df = df - 360.0;
                if (df < -180.0)
                    df = df + 360.0;
                // A step above 7 degrees moves the heading only 7 degrees, for up to three steps
                // in a row in one direction; a fourth large step that way keeps the raw heading.
                // Example: previous 90, raw 120 gives 97 and turnCount 1. A reversal restarts the
                // count at 1 or -1, and a small step resets it to 0.
                if ((Math.abs(df) > 7.0)) {
                    if ((df > 0.0) && (turnCount >= 0) && (turnCount < 3)) {
                        turnCount++;
                        heading = previousHeading + 7.0;
                    }
                    if ((df > 0.0) && (turnCount < 0)) {
                        turnCount = 1;
                        heading = previousHeading + 7.0;
                    }
                    if ((df < 0.0) && (turnCount <= 0) && (turnCount > -3)) {
                        turnCount--;
                        heading = previousHeading - 7.0;
                    }
                    if ((df < 0.0) && (turnCount > 0)) {
                        turnCount = -1;
                        heading = previousHeading - 7.0;
                    }
                    if (heading >= 360.0)
                        heading = heading - 360.0;
                    if (heading < 0.0)
                        heading = heading + 360.0;
                } else
                    turnCount = 0;
            }
            previousHeading = heading;
            // Only headings above 10 km/h are trusted for lastBearing, which collectNearby uses
            // while slow.
            if (currentSpeed > 10)
                lastBearing = heading;
            GpsData point;
            if (candidates == null)
                return;
            synchronized (candidates) {
                // 400 m plus 14 m per km/h above 40; at 100 km/h it is 400 + 840 = 1240 m.
                int maxVisibleDistance = 400;
                if (currentSpeed > 40)
                    maxVisibleDistance += 14 * (currentSpeed - 40);
                boolean sync = false;
                for (int i = 0; i < candidates.size(); i++) {
                    point = candidates.get(i);
                    // Points marked matched -1 by updatePoints are skipped; points with matched
                    // above 0 count only when at least 20 km/h over their refSpeed.
                    if ((point == null) || (point.settings == null) || (point.matched < 0) ||
                            ((point.matched > 0) && (currentSpeed < point.refSpeed + 20))) {
                        continue;
                    }
                    // a linked point is processed again as its child
                    if (sync && (point.child != null)) {
                        // On the repeated visit of the same index, the child stands in for the
                        // parent and the flag is cleared.
                        point = point.child;
                        sync = false;
                    }
                    point.angleDiff = -1.0;
                    // Distance, bearing and angle are refreshed for every point that gets here,
                    // even those rejected just below.
                    point.distance = (int) ThisApp.distanceMeters(point.latitude, point.longitude, latitude,longitude);
                    point.bearingToAlert = ThisApp.bearing(latitude, longitude, point.latitude, point.longitude);
                    // align with moving vector
                    point.angleDiff = SpeedcamData.angleDiff(point.bearingToAlert, heading);
                    // Type 208 points are never alerted here; collectNearby handles them at low
                    // speed.
                    if ( (point.distance > maxVisibleDistance) || (point.type == 208) ) {
                        continue;
                    }
                    // For linked points of these types a child is created once, and i is
                    // decremented so the same index is visited again with the child. The parent
                    // still runs the remaining checks on this pass.
                    if ((point.linked > 0) && ((point.type == 192) || (point.type == 15) || (point.type == 68))) {
                        if (point.child == null)
                            point.child = new GpsData(point, 156);
                        sync = true;
                        i--;
                    }
                    if (currentSpeed < point.settings.minSpeed) {
                        continue;
                    }
                    if (point.distance >= point.settings.radius) {
                        continue;
                    }
                    // This is the allowed angle error and shrinks with distance; see
                    // computeAngleLimit. The point that raised the last alert gets the wider factor.
                    point.angleLimit = computeAngleLimit(point.distance, (gpsService.alertManager.lastAlertId == point.alertId), point.vehicleClass, gpsService.autoStopOnDelay);
                    // A kind-0 point lying more than 150 degrees off the heading is deactivated,
                    // but it still goes through the checks below on this fix.
                    if ((point.angleDiff > 150.0) && (point.type != 227) && (point.kind == 0))
                        point.deactivate();
                    // In motorcycle mode with refreshing on, kind-0 points of settings group 5001
                    // are skipped unless their type is 206.
                    if (GPSService.motoActive &&
                            (refreshCount > 0) &&
                            (point.type != 206) &&
                            (point.settings.group == 5001) &&
                            (point.kind == 0) ) {
                        continue;
                    }
                    boolean match = false;
                    if (database != null) {
                        // Only a return value of 1 from cameraAhead counts as a match; without a
                        // database nothing matches.
                        match = database.cameraAhead(point.distance, point.angleDiff, point.angleLimit, heading, point.bearing, point.direction) == 1;
                    }
                    if ((match) && (densityFactor < 0.93)) {
                        // with many points around, require a tighter angle match
                        int maxRadius = point.radius;
                        if (maxRadius < 300)
                            maxRadius = 300;
                        if ( ((point.kind == 1) || (point.vehicleClass > 5)) && (point.distance > maxRadius) ) {
                            match = false;
                        } else if (point.vehicleClass > 0) {
                            // The tolerance is 12.3 degrees, or 7.85 for classes 6 and 7, times
                            // sqrt(densityFactor); at 0.81 it is 12.3 × 0.9 = 11.07. Both the
                            // heading and the bearing to the point must be within it of the
                            // point's own bearing.
                            double fa = 12.3f;
                            if ((point.vehicleClass == 6) || (point.vehicleClass == 7))
                                fa = 7.85f;
                            double af = fa * Math.sqrt(densityFactor);
                            double ca = Math.abs(heading - (double) point.bearing);
                            if (ca > 180.0)
                                ca = 360.0 - ca;
                            double ba = Math.abs(point.bearingToAlert - (double) point.bearing);
                            if (ba > 180.0)
                                ba = 360.0 - ba;
                            match = (ca < af) && (ba < af);
                        }
                    }
                    // With refreshing off, these types match only within 192 m.
                    if ( (refreshCount < 1) &&
                            ((point.type == 192) || (point.type == 156) || (point.type == 16)) ) {
                        if (point.distance > 192)
                            match = false;
                    }
                    if (!match)
                        continue;
                    int dv = currentSpeed - point.refSpeed;
                    // Clearing lastSpokenMs lets the point be announced again once timeoutMs /
                    // repeat milliseconds have passed since it was last spoken, while more than 20
                    // km/h over refSpeed; with repeat 2 that is half of timeoutMs.
                    if ( (refreshCount > 1) &&
                            (point.settings.repeat > 0) &&
                            (gpsService.licensed) &&
                            (point.lastSpokenMs > 0) &&
                            (dv > 20) &&
                            (System.currentTimeMillis() - point.lastSpokenMs > RadarTypeSettings.timeoutMs / point.settings.repeat) )
                        point.lastSpokenMs = -1;
                    int dc;
                    // With a matching vehicleType the database computes the distance from the type
                    // radius, widened by 1.5 for wideRange points when under refSpeed. Otherwise
                    // the distance is fixed: at 90 km/h and 25 over it is 170, at 110 km/h and 30
                    // over it is 192.
                    if (vehicleType == gpsService.checkByte) {
                        dc = point.settings.radius;
                        if (point.wideRange && (dv < 0))
                            dc = (int) (dc * 1.5f);
                        dc = database.alertDistance(dv, point.radius, point.settings.scale, dc, point.lastSpokenMs);
                    } else {
                        dc = currentSpeed > 80 && dv > 20 ? 170 : 150;
                        if (currentSpeed > 100 && dv > 20)
                            dc = 192;
                    }
                    // Whatever branch ran, an alert distance is never below 150 m.
                    if (dc < 150)
                        dc = 150;

                    if (dc > point.distance) {
                        // The settings decide the final trigger, using speed, the day taken in
                        // start() and the onlyRated flag.
                        if (point.settings.checkTrigger(point, currentSpeed, dayOfWeek, gpsService.onlyRated)) {
                            // startDistance keeps the first trigger distance; lastDistance follows
                            // every later fix.
                            if (point.startDistance < 1)
                                point.startDistance = point.distance;
                            point.lastDistance = point.distance;
                            // warnDistance is the sort key in PointComparator; it never drops
                            // below 2.
                            point.warnDistance = point.distance - point.settings.sensitivity;
                            if (point.warnDistance < 2)
                                point.warnDistance = 2;
                            // Wrapped into [-180, 180]; a positive value means the point lies
                            // clockwise of the heading.
                            point.relativeBearing = point.bearingToAlert - heading;
                            if (point.relativeBearing > 180.0)
                                point.relativeBearing -= 360.0;
                            if (point.relativeBearing < -180.0)
                                point.relativeBearing += 360.0;
                            markShown(point);
                            alerts.add(point);
                            // When the parent is alerted while its child is queued, i++ cancels
                            // the earlier i--, so the child is not visited.
                            if (sync)
                                i++;
                            sync = false;
                        }
                    }
                }
            }
        } else {
            // While slow, the heading is not updated, only type 208 points are checked, and the
            // damping state is reset.
            collectNearby(lastLocation);
            previousHeading = -1;
            turnCount = 0;
        }
        // Only when licensed with refreshing on do the track registry and pickClosest see or
        // extend the alerts.
        if ( (gpsService.licensed) && (refreshCount > 0) ) {
            if (trackRegistry != null)
                trackRegistry.updateTracks(alerts, lastLocation);
            pickClosest();
        }
        if (alerts.size() > 0)
            Collections.sort(alerts, new PointComparator());
        if ( (gpsService != null) && (gpsService.alertManager != null) )
            gpsService.alertManager.updateAlerts(alerts);
    }

    /**
     * Keeps a close kind>0 point alerted after the main loop stops matching it, until the vehicle
     * is 128 m away.
     */
    private void pickClosest() {
        // The threshold is in metres against point distance: at 50 km/h it is 70 m, at 90 km/h it
        // is 90 m.
        int stp = Math.max(currentSpeed, 70);
        boolean hasWorth = false;
        for (GpsData d : alerts) {
            if ((d.kind > 0) && (d.distance < stp) && (d.type != 227) && (d.type != 208)) {
                hasWorth = true;
                // If several alerts qualify, the last one in list order becomes closestPoint.
                closestPoint = d;
            }
        }
        if (!hasWorth && (closestPoint != null)) {
            double dp = ThisApp.distanceMeters(closestPoint.latitude, closestPoint.longitude, latitude, longitude);
            // Within 128 m the distance shrinks as it is approached; once the point is being left
            // behind it is shown as passed, with distance 1 and startDistance 128.
            if (dp < 128.0) {
                if (closestPoint.distance > dp) {
                    closestPoint.distance = (int) dp;
                } else {
                    closestPoint.startDistance = 128;
                    closestPoint.distance = 1;
                    closestPoint.lastDistance = (int)dp;
                }
                if ( (closestPoint.matched >= 0) && ((closestPoint.matched <= 0) || (currentSpeed >= closestPoint.refSpeed + 20)) ) {
                    int overlap = closestPoint.settings.overSpeedAlert;
                    // An overSpeedAlert of -overSpeedOffset or lower turns off the speed condition.
                    if ( ((overlap <= -RadarTypeSettings.overSpeedOffset) || (currentSpeed >= closestPoint.refSpeed + overlap - closestPoint.delayOffset)) &&
                            (currentSpeed >= closestPoint.settings.minSpeed) && (alerts != null) ) {
                        alerts.add(0, closestPoint);
                    }
                }
            } else {
                // Beyond 128 m the point is deactivated and forgotten, so the next qualifying
                // alert can take its place.
                closestPoint.deactivate();
                closestPoint = null;
            }
        }
    }

    /**
     * At low speed, adds at most one type 208 point, and only when alerts is still empty; the
     * first candidate that passes all tests wins.
     */
    private void collectNearby(Location last) {
        if ( (alerts == null) || (alerts.size() >= 1) || (candidates == null) )
            return;
        synchronized (candidates) {
            double forwardHeading;
            int visibility, safeRadius;

            for (int i = 0; i < candidates.size(); i++) {
                GpsData source = candidates.get(i);
                if ((source == null) || (source.type != 208))
                    continue;

                RadarTypeSettings settings = (RadarTypeSettings) typeMap.getType(source.type);
                // Settings come from the type map; only enabled types and points with matched 0
                // are checked.
                if ((settings == null) || (source.matched != 0) || (settings.enabled != 1))
                    continue;

                visibility = (int)ThisApp.distanceBetween(source.toLocation(), last);
                if (visibility >= settings.radius)
                    continue;

                // The test radius is the point radius clamped to [30, 150] m.
                safeRadius = source.radius;
                if (safeRadius > 150)
                    safeRadius = 150;
                if (safeRadius < 30)
                    safeRadius = 30;
                // Points without a direction are taken as soon as the position is inside that
                // radius.
                if ((source.direction == 0) && (visibility < safeRadius)) {
                    alerts.add(source);
                    break;
                }
                // The far end of the test segment lies safeRadius along the reverse of the point's
                // bearing; for kind>0 the extra 180 brings it back to the bearing itself.
                forwardHeading = source.bearing + 180.0f;
                if (forwardHeading >= 360)
                    forwardHeading = forwardHeading - 360.0;
                // if relative to zero heading - invert
                if (source.kind > 0) {
                    forwardHeading = forwardHeading + 180;
                    if (forwardHeading >= 360)
                        forwardHeading = forwardHeading - 360;
                }
                Location destLoc = GeoUtils.destination(source.latitude, source.longitude, forwardHeading, safeRadius);

                double distance1, distance2, bearing1, bearing2, difference;
                double refLat = source.latitude;
                double refLong = source.longitude;

                // For direction 2 the near end is also moved safeRadius the other way, so the
                // segment runs both sides of the point.
                if (source.direction == 2) {
                    double backHeading = forwardHeading + 180;
                    if (backHeading >= 360)
                        backHeading -= 360;
                    Location refLoc = GeoUtils.destination(refLat, refLong, backHeading, safeRadius);
                    refLat = refLoc.getLatitude();
                    refLong = refLoc.getLongitude();
                }
                bearing1 = ThisApp.bearing(destLoc.getLatitude(), destLoc.getLongitude(), last.getLatitude(), last.getLongitude());
                bearing2 = ThisApp.bearing(last.getLatitude(), last.getLongitude(), refLat, refLong);
                distance1 = ThisApp.distanceMeters(destLoc.getLatitude(), destLoc.getLongitude(), last.getLatitude(), last.getLongitude());
                distance2 = ThisApp.distanceMeters(last.getLatitude(), last.getLongitude(), refLat, refLong);
                // A small angle means the position lies between the two ends rather than beside or
                // behind them.
                difference = SpeedcamData.angleDiff(bearing1, bearing2);
                // The detour over the segment length: with safeRadius 100, a position 10 m off the
                // middle of the segment is about 51 m from each end, so dg is about 2, under the
                // 20 m limit.
                double dg = distance2 + distance1 - (double) safeRadius;
                double df = -1;

                if (lastBearing >= 0) {
                    // For direction 2 either travel direction along the point's bearing is
                    // accepted; df stays -1 when no heading is known, so this test passes.
                    df = SpeedcamData.angleDiff(source.bearing, lastBearing);
                    if (source.direction == 2) {
                        double dr = source.bearing + 180.0f;
                        if (dr >= 360.0)
                            dr = dr - 360.0;
                        df = Math.min(SpeedcamData.angleDiff(dr, lastBearing), df);
                    }
                }

                if ((difference < 75.0) && (dg < safeRadius / 5.0f) && (df < 45.0)) {
                    source.distance = visibility;
                    alerts.add(source);
                    break;
                }
            }
        }
    }

    /**
     * Only a higher speed replaces the record; updatePoints and release write it out and reset it.
     */
    private void markShown(GpsData source) {
        // Record the highest speed seen while close to the point
        if ( (source.distance < source.settings.rangeLimit) && (currentSpeed - source.refSpeed > source.settings.recordOverSpeed) ) {
            if (source.triggerSpeed < currentSpeed) {
                source.triggerSpeed = currentSpeed;
                source.triggerTime = System.currentTimeMillis();
                source.triggerDistance = source.distance;
            }
        }
    }

    /**
     * Reloads candidates when there is no earlier load position, no list, a pending reload, or the
     * position has moved more than 3071 m since the last load.
     */
    private void updatePoints() {

        if ( (latitude < -180) || (longitude < -180) )
            return;

        boolean reload = (lastLatitude < -180) || (lastLongitude < -180) || (candidates == null) || reloadPending;
        if (!reload) {
            if (ThisApp.distanceMeters(latitude, longitude, lastLatitude, lastLongitude) > 3071.0)
                reload = true;
        }
        if (!reload)
            return;

        GpsData point;
        String[] typeText = gpsService.getResources().getStringArray(R.array.camtype);
        if (candidates != null) {
            TrackStore store = new TrackStore(gpsService);
            // Matched points are kept while farther than 15 m, or half the speed in metres above
            // 30 km/h (40 m at 80 km/h), and closer than 2000 m.
            float maxRadius = 15.0f;
            if (currentSpeed > 30)
                maxRadius = 0.5f * (float)currentSpeed;
            Iterator<GpsData> iter = candidates.iterator();
            while (iter.hasNext()) {
                GpsData thisRt;
                if ((thisRt = iter.next()) == null) {
                    iter.remove();
                    continue;
                }
                // write statistics
                if ( (gpsService.statsEnabled > 0) && (thisRt.triggerSpeed > 0) && (thisRt.triggerTime > 0) ) {
                    store.writeRecord(thisRt.triggerTime, latitude, longitude, thisRt.type, thisRt.refSpeed, thisRt.triggerSpeed, thisRt.triggerDistance);
                    thisRt.reset();
                }
                if (thisRt.matched != 0) {
                    double dist = Math.abs(ThisApp.distanceMeters(thisRt.latitude, thisRt.longitude, latitude, longitude));
                    if ((dist > maxRadius) && (dist < 2000.0))
                        continue;
                }
                // Points still alerted survive pruning; every other point that reaches here is
                // removed.
                if ((alerts != null) && (alerts.contains(thisRt)))
                    continue;
                iter.remove();
            }
        } else {
            candidates = new ArrayList<GpsData>();
        }

        // The flag is cleared before the select, and set again if the select fails, so a failed
        // load is retried on the next fix.
        reloadPending = false;

        // When select() fails, reloadPending makes the next fix try again.
        if ( (candidates == null) || (database == null) || (database.select(longitude, latitude) < 0) ) {
            reloadPending = true;
        } else {
            // The select is issued again before the cursor is read with next().
            database.select(longitude, latitude);
            while ((database.next()) > 0) {
                int extIndex = database.currentId();
                boolean newPoint = true;
                // Records already present are matched by alertId and skipped, so pruned survivors
                // are not duplicated.
                for (GpsData d : candidates) {
                    if (d.alertId == extIndex) {
                        newPoint = false;
                        break;
                    }
                }
                if (newPoint) {
                    point = new GpsData(database.currentRecord());
                    // Names come from the camtype array only when nameIndex is from 1 to its
                    // length - 1; otherwise text is left as set by the record.
                    if ((point.nameIndex > 0) && (point.nameIndex < typeText.length)) {
                        String name = typeText[point.nameIndex];
                        if ((point.type == 15) && (point.nameIndex == 25)) {
                            // Radius is rounded down to hundreds, or to tens under 300 m: 450
                            // gives 300 and 250 gives 180.
                            int roundedRadius = (int) (0.0075f * point.radius) * 100;
                            if (point.radius < 300)
                                roundedRadius = (int) (0.075f * point.radius) * 10;
                            name = gpsService.getString(R.string.st_Lovit) + " " + roundedRadius + gpsService.getString(R.string.st_M);
                        }
                        point.text = name;
                    }
                    point.extra = database.currentZone();
                    candidates.add(point);
                    // Type 207 records also get a mirror point of type 907 with the opposite
                    // bearing, for example 30 becomes 210.
                    if (point.type == 207) {
                        int od = point.bearing - 180;
                        if (od < 0)
                            od = od + 360;
                        GpsData mirror = new GpsData(extIndex + 900000, point.longitude, point.latitude, 907, 0, point.direction, od, point.text, point.radius, point.kind, point.linked, point.vehicleClass, point.category, point.range);
                        candidates.add(mirror);
                    }
                }
            }
        }

        // Motorcycle mode gives 1 and is passed to most synthetic points below.
        int moto = ((typeMap != null) && GPSService.motoActive) ? 1 : 0;
        // test points
        if (gpsService.testMode == 1) {
            int baseRadius = 170;
            if ((typeMap != null) && gpsService.licensed) {
                RadarTypeSettings rt = (RadarTypeSettings) typeMap.getType(192);
                // The first spacing comes from the type 192 radius divided by 1.77, or 550 in
                // licensed motorcycle mode.
                baseRadius = (int) ((float) rt.radius / 1.77f);
            }
            if ((moto == 1) && gpsService.licensed)
                baseRadius = 550;
            double mlat = 55.887 - 9.055e-6 * baseRadius;
            double mlon = 37.8501;
            candidates.add(new GpsData(99999992, mlon, mlat, 192, 80, 1, 179, "Тест 1 из 5", 0, moto, 1, 1, 1, 0));
            mlat = mlat - (gpsService.licensed ? 0.001f : 0.0002f);
            mlon = 37.8499;
            candidates.add(new GpsData(99999993, mlon, mlat, 15, 80, 1, 181, "Тест 2 из 5", 0, moto, 1, 0, 1, 0));
            mlat = mlat - (gpsService.licensed ? 0.0033f : 0.0023f);
            mlon = 37.85;
            candidates.add(new GpsData(99999991, mlon, mlat, 156, 60, 1, 182, "Тест 3 из 5", 0, 1, 1, 0, 1, 0));
            mlat = mlat - (gpsService.licensed ? 0.0023f : 0.0011f);
            mlon = 37.849;
            candidates.add(new GpsData(99999994, mlon, mlat, 16, 0, 1, 181, "Тест 4 из 5", 0, moto, 0, 0, 1, 0));

            int rad = 150;
            if (typeMap != null) {
                rad = ((RadarTypeSettings) typeMap.getType(227)).radius - 30;
            }
            mlat = mlat - (rad * 9.055e-6f);
            mlon = 37.8501;
            candidates.add(new GpsData(9991, mlon, mlat, 227, 60, 1, 178, "Автодория-330м", 0, moto, 0, 0, 2, 330));
            mlat = mlat - 0.005f;
            mlon = 37.85;
            candidates.add(new GpsData(9992, mlon, mlat, 227, 60, 1, 182, "Автодория-330м", 0, moto, 0, 0, 2, 330));
            gpsService.stopLatitude = mlat - (gpsService.licensed ? 0.004f : 0.0027f) - 0.002715f;
        }

        if (candidates != null) {
            if (database != null) {
                for (GpsData matchRt : candidates) {
                    // matched is recomputed for every candidate on each reload: -1 when the
                    // database has a match for the position and type, otherwise 0.
                    matchRt.matched = (database.hasMatch(matchRt.latitude, matchRt.longitude, matchRt.type)) ? -1 : 0;
                }
            }
            lastLatitude = latitude;
            lastLongitude = longitude;
            // Example: 150 candidates give 0.5, which is raised to the 0.7 floor.
            densityFactor = 1.0f - candidates.size() / 300.0f;
            if (densityFactor < 0.7f)
                densityFactor = 0.7f;
        } else {
            // Without a list the load position is cleared, so the next fix reloads.
            lastLatitude = -199;
            lastLongitude = -199;
        }
    }

    /**
     * alpha starts at 85. It is multiplied by 1.15 when not reactive or when same, by 1.1 when
     * vehicleClass is 0, and then by densityFactor. Example: with alpha 85 at 300 m the angle is
     * atan(0.283), about 15.8 degrees. A distance of 0 gives 90, capped at 30.
     */
    float computeAngleLimit(int distance, boolean same, int vehicleClass, boolean reactive) {
        double angle, alpha = 1.0;

        // The 1.15 factor is stored as a float and widened to double.
        if (!reactive || same)
            alpha = 1.15f;

        if (vehicleClass == 0)
            alpha *= 1.1f;
        alpha *= 85.0;
        alpha = alpha * densityFactor;
        // 57.2957795 converts radians to degrees; at alpha 68 (densityFactor 0.8, reactive, not
        // same, vehicleClass 1) and 200 m the limit is atan(0.34), about 18.8 degrees.
        angle = Math.atan(alpha / (double)distance) * 57.2957795;
        if (angle > 30)
            angle = 30;
        return (float)angle;
    }

    /**
     * Only status 6 is handled: the loaded database replaces the open one and the toast is posted
     * to the main thread.
     */
    @Override
    public void onProgress(int status, int size) {
        if (status == 6) {
            ThisApp.scheduleDbLoad(size);
            loadTask = null;
            if (database != null)
                database.free();
            database = null;
            if (gpsService == null)
                return;
            database = new SpeedcamData(gpsService);
            // An old or empty new database stops tracking through release(); otherwise refreshing
            // is checked again and reloadPending makes the next fix reload candidates.
            if (!database.isUpToDate(20)) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        ThisApp.showErrorToast(R.string.db_EmptyOrOld);
                    }
                });
                release();
            } else {
                if (database != null) {
                    if (database.l(gpsService.deviceId, gpsService.secondaryConfig) < 1)
                        refreshCount = 0;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        ThisApp.showInfoToast(R.string.db_LoadStatusOK);
                    }
                });
                reloadPending = true;
            }
        }
    }

    /**
     * At most one load task runs at a time; loadTask is cleared only by onProgress status 6.
     */
    public void loadFrom(String url) {
        if (loadTask != null)
            return;
        if (gpsService == null)
            return;
        loadTask = new UpdateTask(gpsService, this, 0, url);
        loadTask.execute();
    }

    /**
     * The message is shown on the main thread through a handler on the main looper.
     */
    @Override
    public void onMessage(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                ThisApp.showInfoMessage(message);
            }
        });
    }

    /**
     * The collector's result text is used as the load URL, after the collector has been stopped
     * and dropped.
     */
    @Override
    public void onResult(String text) {
        if (updater != null)
            updater.stop();
        updater = null;
        loadFrom(text);
    }

    /**
     * Orders alerts for the alert manager; onLocation sorts with it just before handing the list
     * over.
     */
    public class PointComparator implements Comparator<GpsData> {

        @Override
        public int compare(GpsData a, GpsData b) {
            // Sorting is by settings.group ascending, but only when both points have settings.
            // Next, type 227 goes after types 15, 192 and 156 with a refSpeed. Last, warnDistance
            // decides, smallest first.
            if ( (a.settings != null) && (b.settings != null) ) {
                if (a.settings.group != b.settings.group)
                    return (a.settings.group < b.settings.group) ? -1 : 1;
            }
            if ( (a.type == 227) && ( (b.type == 15) || (b.type == 192) || ((b.type == 156) && (b.refSpeed > 0)) ))
                return 1;
            if ( (b.type == 227) && ((a.type == 15) || (a.type == 192) || ((a.type == 156) && (a.refSpeed > 0)) ))
                return -1;
            // Lower warnDistance first; for example 40 against 90 gives -1, and equal values give
            // 0.
            return (a.warnDistance >= b.warnDistance) ? ((a.warnDistance == b.warnDistance) ? 0 : 1) : -1;
        }
    }
}
