/*
 * Shows and edits the alert settings of one radar type, a group of types or all types, held in a
 * RadarTypeSettings object that the application helper returns for the "rtype" intent extra.
 * onResume calls refreshDisplay, which reloads the settings and then shows either a list of child
 * entries, each opening a new instance of this screen, or a table of setting buttons. Each table
 * button opens a dialog or toggles a value, but first checks the object's accessLevel and shows
 * the pro-required dialog when the level is too low. Applying a dialog writes through the object's
 * setters and then rewrites that button's label. The sound dialog previews choices with a shared
 * MediaPlayer, which is released when the dialog is dismissed and when the activity is destroyed.
 */
package com.solvalix.estrelka;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvalix.util.AppLog;
import com.solvalix.util.ObjOptActivity;
import com.solvalix.util.SpeedcamData;

import java.io.File;
import java.util.ArrayList;

/**
 * The screen keeps no settings copy of its own: every label is rebuilt from radarObject, so a
 * value changed elsewhere shows up on the next refreshDisplay.
 */
public class ObjectsActivity extends Activity {

	/**
	 * Range decides the screen mode in refreshDisplay: 5000 is "all", above 5000 is a group, below
	 * 5000 is a single type. It stays 5000 when the intent has no "rtype" extra.
	 */
	int radarType = 5000;
	/**
	 * Null when the helper lookup in onCreate fails or radarType is not positive; most handlers
	 * then skip their work, but the dialog methods read it without a check.
	 */
	RadarTypeSettings radarObject;
	TextView summaryText, leftText, rightText, enText;
	Button distButton, distValueButton, winTypeButton, winTypeValueButton, ringButton, ringValueButton, voiceButton,
			voiceValueButton, beeperButton, beeperValueButton, vibroButton, vibroValueButton, otButton, otValueButton;
	Button repeatsButton,repeatsValueButton, minSpeedButton, minSpeedValueButton, overSpeedButton, overSpeedValueButton;
	LinearLayout tableLayout, minSpeedLayout, overSpeedLayout, repeatsLayout, otLayout;
	ListView radarList;

	/**
	 * Pending choice of the window-type dialog, seeded from the current value so that Apply
	 * without a tap keeps it unchanged.
	 */
	int winTypeChoice = 0;
	/**
	 * Preview player for the sound dialog; at most one exists, since each new choice releases the
	 * previous one first.
	 */
	MediaPlayer mediaPlayer = null;
	/**
	 * Pending choice of the sound dialog: a number "0".."40" for built-in entries or a wav file
	 * name from the user voices folder.
	 */
	String soundName = "";

