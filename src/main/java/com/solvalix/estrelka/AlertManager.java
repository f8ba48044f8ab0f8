/*
 * Turns the list of nearby points from GPSService into alerts. updateAlerts picks the one to speak
 * and moves it to the front, then drives VoicePrompter, the lock screen and the optional
 * notification, and passes the first four points to the service's listeners. The constructor reads
 * the settings once from the default shared preferences. When soundOnCall is off, handleCallState
 * and the registered broadcast receiver mute and clear alerts during calls. clearAlerts is the
 * common reset, and release must be called last so the receiver is unregistered.
 */
package com.solvalix.estrelka;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.solvalix.util.AppLog;
import com.solvalix.util.BeeperSounds;
import com.solvalix.util.UPoint;
import com.solvalix.util.UPointStore;

import java.util.ArrayList;

class AlertManager {

	/**
	 * Fetched again from the service each time call handling changes the routing.
	 */
	AudioManager audioManager = null;
	GPSService service;
	/**
	 * Replaced whole by updateAlerts and set to null by clearAlerts. Element 0 is the alert that
	 * is shown and spoken.
	 */
	ArrayList<GpsData> alerts;
	/**
	 * Speed in km/h, copied from service.speedKmh at each updateAlerts and compared with refSpeed
	 * plus overSpeedVoice.
	 */
	int currentSpeed = 0;
	
	/**
	 * Created on demand and set back to null whenever playback is released, so every use checks
	 * for null first.
	 */
	VoicePrompter player = null;
	PhoneStateReceiver receiver = null;
	
	/**
	 * Static, so all instances share it, and each new AlertManager sets it back to true.
	 */
	public static boolean soundEnabled = true;
	
	boolean lockScreenEnabled = true;
	int screenWin = 0;
	int screenTurnOn = 1;		// turn on light when alert window toggled
	int audioTakeFocus = 0;		// do take audio focus? 0 = no, 1 = yes
	int audioModeBt = 0;
	
	int androidWear = 0;			// show alert notification when 1
	
	int audioRoute = 0;			// 1 - speakerphone is switched off on call
	int audioChannel = 0;		// audio stream type used for alerts
	boolean soundOnCall = true;		// do not switch-off audio when on call if true(default)
	boolean completeVoice = true; // do not stop hint voice after speed updated if true(default).
	
	/**
	 * Stored positive while enabled. The constructor negates the level when the matching flag is
	 * off.
	 */
	boolean audioMaxVolumeEnabled = false;
	int		audioMaxVolumeLevel = 100;
	
	boolean beeperMaxVolumeEnabled = false;
	int		beeperMaxVolumeLevel = 100;	
	
	int otnVolume = 99;
	int otnBeeperVolume = 99;
	
	int audioDelay = 0;
	int audioPostDelay = 0;

	String voicePacket ="";
	int objoptSayPossible = 1;
	
    Handler handler = null;
    /**
     * True from scheduleHide until hideRunnable runs. While true, updateAlerts does not relaunch
     * the lock screen.
     */
    boolean hidePending = false;
    int sayStart = 1;		// Play hello sign when app start? 
    /**
     * False from a ringing or off-hook state until an idle state is seen. While false, no prompt
     * plays and the player is released.
     */
    boolean callIdle = true;
    
    String beeperFile1 = "01.wav";		// beeper files to play
    String beeperFile2 = "10.wav";
    /**
     * The id returned by alertIdToSpeak for the alert being spoken. Any value below 1 means none,
     * so updateAlerts searches the list again.
     */
    long lastAlertId = -1;
    
