/*
 * Shows and edits the app's automatic start and stop triggers, all kept as 1/0 ints and
 * comma-joined strings in the default SharedPreferences. onCreate only binds views; onResume calls
 * applySettings, which resets the flag fields, opens or closes the settingsEnabled gate from
 * SessionConfig fields, reads the stored values when the gate is open, copies them into the
 * widgets and then attaches listeners that write each change straight back. Every checkbox
 * listener first checks settingsEnabled; when it is false the box is forced off and
 * ThisApp.showProRequiredDialog is shown instead. The app picker runs LoadAppsTask in the
 * background to build appAdapter, then showAppPicker lists it and saves the checked packages and
 * labels. The Bluetooth device picker stores addresses and names as two comma lists in the same
 * order.
 */
package com.solvalix.estrelka;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.solvalix.util.AppLog;
import com.solvalix.util.SessionConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Screen whose fields mirror preference keys; the boolean fields hold the decoded 1/0 ints and are
 * changed only through the listeners set up in applySettings.
 */
public class AutomateActivity extends Activity {

    /**
     * Stays null until onCreate runs; the listeners test it for null before writing.
     */
    SharedPreferences prefs=null;

    TextView captionLabel;
    CheckBox cradleCheck;
    CheckBox powerCheck;
    LinearLayout powerOpts;
    CheckBox dbCheck;
    CheckBox dbGuCheck;
    LinearLayout dbOpts;
    CheckBox dbWifiCheck;

    CheckBox nonUsbCheck;
    CheckBox onlyWirelessCheck;
    CheckBox onlyLandCheck;

    CheckBox systemStartCheck;
    CheckBox airplaneCheck;
    SeekBar systemStartSlider;
    SeekBar autoStartSlider;
    LinearLayout systemStartOpts;
    TextView systemStartDelayLabel;
    TextView autoStartDelayLabel,autoStartCaption;

    CheckBox netCheck,btCheck,btDevCheck,auxCheck,mainActivityCheck;
    LinearLayout  btDevOpts,netOpts;
    Button btDevButton;
    TextView btDevLabel;

    Button appButton;
    TextView appLabel;
    CheckBox appCheck;
    ProgressBar  appProgress;

    RadioButton radioNetAll,radioNetWifi,radioNetMob;
    CheckBox netStopCheck;
    View.OnClickListener radioClickListener;

    /**
     * Trigger flags start false here and applySettings resets most of them before each read, so an
     * absent key or a closed gate shows the box unchecked.
     */
    boolean cradleStart=false;
    boolean powerStart=false;
    boolean nonUsbStart=false; // не на USB-порту
    boolean onlyWirelessStart=false; // только на беспроводной зарядке
    boolean onlyAcLandStart=false; // только на альбомном экране
    boolean btStart=false; // запускать при включении bluetooth
    boolean auxStart=false; // запускать при включении разъема AUX
    boolean btDeviceStart=false; // запускать при подключении bluetooth устройства
    boolean rebootStart=false; // запускать при перезагрузке
    boolean airplaneStart=false; // airplane mode
    boolean netStart=false; // запускать при подключении интернета
    boolean netAllStart=false; // запускать при включении любого типа интернета
    boolean netWifiStart=false; // запускать при включении Wi-Fi
    /**
     * Starts true, which matches the default of 1 used when "autostartNetMob" is read.
     */
    boolean netMobStart=true; // запускать при включении мобильного интернета
    boolean netStopStart=true; // закрывать при отключении интернета
    boolean mainActivityStart=false;
    boolean dbLoad=false; // загрузка базы данных
    boolean dbWifiOnly=false; //загрузка только по Wi-Fi
    boolean dbGuStart=false;
    boolean autoStopApp=false;
    /**
     * Seconds, kept within 0..40 by applySettings and by the slider listener.
     */
    int systemStartDelay=0; // задержка системного старта
    /**
     * Slider value kept within 1..60; the label shows it times delayMultiplier.
     */
    int autoStartDelay=1; // задержка при подключении
    /**
     * Scales only the shown auto-start delay: with autoStartDelay 12 and multiplier 5 the label
     * reads 60 plus the seconds suffix.
     */
    int delayMultiplier=1; // множитель задержки
    /**
     * Counts taps on autoStartCaption; applySettings resets it to 0, so counting starts over on
     * each resume.
     */
    int captionTapCount=0;
    /**
     * Comma-joined names matching btDevAddresses position by position, as saved by the device
     * picker.
     */
    String btDevNames="";
    String btDevAddresses="";
    /**
     * Gate read in every listener; it is set only from SessionConfig in applySettings.
     */
    boolean settingsEnabled=false;

    /**
     * Built by LoadAppsTask on a background thread and read by showAppPicker; onPreExecute clears
     * it so a failed load leaves it null.
     */
    ArrayAdapter<AppInfo> appAdapter=null;
    /**
     * Counts taps on captionLabel; unlike captionTapCount it is not reset by applySettings, only
     * after reaching seven.
     */
    int guTapCount=0;

    /**
     * List adapter over a fixed AppInfo array whose rows show icon, label and a checkbox; the
     * check state lives in each AppInfo, not in the row, so it survives row recycling.
     */
    class AppListAdapter extends ArrayAdapter<AppInfo> {
        private final Context context;
        private final AppInfo[] items;


        public AppListAdapter(Context context, AppInfo[] objects) {
            super(context, R.layout.autoappdialogitem, objects);
            this.context = context;
            this.items=objects;
        }

