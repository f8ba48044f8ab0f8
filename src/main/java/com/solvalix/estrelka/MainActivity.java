/*
 * Switches the screen between a main screen and a radar overlay that follows a running GPS
 * service. Starting tracking starts the service, binds to it and shows the overlay under a
 * bright-screen wake lock. Once connected, the service is handed to the overlay, which is also
 * registered as its listener. Stopping or losing the service saves the overlay's state, empties
 * the container and rebuilds the main screen. Launch extras and autostart can route to a starter
 * activity or stop the service instead. Permission results set a one-shot flag, and onResume
 * consumes it and always clears it.
 */
package com.solvalix.estrelka;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.solvalix.util.AppLog;
import com.solvalix.util.PermissionUtils;
import com.solvalix.util.SpeedcamData;

public class MainActivity extends BaseActivity
{
    /**
     * When true at a resume with the screen on, the service is started in mode 0 and the flag is
     * cleared before any other branch runs.
     */
    boolean restartPending = false;
    /**
     * Set by onActivityResult when the checked permission is held; it lasts until the end of the
     * next onResume, which clears it even if the screen is off.
     */
    boolean permissionGranted = false;
    int contentType = 0;
	/**
	 * Starts true on SprdM84 devices, then the autostartMainActivity preference overrides it,
	 * using that device value as its default.
	 */
	boolean autostart = false;
    static boolean resumed = false;

    FrameLayout container = null;
    /**
     * Non-null only while the tracking overlay is shown; startTracking clears mainScreen and
     * resetDisplay clears this, so normally just one of the two is set.
     */
    RadarOverlay controller = null;
    MainScreenController mainScreen = null;

    GPSService gpsService = null;
    /**
     * Set as soon as a bind is requested, before the connection arrives, so it blocks a second
     * bind while one is pending.
     */
    boolean serviceBound = false;

    public boolean active = false;

    @Override
    public void onAlertHidden()	{}
    
    @Override
    public void onStopPressed()
	{
		stopGpsService();
	}

    /**
     * A mode of 0 sends no extras; config is attached only with a positive mode in debug mode.
     */
    public void startGpsService(int mode, String config) {


            Intent intent = new Intent(this, GPSService.class);
            if (mode > 0) {
                intent.putExtra("testMode", mode);
                if (ThisApp.debugMode && config != null)
                    intent.putExtra("dg", config);
            }

            // On API 26 and above the service must be started as a foreground service.
            if (Build.VERSION.SDK_INT >= 26)
                startForegroundService(intent);
            else
                startService(intent);


            // Binding uses flag 0, which does not create the service, so it has to be started
            // first. The connection callback comes later on the main thread, after startTracking
            // has created the overlay.
            bindGps();
            startTracking();


    }

    public void stopGpsService()
    {
        // Only stops the service; the binding stays until unbindGps runs.
        stopService(new Intent(this, GPSService.class));
        resetDisplay();
    }

    boolean isScreenOn() {
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // API 20 and above use isInteractive; older releases use the deprecated isScreenOn.
        if (Build.VERSION.SDK_INT >= 20) {
            if (pm.isInteractive())
                return true;
        }
        else
        {
            if (pm.isScreenOn())
                return true;
        }
        return false;
    }

    PowerManager.WakeLock wakeLock = null;

    @SuppressLint("WakelockTimeout")
    private void startTracking()
    {
    	mainScreen = null;


        // An existing overlay is reused and only re-laid out for the current configuration.
        if (controller == null)
            controller = new RadarOverlay(this);


        if (controller != null) {
            controller.rebuildLayout(getResources().getConfiguration());
            controller.setStopText(R.string.mr_Stop);
            controller.resetAlertViews();
        }

        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // Turns the screen on and keeps it bright with no timeout; the lock is held until onPause
        // or resetDisplay releases it, or a later startTracking replaces it.
        if (wakeLock != null)
            wakeLock.release();
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP , "Strelka:WL2");

