/*
 * Lets the user move, resize and restyle a preview of an alert window laid over a full-screen
 * layout, and stores the result in the default SharedPreferences under a prefix built from the
 * window type and the screen orientation. onCreate reads the type from the launching intent, loads
 * the stored values, builds an AlertWindow, fills it with sample GpsData through buildItems, and
 * puts a touch listener on root. A touch-down picks the window (move) or its corner handle
 * (resize), move events change the margins or winSize and call layoutViews, and up or cancel calls
 * saveSettings. Menu items open color pickers, a choice list and seek-bar dialogs, and each change
 * ends with clearDesigner, createDesigner, layoutViews and buildItems in that order, because the
 * new AlertWindow must exist before it is laid out and filled.
 */
package com.solvalix.estrelka;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.solvalix.util.AppLog;
import com.solvalix.util.SessionConfig;

import java.util.ArrayList;

/**
 * Implements AlertCallback so that the seek-bar dialogs opened by menu items 7 and 8 report their
 * values back through onAlertUpdate.
 */
public class WinTypeActivity extends FragmentActivity implements AlertCallback {
    RelativeLayout root;
    FrameLayout winFrame, handleFrame;
    /**
     * The prefix is "win" plus the window type, with "l" added in landscape, so type 3 in
     * landscape stores its left margin under "win3lL" and portrait and landscape keep separate
     * layouts.
     */
    String prefsPrefix;
    boolean touching;
    float lastX, lastY;
    /**
     * Used when the intent has no "wintype" extra; a value of 0 from the intent ends onCreate
     * before any view is looked up.
     */
    int winType = 4;
    int leftMargin = 20;
    int topMargin = 20;
    /**
     * Set only by saveSettings, as display height over root height, limited to the range 1 to 2
     * and stored under "KH".
     */
    float scale = 1.0f;
    int winSize = 0;
    /**
     * These defaults match the fallback strings used when loading, so a missing key and a fresh
     * start give the same color.
     */
    int backColor = Color.parseColor("#AF828282");
    int rotation = 0;
    int hintsHidden = 0;
    int bgEnabled = 0;
    int distColor = Color.parseColor("#FFB555");
    int distIndColor = Color.parseColor("#EE00FFAA");
    /**
     * 0 means no drag, 1 moves the window and 2 resizes it through the handle; ACTION_DOWN sets it
     * and ACTION_MOVE reads it.
     */
    int dragMode = 0;
    /**
     * Above zero only when the third loaded session field equals this package name, in which case
     * it copies the session state; otherwise saveSettings shows the pro-required dialog instead of
     * writing.
     */
    int saveAllowed = 0;

    AlertWindow alertWindow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        FrameLayout dist;
        LinearLayout ang;
        super.onCreate(savedInstanceState);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {this.setTheme(android.R.style.Theme_Material);}
        this.setContentView(R.layout.windesigner);

        Intent i = getIntent();
        // An early return leaves root null, and onCreateOptionsMenu then returns false, so no menu
        // is shown.
        if(i == null) return;

