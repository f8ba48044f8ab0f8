/*
 * Builds a grid of tappable cells, each showing an icon over a short label, as a TableLayout for
 * an activity to display. The constructor picks the column and row counts from the screen size and
 * the "fb_numcols" preference. It fills each cell with a type code taken from the per-cell
 * "fbt_<index>" preference or from a built-in default list, and resolves that code to a RadarInfo
 * through the application helper. In mode 1 a tap runs a FastAddCamActivity action, but only after
 * enableAfterDelay has set the unlocked flag. In mode 2 a tap opens a chooser that reassigns the
 * cell's type and saves it. Each cell keeps its type code, index, icon and label as view tags,
 * which the click handlers read back.
 */
package com.solvalix.estrelka;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.solvalix.util.AppLog;
import com.solvalix.util.SpeedcamData;

public class FastButtonGrid {
        Activity activity = null;
        TableLayout table;
        /**
         * Only modes 1 and 2 have click actions. In any other mode, every cell whose type resolves
         * is shown with the empty icon and no label.
         */
        int mode = 0;
        SharedPreferences prefs;

        /**
         * Starts false, so mode-1 taps do nothing until unlockRunnable runs. Nothing in this class
         * sets it back to false.
         */
        private boolean unlocked = false;
        private Runnable unlockRunnable = new Runnable() {
            @Override
            public void run() {
                unlocked = true;
            }
        };

    /**
     * Set only in mode 1. The cast requires the activity passed in that mode to be a
     * FastAddCamActivity.
     */
    FastAddCamActivity fastAddActivity = null;
    FastButtonGrid(Activity a, int screenWidth, int screenHeight, int mod){
        activity = a;
        mode = mod;
        if(mod == 1)
            fastAddActivity = (FastAddCamActivity)a;
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The defaults are 4 columns by 5 rows. A screen that is both at most 650 wide and at most
        // 900 high gets 3 by 4 instead.
        int maxcolums = 4;
        int row = 5;
        if(screenWidth <= 650 && screenHeight <= 900){
            maxcolums = 3;
            row = 4;
        }
        // A saved column count replaces the screen-based default. If the read throws, for example
        // because the key holds a non-int value, the error is logged and the default stays.
        try {
            maxcolums = prefs.getInt("fb_numcols", maxcolums);
            prefs.getInt("settings_RayModeMoto", 0);
        }
        catch(Exception e){
            AppLog.logException(e);
        }
        // The column count is clamped to the range 2..5, and the row count follows from it: 2→4,
        // 3→4, 4→5, 5 or more→6. For example, a stored value of 7 gives 5 columns by 6 rows.
        if(maxcolums <= 2) {
            maxcolums = 2;
            row = 4;
        }
        if(maxcolums == 3) {
            maxcolums = 3;
            row = 4;
        }

        if(maxcolums == 4) {
            maxcolums = 4;
            row = 5;
        }
        if(maxcolums >= 5) {
            maxcolums = 5;
            row = 6;
        }

        // набор кнопок по умолчанию зависит от настройки, а не от ориентации
        int layoutSize = maxcolums;

        // In landscape, rows and columns swap, so 4 columns by 5 rows becomes 5 columns by 4 rows.
        // layoutSize keeps the pre-swap value, so the default button set stays the same.
        if(screenWidth > screenHeight){
            int z = maxcolums;
            maxcolums = row;
            row = z;
        }
        // размер кнопки - половина меньшей стороны ячейки
        final int swidth = (screenWidth / maxcolums);
        final int sheight = (screenHeight / row);
        // Example: a 1080x1920 portrait screen with 4 columns and 5 rows gives cells of 270x384,
        // so each icon is 135 pixels square.
        final int wdiv = (int) (0.5 * (Math.min(sheight, swidth)));


        table = new TableLayout(a);
        table.setLayoutParams(new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.WRAP_CONTENT));


        int[] ars;
        // This list serves the 2-column layout: its 8 entries fill all 8 cells. In the click
        // handler, code 1000 acts as an empty filler: it is drawn blank and ignored in mode 1.
        ars = new int[]{4010, 1001, 15,192,206,16,68,199};

