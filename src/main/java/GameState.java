public class GameState {
	// Game state that can be converted to and from bytes for saving.

	public int score = 0;
	public int gold = 0;
	public int level = 0;
	public int keys = 0;
	public int lives = 0;
	public int charges = 0;
	public int slot = -1;
	
	public GameState() {
		// All fields keep their default values
	}
	
	public GameState(int score, int gold, int lives) {
		this.score = score;
		this.gold = gold;
		this.lives = lives;
	}
	
	public byte[] toBytes() {
		// Layout: score in bytes 0-3 and gold in 4-7, little-endian; level, keys, lives, charges
		// and slot in bytes 8-12. Only the low 8 bits of each single-byte field are kept.
		byte[] result = new byte[13];
		SettingsStore.writeInt(result, 0, score);
		SettingsStore.writeInt(result, 4, gold);
		result[8] = (byte)level;
		result[9] = (byte)keys;
		result[10] = (byte)lives;
		result[11] = (byte)charges;
		result[12] = (byte)slot;
		
		return result;
	}
	
	/**
	 * data must hold 13 bytes starting at offset.
	 */
	public static GameState fromBytes(byte[] data, int offset) {
		GameState result = new GameState();
		result.score = SettingsStore.readInt(data, offset);
		offset += 4;
		result.gold = SettingsStore.readInt(data, offset);
		offset += 4;
		result.level = data[offset++];
		result.keys = data[offset++];
		result.lives = data[offset++];
		result.charges = data[offset++];
		// Slot is read unsigned (0 to 254), and 255 is the default -1 (no slot); the four fields
		// above are sign-extended (-128 to 127).
		result.slot = 0xFF & data[offset++];
		if (result.slot == 255) {
			result.slot = -1;
		}
		
		return result;
	}
}
