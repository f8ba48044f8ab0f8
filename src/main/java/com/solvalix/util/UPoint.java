/*
 * Represents one map point with an id, a timestamp, coordinates, a type, a speed and a direction,
 * and moves it between Android Bundles, Intents, a fixed 36-byte binary record and a
 * comma-separated text line. Every constructor and loadFromIntent end in normalize, which fills a
 * missing id or time and forces speed, direction and direction type into range; loadFromStream
 * does not call it and keeps the stored values as read. The Bundle and Intent forms use the same
 * keys, so a point written by saveToBundle or saveToIntent can be rebuilt by the matching
 * constructor, but time is never written and so becomes the load time. isValid reports whether a
 * point has real coordinates, a nonzero type and in-range speed and direction.
 */
package com.solvalix.util;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.util.UUID;

public class UPoint {
    /**
     * Identity that UPointStore.update matches on; stored as two longs in the binary record.
     */
    public UUID     uuid;
    /**
     * Milliseconds since the epoch; any value below 1 is replaced with the current time by
     * normalize.
     */
    public long     time             = 0;

    /**
     * -199 lies outside the open (-180, 180) range isValid accepts, so a point whose coordinates
     * were never set is invalid.
     */
    public double   lat              = -199.0;
    public double   lng              = -199.0;
    /**
     * Zero means no type and fails isValid; a negative type is kept and marked by a flag bit in
     * the binary record.
     */
    public int      type             = 0;
    /**
     * -1 marks an unknown speed and fails isValid; positive values are rounded down to a multiple
     * of 10.
     */
    public int      speed            = -1;
    /**
     * Degrees, forced into 0..359 by normalize; values above 255 need an extra flag bit in the
     * binary record.
     */
    public int      dir              = -1;
    /**
     * Only 0, 1 or 2 survive normalize, and the binary record keeps just its low two bits.
     */
    public int      dirType          = -1;
    /**
     * Carried through Bundles and Intents but not written to the binary record or the text line.
     */
    public int      pointId          = -1;
    public boolean  isBack;
    public boolean  isComplex;
    public String   comment;

    /**
     * Bytes per binary record: 16 for the id, 8 for time, 4 each for longitude and latitude, and
     * one each for type, speed, direction and the flags byte.
     */
    static int RECORD_SIZE = 36;

    public UPoint() {
        normalize();
    }
    public UPoint(double lat, double lng, int type, int speed, int dir, int dirType) {
        this.lat = lat;
        this.lng = lng;
        this.type = type;
        this.speed = speed;
        this.dir = dir;
        this.dirType = dirType;
        normalize();
    }

    public UPoint(Intent i) {
        loadFromIntent(i);
    }
    public UPoint(Bundle dataBundle) {
        // Cleared first so that a missing or unparsable id leaves it null and normalize assigns a
        // fresh random one.
        uuid = null;
        if (dataBundle != null) {
            if (dataBundle.containsKey("upuid")) {
                try {
                    uuid = UUID.fromString(dataBundle.getString("upuid"));
                } catch (Exception ignored) {}
            }
            // Each key is read only when present, so absent keys keep the field initializer
            // values.
            if (dataBundle.containsKey("upointid")) {
                pointId = dataBundle.getInt("upointid", pointId);
            }

            if (dataBundle.containsKey("lat")) {
                lat = dataBundle.getDouble("lat", lat);
            }
            if (dataBundle.containsKey("lng")) {
                lng = dataBundle.getDouble("lng", lng);
            }
            if (dataBundle.containsKey("type")) {
                type = dataBundle.getInt("type", 0);
            }
            if (dataBundle.containsKey("speed")) {
                speed = dataBundle.getInt("speed", -1);
            }
            if (dataBundle.containsKey("dir")) {
                dir = dataBundle.getInt("dir", dir);
            }
            if (dataBundle.containsKey("dirtype")) {
                dirType = dataBundle.getInt("dirtype", dirType);
            }
            if (dataBundle.containsKey("time")) {
                time = dataBundle.getLong("time", time);
            }
            if (dataBundle.containsKey("isBack")) {
                isBack = dataBundle.getBoolean("isBack", isBack);
            }
            if (dataBundle.containsKey("isComplex")) {
                isComplex = dataBundle.getBoolean("isComplex", isComplex);
            }
            if (dataBundle.containsKey("comment")) {
                comment = dataBundle.getString("comment", comment);
            }
        }
        normalize();
    }

