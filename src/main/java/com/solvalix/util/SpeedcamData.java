/*
 * Keeps an in-memory store of 13-byte camera records read from the private files "r" and "t", plus
 * the user's own positive-type points, and converts text camera lists into that same binary
 * layout. The constructor loads the files through init and computes counts, update time and state
 * through stats and loadStats. If any file length is not a multiple of 13, it deletes the cached
 * files and loads again. Callers run select for a position, step with next, and read each hit
 * through currentRecord or currentId; both give null or 0 until next has moved the cursor onto a
 * record. importFile and parseLine write the layout that init and currentRecord read, in native
 * byte order, while hasMatch checks the user's negative-type points separately.
 */
package com.solvalix.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.UUID;

public class SpeedcamData
{
    static public boolean startPending = false;

    // delete the cached data files
    static public void deleteCache(Context context)
    {
        // Both files are read by init; once they are gone, init wraps empty buffers for them and
        // stats reports state 0.
        context.deleteFile("r");
        context.deleteFile("t");
    }

    // delete only the imported file
    static public void deleteImport(Context context)
    {
        context.deleteFile("t");
    }

    // smallest difference of two bearings, 0..180
    static public double angleDiff(double a, double b)
    {
        // Example: a=10 and b=350 give 340, which is over 180, so the result is 20; the modulo
        // also folds differences of more than a full turn, so 730 and 0 give 10.
        double d = Math.abs(a - b) % 360.0;
        return d > 180.0 ? 360.0 - d : d;
    }

    public SpeedcamData(Context context)
    {
        this.context = context;
        reinitialize();

        // A state that differs from the expected 0x13 means the cached files do not match.
        // They are dropped and the store is loaded again from empty.
        if(state > 0 && state!=expectedState)
        {
            free();
            deleteCache(context);
            // After the delete, init finds no files and wraps empty buffers, so stats reports
            // state 0 and the check does not fire a second time.
            reinitialize();
        }
    }

    public static boolean serviceRunning = false;
    /**
     * Reloads every buffer from disk and clears the cached blocking points so that hasMatch reads
     * the user store again; counts and state are recomputed on each call.
     */
    private void reinitialize()
    {
        init(context.getResources().getAssets(), context.getFilesDir().getAbsolutePath());

        if(entries!=null) entries.clear();
        entries = null;

        loadStats();
    }


    // the record of the current search position as GpsData(int[]) reads it
    public int[] currentRecord()
    {
        // Returns null until next has moved the cursor from -1 onto a selected record, and again
        // once next has run past the end.
        if (cursor < 0 || found == null || cursor >= found.length) return null;
        int i = found[cursor];
        // The top byte of the selection entry picks the buffer (0 "r", 1 "t", 2 user points) and
        // the low 24 bits give the record index, so the offset is index * 13.
        ByteBuffer b = records[i >> 24];
        int off = (i & 0xFFFFFF) * RECORD;
        int speed = b.get(off + 9) & 0xFF;
        int flags = b.get(off + 11) & 0xFF;
        // The order is: id, raw longitude, raw latitude, type, and speed doubled back from its
        // halved 7-bit value. Then comes direction, rebuilt from byte 10 plus the high speed bit
        // as 256 (a stored 44 with that bit gives 300). Last come dirType from flag bits 2-3, the
        // whole flag byte and the quality byte.
        return new int[]{currentId(), b.getInt(off), b.getInt(off + 4), b.get(off + 8) & 0xFF, (speed & 0x7F) * 2,
                (b.get(off + 10) & 0xFF) | ((speed & 0x80) << 1), (flags >> 2) & 3, flags, b.get(off + 12) & 0xFF};
    }

    /**
     * Record size: 4 + 4 bytes of coordinates, then type, speed, direction, flags and quality;
     * every offset and record count in the class depends on it.
     */
    static final int RECORD = 13;
    static final String[] FILES = {"r", "t"};
    ByteBuffer[] records;       // contents of "r" and "t", then the user's own points
    /**
     * Last-modified time of each file, 0 when the file is missing; stats takes the newest time
     * among non-empty files as the update time.
     */
    long[] fileTimes;
    /**
     * Counts files whose length is not a multiple of RECORD; any such file makes stats report
     * state 0x11.
     */
    int badFiles;
    /**
     * Set by setTypeFilter; null lets every type through select.
     */
    int[] filter;
    int[] found;                // selected records: file << 24 | index
    /**
     * -1 before the first next, and equal to found.length after the last record.
     */
    int cursor = -1;

