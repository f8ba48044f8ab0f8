/*
 * Follows one reported object as the user moves past it. The constructor decodes an optional
 * packed route from extra into RoutePoints with per-segment bearing and running distance, and sets
 * triggerDistance from range. resetTrack must run with a non-null location before updateLocation
 * does anything; each later fix then estimates speed, updates the remaining distance and decides
 * whether to drop the object, using isOnRoute when a route exists. offRouteCount is shared by both
 * ways of checking and cleared by resetTrack.
 */
package com.solvalix.estrelka;

import android.location.Location;

import com.solvalix.util.SpeedcamData;

import java.util.ArrayList;

public class TrackedVehicle extends GpsData {

    Location lastLocation;
    Location anchorLocation;
    int speedKmh;
    /**
     * Stays null without a track; element 0 is the object's own position with zero segment and
     * cumulative length.
     */
    ArrayList<RoutePoint> routePoints = null;

    private class RoutePoint {
        double latitude;
        double longitude;
        double bearing;
        double segmentLength;
        double cumulativeDistance;

        public RoutePoint(double lat,
                          double lng,
                          double brg,
                          double seg,
                          double cum) {
            this.latitude           = lat;
            this.longitude          = lng;
            this.bearing            = brg;
            this.segmentLength      = seg;
            this.cumulativeDistance = cum;
        }
    }

    /**
     * Index of the route point where the last matched segment starts; it only moves forward.
     */
    int routeIndex = 0;

    int offRouteCount = 0;
    boolean updatedThisCycle = false;

    double         distanceSum = 0;
    long           timeSumMs   = 0;
    // Значение допустимого отклонения в градусах от направления трека
    int bearingTolerance = 20;

    TrackedVehicle(GpsData a) {
        super(a);
        if (a.hasTrack()) {
            routePoints = new ArrayList<>();
            if (routePoints != null) {
                routePoints.add(new RoutePoint(latitude, longitude, bearing, 0, 0));
                byte[] data    = this.extra;
                int    idx     = 0;
                // Byte 0 holds the point count; the loop also stops when bytes run out, because
                // idx is incremented before the length test, so point n needs index 3n to exist.
                char   points  = (char) data[idx];
                int    dataLen = data.length;
                double prevLat = latitude;
                double prevLng = longitude;
                double routeLength = 0;
                int    latOffset, lngOffset;
                while ((idx++ < points) & (idx * 3 < dataLen)) {
                    // Each point takes three bytes: low bits of both offsets, then high bits and signs
                    int pos = idx * 3 - 2;
                    byte latByte = data[pos];
                    byte lngByte = data[pos + 1];
                    byte flags = data[pos + 2];
                    // Flag bits 0-2 become bits 8-10 of the latitude offset and bits 3-5 those of
                    // the longitude offset, while bits 7 and 6 negate them; e.g. flags 0x81 with
                    // latByte 0x10 gives -272.
                    latOffset = ((flags << 8) & 0x700) | (latByte & 0xFF);
                    lngOffset = ((flags << 5) & 0x700) | (lngByte & 0xFF);
                    if ((flags & 0x80) > 0) latOffset = -latOffset;
                    if ((flags & 0x40) > 0) lngOffset = -lngOffset;

                    // Offsets are relative to the previous point in steps of 1/102400 degree, so
                    // -272 moves about 0.00266 degrees.
                    double curLat = prevLat + latOffset / 102400d;
                    double curLng = prevLng + lngOffset / 102400d;
                    double segmentDistance = ThisApp.distanceMeters(prevLat, prevLng, curLat, curLng);
                    double bearing = ThisApp.bearing(prevLat, prevLng, curLat, curLng);

                    routePoints.add(new RoutePoint(curLat, curLng, bearing, segmentDistance, routeLength += segmentDistance));
                    prevLat = curLat;
                    prevLng = curLng;
                }
                // A route longer than range but under twice it replaces range, e.g. range 300 with
                // a 450 m route gives 450, while 700 would leave 300.
                if (routeLength > range && routeLength < range * 2) {
                    range = (int) routeLength;

                }
            }
        }

        // 999 applies when range is 25 or less; otherwise range becomes the trigger and is
        // appended to text.
        triggerDistance = 999;
        if (range > 25) {
            triggerDistance = range;
            if (text == null) text = "";
            text += " " + ThisApp.formatDistance(range, 0);
        }
    }