    /**
     * Repairs values in place; for example speed 57 becomes 50 and dir 400 becomes 0, while speed
     * 0 or -1 is left as it is.
     */
    private void normalize() {
        if (uuid == null) uuid = UUID.randomUUID();
        if (time < 1) time = System.currentTimeMillis();
        if (speed>0) speed = ((int) (speed / 10.0f)) * 10;
        if (dirType<0 || dirType > 2) dirType = 0;
        if (dir < 0 || dir > 359) dir = 0;

    }

    /**
     * dataBundle is used without a null check, so it must be non-null; time is not written.
     */
    public void saveToBundle(Bundle dataBundle) {
        dataBundle.putInt("type", type);
        dataBundle.putInt("speed", speed);
        dataBundle.putDouble("lng", lng);
        dataBundle.putDouble("lat", lat);
        dataBundle.putInt("dir", dir);
        dataBundle.putInt("dirtype", dirType);
        dataBundle.putString("upuid", uuid.toString());
        dataBundle.putInt("upointid", pointId);
        dataBundle.putBoolean("isBack", isBack);
        dataBundle.putBoolean("isComplex", isComplex);
        dataBundle.putString("comment", comment);
    }
    public void saveToIntent(Intent intent) {
        if (intent != null) {
            intent.putExtra("type", type);
            intent.putExtra("speed", speed);
            intent.putExtra("lng", lng);
            intent.putExtra("lat", lat);
            intent.putExtra("dir", dir);
            intent.putExtra("dirtype", dirType);
            intent.putExtra("upuid", uuid.toString());
            intent.putExtra("upointid", pointId);
            intent.putExtra("isBack", isBack);
            intent.putExtra("isComplex", isComplex);
            intent.putExtra("comment", comment);
        }
    }
    /**
     * Coordinate bounds are strict, so exactly 180 or -180 is rejected; dir is accepted up to 360.
     */
    public boolean isValid() {
        return lat > -180 && lng > -180 && lat<180 && lng<180 &&
                type != 0 && dir >= 0 && dir<=360 && speed >= 0
                && dirType >= 0 && dirType<3 && uuid != null;
    }
    public void loadFromIntent(Intent intent) {
        // Reset so that an Intent without a usable id yields a new random one; all other fields
        // keep their current values when their extras are absent.
        uuid = null;
        if (intent != null) {
            if (intent.hasExtra("upuid")) {
                try {
                    uuid = UUID.fromString(intent.getStringExtra("upuid"));
                } catch (Exception ignored) {}
            }
            if (intent.hasExtra("upointid")) {
                pointId = intent.getIntExtra("upointid", pointId);
            }

            if (intent.hasExtra("lat")) {
                lat = intent.getDoubleExtra("lat", lat);
            }
            if (intent.hasExtra("lng")) {
                lng = intent.getDoubleExtra("lng", lng);
            }
            if (intent.hasExtra("type")) {
                // getIntExtra returns the default 0 when the extra is missing or not an int, so a
                // zero is retried as a numeric string; if that string is absent or not a number
                // the type stays 0.
                type = intent.getIntExtra("type", 0);
                if (type==0) try {
                    type = Integer.parseInt(intent.getStringExtra("type"));
                } catch (Exception ignored) {}
            } else if (intent.hasExtra("group")) {
                // Map an external group code to a point type
                int group = intent.getIntExtra("group", 0);
                // Listed group codes are translated and any other code becomes the type unchanged;
                // for example group 2 gives type 15 and group 50 gives type 50.
                switch (group) {
                    case 1:
                        group = 227;
                        break;
                    case 2:
                        group = 15;
                        break;
                    case 3:
                        group = 192;
                        break;
                    case 4:
                        group = 155;
                        break;
                    case 193:
                        group = 199;
                        break;
                    case 207:
                        // Group 207 stops reading here: type keeps its earlier value and speed,
                        // direction, time, flags and comment are not loaded.
                        normalize();
                        return;
                    case 299:
                        group = 204;
                        break;
                }
                type = group;
            }
            if (intent.hasExtra("speed")) {
                speed = intent.getIntExtra("speed", -1);
            }
            if (intent.hasExtra("dir")) {
                dir = intent.getIntExtra("dir", dir);
            }
            if (intent.hasExtra("dirtype")) {
                dirType = intent.getIntExtra("dirtype", dirType);
            }
            if (intent.hasExtra("time")) {
                time = intent.getLongExtra("time", time);
            }
            if (intent.hasExtra("isBack")) {
                isBack = intent.getBooleanExtra("isBack", isBack);
            }
            if (intent.hasExtra("isComplex")) {
                isComplex = intent.getBooleanExtra("isComplex", isComplex);
            }
            if (intent.hasExtra("comment")) {
                comment = intent.getStringExtra("comment");
            }
        }

        normalize();
    }

