package com.solvalix.util;

/**
 * Built-in beeper clips: assets named BEEP_SUBDIR + two-digit number + ".wav", 01 to trackCount.
 * The overspeed beeper (SpeedWarner.setBeeperFile, VoicePrompter.playDefaultPrompt) picks them by
 * number.
 */
public class BeeperActivity {
    public static final String BEEP_SUBDIR = "beep";
    public static String filePrefix = BEEP_SUBDIR;
    public static int trackCount = 10;
}
