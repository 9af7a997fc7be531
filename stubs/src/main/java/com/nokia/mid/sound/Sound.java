package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia phone's Sound API, with only the members the game calls. It makes no
 * noise: it keeps the tune it was given, its gain and its state, which is SOUND_PLAYING from play
 * until stop.
 */
public class Sound {
	public static final int FORMAT_TONE = 1;
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;

	private byte[] data;
	private int gain;
	private int state = SOUND_STOPPED;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public void init(byte[] data, int type) {
		this.data = data;
		this.state = SOUND_STOPPED;
	}

	public void setGain(int gain) {
		this.gain = gain;
	}

	public void play(int loop) {
		state = SOUND_PLAYING;
	}

	public void stop() {
		state = SOUND_STOPPED;
	}

	public int getState() {
		return state;
	}
}
