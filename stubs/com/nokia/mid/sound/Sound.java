/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves. The phone's speaker is a
 * device: a tune prints a line when played and has ended at once.
 */
package com.nokia.mid.sound;

public class Sound {
	private final int size;

	public Sound(byte[] data, int type) {
		size = data.length;
	}

	public void play(int loops) {
		System.out.println("sound " + size + " bytes");
	}

	public void stop() {
	}

	/** 1 is stopped: a tune that plays nothing has ended. */
	public int getState() {
		return 1;
	}
}
