import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs Island in MicroEmulator, headless and in the test's own process, and works it the way a
 * player does: keys, list entries and commands. restart keeps the phone's record stores, as a phone
 * keeps them from one start to the next.
 */
public class Phone {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	public static final int LEFT_SOFTKEY = -6, RIGHT_SOFTKEY = -7;
	private static RecordStoreManager store = null;

	/** The host starts the MIDlet on a phone with empty record stores. */
	public static void start() throws Exception {
		Headless.main(new String[] { "--appclassloader", "system", "Island",
				"--propertiesjad", "src/main/jad/Island.jad" });
		store = MIDletBridge.getRecordStoreManager();
	}

	/** The host starts the MIDlet again, on the same phone with the record stores it left. */
	public static void restart() throws Exception {
		RecordStoreManager kept = store;
		start();
		((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(kept);
		store = kept;
	}

	/** Starts the MIDlet and presses a key to end the splash. */
	public static void startToMenu() throws Exception {
		start();
		waitFor(javax.microedition.lcdui.Canvas.class);
		press(FIRE);
		waitFor(MainMenu.class);
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static Island island() {
		return (Island) MIDletBridge.getCurrentMIDlet();
	}

	public static Displayable current() {
		return display().getCurrent();
	}

	public static <T> T waitFor(Class<T> type) throws Exception {
		Game.waitUntil(() -> type.isInstance(current()), 10,
				() -> "expected " + type.getName() + " but the phone shows " + current());
		return type.cast(current());
	}

	public static void press(int keyCode) {
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
	}

	/** Chooses the entry of the current list that starts with the given text. */
	public static void choose(String entry) {
		List list = (List) current();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).startsWith(entry)) {
				list.setSelectedIndex(i, true);
				display().commandAction(List.SELECT_COMMAND, list);
				return;
			}
		}
		throw new AssertionError("no entry " + entry + " in " + entries(list));
	}

	/** Presses the command of the current screen that has the given label. */
	public static void command(String label) {
		Vector commands = display().getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++) {
			Command c = ((CommandUI) commands.elementAt(i)).getCommand();
			if (c.getLabel().equals(label)) {
				display().commandAction(c, current());
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + current());
	}

	public static String entries(List list) {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			text.append(i == 0 ? "" : ", ").append(list.getString(i));
		}
		return text.toString();
	}

	public static String text(Form form) {
		return ((StringItem) form.get(0)).getText();
	}

	/** Reads a field of the program's own objects, such as Island's game. */
	public static Object field(Object owner, String name) throws Exception {
		return field(owner.getClass(), owner, name);
	}

	/** Reads a field declared by the given class; owner is null for a static one. */
	public static Object field(Class<?> type, Object owner, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
