import static org.junit.Assert.assertEquals;

/**
 * Plays the running IslandGame the way a player does, with the phone's keys, and reads its state
 * to see where it stands.
 */
public class Game {
	/** A key with no game action: it only wakes a paused game. */
	public static final int WAKE = '#';
	private static final int[] KEYS = { Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT };
	private static boolean[] held = new boolean[4];

	/** Starts the phone with this save in place, chooses Resume and wakes the game with a key. */
	public static void resume(Save save) throws Exception {
		Phone.start();
		Phone.waitFor(javax.microedition.lcdui.Canvas.class);
		save.write();
		Phone.press(Phone.FIRE);
		Phone.waitFor(MainMenu.class);
		Phone.choose("Resume");
		waitUntil(() -> Phone.current() == game().getCanvas(), 5);
		Phone.press(WAKE);
	}

	/** Chooses Resume in the menu: the game shows, stands still, and goes on after a key. */
	public static void resumeStillUntilAKey() throws Exception {
		Phone.choose("Resume");
		waitUntil(() -> Phone.current() == game().getCanvas(), 5);
		int frame = get("screenTimer");
		Thread.sleep(300);
		assertEquals(frame, get("screenTimer"));
		Phone.press(WAKE);
		waitUntil(() -> get("screenTimer") > frame + 3, 5);
	}

	public static IslandGame game() throws Exception {
		return (IslandGame) Phone.field(Phone.island(), "game");
	}

	public static int get(String name) throws Exception {
		Object value = Phone.field(game(), name);
		return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : (Integer) value;
	}

	public static GameState actor(int slot) throws Exception {
		return ((GameState[]) Phone.field(game(), "actors"))[slot];
	}

	public static GameState player() throws Exception {
		return actor(0);
	}

	public interface Check {
		boolean holds() throws Exception;
	}

	public interface Where {
		String now() throws Exception;
	}

	public static void waitUntil(Check check, int seconds) throws Exception {
		waitUntil(check, seconds, () -> "the game did not get there");
	}

	public static void waitUntil(Check check, int seconds, Where where) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!check.holds()) {
			if (System.currentTimeMillis() > end) {
				release();
				throw new AssertionError(where.now() + " after " + seconds + " s");
			}
			Thread.sleep(10);
		}
	}

	/** Holds the arrow keys that lead to (x, y) in the current room, and lets go there. */
	public static void walk(int x, int y) throws Exception {
		waitUntil(() -> {
			GameState p = player();
			boolean there = steer(x - p.x, p.dx, 2, 3) & steer(y - p.y, p.dy, 0, 1);
			return there && p.dx == 0 && p.dy == 0 && p.x == x && p.y == y;
		}, 15, () -> "walking to " + x + "," + y + " from " + player().x + "," + player().y);
		release();
	}

	/**
	 * Follows the actor in a slot of 3 to 5 with the arrow keys, firing whenever it is close
	 * ahead, until done holds.
	 */
	public static void chase(int slot, boolean firing, Check done) throws Exception {
		waitUntil(() -> {
			GameState p = player();
			GameState a = actor(slot);
			if (a != null) {
				steer(a.x - p.x, p.dx, 2, 3);
				steer(a.y - p.y, p.dy, 0, 1);
				if (firing && Math.abs(a.x - p.x) < 14 && Math.abs(a.y - p.y) < 7) {
					Phone.press(Phone.FIRE);
				}
			}
			return done.holds();
		}, 30, () -> "chasing slot " + slot);
		release();
	}

	/** Waits for a ghost to be born in a slot of 3 to 5 and returns the slot. */
	public static int ghost() throws Exception {
		int[] slot = { 0 };
		waitUntil(() -> {
			for (slot[0] = 3; slot[0] < 6; slot[0]++) {
				GameState a = actor(slot[0]);
				if (a != null && a.tile >= 24 && a.tile < 28) {
					return true;
				}
			}
			return false;
		}, 30);
		return slot[0];
	}

	/** Holds one arrow key until the player is in another room or on the island. */
	public static void leave(int key) throws Exception {
		int room = get("currentRoom");
		hold(key);
		waitUntil(() -> get("currentRoom") != room, 10);
		release();
	}

	/** Fires and waits until the missile has gone. */
	public static void fire() throws Exception {
		Phone.press(Phone.FIRE);
		waitUntil(() -> actor(1) == null && actor(2) == null, 5);
	}

	/**
	 * Presses toward distance d on one axis while the player, one step faster, could still stop in
	 * time; speed grows and decays by one a frame, up to 3.
	 */
	private static boolean steer(int d, int speed, int less, int more) {
		int next = Math.min(3, Math.abs(speed) + 1);
		boolean toward = d * speed < 0 || Math.abs(d) - next >= next * (next - 1) / 2;
		set(less, d < 0 && toward);
		set(more, d > 0 && toward);
		return d == 0;
	}

	private static void set(int key, boolean down) {
		if (down != held[key]) {
			held[key] = down;
			if (down) {
				Phone.display().keyPressed(KEYS[key]);
			} else {
				Phone.display().keyReleased(KEYS[key]);
			}
		}
	}

	public static void hold(int keyCode) {
		for (int i = 0; i < 4; i++) {
			set(i, KEYS[i] == keyCode);
		}
	}

	public static void release() {
		for (int i = 0; i < 4; i++) {
			set(i, false);
		}
	}

	public static void assertRoom(int room, int x, int y) throws Exception {
		assertEquals(room, get("currentRoom"));
		assertEquals(x, player().x);
		assertEquals(y, player().y);
	}
}
