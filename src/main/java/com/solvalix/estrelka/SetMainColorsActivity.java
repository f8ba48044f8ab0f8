/*
 * Lets the user choose the colours of the main screen and previews them on two example panels from
 * the setclrmw layout. onCreate applies the window theme, decides from the SessionConfig fields
 * whether colour editing is unlocked, wires a themes button and nine colour buttons, and then
 * paints the preview from the default shared preferences. Each colour button opens a picker with
 * its own code from 1001 to 1009 and passes this activity as the listener. The picked colour
 * therefore comes back through onProgress, which repaints only the matching preview views. The
 * themes dialog writes all nine colour keys at once and repaints every preview view, and while
 * locked every button shows the pro-required dialog instead.
 */
package com.solvalix.estrelka;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.solvalix.util.AppLog;
import com.solvalix.util.SessionConfig;

public class SetMainColorsActivity extends androidx.fragment.app.FragmentActivity  implements ProgressListener {


    /**
     * Receives a picked colour as an ARGB int. code is the one the picker was opened with
     * (1001–1009), and any other code is ignored. Each code recolours only the preview views for
     * its own setting, and each view is null-checked on its own.
     */
    @Override
    public void onProgress(int code,int val) {
        // Each code has its own independent if, so one call runs at most one branch and leaves
        // every other preview view as it was.
        if (code == 1001) {
            if (example1Layout != null)  example1Layout.setBackgroundColor(val);
            if (example2Layout != null)  example2Layout.setBackgroundColor(val);
        }
        if (code == 1002) {
            if (ex1ImageView != null)  ex1ImageView.setColorFilter(val);
        }
        if (code == 1003) {
            if (ex1TitleView != null)  ex1TitleView.setTextColor(val);
        }
        if (code == 1004) {
            if (ex1SummaryView != null)  ex1SummaryView.setTextColor(val);
        }
        if (code == 1005) {
            if (ex2RadarView != null)  ex2RadarView.setTextColor(val);
        }
        if (code == 1006) {
            if (ex2DescrView != null)  ex2DescrView.setTextColor(val);
        }
        if (code == 1007) {
            if (ex2DistView != null)  ex2DistView.setTextColor(val);
        }
        if (code == 1008) {
            if (ex2SpeedView != null && ex2KmhView != null && ex2ImageView != null && ex2Image1View != null && ex2StopView != null) {
                ex2SpeedView.setTextColor(val);
                ex2KmhView.setTextColor(val);
                ex2ImageView.setColorFilter(val);
                ex2Image1View.setColorFilter(val);
                ex2StopView.setTextColor(val);
            }
        }
        if (code == 1009) {
            if (ex2IndicatorView != null)   ex2IndicatorView.setBackgroundColor(val);
        }

    }

    /**
     * Preview views are looked up in onCreate after setContentView. Any id that is missing from
     * the layout leaves its field null, which is why every writer null-checks each view.
     */
    RelativeLayout example1Layout;
    RelativeLayout example2Layout;

    TextView ex1TitleView;
    TextView ex1SummaryView;
    ImageView ex1ImageView;

    /**
     * The second example panel. Its speed, km/h and stop texts and both of its images share one
     * colour, and its indicator is coloured through its background rather than its text.
     */
    TextView ex2RadarView;
    TextView ex2DescrView;
    ImageView ex2ImageView;
    TextView ex2IndicatorView;
    TextView ex2DistView;
    TextView ex2SpeedView;
    TextView ex2KmhView;
    TextView ex2StopView;
    ImageView ex2Image1View;


    /**
     * The order matters: the theme is set before setContentView so that the layout inflates with
     * it, and the views are found before the buttons and the initial preview use them.
     */
    @Override
        public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

            int apiVersion = android.os.Build.VERSION.SDK_INT;
            if (apiVersion >= Build.VERSION_CODES.LOLLIPOP)  this.setTheme(android.R.style.Theme_Material);

