/*
 * Backs up the app's default SharedPreferences to a serialized map file in the app directory or
 * through Dropbox, restores them from such a file, and resets them. Buttons built in onCreate
 * start each path: a local save or load runs at once, while a Dropbox action goes through
 * syncWithDropbox, which either starts a FileTask or parks the action in the pending fields until
 * onResume gets a credential from OAuth. FileTask reports back through onResult: the "a" listing
 * opens the chooser, the chooser's "l" download lands in a ".temp" file that loadSettings(1) reads
 * and deletes, and "s" confirms an upload.
 */
package com.solvalix.estrelka;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;
import com.solvalix.util.AppLog;
import com.solvalix.util.FileTask;
import com.solvalix.util.SessionConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class SaveSettingsActivity extends Activity implements FileTask.ResultListener {

    /**
     * Name chosen in the file dialog, without extension; loadSettings builds the path from it, so
     * it must be set before a load.
     */
    String selectedFile = "";
    /**
     * Extension shared by saving, listing and loading; Dropbox temp copies add ".temp" after it.
     */
    static String FILE_EXTENSION = "adat";
    SharedPreferences prefs = null;
    ProgressBar progressBar;
    /**
     * Nonzero only when the session record in onCreate matches this package; both Dropbox buttons
     * require it to be above zero.
     */
    int purchaseLevel = 0;

    /**
     * Action and arguments held while OAuth runs; an empty pendingAction means nothing is waiting.
     */
    String pendingAction = "";
    Object pendingArg1 = "";
    Object pendingArg2 = "";
    DbxRequestConfig dropboxConfig = null;
    DbxClientV2 dropboxUserClient = null;

    /**
     * Only maps, sets, strings and the boxed types that preferences use may be read; any other
     * class in the stream throws InvalidClassException, which loadSettings catches. Number is
     * listed because deserializing an Integer, Long or Float also resolves its superclass
     * descriptor.
     */
    private static ObjectInputStream openSettingsStream(String fileName) throws IOException
    {
        return new ObjectInputStream(new FileInputStream(fileName)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                switch (desc.getName()) {
                    case "java.util.HashMap":
                    case "java.util.HashSet":
                    case "java.lang.String":
                    case "java.lang.Number":
                    case "java.lang.Boolean":
                    case "java.lang.Integer":
                    case "java.lang.Long":
                    case "java.lang.Float":
                        return super.resolveClass(desc);
                    default:
                        throw new InvalidClassException(desc.getName(), "Unexpected class in settings file");
                }
            }
        };
    }

    /**
     * The progress bar shown here is hidden again in onResult once the task reports.
     */
    private void runDropboxTask(String action, Object arg1, Object arg2)
    {
        progressBar.setVisibility(View.VISIBLE);
        new FileTask(this, action, arg1, arg2, dropboxUserClient, this).execute();
    }

    /**
     * source 0 reads the local file, source 1 the ".temp" copy downloaded from Dropbox. Nothing
     * happens if external storage is not mounted or prefs is null.
     */
    private void loadSettings(int source)
    {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            if((selectedFile == null) || (selectedFile.length()<1))
            {
                ThisApp.showToastText(R.drawable.erricon, "", getString(R.string.settings_LoadAllFileNotChoosed), Toast.LENGTH_LONG);
                return;
            }
            ObjectInputStream input = null;
            try {
                SharedPreferences.Editor editor;
                if(prefs !=null)
                {
                    // values that survive a restore from file
                    String rcBackup = prefs.getString("rc","");
                    long db_LastLoadBackup = prefs.getLong("db_LastLoad",0);
                    long db_NextLoadBackup = prefs.getLong("db_NextLoad",0);
                    int oldVersionBackup = prefs.getInt("oldVersion",0);
                    long dbxtoken_dt = prefs.getLong("dropbox_token_dt",0);
                    String dbxtoken = prefs.getString("dropbox_token",null);
                    String fileName = ThisApp.getAppDir() + File.separator + selectedFile + "." + FILE_EXTENSION;
                    // For example, selectedFile "s_x" gives <appDir>/s_x.adat, or s_x.adat.temp
                    // for a Dropbox restore.
                    if(source == 1) fileName += ".temp";
                    input = openSettingsStream(fileName);
                    // Read before anything is cleared, so a file that fails here leaves the
                    // settings as they were. If the root object is not a Map, the cast fails and is
                    // caught below. HashSet values pass the class check but match no branch in the
                    // loop, so string sets are not restored.
                    Map<String,?> entries = (Map<String,?>) input.readObject();

                    editor = prefs.edit();
                    // Existing keys are wiped first, so keys absent from the file end up unset
                    // after the restore.
                    editor.clear().apply();
                    for (Map.Entry<String,?> entry : entries.entrySet()) {
                        Object v = entry.getValue();
                        String key = entry.getKey();

                        if (v instanceof Boolean)
                            editor.putBoolean(key, ((Boolean) v).booleanValue());
                        else if (v instanceof Float)
                            editor.putFloat(key, ((Float) v).floatValue());
                        else if (v instanceof Integer)
                            editor.putInt(key, ((Integer) v).intValue());
                        else if (v instanceof Long)
                            editor.putLong(key, ((Long) v).longValue());
                        else if (v instanceof String)
                            editor.putString(key, ((String) v));
                    }
                    // The backups are written after the loop so they win over any same-named keys
                    // in the file; each is kept only if it held a real value, so a zero or short
                    // value does not overwrite a restored one.
                    if(rcBackup.length()>10)editor.putString("rc", rcBackup);
                    if(db_LastLoadBackup>0)editor.putLong("db_LastLoad", db_LastLoadBackup);
                    if(db_NextLoadBackup>0)editor.putLong("db_NextLoad", db_NextLoadBackup);
                    if(oldVersionBackup>0)editor.putInt("oldVersion", oldVersionBackup);
                    if(dbxtoken!=null)editor.putString("dropbox_token", dbxtoken);
                    if(dbxtoken_dt>0)editor.putLong("dropbox_token_dt", dbxtoken_dt);
                    editor.apply();


                    if(source == 1) {
                        // The downloaded copy is removed only after a successful restore; on
                        // failure it stays on disk.
                        new File(fileName).delete();
                    }
                    ThisApp.showToastText(R.drawable.infod, "", getString(R.string.settings_LoadAllOK), Toast.LENGTH_LONG);
                }



            } catch (Exception e) {
                AppLog.logException(e);
                ThisApp.showErrorToast(R.string.settings_LoadAllErr);
            } finally {
                try {
                    if(input!=null)
                        input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }


/**
 * dest 0 writes a file kept in the app directory, dest 1 writes a ".temp" file and uploads it.
 * Errors after the file is chosen are only logged, with no message to the user.
 */
private void saveSettings(int dest) {
    if (Environment.getExternalStorageState().equals(
            Environment.MEDIA_MOUNTED)) {
        File file = null;
        File dir = ThisApp.getAppDir();
        ObjectOutputStream output = null;
        try {
            if(dir!=null)
            {
                // Second-resolution stamp, so each save normally gets a new name; an existing file
                // with the same name is deleted first.
                CharSequence date = DateFormat.format("yy_MM_dd_hh_mm_ss", new Date());
                // Any dest other than 0 or 1 leaves file null and ends in the SaveErr1 message, as
                // does a null directory.
                if(dest == 0)file = new File(dir, "s_" + date + "." + FILE_EXTENSION);
                if(dest == 1)file = new File(dir, "s_" + date + "." + FILE_EXTENSION+".temp");
            }
            if (file != null) {
                if (file.exists()) file.delete();
                output = new ObjectOutputStream(new FileOutputStream(file));

                if(prefs != null)
                {
                    Map<String,?> keys = prefs.getAll();


                    // technical settings are never saved
                    keys.remove("rc");
                    keys.remove("voiceCash");
                    keys.remove("db_LastLoad");
                    keys.remove("db_NextLoad");
                    keys.remove("curpro");
                    keys.remove("curpremium");
                    keys.remove("voicePacket");

                    // The Dropbox token and its expiry stay on the device, and loadSettings keeps
                    // the current ones across a restore.
                    keys.remove("dropbox_token");
                    keys.remove("dropbox_token_dt");
                    output.writeObject(keys);
                }
                // Closed before the upload below reads the file.
                output.close();

                if(dest == 0)
                {
                    ThisApp.showToastText(R.drawable.infod, "", getString(R.string.settings_SaveOK)+file.getPath(), Toast.LENGTH_LONG);
                }
                if(dest == 1)
                {
                    // The upload runs in the background; its outcome reaches onResult under action
                    // "s".
                    syncWithDropbox("s", file, null);
                }
            } else {
                ThisApp.showToastText(R.drawable.erricon, "", getString(R.string.settings_SaveErr1), Toast.LENGTH_LONG);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            try {
                if(output!=null)
                    output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}


@Override
public void onResult(String action, ArrayList<String> result) {
    switch(action)
    {
        case "a":
            // A Dropbox listing goes to the chooser with source 1, so picking an entry downloads
            // it.
            showSettingsFileChooser(result,1);
            break;
        case "s":
            if (result != null && result.size() > 0)
                ThisApp.showInfoMessage(getString(R.string.settings_SaveOK)+result.get(0));
            else
                ThisApp.showErrorToast(R.string.settings_SaveError);
            break;
        case "l":
            if (result != null && result.size() > 0)
                loadSettings(1);
            else
                ThisApp.showErrorToast(R.string.settings_LoadAllErr);
            break;
    }

    progressBar.setVisibility(View.GONE);
}

 /**
  * Shows the names as a single-choice list; source 0 loads the local file directly, source 1 first
  * downloads the chosen file from Dropbox.
  */
 void showSettingsFileChooser(final ArrayList<String> files, final int source)
    {

        // -1 preselects nothing, so pressing OK without choosing keeps whatever selectedFile held
        // before.
        int selected = -1;

        if((files!=null) && (files.size()>0)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(SaveSettingsActivity.this);
            builder.setTitle(R.string.settings_loadFromFile);
            builder.setIcon(R.drawable.mset);

            String items[] = files.toArray(new String[0]);
            builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int point) {
                    if (point >= 0) {
                        selectedFile = files.get(point);
                    }
                }
            });
            builder.setPositiveButton(R.string.st_OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    if (source == 0) loadSettings(0);
                    if (source == 1) {
                        // The download target matches the path loadSettings(1) opens, so the later
                        // load finds it.
                        String localFile = ThisApp.getAppDir() + File.separator + selectedFile + "." + FILE_EXTENSION+".temp";
                        syncWithDropbox("l", selectedFile + "." + FILE_EXTENSION, localFile);
                    }

                }
            });
            builder.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.create().show();
        }
        else
        {
            ThisApp.showInfoToast(R.string.noSettingsFileFound);
        }


    }

    /**
     * Returns file names without extension, keeping only those whose last extension is the
     * settings one. For example "s_x.adat" gives "s_x", while "s_x.adat.temp" has extension "temp"
     * and is skipped; a name without a dot has divider -1 and is skipped too.
     */
    ArrayList<String> listSettingsFiles()
    {


        File dir = ThisApp.getAppDir();
        ArrayList<String> result = new ArrayList<String>();

        if(dir.exists())
        {
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    String name = child.getName();
                    int divider = name.lastIndexOf(".");
                    String extPart = name.substring(divider+1,name.length());
                    if(divider >= 0 && extPart.equalsIgnoreCase(FILE_EXTENSION))result.add(name.substring(0,divider));
                }
            }
        }
        return  result;
    }

