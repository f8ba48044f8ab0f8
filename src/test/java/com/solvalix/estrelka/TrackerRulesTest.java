/*
 * Drives SpeedCameraTracker directly against a one-camera database written by
 * TrackingJobsTest.writeDatabase, without going through the location manager. Each test calls
 * camera() first, which builds a started GPSService and tracker. It then feeds synthetic fixes
 * with alertAt or approach and reads the tracker's alerts list. AlertManager.soundEnabled is
 * static, so setUp clears it before every test. tearDown releases whichever tracker camera()
 * built.
 */
package com.solvalix.estrelka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;

import com.solvalix.util.SpeedcamData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * SpeedCameraTracker's rules on a database camera at CAM_LAT/CAM_LNG, the driver going north.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerRulesTest {
    /**
     * Shared with TrackingJobsTest, so the database line written here and the fixes fed in point
     * at the same spot.
     */
    static final double CAM_LAT = TrackingJobsTest.CAM_LAT, CAM_LNG = TrackingJobsTest.CAM_LNG;
    Application app;
    GPSService service;
    SpeedCameraTracker tracker;

    @Before
    public void setUp() {
        // The Robolectric application is the context that writeDatabase writes the file "r" into.
        app = RuntimeEnvironment.getApplication();
        AlertManager.soundEnabled = false;
    }

    @After
    public void tearDown() {
        if (tracker != null)
            tracker.release();
    }

    /** A tracker on a database holding one camera: limit 60, direction type dirType, bearing. */
    void camera(int dirType, int bearing) throws Exception {
        // The line puts longitude first, then latitude; writeDatabase adds the 301 far filler
        // points in front of it.
        TrackingJobsTest.writeDatabase(app, CAM_LNG + "," + CAM_LAT + ",1,60," + dirType + "," + bearing);
        service = Robolectric.buildService(GPSService.class).create().get();
        service.lastScreenState = 2;
        // The tracker is wired into the service as its navigator and given an AlertManager before
        // start(); asserting ready catches a database that was not accepted before any fix is fed.
        tracker = new SpeedCameraTracker(service, 0, 0, null);
        service.navigator = tracker;
        service.alertManager = new AlertManager(service);
        tracker.start();
        assertTrue(tracker.ready);
    }

    /** A fix metres north (negative: south) of the camera at the given speed in km/h. */
    boolean alertAt(int metres, int kmh) {
        Location l = new Location("gps");
        // Dividing by 111200 turns metres into degrees of latitude: -100 m gives CAM_LAT -
        // 0.000899.
        l.setLatitude(CAM_LAT + metres / 111200.0);
        l.setLongitude(CAM_LNG);
        // Speed is in m/s, so 60 km/h becomes 16.667 + 0.01 = 16.677 m/s, just above the exact
        // value.
        l.setSpeed(kmh / 3.6f + 0.01f);
        l.setAccuracy(5f);
        tracker.onLocation(l);
        // Reports only whether alerts is non-empty after this one fix, not whether an earlier fix
        // alerted.
        return !tracker.alerts.isEmpty();
    }

    /**
     * Steps 10 m at 60 km/h from fromMetres to toMetres inclusive and returns the state after the
     * last fix, so -140 to -100 sends five fixes.
     */
    boolean approach(int fromMetres, int toMetres) {
        boolean alert = false;
        for (int m = fromMetres; m <= toMetres; m += 10)
            alert = alertAt(m, 60);
        return alert;
    }

    @Test
    public void cameraAheadAlertsCameraBehindDoesNot() throws Exception {
        camera(1, 0);
        assertTrue(approach(-140, -100));
        // The first alert must be the database camera, type 192.
        assertEquals(192, tracker.alerts.get(0).type);
        // the same camera 60 m behind, still inside the alert distance
        assertFalse(approach(40, 60));
    }

    @Test
    public void onlyRatedAlertsOnConfirmedPointsWhateverTheirLimit() throws Exception {
        camera(1, 0);   // not confirmed, limit 60
        service.onlyRated = 1;
        assertFalse(approach(-140, -100));
        // A point built with its confirmed field set; checkTrigger accepts it at the same limit of
        // 60 that left the unconfirmed database camera silent.
        GpsData confirmed = new GpsData(2, CAM_LNG, CAM_LAT, 192, 0, 1, 0, "", 0, 0, 0, 0, 1, 0);
        assertTrue(confirmed.settings.checkTrigger(confirmed, 60, 3, 1));
    }

    @Test
    public void candidatesSortByGroupBeforeDistance() throws Exception {
        camera(1, 0);
        GpsData nearer = new GpsData(2, CAM_LNG, CAM_LAT, 199, 0, 0, 0, "", 0, 0, 0, 0, 0, 0);   // group 5030
        GpsData farther = new GpsData(3, CAM_LNG, CAM_LAT, 206, 60, 0, 0, "", 0, 0, 0, 0, 0, 0); // group 5001
        nearer.warnDistance = 100;
        farther.warnDistance = 300;
        List<GpsData> list = new ArrayList<GpsData>(Arrays.asList(nearer, farther));
        // The farther point sorts first: the comparator puts group 5001 ahead of group 5030 even
        // though 300 m exceeds 100 m.
        Collections.sort(list, tracker.new PointComparator());
        assertEquals(206, list.get(0).type);
    }

    @Test
    public void alertDistanceUnregistered() throws Exception {
        camera(1, 0);
        // Silent at 160 m before the camera and alerting by 140 m, so the unregistered alert
        // distance lies between those two.
        assertFalse(approach(-300, -160));
        assertTrue(approach(-150, -140));
    }

    @Test
    public void passedCameraIsDroppedAndAlertsAgainNextTime() throws Exception {
        camera(1, 0);
        assertTrue(approach(-140, -100));
        GpsData cam = tracker.alerts.get(0);
        // Speaking the alert stamps lastSpokenMs with a positive time.
        assertTrue(cam.lastSpokenMs > 0);
        // The last fix is 60 m past the camera, so the alert must be gone, lastSpokenMs reset to
        // -1 and the AlertManager left without a current alert.
        assertFalse(approach(-90, 60));
        assertEquals(-1, cam.lastSpokenMs);
        assertEquals(null, service.alertManager.currentAlert);
    }

    @Test
    public void blockedPointGivesNoAlert() throws Exception {
        camera(1, 0);
        assertTrue(approach(-140, -100));
        // the driver blocks the point from the alert (AlertManager.blockUpoint): a user point of type -192
        service.alertManager.blockUpoint();
        // The test raises the static reload flag and swaps in a newly read database before driving
        // on, so the stored blocking point is in play for the next fixes.
        SpeedCameraTracker.reloadPending = true;
        tracker.database = new SpeedcamData(service);
        assertFalse(approach(-90, -50));
    }
}