    // loads the records of the files "r" and "t" in path and the user's points; returns the count of the files' records
    public int init(AssetManager assetManager, String path)
    {
        // One buffer per file, plus a last slot for the user's points, which select scans as file
        // number 2.
        records = new ByteBuffer[FILES.length + 1];
        fileTimes = new long[FILES.length];
        badFiles = 0;
        int count = 0;
        for (int n = 0; n < FILES.length; n++)
        {
            File f = new File(path, FILES[n]);
            byte[] data = new byte[0];
            // A missing file leaves an empty buffer and a time of 0.
            if (f.exists()) try
            {
                data = new byte[(int) f.length()];
                java.io.DataInputStream in = new java.io.DataInputStream(new java.io.FileInputStream(f));
                in.readFully(data);
                in.close();
                fileTimes[n] = f.lastModified();
            } catch (Exception e) { AppLog.logException(e); }
            // The file still loads when this counts it as bad; trailing bytes past the last whole
            // record are skipped, because every loop divides the capacity by RECORD.
            if (data.length % RECORD != 0) badFiles++;
            // Native order is also the order parseLine writes in; both sides must agree for the
            // ints to decode.
            records[n] = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
            // Only whole records count, and the user's points are never added to the returned
            // count.
            count += data.length / RECORD;
        }
        // the user's points with a positive type (negative ones block a camera, see hasMatch) in the record format
        ArrayList<UPoint> own = new ArrayList<UPoint>();
        for (UPoint p : new UPointStore(context).getPoints()) if (p.type > 0) own.add(p);
        ByteBuffer u = ByteBuffer.allocate(own.size() * RECORD).order(ByteOrder.nativeOrder());
        for (UPoint p : own)
            u.putInt((int) (p.lng * 11930464.0d)).putInt((int) (p.lat * 11930464.0d)).put((byte) p.type)
                    .put((byte) (p.speed / 2 | (p.dir > 255 ? 0x80 : 0))).put((byte) p.dir).put((byte) ((p.dirType & 3) << 2)).put((byte) 50);
        records[FILES.length] = u;
        return count;
    }

    // selects the records within 5 km of the point (longitude first); -1 with no store
    public int select(double lng, double lat)
    {
        // Old results are dropped first, so a select that fails or finds nothing leaves next
        // returning 0.
        found = null;
        cursor = -1;
        if (records == null) return -1;
        // The search area is a box, not a circle: 5000 m over 111320 m per degree is about 0.0449
        // degrees of latitude.
        double dLat = 5000 / 111320.0;
        // The longitude half-width grows with latitude: at 60 degrees cos is 0.5, giving about
        // 0.0898. The 0.01 floor caps it at 100 times the latitude width near the poles.
        double dLng = dLat / Math.max(0.01, Math.cos(Math.toRadians(lat)));
        int[] sel = new int[64];
        int cnt = 0;
        for (int n = 0; n < records.length; n++)
        {
            ByteBuffer b = records[n];
            for (int i = 0; i < b.capacity() / RECORD; i++)
            {
                int off = i * RECORD;
                if (Math.abs(b.getInt(off) / 11930464.0 - lng) > dLng || Math.abs(b.getInt(off + 4) / 11930464.0 - lat) > dLat) continue;
                if (!typeAllowed(b.get(off + 8) & 0xFF)) continue;
                // The selection array starts at 64 entries and doubles whenever it is full.
                if (cnt == sel.length) sel = java.util.Arrays.copyOf(sel, cnt * 2);
                sel[cnt++] = (n << 24) | i;
            }
        }
        found = java.util.Arrays.copyOf(sel, cnt);
        return cnt;
    }

    // the filter holds one bit per type code (type >> 5 selects the int)
    boolean typeAllowed(int type)
    {
        // Example: type 199 reads int 6 (199 >> 5) and bit 7 (199 & 31); a type whose int lies
        // beyond the array is rejected rather than passed.
        return filter == null || (type >> 5) < filter.length && (filter[type >> 5] & (1 << (type & 31))) != 0;
    }

