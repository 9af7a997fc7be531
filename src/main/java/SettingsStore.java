import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Provides a mechanism for storing and retrieving settings and the game state.
 * All methods return a default value if the data cannot be opened. For 
 * non-boolean values, there is no way to tell if the data is missing and hence
 * will need to handle data-not-initialized issues separately
 */
public class SettingsStore {
	/** Flag values: 'T' for on, 'F' for off. */
	private static final byte[] MARKER_BYTES = { (byte)0x54, (byte)0x46 };
	
	/**
	 * Held only between openStore and closeStore; each public method opens and closes the store
	 * itself.
	 */
	private static RecordStore recordStore = null;

	/**
	 * Returns whether sound has been enabled
	 * @return	False for Off and True for On
	 */
	public static boolean isSoundEnabled() {
		return readFlag(1);
	}
	
	/**
	 * Returns whether vibration has been enabled
	 * @return	False for Off and True for On
	 */
	public static boolean isVibrationEnabled() {
		return readFlag(2);
	}
	
	/**
	 * Determines if a saved game exists.
	 * @return	True if a game save is present
	 */
	public static boolean hasSavedGame() {
		try {
			openStore();
			// After clearSave the save record is empty, giving size 0 and therefore no save.
			int result = recordStore.getRecordSize(3);
			closeStore();
			
			return result > 0;
		}
		catch (Exception ex) {
			// Any failure deletes the whole store, losing settings, save and high score. The next
			// access recreates the defaults.
			deleteStore();
			return false;
		}
	}
	
	/**
	 * Retrieves the saved game state from RecordStore
	 * @param save A byte array to store the retrieved data
	 * @return	If the operation succeeded, the record size is returned. If 
	 * unsuccessful (possibly the first attempt to access the data store), zero 
	 * is returned
	 */
	public static int readSaveData(byte[] save)
	{
		try {
			openStore();
			// save must be at least as long as the stored record. A shorter buffer throws and,
			// through the catch, deletes the store.
			int result = recordStore.getRecord(3, save, 0);
			closeStore();
			
			return result;
		}
		catch (Exception ex) {
			deleteStore();
			return 0;
		}
	}
	
	/**
	 * Retrieves the high score from RecordStore
	 * @return	The high score as a Java int
	 */
	public static int getHighScore() {
		try {
			openStore();
			byte[] highScore = recordStore.getRecord(4);
			closeStore();
			
			return readInt(highScore, 0);
		}
		catch (Exception ex) {
			deleteStore();
			return 0;
		}
	}
	
	/**
	 * Sets whether sound should be enabled
	 * @param value	False for Off and True for On
	 */
	public static void setSound(boolean value) {
		writeFlag(1, value);
	}
	
	/**
	 * Sets whether vibration should be enabled
	 * @param value	False for Off and True for On
	 */
	public static void setVibration(boolean value) {
		writeFlag(2, value);
	}
	
	/**
	 * Sets the saved game state data. No return value is given.
	 * @param save An array of the bytes that need storing
	 * @param end Number of bytes to store
	 */
	public static void writeSaveData(byte[] save, int end) {
		try {
			openStore();
			recordStore.setRecord(3, save, 0, end);
			closeStore();
		}
		catch (Exception ex) {
			// Assume bad data; delete RecordStore
			deleteStore();
		}
	}
	
	/**
	 * Clears any existing game save data.
	 */
	public static void clearSave()
	{
		// An empty record marks "no save", so hasSavedGame then returns false.
		writeSaveData(new byte[0], 0);
	}
	
	/**
	 * Sets the high score. No return value is given.
	 * @param value	The new high score as a Java int
	 */
	public static void setHighScore(int value) {
		try {
			openStore();
			recordStore.setRecord(4, intToBytes(value), 0, 4);
			closeStore();
		}
		catch (Exception ex) {
			// Assume bad data; delete
			deleteStore();
		}
	}
	
	/**
	 * Sets a single boolean flag
	 * @param index The record to set
	 * @param value The value to set
	 */
	private static void writeFlag(int index, boolean value) {
		try
		{
			openStore();
			// Offset 0 stores the on marker and offset 1 the off marker, one byte each.
			recordStore.setRecord(index, MARKER_BYTES, value ? 0 : 1, 1);
			closeStore();
		}
		catch (Exception ex) {
			// Assume bad data; delete
			deleteStore();
		}
	}
	
