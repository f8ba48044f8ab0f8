/*
 * Shows and stores the motorcycle mode setting, which is off, always on, or on only while chosen
 * Bluetooth devices are present, in the default shared preferences. onCreate reads the licence
 * fields through loadLicense, restores the stored choice and wires the three radio buttons, the
 * device button and the audio checkbox. The device button starts scanBluetoothDevices, which
 * collects paired audio devices from the A2DP and headset profile proxies and then opens
 * showDevicePicker. The picker writes the chosen addresses and names back to preferences as
 * comma-joined lists. motoLevel and btAllowed gate every mode but off, and onResume reloads them.
 */
package com.solvalix.estrelka;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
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
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.solvalix.util.AppLog;

import java.util.ArrayList;
import java.util.List;

public class MotoActivity extends Activity {
    RadioButton rbMotoOn = null;
    RadioButton rbMotoOff = null;
    RadioButton rbMotoBT = null;
    Button btnBTDev = null;
    TextView btDevSummary = null;
    LinearLayout btDevOptions = null;
    CheckBox motoAudioCheck = null;
    SharedPreferences prefs = null;
    /**
     * Comma-joined address and name lists as last read from preferences; both empty means no
     * Bluetooth device is selected.
     */
    String savedDevs = "", savedNames = "";
    /**
     * Filled in step with deviceAddresses, so index i in both lists refers to the same device;
     * they are created once and kept across scans.
     */
    List<String> deviceNames;
    List<String> deviceAddresses;
    boolean changeAudio = false;
    boolean btAllowed = false;
    /**
     * Parsed from the licence fields; any value below 1 blocks the on and Bluetooth modes and
     * leaves off checked.
     */
    int motoLevel = 0;
    /**
     * Counts profile proxy answers still outstanding; the picker opens when it reaches zero.
     */
    int pendingProfiles;

    private void loadLicense() {
        com.solvalix.util.SessionConfig cfg = new com.solvalix.util.SessionConfig(this, ThisApp.keyBytes);
        String[] fields = cfg.loadFields();
        // Stops with motoLevel and btAllowed unchanged if the stored fields are missing or any of
        // the three read entries is null.
        if (fields == null || fields[2] == null || fields[20] == null || fields[26] == null) return;
        // The fields only count when they name this app's own package.
        if (!fields[2].equals(getPackageName())) return;
        try {
            // A field that is not a number leaves motoLevel at its previous value rather than
            // failing.
            motoLevel = Integer.parseInt(fields[20]);
        }
        catch(Exception ex){
        }
        int bluetoothAllowed = 0;
        try {
            bluetoothAllowed = Integer.parseInt(fields[26]);
        }
        catch(Exception ex){
        }
        // Only the bit with value 2 matters here; for example a field of 3 or 2 sets btAllowed,
        // while 1 or 0 clears it.
        btAllowed = (bluetoothAllowed & 2) > 0;
    }

