/*
 * Each test starts the MIDlet fresh through Phone, picks list entries by the start of their text,
 * waits for the screen it expects, and then checks that screen's entries or form text. Back
 * commands must return to MainMenu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menus and forms of a Nokia phone, each reached from a fresh start. */
public class MenuTest {

	@Test
	public void splashEndsOnAKeyAndShowsTheMainMenu() throws Exception {
		Phone.start();
		Phone.waitFor(o.class);
		Phone.press(Phone.FIRE);
		MainMenu menu = Phone.waitFor(MainMenu.class);
		// Options shows because MainMenu.rebuild adds it only when the device can play sound or
		// vibrate; Resume is absent because no game exists yet.
		assertEquals("New Game, Options, High Score, Instructions, About, Exit", Phone.entries(menu));
	}

	@Test
	public void optionsStoreAndShowTheSoundSetting() throws Exception {
		Phone.startToMenu();
		Phone.choose("Options");
		OptionsMenu options = Phone.waitFor(OptionsMenu.class);
		assertEquals("Sound: On, Vibration: On", Phone.entries(options));
		// choose matches by prefix, so "Sound" picks the entry "Sound: On".
		Phone.choose("Sound");
		ToggleList toggle = Phone.waitFor(ToggleList.class);
		assertEquals("Sound", toggle.getTitle());
		assertEquals(0, toggle.getSelectedIndex());
		Phone.choose("Off");
		Phone.waitFor(OptionsMenu.class);
		// The assertion reads the OptionsMenu obtained earlier, so the toggle must update that
		// menu's entries in place.
		assertEquals("Sound: Off, Vibration: On", Phone.entries(options));
		assertEquals(false, SettingsStore.isSoundEnabled());
		Phone.command("Back");
		Phone.waitFor(MainMenu.class);
	}

	@Test
	public void highScoreFormShowsTheStoredScore() throws Exception {
		Phone.startToMenu();
		// The score is stored after the menu appears, so the form must read it when High Score is
		// chosen.
		SettingsStore.setHighScore(1234);
		Phone.choose("High Score");
		Form form = Phone.waitFor(TextForm.class);
		assertEquals("High Score is 1234", Phone.text(form));
		Phone.command("Back");
		Phone.waitFor(MainMenu.class);
	}

	@Test
	public void instructionsFormShowsTheText() throws Exception {
		Phone.startToMenu();
		Phone.choose("Instructions");
		Form form = Phone.waitFor(TextForm.class);
		assertEquals("Instructions", form.getTitle());
		assertTrue(Phone.text(form).startsWith("You've escaped"));
	}

	@Test
	public void aboutShowsTheJadVersionAndVendor() throws Exception {
		Phone.startToMenu();
		Phone.choose("About");
		Form form = Phone.waitFor(TextForm.class);
		// The expected ending comes from the JAD file that Phone.start loads; the message shows
		// the whole text on failure.
		assertTrue(Phone.text(form), Phone.text(form).endsWith("\nVersion 1.0.0\nBy: Island Game Makers"));
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		Phone.startToMenu();
		Phone.choose("Exit");
		// Once the MIDlet ends, MicroEmulator's context is its launcher again.
		assertTrue(MIDletBridge.getMIDletContext().isLauncher());
	}
}