	/**
	 * Returns a single boolean flag
	 * @param index The record to read. If the record is missing or not a
	 * single byte, false is returned
	 * @return The retrieved value
	 */
	private static boolean readFlag(int index) {
		try
		{
			openStore();
			byte[] data = recordStore.getRecord(index);
			
			// A missing or wrong-sized record means "false".
			boolean result = false;
			if (data != null && data.length == 1)
			{
				// Any byte other than the on marker reads as false.
				result = data[0] == MARKER_BYTES[0];
			}
			closeStore();
			return result;
		}
		catch (Exception ex) {
			// Assume bad data; delete
			deleteStore();
			return false;
		}
	}
	
	/**
	 * Opens the RecordStore, creating and initialising its records if needed
	 */
	private static void openStore() {
		// Only RecordStoreException is caught. If opening fails, recordStore stays null, so the
		// caller's next call throws and lands in its own catch.
		try
		{
			if (recordStore == null)
			{
				// Opened with create set to true, so a missing store is created empty.
				recordStore = RecordStore.openRecordStore("Settings", true);
			}
			
			int recordCount = recordStore.getNumRecords();
			// Exactly 4 records are expected. They are added in order, so a fresh store numbers
			// them 1 to 4: sound, vibration, save, high score. Both flags default to on, the save
			// to empty and the high score to 0. A store with any other non-zero count is wiped and
			// rebuilt.
			if (recordCount != 4)
			{
				if (recordCount != 0)
				{
					// Bad data. Delete and recreate it.
					deleteStore();
					recordStore = RecordStore.openRecordStore("Settings", true);
				}

				// Initialise data: sound, vibration, saved game, high score
				recordStore.addRecord(MARKER_BYTES, 0, 1);
				recordStore.addRecord(MARKER_BYTES, 0, 1);
				recordStore.addRecord(null, 0, 0);
				recordStore.addRecord(intToBytes(0), 0, 4);
			}
		}
		catch (RecordStoreException ex) {
			// Corrupt / missing data, delete and disable
			deleteStore();
		}
	}

	/**
	 * Closes a RecordStore.
	 */
	private static void closeStore() {
		try {
			if (recordStore != null) {
				// recordStore is cleared only after a successful close.
				recordStore.closeRecordStore();
				recordStore = null;
			}
		} catch (RecordStoreException ex) {
			// Don't care about errors
		}
	}

	/**
	 * Deletes a RecordStore.
	 */
	private static void deleteStore() {
		try {
			// Closed first because RMS refuses to delete a store that is still open.
			closeStore();
			RecordStore.deleteRecordStore("Settings");
		} catch (RecordStoreException ex) {
			// Don't care about errors
		}
		// Cleared even if deletion failed, so the next openStore reopens the store by name.
		recordStore = null;
	}
	
	public static byte boolToByte(boolean value) {
		return value ? (byte)1 : (byte)0;
	}
	
	public static byte[] intToBytes(int i) {
		byte[] byteArray = new byte[4];
		writeInt(byteArray, 0, i);
		return byteArray;
	}

	/**
	 * Little-endian: 300 (0x12C) is written as 2C 01 00 00. The return value is the byte count,
	 * always 4.
	 */
	public static int writeInt(byte[] byteArray, int offset, int i) {
		for (int c = 0; c < 4; c++)
	    {
			byteArray[offset++] = (byte)(i & 0xFF);
	        i = i >>> 8;
	    }
		
		return 4;
	}
	
	public static boolean byteToBool(byte b) {
		return b != 0;
	}
	
	public static int readInt(byte[] byteArray, int offset) {
		int result = 0;
		for (int c = 0; c < 4; c++)
	    {
			// Masking with 0xFF stops each byte from being sign-extended, while the last byte,
			// shifted by 24, supplies the sign. So 2C 01 00 00 reads back as 300, and FF FF FF FF
			// reads back as -1.
			result += (byteArray[offset++] & 0xFF) << (c * 8);
	    }
		
		return result;
	}
}
