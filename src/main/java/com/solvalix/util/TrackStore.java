/*
 * Stores track points as fixed-size binary records appended to the app-private file "stat" and
 * reads them all back as maps keyed by field name. The file has no header or delimiters, so
 * writeRecord and readRecords must agree on field order, widths, scaling and native byte order.
 * clearStats deletes the file so the next write starts a new one.
 */
package com.solvalix.util;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TrackStore {

    //space for record
    static int recordSize = 8 + 4 + 4 +  //time + lat + lon
                                1 + 1 + 1 + 2; //type + speed + realSpeed + distance

    Context context;

    public TrackStore(Context context) {
        this.context = context;
    }

    public void clearStats() {
        context.deleteFile("stat");
    }

    /**
     * Keys of each map from readRecords, not in storage order.
     */
    public String[] getFieldNames() {
        return new String[] { "type", "speed", "realSpeed", "lat", "lon", "time", "distance" };
    }

    /**
     * Reads 21-byte records until a read returns anything else, such as -1 at end of file or a
     * partial trailing record, which is dropped. A missing file or any exception stops reading
     * silently, so the list holds whatever was read so far, possibly nothing.
     */
    public ArrayList<Map<String, Object>> readRecords() {
        ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        FileInputStream fis = null;
        try {
            fis = context.openFileInput("stat");
            if (fis != null) {
                fis.getChannel().size();
                // read whole records until a short read or an error
                boolean more = true;
                while (more) {
                        more = false;
                        try {
                            ByteBuffer buf = ByteBuffer.allocate(recordSize).order(ByteOrder.nativeOrder());
                            Map<String, Object> item = new HashMap<String, Object>();
                            if (buf != null &&
                                    fis.read(buf.array()) == recordSize) {
                                item.put("time", buf.getLong());
                                // Divides by the factor writeRecord multiplies by: a stored
                                // 119304640 reads back as 10.0 degrees.
                                item.put("lat", (double)buf.getInt() / 11930464);
                                item.put("lon", (double)buf.getInt() / 11930464);

                                // These bytes read unsigned (0 to 255), and distance doubles the
                                // unsigned short, so a stored 35000 reads as 70000.
                                item.put("type", (buf.get() & 0xFF));
                                item.put("speed", (buf.get() & 0xFF));
                                item.put("realSpeed", (buf.get() & 0xFF));
                                item.put("distance", (buf.getShort() & 0xFFFF) * 2);

                                items.add(item);
                                more = true;
                            }
                        } catch (Exception ignored) {
                        }
                }
            }
        } catch (Exception e) {
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex2) {
                }
            }
        }
        return items;
    }

    /**
     * Opens the file in append mode, creating it if absent, and writes one record per call. Open
     * and flush failures go to AppLog, a failed write is only printed, and the stream is closed in
     * every case.
     */
    public void writeRecord(long time, double lat, double lng, int type, int speed, int realSpeed, int distance) {
        FileOutputStream ofstream = null;
        try {
            ofstream = context.openFileOutput("stat", Context.MODE_APPEND);
            if (ofstream != null) {
                ByteBuffer buf = ByteBuffer.allocate(recordSize).order(ByteOrder.nativeOrder());
                if (buf != null) {
                    buf.putLong(time);
                    // Latitude is written before longitude, as readRecords reads them. The cast
                    // truncates toward zero: 0.5 degrees stores 5965232.
                    buf.putInt((int) (lat * 11930464));
                    // 180 × 11930464 = 2147483520 is just under Integer.MAX_VALUE, so only about
                    // ±180 degrees fit; the cast clamps larger values.
                    buf.putInt((int) (lng * 11930464));

                    // Only the low 8 bits survive: speed 300 stores 44 and reads back as 44.
                    buf.put((byte) type);
                    buf.put((byte) speed);
                    buf.put((byte) realSpeed);
                    // Halving drops odd remainders (101 stores 50 and reads back as 100), and
                    // values above 131071 wrap within 16 bits.
                    buf.putShort((short) (distance / 2));
                    try {
                        ofstream.write(buf.array());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                ofstream.flush();
            }
        } catch (Exception ex1) {
            AppLog.logException(ex1);
        } finally {
            if (ofstream != null) {
                try {
                    ofstream.close();
                } catch (Exception ex2) {
                }
            }
        }
    }
}
