/*
 * Listens for system and app broadcasts and decides, from stored settings, whether to start or
 * stop GPSService. Each onReceive first reloads settings through loadSettings, which also gates
 * everything on a license check. Each enabled trigger (network, dock, Bluetooth, airplane mode,
 * paired device, power, unlock, headset, boot) then passes to a handler. Starts go through
 * scheduleStart, which posts delayedStarter once on a Handler and uses the shared
 * SpeedcamData.startPending flag to drop repeats; stops call stopService directly. The power
 * trigger can instead register sensorListener, which starts only when the device lies in
 * landscape.
 */
package com.solvalix.estrelka;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.solvalix.util.AppLog;
import com.solvalix.util.SessionConfig;
import com.solvalix.util.SpeedcamData;

public class ExtCommands extends BroadcastReceiver {
    /**
     * Custom actions another app can send; of these, only the start and stop service actions are
     * handled in onReceive.
     */
    static String    actionStartService = "com.solvalix.estrelka.action.START_SERVICE";
    static String    actionStopService = "com.solvalix.estrelka.action.STOP_SERVICE";
    static String    actionFastAddRadar = "com.solvalix.estrelka.action.FAST_ADD_RADAR";
    static String    actionResetThisCam = "com.solvalix.estrelka.action.RESET_THIS_CAM";

    static String    actionLoadDb = "com.solvalix.estrelka.action.LOAD_DB";
    static String    actionGetStatus = "com.solvalix.estrelka.action.GET_STATUS";
    static String    actionStatus = "com.solvalix.estrelka.intent.STATUS";


    static String    radarBroadcastAction = "altergames.carlauncher.radar_broadcast";

    static int    cacheLifetime = 56 * 60 * 60 * 1000;
    static int dbLoadInterval = 2 * 60 * 60 * 1000;
    static int dbCheckInterval = 2 * 60 * 60 * 1000;


    Context context;



    SensorManager sensorManager;
    int audioRoute = 0;
    int audioVolume = 80;




    /**
     * When true, starts on Android O and later open MainActivity instead of using a foreground
     * service start; loadSettings may override it.
     */
    boolean throughMainActivity = true;


    /**
     * Latest accelerometer and magnetometer readings, kept between sensorListener callbacks until
     * both are present; null means not yet received.
     */
    float[] gravityValues = null;
    float[] geomagneticValues = null;


    String action = "";
    /**
     * Set only by the license check in loadSettings: featureEnabled gates all of onReceive, and
     * licenseLevel above zero is needed both to read the trigger settings and for scheduleStart to
     * post anything.
     */
    boolean featureEnabled = false;
    int     licenseLevel = 0;
    /**
     * Trigger switches, each filled from preferences in loadSettings; each enables one branch of
     * onReceive or one case in handlePowerConnected or handleNetworkChange.
     */
    boolean autostartUsb = false;
    boolean autostartScreen = false;
    boolean autostartAux = false;
    boolean autostartPower = false;
    boolean autostartOnlyAc = false;
    boolean autostartOnlyWireless = false;
    boolean autostartOnlyAcLand = false;
    boolean autostartCradle = false;
    boolean autostartReboot = false;
    boolean autostartAirplane = false;
    boolean autostartBluetooth = false;
    boolean autostartBluetoothDevice = false;
    boolean autostartNet = false;
    boolean autostartNetAll = false;
    boolean autostartNetWifi = false;
    boolean autostartNetMobile = false;
    boolean autostopNet = false;
    /**
     * Delays in seconds: systemStartDelay applies after boot, autoStartDelay to every other
     * trigger.
     */
    int systemStartDelay = 0;
    int autoStartDelay = 1;

    // comma-separated Bluetooth device addresses
    String   bluetoothDeviceList = "";