        /**
         * Reuses convertView when given and keeps the child views in a RowViewHolder stored as the
         * row's tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // reuse views
            if (rowView == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                rowView = inflater.inflate(R.layout.autoappdialogitem, null);
                // configure view holder
                final RowViewHolder viewHolder = new RowViewHolder();
                viewHolder.icon = (ImageView) rowView.findViewById(R.id.icon);
                viewHolder.label = (TextView) rowView.findViewById(R.id.label);
                viewHolder.checkBox = (CheckBox) rowView.findViewById(R.id.check);
                // will listen check/uncheck items for this position
                viewHolder.checkBox
                        .setOnCheckedChangeListener(new OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(CompoundButton buttonView,
                                                         boolean isChecked) {

                                // The listener reads the item from the label's tag rather than a
                                // captured position, because the same row view is rebound to other
                                // positions as the list scrolls.
                                AppInfo element = (AppInfo) viewHolder.label.getTag();
                                if(element!=null) {
                                    element.setChecked(buttonView.isChecked());
                                }

                            }
                        });
                rowView.setTag(viewHolder);

                // The label tag is set to the current item before setChecked below runs; that call
                // fires the listener, which would otherwise write this item's state into the
                // previously bound item.
                viewHolder.label.setTag(items[position]);
            } else {
                ((RowViewHolder) rowView.getTag()).label.setTag(items[position]);
            }
            // Holds for both branches: a new row got its holder above, a reused row already
            // carries one.
            RowViewHolder holder = (RowViewHolder) rowView.getTag();

            holder.icon.setImageDrawable(items[position].icon);
            holder.label.setText(items[position].label);
            // Restores the saved state on bind; the listener then writes the same value back into
            // this item.
            holder.checkBox.setChecked(items[position].checked);

            return rowView;
        }
    }

    /**
     * Orders apps by label ignoring case, so "alpha" sorts before "Beta".
     */
    class AppNameComparator implements Comparator<AppInfo>
    {
        public int compare(AppInfo left, AppInfo right) {
            return left.label.compareToIgnoreCase(right.label);
        }
    }
    /**
     * One installed app offered in the picker; checked is its selection and is read when Apply is
     * pressed.
     */
    class AppInfo{
        private String label="";
        private String packageName="";
        private String versionName;
        private int versionCode;
        private Drawable icon;

        boolean checked=false;

        boolean isChecked() {
            return checked;
        }

        void setChecked(boolean checked) {
            this.checked = checked;
        }
    }
    /**
     * Package names that may appear in the app picker; installed packages not on this list are
     * never offered.
     */
    static  String[] knownPackageArray={
            "ru.yandex.yandexmaps",
            "ru.yandex.yandexnavi",
            "ru.yandex.music",
            "ru.yandex.radio",
            "ru.fmplay",
            "com.navitel" ,
            "ru.dublgis.dgismobile",
            "ru.dublgis.dgismobile4preview",
            "com.mapswithme.maps.pro",
            "com.google.android.apps.maps",
            "com.sygic.aura",
            "app.organicmaps",
            "cityguide.probki.net",
            "com.aimp.player",
            "com.here.app.wego",
            "com.mxtech.videoplayer.pro",
            "org.videolan.vlc",
            "is.xyz.mpv",
            "net.osmand.plus",
            "net.osmand",
            "net.osmand.huawei",
            "com.zvooq.openplay",
            "radiotime.player",
            "com.maxmpz.audioplayer",
            "mindmine.audiobook",
            "com.maxxt.pcradio",
    };
    /**
     * Fixed-size list view over the array, used only for the contains test in loadInstalledApps,
     * which scans it linearly.
     */
    static  List<String> knownPackages=Arrays.asList(knownPackageArray);

    /**
     * Returns an AppInfo for each installed package that is on knownPackages, with checked set
     * when its package name appears in the stored "autostartApps" list; includeSysApps false skips
     * packages whose versionName is null.
     */
    private ArrayList<AppInfo> loadInstalledApps(boolean includeSysApps) {
        ArrayList<AppInfo> res = new ArrayList<AppInfo>();
        if(knownPackages==null) return res;
        List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
        String[] checkedNames=null;
        try {
            // A missing key gives "", and splitting it yields a single empty element, which
            // matches no package name, so nothing is pre-checked.
            String appNames = prefs.getString("autostartApps", "");
            checkedNames = appNames.split(",");
        }catch (Exception e) {
            AppLog.logException(e);
        }
        for(int i=0;i<packs.size();i++) {
            PackageInfo p = packs.get(i);
            // With includeSysApps false a null versionName excludes the package before the list
            // test.
            if ((!includeSysApps) && (p.versionName == null) ) {
                    continue ;
            }
            // Label and icon are loaded only for listed packages, which keeps the PackageManager
            // calls to the few that match.
            if(knownPackages.contains(p.packageName)) {
                AppInfo newInfo = new AppInfo();
                newInfo.label = p.applicationInfo.loadLabel(getPackageManager()).toString();
                newInfo.packageName = p.packageName;
                newInfo.versionName = p.versionName;
                newInfo.versionCode = p.versionCode;
                newInfo.icon = p.applicationInfo.loadIcon(getPackageManager());

                // Exact, case-sensitive match against every stored name; duplicates in the stored
                // list only set the same flag twice.
                if(checkedNames!=null) {
                    for(String checked : checkedNames) {
                        if (newInfo.packageName.equals(checked)) {
                            newInfo.setChecked(true);
                        }
                    }
                }
                res.add(newInfo);
            }
        }
        return res;
    }

    /**
     * Loads and sorts the pickable apps off the UI thread, then opens the picker in onPostExecute;
     * a new instance is needed for each run.
     */
    class LoadAppsTask extends AsyncTask<Void, Integer, Void> {
        Context context;
        public LoadAppsTask(Context ctx) {
            context = ctx;
        }

        @Override
        protected Void doInBackground(Void... params) {


            try {
                AppNameComparator comparator =new AppNameComparator();
                // Passes false, so packages with a null versionName are left out.
                ArrayList<AppInfo> apps = loadInstalledApps(false);
                final int max = apps.size();

                Collections.sort(apps, comparator);
                // The array is sized to the list so toArray fills it instead of allocating
                // another.
                AppInfo appArray[] = new AppInfo[max];

                // Only assigned here; any exception above leaves appAdapter null, and the dialog
                // then opens with an empty list.
                appAdapter = new AppListAdapter(context, apps.toArray(appArray));
            }catch (Exception e){
                AppLog.logException(e);
            }
            return null;

        }
        @Override
        protected void onPostExecute(Void unused) {
            // Runs on the UI thread after doInBackground, so the dialog is opened from the right
            // thread.
            if(appProgress!=null) appProgress.setVisibility(View.INVISIBLE);
            showAppPicker();
        }
        @Override
        protected void onCancelled() {
            if(appProgress!=null) appProgress.setVisibility(View.INVISIBLE);
        }
        @Override
        protected void onPreExecute() {
            if(appProgress!=null) appProgress.setVisibility(View.VISIBLE);
            // Cleared before loading so that a failed run cannot show the adapter from an earlier
            // run.
            appAdapter=null;

        }

    }

