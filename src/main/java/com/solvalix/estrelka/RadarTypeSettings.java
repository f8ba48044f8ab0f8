/*
 * Holds one radar type's or group's alert settings, loads them from the default SharedPreferences,
 * and writes changes back under keys built as "r" + type id + a suffix. The constructor sets base
 * values and then calls loadSettings. Once the access level is at least 1, loadSettings applies
 * per-type defaults, decides whether values come from the type's own keys, group 5000's keys or
 * its parent group's keys, and clamps minimum speed and percent. Setters and toggles always store
 * under the type's own keys, even when loadSettings read from a group's keys. checkTrigger decides
 * from an alert's settings, speed and day whether the alert fires, and createPreview draws the
 * state as tinted icons.
 */
package com.solvalix.estrelka;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;

class RadarTypeSettings extends RadarInfo {
    /**
     * initialCounter and counterLimit bound the countdowns in checkTrigger: a counter restarts at
     * 7 and steps down by one per hit to 2, where it stays.
     */
    static int initialCounter = 7;
    /**
     * 15 * 8 * 1000 is 120000 ms.
     */
    static int timeoutMs = 15 * 8 * 1000;
    static int counterLimit = 2;
    /**
     * An over-speed value at or below -overSpeedOffset (-21) means that check is off. checkTrigger then
     * skips the distance test and leaves the counters alone.
     */
    static int overSpeedOffset = 21;
    static String soundPrefix = "strelkasound";

    int recordOverSpeed = 10 * 1000;
    int rangeLimit = -1000000;
    int accessLevel = 0;
    int sensitivity = 0;
    int percent = 100;
    int minSpeed = -1;
    int radius = 150;
    /**
     * Starts at -overSpeedOffset, so over-speed is off until a value is stored.
     */
    int overSpeedAlert = -overSpeedOffset;
    int overSpeedVoice = -overSpeedOffset;
    int weekdaysOnly = 0;
    int defaultMinSpeed = 30;
    int range = 100;
    double scale = 1.0;
    /**
     * For types below 1000, 1 is on and 0 is off. For a group, loadSettings reads a stored 0 as
     * members on and -1 as members off, and both of these make members use the group's keys.
     */
    int enabled = 1;
    int windowType = 2;
    String ringtone = "";
    int gainA = 1;
    int gainC = 1;
    int gainD = -1;
    int gainL = -1;
    int gainS = -1;
    int beeper = -1;
    int vibro = -1;
    int repeat = 0;

    /**
     * Groups 5000 to 5099 start with enabled 0, and every other id starts at 1. The values set
     * here are what a type keeps when loadSettings returns early for an access level below 1; for
     * example, ringtone "1", radius 255, and beeper and vibro off.
     */
    RadarTypeSettings(int id, int access, int groupId) {
        super(id);
        accessLevel = access;
        group = groupId;
        if ((id >= 5000) && (id < 5100)) {
            this.enabled = 0; // groups start disabled
        }
        beeper = 0;
        vibro = 0;

        windowType = 4;
        ringtone = "1";
        gainA = 1;
        gainC = 1;
        gainD = 0;
        gainL = 0;
        gainS = 0;

        repeat = 0;
        radius = 255;
        overSpeedAlert = -overSpeedOffset;
        overSpeedVoice = -overSpeedOffset;
        weekdaysOnly = 0;
        // Must come last, since loadSettings overwrites the values set above.
        loadSettings();
    }

    /**
     * Any value other than 1 becomes 1, and 1 becomes 0. The result is written straight away under
     * the type's own BE key.
     */
    void toggleBeeper() {
        beeper = beeper == 1 ? 0 : 1;
        PreferenceManager.getDefaultSharedPreferences(ThisApp.getAppContext()).edit().putInt("r" + typeId + "BE", beeper).apply();
    }

