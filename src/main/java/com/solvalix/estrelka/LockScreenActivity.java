/*
 * Shows a RadarOverlay over the lock screen, keeps the screen awake, and attaches the overlay to a
 * running GPSService as its listener. The wake lock and binding are taken in onCreate only while
 * the service is marked running. The bind uses no flags, so it does not create the service. Stop
 * press, Back, leaving the app, a hidden alert and losing the service all end in unbindAndRelease,
 * which detaches the overlay. onDestroy also releases the wake lock and saves the overlay state.
 */
package com.solvalix.estrelka;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.Window;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solvalix.util.SpeedcamData;

public class LockScreenActivity extends BaseActivity {

    /**
     * Acquired in onCreate only while the service runs, and released in onDestroy.
     */
    PowerManager.WakeLock wakeLock;

    GPSService gpsService = null;
    /**
     * Set when binding is requested, so repeated bindAndStart calls bind only once.
     */
    boolean bound = false;
    RadarOverlay controller;
    ServiceConnection connection;


    /**
     * Registered in bindAndStart and unregistered in unbindAndRelease.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to do on this broadcast.
        }
    };



    private void bindAndStart() {
        if ((!bound)) {
            Intent gpsServiceIntent = new Intent(this, GPSService.class);
            gpsServiceIntent.putExtra("la", 1);
            connection = new LockScreenConnection();
            // Flag 0: the connection arrives only if the service exists, and nothing is started
            // here.
            bindService(gpsServiceIntent, connection, 0);
            bound = true;
            // Alert views are reset before onServiceConnected hands the service to the overlay.
            if (controller != null)
                controller.resetAlertViews();
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                    new IntentFilter("1"));
        }
    }

    private void unbindAndRelease() {
        if (bound) {
            unbindService(connection);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        if (controller != null) {
            // The overlay loses its service reference and, if a service was attached, stops being
            // its listener, so no callbacks reach it after unbinding.
            controller.setGpsService(null);
            if (gpsService != null)
                gpsService.removeListener(controller);
        }
        // Cleared in every case so a later bind starts fresh.
        bound = false;
        gpsService = null;
    }

    private void stopAndFinish() {
        unbindAndRelease();
        finish();
    }

    /**
     * Asks the alert manager to hide the alert before unbinding and closing.
     */
    @Override
    public void onStopPressed() {
        if (gpsService != null)
            if (gpsService.alertManager != null)
                gpsService.alertManager.scheduleHide();
        stopAndFinish();
    }

    /**
     * Closes without asking the alert manager to hide, unlike onStopPressed.
     */
    @Override
    public void onAlertHidden() {
        stopAndFinish();
    }

    // Handles the hardware 'Back' button.
    @Override
    public void onBackPressed() {
        // onStopPressed already finishes the activity; super then runs the usual Back handling.
        onStopPressed();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        if (controller != null)
            if (newConfiguration != null) {
                // Rebuilds the overlay for the new configuration and sets the stop label again, as
                // onCreate does.
                controller.rebuildLayout(newConfiguration);
                controller.setStopText(R.string.fa_StopDialogLockStop);
            }
        super.onConfigurationChanged(newConfiguration);
    }

    @Override
    public synchronized void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            setTheme(android.R.style.Theme_Material);
        }
        setContentView(R.layout.activity_lockscreen);

        // Adds only show-when-locked. The wake lock below, not a window flag, keeps the screen on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        controller = new RadarOverlay(this);
        if (controller != null) {
            controller.rebuildLayout(getResources().getConfiguration());
            controller.setStopText(R.string.fa_StopDialogLockStop);
        }


        // Wakes the device and holds the screen bright while the screen is shown. Held only when
        // the service runs and released in onDestroy.
        if (SpeedcamData.serviceRunning) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "EStrelka:LS");
            wakeLock.acquire();
            bindAndStart();
        }

    }


    @Override
    protected void onDestroy() {
        // Released only if onCreate acquired one.
        if(wakeLock!=null) wakeLock.release();
        wakeLock = null;
        WindowManager.LayoutParams layout = getWindow().getAttributes();
        // A window brightness of 0 is the darkest setting for this window.
        layout.screenBrightness = 0;
        getWindow().setAttributes(layout);
        unbindAndRelease();
        // Overlay state is saved after unbinding and before the reference is dropped.
        controller.saveState();
        controller = null;
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return the newest intent when the running instance is reused.
        setIntent(intent);
    }

    @Override
    public void onUserLeaveHint() {
        // Leaving via Home or another app closes the screen the same way as the stop button.
        onStopPressed();
        super.onUserLeaveHint();
    }

    /**
     * On connect, the overlay receives the service and registers as its listener, so service
     * updates reach it while bound.
     */
    private class LockScreenConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            GPSService.LocalBinder b = (GPSService.LocalBinder) binder;
            gpsService = b.getService();
            bound = true;
            if (controller != null) {
                controller.setGpsService(gpsService);
                gpsService.addListener(controller);
            }
        }

        /**
         * Losing the service detaches the overlay and finishes; finish leads to onDestroy, which
         * runs unbindAndRelease.
         */
        public void onServiceDisconnected(ComponentName className) {
            if (controller != null) controller.setGpsService(null);
            gpsService = null;
            bound = false;
            finish();
        }
    }
}
