/*
 * Serves a small camera list from a local DatabaseServer on a temporary folder and points the
 * db_Server preference at its port before each test, so every download reaches it. The tests then
 * drive the database screen, AutoDBJobService and SyncClient against that server. Downloads run
 * off the main thread, so waitFor alternates idling the main looper with short sleeps until a
 * condition holds. tearDown stops the server each test started.
 */
package com.solvalix.estrelka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.solvalix.util.ProgressListener;
import com.solvalix.util.SpeedcamData;
import com.solvalix.util.SyncClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.DatabaseServer;

/** The camera database jobs: database screen, download, clear, automatic update, feedback. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseJobsTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    SharedPreferences prefs;
    DatabaseServer server;
    File served;
    /**
     * A header line, three valid records and one line that is not a record, so a download keeps
     * three entries.
     */
    static final String LIST = "# OpenSpeedcam 01-12-2026 10:00\n37.60,55.75,1,60,1,90\n37.61,55.76,3,0,0,0\n30.30,59.90,2,90,2,180\nbad line\n";

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        served = tmp.newFolder("served");
        File list = tmp.newFile("cams.txt");
        Files.write(list.toPath(), LIST.getBytes("UTF-8"));
        // Built with port 0, the server's actual port is read back through port() for the
        // preference.
        server = new DatabaseServer(served, list, 0).start();
        prefs.edit().putString("db_Server", "http://127.0.0.1:" + server.port() + "/").apply();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 300 times with 20 ms sleeps, about six seconds, idling the main looper each pass
     * so results posted from background threads are delivered; the last idle and check run even
     * after the loop times out.
     */
    static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    File file(String name) {
        return new File(app.getFilesDir(), name);
    }

    String text(DBActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void screenShowsCountDatesAndLicenceLine() throws Exception {
        FileOutputStream out = app.openFileOutput("r", 0);
        // 1500 records are written, which the screen rounds down to about one thousand.
        for (int i = 0; i < 1500; i++) SpeedcamData.writeLine(out, "37.6,55.75,1,60,1," + (i % 360), 100);
        out.close();
        prefs.edit().putLong("db_LastLoad", System.currentTimeMillis()).apply();
        DBActivity a = Robolectric.buildActivity(DBActivity.class).setup().get();
        assertTrue(text(a, R.id.twInfo1).contains("~1" + app.getString(R.string.st_Thousand)));
        assertTrue(text(a, R.id.twInfo2).contains(app.getString(R.string.db_DBTime)));
        assertTrue(text(a, R.id.twInfo3).contains(app.getString(R.string.db_lastload)));
        assertTrue(text(a, R.id.twInfo4).contains(app.getString(R.string.stUnReg)));
    }

    @Test
    public void loadButtonDownloadsTheListUnregisteredThroughTheLiteChoice() throws Exception {
        DBActivity a = Robolectric.buildActivity(DBActivity.class).setup().get();
        assertTrue(text(a, R.id.twInfo1).contains(app.getString(R.string.db_Empty)));
        a.findViewById(R.id.cmdDB1).performClick();
        // Six seconds of looper time lets delayed work after the click run and show the shop
        // dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // no purchase: the shop dialog, whose lite choice loads
        AlertDialog shop = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(shop);
        // Without a purchase, the negative button is the lite choice that still downloads.
        shop.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> a.loadTask == null && file("r").exists());
        // Only the three valid records are kept, each 13 bytes in the stored file.
        assertEquals(3 * 13, file("r").length());
        assertTrue(prefs.getLong("db_LastLoad", 0) > 0);
        // The toast text carries markup, so the regex strips the tags before comparing.
        assertEquals(app.getString(R.string.db_LoadStatusOK), ShadowToast.getTextOfLatestToast().toString().replaceAll("<[^>]*>", "").trim());
        assertEquals(3, new SpeedcamData(app).totalCount);
    }

    @Test
    public void clearEmptiesTheDatabase() throws Exception {
        FileOutputStream out = app.openFileOutput("r", 0);
        SpeedcamData.writeLine(out, "37.6,55.75,1,60,1,90", 100);
        out.close();
        prefs.edit().putLong("db_LastLoad", System.currentTimeMillis()).apply();
        DBActivity a = Robolectric.buildActivity(DBActivity.class).setup().get();
        // cmdDB2 asks for confirmation first; only its positive button deletes the file.
        a.findViewById(R.id.cmdDB2).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file("r").exists());
        assertTrue(text(a, R.id.twInfo1).contains(app.getString(R.string.db_Empty)));
    }

    @Test
    public void jobLoadsTheListButNotTheUsersFileUnregistered() throws Exception {
        // left by a loaded settings file or an expired licence
        prefs.edit().putInt("db_Type", 4 | 8).putString("db_FileForLoad", "my.txt").apply();
        Files.write(new File(app.getExternalFilesDir(null), "my.txt").toPath(), "37.62,55.77,1,40,1,45\n".getBytes());
        AutoDBJobService job = Robolectric.setupService(AutoDBJobService.class);
        assertTrue(job.onStartJob(null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        waitFor(() -> file("r").exists() && !SyncClient.running);
        assertFalse(file("t").exists());
        // Three records means only the server list was loaded: the user file's one line would have
        // made four, and the file t was never written.
        assertEquals(3, new SpeedcamData(app).totalCount);
    }

    @Test
    public void jobDestroyedWhileCollectingLoadsNothing() throws Exception {
        ServiceController<AutoDBJobService> job = Robolectric.buildService(AutoDBJobService.class).create();
        assertTrue(job.get().onStartJob(null));
        // The service is destroyed right after the job starts, before its download can finish.
        job.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Waits up to another second for a file that must not appear.
        for (int i = 0; i < 50 && !file("r").exists(); i++) Thread.sleep(20);
        assertFalse(file("r").exists());
        assertFalse(SyncClient.running);
    }

    @Test
    public void optionsAreBehindTheLicence() {
        DBActivity a = Robolectric.buildActivity(DBActivity.class).setup().get();
        assertEquals(android.view.View.GONE, a.findViewById(R.id.cmdDB11).getVisibility());
        // performClick works on a GONE view, which checks that the handler itself refuses without
        // a licence.
        a.findViewById(R.id.cmdDB11).performClick();
        assertEquals(android.view.View.GONE, a.findViewById(R.id.radioGroup1).getVisibility());
        assertEquals(app.getString(R.string.onlyInPROTitle1), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void downloadReportsProgressErrorsAndCancel() throws Exception {
        final java.util.List<Integer> ops = new java.util.ArrayList<>();
        ProgressListener l = new ProgressListener() {
            // Records each callback as an op and value pair, in order.
            public void onProgress(int op, int value) { ops.add(op); ops.add(value); }
            public void onMessage(String msg) { }
        };
        SyncClient c = new SyncClient(app, l, 0, "");
        c.cancelled = true;
        assertEquals(SyncClient.CANCELLED, c.execute());
        // A client cancelled before execute reports op 2 with value 1, then op 6 with CANCELLED,
        // and writes nothing.
        assertEquals(java.util.Arrays.asList(2, 1, 6, SyncClient.CANCELLED), ops);
        assertFalse(file("r").exists());
        ops.clear();
        assertEquals(SyncClient.OK, new SyncClient(app, l, 0, "").execute());
        // A full download reports ops 2, 4, 5 and 6 among its callbacks.
        assertTrue(ops.containsAll(java.util.Arrays.asList(2, 4, 5, 6)));
        server.stop();
        // With the server stopped the result is NO_CONNECTION; a null listener is accepted.
        assertEquals(SyncClient.NO_CONNECTION, new SyncClient(app, null, 0, "").execute());
        File empty = tmp.newFile("empty.txt");
        server = new DatabaseServer(served, empty, 0).start();
        prefs.edit().putString("db_Server", "http://127.0.0.1:" + server.port() + "/").apply();
        // a list with no valid line keeps the database there was
        assertEquals(SyncClient.DOWNLOAD_ERROR, new SyncClient(app, null, 0, "").execute());
        // The 39 bytes from the earlier successful download are still there after the failed one.
        assertEquals(3 * 13, file("r").length());
    }
}
