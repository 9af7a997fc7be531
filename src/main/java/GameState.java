public class GameState {
	// Game state that can be converted to and from bytes for saving.

	public int x = 0;
	public int y = 0;
	public int dx = 0;
	public int dy = 0;
	public int tile = 0;
	public int counter = 0;
	public int slot = -1;
	
	public GameState() {
		// All fields keep their default values
	}
	
	public GameState(int x, int y, int tile) {
		this.x = x;
		this.y = y;
		this.tile = tile;
	}
	
	public byte[] toBytes() {
		// Layout: x in bytes 0-3 and y in 4-7, little-endian; dx, dy, tile, counter and slot in
		// bytes 8-12. Only the low 8 bits of each single-byte field are kept.
		byte[] result = new byte[13];
		SettingsStore.writeInt(result, 0, x);
		SettingsStore.writeInt(result, 4, y);
		result[8] = (byte)dx;
		result[9] = (byte)dy;
		result[10] = (byte)tile;
		result[11] = (byte)counter;
		result[12] = (byte)slot;
		
		return result;
	}
	
	/**
	 * data must hold 13 bytes starting at offset.
	 */
	public static GameState fromBytes(byte[] data, int offset) {
		GameState result = new GameState();
		result.x = SettingsStore.readInt(data, offset);
		offset += 4;
		result.y = SettingsStore.readInt(data, offset);
		offset += 4;
		result.dx = data[offset++];
		result.dy = data[offset++];
		result.tile = data[offset++];
		result.counter = data[offset++];
		// Slot is read unsigned (0 to 254), and 255 is the default -1 (no slot); the four fields
		// above are sign-extended (-128 to 127).
		result.slot = 0xFF & data[offset++];
		if (result.slot == 255) {
			result.slot = -1;
		}
		
		return result;
	}
}
