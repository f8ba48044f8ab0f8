/*
 * Shows two checkboxes backed by integer preferences in the default SharedPreferences,
 * "objopt_onlyRated" and "objopt_sayPossible", where 1 means checked and 0 unchecked. onCreate
 * loads both values and sets the boxes from them, and each click writes the new value back at
 * once. While onlyRated is 1 the second box and its hint are hidden, and updateVisibility applies
 * that rule after loading and after each click on the first box.
 */
package com.solvalix.util;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solvalix.estrelka.R;

public class ObjOptActivity extends Activity {

    TextView hintView;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.helpmenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // The help item opens a page address built from AppLog fields; the Up arrow acts as Back.
        if (itemId == R.id.item1) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                         Uri.parse(AppLog.siteUrl+AppLog.channel+"168"+ AppLog.pageExtension)));
            return true;
        }
        if (itemId == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    CheckBox onlyRatedBox, sayPossibleBox;
    SharedPreferences prefs = null;
    /**
     * Stored as ints rather than booleans; without a saved value onlyRated defaults to 0 and
     * sayPossible to 1.
     */
    int onlyRated = 0;

    /**
     * Hides the sayPossible box and its hint while onlyRated is 1; views that were not found are
     * skipped.
     */
    private void updateVisibility() {
        if (sayPossibleBox!=null)
            sayPossibleBox.setVisibility(onlyRated==0 ? View.VISIBLE: View.GONE);
        if (hintView!=null)
            hintView.setVisibility(onlyRated==0 ? View.VISIBLE: View.GONE);
    }

    int sayPossible = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setTheme runs before setContentView so the Material theme applies to the inflated
        // layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setTheme(android.R.style.Theme_Material);
        }
        setContentView(R.layout.objopt);
        setTitle(getString(R.string.objopttitle));
        try {
            getActionBar().setIcon(R.drawable.mobjset);
            getActionBar().setHomeButtonEnabled(true);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {}
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setBackgroundColor(Color.BLACK);
            getWindow().setNavigationBarColor(Color.BLACK);
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs != null) {
            // getInt throws ClassCastException if a key holds another type; the exception is
            // logged and the defaults stay in place.
            try {
                onlyRated = prefs.getInt("objopt_onlyRated", onlyRated);
                sayPossible = prefs.getInt("objopt_sayPossible", sayPossible);
            } catch (Exception e) {AppLog.logException(e);}
        }
        hintView = (TextView) findViewById(R.id.sayPossibleHint);
        onlyRatedBox = (CheckBox) findViewById(R.id.onlyRatedCheck);
        if (onlyRatedBox !=null) {
            onlyRatedBox.setChecked(onlyRated==1);
            onlyRatedBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onlyRated = onlyRatedBox.isChecked() ? 1 : 0;
                    // apply writes to disk asynchronously, while the in-memory field is what
                    // updateVisibility reads right after.
                    prefs.edit().putInt("objopt_onlyRated", onlyRated).apply();
                    updateVisibility();
                }
            });
        }
        sayPossibleBox = (CheckBox) findViewById(R.id.sayPossibleCheck);
        if (sayPossibleBox!=null) {
            sayPossibleBox.setChecked(sayPossible==1);
            sayPossibleBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sayPossible = sayPossibleBox.isChecked() ? 1 : 0;
                    prefs.edit().putInt("objopt_sayPossible", sayPossible).apply();
                }
            });
        }
        // Runs once after both views are bound so the initial visibility matches the loaded
        // onlyRated value.
        updateVisibility();
    }
}
