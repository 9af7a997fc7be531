import static org.junit.Assert.assertEquals;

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
}
