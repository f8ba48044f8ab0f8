/*
 * Runs one sync request through execute, which claims a flag shared by all instances so that only
 * one request runs at a time. It then either downloads and converts the camera list or posts
 * feedback, trying each configured server in order until one succeeds. Progress values and the
 * final code go to an optional listener, which can be swapped or dropped while the work goes on.
 * Cancelling is cooperative: setting cancelled is only noticed between reads, between servers and
 * after the import.
 */
package com.solvalix.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.solvalix.estrelka.DBActivity;
import com.solvalix.estrelka.ThisApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

/**
 * Talks to the database server. Type 0 downloads the camera list into the private file "r" (and,
 * with the licence, imports the user's own file into "t" when db_Type has bit 8); types 4 and 401 send feedback
 * (401 with the GPX tracks). The server address is the setting "db_Server" (one or more addresses,
 * tried in turn). Progress: 2 server number, 4 downloaded kB, 5 processed kB, 6 result code.
 */
public class SyncClient {

    /**
     * ALREADY_RUNNING is returned when another execute already holds the running flag; in that
     * case this request does no work.
     */
    public static final int OK = 0, NO_CONNECTION = 1, CANCELLED = 2, STOP_SERVICE = 5, DOWNLOAD_ERROR = 11, ALREADY_RUNNING = 98;
    /**
     * Shared by every instance. It is set under the class lock in execute and cleared there once
     * the work that set it ends.
     */
    public static boolean running = false;
    public static String defaultServer = "https://db.example/";

    public boolean cancelled = false;
    Context context;
    ProgressListener listener;
    int type;
    String query;

    public SyncClient(Context context, ProgressListener listener, int type, String query) {
        this.context = context;
        this.listener = listener;
        this.type = type;
        // A null query becomes empty, so URL encoding and getBytes never see null.
        this.query = query == null ? "" : query;
    }

    public void attachListener(ProgressListener listener) {
        this.listener = listener;
    }

    public void detachListener() {
        listener = null;
    }

    void report(int op, int value) {
        // Reads the field once, so a detach between the null check and the call cannot cause a
        // null dereference.
        ProgressListener l = listener;
        if (l != null) l.onProgress(op, value);
    }

    // runs the request to its end; returns the result code that op 6 reports
    public int execute() {
        int result;
        // Test and set happen in one locked step, so two concurrent calls cannot both see the flag
        // clear and start.
        synchronized (SyncClient.class) {
            result = running ? ALREADY_RUNNING : OK;
            running = true;
        }
        if (result == OK) {
            try {
                // a screen cannot replace the database the running GPS service reads
                if (type == 0 && SpeedcamData.serviceRunning && context instanceof Activity) result = STOP_SERVICE;
                else result = type == 0 ? download() : send();
            } catch (Exception e) {
                AppLog.logException(e);
                result = DOWNLOAD_ERROR;
            }
            // Reached only by the call that claimed the flag, so a rejected call never clears
            // another request's flag.
            running = false;
        }
        // The code is reported even when the call was rejected as ALREADY_RUNNING.
        report(6, result);
        return result;
    }

    String[] servers() {
        String list = PreferenceManager.getDefaultSharedPreferences(context).getString("db_Server", defaultServer);
        // Trimming first stops a leading separator from giving an empty first entry. For example,
        // "x; y/" gives "x/" and "y/".
        String[] servers = list.trim().split("[\\s,;]+");
        for (int i = 0; i < servers.length; i++) if (!servers[i].endsWith("/")) servers[i] += "/";
        return servers;
    }

    HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Below API level 22, HTTPS connections get TlsSocketFactory. If that fails, the error is
        // logged and the connection keeps its default factory.
        if (c instanceof HttpsURLConnection && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) try {
            ((HttpsURLConnection) c).setSSLSocketFactory(new TlsSocketFactory());
        } catch (Exception e) { AppLog.logException(e); }
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        return c;
    }

    int download() throws IOException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The low three bits pick the list type sent as t, and bit 8 turns on the import of the
        // user's file. For example, 12 sends t=4 with the import enabled, and the default 4 sends
        // t=4 without it.
        int dbType = prefs.getInt("db_Type", 4);
        File part = new File(context.getFilesDir(), "r.part");
        String[] servers = servers();
        int result = NO_CONNECTION;
        for (int n = 0; n < servers.length && result != OK; n++) {
            report(2, n + 1);
            HttpURLConnection c = open(servers[n] + "db?t=" + (dbType & 7) + "&d=" + URLEncoder.encode(query, "UTF-8"));
            try {
                int code;
                // If the server cannot be reached, result keeps its last value and the loop moves
                // to the next server; the finally block still disconnects.
                try { code = c.getResponseCode(); } catch (IOException e) { continue; }
                // Once a server has answered, any later failure on it counts as a download error
                // rather than no connection.
                result = DOWNLOAD_ERROR;
                if (code != 200) continue;
                InputStream in = c.getInputStream();
                OutputStream out = new FileOutputStream(part);
                byte[] buf = new byte[16384];
                int r, total = 0, reported = 0;
                try {
                    while (!cancelled && (r = in.read(buf)) > 0) {
                        out.write(buf, 0, r);
                        total += r;
                        // Progress is reported about every 64 kB. For example, after 65536 bytes
                        // it reports 64.
                        if (total - reported >= 65536) report(4, (reported = total) / 1024);
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // The partial file is removed below, and the remaining servers are skipped.
                if (cancelled) break;
                report(4, total / 1024);
                result = OK;
            } catch (IOException e) {
                AppLog.logException(e);
            } finally {
                c.disconnect();
            }
        }
        if (cancelled) {
            part.delete();
            return CANCELLED;
        }
        if (result != OK) return result;

        // converted into "r.new" and put in place only when it holds records
        report(5, (int) (part.length() / 1024));
        // The raw download is converted into "r.new". A count of zero or less means nothing usable
        // came out.
        int bytes = SpeedcamData.importFile(context, listener, 0, part, "r.new", SpeedcamData.defaultFormat);
        part.delete();
        File converted = new File(context.getFilesDir(), "r.new");
        // The existing "r" is replaced only by a non-empty conversion that was not cancelled.
        // Otherwise "r" stays as it was and "r.new" is discarded.
        if (cancelled || bytes <= 0 || !converted.renameTo(new File(context.getFilesDir(), "r"))) {
            converted.delete();
            return cancelled ? CANCELLED : DOWNLOAD_ERROR;
        }
        String file = prefs.getString("db_FileForLoad", "");
        // The user's file is imported only with bit 8 set, a path configured and the licence.
        // Otherwise any earlier import is removed.
        if ((dbType & 8) > 0 && file.length() > 0 && DBActivity.isPro(context))
            SpeedcamData.importFile(context, listener, bytes, file, SpeedcamData.defaultFormat);
        else
            SpeedcamData.deleteImport(context);
        // The time of the last load is stored only after a successful replacement.
        prefs.edit().putLong("db_LastLoad", System.currentTimeMillis()).apply();
        return OK;
    }

    // feedback: the text, then the settings snapshot and, for 401, the GPX tracks
    int send() throws IOException {
        String[] servers = servers();
        int result = NO_CONNECTION;
        for (int n = 0; n < servers.length && result != OK; n++) {
            report(2, n + 1);
            try {
                // Each server gets the text first. The snapshot and tracks follow only while every
                // earlier post returned OK, and a server that fails partway is retried from the
                // text on the next server.
                result = post(servers[n] + "feedback", new java.io.ByteArrayInputStream(query.getBytes("UTF-8")));
                File snapshot = context.getFileStreamPath("s.aradar");
                if (result == OK && snapshot.exists()) result = post(servers[n] + "feedback?f=s.aradar", new FileInputStream(snapshot));
                File[] tracks = type == 401 ? ThisApp.getGpxDir().listFiles() : null;
                for (int i = 0; tracks != null && i < tracks.length && result == OK; i++)
                    if (tracks[i].getName().endsWith(".gpx"))
                        result = post(servers[n] + "feedback?f=" + URLEncoder.encode(tracks[i].getName(), "UTF-8"), new FileInputStream(tracks[i]));
            } catch (IOException e) {
                // Any I/O failure counts as no connection, so the next server is tried.
                result = NO_CONNECTION;
            }
            // Cancelling is checked once per server, after all of that server's posts.
            if (cancelled) return CANCELLED;
        }
        return result;
    }

    /**
     * Takes ownership of body: it is always closed here, even when the request fails. Only a 200
     * answer counts as OK.
     */
    int post(String url, InputStream body) throws IOException {
        HttpURLConnection c = open(url);
        try {
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream out = c.getOutputStream();
            byte[] buf = new byte[16384];
            int r;
            while ((r = body.read(buf)) > 0) out.write(buf, 0, r);
            out.close();
            return c.getResponseCode() == 200 ? OK : DOWNLOAD_ERROR;
        } finally {
            body.close();
            c.disconnect();
        }
    }
}
