/*
 * Holds one alert point: its position, type, limit and settings, plus per-approach state that the
 * tracker changes in place. A point is built from a raw database record, from explicit values, or
 * as a copy of another point. deactivate clears the approach state and reset clears the passage
 * state, independently of each other. Settings are looked up by type and are null when the app or
 * its helper is missing or the type has no RadarTypeSettings.
 */
package com.solvalix.estrelka;

import android.location.Location;

/**
 * One point of the camera database (or a test point, a zone track, a user point) and its alert
 * state while the tracker follows it.
 */
public class GpsData {

    /**
     * Scale of the coordinates in a database record: 11930464 is about 2^31/180.
     */
    static final double COORD_SCALE = 11930464.0d;

    int alertId;
    double latitude;
    double longitude;
    int type;
    int refSpeed;
    RadarTypeSettings settings;
    String text;
    int nameIndex;
    byte[] extra;
    /**
     * Status set by setCurrentStatus and blockUpoint; -1 marks a blocked point.
     */
    int matched = 0;
    GpsData child;
    double angleDiff = -1.0;
    float angleLimit;
    int distance;
    double bearingToAlert;
    double relativeBearing;
    int bearing;
    int direction;
    int radius;
    int kind;
    int linked;
    int vehicleClass;
    int category;
    int range;
    /**
     * -1 means not yet spoken in the current approach, and deactivate sets it back to -1.
     */
    long lastSpokenMs = -1;
    int startDistance;
    int lastDistance;
    /**
     * -1 until computeWarnDistance runs, and never below 2 after that.
     */
    int warnDistance = -1;
    int triggerSpeed;
    long triggerTime;
    int triggerDistance;
    boolean wideRange;
    int delayOffset;
    int counterB;
    int priority;
    /**
     * The limit of the zone the point lies in, 0 = none (GpsBroadcaster sends both limits).
     */
    int zoneSpeedLimit;
    long updateTime;

    /**
     * A database record as SpeedcamData.currentRecord() returns it: [0] id, [1] longitude and [2] latitude
     * in record units (degrees * COORD_SCALE), [3] type, [4] speed limit km/h, [5] bearing 0..359,
     * [6] direction type 0..2, [7] flags byte (bit 1 linked, bit 4 rear, bit 5 confirmed),
     * [8] q (radius / 4), [9] name index into R.array.camtype.
     */
    GpsData(int[] record) {
        // Index [6] goes to dirType and [5] to bearing, to match the parameter order. For example,
        // record[8] = 25 gives radius 100, and flags 0x12 give kind 1, linked 1 and category 0.
        // Text stays null and vehicleClass and range stay 0.
        this(record[0], record[1] / COORD_SCALE, record[2] / COORD_SCALE, record[3], record[4], record[6], record[5],
                null, record[8] * 4, (record[7] >> 4) & 1, (record[7] >> 1) & 1, 0, (record[7] >> 5) & 1, 0);
        // Records of exactly 9 ints keep nameIndex at 0.
        if (record.length > 9)
            nameIndex = record[9];
    }

    /**
     * Copy of the parent under a new type, with settings looked up for that type and no child.
     */
    GpsData(GpsData parent, int newType) {
        this(parent);
        type = newType;
        child = null;
        settings = lookupSettings(newType);
    }

    /**
     * A field-by-field copy. The extra array, settings and child are shared by reference, not
     * cloned.
     */
    GpsData(GpsData a) {
        alertId = a.alertId;
        latitude = a.latitude;
        longitude = a.longitude;
        type = a.type;
        refSpeed = a.refSpeed;
        settings = a.settings;
        text = a.text;
        nameIndex = a.nameIndex;
        extra = a.extra;
        matched = a.matched;
        child = a.child;
        angleDiff = a.angleDiff;
        angleLimit = a.angleLimit;
        distance = a.distance;
        bearingToAlert = a.bearingToAlert;
        relativeBearing = a.relativeBearing;
        bearing = a.bearing;
        direction = a.direction;
        radius = a.radius;
        kind = a.kind;
        linked = a.linked;
        vehicleClass = a.vehicleClass;
        category = a.category;
        range = a.range;
        lastSpokenMs = a.lastSpokenMs;
        startDistance = a.startDistance;
        lastDistance = a.lastDistance;
        warnDistance = a.warnDistance;
        triggerSpeed = a.triggerSpeed;
        triggerTime = a.triggerTime;
        triggerDistance = a.triggerDistance;
        wideRange = a.wideRange;
        delayOffset = a.delayOffset;
        counterB = a.counterB;
        priority = a.priority;
        zoneSpeedLimit = a.zoneSpeedLimit;
        updateTime = a.updateTime;
    }

    /**
     * Longitude comes before latitude, the same order as in the record.
     */
    GpsData(int id, double lon, double lat, int type, int limit, int dirType, int bearing, String text, int radius,
            int kind, int linked, int vehicleClass, int category, int range) {
        this.alertId = id;
        this.longitude = lon;
        this.latitude = lat;
        this.type = type;
        this.refSpeed = limit;
        this.direction = dirType;
        this.bearing = bearing;
        this.text = text;
        this.radius = radius;
        this.kind = kind;
        this.linked = linked;
        this.vehicleClass = vehicleClass;
        this.category = category;
        this.range = range;
        this.settings = lookupSettings(type);
    }

    private static RadarTypeSettings lookupSettings(int type) {
        ThisApp app = ThisApp.getInstance();
        if ((app == null) || (app.helper == null))
            return null;
        RadarInfo info = app.helper.getType(type);
        return (info instanceof RadarTypeSettings) ? (RadarTypeSettings) info : null;
    }

    /**
     * The point is behind or gone: its next approach starts a new alert.
     */
    void deactivate() {
        lastSpokenMs = -1;
        startDistance = 0;
        lastDistance = 0;
        warnDistance = -1;
    }

    /**
     * Clears the statistics of the last passage once they are written.
     */
    void reset() {
        triggerSpeed = 0;
        triggerTime = 0;
        triggerDistance = 0;
    }

    void computeWarnDistance() {
        // For example, distance 500 with sensitivity 100 gives 400. Distance 50 gives -50, which
        // is raised to 2.
        warnDistance = distance - ((settings != null) ? settings.sensitivity : 0);
        if (warnDistance < 2)
            warnDistance = 2;
    }

    boolean hasTrack() {
        return (extra != null) && (extra.length > 0);
    }

    Location toLocation() {
        Location l = new Location("");
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        return l;
    }
}
