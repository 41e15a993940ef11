/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves: it stands for the
 * phone's vibrator and backlight, and only keeps what it was last asked.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static int vibraFrequency;
    public static long vibraDuration;
    public static int lightLevel;

    /**
     * Only records values; real DeviceControl vibrates.
     */
    public static void startVibra(int freq, long duration) {
        vibraFrequency = freq;
        vibraDuration = duration;
    }

    public static void setLights(int num, int level) {
        lightLevel = level;
    }
}