        winType = i.getIntExtra("wintype",winType);
        if(winType == 0) return;
        prefsPrefix = "win" +String.valueOf(winType);
        String winTypeName = "";
        String[] winNames =  getResources().getStringArray(R.array.rdopt_winType);
        if(winNames != null && winNames.length > 0) {
            // Index 0 and out-of-range types leave the title suffix empty.
            if (winType > 0 && winType < winNames.length)
                winTypeName = winNames[winType];
        }
        SessionConfig s = new SessionConfig(this, ThisApp.keyBytes);
        String[] settings = s.loadFields();
        if(settings != null && settings[2] != null && settings[2].equals(getPackageName()))
            saveAllowed= s.state;
        this.setTitle(getString(R.string.wintypetitle) + " - " +winTypeName);
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // getActionBar can return null under a theme without an action bar; any exception here
            // only skips the icon and the up button.
            try {
                this.getActionBar().setIcon(R.drawable.setwin);
                this.getActionBar().setHomeButtonEnabled(true);
                this.getActionBar().setDisplayHomeAsUpEnabled(true);
            } catch(Exception e) {}
        }
        root = findViewById(R.id.windesigner);
        winFrame = findViewById(R.id.winframe);
        handleFrame = findViewById(R.id.rbframe);
        dist = findViewById(R.id.distIndicator);
        ang = findViewById(R.id.ang);


        // The orientation suffix must be added before any key is read, because every preference
        // key starts with prefsPrefix.
        if(getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_LANDSCAPE)
            prefsPrefix += "l";
        // Color.parseColor throws on a malformed string, so keys read before the failure keep
        // their stored values and those after it keep their defaults.
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            leftMargin = prefs.getInt(prefsPrefix + "L", leftMargin);
            topMargin = prefs.getInt(prefsPrefix + "T", topMargin);
            winSize = prefs.getInt(prefsPrefix + "S", winSize);
            backColor = Color.parseColor(prefs.getString(prefsPrefix + "FC", "#AF828282"));
            rotation = prefs.getInt( prefsPrefix + "R", rotation);
            hintsHidden = prefs.getInt( prefsPrefix + "H", hintsHidden);
            bgEnabled = prefs.getInt( prefsPrefix + "B", bgEnabled);
            distColor = Color.parseColor(prefs.getString(prefsPrefix + "DC", "#FFB555"));
            distIndColor = Color.parseColor(prefs.getString(prefsPrefix + "DI", "#EE00FFAA"));
            distIndHeight = prefs.getInt(prefsPrefix+"DH", distIndHeight);
            angIndHeight = prefs.getInt(prefsPrefix+"AH", angIndHeight);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        alertWindow = new AlertWindow(this,winType);
        if(root == null || winFrame == null || handleFrame == null) return;

        // Before the first layout pass root reports a size of 0, so the handle starts at size 0; a
        // touch-down calls layoutViews again once root has a size.
        layoutViews();
        buildItems();
        winFrame.removeAllViews();
        winFrame.addView(alertWindow.getView());
        dragMode = 0;

        ImageButton menuButton = findViewById(R.id.setBtn);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posting with zero delay runs openOptionsMenu from the main thread's queue after
                // the click dispatch has returned.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        openOptionsMenu();
                    }
                }, 0);
            }
        });

        root.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event == null) return true;

                float x = event.getX();
                float y = event.getY();

                switch(event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        touching = true;
                        int down1 = 0, down2 = 0;
                        // The comparisons are strict, so a touch exactly on an edge counts as
                        // outside; x and y are relative to root, the same parent whose margins
                        // place winFrame.
                        if ( x > winFrame.getLeft()  &&  x < winFrame.getRight()  &&
                             y > winFrame.getTop()  &&  y < winFrame.getBottom() )
                        {
                            down1 = 1;
                            handleFrame.setVisibility(View.VISIBLE);
                            layoutViews();
                            winFrame.setBackgroundColor(Color.rgb(255, 150, 0));
                        }

                        // This test reads the handle's bounds from its last layout pass, because
                        // the params set just above are applied only in the next pass.
                        if(handleFrame.getVisibility() == View.VISIBLE && x > handleFrame.getLeft()  &&  x < handleFrame.getRight()  &&
                                y > handleFrame.getTop()  &&  y < handleFrame.getBottom() ) {
                            down2 = 2;
                        }

                        // The handle takes priority over the window: a touch inside both gives
                        // down1 1 and down2 2, so dragMode becomes 2. A touch on neither hides the
                        // handle, clears the highlight and ends any drag.
                        if(down2 == 0 && down1 == 0) {
                            handleFrame.setVisibility(View.GONE);
                            winFrame.setBackgroundColor(Color.TRANSPARENT);
                            dragMode = 0;
                        } else dragMode = down2 != 0 ? down2 : down1;
                        break;
                    case MotionEvent.ACTION_MOVE: {
                        if(dragMode == 1) {
                            // Deltas are measured from lastX and lastY, stored at the end of the
                            // listener after DOWN and MOVE, so the first move after a touch-down
                            // measures from the down point. With a root 1080 wide and getOtherSize
                            // 400, leftMargin is capped at 680 and negative values become 0;
                            // getOtherSize limits the horizontal extent and getSize the vertical
                            // one, as in layoutViews.
                            int newLeftMargin = leftMargin + (int) (x - lastX);
                            int newTopMargin = topMargin + (int) (y - lastY);
                            if (newLeftMargin < 0) newLeftMargin = 0;
                            if (newTopMargin < 0) newTopMargin = 0;
                            if (newLeftMargin > root.getWidth() - alertWindow.getOtherSize())
                                newLeftMargin = root.getWidth() - alertWindow.getOtherSize();
                            if (newTopMargin > root.getHeight() - alertWindow.getSize())
                                newTopMargin = root.getHeight() - alertWindow.getSize();

                            leftMargin = newLeftMargin;
                            topMargin = newTopMargin;
                            layoutViews();
                        }
                        if(dragMode == 2) {
                            // Horizontal drag on the handle changes winSize. setSize applies the
                            // trial value and returns the value actually used.
                            int newSize = winSize + (int) (x - lastX);
                            int appliedSize = alertWindow.setSize(newSize);
                            // The bounds check reads the size already applied by the trial. If the
                            // frame would spill past root, the previous winSize is restored.
                            if ((leftMargin + alertWindow.getOtherSize()) <= root.getWidth() && (topMargin + alertWindow.getSize()) <= root.getHeight()) {
                                winSize = appliedSize;
                                alertWindow.setSize(winSize);
                                layoutViews();
                            } else
                                alertWindow.setSize(winSize);
                        }
                        break;
                    }
                    // UP and CANCEL return before lastX and lastY are updated; saveSettings either
                    // writes the layout or, when saving is not allowed, shows the pro-required
                    // dialog.
                    case MotionEvent.ACTION_UP:
                        saveSettings();
                        touching = false;
                        return true;

                    case MotionEvent.ACTION_CANCEL:
                        saveSettings();
                        touching = false;
                        return true;

                    // Other actions, such as extra pointers, are consumed without changing the
                    // drag state or the last coordinates.
                    default:
                        return true;
                }
                lastX = x;
                lastY = y;
                return true;
            }
        });

    }

    /**
     * Indicator heights are loaded from "DH" and "AH" and changed by the seek-bar dialogs with ids
     * 1001 and 1002; field initializers run at construction, before onCreate reads them.
     */
    int distIndHeight = 20, angIndHeight = 20;

    void layoutViews() {
        // The handle side is a fifth of root's longer side, so a root of 1920 by 1080 gives a 384
        // px handle.
        int size = root.getWidth() > root.getHeight() ? root.getWidth() : root.getHeight();
        int bSize = size/5;
        // Each dimension gets 4 px more than the AlertWindow size to hold the 2 px padding set
        // below on each side, so the content area matches getOtherSize by getSize.
        RelativeLayout.LayoutParams winParams = new RelativeLayout.LayoutParams(alertWindow.getOtherSize() +4 , alertWindow.getSize() +4);
        winParams.leftMargin = leftMargin;
        winParams.topMargin = topMargin;
        winParams.bottomMargin = 0;
        winParams.rightMargin = 0;
        winFrame.setLayoutParams(winParams);
        winFrame.setPadding(2,2,2,2);
        //bottom-right resize handle
        RelativeLayout.LayoutParams rbParams = new RelativeLayout.LayoutParams(bSize, bSize);
        // Centers the handle on the window's bottom-right corner. It uses winFrame's last laid-out size,
        // not the params just set.
        rbParams.leftMargin = leftMargin + winFrame.getWidth() - bSize/2 ;
        // With leftMargin 20, a frame 404 wide and bSize 384, the handle's left edge is 20 + 404 -
        // 192 = 232 and its center is 424, the frame's right edge.
        rbParams.topMargin = topMargin + winFrame.getHeight() - bSize/2;
        rbParams.rightMargin = 0 - bSize/2;
        rbParams.bottomMargin =0 - bSize/2;
        handleFrame.setLayoutParams(rbParams);
    }

    void refreshMenu() {
        // On Honeycomb and later the framework call goes through invalidateMenu, whose annotation
        // covers the API level; older versions use FragmentActivity's support method. Rebuilding
        // the menu lets item 3's label follow hintsHidden.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            invalidateMenu();
        else
            supportInvalidateOptionsMenu();
    }

    @SuppressLint("NewApi")
    void invalidateMenu() { invalidateOptionsMenu(); }

    void saveSettings() {
        if(saveAllowed>0) {
            try {
                // The cast happens before the division, so a root height of 0 gives Infinity,
                // which is reset to 1. A display 1920 high over a root 1600 high gives 1.2, which
                // is kept.
                float wscale = (float) getResources().getDisplayMetrics().heightPixels / root.getHeight();
                scale = wscale;
                if (wscale < 1.0f || wscale > 2.0f) {
                    scale = 1.0f;
                }

                // Only layout, size and toggle values are written here; the three colors are
                // written by the picker handlers under "FC", "DC" and "DI", independent of
                // saveAllowed.
                SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
                prefs.putInt(prefsPrefix + "L", leftMargin);
                prefs.putInt(prefsPrefix + "T", topMargin);
                prefs.putFloat(prefsPrefix + "KH", scale);
                prefs.putInt(prefsPrefix + "S", winSize);
                prefs.putInt(prefsPrefix + "R", rotation);
                prefs.putInt(prefsPrefix + "H", hintsHidden);
                prefs.putInt(prefsPrefix + "B", bgEnabled);
                prefs.putInt(prefsPrefix+"DH", distIndHeight);
                prefs.putInt(prefsPrefix+"AH", angIndHeight);
                prefs.apply();
            } catch(Exception e) { AppLog.logException(e);    }
        } else {
            ThisApp.showProRequiredDialog(this, 1);
        }
    }

    /**
     * Must run after clearDesigner and before layoutViews/buildItems, which dereference alertWindow.
     */
    void createDesigner() {
        alertWindow = new AlertWindow(this, winType);
        winFrame.removeAllViews();
        winFrame.addView(alertWindow.getView());
    }

    void clearDesigner() {
        winFrame.removeAllViews();
        // alertWindow is null until createDesigner runs again.
        alertWindow = null;
    }

    void buildItems() {
        // Three sample entries go into the list, and one more built separately serves as the info
        // entry; each has its own id.
        ArrayList<GpsData> data = new ArrayList<GpsData>(5);
        GpsData a;
        a = new GpsData(99999993, 37.85,55.845, 15, 60, 0, 178, "", 0, 0, 0,0,1,0);
        // Each entry's settings come from the application's helper for that entry's type, cast to
        // RadarTypeSettings, and its distance is set after construction.
        a.settings = (RadarTypeSettings) ((ThisApp) getApplication()).helper.getType(15);a.distance=250;data.add(a);

        GpsData info = new GpsData(99999991, 37.85,55.845, 192, 120, 0, 178, "", 0, 0, 0,0,1,0);
        RadarTypeRegistry types = ((ThisApp) getApplication()).helper;
        Integer typeKey = 192;
        // Besides its distance of 1350, the info entry carries a start distance of 1700 and a last
        // distance of 1350.
        info.settings = (RadarTypeSettings) types.getType(typeKey);info.distance=1350;info.startDistance = 1700; info.lastDistance = 1350;

        a = new GpsData(99999995, 37.85, 55.845,  206, 60, 0, 178, "", 0, 0, 0,0,1,0);
        a.settings = (RadarTypeSettings) ((ThisApp) getApplication()).helper.getType(206);a.distance=750;data.add(a);

        a = new GpsData(99999997, 37.85, 55.845,  192, 60, 0, 178, "", 0, 0, 0,0,1,0);
        a.settings = (RadarTypeSettings) ((ThisApp) getApplication()).helper.getType(typeKey);a.distance=1350;data.add(a);


        // Needs a non-null alertWindow, so after clearDesigner this may run only once
        // createDesigner has run.
        alertWindow.updateInfo(info,120,0);
        alertWindow.updateList(data,105,0L,0);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Without a preview (no intent or window type 0) there is nothing to edit, so no menu.
        if(root == null || winFrame == null) return false;
        // Order numbers 1 to 8 follow the item ids, and onOptionsItemSelected compares against
        // those same ids.
        int r = 1;
        menu.add(1, 1, r++, R.string.st_winBackColor);
        menu.add(1, 2, r++, R.string.st_Rotation);
        // The label depends on hintsHidden and is updated when refreshMenu makes the menu rebuild.
        menu.add(1, 3, r++, hintsHidden == 1 ? R.string.st_HideHints : R.string.st_ShowHints);
        menu.add(1, 4, r++, R.string.st_winBGon);
        menu.add(1, 5, r++, R.string.st_winDistColor);
        menu.add(1, 6, r++, R.string.st_winDistIndColor);
        menu.add(1, 7, r++, R.string.st_winDistIndHeight);
        menu.add(1, 8, r++, R.string.st_winAngIndHeight);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
        // The menu key hides the handle, clears the highlight and ends any drag before super opens
        // the menu; the null check covers the early returns in onCreate.
        if(keyCode == KeyEvent.KEYCODE_MENU && handleFrame != null) {
            handleFrame.setVisibility(View.GONE);
            winFrame.setBackgroundColor(Color.TRANSPARENT);
            dragMode = 0;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    @SuppressLint("NewApi")
    public boolean onOptionsItemSelected(MenuItem item) {
        // There is no return after onBackPressed, but the remaining checks compare against ids 1
        // to 8, so none of them match the home id.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        }
        if (item.getItemId() == 1) {//backColor
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle(R.string.st_winBackColor);
            final ColorPickerView picker = new ColorPickerView(this);
            picker.setColor(backColor);
            b.setView(picker);
            // On OK the color string is stored first, then the field is updated and the preview
            // rebuilt; an exception is logged and the rebuild is cut short.
            b.setPositiveButton(R.string.st_OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        String sColor = picker.getColorString();
                        PreferenceManager.getDefaultSharedPreferences(WinTypeActivity.this)
                                .edit().putString(prefsPrefix + "FC", sColor).apply();
                        backColor = picker.getColor();
                        clearDesigner(); createDesigner(); layoutViews(); buildItems();
                    } catch (Exception e) { AppLog.logException(e); }
                }
            });
            b.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {}
            });
            b.show();
        }
        if (item.getItemId() == 2) {//Rotation
            // Positions 0 to 2 map to rotation -1, 0 and 1, so picking "90" stores 1;
            // setCancelable(false) below keeps the dialog from being dismissed with back or an
            // outside touch.
            String[] items = { "-90", "0", "90"};
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(R.string.settings_winDesignerRotation);
            dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    rotation = item - 1;
                    // Settings are saved before the preview is rebuilt.
                    saveSettings();clearDesigner(); createDesigner(); layoutViews(); buildItems();
                }
            });
            dialogBuilder.setCancelable(false);
            dialogBuilder.create().show();
        }
        if (item.getItemId() == 3) {//hintsHidden
            // Any value other than 1, including a stored value outside 0 and 1, becomes 1.
            if(hintsHidden == 1) hintsHidden = 0; else hintsHidden = 1;
            saveSettings();clearDesigner(); createDesigner(); layoutViews(); buildItems();
            refreshMenu();
        }
        if (item.getItemId() == 4) {//bgEnabled
            if(bgEnabled == 1) bgEnabled = 0; else bgEnabled = 1;
            saveSettings();clearDesigner(); createDesigner(); layoutViews(); buildItems();
            refreshMenu();
        }
        if (item.getItemId() == 5) {//Dist color
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle(R.string.st_winDistColor);
            final ColorPickerView picker = new ColorPickerView(this);
            picker.setColor(distColor);
            b.setView(picker);
            b.setPositiveButton(R.string.st_OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        String sColor = picker.getColorString();
                        PreferenceManager.getDefaultSharedPreferences(WinTypeActivity.this)
                                .edit().putString(prefsPrefix + "DC", sColor).apply();
                        distColor = picker.getColor();
                        clearDesigner(); createDesigner(); layoutViews(); buildItems();
                    } catch (Exception e) { AppLog.logException(e); }
                }
            });
            b.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {}
            });
            b.show();
        }
        if (item.getItemId() == 6) {//distInd color
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle(R.string.st_winDistIndColor);
            final ColorPickerView picker = new ColorPickerView(this);
            picker.setColor(distIndColor);
            b.setView(picker);
            b.setPositiveButton(R.string.st_OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        String sColor = picker.getColorString();
                        PreferenceManager.getDefaultSharedPreferences(WinTypeActivity.this)
                                .edit().putString(prefsPrefix + "DI", sColor).commit();
                        distIndColor = picker.getColor();
                        clearDesigner(); createDesigner(); layoutViews(); buildItems();
                    } catch (Exception e) { AppLog.logException(e); }
                }
            });
            b.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {}
            });
            b.show();
        }
        if (item.getItemId() == 7) {// Distance indicator height
            // The id 1001 identifies this dialog in onAlertUpdate, the current height is passed in
            // as the start value, and this activity receives the callbacks.
            ThisApp.showSeekBarDialog(this, R.string.st_winDistIndHeight, R.drawable.setwin1,
                    1001, distIndHeight, R.string.settings_winDistIndHeightSummary,
                    R.string.settings_winDistIndHeightMain, -1, -1, this);
        }
        if (item.getItemId() == 8) {// Angle indicator height
            // The id 1002 sends this dialog's values to angIndHeight in onAlertUpdate.
            ThisApp.showSeekBarDialog(this, R.string.st_winAngIndHeight, R.drawable.setwin1,
                    1002, angIndHeight, R.string.settings_winAngIndHeightSummary,
                    R.string.settings_winDistIndHeightMain, -1, -1, this);
        }

        // Always true, so every selection, home included, counts as handled.
        return true;
    }

    @Override
    public void onAlertUpdate(int type, int progress) {
        // Unknown ids return before anything is saved or rebuilt, so only 1001 and 1002 change the
        // preview.
        switch(type) {
            case 1001:
                distIndHeight = progress;
                break;
            case 1002:
                angIndHeight = progress;
                break;
            default:
                return;
        }
        saveSettings();
        clearDesigner(); createDesigner(); layoutViews(); buildItems();
        refreshMenu();

    }

    @Override
    public void onAlertEnd() {
    }
}