    /**
     * Opens the multi-select app dialog over appAdapter and, on Apply, saves the checked packages
     * and labels or removes both keys when none is checked.
     */
    void showAppPicker() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        dialog.setContentView(R.layout.autoappdialog);
        dialog.setTitle(R.string.settings_AutoApp);
        dialog.setCancelable(true);

        final ListView list = (ListView) dialog.findViewById(R.id.rlist);
        list.setItemsCanFocus(false);
        // The real selection is kept in AppInfo.checked by the row checkboxes; the Apply handler
        // reads those flags, not the ListView's own checked positions.
        list.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        if (appAdapter != null) list.setAdapter(appAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }

        });

       Button btnApply = (Button) dialog.findViewById(R.id.button1);
        btnApply.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                    // Builds two parallel comma lists in list order; checked items labelled A
                    // (package a.b) and C (package c.d) give "a.b,c.d" and "A,C".
                    String sourcePackageNames="";
                    String sourceAppNames="";
                    // With no adapter getCount is 0, so nothing is collected and Apply removes
                    // both stored keys.
                    for (int i = 0; i < list.getCount(); i++) {

                        AppInfo item=(AppInfo) list.getAdapter().getItem(i);
                        if(item==null) continue;
                        if(item.isChecked()) {

                            if (sourcePackageNames.length() > 0) sourcePackageNames += ",";
                            sourcePackageNames += item.packageName;
                            if (sourceAppNames.length() > 0) sourceAppNames += ",";
                            sourceAppNames += item.label;
                        }

                    }
                dialog.dismiss();
                // Both keys are written or removed together so that the package list and the label
                // list stay in step.
                if((sourcePackageNames!=null)&&(sourcePackageNames.length()>0)) {
                    prefs.edit().putString("autostartApps", sourcePackageNames).apply();
                    prefs.edit().putString("autostartAppNames", sourceAppNames).apply();
                    if(appLabel!=null) appLabel.setText(sourceAppNames);
                }else {
                    prefs.edit().remove("autostartApps").apply();
                    prefs.edit().remove("autostartAppNames").apply();
                    if(appLabel!=null) appLabel.setText("");
                }
            }

        });
        dialog.show();
        // Set after show, once the dialog window exists, for the icon requested with
        // FEATURE_LEFT_ICON.
        dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.app);
    }


    /**
     * Rebuilds the whole screen from storage on every resume: reset the flags, decide the gate,
     * read the preferences if allowed, push values to the widgets, then attach the listeners.
     */
    void applySettings(){
        cradleStart = false ;
        powerStart = false ;
        nonUsbStart = false ;
        onlyWirelessStart = false ;
        onlyAcLandStart = false ;
        btStart=false;
        auxStart=false;
        mainActivityStart=false;
        btDeviceStart=false;
        rebootStart=false;
        dbLoad=false;
        dbWifiOnly=false;
        dbGuStart=false;
        // On a device matched by ThisApp.isSprdM84Device these two start as true and become the
        // defaults used when their keys are read below.
        if(ThisApp.isSprdM84Device()){
            dbGuStart=true;
            mainActivityStart=true;
        }
        btDevNames="";
        btDevAddresses="";
        captionTapCount=0;

        // Reads stored fields with ThisApp.keyBytes; only entries 2 and 26 are used here.
        SessionConfig sc=new SessionConfig(this,ThisApp.keyBytes);
        String[] fields=sc.loadFields();
        int optionInt=0;
        // The gate is considered only when both entries exist and entry 2 equals this app's
        // package name; otherwise settingsEnabled keeps its current value.
        if((fields!=null)&&(fields[2]!=null)
                     &&(fields[26]!=null)&&(fields[2].equals(getPackageName()))) {
            try {
                // A value that does not parse leaves optionInt at 0, so the bit test below gives
                // false.
                optionInt = Integer.parseInt(fields[26]);
            }catch (Exception e){}
            // Tests the bit with value 2: entry "6" (binary 110) opens the gate, "5" (binary 101)
            // does not.
            settingsEnabled=(optionInt & 2)>0;
        }

        String appNames="";
        // With the gate closed no preference is read, so the widgets show the reset values and the
        // app label shows the choose text.
        if (settingsEnabled&&(prefs != null)) {
            ThisApp.isSprdM84Device();

            try {

                // Each trigger is stored as an int where only 1 means on; any other stored number
                // reads as off.
                cradleStart = (prefs.getInt("autostartCradle", 0) == 1);
                powerStart = (prefs.getInt("autostartPower", (powerStart ? 1 : 0)) == 1);
                nonUsbStart = (prefs.getInt("autostartOnlyAC", 0) == 1);
                onlyWirelessStart = (prefs.getInt("autostartOnlyWireless", 0) == 1);
                onlyAcLandStart = (prefs.getInt("autostartOnlyACLand", 0) == 1);
                netStart = (prefs.getInt("autostartNet", 0) == 1);
                netAllStart = (prefs.getInt("autostartNetAll", 0) == 1);
                netWifiStart = (prefs.getInt("autostartNetWifi", 0) == 1);
                netMobStart = (prefs.getInt("autostartNetMob", 1) == 1);
                netStopStart = (prefs.getInt("autostopNet", 0) == 1);
                btStart = (prefs.getInt("autostartBluetooth", 0) == 1);
                auxStart = (prefs.getInt("autostartAUX", 0) == 1);
                // The default comes from the device check above, so on that device an absent key
                // reads as on.
                mainActivityStart = (prefs.getInt("autostartMainActivity", (mainActivityStart?1:0)) == 1);
                prefs.getInt("autostartGU", 0);
                btDeviceStart = (prefs.getInt("autostartBluetoothDevice", 0) == 1);
                rebootStart = (prefs.getInt("autostartReboot",(rebootStart?1:0)) == 1);
                // The delay fields pass their current values as defaults, so a missing key keeps
                // what the field already holds.
                systemStartDelay=prefs.getInt("systemStartDelay",systemStartDelay);
                autoStartDelay=prefs.getInt("autoStartDelay",autoStartDelay);
                delayMultiplier=prefs.getInt("autoStartDelayKoef",delayMultiplier);
                airplaneStart = (prefs.getInt("autostartAirplane", 0) == 1);

                dbLoad = (prefs.getInt("autostartDBLoad", 0) == 1);
                dbWifiOnly = (prefs.getInt("autostartDBonlyWIFI", 0) == 1);
                dbGuStart = (prefs.getInt("autostartDBgu", (dbGuStart?1:0)) == 1);

                // Kept in a local only for the app label set further down.
                appNames=prefs.getString("autostartAppNames","");
                autoStopApp = (prefs.getInt("autoStopApp", 0) == 1);

                // Loaded so the device label can show the saved names before the picker is opened.
                btDevAddresses=prefs.getString("autostartBTDevs","");
                btDevNames=prefs.getString("autostartBTNames","");

                prefs.getInt("set_CheckNewVer",0);

            }catch (Exception e) {
                AppLog.logException(e);
            }
            settingsEnabled=true;
        }

            // setChecked runs before this run's listener is attached, so on the first run loading
            // the value writes nothing back.
            if (cradleCheck != null) {
                cradleCheck.setChecked(cradleStart);
                cradleCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // When the gate is closed the box is forced back off and the upgrade
                        // dialog is shown; the stored value is left as it was.
                        if(settingsEnabled) {
                            cradleStart = b;
                            if (prefs != null)
                                prefs.edit().putInt("autostartCradle", (cradleStart ? 1 : 0)).apply();
                        }else{
                            cradleStart=false;
                            cradleCheck.setChecked(false);
                            ThisApp.showProRequiredDialog(AutomateActivity.this,1);
                        }
                    }
                });
            }

        if (powerCheck != null) {
            powerCheck.setChecked(powerStart);

            // The power sub-options are visible only while the power trigger is on.
            if(powerOpts!=null) powerOpts.setVisibility(powerStart?View.VISIBLE:View.GONE);

            powerCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if(settingsEnabled) {
                        powerStart = b;
                        // Visibility follows the new state only when the change is accepted.
                        if(powerOpts!=null) powerOpts.setVisibility(!b?View.GONE:View.VISIBLE);
                        if (prefs != null)
                            prefs.edit().putInt("autostartPower", (powerStart ? 1 : 0)).apply();
                    }else{
                        powerStart=false;
                        powerCheck.setChecked(false);
                        ThisApp.showProRequiredDialog(AutomateActivity.this,1);
                    }

                }
            });
        }

        if (nonUsbCheck != null) {
            nonUsbCheck.setChecked(nonUsbStart);
            nonUsbCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if(settingsEnabled) {
                        nonUsbStart = b;
                        if (prefs != null)
                            prefs.edit().putInt("autostartOnlyAC", (nonUsbStart ? 1 : 0)).commit();
                    }else{
                        nonUsbStart=false;
                        nonUsbCheck.setChecked(false);
                        ThisApp.showProRequiredDialog(AutomateActivity.this,1);
                    }
                }
            });
        }

        if (onlyWirelessCheck != null) {
            // Below API 17 the box is hidden but still loaded and wired.
            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR1)
                onlyWirelessCheck.setVisibility(View.GONE);
            onlyWirelessCheck.setChecked(onlyWirelessStart);
            onlyWirelessCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if(settingsEnabled) {
                        onlyWirelessStart = b;
                        if (prefs != null)
                            prefs.edit().putInt("autostartOnlyWireless", (onlyWirelessStart ? 1 : 0)).commit();
                    }else{
                        onlyWirelessStart=false;
                        onlyWirelessCheck.setChecked(false);
                        ThisApp.showProRequiredDialog(AutomateActivity.this,1);
                    }
                }
            });
        }

        if (onlyLandCheck != null) {
            onlyLandCheck.setChecked(onlyAcLandStart);
            onlyLandCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if(settingsEnabled) {
                        onlyAcLandStart = b;
                        if (prefs != null)
                            prefs.edit().putInt("autostartOnlyACLand", (onlyAcLandStart ? 1 : 0)).commit();
                    }else{
                        onlyAcLandStart=false;
                        onlyLandCheck.setChecked(false);
                        ThisApp.showProRequiredDialog(AutomateActivity.this,1);
                    }
                }
            });
        }

        // Network sub-options follow netStart here and again inside the listener.
        if (netOpts != null)
            netOpts.setVisibility(netStart?View.VISIBLE:View.GONE);

        if (netCheck != null) {
            netCheck.setChecked(netStart);
            netCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if(settingsEnabled) {
                        netStart = b;
                        if (prefs != null)
                            prefs.edit().putInt("autostartNet", (netStart ? 1 : 0)).apply();
                    }else{
                        netStart=false;
                        netCheck.setChecked(false);
                        ThisApp.showProRequiredDialog(AutomateActivity.this,1);
                    }
                    // Runs after either branch, so a rejected change also hides the options.
                    if (netOpts != null)
                        netOpts.setVisibility(!netStart?View.GONE:View.VISIBLE);
                }
            });
        }
        // The stop-on-disconnect box is hidden while the all-networks radio is selected.
        if (netStopCheck != null)
            netStopCheck.setVisibility(netAllStart?View.GONE:View.VISIBLE);

        if (auxCheck != null) {
            auxCheck.setChecked(auxStart);
            auxCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if(settingsEnabled) {
                        auxStart = b;
                        if (prefs != null)
                            prefs.edit().putInt("autostartAUX", (auxStart ? 1 : 0)).apply();
                    }else{
                        auxStart=false;
                        auxCheck.setChecked(false);
                        ThisApp.showProRequiredDialog(AutomateActivity.this,1);
                    }

                }
            });
        }

        if (mainActivityCheck != null) {
            mainActivityCheck.setChecked(mainActivityStart);
            mainActivityCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if(settingsEnabled) {
                        mainActivityStart = b;
                        if (prefs != null)
                            prefs.edit().putInt("autostartMainActivity", (mainActivityStart ? 1 : 0)).apply();
                    }else{
                        mainActivityStart=false;
                        mainActivityCheck.setChecked(false);
                        ThisApp.showProRequiredDialog(AutomateActivity.this,1);
                    }

                }
            });
        }

        if (btCheck != null) {
            btCheck.setChecked(btStart);
            btCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if(settingsEnabled) {
                        btStart = b;
                        if (prefs != null)
                            prefs.edit().putInt("autostartBluetooth", (btStart ? 1 : 0)).apply();
                    }else{
                        btStart=false;
                        btCheck.setChecked(false);
                        ThisApp.showProRequiredDialog(AutomateActivity.this,1);
                    }
                }
            });
        }

        if (btDevCheck != null) {
            btDevCheck.setChecked(btDeviceStart);

            if(btDevOpts!=null) btDevOpts.setVisibility(btDeviceStart?View.VISIBLE:View.GONE);
            // The device label is filled only while the trigger is on; otherwise it keeps whatever
            // text it had.
            if(btDeviceStart) {
                if (btDevNames != null && btDevNames.length() > 0) {
                    btDevLabel.setText(btDevNames);
                } else {
                    btDevLabel.setText(R.string.st_Choose);
                }
            }
            btDevCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if(settingsEnabled) {
                        btDeviceStart = b;
                        if (btDevOpts != null)
                            btDevOpts.setVisibility(!b ? View.GONE : View.VISIBLE);
                        if (prefs != null)
                            prefs.edit().putInt("autostartBluetoothDevice", (btDeviceStart ? 1 : 0)).apply();
                    }else{
                        btDeviceStart=false;
                        btDevCheck.setChecked(false);
                        ThisApp.showProRequiredDialog(AutomateActivity.this,1);
                    }
                }
            });
        }

        if (systemStartOpts != null) {
            systemStartOpts.setVisibility(rebootStart?View.VISIBLE:View.GONE);
        }

        if (systemStartCheck != null) {
            systemStartCheck.setChecked(rebootStart);
            systemStartCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if(settingsEnabled) {
                        rebootStart = b;
                        if (prefs != null)
                            prefs.edit().putInt("autostartReboot", (rebootStart ? 1 : 0)).apply();
                        if(systemStartOpts!=null) {
                            systemStartOpts.setVisibility(!rebootStart?View.GONE:View.VISIBLE);
                        }
                    }else{
                        rebootStart=false;
                        systemStartCheck.setChecked(false);
                        ThisApp.showProRequiredDialog(AutomateActivity.this,1);
                    }
                }
            });

        }

        if (airplaneCheck != null) {
            airplaneCheck.setChecked(airplaneStart);
            airplaneCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if(settingsEnabled) {
                        airplaneStart = b;
                        if (prefs != null)
                            prefs.edit().putInt("autostartAirplane", (airplaneStart ? 1 : 0)).apply();
                    }else{
                        airplaneStart=false;
                        airplaneCheck.setChecked(false);
                        ThisApp.showProRequiredDialog(AutomateActivity.this,1);
                    }
                }
            });
        }

        // The periodic service start is reached only by tapping the caption; taps count only while
        // the gate is open.
        if(captionLabel!=null) captionLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // seven taps on the caption open the periodic service start dialog
                if(settingsEnabled) {
                    // The counter survives resumes, so the seven taps may be spread over several
                    // visits.
                    guTapCount++;
                    if (guTapCount >= 7) {
                        int flags = 0;
                        // FLAG_IMMUTABLE exists from API 23, so older versions pass no flags.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            flags = PendingIntent.FLAG_IMMUTABLE;
                        }
                        Intent intent = new Intent(AutomateActivity.this, GPSService.class);
                        // The same request code 0 and intent give a PendingIntent matching any
                        // alarm set earlier, which lets cancel below remove it.
                        final PendingIntent pendingIntent = PendingIntent.getService(AutomateActivity.this, 0, intent, flags);
                        final AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
                        if (pendingIntent != null)
                            try {
                                // Any existing repeating alarm is cancelled before the dialog is
                                // shown, so choosing Off or dismissing the dialog leaves it
                                // cancelled.
                                alarm.cancel(pendingIntent);
                            } catch (Exception e) {
                            }

                        AlertDialog.Builder builder = new AlertDialog.Builder(AutomateActivity.this);
                        builder.setTitle(R.string.st_Att);
                        builder.setMessage(R.string.autoGUSummary);
                        builder.setIcon(R.drawable.info);
                        builder.setPositiveButton(R.string.st__On,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {

                                        try {
                                            // First run 15000 ms from now, then every 15000 ms;
                                            // RTC_WAKEUP wakes the device. Since API 19 repeating
                                            // alarms are inexact, so the actual times can drift
                                            // later.
                                            if (pendingIntent != null)
                                                alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 15000, 15000,
                                                        pendingIntent);
                                        } catch (Exception e) {

                                        }
                                        dialog.dismiss();
                                        ThisApp.showInfoMessage("Стрелка будет запущена через 15-60с");
                                    }
                                }
                        );
                        builder.setNegativeButton(R.string.st__Off,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        ThisApp.showInfoMessage("Автозапуск ГУ отключен!");
                                        dialog.cancel();
                                    }
                                }
                        );
                        AlertDialog alert = builder.create();
                        alert.show();
                        // Reset only after the dialog is shown, so the next seven taps open it
                        // again.
                        guTapCount = 0;
                    }
                }
            }
        });

        // Clamps a stored value that lies outside the slider's 0..40 range before it is shown.
        if(systemStartDelay<0) systemStartDelay=0;
        if(systemStartDelay>40) systemStartDelay=40;
        if(systemStartSlider!=null) {
            systemStartSlider.setMax(40);
            systemStartSlider.setProgress(systemStartDelay);
            if(systemStartDelayLabel!=null) systemStartDelayLabel.setText(String.valueOf(systemStartDelay)+getString(R.string.st_S));
            systemStartSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // Clamped in the field while the label shows the raw progress value.
                    systemStartDelay=i;
                    if(systemStartDelay<0) systemStartDelay=0;
                    if(systemStartDelay>40) systemStartDelay=40;
                    if(systemStartDelayLabel!=null) systemStartDelayLabel.setText(String.valueOf(i)+getString(R.string.st_S));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Saved only when the finger lifts, so dragging does not write on every step.
                    if(systemStartDelay<0) systemStartDelay=0;
                    if(systemStartDelay>40) systemStartDelay=40;
                    if(prefs!=null) prefs.edit().putInt("systemStartDelay",systemStartDelay).apply();

                }
            });
        }

        if(autoStartCaption!=null)
        autoStartCaption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps one to four only count; the fifth and each later tap set the multiplier to
                // 5, save it and redraw the label, e.g. a delay of 12 then reads 60.
                if(captionTapCount<4) {
                    captionTapCount++;
                } else {
                    delayMultiplier=5;
                    if(prefs!=null)
                        prefs.edit().putInt("autoStartDelayKoef",delayMultiplier).apply();
                    if(autoStartDelayLabel!=null) autoStartDelayLabel.setText(String.valueOf(autoStartDelay*delayMultiplier)+
                            getString(R.string.st_S));
                }
            }
        });

        if(autoStartSlider!=null) {
            // Progress can reach 0 but the listener stores at least 1.
            autoStartSlider.setMax(60);
            autoStartSlider.setProgress(autoStartDelay);
            if(autoStartDelayLabel!=null) autoStartDelayLabel.setText(String.valueOf(autoStartDelay*delayMultiplier)+
                    getString(R.string.st_S));
            autoStartSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // Clamped to 1..60 in the field; the label multiplies the raw progress by
                    // delayMultiplier.
                    autoStartDelay=i;
                    if(autoStartDelay<1) autoStartDelay=1;
                    if(autoStartDelay>60) autoStartDelay=60;
                    if(autoStartDelayLabel!=null) autoStartDelayLabel.setText(String.valueOf(i*delayMultiplier)+
                            getString(R.string.st_S));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Clamped again before saving on release, so the stored value stays in 1..60.
                    if(autoStartDelay<1) autoStartDelay=1;
                    if(autoStartDelay>60) autoStartDelay=60;
                    if(prefs!=null) prefs.edit().putInt("autoStartDelay",autoStartDelay).apply();
                }
            });
        }

        if (dbCheck != null) {
            dbCheck.setChecked(dbLoad);

            if(dbOpts!=null) dbOpts.setVisibility(dbLoad?View.VISIBLE:View.GONE);

            dbCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Background database loading is offered only on API 23 and up; below that the
                    // box always reverts to off.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (settingsEnabled) {
                            dbLoad = b;
                            if (dbOpts != null) dbOpts.setVisibility(!b ? View.GONE : View.VISIBLE);
                            if (prefs != null)
                                prefs.edit().putInt("autostartDBLoad", (dbLoad ? 1 : 0)).apply();
                            // Turning the box on schedules the job through AutoDBJobService and
                            // turning it off cancels it, so the job follows the stored flag.
                            if (b) AutoDBJobService.scheduleJob(false);
                            else AutoDBJobService.cancelJob();
                        } else {
                            // Unlike the other boxes, a closed gate also stores 0 and cancels any
                            // scheduled job.
                            dbLoad = false;
                            dbCheck.setChecked(false);
                            if (prefs != null)
                                prefs.edit().putInt("autostartDBLoad", (dbLoad ? 1 : 0)).apply();
                            if (dbOpts != null)
                                dbOpts.setVisibility(View.GONE);
                            AutoDBJobService.cancelJob();
                            ThisApp.showProRequiredDialog(AutomateActivity.this, 1);
                        }
                    }else{
                        // Below API 23 the flag is stored as 0 and an error toast replaces the
                        // upgrade dialog.
                        dbLoad=false;dbCheck.setChecked(false);
                        if(dbOpts!=null) dbOpts.setVisibility(View.GONE);
                        if (prefs != null)
                            prefs.edit().putInt("autostartDBLoad", (dbLoad ? 1 : 0)).apply();
                        ThisApp.showErrorToast(R.string.settings_AutoItems8Err);
                    }
                }
            });
        }

        if (dbWifiCheck != null) {
            dbWifiCheck.setChecked(dbWifiOnly);
            dbWifiCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if(settingsEnabled) {
                        dbWifiOnly = b;
                        if (prefs != null)
                            prefs.edit().putInt("autostartDBonlyWIFI", (dbWifiOnly ? 1 : 0)).apply();
                    }else{
                        dbWifiOnly=false;
                        dbWifiCheck.setChecked(false);
                        ThisApp.showProRequiredDialog(AutomateActivity.this,1);
                    }
                }
            });
        }

        if (dbGuCheck != null) {
            dbGuCheck.setChecked(dbGuStart);
            dbGuCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if(settingsEnabled) {
                        dbGuStart = b;
                        if (prefs != null)
                            prefs.edit().putInt("autostartDBgu", (dbGuStart ? 1 : 0)).apply();
                    }else{
                        dbGuStart=false;
                        dbGuCheck.setChecked(false);
                        ThisApp.showProRequiredDialog(AutomateActivity.this,1);
                    }

                }
            });
        }

        // Kept hidden until LoadAppsTask shows it in onPreExecute.
        if(appProgress!=null) appProgress.setVisibility(View.INVISIBLE);
        if(appButton!=null) appButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new task is created for each tap because an AsyncTask instance can execute
                // only once.
                if(settingsEnabled) new LoadAppsTask(AutomateActivity.this).execute();
                else ThisApp.showProRequiredDialog(AutomateActivity.this,1);
            }
        });
        if(appLabel!=null) {
            // appNames stays empty when the gate is closed or nothing was chosen, so the label
            // then shows the choose text.
            if(appNames!=null && appNames.length()>0) {
                appLabel.setText(appNames);
            }else {
                appLabel.setText(R.string.st_Choose);
            }
        }

        if(appCheck!=null) {
            appCheck.setChecked(autoStopApp);
            appCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if(settingsEnabled) {
                        autoStopApp = b;
                        if (prefs != null)
                            prefs.edit().putInt("autoStopApp", (autoStopApp ? 1 : 0)).apply();
                        ThisApp.showToastText(R.drawable.infod, getString(R.string.st_Att),
                                getString(R.string.st_AutoStopToast), Toast.LENGTH_LONG);
                    }else{
                        autoStopApp=false;
                        appCheck.setChecked(false);
                        ThisApp.showProRequiredDialog(AutomateActivity.this,1);
                    }
                }
            });
        }

        if(btDevButton!=null) {
            btDevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(settingsEnabled) {
                        // From API 31 reading bonded devices needs BLUETOOTH_CONNECT; without it
                        // this tap only requests the permission, and the picker opens on a later
                        // tap once it is granted.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                                ContextCompat.checkSelfPermission(AutomateActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 197);
                            }
                        } else {
                            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                            // The picker opens only while the adapter is on; otherwise an error
                            // toast is shown.
                            if (mBluetoothAdapter != null && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                                if (prefs != null) {
                                    try {
                                        // Re-read on each tap so the pre-checked items match what
                                        // was last saved.
                                        btDevAddresses = prefs.getString("autostartBTDevs", "");
                                        btDevNames = prefs.getString("autostartBTNames", "");
                                    } catch (Exception e) {
                                        AppLog.logException(e);
                                    }
                                }

                                AlertDialog.Builder builder = new AlertDialog.Builder(AutomateActivity.this);
                                builder.setTitle(R.string.settings_BTDevTitle);
                                builder.setIcon(R.drawable.bluetooth);

                                Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();

                                final List<String> deviceNames = new ArrayList<String>();
                                final List<String> deviceAddr = new ArrayList<String>();

                                // The two lists are filled in the same order, so one index names
                                // and addresses the same device.
                                for (BluetoothDevice bt : bondedDevices) {
                                    deviceNames.add(bt.getName());
                                    deviceAddr.add(bt.getAddress());
                                }


                                // checked, deviceNames and deviceAddr share indexes. The dialog
                                // writes each checked state into checked at the same index.
                                final boolean[] checked = new boolean[deviceNames.size()];

                                // A device is pre-checked when its address equals any stored
                                // address exactly; with nothing stored every entry starts
                                // unchecked.
                                if (btDevAddresses != null && btDevAddresses.length() > 0) {
                                    String[] btaddr = null;
                                    try {
                                        btaddr = btDevAddresses.split(",");
                                    } catch (Exception e) {
                                        AppLog.logException(e);
                                    }

                                    if (btaddr != null) {
                                        for (int i = 0; i < deviceAddr.size(); i++) {
                                            checked[i] = false;
                                            for (String addr : btaddr) {
                                                if (deviceAddr.get(i).equals(addr)) {
                                                    checked[i] = true;
                                                }
                                            }
                                        }
                                    }
                                }

                                // The dialog writes the user's changes into the same checked array
                                // that was used to pre-check it.
                                builder.setMultiChoiceItems(deviceNames.toArray(new String[0]), checked, new DialogInterface.OnMultiChoiceClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                                        try {
                                            checked[which] = isChecked;

                                        } catch (Exception ee) {
                                            AppLog.logException(ee);
                                        }
                                    }
                                });
                                // Saves the checked devices in bonded-set order as two parallel
                                // comma lists, e.g. devices X and Z give "addrX,addrZ" and "X,Z".
                                builder.setPositiveButton(R.string.st_OK,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (prefs != null) {
                                                    String devs = "";
                                                    String names = "";
                                                    for (int j = 0; j < deviceAddr.size(); j++) {
                                                        if (checked[j] == true) {
                                                            if (devs.length() > 0) devs += ",";
                                                            devs += deviceAddr.get(j);

                                                            if (names.length() > 0) names += ",";
                                                            names += deviceNames.get(j);
                                                        }
                                                    }
                                                    try {
                                                        // An empty selection removes both keys instead of
                                                        // storing empty strings.
                                                        if (devs != null && devs.length() > 0)
                                                            prefs.edit().putString("autostartBTDevs", devs).commit();
                                                        else prefs.edit().remove("autostartBTDevs").commit();

                                                        if (names != null && names.length() > 0)
                                                            prefs.edit().putString("autostartBTNames", names).commit();
                                                        else prefs.edit().remove("autostartBTNames").commit();

                                                        // Shows the saved names, or the choose text when
                                                        // nothing is selected.
                                                        if (btDevLabel != null) {
                                                            if (names != null && names.length() > 0) {
                                                                btDevLabel.setText(names);
                                                            } else {
                                                                btDevLabel.setText(R.string.st_Choose);
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                        AppLog.logException(e);
                                                    }
                                                }
                                                dialog.dismiss();
                                            }
                                        });
                                builder.show();

                            } else ThisApp.showToastText(R.drawable.infod, getString(R.string.st_Error), getString(R.string.settings_BTDevErr), Toast.LENGTH_LONG);
                        }
                    } else {
                        ThisApp.showProRequiredDialog(AutomateActivity.this,1);
                    }
                }
            });
        }


        // One listener serves the three radio buttons and the stop box; each click reads all four
        // states and saves them together in a single commit, so the stored values always match the
        // current widgets.
        radioClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                netAllStart=radioNetAll.isChecked();
                netWifiStart=radioNetWifi.isChecked();
                netMobStart=radioNetMob.isChecked();
                netStopStart=netStopCheck.isChecked();

                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("autostartNetAll",(netAllStart?1:0));
                editor.putInt("autostartNetWifi",(netWifiStart?1:0));
                editor.putInt("autostartNetMob",(netMobStart?1:0));
                editor.putInt("autostopNet",(netStopStart?1:0));
                editor.commit();

                if (netStopCheck != null)
                    netStopCheck.setVisibility(netAllStart?View.GONE:View.VISIBLE);
            }
        };

        // setChecked does not fire click listeners, so restoring these states writes nothing back.
        radioNetAll.setChecked(netAllStart);
        radioNetAll.setOnClickListener(radioClickListener);
        radioNetWifi.setChecked(netWifiStart);
        radioNetWifi.setOnClickListener(radioClickListener);
        radioNetMob.setChecked(netMobStart);
        radioNetMob.setOnClickListener(radioClickListener);
        netStopCheck.setChecked(netStopStart);
        netStopCheck.setOnClickListener(radioClickListener);

    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the window and binds views only; values and listeners are applied later by
        // applySettings from onResume.
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the inflated layout picks it up.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP) setTheme(android.R.style.Theme_Material);
        setContentView(R.layout.activity_automate);
        setTitle(getString(R.string.settings_Auto));

        // Action bar failures are ignored, so a window without an action bar still opens.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Когда Android 4.0 или выше, включаем кнопку "вернуться"
            try {
                getActionBar().setIcon(R.drawable.setaut);
                getActionBar().setHomeButtonEnabled(true);
                getActionBar().setDisplayHomeAsUpEnabled(true);
            }catch (Exception e){}
        }
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP){
            getWindow().getDecorView().setBackgroundColor(Color.BLACK);
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        // Same default preferences that every listener in applySettings writes to.
        prefs= PreferenceManager.getDefaultSharedPreferences(this);

        // Views not found in the layout stay null, and applySettings tests most of them before
        // use.
        dbCheck=(CheckBox)findViewById(R.id.cbDB);
        dbGuCheck=(CheckBox)findViewById(R.id.cbDBgu);

        dbOpts=(LinearLayout)findViewById(R.id.dbOpts);

        captionLabel=(TextView)findViewById(R.id.twCaption1);
        dbWifiCheck=(CheckBox)findViewById(R.id.cbDBwifi);
        cradleCheck=(CheckBox)findViewById(R.id.cbCradle);
        powerCheck=(CheckBox)findViewById(R.id.cbPower);
        powerOpts=(LinearLayout)findViewById(R.id.powerOpts);
        nonUsbCheck=(CheckBox)findViewById(R.id.cbNonUSB);
        onlyWirelessCheck=(CheckBox)findViewById(R.id.cbOnlyWireless);
        onlyLandCheck=(CheckBox)findViewById(R.id.cbOnlyLand);
        systemStartCheck=(CheckBox)findViewById(R.id.cbSystemStart);
        airplaneCheck=(CheckBox)findViewById(R.id.cbAirplane);
        systemStartSlider=(SeekBar)findViewById(R.id.sliderSystemStartDelay);
        autoStartSlider=(SeekBar)findViewById(R.id.sliderAutoStartDelay);
        systemStartOpts=(LinearLayout)findViewById(R.id.systemStartOpts);
        systemStartDelayLabel=(TextView)findViewById(R.id.twSystemStartDelay);
        autoStartDelayLabel=(TextView)findViewById(R.id.twAutoStartDelay);
        autoStartCaption=(TextView)findViewById(R.id.twAutoStartCaption);

        netCheck=(CheckBox)findViewById(R.id.cbNet);
        btCheck=(CheckBox)findViewById(R.id.cbBT);
        auxCheck=(CheckBox)findViewById(R.id.cbAUX);
        mainActivityCheck=(CheckBox)findViewById(R.id.cbMainActivity);
        btDevCheck=(CheckBox)findViewById(R.id.cbBTDev);
        btDevOpts=(LinearLayout)findViewById(R.id.BTDevOpts);
        netOpts=(LinearLayout)findViewById(R.id.NetOpts);
        btDevButton=(Button)findViewById(R.id.btnBTDev);
        btDevLabel=(TextView)findViewById(R.id.twBTDev);

        appProgress=(ProgressBar)findViewById(R.id.appPB);
        appButton=(Button)findViewById(R.id.btnApp);
        appLabel=(TextView)findViewById(R.id.twApp);
        appCheck=(CheckBox)findViewById(R.id.cbApp) ;

        // Three radio buttons choose the network type; netStopCheck shares their listener.
        radioNetAll = (RadioButton) findViewById(R.id.radio10);
        radioNetWifi = (RadioButton) findViewById(R.id.radio11);
        radioNetMob = (RadioButton) findViewById(R.id.radio12);
        netStopCheck=(CheckBox)findViewById(R.id.cbNetStop);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Adds the help menu whose item1 is handled in onOptionsItemSelected.
        inflater.inflate(R.menu.helpmenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Обрабатываем выбор пунктов меню

        switch (item.getItemId()) {
            // The action bar home arrow behaves like the back key.
            case android.R.id.home:
                // При нажатии кнопки "вернуться", возвращаемся в главную актиивность приложения
                super.onBackPressed();
                return true;
            case R.id.item1:
                // Opens a help page in the browser; the URL is built from AppLog's site parts plus
                // a fixed page number.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppLog.siteUrl+AppLog.channel+"167"+AppLog.pageExtension)));

                return true;

            default:
                // Если не распознали, то отображаем системное меню
                return super.onOptionsItemSelected(item);
        }
    }

    protected void onPause(){
        super.onPause();
    }

    /**
     * Every resume re-runs applySettings, so values changed elsewhere, or a changed gate, show up
     * on return.
     */
    protected void onResume(){
        super.onResume();

        applySettings();
    }

}
