/*
 * Edits the settings of one entry whose id comes from the "fbidx" intent extra, and finishes at
 * once when that id is missing or empty. onCreate reads the entry's values from the default
 * SharedPreferences, using keys made of a fixed prefix plus the id, and then wires the buttons,
 * toggles and three checkboxes to them. Each dialog or handler changes the in-memory fields first
 * and then writes them back through prefs. updateToggle, updateSoundLabel and updateSpeedText
 * redraw the screen from those fields. The single MediaPlayer field is shared between the sound
 * picker's preview and onDestroy, so the picker releases it before every new preview and again
 * when it closes.
 */
package com.solvalix.estrelka;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solvalix.util.AppLog;

import java.io.File;
import java.util.ArrayList;

public class PorogActivity extends Activity
{
    /**
     * Stays null until onCreate gets a valid id and loads it; the click handlers use it without a
     * null check.
     */
    SharedPreferences prefs = null;
    /**
     * Used as the default when nothing is stored for this id. The speed dialog keeps it within
     * 50..150, and it is set to -1 when saving fails.
     */
    int speedLimit = 90;
    /**
     * Each slot holds the id of the one entry ticked for it, or "" when none is. These keys have
     * no id suffix, so every entry shares the same three slots.
     */
    String rayMode0Id = "";
    String rayMode1Id = "";
    String rayMode2Id = "";
    String porogId = "";
    /**
     * "" means no sound is stored, "0" means sound off, "1" to "40" name a built-in sound, and any
     * other value is the name of a user wav file.
     */
    String sndName="";
    Button soundButton=null;
    Button soundToggle=null;
    Button voiceButton=null;
    Button voiceToggle=null;

    CheckBox rayMode0Box;
    CheckBox rayMode1Box;
    CheckBox rayMode2Box;

    MediaPlayer player = null;

    /**
     * The two flags from the voice dialog, stored as 1 or 0 under "porogGA" and "porogGC" plus the
     * id.
     */
    int voices = 0;
    int voicesAll=0;
    /**
     * Global setting read from "activity_voices"; a value of 0 or less hides both voice controls.
     */
    int sndON=1;

    int porogOn=1;
	int fixOn = 100;
	int fovSize=3000;
	int freezeSize = 1500;

    AutoResizeTextView speedText;
    TextView alertText;

    void resetPorog() {
    }

    void updateSpeedText()
    {
        if(speedText!=null) {
            if(speedLimit>0) speedText.setText(String.valueOf(speedLimit));
            else speedText.setText(R.string.st_OffShort);
        }
    }

    // -1: no sound set, 0: sound off, 1: sound selected
    int soundState()
    {
        // The length check runs before the equals check so that "0" ends as 0. For example, ""
        // gives -1, "0" gives 0, "12" gives 1, and null gives -1.
        int ret=-1;
        if(sndName!=null) {
            if(sndName.length()>0) ret=1;
            if(sndName.equals("0")) ret=0;
        }
        return ret;
    }

