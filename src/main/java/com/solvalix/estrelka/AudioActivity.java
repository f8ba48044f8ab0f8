/*
 * Shows an audio settings screen whose rows each open a dialog that edits fields of this activity
 * and, on Apply, writes them to the default SharedPreferences under "settings_…" keys. onCreate
 * first loads those fields from the preferences, so every dialog opens on the stored values. The
 * channel, focus and other dialogs change the fields as the user taps, so Cancel closes the dialog
 * but keeps the last tapped values in memory without storing them. The two volume dialogs change
 * their fields only on Apply. After the channel is applied, the channel row's description is
 * rebuilt from the field.
 */
package com.solvalix.estrelka;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Toast;

import com.solvalix.util.AppLog;
import com.solvalix.util.Dialogs;

public class AudioActivity extends Activity {
	 /**
	  * Stays null until onCreate, and every Apply handler checks it before writing.
	  */
	 SharedPreferences prefs = null;
	 boolean 
	 	audioMaxVolumeOn = false,
		beeperMaxVolumeOn = false,
		completeVoice = true,
		isSoundOnCall = true,
    	audioModeBT = false;
	 
	 /**
	  * audioMaxVolumeLevel and beeperMaxVolumeLevel hold percentages from 0 to 100, while
	  * otnVolume and otnBeeperVolume hold raw seek bar progress.
	  */
	 int 
	 	audioMaxVolumeLevel = 100,
		beeperMaxVolumeLevel = 100,
	 	audioChannel = 0,
    	audioRoute = 0,
    	audioTakeFocus = 0,
    	audioDelay = 0,
		audioPostDelay = 0,
		otnVolume = 99,
		otnBeeperVolume = 99
	 	;
	/**
	 * Number of steps on both seek bars of the volume dialog; percentages are scaled to it and
	 * back. For example, a stored 37 opens as 37*20/100 = 7 and is applied as 7*100/20 = 35, so
	 * integer division can lower a level.
	 */
	static int volumeMax = 20;
    
    /**
     * All rows are created in onCreate, and updateChannelDescr dereferences channelRow, so it must
     * not run before the row exists.
     */
    ActionButton channelRow = null,
		volumeRow = null,
    		focusRow = null,
    		sayStartRow = null,
    		volumeOtnRow = null,
    		otherRow = null;