    /**
     * Reads one record from the stream's current position; returns 1 on success and -1 for a null
     * stream, a short read or any exception, which is what lets UPointStore.loadFromFile loop
     * until it gets -1.
     */
    public int loadFromStream(FileInputStream fis) {
        if (fis == null) return -1;
        try {
            // saveToStream uses the same native order, so both sides agree on the layout of the
            // multi-byte fields.
            ByteBuffer buffer = ByteBuffer.allocate(RECORD_SIZE).order(ByteOrder.nativeOrder());
            if (buffer == null) return -1;
            // A read that returns fewer than RECORD_SIZE bytes, such as a partial record at end of
            // file, counts as failure and leaves the fields unchanged.
            if (fis.read(buffer.array())==RECORD_SIZE) {
                uuid = new UUID(buffer.getLong(), buffer.getLong());
                time = buffer.getLong();
                // Coordinates are stored as fixed-point integers
                int iLon = buffer.getInt();
                // For example a stored 665123368 divided by 11930464 gives 55.75.
                lng = iLon/11930464.0;
                int iLat = buffer.getInt();
                lat = iLat/11930464.0;
                // Type 999 does not fit in a byte and is stored as 25
                type = buffer.get() & 0xFF;
                if (type == 25) type = 999;
                // Speed comes back as 0..255, so only speeds in that range survive a save and
                // load.
                speed = (buffer.get() & 0xFF);
                dir = (buffer.get() & 0xFF);
                // Flags byte: 0x80 - dir above 255, 0x40 - negative type, low bits - direction type
                int dirTypeB = buffer.get()& 0xFF;
                // For example a flags byte 0x81 with a dir byte of 44 gives dir 300 and dirType 1.
                if ((dirTypeB & 0x80)>0) dir += 256;
                if ((dirTypeB & 0x40)>0) type = -type;
                dirType = dirTypeB & 0x3;
                return 1;
            }
        } catch (Exception ignored) {
        }
        return -1;
    }

    /**
     * Appends one RECORD_SIZE record at the stream's position; a write error is printed and not
     * passed on, so the caller is not told if the record was lost.
     */
    public void saveToStream(FileOutputStream fos) {
        if (fos == null) return;
        ByteBuffer buffer = ByteBuffer.allocate(RECORD_SIZE).order(ByteOrder.nativeOrder());
        if (buffer == null) return;
        // The byte cast keeps only the low 8 bits, so dir 300 stores 44 and sets 0x80 for
        // loadFromStream to add 256 back.
        byte dir1 = (byte) dir;
        byte dirType1 = (byte)dirType;
        if (dir>255) dirType1 |= 0x80;
        // The sign goes into 0x40 and the type byte holds the magnitude, so type -15 is written as
        // 15 with the flag set.
        if (type<0) dirType1 |= 0x40;
        int storedType = type;
        if (storedType==999) storedType=25;
        buffer.putLong(uuid.getMostSignificantBits());
        buffer.putLong(uuid.getLeastSignificantBits());
        buffer.putLong(time);
        // Scaling truncates toward zero, so 55.75 becomes 665123368; the int cast clamps any
        // product past the int limits, which happens only just beyond 180.
        buffer.putInt((int)(lng*11930464.0));
        buffer.putInt((int)(lat*11930464.0));
        buffer.put((byte) Math.abs(storedType));
        buffer.put((byte) speed);
        buffer.put(dir1);
        buffer.put(dirType1);
        try {
            fos.write(buffer.array());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        // The pattern prints four or five decimals, so 55.75 gives 55.7500; the comma replace
        // keeps a dot separator in locales that format with a comma, since commas also separate
        // the fields.
        DecimalFormat f = new DecimalFormat("##0.0000#");
        String latSt = f.format(lat).replace(",", ".");
        String lngSt = f.format(lng).replace(",", ".");
        // Field order is id, longitude, latitude, type, speed, dirType, dir; pointId, time, the
        // two flags and comment are not included.
        return String.format("%s,%s,%s,%d,%d,%d,%d", uuid.toString(), lngSt, latSt, type, speed, dirType, dir);
    }
}