        wakeLock.acquire();
    }

    private void resetDisplay()
    {

        if (wakeLock != null) {
            wakeLock.release();

        }
        wakeLock = null;

        if (controller != null) {
            // State is saved before the overlay is dropped, so a later startTracking can restore
            // it.
            controller.saveState();

        }
        controller = null;

		// The overlay's views are cleared so the new main screen lays out in an empty container.
		if (container != null)
			container.removeAllViews();

		mainScreen = new MainScreenController(this);
        if (mainScreen != null) {
            mainScreen.applyLayout(getResources().getConfiguration());
            mainScreen.refreshInfo();
        }
    }

    private class GpsConnection implements ServiceConnection
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {

            // If the main screen is shown, controller is null and no listener is registered;
            // onResume binds again once the overlay exists.
            gpsService = ((GPSService.LocalBinder) service).getService();
            serviceBound = true;

            if (controller != null)
			{
                controller.setGpsService(gpsService);
                gpsService.addListener(controller);

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            if (controller != null) {
                controller.setGpsService(null);
            }
            gpsService = null;
            serviceBound = false;
            resetDisplay();
        }
    }

    ServiceConnection gpsConnection = null;

    private synchronized void bindGps()
    {
        if (!serviceBound)
        {

            // Each bind stores a fresh connection in gpsConnection, and unbindGps later releases
            // that latest one.
            bindService(new Intent(this, GPSService.class), gpsConnection = new GpsConnection(), 0);
            serviceBound = true;

            if (controller != null) {
                controller.resetAlertViews();
            }


        }
    }

    private synchronized void unbindGps()
    {
        // Unbinds only when a bind was requested. The listener is removed only if the service had
        // connected, and both flags are reset in every case.
        if (serviceBound)
        {
        	unbindService(gpsConnection);
        }
        if (controller != null) {
			controller.setGpsService(null);
			if (gpsService != null)
				gpsService.removeListener(controller);
        }

		serviceBound = false;
		gpsService = null;
	}

	@Override
	protected void onDestroy()
	{

		unbindGps();


        if (controller != null)
            controller.saveState();

        if (mainScreen != null)
		{
			mainScreen.releaseResources();
		}

		mainScreen = null;
		controller = null;
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		// Stored so that handleIntent, which reads getIntent, sees this intent and not the launch
		// one.
		setIntent(intent);

		if (intent != null)
		{
			// Only the presence of the bs and us extras matters, not their values, and both skip
			// handleIntent.
			if (intent.hasExtra("bs"))
			{
				bindGps();
				startTracking();
				return;
			}

			if (intent.hasExtra("us"))
			{
				unbindGps();
				resetDisplay();
				return;
			}

			handleIntent(getIntent());
		}
	}

	private void handleIntent(Intent intent)
	{
        try {


            if (intent !=  null) {

                // A main-screen shortcut returns here, so autostart is not checked either.
                if (intent.hasExtra("scut_main") && intent.getIntExtra("scut_main", 0) == 1)
                    return;

                boolean startPending = intent.hasExtra("start8") && intent.getIntExtra("start8", 0) == 1;

                boolean shortCutPending = intent.hasExtra("scut_start") && intent.getIntExtra("scut_start", 0) == 1;

                boolean o84Pending = intent.hasExtra("o84") && intent.getIntExtra("o84", 0) == 1;



                // Any one of the three flags at 1 wins. For example, start8 = 1 opens the starter
                // and returns without checking autostart or scut_stop.
                if (startPending || shortCutPending || o84Pending) {
                    launchStarterIfReady();
                    return;
                }

                if (intent.hasExtra("scut_stop") && intent.getIntExtra("scut_stop", 0) == 1) {
                    stopWithNotice();
                    return;
                }
            }

            // Reached with a null intent or when no flag matched.
            if (autostart) {
                launchStarterIfReady();
            }


        }
        catch (Exception e) {
        }

    }

    private void launchStarterIfReady()  {
        SpeedcamData dba = new SpeedcamData(ThisApp.getAppContext());
        boolean ndb = dba.isUpToDate(20);

        boolean nper = PermissionUtils.hasAllPermissions(ThisApp.getAppContext());

        synchronized (this) {
            // The starter opens only when isUpToDate(20) is true, all permissions are held and
            // the service is not running. Each failing check shows its own toast, while the
            // running case alone shows nothing.
            if (!ndb || !nper || SpeedcamData.serviceRunning) {
                if (!ndb)
                    ThisApp.showErrorToast(R.string.info_NeedReloadDB2);
                if (!nper)
                    ThisApp.showErrorToast(R.string.db_ErrorNoPermission);

            } else {
                Intent i = new Intent(this, StarterActivity.class);

                try {
                    if (!StarterActivity.running)
                        startActivity(i);
                    // Finishes even when the starter is already running, so this activity closes
                    // in both cases; the zero transition suppresses the animation.
                    finish();

                    overridePendingTransition(0, 0);

                } catch (Exception e) {
                    AppLog.logException(e);

                }
            }
        }
    }


    /**
     * Repeats the stop 700 ms after stopWithNotice's first call.
     */
    private final Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                stopGpsService();
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    };

    private void stopWithNotice()       {

            // Does nothing at all, including the toast, when the service is not running.
            if (SpeedcamData.serviceRunning) {
                ThisApp.showToastText(R.drawable.infod,
                        getString(R.string.maintitle),
                        getString(R.string.st_Stopping),
                        Toast.LENGTH_SHORT);

                stopGpsService();
                Handler handler = new Handler();
                // The Handler is bound to the calling thread's looper, which is the main thread
                // when called from handleIntent.
                handler.postDelayed(stopRunnable, 700);
            }

    }


	@Override
	protected void onResume()
	{
		super.onResume();


		resumed = true;

		// With the screen off, only the permissionGranted reset below runs.
		if (isScreenOn()) {

			try {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
				if (settings != null) {

					animateStart = settings.getInt("settings_AnimateStart", 0) == 1;

					contentType = settings.getInt("contentType", contentType);
					settings.getInt("noCheckOnStart", 0);

				}
			} catch (Exception e)
			{
				AppLog.logException(e);
			}

			if (restartPending) {
				startGpsService(0, "");
				restartPending = false;
			} else {
				// Without a pending restart, order is: service running rebinds and shows the
				// overlay; otherwise a fresh grant either starts the main screen's pending load or
				// asks for the next permission.
				if (SpeedcamData.serviceRunning) {
					bindGps();
					startTracking();

				} else if (permissionGranted) {
					if (mainScreen != null && mainScreen.permissionPending) {
						mainScreen.startLoad();
					} else
						PermissionUtils.requestNextPermission(this);
				} else {
					// A missing main screen or an open colors screen rebuilds it through
					// resetDisplay instead of just refreshing.
					if (mainScreen != null && !MainScreenController.colorsScreenOpened)
						mainScreen.refreshInfo();
					else {
						resetDisplay();
					}

				}
			}
		}
		permissionGranted = false;

	}

	@Override
	protected void onPause()
	{
        resumed = false;
		// Releasing here and unbinding below keep the bright-screen lock and the listener from
		// outliving visibility; onResume binds again once the service is running.
		if (wakeLock != null)
			wakeLock.release();
		
		wakeLock = null;
        if (controller != null)
            controller.resetAlertViews();

        // Unbinding also removes the overlay as the service's listener.
        unbindGps();

		super.onPause();
	}
	
	boolean animateStart = false;


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
	{
        if (permissions != null && grantResults !=  null)
		{
			if (requestCode == PermissionUtils.requestFineLocation)
			{
				// Empty results, as after an interrupted request, count as denied. With two
				// permissions both must be granted: results {GRANTED, DENIED} give false and show
				// the GPS toast.
				boolean granted = permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (permissions.length > 1)
					granted &= (grantResults[1] == PackageManager.PERMISSION_GRANTED);
				
				if (!granted)
				{
					ThisApp.showInfoToast(R.string.perm_GPSToast);
				}
			}
			if (requestCode == PermissionUtils.requestPhoneState)
			{
				boolean granted = permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				
				if (!granted)
				{
					ThisApp.showInfoToast(R.string.perm_TelToast);
				}
			}
		}

        // Runs after every result, so permission requests follow one another until none remain.
        PermissionUtils.requestNextPermission(this);
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig)
	{

        if (newConfig != null) {
            if (controller != null) {
                controller.rebuildLayout(newConfig);
                controller.setStopText(R.string.mr_Stop);
            }

            if (mainScreen != null) {
                mainScreen.applyLayout(newConfig);
            }
        }

        super.onConfigurationChanged(newConfig);
    }


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{

		// Results are handled only while the main screen exists. Each one checks the permission's
		// current state rather than resultCode.
		if (mainScreen != null)
		{
			if (requestCode == PermissionUtils.requestOverlay)
			{
				if (PermissionUtils.isPermissionGranted(this, PermissionUtils.requestOverlay))
					permissionGranted = true;
				else
				{
					ThisApp.showInfoToast(R.string.perm_AWSummary);
				}
			}
			if (requestCode == PermissionUtils.requestFineLocation)
			{
				if (PermissionUtils.isPermissionGranted(this, PermissionUtils.requestFineLocation))
					permissionGranted = true;
				else
				{
					ThisApp.showInfoToast(R.string.perm_GPSToast);
				}
			}

			if (requestCode == PermissionUtils.requestBackgroundLocation)
			{
				if (PermissionUtils.isPermissionGranted(this, PermissionUtils.requestFineLocation))
					permissionGranted = true;
				else
				{
					ThisApp.showInfoToast(R.string.perm_GPSToast);
				}
			}

			if (requestCode == PermissionUtils.requestPhoneState)
			{
				if (PermissionUtils.isPermissionGranted(this, PermissionUtils.requestPhoneState))
					permissionGranted = true;
				else
				{
					ThisApp.showInfoToast(R.string.perm_TelToast);
				}
			}

			if (requestCode == PermissionUtils.requestBatteryOptimization)
			{
				if (PermissionUtils.isPermissionGranted(this, PermissionUtils.requestBatteryOptimization))
					permissionGranted = true;
				else
				{
					ThisApp.showInfoToast(R.string.perm_DozeToast);
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}


    @Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The theme is set after super.onCreate but before setContentView; the fullscreen variant
		// below replaces it unless settings_ShowStatusBar is 1.
		if (android.os.Build.VERSION.SDK_INT >= 21)
			setTheme(android.R.style.Theme_Material_NoActionBar);

        if (ThisApp.isSprdM84Device())
            autostart = true;

		boolean statusBar = false;
		try {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			if (settings != null) {

				int showStatusBar = settings.getInt("settings_ShowStatusBar", 0);
				if (showStatusBar == 1)
					statusBar = true;

                autostart = settings.getInt("autostartMainActivity", autostart?1:0) == 1;

			}
		} catch (Exception e) {
			AppLog.logException(e);
		}

		if (android.os.Build.VERSION.SDK_INT >= 21)
		{
			if (!statusBar)
			{
				setTheme(android.R.style.Theme_Material_NoActionBar_Fullscreen);
			}
		}

        // Runs before the layout is set. If it opens the starter, finish is only requested, so the
        // rest of onCreate still runs.
        handleIntent(getIntent());


        setContentView(R.layout.activity_main);

        if (android.os.Build.VERSION.SDK_INT >= 21) {
            getWindow().getDecorView().setBackgroundColor(Color.BLACK);
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        container = (FrameLayout)findViewById(R.id.container);

        mainScreen = new MainScreenController(this);

        if (mainScreen != null)
            mainScreen.applyLayout(getResources().getConfiguration());

        // Starts the permission chain that onRequestPermissionsResult keeps going.
        PermissionUtils.requestNextPermission(MainActivity.this);

        NotificationHelper.cancelStartNotification(this);

    }

}