	private androidx.core.app.NotificationManagerCompat notifier;
	/**
	 * The alert that blockUpoint, setCurrentStatus and showNotification act on. It is null after
	 * clearAlerts.
	 */
	GpsData currentAlert;
	static int HIDE_DELAY_MS = 1000 * 10;
	static int NOTIFICATION_ID = 10017;
	static String NOTIFICATION_TAG = "ESTRELKA";
	static int OVERSPEED_STEP = 20;
	
	
	/**
	 * Loads the settings, makes disabled volume limits negative, registers the receiver, and plays
	 * the start prompt when sayStart is positive. If reading preferences throws, the exception is
	 * logged; values read before the failure are kept and the rest stay at their defaults.
	 */
	@SuppressLint("HandlerLeak")
	@SuppressWarnings("deprecation")
	AlertManager(GPSService curService) {
        service = curService;
        soundEnabled = true;
        // Device-specific default; a stored settings_audioDelay value below replaces it.
        audioDelay = ThisApp.isSprdM84Device() ? 1500 : 0;
        audioChannel = AudioManager.STREAM_MUSIC;
        
		SharedPreferences prefs = null;
		try {
			prefs = PreferenceManager.getDefaultSharedPreferences(service);
		
			prefs.getInt("settings_AndroidAuto", 0);
			androidWear = prefs.getInt("settings_AndroidWear", 0);
			
			lockScreenEnabled = prefs.getInt("settings_LockScreen", 1) == 1;
			prefs.getInt("settings_SayRayMode", 1);
			screenWin = prefs.getInt("settings_ScreenWin", screenWin);
			screenTurnOn = prefs.getInt("settings_ScreenTurnOn", screenTurnOn);
			audioTakeFocus = prefs.getInt("settings_audioTakeFocus", audioTakeFocus);
			audioRoute = prefs.getInt("settings_audioRoute", audioRoute);
			
			// map the channel setting to an audio stream type
			int ac = prefs.getInt("settings_audioChannel", 0);
			if (ac == 0)
				audioChannel = AudioManager.STREAM_MUSIC;
			if (ac == 1)
				audioChannel = AudioManager.STREAM_NOTIFICATION;
			if (ac == 2)
				audioChannel = AudioManager.STREAM_SYSTEM;
			if (ac == 3)
				audioChannel = AudioManager.STREAM_ALARM;
			if (ac == 4)                    
				audioChannel = AudioManager.STREAM_VOICE_CALL;
			if (ac == 5)                    
				audioChannel = AudioManager.STREAM_RING;
			// A custom stream type is taken only in 0..99; otherwise, and for any ac outside 0..6,
			// audioChannel stays STREAM_MUSIC.
			if (ac == 6) {
				    int ac99 = prefs.getInt("ac99", 0);
					if (ac99 >= 0 && ac99 < 100) {
						audioChannel = ac99;
					}
			}
						
			// Flags are stored as ints and only exactly 1 means on, so a stored 2 counts as off.
			completeVoice = prefs.getInt("settings_completeVoice", 1) == 1;
				
			soundOnCall = prefs.getInt("settings_isSoundOnCall", 1) == 1;
			audioMaxVolumeEnabled = prefs.getInt("settings_audioMaxVolume", 0) == 1;
			audioMaxVolumeLevel = prefs.getInt("settings_audioMaxVolumeLevel", 100);
			beeperMaxVolumeEnabled = prefs.getInt("settings_beeperMaxVolume", 0) == 1;
			beeperMaxVolumeLevel = prefs.getInt("settings_beeperMaxVolumeLevel", 100);

			otnVolume = prefs.getInt("settings_otnVolume", otnVolume);
			otnBeeperVolume = prefs.getInt("settings_otnBeeperVolume", otnBeeperVolume);
			audioModeBt = prefs.getInt("settings_audioModeBT", audioModeBt);
			
			audioDelay = prefs.getInt("settings_audioDelay", audioDelay);
			audioPostDelay = prefs.getInt("settings_audioPostDelay", audioPostDelay);
			
			sayStart = prefs.getInt("sayStart", sayStart);
			
			voicePacket = prefs.getString("voicePacket", "");
			
			// The defaults "1" and "10" also go through setBeeperFile, so the prefixed names
			// replace the field initialisers.
			setBeeperFile(1, prefs.getString("bpr1", "1"));
			setBeeperFile(2, prefs.getString("bpr2", "10"));

			objoptSayPossible = prefs.getInt("objopt_sayPossible", objoptSayPossible);
			
		} catch (Exception e) {
			AppLog.logException(e);
		}
		
		// The sign stores the enabled flag while the magnitude is kept, e.g. a disabled level 80
		// becomes -80.
		if (!audioMaxVolumeEnabled) {
			audioMaxVolumeLevel = -audioMaxVolumeLevel;
		}
		if (!beeperMaxVolumeEnabled) {
			beeperMaxVolumeLevel = -beeperMaxVolumeLevel;
		}
		
		try {
			// The receiver is registered for three actions: the finish-alert action, phone state
			// changes and the sound on/off action.
			IntentFilter filter = new IntentFilter("ESTRELKA_FINISH_ALERT");
			filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
			filter.addAction("ESTRELKA_ONOFF_SOUND");
			receiver = new PhoneStateReceiver();
			// The receiver stays registered until release() unregisters it.
			service.registerReceiver(receiver, filter);

			notifier = androidx.core.app.NotificationManagerCompat.from(this.service);
		} catch (Exception e) {
			AppLog.logException(e);
		}
			
        currentAlert = null;
        audioManager = (AudioManager)service.getSystemService(Context.AUDIO_SERVICE); 
        if (sayStart > 0) {
			startPlayer();
        }
        		
    }
	
	
	// Blocks the point of the current alert and clears alerts
	void blockUpoint() {
		// Status and timestamp are written first because clearAlerts() below sets currentAlert to
		// null.
		if (currentAlert != null) {
			currentAlert.lastSpokenMs = System.currentTimeMillis();
			// A matched value of -1 is written for a blocked point.
			currentAlert.matched = -1;
			try {
				UPointStore dbh = new UPointStore(service);
				// The type is stored negated, so type 3 becomes -3. The other fields are copied
				// from the alert as they are.
				dbh.add(new UPoint(currentAlert.latitude, 
						currentAlert.longitude,
						-currentAlert.type,
						0,
						currentAlert.bearing,
						currentAlert.direction));
			} catch (Exception e) {
				AppLog.logException(e);
			}
			ThisApp.showInfoToast(R.string.db_UpointBlocked);
		}
		clearAlerts();
	}
	
	
	
