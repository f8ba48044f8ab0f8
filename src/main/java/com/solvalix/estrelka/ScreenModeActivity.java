/*
 * A settings screen for display options that reads its values from the default SharedPreferences
 * in onCreate, shows them in check boxes, radio buttons, a seek bar and three colour swatches, and
 * writes most changes back as each one is made. The multi-choice dialog in showOtherDialog is
 * different: it collects its changes and writes them only on Apply. onResume runs after onCreate
 * and reads a SessionConfig record to set hasFeature and accessLevel. Click handlers read those
 * two fields when clicked, so they gate the HUD and lock screen items, the main colours screen and
 * the window type buttons. Booleans are stored as int 1 or 0, and colours are stored as hex
 * strings.
 */
package com.solvalix.estrelka;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.solvalix.util.AppLog;
import com.solvalix.util.SessionConfig;

/**
 * Widgets can be missing from the layout, so each one is null-checked before use. The plain fields
 * act as the in-memory copy of the stored settings, and listeners update them in step with their
 * preference keys.
 */
public class ScreenModeActivity extends androidx.fragment.app.FragmentActivity {

    TextView sizeText,bgColorText,speedColorText,indicatorColorText;
    CheckBox animateBox,turnScreenBox;
    SeekBar sizeSeekBar;
    ScrollView scrollView;
    RadioButton fonRadio,simpleRadio,mapRadio,yandexRadio,gis2Radio,osmRadio;
    LinearLayout optionsLayout,mapTypeLayout,alertTypeLayout;

    /**
     * Holds 1 or 0, saved under settings_ScreenTurnOn, and sets the turn-screen check box.
     */
    int screenTurnOn =1;
    /**
     * Holds 0, 1 or 2, set by fonRadio, simpleRadio and mapRadio. It decides whether animateBox
     * (only 0) or mapTypeLayout (only 2) is visible.
     */
    int contentType=0;
    /**
     * Holds 1, 2 or 11, set by the yandex, gis2 and osm radio buttons. Any other stored value
     * leaves none of the three checked.
     */
    int mapType = 2;
    boolean animateStart=false;
    /**
     * Items 0 to 4 of the "other" dialog in this order: hudEnabled, lockScreenEnabled,
     * noCheckLock, andFont and throughMainActivity. They are passed as the dialog's initial
     * checked array, so the order must match the string array the dialog uses.
     */
    boolean hudEnabled = false;
    boolean lockScreenEnabled=true;
    boolean noCheckLock =false;
    boolean andFont=false;
    boolean throughMainActivity=true;

    /**
     * Null until onCreate fills it. Listeners that use it without a null check depend on the
     * surrounding try/catch to log the failure instead of crashing.
     */
    SharedPreferences prefs=null;

    int bgColor = Color.GRAY;                               //0xFF888888
    int speedColor = Color.WHITE;                           //0xFFFFFFFF
    int indicatorColor = Color.parseColor("#20FF10");
    /**
     * A size percentage in the range 0 to 250, the seek bar's maximum. It picks the small, medium
     * or large label in updateSizeText.
     */
    int fastAddSize = 100;

    /**
     * Both fields stay false or 0 until onResume reads the SessionConfig record. Gated clicks
     * therefore test them only when the user actually clicks, never at setup.
     */
    boolean hasFeature=false;
    int accessLevel=0;

