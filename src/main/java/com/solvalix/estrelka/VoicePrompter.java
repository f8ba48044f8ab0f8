/*
 * Builds spoken alert prompts by joining 16-bit mono PCM clips, read from WAV files at
 * SAMPLE_RATE, into an in-memory buffer and playing the result once through a static AudioTrack.
 * playPrompts assembles a composite prompt for a list of alerts. playDefaultPrompt and
 * playStartPrompt play a single beep or start clip. updateHintLevel sets the beep interval and
 * starts a 900 ms ticker that calls playDefaultPrompt. Every play path follows the same order:
 * create pcmBuffer, fill it through loadAssetOrFile, loadFromStorage or appendSilence, build the
 * track, request focus if it is not held, set the stream volume, then play. stopPlayback frees the
 * track, buffer and timers, while releaseAll also undoes Bluetooth SCO, the volume change and
 * audio focus.
 */
package com.solvalix.estrelka;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Vibrator;

import com.solvalix.util.AppLog;
import com.solvalix.util.BeeperSounds;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class VoicePrompter implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Source of assets, system services and the alert settings read by the constructor and
     * playDefaultPrompt.
     */
    GPSService service;
    /**
     * Legacy stream used for the track attributes, the focus request and the volume save and
     * restore, so all three act on the same stream.
     */
    private int streamType = AudioManager.STREAM_MUSIC;
    /**
     * Result of the last focus request. Every play path needs it granted both before building a
     * track and again after requesting focus.
     */
    int focusState = AudioManager.AUDIOFOCUS_REQUEST_GRANTED;

    /**
     * Track of the clip now loaded. It is null after stopPlayback.
     */
    AudioTrack track;

    /**
     * One-shot timer set only by playPrompts to stop playback shortly after the clip's computed
     * end.
     */
    Timer playbackTimer;
    /**
     * Collects raw PCM bytes. readWavData and appendSilence write only while it is non-null, and
     * stopPlayback closes it and sets it to null.
     */
    ByteArrayOutputStream pcmBuffer;
    /**
     * Chooses beeperFile1 (1) or beeperFile2 (2) in playDefaultPrompt. Set by updateHintLevel.
     */
    int hintMode = 1;
    /**
     * Length in milliseconds of the last clip built by any play method. playPrompts reads the
     * previous value to estimate distance covered before it recomputes it.
     */
    int durationMs = 0;

    AudioManager audioManager;
    /**
     * 0 means no focus is requested; the other values are mapped in requestAudioFocus. Bluetooth
     * mode forces it to 1.
     */
    int focusMode = 0;

    /**
     * Stream volume found before this class first raised it, or -1 when nothing is saved.
     */
    int savedVolume = -1;
    /**
     * Percent of the stream maximum applied before each play. Zero or negative restores the saved
     * level instead.
     */
    int volumePercent = -100;
    /**
     * 1 routes prompts over Bluetooth SCO and switches the audio mode while focus is held.
     */
    int useBluetooth = 0;

    /**
     * Milliseconds of silence written before the clips. appendSilence works in 50 ms steps.
     */
    int leadInDelay = 0;
    /**
     * Milliseconds of silence written after the clips, in the same 50 ms steps.
     */
    int tailDelay = 0;

    /**
     * Subfolder of the voices directory searched before the bundled assets. When empty, only
     * assets are used.
     */
    String voiceFolder = "";
    /**
     * 1 while a playPrompts voice prompt plays and 2 for a beep or the start clip. stopPlayback
     * sets it to 0. isPlaying reports only state 1.
     */
    int playState = 0;

    /**
     * Percent passed to applyVolume for voice prompts.
     */
    int trackVolume = 99;
    /**
     * Percent passed to applyVolume for beeps and the start clip.
     */
    int hintVolume = 99;

    /**
     * 1 allows the pos.wav prefix before an alert's type clip.
     */
    int voiceEnabled = 1;

    /**
     * True once requestAudioFocus has run with an AudioManager, so later prompts skip the request
     * until restoreAudio clears it.
     */
    boolean focusHeld = false;

    /**
     * Copies audio settings only when service, navigator and alertManager are all present. Otherwise
     * the defaults stay: music stream, no focus request, no volume change, bundled clips.
     */
    VoicePrompter(GPSService service) {
        this.service = service;
        durationMs = 0;

        if (this.service != null && this.service.navigator != null && this.service.alertManager != null) {
            volumePercent = this.service.alertManager.audioMaxVolumeLevel;
            trackVolume = this.service.alertManager.otnVolume;
            hintVolume = this.service.alertManager.otnBeeperVolume;
            useBluetooth = this.service.alertManager.audioModeBt;
            leadInDelay = this.service.alertManager.audioDelay;
            tailDelay = this.service.alertManager.audioPostDelay;

            streamType = this.service.alertManager.audioChannel;
            focusMode = this.service.alertManager.audioTakeFocus;

            // The voice folder is used only when bit value 4 is set in the first typeFilter entry.
            // Otherwise clips come from assets.
            if (this.service.navigator.typeFilter != null && this.service.navigator.typeFilter.length > 0 && (this.service.navigator.typeFilter[0] & 4) > 0) {
                voiceFolder = this.service.alertManager.voicePacket;
            }

            voiceEnabled = this.service.alertManager.objoptSayPossible;
        }

        playState = 0;
        focusHeld = false;
    }

    /**
     * Parses one WAV stream and appends its sample bytes to pcmBuffer. It accepts only PCM format
     * 1, mono, SAMPLE_RATE, 16 bits and a data size from 1 to 262143 bytes. It returns the data
     * size, or 0 when the clip is rejected or fails, and always closes the stream.
     */
    private int readWavData(InputStream strm) {
        int result = 0;
        try {
            if (strm == null) {
                return 0;
            }

            ByteBuffer bb = ByteBuffer.allocate(36);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            strm.read(bb.array(), bb.arrayOffset(), bb.capacity());
            bb.rewind();
            // Skips the 12-byte RIFF header and the 8-byte fmt chunk id and size, reaching the
            // audio format field at offset 20.
            bb.position(bb.position() + 20);

            short formatCode = bb.getShort();
            short channels = bb.getShort();
            int sampleRate = bb.getInt();
            // Skips byte rate (4 bytes) and block align (2 bytes) to reach bits per sample at
            // offset 34.
            bb.position(bb.position() + 6);
            short bitsPerSample = bb.getShort();

            // scan for the "data" chunk; a byte that breaks the match is checked again as a possible 'd'
            int dataSize = 0;
            int ch = strm.read();

            while (ch >= 0) {
                if (ch != 'd') {
                    ch = strm.read();
                    continue;
                }
                ch = strm.read();
                if (ch != 'a') {
                    continue;
                }
                ch = strm.read();
                if (ch != 't') {
                    continue;
                }
                ch = strm.read();
                if (ch != 'a') {
                    continue;
                }

                int b1 = strm.read();
                int b2;
                int b3;
                int b4;
                if (b1 >= 0 && (b2 = strm.read()) >= 0 && (b3 = strm.read()) >= 0 && (b4 = strm.read()) >= 0) {
                    // Little-endian size. For example, bytes 0x10 0x27 0x00 0x00 give 10000.
                    dataSize = (b4 & 0xFF) << 24 | (b3 & 0xFF) << 16 | (b2 & 0xFF) << 8 | (b1 & 0xFF);
                }
                // Stops after the first "data" marker. If the size bytes run out, dataSize stays 0
                // and the clip is rejected below.
                break;
            }

            // The upper bound of 262143 bytes is about 2.97 s at 88200 bytes per second.
            if (formatCode != 1 || channels != 1 || sampleRate != SAMPLE_RATE || bitsPerSample != 16 || dataSize < 1 || dataSize > 256 * 1024 - 1) {
                AppLog.writeLog("fmt=" + formatCode + " ch=" + channels + " rate=" + sampleRate + " bits=" + bitsPerSample + " dataSize=" + dataSize);
            } else {
                byte[] pcmChunk = new byte[dataSize];
                strm.read(pcmChunk, 0, dataSize);

                // Without a buffer, the samples are read and dropped, but the size is still
                // returned.
                if (pcmBuffer != null) {
                    pcmBuffer.write(pcmChunk);
                }

                result = dataSize;
            }
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            if (strm != null) {
                try {
                    strm.close();
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }
        }
        return result;
    }

    /**
     * Looks for the file in voiceFolder under the voices directory and falls back to the bundled
     * asset of the same name. With no voiceFolder, it reads assets only. Returns the bytes
     * appended, or 0 when the file is missing or rejected. A failed asset open is logged.
     */
    public int loadAssetOrFile(String filename) {
        InputStream strm = null;
        try {
            if (this.voiceFolder != null && this.voiceFolder.length() >= 1) {
                File f = new File(ThisApp.getVoicesDir() + File.separator + this.voiceFolder + File.separator + filename);
                if (!f.exists()) {
                    AssetManager am = this.service.getResources().getAssets();
                    strm = am.open(filename);
                } else {
                    strm = new FileInputStream(f);
                }
            } else {
                AssetManager am = this.service.getResources().getAssets();
                strm = am.open(filename);
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }

        if (strm != null) {
            return this.readWavData(strm);
        }
        return 0;
    }

    /**
     * Appends milliseconds / 50 blocks of zeros. For example, 120 ms gives 2 blocks, which is 100
     * ms, and anything under 50 ms adds nothing. Always returns 0.
     */
    public int appendSilence(int milliseconds) {
        int blocks = milliseconds / 50;
        try {
            if (this.pcmBuffer != null) {
                // 4410 bytes: one block of 16-bit mono silence
                byte[] silenceBlock = new byte[4410];
                Arrays.fill(silenceBlock, (byte) 0);
                for (int i = 0; i < blocks; i++) {
                    this.pcmBuffer.write(silenceBlock);
                }
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
        return 0;
    }

    /**
     * Reads only from the user voices directory, with no asset fallback. playPrompts uses it for
     * custom ringtone names.
     */
    public int loadFromStorage(String filename) {
        FileInputStream strm = null;
        try {
            File f = new File(ThisApp.getUserVoicesDir() + File.separator + filename);
            if (f.exists()) {
                strm = new FileInputStream(f);
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }

        if (strm != null) {
            return this.readWavData(strm);
        }
        return 0;
    }

    /**
     * Ticks of 900 ms counted since the last beep.
     */
    int tickCount;
    /**
     * Ticks between beeps, set by updateHintLevel.
     */
    int tickLimit;
    private Timer tickTimer;

    /**
     * Starts a repeating 900 ms timer only if none is running. Once running, a beep plays each
     * time tickCount reaches tickLimit, so tickLimit 5 gives a beep every 4.5 s and tickLimit 2
     * every 1.8 s.
     */
    void startTicker() {
        if (this.tickTimer == null) {
            this.tickTimer = new Timer();
            this.tickTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (tickCount >= tickLimit) {
                        // Runs on the timer thread, not the caller's.
                        playDefaultPrompt();
                        tickCount = 0;
                    }
                    tickCount++;
                }
            }, 0L, 900L);
            this.tickCount = 0;
        }
    }

    /**
     * Stops and frees playback first, then undoes SCO, volume and focus. Nulling audioManager
     * makes later restoreAudio and setStreamVolume calls do nothing until requestAudioFocus
     * fetches it again.
     */
    void releaseAll() {
        stopPlayback();
        restoreAudio();
        audioManager = null;
    }

    /**
     * The only sample rate readWavData accepts. It is also used for the track format and for
     * duration maths.
     */
    static int SAMPLE_RATE = 44100;

    /**
     * Builds one prompt for all alerts and plays it. The final order is: ringtone, att.wav,
     * lead-in silence, the voice clips for each alert, the speed limit clips, then tail silence.
     * Returns without change for a null or empty list.
     */
    void playPrompts(ArrayList<GpsData> alerts, float speedKmh) {
        if (alerts == null || alerts.size() <= 0) {
            return;
        }

        // Ends any prompt in progress, which also cancels the beep ticker and discards the old
        // buffer.
        stopPlayback();

        try {
            pcmBuffer = new ByteArrayOutputStream();
        } catch (Exception e) {
            AppLog.logException(e);
        }

        if (this.leadInDelay > 0) {
            this.appendSilence(this.leadInDelay);
        }

        String filename = "";
        int voicedCount = 0;
        // Once an alert of group 5001 sets the ringtone, later alerts cannot replace it. Otherwise
        // the last alert with a ringtone wins.
        int ringtoneLocked = 0;
        // 1 when filename is a custom file for loadFromStorage, and 0 for a built-in clip.
        int hasCustomSound = 0;
        int needAttention = 0;
        int needLimit = 0;
        int needVibro = 0;
        int limitLocked = 0;
        // Sentinel above any real limit. It keeps the lowest refSpeed seen, and if no alert sets
        // one it stays 1000 and fails the below-160 check.
        int speedLimit = 1000;
        int cameraWarned = 0;
        int averageSpeedSeen = 0;

        for (int i = 0; i < alerts.size(); i++) {
            GpsData alert = alerts.get(i);
            if (alert == null) {
                continue;
            }

            // Every non-null alert is stamped, even one skipped later.
            alert.lastSpokenMs = System.currentTimeMillis();

            if (ringtoneLocked == 0) {
                if (alert.settings.ringtone != null && alert.settings.ringtone.length() > 0 && !alert.settings.ringtone.equals("0")) {
                    int ringNum = -1;
                    try {
                        ringNum = Integer.parseInt(alert.settings.ringtone);
                    } catch (Exception e) {
                    }

                    // A non-numeric value leaves ringNum at -1, so values such as a file name or
                    // "55" count as custom files from user storage.
                    if (ringNum < 0 || ringNum > 40) {
                        hasCustomSound = 1;
                        filename = alert.settings.ringtone;
                        if (alert.settings.group == 5001) {
                            ringtoneLocked = 1;
                        }
                    } else {
                        // Built-in ringtones are zero-padded to two digits: "7" gives soundPrefix
                        // + "07.wav" and "12" gives soundPrefix + "12.wav".
                        String alertFilename = RadarTypeSettings.soundPrefix + alert.settings.ringtone + ".wav";
                        if (ringNum < 10) {
                            alertFilename = RadarTypeSettings.soundPrefix + "0" + alert.settings.ringtone + ".wav";
                        }

                        // A numeric ringtone of 0, such as "00", selects nothing.
                        if (ringNum > 0) {
                            filename = alertFilename;
                            hasCustomSound = 0;
                            if (alert.settings.group == 5001) {
                                ringtoneLocked = 1;
                            }
                        }
                    }
                }
            }

            // Only the first type 227 alert goes further. Later ones still stamp lastSpokenMs and
            // may pick the ringtone, but add no voice, distance, limit or vibration.
            if (alert.type == 227 && averageSpeedSeen != 0) {
                continue;
            }

            if (alert.type == 227) {
                averageSpeedSeen = 1;
            }

            if (alert.settings.gainA > 0) {
                needAttention = 1;
            }

            if (alert.settings.gainC == 1 && alert.type > 0) {
                // i.wav joins the last alert to earlier voiced ones. With three voiced alerts, it
                // is spoken only before the third.
                if (i > 0 && i == alerts.size() - 1 && voicedCount > 0) {
                    this.loadAssetOrFile("i.wav");
                }

                // pos.wav is prefixed for alerts with category below 1 when voice is enabled,
                // except for types 199, 155, 927 and 907.
                if (alert.category < 1 && this.voiceEnabled == 1) {
                    if (alert.type != 199 && alert.type != 155 && alert.type != 927 && alert.type != 907) {
                        this.loadAssetOrFile("pos.wav");
                    }
                }

                // The type clip is o plus the type number, so type 15 gives o15.wav. A missing
                // clip adds nothing.
                this.loadAssetOrFile("o" + alert.type + ".wav");

                // The o156.wav add-on is spoken at most once per prompt, for the first alert of
                // these types with linked set to 1.
                if (cameraWarned == 0 && alert.linked == 1) {
                    if (alert.type == 15 || alert.type == 192 || alert.type == 227 || alert.type == 16 || alert.type == 68) {
                        this.loadAssetOrFile("i.wav");
                        this.loadAssetOrFile("o156.wav");
                        cameraWarned = 1;
                    }
                }

                voicedCount++;

                if (alert.kind == 1) {
                    this.loadAssetOrFile("bck.wav");
                }

                if (alert.vehicleClass == 6) {
                    this.loadAssetOrFile("shosse.wav");
                }

                if (alert.vehicleClass == 7) {
                    this.loadAssetOrFile("dubl.wav");
                }
            }

            if (alert.settings.gainD == 1 && alert.distance > 0) {
                // Subtracts the distance covered during the previous clip and truncates to whole
                // 100 m. For example, 750 m at 90 km/h after a 3000 ms clip leaves 675 m, so
                // d600m.wav plays. 150 m gives 100, which is not above 100, so nothing is said.
                float metersCovered = this.durationMs * speedKmh / 3600.0F;
                float metersAhead = alert.distance - metersCovered;
                int distRounded = (int) (metersAhead / 100.0F) * 100;
                if (distRounded > 100) {
                    this.loadAssetOrFile("d" + distRounded + "m.wav");
                }
            }

            // After a group 5001 alert sets the limit, alerts of other groups no longer lower it,
            // but further 5001 alerts still can.
            if (limitLocked == 0 || alert.settings.group == 5001) {
                if (alert.settings.gainS == 1 && alert.refSpeed > 0) {
                    if (alert.settings.gainL == 1) {
                        needLimit = 1;
                    }
                    if (speedLimit > alert.refSpeed) {
                        speedLimit = alert.refSpeed;
                    }
                    if (alert.settings.group == 5001) {
                        limitLocked = 1;
                    }
                }
            }

            if (alert.settings.vibro == 1) {
                needVibro = 1;
            }
        }

        // Moves the voice part aside and empties pcmBuffer, so the ringtone and att.wav are
        // written first. The voice part is copied back after them below.
        ByteArrayOutputStream preBuffer = null;
        try {
            preBuffer = new ByteArrayOutputStream();
            this.pcmBuffer.writeTo(preBuffer);
            this.pcmBuffer.reset();
        } catch (Exception e) {
            AppLog.logException(e);
        }

        // Custom ringtones come from user storage. Built-in ones come from the voice folder or
        // assets.
        if (filename != null && filename.length() > 0) {
            if (hasCustomSound != 0) {
                this.loadFromStorage(filename);
            } else {
                this.loadAssetOrFile(filename);
            }
        }

        if (needAttention != 0) {
            this.loadAssetOrFile("att.wav");
        }

        if (preBuffer != null && this.pcmBuffer != null) {
            try {
                preBuffer.writeTo(this.pcmBuffer);
                preBuffer.reset();
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }

        // The limit is spoken only from 1 to 159 and rounded down to tens. For example, 87 gives
        // s80.wav. At 15 it rounds to 10, so no number is spoken, but limit.wav can still play.
        if (speedLimit > 0 && speedLimit < 160) {
            if (needLimit != 0) {
                this.loadAssetOrFile("limit.wav");
            }

            int roundedLimit = speedLimit / 10 * 10;
            if (roundedLimit > 10) {
                this.loadAssetOrFile("s" + roundedLimit + ".wav");
            }
        }

        if (this.tailDelay > 0) {
            this.appendSilence(this.tailDelay);
        }

        // Vibration runs whether or not audio plays afterwards.
        if (needVibro != 0) {
            try {
                Vibrator vibrator = (Vibrator) this.service.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(550L);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }

        if (this.pcmBuffer != null && this.focusState == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            int dataLen = this.pcmBuffer.toByteArray().length;
            // 16-bit mono uses SAMPLE_RATE * 2 bytes per second, so 88200 bytes give 1000 ms.
            this.durationMs = (int) (dataLen * 1000.0F / (SAMPLE_RATE * 2.0));

            if (dataLen > 4) {
                try {
                    if (Build.VERSION.SDK_INT >= 23) {
                        // Static mode with the buffer sized to the clip, so the whole clip is
                        // written once before play.
                        this.track = new AudioTrack.Builder().setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setLegacyStreamType(this.streamType).build()).setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(SAMPLE_RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()).setTransferMode(AudioTrack.MODE_STATIC).setBufferSizeInBytes(dataLen).build();
                    } else {
                        this.track = new AudioTrack(this.streamType, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, dataLen, AudioTrack.MODE_STATIC);
                    }

                    int written = this.track.write(this.pcmBuffer.toByteArray(), 0, dataLen);
                    // 16-bit mono has one frame per 2 bytes, so dataLen / 2 frames is the whole
                    // clip. The periodic callback therefore comes at the clip's end and stops
                    // playback there.
                    int markerResult = this.track.setNotificationMarkerPosition(dataLen / 2);
                    int notifyResult = this.track.setPositionNotificationPeriod(dataLen / 2);
                    this.track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
                        @Override
                        public void onMarkerReached(AudioTrack t) {
                        }

                        @Override
                        public void onPeriodicNotification(AudioTrack t) {
                            stopPlayback();
                        }
                    });

                    int volResult = this.applyVolume(this.track, this.trackVolume);
                    int rateResult = this.track.setPlaybackRate(SAMPLE_RATE);

                    // AudioTrack calls report errors as negative values. Any failure drops this
                    // prompt and restores audio.
                    if (written < 0 || markerResult < 0 || notifyResult < 0 || volResult < 0 || rateResult < 0) {
                        this.releaseAll();
                        return;
                    }

                    // Focus is requested once and kept across prompts until restoreAudio clears
                    // focusHeld.
                    if (this.focusHeld == false) {
                        this.requestAudioFocus();
                    }

                    if (this.focusState == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        this.playState = 1;
                        // May save the user's level before raising it. stopPlayback does not
                        // restore it; only releaseAll does.
                        this.setStreamVolume(this.volumePercent);
                        this.track.play();
                        this.playbackTimer = new Timer();
                        // Stops playback 100 ms after the computed end as well. A second
                        // stopPlayback call finds track, buffer and timer already null.
                        this.playbackTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                stopPlayback();
                            }
                        }, this.durationMs + 100);
                    } else {
                        this.releaseAll();
                    }
                } catch (Exception e) {
                    AppLog.logException(e);
                    this.releaseAll();
                }
            } else {
                this.releaseAll();
            }
        } else {
            this.releaseAll();
        }
    }

    /**
     * Plays one beep clip at hintVolume. It sets no stop timer and has empty position callbacks,
     * so the track stays until the next play or stopPlayback. Its playState of 2 keeps isPlaying
     * false.
     */
    void playDefaultPrompt() {
        try {
            this.pcmBuffer = new ByteArrayOutputStream();
        } catch (Exception e) {
            AppLog.logException(e);
        }

        if (this.leadInDelay > 0) {
            this.appendSilence(this.leadInDelay);
        }

        // Default beep, kept when hintMode is neither 1 nor 2.
        String filename = BeeperSounds.BEEP_PREFIX + "01.wav";
        if (this.service != null && this.service.alertManager != null) {
            // hintMode 1 and 2 pick the alertManager's beeperFile1 or beeperFile2, and with no alertManager
            // the built-in 01.wav is used. An empty clip ends in releaseAll, which also cancels
            // the ticker.
            if (this.hintMode == 1) {
                filename = this.service.alertManager.beeperFile1;
            }
            if (this.hintMode == 2) {
                filename = this.service.alertManager.beeperFile2;
            }
        }

        if (filename != null && filename.length() > 0) {
            this.loadAssetOrFile(filename);
        }

        if (this.pcmBuffer != null && this.focusState == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            int dataLen = this.pcmBuffer.toByteArray().length;
            this.durationMs = (int) (dataLen * 1000.0F / (SAMPLE_RATE * 2.0));

            if (dataLen > 4) {
                try {
                    // The previous beep or prompt is stopped and released before its track is
                    // replaced.
                    if (this.track != null) {
                        this.track.release();
                    }
                    if (Build.VERSION.SDK_INT >= 23) {
                        this.track = new AudioTrack.Builder().setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setLegacyStreamType(this.streamType).build()).setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(SAMPLE_RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()).setTransferMode(AudioTrack.MODE_STATIC).setBufferSizeInBytes(dataLen).build();
                    } else {
                        this.track = new AudioTrack(this.streamType, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, dataLen, AudioTrack.MODE_STATIC);
                    }

                    int written = this.track.write(this.pcmBuffer.toByteArray(), 0, dataLen);
                    int markerResult = this.track.setNotificationMarkerPosition(dataLen / 2);
                    int notifyResult = this.track.setPositionNotificationPeriod(dataLen / 2);
                    this.track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
                        @Override
                        public void onMarkerReached(AudioTrack t) {
                        }

                        @Override
                        public void onPeriodicNotification(AudioTrack t) {
                        }
                    });

                    int volResult = this.applyVolume(this.track, this.hintVolume);
                    int rateResult = this.track.setPlaybackRate(SAMPLE_RATE);

                    if (written < 0 || markerResult < 0 || notifyResult < 0 || volResult < 0 || rateResult < 0) {
                        this.releaseAll();
                        return;
                    }

                    if (this.focusHeld == false) {
                        this.requestAudioFocus();
                    }

                    if (this.focusState == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        // State 2 marks a beep, so isPlaying stays false while it sounds.
                        this.playState = 2;
                        this.setStreamVolume(this.volumePercent);
                        this.track.play();
                    } else {
                        this.releaseAll();
                    }
                } catch (Exception e) {
                    AppLog.logException(e);
                    this.releaseAll();
                }
            } else {
                this.releaseAll();
            }
        } else {
            this.releaseAll();
        }
    }

    /**
     * Plays start.wav once after the lead-in silence, at hintVolume. As with the beep, no timer
     * stops it, and the track remains until stopPlayback.
     */
    void playStartPrompt() {
        try {
            this.pcmBuffer = new ByteArrayOutputStream();
        } catch (Exception e) {
            AppLog.logException(e);
        }

        if (this.leadInDelay > 0) {
            this.appendSilence(this.leadInDelay);
        }

        this.loadAssetOrFile("start.wav");

        if (this.pcmBuffer != null && this.focusState == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            int dataLen = this.pcmBuffer.toByteArray().length;
            this.durationMs = (int) (dataLen * 1000.0F / (SAMPLE_RATE * 2.0));

            if (dataLen > 4) {
                try {
                    if (Build.VERSION.SDK_INT >= 23) {
                        this.track = new AudioTrack.Builder().setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setLegacyStreamType(this.streamType).build()).setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(SAMPLE_RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()).setTransferMode(AudioTrack.MODE_STATIC).setBufferSizeInBytes(dataLen).build();
                    } else {
                        this.track = new AudioTrack(this.streamType, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, dataLen, AudioTrack.MODE_STATIC);
                    }

                    int written = this.track.write(this.pcmBuffer.toByteArray(), 0, dataLen);
                    int markerResult = this.track.setNotificationMarkerPosition(dataLen / 2);
                    int notifyResult = this.track.setPositionNotificationPeriod(dataLen / 2);
                    this.track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
                        @Override
                        public void onMarkerReached(AudioTrack t) {
                        }

                        @Override
                        public void onPeriodicNotification(AudioTrack t) {
                        }
                    });

                    int volResult = this.applyVolume(this.track, this.hintVolume);
                    int rateResult = this.track.setPlaybackRate(SAMPLE_RATE);

                    if (written < 0 || markerResult < 0 || notifyResult < 0 || volResult < 0 || rateResult < 0) {
                        this.releaseAll();
                        return;
                    }

                    if (this.focusHeld == false) {
                        this.requestAudioFocus();
                    }

                    if (this.focusState == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        this.playState = 2;
                        this.setStreamVolume(this.volumePercent);
                        this.track.play();
                    } else {
                        this.releaseAll();
                    }
                } catch (Exception e) {
                    AppLog.logException(e);
                    this.releaseAll();
                }
            } else {
                this.releaseAll();
            }
        } else {
            this.releaseAll();
        }
    }

    /**
     * Cancels the ticker first, so any stop also ends the beep cycle until updateHintLevel starts
     * it again. Focus, volume and SCO are left as they are; releaseAll handles those.
     */
    void stopPlayback() {
        this.cancelTicker();

        if (this.track != null) {
            try {
                if (this.track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                    this.track.stop();
                    // playState resets only when the track was still playing or paused.
                    this.playState = 0;
                }
            } catch (Exception e) {
                AppLog.logException(e);
            }

            try {
                if (this.track != null) {
                    this.track.release();
                }
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }

        this.track = null;

        try {
            if (this.pcmBuffer != null) {
                this.pcmBuffer.close();
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        this.pcmBuffer = null;

        try {
            if (this.playbackTimer != null) {
                synchronized (this.playbackTimer) {
                    this.playbackTimer.cancel();
                    this.playbackTimer.purge();
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        this.playbackTimer = null;
    }

    /**
     * Cancels and drops the ticker so the next startTicker creates a new one.
     */
    void cancelTicker() {
        if (this.tickTimer != null) {
            this.tickTimer.cancel();
            this.tickTimer.purge();
        }
        this.tickTimer = null;
    }

    /**
     * Sets the beep interval from how far currentSpeed exceeds obj.refSpeed, and starts the ticker
     * if it is not running. A lower tickLimit means faster beeps: 11 ticks is 9.9 s and 2 is 1.8
     * s.
     */
    void updateHintLevel(int currentSpeed, GpsData obj) {
        if (obj == null) {
            return;
        }

        this.startTicker();

        // A negative warnDistance means it has not been computed yet.
        if (obj.warnDistance < 0) {
            obj.computeWarnDistance();
        }

        int speedDelta = currentSpeed - obj.refSpeed;
        // With no reference speed, there is no overspeed, so the interval stays at 10 ticks.
        if (obj.refSpeed < 1) {
            speedDelta = 0;
        }

        // More than 10 under the reference speed gives the slowest rate. Each further half
        // OVERSPEED_STEP of excess removes one tick, down to 5 at twice the step.
        if (speedDelta < -10) {
            this.tickLimit = 11;
        } else if (speedDelta <= 0) {
            this.tickLimit = 10;
        } else if (speedDelta < AlertManager.OVERSPEED_STEP * 0.5F) {
            this.tickLimit = 9;
        } else if (speedDelta < AlertManager.OVERSPEED_STEP) {
            this.tickLimit = 8;
        } else if (speedDelta < AlertManager.OVERSPEED_STEP * 1.5F) {
            this.tickLimit = 7;
        } else if (speedDelta < AlertManager.OVERSPEED_STEP * 2) {
            this.tickLimit = 6;
        } else {
            this.tickLimit = 5;
        }

        this.hintMode = 1;

        // Applies only when the speed is at least OVERSPEED_STEP over. The integer ratio
        // trims ticks: distance 250 over warnDistance 100 gives 2, one tick off; 150 gives 1, two
        // off. Inside warnDistance, the second beep file is used and one more tick is cut.
        if (obj.warnDistance > 0 && speedDelta >= AlertManager.OVERSPEED_STEP) {
            int distanceRatio = obj.distance / obj.warnDistance;
            if (distanceRatio < 3) {
                this.tickLimit -= 1;
            }
            if (distanceRatio < 2) {
                this.tickLimit -= 1;
            }
            if (obj.distance < obj.warnDistance) {
                this.hintMode = 2;
                this.tickLimit -= 1;
            }
        }

        // A TrackedVehicle more than OVERSPEED_STEP over beeps at the fastest rate, 2
        // ticks, with the second file.
        if (obj instanceof TrackedVehicle) {
            if (speedDelta > AlertManager.OVERSPEED_STEP) {
                this.tickLimit = 2;
                this.hintMode = 2;
            }
        }

        // Keeps at least 1.8 s between beeps.
        if (this.tickLimit < 2) {
            this.tickLimit = 2;
        }
    }

    /**
     * focusState starts as granted, so with focus mode 0 nothing is requested and playback goes
     * ahead. focusMode values: 1 transient, 2 may duck, 3 full gain, 4
     * exclusive, and any other positive value transient.
     */
    void requestAudioFocus() {
        // Resets to granted, so with focusMode 0 the result stays granted.
        this.focusState = AudioManager.AUDIOFOCUS_REQUEST_GRANTED;

        this.audioManager = (AudioManager) this.service.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // Bluetooth switches to communication mode, turns on SCO and sets focusMode to 1. This
            // also makes restoreAudio abandon focus later.
            if (this.useBluetooth == 1) {
                this.setCallMode();
                audioManager.setBluetoothScoOn(true);
                audioManager.startBluetoothSco();
                this.focusMode = 1;
            }

            if (this.focusMode > 0) {
                int focusStrategy = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
                if (this.focusMode == 2) {
                    focusStrategy = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
                }
                if (this.focusMode == 3) {
                    focusStrategy = AudioManager.AUDIOFOCUS_GAIN;
                }
                if (this.focusMode == 4) {
                    if (Build.VERSION.SDK_INT >= 19) {
                        focusStrategy = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE;
                    } else {
                        focusStrategy = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
                    }
                }

                // From API 26, focus is requested with an AudioFocusRequest carrying the same
                // attributes as the track, with this object as listener.
                if (Build.VERSION.SDK_INT >= 26) {
                    AudioAttributes attrs = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setLegacyStreamType(this.streamType)
                            .build();
                    AudioFocusRequest focusReq = new AudioFocusRequest.Builder(focusStrategy)
                            .setAudioAttributes(attrs)
                            .setOnAudioFocusChangeListener(this)
                            .build();
                    this.focusState = audioManager.requestAudioFocus(focusReq);
                } else {
                    this.focusState = audioManager.requestAudioFocus(this, this.streamType, focusStrategy);
                }
            }

            // Set even when the request was refused. The play methods then call releaseAll, which
            // clears it.
            this.focusHeld = true;
        }
    }

    /**
     * True only for a voice prompt from playPrompts that the track reports as playing. Beeps and
     * the start clip return false.
     */
    boolean isPlaying() {
        boolean trackActive = (this.track != null) && (this.track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
        return trackActive && (this.playState == 1);
    }

    /**
     * Undoes, in order, SCO and call mode, the raised stream volume, then focus. Clearing
     * savedVolume lets the next raise save a fresh user level.
     */
    void restoreAudio() {
        if (this.audioManager != null) {
            if (this.useBluetooth == 1) {
                this.audioManager.setBluetoothScoOn(false);
                this.audioManager.stopBluetoothSco();
                this.audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        }

        if (this.audioManager != null && this.savedVolume >= 0) {
            try {
                this.audioManager.setStreamVolume(this.streamType, this.savedVolume, 0);
            } catch (Exception e) {
                AppLog.logException(e);
            }
            this.savedVolume = -1;
        }

        if (this.audioManager != null && this.focusMode > 0) {
            this.audioManager.abandonAudioFocus(this);
        }

        this.focusHeld = false;
        // A refused request is not kept, so the next prompt asks for focus again.
        this.focusState = AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (this.audioManager != null && this.useBluetooth == 1) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                this.audioManager.setBluetoothScoOn(false);
                this.audioManager.stopBluetoothSco();
                this.audioManager.setMode(AudioManager.MODE_NORMAL);
            }

            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                this.audioManager.setMode(AudioManager.MODE_IN_CALL);
                this.audioManager.startBluetoothSco();
                this.audioManager.setBluetoothScoOn(true);
            }
        }
    }

    /**
     * Maps percent to gain on a cubic curve, capped at 0.999. For example, 50 gives 0.125, 99
     * gives about 0.970 and 0 gives silence. Returns the AudioTrack status, which is negative on
     * error.
     */
    int applyVolume(AudioTrack track, int percent) {
        float linear = (float) Math.pow(percent / 100.0F, 3.0);
        if (linear > 0.999F) {
            linear = 0.999F;
        }

        int result;
        if (Build.VERSION.SDK_INT >= 21) {
            result = track.setVolume(linear);
        } else {
            result = track.setStereoVolume(linear, linear);
        }
        return result;
    }

    /**
     * Needs audioManager already fetched. requestAudioFocus does that just before calling it.
     */
    void setCallMode() {
        if (this.audioManager != null) {
            this.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
    }

    /**
     * A positive percent saves the current level, unless a level is already saved, and sets that
     * percent of the stream maximum, truncated, so max 15 at 80 gives 12. Zero or negative
     * restores the saved level if there is one. The default of -100 therefore never raises volume.
     */
    void setStreamVolume(int percent) {
        if (this.audioManager == null) {
            return;
        }
        if (percent > 0) {
            int maxVol = this.audioManager.getStreamMaxVolume(this.streamType);
            int targetVolume = (int) ((float) maxVol * (float) percent / 100.0F);

            try {
                // Only the user's own level is saved; a level this class set is not.
                if (this.savedVolume < 0) {
                    this.savedVolume = this.audioManager.getStreamVolume(this.streamType);
                }
                this.audioManager.setStreamVolume(this.streamType, targetVolume, 0);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        } else {
            if (this.savedVolume < 0) {
                return;
            }
            try {
                this.audioManager.setStreamVolume(this.streamType, this.savedVolume, 0);
                this.savedVolume = -1;
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }
}
