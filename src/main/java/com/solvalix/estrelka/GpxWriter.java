/*
 * Writes a GPX 1.1 track file. open creates a file named by the start time and writes the header,
 * writePoint adds one trkpt per location, and close writes the closing tags. Speed, bearing,
 * altitude and accuracy go into extensions. Every write is flushed, so the file holds all points
 * so far even without close. If open fails, writer stays null and the other methods do nothing.
 */
package com.solvalix.estrelka;

import android.content.Context;
import android.location.Location;

import com.solvalix.util.AppLog;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Записывает точки поездки в GPX-файл в ThisApp.getGpxDir(), в том виде, который читает GpxTrack
 */
public class GpxWriter {
    Context context;
    File file = null;
    FileWriter writer = null;
    // the time format and zone of GpxTrack, so a written track reads back unchanged
    SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    GpxWriter(Context context) {
        this.context = context;
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC+3"));
    }

    void open() {
        try {
            SimpleDateFormat nameFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
            // The name uses the device's local time; a start at 14:05:09 ends in _140509.gpx.
            file = new File(ThisApp.getGpxDir(), "track_" + nameFormat.format(new Date()) + ".gpx");
            writer = new FileWriter(file);
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\""
                    + context.getString(R.string.app_name) + "\">\n<trk>\n<trkseg>\n");
            writer.flush();
        } catch (Exception e) {
            AppLog.logException(e);
            writer = null;
        }
    }

    void writePoint(Location loc, String name) {
        if (writer == null || loc == null)
            return;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("<trkpt lat=\"").append(loc.getLatitude()).append("\" lon=\"").append(loc.getLongitude()).append("\">");
            sb.append("<time>").append(timeFormat.format(new Date(loc.getTime()))).append("</time>");
            if (name != null && name.length() > 0)
                sb.append("<name>").append(name.replace("&", "&amp;").replace("<", "&lt;")).append("</name>");
            sb.append("<extensions><speed>").append(loc.getSpeed()).append("</speed><a>").append(loc.getBearing())
                    .append("</a><alt>").append(loc.getAltitude()).append("</alt><acc>").append(loc.getAccuracy())
                    .append("</acc></extensions></trkpt>\n");
            writer.write(sb.toString());
            writer.flush();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    void close() {
        if (writer == null)
            return;
        try {
            writer.write("</trkseg>\n</trk>\n</gpx>\n");
            writer.close();
        } catch (Exception e) {
            AppLog.logException(e);
        }
        // While writer is null, writePoint and close do nothing until open runs again.
        writer = null;
    }
}