    /**
     * With an access level below 1 the value is forced to 0 and nothing is stored, and an
     * unchanged value returns without storing. For ids up to 5001 a negative value is stored as 0,
     * so 5001 with -1 stores 0 while 5010 with -1 stores -1. A change on a group id from 5000 to
     * 5099 also calls replaceHelper on the application context, which must be a ThisApp.
     */
    void setEnabled(Context context, int val) {
        if (this.accessLevel < 1) {
            enabled = 0;
            return;
        }
        if (val != this.enabled) {
            this.enabled = val;
        }
        else
            return; // no changed...
        if (this.typeId <= 5001) {
            if (val < 0) {
                this.enabled = 0;
            }
        }

        String lCommon = "r" + this.typeId;
        PreferenceManager.getDefaultSharedPreferences(ThisApp.getAppContext()).edit().putInt(lCommon + "E", this.enabled).apply();
        if ((typeId >= 5000) && (typeId < 5100))
            ((ThisApp)context.getApplicationContext()).replaceHelper();
    }

    /**
     * Only type 16 has a weekdays-only setting; other types return unchanged.
     */
    void toggleWeekdaysOnly() {
        if (typeId != 16)
            return;
        weekdaysOnly = weekdaysOnly == 1 ? 0 : 1;
        PreferenceManager.getDefaultSharedPreferences(ThisApp.getAppContext()).edit().putInt("r" + typeId + "WD", weekdaysOnly).apply();
    }

    /**
     * Flips like toggleBeeper and stores under the VE key.
     */
    void toggleVibro() {
        vibro = vibro == 1 ? 0 : 1;
        PreferenceManager.getDefaultSharedPreferences(ThisApp.getAppContext()).edit().putInt("r" + typeId + "VE", vibro).apply();
    }

    /**
     * Returns alert.alertId only when lastSpokenMs is negative, otherwise -1.
     */
    long alertIdToSpeak(GpsData alert, int speed) {
        if (alert.lastSpokenMs < 0)
            return alert.alertId;
        return -1;
    }

    /**
     * With an access level below 1, the constructor's values stay and nothing is read. Otherwise
     * the steps run in a fixed order: common defaults, per-type defaults, the stored enabled flag,
     * the choice of key section, type-specific audio overrides, and then the stored values, which
     * win over every default because they are read last.
     */
    void loadSettings() {
        if (accessLevel < 1)
            return;

        String rt = "19";
        ringtone = rt;
        beeper = 1;
        gainD = 1;
        gainL = 1;
        gainS = 1;
        radius = 384;

        // Later blocks can override earlier ones. For example, 156 first takes the 192/199 values
        // and then gets sensitivity 50 and range 270, keeping radius 1024 and rangeLimit 250.
        if (typeId == 15) {
            sensitivity = 100;
            radius = 1500;
            range = 570;
            recordOverSpeed = 20;
            rangeLimit = 400;
        }

        if ((typeId == 192) || (typeId == 156) || (typeId == 199)) {
            sensitivity = 75;
            radius = 1024;
            range = 370;
            recordOverSpeed = 20;
            rangeLimit = 250;
        }
        if (typeId == 156) {
            sensitivity = 50;
            range = 270;
        }
        if ((typeId == 206) || (typeId == 68) || (typeId == 16)) {
            sensitivity = 40;
            radius = 750;
            range = 300;
        }
        if (typeId == 227) {
            sensitivity = 50;
            range = 100;
            recordOverSpeed = 20;
            rangeLimit = 30;
        }
        if (typeId == 155) {
            radius = 200;
            sensitivity = -50;
        }
        if ((typeId == 210) || (typeId == 211)) {
            radius = 1500;
            range = 100;
            sensitivity = -50;
        }
        if (typeId == 907) {
            radius = 150;
            sensitivity = -10;
        }

        String lRegistrySection = "r" + this.typeId;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ThisApp.getAppContext());
        // Read from the type's own key before the section choice, and may still be changed by the
        // group rules and the 227/927 rule below.
        enabled = sp.getInt(lRegistrySection + "E", enabled);