	// handles call state only
	public void handleCallState() {
		// When soundOnCall is on, nothing here runs and callIdle keeps its last value.
		if (!soundOnCall) { 
			TelephonyManager mgr = (TelephonyManager)service.getSystemService(Context.TELEPHONY_SERVICE);
			int cstate = mgr.getCallState();
			if (cstate == TelephonyManager.CALL_STATE_RINGING || cstate == TelephonyManager.CALL_STATE_OFFHOOK) {
				audioManager = (AudioManager)service.getSystemService(Context.AUDIO_SERVICE);
				if (audioManager != null) {
				    if (audioRoute == 1) 
						audioManager.setSpeakerphoneOn(false);
				    // Mode is set to NORMAL and then to CURRENT.
				    if (audioRoute > 0) {
				        audioManager.setMode(AudioManager.MODE_NORMAL); 
					    audioManager.setMode(AudioManager.MODE_CURRENT); 
				    }
				}
				// Playback stays suppressed in updateAlerts until an idle call state is seen.
				callIdle = false; // mute & invisible
				clearAlerts();
			}
			if (cstate == TelephonyManager.CALL_STATE_IDLE) {
				callIdle = true;
			}			
		}
	
	}

	
	/**
	 * After the first call receiver is null, so a later call does not unregister it again. Pending
	 * hide callbacks are removed and hidePending is reset.
	 */
	synchronized void release() {
		clearAlerts();
    	if (alerts != null) alerts.clear();
		alerts = null; 
    	if (handler != null) 
    		handler.removeCallbacks(hideRunnable);
    	hidePending = false;
		if (receiver != null) 
			service.unregisterReceiver(receiver);
		receiver = null;
    }