    /**
     * Asks the adapter for two profile proxies and merges the devices they report; the proxy
     * callbacks, not this method, open the picker.
     */
    private void scanBluetoothDevices() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter or the radio not fully on, the scan is skipped and an error toast is
        // shown.
        if(mBluetoothAdapter!=null&&mBluetoothAdapter.getState()==BluetoothAdapter.STATE_ON) {
            // Devices in any of the four connection states are listed, so connected and
            // disconnected devices both appear.
            final int[] connectionStates = {BluetoothGatt.STATE_CONNECTED,BluetoothGatt.STATE_CONNECTING,BluetoothGatt.STATE_DISCONNECTED,BluetoothGatt.STATE_DISCONNECTING};
            if(deviceNames==null) deviceNames = new ArrayList<>();
            if(deviceAddresses==null) deviceAddresses= new ArrayList<>();
            BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    List<BluetoothDevice> bluetoothDevices = proxy.getDevicesMatchingConnectionStates(connectionStates);
                    if(bluetoothDevices!=null) {
                        for(BluetoothDevice device : bluetoothDevices) {
                            // A device reported by both profiles is added once, keyed on its
                            // address; the name is stored even if it is null.
                            if(deviceAddresses!=null&&deviceNames!=null&&!deviceAddresses.contains(device.getAddress())) {
                                deviceNames.add(device.getName());
                                deviceAddresses.add(device.getAddress());
                            }
                        }
                    }
                    // The proxy is closed right after reading it, since only the device list is
                    // needed.
                    mBluetoothAdapter.closeProfileProxy(profile, proxy);
                    // Each answered profile lowers the counter; the one that brings it to zero
                    // opens the picker.
                    pendingProfiles--;
                    if(pendingProfiles==0) {
                        showDevicePicker();
                    }
                }
                public void onServiceDisconnected(int profile) {
                }
            };
            // The picker opens once every requested profile proxy has answered
            pendingProfiles = 2;
            // A request the adapter refuses will never call back, so it is taken off the count at
            // once.
            if(!mBluetoothAdapter.getProfileProxy(this, profileListener, BluetoothProfile.A2DP)) {
                pendingProfiles--;
            }
            // If both requests fail the counter drops 2, 1, 0 here and the picker opens with
            // whatever the lists already hold; if only the A2DP request fails, the headset
            // callback brings it from 1 to 0.
            if(!mBluetoothAdapter.getProfileProxy(this, profileListener, BluetoothProfile.HEADSET)) {
                pendingProfiles--;
                if(pendingProfiles==0) showDevicePicker();
            }
        }
        else {
            ThisApp.showToastText(R.drawable.infod,getString(R.string.st_Error),getString(R.string.settings_BTDevErr),Toast.LENGTH_LONG);
        }
    }

    /**
     * Builds a multi-choice dialog from the scanned devices, pre-ticks those whose address is
     * already stored, and on OK saves the ticked ones in list order.
     */
    private void showDevicePicker() {
        if(deviceNames!=null&&deviceAddresses!=null&&deviceNames.size()>0&&deviceAddresses.size()>0) {
            // Stored values are reread so a choice saved after onCreate is the one pre-ticked.
            if(prefs!=null) {
                try {
                    savedDevs = prefs.getString("motoBTDevs", "");
                    savedNames = prefs.getString("motoBTNames", "");
                }
                catch(Exception ex){
                    AppLog.logException(ex);
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(MotoActivity.this);
            builder.setTitle(R.string.settings_BTmotoTitle);
            builder.setIcon(R.drawable.bluetooth);
            // Sized by the name list, which is always as long as the address list because both
            // grow together.
            final boolean checked[] = new boolean[deviceNames.size()];
            // With no stored addresses every box starts unticked, the array's default.
            if(savedDevs!=null&&savedDevs.length()>0) {
                String[] splits = null;
                try {
                    splits = savedDevs.split(",");
                }catch(Exception ex){AppLog.logException(ex);}
                if(splits!=null) {
                    for(int i=0;i<deviceAddresses.size();i++) {
                        checked[i] = false;
                        for(String split:splits) {
                            // Addresses are matched exactly against each comma-separated entry;
                            // stored addresses of devices not found in this scan are simply
                            // dropped on the next save.
                            if (deviceAddresses.get(i).equals(split))
                                checked[i] = true;
                        }
                    }
                }
            }
            builder.setMultiChoiceItems(deviceNames.toArray(new String[0]), checked, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    try {
                        // Ticks are recorded in the shared array so the OK handler sees the final
                        // state.
                        checked[which] = isChecked;
                    }
                    catch(Exception ex){
                        AppLog.logException(ex);
                    }
                }
            });
            builder.setPositiveButton(R.string.st_OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if(prefs!=null){
                        String addresses = "";
                        String names = "";
                        // Builds both lists with commas only between entries; ticking the first
                        // and third of three devices yields the first and third addresses joined
                        // by one comma.
                        for(int i=0;i<deviceAddresses.size();i++){
                            if(checked[i]) {
                                if (addresses.length() > 0)
                                    addresses += ",";
                                addresses += deviceAddresses.get(i);
                                if (names.length() > 0)
                                    names += ",";
                                names += deviceNames.get(i);
                            }
                        }
                        try {
                            // When nothing is ticked the keys are removed, which onCreate then
                            // reads as no Bluetooth mode.
                            if(addresses!=null&&addresses.length()>0) prefs.edit().putString("motoBTDevs",addresses).apply();
                            else prefs.edit().remove("motoBTDevs").apply();
                            if(names!=null&&names.length()>0) prefs.edit().putString("motoBTNames",names).apply();
                            else prefs.edit().remove("motoBTNames").apply();
                            if(btDevSummary!=null) {
                                if (names != null && names.length() > 0) btDevSummary.setText(names);
                                else btDevSummary.setText(R.string.st_Choose);
                            }
                        }
                        catch (Exception ex){
                            AppLog.logException(ex);
                        }
                    }
                    dialog.dismiss();
                }
            });
            builder.show();
        }
        else {
            // Reached when the scan found no devices at all.
            ThisApp.showToastText(R.drawable.infod,getString(R.string.st_Error),getString(R.string.settings_BTDevErr1),Toast.LENGTH_LONG);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Material theme is applied before the layout is inflated so the views pick it up.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) setTheme(android.R.style.Theme_Material);
        setContentView(R.layout.activity_moto);
        setTitle(getString(R.string.settings_Moto));
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                getActionBar().setIcon(R.drawable.other1);
                getActionBar().setHomeButtonEnabled(true);
                getActionBar().setDisplayHomeAsUpEnabled(true);
            }
            catch (Exception ex){}
        }
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setBackgroundColor(Color.BLACK);
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        // Mode code: 0 off, 1 on, 2 Bluetooth; it stays 0 when the licence level is below 1.
        int moto = 0;
        loadLicense();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if(prefs!=null&&motoLevel>0) {
            try {
                moto = prefs.getInt("isMoto", 0);
                savedDevs = prefs.getString("motoBTDevs", "");
                savedNames = prefs.getString("motoBTNames", "");
                changeAudio = prefs.getInt("motoChangeAudio", 0) == 1;
                // Bluetooth mode is never written as 2; it is recovered here from a stored device
                // list, for example isMoto 0 with both lists non-empty gives 2.
                if (moto == 0 && savedDevs.length() > 0 && savedNames.length() > 0)
                    moto = 2;
            }
            catch (Exception ex){
                AppLog.logException(ex);
            }
        }

        rbMotoOff = (RadioButton) findViewById(R.id.rbMotoOff);
        rbMotoOn = (RadioButton) findViewById(R.id.rbMotoOn);
        rbMotoBT = (RadioButton) findViewById(R.id.rbMotoBT);
        btnBTDev = (Button) findViewById(R.id.btnBTDev);
        btDevSummary = (TextView) findViewById(R.id.twBTDev);
        btDevOptions = (LinearLayout) findViewById(R.id.BTDevOpts);
        motoAudioCheck = (CheckBox) findViewById(R.id.cbMotoChangeAudio);

        if (rbMotoOff != null) {
            rbMotoOff.setChecked(moto == 0||motoLevel<1);
            rbMotoOff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Choosing off clears the device lists and audio flag, and since the on button
                    // is then unchecked, isMoto is written as 0.
                    prefs.edit().putInt("isMoto", rbMotoOn.isChecked() ? 1 : 0).remove("motoBTDevs").remove("motoBTNames").remove("motoChangeAudio").apply();
                    if(btnBTDev!=null) btnBTDev.setEnabled(rbMotoBT.isChecked());
                    if(motoAudioCheck!=null) motoAudioCheck.setEnabled(rbMotoBT.isChecked());
                    if(motoAudioCheck!=null) motoAudioCheck.setChecked(false);
                    if(btDevOptions!=null) btDevOptions.setAlpha(rbMotoBT.isChecked()?1.0f:0.5f);
                    if(btDevSummary!=null) btDevSummary.setText(R.string.st_Choose);
                }
            });
        }
        if (rbMotoOn != null) {
            // Checked only when the stored mode is 1 and the licence level allows it.
            rbMotoOn.setChecked(moto == 1&&motoLevel>0);
            rbMotoOn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the Bluetooth settings so the on mode is not later read back as
                    // Bluetooth mode.
                    prefs.edit().putInt("isMoto", rbMotoOn.isChecked()&&motoLevel>0 ? 1 : 0).remove("motoBTDevs").remove("motoBTNames").remove("motoChangeAudio").apply();
                    if(btnBTDev!=null) btnBTDev.setEnabled(rbMotoBT.isChecked());
                    if(motoAudioCheck!=null) motoAudioCheck.setEnabled(rbMotoBT.isChecked());
                    if(motoAudioCheck!=null) motoAudioCheck.setChecked(false);
                    if(btDevOptions!=null) btDevOptions.setAlpha(rbMotoBT.isChecked()?1.0f:0.5f);
                    if(btDevSummary!=null) btDevSummary.setText(R.string.st_Choose);
                    // Without a licence level the click is undone in the UI and the pro dialog is
                    // shown; isMoto was already written as 0.
                    if(motoLevel<1) {
                        rbMotoOn.setChecked(false);
                        rbMotoOff.setChecked(true);
                        ThisApp.showProRequiredDialog(MotoActivity.this,1);
                    }
                }
            });
        }
        if (rbMotoBT != null) {
            // Also needs btAllowed, so a stored Bluetooth mode without that licence bit shows no
            // radio checked.
            rbMotoBT.setChecked(moto == 2&&motoLevel>0&&btAllowed);
            if(btDevOptions!=null) btDevOptions.setAlpha(rbMotoBT.isChecked()?1.0f:0.5f);
            rbMotoBT.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Writes isMoto 0 here; Bluetooth mode only sticks once a device list is saved
                    // from the picker.
                    prefs.edit().putInt("isMoto", rbMotoOn.isChecked() ? 1 : 0).apply();
                    if(btnBTDev!=null) btnBTDev.setEnabled(rbMotoBT.isChecked());
                    if(btDevOptions!=null) btDevOptions.setAlpha(rbMotoBT.isChecked()?1.0f:0.5f);
                    if(motoAudioCheck!=null) motoAudioCheck.setEnabled(rbMotoBT.isChecked());
                    if(motoLevel<1) {
                        rbMotoBT.setChecked(false);
                        rbMotoOff.setChecked(true);
                        ThisApp.showProRequiredDialog(MotoActivity.this,1);
                    }
                }
            });
        }
        // The saved names are shown only when the address list is also present; otherwise the
        // choose prompt appears.
        if(btDevSummary!=null) {
            if (savedNames != null && savedNames.length() > 0) {
                if (savedDevs != null && savedDevs.length() > 0) {
                    btDevSummary.setText(savedNames);
                } else btDevSummary.setText(R.string.st_Choose);
            } else btDevSummary.setText(R.string.st_Choose);
        }
        if(btnBTDev!=null) {
            // Enabled only while Bluetooth mode is checked; the radio handlers keep it in step.
            btnBTDev.setEnabled(rbMotoBT.isChecked());
            btnBTDev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both the licence level and the Bluetooth bit are required before scanning.
                    if(motoLevel>0&&btAllowed)
                        scanBluetoothDevices();
                    else
                        ThisApp.showProRequiredDialog(MotoActivity.this,31);
                }
            });
        }
        if(motoAudioCheck!=null) {
            motoAudioCheck.setChecked(changeAudio);
            motoAudioCheck.setEnabled(rbMotoBT.isChecked());
            motoAudioCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeAudio = motoAudioCheck.isChecked();
                    // Stored as 1 or 0 because onCreate reads it back with getInt.
                    prefs.edit().putInt("motoChangeAudio",changeAudio?1:0).apply();
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.helpmenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item1:
                // Opens the help page for this screen in a browser.
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(AppLog.siteUrl+AppLog.channel+"170"+AppLog.pageExtension));
                startActivity(i);
                return true;
            // The action-bar home arrow acts as back.
            case android.R.id.home:
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Rereads the licence so motoLevel and btAllowed used by later clicks reflect any change made
     * while this screen was away; the radio states set in onCreate are not refreshed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadLicense();
    }
}