        boolean lGroupActive = sp.getInt("r5000E", 0) == 0; // group 5000 is on?
        // An unset r5000E reads as 0, so by default every type reads its values from group 5000's
        // keys and the parent group is not consulted.
        if (lGroupActive) {
            lRegistrySection = "r5000";
        } else {
            // For the parent group's flag, 0 switches members on and -1 switches members off, and
            // both make values come from the group's keys. Any other value keeps the type's own
            // enabled flag and keys. The group object itself keeps its own enabled value in every
            // case.
            int lGroup = sp.getInt("r" + this.group + "E", 0);
            // Group 5001 and its members get ringtone 11 as a default, but only on this branch.
            if ((group == 5001) || (this.typeId == 5001)) {
                ringtone = "11";
            }

            // group settings are active: members of the group are enabled
            if (lGroup == 0) {
                if (this.typeId != group)
                    enabled = 1;
                lRegistrySection = "r" + group;
            }
            if (lGroup == -1) {
                if (this.typeId != this.group) {
                    this.enabled = 0;
                }
                lRegistrySection = "r" + group; // get global settings
            }
        }

        // These overrides run after the section choice, so they replace the group ringtone
        // default. Any ringtone or gain stored in the chosen section still wins below.
        if ((typeId == 155) || (typeId == 210) || (typeId == 211))
        {
            rt = "18";
            ringtone = rt;
            gainA = 0;
            gainC = 1;
            gainD = 0;
            gainL = 0;
            gainS = 0;
            beeper = 0;
            vibro = 0;
            repeat = 0;
        }

        if (typeId == 68)
        {
            gainL = 0;
            gainS = 0;
        }

        if ((typeId == 16) || (typeId == 156) || (typeId == 68)) {
            defaultMinSpeed = 5;
        }

        if (typeId == 208) {
            rt = "";
            ringtone = rt;
            gainD = 0;
            gainL = 0;
            gainS = 0;
            vibro = 0;
        }

        if ((typeId == 907) || (typeId == 927)) {
            rt = "";
            ringtone = rt;
            gainA = 0;
            gainC = 1;
            gainD = 0;
            gainL = 0;
            gainS = 0;
            beeper = 0;
            vibro = 0;
            repeat = 0;
        }
        // Forced after the stored flag was read, so 227 and 927 come out disabled each time
        // loadSettings runs, whatever was stored.
        if ((typeId == 227) || (typeId == 927)) {
            enabled = 0;
        }
        // Type 208 skips the read and keeps -1, which the clamp below raises to 5. Other values
        // are clamped to 5 to 90; for example, a stored 120 loads as 90.
        if (typeId != 208)
            minSpeed = sp.getInt(lRegistrySection + "MS", defaultMinSpeed);
        if (minSpeed < 5)
            minSpeed = 5;
        if (minSpeed > 90)
            minSpeed = 90;
        windowType = sp.getInt(lRegistrySection + "WT", windowType);
        beeper = sp.getInt(lRegistrySection + "BE", beeper);
        vibro = sp.getInt(lRegistrySection + "VE", vibro);

        // Clamped to 50 to 150, and scale follows it: 120 gives 1.2, and a stored 30 becomes 50
        // with scale 0.5.
        percent = sp.getInt(lRegistrySection + "D", percent);
        if (percent > 150)
            percent = 150;
        if (percent < 50)
            percent = 50;

        scale = (double) percent / 100;

        ringtone = sp.getString(lRegistrySection + "RT", ringtone);
        gainA = sp.getInt(lRegistrySection + "GA", gainA);
        gainC = sp.getInt(lRegistrySection + "GC", gainC);
        gainD = sp.getInt(lRegistrySection + "GD", gainD);
        gainL = sp.getInt(lRegistrySection + "GL", gainL);
        gainS = sp.getInt(lRegistrySection + "GS", gainS);

