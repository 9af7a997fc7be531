import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The game's jobs on a Nokia phone, played with its keys. Most start from a save that puts the
 * player next to the room that the job needs; a restored game loads no room actors, so the player
 * walks into that room.
 */
public class PlayTest {

	@After
	public void letGo() {
		Game.release();
	}

	@Test
	public void newGameShowsTheZoneNameThenRoom23() throws Exception {
		Phone.startToMenu();
		Phone.choose("New Game");
		Phone.waitFor(o.class);
		Game.waitUntil(() -> Game.get("screenState") == 6, 5);
		Game.waitUntil(() -> Game.get("screenState") == 0, 5);
		Game.assertRoom(23, 30, 27);
		assertEquals(1, Game.get("visitCount"));
		assertEquals(64, Game.get("energy"));
	}

	@Test
	public void wallsBlockAndDoorsLeadIntoAnotherZone() throws Exception {
		Game.resume(new Save());
		Game.walk(30, 9);
		Game.hold(Phone.LEFT);
		Thread.sleep(700);
		Game.release();
		Game.assertRoom(23, 8, 9);
		Game.walk(30, 27);
		Game.leave(Phone.RIGHT);
		Game.assertRoom(7, 2, 27);
		Game.waitUntil(() -> Game.get("screenState") == 6, 5);
		assertEquals(1, Game.get("islandIndex"));
		assertEquals(2, Game.get("visitCount"));
		Game.waitUntil(() -> Game.get("screenState") == 0, 5);
		Game.leave(Phone.LEFT);
		Game.assertRoom(23, 58, 27);
		assertEquals(2, Game.get("visitCount"));
	}

	@Test
	public void aDoorLeadsOntoTheIslandAndAnOpenEdgeIntoAnotherRoom() throws Exception {
		Save save = new Save();
		save.room = 26;
		save.visit(26);
		Game.resume(save);
		Game.leave(Phone.DOWN);
		assertEquals(192, Game.get("currentRoom"));
		Game.waitUntil(() -> Game.get("screenState") == 1, 5);
		assertEquals(9, Game.get("islandIndex"));
		Game.walk(380, 268);
		Game.leave(Phone.UP);
		Game.assertRoom(27, 30, 52);
		Game.waitUntil(() -> Game.get("screenState") == 0, 5);
	}

	@Test
	public void ghostsDrainEnergyAndMissilesKillThemForScore() throws Exception {
		Save save = new Save();
		save.room = 7;
		save.x = 50;
		// An empty room 0: its path enemies are gone and its gold (entries 32, 33) taken.
		for (int[] enemy : save.enemies) {
			enemy[3] = -2;
		}
		Save.set(save.pickedFlags, 32);
		Save.set(save.pickedFlags, 33);
		Game.resume(save);
		Game.leave(Phone.RIGHT);
		int slot = Game.ghost();
		// Ghosts wander every way, downward too.
		Game.waitUntil(() -> Game.actor(slot).dy > 0, 10);
		int energy = Game.get("energy");
		Game.chase(slot, false, () -> Game.get("energy") <= energy - 5);
		Game.chase(Game.ghost(), true, () -> Game.get("score") > 0);
		// A kill scores 15 to 36 by the ghost's kind, and the ghost shows its death.
		assertTrue(Game.get("score") >= 15);
		boolean dying = false;
		for (int i = 3; i < 6; i++) {
			GameState ghost = Game.actor(i);
			dying |= ghost != null && (ghost.tile == 22 || ghost.tile == 23);
		}
		assertTrue(dying);
	}