    /**
     * Drops all buffers; select then returns -1 until init runs again.
     */
    public int free()
    {
        records = null;
        found = null;
        cursor = -1;
        return 0;
    }

    // steps to the next selected record; 0 at the end
    public int next()
    {
        // Once cursor reaches found.length it stays there, so repeated calls keep returning 0.
        if (found == null || cursor >= found.length) return 0;
        cursor++;
        return cursor < found.length ? 1 : 0;
    }

    // the alert distance: the type's distance scaled, at least the point's own radius, longer when over the limit
    public int alertDistance(int overSpeed, int radius, double scale, int baseDistance, long lastSpokenMs)
    {
        // Example: base 300 at scale 1.5 gives 450; a radius of 500 raises it to 500; 12 over the
        // limit adds 120 for 620; an alert already spoken makes it 682.
        double d = baseDistance * scale;
        if (radius > d) d = radius;
        if (overSpeed > 0) d += overSpeed * 10;
        // an alert already spoken keeps a wider range, so that a jittering fix does not end it
        if (lastSpokenMs > 0) d *= 1.1;
        return (int) d;
    }

    // 1 when the camera is ahead (angle to it within angleLimit) and watches the driver's heading:
    // dirType 0 any direction, 1 one way, 2 both ways
    public int cameraAhead(int distance, double angleDiff, double angleLimit, double heading, int bearing, int dirType)
    {
        // A negative distance or angle counts as not ahead, as does an angle wider than the limit.
        if (distance < 0 || angleDiff < 0 || angleDiff > angleLimit) return 0;
        double d = angleDiff(heading, bearing);
        // Example: heading 350 against bearing 20 differs by 30, within 45, so it passes. For
        // dirType 2, heading 190 against bearing 20 differs by 170, which is at least 135, so it
        // passes too.
        if (dirType == 1) return d <= DIR_TOLERANCE ? 1 : 0;
        if (dirType == 2) return d <= DIR_TOLERANCE || d >= 180 - DIR_TOLERANCE ? 1 : 0;
        return 1;
    }

    /**
     * Half-width in degrees of the heading cone, used by both directed types.
     */
    static final double DIR_TOLERANCE = 45;

    // the id of the current record: its place in "r" from 1, in "t" from 5000001, among the user's points from 10000001
    public int currentId()
    {
        if (cursor < 0 || found == null || cursor >= found.length) return 0;
        // Example: entry 1 << 24 | 41, record 41 of "t", gives 5000042.
        return (found[cursor] >> 24) * 5000000 + (found[cursor] & 0xFFFFFF) + 1;
    }

    // zone route bytes of the current record: the 13-byte record holds none
    public byte[] currentZone()
    {
        return null;
    }

    // licence check: passes only with a valid, unexpired stored licence record that names this config
    public int l(String deviceId, String config)
    {
        // deviceId must have at least 15 characters and config must not be empty before the stored
        // record is even read.
        if (deviceId == null || deviceId.length() < 15 || config == null || config.length() < 1) return 0;
        SessionConfig sc = new SessionConfig(context, com.solvalix.estrelka.ThisApp.keyBytes);
        String[] fields = sc.loadFields();
        // The stored record needs at least 12 fields, a positive state and field 11 equal to
        // config.
        if (fields == null || fields.length < 12 || sc.state < 1 || !config.equals(fields[11])) return 0;
        // expiresAt is in seconds, hence the factor 1000 against the millisecond clock.
        return sc.expiresAt * 1000L > System.currentTimeMillis() ? 1 : 0;
    }

    // keeps the type filter that select() applies; with no bit set every type passes
    public int setTypeFilter(int[] data)
    {
        filter = null;
        // Only the first 8 ints are tested for a set bit, the 8 that type codes 0-255 need. The
        // array is kept by reference, so later changes by the caller affect select.
        for (int i = 0; data != null && i < data.length && i < 8; i++) if (data[i] != 0) filter = data;
        // Returns the given length, or 0 for null, whether or not a filter was kept.
        return data == null ? 0 : data.length;
    }

    Context context;
    public static int openSpeedcamFormat = 11;
    public static int loadCount = 0;
    public static int defaultFormat = 100;

