/*
 * Robolectric tests that build a real GPSService, give it a fresh tracker and alert manager, and
 * bind it to the application. Alerts are then fed in through updateAlerts and the test checks what
 * each display surface shows. setUp grants overlay permission, mutes sound, sets screen and GPS
 * state to 2 and raises the static serviceRunning flag, which tearDown lowers again. Each alert
 * call idles the main looper, so that posted UI work has run before the asserts.
 */
package com.solvalix.estrelka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solvalix.util.SpeedcamData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The alert as the display shows it: on the tracking screen, in the window over other apps, on
 * the lock screen, and in the window designer. Alerts come through AlertManager as the tracker
 * hands them on.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertDisplayTest {
    Application app;
    GPSService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted for every test; one test revokes it to check that no window appears.
        ShadowSettings.setCanDrawOverlays(true);
        service = Robolectric.buildService(GPSService.class).create().get();
        // The tracker is given zeros and null, so it supplies no alerts of its own; every alert
        // comes from updateAlerts.
        service.navigator = new SpeedCameraTracker(service, 0, 0, null);
        service.alertManager = new AlertManager(service);
        AlertManager.soundEnabled = false;
        // With state 2 the alert is expected in the window over other apps; the lock screen test
        // switches this to 1.
        service.lastScreenState = 2;
        service.gpsState = 2;
        // This flag is static, so tearDown must clear it or it would carry into later tests.
        SpeedcamData.serviceRunning = true;
        // Any binding to GPSService gets this instance's binder, so the lock screen's controller
        // reaches the same service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GPSService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        SpeedcamData.serviceRunning = false;
    }

    static GpsData camera(int type, int limit, int distance) {
        // Every sample camera has limit 60 and a 600 m approach. Because lastDistance equals
        // distance, it is not treated as passed.
        GpsData a = new GpsData(1001, 37.85, 55.845, type, limit, 1, 180, "", 0, 0, 0, 0, 1, 0);
        a.distance = distance;
        a.startDistance = 600;
        a.lastDistance = distance;
        return a;
    }

    void alert(GpsData... list) {
        service.alertManager.updateAlerts(new ArrayList<GpsData>(Arrays.asList(list)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    List<View> overlayViews() {
        ShadowWindowManagerImpl wm = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = new ArrayList<View>();
        for (View v : wm.getViews())
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                views.add(v);
        return views;
    }

    void assertShowsCamera(View root, String distance) {
        // The title matches camera type 192, and the limit 60 is shown as the speed.
        assertEquals(app.getString(R.string.rs192), text(root, R.id.alertradartitle));
        assertEquals(distance + app.getString(R.string.st_M), text(root, R.id.alertdist));
        assertEquals("60", text(root, R.id.alertspeed));
        assertNotNull(((ImageView) root.findViewById(R.id.alertradar)).getDrawable());
    }

    @Test
    public void windowOverOtherAppsComesAndGoesWithTheAlert() {
        alert(camera(192, 60, 350));
        assertEquals(1, overlayViews().size());
        assertShowsCamera(overlayViews().get(0), "350");

        // A closer camera updates the window that is already there instead of adding a second one.
        alert(camera(192, 60, 120));
        assertEquals(1, overlayViews().size());
        assertEquals("120" + app.getString(R.string.st_M), text(overlayViews().get(0), R.id.alertdist));

        // An empty alert list must remove the window.
        alert();
        assertTrue(overlayViews().isEmpty());
    }

    @Test
    public void withoutOverlayPermissionNoWindow() {
        ShadowSettings.setCanDrawOverlays(false);
        alert(camera(192, 60, 350));
        assertTrue(overlayViews().isEmpty());
    }

    @Test
    public void lockedScreenShowsTheAlertAndClosesWhenItEnds() {
        // State 1 makes the alert start LockScreenActivity instead of showing the overlay window.
        service.lastScreenState = 1;
        alert(camera(192, 60, 350));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), started.getComponent().getClassName());

        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((lock.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        assertShowsCamera(lock.findViewById(R.id.container), "350");
        // sendBroadcast returns true only while some receiver is registered for action "1", which
        // the open lock screen provides.
        assertTrue(LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("1")));

        alert();
        // Ending the alert finishes the lock screen and removes its controller from the service's
        // listeners.
        assertTrue(lock.isFinishing());
        assertFalse(service.listeners.contains(lock.controller));
        // the closed lock screen keeps no receiver
        assertFalse(LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("1")));
    }

    @Test
    public void windowDesignerShowsEachWindowType() {
        // Each window type 1 to 6 gets a sample window showing 1350 m and 120. Type 4 also shows a
        // second distance of 250 m.
        for (int type = 1; type <= 6; type++) {
            WinTypeActivity designer = Robolectric.buildActivity(WinTypeActivity.class,
                    new Intent(app, WinTypeActivity.class).putExtra("wintype", type)).setup().get();
            ViewGroup frame = designer.findViewById(R.id.winframe);
            assertEquals(1, frame.getChildCount());
            View window = frame.getChildAt(0);
            assertEquals("1350" + app.getString(R.string.st_M), text(window, R.id.alertdist));
            assertEquals("120", text(window, R.id.alertspeed));
            if (type == 4)
                assertEquals("250" + app.getString(R.string.st_M), text(window, R.id.alertdist1));
        }
    }

    @Test
    public void windowDesignerWithoutATypeOffersNoMenu() {
        WinTypeActivity bare = Robolectric.buildActivity(WinTypeActivity.class,
                new Intent(app, WinTypeActivity.class).putExtra("wintype", 0)).setup().get();
        // With type 0 the menu key builds no options menu.
        bare.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertNull(shadowOf(bare).getOptionsMenu());
    }

    @Test
    public void windowDesignerSavesOnlyWithLicence() {
        WinTypeActivity designer = Robolectric.buildActivity(WinTypeActivity.class,
                new Intent(app, WinTypeActivity.class).putExtra("wintype", 4)).setup().get();
        View root = designer.findViewById(R.id.windesigner);
        long t = SystemClock.uptimeMillis();
        // A tap at (5, 5) opens a dialog, but without the licence nothing is saved under the
        // "win4L" key.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, 5, 0));
        assertNotNull(ShadowDialog.getLatestDialog());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("win4L"));
    }

    @Test
    public void windowRulesForPassedCameraSpeedAndAngle() {
        AlertWindow window = new AlertWindow(service, 4);
        GpsData passed = camera(192, 60, 1);
        passed.lastDistance = 1500;
        window.updateInfo(passed, 85, 90);
        // passed zone with an average speed: the distance since, in km with a comma, and "~" speed
        assertEquals("-1,5" + app.getString(R.string.st_km), window.distText.getText().toString());
        assertEquals("~90", window.avgSpeed.getText().toString());
        // With current speed 85, average 90 and limit 60, the current speed is expected in red.
        assertEquals(Color.RED, window.curSpeed.getCurrentTextColor());

        GpsData ahead = camera(192, 60, 150);
        ahead.relativeBearing = 10;
        ahead.angleLimit = 10;
        window.updateInfo(ahead, 70, 0);
        // At 70 against 60 the colour is yellow, and at 60 it is green; an average of 0 hides the
        // average field.
        assertEquals(Color.YELLOW, window.curSpeed.getCurrentTextColor());
        assertEquals(View.GONE, window.avgSpeed.getVisibility());
        // 450 of 600 m done
        assertEquals(0.75f, ((LinearLayout.LayoutParams) window.distDone.getLayoutParams()).weight, 0.001f);
        // the camera at the edge of its angle lights the last cell
        View cell = window.getView().findViewById(R.id.ang10);
        // relativeBearing equal to angleLimit, both 10, lights cell ang10 in this exact colour.
        assertEquals(Color.argb(250, 0, 240, 255), ((ColorDrawable) cell.getBackground()).getColor());

        window.updateInfo(camera(192, 60, 150), 60, 0);
        assertEquals(Color.GREEN, window.curSpeed.getCurrentTextColor());

        // a camera ahead with an average speed: its distance, not the one at its first alert
        GpsData zone = camera(192, 60, 150);
        zone.lastDistance = 400;
        window.updateInfo(zone, 70, 65);
        // Although lastDistance is 400, the text shows the current 150 m.
        assertEquals("150" + app.getString(R.string.st_M), window.distText.getText().toString());
    }
}