    void showSoundDialog()
    {
        // List index n holds built-in sound n because index 0 is "-". So a stored "7" preselects
        // "Sound 7", "0" preselects "-", and a file name fails to parse, leaving -1 until the file
        // loop below finds it.
        int checkedItem=-1;
        try {
            checkedItem = Integer.parseInt(sndName);
        } catch (Exception ee) {
        }
        File userVoicesDir = ThisApp.getUserVoicesDir();
        // The saved choice, put back when the picker is cancelled.
        final String savedSound = sndName;

        // "-", 40 built-in sounds, then user wav files
        final ArrayList<String> musarr = new ArrayList<>(45);
        musarr.add("-");
        for(int i=1; i<41; ++i) musarr.add(getString(R.string.rdpopt_Sound) + " " + String.valueOf(i));

        // Only names whose text after the last dot equals "wav", ignoring case, are listed, in the
        // order listFiles returns them. A name with no dot is compared whole. The stored file is
        // preselected by a case-insensitive name match.
        if(userVoicesDir.exists()) {
            File files[] = userVoicesDir.listFiles();
            for(int i=0;i<files.length;++i)
            {
                String fil = files[i].getName();
                if (fil.substring(fil.lastIndexOf(".")+1, fil.length()).equalsIgnoreCase("wav")) {
                    musarr.add(fil);
                    if(fil.equalsIgnoreCase(sndName)) checkedItem=musarr.indexOf(fil);
                }
            }
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PorogActivity.this);

        alertDialogBuilder.setTitle(R.string.rdpopt_Sound);
        alertDialogBuilder.setIcon(R.drawable.setring);
        alertDialogBuilder.setSingleChoiceItems(musarr.toArray(new String[0]), checkedItem, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Indexes 0..40 are stored as their number, so picking "-" gives "0", which is
                // sound off. Any later index stores the file name itself.
                if ((which >= 0)&&(which<=40)) sndName=String.valueOf(which);

                if ((which >40)&&(which <musarr.size())) sndName=musarr.get(which);

                // The previous preview is stopped and released before the next one starts, so only
                // one player exists at a time.
                if (player != null) {
                    if (player.isPlaying()) player.stop();
                    player.release();
                }
                player = null;

                // Index 0, "-", clears the player and plays nothing.
                if(which >0) {

                    try {
                        player = new MediaPlayer();
                        player.reset();

                        if (which <= 40) {
                            String assetName = RadarTypeSettings.soundPrefix + sndName + ".wav";
                            // Built-in asset names use two digits, e.g. sound 7 opens soundPrefix +
                            // "07.wav" and sound 12 opens soundPrefix + "12.wav".
                            if (which < 10)
                                assetName = RadarTypeSettings.soundPrefix + "0" + sndName + ".wav";

                            AssetFileDescriptor descriptor = getResources().getAssets().openFd(assetName);
                            if (descriptor == null) return;
                            try {
                                // The descriptor's offset and length select this one asset inside
                                // the app package. It is closed in finally once the data source
                                // has been set.
                                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                            } finally {
                                descriptor.close();
                            }
                            player.prepare();
                            player.start();
                        } else {
                            // The user file is opened by its full path, built from the user voices
                            // directory and the stored name.
                            String sndfile = ThisApp.getUserVoicesDir().getAbsolutePath() + File.separatorChar + sndName;
                            player.setDataSource(sndfile);
                            player.prepare();
                            player.start();
                        }
                    } catch (Exception ex) {
                        // If playback fails the error is logged, sndName keeps the new pick, and
                        // the dialog stays open.
                        AppLog.logException(ex);
                    }
                }
            }
        });
        // OK closes the dialog without firing onCancel, so the picked value is kept. saveSound
        // then redraws the toggle and the label.
        alertDialogBuilder.setPositiveButton(R.string.st_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Only OK persists the choice; tapping an item already changes sndName in memory,
                // and cancelling the picker puts the saved one back.
                saveSound(sndName);

            }
        });


        alertDialogBuilder.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // Runs for Cancel and for the back key. The label needs no redraw here because item taps
        // never change it; only saveSound does.
        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                sndName = savedSound;
                updateToggle(soundToggle, (soundState()==1));
            }
        });
        // The preview stops and its player is released when the picker closes.
        alertDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (player != null) player.release();
                player = null;
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    /**
     * Does nothing for a null button. Otherwise it sets the on or off text and the matching
     * background selector.
     */
    void updateToggle(Button btn, boolean state)
    {
        if(btn!=null) {
            if (state) {
                btn.setText(R.string.st_OnShort);
                btn.setBackgroundResource(R.drawable.robuttononselector);
            } else {
                btn.setText(R.string.st_OffShort);
                btn.setBackgroundResource(R.drawable.robuttonselector);
            }
        }
    }

        /**
         * Clamps before showing, so 150 + 5 gives 150 and 52 - 5 = 47 gives 50. alertText must
         * already be set from the speed dialog's view.
         */
        void applySpeedLimit()
        {
            if(speedLimit>150) speedLimit=150;
            if(speedLimit<50) speedLimit=50;
            alertText.setText(String.valueOf(speedLimit) + getString(R.string.st_kmh));
        }

    /**
     * A null argument is stored as "0", but the field becomes null, so soundState() then returns
     * -1. The toggle and label are redrawn only when the write did not throw.
     */
    void saveSound(String sndName)
    {
        boolean saved=false;
        try {
            if(sndName!=null) prefs.edit().putString("porogRT" + porogId, sndName).apply();
            else prefs.edit().putString("porogRT" + porogId, "0").apply();
            this.sndName=sndName;
            saved=true;
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
        if(saved)
        {
            updateToggle(soundToggle, (soundState()==1));
            updateSoundLabel();
        }

    }

        /**
         * For state 1, a number from 1 to 40 shows as "Sound 12" and a file name shows as it is.
         * Any other state adds nothing after the title.
         */
        void updateSoundLabel() {
            String txtSound="";

            if(soundState()==1) {
                int soundNumber=-1;
                try {
                    soundNumber = Integer.parseInt(sndName);
                } catch (Exception ee) {
                }

                if(soundNumber>0 && soundNumber<=40) txtSound=getString(R.string.rdpopt_Sound) + " "+ sndName;
                else {
                    txtSound=sndName;
                }
            }

            // The value follows the title after three spaces, drawn at 75% size in yellow, and the
            // spans cover exactly the appended text.
            SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append(getString(R.string.rdpopt_Sound));

                if((txtSound!=null)&&(txtSound.length()>0)) {
                    sb.append("   ");
                    int start = sb.length();
                    int end = start + txtSound.length();
                    sb.append(txtSound);
                    sb.setSpan(new RelativeSizeSpan(0.75f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.setSpan(new ForegroundColorSpan(Color.YELLOW), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }


            if(soundButton!=null) soundButton.setText(sb);
        }

        /**
         * The checked array starts from the stored flags and changes with each tap. It is written
         * only on OK, so Cancel drops the changes. Items 0 and 1 of porog_Voice map to voices and
         * voicesAll.
         */
        void showVoiceDialog()
        {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PorogActivity.this);
            alertDialogBuilder.setTitle(R.string.rdpopt_Voice);
            alertDialogBuilder.setIcon(R.drawable.setvoi);

            final boolean[] checked = {voices==1, voicesAll==1};

            alertDialogBuilder.setMultiChoiceItems(R.array.porog_Voice, checked, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                     try {
                        // Only two slots exist, so a tap on any item past the second throws, and
                        // the exception is logged.
                        checked[which]=isChecked;
                       } catch (Exception ex) {
                            AppLog.logException(ex);
                           }
                }
            });

            alertDialogBuilder.setPositiveButton(R.string.st_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                      try {

                           SharedPreferences.Editor editor = prefs.edit();
                           // Both keys are written in one editor, so the two flags are applied
                           // together.
                           editor.putInt("porogGA" + porogId, checked[0]?1:0);
                           editor.putInt("porogGC" + porogId, checked[1]?1:0);
                           editor.apply();

                            voices=checked[0]?1:0;
                            voicesAll=checked[1]?1:0;
                            updateToggle(voiceToggle, (voices==1) || (voicesAll==1));
                        } catch (Exception ex) {
                            AppLog.logException(ex);
                        }
                }
            });


            alertDialogBuilder.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    dialog.cancel();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

         }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the layout is inflated with it.
        if (Build.VERSION.SDK_INT >= 21)
        {
            setTheme(android.R.style.Theme_Material);
        }
        setContentView(R.layout.porogactivity);

        setTitle(getString(R.string.settings_otherPorog));

        // Any exception while setting up the action bar, such as getActionBar() returning null, is
        // ignored.
        if(Build.VERSION.SDK_INT>14) try {
            getActionBar().setIcon(R.drawable.porog);
            getActionBar().setHomeButtonEnabled(true);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } catch(Exception e) {}

        Intent intent = getIntent();
        if(intent!=null)
        {
            if(intent.hasExtra("fbidx")) porogId=intent.getStringExtra("fbidx");
        }


        // finish() does not return from onCreate; the else branch is what skips all setup when
        // there is no id.
        if(porogId==null||porogId.length()<1)
        {
            finish();
        }
        else {
                prefs = PreferenceManager.getDefaultSharedPreferences(this);
                if (prefs != null) {
                    try {
                        // Each value falls back to its field default when its key is absent. A
                        // read that throws logs the error and leaves the remaining fields at their
                        // defaults.
                        speedLimit =prefs.getInt("porogSpeedLimit" + porogId, speedLimit);
                        rayMode0Id = prefs.getString("settings_porogRayMode0", rayMode0Id);
                        rayMode1Id = prefs.getString("settings_porogRayMode1", rayMode1Id);
                        rayMode2Id = prefs.getString("settings_porogRayMode2", rayMode2Id);
                        sndName = prefs.getString("porogRT" + porogId, sndName);
                        voices = prefs.getInt("porogGA" + porogId, voices);
                        voicesAll = prefs.getInt("porogGC" + porogId, voicesAll);
                        sndON = prefs.getInt("activity_voices", sndON);
                        porogOn = prefs.getInt("porogBE" + porogId, porogOn);
                        freezeSize = prefs.getInt("porogBF" + porogId, freezeSize);
                        fixOn = prefs.getInt("porogBS" + porogId, fixOn);
                        fovSize = prefs.getInt("porogBP" + porogId, fovSize);



                } catch (Exception ex) {
                    AppLog.logException(ex);
                }
            }

            speedText = (AutoResizeTextView) findViewById(R.id.buttonSpeed);
            rayMode0Box = (CheckBox) findViewById(R.id.pcb0);
            rayMode1Box = (CheckBox) findViewById(R.id.pcb1);
            rayMode2Box = (CheckBox) findViewById(R.id.pcb2);

            // A box is ticked only when its slot holds this entry's id.
            rayMode0Box.setChecked(rayMode0Id.equals(porogId));
            rayMode1Box.setChecked(rayMode1Id.equals(porogId));
            rayMode2Box.setChecked(rayMode2Id.equals(porogId));

            rayMode0Box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ticking stores this id in the slot, replacing any other entry's id there;
                    // unticking clears the slot to "".
                    prefs.edit().putString("settings_porogRayMode0", (rayMode0Box.isChecked() ? porogId : "")).apply();
                }
            });

            rayMode1Box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prefs.edit().putString("settings_porogRayMode1", (rayMode1Box.isChecked() ? porogId : "")).apply();
                }
            });

            rayMode2Box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prefs.edit().putString("settings_porogRayMode2", (rayMode2Box.isChecked() ? porogId : "")).apply();
                }
            });
            
            // The sound label is drawn from the loaded sndName before any click is possible.
            soundButton=(Button) findViewById(R.id.button2);
            soundToggle=(Button) findViewById(R.id.toggleButton2);

            if(soundButton!=null) {

                updateSoundLabel();

                soundButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSoundDialog();
                    }
                });
            }

               if(soundToggle!=null)
               {
                   updateToggle(soundToggle, (soundState()==1));
                   soundToggle.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View v) {

                           // When a sound is selected, one tap switches it off by saving "0".
                           // Otherwise the tap opens the picker, and the toggle turns on only
                           // after OK.
                           if (soundState() == 1) {

                                saveSound("0");
                            } else {
                                showSoundDialog();
                            }
                        }
                    });
                }


            voiceButton=(Button) findViewById(R.id.button3);
            voiceToggle=(Button) findViewById(R.id.toggleButton3);

            if(voiceButton!=null) {

                // The voice button gets a click handler only when it is visible.
                if (sndON > 0) {
                    voiceButton.setVisibility(View.VISIBLE);
                    voiceButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showVoiceDialog();
                        }
                    });
                }
                else voiceButton.setVisibility(View.GONE);
            }

            if (voiceToggle!=null)
            {
                if (sndON > 0) {
                    voiceToggle.setVisibility(View.VISIBLE);
                    // The toggle shows on if either voice flag is 1.
                    updateToggle(voiceToggle, ((voices==1) || (voicesAll==1)));
                    voiceToggle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (voiceToggle==null) return;
                            showVoiceDialog();
                        }
                    });
                } else voiceToggle.setVisibility(View.GONE);

            }


            Button btn4=(Button) findViewById(R.id.button4);
            final Button toggleBtn4=(Button) findViewById(R.id.toggleButton4);

            if(btn4!=null) {
                btn4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resetPorog();
					}
				});
			}

			if(toggleBtn4!=null)
			{
                // Only a stored 1 shows as on. Any other stored value shows off, and the first tap
                // writes 1.
                updateToggle(toggleBtn4, (porogOn==1));

                toggleBtn4.setOnClickListener(new View.OnClickListener() {
                     public void onClick(View anyview) {
                           try {
                                 // Flips between 1 and 0, saves under "porogBE" plus the id, then
                                 // redraws the toggle.
                                 porogOn=(porogOn==1)?0:1;
                                 prefs.edit().putInt("porogBE" + porogId, porogOn).apply();

                               updateToggle(toggleBtn4, (porogOn==1));
                              } catch (Exception ex) {
                                 AppLog.logException(ex);
                               }

                            }
                            });


			}

            updateSpeedText();

            // The dialog edits the speedLimit field directly, so its value changes in memory even
            // when the dialog is closed without Apply. Only Apply stores it and redraws speedText.
            speedText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PorogActivity.this);
                    alertDialogBuilder.setTitle(R.string.settings_otherPorog);
                    alertDialogBuilder.setIcon(R.drawable.porog);

                    LayoutInflater lInflater = getLayoutInflater();
                    View view2 = lInflater.inflate(R.layout.porogspeeddialog, null);
                    if (view2 != null) {
                        alertText = (TextView) view2.findViewById(R.id.textAlert);
                        Button btnPlus = (Button) view2.findViewById(R.id.btnAlertPlus);
                        Button btnMinus = (Button) view2.findViewById(R.id.btnAlertMinus);

                        // A stored value below 50, such as -1 after a failed save, opens at 90. A
                        // value above 150 is clamped by applySpeedLimit, so a stored 200 shows
                        // 150.
                        if (speedLimit < 50) speedLimit = 90;

                        applySpeedLimit();

                        btnPlus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // A short tap steps by 5 and a long press by 1, and each step is
                                // clamped to 50..150.
                                speedLimit += 5;

                                applySpeedLimit();
                            }
                        });
                        btnPlus.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                speedLimit++;
                                applySpeedLimit();
                                return true;
                            }
                        });
                        btnMinus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                speedLimit -= 5;
                                applySpeedLimit();
                            }
                        });
                        btnMinus.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                speedLimit--;
                                applySpeedLimit();
                                return true;
                            }
                        });

                        alertDialogBuilder.setPositiveButton(R.string.st_Apply, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // If saving throws, speedLimit becomes -1, so updateSpeedText
                                    // shows the off text.
                                    prefs.edit().putInt("porogSpeedLimit" + porogId, speedLimit).apply();
                                } catch (Exception ex) {
                                    speedLimit = -1;
                                }

                                updateSpeedText();


                            }
                        });

                        alertDialogBuilder.setView(view2);

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }


                }
            });

        }



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
          MenuInflater inflater = getMenuInflater();
          inflater.inflate(R.menu.helpmenu, menu);

          return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
         switch (item.getItemId())
      {
          // Opens the help page in a browser through ACTION_VIEW.
          case R.id.item1:
            {
               startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://radar-app.example/a118.htm#porog")));
               return true;
            }
            case android.R.id.home:
            {
                // The home button behaves like the back key.
                super.onBackPressed();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Releases a preview player that is still held when the activity ends.
        if (player != null) player.release();
        player = null;
        super.onDestroy();
    }

}