    /**
     * Converts the camera list file into the binary file "t".
     * @return bytes written
     */
    public static int importFile(Context context, ProgressListener listener, int cumulative, String filepath, int format)
    {
        // The source path is taken relative to the app's external files directory.
        return importFile(context, listener, cumulative, new File(context.getExternalFilesDir(null), filepath), "t", format);
    }

    // converts the camera list file source into the private file target
    public static int importFile(Context context, ProgressListener listener, int cumulative, File ext, String target, int format)
    {
        long fileDate = -1;

        int bytes = 0;
        int lines = 0;
        String line;

        FileOutputStream fbos = null;
        BufferedReader file = null;
        try
        {
            // The target is opened, and so emptied, before the source is checked; a missing source
            // leaves an empty target and returns 0.
            fbos = context.openFileOutput(target, Context.MODE_PRIVATE);

            if (ext.exists())
            {
                try { file = new BufferedReader(new FileReader(ext)); }
                catch (Exception e) {AppLog.logException(e);}
            }

            if(file != null)
            {
                int index=0;
                while ((line = file.readLine()) != null)
                {
                    // Short lines skip the index increment, so the header test applies to the
                    // first line with at least 10 characters.
                    if (line == null || line.length() < 10) continue;

                    if(index==0)
                    {
                        // A marker found after position 1 switches the whole file to the
                        // OpenSpeedcam format, whatever format the caller passed.
                        int idx1 = line.indexOf("OpenSpeedcam");
                        // 13 skips the 12-character marker and one separator, and the date is the
                        // next 16 characters; a date that fails to parse leaves fileDate at -1.
                        final int offset = 13;
                        final int length = "dd-mm-yyyy hh:mm".length();
                        if(idx1>1)
                        {
                            format = SpeedcamData.openSpeedcamFormat;
                            if(line.length()>=idx1+offset+length)
                            {
                                String fdate = line.substring(idx1+offset, idx1+offset+length);
                                try { fileDate = new SimpleDateFormat("dd-MM-yyyy HH:mm").parse(fdate).getTime(); } catch (Exception e) {}
                            }
                        }
                    }

                    // writeLine returns 13 for a stored record and 0 for a rejected line, so bytes
                    // counts written bytes and lines counts records.
                    int w = writeLine(fbos, line, format);
                    index++;
                    bytes += w;
                    if(w>0) lines ++;

                    // This fires whenever the record count is a multiple of 5000, which also holds
                    // for every line while no record has been written yet. Progress is in KB and
                    // includes the caller's cumulative count.
                    if(lines % 5000 == 0  &&  listener != null)
                    {
                        listener.onProgress(5, (cumulative+bytes)/1024);
                    }
                }

                if (fbos != null)
                {
                    fbos.flush();
                    fbos.close();
                }
            }
        } catch (Exception e)
        {
            // a failed read or write leaves a partial file: nothing counts as imported
            bytes = 0;
        }
        finally
        {
            // Closing here covers every exit path, including a missing source and a failed write.
            try { if (fbos != null) fbos.close(); } catch (Exception e) {}
            try { if (file != null) file.close(); } catch (Exception e) {}
        }

        if(lines>0 && fileDate > 0) // set update date of the file according OpenSpeedCam header
        {
            // init later reads this time as the file's update time, so stats and lastUpdate show
            // the header date instead of the import time.
            try { new File(context.getFilesDir(), target).setLastModified(fileDate); } catch (Exception e) {}
        }

        return bytes;
    }

    public static int writeLine(OutputStream fbos, String line, int format)
    {
        // With no entry, parseLine writes a binary record instead of filling a point.
        return parseLine(fbos, line, format, null);
    }

