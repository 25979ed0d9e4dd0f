/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The backlight and
 * the vibra motor are the phone's own: the lights are left alone, a vibration prints a line.
 */
package com.nokia.mid.ui;

public class DeviceControl {
	public static void setLights(int num, int level) {
	}

	public static void startVibra(int freq, long duration) {
		System.out.println("vibra " + duration + " ms");
	}

	public static void stopVibra() {
	}
}