            setContentView(R.layout.setclrmw);

            this.setTitle(getString(R.string.maincolorstitle));

            // getActionBar() can return null for this activity's theme. The catch swallows the
            // resulting exception, so the screen still opens, just without the icon and the up
            // arrow.
            if (apiVersion > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

                try  {

                    getActionBar().setIcon(R.drawable.setbrt);
                    getActionBar().setHomeButtonEnabled(true);
                    getActionBar().setDisplayHomeAsUpEnabled(true);
                }
                catch (Exception e) { }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().getDecorView().setBackgroundColor(Color.BLACK);
                getWindow().setNavigationBarColor(Color.BLACK);
            }

            // colour settings are only available when bit 0 of field 25 is set for this package
            SessionConfig  config =  new SessionConfig(SetMainColorsActivity.this, ThisApp.keyBytes);
            // unlocked stays false unless the fields are loaded, entries 2 and 25 are present, and
            // entry 2 matches this package name.
            String[] fields = config.loadFields();
            if (fields != null && fields[2] != null && fields[25] != null  &&
                    fields[2].equals(SetMainColorsActivity.this.getPackageName())) {
                int unlockFileds = 0;
                // A non-numeric entry 25 leaves the value at 0, which means locked. For example,
                // "3" gives 3 & 1 = 1 and unlocks, while "2" gives 2 & 1 = 0 and stays locked.
                try  { unlockFileds = Integer.parseInt(fields[25]);  } catch (Exception e) {}
                this.unlocked =  (unlockFileds & 1) > 0;

            }


            // Raises the shared static flag on MainScreenController. This class only ever sets it
            // and never clears it.
            MainScreenController.colorsScreenOpened = true;

            example1Layout = findViewById(R.id.example1);
            example2Layout = findViewById(R.id.example2);

            ex1TitleView  = findViewById(R.id.ex1Title);
            ex1SummaryView  = findViewById(R.id.ex1Summary);
            ex1ImageView = findViewById(R.id.ex1Image);

            ex2RadarView  = findViewById(R.id.ex2Radar);
            ex2DescrView = findViewById(R.id.ex2Descr);
            ex2ImageView = findViewById(R.id.ex2Image);
            ex2Image1View = findViewById(R.id.ex2Image1);
            ex2IndicatorView = findViewById(R.id.ex2Indicator);
            ex2DistView = findViewById(R.id.ex2Dist);
            ex2SpeedView = findViewById(R.id.ex2Speed);
            ex2KmhView = findViewById(R.id.ex2kmh);
            ex2StopView = findViewById(R.id.ex2Stop);

