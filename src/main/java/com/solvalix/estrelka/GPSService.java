/*
 * Runs as a foreground Android service that takes locations either from the platform location
 * providers or, in test mode, from a timer that replays a GPX route or moves a synthetic point,
 * and passes every accepted location through dispatchLocation to the SpeedCameraTracker, the
 * optional GPX track writer and the auto-stop timer. A small integer gpsState (0 no provider, 1
 * waiting, 2 receiving locations) is shared through setState with the registered StateListener
 * objects, the foreground notification and a status broadcast. onStartCommand must run before
 * anything else works: it reads preferences, builds a cipher from a raw resource, decrypts a
 * stored configuration string that sets the licensed flag and feature values, registers a
 * broadcast receiver, and only then creates the tracker and alert manager. onDestroy undoes these
 * steps, saving the last position and releasing handlers, the receiver, wake lock and location
 * updates.
 */
package com.solvalix.estrelka;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.location.Criteria;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.solvalix.util.AppLog;
import com.solvalix.util.PermissionUtils;
import com.solvalix.util.SpeedcamData;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class GPSService extends Service {
    /**
     * Holds the 500 ms throttle timestamp and a reentrancy flag; the same instance is also the
     * monitor that dispatchLocation synchronizes on.
     */
    private class LocationGate {
        /**
         * Starts at -1 so the very first location always passes the 500 ms gap check in
         * onLocationChanged.
         */
        long lastUpdate = -1L; boolean busy;
    }

    /**
     * Guarded by synchronizing on the list itself; it is created in onCreate and set to null in
     * onDestroy, so every use checks for null before locking.
     */
    ArrayList<StateListener> listeners;
    /**
     * Static, so the value outlives a single service instance; it is set from preferences, by
     * toggleMotoMode and by the Bluetooth profile listener, and forced to false when the service
     * is not licensed.
     */
    public static boolean motoActive = false;
    /**
     * Every startForeground call reuses this id, so the ongoing notification is replaced in place
     * when the state changes instead of a second one appearing.
     */
    public static int notificationId = 1095;
    /**
     * True only when the last satellite report had more than 7 strong satellites and at least one
     * GLONASS satellite in use; the watchdog clears it when locations stop arriving.
     */
    boolean hasFix = false;
    /**
     * -9999 marks "no position yet"; onDestroy only saves values inside ±1000, so the marker
     * itself is never written to preferences.
     */
    double lastLatitude = -9999.0F, lastLongitude = -9999.0F;
    /**
     * 0 means no provider or stopped, 1 means a provider is enabled but no recent location, 2
     * means locations are arriving; setState treats -100 as a refresh request and never stores it.
     */
    int gpsState;
    int satellitesUsed;
    int satellitesStrong;
    /**
     * Truncated km/h of the last dispatched location; values above 3 push the auto-stop deadline
     * forward.
     */
    int speedKmh = 0;
    /**
     * Added to the synthetic test position on every replay tick; onStartCommand sets latOffset to
     * -0.00023 so the point drifts south by that many degrees per second.
     */
    float latOffset, lonOffset;
    boolean autoStopOnDelay = false;
    /**
     * 600000 ms is ten minutes: with autoStopOnDelay set, the service stops itself after that long
     * without a location faster than 3 km/h.
     */
    private static int stopDelayMs = 600000;
    boolean stopOnLowBattery = true;
    public static String targetPackage = "com.solvalix.estarter";
    boolean trackingEnabled = false;
    GpxWriter trackWriter = null;
    String motoBtDevices = "";
    boolean motoChangeAudio = false;
    boolean autostartEnabled = false;
    String autostartApps = null;
    boolean autoStopApp = false;
    boolean autostartDone = false;
    /**
     * Read from the "testMode" intent extra; any value above zero replaces the platform location
     * updates with replayTask.
     */
    int testMode = 0;
    /**
     * In synthetic test mode the service stops once the drifting latitude falls below this value.
     */
    double stopLatitude = 0.0F;
    Location lastFix = null;
    /**
     * Priority of the thread that ran onStartCommand before it was raised to URGENT_DISPLAY;
     * onDestroy restores it.
     */
    int savedThreadPriority = 0;
    int statsEnabled = 0;

    private IBinder binder = new LocalBinder();

    AlertManager alertManager;
    SpeedCameraTracker navigator;
    SpeedOverlay speedOverlay;

    /**
     * Built once in onStartCommand from the raw resource; if that step throws, it stays null and
     * decryptConfig logs the resulting exception and returns null.
     */
    private Cipher cipher;
    /**
     * Set from characters 7 and 9 of configString during the licence check; tagByteTwo is adjusted
     * once more near the end of onStartCommand.
     */
    byte tagByte, tagByteTwo;
    byte checkByte;

    private SecretKeySpec keySpec;
    private IvParameterSpec ivSpec;
    /**
     * Taken from field 8 of the decrypted configuration, possibly extended by following tokens;
     * the licence check only runs when it is exactly 22 characters long.
     */
    String configString = "";
    Location currentLocation;

    /**
     * A 15-character telephony id or the ANDROID_ID; null when neither is usable, which disables
     * the licence check.
     */
    String deviceId = "";
    String secondaryConfig = "";
    /**
     * This handler and the two below are created lazily on the thread that first needs them; their
     * handleMessage is empty because only Runnables are posted to them.
     */
    private Handler watchdogHandler = null;
    private Handler stopHandler = null;
    private Handler replayHandler = null;

    /**
     * Receives locations from every provider requested in startLocationUpdates and filters them
     * before dispatchLocation.
     */
    @SuppressWarnings("deprecation")
    LocationListener locationListener = new LocationListener() {

        @SuppressLint("HandlerLeak")
        @Override
        public void onLocationChanged(Location pos) {
            // Locations without accuracy or speed are dropped, because the code below relies on
            // both values.
            if (pos == null) return;
            if (!pos.hasAccuracy()) return;
            if (!pos.hasSpeed()) return;
            // A location is accepted when it carries a bearing, or when it is almost stationary
            // (0.2 m/s or less), where a bearing is not expected.
            if (pos.hasBearing() || pos.getSpeed() <= 0.2) {
                double acc = pos.getAccuracy();
                // Accepted accuracy range is 0.1 to 120 m; an accuracy of 150 m or of 0 is
                // discarded.
                if(acc > 120.0 || acc < 0.1) return;

                // Both the GPS provider and the fused or criteria provider feed this listener
                // about once a second, so a second location within 500 ms of the last accepted one
                // is dropped.
                if(System.currentTimeMillis()-locationGate.lastUpdate<500) return;
                locationGate.lastUpdate = System.currentTimeMillis();
                // The first accepted location moves the state from 0 or 1 to 2; later ones leave
                // it untouched.
                if (gpsState < 2) setState(2);
                if (watchdogHandler == null) watchdogHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                    }
                };
                // The watchdog is removed and posted again on every accepted location, so it only
                // runs after 7 s without one.
                if (watchdogHandler != null) {
                    watchdogHandler.removeCallbacks(watchdogTask);
                    watchdogHandler.postDelayed(watchdogTask, 7000);
                }
                dispatchLocation(pos);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Once the tracker is ready and a provider had been active, losing any provider stops
            // the whole service; otherwise, for the GPS provider, the user is sent to the location
            // settings unless disableGpsDialog is set.
            if (navigator.ready && gpsState > 0) stopSelf();
            else if (provider != null && provider.equals("gps")) {
                if (!disableGpsDialog) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    if (gpsState > 0) setState(0);
                    ThisApp.showToastText(com.solvalix.estrelka.R.drawable.erricon, getString(com.solvalix.estrelka.R.string.st_Error), getString(com.solvalix.estrelka.R.string.noGPS), Toast.LENGTH_LONG);
                }
                ThisApp.showToastText(com.solvalix.estrelka.R.drawable.erricon, getString(com.solvalix.estrelka.R.string.st_Error), getString(com.solvalix.estrelka.R.string.noGPS), Toast.LENGTH_LONG);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            // Any provider being enabled sets state 1, which also drops an active state 2 until
            // the next accepted location.
            setState(1);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
		}
    };

    /**
     * Device ids equal to these two values are treated as unusable in onStartCommand.
     */
    String nullImei = "000000000000000";
    String nullAndroidId = "9774d56d682e549c";
    GnssStatus.Callback gnssCallback = null;
    GpsStatus.Listener gpsStatusListener = null;
    /**
     * Builds only the satellite callback that matches the running API level, and only if it does
     * not exist yet; startLocationUpdates registers it and stopLocationUpdates unregisters and
     * clears it, so the next start builds a new one.
     */
    private void createStatusCallback(){
        if( Build.VERSION.SDK_INT >= 24) {
            if (gnssCallback == null)
                gnssCallback = new GnssStatus.Callback() {
                    @Override
                    public void onSatelliteStatusChanged(GnssStatus status) {
                        // Counts satellites used in the solution, how many of those have a
                        // carrier-to-noise density above 25 dB-Hz, and whether any of them is
                        // GLONASS.
                        hasFix = false;
                        int used = 0, strong = 0, glonass = 0;
                        for (int i = 0; i < status.getSatelliteCount(); i++) {
                            if (status.usedInFix(i)) {
                                used++;
                                if(status.getConstellationType(i) == GnssStatus.CONSTELLATION_GLONASS)
                                    glonass = 1;
                                if(status.getCn0DbHz(i) > 25.0F)
                                    strong++;
                            }
                        }
                        satellitesUsed = used; satellitesStrong = strong;
                        // For example, 9 used satellites all above 25 dB-Hz with one GLONASS among
                        // them gives true; 8 strong GPS-only satellites give false because no
                        // GLONASS satellite is present.
                        hasFix = strong > 7 && glonass != 0;
                    }
                };
        }else{
            if (gpsStatusListener == null)
                gpsStatusListener = new GpsStatus.Listener() {
                    @Override
                    public void onGpsStatusChanged(int event) {
                        // stopLocationUpdates can set locationManager to null while a status event
                        // is still pending, so the event is ignored then.
                        if (locationManager == null) return;
                        switch (event) {
                            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                                // getGpsStatus needs fine location permission, so it is checked
                                // again before every call.
                                if (ContextCompat.checkSelfPermission(ThisApp.getAppContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
                                @SuppressLint("MissingPermission") GpsStatus status = locationManager.getGpsStatus(null);

                                Iterable<GpsSatellite> satellites = status.getSatellites();
                                Iterator<GpsSatellite> iSat = satellites.iterator();
                                hasFix = false;
                                int used = 0, strong = 0, glonass = 0;
                                while (iSat.hasNext()) {
                                    GpsSatellite satellite = iSat.next();
                                    if (satellite.usedInFix()) {
                                        ++used;
                                        // PRN numbers from 66 to 87 are counted as GLONASS in this
                                        // legacy interface.
                                        if (satellite.getPrn() > 65 && satellite.getPrn() < 88)
                                            glonass = 1;
                                    }
                                    // Unlike the GNSS branch, every visible satellite above 25 SNR
                                    // counts as strong here, not only those used in the solution.
                                    if (satellite.getSnr() > 25F)
                                        ++strong;
                                }
                                satellitesUsed = used; satellitesStrong = strong;
                                hasFix = strong > 7 && glonass != 0;
                                break;

                            default:
                                break;
                        }
                    }
                };
        }
    }

    LocationManager locationManager;
    /**
     * Once started it posts itself again every 7 s, so while no locations arrive it keeps the
     * state at 1 and hasFix false.
     */
    private Runnable watchdogTask = new Runnable() {
        @Override
        public void run() {
            if (gpsState > 1) {
                setState(1);
                hasFix = false;
            }

            if(watchdogHandler!=null) watchdogHandler.postDelayed(this, 7000);
        }
    };

    /**
     * Turns moto mode on automatically when one of the configured Bluetooth addresses is connected
     * or connecting on the A2DP or headset profile; it does nothing when moto mode is already on,
     * autostart is disabled by the configuration, the address list is empty or Bluetooth is off.
     */
    private void connectBluetoothProfiles(){
        if (motoActive || !autostartEnabled) return;
        if (motoBtDevices==null || motoBtDevices.length()<1) return;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if(adapter == null || adapter.getState()!=BluetoothAdapter.STATE_ON) return;

        final int[] connectionStates = new int[] {BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_CONNECTING};
        BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                List<BluetoothDevice> devices = proxy.getDevicesMatchingConnectionStates(connectionStates);
                // Only one snapshot of the connected devices is needed, so the profile proxy is
                // closed right after reading it.
                adapter.closeProfileProxy(profile, proxy);
                if(devices==null || motoActive) return;
                String[] bt = null;
                try{
                    // The list is split on commas and each entry is compared with getAddress by
                    // exact string equality, so spaces or different letter case prevent a match.
                    bt = motoBtDevices.split(",");
                }catch(Exception e){

                }
                if(bt==null) return;
                for(String dev : bt){
                    if(motoActive) break;
                    for(BluetoothDevice device : devices)
                        if(device.getAddress().equals(dev))
                        {
                            motoActive = true;
                            if(motoChangeAudio){
                                // With audio switching enabled, the alert manager is set to
                                // Bluetooth audio with a 1500 ms delay and the current player is
                                // stopped.
                                alertManager.audioModeBt = 1; alertManager.audioDelay = 1500;
                                alertManager.callIdle = false;
                                alertManager.stopPlayer();
                            }
                            // -100 makes setState notify the listeners of the unchanged state so
                            // they pick up the new motoActive value.
                            setState(-100);
                            break;
                        }
                }
            }
            public void onServiceDisconnected(int profile) {
            }
        };
        // Both profile requests share one listener; the motoActive checks in it keep a device seen
        // on both profiles from activating moto mode twice.
        adapter.getProfileProxy(this, profileListener, BluetoothProfile.A2DP);
        adapter.getProfileProxy(this, profileListener, BluetoothProfile.HEADSET);
    }

    /**
     * After adding, it replays onStart and the current state to every listener, not only the new
     * one; position and alert updates are replayed only while the state is 2.
     */
    void addListener(StateListener listener) {
        if(listeners != null)
            synchronized (listeners){
                listeners.add(listener);

                for (StateListener l : listeners) {
                    l.onStart();
                    l.onStateChanged(gpsState);
                    if(gpsState == 2 && navigator != null)
                        l.onPosition(navigator.latitude, navigator.longitude, SpeedCameraTracker.currentSpeed, navigator.accuracy, hasFix);
                    if(gpsState == 2 && alertManager != null)
                        alertManager.notifyAlertListeners();
                }
            }
    }

    /**
     * Applies a real state change: listeners are called on a copy of the list, the alert manager
     * clears alerts below the new state, the notification is rebuilt and the status is broadcast.
     * A repeated value does nothing, and -100 only repeats the current state to the listeners.
     */
    public void setState(int state){
        if (state != gpsState && state != -100) {
            gpsState = state;
            if(listeners != null)
                synchronized (listeners) {
                    for (StateListener l : new ArrayList<StateListener>(listeners))
                        l.onStateChanged(gpsState);
                }
            if(alertManager != null)
                alertManager.clearIfBelow(gpsState);
            startForeground(notificationId, NotificationHelper.buildNotification(GPSService.this, 1037, gpsState));
            broadcastStatus();
        }

        if (state == -100) {
            if (listeners != null)
                synchronized (listeners) {
                    for (StateListener l : new ArrayList<StateListener>(listeners))
                        l.onStateChanged(gpsState);
                }
        }
    }

    /**
     * FLAG_INCLUDE_STOPPED_PACKAGES lets apps that have not been started yet receive the status;
     * any exception from sending is logged and swallowed.
     */
    private void broadcastStatus(){
        try {
            Intent intent = new Intent(ExtCommands.actionStatus);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.putExtra("status", gpsState);
            sendBroadcast(intent);
        }
        catch (Exception e){
            AppLog.logException(e);
        }
    }

    /**
     * Returns true as soon as one listener reports isActive, and false when there are no listeners
     * or the list is null.
     */
    boolean anyListenerActive(){
        if(listeners != null)
            synchronized (listeners){
                boolean res = false;
                for (StateListener l : listeners) {
                    res |= l.isActive();
                    if(res) break;
                }
                return res;
            }
        return false;
    }

    /**
     * Like addListener it replays state to the remaining listeners, but the position is sent
     * whatever the current state is.
     */
    void removeListener(StateListener listener) {
        if (listeners != null)
            synchronized (listeners) {
                listeners.remove(listener);
                for (StateListener l : listeners) {
                    l.onStart();
                    l.onStateChanged(gpsState);
                    if (navigator != null)
                        l.onPosition(navigator.latitude, navigator.longitude, SpeedCameraTracker.currentSpeed, navigator.accuracy, hasFix);
                    if (alertManager != null)
                        alertManager.notifyAlertListeners();
                }
            }
    }

    /**
     * Lets components bound in the same process call the service instance directly through
     * getService.
     */
    public class LocalBinder extends Binder {
        GPSService getService() {
            return GPSService.this;
        }
    }

    /**
     * Briefly takes a wake lock that turns the screen on, re-evaluates the screen state while it
     * is held, then releases it; ON_AFTER_RELEASE keeps the screen on for a short time afterwards.
     */
    public void refreshWakeLock(){
        if(powerManager==null) return;
        PowerManager.WakeLock tmpWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "EStrelka:WL");
        tmpWakeLock.acquire();
        updateScreenState();
        tmpWakeLock.release();
    }
    /**
     * Each call moves the stop deadline stopDelayMs into the future; dispatchLocation calls it on
     * every location above 3 km/h, so the service stops ten minutes after the last movement, and
     * never if no movement was seen.
     */
    private void scheduleAutoStop()
    {
        if(autoStopOnDelay)
        {
            if (stopHandler == null)
                stopHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                    }
                };

            if (stopHandler != null) {
                stopHandler.removeCallbacks(stopServiceTask);
                stopHandler.postDelayed(stopServiceTask, stopDelayMs);
            }
        }
    }

    /**
     * Posts notification 1537 before stopping so the user can see why the service ended.
     */
    private Runnable stopServiceTask = new Runnable() {
        @Override
        public void run() {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(1537, NotificationHelper.buildNotification(GPSService.this, 1537, gpsState));
            stopSelf();
        }
    };

    /**
     * Starts each package in the comma-separated autostart list through its launcher intent on a
     * background thread, 400 ms apart; packages without a launch intent and empty entries are
     * skipped, and a failure on one package is logged without stopping the rest.
     */
    private void launchAutostartApps()
    {
        if (!autostartEnabled) return;
        Thread runThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (autostartApps != null && autostartApps.length() > 0)
                    try {
                        String[] apps = autostartApps.split(",");
                        if (apps != null)
                            for (String app : apps) {
                                if (app != null && app.length() > 0) {
                                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(app);
                                    if (launchIntent != null) {
                                        try {
                                            GPSService.this.startActivity(launchIntent);
                                            TimeUnit.MILLISECONDS.sleep(400);
                                        }catch(Exception e){
                                            AppLog.logException(e);
                                        }
                                    }
                                }
                            }
                    }catch(Exception e){
                        AppLog.logException(e);
                    }
            }
        });
        runThread.start();
    }
    /**
     * Opens a root shell and writes one "am force-stop" command per listed package; entries that
     * are not plain package names are skipped.
     */
    private void forceStopApps()
    {
        if (!autostartEnabled) return;
        Process su = null;
        try {
            su = Runtime.getRuntime().exec(new String[]{"su"});
            if(su!=null) {
                if (autostartApps != null && autostartApps.length() > 0)
                    try {
                        String[] apps = autostartApps.split(",");
                        if (apps != null)
                            for (String app : apps)
                                // only plain package names are passed to the root shell
                                if (app != null && app.length() > 0 && app.matches("[A-Za-z0-9_.]+")) {
                                    try {
                                        DataOutputStream os = new DataOutputStream(su.getOutputStream());
                                        // The package name is lowercased before being written to
                                        // the shell.
                                        os.writeBytes("am force-stop " + app.toLowerCase() + "\n");
                                        os.flush();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                // end of input lets the root shell exit once the commands have run
                su.getOutputStream().close();
            }
        } catch (Exception e) {
        }
        // su stays null only when starting the root shell threw; in that case the home screen is
        // brought to the front instead.
        if(su==null) {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ThisApp.getAppContext().startActivity(startMain);
        }

    }

    /**
     * One test-mode tick: without a route, or outside debug mode, it moves the synthetic point by
     * the offsets and derives a speed from the distance to lastFix; with a route it steps to the
     * next recorded point and waits as long as the recorded time gap.
     */
    private Runnable replayTask = new Runnable() {
        @Override
        public void run() {
            int delay = 1000;
            if (replayRoute == null || !ThisApp.debugMode) {
                currentLocation.setLatitude(currentLocation.getLatitude() + latOffset);
                currentLocation.setLongitude(currentLocation.getLongitude() + lonOffset);
                currentLocation.setTime(System.currentTimeMillis());
                // On the first tick lastFix is a copy with the same time, so dT is 0, the speed
                // stays unset and only later ticks produce one.
                if(lastFix==null)
                {
                    lastFix = new Location("gps");
                    lastFix.set(currentLocation);
                }
                if(lastFix!=null && navigator != null)
                {
                    long fixtime = System.currentTimeMillis();
                    double distance = ThisApp.distanceBetween(currentLocation ,lastFix);
                    long dT = fixtime - lastFix.getTime();
                    // The result is the distance returned by ThisApp.distanceBetween per second: a
                    // distance of 25 over a dT of 1000 ms gives 25, and a zero or negative dT
                    // gives 0, which leaves the old speed in place.
                    double speed = dT>0 ? 1000.0D*distance/dT : 0.0D;
                    if(speed > 0) currentLocation.setSpeed((float)speed);
                    lastFix.set(currentLocation);
                    lastFix.setTime(fixtime);
                }

                // Ends the test run once the drifting latitude falls below stopLatitude.
                if (testMode>0 && currentLocation.getLatitude() < stopLatitude) stopSelf();
            } else {
                // Stops when the index reaches the second-to-last point; stopSelf does not end
                // this tick, so the point at that index is still dispatched.
                if (++replayIndex >= replayRoute.size() - 1) stopSelf();
                long time = currentLocation.getTime();
                currentLocation = replayRoute.get(replayIndex);
                int replayDelay = (int) (currentLocation.getTime() - time);
                // Points 3 s apart are replayed 3000 ms apart, while a 60 s gap is shortened to
                // 1000 ms so long pauses in a recording are skipped.
                if (replayDelay > 5000) replayDelay = 1000;

                delay = replayDelay;
            }
            dispatchLocation(currentLocation);

            // The task reposts itself; onDestroy removes it, which is what ends the replay loop.
            if(replayHandler!=null) replayHandler.postDelayed(this, delay);
        }
    };
    GpxTrack replayRoute = null;
    int replayIndex = 0;
    String replayFile = "";
    PowerManager.WakeLock tmpWakeLock = null;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        gpsState = 0;
        satellitesUsed = satellitesStrong = 0;
        if (listeners == null) listeners = new ArrayList<StateListener>(3);
        listeners.clear();
        speedOverlay = new SpeedOverlay(this);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForeground(notificationId, NotificationHelper.buildNotification(this, 1037, gpsState));

        NotificationHelper.cancelStartNotification(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onDestroy() {
        // The priority is restored only if the current one is more urgent, which is a lower
        // number, than the saved one.
        if(android.os.Process.getThreadPriority(android.os.Process.myTid())<savedThreadPriority)
            android.os.Process.setThreadPriority(savedThreadPriority);

        // Saves the last position only when it holds real coordinates, not the -9999 marker.
        if(lastLatitude > -1000F && lastLatitude < 1000F && lastLongitude > -1000F && lastLongitude < 1000F)
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                prefs.edit()
                        .putFloat("lastLat", (float) lastLatitude)
                        .putFloat("lastLong", (float) lastLongitude)
                        .apply();
            }catch(Exception ignored){}
        // The autostart apps are force-stopped only when autoStopApp is set and the list is not
        // empty.
        if (autoStopApp && autostartApps!=null && autostartApps.length()>0) forceStopApps();
        if (replayHandler != null) replayHandler.removeCallbacks(replayTask);
        if (tmpWakeLock != null) tmpWakeLock.release();
        tmpWakeLock = null;
        if(watchdogHandler!=null) watchdogHandler.removeCallbacks(watchdogTask);
        if(stopHandler!=null) stopHandler.removeCallbacks(stopServiceTask);
        if (replayRoute != null) replayRoute.clear();
        replayRoute = null;
        replayIndex = 0;
        if (trackingEnabled && trackWriter != null) trackWriter.close();
        trackWriter = null;
        stopLocationUpdates();
        locationManager = null;
        powerManager = null;
        keyguardManager = null;

        // Set directly rather than through setState, so no listener or notification update
        // happens; only the status broadcast reports 0.
        gpsState = 0;
		broadcastStatus();
        if (actionReceiver != null) unregisterReceiver(actionReceiver);
        actionReceiver = null;


        if (listeners != null) listeners.clear();
        if(alertManager != null) alertManager.release();
        if(speedOverlay != null) speedOverlay.release();

        speedOverlay = null;
        listeners = null;
        alertManager = null;
        navigator = null;
        // Clearing the static flags lets the next onStartCommand run its full setup instead of
        // returning early.
        SpeedcamData.serviceRunning = false;
        SpeedcamData.startPending = false;
    }

    /**
     * Only a licensed service can switch moto mode on; when not licensed the result is always
     * false. -100 refreshes the listeners without changing gpsState.
     */
    public void toggleMotoMode(){
        motoActive = licensed && !motoActive;
        setState(-100);
    }

    /**
     * Single entry point for both real and replayed locations: under the gate lock it drops nulls,
     * mock locations unless AppLog.debug is set, and any call that arrives while busy is still
     * true.
     */
    void dispatchLocation(final Location pos) {
        synchronized (locationGate) {
            if (locationGate.busy || pos == null) return;
            if (Build.VERSION.SDK_INT > 17 && pos.isFromMockProvider() && !AppLog.debug) return;
            updateScreenState();
            locationGate.busy = true;
            lastLatitude = pos.getLatitude();
            lastLongitude = pos.getLongitude();
            float speed = pos.getSpeed();
            // NaN or infinite speed is treated as 0 so the km/h conversion below stays valid.
            if (Float.isNaN(speed) || Float.isInfinite(speed)) speed = 0;

            // m/s times 3.6, truncated: 8.5 m/s becomes 30.6 and then 30 km/h.
            speedKmh = (int) ((speed) * 3.6f);
            if (speedKmh > 3) {
                scheduleAutoStop();
            }
            if (navigator != null) navigator.onLocation(pos);
            if (trackingEnabled && trackWriter != null) trackWriter.writePoint(pos, "");
            locationGate.busy = false;
        }
    }

    /**
     * Computes 0 for screen off, 1 for on but locked and 2 for on and unlocked, and notifies
     * listeners only when the value changes; it also drops the focus watcher when no radar
     * broadcast arrived for more than 4.5 s.
     */
    void updateScreenState() {
        int state = isAnyDisplayOn() ? 2 : 0;
        // An interactive power state counts as screen on even if no display reported being on.
        if (powerManager != null && (Build.VERSION.SDK_INT >= 20 && powerManager.isInteractive() || Build.VERSION.SDK_INT < 20 && powerManager.isScreenOn())) state = 2;
        if (state == 2 && isScreenLocked()) state = 1;
        if (state != lastScreenState) {
            lastScreenState = state;
            if (listeners != null)
                synchronized (listeners) {
                    for (StateListener l : new ArrayList<StateListener>(listeners))
                        l.onScreenChanged(lastScreenState);
                }
        }

        // drop the focus watcher when no focus broadcast arrived for a while
        long dur = System.currentTimeMillis()-lastFocusTime;
        // For example, with the last radar broadcast at time t, a call at t + 5000 ms removes the
        // watcher, while a call at t + 4000 ms keeps it.
        if (focusWatcher!=null && dur>4500) {
            if (listeners!=null) listeners.remove(focusWatcher);
            focusWatcher = null;
        }

    }

    @Override
    public void onLowMemory() {
        AppLog.writeLog("LowMemory\n\n");
        super.onLowMemory();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    private BroadcastReceiver actionReceiver = null;

    boolean licensed = false;

    /**
     * Hex-decodes the input, decrypts it with the cipher built in onStartCommand, then shortens
     * the result by the number of zero bytes it contains, so trailing zero padding is cut off: 16
     * bytes ending in 3 zeros become 13. Empty or null input and any exception, which is logged,
     * return null.
     */
    public byte[] decryptConfig(String input){
        byte[] result = null;
        if(input==null || input.length() == 0) return result;
        try {
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            result = cipher.doFinal(hexToBytes(input));
            if(result.length>0) {
                int nullCount = 0;

                for (int i = result.length-1; i >= 0; i--) {
                    if (result[i] == 0) nullCount++;
                }
                if (nullCount > 0) {
                    byte[] checked = new byte[result.length - nullCount];
                    System.arraycopy(result, 0, checked, 0, result.length - nullCount);
                    result = checked;
                }
            }
        }catch (Exception e){
            AppLog.logException(e);
        }
        return result;
    }

    boolean skipLockCheck = false;
    /**
     * Returns false when the noCheckLock preference is set or there is no keyguard manager;
     * otherwise the device-locked and keyguard-locked states (API 22 and up) and restricted input
     * mode all count as locked.
     */
    boolean isScreenLocked() {
        if (keyguardManager == null || skipLockCheck) return false;
        boolean lockStatus = false;
        if (Build.VERSION.SDK_INT >= 22) lockStatus |= keyguardManager.isDeviceLocked();
        if (Build.VERSION.SDK_INT >= 22) lockStatus |= keyguardManager.isKeyguardLocked();
        return lockStatus || keyguardManager.inKeyguardRestrictedInputMode();
    }
    @SuppressLint("NewApi")
    public boolean isAnyDisplayOn() {
        if (Build.VERSION.SDK_INT >= 20) {
            DisplayManager dm = (DisplayManager) this.getSystemService(Context.DISPLAY_SERVICE);
            boolean screenOn = false;
            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    screenOn = true;
                }
            }
            return screenOn;
        } else {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            //noinspection deprecation
            return pm.isScreenOn();
        }
    }

    /**
     * -1 matches no real state, so the first updateScreenState call always notifies the listeners.
     */
    int lastScreenState = -1;
    boolean useOnlyGps = false;
    boolean disableGpsDialog = false;
    PowerManager powerManager = null;
    KeyguardManager keyguardManager = null;

    int onlyRated = 0;
    /**
     * Final because it is the monitor object in dispatchLocation; replacing it would break the
     * mutual exclusion.
     */
    private final LocationGate locationGate = new LocationGate();

    /**
     * A GpsBroadcaster added as a listener while the radar broadcast reports focus 1, and removed
     * when it reports anything else or stops arriving.
     */
    GpsBroadcaster focusWatcher = null;
    /**
     * Character codes of the package name given to GpsBroadcaster, turned into a String when the
     * watcher is created.
     */
    byte[] focusPackageBytes = new byte[]{97, 108, 116, 101, 114, 103, 97, 109, 101, 115, 46, 99, 97, 114, 108, 97, 117, 110, 99, 104, 101, 114};
    long lastFocusTime = 0L;
    /**
     * Looks for a public TelephonyManager method whose signature contains getDeviceId followed by
     * (int) and calls it for slot 0; when that gives fewer than 15 characters, the plain
     * getDeviceId() is tried if phone-state permission is granted. All failures are swallowed and
     * leave an empty string.
     */
    private String readDeviceId(Context context){
        String result = "";

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Looks up a getDeviceId(int) overload of TelephonyManager by reflection
        try {
            Class telephonyClass = Class.forName(telephonyManager.getClass().getName());
            Method[] methods = telephonyClass.getMethods();

            for(int i=0;i<methods.length;i++) {

                String methodStr = methods[i].toGenericString();
                int pos0 = methodStr.indexOf("getDeviceId");
                int pos1 = methodStr.indexOf("(int)");
                if(pos0>=0 && pos1>pos0) {
                    // For a signature ending in ".TelephonyManager.getDeviceId(int)", the
                    // substring runs from the method name up to the bracket and yields
                    // "getDeviceId".
                    methodStr = methodStr.substring(pos0, pos1);
                    try{
                        Method getDeviceID = telephonyClass.getMethod(methodStr, new Class[]{int.class});
                        Object simID = getDeviceID.invoke(telephonyManager, 0);
                        if(simID!=null) result = simID.toString();

                    } catch (Exception ex) {
                    }
                }
            }
        } catch (Exception ex) {
        }

        try {
            if (result.length() < 15 && ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                result = telephonyManager.getDeviceId();
        }
        catch (Exception e)
        {

        }

        return result;
    }

    /**
     * Turns every two hex digits into one byte; an odd trailing character is ignored, fewer than 2
     * characters return null, and a non-hex pair throws NumberFormatException, which decryptConfig
     * catches.
     */
    public static byte[] hexToBytes(String hexString) {
        if(hexString==null) return null;
        if (hexString.length() < 2) return null;
        byte[] output = new byte[hexString.length() / 2];
        for (int i = 0; i < output.length; i++)
            output[i] = (byte) Integer.parseInt(hexString.substring(i * 2, (i * 2) + 2), 16);

        return output;
    }

    @SuppressWarnings("deprecation")
    @Override
    @SuppressLint("HandlerLeak")
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second start request while the service runs is ignored, because the setup below must
        // happen only once.
        if (SpeedcamData.serviceRunning) return START_STICKY;
        // Each missing permission stops the service and shows its own toast; they are checked in
        // the order fine location, phone state, overlay, then battery optimization on API 23 and
        // up.
        if (!PermissionUtils.isPermissionGranted(this, PermissionUtils.requestFineLocation)){ stopSelf(); ThisApp.showErrorToast(R.string.perm_GPSToast); return START_NOT_STICKY; }
        if (!PermissionUtils.isPermissionGranted(this, PermissionUtils.requestPhoneState)){ stopSelf(); ThisApp.showErrorToast(R.string.perm_TelToast); return START_NOT_STICKY; }
        if (!PermissionUtils.isPermissionGranted(this, PermissionUtils.requestOverlay)){ stopSelf(); ThisApp.showErrorToast(R.string.perm_AWSummary); return START_NOT_STICKY; }
        if (Build.VERSION.SDK_INT >= 23 && !PermissionUtils.isPermissionGranted(this, PermissionUtils.requestBatteryOptimization)){ stopSelf(); ThisApp.showErrorToast(R.string.perm_DozeSummary); return START_NOT_STICKY; }

        SpeedcamData.serviceRunning = true;
        SpeedcamData.startPending = false;

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

        // Builds at runtime the preference key under which the encrypted configuration string is
        // stored.
        byte[] keySourceBytes = new byte[2];
        keySourceBytes[0] = 114;
        keySourceBytes[1] = (byte) (keySourceBytes[0] - 15);

        // The cipher parameters are taken from a raw resource
        byte[] configBytes = null;
        try {
            // Skips the first 103 bytes of the resource, then collects the next 49 bytes whose
            // values lie between 50 and 103; if the skip came up short, count starts at 49 and
            // nothing is collected.
            InputStream ins = getResources().openRawResource(com.solvalix.estrelka.R.drawable.infd);
            configBytes = new byte[49];
            int count = ins.skip(103) == 103 ? 0 : 49;
            while (true) {
                int inChar = ins.read();
                if (inChar == -1 || count >= 49) break;
                if (inChar > 49 && inChar <= 103) {
                    configBytes[count] = (byte) inChar;
                    ++count;
                }
            }
        } catch (Exception e1) {
        }

        // Adjusted in place and later appended as the last part of the cipher transformation name.
        byte[] checkAlgo = {78, 11, 80, 97, 100, 50, 40, 30, 20};
        checkAlgo[1] += checkAlgo[4];
        checkAlgo[5] = checkAlgo[4];
        checkAlgo[6] = (byte) (checkAlgo[4] + 5);
        checkAlgo[7] = (byte) (checkAlgo[6] + 5);
        checkAlgo[8] = (byte) (checkAlgo[7] - 7);
        // On this device type the package in targetPackage is launched with the extra "esok" set
        // to 1 and autostart is marked as done.
        if (ThisApp.isSprdM84Device()) {
            autostartDone = true;
            try {
                Intent androidActivity = getPackageManager().getLaunchIntentForPackage(targetPackage);
                if (androidActivity != null) {
                    androidActivity.putExtra("esok", 1);
                    try {
                        startActivity(androidActivity);
                    } catch (Exception e) {
                        try {
                            e.printStackTrace();
                        } catch (Exception e2) {

                        }
                    }
                }
            } catch (Exception e) {

            }
        }

        int na = 0;
        String s = "";
        SharedPreferences pref = null;
        try {
            pref = PreferenceManager.getDefaultSharedPreferences(GPSService.this);

            s = pref.getString(new String(keySourceBytes), "").trim();
            trackingEnabled = pref.getInt("makeTrack", 0) == 1;
            // trackOnce is a one-shot request: it turns tracking on for this run and is reset to 0
            // straight away.
            boolean od = pref.getInt("trackOnce", 0) == 1;
            if(od) {
                trackingEnabled = true;
                pref.edit().putInt("trackOnce", 0).apply();
            }
            pref.getInt("sayNoGPS", 0);
            autoStopOnDelay = pref.getInt("autoStopWhenLongDelay", 0) == 1;
            stopOnLowBattery = pref.getInt("settings_Battery", 0) == 1;
            motoActive = pref.getInt("isMoto", 0) == 1;
            motoBtDevices = pref.getString("motoBTDevs", "");
            motoChangeAudio = pref.getInt("motoChangeAudio", 0) == 1;
            skipLockCheck = pref.getInt("noCheckLock", 0) == 1;
            autostartApps = pref.getString("autostartApps", "");
            autoStopApp = pref.getInt("autoStopApp", 0) == 1;
            // The stored value wins; the device-specific branch above only changes the default
            // used when the preference is missing.
            autostartDone = pref.getInt("autostartDBgu", autostartDone?1:0) == 1;
            statsEnabled = pref.getInt("statEnable", 0);
            na = pref.getInt("346783487", 0);
            pref.getLong("db_LastLoad", 0L);
            lastLatitude = pref.getFloat("lastLat", -199);
            lastLongitude = pref.getFloat("lastLong", -199);
            useOnlyGps = pref.getInt("settings_UseOnlyGps", 0) == 1;
            disableGpsDialog = pref.getInt("settings_DisableGpsDialog", 0) == 1;
            onlyRated = pref.getInt("objopt_onlyRated", onlyRated);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        // The 49 collected characters are split into a 16-character IV and, after skipping one
        // character, the key; the algorithm and transformation names are built from byte
        // arithmetic, and a failure leaves cipher null.
        if (configBytes != null) {
            String config = new String(configBytes);
            String iv = config.substring(0, 16);
            byte[] algoVector = new byte[3];
            algoVector[0] = 65;
            algoVector[1] = (byte) (algoVector[0] + 4);
            String key = config.substring(17);
            algoVector[2] = (byte) ((char) configBytes[3] + 17);
            if (iv != null) ivSpec = new IvParameterSpec(iv.getBytes());
            String algo = new String(algoVector);
            if (key != null) keySpec = new SecretKeySpec(key.getBytes(), algo);
            String algo2 = algo + File.separatorChar;
            try {
                algoVector[0] += 2;
                algoVector[1] -= 3;
                algoVector[2] = algoVector[0];

                algo2 += new String(algoVector) + File.separatorChar + new String(checkAlgo);
                cipher = Cipher.getInstance(algo2);
            } catch (Exception e) {
            }
        }
        try {
            deviceId = readDeviceId(this);
            // Falls back to ANDROID_ID when the telephony id is missing, not 15 characters long,
            // equal to the all-zero placeholder, or when the preference read into na is set.
            if (deviceId == null || na > 0 || deviceId.length() != 15 || nullImei.equals(deviceId))
                deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            // A missing, placeholder or short id becomes null, which skips the licence check
            // below.
            if(deviceId == null || nullAndroidId.equals(deviceId) || deviceId.length()<15) deviceId = null;
        } catch (Exception e) {
        }
        int valEndsAt = 0;

        int permMask = 0;
        String capVer = null;
        int[] cams = new int[10];
        // The decrypted configuration is a comma-separated list read up to field index 34: 8 is
        // configString, 11 secondaryConfig, 12 the expiry in seconds, 18 capVer, 20 permMask, 21
        // to 24 and 31 to 34 fill cams, and bit 0x2 of field 26 enables autostart. Fields that
        // fail to parse keep their defaults.
        if (s != null && s.length() > 0) try {
            byte[] res = decryptConfig(s);
            if (res != null && res.length > 0) {
                s = new String(res);
                if (s.length() > 0) {
                    StringTokenizer tokenizer = new StringTokenizer(s, ",");
                    int idx = 0;

                    while (tokenizer.hasMoreTokens() && idx < 35) {
                        String part = tokenizer.nextToken();
                        if (idx == 11) secondaryConfig = part;
                        // the field at index 9 keeps taking tokens until it is long enough
                        if (idx == 9 && configString.length() > 1 && configString.length() < 22) {
                            configString += "," + part;
                            continue;
                        }
                        if (idx == 8) configString = part;
                        if (idx == 12) try {
                            valEndsAt = Integer.parseInt(part);
                        } catch (Exception e) {
                        }
                        if (idx == 18) capVer = part;
                        if (idx == 20) try {
                            permMask = Integer.parseInt(part);
                        } catch (Exception e) {
                        }
                        if (idx == 21) try {
                            cams[0] = Integer.parseInt(part);
                        } catch (Exception e) {
                        }
                        if (idx == 22) try {
                            cams[1] = Integer.parseInt(part);
                        } catch (Exception e) {
                        }
                        if (idx == 23) try {
                            cams[2] = Integer.parseInt(part);
                        } catch (Exception e) {
                        }
                        if (idx == 24) try {
                            cams[3] = Integer.parseInt(part);
                        } catch (Exception e) {
                        }
                        if (idx == 26) try {
                            autostartEnabled = ((Integer.parseInt(part) & 0x0002)) > 0;
                        } catch (Exception e) {
                        }
                        if (idx == 31) try {
                            cams[4] = Integer.parseInt(part);
                        } catch (Exception e) {
                        }
                        if (idx == 32) try {
                            cams[5] = Integer.parseInt(part);
                        } catch (Exception e) {
                        }
                        if (idx == 33) try {
                            cams[6] = Integer.parseInt(part);
                        } catch (Exception e) {
                        }
                        if (idx == 34) try {
                            cams[7] = Integer.parseInt(part);
                        } catch (Exception e) {
                        }
                        ++idx;
                    }

                }
            }

        } catch (Exception ex) {
        }
        // capVer is still null when the configuration had no field 18.
        ThisApp.checkAndNotifyVersion(capVer);
        // the config string is checked against characters of the device id
        if(configString!=null && configString.length() == 22 && deviceId!=null && deviceId.length()>14) {
            byte[] sn = deviceId.getBytes();
            byte
                    cmp1 = (byte) configString.charAt(6),
                    cmp2 = (byte) configString.charAt(16),
                    cmp3 = (byte) configString.charAt(3),
                    decr1 = (byte) configString.charAt(1);
            tagByte = (byte) configString.charAt(7);
            tagByteTwo = (byte) configString.charAt(9);
            checkByte = sn[2];
            int code1 = (byte) (decr1 - 18);
            // Derived codes below 33 wrap upwards by 93: a character value of 40 gives 40 - 18 =
            // 22, which becomes 115.
            if (code1 < 33) code1 = (byte) (code1 + 93);
            int code2 = (byte) ((byte) configString.charAt(8) - 32);
            if (code2 < 33) code2 = (byte) (code2 + 93);
            int code3 = (byte) ((byte) configString.charAt(10) - 63);
            if (code3 < 33) code3 = (byte) (code3 + 93);
            if (configString.charAt(0) == 'k')
                if(cmp1 - cmp2 == 49)
                    if (cmp3 > 64 && cmp3 < 90)
                        if ((char) code1 == sn[12] && (char) code2 == sn[4] && (char) code3 == sn[13]) {
                            // valEndsAt is in seconds, so it is multiplied by 1000 before the
                            // comparison with the millisecond clock.
                            licensed = permMask > 0 && valEndsAt * 1000L > System.currentTimeMillis();
                        }
        }

        // Without a licence moto mode is switched off and the Bluetooth address list cleared, so
        // connectBluetoothProfiles returns early.
        if(!licensed){motoActive = false; motoBtDevices = "";}
        final boolean licensed0 = licensed;
        IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        actionFilter.addAction(Intent.ACTION_USER_PRESENT);
        actionFilter.addAction(Intent.ACTION_SCREEN_OFF);
        actionFilter.addAction(Intent.ACTION_SCREEN_ON);
        actionFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        actionFilter.addAction(ExtCommands.actionGetStatus);

        // The radar, fast-add and reset-camera actions are only received when the service is
        // licensed.
        if(licensed0) {
            actionFilter.addAction(ExtCommands.radarBroadcastAction);
            actionFilter.addAction(ExtCommands.actionFastAddRadar);
            actionFilter.addAction(ExtCommands.actionResetThisCam);
        }

        actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    String action = intent.getAction();
                    if (action == null) return;

                    if (action.equals(Intent.ACTION_CONFIGURATION_CHANGED) || action.equals(Intent.ACTION_USER_PRESENT) || action.equals(Intent.ACTION_SCREEN_OFF) || action.equals(Intent.ACTION_SCREEN_ON)) {
                        updateScreenState();
                    } else if (action.equals("notifyOnStop")) stopSelf();
                    else if(action.equals(ExtCommands.radarBroadcastAction)){
                        // Each radar broadcast refreshes lastFocusTime; a focus value of 1 creates
                        // and adds the watcher once, any other value removes it.
                        int watchFocus = intent.getIntExtra("agama_focus", -1);
                        lastFocusTime = System.currentTimeMillis();
                        if(watchFocus==1){
                            if(focusWatcher==null){
                                focusWatcher = new GpsBroadcaster(GPSService.this, new String(focusPackageBytes));
                                addListener(focusWatcher);
                            }
                        }else{
                            if(focusWatcher!=null) removeListener(focusWatcher);
                            focusWatcher = null;
                        }
                    }
                    else if(action.equals(ExtCommands.actionFastAddRadar)) {
                        Intent startIntent = new Intent(GPSService.this, FastAddCamActivity.class);
                        startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        GPSService.this.startActivity(startIntent);
                    } else if (action.equals(ExtCommands.actionGetStatus))
                        broadcastStatus();
                    else if(action.equals(ExtCommands.actionResetThisCam)) {
                        // Resetting the current camera alert is only done while the service is
                        // running and the alert manager exists.
                        if(SpeedcamData.serviceRunning && alertManager!=null) alertManager.setCurrentStatus(-1);
                    } else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                        if (stopOnLowBattery && intent != null) {
                            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);

                            // Stops below 10 % when not charging: a level of 45 on a scale of 500
                            // gives 45 * 100 / 500 = 9, so the service stops.
                            if(status != BatteryManager.BATTERY_STATUS_CHARGING && level * 100 / scale < 10 && stopOnLowBattery){
                                stopSelf();
                                ThisApp.showToastText(com.solvalix.estrelka.R.drawable.erricon, "", getString(R.string.st_LowBattery), Toast.LENGTH_LONG);
                            }
                        }
                    }
                }
            }
        };
        // Registered only after the filter is complete; onDestroy unregisters it.
        registerReceiver(actionReceiver, actionFilter);
        broadcastStatus();
        launchAutostartApps();

        testMode = 0;
        if (intent != null && intent.hasExtra("testMode")) {
            testMode = intent.getIntExtra("testMode", 0);
        }

        // The "dg" extra names a GPX file to replay and is honoured only in debug mode.
        if (ThisApp.debugMode && intent != null && intent.hasExtra("dg"))
            replayFile = intent.getStringExtra("dg");
        // Test mode disables tracking, sets state 2 and reports 999 satellites so listeners behave
        // as if reception were perfect.
        if (testMode>0) {
            trackingEnabled = false;
            trackWriter = null;
            setState(2);
            satellitesUsed = 999;
            satellitesStrong = 999;

            if (replayFile != null && replayFile.length() > 0) {
                // The route is loaded only if none is loaded yet, and replay restarts at index 0;
                // an empty route falls back to the synthetic point.
                if (replayRoute == null) replayRoute = new GpxTrack(ThisApp.getGpxDir() + File.separator + replayFile);
                replayIndex = 0;

                if (replayRoute.size() < 1)
                    replayRoute = null;
            }

            if (replayRoute != null) {
                currentLocation = replayRoute.get(replayIndex);
            } else {
                currentLocation = new Location("gps");
                // Starting point of the synthetic run, which latOffset then moves south by 0.00023
                // degrees per tick.
                currentLocation.setLatitude(55.88755D);
                currentLocation.setLongitude(37.85D);
                latOffset = -0.00023f;
                lonOffset = 0.0F;
            }

            if (replayHandler == null)
                replayHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                    }
                };

            if (replayHandler != null) {
                replayHandler.removeCallbacks(replayTask);
                // The first tick runs after 1 s; the partial wake lock keeps the CPU running
                // during the test and is released in onDestroy.
                replayHandler.postDelayed(replayTask, 1000);

                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                tmpWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EStrelka:WL");
                tmpWakeLock.acquire();
            }
        } else {
            // Any earlier registration is removed before a new LocationManager is fetched, so the
            // listener is never registered twice.
            if(locationManager!=null) locationManager.removeUpdates(locationListener);
            locationManager = null;

            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            // With GPS enabled the state becomes 1; otherwise only the notification is refreshed
            // and the state stays 0.
            if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) setState(1);
            else
                startForeground(notificationId, NotificationHelper.buildNotification(this, 1037, gpsState));

            boolean permResult = (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED);
            permResult = permResult && ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE)==PackageManager.PERMISSION_GRANTED;
            if(Build.VERSION.SDK_INT >= 29) permResult = permResult && (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)==PackageManager.PERMISSION_GRANTED);

            // On API 23 and up only the battery-optimization grant decides whether location
            // updates start; below that the runtime permission checks decide.
            if((Build.VERSION.SDK_INT >= 23)?PermissionUtils.isPermissionGranted(this, PermissionUtils.requestBatteryOptimization):permResult){
                startLocationUpdates();
                if (trackingEnabled) {
                    trackWriter = new GpxWriter(GPSService.this);
                    trackWriter.open();
                }
            }
        }

        // Values whose result after subtracting 57 would be below 33 are shifted up by 36 instead:
        // 65 becomes 101, while 100 becomes 43.
        tagByteTwo = (byte) (tagByteTwo - 57 < 33 ? tagByteTwo + 36 : (tagByteTwo - 57));

        savedThreadPriority = android.os.Process.getThreadPriority(android.os.Process.myTid());
        // Raises the priority of the current thread for the service's whole run;
        // savedThreadPriority holds the value onDestroy restores.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
        // The tracker is created only after the licence values are known; dispatchLocation checks
        // for null, so locations arriving before this line skip the tracker.
        navigator = new SpeedCameraTracker(this, permMask, valEndsAt, cams);
        navigator.start();
        alertManager = new AlertManager(this);
        connectBluetoothProfiles();
        // If the main activity was in the foreground it is brought back with the extra "bs" set to
        // 1.
        if(MainActivity.resumed) {
            final Intent startIntent = new Intent(GPSService.this, MainActivity.class);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startIntent.putExtra("bs", 1);
            GPSService.this.startActivity(startIntent);
        }
        updateScreenState();

        return START_STICKY;
    }

    /**
     * Unless useOnlyGps is set, requests updates every 1100 ms from the fused provider on API 31
     * and up or from a provider chosen by fine, high-power criteria below it, and always from the
     * GPS provider every 1000 ms; all of them feed the same listener, whose 500 ms throttle drops
     * near-duplicates. The satellite status callback is built and registered here as well.
     */
    protected void startLocationUpdates() {

        Criteria criteria;

        if (locationManager == null)
            locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        boolean permResult = (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED);
        if(Build.VERSION.SDK_INT >= 29) permResult = permResult && (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)==PackageManager.PERMISSION_GRANTED);

        // As in onStartCommand, on API 23 and up the battery-optimization grant replaces the
        // permission checks made just above.
        permResult = (Build.VERSION.SDK_INT >= 23)?PermissionUtils.isPermissionGranted(this, PermissionUtils.requestBatteryOptimization):permResult;

        if (locationManager != null && permResult) {
            if (!useOnlyGps) {
                if (Build.VERSION.SDK_INT >= 31) locationManager.requestLocationUpdates("fused", 1100, 0f, locationListener);
                else {
                    criteria = new Criteria();
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                    criteria.setPowerRequirement(Criteria.POWER_HIGH);
                    criteria.setBearingRequired(true);
                    criteria.setBearingAccuracy(3);
                    criteria.setSpeedRequired(true);
                    criteria.setSpeedAccuracy(3);
                    try {
                        locationManager.requestLocationUpdates(1100, 0f, criteria, locationListener, null);
                    } catch (Exception ex) {
                    }
                }
            }
            if (locationManager != null) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, locationListener);
                createStatusCallback();
                if(Build.VERSION.SDK_INT >= 24){
                    if(gnssCallback != null) locationManager.registerGnssStatusCallback(gnssCallback);
                }else if(gpsStatusListener != null) locationManager.addGpsStatusListener(gpsStatusListener);
            }
        }
    }

    @SuppressWarnings("deprecation")
    protected void stopLocationUpdates() {
        if (locationManager != null) {
            if(Build.VERSION.SDK_INT >= 24){
                if(gnssCallback != null) locationManager.unregisterGnssStatusCallback(gnssCallback);
                gnssCallback = null;
            }
            else{
                if(gpsStatusListener != null) locationManager.removeGpsStatusListener(gpsStatusListener);
                gpsStatusListener = null;
            }
            locationManager.removeUpdates(locationListener);
        }
        locationManager = null;
    }

    /**
     * Callbacks are made while the listener list is locked: onStart and onStateChanged when
     * listeners are added or removed, onStateChanged on every state change, onPosition with the
     * tracker's last position, onScreenChanged with 0, 1 or 2, and isActive is polled by
     * anyListenerActive.
     */
    interface StateListener {
        void onStart();

        void onStateChanged(int state);

        void onPosition(double lat, double lon, int speed, float accuracy, boolean fix);

        void onFix(GpsData alert, int avgSpeed,
                   int dist1, int type1,
                   int dist2, int type2, int dist3, int type3);

        void onStop();

        void onScreenChanged(int newScreenState);

        boolean isActive();
    }

}
