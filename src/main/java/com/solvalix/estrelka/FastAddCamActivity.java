/*
 * Shows the position, heading and speed for a quick camera point and stores it as a UPoint when
 * saveFastAdd is called with a point type. Values start from intent extras, are overridden by
 * saved state, and are filled or refreshed from GPSService once onStart binds, which happens only
 * while the service is marked running. gpsListener forwards the service callbacks into this
 * activity, where only onPosition changes state: it overwrites the fields and redraws them through
 * updateLabels. Most public action methods act on the bound service when there is one and then
 * finish the screen.
 */
package com.solvalix.estrelka;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.solvalix.util.SpeedcamData;
import com.solvalix.util.UPoint;
import com.solvalix.util.UPointStore;

import java.util.Locale;

public class FastAddCamActivity extends FragmentActivity {

    /**
     * -999 marks an unknown coordinate. The labels show a dash while it is -999 or below, the
     * service connection replaces any value outside ±199, and saveFastAdd refuses any value at or
     * below -199.
     */
    double latitude = -999, longitude = -999;
    /**
     * -1 marks an unknown heading. The label then shows a dash, and the service connection fills
     * it from the tracker heading.
     */
    int direction = -1;
    /**
     * Kept as a multiple of 10. Each new value is truncated toward zero (87 becomes 80), and the
     * buttons only move it within 0 to 200.
     */
    int speed = 0;
    /**
     * Every refresh and every save resets this to 1, so an intent or saved-state value only lasts
     * until the first update or save.
     */
    int dirType = 1;
    TextView latitudeText, longitudeText, directionText, speedText, dirTypeText;
    Button increaseButton = null, decreaseButton = null;
    FastButtonGrid panel = null;
    ServiceConnection connection;
    GPSService gpsService = null;
    /**
     * Set as soon as bindService is requested, not only when the connection arrives, so a second
     * bindGps before the callback does not bind again.
     */
    boolean bound = false;

    /**
     * The service's listener. Its onStart/onStop are the GPS start and stop, handed to
     * onGpsStart/onGpsStop, so the service never runs this activity's lifecycle methods.
     */
    final GPSService.StateListener gpsListener = new GPSService.StateListener() {
        public void onStart() { onGpsStart(); }
        public void onStateChanged(int state) { FastAddCamActivity.this.onStateChanged(state); }
        public void onPosition(double lat, double lon, int speed, float accuracy, boolean fix) {
            FastAddCamActivity.this.onPosition(lat, lon, speed, accuracy, fix);
        }
        public void onFix(GpsData alert, int closestCamDist, int closestCamValue, int cameraAheadDist, int cameraAheadValue,
                          int nextCamDist, int nextCamValue, int currentSegmentLimit) {
            FastAddCamActivity.this.onFix(alert, closestCamDist, closestCamValue, cameraAheadDist, cameraAheadValue,
                    nextCamDist, nextCamValue, currentSegmentLimit);
        }
        public void onStop() { onGpsStop(); }
        public void onScreenChanged(int screen) { FastAddCamActivity.this.onScreenChanged(screen); }
        public boolean isActive() { return FastAddCamActivity.this.isActive(); }
    };

    /**
     * Fills only values that are still unknown, so intent or saved-state values win over the
     * service's last fix. For example, a current speed of 57 becomes 50, but only if speed is
     * still 0 or less.
     */
    private class FastAddConnection implements ServiceConnection {
        public void onServiceConnected( ComponentName className, IBinder binder) {
            GPSService.LocalBinder b = (GPSService.LocalBinder) binder;
            gpsService = b.getService();
            bound = true;
            if (gpsService!=null) {
                gpsService.addListener(gpsListener);
                if(latitude<-199 || latitude >199) latitude = gpsService.lastLatitude;
                if(longitude<-199 || longitude >199) longitude = gpsService.lastLongitude;
                if(direction<0) direction = (int) SpeedCameraTracker.heading;
                if(speed <=0) speed = (int) (SpeedCameraTracker.currentSpeed / 10f) * 10;
                dirType=1;
            }
        }
        public void onServiceDisconnected(ComponentName className) {
            gpsService = null;
            bound = false;
        }
    }

    private void bindGps() {
        if ((!bound)) {
            Intent gpsServiceIntent = new Intent(this, GPSService.class);
            connection = new FastAddConnection();
            // BIND_AUTO_CREATE could create the service, but onStart calls this only while the
            // service is marked running.
            bindService(gpsServiceIntent, connection, Context.BIND_AUTO_CREATE);
            bound = true;
        }
    }

    /**
     * Removes the listener before unbinding so the service stops calling into this activity. The
     * fields are reset even when nothing was bound, so a later onStart binds afresh.
     */
    private void unbindGps() {
        if (bound) {
            if (gpsService != null)
                gpsService.removeListener(gpsListener);
            unbindService(connection);
        }
        bound = false;
        gpsService = null;
    }

    private void unbindAndFinish() {
        unbindGps();
        finish();
    }

