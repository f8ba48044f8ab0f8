package com.solvalix.estrelka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;

import com.solvalix.util.SpeedcamData;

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
    static final double CAM_LAT = TrackingJobsTest.CAM_LAT, CAM_LNG = TrackingJobsTest.CAM_LNG;
    Application app;
    GPSService service;
    SpeedCameraTracker tracker;

    @Before
    public void setUp() {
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
        TrackingJobsTest.writeDatabase(app, CAM_LNG + "," + CAM_LAT + ",1,60," + dirType + "," + bearing);
        service = Robolectric.buildService(GPSService.class).create().get();
        service.lastScreenState = 2;
        tracker = new SpeedCameraTracker(service, 0, 0, null);
        service.navigator = tracker;
        service.tracker = new AlertManager(service);
        tracker.start();
        assertTrue(tracker.ready);
    }

    /** A fix metres north (negative: south) of the camera at the given speed in km/h. */
    boolean alertAt(int metres, int kmh) {
        Location l = new Location("gps");
        l.setLatitude(CAM_LAT + metres / 111200.0);
        l.setLongitude(CAM_LNG);
        l.setSpeed(kmh / 3.6f + 0.01f);
        l.setAccuracy(5f);
        tracker.onLocation(l);
        return !tracker.alerts.isEmpty();
    }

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
        assertEquals(192, tracker.alerts.get(0).type);
        // the same camera 60 m behind, still inside the alert distance
        assertFalse(approach(40, 60));
    }

    @Test
    public void directionTypes() throws Exception {
        // one way, watching the other carriageway
        camera(1, 180);
        assertFalse(approach(-140, -100));
        tracker.release();
        // both ways
        camera(2, 180);
        assertTrue(approach(-140, -100));
        tracker.release();
        // any direction
        camera(0, 90);
        assertTrue(approach(-140, -100));
    }

    @Test
    public void alertDistanceUnregistered() throws Exception {
        camera(1, 0);
        assertFalse(approach(-300, -160));
        assertTrue(approach(-150, -140));
    }

    @Test
    public void passedCameraIsDroppedAndAlertsAgainNextTime() throws Exception {
        camera(1, 0);
        assertTrue(approach(-140, -100));
        GpsData cam = tracker.alerts.get(0);
        assertTrue(cam.lastSpokenMs > 0);
        assertFalse(approach(-90, 60));
        assertEquals(-1, cam.lastSpokenMs);
        assertEquals(null, service.tracker.currentAlert);
    }

    @Test
    public void blockedPointGivesNoAlert() throws Exception {
        camera(1, 0);
        assertTrue(approach(-140, -100));
        // the driver blocks the point from the alert (AlertManager.blockUpoint): a user point of type -192
        service.tracker.blockUpoint();
        SpeedCameraTracker.reloadPending = true;
        tracker.database = new SpeedcamData(service);
        assertFalse(approach(-90, -50));
    }
}
