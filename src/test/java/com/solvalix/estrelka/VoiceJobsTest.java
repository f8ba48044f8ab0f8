/*
 * Tests the voice and sound paths end to end. It starts the real tracking service through the main
 * screen's Start button and feeds it GPS fixes past a camera written into the store. It captures
 * every PCM byte that any AudioTrack writes and compares it with the asset clips. The test methods
 * share the `played` buffer, the `streams` list and the `service` controller, so tearDown must
 * undo the static listener and the service after every test. The voice packet tests serve a packet
 * list from a local `DatabaseServer` and drive `VoicePacketActivity` against it.
 */
package com.solvalix.estrelka;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.solvalix.util.SpeedcamData;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import server.DatabaseServer;

/** Voice and sound: spoken alerts, overspeed beeper, greeting, audio settings, voice packets. */
@RunWith(RobolectricTestRunner.class)
public class VoiceJobsTest {

    /**
     * Holds the folders the packet tests serve over HTTP and the files the server is given.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    SharedPreferences prefs;
    /**
     * Collects every AudioTrack write in order, so one test sees the greeting and the prompts as a
     * single byte stream; the lock pairs the listener's writes with played()'s read-and-reset.
     */
    final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Audio attributes of each written track in write order; the audio settings test reads only
     * the last one.
     */
    final ArrayList<AudioAttributes> streams = new ArrayList<>();
    final ShadowAudioTrack.OnAudioDataWrittenListener recorder = (track, data, format) -> {
        synchronized (played) { played.write(data, 0, data.length); }
        streams.add(track.getAudioAttributes());
    };
    ServiceController<GPSService> service;