	/**
	 * Same order as blockUpoint: update the alert before clearAlerts() drops it.
	 */
	void setCurrentStatus(int status) {
		if (currentAlert != null) {
			currentAlert.lastSpokenMs = System.currentTimeMillis();
			// The status -1 is the same value that blockUpoint writes.
			currentAlert.matched = status;
		}
		clearAlerts();
	}
	
    
	/**
	 * Does nothing while sound is off. Otherwise it creates the player if needed, and stopPlayback
	 * cuts any prompt in progress before the start prompt plays.
	 */
	void startPlayer() {
    	if (soundEnabled) {
			if (player == null)
				 player = new VoicePrompter(service); 
			if (player != null) {
				player.stopPlayback();
				player.playStartPrompt();
			}
		}
	}
	
	
	/**
	 * Only limits below 2 clear the alerts.
	 */
	void clearIfBelow(int limit) {
		// For example, a limit of 0 or 1 clears the alerts, while 2 or more keeps them.
		if (limit < 2)
			clearAlerts();
	}
	
	
	/**
	 * Runs only while the screen state is positive and there is at least one alert. Missing slots
	 * keep 0, e.g. with 2 alerts dist2, type2, dist3 and type3 stay 0. avgSpeed stays -1 unless the
	 * first alert is a TrackedVehicle.
	 */
	void notifyAlertListeners() {
		if (service.lastScreenState > 0 && alerts != null
				&& alerts.size() > 0) {
				// The first alert is passed as an object. The second to fourth are reduced to type
				// and distance, and the names shift by one: dist1 holds alerts.get(1), dist3 holds
				// alerts.get(3).
				int count = alerts.size();
				GpsData alert1 = alerts.get(0);
				if (alert1 != null && service.listeners != null) {
					
					int avgSpeed = -1, dist1 = 0, type1 = 0, dist2 = 0, type2 = 0, dist3 = 0, type3 = 0;
					
					if (alert1 instanceof TrackedVehicle) {
						avgSpeed = ((TrackedVehicle)alert1).getSpeed();
						
					}
					
					if (count > 1) {
						type1 = alerts.get(1).type;
						dist1 = alerts.get(1).distance;
					}

					if (count > 2) {
						type2 = alerts.get(2).type;
						dist2 = alerts.get(2).distance;
					}
					
					if (count > 3) {
						type3 = alerts.get(3).type;
						dist3 = alerts.get(3).distance;
					}
					
					// Same lock as clearAlerts, so listeners see onFix and onStop one at a time.
					synchronized (service.listeners) {
						for (GPSService.StateListener listener: service.listeners) {
							listener.onFix(alert1, avgSpeed, dist1, type1, dist2, type2, dist3, type3);
						} 
					}
				}
			}
	}
    
    
    /**
     * Sets hidePending so the lock screen launch in updateAlerts is skipped until hideRunnable
     * clears it. A repeated call restarts the wait.
     */
    @SuppressLint("HandlerLeak")
	void scheduleHide() {
        // Created lazily; a no-argument Handler binds to the calling thread's Looper and is used
        // only for the delayed hideRunnable.
        if (handler == null)
        	handler = new Handler() 
				{
					// Messages are ignored; only the posted hideRunnable matters.
					@Override           
					public void handleMessage(Message msg) {
					}
				};
		if (handler != null) {        	
			// Removing first restarts the 10 s window instead of stacking posts.
			handler.removeCallbacks(hideRunnable);
			handler.postDelayed(hideRunnable, HIDE_DELAY_MS);
		}
		hidePending = true;
    }
    