/**
 * Runs a Dropbox action with a stored token, or starts OAuth and lets onResume run it later. The
 * client is created once and reused for later calls in this instance.
 */
void syncWithDropbox(final String action, final Object arg1, final Object arg2)
    {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if(dropboxConfig==null)
            {

                dropboxConfig = DbxRequestConfig.newBuilder(getPackageName()).build();
            }


            if(dropboxConfig==null) return;

            String dbxtoken = null;
            if(prefs!=null) {
                 dbxtoken = prefs.getString("dropbox_token", null);
                long dbxtoken_dt = prefs.getLong("dropbox_token_dt", 0);
                long curr_dt = System.currentTimeMillis();
                // a stored token is used only until its expiry time
                if(curr_dt > dbxtoken_dt) dbxtoken = null;
            }

            if(dbxtoken == null)
            {
                progressBar.setVisibility(View.VISIBLE);
                // The action is parked because OAuth leaves this activity; onResume picks it up on
                // return.
                pendingAction = action;
                pendingArg1 = arg1;
                pendingArg2 = arg2;
                Auth.startOAuth2PKCE(SaveSettingsActivity.this, "YOUR_DROPBOX_APP_KEY", dropboxConfig);
            }
            else
            {
                if(dropboxUserClient == null)
                {
                    dropboxUserClient = new DbxClientV2(dropboxConfig, dbxtoken);
                }
                runDropboxTask(action,arg1,arg2);

            }
        }
        else
        {
            ThisApp.showErrorMessage("Требуется Android 4.4.4 или выше");
        }

    }

        @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            setTheme(android.R.style.Theme_Material);
        }

        setContentView(R.layout.activity_savesettings);
        setTitle(getString(R.string.settings_SaveSettingsShort));
        try {
            getActionBar().setIcon(R.drawable.mset);
            getActionBar().setHomeButtonEnabled(true);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception ignored) {

        }
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setBackgroundColor(0xff000000);
            getWindow().setNavigationBarColor(0xff000000);
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        progressBar = (ProgressBar) SaveSettingsActivity.this.findViewById(R.id.pb);
        progressBar.setVisibility(View.GONE);

        SessionConfig sc = new SessionConfig(SaveSettingsActivity.this, ThisApp.keyBytes);

        // purchaseLevel is taken from the session record only when fields 2 and 25 are present and
        // field 2 equals this package name; otherwise it stays 0.
        String isReaded[] = sc.loadFields();
        if (isReaded != null) {
            if ((isReaded[2] != null) && (isReaded[25] != null))
                if (isReaded[2].equals(getPackageName())) {
                    try {
                        Integer.parseInt(isReaded[25]);
                    } catch (Exception ignored) {

                    }
                    purchaseLevel = sc.state;
                }
        }

        ActionButton loadFile = new ActionButton(this, R.id.loadFromFile, R.drawable.open, R.string.settings_loadFromFile);
        loadFile.setDescr(String.format(getString(R.string.settings_loadFromFileSummary),ThisApp.getAppDir()));
        loadFile.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                showSettingsFileChooser(listSettingsFiles(),0);
            }
        });

        ActionButton dropBox = new ActionButton(this, R.id.loadFromDropbox, R.drawable.setdbx, R.string.settings_loadFromDropbox);
        dropBox.setDescr(Html.fromHtml("<font color=#FFFF10>"+getString(R.string.st_ExperimentalFunction)+"</font><br>"+getString(R.string.settings_loadFromDropboxSummary)));
        dropBox.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                if(purchaseLevel > 0) {
                    // The extension is passed as the task argument; the "a" result then goes
                    // through onResult to the chooser.
                    syncWithDropbox("a", FILE_EXTENSION, null);

                }
                else
                {
                    ThisApp.showProRequiredDialog(SaveSettingsActivity.this,1);
                }

            }
        });



        ActionButton save = new ActionButton(this, R.id.saveSettings, R.drawable.save, R.string.settings_SaveAll);
        save.setDescr(String.format(getString(R.string.settings_SaveAllSummaryBefore21),ThisApp.getAppDir()));
        save.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                saveSettings(0);
            }
        });

        ActionButton saveDropbox = new ActionButton(this, R.id.saveToDropbox, R.drawable.setdbx, R.string.settings_saveToDropbox);
        saveDropbox.setDescr(Html.fromHtml("<font color=#FFFF10>"+getString(R.string.st_ExperimentalFunction)+"</font><br>"+getString(R.string.settings_saveToDropboxSummary)));
        saveDropbox.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                if(purchaseLevel > 0) {
                    // Saving to Dropbox first writes the local ".temp" file, then uploads it from
                    // saveSettings.
                    saveSettings(1);
                }
                else
                {
                    ThisApp.showProRequiredDialog(SaveSettingsActivity.this,1);
                }
            }
        });

        ActionButton clear = new ActionButton(this, R.id.resetSettings, R.drawable.setdef, R.string.settings_Default);
        clear.setDescr(R.string.settings_DefaultSummary);
        clear.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(SaveSettingsActivity.this);
                builder.setTitle(R.string.settings_Default);
                builder.setMessage(R.string.settings_DefaultMessage);
                builder.setIcon(R.drawable.setdef);
                builder.setPositiveButton(R.string.st_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if(prefs!=null)
                        {
                            SharedPreferences.Editor editor = prefs.edit();
                            Map<String,?> keys = prefs.getAll();
                            for(Map.Entry<String,?> entry : keys.entrySet()){
                                String k = entry.getKey();
                                // On devices where ThisApp.isSprdM84Device() is true, the listed
                                // keys survive the reset; on others every key is removed.
                                if(ThisApp.isSprdM84Device())
                                {
                                    if((k.equals("rc")) || (k.equals("promo")) || (k.equals("db_LastLoad"))  || (k.equals("db_NextLoad"))  || (k.equals("oldVersion")) )
                                    {
                                        continue;
                                    }
                                }

                                // Keys are only marked for removal on the editor here; nothing is
                                // removed until apply, so looping over the getAll map stays valid.
                                editor.remove(k);
                            }
                            editor.apply();
                        }
                    }
                });
                builder.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
            }
        });
    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.helpmenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

   @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {


            case R.id.item1:
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppLog.siteUrl+AppLog.channel+"165"+AppLog.pageExtension));
                startActivity(intent);

                return true;
            case android.R.id.home:
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * A credential is used only if dropboxConfig exists, which happens only after syncWithDropbox
     * ran in this instance, and only once for the action parked before OAuth. Otherwise the
     * progress bar set at the start of OAuth is hidden again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            DbxCredential authInfo = Auth.getDbxCredential();
            if((authInfo != null) && (dropboxConfig!=null) && (prefs != null) && (pendingAction.length() > 0))
            {
                SharedPreferences.Editor editor = prefs.edit();
                // The expiry is stored along with the token so syncWithDropbox can reuse it until
                // that time without another sign-in.
                editor.putString("dropbox_token", authInfo.getAccessToken());
                editor.putLong("dropbox_token_dt", authInfo.getExpiresAt());
                editor.apply();

                // A new client is built from the credential itself, replacing any earlier one.
                dropboxUserClient = new DbxClientV2(dropboxConfig, authInfo);
                runDropboxTask(pendingAction,pendingArg1,pendingArg2);
                // Cleared after the task starts, so later resumes do not repeat the action.
                pendingAction = "";
            }
            else
            {
                progressBar.setVisibility(View.GONE);
            }
        }
        else
        {
            ThisApp.showErrorMessage("Требуется Android 4.4.4 или выше");
            progressBar.setVisibility(View.GONE);
        }
    }

}