	/**
	 * Handles the three-way on/off switch made of leftText, rightText and enText.
	 */
	View.OnClickListener summaryClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (radarObject != null) {
				// Below level 1 only the left (off) choice is tolerated; any other tap forces
				// enabled to 0 and shows the pro dialog instead. A left tap at level 0 falls
				// through both branches and does nothing.
				if (radarObject.accessLevel < 1 && v != leftText) {
					radarObject.enabled = 0;
					ThisApp.showProRequiredDialog(ObjectsActivity.this, 1);
					return;
				}
				if (radarObject.accessLevel > 0) {
					// Maps the tapped view to a state: enText gives -1, rightText gives 1,
					// leftText gives 0; refreshDisplay then repaints the switch from that state.
					int state = (v == enText ? -1 : (v == rightText ? 1 : 0));
					radarObject.setEnabled(ObjectsActivity.this, state);
					refreshDisplay();
				}
			}
		}
	};

	View.OnClickListener distClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			showDistDialog();
		}
	};

	/**
	 * Distance dialog: a seek bar shows the stored percent, with the text label tracking the bar
	 * as it moves.
	 */
	void showDistDialog() {
		if (radarObject.accessLevel < 1) {
			ThisApp.showProRequiredDialog(this, 1);
			return;
		}
		AlertDialog.Builder dp = new AlertDialog.Builder(this);
		dp.setTitle(R.string.masterDistance);
		dp.setIcon(R.drawable.dist0);
		final View view = getLayoutInflater().inflate(R.layout.dialog_rt_distance, null);
		final SeekBar seekBar = view.findViewById(R.id.sbEasyDistance);
		// The bar is offset by 50, so a stored 100% places the thumb at progress 50 and the label
		// reads progress + 50.
		seekBar.setProgress(radarObject.percent - 50);
		final TextView distText = view.findViewById(R.id.twDistance);
		distText.setText(radarObject.percent + "%");
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				int prcnt = seekBar.getProgress() + 50;
				distText.setText(prcnt + "%");
			}
		});

		dp.setView(view);
		dp.setPositiveButton(R.string.st_Apply, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Apply clamps the bar progress into 0..100 before storing it, then reads the
				// stored percent back for the button label.
				int percent = seekBar.getProgress();
				if (percent < 0)
					percent = 0;
				if (percent > 100)
					percent = 100;

				if (radarObject != null)
					radarObject.setPercent(percent);
				distValueButton.setText(radarObject.percent + "%");
			}
		});

		// Cancel only closes the dialog; the stored percent is left untouched.
		dp.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				return;
			}
		});

		AlertDialog ad = dp.create();
		ad.show();
	}

	View.OnClickListener winTypeClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			showWinTypeDialog();
		}
	};
	View.OnClickListener repeatsClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			showRepeatsDialog();
		}
	};
	View.OnClickListener minSpeedClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			showMinSpeedDialog();
		}
	};
	View.OnClickListener overSpeedClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			showOverSpeedDialog();
		}
	};

	View.OnClickListener ringClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			showSoundDialog();
		}
	};

	View.OnClickListener voiceClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			showVoiceDialog();
		}
	};

	/**
	 * Beeper, vibro and weekdays-only are plain toggles: no dialog, just a level check, a toggle
	 * on the object and a label refresh reading the new value (1 shows the short "on" text,
	 * anything else "off").
	 */
	View.OnClickListener beeperClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (radarObject != null) {
				if (radarObject.accessLevel < 1) {
					ThisApp.showProRequiredDialog(ObjectsActivity.this, 1);
					return;
				}
				radarObject.toggleBeeper();
				beeperValueButton.setText(radarObject.beeper == 1 ? R.string.st_OnShort : R.string.st_OffShort);
			}
		}
	};

	View.OnClickListener vibroClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (radarObject != null) {
				if (radarObject.accessLevel < 1) {
					ThisApp.showProRequiredDialog(ObjectsActivity.this, 1);
					return;
				}
				radarObject.toggleVibro();
				vibroValueButton.setText(radarObject.vibro == 1 ? R.string.st_OnShort : R.string.st_OffShort);
			}
		}
	};

	View.OnClickListener otClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (radarObject != null) {
				if (radarObject.accessLevel < 1) {
					ThisApp.showProRequiredDialog(ObjectsActivity.this, 1);
					return;
				}
				radarObject.toggleWeekdaysOnly();
				otValueButton.setText(radarObject.weekdaysOnly == 1 ? R.string.st_OnShort : R.string.st_OffShort);
			}
		}
	};

	/**
	 * Window-type picker: a single-choice list preselected with the current windowType.
	 */
	void showWinTypeDialog() {
		if (radarObject.accessLevel < 1) {
			ThisApp.showProRequiredDialog(this, 1);
			return;
		}
		winTypeChoice = radarObject.windowType;
		AlertDialog.Builder wtsDialog = new AlertDialog.Builder(this);

		wtsDialog.setTitle(R.string.rdopt_winType);
		wtsDialog.setIcon(R.drawable.vis0);
		wtsDialog.setSingleChoiceItems(R.array.rdopt_winType, radarObject.windowType,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only indexes 0..6 are accepted as a choice; any other index leaves the
						// previous pending value.
						if (which >= 0 && which <= 6)
							winTypeChoice = which;
					}
				});
		// Кнопка OK
		wtsDialog.setPositiveButton(R.string.st_Apply, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (radarObject != null) {
					radarObject.setWindowType(winTypeChoice);
				}
				// The label is found by resource name, so windowType 3 looks up the string
				// "rdopt_winType3". A missing name gives id 0, and getString(0) throws rather than
				// returning null.
				String key = "rdopt_winType" + radarObject.windowType;
				int id = getResources().getIdentifier(key, "string", getPackageName());
				String title = ObjectsActivity.this.getString(id);
				if (title != null)
					winTypeValueButton.setText(title);
			}
		});
		// кнока «Отмена»
		wtsDialog.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		// выводим диалоговое окно
		wtsDialog.create().show();
	}

	/**
	 * Voice dialog: five checkboxes, one per gain flag, copied into a local array so that Cancel
	 * simply drops the edits.
	 */
	void showVoiceDialog() {
		if (radarObject.accessLevel < 1) {
			ThisApp.showProRequiredDialog(this, 1);
			return;
		}
		final boolean checks[] = new boolean[5];
		AlertDialog.Builder wtsDialog = new AlertDialog.Builder(this);

		wtsDialog.setTitle(R.string.rdpopt_Voice);
		wtsDialog.setIcon(R.drawable.setvoi);
		// Index order 0..4 is gainA, gainC, gainD, gainL, gainS; the same order is passed to
		// setGains on Apply.
		checks[0] = (radarObject.gainA == 1);
		checks[1] = (radarObject.gainC == 1);
		checks[2] = (radarObject.gainD == 1);
		checks[3] = (radarObject.gainL == 1);
		checks[4] = (radarObject.gainS == 1);
		wtsDialog.setMultiChoiceItems(R.array.rdpopt_Voice, checks, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				try {
					checks[which] = isChecked;
				} catch (Exception e) {
					AppLog.logException(e);
				}
			}
		});
		// Кнопка OK
		wtsDialog.setPositiveButton(R.string.st_Apply, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					// Each checkbox becomes 1 or 0, the form the gain fields use.
					int aa = checks[0] ? 1 : 0;
					int cc = checks[1] ? 1 : 0;
					int dd = checks[2] ? 1 : 0;
					int ll = checks[3] ? 1 : 0;
					int ss = checks[4] ? 1 : 0;
					if (radarObject != null)
						radarObject.setGains(new int[] { aa, cc, dd, ll, ss });
				} catch (Exception e) {
					AppLog.logException(e);
				}
				updateVoiceLabel();
			}
		});
		// кнока «Отмена»
		wtsDialog.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		// выводим диалоговое окно
		wtsDialog.create().show();
	}

	/**
	 * Shows "on" when at least one of the five gain flags equals 1, otherwise "off".
	 */
	void updateVoiceLabel() {
		String label = getString(radarObject.gainA == 1 || radarObject.gainC == 1 || radarObject.gainD == 1
				|| radarObject.gainL == 1 || radarObject.gainS == 1 ? R.string.st_OnShort : R.string.st_OffShort);
		voiceValueButton.setText(label);
	}

	/**
	 * Builds the ringtone label: null, empty or "0" shows "off"; a number 1..40 shows the sound
	 * title plus that number, e.g. "7" becomes the title followed by " 7". Anything else,
	 * including non-numbers and numbers over 40, is shown as a file name with ".wav" removed, e.g.
	 * "horn.wav" becomes "horn".
	 */
	void updateSoundLabel() {
		String label = "";
		if (radarObject!=null) {
			if (radarObject.ringtone!=null && radarObject.ringtone.length()>0 && !radarObject.ringtone.equals("0")) {
				int nr =-1;
				// A ringtone that is not a number parses to -1 and so takes the file-name branch.
				try { nr = Integer.parseInt(radarObject.ringtone); } catch(Exception ex) {nr = -1;}

				if (nr>0 && nr <=40) {
					label = getString(R.string.rdpopt_Sound) + " " + radarObject.ringtone;
				}else {
					label = radarObject.ringtone.replace(".wav", "");
				}
			}
			else {
				label = getString(R.string.st_OffShort);
			}
		}

		ringValueButton.setText(label);
	}

	@Override
	public void finish() {
		// The GPS service is started on close only when the caller asked for it with mustStart and
		// the service is not yet running.
		Intent intent = getIntent();
		if (!SpeedcamData.serviceRunning && intent!=null && intent.hasExtra("mustStart") && intent.getBooleanExtra("mustStart", false)){
			// From Android O on, a service started while the app may be in the background must use
			// startForegroundService.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				startForegroundService(new Intent(ObjectsActivity.this, GPSService.class));
			} else {
				startService(new Intent(ObjectsActivity.this, GPSService.class));
			}
		}

		super.finish();
	}

	/**
	 * Sound picker: entry 0 is "-" (no sound), entries 1..40 are built-in sounds and the rest are
	 * .wav files from the user voices folder.
	 */
	void showSoundDialog() {
		if (radarObject.accessLevel < 1) {
			ThisApp.showProRequiredDialog(this, 1);
			return;
		}
		// The preselected row is the stored ringtone when it is numeric (e.g. "5" selects row 5,
		// matching the "Sound 5" entry), or -1 for none.
		int checked = -1;
		try {
			checked = Integer.parseInt(radarObject.ringtone);
		} catch (Exception e) {
		}
		// Starting from the stored ringtone means Apply without a tap keeps the current sound.
		soundName = radarObject.ringtone;
		File uvd = ThisApp.getUserVoicesDir();
		final ArrayList<String> items = new ArrayList<String>(45);
		items.add("-");
		for (int i = 1; i < 41; i++) {
			items.add(getString(R.string.rdpopt_Sound) + " " + i);
		}
		if (uvd.exists()) {
			File[] files = uvd.listFiles();
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				String fn = file.getName();
				// The extension is the text after the last dot; a name with no dot yields the
				// whole name, which would only match if the name itself were "wav".
				String ext = fn.substring(fn.lastIndexOf(".") + 1, fn.length());
				if (ext.equalsIgnoreCase("wav")) {
					items.add(fn);
					// A user file that matches the stored ringtone, ignoring case, overrides the
					// preselected row with that file's row.
					if (fn.equalsIgnoreCase(radarObject.ringtone)) {
						checked = items.indexOf(fn);
					}
				}
			}
		}
		AlertDialog.Builder wtsDialog = new AlertDialog.Builder(this);
		wtsDialog.setTitle(R.string.rdpopt_Sound);
		wtsDialog.setIcon(R.drawable.setring);
		wtsDialog.setSingleChoiceItems(items.toArray(new String[0]), checked,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Rows 0..40 store their index as text, so the "-" row stores "0", which
						// updateSoundLabel shows as off.
						if (which >= 0 && which <= 40) {
							soundName = String.valueOf(which);
						}
						if (which > 40 && which < items.size())
							soundName = items.get(which);

						// The previous preview is stopped and released before a new one starts, so
						// taps in quick succession never leave two players running.
						if (mediaPlayer != null) {
							if (mediaPlayer.isPlaying())
								mediaPlayer.stop();
							mediaPlayer.release();
						}
						mediaPlayer = null;
						// Row 0 plays nothing, leaving mediaPlayer null.
						if (which > 0) {
							try {
								mediaPlayer = new MediaPlayer();
								mediaPlayer.reset();

								if (which<=40){
									String assetName = RadarTypeSettings.soundPrefix + soundName + ".wav";
									// Asset names use two digits: row 7 opens soundPrefix +
									// "07.wav", row 12 opens soundPrefix + "12.wav".
									if (which < 10)
										assetName = RadarTypeSettings.soundPrefix + "0" + soundName + ".wav";

									AssetFileDescriptor descriptor = getResources().getAssets().openFd(assetName);
									if (descriptor == null)
										return;
									mediaPlayer.setDataSource(descriptor.getFileDescriptor(),
											descriptor.getStartOffset(), descriptor.getLength());
									// The descriptor can be closed once setDataSource has been
									// given its file descriptor, offset and length.
									descriptor.close();
                                    mediaPlayer.prepare();
									mediaPlayer.start();
								} else {
									// User files are played straight from their path in the voices
									// folder.
									String filePath = ThisApp.getUserVoicesDir().getAbsolutePath() + File.separatorChar + soundName;
									mediaPlayer.setDataSource(filePath);
									mediaPlayer.prepare();
									mediaPlayer.start();
								}

							} catch (Exception e) {
								// A file that cannot be opened or prepared is logged and that
								// preview is skipped; the choice itself is still kept in
								// soundName.
								AppLog.logException(e);
							}
						}
					}
				});
		wtsDialog.setPositiveButton(R.string.st_Apply, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (radarObject != null) {
					// The pending name is stored only on Apply; the label is then rebuilt from the
					// stored ringtone.
					radarObject.setRingtone(soundName);
				}
				updateSoundLabel();
			}
		});

		wtsDialog.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		// Apply, Cancel or Back end the preview with the dialog.
		wtsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if (mediaPlayer != null)
					mediaPlayer.release();
				mediaPlayer = null;
			}
		});

		wtsDialog.create().show();
	}

	/**
	 * Repeat-count dialog; unlike most settings it needs access level 2.
	 */
	void showRepeatsDialog() {
		if (radarObject.accessLevel < 2) {
			ThisApp.showProRequiredDialog(this, 2);
			return;
		}
		AlertDialog.Builder dp = new AlertDialog.Builder(this);
		dp.setTitle(R.string.rt_Repeats);
		dp.setIcon(R.drawable.repeat0);
		final View view = getLayoutInflater().inflate(R.layout.dialog_rt_repeat, null);
		final SeekBar seekBar = view.findViewById(R.id.sbValue);
		seekBar.setProgress(radarObject.repeat);
		final TextView valueText = view.findViewById(R.id.twValue);
		// The label comes from the string named "rt_Repeats" plus the count; getIdentifier returns
		// 0 for an unknown name, which gives an empty label.
		int nResId = getResources().getIdentifier("rt_Repeats" + radarObject.repeat, "string", getPackageName());
		String s = nResId > 0 ? getString(nResId) : "";
		valueText.setText(s);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				int value = seekBar.getProgress();
				int nResId = getResources().getIdentifier("rt_Repeats" + value, "string", getPackageName());
				String s = nResId > 0 ? getString(nResId) : "";
				valueText.setText(s);
			}
		});

		dp.setView(view);
		dp.setPositiveButton(R.string.st_Apply, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Apply clamps the count into 0..3 before storing it, then rebuilds the button
				// label for that count in the same way.
				int value = seekBar.getProgress();
				if (value < 0)
					value = 0;
				if (value > 3)
					value = 3;

				if (radarObject != null) {
					radarObject.setRepeat(value);
				}
				int nResId = getResources().getIdentifier("rt_Repeats" + value, "string", getPackageName());
				String s = nResId > 0 ? getString(nResId) : "";
				repeatsValueButton.setText(s);
			}
		});

		dp.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				return;
			}
		});

		AlertDialog ad = dp.create();
		ad.show();
	}

	/**
	 * Minimum-speed dialog with the bar offset by 5, so progress 0 means 5 km/h.
	 */
	void showMinSpeedDialog() {
		if (radarObject.accessLevel < 1) {
			ThisApp.showProRequiredDialog(this, 1);
			return;
		}
		AlertDialog.Builder dp = new AlertDialog.Builder(this);
		dp.setTitle(R.string.rdpopt_MinSpeed);
		dp.setIcon(R.drawable.mins0);
		final View view = getLayoutInflater().inflate(R.layout.dialog_rt_minspeed, null);
		final SeekBar seekBar = view.findViewById(R.id.sbValue);
		seekBar.setProgress(radarObject.minSpeed - 5);
		final TextView valueText = view.findViewById(R.id.twValue);
		valueText.setText(radarObject.minSpeed + getString(R.string.st_kmh));
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				int minspeed = seekBar.getProgress() + 5;
				valueText.setText(minspeed + getString(R.string.st_kmh));
			}
		});

		dp.setView(view);
		dp.setPositiveButton(R.string.st_Apply, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Progress 25 becomes 30 km/h; the result is clamped into 5..90 before being
				// stored.
				int minspeed = seekBar.getProgress();
				minspeed = minspeed + 5;
				if (minspeed < 5)
					minspeed = 5;
				if (minspeed > 90)
					minspeed = 90;

				if (radarObject != null) {
					radarObject.setMinSpeed(minspeed);
				}
				// The label is read back from the object, so it shows whatever setMinSpeed
				// actually stored.
				minSpeedValueButton.setText(radarObject.minSpeed + getString(R.string.st_kmh));

			}
		});

		dp.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				return;
			}
		});

		AlertDialog ad = dp.create();
		ad.show();
	}

    /**
     * Writes the over-speed summary on its button; both thresholds can show, joined with ", ".
     */
    void updateOverSpeedText() {
        String overSpeedString =  "";
        if (radarObject != null) {
            // A value at or below -overSpeedOffset means that threshold is off and it is left out
            // of the label. If both are off, the "off" text is used.
            if (radarObject.overSpeedAlert > -RadarTypeSettings.overSpeedOffset) overSpeedString += radarObject.overSpeedAlert;
            if (radarObject.overSpeedVoice > -RadarTypeSettings.overSpeedOffset) {
                if (overSpeedString.length() > 0) overSpeedString += ", ";
                overSpeedString += radarObject.overSpeedVoice;
            }
        }
        if (overSpeedString.length() == 0) {
            overSpeedString = getString(R.string.rt_OverSpeed0);
        }

        // Labels longer than seven characters are shrunk: "10, 20" (six characters) stays normal
        // size, while "100, 120" (eight) is wrapped in small tags that Html.fromHtml renders.
        if (overSpeedString.length() > 7) {
            overSpeedString = "<small>" + overSpeedString + "</small>";
        }
        if (overSpeedValueButton != null) overSpeedValueButton.setText(Html.fromHtml(overSpeedString) );
    }

	/**
	 * Over-speed dialog with two bars: A for the first threshold and V for the voice one. Like
	 * repeats, it needs access level 2.
	 */
	void showOverSpeedDialog() {
		if (radarObject.accessLevel < 2) {
			ThisApp.showProRequiredDialog(this, 2);
			return;
		}
		AlertDialog.Builder dp = new AlertDialog.Builder(this);
		dp.setTitle(R.string.rt_OverSpeed);
		dp.setIcon(R.drawable.ovs0);
		final View view = getLayoutInflater().inflate(R.layout.dialog_rt_overspeed, null);
		final SeekBar seekBarA = view.findViewById(R.id.sbValueA);
		final SeekBar seekBarV = view.findViewById(R.id.sbValueV);
		// Progress is the stored value plus overSpeedOffset, so progress 0 means the threshold is
		// off.
		seekBarA.setProgress(radarObject.overSpeedAlert + RadarTypeSettings.overSpeedOffset);
		seekBarV.setProgress(radarObject.overSpeedVoice + RadarTypeSettings.overSpeedOffset);
		final TextView textA = view.findViewById(R.id.twValueA);
		final TextView textV = view.findViewById(R.id.twValueV);
		final TextView textB = view.findViewById(R.id.twValueB);

		// The initial labels use the stored values directly; the listener below derives them from
		// progress instead.
		if (radarObject.overSpeedAlert <= -RadarTypeSettings.overSpeedOffset) {
			textA.setText(R.string.rt_OverSpeed0);
		} else
			textA.setText(getString(R.string.rt_OverSpeedPrefix) + " " + radarObject.overSpeedAlert
					+ getString(R.string.st_kmh));
		if (radarObject.overSpeedVoice <= -RadarTypeSettings.overSpeedOffset) {
			textV.setText(R.string.rt_OverSpeed0);
		}
		else
			textV.setText(getString(R.string.rt_OverSpeedPrefix) + " " + radarObject.overSpeedVoice
					+ getString(R.string.st_kmh));
		// One listener serves both bars, so moving either one refreshes both labels.
		SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Calling setProgress on bar V fires this listener once more; the second pass
				// finds V equal to A and changes nothing, so the two calls settle.
				int valueA = seekBarA.getProgress();
				int valueV = seekBarV.getProgress();
				// The second value is never allowed below the first one
				if (valueV < valueA) {valueV = valueA; seekBarV.setProgress(valueV);}

				// Progress 0 is the off position; any other progress shows progress minus
				// overSpeedOffset in km/h.
				if (valueA == 0) textA.setText(R.string.rt_OverSpeed0);
				else textA.setText(getString(R.string.rt_OverSpeedPrefix) + " " + (valueA - RadarTypeSettings.overSpeedOffset)
						+ getString(R.string.st_kmh));

				if (valueV == 0) textV.setText(R.string.rt_OverSpeed0);
				else textV.setText(getString(R.string.rt_OverSpeedPrefix) + " " + (valueV - RadarTypeSettings.overSpeedOffset)
						+ getString(R.string.st_kmh));
			}
		};
		seekBarA.setOnSeekBarChangeListener(listener);
		seekBarV.setOnSeekBarChangeListener(listener);
		dp.setView(view);
		dp.setPositiveButton(R.string.st_Apply, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				int valueA = seekBarA.getProgress();
				int valueV = seekBarV.getProgress();
				// Progress is turned back into stored values by subtracting the offset, and the
				// voice value is raised to the first one if it is lower, e.g. A progress 30 and V
				// progress 20 both store the A value.
				int vd = valueA - RadarTypeSettings.overSpeedOffset;
				int vp = valueV - RadarTypeSettings.overSpeedOffset;
				if (vp < vd) vp = vd;


				if (radarObject != null) {
					radarObject.setOverSpeed(vd, vp);
				}
				// The button label is rebuilt from the object rather than from the bars.
				updateOverSpeedText();
			}
		});

		dp.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				return;
			}
		});

		AlertDialog ad = dp.create();
		ad.show();
	}

	/**
	 * Builds the screen for the type in the intent, wires every button to its listener and hides
	 * rows that do not apply; filling in values is left to refreshDisplay in onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			setTheme(android.R.style.Theme_Material);
		}
		setContentView(R.layout.activity_objects);
		Intent intent = getIntent();
		if (intent != null && intent.hasExtra("rtype")) {
			radarType = intent.getIntExtra("rtype", radarType);
		}

		try {
			// A failed lookup is swallowed and leaves radarObject null, and most of the screen
			// then stays unfilled.
			if (radarType > 0)
				radarObject = (RadarTypeSettings) ((ThisApp) getApplication()).helper.getType(radarType);
		} catch (Exception e) {
		}
		// The "all radars" title is used for type 5000 or when no settings object was found;
		// otherwise the object's label in upper case.
		setTitle(radarObject == null || radarType == 5000 ? getString(R.string.allradarstitle) : radarObject
				.getLabel().toUpperCase());
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			try {
				if (radarObject != null)
					getActionBar().setIcon(radarObject.getIconRes());
				else
					getActionBar().setIcon(R.drawable.mobjset);
				getActionBar().setHomeButtonEnabled(true);
				getActionBar().setDisplayHomeAsUpEnabled(true);
			} catch (Exception e) {
			}
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			getWindow().getDecorView().setBackgroundColor(Color.BLACK);
			getWindow().setNavigationBarColor(Color.BLACK);
		}

		radarList = (ListView) findViewById(R.id.rlist);
		// The list starts hidden; refreshDisplay shows it only in list mode.
		if (radarList != null)
			radarList.setVisibility(View.GONE);

		summaryText = (TextView) findViewById(R.id.twSummary);
		leftText = (TextView) findViewById(R.id.twLeft);
		rightText = (TextView) findViewById(R.id.twRight);
		enText = (TextView) findViewById(R.id.twEn);
		tableLayout = (LinearLayout) findViewById(R.id.rtable);

		distButton = (Button) findViewById(R.id.btnDist);
		distButton.setOnClickListener(distClickListener);
		distValueButton = (Button) findViewById(R.id.btnDist1);
		distValueButton.setOnClickListener(distClickListener);

		winTypeButton = (Button) findViewById(R.id.btnWin);
		winTypeButton.setOnClickListener(winTypeClickListener);
		winTypeValueButton = (Button) findViewById(R.id.btnWin1);
		winTypeValueButton.setOnClickListener(winTypeClickListener);

		ringButton = (Button) findViewById(R.id.btnRing);
		ringButton.setOnClickListener(ringClickListener);
		ringValueButton = (Button) findViewById(R.id.btnRing1);
		ringValueButton.setOnClickListener(ringClickListener);

		voiceButton = (Button) findViewById(R.id.btnVoi);
		voiceButton.setOnClickListener(voiceClickListener);
		voiceValueButton = (Button) findViewById(R.id.btnVoi1);
		voiceValueButton.setOnClickListener(voiceClickListener);

		beeperButton = (Button) findViewById(R.id.btnBeeper);
		beeperButton.setOnClickListener(beeperClickListener);
		beeperValueButton = (Button) findViewById(R.id.btnBeeper1);
		beeperValueButton.setOnClickListener(beeperClickListener);

		vibroButton = (Button) findViewById(R.id.btnVibro);
		vibroButton.setOnClickListener(vibroClickListener);
		vibroValueButton = (Button) findViewById(R.id.btnVibro1);
		vibroValueButton.setOnClickListener(vibroClickListener);

		repeatsLayout = (LinearLayout) findViewById(R.id.lRpts);
		repeatsButton = (Button) findViewById(R.id.btnRpts);
		repeatsButton.setOnClickListener(repeatsClickListener);
		repeatsValueButton = (Button) findViewById(R.id.btnRpts1);
		repeatsValueButton.setOnClickListener(repeatsClickListener);

		minSpeedLayout = (LinearLayout) findViewById(R.id.lMins);
		minSpeedButton = (Button) findViewById(R.id.btnMins);
		minSpeedButton.setOnClickListener(minSpeedClickListener);
		minSpeedValueButton = (Button) findViewById(R.id.btnMins1);
		minSpeedValueButton.setOnClickListener(minSpeedClickListener);

		overSpeedLayout = (LinearLayout) findViewById(R.id.lOvs);
		overSpeedButton = (Button) findViewById(R.id.btnOvs);
		overSpeedButton.setOnClickListener(overSpeedClickListener);
		overSpeedValueButton = (Button) findViewById(R.id.btnOvs1);
		overSpeedValueButton.setOnClickListener(overSpeedClickListener);

		otButton = (Button) findViewById(R.id.btnOt);
		otButton.setOnClickListener(otClickListener);
		otValueButton = (Button) findViewById(R.id.btnOt1);
		otValueButton.setOnClickListener(otClickListener);
		otLayout = (LinearLayout)findViewById(R.id.lOt);
		// The weekdays-only row exists only for radar type 16.
		if (otLayout!=null) otLayout.setVisibility(radarType==16 ? View.VISIBLE: View.GONE);

		// Type 208 hides the repeats, minimum-speed and over-speed rows.
		if (repeatsLayout != null && radarObject != null && radarObject.typeId == 208)
			repeatsLayout.setVisibility(View.GONE);
		if (minSpeedLayout != null && radarObject != null && radarObject.typeId == 208)
			minSpeedLayout.setVisibility(View.GONE);
		if (overSpeedLayout != null && radarObject != null && radarObject.typeId == 208)
			overSpeedLayout.setVisibility(View.GONE);

		leftText.setOnClickListener(summaryClickListener);
		rightText.setOnClickListener(summaryClickListener);
		enText.setOnClickListener(summaryClickListener);
		// The third switch choice starts hidden; refreshDisplay shows it only for group types
		// above 5001.
		enText.setVisibility(View.GONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inf = getMenuInflater();
		inf.inflate(R.menu.helpmenuobj, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem mi) {
		switch (mi.getItemId()) {
		// Opens help page "172" in a browser; the address is built from AppLog's site, channel and
		// extension parts.
		case R.id.item1:
			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppLog.siteUrl + AppLog.channel + "172"
					+ AppLog.pageExtension));
			startActivity(myIntent);
			return true;
		case R.id.itemOpt:
			startActivity(new Intent(this, ObjOptActivity.class));
			return true;
		// Up behaves like Back, returning to whichever screen opened this one.
		case android.R.id.home: // Respond to the action bar's Up/Home button
			super.onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(mi);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Releases a preview player that may still exist if the activity ends while the sound dialog
	 * is open.
	 */
	@Override
	protected void onDestroy() {
		if (mediaPlayer != null)
			mediaPlayer.release();
		mediaPlayer = null;
		super.onDestroy();
	}

	/**
	 * Refreshing on every resume picks up changes made in a child screen opened from the list.
	 */
	@Override
	public void onResume() {
		super.onResume();
		refreshDisplay();
	}

	/**
	 * Reloads settings from storage and then picks a mode: a list of child entries, the settings
	 * table, or nothing. Does nothing when radarObject is null.
	 */
	void refreshDisplay() {
		if (radarObject != null) {
			radarObject.loadSettings();

			// Switch captions depend on scope: "all / by groups" for 5000, "by group / by objects"
			// for groups, "off / on" for a single type.
			if (radarType == 5000) {
				leftText.setText(R.string.rt_ByAll);
				rightText.setText(R.string.rt_ByGroups);
				enText.setVisibility(View.GONE);
			} else if (radarType > 5000) {
				leftText.setText(R.string.rt_ByGroup);
				rightText.setText(R.string.rt_ByObjects);
				enText.setVisibility(radarType > 5001 ? View.VISIBLE : View.GONE);
			} else {
				leftText.setText(R.string.st_OffShort);
				rightText.setText(R.string.st_OnShort);
				enText.setVisibility(View.GONE);
			}
			// The selected choice gets the accent background: enabled 1 fills the right text, 0
			// fills the left, and any other value (the -1 set by enText) fills enText.
			if (radarObject.enabled == 1) {
				leftText.setTextColor(getResources().getColor(R.color.rtAccentColor));
				leftText.setBackgroundColor(getResources().getColor(R.color.rtBGColor));
				rightText.setTextColor(getResources().getColor(R.color.rtBGColor));
				rightText.setBackgroundColor(getResources().getColor(R.color.rtAccentColor));
				enText.setTextColor(getResources().getColor(R.color.rtAccentColor));
				enText.setBackgroundColor(getResources().getColor(R.color.rtBGColor));
			} else if (radarObject.enabled == 0) {
				leftText.setTextColor(getResources().getColor(R.color.rtBGColor));
				leftText.setBackgroundColor(getResources().getColor(R.color.rtAccentColor));
				rightText.setTextColor(getResources().getColor(R.color.rtAccentColor));
				rightText.setBackgroundColor(getResources().getColor(R.color.rtBGColor));
				enText.setTextColor(getResources().getColor(R.color.rtAccentColor));
				enText.setBackgroundColor(getResources().getColor(R.color.rtBGColor));
			} else {

				leftText.setTextColor(getResources().getColor(R.color.rtAccentColor));
				leftText.setBackgroundColor(getResources().getColor(R.color.rtBGColor));
				rightText.setTextColor(getResources().getColor(R.color.rtAccentColor));
				rightText.setBackgroundColor(getResources().getColor(R.color.rtBGColor));
				enText.setTextColor(getResources().getColor(R.color.rtBGColor));
				enText.setBackgroundColor(getResources().getColor(R.color.rtAccentColor));
			}

			// Enabled "all" or group scopes delegate to their members: the table is hidden and the
			// helper's adapter lists the child settings.
			if (radarObject.enabled == 1 && radarType >= 5000) {
				summaryText.setText(getString(radarType==5000 ? R.string.rt_ByGroupsSummary: R.string.rt_ByObjectsSummary));
				tableLayout.setVisibility(View.GONE);

				ArrayAdapter<RadarTypeSettings> dataAdapter = ((ThisApp) getApplication()).helper.buildSettingsAdapter(radarType);
				if (radarList != null) {
					radarList.setVisibility(View.VISIBLE);
					if (dataAdapter != null)
						radarList.setAdapter(dataAdapter);
					radarList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// Each row opens a new instance of this screen for that row's typeId,
							// which becomes its radarType.
							Intent intent = new Intent(ObjectsActivity.this, ObjectsActivity.class);
							intent.putExtra("rtype", ((RadarTypeSettings) radarList.getAdapter().getItem(position)).typeId);
							startActivity(intent);
						}
					});
				}

			} else {
				// The table shows for group-level objects (typeId 5000 or more) unless enabled is
				// negative, and for any object with enabled above 0.
				if ((radarObject.typeId >= 5000 && radarObject.enabled >= 0) || radarObject.enabled > 0) {
					tableLayout.setVisibility(View.VISIBLE);
					radarList.setVisibility(View.GONE);
					if (radarType == 5000)
						summaryText.setText(R.string.rt_ByAllSummary);
					else if (radarType > 5000)
						summaryText.setText(getString(R.string.rt_ByGroupSummary) + ": " + radarObject.getLabel());
					else {
						// For a single type the summary is hidden and the table appears only while
						// the type is switched on (enabled 1).
						summaryText.setVisibility(View.GONE);
						if (radarObject.enabled == 1)
							tableLayout.setVisibility(View.VISIBLE);
						else
							tableLayout.setVisibility(View.GONE);
					}
					distValueButton.setText(radarObject.percent + "%");
					String wts = "rdopt_winType" + radarObject.windowType;
					int nResId = getResources().getIdentifier(wts, "string", getPackageName());
					String wt = nResId > 0 ? ObjectsActivity.this.getString(nResId) : "";
					winTypeValueButton.setText(wt);

					updateSoundLabel();
					updateVoiceLabel();
					beeperValueButton.setText(radarObject.beeper == 1 ? R.string.st_OnShort : R.string.st_OffShort);

					vibroValueButton.setText(radarObject.vibro == 1 ? R.string.st_OnShort : R.string.st_OffShort);

					String s = "rt_Repeats" + radarObject.repeat;
					nResId = getResources().getIdentifier(s, "string", getPackageName());
					s = nResId > 0 ? getString(nResId) : "";
					repeatsValueButton.setText(s);
					// A minimum speed below 5 shows "-" rather than a km/h value.
					minSpeedValueButton.setText(radarObject.minSpeed < 5 ? "-" : radarObject.minSpeed
							+ getString(R.string.st_kmh));

					updateOverSpeedText();
					otValueButton.setText(radarObject.weekdaysOnly==1?R.string.st_OnShort:R.string.st_OffShort);
				} else {
					// Otherwise both the table and the list are hidden and the summary is blanked.
					tableLayout.setVisibility(View.GONE);
					radarList.setVisibility(View.GONE);
					summaryText.setText("");
				}

			}
		}

	}

}
