package com.solvalix.estrelka;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.solvalix.util.AppLog;
import com.solvalix.util.SpeedcamData;

/**
 * Settings hub: one ActionButton row for each settings screen. Opened by the main screen and, with
 * mustStart, by the quick-add screen, which stops the GPS service first.
 */
public class SettingsActivity extends Activity {

	void addRow(int rowId, int iconRes, int titleRes, int descrRes, final Class<?> screen) {
		ActionButton item = new ActionButton(this, rowId, iconRes, titleRes);
		item.setDescr(descrRes);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingsActivity.this, screen));
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setTheme(android.R.style.Theme_Material);
		}
		setContentView(R.layout.activity_settings);
		setTitle(getString(R.string.settingsTitle));
		try {
			getActionBar().setIcon(R.drawable.ic_settings_black_24dp);
			getActionBar().setHomeButtonEnabled(true);
			getActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception ignored) {
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().getDecorView().setBackgroundColor(Color.BLACK);
			getWindow().setNavigationBarColor(Color.BLACK);
		}

		addRow(R.id.setAudio, R.drawable.setaud, R.string.audiotitle, R.string.settingsAudioSummary, AudioActivity.class);
		addRow(R.id.setVoices, R.drawable.setvoi, R.string.settings_Voices, R.string.settingsVoicesSummary, VoicePacketActivity.class);
		addRow(R.id.setAutomate, R.drawable.setaut, R.string.settings_Auto, R.string.settingsAutoSummary, AutomateActivity.class);
		addRow(R.id.setMoto, R.drawable.other1, R.string.settings_Moto, R.string.settingsMotoSummary, MotoActivity.class);
		addRow(R.id.setScreenMode, R.drawable.setbrt, R.string.settings_ScreenMode, R.string.settingsScreenModeSummary, ScreenModeActivity.class);
		addRow(R.id.setSaveSettings, R.drawable.mset, R.string.settings_SaveSettingsShort, R.string.settingsSaveSummary, SaveSettingsActivity.class);
		addRow(R.id.setOther, R.drawable.other1, R.string.settings_Other, R.string.settingsOtherSummary, OtherSettingsActivity.class);
		addRow(R.id.setDB, R.drawable.dbs, R.string.radardbtitle, R.string.settingsDBSummary, DBActivity.class);
	}

	@Override
	public void finish() {
		// As in ObjectsActivity: a caller that stopped the GPS service asks with mustStart for it to
		// be started again when this screen closes.
		Intent intent = getIntent();
		if (!SpeedcamData.serviceRunning && intent != null && intent.getBooleanExtra("mustStart", false)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForegroundService(new Intent(this, GPSService.class));
			} else {
				startService(new Intent(this, GPSService.class));
			}
		}
		super.finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.helpmenu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				super.onBackPressed();
				return true;
			case R.id.item1:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppLog.siteUrl + AppLog.channel + "165" + AppLog.pageExtension)));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