    public static int parseLine(OutputStream fbos, String line, int format, UPoint entry)
    {
        if (line == null || line.length() <= 7) return 0;

        try {
            // Both commas and semicolons separate fields, and -1 keeps empty trailing fields so
            // positions stay fixed.
            String[] vals = line.split("[,;]", -1);
            if (vals == null || vals.length < 5) return 0;

            String uuid = null;
            try {
                String str = vals[0].trim();
                // A leading UUID or whole number is an id and shifts every later field by one; a
                // value containing a dot is a coordinate, not an id.
                try { UUID uuid1 = UUID.fromString(str); uuid = str;} catch (Exception e) {}
                try { Long uuid2 = Long.parseLong(str); uuid = str; } catch (Exception e) {}
                if (str.contains(".")) uuid = null;
            } catch (Exception e) {}

            int index = uuid == null ? 0 : 1;

            float lng = -999, lat = -999;
            String alt = "";

            // After the optional id, the fields are: longitude, latitude, type, speed, dirType,
            // then direction with an optional comment.
            String type = vals.length > index ? vals[index++].trim() : "";

            // A non-numeric coordinate throws and the outer catch rejects the line; an empty one
            // stays -999 and fails the range check.
            if (type.length() > 0) lng = Float.parseFloat(type);

            if (vals.length > index) type = vals[index++].trim();

            if (type.length() > 0) lat = Float.parseFloat(type);

            if (vals.length > index) alt = vals[index++].trim();

            int speed = 0;
            try
            {
                // A missing or unparsable speed stays 0, and the same holds for dirType below.
                if (vals.length > index) speed = vals[index++].trim().length() > 0 ? Integer.parseInt(vals[index - 1].trim()) : 0;
            } catch (Exception e) {}

            int dir = -1;
            int dirType = 0;
            try
            {
                if (vals.length > index) dirType = vals[index++].trim().length() > 0 ? Integer.parseInt(vals[index - 1].trim()) : 0;
            } catch (Exception e) {}

            String direction = vals.length > index ? vals[index++].trim() : "";

            String comment = "";
            String[] data = null;
            if(direction!=null)
            {
                // The first part is the direction; up to nine further parts are joined without
                // separators into the comment.
                if (direction.contains("//")) data = direction.split("//");
                else if (direction.contains(",")) data = direction.split(",");
                else if (!direction.contains(" ")) data = new String[]{direction.trim()};
                else data = direction.split(" ");
            }
            // A missing direction stays -1, which the range check below rejects.
            try { if (data != null && data.length > 0 && data[0] != null) dir = Integer.parseInt(data[0].trim());} catch (Exception e) {}
            try { if (data != null && data.length > 1)
            {
                for(int i=1;i<data.length && data[i]!=null && i<10;i++) comment += data[i].trim();
            } } catch (Exception e) {}

            if (comment == null) comment = "";
            comment = comment.trim();

            int at = 0;
            // An empty or non-numeric type rejects the line at once.
            try { at = Integer.parseInt(alt); } catch (NumberFormatException nfe) {return 0;} catch (Exception e) {}
            // 999 becomes 204 before the range check, which would otherwise reject it.
            if(at==999) at = 204;

            // The limits apply to the source type before mapping; speed up to 160 keeps its half,
            // 80, within the 7 bits it is stored in.
            if (at <= 0 || at > 255 || lng < -199 || lng > 199 || lat < -199 || lat > 199
                    || speed < 0 || speed > 160 || dir < 0 || dir > 359 || dirType<0 || dirType>2) return 0;

            // map the source type to the internal type code
            int type1 = at;
            // Several source codes share one internal code; an unmapped source code keeps its own
            // value and is stored only if it is in the allowed list below.
            if(at==1) type1 = 192;
            if(at==2) type1 = 192;
            if(at==3) type1 = 68;
            if(at==4) type1 = 227;
            if(at==5 || at==0x11 || at==0xd1 || at==0xc1) type1 = 199;
            if(at==6) type1 = 0xc5;
            if(at==10) type1 = 155;
            if(at==11) type1 = 156;
            if(at==12) type1 = 156;
            if(at==0x10 || at==0x69) type1 = 0xc6;
            if(at==18 || at==0x66) type1 = 200;
            if(at==19) type1 = 201;
            if(at==20 || at==0x68 || at==0xd4) type1 = 202;
            if(at==21 || at==0xd5) type1 = 203;
            if(at==0x17 || at==0xd7) type1 = 206;
            if(at==0x1f || at==0x65 || at==0x67 || at==0x6a || at==0xdf) type1 = 204;
            if(at==100) type1 = 207;


            if(comment!=null) comment = comment.toLowerCase();
            int q = 50;
            byte flg = 0;

            // extended fields packed into the comment, separated by '|'
            if(format == SpeedcamData.openSpeedcamFormat && comment!=null && comment.length()>1)
            {
                // Part 1 is the quality, part 2 a number, and part 3 a string of 0/1 flags.
                data = comment.split("[|]", -1);
                if (data != null && data.length >= 3)
                {
                    // Quality is divided by 4 and clamped to 15..255: 120 gives 30, and 40 gives
                    // 10, which is raised to 15.
                    try { q = Integer.parseInt(data[1].trim()); q = q >> 2; if(q>255) q=255; if(q<15 )q=15;} catch (Exception e) {}
                    // A value from 2 to 14 sets flag bit 5.
                    try { int val = Integer.parseInt(data[2].trim()); if(val> 1 && val< 15) flg |= (1<<5);} catch (Exception e) {}

                    try
                    {
                        // With exactly three parts, data[3] throws and the catch leaves bit 4, bit
                        // 1 and the type as they were.
                        String flags = data[3].trim();

                        for(int i=0; i<flags.length(); i++)
                        {
                            // Position 0 sets bit 4 for any type. Positions 3, 6, 7, 8 and 13 set
                            // bit 1 only for source type 1. Other positions replace the internal
                            // type for source types 11, 12 and 31.
                            if(i==0 && flags.charAt(i)=='1') { flg|=(1<<4);};
                            if((i==3 || i==7 || i==8 || i==6 || i==13) && at==1 && flags.charAt(i)=='1') { flg|=(1<<1); };
                            if (i==4 && at==12 && flags.charAt(i)=='1') { type1 = 208; }
                            if (i==13 && at==11 && flags.charAt(i)=='1') { type1 = 16; }
                            if (i==16 && at==12 && flags.charAt(i)=='1') { type1 = 211; }
                            if (i==37 && at==12 && flags.charAt(i)=='1') { type1 = 210; }
                            if (i==51 && at==31 && flags.charAt(i)=='1') { type1 = 203; }
                        }
                    } catch (Exception e) {}
                }
            }
            else
            {
                // Outside the OpenSpeedcam format, two fixed words in the lower-cased comment
                // replace the mapped type with 15 or 227.
                if (comment.contains("\u0441\u0442\u0440\u0435\u043b\u043a\u0430")) type1 = 15;
                if (comment.contains("\u0430\u0432\u0442\u043e\u0434\u043e\u0440\u0438\u044f")) type1 = 227;
            }

            String.valueOf(type1);

            if(format == SpeedcamData.openSpeedcamFormat)
            {
                // OpenSpeedcam directions are turned by 180 degrees; 270 becomes 450 here and 90
                // after the wrap below.
                dir +=180;
            }

            if(dir>=360) dir -=360;

            // Only the internal codes listed here are stored; any other line returns 0.
            if (type1 != 192 && type1!=194 && type1 != 227 && type1 != 68 && type1 != 206 && type1 != 15 && type1 != 16 && type1 != 0xc5 && type1 != 0xc6
                    && type1 != 199 && type1 != 200 && type1 != 201 && type1 != 202 && type1 != 203 && type1 != 204 && type1 != 205
                    && type1 != 155 && type1 != 156 && type1 != 157 && type1 != 207 && type1 != 208 && type1!=210 && type1!=211
                    && type1!=111)
                return 0;

            if(entry==null)
            {
                byte b = 0x00;

                {
                    b = (byte) (dir);
                    byte speed1 = (byte) (speed / 2);
                    // A direction above 255 does not fit the byte, so its ninth bit moves to the
                    // high bit of the halved speed, and currentRecord reverses this.
                    if (dir > 255) speed1 |= (1 << 7);

                    // Flag bits 2-3 take dirType, beside bits 1, 4 and 5 set from the comment
                    // flags.
                    flg = (byte) (flg | ((dirType & 0x03) << 2));

                    ByteBuffer buffer = ByteBuffer.allocate(4 * 3 + 1).order(ByteOrder.nativeOrder());

                    buffer.putInt((int) (lng * 11930464.0d));
                    buffer.putInt((int) (lat * 11930464.0d));
                    buffer.put((byte) type1);
                    buffer.put(speed1);
                    buffer.put(b);
                    buffer.put(flg);
                    buffer.put((byte) q);

                    // With no stream the record is only built and sized, so the return value still
                    // tells whether the line is valid.
                    if (fbos != null) fbos.write(buffer.array());

                    return buffer.array().length;
                }
            }
            else
            {
                // A numeric id is not a UUID, so in that case entry.uuid keeps its old value.
                try { entry.uuid = UUID.fromString(uuid); } catch (Exception e) {}
                try {
                    entry.type = type1;
                    entry.speed = speed;
                    entry.lat = lat;
                    entry.lng = lng;
                    entry.dir = dir;
                    entry.dirType = dirType;
                    entry.time = System.currentTimeMillis();

                    return 1;
                } catch (Exception e) {}
            }

        } catch (IOException e) {
            // a failed write is the import's error, not a bad line
            throw new RuntimeException(e);
        } catch (Exception e) {}

        return 0;
    }

