/*
 * Opens the type, quick-add and user-point screens as real activities, taps their views, and then
 * checks preferences, UPointStore contents and the components that were started or stopped. open()
 * builds an activity through its whole start-up. cell() walks a screen's grid to find a tile by
 * the type code stored in its tag. Dialog checks read the latest AlertDialog from the shadow, and
 * results between two separately built activities are handed back with receiveResult. The registry
 * test reads RadarTypeRegistry straight from the application object to check groups and the
 * unregistered access level.
 */
package com.solvalix.estrelka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.solvalix.util.ObjOptActivity;
import com.solvalix.util.UPoint;
import com.solvalix.util.UPointStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;

/** Object types, quick add and user points, through the screens as the app opens them. */
@RunWith(RobolectricTestRunner.class)
public class TypesJobsTest {

    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so its views are
        // ready on return.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    void assertProDialog() {
        // The dialog is dismissed after the check, so a later call fails on isShowing if a click
        // opened no new dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.onlyInPRO), shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
    }

    /** The quick-add grid's cells, each tagged with its type code. */
    static void cells(View v, int code, ArrayList<View> out) {
        // Tiles carry their type code as an Integer tag under the key rdpopt_Over; the cast fails
        // on any other tag type.
        Object tag = v.getTag(R.string.rdpopt_Over);
        if (tag != null && (int) tag == code)
            out.add(v);
        // Depth-first, so matches come in layout order.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                cells(((ViewGroup) v).getChildAt(i), code, out);
    }

    static View cell(Activity a, int code) {
        ArrayList<View> found = new ArrayList<>();
        // Searches only below R.id.tbl and returns the first matching tile, failing with the code
        // in the message when there is none.
        cells(a.findViewById(R.id.tbl), code, found);
        assertFalse("no cell " + code, found.isEmpty());
        return found.get(0);
    }

    @Test
    public void radarsShowTheAllObjectsSettingsAndGateEveryChange() {
        ObjectsActivity radars = open(ObjectsActivity.class, new Intent(app, ObjectsActivity.class));
        // Without PRO access the screen shows the all-objects settings: 100% distance and the
        // by-groups mode on the right.
        assertEquals(app.getString(R.string.allradarstitle), radars.getTitle().toString());
        assertEquals(View.VISIBLE, radars.findViewById(R.id.rtable).getVisibility());
        assertEquals("100%", ((Button) radars.findViewById(R.id.btnDist1)).getText().toString());
        assertEquals(app.getString(R.string.rt_ByGroups), ((TextView) radars.findViewById(R.id.twRight)).getText().toString());

        // Every settings button and the groups switch must answer with the PRO dialog instead of
        // changing anything.
        int[] settingButtons = {R.id.btnDist, R.id.btnWin, R.id.btnRing, R.id.btnVoi, R.id.btnBeeper, R.id.btnVibro,
                R.id.btnRpts, R.id.btnMins, R.id.btnOvs, R.id.twRight};
        for (int id : settingButtons) {
            radars.findViewById(id).performClick();
            assertProDialog();
        }
        // No preference key starting with r5, the prefix of group keys such as r5000D, may have
        // been written.
        for (String key : prefs.getAll().keySet())
            assertFalse(key, key.startsWith("r5"));

        shadowOf(radars).clickMenuItem(R.id.itemOpt);
        assertEquals(ObjOptActivity.class.getName(), shadowOf(radars).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void objectOptionsAreSavedAndShownAgain() {
        ObjOptActivity options = open(ObjOptActivity.class, new Intent(app, ObjOptActivity.class));
        // Turning on only-rated hides the say-possible option and stores 1 under objopt_onlyRated.
        options.findViewById(R.id.onlyRatedCheck).performClick();
        assertEquals(View.GONE, options.findViewById(R.id.sayPossibleCheck).getVisibility());
        assertEquals(1, prefs.getInt("objopt_onlyRated", 0));

        // A fresh instance must read the saved value back and hide the hint as well.
        options = open(ObjOptActivity.class, new Intent(app, ObjOptActivity.class));
        assertTrue(((CheckBox) options.findViewById(R.id.onlyRatedCheck)).isChecked());
        assertEquals(View.GONE, options.findViewById(R.id.sayPossibleHint).getVisibility());
    }

    Intent quickAddIntent() {
        Intent intent = new Intent(app, FastAddCamActivity.class);
        intent.putExtra("lat", 55.75);
        intent.putExtra("lng", 37.62);
        // The screen is expected to show this 57 as 50, and incButton raises it to 60.
        intent.putExtra("speed", 57);
        intent.putExtra("dir", 90);
        return intent;
    }

    @Test
    public void quickAddSavesAUserPointWhereTheDriverIs() {
        FastAddCamActivity quickAdd = open(FastAddCamActivity.class, quickAddIntent());
        // The latitude follows its label with five decimals.
        assertEquals(app.getString(R.string.st_LatitudeS) + " 55.75000", ((TextView) quickAdd.findViewById(R.id.twX)).getText().toString());
        assertEquals("50", ((TextView) quickAdd.findViewById(R.id.twSpeed)).getText().toString());
        quickAdd.findViewById(R.id.incButton).performClick();
        assertEquals("60", ((TextView) quickAdd.findViewById(R.id.twSpeed)).getText().toString());

        // Both quick-add tests let 600 ms of looper time pass before tapping a tile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Tapping tile 15 is expected to save a point, toast it and close with RESULT_OK.
        cell(quickAdd, 15).performClick();

        assertTrue(quickAdd.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(quickAdd).getResultCode());
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains(app.getString(R.string.db_UpointAdded)));
        // The new point is the first one stored: type 15, the raised speed of 60, and the position
        // from the intent.
        UPoint saved = new UPointStore(app).get(0);
        assertEquals(15, saved.type);
        assertEquals(60, saved.speed);
        assertEquals(55.75, saved.lat, 1e-5);
        assertEquals(37.62, saved.lng, 1e-5);
    }

    @Test
    public void quickAddGridButtonsDoTheirWork() {
        FastAddCamActivity quickAdd = open(FastAddCamActivity.class, quickAddIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Tile 4020 opens SettingsActivity with mustStart set, and tile 1001 stops GPSService and
        // closes without storing a point.
        cell(quickAdd, 4020).performClick();
        Intent settings = shadowOf(quickAdd).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("mustStart", false));

        cell(quickAdd, 1001).performClick();
        assertEquals(GPSService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(quickAdd.isFinishing());
        assertEquals(0, new UPointStore(app).size());
    }

    @Test
    public void quickAddSettingsSetColumnsAndCellTypes() {
        FastAddSettings settings = open(FastAddSettings.class, new Intent(app, FastAddSettings.class));
        // The second radio choice stores 4 columns.
        settings.findViewById(R.id.radio2).performClick();
        assertEquals(4, prefs.getInt("fb_numcols", 0));

        // 4 columns: cell 4 holds type 15 by default; it becomes a 192 camera.
        View cell = cell(settings, 15);
        // In the settings screen, tapping a tile opens a type chooser list.
        cell.performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Finds the chooser row whose type is 207; pos stays -1 if there is none, and the click
        // then fails.
        int pos = -1;
        for (int i = 0; i < chooser.getListView().getAdapter().getCount(); i++)
            if (((RadarInfo) chooser.getListView().getAdapter().getItem(i)).typeId == 207) pos = i;
        shadowOf(chooser).clickOnItem(pos);
        // The choice is stored under fbt_ plus the tile's position key, read from its rdpopt_Over0
        // tag.
        assertEquals(207, prefs.getInt("fbt_" + cell.getTag(R.string.rdpopt_Over0), 0));

        FastAddCamActivity quickAdd = open(FastAddCamActivity.class, quickAddIntent());
        // A reopened quick add shows a 207 tile whose second child carries the rs207 label.
        assertEquals(app.getString(R.string.rs207), ((TextView) ((ViewGroup) cell(quickAdd, 207)).getChildAt(1)).getText().toString());
    }

    @Test
    public void userPointsAddEditDeleteExportImportClear() throws Exception {
        UPointsActivity list = open(UPointsActivity.class, new Intent(app, UPointsActivity.class));
        list.findViewById(R.id.upointAddButton).performClick();
        Intent add = shadowOf(list).getNextStartedActivity();
        UPointMapEditActivity edit = open(UPointMapEditActivity.class, add);
        ((EditText) edit.findViewById(R.id.editLat)).setText("55,5");
        ((EditText) edit.findViewById(R.id.editLng)).setText("37.25");
        ((EditText) edit.findViewById(R.id.editDir)).setText("180");
        // The latitude text above uses a comma decimal, which is expected to be stored as 55.5.
        edit.findViewById(R.id.buttonType).performClick();
        AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
        // The type list opens with 192 first, and row 5 of the speed list stores 60.
        assertEquals(192, ((RadarInfo) types.getListView().getAdapter().getItem(0)).typeId);
        shadowOf(types).clickOnItem(0);
        edit.findViewById(R.id.buttonSpeed).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        edit.findViewById(R.id.buttonOK).performClick();
        assertTrue(edit.isFinishing());
        // The two activities are built separately, so the edit result is handed to the list by
        // hand.
        shadowOf(list).receiveResult(add, Activity.RESULT_OK, shadowOf(edit).getResultIntent());

        ListView rows = list.findViewById(R.id.upointlist);
        assertEquals(1, rows.getAdapter().getCount());
        UPoint point = new UPointStore(app).get(0);
        assertEquals(192, point.type);
        assertEquals(60, point.speed);
        assertEquals(180, point.dir);
        assertEquals(55.5, point.lat, 1e-6);

        // tapping the row edits that point
        shadowOf(rows).performItemClick(0);
        Intent change = shadowOf(list).getNextStartedActivity();
        // The row tap opens the edit screen with the point's index, 0, in upointid.
        assertEquals(0, change.getIntExtra("upointid", -1));
        edit = open(UPointMapEditActivity.class, change);
        ((EditText) edit.findViewById(R.id.editDir)).setText("90");
        edit.findViewById(R.id.buttonOK).performClick();
        shadowOf(list).receiveResult(change, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        // Editing replaces the point instead of adding one: there is still one point, now with
        // direction 90.
        assertEquals(1, new UPointStore(app).size());
        assertEquals(90, new UPointStore(app).get(0).dir);

        // Save writes upoints.txt to the app's external files folder; the confirmed clear empties
        // the list, and load brings the saved point back with its edit intact.
        list.findViewById(R.id.upointSaveButton).performClick();
        assertTrue(new File(app.getExternalFilesDir(null), "upoints.txt").exists());
        list.findViewById(R.id.upointClearButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rows.getAdapter().getCount());
        list.findViewById(R.id.upointLoadButton).performClick();
        assertEquals(1, rows.getAdapter().getCount());
        // Idling lets the list lay out the reloaded row as a child view.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows.getChildCount()); // the list shows the loaded row
        assertEquals(90, new UPointStore(app).get(0).dir);

        // A row built by the adapter has its own delete button, which also asks for confirmation.
        View row = rows.getAdapter().getView(0, null, rows);
        row.findViewById(R.id.upointitemdel).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, new UPointStore(app).size());
    }

    @Test
    public void userPointStoreKeepsEveryFieldThroughTheFile() {
        UPointStore store = new UPointStore(app);
        // A blocking point with negative latitude, direction 300 and direction type 2 checks that
        // every field survives the file.
        UPoint blocked = new UPoint(-33.5, 151.25, -192, 0, 300, 2);
        store.add(new UPoint(55.75, 37.62, 15, 57, 10, 1));
        store.add(blocked);
        // Given type 0, update does not store the point, so only two points reach the file.
        store.update(new UPoint(55.0, 37.0, 0, 60, 10, 1)); // type 0: rejected

        // A second store reads the file back: speed 57 returns as 50, and the blocking point keeps
        // its type, direction, direction type, uuid and negative latitude.
        UPointStore again = new UPointStore(app);
        assertEquals(2, again.size());
        assertEquals(50, again.get(0).speed);
        assertEquals(-192, again.get(1).type);
        assertEquals(300, again.get(1).dir);
        assertEquals(2, again.get(1).dirType);
        assertEquals(blocked.uuid, again.get(1).uuid);
        assertEquals(-33.5, again.get(1).lat, 1e-6);
    }

    @Test
    public void importReadsTheExportBackAndRejectsBadLines() throws Exception {
        UPointStore store = new UPointStore(app);
        UPoint point = new UPoint(55.75, 37.62, 206, 90, 45, 1);
        store.add(point);
        // Export, clear, then import: importText returns the number of points it read, here 1,
        // with the uuid and fields unchanged.
        assertNotNull(store.exportText());
        store.clear();
        assertEquals(1, store.importText());
        assertEquals(point.uuid, store.get(0).uuid);
        assertEquals(206, store.get(0).type);
        assertEquals(90, store.get(0).speed);
        assertEquals(45, store.get(0).dir);
        // A new store sees the imported point, so importing also saved it.
        assertEquals(1, new UPointStore(app).size());

        // Overwrites the export file with five lines, each invalid for the reason noted beside it.
        try (FileWriter out = new FileWriter(new File(app.getExternalFilesDir(null), "upoints.txt"))) {
            out.write("37.6,55.7,0,60,1,90\n");      // type 0
            out.write("37.6,55.7,192,200,1,90\n");   // speed above 160
            out.write("37.6,55.7,192,60,1,400\n");   // direction above 359
            out.write("x,55.7,192,60,1,90\n");       // no longitude
            out.write("37.6,55.7\n");                // too few fields
        }
        // All five are rejected, so the count is 0.
        assertEquals(0, store.importText());
        assertEquals(1, new UPointStore(app).size()); // the stored points stay until the next save
    }

    @Test
    public void registryGroupsAndUnregisteredLevel() {
        // The registry comes from the application object, the same instance the screens use.
        RadarTypeRegistry registry = ((ThisApp) app).helper;
        ListView anyList = new ListView(app);
        // The adapter for group 5000 lists its four groups in this order.
        android.widget.ArrayAdapter<RadarTypeSettings> groups = registry.buildSettingsAdapter(5000);
        int[] expected = {5001, 5010, 5020, 5030};
        assertEquals(expected.length, groups.getCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], groups.getItem(i).typeId);
            View row = groups.getView(i, null, anyList);
            // Each row's title comes from the string resource named rs plus the group id.
            assertEquals(app.getString(app.getResources().getIdentifier("rs" + expected[i], "string", app.getPackageName())),
                    ((TextView) row.findViewById(R.id.mitemtitle)).getText().toString());
        }
        // Sample types map to their groups, and an unknown id gives null.
        assertEquals(5001, registry.getType(15).group);
        assertEquals(5020, registry.getType(200).group);
        assertEquals(5010, registry.getType(907).group);
        assertEquals(5030, registry.getType(199).group);
        assertNull(registry.getType(12345));
        // Every registered type needs an icon and a label other than its bare number.
        for (int id : registry.typeIds) {
            assertTrue("icon r" + id, registry.getType(id).getIconRes() != 0);
            assertFalse("name rs" + id, registry.getType(id).getLabel().equals(String.valueOf(id)));
        }

        // unregistered: level 0, a switch is neither kept nor saved, stored values are not read
        RadarTypeSettings camera = (RadarTypeSettings) registry.getType(192);
        assertEquals(0, camera.accessLevel);
        // At access level 0, setEnabled leaves enabled at 0 and writes no r192E key.
        camera.setEnabled(app, 1);
        assertEquals(0, camera.enabled);
        assertFalse(prefs.contains("r192E"));
        prefs.edit().putInt("r5000D", 150).commit();
        // loadSettings ignores the stored 150 under r5000D and keeps percent at 100.
        camera.loadSettings();
        assertEquals(100, camera.percent);
    }
}
