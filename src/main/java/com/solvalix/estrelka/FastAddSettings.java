/*
 * Lets the user pick 2 to 5 columns for the fast-add button grid and stores the choice as
 * fb_numcols in the default shared preferences. Below the choice it shows a FastButtonGrid built
 * with 2 as its last argument. The grid is rebuilt from the current display size each time the
 * choice changes and on every resume. Each rebuild replaces the previous table in the container.
 */
package com.solvalix.estrelka;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentActivity;

import com.solvalix.util.AppLog;

public class FastAddSettings extends FragmentActivity {


    SharedPreferences prefs = null;

    RadioGroup radioGroup;
    FastButtonGrid panel;
    LinearLayout container;
    /**
     * Stays 3 when the preference is absent or cannot be read as an int.
     */
    int numCols = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            setTheme(android.R.style.Theme_Material);
        }
        setContentView(R.layout.fastaddsettings);
        setTitle(getString(R.string.fastaddtitle));
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        try {
            getActionBar().setIcon(R.drawable.mother);
            getActionBar().setHomeButtonEnabled(true);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception ignored) {  }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setBackgroundColor(Color.BLACK);
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // SharedPreferences.getInt throws if fb_numcols holds a value of another type. The
        // exception is logged and the default of 3 is kept.
        try {
            numCols = prefs.getInt("fb_numcols", numCols);
        } catch (Exception ex) {
            AppLog.logException(ex);
        }

        radioGroup = this.findViewById(R.id.rg1);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        container =  findViewById(R.id.tbl);
        panel = new FastButtonGrid(this, metrics.widthPixels, metrics.heightPixels, 2);
        container.addView(panel.getTable());

        // A stored value outside 2 to 5 leaves no radio button checked.
        radioGroup.clearCheck();
        if(numCols==2) radioGroup.check(R.id.radio0);
        if(numCols==3) radioGroup.check(R.id.radio1);
        if(numCols==4) radioGroup.check(R.id.radio2);
        if(numCols==5) radioGroup.check(R.id.radio3);

        // Registered after the initial check, so restoring the saved choice does not write it back
        // or rebuild the grid.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radio0) numCols = 2;
                if (checkedId == R.id.radio1) numCols = 3;
                if (checkedId == R.id.radio2) numCols = 4;
                if (checkedId == R.id.radio3) numCols = 5;

                if (prefs != null)
                    try {
                        // commit writes synchronously, so the new value is stored before the grid
                        // is rebuilt just below.
                        prefs.edit().putInt("fb_numcols", numCols).commit();
                        panel = null;
                        // The old table is removed first so the container holds only the new grid.
                        container.removeAllViews();
                        DisplayMetrics metrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        panel = new FastButtonGrid(FastAddSettings.this, metrics.widthPixels, metrics.heightPixels, 2);
                        container.addView(panel.getTable());
                    } catch (Exception ex) {
                        AppLog.logException(ex);
                    }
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
        int itemId = item.getItemId();
        if (itemId == R.id.item1) {
            Intent myIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://app-help.example/a168.htm"));
            startActivity(myIntent);
            return true;
        } else if (itemId == android.R.id.home) {
            // The home button in the action bar behaves like Back.
            super.onBackPressed();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Runs on every resume, including the first, so it replaces the grid built in onCreate and
        // any earlier one. A failure is logged and leaves the container as it was at that point.
        try {
            panel = null;
            container.removeAllViews();
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            panel = new FastButtonGrid(this, metrics.widthPixels, metrics.heightPixels, 2);
            container.addView(panel.getTable());
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
        super.onResume();
    }
}