    /**
     * The state extra is true when airplane mode has just turned on, which schedules a start;
     * turning it off stops the service.
     */
    private void handleAirplaneMode(Intent intent) {
                boolean isAirplaneModeOn = intent.getBooleanExtra("state", false);
                if (isAirplaneModeOn) {
                    scheduleStart(autoStartDelay * 1000);
                } else {
                    context.stopService(new Intent(context, GPSService.class));
                }
  }


    private void handleBluetoothState(Intent intent) {
        // A missing extra defaults to STATE_OFF, which stops the service. Intermediate states do
        // nothing.
        int extra = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
        if (extra == BluetoothAdapter.STATE_ON) {
                scheduleStart(autoStartDelay * 1000);
        }
        if (extra == BluetoothAdapter.STATE_OFF) {
            context.stopService(new Intent(context, GPSService.class));
        }
    }


    /**
     * Acts only when the device's address equals one entry of bluetoothDeviceList exactly, so
     * entries must not carry spaces. A match on connect schedules a start and a match on
     * disconnect stops the service; no match does nothing.
     */
    private void handleBluetoothDevice(Intent intent, boolean isConnected) {
        BluetoothDevice remoteDevice = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        String[] addresses = null;
        try {
            addresses = bluetoothDeviceList.split(",");
        } catch (Exception e) {
            AppLog.logException(e);
        }
        if(addresses!=null) {
            for (String address : addresses) {
                if (remoteDevice.getAddress().equals(address)) {
                    if(isConnected) {
                        scheduleStart(autoStartDelay * 1000);
                        return;
                    }
                    context.stopService(new Intent(context, GPSService.class));
                    return;
                }
            }
        }
    }



    /**
     * With autostartNetAll, any connectivity change schedules a start. Otherwise the active
     * network decides: for example, with only autostartNetWifi set, joining Wi-Fi starts, while
     * switching to mobile data stops the service if autostopNet is set and otherwise does nothing.
     */
    private void handleNetworkChange() {
        if (!autostartNetAll) {
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // No active network is treated as a lost connection.
            if (activeNetworkInfo == null) {
                if (!autostopNet) {
                    return;
                }
                context.stopService(new Intent(context, GPSService.class));
                return;
            }
            int type = activeNetworkInfo.getType();
            // Wi-Fi and WiMAX count only when autostartNetWifi is set, and mobile only when
            // autostartNetMobile is set. Any other network, or no network,
            // stops the service only if autostopNet is set.
            if ((!autostartNetWifi || (type != ConnectivityManager.TYPE_WIFI && type != ConnectivityManager.TYPE_WIMAX)) && (!autostartNetMobile || type != ConnectivityManager.TYPE_MOBILE)) {
                if (!autostopNet) {
                    return;
                }
                context.stopService(new Intent(context, GPSService.class));
                return;
            }
        }
        scheduleStart(autoStartDelay * 1000);
    }