    private Runnable hideRunnable = new Runnable() {
    	@Override
        public void run() {
			// Once this runs, launchLockScreen can be called again.
			hidePending = false;
        }
    };

	
	/**
	 * The common reset after blocking, status changes, calls and empty lists. It calls onStop on
	 * every listener, cancels both notifications, releases the player and drops the list, so the
	 * next update starts fresh.
	 */
	void clearAlerts() {
        if (service.listeners != null) { 
 			synchronized (service.listeners) {
				// Iterates over a copy, so a listener that removes itself in onStop does not
				// disturb the loop.
				for (GPSService.StateListener listener: new ArrayList<GPSService.StateListener>(service.listeners)) {
					listener.onStop();
				} 
 			}
		}
		// Cancels both the tagged notification and the id-101 one posted by showNotification.
		notifier.cancel(NOTIFICATION_TAG, NOTIFICATION_ID);
		notifier.cancel(101);
		
		stopPlayer();
		// -1 lets the next updateAlerts search for a newly triggered alert.
		lastAlertId = -1;
		if (alerts != null) 
			alerts.clear();
		alerts = null;
		currentAlert = null; 
	}
	
	
	/**
	 * releaseAll frees the player's resources. Dropping the reference makes the next use build a
	 * new VoicePrompter.
	 */
	public void stopPlayer() {
		if (player != null) {
			player.releaseAll();
		}
		player = null;
		
	}
	
	/**
	 * Toggle sound; active playback is stopped when sound gets switched off
	 */
	void toggleSound() {
		// Playback is stopped while soundEnabled is still true; the flag is static, so the change
		// applies to every instance.
		if (soundEnabled) {
			stopPlayer();			// stop+clear memory
		} 
		soundEnabled = !soundEnabled;
	}
    