    /**
     * Comes from the newest non-empty file, or from the "dtoscm" preference when the first group
     * is small.
     */
    public long lastUpdate; // update time, ms
    public int firstCount;
    public int secondCount;
    public int totalCount;
    /**
     * 0x13 with records and no bad file, 0x11 with a bad file, 0 when both files are empty.
     */
    public int state = 0;
    private int expectedState = 0x13;

    public void loadStats()
    {
        // stats gives null only when records is null, and 11 values otherwise.
        int[] stat = stats();
        if(stat!=null && stat.length>10)
        {
            firstCount = stat[0];
            secondCount = stat[1];

            totalCount = firstCount + secondCount;
            // stats keeps the time in seconds, so it is scaled back to ms here.
            lastUpdate = stat[3]*1000l;

            state = stat[10];

            long lastUpdateSCM = -1;
            // With 300 or fewer entries in the first group, a positive "dtoscm" preference
            // overrides the stored update time.
            if(firstCount<=300)
            {
                try { lastUpdateSCM = PreferenceManager.getDefaultSharedPreferences(context).getLong("dtoscm", -1); } catch (Exception e) {}
            }

            if(lastUpdateSCM>0)
            {
                lastUpdate = lastUpdateSCM;
            }
            // The final time is stored under "r999dk1lm" on every load that has stats.
            try { PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("r999dk1lm", lastUpdate).apply();} catch (Exception e) {}
        }
    }

