/*
 * Builds a settings screen for three location flags: use only GPS, disable the GPS dialog, and
 * mock location. Each is kept as a 0/1 integer in the default shared preferences. onCreate loads
 * the three values into fields and shows them on checkboxes. Each click stores 1 or 0 straight
 * away. The mock location box is hidden unless it is already set or the reveal button is pressed.
 * The menu gives a help page and back navigation.
 */
package com.solvalix.d;

import android.app.Activity;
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
import android.widget.Button;
import android.widget.CheckBox;

import com.solvalix.estrelka.R;
import com.solvalix.util.AppLog;

public class OtherGPSActivity extends Activity{
    CheckBox useOnlyGpsBox, disableGpsDialogBox, mockLocationBox;
    Button showMoreButton;
    SharedPreferences prefs= null;
    /**
     * All three fields start at 0, and that 0 is also the default when a preference key is
     * missing.
     */
    int useOnlyGps=0, disableGpsDialog=0, mockLocation=0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            this.setTheme(android.R.style.Theme_Material);

        setContentView(R.layout.other_gps);

        this.setTitle(getString(R.string.other_gps_title));

        try {
            this.getActionBar().setIcon(R.drawable.gps);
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
                // Passing the current field value as the default means a missing key leaves the
                // flag off. A type mismatch is logged and leaves the remaining fields at 0.
                useOnlyGps = prefs.getInt("settings_UseOnlyGps",useOnlyGps);
                disableGpsDialog = prefs.getInt("settings_DisableGpsDialog",disableGpsDialog);
                mockLocation = prefs.getInt("settings_Mock",mockLocation);
            } catch (Exception e) { AppLog.logException(e);}

        useOnlyGpsBox= findViewById(R.id.use_only_gps_check);
        // Any stored value above 0 counts as checked, so a stored 2 also shows as checked but is
        // saved back as 1 after the next click.
        useOnlyGpsBox.setChecked(useOnlyGps>0);
        useOnlyGpsBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                useOnlyGps = useOnlyGpsBox.isChecked()?1:0;
                if (prefs != null) prefs.edit().putInt("settings_UseOnlyGps", useOnlyGps).apply();
            }
        });

        disableGpsDialogBox= findViewById(R.id.disable_gps_dialog_check);
        disableGpsDialogBox.setChecked(disableGpsDialog>0);
        disableGpsDialogBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableGpsDialog = disableGpsDialogBox.isChecked() ? 1 : 0;
                if (prefs != null) prefs.edit().putInt("settings_DisableGpsDialog", disableGpsDialog).apply();
            }
        });

        mockLocationBox=findViewById(R.id.mock_check);
        // The mock option shows only when it is already enabled. Once the user turns it off, it is
        // hidden again on the next launch.
        mockLocationBox.setVisibility(mockLocation>0?View.VISIBLE:View.GONE);
        mockLocationBox.setChecked(mockLocation>0);
        mockLocationBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mockLocation = mockLocationBox.isChecked() ? 1 : 0;
                if (prefs != null) prefs.edit().putInt("settings_Mock", mockLocation).apply();
            }
        });

        // Reveals the hidden mock location option
        showMoreButton= findViewById(R.id.show_more_button);
        showMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Revealing the box is not stored, so visibility resets to the saved flag when the
                // activity is created again.
                if (mockLocationBox!=null) mockLocationBox.setVisibility(View.VISIBLE);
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
        // The help item opens the same web page as the doze screen, built from the AppLog fields
        // and page id "165".
        if (id== R.id.item1) {
            Intent browse = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse(AppLog.siteUrl + AppLog.channel + "165" + AppLog.pageExtension));
            startActivity(browse);
            return true;
        }
        // The home arrow acts as the back button.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
