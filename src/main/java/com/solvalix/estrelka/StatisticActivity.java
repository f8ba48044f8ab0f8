/*
 * Shows the records kept by TrackStore as a list, one row per record, and lets the user clear them
 * or toggle a stored on/off flag. onCreate builds a SimpleAdapter from readRecords() and
 * getFieldNames(), pairing each field name with a row view id in order. A custom ViewBinder then
 * formats each value by the id of the view it lands in. The flag lives in the "statEnable" int
 * preference behind the checkbox. Clearing goes through a confirmation dialog that calls
 * clearStats() and then recreate(), so the list is rebuilt from the store rather than edited in
 * place.
 */
package com.solvalix.estrelka;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import com.solvalix.util.AppLog;
import com.solvalix.util.TrackStore;

public class StatisticActivity extends Activity {

	SharedPreferences	preferences;

	TrackStore		statisticsStore;

	/**
	 * The casts in each case expect Integer for radar type, speed, limit speed and distance, Long
	 * for time and Double for latitude and longitude; any other boxed type throws
	 * ClassCastException.
	 */
	private class StatisticViewBinder implements SimpleAdapter.ViewBinder {

		@Override
		public boolean setViewValue(View view, Object data, String paramString) {

			int viewId = view.getId();

			double latitude;

			double longitude;

			switch (viewId) {

				case R.id.statitemspeed:

					int spVal = (Integer) data;
					// Resetting to transparent first matters because list rows are reused, so a
					// row whose speed is zero must not keep the spbkg background from an earlier
					// row.
					try {
						((TextView) view).setBackgroundColor(Color.TRANSPARENT);
						if (spVal > 0) {
							((TextView) view).setBackgroundResource(R.drawable.spbkg);
							((TextView) view).setText(String.valueOf(spVal));
						} else {
							((TextView) view).setText("");
						}
					} catch (Exception e) {
						AppLog.logException(e);
					}
					return true; // Quando retornado True é indicado que a view foi ligada ao data.

				case R.id.statitemRspeed:

					((TextView) view).setText(String.valueOf(((Integer) data).intValue()));
					return true; // Quando retornado True é indicado que a view foi ligada ao data.

				case R.id.statitemradar:

					try {
						int typeValue = (Integer) data;
						// A recycled row keeps no icon of an earlier row.
						((ImageView) view).setBackgroundColor(Color.TRANSPARENT);
						// The lookup goes through the application object, so the application
						// context must be a ThisApp; any exception is logged and the cell is left
						// transparent.
						RadarInfo ri = ((ThisApp) getApplicationContext()).helper.getType(typeValue);

						if (ri != null && view != null) {
							int ico = ri.getIconRes();
							// A non-positive icon id leaves the cell without an icon.
							if (ico > 0) {
								((ImageView) view).setBackgroundColor(Color.TRANSPARENT);
								((ImageView) view).setBackgroundResource(ico);
							}
						}
					} catch (Exception e) {
						AppLog.logException(e);
					}

					return true; // Quando retornado True é indicado que a view foi ligada ao data.

				case R.id.statitemTm:

					TextView dateView = (TextView) StatisticActivity.this.findViewById(R.id.upointitemTm);

					long tmVal = (long) data;

					TextView timeView = (TextView) view;

					// A zero timestamp hides the view with GONE, so the row collapses instead of
					// showing an empty line; a positive epoch-millisecond value is shown and
					// formatted with the pattern below.
					if (tmVal > 0) {
						timeView.setVisibility(View.VISIBLE);
						timeView.setText(DateFormat.format("dd.MM.yyyy в HH:mm", tmVal).toString());
					} else {
						timeView.setText("");
						timeView.setVisibility(View.GONE);
					}
					return true;

				case R.id.statitemDist:

					int dstm = (int) data;

					TextView distView = (TextView) view;

					// For example, 250 is shown as "250м", while 0 or a negative value leaves the
					// cell empty.
					if (dstm > 0) {
						distView.setText(String.format("%dм", dstm));
					} else {
						distView.setText("");
					}

					return true;

				case R.id.statitemLat:
					// Rounded to four decimals, so 55.751244 becomes "55.7512"; String.format uses
					// the default locale, so the decimal separator may be a comma.
					latitude = (double) data;
					((TextView) view).setText(String.format("%.4f", latitude));
					return true; // Quando retornado True é indicado que a view foi ligada ao data.

				case R.id.statitemLng:

					longitude = (double) data;
					((TextView) view).setText(String.format("%.4f", longitude));
					return true; // Quando retornado True é indicado que a view foi ligada ao data.

			}

			return false;  // Quando retornado False é indicado que a view não foi ligada ao data mas deve ser ligada usando o SimpleAdapter.
		}
	}

