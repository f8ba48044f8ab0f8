/*
 * Opens each settings screen through the full Robolectric lifecycle and checks what its rows save,
 * start or refuse. clickOpens follows a click to the intent it started and builds that activity
 * from the same intent, so screens are reached as the hub reaches them. Without a licence, gated
 * controls show the licence dialog, which assertProDialog checks and dismisses. The feedback test
 * starts its own DatabaseServer and polls the main looper until the form closes.
 */
package com.solvalix.estrelka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The settings screens as the hub opens them: their rows, gates, saved options and the settings file. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup runs create, start and resume, so layouts and listeners are in place when the test
        // clicks.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Clicks the view and returns the activity that was started from it, started as Android would. */
    Activity clickOpens(Activity from, int viewId, Class<? extends Activity> expected) {
        from.findViewById(viewId).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // The next activity is built from the started intent itself, so its extras reach the new
        // screen.
        return open(expected, next);
    }

    static void clickOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's handler may post work, so the looper is idled before the test reads the
        // outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void assertProDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.onlyInPRO), shadowOf(dialog).getMessage().toString());
        // Dismissing keeps a later call from seeing a dialog that an earlier step opened.
        dialog.dismiss();
    }

    @Test
    public void hubRowsOpenEachScreen() {
        SettingsActivity hub = open(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        // Each hub row is a shared row layout whose title sits in rowTitle.
        assertEquals(app.getString(R.string.audiotitle), ((TextView) hub.findViewById(R.id.setAudio).findViewById(R.id.rowTitle)).getText().toString());
        clickOpens(hub, R.id.setAudio, AudioActivity.class);
        clickOpens(hub, R.id.setVoices, VoicePacketActivity.class);
        clickOpens(hub, R.id.setAutomate, AutomateActivity.class);
        clickOpens(hub, R.id.setMoto, MotoActivity.class);
        clickOpens(hub, R.id.setScreenMode, ScreenModeActivity.class);
        clickOpens(hub, R.id.setSaveSettings, SaveSettingsActivity.class);
        clickOpens(hub, R.id.setOther, OtherSettingsActivity.class);
        clickOpens(hub, R.id.setDB, DBActivity.class);
    }

    @Test
    public void hubClosedWithMustStartStartsGpsServiceAgain() {
        com.solvalix.util.SpeedcamData.serviceRunning = false; // the quick-add screen has stopped the service
        SettingsActivity hub = open(SettingsActivity.class, new Intent(app, SettingsActivity.class).putExtra("mustStart", true));
        hub.finish();
        // With mustStart and the service not running, finishing the hub starts GPSService again; a
        // hub opened without the extra starts nothing.
        assertEquals(GPSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        SettingsActivity plain = open(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        plain.finish();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void automateUnregisteredRefusesEverySwitch() {
        AutomateActivity automate = open(AutomateActivity.class, new Intent(app, AutomateActivity.class));
        CheckBox power = automate.findViewById(R.id.cbPower);
        power.performClick();
        // Without a licence the click is undone, the box stays unchecked and autostartPower is
        // never written.
        assertFalse(power.isChecked());
        assertFalse(prefs.contains("autostartPower"));
        assertProDialog();
    }

    @Test
    public void motoOffIsSavedOnIsBehindTheLicence() {
        MotoActivity moto = open(MotoActivity.class, new Intent(app, MotoActivity.class));
        RadioButton off = moto.findViewById(R.id.rbMotoOff);
        RadioButton on = moto.findViewById(R.id.rbMotoOn);
        off.performClick();
        assertEquals(0, prefs.getInt("isMoto", -1));
        on.performClick();
        assertProDialog();
        assertTrue(off.isChecked());
        // Turning moto mode on is refused: the off button stays checked and isMoto keeps 0.
        assertEquals(0, prefs.getInt("isMoto", -1));
    }

    @Test
    public void otherScreenRowsDoTheirWork() {
        OtherSettingsActivity other = open(OtherSettingsActivity.class, new Intent(app, OtherSettingsActivity.class));
        other.findViewById(R.id.othertrackOnce).performClick();
        assertEquals(1, prefs.getInt("trackOnce", 0));

        other.findViewById(R.id.settingUseOnlyGps).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The only-GPS setting is saved when the dialog's checkbox is clicked, before the dialog
        // is closed.
        dialog.findViewById(R.id.checkbox).performClick();
        assertEquals(1, prefs.getInt("settings_UseOnlyGps", 0));
        dialog.dismiss();

        clickOpens(other, R.id.otherStat, StatisticActivity.class);
        clickOpens(other, R.id.conf, ConfActivity.class);
        clickOpens(other, R.id.settingsMsgToDev, DeveloperActivity.class);

        other.findViewById(R.id.otherkillAll).performClick();
        assertEquals(GPSService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Ending everything stops GPSService and kills the app's own process, which ShadowProcess
        // records.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void batteryScreenWithoutASettingsScreenStaysOpen() {
        // With activity checking on, starting an intent that no activity handles throws, as it
        // would on a device.
        shadowOf(app).checkActivities(true); // no screen here handles the battery settings action
        com.solvalix.d.OtherDozeActivity doze = open(com.solvalix.d.OtherDozeActivity.class, new Intent(app, com.solvalix.d.OtherDozeActivity.class));
        doze.findViewById(R.id.battery_settings_button).performClick();
        clickOk(ShadowAlertDialog.getLatestAlertDialog());
        // Confirming the dialog must not close the battery screen when the settings screen cannot
        // be opened.
        assertFalse(doze.isFinishing());
    }

    @Test
    public void gpsLogShowsTheFixFromTheLocationManager() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        OtherSettingsActivity other = open(OtherSettingsActivity.class, new Intent(app, OtherSettingsActivity.class));
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Activity log = clickOpens(other, R.id.otherGPS, com.solvalix.util.GPSActivity.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.61);
        fix.setSpeed(10);
        fix.setSpeedAccuracyMetersPerSecond(1);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // Two satellites are reported before the fix, so the log has both by the time the location
        // arrives.
        shadowOf(manager).simulateGnssStatus(new GnssStatus.Builder().addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 30, 45, 90, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 20, 30, 180, true, true, false, false, 0, false, 0).build());
        shadowOf(manager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        String text = ((TextView) log.findViewById(R.id.tw)).getText().toString();
        assertTrue(text, text.startsWith(app.getString(R.string.ststatuslabel2)));
        assertTrue(text, text.contains("55.75000, 37.61000"));
        // A speed of 10 m/s shows as 36 km/h, since 10 × 3.6 = 36; the coordinates are printed
        // with five decimals.
        assertTrue(text, text.contains("36" + app.getString(R.string.st_kmh)));
        // The indicator holds one child per reported satellite.
        assertEquals(2, ((ViewGroup) log.findViewById(R.id.GPSIndicator)).getChildCount());
    }

    @Test
    public void screenModeSavesItsOptionsAndGatesColours() {
        ScreenModeActivity screen = open(ScreenModeActivity.class, new Intent(app, ScreenModeActivity.class));
        screen.findViewById(R.id.rbMap).performClick();
        // Choosing the map mode saves contentType 2 and shows the map-type row; the OSM choice
        // then saves mapType 11.
        assertEquals(2, prefs.getInt("contentType", -1));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lMapType).getVisibility());
        screen.findViewById(R.id.rbOSM).performClick();
        assertEquals(11, prefs.getInt("mapType", -1));
        screen.findViewById(R.id.cbTurnScreen).performClick();
        assertEquals(0, prefs.getInt("settings_ScreenTurnOn", -1));

        screen.findViewById(R.id.screenModeOther).performClick();
        AlertDialog other = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(other).clickOnItem(3);
        clickOk(other);
        // Item 3 of the list dialog is ticked and confirmed, which saves settings_andFont as 1.
        assertEquals(1, prefs.getInt("settings_andFont", 0));

        screen.findViewById(R.id.screenModeColorsMain).performClick();
        assertProDialog();
        screen.findViewById(R.id.screenModeWins).performClick();
        screen.findViewById(R.id.wintypebutton1).performClick();
        assertProDialog();
    }

    @Test
    public void settingsFileRoundTripBadFileAndReset() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // commit writes synchronously, so the save below reads these values.
        prefs.edit().putInt("mapType", 11).putString("eml", "driver@mail.example").commit();
        SaveSettingsActivity save = open(SaveSettingsActivity.class, new Intent(app, SaveSettingsActivity.class));
        save.findViewById(R.id.saveSettings).performClick();

        // Changing mapType and adding a new key shows whether loading merges with or replaces the
        // current preferences.
        prefs.edit().putInt("mapType", 1).putInt("added", 5).commit();
        save.findViewById(R.id.loadFromFile).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(chooser).clickOnItem(0);
        clickOk(chooser);
        assertEquals(11, prefs.getInt("mapType", -1));
        assertEquals("driver@mail.example", prefs.getString("eml", null));
        // The loaded file replaces every preference: added did not exist when the file was saved
        // and is gone after loading.
        assertFalse(prefs.contains("added"));

        try (FileOutputStream out = new FileOutputStream(new File(ThisApp.getAppDir(), "a_bad.adat"))) {
            out.write("not settings".getBytes());
        }
        // a settings file cut short, as an interrupted copy leaves it
        byte[] saved = java.nio.file.Files.readAllBytes(ThisApp.getAppDir().listFiles((dir, name) -> name.startsWith("s_"))[0].toPath());
        // Keeps the first half of a saved s_ file under a new name.
        java.nio.file.Files.write(new File(ThisApp.getAppDir(), "a_cut.adat").toPath(), java.util.Arrays.copyOf(saved, saved.length / 2));
        for (String name : new String[]{"a_bad", "a_cut"}) {
            save.findViewById(R.id.loadFromFile).performClick();
            chooser = ShadowAlertDialog.getLatestAlertDialog();
            // Picks the file by its listed name, since the order of the chooser's items is not
            // fixed by the test.
            int bad = java.util.Arrays.asList(shadowOf(chooser).getItems()).indexOf(name);
            shadowOf(chooser).clickOnItem(bad);
            clickOk(chooser);
            assertTrue(ShadowToast.getTextOfLatestToast().toString().contains(app.getString(R.string.settings_LoadAllErr)));
            // A failed load shows the error toast and leaves the earlier preferences untouched.
            assertEquals(11, prefs.getInt("mapType", -1));
            assertEquals("driver@mail.example", prefs.getString("eml", null));
        }

        save.findViewById(R.id.resetSettings).performClick();
        clickOk(ShadowAlertDialog.getLatestAlertDialog());
        // Reset after confirmation leaves no preference at all.
        assertTrue(prefs.getAll().isEmpty());

        save.findViewById(R.id.saveToDropbox).performClick();
        assertProDialog();
    }

    DeveloperActivity feedbackForm(String email, String comment, boolean tracks) {
        DeveloperActivity form = open(DeveloperActivity.class, new Intent(app, DeveloperActivity.class));
        // cbIread is ticked on every form; cbPlusTreks only when the tracks are to be sent too.
        form.findViewById(R.id.cbIread).performClick();
        if (tracks) form.findViewById(R.id.cbPlusTreks).performClick();
        ((EditText) form.findViewById(R.id.etEmail)).setText(email);
        ((EditText) form.findViewById(R.id.etComment)).setText(comment);
        form.findViewById(R.id.btnSend).performClick();
        return form;
    }

    /**
     * Long enough to pass the form's length check, unlike the short comment used below.
     */
    static final String COMMENT = "Камера на выезде из города стоит на двести метров дальше, чем в базе.";

    @Test
    public void feedbackWithTracksIsSentToTheServer() throws Exception {
        File folder = tmp.newFolder();
        // A separate server over a temporary folder receives the feedback, so what it stores can
        // be read back.
        server.DatabaseServer stand = new server.DatabaseServer(folder, new File(folder, "list.txt"), 0).start();
        try {
            prefs.edit().putString("db_Server", "http://127.0.0.1:" + stand.port() + "/").commit();
            try (FileOutputStream out = new FileOutputStream(new File(ThisApp.getGpxDir(), "drive.gpx"))) {
                out.write("<gpx/>".getBytes());
            }
            DeveloperActivity form = feedbackForm("driver@mail.example", COMMENT, true);
            // Sending needs a confirmation dialog before anything is uploaded.
            clickOk(ShadowAlertDialog.getLatestAlertDialog());
            java.util.ArrayList<View> status = new java.util.ArrayList<>();
            form.getWindow().getDecorView().findViewsWithText(status, app.getString(R.string.db_LoadStatusShort), View.FIND_VIEWS_WITH_TEXT);
            // Exactly one view shows the short load status while the upload runs.
            assertEquals(1, status.size());
            // the collector waits up to 5 s for a store that never answers here
            for (int i = 0; i < 150 && !form.isFinishing(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            assertTrue(form.isFinishing());
            File[] kept = new File(folder, "feedback").listFiles((dir, name) -> name.endsWith("-message.txt"));
            String text = new String(java.nio.file.Files.readAllBytes(kept[0].toPath()), "UTF-8");
            // The server keeps the message as a text file whose md and em fields carry the comment
            // and the address.
            assertTrue(text, text.contains("md=" + COMMENT));
            assertTrue(text, text.contains("em=driver@mail.example"));
            // The GPX track is stored beside the message with its original name as the suffix.
            assertEquals(1, new File(folder, "feedback").listFiles((dir, name) -> name.endsWith("-drive.gpx")).length);
        } finally {
            stand.stop();
        }
    }

    @Test
    public void feedbackFormRefusesShortCommentAndBadAddress() {
        feedbackForm("driver@mail.example", "Камера не там.", false);
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains(app.getString(R.string.msgToDevErrShortMsg)));
        feedbackForm("driver-at-mail", COMMENT, false);
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains(app.getString(R.string.db_mustSetEmail)));
        // Neither refused form reaches the confirmation dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void shopShowsThatNothingCanBeBought() {
        ShopActivity shop = open(ShopActivity.class, new Intent(app, ShopActivity.class));
        String status = ((TextView) shop.findViewById(R.id.shopStatus)).getText().toString();
        // The status line starts with the store error text formatted with 3 and an empty string,
        // and buying then reports that no product information exists.
        assertTrue(status, status.startsWith(app.getString(R.string.shop_StoreError, 3, "")));
        shop.findViewById(R.id.shopBuy).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains(app.getString(R.string.shop_ErrorNoProductInfo)));
    }
}