    // Returns true when the track should be dropped from the registry
    public boolean updateLocation(Location location) {
        if (lastLocation == null || location == null) return false;

        double dx, dd;
        long dt;

        // Until 200 m from lastLocation, the sums are replaced by the straight distance and time
        // since it; beyond that each fix adds the step since the moving anchor.
        if (anchorLocation != null) {
            dx = ThisApp.distanceBetween(anchorLocation, location);
            dt = location.getTime() - anchorLocation.getTime();
            if (Double.isNaN(dx)) return false;
            if (dt <= 0) return false;
            distanceSum += dx;
            timeSumMs += dt;
            anchorLocation = new Location(location);
        } else {
            dd = ThisApp.distanceBetween(lastLocation, location);
            dt = location.getTime() - lastLocation.getTime();
            if (Double.isNaN(dd)) return false;
            if (dt <= 0) return false;
            distanceSum = dd;
            timeSumMs = dt;
            if (distanceSum > 200) anchorLocation = new Location(location);
        }

        // Speed calculation from accumulated distance and time, otherwise from GPS
        if (timeSumMs > 3000 && distanceSum > 70) {
            // Metres per millisecond times 3600 is km/h, so 100 m in 4000 ms gives 90; shorter or
            // quicker spans fall back to the fix's own speed in m/s times 3.6.
            double speed = (distanceSum * 3600) / ((double) timeSumMs);
            speedKmh = (int) Math.abs(speed);
        } else {
            speedKmh = (int) Math.floor(location.getSpeed() * 3.6f);
        }

        // Control part

        if (!hasTrack()) {
            double mov = ThisApp.distanceBetween(lastLocation, location);
            float trackBearing = (float) bearing;
            float currentHeading = (float) SpeedCameraTracker.heading;
            float headingDiff = Math.abs(trackBearing - currentHeading);
            // Heading difference folded into 0..180, e.g. 350 against 10 gives 20.
            if (headingDiff > 180) headingDiff = 360 - headingDiff;

            distance = (int) (triggerDistance - mov);
            if (distance < 1) distance = 1;
            // Four successive fixes more than 75 degrees off the object's bearing drop it, as does
            // straight-line movement past triggerDistance.
            if (headingDiff > 75) {
                if (++offRouteCount >= 4) return true;
            } else offRouteCount = 0;
            if (mov > triggerDistance) {
                distance = triggerDistance;
                return true;
            }
        } else {
            if (isOnRoute(location)) {
                // On a route the remaining distance uses the travelled sum rather than
                // straight-line movement, clamped to at least 1.
                distance = (int) (triggerDistance - distanceSum);
                if (distance < 1) distance = 1;
                if (distanceSum > triggerDistance) {
                    distance = triggerDistance;
                    return true;
                }
                return false;
            }
            return true;
        }
        return false;
    }

    // Checks whether the location follows the route; a few misses in a row are tolerated
    public boolean isOnRoute(Location currentLocation) {
        if (routePoints == null || routePoints.size() <= 0 || routeIndex >= routePoints.size()) return false;

        double lat1 = routePoints.get(routeIndex).latitude, lng1 = routePoints.get(routeIndex).longitude;
        boolean match = false;
        for (int i = routeIndex; i < routePoints.size() - 1; i++) {
            double lat2 = routePoints.get((i + 1)).latitude, lng2 = routePoints.get((i + 1)).longitude;
            double rBearing = routePoints.get(i + 1).bearing;
            double segmLen = routePoints.get(i + 1).segmentLength;
            double cDist = routePoints.get(i + 1).cumulativeDistance;

            // A segment matches when the angle difference between the bearing from its start to
            // the location and from the location to its end is under 85; the heading must then
            // also be within bearingTolerance of the segment's bearing.
            double bearingToRoute = ThisApp.bearing(lat1, lng1, currentLocation.getLatitude(), currentLocation.getLongitude());
            double bearingFromRoute = (int) ThisApp.bearing(currentLocation.getLatitude(), currentLocation.getLongitude(), lat2, lng2);

            double distanceFromRoute = ThisApp.distanceMeters(lat1, lng1, currentLocation.getLatitude(), currentLocation.getLongitude());
            double distanceToRoute = ThisApp.distanceMeters(currentLocation.getLatitude(), currentLocation.getLongitude(), lat2, lng2);
            double bearingToWay = currentLocation.getBearing();
            double trackAngle = SpeedcamData.angleDiff(bearingToRoute, bearingFromRoute);
            double wayAngle = SpeedcamData.angleDiff(bearingToWay, rBearing);
            match = trackAngle < 85;
            if (match) {
                match = wayAngle < bearingTolerance;
                if (i > routeIndex) {
                    routeIndex = i;
                }
                break;
            } else {
                lat1 = lat2;
                lng1 = lng2;
            }

        }
        // Misses 1 to 4 in a row still report on-route; the fifth returns false.
        if (!match) {
            if (++offRouteCount < 5) return true;
        } else offRouteCount = 0;
        return match;
    }

    int getSpeed() {
        return speedKmh;
    }

    /**
     * A null location leaves the state as it was; otherwise sums and anchor are cleared and speed
     * is seeded from the fix's GPS speed.
     */
    void resetTrack(Location location) {
        if (location != null) {
            lastLocation = null;
            lastLocation = new Location(location);
            anchorLocation = null;
            distanceSum = 0;
            timeSumMs = 0;
            speedKmh = (int) (location.getSpeed() * 3.6f);
            offRouteCount = 0;
        }
    }
}