    private void handleDockState(Intent intent) {
        // Only the car dock and undocked states act. Other dock states are ignored.
        int extra = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED);
        if (extra == Intent.EXTRA_DOCK_STATE_CAR) {
                scheduleStart(autoStartDelay * 1000);
        }
        if (extra == Intent.EXTRA_DOCK_STATE_UNDOCKED) {
            context.stopService(new Intent(context, GPSService.class));
        }
    }


    private void handlePowerConnected() {
        // A null receiver makes registerReceiver return the sticky battery broadcast without
        // registering anything; a null result ends the check.
        Intent batteryIntent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent == null) return;
        // The plug state is -1 when the extra is missing. Wireless is recognized only from API 17,
        // where that constant exists.
        int plugState = batteryIntent.getIntExtra("plugged", -1);
        boolean isUsb = plugState == BatteryManager.BATTERY_PLUGGED_USB;
        boolean isWireless = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && plugState == BatteryManager.BATTERY_PLUGGED_WIRELESS;

        // Any one of three options can match: autostartOnlyAc accepts every plug type other than
        // USB, including wireless and -1; autostartOnlyWireless accepts only wireless;
        // autostartUsb accepts only USB. Example: USB with only autostartOnlyAc set does nothing.
        if ((autostartOnlyAc && !isUsb) || (autostartOnlyWireless && isWireless) || (this.autostartUsb && isUsb)) {
            if (autostartOnlyAcLand) {
                // start only once the device is found lying in landscape orientation
                SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                // Stored in the field so sensorListener can unregister itself after its first full
                // reading.
                this.sensorManager = sensorManager;
                if (sensorManager != null) {
                    sensorManager.registerListener(this.sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
                    // Without a magnetometer the pair of readings never completes, so nothing is left listening.
                    if (!this.sensorManager.registerListener(this.sensorListener, this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL))
                        this.sensorManager.unregisterListener(this.sensorListener);
                }
            } else {
                scheduleStart(autoStartDelay  * 1000);
            }
        }
    }


    /**
     * Starts GPSService only if it is not yet running. From Android O, background
     * apps may not use startService, so either MainActivity is opened with "start8" or a
     * foreground service start is used.
     */
    private Runnable delayedStarter = new Runnable() {
        // serviceRunning is checked when the runnable fires, not when it is posted, so a service
        // started in the meantime is not started again.
        public void run() {
            try {
                if (!SpeedcamData.serviceRunning) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (throughMainActivity) {
                            Intent i = new Intent(context, MainActivity.class);
                            i.putExtra("start8", 1);
                            // CLEAR_TASK is added only when MainActivity is not resumed, which
                            // replaces any old task. When it is resumed, only NEW_TASK is set,
                            // which startActivity needs from a non-activity context.
                            i.setFlags(!MainActivity.resumed ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK : Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(i);
                        } else
                            context.startForegroundService(new Intent(context, GPSService.class));
                    } else
                        context.startService(new Intent(context, GPSService.class));
                }
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    };

    /**
     * Runs on every broadcast. The license fields must name this package; the bit with value 2 in
     * p[26] turns featureEnabled on, and a parse failure leaves it off. With licenseLevel at zero
     * or below, it returns before reading preferences, so the trigger fields keep their current
     * values.
     */
    public void loadSettings(Context context) {
        this.context = context;

        SessionConfig cfg = new SessionConfig(context, ThisApp.keyBytes);
        String[] p = cfg.loadFields();
        if (p != null && p[2] != null && p[26] != null && p[2].equals(context.getPackageName())) {
            int iop = 0;
            try {
                iop = Integer.parseInt(p[26]);
            } catch (Exception e) {
            }
            featureEnabled = (iop & 2) > 0;
            licenseLevel = cfg.state;
        }

        if (licenseLevel <=0) return;

        // This device check switches to foreground-service starts and enables boot start. Both act
        // as defaults that the preferences below can still override.
        if(ThisApp.isSprdM84Device()) {
            throughMainActivity = false;
            autostartReboot = true;
        }

        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // Switches are stored as ints, where 1 means on and a missing key means off. The
            // exceptions are autostartPower, autostartReboot and throughMainActivity, which
            // default to their current values.
            int on = 1;

            long nextLoadTime = sp.getLong("db_NextLoad", 0);
            autostartCradle = sp.getInt("autostartCradle", 0) == on;
            autostartUsb    =   sp.getInt("autostartUSB", 0) == on;
            autostartScreen = sp.getInt("autostartScreen", 0) == on;
            autostartAux    = sp.getInt("autostartAUX", 0) == on;
            autostartPower  = sp.getInt("autostartPower", autostartPower?on:0) == on;
            autostartOnlyAc = sp.getInt("autostartOnlyAC", 0) == on;
            autostartOnlyWireless = sp.getInt("autostartOnlyWireless", 0) == on;
            autostartOnlyAcLand = sp.getInt("autostartOnlyACLand", 0) == on;

            autostartBluetooth = sp.getInt("autostartBluetooth", 0) == on;
            autostartBluetoothDevice = sp.getInt("autostartBluetoothDevice", 0) == on;
            bluetoothDeviceList = sp.getString("autostartBTDevs", "");

            int autostartGPS = sp.getInt("autostartGPS", 0);
            autostartAirplane = sp.getInt("autostartAirplane", 0) == 1;

            autostartReboot = sp.getInt("autostartReboot", autostartReboot?1:0) == 1;

            int autostartDBLoad = sp.getInt("autostartDBLoad", 0);
            int autostartDBonlyWIFI = sp.getInt("autostartDBonlyWIFI", 0);

            systemStartDelay = sp.getInt("systemStartDelay", systemStartDelay);
            autoStartDelay = sp.getInt("autoStartDelay", autoStartDelay);

            // The factor is applied before clamping: for example, 30 with a factor of 60 gives
            // 1800, which is clamped to 600 seconds below.
            int autoStartDelayKoef = sp.getInt("autoStartDelayKoef", 1);
            autoStartDelay = autoStartDelay * autoStartDelayKoef;


            autostartNet = sp.getInt("autostartNet", 0) == 1;
            autostartNetAll = sp.getInt("autostartNetAll", 0) == 1;
            autostartNetWifi = sp.getInt("autostartNetWifi", 0) == 1;
            autostartNetMobile = sp.getInt("autostartNetMob", 0) == 1;
            autostopNet = sp.getInt("autostopNet", 0) == 1;

            audioVolume = sp.getInt("settings_audioVolume", audioVolume);
            audioRoute = sp.getInt("settings_audioRoute", audioRoute);
            int audioChannel = sp.getInt("settings_audioChannel", 0);

            throughMainActivity = sp.getInt("settings_throughMainActivity", throughMainActivity?1:0)==1;

        } catch (Exception e) {
            // If a read fails partway, the fields read before it are updated and the later ones
            // keep their previous values.
            AppLog.logException(e);
        }

        // Clamped to 1..600 seconds. Callers multiply by 1000, giving at most 600000 ms, well
        // within int range.
        if(autoStartDelay < 1) autoStartDelay = 1;
        if(autoStartDelay > 600) autoStartDelay = 600;

    }


    /**
     * A fixed short delay, independent of autoStartDelay, used for the explicit start action.
     */
    void scheduleQuickStart(){
        scheduleStart(570);
    }

    /**
     * Posts delayedStarter once after delayMs on a Handler bound to the calling thread's Looper,
     * so it must be called from a thread that has one. The synchronized check-and-set of
     * SpeedcamData.startPending turns further calls into no-ops while the flag is set.
     */
    void scheduleStart(int delayMs){
        synchronized (this) {

            if(licenseLevel>0)
            if (!SpeedcamData.startPending) {
                SpeedcamData.startPending = true;
                Handler handler = new Handler();
                handler.postDelayed(delayedStarter, delayMs);
            }
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is stored before the null check. Settings are reloaded here so that
        // preference changes take effect on the next broadcast.
        action = intent.getAction();
        if(action == null) return;
        loadSettings(context);
        // Without featureEnabled, no action is handled, not even the explicit start or stop.
        if(!featureEnabled) return;

        if(action.equals(actionStartService)){
            scheduleQuickStart();
        }
        if(action.equals(actionStopService)){
            context.stopService(new Intent(context, GPSService.class));
        }

        //Net connectivity change event
        if (autostartNet && action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            handleNetworkChange();
        }

        //Car dock event
        if (autostartCradle && action.equals("android.intent.action.DOCK_EVENT")) {
            if(intent != null)
                handleDockState(intent);
        }

        //Bluetooth intent
        if (autostartBluetooth && action.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
            if (intent != null)
                handleBluetoothState(intent);
        }

        //Airplane mode
        if (autostartAirplane && action.equals("android.intent.action.AIRPLANE_MODE")) {
            // The airplane branch runs only above API 16.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
                if (intent != null)
                    handleAirplaneMode(intent);
        }


        //Bluetooth device connect/disconnect
        if(autostartBluetoothDevice && bluetoothDeviceList != null && bluetoothDeviceList.length()>0){
            if (intent != null) {
                if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                    handleBluetoothDevice(intent, true);
                }
                if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                    handleBluetoothDevice(intent, false);
                }
            }
        }

        //Power cable intent
        if (autostartPower) {
            if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
                handlePowerConnected();
            }
            if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                context.stopService(new Intent(context, GPSService.class));
            }
        }

        //Screen on/unlock
        if (autostartScreen) {
            if (action.equals(Intent.ACTION_USER_PRESENT)) {
                // Returns from onReceive early. Every later branch tests a different action, so
                // none of them is skipped for this one.
                if (SpeedcamData.serviceRunning) return;
                scheduleStart(autoStartDelay * 1000);
            }
        }



        //Aux cable event
        if (autostartAux) {
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // A state greater than zero means a headset was plugged in; unplugging stops the
                // service.
                boolean isHeadsetConnected = (intent.getIntExtra("state", 0) > 0);
                if (isHeadsetConnected) {
                    if(!SpeedcamData.serviceRunning)
                        scheduleStart(autoStartDelay * 1000);
                } else {
                    context.stopService(new Intent(context, GPSService.class));
                }
            }
        }

        if (autostartReboot) {
            if (action.equals("android.intent.action.BOOT_COMPLETED")
                    || (action.equals("android.intent.action.LOCKED_BOOT_COMPLETED"))
                    || (action.equals("android.intent.action.QUICKBOOT_POWERON"))
                    || (action.equals("com.htc.intent.action.QUICKBOOT_POWERON"))
                    || ("com.glsx.boot.ACCON").equals(action)
                    || ("com.fyt.boot.ACCON").equals(action)
                    ) {

                // Example: a systemStartDelay of 0 gives 0 ms, raised to 50 ms; 55 is clamped to
                // 40 and gives 40000 ms. Clamping before multiplying rules out overflow.
                int startDelay = systemStartDelay;
                if(startDelay<0) startDelay = 0;
                if(startDelay>40) startDelay = 40;
                startDelay = startDelay*1000;
                if(startDelay < 50) startDelay = 50;

                scheduleStart(startDelay);
            }
        }

    } //end onReceive



        /**
         * Evaluates orientation once both readings exist. Pitch strictly between -40 and 40
         * degrees, with roll between 30 and 150 or between -150 and -30, counts as landscape:
         * pitch 5 with roll 90 schedules a start, while roll 0 does not.
         */
        SensorEventListener sensorListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {

                float[] orientation = new float[3];
                float[] rMat = new float[16];
                float[] iMat = new float[16];

                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    gravityValues = event.values.clone();
                } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    geomagneticValues = event.values.clone();
                }


                if (gravityValues != null && geomagneticValues != null) {
                    SensorManager.getRotationMatrix(rMat, iMat, gravityValues, geomagneticValues);
                    SensorManager.getOrientation(rMat, orientation);
                    orientation[0] = (float) Math.toDegrees(orientation[0]);
                    orientation[1] = (float) Math.toDegrees(orientation[1]);
                    orientation[2] = (float) Math.toDegrees(orientation[2]);

                    if(orientation[1] < 40 && orientation[1] > -40) {
                        if(orientation[2] > 30 && orientation[2] < 150 || orientation[2] > -150 && orientation[2] < -30){
                            scheduleStart(autoStartDelay * 1000);
                        }
                    }

                    // Unregisters after the first evaluation whatever its outcome, so a device not
                    // in landscape at that moment does not start. Clearing both readings lets a
                    // later registration start fresh.
                    sensorManager.unregisterListener(sensorListener);
                    gravityValues = null;
                    geomagneticValues = null;

                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        };


}
