package com.nokia.mid.ui;

/**
 * Stand-in for the handset's Nokia UI device control, which the device provides. It has no
 * backlight or vibration motor to drive, so each call prints what the handset would do.
 */
public class DeviceControl {

    public static void setLights(int num, int level) {
        System.out.println("DeviceControl: lights " + num + " set to level " + level);
    }

    public static void startVibra(int frequency, long duration) {
        System.out.println("DeviceControl: vibra at frequency " + frequency + " for " + duration + " ms");
    }
}