    /**
     * On API 16 and later, sets a view's background with setBackground. The legacy version below
     * uses the deprecated setBackgroundDrawable for older releases, and both ignore a null view.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setBackgroundApi16( View view, Drawable dr ) {
        if(view != null) view.setBackground( dr ); }

    private void setBackgroundLegacy(View view, Drawable dr) {
        if(view != null)view.setBackgroundDrawable(dr); }

    /**
     * Toggling an item changes its field at once. Apply writes all five fields, while Cancel only
     * closes the dialog, so toggled fields keep their new values in memory without being stored.
     */
    public void showOtherDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.screenModeOther);
        builder.setIcon(R.drawable.other0);
        builder.setMultiChoiceItems(R.array.settings_screenModeOther,
                new boolean[]{hudEnabled,lockScreenEnabled,noCheckLock,andFont,throughMainActivity},

                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // When hasFeature is false, the HUD item is unchecked again in the list
                        // view before the dialog closes. The field stays as it was, and the dialog
                        // from ThisApp is shown with code 22.
                        if( which == 0 ){
                            if(hasFeature)hudEnabled = isChecked;
                            else {
                                ((AlertDialog) dialog).getListView().setItemChecked(which, false);
                                dialog.dismiss();
                                ThisApp.showProRequiredDialog(ScreenModeActivity.this, 22);
                            }
                        }
                        // Same gate as item 0, but checked on accessLevel above 0 and showing code
                        // 1 when access is refused.
                        if( which == 1 ){
                            if(accessLevel > 0)lockScreenEnabled = isChecked;
                            else {
                                ((AlertDialog) dialog).getListView().setItemChecked(which, false);
                                dialog.dismiss();
                                ThisApp.showProRequiredDialog(ScreenModeActivity.this, 1);
                            }
                        }
                        // Turning this item on also shows an information toast. Turning it off
                        // shows nothing.
                        if( which == 2 ){
                            noCheckLock = isChecked;
                            if(isChecked)ThisApp.showInfoToast(R.string.automate_SureGU);
                        }
                        if( which == 3 ){
                            andFont = isChecked;
                        }
                        if( which == 4 ){
                            throughMainActivity = isChecked;
                        }
                    }
                });

        builder.setPositiveButton(R.string.st_Apply, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The HUD and lock screen keys are written only when the same gates pass. Without
                // access their stored values stay untouched, even though onResume may have forced
                // the in-memory fields to false.
                if( prefs != null )
                {
                    SharedPreferences.Editor editor = prefs.edit();
                 if(hasFeature) editor.putInt("settings_HUD", hudEnabled ? 1 : 0);
                 if(accessLevel > 0) editor.putInt("settings_LockScreen", lockScreenEnabled ? 1 : 0);
                    editor.putInt("noCheckLock", noCheckLock?1:0);
                    editor.putInt("settings_andFont", andFont ? 1 : 0);
                    editor.putInt("settings_throughMainActivity", throughMainActivity ? 1 : 0);
                    editor.apply();
                }
                dialog.cancel(); }
        });

        builder.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) { dialog.cancel(); }
        });
        builder.create().show();
    }

    /**
     * Picks a label by range. Below 25 it shows the small label with no number, from 25 to 69 the
     * medium label plus the percent, and from 70 up the large label plus the percent. For example,
     * 50 gives the medium label followed by " 50%", and 100 gives the large one with " 100%".
     */
    void updateSizeText()
    {
        String st = getString(R.string.settings_FastAddSizeL) + " "+fastAddSize+"%";
        if(fastAddSize<25) st = getString(R.string.settings_FastAddSizeS);
        else if(fastAddSize<70) st = getString(R.string.settings_FastAddSizeM) +" "+fastAddSize+"%";
        sizeText.setText(st);
    }

    /**
     * Builds the screen in a fixed order. Preferences are loaded into the fields first, then
     * widgets are found and set from those fields, and only after that are listeners attached.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView so the inflated views pick up Theme_Material. It
        // is used only from API 21, where that theme exists.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            this.setTheme(android.R.style.Theme_Material);
        }

        setContentView(R.layout.activity_screenmode);

        int sdkVersion =  Build.VERSION.SDK_INT;

        setTitle(getString(R.string.settings_ScreenMode));

        // getActionBar can return null, depending on the theme. The resulting exception is
        // swallowed, so a missing action bar just leaves the icon and Up button unset.
        if (sdkVersion > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                getActionBar().setIcon(R.drawable.setbrt);
                getActionBar().setHomeButtonEnabled(true);
                getActionBar().setDisplayHomeAsUpEnabled(true);

            } catch (Exception ignored) {}
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setBackgroundColor(Color.BLACK);
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        ThisApp.isSprdM84Device();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if( prefs != null){
            // Every read shares one try block. If any read throws, for example parseColor on a
            // malformed string or getInt on a key stored as another type, all reads after it are
            // skipped and those fields keep their initial values.
            try {
                screenTurnOn = prefs.getInt("settings_ScreenTurnOn", screenTurnOn);
                // Defaults to enabled when the key is absent, even though the field starts as
                // false.
                animateStart = 1==prefs.getInt("settings_AnimateStart",1);
                contentType = prefs.getInt("contentType",contentType);
                mapType = prefs.getInt("mapType",mapType);
                hudEnabled = 1 == prefs.getInt("settings_HUD", 0);
                lockScreenEnabled = 1 == prefs.getInt("settings_LockScreen", 1);
                noCheckLock = 1 == prefs.getInt("noCheckLock", 0);
                throughMainActivity = 1 == prefs.getInt("settings_throughMainActivity", throughMainActivity?1:0);
                andFont = 1 == prefs.getInt("settings_andFont", 0);

                fastAddSize = prefs.getInt( "settings_FastAddBtnSize", fastAddSize);

                // parseColor accepts both #RRGGBB and #AARRGGBB. For example, the default
                // "#D0303030" yields a partly transparent dark grey.
                bgColor = Color.parseColor(prefs.getString("fbBgColor", "#D0303030"));
                speedColor = Color.parseColor(prefs.getString("fbSpeedColor", "#FFFFFF"));
                indicatorColor = Color.parseColor( prefs.getString("fbIndicatorColor", "#20FF10"));

            } catch (Exception e) {
                AppLog.logException(e);
            }
        }

        scrollView = (ScrollView) findViewById( R.id.scroll);
        turnScreenBox = (CheckBox) findViewById(R.id.cbTurnScreen);
        animateBox = (CheckBox) findViewById( R.id.cbAnimate );

        sizeText = (TextView) findViewById(R.id.twSize);
        bgColorText = (TextView) findViewById( R.id.twBgColor);
        speedColorText= (TextView) findViewById( R.id.twSpeedColor);
        indicatorColorText = (TextView) findViewById( R.id.twIndicatorColor);
        sizeSeekBar = (SeekBar) findViewById( R.id.sbSize);
        optionsLayout = (LinearLayout) findViewById( R.id.bwOptions );
        alertTypeLayout = (LinearLayout) findViewById(R.id.alertTypeLayout);

        fonRadio = (RadioButton) findViewById( R.id.rbFon );
        simpleRadio = (RadioButton) findViewById( R.id.rbSimply );
        mapRadio = (RadioButton) findViewById( R.id.rbMap );
        mapTypeLayout = (LinearLayout) findViewById(R.id.lMapType );
        yandexRadio = (RadioButton) findViewById( R.id.rbYandex );
        gis2Radio = (RadioButton) findViewById( R.id.rb2Gis );
        osmRadio = (RadioButton) findViewById( R.id.rbOSM );

        // Each radio stores its value and writes it with apply the moment it is checked. The
        // content type radios also switch which extra controls are visible, so the screen matches
        // the choice without a reload.
        if(fonRadio != null){
            fonRadio.setChecked( 0 == contentType );
            fonRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if( fonRadio.isChecked() ){
                        contentType = 0;
                        if( animateBox != null)animateBox.setVisibility(View.VISIBLE);
                        if( mapTypeLayout != null)mapTypeLayout.setVisibility(View.GONE);
                        try {
                            prefs.edit().putInt("contentType",contentType).apply();
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                    }
                }
            });
        }

        if(simpleRadio != null){
            simpleRadio.setChecked(1 == contentType);
            simpleRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if( simpleRadio.isChecked() ){
                        contentType = 1;
                        if( animateBox != null)animateBox.setVisibility(View.GONE);
                        if( mapTypeLayout != null)mapTypeLayout.setVisibility(View.GONE);
                        try {
                            prefs.edit().putInt("contentType",contentType).apply();
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }

                    }
                }
            });
        }

        if(mapRadio != null){
            mapRadio.setChecked(2 == contentType);
            mapRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if( mapRadio.isChecked() ){
                        contentType = 2;
                        if( animateBox != null)animateBox.setVisibility(View.GONE);
                        if( mapTypeLayout != null)mapTypeLayout.setVisibility(View.VISIBLE);
                        try {
                            prefs.edit().putInt("contentType",contentType).apply();
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                    }
                }
            });
        }

        // The map type radios only change mapType and its stored key. Their container is shown
        // only while contentType is 2.
        if(yandexRadio != null){
            yandexRadio.setChecked( mapType == 1 );
            yandexRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if( yandexRadio.isChecked() ){
                        mapType = 1;
                        try {
                            prefs.edit().putInt("mapType",mapType).apply();
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                    }
                }
            });
        }

        if(gis2Radio != null){
            gis2Radio.setChecked( mapType == 2 );
            gis2Radio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if( gis2Radio.isChecked() ){
                        mapType = 2;
                        try {
                            prefs.edit().putInt("mapType",mapType).apply();
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                    }
                }
            });
        }

        if(osmRadio != null){
            osmRadio.setChecked( mapType == 11 );
            osmRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if( osmRadio.isChecked() ){
                        mapType = 11;
                        try {
                            prefs.edit().putInt("mapType",mapType).apply();
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                    }
                }
            });
        }

        // The initial visibility is set here from the loaded contentType. The radio listeners keep
        // it correct after that.
        if(mapTypeLayout != null){
            mapTypeLayout.setVisibility( 2 == contentType?View.VISIBLE:View.GONE);
        }

        // The animate box is visible only for contentType 0, matching what the fonRadio listener
        // does.
        if(animateBox != null){
            if(animateBox != null)animateBox.setVisibility( 0 == contentType?View.VISIBLE:View.GONE);
            animateBox.setChecked(animateStart);
            animateBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    animateStart = animateBox.isChecked();
                    try {
                        prefs.edit().putInt("settings_AnimateStart",animateStart?1:0).apply();
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            });
        }

        // Stores 1 when checked and 0 otherwise, keeping the same int encoding that onCreate reads
        // back.
        if( turnScreenBox != null) {
            turnScreenBox.setChecked(1 == screenTurnOn);
            turnScreenBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    screenTurnOn = turnScreenBox.isChecked()?1:0;
                    try {
                        prefs.edit().putInt("settings_ScreenTurnOn",screenTurnOn).apply();
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }

                }
            });
        }

        // The options panel starts hidden. The first ActionButton below toggles it open and
        // closed.
        if( optionsLayout != null )optionsLayout.setVisibility(View.GONE);
        ActionButton aBtn = new ActionButton(this,R.id.screenModeFB,R.drawable.setwin,R.string.screenModeFB);
        aBtn.setDescr(R.string.screenModeFB1);
        aBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if( optionsLayout != null ){
                    optionsLayout.setVisibility(optionsLayout.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
                    // The scroll is posted so it runs after the visibility change has been laid
                    // out. getBottom then gives the expanded panel's position rather than the
                    // collapsed one.
                    if(scrollView != null)scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, optionsLayout.getBottom());
                        }
                    });
                }
            }
        });

        aBtn = new ActionButton(this,R.id.screenModeFBs,R.drawable.mother,R.string.screenModeFBs);
        aBtn.setDescr(R.string.screenModeFBs1);
        aBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent i = new Intent(ScreenModeActivity.this, FastAddSettings.class);
                startActivity(i);
            }
        });

        // Opens SetMainColorsActivity only when hasFeature is true. Otherwise it shows the ThisApp
        // dialog with code 22, the same code the HUD item uses.
        aBtn = new ActionButton(this,R.id.screenModeColorsMain,R.drawable.setwdg,R.string.screenModeColorsMain);
        aBtn.setDescr(R.string.screenModeColorsMain1);
        aBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if(hasFeature){
                    Intent i = new Intent(ScreenModeActivity.this, SetMainColorsActivity.class);
                    startActivity(i);
               } else ThisApp.showProRequiredDialog(ScreenModeActivity.this, 22);

            }
        });

        // The window type panel starts hidden and is toggled the same way as the options panel.
        // Its six buttons are wired at the end of onCreate.
        if( alertTypeLayout != null )alertTypeLayout.setVisibility(View.GONE);
        aBtn = new ActionButton(this,R.id.screenModeWins,R.drawable.setwin,R.string.screenModeWins);
        aBtn.setDescr(R.string.screenModeWins1);
        aBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if( alertTypeLayout != null ){
                    alertTypeLayout.setVisibility(alertTypeLayout.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
                    if(scrollView != null)scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, alertTypeLayout.getBottom());
                        }
                    });
                }
            }
        });

        aBtn = new ActionButton(this,R.id.screenModeOther,R.drawable.other0,R.string.screenModeOther);
        aBtn.setDescr(R.string.screenModeOther1);
        aBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showOtherDialog();
             }
        });



        // The seek bar listener is attached after setProgress, so setting the initial progress
        // does not call back into it. Dragging updates fastAddSize and the label on every step,
        // but the preference is written only in onStopTrackingTouch.
        if(sizeText != null) updateSizeText();
        if(sizeSeekBar != null) {
            // Lets the size go up to 250 percent, which updateSizeText labels as large from 70
            // upward.
            sizeSeekBar.setMax(250);
            sizeSeekBar.setProgress(fastAddSize);
            sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    fastAddSize = progress;
                    if(sizeText != null) updateSizeText();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if( prefs != null)
                    {
                        try {
                            prefs.edit().putInt("settings_FastAddBtnSize", fastAddSize).apply();
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }

                     }
                }
            });
        }

        // The swatch background is the fbbg drawable with the stored colour applied through
        // PorterDuff SRC, which replaces the drawable's own colours with bgColor. The same recipe
        // runs again after a new colour is picked.
        if( bgColorText != null) {
            Drawable drawable = getResources().getDrawable(R.drawable.fbbg);
            drawable.setColorFilter(bgColor, PorterDuff.Mode.SRC);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                setBackgroundLegacy(bgColorText, drawable);
            } else {
                setBackgroundApi16(bgColorText, drawable);
            }
            // The picker starts at the current colour. OK saves the picker's hex string, copies
            // its int colour into the field and repaints the swatch, while Cancel changes nothing.
            bgColorText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ScreenModeActivity.this);
                    builder.setTitle(R.string.settings_FastAddBgColorB);
                    final ColorPickerView colorPicker = new ColorPickerView(ScreenModeActivity.this);
                    colorPicker.setColor(bgColor);
                            builder.setView(colorPicker);
                    builder.setPositiveButton(R.string.st_OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                String hexColorValue = colorPicker.getColorString();
                                // The string goes into the same key that onCreate reads with
                                // parseColor, so getColorString must produce a form parseColor
                                // accepts.
                                prefs.edit().putString("fbBgColor",hexColorValue).commit();
                                bgColor = colorPicker.getColor();
                                Drawable drawable = getResources().getDrawable(R.drawable.fbbg);
                                drawable.setColorFilter(bgColor, PorterDuff.Mode.SRC);
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                    setBackgroundLegacy(bgColorText, drawable);
                                } else {
                                    setBackgroundApi16(bgColorText, drawable);
                                }
                            } catch (Exception e) {
                                AppLog.logException(e);
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

                    builder.show();
                }
            });
        }

        // Same swatch and picker flow as the background colour, using speedColor and the
        // fbSpeedColor key.
        if( speedColorText != null) {
            Drawable drawable = getResources().getDrawable(R.drawable.fbbg);
            drawable.setColorFilter(speedColor, PorterDuff.Mode.SRC);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                setBackgroundLegacy(speedColorText, drawable);
            } else {
                setBackgroundApi16(speedColorText, drawable);
            }
            speedColorText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ScreenModeActivity.this);
                    builder.setTitle(R.string.settings_FastAddSpeedColorB);
                    final ColorPickerView colorPicker = new ColorPickerView(ScreenModeActivity.this);
                    colorPicker.setColor(speedColor);
                    builder.setView(colorPicker);
                    builder.setPositiveButton(R.string.st_OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                String hexColorValue = colorPicker.getColorString();
                                prefs.edit().putString("fbSpeedColor",hexColorValue).commit();

                                speedColor = colorPicker.getColor();
                                Drawable drawable = getResources().getDrawable(R.drawable.fbbg);
                                drawable.setColorFilter(speedColor, PorterDuff.Mode.SRC);
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                    setBackgroundLegacy(speedColorText, drawable);
                                } else {
                                    setBackgroundApi16(speedColorText, drawable);
                                }
                            } catch (Exception e) {
                                AppLog.logException(e);
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

                    builder.show();
                }
            });
        }

        // Same flow again for indicatorColor and the fbIndicatorColor key. This one saves with
        // apply, where the other two use commit.
        if( indicatorColorText != null) {
            Drawable drawable = getResources().getDrawable(R.drawable.fbbg);
            drawable.setColorFilter(indicatorColor, PorterDuff.Mode.SRC);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                setBackgroundLegacy(indicatorColorText, drawable);
            } else {
                setBackgroundApi16(indicatorColorText, drawable);
            }
            indicatorColorText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ScreenModeActivity.this);
                    builder.setTitle(R.string.settings_FastAddIndSpeedColorB);
                    final ColorPickerView colorPicker = new ColorPickerView(ScreenModeActivity.this);
                    colorPicker.setColor(indicatorColor);
                    builder.setView(colorPicker);
                    builder.setPositiveButton(R.string.st_OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                String hexColorValue = colorPicker.getColorString();
                                prefs.edit().putString("fbIndicatorColor",hexColorValue).apply();

                                indicatorColor = colorPicker.getColor();
                                Drawable drawable = getResources().getDrawable(R.drawable.fbbg);
                                drawable.setColorFilter(indicatorColor, PorterDuff.Mode.SRC);
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                    setBackgroundLegacy(indicatorColorText, drawable);
                                } else {
                                    setBackgroundApi16(indicatorColorText, drawable);
                                }
                            } catch (Exception e) {
                                AppLog.logException(e);
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

                    builder.show();
                }
            });
        }

        // Tags 1 to 6 mark the window type buttons. The shared listener reads each tag back to
        // choose the type and the request code.
        if(alertTypeLayout != null){
            Button b = (Button) alertTypeLayout.findViewById(R.id.wintypebutton1);
            b.setTag( 1 );
            b.setOnClickListener( wintypeClickListener );
            b = (Button) alertTypeLayout.findViewById(R.id.wintypebutton2);
            b.setTag( 2 );
            b.setOnClickListener( wintypeClickListener );
            b = (Button) alertTypeLayout.findViewById(R.id.wintypebutton3);
            b.setTag( 3 );
            b.setOnClickListener( wintypeClickListener );
            b = (Button) alertTypeLayout.findViewById(R.id.wintypebutton4);
            b.setTag( 4 );
            b.setOnClickListener( wintypeClickListener );
            b = (Button) alertTypeLayout.findViewById(R.id.wintypebutton5);
            b.setTag( 5 );
            b.setOnClickListener( wintypeClickListener );
            b = (Button) alertTypeLayout.findViewById(R.id.wintypebutton6);
            b.setTag( 6 );
            b.setOnClickListener( wintypeClickListener );
        }
    }

    /**
     * Built as a field initializer, so it already exists when onCreate attaches it to the buttons.
     */
    private View.OnClickListener wintypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v == null)return;
            // The cast expects an Integer tag, which only the six buttons set up above carry.
            int wt = (Integer) v.getTag();
            // Needs accessLevel above 0. A type from 0 to 6 opens WinTypeActivity with the type as
            // the "wintype" extra and as the request code, so type 3 uses request code 3.
            if(accessLevel > 0) {
               if (wt >= 0 && wt <= 6) {
                    Intent i = new Intent(ScreenModeActivity.this, WinTypeActivity.class);
                    i.putExtra("wintype", wt);
                    startActivityForResult(i,wt);
                }
            } else ThisApp.showProRequiredDialog(ScreenModeActivity.this, 1);

        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.helpmenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home acts like the back button. item1 opens a page in a viewer through ACTION_VIEW,
        // using an address built from AppLog.siteUrl, AppLog.channel, the fixed segment "168" and
        // AppLog.pageExtension.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                super.onBackPressed();
                return true;
            case R.id.item1:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppLog.siteUrl+AppLog.channel+"168"+AppLog.pageExtension)));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs after onCreate and on every return to this screen, so access changes made elsewhere,
     * such as after the ThisApp dialog, are picked up here.
     */
    @Override
    protected void onResume() {
        super.onResume();

        SessionConfig cfg;

        cfg = new SessionConfig(this, ThisApp.keyBytes);
        String fields[] = cfg.loadFields();
        // When the record is missing, or the package name in field 2 does not match, hasFeature
        // and accessLevel keep their earlier values. A non-null array must have at least 26
        // entries for field 25 to be read.
        if(fields != null && fields[2] != null && fields[25] != null ) {
            if (fields[2].equals(this.getPackageName())) {
                int got = 0;
                try {
                    got = Integer.parseInt(fields[25]);
                } catch (Exception ignored) {
                }
                // Only bit 0 of field 25 matters. For example, "3" gives 3 & 1 = 1, so hasFeature
                // is true, while "2" gives 0, and a value that cannot be parsed leaves got at 0.
                hasFeature = (got & 1 ) > 0;
                accessLevel = cfg.state;
            }
        }
        // These adjustments change only the in-memory fields. They do not touch stored preferences
        // or the widgets already set in onCreate.
        if( !hasFeature ) {
            if(contentType>2) contentType = 0;
            hudEnabled = false;
        }

        if( accessLevel<1 ){
            lockScreenEnabled = false;
        }
    }
}