    // [0] records in "r", [1] in "t", [2] update day, [3] update time in s, [4] zones, [10] state (0x13 valid, 0 empty)
    int[] stats()
    {
        if (records == null) return null;
        int[] stat = new int[11];
        long time = 0;
        for (int n = 0; n < FILES.length; n++)
        {
            // Only whole records count.
            int cnt = records[n].capacity() / RECORD;
            if (n < 2) stat[n] = cnt;
            if (cnt > 0) time = Math.max(time, fileTimes[n]);
            // stat[4] counts the records with internal type 227 across both files.
            for (int i = 0; i < cnt; i++) if ((records[n].get(i * RECORD + 8) & 0xFF) == 227) stat[4]++;
        }
        stat[3] = (int) (time / 1000);
        // Whole days since the epoch of the same newest time.
        stat[2] = (int) (time / 86400000L);
        // A bad file outranks any record count, giving 0x11, which makes the constructor delete
        // the cache.
        stat[10] = badFiles > 0 ? 0x11 : (stat[0] + stat[1] > 0 ? expectedState : 0);
        return stat;
    }

    // true if there are more than 300 entries updated within the last maxDays days (at least 3)
    public boolean isUpToDate(int maxDays)
    {
        // Example: maxDays 1 is raised to 3, so lastUpdate must fall within the last three days
        // and totalCount must exceed 300.
        if(maxDays<3) maxDays=3;
        long agoDays = System.currentTimeMillis()-maxDays*24L*3600*1000;
        return totalCount > 300  &&  lastUpdate > agoDays;
    }

    ArrayList<UPoint> entries = null;
    public boolean hasMatch(double lat, double lng, int type)
    {
        // The blocking points are read once and kept until reinitialize clears them; the
        // assignment inside the test always yields a list and only starts the cache.
        if(entries==null && (entries = new ArrayList<UPoint>())!=null)
        {
            UPointStore store = new UPointStore(context);
            UPoint en = null;
            for(int i=0; i< store.size(); i++)
            {
                en = store.get(i);
                if(en!=null && en.type<0)
                    entries.add(en);
            }
        }

        if(entries!=null)
        {
            for(UPoint en : entries)
                if(type == -en.type
                        && Math.abs(en.lat-lat)< 0.0007
                        && Math.abs(en.lng-lng)< 0.0007)
                    return true;
        }

        return false;
    }

}
