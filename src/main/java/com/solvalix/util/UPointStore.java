/*
 * Keeps an in-memory list of UPoint objects mirrored to the app-private file "u", which holds
 * their 36-byte binary records back to back. The constructor loads that file, and each successful
 * change through set, add, update, remove or clear rewrites the whole file from the list.
 * importText and exportText move points to and from upoints.txt in the app's external files
 * directory as comma-separated lines, with importText replacing the list. getPoints hands out the
 * live list, so changes made through it reach the file only on the next save.
 */
package com.solvalix.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

public class UPointStore {
    ArrayList<UPoint> points;
    Context context;
    public UPointStore(Context ctx) {
        context = ctx;
        points = new ArrayList<>();
        loadFromFile();
    }
    /**
     * Index -1 makes set append, so add never replaces a point even when one with the same uuid is
     * already stored.
     */
    public void add(UPoint pt) {
        set(pt, -1);
    }
    public int size() {
        // Returns -1 rather than 0 when the list is null.
        return points != null ? points.size() : -1;
    }
    /**
     * Replaces the first stored point with the same uuid, or appends pt when none matches because
     * idx stays -1; points that fail isValid are ignored and nothing is saved.
     */
    public void update(UPoint pt) {
        if (points != null && pt != null && pt.isValid()) {
            int idx = -1;
            for (int i = 0; i<points.size(); i++) {
                UPoint ppt = points.get(i);
                if (ppt != null && pt.uuid.equals(ppt.uuid)) {
                    idx = i;
                    break;
                }
            }
            set(pt, idx);
        }
    }
    /**
     * Any negative index appends and an index inside the list replaces; an index at or past the
     * end is ignored and nothing is saved.
     */
    public void set(UPoint pt, int i) {
        if (points != null && pt != null && i < points.size()) {
            if (i > -1) {
                points.set(i, pt);
            } else {
                points.add(pt);
            }
            saveToFile();
        }
    }

    public UPoint get(int i) {
        // Returns null for an index at or past the end of the list.
        return points != null && i < points.size() ? points.get(i) : null;
    }

    public ArrayList<UPoint> getPoints() {
        return points;
    }

    /**
     * Returns -1 when upoints.txt is missing or cannot be opened, otherwise the number of valid
     * points read.
     */
    public int importText() {
        int count = -1;
        BufferedReader br = null;
        try {
            File file = new File(context.getExternalFilesDir(null), "upoints.txt");
            if (!file.exists()) return count;

            try {
                br = new BufferedReader(new FileReader(file));
            } catch (Exception ignored) {}

            if (br != null) {
                // The list is emptied before reading, so it ends up holding only imported points;
                // with no valid line it stays empty, but file "u" is rewritten only when count is
                // above zero and so keeps its old records.
                points.clear();
                count = 0;
                String ln;
                while ((ln = br.readLine()) != null) {
                    // Lines under 7 characters are skipped; each other line is parsed by
                    // SpeedcamData.parseLine into a fresh UPoint that is kept only if isValid
                    // accepts it.
                    if (ln != null && ln.length() >= 7) {
                        UPoint pt = new UPoint();
                        SpeedcamData.parseLine(null, ln, SpeedcamData.defaultFormat, pt);
                        if (pt.isValid()) {
                            points.add(pt);
                            count++;
                        }
                    }
                }
                br.close();
                if (count > 0) {
                    saveToFile();
                }
            }

        } catch (Exception e) {
            //ignored
        } finally {
            try { if (br != null) br.close(); } catch (Exception ignored) { }
        }

        return count;
    }

    /**
     * Replaces the list with the records in file "u", reading until loadFromStream returns -1, so
     * a trailing partial record is dropped; a missing file leaves the list empty, and other errors
     * are logged while the points read so far are kept.
     */
    public void loadFromFile() {
        if (points == null) {
            points = new ArrayList<>();
        }
        if (points != null) {
            points.clear();
            String fileName = "u";
            FileInputStream fis = null;

            try {
                File file = context.getFileStreamPath(fileName);
                if (file != null && file.exists()) {
                    fis = context.openFileInput(fileName);
                    int read = 1;
                    while (fis != null && read > 0) {
                        UPoint pt = new UPoint();
                        read = pt.loadFromStream(fis);
                        if (read > 0) {
                            points.add(pt);
                        }
                    }
                }
            } catch (Exception e) {
                AppLog.logException(e);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception ignored) {}
                }
            }
        }
    }

    public void remove(int i) {
        if (points != null && i < points.size()) {
            points.remove(i);
            saveToFile();
        }
    }

    public void clear() {
        if (points != null) {
            points.clear();
            saveToFile();
        }
    }

    /**
     * Overwrites upoints.txt with a header line and one toString line per point, returning the
     * file's absolute path, or null if the list is null or writing fails.
     */
    public String exportText() {
        if (points != null) {
            FileWriter out = null;
            try {
                File file = new File(context.getExternalFilesDir(null), "upoints.txt");
                out = new FileWriter(file);
                out.write("IDX,X,Y,TYPE,SPEED,DIRCOUNT,DIRECTION,COMMENT\n");
                for (UPoint pt :
                        points) {
                    out.write(pt.toString() + "\n");
                }
                out.flush();
                out.close();
                return file.getAbsolutePath();
            } catch (Exception e) {
                AppLog.logException(e);
            } finally {
                if (out!=null) try {
                    out.close();
                } catch (Exception ignored) {

                }
            }
        }
        return null;
    }

    public void saveToFile() {
        if (points != null) {
            FileOutputStream fos = null;

            try {
                // MODE_PRIVATE replaces any existing file, so the loop writes the full list from
                // the start; each record goes through UPoint.saveToStream, whose own write errors
                // are only printed.
                fos = context.openFileOutput("u", Context.MODE_PRIVATE);
                if (fos != null) {
                    for (UPoint pt : points) {
                        pt.saveToStream(fos);
                    }
                    fos.flush();
                }
            } catch (Exception e) {
                AppLog.logException(e);
            } finally {
                try {
                    if (fos != null) fos.close();
                } catch (Exception ignored) {}

            }

        }
    }

}
