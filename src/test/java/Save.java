/**
 * A saved game in the layout of IslandGame.saveGame, written to the record the game restores from.
 * It starts as a game just begun in room 23; a test changes what it needs before writing it.
 */
public class Save {
	public int room = 23, x = 30, y = 27, facing = 0;
	public int lives = 3, energy = 64, score = 0, heldItem = -1;
	/** The settings and high score stored beside the save. */
	public boolean sound = true, vibration = true;
	public int highScore = 0;
	public int charmBits = 0, crystalsFound = 0, crystalsPlaced = 0, chestsOpened = 0, goldCount = 0, crystalBits = 0;
	/** Room, x, y and step of each path enemy; the loop passes the middle of room 0 every 52 steps. */
	public int[][] enemies = { { 0, 30, 27, 0 }, { 0, 30, 27, 52 }, { 0, 30, 27, 104 } };
	public byte[] itemSlots = new byte[24];
	public byte[] itemPermutation = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
	/** Chests 0 to 4 of the 23 are in this game. */
	public byte[] activeChests = { 31, 0, 0 };
	public byte[] puzzleState = new byte[7];
	public byte[] roomFlags = new byte[24];
	public byte[] pickedFlags = new byte[24];

	public Save() {
		for (int i = 0; i < 24; i++) {
			itemSlots[i] = (byte) (i % 3);
		}
		visit(23);
	}

	/** Marks rooms as visited before, as the game counts first visits. */
	public Save visit(int... rooms) {
		for (int r : rooms) {
			set(roomFlags, r);
		}
		return this;
	}

	/** Sets bit i of a bit array as the game keeps them: bit i & 7 of byte i / 8. */
	public static void set(byte[] bits, int i) {
		bits[i / 8] |= 1 << (i & 7);
	}

	public void write() {
		byte[] data = new byte[300];
		int j = 0;
		// Item homes: the guardian of room 8 at column 2, row 5; the other rows are unused.
		for (int i = 0; i < 6; i++) {
			data[j++] = (byte) (i == 0 ? 21 : 1);
			data[j++] = (byte) (i == 0 ? 49 : 4);
		}
		for (int i = 0; i < 3; i++) {
			data[j++] = (byte) enemies[i][0];
			data[j++] = (byte) enemies[i][1];
			data[j++] = (byte) enemies[i][2];
			j += SettingsStore.writeInt(data, j, enemies[i][3]);
		}
		int[] values = { 0, crystalBits, charmBits, crystalsFound, crystalsPlaced, chestsOpened, goldCount, 0, heldItem };
		for (int v : values) {
			data[j++] = (byte) v;
		}
		j += SettingsStore.writeInt(data, j, score);
		data[j++] = (byte) lives;
		data[j++] = (byte) energy;
		data[j++] = 0;
		data[j++] = 0;
		j += SettingsStore.writeInt(data, j, 0);
		// Only the player (slot 0) is saved; the other seven slots are empty.
		data[j++] = 0;
		byte[] player = new GameState(x, y, 8).toBytes();
		System.arraycopy(player, 0, data, j, player.length);
		j += player.length;
		for (int i = 1; i < 8; i++) {
			data[j++] = 1;
		}
		data[j++] = 0;
		data[j++] = (byte) facing;
		data[j++] = (byte) room;
		int visits = 0;
		for (int i = 0; i < 192; i++) {
			visits += roomFlags[i / 8] >> (i & 7) & 1;
		}
		for (byte[] part : new byte[][] { roomFlags, { (byte) visits }, pickedFlags, itemSlots,
				itemPermutation, activeChests, puzzleState }) {
			System.arraycopy(part, 0, data, j, part.length);
			j += part.length;
		}
		SettingsStore.writeSaveData(data, j);
		SettingsStore.setSound(sound);
		SettingsStore.setVibration(vibration);
		SettingsStore.setHighScore(highScore);
	}
}