	/**
	 * Opens a single-choice list that starts at audioChannel. Each tap updates the field at once
	 * and shows the system volume panel for the stream that choice maps to.
	 */
	public void showChannelDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.settings_audioChannel);
		builder.setIcon(R.drawable.setaud);
		builder.setSingleChoiceItems(R.array.settings_audioChannel, audioChannel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only indices 0 to 6 are accepted; any other value leaves audioChannel unchanged.
				if(which>=0 && which < 7) audioChannel = which;
				// The chained ternaries pick the stream: 1 notification, 2 system, 3 alarm, 4
				// voice call, 5 ring, and 0 or 6 music. For audioChannel 3, channel and channel2
				// are music, then channel3 becomes alarm and carries through to channel5.
				final int channel = (audioChannel==1?AudioManager.STREAM_NOTIFICATION: AudioManager.STREAM_MUSIC),
						channel2 =  audioChannel==2?AudioManager.STREAM_SYSTEM:channel,
						channel3 =  audioChannel==3?AudioManager.STREAM_ALARM:channel2,
						channel4 = audioChannel==4?AudioManager.STREAM_VOICE_CALL:channel3 ,
						channel5 = audioChannel==5?AudioManager.STREAM_RING:channel4;

				// Choice 6 also opens a number dialog for the "ac99" key, on top of the list.
				if(audioChannel==6)
					Dialogs.showNumberDialog(AudioActivity.this, R.string.settings_audioChannel99,
					R.string.settings_audioChannel99D, R.drawable.beep0, "ac99",0,0,99 );

				try {
					AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					if(am!=null)
					am.setStreamVolume(channel5, am.getStreamVolume(channel5), AudioManager.FLAG_SHOW_UI);
				} catch (Exception e) {
					// A failure here is only logged, and the tapped choice stays selected.
					AppLog.logException(e);
				}
			}
		});

		builder.setPositiveButton(R.string.st_Apply, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// apply() writes in the background; the description is then rebuilt from the
				// in-memory field, not from the stored value.
				if (prefs != null)
					prefs.edit().putInt("settings_audioChannel",audioChannel).apply();
				updateChannelDescr();
				dialog.cancel();
				}
			});

			builder.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Offers four focus modes. While BT mode is on, every tap is pushed back to option 0 with an
	 * error toast.
	 */
	public void showFocusDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.settings_audioDuke);
		builder.setIcon(R.drawable.setaud);
		builder.setSingleChoiceItems(R.array.settings_audioDuke, audioTakeFocus, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which>=0 && which < 4) audioTakeFocus = which;
				if(audioModeBT){
					// Both the field and the list check are reset, so the dialog shows what Apply
					// would store.
					audioTakeFocus = 0;
					((AlertDialog) dialog).getListView().setItemChecked(0, true);
					ThisApp.showToastText(R.drawable.infod,getString(R.string.st_Error), getString(R.string.settings_audioModeBTDukeError), Toast.LENGTH_LONG);
				}
			}
		});

		builder.setPositiveButton(R.string.st_Apply, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (prefs != null)
					prefs.edit().putInt("settings_audioTakeFocus",audioTakeFocus).commit();
				dialog.cancel();
				}
			});

			builder.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

		AlertDialog alert = builder.create();
		alert.show();
	}

	public void showOtherDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.settings_audioOther);
		builder.setIcon(R.drawable.setaud);
		// The six checks are derived from the fields: sound on call, BT mode, complete voice,
		// delay in (700, 1500], delay above 1500, and post-delay nonzero. audioDelay 1500 checks
		// item 3, and 2000 checks item 4.
		final boolean[] states = {isSoundOnCall, audioModeBT, completeVoice,
				audioDelay>700&&audioDelay<=1500, audioDelay>1500,audioPostDelay>0 };
		builder.setMultiChoiceItems(R.array.settings_audioOther,  states, new DialogInterface.OnMultiChoiceClickListener() {
					  @Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						  // Toggling item 0 either way turns BT mode off. Both the list view and
						  // the backing array are updated so they stay in step.
						  if (which == 0) {
							  isSoundOnCall = isChecked;
							  ((AlertDialog) dialog).getListView().setItemChecked(1, false);
							  states[1]=false;
							  audioModeBT = false;
						  }
						  if (which == 1) {
							  audioModeBT = isChecked;

							  // Turning BT on forces sound on call off and selects item 3 with
							  // audioDelay 1500, which falls inside that item's range.
							  if (audioModeBT) {
									states[0]=false;
									states[3]=true;
									states[4]=false;
								  ((AlertDialog) dialog).getListView().setItemChecked(0, false);
									((AlertDialog) dialog).getListView().setItemChecked(3, true);
									((AlertDialog) dialog).getListView().setItemChecked(4, false);
									audioDelay = 1500;
									isSoundOnCall = false;
							  } else {
								  // Turning BT off clears both delay items and sets audioDelay to
								  // 0.
								  states[3]=false;
								  states[4]=false;
								  ((AlertDialog) dialog).getListView().setItemChecked(3, false);
								  ((AlertDialog) dialog).getListView().setItemChecked(4, false);
								  audioDelay = 0;
							  }
						  }
						  if (which == 2) completeVoice = isChecked;
						  // Unchecking either delay item drops the delay to 0, so items 3 and 4
						  // map to 1500, 2000 or nothing.
						  if ((which == 3 || which == 4) && !isChecked)
							  audioDelay = 0;
						  // Items 3 and 4 exclude each other: checking one unchecks the other and
						  // sets its delay value.
						  if (which == 3 && isChecked) {
							  states[4]=false;
							  ((AlertDialog) dialog).getListView().setItemChecked(4, false);
							  audioDelay = 1500;
						  }
						  if (which == 4 && isChecked) {
							  states[3]=false;
							  ((AlertDialog) dialog).getListView().setItemChecked(3, false);
							  audioDelay = 2000;
						  }
						  if (which == 5) audioPostDelay = isChecked ? 1000 : 0;
					  }
				  }
		);

		builder.setPositiveButton(R.string.st_Apply, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (prefs != null) {
					Editor ed = prefs.edit();
					// Booleans are stored as 1/0 ints to match the ==1 reads in onCreate.
					ed.putInt("settings_isSoundOnCall", isSoundOnCall ? 1 : 0);
					ed.putInt("settings_audioModeBT", audioModeBT ? 1 : 0);
					ed.putInt("settings_completeVoice", completeVoice ? 1 : 0);
					ed.putInt("settings_audioDelay", audioDelay);
					ed.putInt("settings_audioPostDelay", audioPostDelay);
					ed.apply();
				}
				dialog.cancel();
			}
		});

		builder.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

    /**
     * Each seek bar is enabled and fully opaque only while its checkbox is ticked; otherwise it is
     * disabled and dimmed.
     */
    @SuppressWarnings("deprecation")
	public void showVolumeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.settings_AudioVolume);
		builder.setIcon(R.drawable.setaud);
		LayoutInflater inflater = getLayoutInflater();
		View mView = inflater.inflate(R.layout.audiovolumedialog, null);
		final SeekBar maxVolumeBar= (SeekBar) mView.findViewById(R.id.sbAudioMaxVolume);
		maxVolumeBar.setMax(volumeMax);
		maxVolumeBar.setProgress(audioMaxVolumeLevel*volumeMax/100);

		final SeekBar beeperBar= (SeekBar) mView.findViewById(R.id.sbBeeperMaxVolume);
		beeperBar.setMax(volumeMax);
		beeperBar.setProgress(beeperMaxVolumeLevel*volumeMax/100);

		final CheckBox maxVolumeCheck = (CheckBox) mView.findViewById(R.id.audioMaxVolume);
		maxVolumeCheck.setChecked(audioMaxVolumeOn);

		if(maxVolumeCheck.isChecked())
		{
            // The half-opacity dimming applies only on SDK levels above HONEYCOMB; setEnabled is
            // called on every version.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB) {
                maxVolumeBar.setAlpha(1f);
            }
			maxVolumeBar.setEnabled(true);
		}
		else
		{
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB) {
                maxVolumeBar.setAlpha(.5f);
            }
			maxVolumeBar.setEnabled(false);
		}

		final CheckBox beeperCheck = (CheckBox) mView.findViewById(R.id.beeperMaxVolume);
		beeperCheck.setChecked(beeperMaxVolumeOn);

		if(beeperCheck.isChecked())
		{
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB) {
                beeperBar.setAlpha(1f);
            }
			beeperBar.setEnabled(true);
		}
		else
		{
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB) {
                beeperBar.setAlpha(.5f);
            }
			beeperBar.setEnabled(false);
		}   		
		
		// Re-applies the same enabled/dimmed styling each time the checkbox is toggled.
		maxVolumeCheck.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(maxVolumeCheck.isChecked())
				{
                    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB) {
                        maxVolumeBar.setAlpha(1f);
                    }
					maxVolumeBar.setEnabled(true);
				}
				else
				{
                    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB) {
                        maxVolumeBar.setAlpha(.5f);
                    }
					maxVolumeBar.setEnabled(false);
				}
				
			}
		});

		beeperCheck.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(beeperCheck.isChecked())
				{
                    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB) {
                        beeperBar.setAlpha(1f);
                    }
					beeperBar.setEnabled(true);
				}
				else
				{
                    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB) {
                        beeperBar.setAlpha(.5f);
                    }
					beeperBar.setEnabled(false);
				}

			}
		});


		builder.setView(mView);
		  
		builder.setPositiveButton(R.string.st_Apply, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				audioMaxVolumeOn = maxVolumeCheck.isChecked();
				// Converts steps back to a percentage, for example 7*100/20 = 35.
				audioMaxVolumeLevel = maxVolumeBar.getProgress() * 100 / volumeMax;
				beeperMaxVolumeOn = beeperCheck.isChecked();
				beeperMaxVolumeLevel = beeperBar.getProgress() * 100 / volumeMax;
				if (prefs != null) {
					Editor ed = prefs.edit();
					ed.putInt("settings_audioMaxVolume", audioMaxVolumeOn ? 1 : 0);
					ed.putInt("settings_audioMaxVolumeLevel", audioMaxVolumeLevel);
					ed.putInt("settings_beeperMaxVolume", beeperMaxVolumeOn ? 1 : 0);
					ed.putInt("settings_beeperMaxVolumeLevel", beeperMaxVolumeLevel);
					ed.commit();
				}
				}
			});

			// Cancel does nothing extra; the button press itself dismisses the dialog, and the
			// fields are left untouched.
			builder.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					
				}
			});
		AlertDialog alert = builder.create();
		alert.show();
	}


		/**
		 * The bars get no setMax here, so their range comes from the layout. Their progress is
		 * stored raw and copied to the fields only on Apply.
		 */
		public void showOtnVolumeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.settings_AudioVolume);
		builder.setIcon(R.drawable.setaud);
		LayoutInflater inflater = getLayoutInflater();
		View mView = inflater.inflate(R.layout.audiovolumeodialog, null);
		final SeekBar otnMaxBar= (SeekBar) mView.findViewById(R.id.sbAudioMaxVolume);
		otnMaxBar.setProgress(otnVolume);

		final SeekBar otnBeeperBar= (SeekBar) mView.findViewById(R.id.sbBeeperMaxVolume);
		otnBeeperBar.setProgress(otnBeeperVolume);

		builder.setView(mView);
		builder.setPositiveButton(R.string.st_Apply, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			otnVolume =otnMaxBar.getProgress();
			otnBeeperVolume = otnBeeperBar.getProgress();
                if (prefs != null) {
					Editor ed = prefs.edit();
                    ed.putInt("settings_otnVolume", otnVolume);
                    ed.putInt("settings_otnBeeperVolume", otnBeeperVolume);
                    ed.apply();
                }
			}	});

			builder.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

				}
			});
		AlertDialog alert = builder.create();
		alert.show();
	}

