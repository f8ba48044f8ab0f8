/*
 * Runs the main screen of an Android activity. It builds the start/stop layout for the current
 * orientation, shows a status line about the license and the local object database, and starts
 * either the GPS service or a database download. applyLayout inflates and wires the views,
 * refreshInfo reads preferences, session fields and the database to fill the info text and may
 * start an automatic update, and resetView returns the screen to idle. UpdateTask is built with
 * this controller as its ProgressListener; progress that reaches onProgress moves to the UI thread
 * and ends in setStatus, and status 6 calls resetView. The view fields stay null until applyLayout
 * runs, and most methods check for that.
 */
package com.solvalix.estrelka;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solvalix.util.AppLog;
import com.solvalix.util.Dialogs;
import com.solvalix.util.PermissionUtils;
import com.solvalix.util.ProgressListener;
import com.solvalix.util.SessionConfig;
import com.solvalix.util.SpeedcamData;
import com.solvalix.util.SyncClient;
import com.solvalix.util.UpdateTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements both listener interfaces, so one object receives download progress, messages and
 * collector results and can switch the screen between idle and loading.
 */
public class MainScreenController implements ProgressListener, ResultCallback {
    private ImageButton startButton;
    private FrameLayout stopLayout;
    private FrameLayout containerLayout;
    private TextView bgInfoView;
    private LinearLayout settingsButton, radarsButton;
    private ImageView settingsImage, radarsImage;
    private MainActivity activity;
    static boolean colorsScreenOpened;



    /**
     * Length in milliseconds of the scale-in animation that animateButtons gives each button.
     */
    static long animDuration = 500;
    private TextView infoText;
    int bgColor, descrColor, iconColor;
    /**
     * Hex strings for Color.parseColor, used when a color preference is missing; the eight-digit
     * overlay value carries alpha in its first byte pair.
     */
    static String defaultBgColor = "#111111", defaultIconColor="#C7D1C1", defaultTextColor="#FDFDFD",defaultDescrColor = "#AAAAAA",
                  accentColor = "#FFB555", highlightColor = "#10FF10", overlayColor = "#EE00FFAA";

    /**
     * Download started by this controller; non-null while a load is under way, cleared when status
     * 6 arrives, and startLoadTask creates a new one only while it is null.
     */
    private UpdateTask loadTask;
    /**
     * Opened in refreshInfo only to read the object count and last update time, then freed and set
     * back to null.
     */
    private SpeedcamData objectDb;
    TelemetryCollector autoUpdater;
    SharedPreferences prefs;


    Handler handler;
    /**
     * Starts at a fixed value and rises by 27 on each applyLayout call; the only reader is the
     * info-text tap handler, which builds a preference key from it.
     */
    private int keySeed;
    /**
     * objectCount starts at -1 so the start button refuses to run before refreshInfo has read the
     * database; licenseLevel is 0 when unlicensed and 1 to 3 for the paid levels that refreshInfo
     * recognises.
     */
    int objectCount, licenseLevel;
    /**
     * Last status texts shown during a load; showProgress fills them with defaults when empty and
     * resetView clears them.
     */
    String statusShort, statusLong;
    /**
     * exportWithGpx goes to startGpsService as 1 or 0; permissionPending stays true while the
     * permission chain in startLoad is unfinished.
     */
    boolean exportWithGpx, permissionPending;
    /**
     * File name chosen in the GPX picker; an empty string means no track.
     */
    String selectedGpx;

    /**
     * The container lookup needs the activity's content view to be set; if it is not,
     * containerLayout stays null and applyLayout skips attaching its layout. Colors start from the
     * defaults until applyLayout reads preferences.
     */
    MainScreenController(MainActivity activity) {
        objectCount = -1;
        licenseLevel = 0;
        bgColor = Color.parseColor(defaultBgColor);
        iconColor = Color.parseColor(defaultIconColor);
        int textColor = Color.parseColor(defaultTextColor);
        descrColor = Color.parseColor(defaultDescrColor);
        keySeed = 83461;
        this.activity = activity;
        emptyDialogShown = false;
        infoText = null;
        containerLayout = (FrameLayout) activity.findViewById(R.id.container);
        handler = new Handler();
        exportWithGpx = false;
        selectedGpx = "";
        permissionPending = false;

    }

