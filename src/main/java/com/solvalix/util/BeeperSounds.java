package com.solvalix.util;

/**
 * Built-in beeper clips: assets named BEEP_PREFIX + two-digit number + ".wav", 01 to trackCount.
 * The overspeed beeper (AlertManager.setBeeperFile, VoicePrompter.playDefaultPrompt) picks them by
 * number.
 */
public class BeeperSounds {
    public static final String BEEP_PREFIX = "beep";
    public static String filePrefix = BEEP_PREFIX;
    public static int trackCount = 10;
}
