/*
 * Builds a settings screen with two switches: battery optimization and skipping the doze check.
 * Both are kept as 0/1 integers in the default shared preferences. onCreate reads both values and
 * shows them on checkboxes. Each click on a checkbox updates its field and writes the new value
 * back. A button opens a dialog that leads to the system battery optimization list. The doze
 * widgets stay hidden until the doze flag is already set or the reveal button is pressed. The
 * options menu opens a help page, and the home arrow acts as back.
 */
package com.solvalix.d;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solvalix.estrelka.R;
import com.solvalix.util.AppLog;

public class OtherDozeActivity extends Activity{
    CheckBox batteryCheckBox, dozeCheckBox;
    Button showDozeButton, settingsButton;
    TextView batteryInfoView, dozeInfoView;
    SharedPreferences prefs= null;
    boolean batteryOptimizationEnabled=true;
    boolean skipDozeCheck=false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView, so the layout is inflated with the Material
        // theme on Lollipop and newer.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            this.setTheme(android.R.style.Theme_Material);

        setContentView(R.layout.other_doze);

        this.setTitle(getString(R.string.other_doze_title));

        // getActionBar can return null when the theme has no action bar. The catch lets the screen
        // open without the icon and up arrow in that case.
        try {
            this.getActionBar().setIcon(R.drawable.setbat);
            this.getActionBar().setHomeButtonEnabled(true);
            this.getActionBar().setDisplayHomeAsUpEnabled(true);
        }catch(Exception e){}

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.getWindow().getDecorView().setBackgroundColor(Color.BLACK);
            this.getWindow().setNavigationBarColor(Color.BLACK);
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs!=null)
            try {
                // A missing key gives the battery option on (default 1) and the doze skip off
                // (default 0). Any stored value other than 1 reads as false. If a key holds
                // another type, getInt throws; the error is logged and both fields keep their
                // initial values.
                batteryOptimizationEnabled = prefs.getInt("settings_Battery",1) == 1;
                skipDozeCheck = prefs.getInt("noCheckDoze",0)==1;
            } catch (Exception e) { AppLog.logException(e);}

        batteryCheckBox= findViewById(R.id.battery_check);
        batteryCheckBox.setChecked(batteryOptimizationEnabled);
        batteryCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isChecked already reflects the toggle when onClick runs. The field and the
                // stored value both follow it, and apply writes in the background.
                batteryOptimizationEnabled = batteryCheckBox.isChecked();
                if (prefs != null) prefs.edit().putInt("settings_Battery", (batteryOptimizationEnabled ? 1 : 0)).apply();
            }
        });

        settingsButton= findViewById(R.id.battery_settings_button);

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog asks before the app hands the user over to system settings. Only the
                // positive button leaves the app.
                AlertDialog.Builder dlg = new AlertDialog.Builder(OtherDozeActivity.this);
                dlg.setTitle(R.string.battery_dialog_title);
                dlg.setMessage(R.string.battery_dialog_message);
                dlg.setIcon(R.drawable.setbat);
                dlg.setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                        // Before Android 6.0 no screen handles this action.
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                        }
                    }
                });
                // Cancel closes the dialog and does nothing else.
                dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                dlg.create().show();
            }
        });

        batteryInfoView= findViewById(R.id.doze_info_text1);
        dozeInfoView= findViewById(R.id.doze_info_text2);
        // Both info texts follow the stored doze flag, as the checkbox below does. A user who has
        // already turned the skip on sees the widgets each time the screen opens.
        batteryInfoView.setVisibility(skipDozeCheck? View.VISIBLE:View.GONE);
        dozeInfoView.setVisibility(skipDozeCheck? View.VISIBLE:View.GONE);

        dozeCheckBox= findViewById(R.id.no_check_doze_check);
        dozeCheckBox.setVisibility(skipDozeCheck? View.VISIBLE:View.GONE);
        dozeCheckBox.setChecked(skipDozeCheck);
        dozeCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipDozeCheck = dozeCheckBox.isChecked();
                // Unchecking stores 0, but the widgets stay visible until the activity is created
                // again.
                if (prefs != null)  prefs.edit().putInt("noCheckDoze", (skipDozeCheck ?1:0) ).apply();
            }
        });

        // Reveals the hidden doze options
        showDozeButton=findViewById(R.id.show_more_button);
        showDozeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The reveal is not stored, so on the next onCreate the widgets again follow the
                // saved flag.
                batteryInfoView.setVisibility(View.VISIBLE);
                dozeInfoView.setVisibility(View.VISIBLE);
                dozeCheckBox.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.helpmenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The help item opens, with ACTION_VIEW, a web address built from AppLog fields and the
        // page id "165".
        if (id== R.id.item1) {
            Intent browse = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse(AppLog.siteUrl + AppLog.channel + "165" + AppLog.pageExtension));
            startActivity(browse);
            return true;
        }
        // The home arrow runs the normal back handling, which returns to the previous screen.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