	/**
	 * Replace alerts with new list
	 * @param newList
	 */
    void updateAlerts(ArrayList<GpsData> newList) {
    	// currentAlert is rebuilt on every call. It stays null if the list is empty or the chosen
    	// entry is null.
    	currentAlert = null;
    	// While a prompt is playing, the previous id is kept, so no new trigger is searched and
    	// that alert is moved to the front.
    	if (player == null || !player.isPlaying())
    		lastAlertId = -1;
    	
    	// Call state is refreshed first so callIdle is current for the checks below.
    	handleCallState();
    	
    	if (service != null)
    		currentSpeed = service.speedKmh;
    	
		// During a call or with sound off, the player is dropped at once so no prompt continues.
		if (!callIdle || !soundEnabled) {
			if (player != null) {
				player.releaseAll();
				player = null;
			}
		}

		// The caller's list is kept and reordered in place below, not copied.
		alerts = newList;
		if (alerts == null || alerts.size() == 0) {  
			  // With completeVoice on and a prompt still playing, clearing waits so the prompt can
			  // finish.
			  if (!completeVoice || (player == null || !player.isPlaying())) {
				clearAlerts();
				  }
			} else {
			// Index of the alert triggered in this call. It stays -1 when the id was kept from an
			// earlier call or nothing triggered.
			int i = -1;
			if (lastAlertId < 1) {
				for (GpsData a:alerts) {
				// Entries without settings cannot trigger and are skipped.
				if (a == null) continue;
				if (a.settings == null) {
					continue;
				}
				
				// A positive result becomes lastAlertId and selects this alert.
				lastAlertId = a.settings.alertIdToSpeak(a, currentSpeed); 
				if (lastAlertId > 0) {
					currentAlert = a;
					// Cuts the previous prompt before the new alert is announced.
					if (player != null) 
						player.stopPlayback();
					// Posts notification 101 for the new alert when the wear setting is 1.
					if (androidWear == 1) 
						showNotification();
					if (callIdle && soundEnabled) { 	            	           			
						// An overSpeedVoice at or below -overSpeedOffset plays regardless of speed.
						// Otherwise speed must exceed speed+overSpeedVoice, e.g. limit 60 and
						// over-speed 5 play at 66 but not at 65.
						if ((a.settings.overSpeedVoice <= -RadarTypeSettings.overSpeedOffset || 
								currentSpeed > a.refSpeed+a.settings.overSpeedVoice) && a.settings.hasAudio()) {
							// playPrompts gets the whole list, and alert a may not be first in it
							// yet; the move to the front happens after the loop.
							if (player == null) player = new VoicePrompter(service);
							if (player != null) {
								player.playPrompts(alerts, currentSpeed);
							}
						}
					}
					i = alerts.indexOf(a);
					// Records when the alert was spoken, the same field blockUpoint and
					// setCurrentStatus update.
					a.lastSpokenMs = System.currentTimeMillis();
					break; //pick only first alert
				}
			} // for
			} // if not lastAlertId
			
			// The list is non-empty here, so get(0) is in range.
			if (lastAlertId < 1) { // nothing triggered - keep the first alert
				// For example, the list [A, B] with nothing triggered makes A current, and its
				// hint goes through playVoiceFor.
				GpsData a = alerts.get(0);
				if (a != null) { 
					currentAlert = a;
					if (callIdle && soundEnabled && a.settings != null) {
						playVoiceFor(a);
					} else {
						// With no hint to play, an idle player is freed but one still speaking is
						// left to finish.
						if (player != null && !player.isPlaying()) {
							stopPlayer();
						}
					}
				}				
			} else {
		 
			// For example, an alert triggered at index 2 of [A, B, C] gives [C, A, B]. An alert
			// already at index 0 is left in place.
			try { // move the triggered alert to the front
				// i < 1 when the id was kept from an earlier call; look it up by id.
				if (i<1)
					for (int j = 0; j < alerts.size(); j++) {
						if (alerts.get(j) != null && alerts.get(j).alertId==lastAlertId) {
							i = j;
							break;
						}
					}
				if (i > 0) {
					GpsData a = alerts.remove(i);
					alerts.add(0, a);
				}
			    GpsData a = alerts.get(0);
			    if (a != null)
				    currentAlert = a;
			} catch(Exception ex) { }
		}

			if (currentAlert != null) {
					// With the screen off, a locked device gets the lock screen and an unlocked
					// one a wake lock refresh.
					if (service.lastScreenState == 0 && screenTurnOn == 1) 
					    if (service.isScreenLocked()) {
					    	if (lockScreenEnabled && !hidePending)
					    		launchLockScreen();
					    } else
					    	service.refreshWakeLock();
					// hidePending blocks relaunching within HIDE_DELAY_MS after scheduleHide.
					if (service.lastScreenState == 1 && lockScreenEnabled && !hidePending) {
						launchLockScreen();
					}
				}
		
			// Runs for every non-empty list, even when nothing triggered.
			notifyAlertListeners();
		}

	}

	
    public void launchLockScreen() {
    	// Launches only when fewer than 2 listeners are registered.
    	if (service.listeners.size() < 2) {
	    	Intent lockIntent = new Intent(service, LockScreenActivity.class);
	    	// NEW_TASK is needed because the activity is started from the service, not from an
	    	// activity. On API 11 and later the lock screen also gets a fresh task above home,
	    	// which clears any earlier one.
	    	lockIntent.addFlags(
	    			Build.VERSION.SDK_INT >= 11 ?
	    			Intent.FLAG_ACTIVITY_NEW_TASK |
	    			Intent.FLAG_ACTIVITY_SINGLE_TOP |
	    			Intent.FLAG_ACTIVITY_CLEAR_TASK |
	    			Intent.FLAG_ACTIVITY_TASK_ON_HOME : 
	    			Intent.FLAG_ACTIVITY_NEW_TASK |
	    			Intent.FLAG_ACTIVITY_SINGLE_TOP);    				
	    	service.startActivity(lockIntent);
    	}
    }

    
    void setBeeperFile(int number, String value) {
    	// Null, empty or "0" keep the current file. Non-numeric input throws and is ignored. An
    	// out-of-range number stores "". "7" gives prefix+"07.wav"; "12" gives prefix+"12.wav".
    	if (value != null && value.length() > 0 && !value.equals("0")) {
    	try {
    		String result = "";
    		int v = Integer.parseInt(value);
    		if (v > 0 && v <= BeeperSounds.trackCount) {
    			result = BeeperSounds.filePrefix + value + ".wav";
    			if (v < 10)
    				result = BeeperSounds.filePrefix + "0" + value + ".wav";
    		}
    		
    		// A number other than 1 or 2 changes nothing.
    		if (number == 1) {
    			beeperFile1 = result;
    		} 
    		if (number == 2) {
    			beeperFile2 = result;
    		} 
    	} catch (Exception e) {}
    	}
    }

    
    /**
     * Requires currentAlert to be set; updateAlerts calls this right after choosing the alert.
     */
    public void showNotification() {

    	// Resource names come from the type, e.g. type 3 uses drawable "r3" and string "rs3".
    	int iconId = service.getResources().getIdentifier("r"+currentAlert.type, "drawable", service.getPackageName());
    	
        @SuppressWarnings("deprecation")
		String ticker = service.getString(service.getResources().getIdentifier("rs"+ currentAlert.type, "string", service.getPackageName())) + " "
        		 + currentAlert.refSpeed + service.getString(R.string.st_kmh);                   
		String desc = ticker + "\n" + currentAlert.text;
        NotificationManager mNotificationManager =(NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        androidx.core.app.NotificationCompat.Builder mBuilder =
        	     new androidx.core.app.NotificationCompat.Builder(service);
            	    mBuilder.setSmallIcon(iconId);
            	    mBuilder.setAutoCancel(false);
            	    mBuilder.setTicker(ticker);
            	    mBuilder.setContentText(desc);
            	    mBuilder.setOngoing(true);
            	    mBuilder.setWhen(System.currentTimeMillis());
            	    mBuilder.setContentTitle(service.getString(R.string.maintitle));
        Notification notification = mBuilder.build();
        // Ongoing and not user-clearable; clearAlerts() removes it with cancel(101).
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        // Posted with id 101 and no tag, matching the second cancel in clearAlerts.
        mNotificationManager.notify(101, notification);
    }
    
    
    /**
     * Updates the continuous hint for an alert that did not trigger a spoken prompt.
     */
    void playVoiceFor(GpsData a) {
		if (a != null && a.settings != null) {
			// Hints play only for beeper == 1 with sound on; any other case releases the player.
			if (a.settings.beeper == 1 && soundEnabled) {
			    if (player == null) 
			    	player = new VoicePrompter(service);	
			    int curv = currentSpeed;
			    // A TrackedVehicle supplies its own speed instead of the current one.
			    if (a instanceof TrackedVehicle)
				    curv = ((TrackedVehicle)a).getSpeed();
			    if (player != null) {
				    // For example, a TrackedVehicle moving at 80 passes 80 here even when the
				    // current speed is 100.
				    player.updateHintLevel(curv, a);
			    }
			} else {
				stopPlayer();
			}
		}	
	}

    
	/**
	 * An inner class, so it reads and changes the manager's fields directly. onReceive runs on the
	 * main thread because registerReceiver is given no handler.
	 */
	public class PhoneStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is compared with equals below, so a null action has to be rejected first.
			if (intent == null || intent.getAction() == null) {
				return;
			}

            if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
                // check mute-idle
            	String state = null;
                if (intent != null && intent.hasExtra(TelephonyManager.EXTRA_STATE)) {
                	try {
                	state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                	} catch (Exception e) { }
                }
                // Same handling as handleCallState, driven by the broadcast extra; applies only
                // when soundOnCall is false.
                if (state != null && !soundOnCall) {
		            if (TelephonyManager.EXTRA_STATE_RINGING.equals(state) ||
			                    TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
		            	audioManager = (AudioManager)service.getSystemService(Context.AUDIO_SERVICE);
		            	if (audioManager != null) {
				            if (audioRoute == 1) 
								audioManager.setSpeakerphoneOn(false);
				            if (audioRoute > 0) {
				                audioManager.setMode(AudioManager.MODE_NORMAL); 
				                audioManager.setMode(AudioManager.MODE_CURRENT); 
				            }
		            	}
						callIdle = false; // mute & invisible
						clearAlerts();
	            }
		            if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
		            	callIdle = true;
		            }
                }
			}
			
		    // This action only stops the player when sound is already off; it does not toggle
		    // soundEnabled.
		    if (intent.getAction().equals("ESTRELKA_ONOFF_SOUND")) {

				if (!soundEnabled) {
					stopPlayer();
				}
			}
		}
	}

}