            // The themes button and the nine colour buttons below are each bound to a view id in
            // the layout and get their own click listener. Every listener reads unlocked at click
            // time and falls back to the same pro-required dialog when it is false.
            this.themesItem = new ActionButton(this,R.id.themes,R.drawable.palett,R.string.mainThemes);
            this.themesItem.setDescr(R.string.mainThemesSummary);
            this.themesItem.setTextColor(Color.YELLOW);
            this.themesItem.setDescrColor(Color.YELLOW);
            this.themesItem.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (unlocked) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(SetMainColorsActivity.this);
                        builder.setTitle(R.string.mainThemes);
                        builder.setIcon(R.drawable.setwin1);
                        builder.setItems(R.array.settings_ThemesItems, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Each variable starts at the MainScreenController default for its
                                // key. A list index other than 0 or 1 therefore writes all nine
                                // defaults back, which resets the colours. For example, which = 2
                                // stores defaultBgColor under colorMainBG, highlightColor under
                                // colorMainTxtSpeed, and so on.
                                String colorMainIndicator = MainScreenController.overlayColor;
                                String colorMainBG = MainScreenController.defaultBgColor;
                                String colorMainText = MainScreenController.defaultTextColor;
                                String colorMainDescr = MainScreenController.defaultDescrColor;
                                String MainTxtRadar = MainScreenController.defaultTextColor;
                                String MainTxtRadarDescr = MainScreenController.defaultDescrColor;
                                String colorMainTxtSpeed = MainScreenController.highlightColor;
                                String colorMainIcon = MainScreenController.defaultIconColor;
                                String colorMainTxtDist = MainScreenController.accentColor;

                                // Theme 0 overrides all nine values with fixed colours: a light
                                // background with dark text.
                                if (which == 0) {
                                    colorMainBG = "#FDFDFD";
                                    colorMainText = "#070707";
                                    colorMainIndicator = "#7f7f7f";
                                    MainTxtRadar = "#000000";
                                    colorMainTxtDist = "#000000";
                                    // In theme 0 the description and the radar description share
                                    // one grey.
                                    MainTxtRadarDescr = MainTxtRadarDescr = colorMainDescr = "#505050";
                                    colorMainIcon = "#FC3737";
                                    colorMainTxtSpeed = "#FC3737";
                                }
                                // Theme 1 also overrides all nine values, this time with a dark
                                // background and light text.
                                if (which == 1) {
                                    colorMainBG = "#2A2A2A";
                                    colorMainIcon = "#D5D7D3";
                                    colorMainDescr = "#BBBBBB";
                                    MainTxtRadarDescr = "#C7C7C7";
                                    colorMainTxtDist = "#FFC577";
                                    colorMainTxtSpeed = "#57FF57";
                                    colorMainIndicator = "#33FFCC";
                                    colorMainText = "#FEFEFE";
                                    MainTxtRadar = "#FEFEFE";
                                }

                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SetMainColorsActivity.this);