    /**
     * Each present view grows from zero to full size, pivoting on its bottom-right corner, and
     * setFillAfter keeps the final size. startAnimation runs the start button at once, while
     * setAnimation on the two images lets them start when they are next drawn.
     */
    public void animateButtons() {
        if (startButton != null) {
            Animation an = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
                    Animation.RELATIVE_TO_SELF, 1f,
                    Animation.RELATIVE_TO_SELF, 1f);
            an.setFillAfter(true);
            an.setDuration(animDuration);
            startButton.startAnimation(an);
        }
        if (settingsImage != null) {
            Animation an = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
                    Animation.RELATIVE_TO_SELF, 1f,
                    Animation.RELATIVE_TO_SELF, 1f);
            an.setFillAfter(true);
            an.setDuration(animDuration);
            settingsImage.setAnimation(an);
        }
        if (radarsImage != null) {
            Animation an = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
                    Animation.RELATIVE_TO_SELF, 1f,
                    Animation.RELATIVE_TO_SELF, 1f);
            an.setFillAfter(true);
            an.setDuration(animDuration);
            radarsImage.setAnimation(an);
        }

    }

    /**
     * Counts taps on the info text; resetTapCount sets it back to zero once a one-second pause
     * passes.
     */
    int tapCount = 0;
    private Runnable resetTapCount = new Runnable() {
        public void run( )
        {
            tapCount = 0;
        }
    };

    /**
     * Maps a load status code to a short text for the progress label and a long text for the info
     * line, then shows both through setStatus; the short text defaults to the generic loading
     * resource.
     */
    void updateLoadStatus(int status, int size) {
        String lastStatusShort = activity.getString(R.string.db_LoadStatusShort );
        String lastStatusLong;
        switch (status) {
            // Code -1 shows the saved texts again without changing them.
            case -1:
                lastStatusShort = statusShort;
                lastStatusLong = statusLong;
                break;
            case 2:
                lastStatusLong = activity.getString(R.string.db_LoadStatusPreparing);
                break;
            case 4:
                lastStatusLong = activity.getString(R.string.db_LoadStatusDownloading);
                // With size 250 the short text becomes " 250kb" and is added to the end of the
                // downloading text; a size of zero or less shows the long text alone.
                if (size>0) {
                    lastStatusShort = " " + size + "kb";
                    lastStatusLong += lastStatusShort;
                }
                break;
            case 5:
                lastStatusLong = activity.getString(R.string.db_LoadStatusProcessing);
                if (size>0) {
                    lastStatusShort = " " + size + "kb";
                    lastStatusLong += lastStatusShort;
                }
                break;
            // Code 6 ends the load: size goes to ThisApp.scheduleDbLoad, loadTask is cleared so a
            // new load can start, and the idle view comes back without calling setStatus.
            case 6:
                ThisApp.scheduleDbLoad(size);
                loadTask = null;
                resetView();
                return;
            // Any other code keeps the current short text and shows the waiting text.
            default:
                lastStatusShort = statusShort;
                lastStatusLong = activity.getString( R.string.db_LoadStatusWait );
                break;
        }
        setStatus(lastStatusShort, lastStatusLong);

    }

    /**
     * Checks permissions, then starts the GPS service with the current exportWithGpx and
     * selectedGpx values.
     */
    void startLoad() {
        // UpdateTask.running is static, so a download started from anywhere blocks the start with
        // an error toast.
        if (UpdateTask.running)
        {
            ThisApp.showToastFromResources(R.drawable.erricon, R.string.st_Error, R.string.db_ErrorNowExecuted, Toast.LENGTH_LONG);
            return;
        }

        // On API 17 and up, permissions are requested one at a time in this order, and API-gated
        // ones are skipped on older systems. When any request returns false the method stops here
        // and permissionPending stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

            permissionPending = true;
            if (!PermissionUtils.requestPermission(activity, PermissionUtils.requestFineLocation))
                return;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                if (!PermissionUtils.requestPermission(activity, PermissionUtils.requestBackgroundLocation))
                    return;

            if (!PermissionUtils.requestPermission(activity, PermissionUtils.requestPhoneState))
                return;

            if (!PermissionUtils.requestPermission(activity, PermissionUtils.requestOverlay))
                return;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!PermissionUtils.requestPermission(activity, PermissionUtils.requestBatteryOptimization))
                    return;
            }

            permissionPending = false;
        }

        // With contentType 0 the activity is finished before the service starts, and the
        // transition picks the anim_out/anim_in pair only when animateStart is also set.
        if (activity.contentType == 0) {
            activity.finish();
        }
        activity.startGpsService(exportWithGpx?1:0, selectedGpx);

        if (activity.contentType == 0 && activity.animateStart)
            activity.overridePendingTransition(R.anim.anim_out, R.anim.anim_in);
        else
            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * May be called off the UI thread, so the status update is posted to the activity's UI thread.
     */
    @Override
    public void onProgress(final int status, final int size) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateLoadStatus(status, size);
            }
        });
    }

    /**
     * Offers the GPX files found in ThisApp.getGpxDir as a single-choice list; picking a row or
     * pressing OK starts the load.
     */
    void showGpxPicker() {
        File dir = ThisApp.getGpxDir();
        final ArrayList<String> gpxFileList = new ArrayList<String>();
        // Row 0 is a "-" placeholder meaning no track, so file rows start at index 1.
        gpxFileList.add("-");
        if (dir.exists()) {
            File[] files = dir.listFiles();

            if (files != null) {
                for (File file : files) {
                    String path = file.getName();
                    // The text after the last dot is compared without regard to case, so
                    // "Track.GPX" is listed and "notes.txt" is not; a name with no dot is compared
                    // whole.
                    String ext1 = path.substring(path.lastIndexOf(".") + 1, path.length());
                    if (ext1.equalsIgnoreCase("gpx"))
                        gpxFileList.add(path);
                }
            }
        }

        // Cleared before showing, so OK pressed without picking a row starts the load with no
        // track.
        selectedGpx = "";
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Picking a row closes the dialog and starts the load at once; picking row 0 leaves
        // selectedGpx empty.
        builder.setSingleChoiceItems(gpxFileList.toArray(new String[0]), 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which>0)
                    selectedGpx = gpxFileList.get(which);
                dialog.cancel();
                startLoad();
            }
        });

        // Reached only when no row was tapped, since a tap already closes the dialog, so this
        // starts the load with no track.
        builder.setPositiveButton(R.string.st_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

                startLoad();
            }
        });

        builder.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Stops the collector and frees the database handle; both fields are then null, so a second
     * call does nothing more.
     */
    public void releaseResources() {

        if (autoUpdater != null)
            autoUpdater.stop();

        autoUpdater = null;

        if (objectDb != null)
            objectDb.free();

        objectDb = null;
    }

    /**
     * Puts back the ring outline and play icon that showProgress removed, hides progress views,
     * clears both status texts and rebuilds the info line.
     */
    void resetView() {
        if (startButton != null) {
            GradientDrawable sampleCircle = new GradientDrawable();
            sampleCircle.setShape(GradientDrawable.OVAL);
            sampleCircle.setColor(Color.TRANSPARENT);
            sampleCircle.setStroke(2, iconColor);
            ThisApp.setBackgroundCompat(startButton, sampleCircle);
            startButton.setImageResource(R.drawable.play);
        }

        if (progressText != null)
            progressText.setVisibility(View.GONE);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        statusLong = statusShort = "";
        refreshInfo();
    }

    /**
     * Builds the idle screen for the given orientation and replaces the container's content with
     * it; this must run before the view fields are usable.
     */
    void applyLayout(Configuration newConfig)
    {


        // An inflation failure is only logged, so the view fields keep whatever they held before.
        try {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                stopLayout = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.main_stop_land, null, false);
            } else {
                stopLayout = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.main_stop_port, null, false);
            }

            if (stopLayout != null) {
                startButton = stopLayout.findViewById(R.id.buttonStart);
                progressBar = stopLayout.findViewById(R.id.pBar);
                progressText = stopLayout.findViewById(R.id.twProgress);

                LinearLayout llayout = stopLayout.findViewById(R.id.mainStop);

                bgInfoView = stopLayout.findViewById(R.id.bgInfo);
                if(bgInfoView != null)
                    bgInfoView.setVisibility(View.GONE);
            }

        }
        catch (Exception ex)
        {
            AppLog.logException(ex);
        }

        keySeed+=27;
        try {
            // Color.parseColor throws on a malformed stored string; the catch then skips the
            // remaining assignments, so those colors keep their earlier values.
            prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            bgColor = Color.parseColor(prefs.getString("colorMainBG", defaultBgColor));
            iconColor = Color.parseColor(prefs.getString("colorMainIcon", defaultIconColor));
            int textColor = Color.parseColor(prefs.getString("colorMainText", defaultTextColor));
            descrColor = Color.parseColor(prefs.getString("colorMainDescr", defaultDescrColor));
        }
        catch (Exception ex) {AppLog.logException(ex);}

        // Uses the shorter screen side: on a 1080 by 2340 display resolution is 1080 and the start
        // button is 1080 / 2.1 = 514 pixels square.
        int resolution = activity.getResources().getDisplayMetrics().widthPixels;
        if(activity.getResources().getDisplayMetrics().heightPixels < activity.getResources().getDisplayMetrics().widthPixels)
            resolution= activity.getResources().getDisplayMetrics().heightPixels;

        if (startButton != null) {
            int buttonSize = (int) (resolution / 2.1F);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(buttonSize, buttonSize);
            lp.gravity = Gravity.CENTER;
            startButton.setLayoutParams(lp);

            // The progress bar gets a square as wide as the short side, centred, so it surrounds
            // the start button.
            FrameLayout.LayoutParams layoutPt = new FrameLayout.LayoutParams(resolution, resolution);
            layoutPt.gravity = Gravity.CENTER;

            if (progressBar != null)
                progressBar.setLayoutParams(layoutPt);

            startButton.setColorFilter(iconColor);

            // A transparent oval with a 2-pixel stroke in the icon color draws the ring around the
            // play icon.
            GradientDrawable sampleCircle = new GradientDrawable();
            sampleCircle.setShape(GradientDrawable.OVAL);
            sampleCircle.setColor(Color.TRANSPARENT);
            sampleCircle.setStroke(2, iconColor);

            ThisApp.setBackgroundCompat(startButton, sampleCircle);
        }

        // The progress bar stays hidden until showProgress makes it visible.
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        if (progressText != null) {
            progressText.setVisibility(View.GONE);
        }

        // removeAllViews drops the layout from any earlier call, so repeated calls, for example on
        // rotation, do not stack layouts.
        if (containerLayout != null && stopLayout != null) {
            containerLayout.removeAllViews();
            containerLayout.addView(stopLayout);
            stopLayout.setBackgroundColor(bgColor);
        }


        infoText = stopLayout.findViewById(R.id.mrInfo1);
        if (infoText != null) {
            infoText.setVisibility(View.VISIBLE);
            infoText.setTextColor(descrColor);
        }

        // Opening settings is refused only while this controller's own load task exists and
        // UpdateTask.running is set.
        settingsButton = stopLayout.findViewById(R.id.buttonSettings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loadTask != null && UpdateTask.running) {
                    ThisApp.showToastFromResources(R.drawable.erricon, R.string.st_Error, R.string.db_ErrorNowExecuted, Toast.LENGTH_LONG);
                    return;
                }
                Intent settingsIntent = new Intent(activity, SettingsActivity.class);
                activity.startActivity(settingsIntent);
            }
        });

        // Same guard as the settings button, but it opens the objects screen.
        radarsButton = stopLayout.findViewById(R.id.buttonRadars);
        radarsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loadTask!=null && UpdateTask.running) {
                    ThisApp.showToastFromResources(R.drawable.erricon, R.string.st_Error, R.string.db_ErrorNowExecuted, Toast.LENGTH_LONG);
                    return;
                }
                Intent settingsIntent = new Intent(activity, ObjectsActivity.class);
                activity.startActivity(settingsIntent);
            }
        });

        settingsImage = stopLayout.findViewById(R.id.buttonSettingsImage);
        if (settingsImage != null)
            settingsImage.setColorFilter(iconColor);

        radarsImage = stopLayout.findViewById(R.id.buttonRadarsImage);
        if (radarsImage != null)
            radarsImage.setColorFilter(iconColor);


        keySeed = keySeed--;
        // seven quick taps on the info text store the tap count under a derived key
        if (infoText!=null)
            infoText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap cancels the pending reset, so only taps less than a second apart
                    // add up.
                    handler.removeCallbacks(resetTapCount);
                    tapCount++;
                    if (tapCount>=7)
                    {
                        try {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                            // The key is the decimal string of keySeed plus a fixed offset, so it
                            // depends on how many times applyLayout has run; the stored value is
                            // the tap count reached.
                            prefs.edit().putInt("" + (keySeed + 346700000 - 1), tapCount).apply();
                            ThisApp.showToastText(-1, null, "ok", Toast.LENGTH_SHORT);
                        }
                        catch (Exception ex){ AppLog.logException(ex);}
                        tapCount = 0;
                    } else {
                        // Below seven taps, the count goes back to zero one second after the last
                        // tap.
                        handler.postDelayed(resetTapCount, 1000);
                    }


                }
            });


        if (startButton != null) {
            startButton.setVisibility(View.VISIBLE);
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored while SyncClient.running is set.
                    if (SyncClient.running)
                        return;
                    // objectCount below 1 covers both -1, not yet read, and 0, an empty or expired
                    // database.
                    if (objectCount<1) {
                        ThisApp.showErrorMessage(activity.getString(R.string.db_Empty));
                        return;
                    } else {
                        exportWithGpx = false;
                        startLoad();
                    }
                }
            });

            // A long press starts the load with exportWithGpx set; in debug mode the GPX picker
            // comes first. It always returns true, so no plain click follows.
            startButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (SyncClient.running)
                        return true;

                    if (objectCount<1) {
                        ThisApp.showErrorMessage(activity.getString(R.string.db_Empty));
                        return true;
                    } else {
                        exportWithGpx = true;
                        if (ThisApp.debugMode)
                            showGpxPicker();
                        else
                            startLoad();

                        return true;
                    }
                }
            });
        }

        // After a rotation during this controller's load, the new layout switches straight to the
        // progress display.
        if (loadTask != null && SyncClient.running) {
            showProgress();
        }
        animateButtons();
    }

    /**
     * Reset at the start of each refreshInfo and set when a database dialog is shown, which keeps
     * the new-version dialog from appearing in the same pass.
     */
    boolean emptyDialogShown;

    TextView progressText;
    ProgressBar progressBar;

    @SuppressLint("NewApi")
    public void refreshInfo() {
        emptyDialogShown = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        int iconColor = Color.parseColor(prefs.getString("colorMainIcon", defaultIconColor));

        boolean autoDBLoad = prefs.getInt("autostartDBLoad", 0) == 1;
        long lastDBDownload = prefs.getLong("db_LastLoad", 0);
        long lastDBDialog = prefs.getLong("db_LastDBEmptyDialog", 0);
        int oldVersion = prefs.getInt("oldVersion", 0);


        // Times are in milliseconds. Seven days is 604,800,000 and fits in an int, while 90 days
        // is 7,776,000,000, which needs the long literal.
        long now = System.currentTimeMillis();
        long obsoleteDT = now - 1000*60*60*24*7; // 1 week before now
        long expiredDT = now + 1000*60*60*24*7; // 1 week after now
        long outdatedDT = now - 1000L*60*60*24*30*3; // 90 days before now
        long lastNewVerDialog = prefs.getLong("lastNewVerDialog", 0);


        String msg = activity.getString(R.string.st_Copyright) + " " + activity.getString(R.string.app_name) + ", "+ activity.getString(R.string.st_Ver) + " " + ThisApp.versionName + " - " ;



        // Reads session fields using ThisApp.keyBytes; they are used only when index 1 holds the
        // expected marker value.
        SessionConfig sessionConfig = new SessionConfig(activity, ThisApp.keyBytes);
        String[] params = sessionConfig.loadFields();


        String lic = activity.getString(R.string.stUnReg);
        int videocamLicEnabled = 0;
        if (params != null && params[1] != null && params[1].equals("estrelka")) {

            if (params[20] != null) {
                try {
                    // A value that does not parse leaves licenseLevel as it was; the levels 1, 2
                    // and 3 choose the bold label.
                    licenseLevel = Integer.parseInt(params[20]);
                } catch (Exception ex) {

                }

                if (licenseLevel == 1)
                    lic = "<b>" + activity.getString(R.string.stPro)+"</b>";
                if (licenseLevel == 2)
                    lic = "<b>" + activity.getString(R.string.stPremium)+"</b>";
                if (licenseLevel == 3)
                    lic = "<b>" + activity.getString(R.string.stMax)+"</b>";
            }

            // expiresAt is in seconds. A past expiry drops the level to 0, and an expiry within
            // the next seven days adds a red warning.
            if (sessionConfig.expiresAt*1000L < now)
            {
                licenseLevel = 0;
                lic = activity.getString(R.string.stUnReg) + "<b></b>";
            } else if  (sessionConfig.expiresAt*1000L < expiredDT)
            {
                lic += " <font color=red><b>" + activity.getString(R.string.subs_soon_finish) + "</b></font> ";
            }
            // auto db download job...
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && autoDBLoad) {
                // Schedules the automatic database job only when none is pending, so repeated
                // refreshes add no duplicates.
                if (!AutoDBJobService.isJobPending())
                    AutoDBJobService.scheduleJob(false);
            }


            // Set to 8 only when field 2 equals this app's package name and the license is active;
            // that value later allows the automatic update.
            if (params[2] !=null && params[2].equals(activity.getPackageName()) && (licenseLevel > 0))
                videocamLicEnabled = 8;


            // The version check runs at most once a minute, and the timestamp is stored before the
            // check is made.
            if (now - lastNewVerDialog> 60*1000 ) {
                prefs.edit().putLong("lastNewVerDialog", now).apply();
                if (ThisApp.checkAndNotifyVersion(params[18]))
                    Dialogs.showRateDialog(activity);
            }

        }

        msg += lic + "<br>";

        long lastUpdateDB = -1;

        // Reads the object count and last update time, then frees the handle at once.
        if (objectDb==null)
            objectDb = new SpeedcamData(activity);

        if (objectDb!=null)
        {
            objectCount = objectDb.totalCount;
            lastUpdateDB = objectDb.lastUpdate;
            objectDb.free();
        }

        objectDb = null;
        // With no update time in the database, the stored download time is used instead.
        if (lastUpdateDB <= 0)
            lastUpdateDB = lastDBDownload;

        // Data older than 90 days is deleted and counted as empty; a time of 0, meaning never
        // loaded, always falls here.
        if (outdatedDT > lastUpdateDB) {
            SpeedcamData.deleteCache(activity);
            objectCount = 0;
            lastUpdateDB = 0;
        }

        if (objectCount > 0) {
            msg += activity.getString(R.string.db_numObjectsInfo) + " ";

            // 12,345 objects show as "~12" followed by the thousand suffix, while 1,000 or fewer
            // show the less-than-thousand text.
            if (objectCount > 1000)
                msg += "~" + objectCount/1000 + activity.getString(R.string.st_Thousand);
            else
                msg += activity.getString(R.string.st_LessThousand);

            if (lastUpdateDB > 0) {
                // The date shows as day.month.two-digit year and turns red when it is more than a
                // week old.
                SimpleDateFormat dateF = new SimpleDateFormat("dd.MM.yy");
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(lastUpdateDB);

                msg += " " + activity.getString(R.string.st_From) + " ";

                if (obsoleteDT > lastUpdateDB)
                    msg += "<font color=red>";

                msg += dateF.format(calendar.getTime());

                if (obsoleteDT > lastUpdateDB)
                    msg += "</font>";
            }

        } else {
            msg += "<font color=red>"+activity.getString(R.string.db_Empty)+"</font>";
        }

        // Html.fromHtml renders the b and font tags built above.
        if (msg !=null && infoText != null)
            infoText.setText(Html.fromHtml(msg));

        if(!activity.active)
        {
            // Java binds && before ||, so this holds when the database is empty and the last
            // download is over five minutes old, or when the last download is over a week old.
            if (objectCount<1 && lastDBDownload < System.currentTimeMillis() - 1000 * 60 * 5 || obsoleteDT > lastDBDownload) {
                // update automatically when licensed and online
                if (videocamLicEnabled == 8 && ThisApp.isNetworkAvailable(false) && licenseLevel > 0) {
                    // Any earlier collector is stopped first; if starting a new one throws, a
                    // plain download with an empty URL starts instead.
                    try {
                        if (autoUpdater != null)
                            autoUpdater.stop();

                        autoUpdater = null;
                        showProgress();
                        autoUpdater = new TelemetryCollector(activity, this);
                        autoUpdater.start();
                    } catch (Exception ex) {
                        startLoadTask("");
                    }
                } else {
                    // Dialog type 1 means an empty database and type 2 means an outdated one; it
                    // shows at most once every 30 seconds and not while a permission dialog is
                    // open.
                    if (!emptyDialogShown && false==PermissionUtils.dialogShowing && (System.currentTimeMillis() - lastDBDialog)>30*1000) {
                        if (objectCount<1)
                            ThisApp.showDbEmptyDialog(activity, 1);
                        else
                        if (obsoleteDT > lastDBDownload)
                            ThisApp.showDbEmptyDialog(activity, 2);
                        prefs.edit().putLong("db_LastDBEmptyDialog", System.currentTimeMillis()).apply();
                        emptyDialogShown = true;
                    }
                }
            }
            else
            {
                //not updating manual or automatic. let's show dialog to look video on rutube
                if (false==PermissionUtils.dialogShowing)
                {

                    // Each pass on this branch raises videocounter, and the prompt appears only
                    // when it reaches 1, 3 or 7.
                    boolean showDialog = false;
                    int cnt = 0;
                    try {
                        cnt = prefs.getInt("videocounter", 0);
                        cnt++;
                        prefs.edit().putInt("videocounter", cnt).apply();
                    }
                    catch (Exception ex){

                    }

                    showDialog = ((cnt==1) || (cnt==3) || (cnt==7));
                    if (showDialog && !ThisApp.isSprdM84Device()) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(R.string.st_lookVideoTitle);
                        builder.setMessage(R.string.st_lookVideo);

                        builder.setIcon(R.drawable.reg);


                        builder.setPositiveButton(R.string.st_Yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                try
                                {
                                    // Setting 100 lifts the counter past 7, so the prompt never
                                    // matches again.
                                    prefs.edit().putInt("videocounter", 100).apply();
                                }
                                catch (Exception ex){AppLog.logException(ex);}

                                // Opens a fixed video page with ACTION_VIEW in whatever app
                                // handles the link.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://rutube.ru/video/6c8a5169aa5ad197e5c4c96610e0e2a9/") );
                                activity.startActivity(intent);
                            }
                        });

                        builder.setNegativeButton(R.string.st_No, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                }
            }

            // Shows the new-version note once per versionCode and stores that code; it is skipped
            // when a database dialog was shown in this pass.
            if (!emptyDialogShown && oldVersion < ThisApp.versionCode && false==PermissionUtils.dialogShowing)
            {
                ThisApp.showInfoDialog(activity, String.format(activity.getString(R.string.st_NewVer), ThisApp.versionName) );
                try
                {
                    prefs.edit().putInt("oldVersion", ThisApp.versionCode).apply();
                }
                catch (Exception ex){AppLog.logException(ex);}
            }

        }

    }

    /**
     * Shows the message as a long toast on the UI thread, since the caller may be on another
     * thread.
     */
    @Override
    public void onMessage(String msg) {
        activity.runOnUiThread(
                new Runnable(){
                    @Override
                    public void run()
                    {
                        ThisApp.showToastText(R.drawable.erricon, activity.getString(R.string.st_Att), msg, Toast.LENGTH_LONG );

                    }
                });

    }

    /**
     * Switches to the loading look: clears the ring and play icon, shows the progress bar, and
     * fills empty status texts with defaults before showing them.
     */
    public void showProgress() {
        if (statusShort==null || statusShort.length()<1)
            statusShort = activity.getString(R.string.db_LoadStatusShort );
        if (statusLong==null || statusLong.length()<1)
            statusLong = activity.getString( R.string.db_LoadStatus );
        if (startButton != null){
            ThisApp.setBackgroundCompat(startButton, null);
            startButton.setImageResource(0);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (progressText != null) {
            progressText.setText(statusShort);
            progressText.setVisibility(View.VISIBLE);
        }
        infoText.setText(statusLong);
    }

    /**
     * Runs on the UI thread; while a task exists further calls are ignored, so only one download
     * runs from this controller at a time.
     */
    public void startLoadTask(final String downloadURL) {
        activity.runOnUiThread(new Runnable(){
            @Override
            public void run()
            {
                if (loadTask==null) {
                    loadTask = new UpdateTask(activity, MainScreenController.this, 0, downloadURL);
                    showProgress();
                    loadTask.execute();
                }
            }
        });
    }

    /**
     * Stores both texts so the -1 status code and showProgress can show them again, and writes
     * them to whichever views exist.
     */
    void setStatus(String shortStat, String longStat) {
        statusShort = shortStat;
        statusLong = longStat;
        if (infoText != null)
            infoText.setText(statusLong);
        if (progressText != null)
            progressText.setText(statusShort);

    }

    /**
     * Stops the collector and starts a download from the URL it returned.
     */
    @Override
    public void onResult(String msg) {
        if (autoUpdater != null)
            autoUpdater.stop();
        autoUpdater = null;
        startLoadTask(msg);
    }



}
