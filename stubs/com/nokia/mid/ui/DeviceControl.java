package com.nokia.mid.ui;

/**
 * Stand-in for the phone's Nokia UI API, which is not served here. There is no device to drive, so
 * each call prints what was asked.
 */
public class DeviceControl {
	public static void setLights(int num, int level) {
		System.out.println("lights " + num + ": " + level);
	}

	public static void startVibra(int freq, long duration) {
		System.out.println("vibra " + freq + " for " + duration);
	}
}