	@Test
	public void pickupsPayAndShowTheirScreens() throws Exception {
		Save save = new Save();
		save.room = 16;
		save.y = 9;
		// The tablet of room 13 is kind 1; chest 12 (entry 21, the middle of room 4) is in this
		// game; entry 3 in room 5 is an extra life and entry 4 in room 6 a crystal.
		save.itemSlots[1] = 1;
		save.activeChests = new byte[] { 0, 0x7C, 0 };
		save.itemPermutation = new byte[] { 0, 1, 2, 7, 4, 5, 6, 3, 8 };
		Game.resume(save);
		Game.leave(Phone.UP);
		Game.walk(40, 45);
		Game.walk(40, 36);
		assertEquals(1, Game.get("heldItem"));
		Game.walk(30, 36);
		Game.walk(30, 18);
		Game.walk(20, 18);
		// Food (entry 104) scores 75 and gives energy, which ghosts may be draining meanwhile.
		assertTrue(IslandGame.testBit((byte[]) Phone.field(Game.game(), "pickedFlags"), 104));
		assertEquals(75, Game.get("score"));
		Game.walk(30, 18);
		Game.leave(Phone.UP);
		Game.walk(40, 45);
		Game.walk(40, 36);
		assertEquals(1, Game.get("goldCount"));
		assertEquals(275, Game.get("score"));
		Game.walk(40, 27);
		Game.leave(Phone.LEFT);
		// A chest or crystal shows its screen as soon as the player touches it.
		Game.hold(Phone.LEFT);
		Game.waitUntil(() -> Game.get("screenState") == 4, 5);
		Game.release();
		assertEquals(1, Game.get("chestsOpened"));
		assertEquals(1, Integer.bitCount(Game.get("charmBits")));
		Game.waitUntil(() -> Game.get("screenState") == 0, 10);
		Game.walk(30, 27);
		Game.leave(Phone.LEFT);
		Game.walk(30, 36);
		assertEquals(4, Game.get("lives"));
		Game.walk(30, 27);
		Game.leave(Phone.LEFT);
		Game.hold(Phone.LEFT);
		Game.waitUntil(() -> Game.get("screenState") == 5, 5);
		Game.release();
		assertEquals(1, Game.get("crystalsFound"));
		assertEquals(1 << 4, Game.get("crystalBits"));
		assertEquals(775 + 1000, Game.get("score"));
		Game.waitUntil(() -> Game.get("screenState") == 0, 10);
	}

	@Test
	public void onlyTheMatchingTabletCrossesAPathway() throws Exception {
		Save save = new Save();
		save.room = 19;
		save.y = 9;
		save.energy = 40;
		// Held: a kind 1 tablet. Room 14's tablet (entry 170) is kind 0, which opens its pathway.
		save.heldItem = 1;
		save.itemSlots[2] = 0;
		Game.resume(save);
		Game.leave(Phone.UP);
		Game.walk(30, 27);
		Game.walk(10, 27);
		Game.hold(Phone.UP);
		Thread.sleep(700);
		Game.release();
		assertEquals(25, Game.player().y);
		Game.walk(40, 27);
		Game.walk(40, 18);
		assertEquals(0, Game.get("heldItem"));
		assertEquals(36, Game.actor(7).tile);
		Game.walk(40, 27);
		Game.walk(10, 27);
		Game.walk(10, 9);
		assertEquals(75, Game.get("score"));
	}

	@Test
	public void fourGoldTilesBribeTheGuardianOutOfThePassageAndThenItPushes() throws Exception {
		Save save = new Save();
		save.room = 7;
		save.y = 45;
		save.goldCount = 12;
		Game.resume(save);
		Game.leave(Phone.DOWN);
		Game.walk(30, 18);
		Game.walk(10, 18);
		Game.walk(10, 45);
		Game.hold(Phone.RIGHT);
		Thread.sleep(1500);
		Game.release();
		assertTrue(Game.player().x < 25);
		assertTrue(Game.get("energy") < 64);
		Game.walk(10, 18);
		Game.walk(10, 9);
		Game.walk(50, 9);
		Game.walk(50, 27);
		Game.walk(30, 27);
		assertEquals(0, Game.get("goldCount"));
		assertEquals(15, ((byte[]) Phone.field(Game.game(), "puzzleState"))[0]);
		// The guardian lands right of the tablet, in cell (5, 2).
		Game.waitUntil(() -> Game.actor(3).counter == 0 && Game.actor(3).x > 45 && Game.actor(3).y < 30, 5);
		Game.walk(30, 18);
		Game.walk(10, 18);
		Game.walk(10, 45);
		Game.walk(40, 45);
		assertEquals(1, Game.get("crystalsFound"));
		// Walking down into it now sets the player's speed to the left, where the bounce would send it
		// back up.
		Game.walk(10, 45);
		Game.walk(10, 9);
		Game.walk(50, 9);
		int energy = Game.get("energy");
		Game.hold(Phone.DOWN);
		Game.waitUntil(() -> Game.player().dx < 0, 3);
		Game.release();
		assertTrue(Game.get("energy") < energy);
	}