/**
 * Shows "Selected [name]" in yellow on the channel row. An index at or past the end of the array
 * leaves out the bracketed name, and a negative index leaves the description unchanged.
 */
public void updateChannelDescr(){
	SpannableString spannableString = null;
	if (audioChannel >=0) {
		String[] chAudioA = getResources().getStringArray(R.array.settings_audioChannel);
		String descr = "";
		if (audioChannel < chAudioA.length) descr = " [" + chAudioA[audioChannel]+"]";

		spannableString = new SpannableString(getString(R.string.st_Selected) +descr);
		// Yellow over the whole text.
		spannableString.setSpan(new ForegroundColorSpan(Color.YELLOW), 0,
			spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (spannableString!=null) channelRow.setDescr(spannableString);

}

    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView so the inflated layout uses it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) setTheme(android.R.style.Theme_Material);
        setContentView(R.layout.activity_audio);
        setTitle(getString(R.string.audiotitle));
        try
        {
            // Any failure here, such as getActionBar returning null, is silently ignored.
            getActionBar().setIcon(R.drawable.setaud);
            getActionBar().setHomeButtonEnabled(true);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        catch (Exception e) { }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().getDecorView().setBackgroundColor(Color.BLACK);
			getWindow().setNavigationBarColor(Color.BLACK);
        }
			// These delay values are set before the preferences are read, so on this device they
			// act only as defaults that stored values override.
			if (ThisApp.isSprdM84Device()){
				audioDelay= 1500;
				audioPostDelay = 1500;
			}

      prefs = PreferenceManager.getDefaultSharedPreferences(this);
      if(prefs!=null) {
    	  // If one read throws, for example because a key holds a non-int, the rest of the reads
    	  // are skipped and those fields keep their defaults.
    	  try{
    		  
    	  audioRoute = prefs.getInt("settings_audioRoute", audioRoute);
		  audioTakeFocus = prefs.getInt("settings_audioTakeFocus", audioTakeFocus);
		  audioModeBT = prefs.getInt("settings_audioModeBT", audioModeBT ? 1 : 0)==1;
		  audioChannel = prefs.getInt("settings_audioChannel", audioChannel);
		  isSoundOnCall = prefs.getInt("settings_isSoundOnCall", 1) == 1;
		  audioMaxVolumeOn = prefs.getInt("settings_audioMaxVolume", 0)==1;
		  audioMaxVolumeLevel = prefs.getInt("settings_audioMaxVolumeLevel", 100);
		  beeperMaxVolumeOn = prefs.getInt("settings_beeperMaxVolume", 0)==1;
		  beeperMaxVolumeLevel = prefs.getInt("settings_beeperMaxVolumeLevel", 100);
		  completeVoice = prefs.getInt("settings_completeVoice", 1)==1;
		  audioDelay = prefs.getInt("settings_audioDelay", audioDelay);
		  audioPostDelay = prefs.getInt("settings_audioPostDelay", audioPostDelay);
		  otnVolume = prefs.getInt("settings_otnVolume", otnVolume);
		  otnBeeperVolume = prefs.getInt("settings_otnBeeperVolume", otnBeeperVolume);

    	    	  }catch (Exception e){
    	    		  AppLog.logException(e);
    	    	  }
      	}	    		   	  
    
		// The rows are built after the preferences load, so the channel description shows the
		// stored choice.
		channelRow = new ActionButton(this, R.id.audioChannel, R.drawable.setaud, R.string.settings_audioChannel);
		updateChannelDescr();
		channelRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showChannelDialog();
			}
		});

		volumeRow = new ActionButton(this, R.id.audioVolume, R.drawable.setaud2,
				R.string.settings_AudioVolumeH);
		volumeRow.setDescr(R.string.settings_AudioVolumeD);
		volumeRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showVolumeDialog();
			}
		});

		volumeOtnRow = new ActionButton(this, R.id.audioVolumeO, R.drawable.setaud2,
				R.string.settings_AudioVolumeO);
		volumeOtnRow.setDescr(R.string.settings_AudioVolumeOD);
		volumeOtnRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOtnVolumeDialog();
			}
		});

		
    	focusRow = new ActionButton(this,R.id.audioDuke,R.drawable.setaud4,R.string.settings_audioDuke);
    	focusRow.setDescr(R.string.settings_audioDukeD);
    	focusRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In BT mode the focus dialog is never opened; only the error toast is shown.
				if(audioModeBT){
					ThisApp.showToastText(R.drawable.infod,getString(R.string.st_Error), getString(R.string.settings_audioModeBTDukeError), Toast.LENGTH_LONG);
				}else{
			  	showFocusDialog();
				}
			}
		});

			sayStartRow = new ActionButton(this, R.id.audioSayStart, R.drawable.play, R.string.settings_audioSayStart);
			sayStartRow.setDescr(R.string.settings_audioSayStartD);
			sayStartRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Dialogs.showCheckDialog(AudioActivity.this, R.string.settings_audioSayStart,
							R.string.settings_audioSayStartD, R.drawable.play, "sayStart", 1);
				}
			});


       otherRow = new ActionButton(this,R.id.audioOther,R.drawable.setaud3,R.string.settings_audioOther);
    	otherRow.setDescr(R.string.settings_audioOtherD);
    	otherRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOtherDialog();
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
			// The home button acts as back, and item1 opens a help page in a viewer built from
			// AppLog's site URL, channel and page extension.
			switch (item.getItemId()) {
				case android.R.id.home:
					super.onBackPressed();
					return true;
				case R.id.item1: {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppLog.siteUrl+AppLog.channel+"166"+AppLog.pageExtension));
					startActivity(intent);
				}
				return true;
			}
		return super.onOptionsItemSelected(item);
	}

	
}
