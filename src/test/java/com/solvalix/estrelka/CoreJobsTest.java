/*
 * Drives the app as other apps and the system reach it: launching MainActivity with or without
 * extras, sending broadcasts, querying the provider and reading the service's notifications. The
 * permission chain and the running and pending flags are static, so setUp resets the chain and
 * tearDown clears the flags. Tests that need a working app call grantAll, freshDatabase and
 * startService in that order. startService also registers the service's binder, so activities and
 * the provider reach the live GPSService.
 */
package com.solvalix.estrelka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvalix.util.PermissionUtils;
import com.solvalix.util.SpeedcamData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Opening the app, and what it answers to other apps and the system (shortcuts, broadcasts, provider, referrer, notifications). */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {

    ThisApp app;
    SharedPreferences prefs;
    /**
     * Set only by startService, so tearDown destroys a service only when a test started one.
     */
    ServiceController<GPSService> service;

    @Before
    public void setUp() throws Exception {
        app = (ThisApp) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // the permission chain is static: each test starts it afresh, as a new process does
        Field index = PermissionUtils.class.getDeclaredField("requestIndex");
        index.setAccessible(true);
        // Index 0 makes the chain begin again with its first permission; without the reset a later
        // test would continue where the previous one stopped.
        index.setInt(null, 0);
        PermissionUtils.dialogShowing = false;
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        // These static flags outlive a test, and a running flag left set would make the next
        // test's screens act as if the service were up.
        SpeedcamData.serviceRunning = false;
        SpeedcamData.startPending = false;
    }

    void grantAll() {
        // Grants every gate the start path checks: fine and background location, phone state,
        // drawing over other apps, and exemption from battery optimisation.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    void freshDatabase() throws Exception {
        FileOutputStream out = app.openFileOutput("r", 0);
        // Writes 400 records that differ only by 0.01 steps in the second coordinate, enough for
        // the app to see a non-empty database.
        for (int i = 0; i < 400; i++) SpeedcamData.writeLine(out, "37.6," + (55.0 + i * 0.01) + ",1,60,1,0", 100);
        out.close();
        // Stamps the load time as now, so the database reads as recently loaded rather than as
        // needing a reload.
        prefs.edit().putLong("db_LastLoad", System.currentTimeMillis()).apply();
    }

    void startService() {
        Intent intent = new Intent(app, GPSService.class);
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, as a real start
        // would.
        service = Robolectric.buildService(GPSService.class, intent).create().startCommand(0, 1);
        // Without this binding, bindService from an activity or the provider would not reach the
        // instance the test holds.
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.get().onBind(intent));
    }

    MainActivity openWith(String extra) {
        // Shortcuts are told apart by which extra key is present; the value 1 itself is not what
        // selects them.
        Intent intent = new Intent(app, MainActivity.class).putExtra(extra, 1);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    String infoLine(MainActivity a) {
        return ((TextView) a.findViewById(R.id.mrInfo1)).getText().toString();
    }

    /** The text of ThisApp.showErrorToast(id) as the toast shows it. */
    String errorToast(int id) {
        // Html.fromHtml turns the bold title and line break into plain text, the title and message
        // on separate lines, which is the form ShadowToast.showedToast compares against.
        return Html.fromHtml("<b>" + app.getString(R.string.st_Error) + "</b><br>" + app.getString(id), 0).toString();
    }

    Map<String, String> appInfo() {
        Map<String, String> rows = new HashMap<>();
        // Each row of the appinfo table is a key in column 0 and its value in column 1;
        // try-with-resources closes the cursor.
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://com.solvalix.estrelka.provider/appinfo"), null, null, null, null)) {
            while (c.moveToNext()) rows.put(c.getString(0), c.getString(1));
        }
        return rows;
    }

    @Test
    public void openShowsTheStoppedScreenAndAsksForLocationFirst() {
        assertNotNull(app.helper);
        assertNotNull(ThisApp.keyBytes);
        // The start action must have a registered receiver right after the application is created,
        // before any activity runs.
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent(ExtCommands.actionStartService)).isEmpty());

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(a.findViewById(R.id.buttonStart) instanceof ImageButton);
        assertNotNull(a.findViewById(R.id.buttonSettings));
        assertNotNull(a.findViewById(R.id.buttonRadars));
        String info = infoLine(a);
        assertTrue(info, info.contains(ThisApp.versionName));
        // With no licence and no database the info line shows the version, the unregistered mark
        // and the empty-database text together.
        assertTrue(info, info.contains(app.getString(R.string.stUnReg)));
        assertTrue(info, info.contains(app.getString(R.string.db_Empty)));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // With nothing granted, the first dialog of the permission chain is the location request.
        assertEquals(app.getString(R.string.locationMessageApi29), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void withPermissionsAndNoDatabaseTheEmptyDialogOpensTheDatabaseScreen() {
        grantAll();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With every permission granted the chain is passed and the next dialog is the
        // missing-database notice, whose message ends with a newline.
        assertEquals(app.getString(R.string.info_NeedLoadDB) + "\n", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(DBActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rotatingToLandscapeUsesItsLayoutWithTheSameControls() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Configuration land = new Configuration(app.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange recreates the activity under the landscape configuration, so the
        // layout is inflated again from the landscape resources.
        MainActivity a = controller.configurationChange(land).get();
        // The container's first child is the root of the inflated screen layout.
        FrameLayout screen = (FrameLayout) ((FrameLayout) a.findViewById(R.id.container)).getChildAt(0);
        // main_stop_land holds the Settings button directly in its root, main_stop_port in a bottom row
        assertSame(screen, a.findViewById(R.id.buttonSettings).getParent());
        a.findViewById(R.id.buttonSettings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(infoLine(a).contains(app.getString(R.string.stUnReg)));
    }

    @Test
    public void statusBarSettingKeepsTheStatusBar() {
        MainActivity full = Robolectric.buildActivity(MainActivity.class).setup().get();
        // By default the window is fullscreen; settings_ShowStatusBar set to 1 clears the flag for
        // activities created afterwards.
        assertTrue((full.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        prefs.edit().putInt("settings_ShowStatusBar", 1).apply();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void sharedDialogsOpenWithTheirLayouts() {
        ConfActivity a = Robolectric.buildActivity(ConfActivity.class).setup().get();
        ThisApp.showProRequiredDialog(a, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent shop = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        // The licence dialog's positive button opens a VIEW intent to an https address.
        assertEquals("https", shop.getData().getScheme());

        int[] applied = {-1};
        ThisApp.showSeekBarDialog(a, R.string.st_Info, R.drawable.icon, 7, 40, 0, 0, 0, 0, new AlertCallback() {
            // Packs the callback arguments into one number, so 7055 means number 7 and value 55.
            public void onAlertUpdate(int number, int value) { applied[0] = number * 1000 + value; }
            public void onAlertEnd() { }
        });
        AlertDialog seek = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) seek.findViewById(R.id.sbdSeekBar)).setProgress(55);
        seek.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(7055, applied[0]);

        ThisApp.showInfoDialog(a, "Справка");
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Справка", ((TextView) info.findViewById(R.id.infotext)).getText().toString());
        info.findViewById(R.id.buttonOK).performClick();
        // The OK button inside the custom layout dismisses the info dialog itself.
        assertFalse(info.isShowing());
    }

    @Test
    public void startShortcutStartsTheServiceThroughTheStarter() throws Exception {
        grantAll();
        freshDatabase();
        MainActivity a = openWith("scut_start");
        // With permissions and a database the shortcut hands off to StarterActivity and
        // MainActivity closes at once.
        assertTrue(a.isFinishing());
        Intent starter = shadowOf(a).getNextStartedActivity();
        assertEquals(StarterActivity.class.getName(), starter.getComponent().getClassName());

        StarterActivity s = Robolectric.buildActivity(StarterActivity.class, starter).setup().get();
        assertTrue(s.isFinishing());
        // StarterActivity starts GPSService and finishes; it is the activity, not MainActivity,
        // that issues the service start.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GPSService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void startShortcutWithoutDatabaseOrPermissionsOnlyTellsWhy() {
        MainActivity a = openWith("scut_start");
        // Without permissions and database the activity stays open, starts nothing, and shows one
        // error toast for each missing piece.
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(ShadowToast.showedToast(errorToast(R.string.info_NeedReloadDB2)));
        assertTrue(ShadowToast.showedToast(errorToast(R.string.db_ErrorNoPermission)));
    }

    @Test
    public void stopShortcutStopsTheRunningService() throws Exception {
        grantAll();
        freshDatabase();
        startService();
        assertTrue(SpeedcamData.serviceRunning);
        openWith("scut_stop");
        // The stop shortcut reports that it is stopping with a toast and stops GPSService.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(app.getString(R.string.st_Stopping)));
        assertEquals(GPSService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void broadcastsAreIgnoredUnregistered() throws Exception {
        grantAll();
        freshDatabase();
        prefs.edit().putInt("autostartPower", 1).putInt("autostartReboot", 1).apply();
        // Proves that a receiver does listen for the stop action, so the empty results below come
        // from the app ignoring the broadcasts rather than from nothing receiving them.
        assertFalse(app.getPackageManager().queryBroadcastReceivers(
                new Intent(ExtCommands.actionStopService).setPackage(app.getPackageName()), 0).isEmpty());
        for (String action : new String[]{ExtCommands.actionStartService, Intent.ACTION_POWER_CONNECTED,
                Intent.ACTION_BOOT_COMPLETED, ExtCommands.actionStopService})
            app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        // Five seconds of looper time lets any delayed start posted by a receiver run before the
        // checks.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // With no licence, neither the start, power, boot nor stop broadcast sets a pending start
        // or starts or stops anything.
        assertFalse(SpeedcamData.startPending);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void providerAnswersTheAppState() throws Exception {
        Map<String, String> rows = appInfo();
        // The version row carries the version code as text; before any setup the service flag is
        // false and the pro, dok and pok rows are 0.
        assertEquals("" + ThisApp.versionCode, rows.get("ver"));
        assertEquals("0", rows.get("pro"));
        assertEquals("false", rows.get("srv"));
        assertEquals("0", rows.get("dok"));
        assertEquals("0", rows.get("pok"));

        grantAll();
        freshDatabase();
        startService();
        rows = appInfo();
        assertEquals("0", rows.get("pro"));
        assertEquals("true", rows.get("srv"));
        // Granting permissions and writing a database turns dok and pok to 1 and the running
        // service turns srv to true, while pro stays 0.
        assertEquals("1", rows.get("dok"));
        assertEquals("1", rows.get("pok"));
    }

    @Test
    public void installReferrerKeepsTheUtmValues() {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source%3Dshop%26utm_medium%3Dbanner%26utm_campaign%3Dspring"));
        ShadowLooper.idleMainLooper();
        assertEquals("shop", prefs.getString("utm_source", null));
        assertEquals("banner", prefs.getString("utm_medium", null));
        assertEquals("spring", prefs.getString("utm_campaign", null));
    }

    @Test
    public void notificationsCarryTheirActions() throws Exception {
        grantAll();
        freshDatabase();
        startService();
        Notification running = shadowOf(service.get()).getLastForegroundNotification();
        // The first action of the foreground notification is a stop broadcast aimed at
        // ExtCommands, and a receiver is registered for it.
        Intent stop = shadowOf(running.actions[0].actionIntent).getSavedIntent();
        assertEquals(ExtCommands.class.getName(), stop.getComponent().getClassName());
        assertEquals(ExtCommands.actionStopService, stop.getAction());
        assertFalse(shadowOf(app).getReceiversForIntent(stop).isEmpty());
        Intent add = shadowOf(running.actions[1].actionIntent).getSavedIntent();
        // The second action launches FastAddCamActivity as an activity, not as a broadcast.
        assertTrue(shadowOf(running.actions[1].actionIntent).isActivityIntent());
        assertEquals(FastAddCamActivity.class.getName(), add.getComponent().getClassName());

        // With the version string 99999 the check returns true and posts a notification under id
        // 1535 whose title is the new-version summary.
        assertTrue(ThisApp.checkAndNotifyVersion("99999"));
        Notification newVersion = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1535);
        assertEquals(app.getString(R.string.dialog_NewVerSummary), shadowOf(newVersion).getContentTitle().toString());
    }
}
