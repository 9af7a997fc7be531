import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Runs without the Nokia stand-in on the classpath: the game plays on a generic phone. */
public class GenericPhoneTest {

	@Test
	public void genericPhoneHasNoOptionsAndUsesGenericCanvas() throws Exception {
		Phone.start();
		Phone.waitFor(GenericCanvas.class);
		// No key: the splash ends by itself after five seconds.
		MainMenu menu = Phone.waitFor(MainMenu.class);
		assertEquals("New Game, High Score, Instructions, About, Exit", Phone.entries(menu));
		assertEquals(DeviceBase.class, Phone.field(Phone.island(), "device").getClass());
	}

	@Test
	public void thePauseCommandShowsTheMenuAndAKeyGoesOnAfterResume() throws Exception {
		Phone.start();
		Phone.waitFor(GenericCanvas.class);
		Phone.press(Phone.FIRE);
		Phone.waitFor(MainMenu.class);
		Phone.choose("New Game");
		Phone.waitFor(GenericCanvas.class);
		Game.waitUntil(() -> Game.get("screenState") == 0, 5);
		Phone.command("Pause");
		MainMenu menu = Phone.waitFor(MainMenu.class);
		assertTrue(Phone.entries(menu).startsWith("Resume, "));
		Game.resumeStillUntilAKey();
	}
}