        // Repeat, weekdays-only and over-speed are only read at access above 1. Lower levels keep
        // the defaults.
        if (this.accessLevel > 1) {
            // Type 208 never reads repeat or over-speed, so it keeps repeat 0 and over-speed off.
            if (typeId != 208) {
                repeat = sp.getInt(lRegistrySection + "RP", repeat);
            }
            if (typeId == 16) {
                weekdaysOnly = sp.getInt(lRegistrySection + "WD", weekdaysOnly);
            }
            if (typeId != 208) {
                overSpeedAlert = sp.getInt(lRegistrySection + "OS", overSpeedAlert);
            }
            if (typeId != 208) {
                overSpeedVoice = sp.getInt(lRegistrySection + "OA", overSpeedVoice);
            }
        }
    }

    /**
     * Reads alert.settings, not this object; a null alert gives false. The distance test passes
     * for type 227, when over-speed is off, or when speed > refSpeed + overSpeedAlert - delayOffset;
     * e.g. 300 + 50 - 7 means more than 343. A nonzero weekdaysOnly passes only when it is 1 and dayOfWeek
     * is not Sunday or Saturday. onlyRated 0 passes; a positive value needs a rated point (category > 0);
     * a negative value fails.
     */
    boolean checkTrigger(GpsData alert, float speed, int dayOfWeek, int onlyRated) {
        boolean result = false;

        if (alert != null) {
            RadarTypeSettings lTypeSettings = alert.settings;

            // A disabled setting skips every test and falls through to the counter reset below.
            if (lTypeSettings.enabled == 1) {
                result = alert.type == 227 || lTypeSettings.overSpeedAlert <= -overSpeedOffset || speed > (alert.refSpeed + lTypeSettings.overSpeedAlert - alert.delayOffset);
                if (lTypeSettings.weekdaysOnly != 0) {
                    result = result && (((lTypeSettings.weekdaysOnly == 1) && (dayOfWeek != Calendar.SATURDAY) && (dayOfWeek != Calendar.SUNDAY)));
                }
                result = result && ((onlyRated == 0 || onlyRated > 0 && alert.category > 0));

                if (result) {
                    // While over-speed is active, each hit moves delayOffset from below 1 to 7,
                    // then down by one toward 2. With refSpeed 300 and overSpeedAlert 50, the
                    // first test needs more than 350. After the first hit it needs more than 343,
                    // then 344, rising by one per hit until it stays at 348.
                    if (lTypeSettings.overSpeedAlert > -overSpeedOffset) {
                        if (alert.delayOffset < 1) {
                            alert.delayOffset = initialCounter;
                        } else if (alert.delayOffset > counterLimit)
                            alert.delayOffset--;
                    }

                    // counterB follows the same 7-to-2 countdown for overSpeedVoice, but it is not
                    // part of the test here.
                    if (lTypeSettings.overSpeedVoice > -overSpeedOffset) {
                        if (alert.counterB < 1) {
                            alert.counterB = initialCounter;
                        } else if (alert.counterB > counterLimit)
                            alert.counterB--;
                    }
                    // A hit returns here, before the counter reset.
                    return true;
                }

            } else {
                result = false;
            }
            // On a miss with over-speed active, both counters reset to 0, so the next hit starts
            // again at 7.
            if (lTypeSettings.overSpeedAlert > -overSpeedOffset) {
                alert.delayOffset = 0;
            }
            if (lTypeSettings.overSpeedVoice > -overSpeedOffset) {
                alert.counterB = 0;
            }
        }

        return result;
    }

    /**
     * Can return null only if inflation yields null; both callers check for it.
     */
    View createPreview(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View previewContainer = inflater.inflate(R.layout.rt_previewlayout, null);

        if (previewContainer != null) {
            TextView lPercentText = (TextView) previewContainer.findViewById(R.id.rdpDist);

            // The full icon row is shown for a group with enabled 0 or a single type with enabled
            // 1. Each icon is tinted with rtAccentColor only when its setting is active.
            if ((typeId >= 5000 && enabled == 0) || (typeId < 1000 && enabled == 1)) {
                if (lPercentText != null)
                    lPercentText.setText(String.valueOf(percent) + "%");

                ImageView lRingtoneImage = (ImageView) previewContainer.findViewById(R.id.rdpRingtone);
                if (lRingtoneImage != null) {
                    lRingtoneImage.setImageResource(R.drawable.ring0);
                    String lRingtone = ringtone;
                    // Tinted unless the ringtone is null, empty or "0"; hasAudio starts with the
                    // same rule.
                    if ((lRingtone != null) && (lRingtone.length() > 0) && (!ringtone.equals("0")))
                        lRingtoneImage.setColorFilter(context.getResources().getColor(R.color.rtAccentColor));
                }

                ImageView lWinTypeImage = (ImageView) previewContainer.findViewById(R.id.rdpWin);
                if (lWinTypeImage != null) {
                    lWinTypeImage.setImageResource(R.drawable.vis0);
                    if (windowType > 0)
                        lWinTypeImage.setColorFilter(context.getResources().getColor(R.color.rtAccentColor));
                }

                ImageView lAudioImage = (ImageView) previewContainer.findViewById(R.id.rdpAudio);
                if (lAudioImage != null) {
                    lAudioImage.setImageResource(R.drawable.voi0);
                    if ((gainA == 1) || (gainC == 1) || (gainD == 1) || (gainL == 1) || (gainS == 1))
                        lAudioImage.setColorFilter(context.getResources().getColor(R.color.rtAccentColor));
                }

                ImageView lBeeperImage = (ImageView) previewContainer.findViewById(R.id.rdpBeeper);
                if (lBeeperImage != null) {
                    lBeeperImage.setImageResource(R.drawable.beep0);
                    if (beeper == 1)
                        lBeeperImage.setColorFilter(context.getResources().getColor(R.color.rtAccentColor));
                }

                ImageView lVibroImage = (ImageView) previewContainer.findViewById(R.id.rdpVibro);
                if (lVibroImage != null) {
                    lVibroImage.setImageResource(R.drawable.vibr0);
                    if (vibro == 1)
                        lVibroImage.setColorFilter(context.getResources().getColor(R.color.rtAccentColor));
                }

                ImageView lOvsImage = (ImageView) previewContainer.findViewById(R.id.rdpOver);
                if (lOvsImage != null) {
                    lOvsImage.setImageResource(R.drawable.ovs0);
                    // Only overSpeedVoice decides this icon; overSpeedAlert is not shown.
                    if (overSpeedVoice > -overSpeedOffset)
                        lOvsImage.setColorFilter(context.getResources().getColor(R.color.rtAccentColor));
                }

                ImageView lRepeatImage = (ImageView) previewContainer.findViewById(R.id.rdpRepeat);
                if (lRepeatImage != null) {
                    lRepeatImage.setImageResource(R.drawable.repeat0);
                    if (repeat > 0)
                        lRepeatImage.setColorFilter(context.getResources().getColor(R.color.rtAccentColor));
                }

            } else {
                // The text is Off for a disabled single type and the group-settings label for a
                // group above 5000 with enabled 1. It is empty otherwise; for example, for 5000
                // with enabled 1, for a group at -1, or for ids 1000 to 4999.
                if ((typeId < 1000) && (enabled == 0)) {
                    if (lPercentText != null)
                        lPercentText.setText(context.getString(R.string.st_Off));
                } else if ((typeId > 5000) && (enabled == 1)) {
                    if (lPercentText != null)
                        lPercentText.setText(context.getString(R.string.rt_smGroupSettings));
                } else {
                    if (lPercentText != null)
                        lPercentText.setText("");
                }
            }
        }

        return previewContainer;
    }

    /**
     * True for a ringtone that is not null, empty or "0", or otherwise for any gain equal to 1;
     * for example, ringtone "" with gainC 1 still counts.
     */
    boolean hasAudio() {
        boolean lHasAudio = (ringtone != null) && (ringtone.length() > 0) && (!ringtone.equals("0"));
        if (!lHasAudio)
            lHasAudio = (gainA == 1) || (gainC == 1) || (gainD == 1) || (gainL == 1) || (gainS == 1);

        return lHasAudio;
    }

    /**
     * The argument is an offset from 50: 0 gives 50 %, 70 gives 120 % with scale 1.2, and 130
     * would give 180, which is clamped to 150. The value is stored even when unchanged.
     */
    void setPercent(int val) {
        percent = val + 50;

        if (percent > 150)
            percent = 150;
        if (percent < 50)
            percent = 50;
        scale = (double) percent / 100;

        String commonSection = "r" + typeId;
        PreferenceManager.getDefaultSharedPreferences(ThisApp.getAppContext()).edit().putInt(commonSection + "D", percent).apply();
    }

    /**
     * Stores only on change and checks no range; loadSettings clamps the value to 5 to 90 when it
     * reads it back.
     */
    void setMinSpeed(int val) {
        if (val != minSpeed) {
            minSpeed = val;
            String commonSection = "r" + typeId;
            PreferenceManager.getDefaultSharedPreferences(ThisApp.getAppContext()).edit().putInt(commonSection + "MS", minSpeed).apply();
        }
    }

    /**
     * Both values are stored as given, with no range check. Values at or below -21 switch over-speed
     * off.
     */
    void setOverSpeed(int alertSpeed, int voiceSpeed) {
        String regSec = "r" + typeId;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ThisApp.getAppContext());
        overSpeedAlert = alertSpeed;
        overSpeedVoice = voiceSpeed;
        sp.edit()
                .putInt(regSec + "OS", overSpeedAlert)
                .putInt(regSec + "OA", overSpeedVoice)
                .apply();
    }

    /**
     * Stores only on change, and checks no range.
     */
    void setRepeat(int val) {
        if (val != repeat) {
            repeat = val;
            String commonSection = "r" + typeId;
            PreferenceManager.getDefaultSharedPreferences(ThisApp.getAppContext()).edit().putInt(commonSection + "RP", repeat).apply();
        }
    }

    /**
     * The argument must not be null, since equals is called on it. An unchanged ringtone is not
     * stored again.
     */
    void setRingtone(String ringtone) {
        if (!ringtone.equals(this.ringtone)) {
            this.ringtone = ringtone;
            String commonSection = "r" + typeId;
            PreferenceManager.getDefaultSharedPreferences(ThisApp.getAppContext()).edit().putString(commonSection + "RT", this.ringtone).apply();
        }
    }

    /**
     * Gains map by index to A, C, D, L and S, and extra elements are ignored. A null or shorter
     * array changes nothing, and all five values go in one edit.
     */
    void setGains(int[] gains) {
        String commonSection = "r" + typeId;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ThisApp.getAppContext());

        if ((gains != null) && (gains.length >= 5)) {
            gainA = gains[0];
            gainC = gains[1];
            gainD = gains[2];
            gainL = gains[3];
            gainS = gains[4];
            sp.edit()
                    .putInt(commonSection + "GA", gainA)
                    .putInt(commonSection + "GC", gainC)
                    .putInt(commonSection + "GD", gainD)
                    .putInt(commonSection + "GL", gainL)
                    .putInt(commonSection + "GS", gainS)
                    .apply();
        }
    }

    /**
     * Stores only when the value changes.
     */
    void setWindowType(int val) {
        if (windowType != val) {
            windowType = val;
            String commonSection = "r" + typeId;
            PreferenceManager.getDefaultSharedPreferences(ThisApp.getAppContext()).edit().putInt(commonSection + "WT", windowType).apply();
        }
    }
}