    static final double CAM_LAT = 55.8, CAM_LNG = 37.6;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The listener is registered statically on the shadow, so tearDown must remove it or later
        // tests would keep recording into this instance.
        ShadowAudioTrack.addAudioDataListener(recorder);
        // a fresh database (more than 300 points) with one camera (type 192, limit 60) watching northbound traffic
        FileOutputStream out = app.openFileOutput("r", Context.MODE_PRIVATE);
        // Filler longitudes "10.1000" to "10.1300" at latitude 10.5 lie far from the camera, so
        // only the last line can ever alert.
        for (int i = 0; i < 301; i++) SpeedcamData.writeLine(out, "10." + (1000 + i) + ",10.5,1,60,1,0", 0);
        SpeedcamData.writeLine(out, CAM_LNG + "," + CAM_LAT + ",1,60,1,0", 0);
        out.close();
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(recorder);
        // Null when a test never started tracking or already destroyed the service itself, as the
        // lead-in test does to check the restored volume.
        if (service != null) service.destroy();
    }

    /** Starts tracking as the Start button does, with the permissions granted. */
    GPSService startTracking() {
        // Grants and settings are applied before the activity is built, so the Start click can go
        // on to start the service.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((PowerManager) app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        service = Robolectric.buildService(GPSService.class).create();
        // Binding to GPSService returns the binder of the controller's own instance, so the
        // activity and the test talk to the same service object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GPSService.class), service.get().onBind(null));
        main.findViewById(R.id.buttonStart).performClick();
        // Robolectric only records the start request, so the started intent is delivered to the
        // controller by hand; idling afterwards runs the work the start posted, such as the
        // greeting.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return service.get();
    }

    /** Drives north towards the camera at 60 km/h up to the given metres from it, a fix every 20 m through the location manager. */
    void driveByCamera(int toMetres) throws Exception {
        // From -220 m in 20 m steps, driveByCamera(20) sends 13 fixes: -220, -200, ..., 0, 20.
        driveByCamera(-220, toMetres);
    }

    void driveByCamera(int fromMetres, int toMetres) throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // A toMetres that is not on the 20 m grid stops at the last grid point below it, and equal
        // bounds give exactly one fix, as in driveByCamera(-120, -120).
        for (int m = fromMetres; m <= toMetres; m += 20) {
            Thread.sleep(510);   // GPSService takes one fix per 500 ms of the wall clock
            // Advances the main looper clock so SystemClock time, read by setElapsedRealtimeNanos
            // below, moves forward between fixes and delayed service work can run.
            shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
            Location l = new Location(LocationManager.GPS_PROVIDER);
            // One degree of latitude is taken as 111200 m, so -220 m gives CAM_LAT - 0.001978°.
            l.setLatitude(CAM_LAT + m / 111200.0);
            l.setLongitude(CAM_LNG);
            // 16.7 m/s is about 60 km/h, with the heading due north matching the camera's
            // northbound traffic.
            l.setSpeed(16.7f);
            l.setBearing(0f);
            l.setAccuracy(5f);
            l.setTime(System.currentTimeMillis());
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(l);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A second camera 20 m past the first: its alert comes one fix later and the same player speaks it. */
    void addCameraBehind() throws Exception {
        // Appends to the store written in setUp; the tests call it before startTracking.
        FileOutputStream out = app.openFileOutput("r", Context.MODE_APPEND);
        // 20 m north of the first camera, so with alerts first heard at -140 m, this one first
        // comes at the -120 m fix.
        SpeedcamData.writeLine(out, CAM_LNG + "," + (CAM_LAT + 20 / 111200.0) + ",1,60,1,0", 0);
        out.close();
    }

    /** The PCM data of an asset clip. */
    byte[] pcm(String... names) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String name : names) {
            // Clips are concatenated in the given order, matching the order in which a prompt
            // plays them.
            try (InputStream in = app.getAssets().open(name)) {
                byte[] wav = in.readAllBytes();
                // Skips the 44-byte canonical WAV header, so only the sample data is compared with
                // what the AudioTrack received.
                out.write(wav, 44, wav.length - 44);
            }
        }
        return out.toByteArray();
    }

    /**
     * Returns what was written since the last call and clears the buffer, so tests call it once to
     * drop the greeting before driving.
     */
    byte[] played() {
        synchronized (played) {
            byte[] b = played.toByteArray();
            played.reset();
            return b;
        }
    }

    static GpsData camera(int id, int type, int limit, int distance) {
        // Position, direction and the remaining constructor values are fixed; only id, type, limit
        // and distance vary between alerts.
        GpsData a = new GpsData(id, 37.6, 55.75, type, limit, 0, 90, "", 0, 0, 0, 0, 0, 0);
        a.distance = distance;
        return a;
    }

    static ArrayList<GpsData> list(GpsData... alerts) {
        return new ArrayList<>(Arrays.asList(alerts));
    }

    // ---- jobs ----

    @Test
    public void alertIsSpokenOnceWithRingtoneAttentionAndTypeClip() throws Exception {
        startTracking();
        // Drops the greeting played when tracking started.
        played();
        driveByCamera(20);
        // unregistered defaults: ringtone 1, attention and the type's clip; distance and limit are licensed options
        assertArrayEquals(pcm("strelkasound01.wav", "att.wav", "pos.wav", "o192.wav"), played());
    }

    @Test
    public void typeSwitchedOffIsNotSpoken() throws Exception {
        startTracking();
        // the Radars list's on/off box (unregistered it switches off for the session, nothing is saved)
        ((RadarTypeSettings) ThisApp.getInstance().helper.getType(192)).setEnabled(app, 0);
        played();
        driveByCamera(20);
        assertEquals(0, played().length);
    }

    @Test
    public void soundToggledOffSpeaksNothing() throws Exception {
        GPSService s = startTracking();
        s.alertManager.toggleSound();   // the quick-add screen's sound button
        app.sendBroadcast(new Intent("ESTRELKA_ONOFF_SOUND"));
        played();
        driveByCamera(20);
        assertEquals(0, played().length);
        // No player object is created at all while sound is off.
        assertNull(s.alertManager.player);
    }

    @Test
    public void greetingPlaysWhenTrackingStartsUnlessSwitchedOff() throws Exception {
        startTracking();
        assertArrayEquals(pcm("start.wav"), played());
        // The first service is destroyed so the second startTracking builds a new one and plays
        // the greeting again, or not.
        service.destroy();
        // Setting sayStart to 0 is what switches the greeting off for the next start.
        prefs.edit().putInt("sayStart", 0).apply();
        startTracking();
        assertEquals(0, played().length);
    }

    @Test
    public void audioSettingsAreSavedAndUsedByTheNextPrompt() throws Exception {
        AudioActivity a = Robolectric.buildActivity(AudioActivity.class).setup().get();
        a.findViewById(R.id.audioChannel).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(d).clickOnItem(3);   // alarm
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        a.findViewById(R.id.audioVolume).performClick();
        d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((CheckBox) d.findViewById(R.id.audioMaxVolume)).performClick();
        ((SeekBar) d.findViewById(R.id.sbAudioMaxVolume)).setProgress(10);   // 50 %
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        a.findViewById(R.id.audioDuke).performClick();
        d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(d).clickOnItem(2);   // transient, may duck
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the dialogs' OK buttons posted, so the settings are stored before tracking
        // starts.
        shadowOf(Looper.getMainLooper()).idle();

        startTracking();
        driveByCamera(-140);   // the first fix with the alert (150 m before the camera)
        assertEquals(AudioManager.STREAM_ALARM, streams.get(streams.size() - 1).getVolumeControlStream());
        AudioManager am = app.getSystemService(AudioManager.class);
        // Integer division, so the expected level is half the stream maximum rounded down.
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_ALARM) / 2, am.getStreamVolume(AudioManager.STREAM_ALARM));
        // The focus request carries the duck-allowing duration hint picked in the third dialog.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, shadowOf(am).getLastAudioFocusRequest().durationHint);
    }

    @Test
    public void promptWithALeadInEndsOnTimeAndTheUsersVolumeComesBack() throws Exception {
        // as the sound settings save a 1.5 s lead-in and 50 % volume; the user's own level is 3
        prefs.edit().putInt("settings_audioDelay", 1500).putInt("settings_audioMaxVolume", 1)
                .putInt("settings_audioMaxVolumeLevel", 50).apply();
        AudioManager am = app.getSystemService(AudioManager.class);
        // The user's own music volume, which the prompt may change and must put back.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        addCameraBehind();
        GPSService s = startTracking();
        driveByCamera(-140);
        // The first prompt is still playing right after the fix because of the 1.5 s lead-in.
        assertTrue(s.alertManager.player.isPlaying());
        DatabaseJobsTest.waitFor(() -> !s.alertManager.player.isPlaying());   // 1.5 s of silence and 0.4 s of clips
        // The next grid fix after -140 m, where the second camera's alert starts.
        driveByCamera(-120, -120);   // the second camera's alert, the second prompt of the same player
        assertTrue(s.alertManager.player.isPlaying());
        // Destroying the service ends the player, after which the music stream must be back at 3;
        // service is nulled so tearDown does not destroy it twice.
        service.destroy();
        service = null;
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void nextAlertIsSpokenAfterAudioFocusWasRefused() throws Exception {
        addCameraBehind();
        // With settings_audioTakeFocus set, a prompt asks for audio focus first.
        prefs.edit().putInt("settings_audioTakeFocus", 1).apply();
        AudioManager am = app.getSystemService(AudioManager.class);
        startTracking();
        // The shadow returns this result for the next focus request only.
        shadowOf(am).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);   // another app holds the audio
        driveByCamera(-140);   // the first camera's alert is refused
        // Discards anything written around the refused request, so the comparison holds only what
        // follows.
        played();
        shadowOf(am).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        driveByCamera(-120, -120);   // the second camera's alert speaks both
        // The full first alert (ringtone, att, pos, o192) followed by the second camera's shorter
        // i, pos, o192 sequence.
        assertArrayEquals(pcm("strelkasound01.wav", "att.wav", "pos.wav", "o192.wav", "i.wav", "pos.wav", "o192.wav"), played());
    }

    @Test
    public void soundPickerCancelledKeepsTheSavedSoundAndStopsThePreview() {
        // fbidx "3" selects the entry whose saved sound key is porogRT3.
        PorogActivity p = Robolectric.buildActivity(PorogActivity.class,
                new Intent(app, PorogActivity.class).putExtra("fbidx", "3")).setup().get();
        p.findViewById(R.id.button2).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(d).clickOnItem(5);   // previews sound 5
        // Taken before Cancel, so the test can check this very preview player after the dialog is
        // gone.
        MediaPlayer preview = p.player;
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Button toggle = p.findViewById(R.id.toggleButton2);
        assertEquals(app.getString(R.string.st_OffShort), toggle.getText().toString());
        // END means the preview player was released, not just paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(preview).getState());
        toggle.performClick();   // no sound is set: the toggle opens the picker and saves nothing
        assertFalse(prefs.contains("porogRT3"));
    }

    @Test
    public void overspeedBeeperIsBehindTheLicence() throws Exception {
        GPSService s = startTracking();
        GpsData cam = camera(1, 15, 60, 300);
        s.alertManager.updateAlerts(list(cam));
        // Ends the first announcement so the second update finds no prompt playing.
        s.alertManager.player.stopPlayback();
        // 110 km/h is 50 over the camera's limit of 60.
        s.speedKmh = 110;
        s.alertManager.updateAlerts(list(cam));   // announced already: over the limit the beeper would take over
        // Without a licence no beeper player is created for the overspeed.
        assertNull(s.alertManager.player);
    }

    // ---- voice packets ----

    static final String HEADER;
    static {
        // Ten leading fields followed by 72 clip names f0.wav to f71.wav, which is why packetFiles
        // is expected to hold 72 entries.
        StringBuilder h = new StringBuilder("v;1;2;3;4;5;6;7;8;9");
        for (int i = 0; i < 72; i++) h.append(";f").append(i).append(".wav");
        HEADER = h.toString();
    }

    ActivityController<VoicePacketActivity> openVoices(File served) throws Exception {
        // Laid out under files/voices so the server publishes it at <base>files/voices/voices.txt.
        File dir = new File(served, "files/voices");
        dir.mkdirs();
        // Two packets, one with an empty description; the adapter adds a built-in entry at
        // position 0, so the list has 3 rows.
        Files.write(new File(dir, "voices.txt").toPath(), (HEADER + "\nanna;Анна;Женский голос\nboris;Борис;\n").getBytes("UTF-8"));
        return Robolectric.buildActivity(VoicePacketActivity.class).setup();
    }

    @Test
    public void packetListIsDownloadedAndADemoPlays() throws Exception {
        File served = tmp.newFolder("served");
        // Port 0 lets the server choose a free port, read back with port().
        DatabaseServer server = new DatabaseServer(served, tmp.newFile("cams.txt"), 0).start();
        try {
            String base = "http://127.0.0.1:" + server.port() + "/";
            prefs.edit().putString("voice_Server", base).apply();
            VoicePacketActivity a = openVoices(served).get();
            // The list is fetched off the main thread, so the test polls until all three rows are
            // in.
            DatabaseJobsTest.waitFor(() -> a.adapter.getCount() == 3);
            assertEquals("Анна", ((VoicePacketActivity.VoiceEntry) a.adapter.getItem(1)).name);
            assertEquals(72, a.packetFiles.size());
            // The downloaded list text is kept in the voiceCash preference, header first.
            assertTrue(prefs.getString("voiceCash", "").startsWith(HEADER));

            String demo = base + "files/voices/anna/demo.wav";
            // ShadowMediaPlayer treats this URL as a 100 ms clip that takes 3000 ms to prepare.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(demo), new ShadowMediaPlayer.MediaInfo(100, 3000));
            // the built-in entry's row (no demo) reused for Анна while scrolling
            View play = a.adapter.getView(1, a.adapter.getView(0, null, a.listView), a.listView).findViewById(R.id.voiPlay);
            assertEquals(View.VISIBLE, play.getVisibility());
            long clock = SystemClock.uptimeMillis();
            play.performClick();
            // The click returned without moving the looper clock, so the 3 s preparation did not
            // run on the main thread.
            assertEquals(clock, SystemClock.uptimeMillis());   // the 3 s fetch does not hold the screen
            // Letting the 3 s preparation pass starts the player.
            shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
            // The player is read by reflection rather than through a field access.
            MediaPlayer player = ReflectionHelpers.getField(a, "player");
            assertEquals(DataSource.toDataSource(demo), shadowOf(player).getDataSource());
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        } finally {
            server.stop();
        }
    }

    @Test
    public void packetListLoadedAgainOnResumeReplacesTheShownOne() throws Exception {
        File served = tmp.newFolder("served");
        DatabaseServer server = new DatabaseServer(served, tmp.newFile("cams.txt"), 0).start();
        try {
            prefs.edit().putString("voice_Server", "http://127.0.0.1:" + server.port() + "/").apply();
            ActivityController<VoicePacketActivity> c = openVoices(served);
            VoicePacketActivity a = c.get();
            DatabaseJobsTest.waitFor(() -> a.adapter.getCount() == 3);
            // a packet is added on the server; the user leaves the screen and comes back
            Files.write(new File(served, "files/voices/voices.txt").toPath(),
                    (HEADER + "\nanna;Анна;\nboris;Борис;\nvera;Вера;\n").getBytes("UTF-8"));
            // A full stop and restart cycle, so the list is loaded again when the screen resumes.
            c.pause().stop().restart().start().resume();
            // Polls for up to 300 × 20 ms = 6 s until the new list reaches the cache.
            for (int i = 0; i < 300 && !prefs.getString("voiceCash", "").contains("vera"); i++) Thread.sleep(20);
            // The adapter and the list view must agree on the count at every moment, so the
            // adapter's data is not changed without the list view being told.
            assertEquals(a.listView.getCount(), a.adapter.getCount());   // nothing changed behind the list view
            // Built-in entry plus the three served packets.
            DatabaseJobsTest.waitFor(() -> a.listView.getCount() == 4);
            assertEquals(72, a.packetFiles.size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void selectingAPacketUnregisteredShowsTheProDialog() throws Exception {
        File served = tmp.newFolder("served");
        DatabaseServer server = new DatabaseServer(served, tmp.newFile("cams.txt"), 0).start();
        try {
            prefs.edit().putString("voice_Server", "http://127.0.0.1:" + server.port() + "/").apply();
            VoicePacketActivity a = openVoices(served).get();
            DatabaseJobsTest.waitFor(() -> a.adapter.getCount() == 3);
            // The check box of Анна's row, the first downloaded packet.
            a.adapter.getView(1, null, a.listView).findViewById(R.id.voicheck).performClick();
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals(app.getString(R.string.onlyInPROTitle), shadowOf(d).getTitle().toString());
            assertEquals("", prefs.getString("voicePacket", ""));
            // The packet folder exists but nothing was downloaded into it.
            assertEquals(0, new File(ThisApp.getVoicesDir(), "anna").list().length);
        } finally {
            server.stop();
        }
    }
}
