/*
 * Builds a screen of settings and utility entries, each an ActionButton bound to a view id in the
 * activity layout and given an icon, a title, a description and usually a click handler. onCreate
 * sets the theme before setContentView, then wires the entries. Some open other activities or
 * system screens, three open a check dialog tied to a preference key string, one writes a flag to
 * the default SharedPreferences, and one stops GPSService and ends the process. The options menu
 * adds up navigation and a help page opened through an ACTION_VIEW intent.
 */
package com.solvalix.estrelka;

import android.app.Activity;
import android.content.ActivityNotFoundException;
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
import android.widget.Toast;

import com.solvalix.util.AppLog;
import com.solvalix.util.Dialogs;
import com.solvalix.util.GPSActivity;

@SuppressWarnings("deprecation")
public class OtherSettingsActivity extends Activity {

	/**
	 * Default shared preferences, assigned in onCreate once the activity has a context.
	 */
	SharedPreferences prefs = null;
    /**
     * These four entries are kept as fields, while the other entries live only as locals inside
     * onCreate.
     */
    ActionButton batteryItem = null;
    ActionButton dozeItem = null;
    ActionButton  gpsOnlyItem =null;
    ActionButton  gpsDialogItem=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

		// setTheme has to run before setContentView so the layout is inflated with the Material
		// theme; on older releases the manifest theme stays in effect.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
			setTheme(android.R.style.Theme_Material);
		}
	
	    setContentView(R.layout.activity_othersettings);
	    
	    setTitle(getString(R.string.settings_Other));

		// Runs only above ICE_CREAM_SANDWICH, and any exception (for example a null action bar
		// under a theme without one) is swallowed so the screen still opens.
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			try{
				getActionBar().setIcon(R.drawable.other1);
				getActionBar().setHomeButtonEnabled(true);
				getActionBar().setDisplayHomeAsUpEnabled(true);
			}catch (Exception ee){}
		}

		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
			// Black window background and navigation bar, on Lollipop and later, where
			// setNavigationBarColor exists.
			getWindow().getDecorView().setBackgroundColor(Color.BLACK);
			getWindow().setNavigationBarColor(Color.BLACK);
		}

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		
		// Entries are built after setContentView, each with a view id from R.id plus an icon and a
		// title resource.
		ActionButton gpsItem = new ActionButton(this, R.id.otherGPS, R.drawable.gps, R.string.other_gpsLog);
		gpsItem.setDescr(R.string.other_gpsLogSummary);
		gpsItem.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OtherSettingsActivity.this, GPSActivity.class); 
				startActivity(intent);
			}
		});

		ActionButton newVerItem = new ActionButton(this, R.id.cmdNewVer,R.drawable.other1, R.string.other_cmdNewVer);
		newVerItem.setDescr(R.string.other_cmdNewVerSum);
		// This entry gets a title and description but is hidden with GONE and given no click
		// handler.
		newVerItem.setVisibility(View.GONE);

		ActionButton mailItem = new ActionButton(this, R.id.settingsMsgToDev,R.drawable.email, R.string.mailToDeveloper_Title);
		mailItem.setDescr(R.string.mailToDeveloper_Summary);
		mailItem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OtherSettingsActivity.this, DeveloperActivity.class); 
				startActivity(intent);
			}
		});

		ActionButton trackOnceItem  = new ActionButton(this, R.id.othertrackOnce,R.drawable.gpx, R.string.other_trackOnce);
		trackOnceItem.setDescr(R.string.other_trackOnceSummary);
		trackOnceItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
		    	try {
					// Stores trackOnce = 1 with apply, which commits to memory at once and writes
					// to disk in the background; the toast then confirms. Any exception is only
					// printed.
					PreferenceManager.getDefaultSharedPreferences(OtherSettingsActivity.this).edit().putInt("trackOnce", 1).apply();
					ThisApp.showToastText(R.drawable.infod,getString(R.string.maintitle), getString(R.string.other_trackOnceMessage), Toast.LENGTH_LONG);
		    	} catch (Exception e) { e.printStackTrace(); }
			}
		});

		ActionButton statItem = new ActionButton(this, R.id.otherStat, R.drawable.setaut, R.string.stattitle);
        statItem.setDescr(R.string.other_StatSummary);
		statItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OtherSettingsActivity.this, StatisticActivity.class); 
				startActivity(intent);
			}
		});

        batteryItem = new ActionButton(this, R.id.settingBattery, R.drawable.setbat, R.string.settings_Battery);
        batteryItem.setDescr(R.string.settings_BatterySummary);
		batteryItem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passes the preference key settings_Battery with title, item text and icon
				// resources and a trailing int of 1, where the two GPS entries below pass 0.
				Dialogs.showCheckDialog(OtherSettingsActivity.this , R.string.settings_Battery,R.string.settings_BatteryItems0, R.drawable.setbat, "settings_Battery", 1);
			}
		});

        dozeItem = new ActionButton(this, R.id.settingDoze, R.drawable.setbat, R.string.settings_Doze);
        dozeItem.setDescr(R.string.settings_DozeD);
        // Hidden below Marshmallow, where ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS does not
        // exist; the handler repeats the version check because the listener is attached either
        // way.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M) dozeItem.setVisibility(View.GONE);
        dozeItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                    Intent intent = new Intent();
                    // Opens the system list of battery optimisation exemptions; the two long
                    // toasts are queued after startActivity returns, so they appear over that
                    // system screen.
                    intent.setAction(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    startActivity(intent);
                    ThisApp.showToastText(R.drawable.infod,"", getString(R.string.settings_DozeDT), Toast.LENGTH_LONG);
					ThisApp.showToastText(R.drawable.infod,"", getString(R.string.settings_DozeDT1), Toast.LENGTH_LONG);
                }
            }
        });

        gpsOnlyItem = new ActionButton(this, R.id.settingUseOnlyGps, R.drawable.maddobj, R.string.settings_UseOnlyGps);
        gpsOnlyItem.setDescr(R.string.settings_UseOnlyGps1);
		gpsOnlyItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
					// Same dialog pattern keyed on settings_UseOnlyGps, reusing the description
					// resource as the dialog's item text.
					Dialogs.showCheckDialog(OtherSettingsActivity.this , R.string.settings_UseOnlyGps,R.string.settings_UseOnlyGps1, R.drawable.maddobj, "settings_UseOnlyGps", 0);
			}
		});

        gpsDialogItem = new ActionButton(this, R.id.settingDisableGpsDialog, R.drawable.setwin, R.string.settings_DisableGpsDialog);
        gpsDialogItem.setDescr(R.string.settings_DisableGpsDialog1);
        gpsDialogItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
					// Same pattern keyed on settings_DisableGpsDialog, again reusing the
					// description resource as item text.
					Dialogs.showCheckDialog(OtherSettingsActivity.this , R.string.settings_DisableGpsDialog,R.string.settings_DisableGpsDialog1, R.drawable.setwin, "settings_DisableGpsDialog", 0);
            }
        });

		ActionButton aboutItem = new ActionButton(this, R.id.cmdAbout3, R.drawable.help, R.string.miAbout);
		aboutItem.setDescr(getString(R.string.miAboutSummary));
		aboutItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the program's web page in whatever app handles ACTION_VIEW for that
				// address.
				Intent intent = new Intent(Intent.ACTION_VIEW,	Uri.parse("https://developer.example/estrelka.htm"));
				startActivity(intent);
			}
		});

		ActionButton rateItem = new ActionButton(this, R.id.cmdAbout4, R.drawable.star, R.string.miRate);
		rateItem.setDescr(getString(R.string.miRateSummary));
		rateItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				// Tries the market: scheme first, built from getPackageName so the link follows
				// the id of the installed package.
				browserIntent.setData(Uri.parse("market://details?id="+ getPackageName()));
				// success stays false if either catch runs: ActivityNotFoundException (no app
				// handles market:) is ignored silently, while any other exception is logged
				// through AppLog.
				boolean success = false;
				try {
					startActivity(browserIntent);
					success = true;
				} catch (ActivityNotFoundException e) {
				} catch (Exception e1) {
					AppLog.logException(e1);
				}
				// No market app available: fall back to the web store page
				if(!success){
					// The same intent is reused with an https store address; if that launch also
					// fails, a toast reports that the store could not be reached.
					browserIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id="+ getPackageName()));
					try {
						startActivity(browserIntent);
					}catch (Exception e){
						ThisApp.showToastText(R.drawable.infod, getString(R.string.maintitle), getString(R.string.st_CantConnectMarket), Toast.LENGTH_LONG);
					}
				}
			}
		});

		ActionButton demoItem = new ActionButton(this, R.id.demo, R.drawable.mother, R.string.other_Test1);
		demoItem.setDescr(R.string.other_Test1Summary);
		demoItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				try {
					// Only shows a message; no setting is changed.
					ThisApp.showToastText(R.drawable.infod,getString(R.string.maintitle), getString(R.string.other_demoMessage), Toast.LENGTH_LONG);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		ActionButton confItem = new ActionButton(this, R.id.conf, R.drawable.help, R.string.conf);
		confItem.setDescr(getString(R.string.confSummary));
		confItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OtherSettingsActivity.this, ConfActivity.class);
				startActivity(intent);
			}
		});

		ActionButton killall = new ActionButton(this, R.id.otherkillAll, R.drawable.del,R.string.other_killAll);
		killall.setDescr(R.string.other_killAllSummary);
		killall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Stop the GPS service, then terminate the whole process
				Intent serviceIntent = new Intent(OtherSettingsActivity.this, GPSService.class);
				stopService(serviceIntent);
				// killProcess ends this process at once, so no later lifecycle callbacks of this
				// activity run; stopService is called first so the service stop is requested
				// before the process goes.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates helpmenu; its item1 entry is handled in onOptionsItemSelected.
		getMenuInflater().inflate(R.menu.helpmenu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) { 
		case android.R.id.home:
			// The home icon enabled in onCreate arrives here and behaves like the back key.
			super.onBackPressed();
			return true;
		case R.id.item1:
			// The help address is concatenated from AppLog.siteUrl, AppLog.channel, the literal
			// 165 and AppLog.pageExtension.
			Intent intent = new Intent(Intent.ACTION_VIEW,	Uri.parse(AppLog.siteUrl + AppLog.channel+"165"+AppLog.pageExtension));
			startActivity(intent);
			return true;
		}
		// Items not matched above fall through to the default handling.
		return super.onOptionsItemSelected(item);
	}

}
