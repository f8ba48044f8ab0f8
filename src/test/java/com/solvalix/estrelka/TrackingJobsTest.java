/*
 * Runs whole jobs through MainActivity, GPSService and the app's screens under Robolectric. setUp
 * grants the needed permissions and writes a one-camera database. startService opens MainActivity,
 * builds the service, registers its binder with the shadow application and replays the start
 * intent that the button produced. fix() advances the main looper two seconds and builds a fix;
 * drive() waits real time, simulates the location and idles the looper. tearDown destroys a
 * service that is still running and clears the static SpeedcamData.serviceRunning flag, so no
 * state leaks between tests.
 */
package com.solvalix.estrelka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.solvalix.util.SpeedcamData;
import com.solvalix.util.TrackStore;
import com.solvalix.util.UPoint;
import com.solvalix.util.UPointStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Tracking jobs through the real classes: GPSService started and bound as MainActivity does it,
 * fixes fed through the location manager, alerts shown on the tracking screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingJobsTest {
    /**
     * Camera position used by every test here and by TrackerRulesTest.
     */
    static final double CAM_LAT = 55.8, CAM_LNG = 37.6;
    Application app;
    MainActivity activity;
    ActivityController<MainActivity> screen;
    ServiceController<GPSService> controller;
    GPSService service;

    /**
     * A camera database in the downloaded file "r": 301 far points (a fresh database needs more
     * than 300) and the given lines near the route, in the text format SpeedcamData.parseLine reads.
     */
    static void writeDatabase(Context c, String... lines) throws Exception {
        // Writes into the private file "r" of the given context; the filler points sit at latitude
        // 10.5 and longitudes 10.1000 to 10.1300, far from the camera at 55.8, 37.6.
        FileOutputStream out = c.openFileOutput("r", Context.MODE_PRIVATE);
        for (int i = 0; i < 301; i++)
            SpeedcamData.writeLine(out, "10." + (1000 + i) + ",10.5,1,60,1,0", 0);
        for (String line : lines)
            SpeedcamData.writeLine(out, line, 0);
        out.close();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The shadow application is set to report these permissions, overlay drawing and the
        // battery-optimisation exemption as granted before any screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        AlertManager.soundEnabled = false;
        // a camera watching northbound traffic, limit 60
        writeDatabase(app, CAM_LNG + "," + CAM_LAT + ",1,60,1,0");
    }

    @After
    public void tearDown() {
        // Destroys only a service still marked running, so a test that already destroyed it or
        // never started it is left alone; the static flag is then cleared anyway because it
        // outlives the test instance.
        if (service != null && SpeedcamData.serviceRunning)
            controller.destroy();
        SpeedcamData.serviceRunning = false;
    }

    /** MainActivity starts the service (Start or long press) and binds to it. */
    void startService(boolean longPress) {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        // Runs the work the activity posted during setup before the service is built.
        shadowOf(Looper.getMainLooper()).idle();
        controller = Robolectric.buildService(GPSService.class);
        service = controller.create().get();
        // Makes bindService from the activity connect to this exact service instance instead of
        // building another.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GPSService.class), service.onBind(null));
        if (longPress)
            activity.findViewById(R.id.buttonStart).performLongClick();
        else
            activity.findViewById(R.id.buttonStart).performClick();
        // The click only records a start request in the shadow; the test checks that it targets
        // GPSService and then delivers it by hand with startCommand.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GPSService.class.getName(), started.getComponent().getClassName());
        controller.withIntent(started).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    Location fix(double lat, double lng, float speed, float bearing, float accuracy) {
        // Each fix first advances the Robolectric clock by two seconds, so looper work due in
        // between runs.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setSpeed(speed);
        l.setBearing(bearing);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        // Time and elapsed realtime come from the real clocks, the same wall clock that drive()
        // sleeps on.
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** Feeds a fix through the location manager; GPSService takes at most two a second (wall clock). */
    void drive(Location l) {
        // 510 ms clears the 500 ms spacing that two fixes a second implies.
        try { Thread.sleep(510); } catch (InterruptedException e) { }
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drives north along the camera's meridian, from metres before it to metres after it. */
    void driveNorth(int fromMetres, int toMetres, float speed, float accuracy) {
        // Steps 30 m, so -190 to -70 sends five fixes at -190, -160, -130, -100 and -70 m.
        for (int m = fromMetres; m <= toMetres; m += 30)
            drive(fix(CAM_LAT + m / 111200.0, CAM_LNG, speed, 0f, accuracy));
    }

    String shown(int id) {
        TextView t = activity.findViewById(id);
        // Returns null when the view is not on the current screen, as after the tracking screen
        // has closed.
        return t == null ? null : t.getText().toString();
    }

    @Test
    public void startRunsInForegroundAndStopEndsIt() {
        startService(false);
        assertTrue(SpeedcamData.serviceRunning);
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertNotNull(n);
        // The foreground notification must carry two actions.
        assertEquals(2, n.actions.length);
        // the tracking screen replaced the main screen
        assertNotNull(activity.findViewById(R.id.stopButton));

        // the started service brings the screen back to the front: one bright-screen lock stays
        Intent back = shadowOf(app).getNextStartedActivity();
        assertTrue(back.hasExtra("bs"));
        // Replays the bring-to-front intent as the system would; the wake lock taken while
        // handling it must be released once the activity resumes, leaving a single bright-screen
        // lock.
        screen.pause().newIntent(back);
        PowerManager.WakeLock replaced = ShadowPowerManager.getLatestWakeLock();
        screen.resume();
        assertFalse(replaced.isHeld());

        // The stop click only records a stop request; the test then destroys the service itself
        // and checks that the main screen is back.
        activity.findViewById(R.id.stopButton).performClick();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(GPSService.class.getName(), stopped.getComponent().getClassName());
        controller.destroy();
        assertFalse(SpeedcamData.serviceRunning);
        assertNull(activity.findViewById(R.id.stopButton));
        assertNotNull(activity.findViewById(R.id.buttonStart));
    }

    @Test
    public void withoutDatabaseTheServiceStops() {
        // With no database file the service must stop itself and toast the empty-or-old database
        // message.
        app.deleteFile("r");
        // as the shortcut starter and the broadcasts start it
        controller = Robolectric.buildService(GPSService.class, new Intent(app, GPSService.class));
        service = controller.create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains(app.getString(R.string.db_EmptyOrOld)));
    }

    @Test
    public void drivingPastCameraAlertsUntilPassed() {
        startService(false);
        // At 16.7 m/s, about 60 km/h, the first leg ends 220 m before the camera and must stay
        // silent; the second ends 70 m before it, inside the alert range.
        driveNorth(-400, -220, 16.7f, 5f);
        assertNull(service.alertManager.currentAlert);
        driveNorth(-190, -70, 16.7f, 5f);
        GpsData alert = service.alertManager.currentAlert;
        assertNotNull(alert);
        assertEquals(192, alert.type);
        assertEquals(app.getString(R.string.rs192), shown(R.id.alertradartitle));
        assertEquals("60", shown(R.id.alertspeed));
        // The distance shown is the alert's own distance field followed by the metre unit string.
        assertEquals(alert.distance + app.getString(R.string.st_M), shown(R.id.alertdist));
        assertNotNull(((android.widget.ImageView) activity.findViewById(R.id.alertradar)).getDrawable());
        // The last leg ends 200 m past the camera, where the alert has to be cleared.
        driveNorth(-40, 200, 16.7f, 5f);
        assertNull(service.alertManager.currentAlert);
    }

    @Test
    public void ownPointsAlertUnlessDeletedAndBlockedCameraStaysSilent() {
        UPointStore store = new UPointStore(app);
        // The -192 point at the camera's position is the block; the type 15 point lies 400 m north
        // and the type 68 point 800 m north.
        store.add(new UPoint(CAM_LAT, CAM_LNG, -192, 0, 0, 1));   // the database camera blocked
        store.update(new UPoint(CAM_LAT + 400 / 111200.0, CAM_LNG, 15, 60, 0, 1));
        store.update(new UPoint(CAM_LAT + 800 / 111200.0, CAM_LNG, 68, 0, 0, 1));
        // remove(2) takes out the type 68 point, which the last leg checks stays silent.
        store.remove(2);
        startService(false);
        driveNorth(-190, -70, 16.7f, 5f);
        assertNull(service.alertManager.currentAlert);
        driveNorth(210, 330, 16.7f, 5f);
        // The leg approaches the type 15 point from 190 m down to 70 m; its alertId is expected
        // above 10000000.
        assertEquals(15, service.alertManager.currentAlert.type);
        assertTrue(service.alertManager.currentAlert.alertId > 10000000);
        driveNorth(610, 730, 16.7f, 5f);
        assertNull(service.alertManager.currentAlert);
    }

    @Test
    public void rejectedFixesGiveNoAlert() {
        startService(false);
        // too inaccurate
        driveNorth(-190, -10, 16.7f, 150f);
        assertNull(service.alertManager.currentAlert);
        assertEquals(-199, service.navigator.latitude, 0);
        // from a mock provider
        for (int m = -190; m <= -10; m += 60) {
            Location l = fix(CAM_LAT + m / 111200.0, CAM_LNG, 16.7f, 0f, 5f);
            l.setMock(true);
            drive(l);
        }
        assertNull(service.alertManager.currentAlert);
    }

    @Test
    public void testDriveShowsEachTestCameraAndStops() {
        // A long press starts test mode 1, which runs on the looper clock without fed fixes.
        startService(true);
        assertEquals(1, service.testMode);
        Set<Integer> seen = new HashSet<Integer>();
        // Advances one simulated second at a time, at most 200 times, collecting every alertId
        // shown until the service stops itself.
        for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            if (service.alertManager.currentAlert != null)
                seen.add(service.alertManager.currentAlert.alertId);
        }
        assertTrue(seen.toString(), seen.contains(99999992));
        assertTrue(seen.toString(), seen.contains(99999993));
        assertTrue(seen.toString(), seen.contains(99999991));
        assertTrue(seen.toString(), seen.contains(99999994));
        assertTrue(seen.toString(), seen.contains(9991));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void trackIsRecordedAndReadBack() {
        // A trackOnce value of 1 is expected to produce exactly one GPX file when the service is
        // destroyed, and to be reset to 0.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("trackOnce", 1).apply();
        startService(false);
        // Three fixes are recorded, at -400, -370 and -340 m.
        driveNorth(-400, -340, 16.7f, 5f);
        controller.destroy();
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("trackOnce", -1));
        File[] files = ThisApp.getGpxDir().listFiles();
        assertEquals(1, files.length);
        GpxTrack track = new GpxTrack(files[0].getAbsolutePath());
        assertEquals(3, track.size());
        assertEquals(CAM_LAT - 400 / 111200.0, track.get(0).getLatitude(), 1e-9);
        assertEquals(16.7f, track.get(2).getSpeed(), 0.01f);
        // Each drive() sleeps 510 ms of wall clock, so the first and third fixes are at least 2 ×
        // 510 = 1020 ms apart.
        assertTrue(track.get(2).getTime() - track.get(0).getTime() >= 1020);
    }

    @Test
    public void statisticsListAndClear() {
        // One record at the camera position; the list is expected to show its 95 in the speed
        // column.
        new TrackStore(app).writeRecord(1000000L, CAM_LAT, CAM_LNG, 192, 60, 95, 120);
        StatisticActivity stat = Robolectric.buildActivity(StatisticActivity.class).setup().get();
        ListView list = stat.findViewById(R.id.stlist);
        assertEquals(1, list.getAdapter().getCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
        // The row shows the latitude with four decimals, 55.8000.
        assertEquals(String.format("%.4f", CAM_LAT), ((TextView) row.findViewById(R.id.statitemLat)).getText().toString());
        assertEquals("95", ((TextView) row.findViewById(R.id.statitemRspeed)).getText().toString());
        // Clearing asks for confirmation; only the positive button empties the store, and the idle
        // lets the deletion finish.
        stat.findViewById(R.id.statClearButton).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new TrackStore(app).readRecords().isEmpty());
    }
}
