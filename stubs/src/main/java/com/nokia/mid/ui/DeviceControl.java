package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia phone's DeviceControl, with only the members the game calls. It keeps
 * what it was last asked: the lights and whether the phone is vibrating.
 */
public class DeviceControl {
	private static int light = -1;
	private static int lightLevel = 0;
	private static boolean vibrating = false;

	public static void setLights(int num, int level) {
		light = num;
		lightLevel = level;
	}

	public static void startVibra(int freq, long duration) {
		vibrating = true;
	}

	public static void stopVibra() {
		vibrating = false;
	}
}
