/**
 * Responsible for device-specific functions such as playing sounds, vibrating
 * and flashing the lights. This is the default implementation, with stub
 * calls that do nothing.
 */
public class DeviceBase {
	/**
	 * Sound ids index the rows of j.SOUND_DATA and must stay in step with it: ids 0 to 17 here, 18
	 * rows there.
	 */
	public static int SOUND_FOOD = 0;
	public static int SOUND_GOLD = 1;
	public static int SOUND_TELEPORT = 2;
	public static int SOUND_ENTER_ROOM = 3;
	public static int SOUND_START = 4;
	public static int SOUND_GAME_END = 5;
	public static int SOUND_FIRE = 6;
	public static int SOUND_GHOST_KILLED = 7;
	public static int SOUND_DEATH = 8;
	public static int SOUND_ENEMY_TO_CRYSTAL = 9;
	public static int SOUND_EFFECT_10 = 10;
	public static int SOUND_TELEPORT_TILE = 11;
	public static int SOUND_GOLD_TILE = 12;
	public static int SOUND_HURT = 13;
	public static int SOUND_CRYSTAL = 14;
	public static int SOUND_TABLET = 15;
	public static int SOUND_CHEST = 16;
	public static int SOUND_EXTRA_LIFE = 17;
	
	/**
	 * Attempts to detect if sound is enabled or not. Does not perform a 
	 * sound test; this may return TRUE even if the sound is disabled.
	 * @return TRUE if it is believed that sounds can be played 
	 */
	public boolean isSoundEnabled() {
		// The base class returns false for both checks, and j overrides both with true. Every
		// other method here does nothing, so a game runs silently on devices without the Nokia
		// classes.
		return false;
	}

	/**
	 * Attempts to detect if vibration is enabled or not. Does not perform a 
	 * vibration test; this may return TRUE even if vibration is disabled.
	 * @return TRUE if it is believed that vibrations can be made 
	 */
	public boolean isVibrationEnabled() {
		return false;
	}

	/**
	 * Stops all sounds and vibration, and mutes further sounds.
	 */
	public void stopAll() {
	}

	/**
	 * Allows sounds to be played again after stopAll.
	 */
	public void resume() {
	}

	/**
	 * Play the given sound.
	 * @param pr Sounds are prioritised relative to each other. Higher values
	 * allow the current sound to be replaced if one is already playing, but it
	 * is not an error to play a sound of lesser priority (it will be 
	 * ignored and the current sound allowed to finish).
	 * @param id Index of the sound to play
	 */
	public void playSound(int pr, int id) { 
	}

	/**
	 * Vibrates the device briefly.
	 */
	public void vibrate() {
	}
	
	/**
	 * Switches on the device lights.
	 */
	public void flashLights() {
	}
}