	SimpleAdapter	adapter;

	ListView	listView;

	CheckBox	startDisCheckbox;

	/**
	 * The dialog cannot be dismissed by back or an outside touch. OK clears every stored record
	 * and restarts the activity, so onCreate reads the now-empty store. Cancel only closes the
	 * dialog.
	 */
	void confirmClearAll() {

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		String alert = getString(R.string.db_statDelAllSummary);

		builder.setMessage(alert).setCancelable(false).setTitle(R.string.db_statDelAllTitle).setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton(getString(R.string.st_OK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						if (statisticsStore != null) { statisticsStore.clearStats(); }
						recreate();
					}
				})
				.setNegativeButton(getString(R.string.st_Cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		final AlertDialog dialog = builder.create();

		dialog.show();

	}

	/**
	 * notifyDataSetChanged only redraws from the list the adapter already holds; it does not read
	 * the store again.
	 */
	void refreshAdapter() {
		if (adapter != null) { adapter.notifyDataSetChanged(); }

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The theme is set before setContentView so that the layout inflates with it.
		if (Build.VERSION.SDK_INT >= 21) { setTheme(android.R.style.Theme_Material); }

		setContentView(R.layout.statlist);

		if (Build.VERSION.SDK_INT > 14) {
			// Any failure in configuring the action bar is ignored, and the default bar stays as
			// it is.
			try {
				getActionBar().setIcon(R.drawable.minfo);
				getActionBar().setHomeButtonEnabled(true);
				getActionBar().setDisplayHomeAsUpEnabled(true);
			} catch (Exception e) {
			}

		}

		setTitle(getString(R.string.stattitle));

		if (Build.VERSION.SDK_INT >= 21) {
			getWindow().getDecorView().setBackgroundColor(0xFF000000);
			getWindow().setNavigationBarColor(0xFF000000);
		}

		try {
			preferences = PreferenceManager.getDefaultSharedPreferences(this);
		} catch (Exception e) {
		}

		statisticsStore = new TrackStore(this);

		// The field names and the id array are matched by position, so field i is bound to view i;
		// their order must stay in step.
		adapter = new SimpleAdapter(this, // Contexto do Activity
				statisticsStore.readRecords(), R.layout.statlistitem, statisticsStore.getFieldNames(),

				new int[] { // IDs de acesso aos campos
						R.id.statitemradar, R.id.statitemspeed, R.id.statitemRspeed, R.id.statitemLat, R.id.statitemLng, R.id.statitemTm, R.id.statitemDist });

		adapter.setViewBinder(new StatisticViewBinder());

		listView = (ListView) findViewById(R.id.stlist);

		if (listView != null)
			if (adapter != null) { listView.setAdapter(adapter); }

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
			}
		});

		((ImageButton) findViewById(R.id.statClearButton)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				confirmClearAll();

			}
		});

		this.startDisCheckbox = (CheckBox) findViewById(R.id.statEnable);

		// Defaults to 0 when the key is absent, so the box starts unchecked on first launch.
		int statEnable = preferences.getInt("statEnable", 0);

		startDisCheckbox.setChecked(statEnable > 0);

		startDisCheckbox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Unchecking opens the clear dialog, but the flag is saved at once without waiting
				// for the answer; after Cancel the records remain and the box stays unchecked.
				if (!startDisCheckbox.isChecked()) confirmClearAll();

				preferences.edit().putInt("statEnable", startDisCheckbox.isChecked() ? 1 : 0).apply();
			}
		});

	}

	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.helpmenu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case R.id.item1:
				// The help item opens a page in the browser whose address is built from AppLog
				// parts.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppLog.siteUrl + AppLog.channel + "165" + AppLog.pageExtension)));
				return true;

			// The home arrow behaves like the back button.
			case android.R.id.home:
				super.onBackPressed();
				return true;

			default:
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onResume() {

		super.onResume();
		// Redraws the rows whenever the activity comes back to the foreground.
		refreshAdapter();
	}

}
