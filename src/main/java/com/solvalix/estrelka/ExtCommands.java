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
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.solvalix.util.AppLog;
import com.solvalix.util.SessionConfig;
import com.solvalix.util.SpeedcamData;

public class ExtCommands extends BroadcastReceiver {
    static String    actionStartService = "com.solvalix.estrelka.action.START_SERVICE";
    static String    actionStopService = "com.solvalix.estrelka.action.STOP_SERVICE";
    static String    actionFastAddRadar = "com.solvalix.estrelka.action.FAST_ADD_RADAR";
    static String    actionResetThisCam = "com.solvalix.estrelka.action.RESET_THIS_CAM";

    static String    actionLoadDb = "com.solvalix.estrelka.action.LOAD_DB";
    static String    actionGetStatus = "com.solvalix.estrelka.action.GET_STATUS";
    static String    actionStatus = "com.solvalix.estrelka.intent.STATUS";


    static String    radarBroadcastAction = "altergames.carlauncher.radar_broadcast";

    /**
     * 56 h in milliseconds is 201,600,000, which still fits in an int (limit about 2.147e9). Going
     * past about 596 h would overflow.
     */
    static int    cacheLifetime = 56 * 60 * 60 * 1000;
    /**
     * 2 h in milliseconds: 2 * 3,600,000 = 7,200,000.
     */
    static int dbLoadInterval = 2 * 60 * 60 * 1000;
    static int dbCheckInterval = 2 * 60 * 60 * 1000;


    Context context;



    SensorManager sensorManager;
    int audioRoute = 0;
    int audioVolume = 80;




    /**
     * When true on Android O and later, the service is started by opening MainActivity rather than
     * calling startForegroundService directly.
     */
    boolean throughMainActivity = true;


    float[] gravityValues = null;
    float[] geomagneticValues = null;


    String action = "";
    boolean featureEnabled = false;
    int     licenseLevel = 0;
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
    int systemStartDelay = 0;
    int autoStartDelay = 1;

    // comma-separated Bluetooth device addresses
    String   bluetoothDeviceList = "";


    /**
     * The "state" extra is true when airplane mode turns on, which schedules a start. Turning it
     * off stops GPSService.
     */
    private void handleAirplaneMode(Intent intent) {
                boolean isAirplaneManodOn = intent.getBooleanExtra("state", false);
                if (isAirplaneManodOn) {
                    scheduleStart(autoStartDelay * 1000);
                } else {
                    Intent intent3 = new Intent(context, GPSService.class);
                    context.stopService(intent3);
                }
  }


