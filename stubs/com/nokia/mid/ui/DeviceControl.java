/*
 * Stand-in for the phone's Nokia UI API, which no package registry serves: there is no vibrator
 * here, so startVibra only keeps the last level and duration it was asked for.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    static int vibraFrequency;
    static long vibraDuration;

    public static void startVibra(int frequency, long duration) {
        vibraFrequency = frequency;
        vibraDuration = duration;
    }
}
