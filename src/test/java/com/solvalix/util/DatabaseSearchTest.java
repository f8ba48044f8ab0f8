/*
 * Tests the camera store, `SpeedcamData`, directly against files in the app's private directory.
 * Helpers write store lines and collect every record that a search around a point returns. The
 * cases cover record fields and counts, the type bit filter, dropping a corrupt file, heading and
 * distance rules, and accepting or rejecting single lines.
 */
package com.solvalix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** The camera store's records, search, type filter, direction rules and line parsing. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseSearchTest {

    /**
     * Each test gets the Robolectric application and writes store files into its private files
     * directory.
     */
    Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
    }

    void write(String file, String... lines) throws Exception {
        OutputStream out = ctx.openFileOutput(file, Context.MODE_PRIVATE);
        // writeLine returns 0 for a rejected line, as the last test shows, so this check also
        // fails the test on any line the parser refuses.
        for (String l : lines) assertEquals(13, SpeedcamData.writeLine(out, l, SpeedcamData.defaultFormat));
        out.close();
    }

    List<int[]> found(SpeedcamData db, double lng, double lat) {
        List<int[]> res = new ArrayList<>();
        // select positions the search at the point; next() then advances through the hits until it
        // returns 0 or less, and currentRecord() gives the fields of each one.
        db.select(lng, lat);
        while (db.next() > 0) res.add(db.currentRecord());
        return res;
    }

    @Test
    public void searchFindsRecordsNearThePointWithTheirFields() throws Exception {
        // File "r" gets two lines and file "t" one; firstCount counts only "r" and totalCount both
        // files.
        write("r", "37.6000,55.7500,1,60,1,300", "30.0,59.9,2,60,1,10");
        write("t", "37.6100,55.7520,3,0,0,0");
        SpeedcamData db = new SpeedcamData(ctx);
        assertEquals(0x13, db.state);
        assertEquals(2, db.firstCount);
        assertEquals(3, db.totalCount);

        // The point lies between the first "r" record and the "t" record, while the 30.0, 59.9
        // record is far away, so 2 hits.
        List<int[]> res = found(db, 37.605, 55.751);
        assertEquals(2, res.size());
        int[] a = res.get(0);
        assertEquals(1, a[0]);
        // The expected value is computed from the float 37.6f, so it must match the stored
        // longitude after float rounding.
        assertEquals((int) (37.6f * 11930464.0d), a[1]);
        // Input type 1 comes back as 192, and the last two input fields, 1 and 300, appear in
        // swapped order as fields 6 and 5.
        assertArrayEquals(new int[]{192, 60, 300, 1}, new int[]{a[3], a[4], a[5], a[6]});
        // The record from file "t" comes second, with id 5000001 and input type 3 read back as 68.
        assertEquals(5000001, res.get(1)[0]);
        assertEquals(68, res.get(1)[3]);
        assertTrue(found(db, 10.0, 10.0).isEmpty());

        db.free();
        // After free() a search returns -1.
        assertEquals(-1, db.select(37.605, 55.751));
    }

    @Test
    public void typeFilterKeepsOnlyTheTypesWhoseBitIsSet() throws Exception {
        write("r", "37.6000,55.7500,1,60,1,300", "37.6100,55.7520,3,0,0,0");
        SpeedcamData db = new SpeedcamData(ctx);
        db.setTypeFilter(new int[10]);
        assertEquals(2, db.select(37.605, 55.751));
        int[] only68 = new int[10];
        // 68 >> 5 = 2 and 68 & 31 = 4, so word 2 gets bit 4 (value 16): one bit per type, 32 types
        // to a word.
        only68[68 >> 5] = 1 << (68 & 31);
        db.setTypeFilter(only68);
        List<int[]> res = found(db, 37.605, 55.751);
        assertEquals(1, res.size());
        assertEquals(68, res.get(0)[3]);
    }

    @Test
    public void brokenFileIsDroppedAndEmptyStoreHasNoState() throws Exception {
        FileOutputStream out = ctx.openFileOutput("r", Context.MODE_PRIVATE);
        // Twenty zero bytes are not a valid store, so the constructor deletes the file and starts
        // empty.
        out.write(new byte[20]);
        out.close();
        SpeedcamData db = new SpeedcamData(ctx);
        assertFalse(new File(ctx.getFilesDir(), "r").exists());
        assertEquals(0, db.state);
        assertEquals(0, db.totalCount);
    }

    @Test
    public void directionRulesAndDistances() {
        SpeedcamData db = new SpeedcamData(ctx);
        // one way: only when the driver heads the way the camera watches
        assertEquals(1, db.cameraAhead(300, 5, 20, 300, 300, 1));
        assertEquals(0, db.cameraAhead(300, 5, 20, 120, 300, 1));
        // both ways: the opposite heading counts too, across it does not
        assertEquals(1, db.cameraAhead(300, 5, 20, 120, 300, 2));
        assertEquals(0, db.cameraAhead(300, 5, 20, 30, 300, 2));
        // any direction, but the camera must be ahead within the allowed angle
        assertEquals(1, db.cameraAhead(300, 5, 20, 30, 300, 0));
        // The second argument 25 is beyond the 20 allowed, so the camera does not count even in
        // any-direction mode.
        assertEquals(0, db.cameraAhead(300, 25, 20, 300, 300, 0));

        // The difference wraps across north: 350 and 10 are 20 degrees apart, not 340.
        assertEquals(20.0, SpeedcamData.angleDiff(350, 10), 1e-9);
        assertEquals(180.0, SpeedcamData.angleDiff(90, 270), 1e-9);
        assertEquals(300, db.alertDistance(0, 200, 1.0, 300, -1));
        assertEquals(400, db.alertDistance(10, 200, 1.0, 300, -1));
        assertEquals(500, db.alertDistance(-5, 500, 0.5, 300, -1));
    }

    @Test
    public void licenceCheckRefusesWithoutAValidLicence() {
        SpeedcamData db = new SpeedcamData(ctx);
        assertEquals(0, db.l("123456789012345", "config"));
        assertEquals(0, db.l(null, null));
    }

    @Test
    public void parseLineAcceptsValidLinesAndMapsThem() {
        UPoint p = new UPoint();
        // A leading UUID field is kept on the point, and type 1 maps to 192 as in the stored
        // records.
        assertEquals(1, SpeedcamData.parseLine(null, "550e8400-e29b-41d4-a716-446655440000,37.6,55.75,1,60,1,90", 100, p));
        assertEquals(192, p.type);
        assertEquals(90, p.dir);
        assertEquals("550e8400-e29b-41d4-a716-446655440000", p.uuid.toString());
        // own-format lists are turned by 180 degrees
        p = new UPoint();
        // (270 + 180) mod 360 gives the expected 90.
        SpeedcamData.parseLine(null, "37.6,55.75,1,60,1,270", SpeedcamData.openSpeedcamFormat, p);
        assertEquals(90, p.dir);
        // a plain list's comment names the type
        p = new UPoint();
        SpeedcamData.parseLine(null, "37.6,55.75,1,60,1,90 \u0441\u0442\u0440\u0435\u043b\u043a\u0430", 100, p);
        assertEquals(15, p.type);
    }

    @Test
    public void parseLineRejectsBadLines() {
        // In order: too few fields, a non-numeric type, type 250, limit 170, direction mode 3,
        // direction 400, latitude 255, and a single token.
        String[] bad = {"37.6,55.75,1,60", "37.6,55.75,x,60,1,90", "37.6,55.75,250,60,1,90", "37.6,55.75,1,170,1,90",
                "37.6,55.75,1,60,3,90", "37.6,55.75,1,60,1,400", "37.6,255.0,1,60,1,90", "short"};
        // A null stream is enough here because each line is rejected before anything is written;
        // the line itself is the assertion message.
        for (String line : bad) assertEquals(line, 0, SpeedcamData.writeLine(null, line, 100));
    }
}