        // Each default list is chosen by the pre-swap column count. Any cell index past the list's
        // end falls back to 1000. With 3 columns there are 12 cells but only 9 entries, so cells
        // 9-11 get 1000. The 4- and 5-column lists match their 20 and 30 cells exactly.
        if(layoutSize == 3 )
            ars = new int[]{4010, 4020, 1001, 15,192,206,16,199, 1000};
        else if(layoutSize == 4)
            ars = new int[]{4010, 4000, 4020, 1001, 15,192,206,16,68,155,199,156,200,201,202,207,3000,1000,4001, 1000};
        else if(layoutSize == 5)
            ars = new int[]{4010, 4000, 4001, 4020, 1001, 15,192,156,206,16,68,155,199,227,207,4030,208,210,211,1000,200,201,202,198,197,3000,1000,1000,1000,1000};

        // Cells are numbered row by row using the post-swap column count. For example, row 1,
        // column 2 with 4 columns gives index 6. In landscape, the same index therefore lands at a
        // different screen position. This index keys both the "fbt_" and the "porogSpeedLimit"
        // preferences.
        for(int i = 0; i < row; i++) {
            TableRow r = new TableRow(a);
            for(int j = 0; j < maxcolums; j++) {
                int it = i * maxcolums + j;


                LinearLayout l = new LinearLayout(activity);



                int typeCode  = 0;
                RadarInfo rtvKey;
                try {
                    // A stored per-cell type takes priority over the default list. A code of 0 or
                    // less resolves to no RadarInfo. Any exception from the read or the lookup
                    // also leaves the RadarInfo null.
                    if (prefs.contains("fbt_" + it))
                        typeCode = prefs.getInt("fbt_" + it, 1000);
                    else if (it < ars.length)
                        typeCode = ars[it];
                    else
                        typeCode = 1000;
                    rtvKey = typeCode > 0 ? ((ThisApp) activity.getApplicationContext()).helper.getType(typeCode) : null;
                } catch (Exception ex) {
                    rtvKey = null;
                    AppLog.logException(ex);
                }
                final RadarInfo rtv = rtvKey;

                // Outside mode 2, a cell whose type does not resolve is not added at all, so its
                // row ends up shorter. In mode 2 the cell stays as an empty slot that the user can
                // assign.
                if(rtv == null && mode != 2) continue;
                // This is 1 for every cell in mode 2, and for every cell except code 1000 in mode
                // 1. So in mode 1, a code-1000 cell keeps its place but shows the empty icon and
                // no label.
                final int realimgrid  = mode == 2 || (mode == 1 && typeCode != 1000) ? 1 : 0;
                // The stored type code is read by both click handlers, and the mode-2 chooser
                // overwrites it.
                l.setTag(R.string.rdpopt_Over, typeCode);

                l.setLayoutParams(new TableRow.LayoutParams(
                        TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                l.setGravity(Gravity.CENTER_HORIZONTAL);
                l.setOrientation(LinearLayout.VERTICAL);
                ImageView img = new ImageView(activity);
                img.setLayoutParams(new ViewGroup.LayoutParams(wdiv,wdiv));
                img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                img.setBackgroundResource(R.drawable.fastbuttonselector);
                if(rtv != null && realimgrid > 0){
                    // Codes 4010 and 4030 show live static state at the moment the grid is built,
                    // not the type's own icon. 4030 has three states: service stopped, moto mode,
                    // or auto.
                    if(rtv.code == 4010){
                        img.setImageResource(AlertManager.soundEnabled ? R.drawable.r4010a : R.drawable.r4010);
                    }
                    else if(rtv.code == 4030) {
                        img.setImageResource(SpeedcamData.serviceRunning ? (GPSService.motoActive ? R.drawable.r4030m : R.drawable.r4030a) : R.drawable.r4030);
                    }
                    else {
                        img.setImageResource(rtv.getIconRes());
                    }
                }
                else {
                    img.setImageResource(R.drawable.empty);
                }
                TextView text = new TextView(activity);
                if(rtv != null && realimgrid > 0){
                    if(rtv.code == 4010){
                        text.setText(AlertManager.soundEnabled ? R.string.st_OnShort :  R.string.st_OffShort);
                    }
                    else if(rtv.code == 4030) {
                        text.setText(SpeedcamData.serviceRunning ? (GPSService.motoActive ? R.string.motoShort : R.string.autoShort) : R.string.rs4030);
                    }
                    else if(rtv.code == 777){
                        // For code 777, the label shows the stored threshold with a km/h suffix,
                        // but only when the value is within 50..150. Otherwise the generic label
                        // is used. A missing key reads as 90, so a cell with nothing stored shows
                        // "90" plus the unit.
                        String textValue = a.getString(R.string.rs777);
                        try{
                            int porog = prefs.getInt("porogSpeedLimit" + it, 90);
                            if(porog >= 50 && porog <= 150){
                                textValue = porog + a.getString(R.string.st_kmh);
                            }
                        }
                        catch(Exception ex){

                        }
                        if(textValue != null)
                            text.setText(textValue);
                    }
                    else
                        text.setText(rtv.getLabel());
                }
                else
                    text.setText("");
                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
                text.setGravity(Gravity.CENTER);
                l.removeAllViews();
                l.addView(img);
                l.addView(text);
                // The plain tag and rdpopt_Over0 both hold the index as a string. rdpopt_Over1 and
                // rdpopt_Over2 hold the child views, so the handlers can redraw them without
                // searching the layout.
                l.setTag("" + it);
                l.setTag(R.string.rdpopt_Over0, "" + it);
                l.setTag(R.string.rdpopt_Over1, img);
                l.setTag(R.string.rdpopt_Over2, text);
                l.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The unboxing cannot hit null, because the type-code tag is set on every
                        // cell before its listeners are attached.
                        int cod = (int) v.getTag(R.string.rdpopt_Over);
                        if (mode == 1) {
                            if (unlocked && cod > 0) {
                                ((ThisApp) activity.getApplicationContext()).helper.getType(cod);
                            }
                        }
                        // In mode 2, a long press on a code-777 cell opens PorogActivity with the
                        // cell index as "fbidx" and consumes the event. Every other long press
                        // returns false.
                        if (mode == 2) {
                            String s = (String) v.getTag(R.string.rdpopt_Over0);
                            if (s != null && s.length() > 0) {
                                if (cod == 777) {
                                    Intent intent = new Intent(activity, PorogActivity.class);
                                    intent.putExtra("fbidx", s);
                                    activity.startActivity(intent);
                                    return true;
                                }
                            }
                        }
                        return false;
                    }
                });

                l.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The type code and index come from the tapped view's tags, not from the
                        // loop variables, so a reassignment made in mode 2 is seen here.
                        int cod = (int) view.getTag(R.string.rdpopt_Over);
                        String s = (String) view.getTag(R.string.rdpopt_Over0);
                        RadarInfo rt = null;
                        if (mode == 1) {
                            // rt stays null while locked or when the code does not resolve, and in
                            // those cases the whole dispatch below is skipped.
                            if (unlocked && cod > 0)
                                rt = ((ThisApp) activity.getApplicationContext()).helper.getType(cod);
                            // Code 1000 does nothing here. Codes 777, 1001, 3000, 4000, 4001,
                            // 4020, 4010 and 4030 each call their own activity method. Any other
                            // resolved code is passed to saveFastAdd.
                            if (rt != null && cod != 1000) {
                                if (cod == 777 && fastAddActivity != null) {
                                    // The cell index string is passed along, so the activity can
                                    // look up that cell's stored threshold.
                                    fastAddActivity.finishIfValue(s);
                                } else if (cod == 1001 && fastAddActivity != null)
                                    fastAddActivity.stopServiceAndFinish();
                                else if (cod == 3000 && fastAddActivity != null)
                                    fastAddActivity.blockAlertAndFinish();
                                else if (cod == 4000 && fastAddActivity != null){
                                    fastAddActivity.openMainActivity();
                                }
                                else if (cod == 4001 && fastAddActivity != null) {
                                    fastAddActivity.openObjectsActivity();
                                }
                                else if (cod == 4020 && fastAddActivity != null)
                                    fastAddActivity.openSettingsActivity();
                                else if (cod == 4010 && fastAddActivity != null) {
                                    // After the toggle, the cell's icon and label are redrawn from
                                    // AlertManager.soundEnabled, using the same rule as at
                                    // construction.
                                    fastAddActivity.toggleSoundAndFinish();

                                    ImageView img = (ImageView) view.getTag(R.string.rdpopt_Over1);
                                    TextView text = (TextView) view.getTag(R.string.rdpopt_Over2);
                                    if(img != null){
                                        img.setImageResource(AlertManager.soundEnabled ? R.drawable.r4010a : R.drawable.r4010);
                                    }
                                    if(text != null){
                                        text.setText(AlertManager.soundEnabled ? R.string.st_OnShort :  R.string.st_OffShort);
                                    }
                                }
                                else if (cod == 4030 && fastAddActivity != null) {
                                    // After the toggle, the icon and label are recomputed from the
                                    // service state and moto flag, using the same three-way rule
                                    // as at construction.
                                    fastAddActivity.toggleMotoModeAndFinish();

                                    ImageView img = (ImageView) view.getTag(R.string.rdpopt_Over1);
                                    TextView text = (TextView) view.getTag(R.string.rdpopt_Over2);
                                    if(img != null){
                                        int img1Res = 0;
                                        if(SpeedcamData.serviceRunning){
                                            if(GPSService.motoActive)
                                                img1Res = R.drawable.r4030m;
                                            else
                                                img1Res = R.drawable.r4030a;
                                        }
                                        else img1Res = R.drawable.r4030;
                                        img.setImageResource(img1Res);
                                    }
                                    if(text != null){
                                        int sRes = 0;
                                        sRes = SpeedcamData.serviceRunning ? (GPSService.motoActive ? R.string.motoShort : R.string.autoShort) : R.string.rs4030;
                                        text.setText(sRes);
                                    }
                                }
                                else if (fastAddActivity != null)
                                    fastAddActivity.saveFastAdd(cod);
                            }
                        }
                        if (mode == 2) {
                                final ImageView img1 = (ImageView) view.getTag(R.string.rdpopt_Over1);
                                final TextView text = (TextView) view.getTag(R.string.rdpopt_Over2);
                                final String index = s;
                                // The adapter lists the types available in camera mode. A chosen
                                // position is read back through the same adapter.
                                final ArrayAdapter<RadarInfo> adapter = ((ThisApp) activity.getApplication()).helper.buildTypeAdapter(activity, RadarTypeRegistry.modeCamera);
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setTitle((R.string.up_ChooseType)).setAdapter(adapter, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int item) {
                                        // This guard ignores any position outside the adapter's
                                        // range.
                                        if(item >= adapter.getCount()) return;
                                        RadarInfo rt = adapter.getItem(item);
                                        // The icon and label change immediately. A threshold type
                                        // also shows an explanatory toast and rebuilds its label
                                        // from this cell's stored threshold.
                                        if(rt != null && img1 != null && text != null && index != null && index.length() > 0){
                                            img1.setImageResource(rt.getIconRes());
                                            text.setText(rt.getLabel());
                                            if(rt.code == 777){
                                                ThisApp.showToastText( R.drawable.infod, activity.getString(R.string.settings_otherPorog), activity.getString(R.string.other_PorogToastMsg), Toast.LENGTH_LONG);
                                                String textValue = activity.getString(R.string.rs777);
                                                try{
                                                    int porog = prefs.getInt("porogSpeedLimit" + index, 90);
                                                    if(porog >= 50 && porog <= 150){
                                                        textValue = porog + activity.getString(R.string.st_kmh);
                                                    }
                                                }
                                                catch(Exception ex){

                                                }
                                                if(textValue != null)
                                                    text.setText(textValue);
                                            }
                                            // Both the tag and the preference are updated: the tag
                                            // so that later taps use the new type, and the
                                            // preference so that the next build of the grid uses
                                            // it too. apply() writes asynchronously.
                                            view.setTag(R.string.rdpopt_Over, rt.code);
                                            prefs.edit().putInt("fbt_" + index, rt.code).apply();
                                        }
                                    }
                                });
                                builder.show();

                        }
                    }
                });
                r.addView(l);
            }
            table.addView(r);
        }


        // Stretching and shrinking all columns makes the cells share the table width evenly.
        table.setStretchAllColumns(true);
        table.setShrinkAllColumns(true);

    }

    TableLayout getTable(){
        return table;
    }

    void enableAfterDelay(long millis){
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the UI thread. Until the delay elapses, mode-1 taps are ignored.
        new Handler().postDelayed(unlockRunnable, millis);
    }
};
