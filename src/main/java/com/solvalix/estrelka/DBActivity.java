/*
 * Shows the state of the locally cached camera database (object count, data date, last load date,
 * version line) and lets the user start a download, clear the cache, or pick what to load. The
 * load choice is a bit field kept in preferences under "db_Type": the low three bits pick the base
 * (0, 1, 4, 5 or 6), and bit 8 adds a local txt/igo file whose name is kept under
 * "db_FileForLoad". The main button first starts an importLoader, and onResult either starts an
 * UpdateTask with the returned address or shows the shop dialog. The task reports through
 * onProgress on the UI thread; when it finishes, the dialog closes, loadTask is cleared and the
 * activity is recreated. A running task is handed across configuration changes and reattached in
 * onCreate.
 */
package com.solvalix.estrelka;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.solvalix.util.AppLog;
import com.solvalix.util.ProgressListener;
import com.solvalix.util.SessionConfig;
import com.solvalix.util.SpeedcamData;
import com.solvalix.util.SyncClient;
import com.solvalix.util.UpdateTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class DBActivity extends FragmentActivity
		implements ProgressListener, ResultCallback
{
	/**
	 * Calls stop() on the running task and hands it to the next instance, which reads it back with
	 * getLastCustomNonConfigurationInstance in onCreate and calls setListener on it. With no task,
	 * null is handed over and the new instance starts idle.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		if (loadTask != null)
		{
			loadTask.stop();
			return loadTask;
		}
		return null;
	}

	void showShopDialog()
	{
		// Posted to the UI thread so it can be called from a callback such as onResult without
		// touching views off that thread.
		this.runOnUiThread(new Runnable()
		{
			public void run()
			{
				LayoutInflater inflater = DBActivity.this.getLayoutInflater();
				LinearLayout linearLayout = (LinearLayout)inflater.inflate(R.layout.shopdirect, null);
				android.widget.EditText key = (android.widget.EditText)linearLayout.findViewById(R.id.key);
				android.widget.TextView twKeyTitle = (android.widget.TextView)linearLayout.findViewById(R.id.twKeyTitle);
				android.widget.TextView twSummary = (android.widget.TextView)linearLayout.findViewById(R.id.twSummary);

				try
				{
					// The saved "promo" value is filled in, although the key field is hidden a few
					// lines further on.
					String promo = DBActivity.this.prefs.getString("promo", "");
					if (key != null) key.setText(promo);
				}
				catch (Exception e) { AppLog.logException(e); }

				AlertDialog.Builder builder = new AlertDialog.Builder(DBActivity.this);
				builder.setTitle(R.string.st_AutoregTitle);
				builder.setIcon(R.drawable.reg);
				builder.setView(linearLayout);
				twSummary.setText(R.string.dbShopDialogSummaryMarket);
				key.setVisibility(android.view.View.GONE);
				twKeyTitle.setVisibility(android.view.View.GONE);

				// Neutral opens the shop; negative cancels and starts a load with an empty
				// address, the same path as the fallback in the main button handler.
				builder.setNeutralButton(R.string.shop_Btn,new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int whichButton){ShopLauncher.openShop(DBActivity.this);}});
				builder.setNegativeButton(R.string.shop_LiteTitle,new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int whichButton){dialog.cancel(); startLoad("");}});
				// Closes any progress dialog and refreshes the info lines before the shop dialog
				// appears.
				setProgressMessageDismiss();
				builder.create().show();
			}
		});
	}

	/**
	 * Turns a progress report into dialog text. Op 2 stores result as the server figure, which
	 * then prefixes each later message while it is above zero. For example, op 2 with result 3
	 * gives "Server: 3" plus the preparing text, and op 4 with result 120 then gives "Server: 3"
	 * plus the downloading text and " 120 kb".
	 */
	void showLoadStatus(int op, int result)
	{
		String resStr = "";
		// op 6: loading finished, result holds the status code
		if (op == 6)
		{
			switch (result)
			{
				case SyncClient.OK:
					ThisApp.showToastText(R.drawable.infod, "", getString(R.string.db_LoadStatusOK), Toast.LENGTH_LONG);
					break;

				case SyncClient.ALREADY_RUNNING:
					ThisApp.showToastFromResources(R.drawable.erricon, R.string.st_Error, R.string.db_inProcError, Toast.LENGTH_LONG);
					break;

				case SyncClient.NO_CONNECTION:
					ThisApp.showToastFromResources(R.drawable.erricon, R.string.st_Error, R.string.st_NoConnectionError, Toast.LENGTH_LONG);
					break;

				case SyncClient.DOWNLOAD_ERROR:
					ThisApp.showToastFromResources(R.drawable.erricon, R.string.st_Error, R.string.st_LoadFromInternetError1, Toast.LENGTH_LONG);
					break;

				case SyncClient.STOP_SERVICE:
					ThisApp.showToastFromResources(R.drawable.erricon, R.string.st_Error, R.string.st_NeedStopServiceError, Toast.LENGTH_LONG);
					break;
			}
            // Every final result code reaches scheduleDbLoad, including codes the switch does not
            // list, which show no toast.
            ThisApp.scheduleDbLoad(result);
			setProgressMessageDismiss();
			// Clearing loadTask lets startLoad create a new task later.
			loadTask = null;
			// Runs on the UI thread, because showLoadStatus is only reached through onProgress.
			// After 700 ms the activity is rebuilt so every view reflects the freshly loaded data.
			new Handler().postDelayed(recreateRunnable, 700);
			return;
		}

		if (op == 2) serverProgress = result;
		if (serverProgress > 0) resStr = getString(R.string.db_LoadStatusServer) + ": " + serverProgress + "\n";

		switch (op)
		{
		case 2:
			resStr += getString(R.string.db_LoadStatusPreparing);
			break;

		case 4:
			resStr = resStr + getString(R.string.db_LoadStatusDownloading);
			if (result > 0) resStr = resStr + " " + result + " kb";
			break;

		case 5:
			resStr = resStr + getString(R.string.db_LoadStatusProcessing);
			if (result > 0) resStr = resStr + " " + result + " kb";
			break;

		default:
			resStr = resStr + getString(R.string.db_LoadStatusWait);
		}

		setProgressMessage(resStr);
	}

	/**
	 * Non-null while a load is in progress; startLoad refuses to create a second task while it is
	 * set.
	 */
	UpdateTask loadTask = null;
	android.widget.TextView infoCount,infoDbDate,infoLastLoad, infoVersion;
	boolean isPro = false;
	/**
	 * Text used when a progress dialog is created; when it is empty, a default "loading..." text
	 * is put in its place.
	 */
	String progressMessage = "";
	android.app.ProgressDialog progressDialog;
	SpeedcamData dbStore;
	RadioGroup optionsGroup;
	RadioButton radioMain,radioMainC,radioSC,radioSCm,radioEm;
	RelativeLayout optionsGroupLayout;
	ActionButton mainButton,optionsButton;
	ImageButton fileButton;
	CheckBox plusFileCheck;
	String fileForLoad = "";
	/**
	 * Low three bits select the base and bit 8 adds the local file; the default 4 is the main base
	 * without a file.
	 */
	int loadType = 4;
	View.OnClickListener radioListener = null;
	SharedPreferences prefs = null;
	/**
	 * Last value reported with op 2; it stays set for later messages of this instance.
	 */
	int serverProgress = 0;
    /**
     * Started by the main button and stopped and released in onResult, on a new click, or in
     * onDestroy.
     */
    TelemetryCollector importLoader;

    /**
     * Lists the files in the app's external files directory whose extension is txt or igo,
     * ignoring case, and preselects the saved file. A name with no dot is checked as a whole,
     * because lastIndexOf gives -1 and substring starts at 0.
     */
    void showFilePicker()
	{
		final ArrayList<String> data = new ArrayList<>(5);
		int chosen = -1, cnt = 0;
		File exDir = this.getExternalFilesDir(null);
		if (exDir != null && exDir.exists())
		{
			File[] sources = exDir.listFiles();

			for (int i=0; i<sources.length; i++)
			{
				String txt = sources[i].getName();
				String ext = txt.substring(txt.lastIndexOf(".") + 1,txt.length());
				if (ext.equalsIgnoreCase("txt") || ext.equalsIgnoreCase("igo"))
				{
					data.add(txt);
					// chosen stays -1 when no listed file matches, which leaves the list with
					// nothing checked.
					if (txt.equalsIgnoreCase(fileForLoad)) chosen = data.indexOf(txt);
					cnt++;
				}
			}

			if (cnt > 0)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.db_TxtDB);
				builder.setIcon(R.drawable.open);
				builder.setSingleChoiceItems(data.toArray(new String[0]), chosen, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int item)
					{
						// A tap only records the file when the user is pro; otherwise the choice
						// becomes empty.
						fileForLoad = ((item >= 0 && item < data.size()) && isPro)?(data.get(item)):("");
					}
				});
				builder.setPositiveButton(R.string.st_OK, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int item)
					{
						if (!isPro) fileForLoad = "";
						// Only OK writes the choice to preferences and refreshes the button
						// summary.
						prefs.edit().putString("db_FileForLoad", fileForLoad).apply();
						dialog.dismiss();
						updateLoadSummary();
					}
				});
				builder.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int item) { dialog.cancel(); }
				});
				builder.create().show();
			}
			else ThisApp.showToastText(R.drawable.erricon, "", String.format(getString(R.string.db_NoFilesForLoad), exDir.getAbsolutePath()), Toast.LENGTH_LONG);
		}
		else ThisApp.showToastText(R.drawable.erricon, "", this.getString(R.string.db_NoExtDir), Toast.LENGTH_LONG);
	}

	/**
	 * Reads the session fields with ThisApp.keyBytes. The result is true only when the third field
	 * equals this package name and the session state is positive; a null field array gives false.
	 */
	public static boolean isPro(Context context)
	{
        SessionConfig sc = new SessionConfig(context, ThisApp.keyBytes);
		String[] conf = sc.loadFields();
		return conf != null && conf[2] != null && conf[2].equals(context.getPackageName()) && sc.state > 0;
	}

	/**
	 * Every path that closes the dialog also refreshes the info lines, so counts and dates follow
	 * each load or cancel.
	 */
	void setProgressMessageDismiss()
	{
		if (progressDialog != null) progressDialog.dismiss();
		progressDialog = null;
		refreshInfo();
	}

	void updateLoadSummary()
	{
		// Unregistered users are pinned to type 0 here; the change is not written to preferences.
		if (!isPro) loadType = 0;// for unregistered version
		String summary = "";
		// Only 1, 4, 5 and 6 have their own text, so 0, 2, 3 and 7 all show the default base name.
		// For example, 12 & 7 = 4 gives the main base, and bit 8 in 12 then appends the file name.
		switch (loadType & 7)
		{
			default:
				summary = getString(R.string.db_BazaSCm);
				break;

			case 1:
				summary = getString(R.string.db_BazaSC);
				break;

			case 4:
				summary = getString(R.string.db_BazaMain);
				break;

			case 5:
				summary = getString(R.string.db_BazaMainC);
				break;

			case 6:
				summary = getString(R.string.db_BazaEm);
				break;
		}

		if ((loadType & 8) > 0)
		{
			// The file is named only when bit 8 is set and a file name is stored.
			if (fileForLoad != null && fileForLoad.length() > 0) summary += " " + getString(R.string.db_BazaPlusFile).toLowerCase() + " " + fileForLoad;
		}

		if (fileButton != null) fileButton.setVisibility(((loadType & 8) > 0)?(View.VISIBLE):(View.GONE));
		mainButton.setDescr(Html.fromHtml(getString(R.string.db_LoadDBSummary) + "<br>" + getString(R.string.db_LoadDBDescr) + ": <font color=#FFFF10>" + summary + "</font>"));
	}

	/**
	 * Opens a fresh SpeedcamData just to read totalCount and lastUpdate, then frees it and drops
	 * the reference, so each call reflects the current cache.
	 */
	public void refreshInfo()
	{

		long lastLoadTime = PreferenceManager.getDefaultSharedPreferences(this).getLong("db_LastLoad", 0);
		long curTime = System.currentTimeMillis();
		long weekStart = curTime - 7 * 24 * 60 * 60 * 1000;
		// The 90L keeps the arithmetic in long: 90 days is 7,776,000,000 ms, past the int range,
		// while 7 days (604,800,000 ms) still fits in an int.
		long tip = curTime - 90L * 24 * 60 * 60 * 1000;

		String infostr0 = "", infostr1 ="", infostr2 ="", infostr3 = "";

		if (dbStore == null) dbStore = new SpeedcamData(this);

		int cnt=0;
		long dbdt=-1;

		if (dbStore != null)
		{
			cnt = dbStore.totalCount;
			dbdt = dbStore.lastUpdate;

            dbStore.free();
		}

		dbStore = null;

		// data older than 90 days is dropped
		if (tip > lastLoadTime)
		{
			// With no recorded load, lastLoadTime is 0 and always older than the cutoff, so the
			// cache is also cleared on every refresh until a load is recorded.
			SpeedcamData.deleteCache(this);
			cnt=0;
			lastLoadTime = 0;
			dbdt = 0;
		}

		if (cnt > 0)
		{
			infostr0 = getString(R.string.db_numObjectsInfo) + ": ";
			// Counts above 1000 are shown in rounded-down thousands, so 25,400 becomes "~25" plus
			// the thousand suffix. A count of exactly 1000 uses the under-a-thousand text.
			if (cnt > 1000)
			{
				infostr0 += "<b>~" + (cnt / 1000) + getString(R.string.st_Thousand)+"</b>";
				if (infoCount != null) infoCount.setGravity(android.view.Gravity.LEFT);
			}
			else infostr0 += "<b>" + getString(R.string.st_LessThousand) + "</b>";
		}
		else
		{
			infostr0 = "<font color=red><b>" + getString(R.string.db_Empty) + "</b></font>";
			if (infoCount != null) infoCount.setGravity(android.view.Gravity.CENTER);
		}

		if (infoCount != null) infoCount.setText(Html.fromHtml(infostr0));

		if (cnt > 0 && dbdt > 0)
		{
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(dbdt);

			infostr2 = " "+getString(R.string.db_DBTime)+" ";
			// Dates older than one week are shown in red.
			if (weekStart > dbdt) infostr2 += "<font color=red>";
			infostr2 +=  "<b>" + sdf.format(calendar.getTime()) + "</b>";

			if (weekStart > dbdt) infostr2 += "</font>";
		}

		if (infoDbDate != null) 
		{
			infoDbDate.setText(Html.fromHtml(infostr2));
			// The date line is hidden when the cache is empty or has no date.
			infoDbDate.setVisibility((infostr2.length() > 0)?(android.view.View.VISIBLE):(android.view.View.GONE));
			}

		if (cnt > 0 && lastLoadTime > 0)
		{
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(lastLoadTime);

			infostr1 = " "+getString(R.string.db_lastload)+" ";

			if (weekStart > lastLoadTime) infostr1 += "<font color=red>";
			infostr1 +=  "<b>" + sdf.format(calendar.getTime()) + "</b>";

			if (weekStart > lastLoadTime) infostr1 += "</font>";
		}

		if (infoLastLoad != null)
		{
			infoLastLoad.setText(Html.fromHtml(infostr1));
			infoLastLoad.setVisibility((infostr1.length() > 0)?(android.view.View.VISIBLE):(android.view.View.GONE));
		}

		if (cnt > 0)
		{
			infostr3 = getString(R.string.st_Ver)+" "+ThisApp.versionName+" - <b>";
			if (isPro) infostr3 += getString(R.string.stPro);
			else infostr3 += getString(R.string.stUnReg);
			infostr3 += "</b> - Google";
		}

		if (infoVersion != null)
		{
			infoVersion.setText(Html.fromHtml(infostr3));
			infoVersion.setVisibility((infostr3.length() > 0)?(android.view.View.VISIBLE):(android.view.View.GONE));
		}
	}

	public void showProgressDialog()
	{
		// Only one dialog is kept; later calls while it exists do nothing.
		if (progressDialog == null)
		{
			progressDialog = new android.app.ProgressDialog(this);

			if (progressDialog != null)
			{
				try
				{
					progressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
					progressDialog.setTitle(R.string.db_LoadDB);
					progressDialog.setIcon(R.drawable.db);
					// Both the stop button and a cancel mark the task as cancelled rather than
					// dropping it. The task is cleared only when its final op 6 report arrives.
					progressDialog.setButton(android.app.ProgressDialog.BUTTON_POSITIVE, getString(R.string.db_StopLoading),new DialogInterface.OnClickListener()
						{public void onClick(DialogInterface dialog, int which){if (loadTask != null)loadTask.setCancelled(true);}});
					if (progressMessage.length() < 1) progressMessage = getString(R.string.db_LoadStatus) + "...";
					progressDialog.setMessage(progressMessage);
					progressDialog.setCancelable(false);
					progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener(){ public void onCancel(DialogInterface dialog) { if (loadTask != null)loadTask.setCancelled(true); } });
					progressDialog.show();

                    // Recolors the spinner and the stop button on Lollipop and later. Any
                    // exception during setup or display is swallowed, so the load still starts.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					{
						ProgressBar progressBar = (ProgressBar)progressDialog.findViewById(android.R.id.progress);
						if (progressBar != null) progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FFFF40"), PorterDuff.Mode.SRC_IN);

						Button b1 = (Button)progressDialog.findViewById(android.R.id.button1);
						if (b1 != null) b1.setTextColor(Color.parseColor("#FFFF40"));
					}
				} catch (Exception e) {}
			}
		}
	}
    public void startLoad(final String forLoad)
    {
        // Runs on the UI thread and ignores the call while a task exists. The address is empty
        // from the shop dialog or the fallback, and comes from onResult otherwise.
        this.runOnUiThread(new Runnable() { @Override public void run() {
            if (loadTask == null)
            {
                loadTask = new UpdateTask(DBActivity.this, DBActivity.this, 0, forLoad);
                // The dialog is shown before execute so that the first progress report has a
                // dialog to write into.
                showProgressDialog();
                loadTask.execute();
            }
        }});
    }

	void setProgressMessage(String message)
	{
		// Without an open dialog the message is dropped and progressMessage keeps its old value.
		if (progressDialog != null && progressMessage != null)
		{
			progressMessage = message;
			progressDialog.setMessage(message);
		}
	}

	public void onProgress(final int op, final int result)
	{
		// Progress may arrive off the UI thread, so it is posted there before any view is touched.
		this.runOnUiThread(new Runnable(){public void run() {showLoadStatus(op, result);}});
	}

	public void onMessage(final String message)
	{
		this.runOnUiThread(new Runnable(){public void run() {ThisApp.showToastText(R.drawable.erricon, getString(R.string.st_Att), message, Toast.LENGTH_LONG);}});
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) setTheme(android.R.style.Theme_Material);
		setContentView(R.layout.dbactivity);
		setTitle(getString(R.string.radardbtitle));

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) try
        {
            getActionBar().setIcon(R.drawable.dbs);
            getActionBar().setHomeButtonEnabled(true);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e){}


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            getWindow().getDecorView().setBackgroundColor(Color.BLACK);
            getWindow().setNavigationBarColor(Color.BLACK);
        }

		// Computed once per creation; every later check in this instance uses this cached value.
		isPro = isPro(this);

		optionsGroup = (RadioGroup) findViewById(R.id.radioGroup1);
		optionsGroup.setVisibility(View.GONE);
		optionsGroupLayout = (RelativeLayout) findViewById(R.id.plusFile);
		optionsGroupLayout.setVisibility(View.GONE);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs != null)
		{
			try
			{
				// Stored type and file replace the defaults; on a read error the defaults stay.
				loadType = prefs.getInt("db_Type", loadType);
				fileForLoad = prefs.getString("db_FileForLoad", fileForLoad);
			}
			catch (Exception e) { AppLog.logException(e); }
		}

		// a load task retained across recreation is reattached
		loadTask = (UpdateTask)getLastCustomNonConfigurationInstance();
		if (loadTask != null)
		{
			this.showProgressDialog();
			loadTask.setListener(this);
		}

		infoCount = (TextView)findViewById(R.id.twInfo1);
		infoDbDate = (TextView)findViewById(R.id.twInfo2);
		infoLastLoad = (TextView)findViewById(R.id.twInfo3);
		infoVersion = (TextView)findViewById(R.id.twInfo4);

			mainButton = new ActionButton(this, R.id.cmdDB1, R.drawable.db, R.string.db_LoadDB);
		mainButton.setDescr(R.string.db_LoadDBSummary);
		mainButton.setOnClickListener(new View.OnClickListener() 
			{public void onClick(View v){
				// A running task is asked to cancel before a new import starts.
				if (loadTask != null)loadTask.cancel(true);
				if (ThisApp.isNetworkAvailable(true))
				{
                    // A sync already running elsewhere blocks the click with an error toast.
                    if (SyncClient.running) ThisApp.showErrorToast(R.string.db_inProcError);
                    else
					{
                        // Any earlier loader is stopped before it is replaced, so only one runs.
                        if (importLoader != null) importLoader.stop();
                        importLoader = null;
                        try
                        {
                            showProgressDialog();
                            importLoader = new TelemetryCollector(DBActivity.this, DBActivity.this);
                            importLoader.start();
                        }
                        catch (Exception e)
                        {
                            AppLog.logException(e);

                            // If the loader cannot be created or started, the load falls back to
                            // an empty address.
                            startLoad("");
                        }
					}
				}
			}});

		optionsButton = new ActionButton(this, R.id.cmdDB11, R.drawable.dbs, R.string.db_DBOptions);
		optionsButton.setDescr(R.string.db_DBOptionsSummary);
		// Hidden for non-pro users; the click handler still checks isPro and offers the upgrade
		// dialog otherwise.
		if (!isPro) optionsButton.setVisibility(View.GONE);
		optionsButton.setOnClickListener(new View.OnClickListener() 
			{public void onClick(View v){
				if (isPro)
				{
					optionsGroup.setVisibility((optionsGroup.getVisibility() == View.GONE)?(View.VISIBLE):(View.GONE));
					optionsGroupLayout.setVisibility(optionsGroup.getVisibility());
				}
				else
				{
					optionsGroup.setVisibility(View.GONE);
					optionsGroupLayout.setVisibility(optionsGroup.getVisibility());
					ThisApp.showProRequiredDialog(DBActivity.this, 1);
				}
			}});

		ActionButton cmd2 = new ActionButton(this, R.id.cmdDB2, R.drawable.del, R.string.db_ClearDB);
		cmd2.setDescr(R.string.db_ClearDBSummary);
		cmd2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				AlertDialog.Builder builder = new AlertDialog.Builder(DBActivity.this);
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setTitle(DBActivity.this.getString(R.string.db_ClearDB));
					builder.setMessage(R.string.db_AreYouShureToClearDB);
					// The cache is deleted only after Yes, then the info lines are rebuilt.
					builder.setPositiveButton(R.string.st_Yes,new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int id){SpeedcamData.deleteCache(DBActivity.this); refreshInfo();}});
					builder.setNegativeButton(R.string.st_No,null);
					builder.show();
			}});

		ActionButton cmd3 = new ActionButton(this, R.id.cmdDB3, R.drawable.ups, R.string.db_UpointDB);
		cmd3.setDescr(R.string.db_UpointDBSummary);
		cmd3.setOnClickListener(new View.OnClickListener() 
			{public void onClick(View v){
				Intent intent = new Intent(DBActivity.this, UPointsActivity.class);
				DBActivity.this.startActivity(intent);
			}});


		fileButton = (ImageButton) findViewById(R.id.btnFile);
		// The file picker listener is attached only for pro users.
		if (fileButton != null && isPro)
		{
			fileButton.setOnClickListener(new View.OnClickListener() 
			{public void onClick(View v){
				if (isPro) showFilePicker(); else ThisApp.showProRequiredDialog(DBActivity.this, 2);
			}});
		}
		TextView plusFile = (TextView)findViewById(R.id.twPlusFile);

		File exDir = this.getExternalFilesDir(null);
		String dirPath="";

		if (exDir != null && exDir.exists())
		{
			dirPath = exDir.getAbsolutePath();
			if (dirPath != null)
			{
				// Shortens the displayed path by removing each "storage/", "emulated/" and "0/"
				// occurrence. For example, "/storage/emulated/0/Android/data/x/files" becomes
				// "/Android/data/x/files".
				dirPath = dirPath.replace("storage/", "");
				dirPath = dirPath.replace("emulated/", "");
				dirPath = dirPath.replace("0/", "");
			}
		}

		if (plusFile != null && dirPath != null) plusFile.setText(getString(R.string.db_BazaPlusFileSummary) + ":\n" + dirPath);

		radioMain = (RadioButton)findViewById(R.id.radioMain);
		radioMainC = (RadioButton)findViewById(R.id.radioMainC);
		radioSC = (RadioButton)findViewById(R.id.radioSC);
		radioSCm = (RadioButton)findViewById(R.id.radioSCm);
		radioEm = (RadioButton)findViewById(R.id.radioEm);

		plusFileCheck = (CheckBox)findViewById(R.id.cbPlusFile);

		// Shared by all radio buttons and the checkbox. A radio click maps its id to a base;
		// choosing Em also ticks the file box, and leaving Em unticks it. A checkbox click instead
		// recomputes the base from whichever radio is checked.
		radioListener = new View.OnClickListener()
		{public void onClick(View v){
			if (v instanceof RadioButton)
			{
				int oldType = (loadType&7);
				switch (v.getId())
				{
					case R.id.radioMain:
						loadType = 4;
						break;

					case R.id.radioMainC:
						loadType = 5;
						break;

					case R.id.radioSC:
						loadType = 1;
						break;

					case R.id.radioSCm:
						loadType = 0;
						break;

					case R.id.radioEm:
						loadType = 6;
						if (plusFileCheck != null) plusFileCheck.setChecked(true);
						break;

					default: 
						loadType = 0;
						break;
				}
				if (oldType == 6 && loadType != 6 && plusFileCheck != null) plusFileCheck.setChecked(false);
			}
			else 
			{
				if (radioMain != null && radioMain.isChecked()) loadType = 4;
				if (radioMainC != null && radioMainC.isChecked()) loadType = 5;
				if (radioSC != null && radioSC.isChecked()) loadType = 1;
				if (radioSCm != null && radioSCm.isChecked()) loadType = 0;
				if (radioEm != null && radioEm.isChecked()) loadType = 6;
			}

			// Bit 8 follows the checkbox. For example, MainC with the box ticked gives 5 | 8 = 13,
			// and 13 & 7 = 5 restores MainC later.
			if (plusFileCheck != null && plusFileCheck.isChecked()) loadType = loadType | 8;
			// Non-pro users always end at type 1 here, whatever was clicked.
			if (!isPro) loadType = 1;//Default No Pro-Mode
			if (fileButton != null) fileButton.setVisibility(((loadType & 8) > 0)?(View.VISIBLE):(View.GONE));

			// All controls are re-synced from loadType, so the views match the stored value even
			// after the overrides above.
			radioMain.setChecked((loadType&7) == 4);
			radioMainC.setChecked((loadType&7) == 5);
			radioSC.setChecked((loadType&7) == 1);
			radioSCm.setChecked((loadType&7) == 0);
			radioEm.setChecked((loadType&7) == 6);
			plusFileCheck.setChecked((loadType&8) > 0);

			// The result is persisted on every click.
			prefs.edit().putInt("db_Type", loadType).apply();
			updateLoadSummary();
		}};

		// Controls are set from the stored type before the listener is attached, so this initial
		// state is not written back.
		radioMain.setChecked((loadType&7) == 4);
		radioMain.setOnClickListener(radioListener);
		radioMainC.setChecked((loadType&7) == 5);
		radioMainC.setOnClickListener(radioListener);
		radioSC.setChecked((loadType&7) == 1);
		radioSC.setOnClickListener(radioListener);
		radioSCm.setChecked((loadType&7) == 0);
		radioSCm.setOnClickListener(radioListener);
		radioEm.setChecked((loadType&7) == 6);
		radioEm.setOnClickListener(radioListener);

		plusFileCheck.setChecked((loadType&8) > 0);
		plusFileCheck.setOnClickListener(radioListener);

		updateLoadSummary();

		try
		{
			Intent intent = getIntent();
			// A caller can pass a "toastMessage" extra to show a notice when the screen opens.
			if (intent != null && intent.hasExtra("toastMessage"))
			{
				ThisApp.showToastText(R.drawable.infod, getString(R.string.st_Att), intent.getStringExtra("toastMessage"), Toast.LENGTH_LONG);
			}
		}
		catch (Exception e) { AppLog.logException(e); }

	}
	/**
	 * Posted by showLoadStatus after a finished load.
	 */
	private Runnable recreateRunnable = new Runnable()
	{
		public void run()
		{
			DBActivity.this.recreate();
		}
	};

	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.helpmenu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	protected void onPause() { super.onPause(); }

	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
            // The home arrow behaves like Back.
            case android.R.id.home:
                super.onBackPressed();
                return true;

			case R.id.item1:
				// Opens a help page whose address is built from AppLog's site, channel and
				// page-extension fields with a fixed page id.
				Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppLog.siteUrl+AppLog.channel+"163"+AppLog.pageExtension));
				this.startActivity(launchIntent);
				return(true);
		}

		return super.onOptionsItemSelected(item);

	}

	protected void onResume()
	{
		super.onResume();
		refreshInfo();
	}
	public void onDestroy()
	{
        // Stops the importLoader and closes the dialog; loadTask is left for
        // onRetainCustomNonConfigurationInstance to hand over.
        if (this.importLoader != null) importLoader.stop();
        importLoader = null;
		setProgressMessageDismiss();
		super.onDestroy();
    }

    @Override
    public void onResult(String address)
    {
        // The loader's running flag, read before stop(), serves as the success flag.
        boolean isSuccessful = false;
        if (importLoader != null)
        {
            isSuccessful = importLoader.running;
            importLoader.stop();
        }

        importLoader = null;

        // Since && binds tighter than ||, pro users always start the load, even with a null
        // address. Others need a running loader and an address longer than 16 characters; for
        // example, a 10-character address leads to the shop dialog.
        if (isPro || isSuccessful && address != null && address.length() > 16)
        {
            try
            {
                startLoad(address);
            }
            catch (Exception e)
            {
                AppLog.logException(e);
            }
        }
        else showShopDialog();
    }
}
