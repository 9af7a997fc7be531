/*
 * Drives the game through the phone emulator to check that exiting mid-game saves it, that the
 * next start offers Resume and restores the game paused just once, that game over stores only a
 * higher score and leaves no save, and that the right softkey or hiding the app pauses play. letGo
 * releases the game after every test, so each test builds its own state from its own setup.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Saving on exit, restoring once, the end of a game, and pausing, on a Nokia phone. */
public class SaveAndPauseTest {

	@After
	public void letGo() {
		Game.release();
	}

	/** Starts a new game and waits until room 23 is on screen. */
	private static void newGame() throws Exception {
		Phone.startToMenu();
		Phone.choose("New Game");
		Phone.waitFor(o.class);
		Game.waitUntil(() -> Game.get("screenState") == 0, 5);
	}

	/** Leaves the game for the menu with the right softkey and chooses Exit. */
	private static void exitFromTheGame() throws Exception {
		Phone.press(Phone.RIGHT_SOFTKEY);
		Phone.waitFor(MainMenu.class);
		Phone.choose("Exit");
	}

	/**
	 * Restarts the app, passes the o screen with FIRE and returns the main menu, so callers can
	 * read its entries or choose from it.
	 */
	private static MainMenu restartToMenu() throws Exception {
		Phone.restart();
		Phone.waitFor(o.class);
		Phone.press(Phone.FIRE);
		return Phone.waitFor(MainMenu.class);
	}

	@Test
	public void exitSavesTheGameAndTheNextStartRestoresItPausedOnce() throws Exception {
		newGame();
		Game.leave(Phone.RIGHT);
		// A visit count of 2 shows that the step right reached a second room before the exit saved
		// the game.
		Game.waitUntil(() -> Game.get("visitCount") == 2, 1);
		exitFromTheGame();
		MainMenu menu = restartToMenu();
		assertTrue(Phone.entries(menu).startsWith("Resume, New Game"));
		Phone.choose("Resume");
		Game.waitUntil(() -> Phone.current() == Game.game().getCanvas(), 5);
		assertEquals(1, Game.get("paused"));
		Game.assertRoom(7, 2, 27);
		assertEquals(-1, Game.player().slot);
		assertEquals(2, Game.get("visitCount"));
		Phone.press(Game.WAKE);
		// The screen timer climbing past 5 shows that the wake key set the frames going again.
		Game.waitUntil(() -> Game.get("screenTimer") > 5, 5);
		// A second restart must list no Resume, so a save is restored only once.
		menu = restartToMenu();
		assertEquals("New Game, Options, High Score, Instructions, About, Exit", Phone.entries(menu));
	}

	@Test
	public void settingsAndHighScoreSurviveASaveAndARestore() throws Exception {
		Phone.startToMenu();
		SettingsStore.setSound(false);
		SettingsStore.setHighScore(1234);
		Phone.choose("New Game");
		Phone.waitFor(o.class);
		exitFromTheGame();
		restartToMenu();
		Phone.choose("Resume");
		Game.waitUntil(() -> Phone.current() == Game.game().getCanvas(), 5);
		// After Resume the save is gone, while the high score written before the save is still
		// stored.
		assertFalse(SettingsStore.hasSavedGame());
		assertEquals(1234, SettingsStore.getHighScore());
		Phone.press(Phone.RIGHT_SOFTKEY);
		Phone.waitFor(MainMenu.class);
		Phone.choose("Options");
		assertEquals("Sound: Off, Vibration: On", Phone.entries(Phone.waitFor(OptionsMenu.class)));
	}

	@Test
	public void gameOverStoresANewHighScoreAndLeavesNoSave() throws Exception {
		// No lives and a little energy make the resumed game end at once, in screenState 2.
		Save save = new Save();
		save.lives = 0;
		save.energy = 1;
		save.score = 500;
		save.highScore = 1000;
		Game.resume(save);
		Game.waitUntil(() -> Game.get("screenState") == 2, 5);
		assertEquals(0, Game.get("newHighScore"));
		// The store is read once the game is back at the menu, as the game thread shares it.
		Phone.waitFor(MainMenu.class);
		assertEquals(1000, SettingsStore.getHighScore());

		// The same save reused with 5000 beats the stored 1000, so this time newHighScore is 1 and
		// the store takes the new score.
		save.score = 5000;
		Game.resume(save);
		Game.waitUntil(() -> Game.get("screenState") == 2, 5);
		assertEquals(1, Game.get("newHighScore"));
		MainMenu menu = Phone.waitFor(MainMenu.class);
		assertEquals(5000, SettingsStore.getHighScore());
		assertEquals("New Game, Options, High Score, Instructions, About, Exit", Phone.entries(menu));
		Phone.choose("Exit");
		assertFalse(SettingsStore.hasSavedGame());
		assertEquals("New Game, Options, High Score, Instructions, About, Exit", Phone.entries(restartToMenu()));
	}

	@Test
	public void theRightSoftkeyPausesAndAKeyGoesOnAfterResume() throws Exception {
		newGame();
		Phone.press(Phone.RIGHT_SOFTKEY);
		MainMenu menu = Phone.waitFor(MainMenu.class);
		assertTrue(Phone.entries(menu).startsWith("Resume, "));
		assertEquals(1, Game.get("paused"));
		Game.resumeStillUntilAKey();
	}

	@Test
	public void hidingTheAppPausesTheGameUntilItIsShownAgain() throws Exception {
		newGame();
		MIDletBridge.getMIDletAccess().pauseApp();
		assertEquals(1, Game.get("paused"));
		int frame = Game.get("screenTimer");
		// The timer standing still over 300 ms shows that no frames run while the app is paused.
		Thread.sleep(300);
		assertEquals(frame, Game.get("screenTimer"));
		MIDletBridge.getMIDletAccess().startApp();
		assertEquals(Game.game().getCanvas(), Phone.current());
		// Showing the canvas again may pause the game once more (hideNotify); a key sets it going.
		Thread.sleep(300);
		Phone.press(Game.WAKE);
		Game.waitUntil(() -> Game.get("screenTimer") > frame + 3, 5);
	}
}