    private void handleBluetoothState(Intent intent) {
        // 12 and 10 are BluetoothAdapter.STATE_ON and STATE_OFF. A missing extra defaults to 10,
        // which stops the service. Intermediate states do nothing.
        int extra = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 10);
        if (extra == 12) {
                scheduleStart(autoStartDelay * 1000);
        }
        if (extra == 10) {
            Intent intent3 = new Intent(context, GPSService.class);
            context.stopService(intent3);
        }
    }


    /**
     * Only the first list entry equal to the device address acts. A connect schedules a start and
     * a disconnect stops GPSService. Devices not in the list are ignored.
     */
    private void handleBluetoothDevice(Intent intent, boolean isConnected) {
        BluetoothDevice remoteDevice = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        String[] bdl = null;
        try {
            bdl = bluetoothDeviceList.split(",");
        } catch (Exception e) {
            AppLog.logException(e);
        }
        if(bdl!=null) {
            for (String address : bdl) {
                if (remoteDevice.getAddress().equals(address)) {
                    if(isConnected) {
                        scheduleStart(autoStartDelay * 1000);
                        return;
                    }
                    Intent intent3 = new Intent(context, GPSService.class);
                    context.stopService(intent3);
                    return;
                }
            }
        }
    }



    /**
     * With autostartNetAll set, any connectivity change schedules a start without checking the
     * network.
     */
    private void handleNetworkChange() {
        if (!autostartNetAll) {
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (activeNetworkInfo == null) {
                if (!autostopNet) {
                    return;
                }
                Intent intent3 = new Intent(context, GPSService.class);
                context.stopService(intent3);
                return;
            }
            int type = activeNetworkInfo.getType();
            // Types 1 and 6 (Wi-Fi, WiMAX) count only when autostartNetWifi is set, and type 0
            // (mobile) only when autostartNetMobile is set. Any other network, or no network,
            // stops the service only if autostopNet is set.
            if ((!autostartNetWifi || (type != 1 && type != 6)) && (!autostartNetMobile || type != 0)) {
                if (!autostopNet) {
                    return;
                }
                Intent intent3 = new Intent(context, GPSService.class);
                context.stopService(intent3);
                return;
            }
        }
        scheduleStart(autoStartDelay * 1000);
    }


    private void handleDockState(Intent intent) {
        // 2 is the car dock state and 0 is undocked. Other dock states are ignored.
        int extra = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, 0);
        if (extra == 2) {
                scheduleStart(autoStartDelay * 1000);
        }
        if (extra == 0) {
            Intent intent3 = new Intent(context, GPSService.class);
            context.stopService(intent3);
        }
    }


    private void handlePowerConnected() {
        // Passing a null receiver only reads the sticky battery broadcast and registers nothing.
        // It yields null when no sticky intent exists, and then nothing starts.
        Intent batteryIntent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent == null) return;
        int plugState = batteryIntent.getIntExtra("plugged", -1);
        boolean isAC = plugState == 2;
        boolean isWireless = Build.VERSION.SDK_INT >= 17 && plugState == 4;

        if ((autostartOnlyAc && !isAC) || (autostartOnlyWireless && isWireless) || (this.autostartUsb && isAC)) {
            if (autostartOnlyAcLand) {
                // start only once the device is found lying in landscape orientation
                SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                // The field must be set before registering, because the sensor callback
                // unregisters through it.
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
        public void run() {
            try {
                if (!SpeedcamData.serviceRunning) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (throughMainActivity) {
                            Intent i = new Intent(context, MainActivity.class);
                            i.putExtra("start8", 1);
                            // If MainActivity is not resumed, its task is cleared and rebuilt.
                            // Otherwise the activity is just brought forward in a new-task launch.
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
     * Called on every broadcast. Without a positive licenseLevel it returns early, and every
     * autostart flag keeps its default.
     */
    public void loadSettings(Context context) {
        this.context = context;

        SessionConfig cfg = new SessionConfig(context, ThisApp.keyBytes);
        String[] p = cfg.loadFields();
        // Fields are used only when entry 2 matches this package name. Bit value 2 of entry 26
        // enables the feature, and a non-numeric entry 26 leaves it off.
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

        // On this device the default becomes a direct service start plus autostart at boot. Stored
        // preferences can still override both.
        if(ThisApp.isSprdM84Device()) {
            throughMainActivity = false;
            autostartReboot = true;
        }

        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            int oauth = 1;

            long nextLoadTime = sp.getLong("db_NextLoad", 0);
            autostartCradle = sp.getInt("autostartCradle", 0) == oauth;
            autostartUsb    =   sp.getInt("autostartUSB", 0) == oauth;
            autostartScreen = sp.getInt("autostartScreen", 0) == oauth;
            autostartAux    = sp.getInt("autostartAUX", 0) == oauth;
            // The current field value serves as the default, so a missing preference keeps it.
            autostartPower  = sp.getInt("autostartPower", autostartPower?oauth:0) == oauth;
            autostartOnlyAc = sp.getInt("autostartOnlyAC", 0) == oauth;
            autostartOnlyWireless = sp.getInt("autostartOnlyWireless", 0) == oauth;
            autostartOnlyAcLand = sp.getInt("autostartOnlyACLand", 0) == oauth;

            autostartBluetooth = sp.getInt("autostartBluetooth", 0) == oauth;
            autostartBluetoothDevice = sp.getInt("autostartBluetoothDevice", 0) == oauth;
            bluetoothDeviceList = sp.getString("autostartBTDevs", "");

            int autostartGPS = sp.getInt("autostartGPS", 0);
            autostartAirplane = sp.getInt("autostartAirplane", 0) == 1;

            autostartReboot = sp.getInt("autostartReboot", autostartReboot?1:0) == 1;

            int autostartDBLoad = sp.getInt("autostartDBLoad", 0);
            int autostartDBonlyWIFI = sp.getInt("autostartDBonlyWIFI", 0);

            systemStartDelay = sp.getInt("systemStartDelay", systemStartDelay);
            autoStartDelay = sp.getInt("autoStartDelay", autoStartDelay);

            int autoStartDelayKoef = sp.getInt("autoStartDelayKoef", 1);
            // The delay is in seconds times a factor. For example, 5 * 3 = 15 s, which
            // scheduleStart later receives as 15000 ms.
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
            AppLog.logException(e);
        }

        // The clamp sits outside the try, so it runs even when reading preferences fails. The
        // result always lies in 1..600 seconds.
        if(autoStartDelay < 1) autoStartDelay = 1;
        if(autoStartDelay > 600) autoStartDelay = 600;

    }


    void scheduleQuickStart(){
        int ilb = 570;
        scheduleStart(ilb);
    }

    /**
     * Only the first request posts a start: the flag is set here and never cleared in this class.
     * The delay is in milliseconds. new Handler() needs a Looper on the calling thread.
     */
    void scheduleStart(int ilb){
        synchronized (this) {

            if(licenseLevel>0)
            if (!SpeedcamData.startPending) {
                SpeedcamData.startPending = true;
                Handler handler = new Handler();
                handler.postDelayed(delayedStarter, ilb);
            }
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        action = intent.getAction();
        if(action == null) return;
        // Settings are reloaded on every broadcast, so preference changes apply without
        // re-registering.
        loadSettings(context);
        if(!featureEnabled) return;

        if(action.equals(actionStartService)){
            // An explicit start request uses the short 570 ms delay instead of the configured one.
            scheduleQuickStart();
        }
        if(action.equals(actionStopService)){
            Intent i = new Intent(context, GPSService.class);
            context.stopService(i);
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
            if (Build.VERSION.SDK_INT > 16)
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
                Intent intent3 = new Intent(context, GPSService.class);
                context.stopService(intent3);
            }
        }

        //Screen on/unlock
        if (autostartScreen) {
            if (action.equals(Intent.ACTION_USER_PRESENT)) {
                // An unlock while the service is already running returns at once and skips the
                // later checks.
                if (SpeedcamData.serviceRunning) return;
                scheduleStart(autoStartDelay * 1000);
            }
        }



        //Aux cable event
        if (autostartAux) {
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                boolean isHeadsetConnected = (intent.getIntExtra("state", 0) > 0);
                if (isHeadsetConnected) {
                    if(!SpeedcamData.serviceRunning)
                        scheduleStart(autoStartDelay * 1000);
                } else {
                    Intent intent3 = new Intent(context, GPSService.class);
                    context.stopService(intent3);
                }
            }
        }

        if (autostartReboot) {
            // Several boot actions are accepted, because a device may send any of them at startup.
            if (action.equals("android.intent.action.BOOT_COMPLETED")
                    || (action.equals("android.intent.action.LOCKED_BOOT_COMPLETED"))
                    || (action.equals("android.intent.action.QUICKBOOT_POWERON"))
                    || (action.equals("com.htc.intent.action.QUICKBOOT_POWERON"))
                    || ("com.glsx.boot.ACCON").equals(action)
                    || ("com.fyt.boot.ACCON").equals(action)
                    ) {

                // systemStartDelay is clamped to 0..40 s, then converted to ms with a 50 ms floor.
                // For example, 0 gives 50 ms, 15 gives 15000 ms and 90 gives 40000 ms.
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
         * Needs one accelerometer and one magnetometer reading before deciding. The listener then
         * unregisters whatever the result, so a single orientation reading decides the start.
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

                    // Pitch must be within ±40° and roll 30..150° either way, which means the
                    // device is lying in landscape.
                    if(orientation[1] < 40 && orientation[1] > -40) {
                        if(orientation[2] > 30 && orientation[2] < 150 || orientation[2] > -150 && orientation[2] < -30){
                            scheduleStart(autoStartDelay * 1000);
                        }
                    }

                    sensorManager.unregisterListener(sensorListener);
                    // Cleared so that a later registration waits for a fresh pair of readings.
                    gravityValues = null;
                    geomagneticValues = null;

                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        };


}
