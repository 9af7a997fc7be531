import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

/**
 * The Nokia device j, seen through what the phone's Sound and DeviceControl were last asked for
 * (the stand-in keeps a tune playing until it is stopped).
 */
public class NokiaDeviceTest {

	@After
	public void letGo() {
		Game.release();
	}

	private static Sound sound() throws Exception {
		return (Sound) Phone.field(j.class, Phone.field(Phone.island(), "device"), "player");
	}

	/** The tune the phone is playing, or null when it plays none. */
	private static byte[] playing() throws Exception {
		Sound sound = sound();
		return sound == null || sound.getState() != Sound.SOUND_PLAYING ? null : (byte[]) Phone.field(Sound.class, sound, "data");
	}

	@Test
	public void theLightsFlashAtStart() throws Exception {
		DeviceControl.setLights(0, 0);
		Phone.start();
		assertEquals(100, Phone.field(DeviceControl.class, null, "lightLevel"));
	}

	@Test
	public void withSoundOffNoToneIsStarted() throws Exception {
		Phone.startToMenu();
		SettingsStore.setSound(false);
		Phone.choose("New Game");
		Phone.waitFor(o.class);
		Game.waitUntil(() -> Game.get("screenState") == 0, 5);
		Game.leave(Phone.RIGHT);
		Thread.sleep(200);
		assertNull(sound());
	}

	@Test
	public void aHigherPriorityToneReplacesALowerOneAndALowerOneIsDropped() throws Exception {
		Save save = new Save();
		save.x = 10;
		// Chest 12 (entry 21) stands in the middle of room 4.
		save.activeChests = new byte[] { 0, 0x7C, 0 };
		Game.resume(save);
		// The door's tune follows the change of room within the same frame.
		Game.leave(Phone.LEFT);
		Game.waitUntil(() -> playing() != null, 1);
		assertSame(j.SOUND_DATA[DeviceBase.SOUND_ENTER_ROOM], playing());
		Game.hold(Phone.LEFT);
		Game.waitUntil(() -> Game.get("screenState") == 4, 5);
		Game.release();
		assertSame(j.SOUND_DATA[DeviceBase.SOUND_CHEST], playing());
		Game.waitUntil(() -> Game.get("screenState") == 0, 10);
		Game.leave(Phone.RIGHT);
		Thread.sleep(200);
		assertSame(j.SOUND_DATA[DeviceBase.SOUND_CHEST], playing());
	}

	@Test
	public void deathVibratesOnlyWhenVibrationIsOn() throws Exception {
		for (boolean on : new boolean[] { false, true }) {
			DeviceControl.stopVibra();
			Save save = new Save();
			save.energy = 1;
			save.vibration = on;
			Game.resume(save);
			Game.waitUntil(() -> Game.get("dying") == 1, 5);
			assertEquals(on, Phone.field(DeviceControl.class, null, "vibrating"));
		}
	}
}