                                // One try covers both the save and the repaint. Color.parseColor
                                // throws IllegalArgumentException on a string it cannot read, and
                                // the catch only logs it.
                                try {

                                    SharedPreferences.Editor e = prefs.edit();

                                    e.putString("colorMainBG", colorMainBG);
                                    e.putString("colorMainIcon", colorMainIcon);
                                    e.putString("colorMainText", colorMainText);
                                    e.putString("colorMainDescr", colorMainDescr);
                                    e.putString("colorMainTxtRadar", MainTxtRadar);
                                    e.putString("colorMainTxtRadarDescr", MainTxtRadarDescr);
                                    e.putString("colorMainTxtDist", colorMainTxtDist);
                                    e.putString("colorMainTxtSpeed", colorMainTxtSpeed);
                                    e.putString("colorMainIndicator", colorMainIndicator);
                                    // commit() writes synchronously before any parsing happens, so
                                    // the chosen theme is stored even if a later parseColor throws
                                    // and the rest of the preview is left unpainted.
                                    e.commit();

                                    if (example1Layout != null) example1Layout.setBackgroundColor(Color.parseColor(colorMainBG));
                                    if (example2Layout != null)  example2Layout.setBackgroundColor(Color.parseColor(colorMainBG));
                                    if (ex1TitleView != null)  ex1TitleView.setTextColor(Color.parseColor(colorMainText));
                                    if (ex1SummaryView != null)  ex1SummaryView.setTextColor(Color.parseColor(colorMainDescr));
                                    if (ex1ImageView != null) ex1ImageView.setColorFilter(Color.parseColor(colorMainIcon));

                                    // The speed colour also tints both example images and the km/h
                                    // and stop texts, the same grouping that onProgress uses for
                                    // code 1008.
                                    if (ex2ImageView != null) ex2ImageView.setColorFilter(Color.parseColor(colorMainTxtSpeed));
                                    if (ex2Image1View != null) ex2Image1View.setColorFilter(Color.parseColor(colorMainTxtSpeed));
                                    if (ex2RadarView != null)  ex2RadarView.setTextColor(Color.parseColor(MainTxtRadar));
                                    if (ex2DescrView != null)  ex2DescrView.setTextColor(Color.parseColor(MainTxtRadarDescr));
                                    if (ex2IndicatorView != null)   ex2IndicatorView.setBackgroundColor(Color.parseColor(colorMainIndicator));
                                    if (ex2DistView != null)  ex2DistView.setTextColor(Color.parseColor(colorMainTxtDist));
                                    if (ex2SpeedView != null) ex2SpeedView.setTextColor(Color.parseColor(colorMainTxtSpeed));
                                    if (ex2KmhView != null) ex2KmhView.setTextColor(Color.parseColor(colorMainTxtSpeed));
                                    if (ex2StopView != null)  ex2StopView.setTextColor(Color.parseColor(colorMainTxtSpeed));

                                }
                                catch (Exception e) {
                                    AppLog.logException(e);
                                }
                                return;

                            }
                        });

                        // Cancel only closes the dialog and changes neither the preferences nor
                        // the preview.
                        builder.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        });

                        builder.create().show();
                    }
                    else {
                        // Reached when the SessionConfig check in onCreate did not set unlocked.
                        ThisApp.showProRequiredDialog(SetMainColorsActivity.this,22);
                    }
                }
            });

            // Background colour: the picker gets code 1001, preference key colorMainBG and the
            // default background. Its result arrives in onProgress as code 1001, which repaints
            // both example panels.
            this.bgColorItem = new ActionButton(this,R.id.clrBG,R.drawable.palett,R.string.colorMainBG);
            this.bgColorItem.setDescr(R.string.colorMainBGSummary);

            this.bgColorItem.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (unlocked) {
                        ThisApp.showColorPickerSimple(SetMainColorsActivity.this,  1001, R.string.colorMainBG, "colorMainBG", MainScreenController.defaultBgColor, SetMainColorsActivity.this);
                    }
                    else {
                        ThisApp.showProRequiredDialog(SetMainColorsActivity.this, 22);
                    }
                }
            });


            // Icon colour: code 1002 and key colorMainIcon. onProgress tints only the first
            // example's image with the result.
            this.iconColorItem = new ActionButton(this,R.id.clrIcons,R.drawable.palett,R.string.colorMainIcon);
            this.iconColorItem.setDescr(R.string.colorMainIconSummary);
            this.iconColorItem.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                        if (unlocked) {
                            ThisApp.showColorPickerSimple(SetMainColorsActivity.this,  1002, R.string.colorMainIcon, "colorMainIcon", MainScreenController.defaultIconColor, SetMainColorsActivity.this);
                        }
                        else {
                            ThisApp.showProRequiredDialog(SetMainColorsActivity.this,22);
                        }
                }
            });

            // Text colour: code 1003 and key colorMainText. onProgress recolours the first
            // example's title.
            this.textColorItem = new ActionButton(this,R.id.clrTxt,R.drawable.palett,R.string.colorMainText);
            this.textColorItem.setDescr(R.string.colorMainTextSummary);
            this.textColorItem.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                        if (unlocked) {
                            ThisApp.showColorPickerSimple(SetMainColorsActivity.this,  1003, R.string.colorMainText, "colorMainText", MainScreenController.defaultTextColor, SetMainColorsActivity.this);
                        }
                        else {
                            ThisApp.showProRequiredDialog(SetMainColorsActivity.this,22);
                        }
                }
            });


            // Description colour: code 1004 and key colorMainDescr. onProgress recolours the first
            // example's summary.
            this.descrColorItem = new ActionButton(this,R.id.clrDescr,R.drawable.palett,R.string.colorMainDescr);
            this.descrColorItem.setDescr(R.string.colorMainDescrSummary);
            this.descrColorItem.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                        if (unlocked) {
                            ThisApp.showColorPickerSimple(SetMainColorsActivity.this,  1004, R.string.colorMainDescr, "colorMainDescr", MainScreenController.defaultDescrColor, SetMainColorsActivity.this);
                        }
                        else {
                            ThisApp.showProRequiredDialog(SetMainColorsActivity.this,22);
                        }
                }
            });


            // Radar text colour: code 1005 and key colorMainTxtRadar. It uses defaultTextColor as
            // its default, the same fallback as the themes dialog and the initial preview.
            this.radarTextColorItem = new ActionButton(this,R.id.clrTxtRadar,R.drawable.palett,R.string.colorTxtRadar);
            this.radarTextColorItem.setDescr(R.string.colorTxtRadarSummary);
            this.radarTextColorItem.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                        if (unlocked) {
                            ThisApp.showColorPickerSimple(SetMainColorsActivity.this,  1005, R.string.colorTxtRadar, "colorMainTxtRadar", MainScreenController.defaultTextColor, SetMainColorsActivity.this);
                        }
                        else {
                            ThisApp.showProRequiredDialog(SetMainColorsActivity.this,22);
                        }
                }
            });

            // Radar description colour: code 1006 and key colorMainTxtRadarDescr. onProgress
            // recolours the second example's description.
            this.radarDescrColorItem = new ActionButton(this,R.id.clrTxtRadarDescr,R.drawable.palett,R.string.colorTxtRadarDescr);
            this.radarDescrColorItem.setDescr(R.string.colorTxtRadarDescrSummary);
            this.radarDescrColorItem.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                        if (unlocked) {
                            ThisApp.showColorPickerSimple(SetMainColorsActivity.this,  1006, R.string.colorTxtRadarDescr, "colorMainTxtRadarDescr", MainScreenController.defaultDescrColor, SetMainColorsActivity.this);
                        }
                        else {
                            ThisApp.showProRequiredDialog(SetMainColorsActivity.this,22);
                        }
                }
            });

            this.distColorItem = new ActionButton(this,R.id.clrTxtDist,R.drawable.palett,R.string.colorTxtDist);
            this.distColorItem.setDescr(R.string.colorTxtDistSummary);
            this.distColorItem.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (unlocked) {
                        ThisApp.showColorPickerSimple(SetMainColorsActivity.this,  1007, R.string.colorTxtDist, "colorMainTxtDist", MainScreenController.accentColor, SetMainColorsActivity.this);
                    }
                    else {
                        ThisApp.showProRequiredDialog(SetMainColorsActivity.this,22);
                    }
                }
            });

            this.speedColorItem = new ActionButton(this,R.id.clrTxtSpeed,R.drawable.palett,R.string.colorTxtSpeed);
            this.speedColorItem.setDescr(R.string.colorTxtSpeedSummary);
            this.speedColorItem.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                        if (unlocked) {
                            ThisApp.showColorPickerSimple(SetMainColorsActivity.this,  1008, R.string.colorTxtSpeed, "colorMainTxtSpeed", MainScreenController.defaultIconColor, SetMainColorsActivity.this);
                        }
                        else {
                            ThisApp.showProRequiredDialog(SetMainColorsActivity.this,22);
                        }
                }
            });

            // Indicator colour: code 1009 and key colorMainIndicator. onProgress sets the result
            // as the indicator's background.
            this.indicatorColorItem = new ActionButton(this,R.id.clrIndicator,R.drawable.palett,R.string.colorIndicator);
            this.indicatorColorItem.setDescr(R.string.colorIndicatorSummary);
            this.indicatorColorItem.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                        if (unlocked) {
                            ThisApp.showColorPickerSimple(SetMainColorsActivity.this,  1009, R.string.colorIndicator, "colorMainIndicator", MainScreenController.overlayColor, SetMainColorsActivity.this);
                        }
                        else {
                            ThisApp.showProRequiredDialog(SetMainColorsActivity.this,22);
                        }
                }
            });


            // Paints the preview from the stored colours. Each key falls back on its own to its
            // MainScreenController default when it has never been saved.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SetMainColorsActivity.this);

            try {
                int colorMainBG = Color.parseColor(prefs.getString("colorMainBG", MainScreenController.defaultBgColor));
                int colorMainIcon = Color.parseColor(prefs.getString("colorMainIcon", MainScreenController.defaultIconColor));
                int colorMainText = Color.parseColor(prefs.getString("colorMainText", MainScreenController.defaultTextColor));
                int colorMainDescr = Color.parseColor(prefs.getString("colorMainDescr", MainScreenController.defaultDescrColor));
                int MainTxtRadar = Color.parseColor(prefs.getString("colorMainTxtRadar", MainScreenController.defaultTextColor));
                int MainTxtRadarDescr = Color.parseColor(prefs.getString("colorMainTxtRadarDescr", MainScreenController.defaultDescrColor));
                int colorMainTxtDist = Color.parseColor(prefs.getString("colorMainTxtDist",MainScreenController.accentColor));
                int colorMainTxtSpeed = Color.parseColor(prefs.getString("colorMainTxtSpeed", MainScreenController.defaultIconColor));
                int colorMainIndicator = Color.parseColor(prefs.getString("colorMainIndicator", MainScreenController.overlayColor));

                if (example1Layout != null) example1Layout.setBackgroundColor(colorMainBG);
                if (example2Layout != null)  example2Layout.setBackgroundColor(colorMainBG);
                if (ex1TitleView != null)  ex1TitleView.setTextColor(colorMainText);
                if (ex1SummaryView != null)  ex1SummaryView.setTextColor(colorMainDescr);
                if (ex1ImageView != null) ex1ImageView.setColorFilter(colorMainIcon);

                if (ex2ImageView != null) ex2ImageView.setColorFilter(colorMainTxtSpeed);
                if (ex2Image1View != null) ex2Image1View.setColorFilter(colorMainTxtSpeed);
                if (ex2RadarView != null)  ex2RadarView.setTextColor(MainTxtRadar);
                if (ex2DescrView != null)  ex2DescrView.setTextColor(MainTxtRadarDescr);
                if (ex2IndicatorView != null)   ex2IndicatorView.setBackgroundColor(colorMainIndicator);
                if (ex2DistView != null)  ex2DistView.setTextColor(colorMainTxtDist);
                if (ex2SpeedView != null) ex2SpeedView.setTextColor(colorMainTxtSpeed);
                if (ex2KmhView != null) ex2KmhView.setTextColor(colorMainTxtSpeed);
                if (ex2StopView != null)  ex2StopView.setTextColor(colorMainTxtSpeed);
            }
            catch (Exception e) {
                AppLog.logException(e);

            }
		}


    ActionButton themesItem = null;

    ActionButton bgColorItem = null;
    ActionButton iconColorItem = null;
    ActionButton textColorItem = null;
    ActionButton descrColorItem = null;
    ActionButton radarTextColorItem = null;
    ActionButton radarDescrColorItem = null;
    ActionButton distColorItem = null;
    ActionButton speedColorItem = null;
    ActionButton indicatorColorItem = null;
    /**
     * False until onCreate proves the unlock bit. Every button listener reads it, and only
     * onCreate ever sets it.
     */
    boolean unlocked = false;

    /**
     * Adds the help menu and then lets the superclass contribute its own items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.helpmenu, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem itm) {

        switch (itm.getItemId()) {
            // The up arrow in the action bar acts like the back button and closes this screen.
            case android.R.id.home:
                super.onBackPressed();
                return true;

            // Opens a help page in the browser through ACTION_VIEW. Its address is built from the
            // AppLog site, channel and extension parts with a fixed page number.
            case R.id.item1:

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppLog.siteUrl+AppLog.channel+"168"+AppLog.pageExtension));
                startActivity(browserIntent);
                return true;

            default:
                // Any other item is left to the superclass.
                return super.onOptionsItemSelected(itm);
        }
    }
}