    /**
     * Acts only when the service runs, is bound and has a current alert. blockUpoint runs while
     * that alert is still set, before clearAlerts. The screen finishes in every case.
     */
    public void blockAlertAndFinish() {
        if (SpeedcamData.serviceRunning)
            if (gpsService != null)
                if (gpsService.alertManager != null && gpsService.alertManager.currentAlert != null) {
                    gpsService.alertManager.blockUpoint();
                    gpsService.alertManager.clearAlerts();
                }
        finish();
    }

    /**
     * Finishes for any non-null string; its content is not read.
     */
    public void finishIfValue(String s) {
        if (s != null) finish();
    }

    public void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
    }

    /**
     * When the service runs and is bound, autoStopApp is cleared before the service is stopped.
     * The objects screen then opens with mustStart set, and this screen stays open.
     */
    public void openObjectsActivity() {
        if (SpeedcamData.serviceRunning)
            if (gpsService != null) {
                gpsService.autoStopApp = false;
                stopService(new Intent(this, GPSService.class));
            }
        Intent intent = new Intent(this, ObjectsActivity.class);
        intent.putExtra("mustStart", true);
        startActivity(intent);
    }

    /**
     * Same steps as openObjectsActivity, but it opens the settings screen.
     */
    public void openSettingsActivity() {
        if (SpeedcamData.serviceRunning)
            if (gpsService != null) {
                gpsService.autoStopApp = false;
                stopService(new Intent(this, GPSService.class));
            }
        Intent settingsActivity = new Intent(this, SettingsActivity.class);
        settingsActivity.putExtra("mustStart", true);
        startActivity(settingsActivity);
    }

    /**
     * Stops the service whether or not it is bound, and replaces the RESULT_CANCELED set in
     * onCreate with RESULT_OK.
     */
    public void stopServiceAndFinish() {
        stopService(new Intent(this, GPSService.class));
        setResult(Activity.RESULT_OK, this.getIntent());
        finish();
    }

    /**
     * With no bound service, the static motoActive flag is flipped directly.
     */
    public void toggleMotoModeAndFinish() {
        if (gpsService != null)
            gpsService.toggleMotoMode();
        else
            GPSService.motoActive = !GPSService.motoActive;
        finish();
    }

    /**
     * Without a bound service the sound state is left unchanged, but the screen still finishes.
     */
    public void toggleSoundAndFinish() {
        if (gpsService != null)
            gpsService.alertManager.toggleSound();
        finish();
    }

    /**
     * The service reads this through gpsListener.isActive.
     */
    public boolean isActive() {
        return true;
    }

    public void onScreenChanged(int screen) {
    }

    public void onFix(GpsData alert, int closestCamDist, int closestCamValue, int cameraAheadDist,
                      int cameraAheadValue, int nextCamDist, int nextCamValue, int currentSegmentLimit) {

    }

    /**
     * Live fixes overwrite the coordinates unconditionally, unlike the connection, which fills
     * only unknown ones. A speed of 87 shows as 80, and the heading is copied only while the
     * service runs.
     */
    public void onPosition(double latitude, double longitude, int speed, float accuracy, boolean fix) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.speed = (int) (speed / 10f) * 10;
        this.dirType = 1;
        if(SpeedcamData.serviceRunning) direction = (int) SpeedCameraTracker.heading;
        updateLabels();
    }

    public void onGpsStart() {
    }

    public void onGpsStop() {
    }

    public void onStateChanged(int state) {
    }

    // Handles the hardware 'Back' button.
    @Override
    public void onBackPressed() {
        // Unbinds first so the listener is removed before super handles Back.
        unbindAndFinish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            setTheme(android.R.style.Theme_Material);
        }
        setContentView(R.layout.fastaddcamactivity);
        // Default result, so leaving without saving reports cancellation. saveFastAdd and
        // stopServiceAndFinish replace it with RESULT_OK.
        setResult(Activity.RESULT_CANCELED, this.getIntent());

        // Lets the screen appear over the lock screen and keeps the display on while it is
        // visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Intent extras override the field defaults, then saved state overrides both. Saved state
        // uses the same keys that onSaveInstanceState writes.
        Intent intent = this.getIntent();
        if (intent != null) {
            longitude = intent.getDoubleExtra("lng", longitude);
            latitude = intent.getDoubleExtra("lat", latitude);
            speed = intent.getIntExtra("speed", speed);
            direction = intent.getIntExtra("dir", direction);
            dirType = intent.getIntExtra("dirtype", dirType);
        }

        if (savedInstanceState != null) {
                savedInstanceState.getString("type");
                longitude = savedInstanceState.getDouble("lng", longitude);
                latitude = savedInstanceState.getDouble("lat", latitude);
                speed = savedInstanceState.getInt("speed", speed);
                direction = savedInstanceState.getInt("dir", direction);
                dirType = savedInstanceState.getInt("dirtype", dirType);
        }

        // Rounds whatever arrived down to a multiple of 10 (125 becomes 120), so the 10-step
        // buttons stay on round values.
        this.speed = (int) (speed / 10f) * 10;

        latitudeText = findViewById(R.id.twX);
        longitudeText = findViewById(R.id.twY);
        directionText = findViewById(R.id.twDir);
        dirTypeText = findViewById(R.id.twDirType);
        speedText = findViewById(R.id.twSpeed);
        increaseButton = findViewById(R.id.incButton);
        decreaseButton = findViewById(R.id.decButton);

        increaseButton.setOnClickListener(new View.OnClickListener() {
            // handle button event
            public void onClick(View view) {
                // Capped at 200: a press at 190 gives 200, and a press at 200 changes nothing.
                if (speed < 200) speed = speed + 10;
                if(speedText!=null) speedText.setText(speed+"");
            }
        });

        decreaseButton.setOnClickListener(new View.OnClickListener() {
            // handle button event
            public void onClick(View view) {
                // Floored at 0, so a press at 0 leaves the speed unchanged.
                if (speed > 0) speed = speed - 10;
                if(speedText!=null) speedText.setText(speed+"");
            }
        });

        // The grid is sized from the full display in pixels. The container is emptied first so it
        // holds only this grid.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        LinearLayout tbl = findViewById(R.id.tbl);
        tbl.removeAllViews();
        // Built with 1 as the last argument, while FastAddSettings passes 2.
        panel = new FastButtonGrid(this, metrics.widthPixels, metrics.heightPixels, 1);
        tbl.addView(panel.getTable());

        // Draws the values settled above before any GPS update arrives.
        updateLabels();
    }

    // this will trap the system Back button
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes here directly, without the unbind in onBackPressed; onStop then calls
        // unbindGps.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        } else
            return false;
    }

    @Override
    protected void onPause() {
        if(panel!=null) panel.enableAfterDelay(500);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(panel!=null) panel.enableAfterDelay(500);
    }

    /**
     * Writes exactly the keys that onCreate reads back, so speed, position, direction and dirType
     * survive recreation.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
            savedInstanceState.putInt("speed", speed);
            savedInstanceState.putDouble("lng", longitude);
            savedInstanceState.putDouble("lat", latitude);
            savedInstanceState.putInt("dir", direction);
            savedInstanceState.putInt("dirtype", dirType);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Without a running service there is no binding and no live updates. The position comes
        // only from the intent or saved state.
        if (SpeedcamData.serviceRunning) {
            bindGps();
        }
    }

    @Override
    protected void onStop() {
        // Pairs with the bind in onStart, so the listener is removed whenever the screen is no
        // longer visible.
        unbindGps();
        super.onStop();
    }

    @Override
    public void onUserLeaveHint() {
        // Leaving via Home or another app unbinds and closes this screen instead of keeping it in
        // the background.
        unbindAndFinish();
        super.onUserLeaveHint();
    }

    /**
     * Each label is set only if its view was found. A coordinate above -999 shows five decimals
     * with a period (55.7558 becomes 55.75580); otherwise a dash appears. The direction-type label
     * uses up_dirtype0 whatever dirType holds.
     */
    void updateLabels() {

        String sDirType = getString(R.string.up_dirtype0);

        if (latitudeText != null)
            latitudeText.setText(latitude>-999?getString(R.string.st_LatitudeS) + " " +String.format(Locale.US, "%.5f", latitude):
                    getString(R.string.st_LatitudeS) + " -");

        if (longitudeText != null)
            longitudeText.setText(longitude>-999?getString(R.string.st_LongitudeS) + " " + String.format(Locale.US, "%.5f",longitude):
                    getString(R.string.st_LongitudeS) + " -");

        if (directionText != null)
            directionText.setText(direction>-1? getString(R.string.st_DirectionS) + " " + direction:
                    getString(R.string.st_DirectionS) + " -");

        if (dirTypeText != null)
            dirTypeText.setText(getString(R.string.st_DirTypeS) + " " + sDirType);

        if (speedText != null)
            speedText.setText(speed + "");


    }

    /**
     * Saves only when both coordinates are known (above -199). Direction is replaced by the
     * current heading when the service runs, and dirType is forced to 1. On success the screen
     * finishes with RESULT_OK; on failure it shows an error and stays open.
     */
    public void saveFastAdd(int lType) {
        if(latitude>-199 && longitude>-199) {
            dirType = 1;
            if (SpeedcamData.serviceRunning) direction = (int) SpeedCameraTracker.heading;
            // lType comes from the caller; speed is the on-screen value, and direction is the
            // on-screen value unless the service heading was just copied in.
            UPoint up = new UPoint(latitude, longitude, lType, speed, direction, dirType);
            UPointStore upStore = new UPointStore(this);
            upStore.update(up);
            ThisApp.showToastText(R.drawable.infod, "", getString(R.string.db_UpointAdded), Toast.LENGTH_SHORT);
            setResult(Activity.RESULT_OK, this.getIntent());
            finish();
        } else {
            ThisApp.showToastText(R.drawable.erricon,
                    getString(R.string.st_Error),
                    getString(R.string.st_FastAddError), Toast.LENGTH_LONG);
        }
    }

}
