/*
 * Application subclass that sets up process-wide state once in onCreate and offers static helpers
 * for the rest of the app to use. Because onCreate stores the application context in a static
 * field, the helpers work only after the Application has been created. onCreate installs a crash
 * logger, reads the version data, registers a runtime broadcast receiver, fills keyBytes from a
 * bundled resource and creates the RadarTypeRegistry. The helpers cover dialogs (pro upsell, seek
 * bar, colour picker, empty database, info), toasts, distance formatting and great-circle maths,
 * the database reload schedule kept in default SharedPreferences, and folders under the
 * app-specific external storage.
 */
package com.solvalix.estrelka;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solvalix.util.AppLog;
import com.solvalix.util.PermissionUtils;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;

public class ThisApp extends Application {

	/**
	 * Set in onCreate and never cleared, so getInstance returns null only before the Application
	 * is created.
	 */
	private static ThisApp instance=null;
	/**
	 * Application context used by every static helper that does not take a Context; those helpers
	 * fail with a NullPointerException if called before onCreate.
	 */
	private static Context appContext=null;
	public static String versionName;
	public static int versionCode;
	/**
	 * Always 49 entries once onCreate runs; see the resource read at the end of onCreate for how
	 * they are filled.
	 */
	public static byte[] keyBytes;
	public static boolean debugMode=false;
	/**
	 * Current registry, swapped only through replaceHelper so the old one is cleared first.
	 */
	RadarTypeRegistry helper;
	/**
	 * Handler that was installed before onCreate replaced it; the new handler forwards to it after
	 * logging.
	 */
	Thread.UncaughtExceptionHandler defaultExceptionHandler;


	/**
	 * Joins manufacturer and model with a space, turns spaces into underscores and looks for
	 * "sprd_M84", so "sprd M84" becomes "sprd_M84" and matches. Any exception gives false.
	 */
	public static boolean isSprdM84Device() 
	{
		boolean isM84=false;
		try{
			String sp_name=android.os.Build.MANUFACTURER+" "+android.os.Build.MODEL;
			if(sp_name!=null){
				if(sp_name.length()>1) {
					sp_name = sp_name.trim().replace(" ", "_");
					if (sp_name.contains("sprd_M84")) isM84 = true;
				}
			}
		}catch(Exception e){}
		return isM84;
	}

	/**
	 * Only decadeUnits 0 produces text; any other value returns an empty string. Both thresholds
	 * are strict and later checks overwrite earlier ones: 1000 gives "1000" plus the metre suffix,
	 * 1500 gives "1,5" plus the km suffix (French locale uses a comma), and 15000 gives "15" plus
	 * the km suffix.
	 */
	static String formatDistance(int value,int decadeUnits)
	{
		String s_out="";
		if(decadeUnits==0){
			s_out=value+appContext.getString(R.string.st_M);
			if(value>1000) s_out=String.format(Locale.FRANCE,"%.1f",(float)value/1000f)+appContext.getString(R.string.st_km);
			if(value>10000) s_out=String.format(Locale.FRANCE,"%.0f",(float)value/1000f)+appContext.getString(R.string.st_km);
		}
		return s_out;
	}

	/**
	 * A positive forInterval only postpones the next load to now plus twice dbCheckInterval and
	 * leaves db_LastLoad unchanged. Zero or less records now as the last load, and the next load
	 * then falls at now plus dbLoadInterval.
	 */
	public static void scheduleDbLoad(int forInterval){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
		int autoLoadDB=sp.getInt("autostartDBLoad",0);
		long lastLoad=System.currentTimeMillis();
		long nextLoad=lastLoad+ExtCommands.dbLoadInterval;
		if(forInterval>0){
			nextLoad=System.currentTimeMillis()+ExtCommands.dbCheckInterval*2;
		} else {
			lastLoad=System.currentTimeMillis();
			sp.edit().putLong("db_LastLoad",lastLoad).apply();
		}
		sp.edit().putLong("db_NextLoad", nextLoad).apply();
		// The job is scheduled only when the autostartDBLoad preference is 1 and the device runs
		// API 23 or higher; the timestamps above are written either way.
		if (autoLoadDB == 1) {
			if (Build.VERSION.SDK_INT >= 23) { AutoDBJobService.scheduleJob(forInterval>0); }
		}
	}