	/** Enemy 0 has just come back into room 0 from room 1, 29 steps into its loop; 1 and 2 are gone. */
	private static int[][] oneEnemyAheadInRoom0(int charmBits) throws Exception {
		Save save = new Save();
		save.room = 7;
		save.x = 50;
		save.charmBits = charmBits;
		save.crystalsFound = 2;
		save.enemies = new int[][] { { 0, 60, 27, 29 }, { 0, 30, 27, -2 }, { 0, 30, 27, -2 } };
		Game.resume(save);
		Game.leave(Phone.RIGHT);
		// The keypad's 5 fires, facing right.
		Phone.press('5');
		return (int[][]) Phone.field(Game.game(), "enemyPaths");
	}

	@Test
	public void theCharmMissileTurnsAPathEnemyIntoACrystal() throws Exception {
		int[][] paths = oneEnemyAheadInRoom0(31);
		Game.waitUntil(() -> paths[0][3] == -1, 3);
		assertEquals(16, Game.actor(3).tile & ~1);
		Game.walk(Game.actor(3).x, Game.actor(3).y);
		assertEquals(-2, paths[0][3]);
		assertEquals(3, Game.get("crystalsFound"));
	}

	@Test
	public void withoutEveryCharmAPathEnemyShrugsOffMissilesAndHurts() throws Exception {
		int[][] paths = oneEnemyAheadInRoom0(15);
		Game.waitUntil(() -> Game.actor(1) == null, 3);
		assertTrue(paths[0][3] >= 29);
		int energy = Game.get("energy");
		Game.chase(3, false, () -> Game.get("energy") <= energy - 3);
		assertEquals(28, Game.actor(3).tile);
	}

	@Test
	public void sevenCrystalsOnTheLampsWinTheGame() throws Exception {
		Save save = new Save();
		save.room = 7;
		save.y = 9;
		save.crystalsFound = 7;
		save.crystalBits = 127;
		Game.resume(save);
		Game.leave(Phone.UP);
		int[][] lamps = { { 30, 45 }, { 30, 27 }, { 30, 9 }, { 10, 18 }, { 10, 36 }, { 50, 36 } };
		for (int[] lamp : lamps) {
			Game.walk(lamp[0], lamp[1]);
		}
		// The seventh lamp starts the lamp animation, which holds the player still.
		Game.hold(Phone.UP);
		Game.waitUntil(() -> Game.get("teleportTimer") > 0, 5);
		Game.release();
		assertEquals(7, Game.get("crystalsPlaced"));
		assertTrue(Game.get("teleportTimer") > 0);
		Game.waitUntil(() -> Game.get("screenState") == 3, 15);
		assertEquals(1, Game.get("won"));
		Game.waitUntil(() -> Game.get("screenState") == 2, 20);
		MainMenu menu = Phone.waitFor(MainMenu.class);
		assertFalse(Phone.entries(menu).contains("Resume"));
	}

	@Test
	public void the25thNewRoomEndsTheDemo() throws Exception {
		Save save = new Save();
		for (int room = 0; room < 25; room++) {
			save.visit(room);
		}
		save.roomFlags[0] &= ~(1 << 7);
		Game.resume(save);
		Game.leave(Phone.RIGHT);
		Game.waitUntil(() -> Game.get("screenState") == 3, 5);
		assertEquals(25, Game.get("visitCount"));
		assertEquals(1, Game.get("won"));
		Game.waitUntil(() -> Game.get("screenState") == 2, 20);
		Phone.waitFor(MainMenu.class);
	}

	@Test
	public void losingTheLastLifeEndsTheGameWithItsStatistics() throws Exception {
		Save save = new Save();
		save.lives = 0;
		save.energy = 1;
		Game.resume(save);
		Game.waitUntil(() -> Game.get("screenState") == 2, 5);
		assertEquals(0, Game.get("won"));
		assertEquals(-1, Game.get("lives"));
		Game.waitUntil(() -> Game.get("screenTimer") > 80, 6);
		MainMenu menu = Phone.waitFor(MainMenu.class);
		assertFalse(Phone.entries(menu).contains("Resume"));
	}
}