	static void showProRequiredDialog(final Context context, int features)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(R.string.onlyInPROTitle);
		// This call overrides the title from the line before: features equal to 1 selects
		// onlyInPROTitle1, any other value selects onlyInPROTitle.
		builder.setTitle((features!=1)?R.string.onlyInPROTitle:R.string.onlyInPROTitle1);
		builder.setMessage(R.string.onlyInPRO);
		builder.setIcon(R.drawable.shop);
		builder.setPositiveButton(R.string.buyPRO, new android.content.DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Opens the shop page through a generic VIEW intent, so whatever app handles web
				// links shows it.
				Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://shop.example/eshop.htm"));
				context.startActivity(intent);
			}
		});
		builder.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		builder.create().show();
	}

	/**
	 * Resource ids of 0 or less leave the layout's default text, and a negative curValue leaves
	 * the seek bar at its layout default. Apply passes paramCode and the final progress to
	 * callback.onAlertUpdate; Cancel calls only onAlertEnd. Closing the dialog any other way calls
	 * neither.
	 */
	static void showSeekBarDialog(Activity act, int header, int titleIconResourceId,
								  final int paramCode,final int curValue, int advice,
								  int rmText,int rlText,int rrText,
								  final AlertCallback callback)
	{
		AlertDialog.Builder builder=new AlertDialog.Builder(act);
		builder.setTitle(header);
		builder.setIcon(titleIconResourceId);

		LayoutInflater inflater = act.getLayoutInflater();
		View dias=inflater.inflate(R.layout.seekbardialog, null);
		TextView sbdAdvice = (TextView) dias.findViewById(R.id.sbdAdvice);
		if(sbdAdvice!=null&&advice>0) sbdAdvice.setText(advice);
		TextView sbdLeftText = (TextView) dias.findViewById(R.id.sbdLeftText);
		if(sbdLeftText!=null&&rlText>0) sbdLeftText.setText(rlText);
		TextView sbdMainText = (TextView) dias.findViewById(R.id.sbdMainText);
		if(sbdMainText!=null&&rmText>0) sbdMainText.setText(rmText);
		TextView sbdRightText = (TextView) dias.findViewById(R.id.sbdRightText);
		if(sbdRightText!=null&&rrText>0) sbdRightText.setText(rrText);
		final SeekBar seekBar=(SeekBar) dias.findViewById(R.id.sbdSeekBar);
		if(seekBar!=null&&curValue>=0) seekBar.setProgress(curValue);
		builder.setView(dias);
		builder.setPositiveButton(R.string.st_Apply, new android.content.DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				int value=seekBar.getProgress();
				if(callback!=null) callback.onAlertUpdate(paramCode, value);
			}
		});
		builder.setNegativeButton(R.string.st_Cancel, new android.content.DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				if(callback!=null)callback.onAlertEnd();

			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Picks the View background setter by API level: setBackground exists from API 16, and older
	 * devices need the deprecated setBackgroundDrawable.
	 */
	@SuppressWarnings("deprecation")
	static void setBackgroundCompat(View v, Drawable d) {
		if (Build.VERSION.SDK_INT < 16) {
			setBackgroundLegacy(v, d);
		} else {
			setBackgroundApi16(v, d);
		}
	}
	
	@TargetApi(16)
	static void setBackgroundApi16(View v, Drawable d) {
		if (v != null){
			v.setBackground(d);
		}
	} 
	
	@SuppressWarnings("deprecation")
	static void setBackgroundLegacy(View v, Drawable d) {
		if (v != null){
			v.setBackgroundDrawable(d);
		}
	}

	/**
	 * Cancels any earlier update notification first, so a stale one disappears even when no newer
	 * version exists. A null or non-numeric serverVersion falls back to 22070, which is not
	 * greater than 22070, so no notification is posted; "22071" posts one and returns true.
	 */
	static boolean checkAndNotifyVersion(String serverVersion)
	{
		boolean newVer=false;
		NotificationHelper.cancelUpdateNotification(appContext);
		int sVer=22070;
		try {
			if (serverVersion != null) sVer = Integer.parseInt(serverVersion);
		} catch(Exception e ){}
		if(sVer>22070) newVer=true;
		if(newVer) {
			Notification nt=NotificationHelper.buildNotification(appContext, 1535, 0);
			NotificationManager notifier=(NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);
			// The same id 1535 is used to build and to post, so a repeated post replaces the shown
			// notification instead of adding another.
			notifier.notify(1535, nt);
		}
		return newVer;
	}

	/**
	 * The picker starts from the colour string stored under propName, or defString if none is
	 * stored. A string Color.parseColor cannot read throws before the dialog is built.
	 */
	static void showColorPickerDialog(final Context context, final int param, int messageId, final String propName, String defString, final int rButtonId, final View pv, final ProgressListener refCB) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(messageId);
		final ColorPickerView picker = new ColorPickerView(context);
		int color = Color.parseColor(PreferenceManager.getDefaultSharedPreferences(context).getString(propName,defString));
		picker.setColor(color);
		
		builder.setView(picker);
		builder.setPositiveButton(R.string.st_OK, new DialogInterface.OnClickListener() {
			@SuppressLint("NewApi")
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					int newColor = picker.getColor();
					// Order on OK: the listener gets the colour first, then the preference is
					// written with commit, which blocks until saved, then the optional button
					// background is tinted.
					if (refCB != null) refCB.onProgress(param, newColor);
					if (propName != null && propName.length() > 0) {
						String newColorCode = picker.getColorString();
						PreferenceManager.getDefaultSharedPreferences(context).edit().putString(propName, newColorCode).commit();
					}
					// rButtonId 0 or a null pv skips tinting; showColorPickerSimple relies on
					// this.
					if (rButtonId > 0 && pv != null) {
						Drawable dr;
						int currentApiVersion = Build.VERSION.SDK_INT;
						if (currentApiVersion < 21) {
							dr = context.getResources().getDrawable(rButtonId);
						} else {
							dr = context.getResources().getDrawable(rButtonId,null);
						}
						if (dr != null) {
							// SRC mode replaces every drawable pixel with the picked colour, so
							// the whole background shows as a solid fill of it.
							dr.setColorFilter(newColor, PorterDuff.Mode.SRC);
							if (currentApiVersion < 16) {
								setBackgroundLegacy(pv, dr);
							} else {
								setBackgroundApi16(pv, dr);
							}
						}
					}
				} catch(Exception e) {
					AppLog.logException(e);
				}
			};
		});
		builder.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {}
		});
		
		builder.show();
	}
	
	/**
	 * Same picker without a view to recolour: it passes 0 and null so the tinting step is skipped.
	 */
	static void showColorPickerSimple(final Context context, final int param, int messageId, final String propName, String defString, final ProgressListener refCB) {
		showColorPickerDialog(context, param, messageId, propName, defString, 0, null, refCB);
	}

	public static void showDbEmptyDialog(final Activity act, final int requestCode) {
		if (act == null) return;
		// Returns early while PermissionUtils reports another dialog showing, so two prompts do
		// not stack.
		if(PermissionUtils.dialogShowing) return;
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(act.getString(R.string.st_Info));
		String msg= act.getString(R.string.first_Title)+"\n";
		// requestCode 1 asks for a first database load, 2 asks for a reload, and any other value
		// keeps the first-run title text.
		if (requestCode == 1)
			msg= act.getString(R.string.info_NeedLoadDB)+"\n";
		else if(requestCode == 2)
			msg= act.getString(R.string.info_NeedReloadDB)+"\n";
		builder.setMessage(msg);
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				dialog.dismiss();
				try{
					Intent intent1 = new Intent(act, DBActivity.class);
					act.startActivity(intent1);
				} catch(Exception e){
					AppLog.logException(e);
				}
			}
		});
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
		// The time is stored as soon as the dialog is shown, whatever the user then chooses.
		PreferenceManager.getDefaultSharedPreferences(act).edit().putLong("db_LastDBEmptyDialog",System.currentTimeMillis()).apply();
	}
	
	/**
	 * Initial great-circle bearing in degrees, using the degrees-to-radians factor. It maps
	 * atan2's range of -180 to 180 onto 0 to 360: from (0,0) to (0,1) gives 90, and to (0,-1)
	 * gives -90, returned as 270.
	 */
	public static double bearing(double lat1, double lon1, double lat2, double lon2){
		double lat1rad=lat1*0.0174532925199433;
		double lat2rad=lat2*0.0174532925199433;
		double dlonrad=(lon2-lon1)*0.0174532925199433;
		double y = Math.sin(dlonrad)*Math.cos(lat2rad);
		double x = Math.cos(lat1rad)*Math.sin(lat2rad) - Math.sin(lat1rad)*Math.cos(lat2rad)*Math.cos(dlonrad);
		double brng =(Math.atan2(y, x)*180.0)/Math.PI; 
		if(brng<0) brng=360.0+brng;
		return brng;
	}
	
	/**
	 * Spherical law of cosines on a sphere with the WGS84 equatorial radius. Math.min keeps
	 * rounding from pushing the acos argument above 1, which would give NaN for identical points.
	 * Example: (0,0) to (0,1) gives acos(cos 1°), which is 0.017453 rad, times 6378137, about
	 * 111319 m.
	 */
	public static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
		double earthRadius = 6378137.0; // WGS84
		double latRad1 = lat1*0.0174532925199433;
		double latRad2 = lat2*0.0174532925199433;
		return Math.acos(Math.min(1.0, Math.sin(latRad1) * Math.sin(latRad2) +
				Math.cos(latRad1) * Math.cos(latRad2) * Math.cos((lng1 - lng2)*0.0174532925199433))) * earthRadius;
	}
	public static double distanceBetween(Location l1, Location l2) {
		return distanceMeters(l1.getLatitude(), l1.getLongitude(), l2.getLatitude(), l2.getLongitude());
	}

	
	/**
	 * Null or empty text shows nothing. Links in the lower text view become clickable only because
	 * LinkMovementMethod is set on it.
	 */
	static void showInfoDialog(final Context context, String infoString) {
		if(infoString == null || infoString.length()<1) return;
		SpannableStringBuilder ssb= new SpannableStringBuilder("");
		SpannableString spannableString = new SpannableString("");
		spannableString.setSpan(new ForegroundColorSpan(Color.BLACK),0,spannableString.length(),0);
		ssb.append(spannableString);
		ssb.append(Html.fromHtml("<a href='https://developer.example/about.htm'>"+context.getString(R.string.st_moreInfo1)+"</a>"));
		ssb.append("\n");

		SpannableString supportEmailString = new SpannableString(context.getString(R.string.st_moreInfo3)+" ");
		supportEmailString.setSpan(new ForegroundColorSpan(Color.BLACK),0,supportEmailString.length(),0);
		ssb.append(supportEmailString);
		ssb.append(Html.fromHtml("<a href='mailto:"+AppLog.supportEmail+"'>"+AppLog.supportEmail+"</a>"));
		ssb.append("\n");
		// Italic is applied last over the full builder length, so it covers the link text and the
		// support label.
		ssb.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 0, ssb.length(), 0);
		LayoutInflater li = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
		View dia=li.inflate(R.layout.infodialog, null);
		AlertDialog.Builder builder=new AlertDialog.Builder(context);
		builder.setView(dia);	

		TextView textView=(TextView)dia.findViewById(R.id.infotext);
		if(textView!=null) textView.setText(infoString);
		
		TextView moreTextView=(TextView)dia.findViewById(R.id.moretext);
		if(moreTextView!=null){
			moreTextView.setText(ssb);
			moreTextView.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
		
		// The OK button is used without a null check, so the infodialog layout must contain
		// buttonOK.
		ImageButton ok=(ImageButton)dia.findViewById(R.id.buttonOK);
		ok.setColorFilter(Color.parseColor("#505000"));
		final AlertDialog dialog=builder.create();
		ok.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				dialog.dismiss();
				
			}
		});
		dialog.show();
	}

	/**
	 * Passes -1 as the colour, which showToast treats as no tint.
	 */
	static void showToastFromResources(int bitmapResource,int bbR,int htR,int length){
		showToast(bitmapResource,-1, appContext.getString(bbR), appContext.getString(htR), length);
	}
	/**
	 * Below API 30 it inflates a custom toast view: the icon is hidden when bitmapResource is 0 or
	 * less, and each text view is hidden when its string is null or empty. From API 30 custom
	 * toast views are deprecated, so it builds a plain text toast from HTML instead, with the
	 * header in bold and a line break before addS.
	 */
	static void showToast(int bitmapResource,int color,String headerString,String addS,int length){
		Toast tst=null;
		
		if(Build.VERSION.SDK_INT<30){
		tst=new Toast(appContext);
		LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.toast, null, false);
		TextView textView1=null;
		TextView textView2=null;
		ImageView imageView=null;
		try{	 
		textView1 = (TextView)view.findViewById(R.id.textView1);
		textView2 = (TextView)view.findViewById(R.id.textView2);
		imageView = (ImageView)view.findViewById(R.id.iconView);
	

		if(bitmapResource>0) {
			imageView.setImageResource(bitmapResource);
			if(color!=-1) imageView.setColorFilter(color);
		} else {
			imageView.setVisibility(View.GONE);
		}

		if(headerString!=null&&headerString.length()>0){
			textView1.setText(headerString);
			textView1.setVisibility(View.VISIBLE);
		} else {
			textView1.setVisibility(View.GONE);
		}


		if(addS!=null&&addS.length()>0){
			textView2.setText(addS);
			textView2.setVisibility(View.VISIBLE);
		} else {
			textView2.setVisibility(View.GONE);
		}
		
		} catch(Exception e){
			  e.printStackTrace();
		}
		
		
		tst.setView(view);
		tst.setDuration(length);
		} else {
	     	   String headerStringF = "";
			   if(headerString!=null&&headerString.length()>0){
				   headerStringF = "<b>"+headerString+"</b><br>";
			   }
		      if(addS!=null){	   
		    	  addS=headerStringF+addS;
		      } else {
		    	  // When both strings are null the HTML is empty, so an empty toast is still
		    	  // shown.
		    	  addS = headerStringF;
		      }
		      tst=Toast.makeText(appContext, Html.fromHtml(addS,0), length);
		}
		
		if(tst!=null) tst.show();

	}

   static void showToastText(int bitmapResource,String headerString,String ts,int length){
	    showToast(bitmapResource,-1, headerString, ts, length);
   }
   
   static void showErrorToast(int errorId){
	   showToast(R.drawable.erricon,-1, appContext.getString(R.string.st_Error), appContext.getString(errorId),
				Toast.LENGTH_LONG);
   }
   
   static void showErrorMessage(String errorMessage){
	   showToast(R.drawable.erricon,-1, appContext.getString(R.string.st_Error), errorMessage,Toast.LENGTH_LONG);
   }
   
	public static Context getAppContext() {
		return appContext;
	}

	
	
	public static ThisApp getInstance() {
		return instance;
	}
	
	   
	public static File getBeeperDir() {
		return getSubDir("beeper");
	}

	public static File getAppDir() {
		return getSubDir("");
	}

	/**
	 * Folders live under the app-specific external files directory and are created on first
	 * request. Any exception is swallowed, so the caller may get null or a folder that does not
	 * exist.
	 */
	public static File getSubDir(String sdir) {
		File dir=null;
		try{
			if(sdir!=null&&sdir.length()>0)
				dir=new File(appContext.getExternalFilesDir(null),File.separatorChar+sdir);
			else
				dir=new File(appContext.getExternalFilesDir(null),"");
			if(!dir.exists()){ dir.mkdirs(); }
		} catch(Exception e){
		}
		return dir;
	}

	public static File getTempDir() {
		return getSubDir("temp");
	}

	public static File getGpxDir() {
		return getSubDir("gpx");
	}

	public static File getUserVoicesDir() {
		return getSubDir("uservoices");
	}

	public static File getVoicesDir() {
		return getSubDir("voices");
	}
	   
	   static void showInfoToast(int errorId){
		   showToast(R.drawable.infod,-1, appContext.getString(R.string.st_Att), appContext.getString(errorId),
					Toast.LENGTH_SHORT);
	   }
	   
	   static void showInfoMessage(String infoMessage){
		   showToast(R.drawable.infod,-1, appContext.getString(R.string.st_Att), infoMessage,Toast.LENGTH_SHORT);
	   }

	/**
	 * True only for an active network that reports itself connected. With showError set, a missing
	 * or unconnected network shows an error toast, but a missing ConnectivityManager returns false
	 * silently.
	 */
	public static boolean isNetworkAvailable(boolean showError) {
		ConnectivityManager connectivityManager
				= (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(connectivityManager!=null){
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			if(activeNetworkInfo != null && activeNetworkInfo.isConnected()){
				return true;
			} else {
				if(showError){
					ThisApp.showErrorToast(R.string.st_NoConnectionError);
				}
			}
		}
		return false;
	}
	
   
	/**
	 * Clears the old registry's types before replacing it, so anything still holding the old
	 * instance sees an empty registry.
	 */
	RadarTypeRegistry replaceHelper(){
		if(helper != null){
			helper.clearTypes();
		}
		helper = new RadarTypeRegistry();
		return helper;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Must come first: getAppDir and every static helper read appContext.
		appContext = getApplicationContext();
		this.instance = this;
		debugMode=false;
		AppLog.logDir=getAppDir();
		AppLog.debug=debugMode;
		AppLog.flavor="google";
		defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

		// Logs the throwable and then hands it to the previous handler, so the usual crash
		// handling still runs after logging.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				AppLog.logThrowable(e);
				if (defaultExceptionHandler != null) {
					defaultExceptionHandler.uncaughtException(t, e);
				}
			}

		});

		try{
			PackageInfo info;
			PackageManager manager = appContext.getPackageManager();
			info = manager.getPackageInfo(appContext.getPackageName(), 0);
			versionName=info.versionName;
			versionCode=info.versionCode;
			AppLog.extraInfo=versionName;
			AppLog.appVersion=versionCode;
		}catch(Exception e){}
		// From Android 8 most implicit broadcasts no longer reach receivers declared in the
		// manifest, so this receiver is registered in code and lives as long as the process.
		if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.O){
			// To register for certain broadcasts from Android
			IntentFilter br_ext_commands = new IntentFilter();
			br_ext_commands.addAction(ExtCommands.actionStartService);
			br_ext_commands.addAction(ExtCommands.actionStopService);
			// To register for Changes in Airplane mode
			br_ext_commands.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			// To register for Changes in Dock mode
			br_ext_commands.addAction(Intent.ACTION_DOCK_EVENT);
			// To register for Charge Connect
			br_ext_commands.addAction(Intent.ACTION_POWER_CONNECTED);
			br_ext_commands.addAction(Intent.ACTION_POWER_DISCONNECTED);
			br_ext_commands.addAction(Intent.ACTION_USER_PRESENT);
			br_ext_commands.addAction(Intent.ACTION_HEADSET_PLUG);
			br_ext_commands.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			br_ext_commands.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			br_ext_commands.addAction("android.intent.action.QUICKBOOT_POWERON");
			br_ext_commands.addAction("com.htc.intent.action.QUICKBOOT_POWERON");
			br_ext_commands.addAction("com.glsx.boot.ACCON");
			br_ext_commands.addAction("com.fyt.boot.ACCON");
			br_ext_commands.addAction("com.glsx.boot.ACCOFF");
			br_ext_commands.addAction("com.fyt.boot.ACCOFF");
			br_ext_commands.addAction("android.location.PROVIDERS_CHANGED");
			br_ext_commands.addAction("android.bluetooth.device.action.ACL_CONNECTED");
			br_ext_commands.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
			br_ext_commands.addAction(ExtCommands.actionGetStatus);
			appContext.registerReceiver(new ExtCommands(), br_ext_commands);
		}
		try{
			// Collects key bytes from a bundled resource, skipping its first bytes
			InputStream keyIs = getResources().openRawResource(R.drawable.infod);
			int l=0;
			// l is 0 here, so the array always has 49 entries.
			keyBytes = new byte[l+49];
			int skip=103;
			long skiped = keyIs.skip(skip);
			// If fewer than 103 bytes could be skipped, l starts at 49 and the loop ends on its
			// first pass, leaving the array unfilled.
			if (skiped != skip) l = 49;
			while(true){
				int ch = keyIs.read();
				if(ch == -1 || l >= 49) break;
				// Only bytes from 50 to 103 are kept, in stream order, until 49 are collected or
				// the stream ends. Entries not reached keep their default value.
				if (ch > 49 && ch <=skip) {
					keyBytes[l] = (byte) ch;
					l++;
				}
			}
		}catch(Exception e){}
		
		// Runs last so the registry exists before any component asks for it.
		replaceHelper();
	}



}
