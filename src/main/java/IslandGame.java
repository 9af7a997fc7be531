/*
 * Runs a tile-based exploration game. The constructor loads every table from one packed resource,
 * then sets up either a new random game or a restored save, and run calls updateFrame about every
 * 50 ms on its own thread. Each frame applies any pending screen change and advances the game on
 * the room screen (0) or the scrolling island screen (1): actors, player, missiles, then hits. It
 * then draws only what dirtyFlags, mapDrawn and transition mark into backBuffer, and onPaint
 * copies backBuffer to the canvas with the actors on top. onKeyPressed and onKeyReleased mostly
 * set inputMask and interactPending for the game thread to read. saveGame and loadGame write and
 * read the same fields in the same order, so the two must change together.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Runs one game on its own thread at a nominal 50 ms per frame. Actor slots are used as follows: 0
 * is the player, 1 and 2 are missiles, 3 to 5 hold ghosts, path enemies and item walkers, and 6
 * and 7 hold room pickups. On an actor, tile is the tile code drawn, dx and dy are the horizontal
 * and vertical speed, counter is a frame counter, and slot is its table index.
 */
public class IslandGame implements Runnable, GameEventListener {
    /**
     * The whole game area is 96 x 65 pixels: the view on the left is 70 x 63, and the 26 pixels
     * from x 70 to 95 hold the HUD column that drawHud fills.
     */
    private static final int GAME_WIDTH = 96;
    private static final int GAME_HEIGHT = 65;
    private static final int TILE_HEIGHT = 9;
    private static final int TILE_WIDTH = 10;
    /**
     * The view is seven 10 x 9 tiles each way: 7 × 10 = 70 and 7 × 9 = 63, which a 7 x 7 tileGrid
     * fills exactly. In a room, sprite positions therefore run from 0 to 60 and 0 to 54, the view
     * size less one tile.
     */
    private static final int VIEW_WIDTH = 70;
    private static final int VIEW_HEIGHT = 63;
    /**
     * 830 = 84 × 10 − 10 and 747 = 84 × 9 − 9. These are the 84 x 84 cell cavernMap in pixels less
     * one tile, so a sprite with its top-left inside these bounds stays on the map. They bound
     * ghost spawns and ghost moves on screen 1.
     */
    private static final int OVERWORLD_WIDTH = 830;
    private static final int OVERWORLD_HEIGHT = 747;
    /**
     * Indexed by islandIndex, with eleven entries for islands 0 to 10; drawIslandName takes the
     * name's colour from it.
     */
    private static final int[] zoneColors = new int[] { 43520, 14526976, 4456652,
            16768256, 14548736, 11141375, 255, 11141375, 65280, 65535, 13369344 };
    /**
     * Maps islandIndex to a tileset number n. setScreen loads "/W" + n or "/S" + n, and n × 48 is
     * where that tileset's 48 flag bytes start in tileAttributes. Example: islandIndex 5 gives n
     * 4, so its flags are bytes 192 to 239, leaving bytes 240 to 259 for the screen 1 tiles.
     */
    private static final int[] zoneImageIndex = new int[] { 0, 1, 2, 3, 3, 4, 2, 4, 0, 0, 1 };
    /**
     * drawWonText shows entries 0 and 1 as a fixed heading and below them one pair of the
     * remaining lines at a time: 2 and 3, then 4 and 5, 6 and 7, and 8 and 9, moving on every 60
     * frames of screenTimer.
     */
    private static final String[] messages = new String[] { "Castle Phraktus 2",
                                                     "",
                                                     "Escape From",
                                                     "Phraktus Island",
                                                     "The full game",
                                                     "is around ...",
                                                     "... 8 times",
                                                     "as large ...",
                                                     "... with around",
                                                     "200 locations!" };
    /**
     * The player's place inside the 70 x 63 view while the view follows it: (70 − 10) / 2 = 30 and
     * (63 − 9) / 2 = 27 centre a 10 x 9 sprite. movePlayer and turnEnemy use the same values to
     * split each room edge into two door halves.
     */
    private static final int CAMERA_HOME_X = 30;
    private static final int CAMERA_HOME_Y = 27;
    /**
     * Tile codes below 8 have no image, and drawCell and drawTileRegion fill them with the current
     * colour. loadTileSet numbers the 8 x 4 tiles of /G.png from this code, giving codes 8 to 39,
     * and the second sheet starts at 40.
     */
    private static final int IMAGE_BASE_G = 8;
    /**
     * Indexed by heldItem + 1, so heldItem −1 to 2 picks one of four masks. isBlocked ANDs the
     * room tile flags with the chosen mask, so which tiles stop the player in a room depends on
     * the held item.
     */
    private static final byte[] flagMasks = new byte[] { -31, -63, -95, 97 };
    private static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
            Font.SIZE_MEDIUM);
    private static final int largeFontHeight = largeFont.getHeight();
    private static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
            Font.SIZE_SMALL);
    private static final int smallFontHeight = smallFont.getHeight();
    private static RecordStore saveStore = null;
    private Island island;
    private Canvas canvas;
    private DeviceBase soundPlayer;
    /**
     * The run loop keeps going only while this field still names its own thread. stop clears it
     * and start replaces it, so any older loop ends after its current frame. It is volatile so the
     * game thread sees a change made from another thread.
     */
    private volatile Thread gameThread = null;
    private boolean started = false;
    /**
     * Written by onPause, resume and startPaused, and read by run at the start of each frame;
     * volatile because those writers can run on a thread other than the game thread.
     */
    private volatile boolean paused = false;
    /**
     * finished and won are set only by endGame. updateFrame then switches to screen 3 or 2, and
     * saveGame stores nothing once finished is set.
     */
    private boolean finished = false;
    private boolean won = false;
    private boolean newHighScore = false;
    /**
     * Top-left of the game area on the canvas. onPaint translates by it and paints the bands
     * around it black.
     */
    private int offsetX;
    private int offsetY;
    private Random random = new Random();
    /**
     * Holds the composed frame: the room or island view in 0..69 x 0..62 and the HUD from x 70. On
     * screen 1 the view part is a wrapping cache described at paintScrollingWorld. Actors are
     * never drawn into it; onPaint adds them on top every frame.
     */
    private Image backBuffer;
    private Graphics backGraphics;
    private int viewWidth;
    private int viewHeight;
    /**
     * Created only when the canvas does not double buffer itself. paintActors and
     * paintScrollingWorld then compose the frame here and copy it to the screen with one
     * drawImage, so a half-drawn frame is never shown.
     */
    private Image bufferImage = null;
    private Graphics bufferGraphics = null;
    /**
     * −1 while setScreen loads or the view is blank, 0 room, 1 scrolling island map, 2 game over
     * and then statistics, 3 won text, 4 charms, 5 crystals, 6 island name.
     */
    private int screenState = 0;
    /**
     * Set by enterRoom. The next drawCurrentScreen on screen 0 or 1 blanks the view and sets
     * redrawNeeded instead of drawing the new area.
     */
    private boolean transition = false;
    /**
     * Cleared near the start of each updateFrame. While it is set, onPaint copies backBuffer
     * unchanged and skips the actors for that frame.
     */
    private boolean redrawNeeded = false;
    /**
     * −1 means no change is waiting. updateFrame applies a waiting screen at the start of the next
     * frame, so setScreen never runs halfway through game logic.
     */
    private int pendingScreen = -1;
    /**
     * Incremented every frame. updateGame drains energy when the low six bits are zero and then
     * resets the counter.
     */
    private int frameCounter = 0;
    /**
     * Frames since the last setScreen; the timed screens 2 to 5 move through their stages by its
     * value.
     */
    private int screenTimer = 0;
    /**
     * Bit 1 redraws the screen. The HUD bits are 2 score, 4 chests, 8 energy, 16 lives, 32 gold,
     * 64 crystals and 128 held item. On screens 2 to 4 the values 1 and 2 pick the page. All bits
     * are cleared after each frame's drawing.
     */
    private int dirtyFlags = 0;
    /**
     * setScreen loads it for screens 3, 4 and 5 and drops it on every screen change; drawCharms
     * and drawCrystals draw parts of it.
     */
    private Image popupImage = null;
    private Image digitsImage = null;
    private int[] slotX = new int[8];
    private int[] slotY = new int[8];
    /**
     * Slot 0 holds /G.png (codes 8 to 39) and slot 1 the current island's sheet (codes from 40).
     * tileImageIndex picks the slot for each code, and tileOffsetX and tileOffsetY give the tile's
     * pixel position in that sheet.
     */
    private Image[] tileImages = new Image[2];
    private byte[] tileImageIndex = new byte[88];
    private byte[] tileOffsetX = new byte[88];
    private byte[] tileOffsetY = new byte[88];
    /**
     * Flag bits per tile code. Codes 0 to 39 come from the resource file; setScreen overwrites
     * codes 40 and up with the current sheet's block from tileAttributes.
     */
    private byte[] tileFlags = new byte[88];
    /**
     * 260 = five 48-byte blocks, one per tileset number, plus 20 bytes at offset 240 for the
     * screen 1 tiles.
     */
    private byte[] tileAttributes = new byte[260];
    private byte[] charmLayout = new byte[50];
    private byte[] crystalLayout = new byte[14];
    /**
     * tileGrid[row][col] holds the tile codes of the current 7 x 7 room. loadRoomData fills it,
     * and lightPuzzleTile and updatePuzzle change it. gridSlots holds each puzzle tile's slot
     * number, or −1.
     */
    private byte[][] tileGrid;
    private byte[][] gridSlots;
    /**
     * Exits of the current room, in pairs: 0 and 1 top, 2 and 3 bottom, 4 and 5 left, 6 and 7
     * right. The first of each pair applies left of x 30 or above y 27. targetRooms is separate
     * scratch space so turnEnemy never overwrites the player's doors.
     */
    private int[] doorTargets;
    private int[] targetRooms;
    /**
     * Eight default 7 x 7 layouts. loadRoomData takes each cell from the room's template unless
     * the room stores its own code for that cell.
     */
    private byte[][] roomTemplates;
    /**
     * Per-room records. Each starts at the 16-bit offset held for its room in roomOffsets, two
     * bytes per room: 192 rooms × 2 = 384 bytes.
     */
    private byte[] packedData;
    private byte[] roomOffsets;
    /**
     * Sixteen 3-byte entries for room numbers 192 to 207. Each holds an islandIndex, then the
     * column and row of the 70 x 63 map square where the player arrives.
     */
    private byte[] worldCoords;
    /**
     * Two 12 x 12 grids of one-byte square codes, for islandIndex 9 and 10 and indexed by
     * islandIndex − 9. buildTileMap expands them, and movePlayer reads a neighbouring square's
     * code as the room to enter.
     */
    private byte[][] roomTileMaps;
    /**
     * 84 x 84 tile codes that buildTileMap builds for screen 1; setScreen drops the map on every
     * screen change.
     */
    private byte[] cavernMap = null;
    /**
     * 192 two-byte entries: the room number, then the cell, with the column in the high nibble and
     * the row in the low nibble. The entry index j is also the spawned actor's slot value and its
     * bit in pickedFlags.
     */
    private byte[] spawnTable;
    /**
     * 150 bytes of four 2-bit directions each, giving 600 steps; updateActors restarts a path at
     * step 598.
     */
    private byte[] pathSteps;
    /**
     * False whenever the room or island view must be drawn from scratch; drawWorldMap and
     * updateWorldScroll set it again after drawing.
     */
    private boolean mapDrawn = false;
    /**
     * worldX and worldY are the world pixel at the top-left of the view on screen 1. tileViewX and
     * tileViewY round them down to multiples of 70 and 63 and anchor the wrapping cache in
     * backBuffer.
     */
    private int worldX;
    private int worldY;
    private int tileViewX;
    private int tileViewY;
    /**
     * Set by the fire key and consumed once by fireMissile, so holding the key fires only one
     * missile.
     */
    private boolean interactPending = false;
    /**
     * Direction bits set on key press and cleared on release: 1 up, 2 down, 4 left, 8 right.
     */
    private int inputMask = 0;
    /**
     * Holds the puzzle number 1 to 7, or 0 for none, and puzzleState[puzzleNumber - 1] holds that
     * puzzle's lit slots.
     */
    private int puzzleNumber = 0;
    /**
     * When islandIndex differs from lastIsland, updateFrame shows the island name screen.
     * setScreen(0) and setScreen(1) record islandIndex here.
     */
    private int islandIndex = 0;
    private int lastIsland = -1;
    /**
     * Time the island name screen went up; updateFrame uses it to keep the name visible for at
     * least one second.
     */
    private long lastSwitchTime;
    /**
     * Six rows of eight values for the walkers. Column 0 is the room, 1 and 2 the per-frame
     * fly-off step, 3 and 4 the push direction, 5 and 6 the start x and y, and 7 is nonzero once
     * the walker's puzzle is done. Columns 5 and 6 are also saved.
     */
    private int[][] itemData;
    /**
     * Three paths of {room, x, y, step}. Steps 0 to 597 follow pathSteps; −1 marks an enemy turned
     * into a crystal still lying in its room, and −2 one already collected. A negative step stops
     * movement in updateActors.
     */
    private int[][] enemyPaths;
    /**
     * Cycles 0 to 7, one value per frame; each path enemy advances one path step per full cycle.
     */
    private int enemyPhase = 0;
    /**
     * crystalBits holds bit itemPermutation[slot] for each found crystal, seven bits in all.
     * charmBits holds one bit per charm and equals 31 when all five are held.
     */
    private int crystalBits = 0;
    private int charmBits = 0;
    private int crystalsFound = 0;
    private int crystalsPlaced = 0;
    private int chestsOpened = 0;
    private int goldCount = 0;
    /**
     * Gold spent on gold puzzle tiles, three per tile; drawStats adds it to goldCount against the
     * total of 72.
     */
    private int goldBank = 0;
    /**
     * −1 when nothing is held, otherwise a value 0 to 2 taken from itemSlots; the HUD draws it as
     * tile 35 + heldItem.
     */
    private int heldItem = -1;
    private int score = 0;
    private int lives = 3;
    private int energy = 64;
    private boolean dying = false;
    private boolean itemTaken = false;
    /**
     * 0 while idle. Once a crystal puzzle is complete it counts frames from 1 to 250, and during
     * that time only the lamps animate.
     */
    private int teleportTimer = 0;
    private GameState[] actors = new GameState[8];
    private GameState player;
    /**
     * facing is 0 down, 1 up, 2 right or 3 left, and the player tile is 8 + facing × 2 +
     * walkFrame. For example, facing left on the second walk frame gives tile 15.
     */
    private boolean walkFrame = false;
    private int facing = 0;
    /**
     * Rooms 0 to 191 are loaded from packedData; numbers 192 and up are arrival points on an
     * island map, looked up in worldCoords.
     */
    private int currentRoom = 23;
    /**
     * roomFlags has one bit per room visited, counted in visitCount. pickedFlags has one bit per
     * spawnTable entry already taken, so loadRoomActors skips that entry afterwards.
     */
    private byte[] roomFlags;
    private int visitCount = 0;
    private byte[] pickedFlags;
    /**
     * itemSlots holds the floor item value for spawn entries 168 to 191. itemPermutation maps
     * spawn entries 0 to 8 to crystal bits. activeChests marks which five of the 23 chest entries
     * are in use this game.
     */
    private byte[] itemSlots;
    private byte[] itemPermutation;
    private byte[] activeChests;
    private byte[] puzzleState;
    /**
     * bitValues[n] has only bit n set, and bitClearMasks[n] has every bit but n set. The top
     * entries are written as −128 and 127 because a byte cannot hold 128.
     */
    private static final byte[] bitValues = new byte[] { 1, 2, 4, 8, 16, 32, 64, -128 };
    private static final byte[] bitClearMasks = new byte[] { -2, -3, -5, -9, -17, -33, -65, 127 };

    /**
     * Throws IllegalStateException when the resource file cannot be read or a requested saved game
     * fails to load, so the caller must be ready for both.
     */
    public IslandGame(Island island, DeviceBase soundPlayer, Canvas canvas, boolean returnToGame)
            throws IllegalStateException {

        this.island = island;
        this.soundPlayer = soundPlayer;
        this.canvas = canvas;
        // Without platform double buffering, frames are composed in a separate off-screen image
        // first.
        if (!canvas.isDoubleBuffered()) {
            bufferImage = Image.createImage(GAME_WIDTH, GAME_HEIGHT);
            bufferGraphics = bufferImage.getGraphics();
        }

        // Center the game
        offsetX = (canvas.getWidth() - GAME_WIDTH) / 2;
        offsetY = (canvas.getHeight() - GAME_HEIGHT) / 2;
        if (offsetX < 0) {
            offsetX = 0;
        }
        if (offsetY < 0) {
            offsetY = 0;
        }
        viewWidth = canvas.getWidth();
        if (viewWidth > GAME_WIDTH) {
            viewWidth = GAME_WIDTH;
        }
        viewHeight = canvas.getHeight();
        if (viewHeight > GAME_HEIGHT) {
            viewHeight = GAME_HEIGHT;
        }

        // Setup back buffer
        backBuffer = Image.createImage(GAME_WIDTH, GAME_HEIGHT);
        backGraphics = backBuffer.getGraphics();
        // The back buffer starts black, so screens that draw only parts of it show black
        // elsewhere.
        backGraphics.setColor(0);
        backGraphics.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);

        // Initialise the class elements, which are arrays or references
        itemData = new int[6][];
        // These arrays must exist before loadResources runs, because it reads straight into them.
        for (int i = 0; i < 6; ++i) {
            itemData[i] = new int[8];
        }
        // Each path starts in room 0 at 30, 27 with step 0. A new game then advances it with
        // stepEnemy, and a restored game overwrites it from the save.
        enemyPaths = new int[3][];
        for (int i = 0; i < 3; ++i) {
            enemyPaths[i] = new int[4];
            enemyPaths[i][0] = 0;
            enemyPaths[i][1] = CAMERA_HOME_X;
            enemyPaths[i][2] = CAMERA_HOME_Y;
            enemyPaths[i][3] = 0;
        }
        tileGrid = new byte[7][];
        gridSlots = new byte[7][];
        for (int i = 0; i < 7; ++i) {
            tileGrid[i] = new byte[7];
            gridSlots[i] = new byte[7];
        }
        doorTargets = new int[8];
        targetRooms = new int[8];
        roomTemplates = new byte[8][];
        for (int i = 0; i < 8; ++i) {
            roomTemplates[i] = new byte[49];
        }
        // Each size must equal the byte count loadResources reads into that array; one wrong size
        // shifts every later block of the resource file.
        packedData = new byte[5317];
        roomOffsets = new byte[384];
        worldCoords = new byte[48];
        roomTileMaps = new byte[2][];
        for (int i = 0; i < 2; ++i) {
            roomTileMaps[i] = new byte[144];
        }
        spawnTable = new byte[384];
        itemSlots = new byte[24];
        itemPermutation = new byte[9];
        // 23 chest bits round up to 3 bytes and 192 room bits to 24 bytes, the same byte counts
        // saveGame and loadGame copy.
        activeChests = newBitArray(23);
        puzzleState = new byte[7];
        roomFlags = newBitArray(192);
        pickedFlags = newBitArray(192);
        pathSteps = new byte[150];

        // Load resources
        try {
            // An IOException is turned into IllegalStateException, so the constructor fails in
            // only one way.
            loadResources();
        } catch (IOException e) {
            throw new IllegalStateException("Resources not loaded");
        }
        loadDigitsImage();

        // Initialize the player
        int slot = 0;
        while (slot < 8) {
            actors[slot++] = null;
        }
        // Tile 8 is the player facing down on the first walk frame.
        actors[0] = player = new GameState(CAMERA_HOME_X, CAMERA_HOME_Y, 8);

        // On restore, loadGame fills all saved state and replaces player with saved slot 0. A size
        // mismatch in the saved record aborts construction.
        if (returnToGame) {

            // Restore a saved game
            if (!loadGame()) {
                throw new IllegalStateException("Invalid saved game");
            }
        } else {

            // Start a new game

            // Initialise item costs
            for (int i = 0; i < 6; ++i) {
                // Column 7 is the puzzle-done flag that movePlayer reads. With it cleared, every
                // walker bounces the player rather than pushing.
                itemData[i][7] = 0;
            }

            // Randomise enemy position
            int step = 199;
            int base = randomBelow(step);
            for (int i = 0; i < 3; ++i) {
                stepEnemy(i, base + i * step);
            }

            // Randomise item slots
            for (int i = 0; i < 24; ++i) {
                // This fills the slots with eight each of the values 0, 1 and 2, then runs a
                // Fisher–Yates shuffle: position i swaps with a random index from i to 23.
                itemSlots[i] = (byte)(i % 3);
            }
            for (int i = 0; i < 23; ++i) {
                int index = i + randomBelow(24 - i);
                byte swap = itemSlots[index];
                itemSlots[index] = itemSlots[i];
                itemSlots[i] = swap;
            }

            // Randomise item selection
            for (int i = 0; i < 9; ++i) {
                itemPermutation[i] = (byte) i;
            }
            for (int i = 0; i < 8; ++i) {
                // For positions 0 to 2 the partner index comes from i to 6 only, and values 7 and
                // 8 stay at positions 7 and 8 until then. So positions 0 to 2 always end with
                // values below 7. As a result, spawn entries 0 to 2 and converted path enemies
                // (slots 0 to 2) always give crystal bits.
                int index = i + (i < 3 ? randomBelow(7 - i)
                                       : randomBelow(9 - i));
                byte swap = itemPermutation[index];
                itemPermutation[index] = itemPermutation[i];
                itemPermutation[i] = swap;
            }

            // Choose the five chests of this game
            int chest = randomBelow(23);
            for (int i = 0; i < 5; ++i) {
                setBitInArray(activeChests, chest, true);
                chest = (chest + 1) % 23;
            }

            // Clear the puzzle solution
            int i = 0;
            while (i < 7) {
                puzzleState[i++] = 0;
            }
        }
        // Screen −1 loads /G.png, and setting every dirty bit makes the first drawing include the
        // whole HUD.
        screenState = -1;
        dirtyFlags = 0xFF;
        setScreen(screenState);
        // The actors come from the save, so only the room's tiles and doors are reloaded here.
        // setScreen(0) and setScreen(1) also record lastIsland, so a restored game skips the
        // island name screen that a new game shows first.
        if (returnToGame) {

            // Continue game
            if (currentRoom < 192) {

                // Restore the saved room
                loadRoomData();
                setScreen(0);
            } else {

                // Restore the saved island
                islandIndex = worldCoords[(currentRoom - 192) * 3];
                setScreen(1);
            }
            // Draws the restored screen into backBuffer before the game thread starts painting.
            drawCurrentScreen();
        } else {

            // Start game
            loadRoom();
        }
    }

    /**
     * DataInputStream.read may return fewer bytes than asked for, so this loops until size bytes
     * have arrived. An end-of-stream result of −1 throws.
     */
    private void readFully(DataInputStream stream, byte[] buffer, int size) throws IOException {

        int index = 0;
        while (index < size) {
            int result = stream.read(buffer, index, size - index);
            index += result;
            if (result == -1) {
                throw new IOException("Error reading room data");
            }
        }
    }

    // Read resources map tiles and rooms from single encoded file
    private void loadResources() throws IOException {
        // Blocks are read back to back in a fixed order: charms 50, crystals 14, six 7-byte item
        // rows, tile flags 40, attributes 260, world coordinates 48, two 144-byte maps, spawns
        // 384, eight 49-byte templates, packed rooms 5317, room offsets 384 and 150 path bytes.
        InputStream rawStream = getClass().getResourceAsStream("/R.dat");
        if (rawStream == null) {
            throw new IOException("Resource data not found");
        }
        DataInputStream input = new DataInputStream(rawStream);
        readFully(input, charmLayout, 50);
        readFully(input, crystalLayout, 14);

        // Decode item configuration
        byte[] rawItemData = new byte[7];
        for (int i = 0; i < 6; ++i) {
            // Each row is seven signed bytes widened to int. Columns 5 and 6 are then read
            // unsigned and turned into pixel starts: byte 3 gives x 3 × 10 + 1 = 31, and byte 2
            // gives y 2 × 9 + 4 = 22.
            readFully(input, rawItemData, 7);
            for (int j = 0; j < 7; ++j) {
                itemData[i][j] = rawItemData[j];
            }
            // Column 0 is the room number and must be unsigned, because room numbers run up to
            // 191.
            itemData[i][0] &= 255;
            // Columns 1 to 4 stay signed and are halved with truncation toward zero: 7 becomes 3
            // and −7 becomes −3.
            for (int j = 1; j < 5; ++j) {
                itemData[i][j] = itemData[i][j] / 2;
            }
            // Unsigned value
            itemData[i][5] = (itemData[i][5] & 255) * 10 + 1;
            // Unsigned value
            itemData[i][6] = (itemData[i][6] & 255) * 9 + 4;
        }
        // Only codes 0 to 39 come from the file here; setScreen fills codes 40 and up from
        // tileAttributes.
        readFully(input, tileFlags, 40);
        readFully(input, tileAttributes, 260);
        readFully(input, worldCoords, 48);
        for (int i = 0; i < 2; ++i) {
            readFully(input, roomTileMaps[i], 144);
        }
        readFully(input, spawnTable, 384);
        for (int i = 0; i < 8; ++i) {
            readFully(input, roomTemplates[i], 49);
        }
        readFully(input, packedData, 5317);
        readFully(input, roomOffsets, 384);
        readFully(input, pathSteps, pathSteps.length);
        input.close();
    }

    private void loadDigitsImage() {
        try {
            digitsImage = Image.createImage("/N.png");
        } catch (IOException e) {
            // no error handling
        }
    }

    private void loadTileSet(String name, int imageIndex, int tileIndex, int cols, int rows) {

        try {
            tileImages[imageIndex] = Image.createImage(name);
            // Codes are assigned row by row from tileIndex. With 8 columns starting at code 8,
            // code 17 is column 1, row 1, at pixel 10, 9 in the sheet. If loading fails the
            // exception comes before this loop, so the codes keep their earlier mapping and the
            // image slot is set to null.
            for (int j = 0; j < rows; ++j) {
                for (int i = 0; i < cols; ++i) {
                    tileImageIndex[tileIndex] = (byte)imageIndex;
                    tileOffsetX[tileIndex] = (byte)(i * TILE_WIDTH);
                    tileOffsetY[tileIndex] = (byte)(j * TILE_HEIGHT);
                    ++tileIndex;
                }
            }
        } catch (IOException e) {

            // Image loading exception ... no error handling
            e.printStackTrace();
            tileImages[imageIndex] = null;
        }
    }

    // Generate a random integer between zero and limit - 1
    private int randomBelow(int limit) {
        // Scales the low 16 bits of a random int, 0 to 65535, by limit and keeps the top part. For
        // limit 24, 65535 × 24 >> 16 = 23 and 0 gives 0, so the result lies in 0 to limit − 1
        // while limit × 65535 fits in an int.
        return ((random.nextInt() & 65535) * limit) >> 16;
    }

    // Initialize drawing contexts for the provided screen
    // Perform loading with the game screen blank
    public void setScreen(int index) {

        // Release resources
        screenState = -1;
        // screenState stays −1 while resources change, so onPaint only copies backBuffer during
        // loading.
        popupImage = null;
        // Screens 0, 1, 2 and 6 draw room tiles or HUD icons from /G.png, so they keep it loaded.
        // The island sheet and the cavern map are dropped on every change and rebuilt as needed.
        if (index != 0 && index != 1 && index != 2 && index != 6) {

            // Release room tileset
            tileImages[0] = null;
        }
        tileImages[1] = null;
        cavernMap = null;

        // Purge immediately for maximum available memory
        System.gc();

        // Load resources
        if (index == -1) {
            loadTileSet("/G.png", 0, IMAGE_BASE_G, 8, 4);
        } else if (index == 0) {
            if (tileImages[0] == null) {
                loadTileSet("/G.png", 0, IMAGE_BASE_G, 8, 4);
            }
            int island = zoneImageIndex[islandIndex];
            loadTileSet("/W" + island + ".png", 1, 40, 8, 6);
            // Copies the sheet's 48 flag bytes over tileFlags[40..87] so movement and puzzle tests
            // see the new tiles. Sheet 2, for example, brings in tileAttributes[96..143].
            System.arraycopy(tileAttributes, island * 48, tileFlags, 40, 48);
            lastIsland = islandIndex;
        } else if (index == 1) {
            if (tileImages[0] == null) {
                loadTileSet("/G.png", 0, IMAGE_BASE_G, 8, 4);
            }
            int island = zoneImageIndex[islandIndex];
            loadTileSet("/S" + island + ".png", 1, 40, 4, 5);
            // Screen 1 sheets have 4 × 5 = 20 tiles, codes 40 to 59, and all use the 20 flag bytes
            // at 240. buildTileMap indexes roomTileMaps by islandIndex − 9, so this screen needs
            // islandIndex 9 or 10.
            System.arraycopy(tileAttributes, 240, tileFlags, 40, 20);
            buildTileMap();
            lastIsland = islandIndex;
        } else if (index == 2) {
            if (tileImages[0] == null) {
                loadTileSet("/G.png", 0, IMAGE_BASE_G, 8, 4);
            }
        } else if (index == 3) {
            try {
                popupImage = Image.createImage("/C.png");
            } catch (IOException e) {
                // no error handling
            }
        } else if (index == 4) {
            try {
                popupImage = Image.createImage("/SC.png");
            } catch (IOException e) {
                // no error handling
            }
        } else if (index == 5) {
            try {
                popupImage = Image.createImage("/PC.png");
            } catch (IOException e) {
                // no error handling
            }
        }

        // Initialize display state
        screenState = index;
        screenTimer = 0;
    }

    // Convert the compressed island view into full composite view
    private void buildTileMap() {
        // 7056 = 84 × 84: each of the 12 x 12 squares expands into a 7 x 7 block of tile codes.
        cavernMap = new byte[7056];
        int offset = islandIndex - 9;
        int i = 0;
        int code;
        int dst = 0;
        for (int row = 0; row < 12; ++row) {
            for (int col = 0; col < 12; ++col) {
                code = roomTileMaps[offset][i] & 255;
                // Outside tile code value is constant across a room
                int outside = code < 192 ? 1 : 0;
                int baseY = row * 7;
                for (int y = 0; y < 7; ++y) {
                    int baseX = col * 7;
                    for (int x = 0; x < 7; ++x) {
                        // Place constant tiles
                        int tile = outside != 0 ? 0
                                                : 1;
                        if (outside != 0 || (code & 15) == 15) {
                            // Constant tile only
                        } else {
                            // Modify inside edges
                            if (y >= 2 && y < 5 && x >= 2 && x < 5) {

                                // Central floor
                                tile = 40;
                            } else {
                                // Bits 8, 4, 2 and 1 stand for the top, bottom, left and right
                                // sides. A clear bit runs the floor out to that edge and puts end
                                // pieces at the outer row or column. A set bit puts an edge tile
                                // one cell in, on row or column 1 or 5.
                                if ((code & 8) == 0) {
                                    if (y < 2 && x >= 2 && x < 5) {

                                        // Top floor
                                        tile = 40;
                                    } else if (y == 0) {

                                        // Top corners
                                        if (x == 1) {
                                            tile = 46;
                                        } else if (x == 5) {
                                            tile = 47;
                                        }
                                    }
                                } else {
                                    if (y == 1 && x >= 2 && x < 5) {

                                        // Top edge
                                        tile = 44;
                                    }
                                }
                                if ((code & 4) == 0) {
                                    if (y >= 5 && x >= 2 && x < 5) {

                                        // Bottom floor
                                        tile = 40;
                                    } else if (y == 6) {

                                        // Bottom corners
                                        if (x == 1) {
                                            tile = 46;
                                        } else if (x == 5) {
                                            tile = 47;
                                        }
                                    }
                                } else {
                                    if (y == 5 && x >= 2 && x < 5) {

                                        // Bottom edge
                                        tile = 45;
                                    }
                                }
                                if ((code & 2) == 0) {
                                    if (x < 2 && y >= 2 && y < 5) {

                                        // Left floor
                                        tile = 40;
                                    } else if (x == 0) {

                                        // Left corners
                                        if (y == 1) {
                                            tile = 44;
                                        } else if (y == 5) {
                                            tile = 45;
                                        }
                                    }
                                } else {
                                    if (x == 1 && y >= 2 && y < 5) {

                                        // Left edge
                                        tile = 46;
                                    }
                                }
                                if ((code & 1) == 0) {
                                    if (x >= 5 && y >= 2 && y < 5) {

                                        // Right floor
                                        tile = 40;
                                    } else if (x == 6) {

                                        // Right corners
                                        if (y == 1) {
                                            tile = 44;
                                        } else if (y == 5) {
                                            tile = 45;
                                        }
                                    }
                                } else {
                                    if (x == 5 && y >= 2 && y < 5) {

                                        // Right edge
                                        tile = 47;
                                    }
                                }
                                // The four inner corners and the middle of each inner edge are
                                // decided last and override the side rules. A corner uses tile 52
                                // to 55 when both its sides are open. With bit 16 set, a middle
                                // cell becomes door tile 56 to 59 if the neighbouring square's
                                // code is below 192.
                                if (y == 1) {
                                    if (x == 1) {

                                        // Top left corner
                                        if ((code & 10) == 0) {
                                            tile = 52;
                                        } else if ((code & 8) == 0) {
                                            tile = 46;
                                        } else if ((code & 2) == 0) {
                                            tile = 44;
                                        } else {
                                            tile = 48;
                                        }
                                    } else if (x == 3) {

                                        // Open top edge
                                        if ((code & 16) != 0) {
                                            // The row and column tests keep neighbour lookups
                                            // inside the 12 x 12 map. i − 12, i + 12, i − 1 and i
                                            // + 1 are the squares above, below, left and right.
                                            if (row > 0) {
                                                if ((roomTileMaps[offset][i - 12]
                                                        & 255) < 192) {
                                                    tile = 56;
                                                }
                                            }
                                        }
                                    } else if (x == 5) {

                                        // Top right corner
                                        if ((code & 9) == 0) {
                                            tile = 53;
                                        } else if ((code & 8) == 0) {
                                            tile = 47;
                                        } else if ((code & 1) == 0) {
                                            tile = 44;
                                        } else {
                                            tile = 49;
                                        }
                                    }
                                } else if (y == 3) {
                                    if ((code & 16) != 0) {
                                        if (x == 1) {

                                            // Open left edge
                                            if (col > 0) {
                                                if ((roomTileMaps[offset][i - 1]
                                                        & 255) < 192) {
                                                    tile = 58;
                                                }
                                            }
                                        } else if (x == 5) {

                                            // Open right edge
                                            if (col < 11) {
                                                if ((roomTileMaps[offset][i + 1]
                                                        & 255) < 192) {
                                                    tile = 59;
                                                }
                                            }
                                        }
                                    }
                                } else if (y == 5) {
                                    if (x == 1) {

                                        // Bottom left corner
                                        if ((code & 6) == 0) {
                                            tile = 54;
                                        } else if ((code & 4) == 0) {
                                            tile = 46;
                                        } else if ((code & 2) == 0) {
                                            tile = 45;
                                        } else {
                                            tile = 50;
                                        }
                                    } else if (x == 3) {

                                        // Open bottom edge
                                        if ((code & 16) != 0) {
                                            if (row < 11) {
                                                if ((roomTileMaps[offset][i + 12]
                                                        & 255) < 192) {
                                                    tile = 57;
                                                }
                                            }
                                        }
                                    } else if (x == 5) {

                                        // Bottom right corner
                                        if ((code & 5) == 0) {
                                            tile = 55;
                                        } else if ((code & 4) == 0) {
                                            tile = 47;
                                        } else if ((code & 1) == 0) {
                                            tile = 45;
                                        } else {
                                            tile = 51;
                                        }
                                    }
                                }
                            }
                        }
                        // dst counts only floor cells, so the variation follows the order of floor
                        // cells, not map positions. Floor cell 0 becomes 43 (every test passes),
                        // cell 4 becomes 41, cell 8 becomes 42 and cell 16 becomes 43 again; the
                        // rest keep 40.
                        if (tile == 40) {
                            // Vary the floor tiles
                            if ((dst & 3) == 0) {
                                ++tile;
                                if ((dst & 7) == 0) {
                                    ++tile;
                                    if ((dst & 15) == 0) {
                                        ++tile;
                                    }
                                }
                            }
                            ++dst;
                        }
                        // For square row 2, column 3, cell y 4, x 1, the index is (14 + 4) × 84 +
                        // (21 + 1) = 1534.
                        cavernMap[(baseY + y) * (12 * 7) + (baseX + x)] = (byte)tile;
                    }
                }
                ++i;
            }
        }
    }

    public void onPaint(Graphics g) {

        // Paints the bands around the game area black only when the clip reaches outside it, as on
        // a full repaint. The per-frame repaint in run covers just the game rectangle, so it skips
        // this step.
        if (g.getClipX() < offsetX || g.getClipX() + g.getClipWidth() > offsetX + GAME_WIDTH
                || g.getClipY() < offsetY || g.getClipY() + g.getClipHeight() > offsetY + GAME_HEIGHT) {

            // Clear the area outside the game
            g.setColor(0);
            g.fillRect(0, 0, offsetX, canvas.getHeight());
            g.fillRect(offsetX + GAME_WIDTH, 0, offsetX, canvas.getHeight());
            g.fillRect(offsetX, 0, GAME_WIDTH, offsetY);
            g.fillRect(offsetX, offsetY + GAME_HEIGHT, GAME_WIDTH, offsetY);
        }
        if (screenState == 0) {
            g.translate(offsetX, offsetY);
            // redrawNeeded shows backBuffer alone this frame, for example the blank view right
            // after a room change. Otherwise the actors are drawn over it.
            if (redrawNeeded) {
                g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                paintActors(g);
            }
            g.translate(-offsetX, -offsetY);
        } else if (screenState == 1) {
            g.translate(offsetX, offsetY);
            if (redrawNeeded) {
                g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                paintScrollingWorld(g);
            }
            g.translate(-offsetX, -offsetY);
        } else {

            // Draw the back buffer
            g.drawImage(backBuffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawCell(int code, int dstX, int dstY) {

        // Clips to one tile cell and draws the whole sheet shifted so the wanted tile lands in the
        // clip. Code 17 at 20, 18 draws the sheet at 10, 9.
        backGraphics.setClip(dstX, dstY, TILE_WIDTH, TILE_HEIGHT);
        if (code < IMAGE_BASE_G) {
            backGraphics.fillRect(dstX, dstY, TILE_WIDTH, TILE_HEIGHT);
        } else {
            backGraphics.drawImage(tileImages[tileImageIndex[code]],
                    dstX - tileOffsetX[code], dstY - tileOffsetY[code],
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawTile(Graphics graphics, int code, int dstX, int dstY) {

        graphics.setClip(dstX, dstY, TILE_WIDTH, TILE_HEIGHT);
        graphics.drawImage(tileImages[tileImageIndex[code]],
                dstX - tileOffsetX[code], dstY - tileOffsetY[code],
                Graphics.TOP | Graphics.LEFT);
    }

    private void drawTileClipped(Graphics graphics, int code, int dstX, int dstY) {

        // Skips a sprite that lies wholly outside the 70 x 63 view. For one partly inside, the
        // clip is narrowed to the view so it cannot spill into the HUD: dstX −4 draws its right
        // six columns, while dstX −10 draws nothing.
        if (dstX > -TILE_WIDTH && dstX < VIEW_WIDTH) {
            if (dstY > -TILE_HEIGHT && dstY < VIEW_HEIGHT) {
                graphics.setClip(dstX, dstY, TILE_WIDTH, TILE_HEIGHT);
                graphics.clipRect(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                graphics.drawImage(tileImages[tileImageIndex[code]],
                        dstX - tileOffsetX[code], dstY - tileOffsetY[code],
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private void drawNumber(int value, int dstX, int dstY) {

        // digitsImage holds the digits 0 to 9 in a row, 5 pixels each. Drawing it 5 × digit pixels
        // to the left inside a 5 x 9 clip shows that digit. A minus sign is not found in the digit
        // string and leaves a blank 5-pixel gap.
        String digits = Integer.toString(value);
        for (int i = 0; i < digits.length(); ++i) {
            int place = "0123456789".indexOf(digits.charAt(i));
            if (place >= 0) {
                backGraphics.setClip(dstX, dstY, 5, 9);
                backGraphics.drawImage(digitsImage,
                        dstX - place * 5, dstY, Graphics.TOP | Graphics.LEFT);
            }
            dstX += 5;
        }
    }

    private void drawNumberRight(int value, int dstX, int dstY) {

        // Works from the last digit leftward so the number ends at dstX: 1234 with dstX 95 puts
        // its digits at x 75, 80, 85 and 90.
        String digits = Integer.toString(value);
        int i = digits.length();
        while (--i >= 0) {
            int place = "0123456789".indexOf(digits.charAt(i));
            dstX -= 5;
            if (place >= 0) {
                backGraphics.setClip(dstX, dstY, 5, 9);
                backGraphics.drawImage(digitsImage,
                        dstX - place * 5, dstY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // Draw any HUD elements that are invalidated
    private void drawHud() {

        // HUD column layout: score row at y 0, crystals at 10, chests at 21, gold at 32, held item
        // at 43 and lives at 54, with the energy bar at x 88.
        if ((dirtyFlags & 2) != 0) {
            // Each HUD box is cleared inside its own clip before it is redrawn, so boxes whose
            // bits are clear are left untouched.
            backGraphics.setClip(70, 0, 26, 10);
            backGraphics.fillRect(70, 0, 26, 10);
            drawNumberRight(score, 70 + 25, 1);
        }
        if ((dirtyFlags & 8) != 0) {
            // Energy out of 64 draws as three stacked bands, each scaled by 20 / 64. At energy 64
            // the top band is (64 − 32) × 20 / 64 = 10 px at y 44 to 53, the middle 5 px at 54 to
            // 58 and the bottom 5 px at 59 to 63. At energy 10 only the bottom shows, 10 × 20 / 64
            // = 3 px.
            backGraphics.setClip(88, 43, 8, 22);
            backGraphics.fillRect(88, 43, 8, 22);
            int value = energy;
            if (value >= 32) {
                backGraphics.setColor(65280);
                int bar = (value - 32) * 20 / 64;
                backGraphics.fillRect(89, 54 - bar, 6, bar);
                value = 32;
            }
            if (value >= 16) {
                backGraphics.setColor(16776960);
                int bar = (value - 16) * 20 / 64;
                backGraphics.fillRect(89, 59 - bar, 6, bar);
                value = 16;
            }
            if (value > 0) {
                backGraphics.setColor(16711680);
                int bar = value * 20 / 64;
                backGraphics.fillRect(89, 64 - bar, 6, bar);
            }
            backGraphics.setColor(0);
        }
        if ((dirtyFlags & 16) != 0) {
            backGraphics.setClip(70, 54, 18, 11);
            backGraphics.fillRect(70, 54, 18, 11);
            drawCell(31, 71, 55);
            drawNumber(lives, 70 + 12, 55);
        }
        if ((dirtyFlags & 64) != 0) {
            backGraphics.setClip(70, 10, 26, 11);
            backGraphics.fillRect(70, 10, 26, 11);
            drawCell(16, 71, 12);
            drawNumber(crystalsFound, 70 + 20, 12);
        }
        if ((dirtyFlags & 4) != 0) {
            backGraphics.setClip(70, 21, 26, 11);
            backGraphics.fillRect(70, 21, 26, 11);
            drawCell(39, 71, 23);
            drawNumber(chestsOpened, 70 + 20, 23);
        }
        if ((dirtyFlags & 32) != 0) {
            backGraphics.setClip(70, 32, 26, 11);
            backGraphics.fillRect(70, 32, 26, 11);
            drawCell(19, 71, 34);
            drawNumberRight(goldCount, 70 + 25, 34);
        }
        // Clearing the box removes the previous item, and with heldItem −1 the box stays empty.
        if ((dirtyFlags & 128) != 0) {
            backGraphics.setClip(70, 43, 18, 11);
            backGraphics.fillRect(70, 43, 18, 11);
            if (heldItem >= 0) {
                drawCell(35 + heldItem, 71, 45);
            }
        }
    }

    public void paintActors(Graphics graphics) {

        // Use the back buffer to avoid flicker
        Graphics g = bufferGraphics == null ? graphics
                                            : bufferGraphics;
        // Slots are drawn from 7 down to 0, so the player in slot 0 is drawn last and stays on
        // top.
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        int i = 8;
        while (--i >= 0) {
            GameState actor = actors[i];
            if (actor != null) {
                drawTile(g, actor.tile, actor.x, actor.y);
            }
        }
        // drawTile leaves a one-tile clip on bufferGraphics, so the clip is reset after the copy.
        if (bufferGraphics != null) {
            graphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            bufferGraphics.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
        }
    }

    private void drawWorldMap() {

        if (!mapDrawn) {

            // Draw the room
            backGraphics.setColor(0);
            // Rows 63 and 64 lie below seven 9-pixel rows, so they are cleared separately.
            backGraphics.fillRect(0, VIEW_HEIGHT, VIEW_WIDTH, GAME_HEIGHT - VIEW_HEIGHT);
            for (int i = 0; i < 7; ++i) {
                for (int j = 0; j < 7; ++j) {
                    drawCell(tileGrid[i][j], j * TILE_WIDTH, i * TILE_HEIGHT);
                }
            }
            mapDrawn = true;
        }
        // Draw HUD on top
        drawHud();
    }

    public void paintScrollingWorld(Graphics graphics) {

        // Use the back buffer to avoid flicker
        Graphics g = bufferGraphics == null ? graphics
                                            : bufferGraphics;

        // Reinstate HUD
        g.setClip(VIEW_WIDTH, 0, GAME_WIDTH - VIEW_WIDTH, GAME_HEIGHT);
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        g.setColor(0);
        g.fillRect(0, VIEW_HEIGHT, VIEW_WIDTH, GAME_HEIGHT - VIEW_HEIGHT);

        // Draw the portions of the cached map
        int worldShiftX = worldX - tileViewX;
        int worldShiftY = worldY - tileViewY;
        if (worldShiftX > 0) {
            if (worldShiftY > 0) {
                g.setClip(0, 0, VIEW_WIDTH - worldShiftX, VIEW_HEIGHT - worldShiftY);
                g.drawImage(backBuffer, -worldShiftX, -worldShiftY, Graphics.TOP | Graphics.LEFT);
                g.setClip(VIEW_WIDTH - worldShiftX, 0, worldShiftX, VIEW_HEIGHT - worldShiftY);
                g.drawImage(backBuffer, VIEW_WIDTH - worldShiftX, -worldShiftY, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, VIEW_HEIGHT - worldShiftY, VIEW_WIDTH - worldShiftX, worldShiftY);
                g.drawImage(backBuffer, -worldShiftX, VIEW_HEIGHT - worldShiftY, Graphics.TOP | Graphics.LEFT);
                g.setClip(VIEW_WIDTH - worldShiftX, VIEW_HEIGHT - worldShiftY, worldShiftX, worldShiftY);
                g.drawImage(backBuffer, VIEW_WIDTH - worldShiftX, VIEW_HEIGHT - worldShiftY, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setClip(0, 0, VIEW_WIDTH - worldShiftX, VIEW_HEIGHT);
                g.drawImage(backBuffer, -worldShiftX, 0, Graphics.TOP | Graphics.LEFT);
                g.setClip(VIEW_WIDTH - worldShiftX, 0, worldShiftX, VIEW_HEIGHT);
                g.drawImage(backBuffer, VIEW_WIDTH - worldShiftX, 0, Graphics.TOP | Graphics.LEFT);
            }
        } else if (worldShiftY > 0) {
            g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT - worldShiftY);
            g.drawImage(backBuffer, 0, -worldShiftY, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, VIEW_HEIGHT - worldShiftY, VIEW_WIDTH, worldShiftY);
            g.drawImage(backBuffer, 0, VIEW_HEIGHT - worldShiftY, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        // Draw actors on top of the island
        int i = 8;
        while (--i >= 0) {
            GameState actor = actors[i];
            if (actor != null) {
                drawTileClipped(g, actor.tile, actor.x - worldX, actor.y - worldY);
            }
        }
        if (bufferGraphics != null) {
            graphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            bufferGraphics.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
        }
    }

    /**
     * Fills part of the cache from the cavern map. cacheX and cacheY are cache coordinates,
     * and clipX and clipY are the world pixel shown there. Cache and world share the same 10 x 9
     * tile alignment because tileViewX and tileViewY are multiples of 70 and 63.
     */
    private void drawTileRegion(int cacheX, int cacheY, int clipX, int clipY, int clipW, int clipH) {

        // Rounds the cache position down to a tile edge. Cache and world agree modulo 10 and 9, so
        // that edge is also a world tile edge.
        int tileSrcX = TILE_WIDTH * (cacheX / TILE_WIDTH);
        int tileSrcY = TILE_HEIGHT * (cacheY / TILE_HEIGHT);

        int right = cacheX + clipW;
        int bottom = cacheY + clipH;

        // Cavern map cell of the first tile
        int oddX = 80 + clipX + tileSrcX - cacheX;
        int oddY = 72 + clipY + tileSrcY - cacheY;

        int tileIndexX = oddX / TILE_WIDTH - 8;
        int tileIndexY = oddY / TILE_HEIGHT - 8;

        int rowTop, rowBottom, colLeft, colRight;
        for (int y = tileSrcY; y < bottom; y += TILE_HEIGHT) {
            int tileX = tileIndexX;
            rowTop = y < cacheY ? cacheY
                                : y;
            rowBottom = y + TILE_HEIGHT <= bottom ? y + TILE_HEIGHT
                                                  : bottom;
            for (int x = tileSrcX; x < right; x += TILE_WIDTH) {
                colLeft = x < cacheX ? cacheX
                                     : x;
                colRight = x + TILE_WIDTH <= right ? x + TILE_WIDTH
                                                   : right;
                backGraphics.setClip(colLeft, rowTop, colRight - colLeft, rowBottom - rowTop);
                // Cells outside the 84 x 84 map and codes below 8 are drawn as a plain fill in the
                // current colour.
                if (tileX < 0 || tileX >= 84 || tileIndexY < 0 || tileIndexY >= 84) {
                    backGraphics.fillRect(x, y, TILE_WIDTH, TILE_HEIGHT);
                } else {
                    byte code = cavernMap[tileIndexY * 84 + tileX];
                    if (code < IMAGE_BASE_G) {
                        backGraphics.fillRect(x, y, TILE_WIDTH, TILE_HEIGHT);
                    } else {
                        backGraphics.drawImage(tileImages[tileImageIndex[code]],
                                x - tileOffsetX[code], y - tileOffsetY[code],
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
                ++tileX;
            }
            ++tileIndexY;
        }
    }

    private void drawScrolledRegion(int worldX, int worldY, int w, int h) {

        // Correct source location for wrapping in both axes and fill delta
        int wrappedX = worldX;
        if (worldX >= tileViewX + VIEW_WIDTH) {
            wrappedX -= VIEW_WIDTH;
        }
        int wrappedY = worldY;
        if (worldY >= tileViewY + VIEW_HEIGHT) {
            wrappedY -= VIEW_HEIGHT;
        }

        // Source of all blits
        int cacheX = wrappedX - tileViewX;
        int cacheY = wrappedY - tileViewY;

        // Fill region from cavern map
        if (wrappedX + w <= tileViewX + VIEW_WIDTH) {
            if (wrappedY + h <= tileViewY + VIEW_HEIGHT) {
                drawTileRegion(cacheX, cacheY, worldX, worldY, w, h);
            } else {
                int excessY = tileViewY + VIEW_HEIGHT - wrappedY;
                drawTileRegion(cacheX, cacheY, worldX, worldY, w, excessY);
                drawTileRegion(cacheX, 0, worldX, worldY + excessY, w, h - excessY);
            }
        } else {
            if (wrappedY + h <= tileViewY + VIEW_HEIGHT) {
                int excessX = tileViewX + VIEW_WIDTH - wrappedX;
                drawTileRegion(cacheX, cacheY, worldX, worldY, excessX, h);
                drawTileRegion(0, cacheY, worldX + excessX, worldY, w - excessX, h);
            } else {
                int excessX = tileViewX + VIEW_WIDTH - wrappedX;
                int excessY = tileViewY + VIEW_HEIGHT - wrappedY;
                drawTileRegion(cacheX, cacheY, worldX, worldY, excessX, excessY);
                drawTileRegion(0, cacheY, worldX + excessX, worldY, w - excessX, excessY);
                drawTileRegion(cacheX, 0, worldX, worldY + excessY, excessX, h - excessY);
                drawTileRegion(0, 0, worldX + excessX, worldY + excessY, w - excessX, h - excessY);
            }
        }
    }

    private void setWorldOffset(int px, int py) {
        worldX = px;
        worldY = py;
        // Floor division for positions above −70: worldX 85 gives 70 × ((155 / 70) − 1) = 70, and
        // worldX −5 gives 70 × (0 − 1) = −70.
        tileViewX = VIEW_WIDTH * ((worldX + VIEW_WIDTH) / VIEW_WIDTH - 1);
        tileViewY = VIEW_HEIGHT * ((worldY + VIEW_HEIGHT) / VIEW_HEIGHT - 1);
    }

    private void updateWorldScroll() {

        // Update scrolling local world for changed local position
        if (mapDrawn) {
            // Only the strips uncovered by the move are redrawn, so each move must stay smaller
            // than the view. Moving right from worldX 100 to 103 draws world x 170 to 172 at full
            // height, which replaces cache columns 30 to 32 holding world 100 to 102.
            int oldX = worldX;
            int oldY = worldY;
            setWorldOffset(player.x - CAMERA_HOME_X, player.y - CAMERA_HOME_Y);
            if (worldX > oldX) {
                drawScrolledRegion(oldX + VIEW_WIDTH, worldY, worldX - oldX, VIEW_HEIGHT);
            } else if (worldX < oldX) {
                drawScrolledRegion(worldX, worldY, oldX - worldX, VIEW_HEIGHT);
            }
            if (worldY > oldY) {
                drawScrolledRegion(worldX, oldY + VIEW_HEIGHT, VIEW_WIDTH, worldY - oldY);
            } else if (worldY < oldY) {
                drawScrolledRegion(worldX, worldY, VIEW_WIDTH, oldY - worldY);
            }
        } else {

            // Initial scroll to current local world view
            setWorldOffset(player.x - CAMERA_HOME_X, player.y - CAMERA_HOME_Y);
            // The first call after mapDrawn is cleared fills the whole view.
            drawScrolledRegion(worldX, worldY, VIEW_WIDTH, VIEW_HEIGHT);
            mapDrawn = true;
        }
        // Keep dynamic HUD aspects above scroll region
        drawHud();
    }

    // Draw the five charm pieces from the popup image
    private void drawCharms() {

        backGraphics.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
        int offset = 0;

        // Alternate destination layout while the score is flagged
        int mode = (dirtyFlags & 2) != 0 ? 6
                                         : 8;
        // charmLayout has 10 bytes per charm: source x, y when held; source x, y when not held;
        // width and height; then destination x, y for the alternate and the normal layout.
        for (int i = 0; i < 5; ++i) {
            boolean selected = testMaskBit(charmBits, i);
            byte srcX = charmLayout[selected ? offset : offset + 2];
            byte srcY = charmLayout[selected ? offset + 1 : offset + 3];
            byte width = charmLayout[offset + 4];
            byte height = charmLayout[offset + 5];
            byte destX, destY;
            destX = charmLayout[offset + mode];
            destY = charmLayout[offset + mode + 1];
            backGraphics.setClip(destX, destY, width, height);
            backGraphics.drawImage(popupImage, destX - srcX, destY - srcY,
                    Graphics.TOP | Graphics.LEFT);
            offset += 10;
        }
    }

    // Draw the collected crystals from the popup image
    private void drawCrystals() {

        // Clear screen
        backGraphics.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);

        // Paint crystals
        int offset = 0;
        // crystalLayout holds seven x, y pairs. In popupImage the 20 px cell at x 0 is the found
        // crystal, and the next cell, reached by drawing 20 px further left, is the missing one.
        for (int i = 0; i < 7; ++i) {
            int destX = crystalLayout[offset++];
            int destY = crystalLayout[offset++];
            // The clip is set at the crystal's place before destX moves, so drawing the image 20
            // px further left shows the neighbouring cell in that same place.
            backGraphics.setClip(destX, destY, 20, 20);
            if (!testMaskBit(crystalBits, i)) {
                destX -= 20;
            }
            backGraphics.drawImage(popupImage, destX, destY,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    // Display game over screen
    private void drawGameOver() {

        // Clear screen
        backGraphics.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
        backGraphics.setColor(16711680);
        backGraphics.setFont(largeFont);
        backGraphics.drawString("Game Over", 48, 2, Graphics.HCENTER | Graphics.TOP);
        // newHighScore was set by endGame when the game finished.
        if (newHighScore) {
            backGraphics.setColor(65280);
            backGraphics.drawString("New High!!!", 1, 63,
                Graphics.BOTTOM | Graphics.LEFT);
        } else {
            backGraphics.setColor(65535);
            backGraphics.drawString("Score", 1, 63,
                Graphics.BOTTOM | Graphics.LEFT);
        }
        backGraphics.setColor(16777215);
        backGraphics.drawString(Integer.toString(score), GAME_WIDTH - 1,
            63, Graphics.BOTTOM | Graphics.RIGHT);
        backGraphics.setColor(0);
    }

    // Show exploration statistics screen
    private void drawStats() {

        // Clear screen
        backGraphics.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
        backGraphics.setColor(16776960);
        backGraphics.setFont(smallFont);
        final int col1 = 12;
        final int col2 = 95;
        int oy = 10;
        final int dy = 12;
        // Each line is an integer percentage, and the overall figure is their integer average. 24
        // of 192 rooms gives 12, 36 of 72 gold gives 50, 2 of 5 chests gives 40 and 3 of 7
        // crystals gives 42, so the overall is 144 / 4 = 36.
        int total = 100 * visitCount / 192;
        backGraphics.drawString("Exploration", col1, oy, Graphics.BASELINE | Graphics.LEFT);
        backGraphics.drawString(total + "%", col2, oy, Graphics.BASELINE | Graphics.RIGHT);
        oy += dy;
        // This local score holds each line's percentage in turn; the game score field is not
        // changed.
        int score = 100 * (goldCount + goldBank) / 72;
        total += score;
        backGraphics.drawString("Gold", col1, oy, Graphics.BASELINE | Graphics.LEFT);
        backGraphics.drawString(score + "%", col2, oy, Graphics.BASELINE | Graphics.RIGHT);
        oy += dy;
        score = 100 * chestsOpened / 5;
        total += score;
        backGraphics.drawString("Charm", col1, oy, Graphics.BASELINE | Graphics.LEFT);
        backGraphics.drawString(score + "%", col2, oy, Graphics.BASELINE | Graphics.RIGHT);
        oy += dy;
        score = 100 * crystalsFound / 7;
        total += score;
        backGraphics.drawString("Crystals", col1, oy, Graphics.BASELINE | Graphics.LEFT);
        backGraphics.drawString(score + "%", col2, oy, Graphics.BASELINE | Graphics.RIGHT);

        // Total as average
        total = total / 4;
        backGraphics.setColor(16777215);
        backGraphics.setFont(largeFont);
        backGraphics.drawString("Overall", 1, 63,
            Graphics.BOTTOM | Graphics.LEFT);
        backGraphics.drawString(total + "%", GAME_WIDTH - 1,
            63, Graphics.BOTTOM | Graphics.RIGHT);
        // Icons beside each statistic
        final int spacing = 12;
        int sx = 1;
        int sy = 3;
        drawTile(backGraphics, 31, sx, sy);
        drawTile(backGraphics, 19, sx, sy += spacing);
        drawTile(backGraphics, 18, sx, sy += spacing);
        drawTile(backGraphics, 16, sx, sy += spacing);
        backGraphics.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
        backGraphics.setColor(0);
    }

    // Fill empty screen areas with text
    private void drawWonText() {

        // Clear screen
        backGraphics.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
        backGraphics.setFont(smallFont);
        backGraphics.setColor(16711680);
        backGraphics.drawString(messages[0], 48, 1, Graphics.HCENTER | Graphics.TOP);
        backGraphics.setColor(16777215);
        backGraphics.drawString(messages[1], 48, 12, Graphics.HCENTER | Graphics.TOP);
        int jokeLine;
        // updateFrame redraws this screen at screenTimer 0, 60, 120 and 180, the points where the
        // shown pair changes.
        if (screenTimer < 60) {
            jokeLine = 2;
        } else if (screenTimer < 120) {
            jokeLine = 4;
        } else if (screenTimer < 180) {
            jokeLine = 6;
        } else {
            jokeLine = 8;
        }
        backGraphics.setColor(16777096);
        backGraphics.drawString(messages[jokeLine], 48, 43, Graphics.HCENTER | Graphics.TOP);
        backGraphics.drawString(messages[jokeLine + 1], 48, 54, Graphics.HCENTER | Graphics.TOP);
        backGraphics.setColor(0);
    }

    private void drawIslandName() {

        // Clear island
        backGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        backGraphics.fillRect(0, 0, VIEW_WIDTH, VIEW_HEIGHT);

        // Draw the two words of the island name
        backGraphics.setFont(largeFont);
        backGraphics.setColor(zoneColors[islandIndex]);
        // The name string stores two 10-character words per island, 20 characters each.
        // islandIndex 2 uses characters 40 to 49 and 50 to 59, each trimmed of padding.
        int offset = islandIndex * 20;
        backGraphics.drawString ("Spooky    Forest    Forgotten Village   Mountain  Cavern    Ancient   Temple    Village   Tower     Northern  Mines     Haunted   Caves     Eastern   Mines     Tropical  Jungle    Mountain  Path      Tunnel    Complex   ".substring(offset, offset + 10).trim(),
        35, 24, Graphics.HCENTER | Graphics.BOTTOM);
        offset += 10;
        backGraphics.drawString ("Spooky    Forest    Forgotten Village   Mountain  Cavern    Ancient   Temple    Village   Tower     Northern  Mines     Haunted   Caves     Eastern   Mines     Tropical  Jungle    Mountain  Path      Tunnel    Complex   ".substring(offset, offset + 10).trim(),
        35, 36, Graphics.HCENTER | Graphics.BOTTOM);
        backGraphics.setColor(0);

        // Draw HUD elements
        drawHud();
    }

    private void drawCurrentScreen() {

        if (screenState == 0) {
            // A room or island change first blanks the view for one frame and blits the whole
            // buffer. The next frame draws the new area because loadRoom cleared mapDrawn.
            if (transition) {
                backGraphics.fillRect(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                transition = false;
                redrawNeeded = true;
            } else {
                drawWorldMap();
            }
        } else if (screenState == 1) {
            if (transition) {
                backGraphics.fillRect(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                transition = false;
                redrawNeeded = true;
            } else {
                updateWorldScroll();
            }
        } else if (screenState == 2) {
            // dirtyFlags is exactly 1 on the frame set up at screenTimer 0 and 2 on the one at
            // screenTimer 80, which picks the page.
            soundPlayer.flashLights();
            // First the game over text, then the statistics
            if (dirtyFlags == 1) {
                drawGameOver();
            } else {
                drawStats();
            }
        } else if (screenState == 3) {
            soundPlayer.flashLights();
            drawWonText();
        } else if (screenState == 4) {
            drawCharms();
        } else if (screenState == 5) {
            drawCrystals();
        } else if (screenState == 6) {
            drawIslandName();
        } else {
            backGraphics.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
        }
    }

    // Redraw the lamps to reflect the puzzle state
    private void updatePuzzle() {

        int s = 0;
        int xy;
        int x;
        int y;
        // Seven lamp cells as column, row pairs: the centre cell 3, 3 first, then six around it.
        // All are reset to 80 each frame before the lit ones are set to 81.
        int lamps[] = new int[] { 3, 3,
                                  3, 1,
                                  5, 2,
                                  5, 4,
                                  3, 5,
                                  1, 4,
                                  1, 2 };

        // Draw lamps off
        for (int i = 0; i < 7; ++i) {
            tileGrid[lamps[s + 1]][lamps[s]] = 80;
            s += 2;
        }

        // The animation speeds up over time. teleportTimer is divided by 4 below 50, by 3 below
        // 100, by 2 below 150 and used as it is from 150 on. From 200 the whole view is also
        // redrawn each frame.
        xy = teleportTimer;
        if (teleportTimer < 50) {
            xy /= 4;
        } else if (teleportTimer < 100) {
            xy /= 3;
        } else if (teleportTimer < 150) {
            xy /= 2;
        } else if (teleportTimer >= 200) {
            redrawNeeded = true;
        }
        if ((xy & 1) != 0) {
            tileGrid[lamps[1]][lamps[0]] = 81;
            redrawNeeded = true;
        }
        // An odd count lights the centre lamp, and two neighbouring outer lamps step around the
        // ring. At count 7 the centre is lit and lamp = 14 mod 12 = 2, which lights the cells at
        // 5, 2 and 5, 4.
        int lamp = (xy * 2) % 12;
        for (int j = 0; j < 2; ++j) {
            tileGrid[lamps[lamp + 3]][lamps[lamp + 2]] = 81;
            lamp = (lamp + 2) % 12;
        }

        // Draw the lamps
        int srcX = 0;
        for (int i = 0; i < 7; ++i) {
            x = lamps[srcX++];
            y = lamps[srcX++];
            xy = tileGrid[y][x];
            drawCell(xy, x * TILE_WIDTH, y * TILE_HEIGHT);
        }
    }

    public void run() {
        final int FRAME_MILLISECONDS = 50;
        long frameStartTime;
        long runTime;
        Thread thisThread = Thread.currentThread();
        try {
            // Ends as soon as gameThread no longer names this thread, after the current frame
            // finishes.
            while (thisThread == gameThread) {
                frameStartTime = System.currentTimeMillis();
                // A hidden canvas pauses the game, but only after at least one frame has run while
                // shown.
                if (!paused) {
                    if (canvas.isShown()) {
                        if (!started) {
                            started = true;
                        }
                        updateFrame();
                    } else {
                        if (started) {
                            onPause();
                        }
                    }
                }
                // serviceRepaints makes onPaint finish before the frame time is measured, so the
                // frame is fully drawn before the thread waits.
                if (canvas.isShown()) {
                    canvas.repaint(offsetX, offsetY, GAME_WIDTH, GAME_HEIGHT);
                    canvas.serviceRepaints();
                }
                runTime = System.currentTimeMillis() - frameStartTime;
                // Waits out the rest of the 50 ms frame: a frame that took 12 ms waits 38 ms. A
                // slow frame only yields to other threads.
                if (runTime < FRAME_MILLISECONDS) {
                    synchronized (this) {
                        wait(FRAME_MILLISECONDS - runTime);
                    }
                } else {
                    Thread.yield();
                }
            }
        } catch (InterruptedException e) {
            // Thread stopped
        }
    }

    // Control timeouts, the screens and the painted aspects
    private void updateFrame() {
        // Is a screen change pending?
        if (pendingScreen >= 0) {
            // Screen changes take effect at the start of the next frame rather than where they are
            // requested. Returning to the room screen clears mapDrawn and sets every dirty bit, so
            // the room and the whole HUD are redrawn.
            setScreen(pendingScreen);
            if (pendingScreen == 0) {
                mapDrawn = false;
                dirtyFlags = 0xFF;
            }
            pendingScreen = -1;
        }

        // Is the island different to the last island seen?
        if ((screenState == -1 || screenState == 0 || screenState == 1) &&
            lastIsland != islandIndex) {
            lastSwitchTime = System.currentTimeMillis();
            setScreen(6);
        } else if (screenState == 6) {

            // Leave the island name up for at least a second
            setScreen(islandIndex < 9 ? 0 : 1);
            try {
                long elapsed = System.currentTimeMillis() - lastSwitchTime;
                if (elapsed < 1000L) {
                    synchronized (this) {
                        wait(1000L - elapsed);
                    }
                }
            } catch (InterruptedException e) {
                // Continue
            }
        }

        // In some cases the screen is already up to date
        redrawNeeded = false;

        // While teleportTimer runs only the lamps animate, and at 250 frames the game ends as won.
        if (teleportTimer > 0) {

            // Animate puzzle only
            updatePuzzle();
            dirtyFlags |= 1;
            if (++teleportTimer >= 250) {
                teleportTimer = 0;
                endGame(true);
            }
        } else if (screenState == 0 || screenState == 1) {

            // Animate the game
            updateGame();

            // Display game over / victory screen
            if (finished) {
                dirtyFlags = 0;
                pendingScreen = won ? 3 : 2;
            } else {
                dirtyFlags |= 1;
            }
        } else if (screenState == 2) {
            // Game over timeline: at frame 0 the sound plays and the text is drawn, at 80 the
            // statistics replace it, and from 160 the thread stops and the main menu is shown. At
            // the nominal rate that is about 4 s per page.
            if (screenTimer == 0) {

                // 'Game Over' procedure
                soundPlayer.playSound(9, DeviceBase.SOUND_GAME_END);
                dirtyFlags = 1;
            } else if (screenTimer == 80) {

                dirtyFlags = 2;
            } else if (screenTimer >= 160) {

                // Stop 'Game Over' procedure; return to menu
                stop();
                onCommand();
            }
        } else if (screenState == 3) {

            // 'You Won' procedure
            if (screenTimer == 0) {
                soundPlayer.playSound(9, DeviceBase.SOUND_GAME_END);
                dirtyFlags = 1;
            } else if (screenTimer >= 360) {
                pendingScreen = 2;
            } else if ((screenTimer == 60) ||
                       (screenTimer == 120) ||
                       (screenTimer == 180)) {
                dirtyFlags = 1;
            }
        } else if (screenState == 4) {

            // Charm screen
            if (screenTimer == 0) {
                dirtyFlags = 1;
            } else if (charmBits == 31 && screenTimer == 30) {
                dirtyFlags = 2;
            } else if (screenTimer >= 60) {
                pendingScreen = 0;
            }
        } else if (screenState == 5) {

            // "Found crystal" procedure
            if (screenTimer == 0) {
                dirtyFlags = 1;
            } else if (screenTimer >= 60) {

                // Return to game
                pendingScreen = 0;
            }
        } else if (screenState == 6) {

            // 'Name Island' procedure
            dirtyFlags |= 1;
        }

        // The back buffer is not otherwise cleared
        backGraphics.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
        backGraphics.setColor(0);

        if (dirtyFlags != 0) {
            drawCurrentScreen();
        }
        dirtyFlags = 0;

        ++frameCounter;
        ++screenTimer;
    }

    private void endGame(boolean win) {
        finished = true;
        won = win;
        // Always test for high
        newHighScore = score > SettingsStore.getHighScore();
        if (newHighScore) {
            SettingsStore.setHighScore(score);
        }
    }

    /**
     * Energy at or below zero starts the death animation, counted in player.counter.
     */
    private void damagePlayer(int power) {
        energy -= power;
        if (energy <= 0) {

            // Trigger player death sequence
            dying = true;
            player.counter = 0;
            soundPlayer.playSound(8, DeviceBase.SOUND_DEATH);
            soundPlayer.vibrate();
        }

        // Redraw HUD for energy bar changes
        dirtyFlags |= 8;
    }

    // Control player state, visible items and events
    private void updateGame() {
        if (dying) {
            // The death animation cycles tiles 20 to 23 for 16 frames, then costs a life. With
            // lives below 0 the game ends as lost.
            ++player.counter;
            if (player.counter >= 16) {
                // Decrement lives count
                --lives;

                // Did the player run out of lives?
                if (lives < 0) {
                    endGame(false);
                } else {

                    // Reset energy and current room
                    energy = 64;
                    dirtyFlags |= 0x18;

                    // Restore the player's appearance
                    dying = false;
                    facing = 0;
                    player.dy = 0;
                    player.dx = 0;
                    player.tile = 8;

                    // Reloads the current room's actors and doors. The player keeps the position
                    // where it died.
                    loadRoom();
                }
            } else {
                // Death animation frame
                player.tile = 20 + player.counter % 4;
            }
        } else {

            // Deplete energy at regular intervals
            if ((frameCounter & 63) == 0) {

                damagePlayer(2);
                frameCounter = 0;
            }

            // Animate room objects
            if (screenState == 0) {
                animateActors();
            }

            // Move enemies and ghosts
            updateActors();

            // Move the player
            movePlayer();

            // Fire a missile if requested
            fireMissile();

            // Move missiles and test for hits
            updateHitTests();
        }
    }

    // Decay the player's horizontal motion
    private void decayHorizontal() {

        // Moves player.dx one step toward zero.
        if (player.dx > 0) {
            --player.dx;
        } else if (player.dx < 0) {
            ++player.dx;
        }
    }

    // Decay the player's vertical motion
    private void decayVertical() {

        if (player.dy > 0) {
            --player.dy;
        } else if (player.dy < 0) {
            ++player.dy;
        }
    }

    // Move the player and handle what it walks into
    public void movePlayer() {
        int direction = 0;
        byte type = 0;
        int x = 0;
        int y = 0;
        // Remembers whether a direction was held, for the corner assist below.
        int hasTarget = (inputMask & 15) != 0 ? 1 : 0;
        // Each held direction changes speed by 1 per frame up to ±3, and an axis with no input
        // slows one step toward 0.
        if ((inputMask & 1) != 0) {

            facing = 1;
            if (player.dy > -3) {
                --player.dy;
            }
        } else if ((inputMask & 2) != 0) {

            facing = 0;
            if (player.dy < 3) {
                ++player.dy;
            }
        } else {
            decayVertical();
        }
        if ((inputMask & 4) != 0) {

            facing = 3;
            if (player.dx > -3) {
                --player.dx;
            }
        } else if ((inputMask & 8) != 0) {

            facing = 2;
            if (player.dx < 3) {
                ++player.dx;
            }
        } else {
            decayHorizontal();
        }
        int repeat;
        // Tries the full move and, while it is blocked, slows both axes by one and tries again. At
        // speed 3, 2 into a wall it tries 3, 2 then 2, 1 then 1, 0, stopping at the first free
        // spot or at 0, 0.
        do {
            repeat = player.dx == 0 && player.dy == 0 ? 0 : 1;

            x = player.x + player.dx;
            y = player.y + player.dy;

            // In a room, positions beyond 0 to 60 and 0 to 54 are treated as tile flags 1 and go
            // through the same blocking test as tiles.
            if (screenState != 1 && (x < 0 || x > 60 || y < 0 || y > 54)) {

                // Limit the player to the room
                type = 1;
            } else {
                type = tileFlagsAt(x, y);
            }
            if (!isBlocked(type)) {

                // No further scanning is needed for movement
                repeat = 0;
                continue;
            }

            // Dampen the player's horizontal motion
            decayHorizontal();

            // Dampen the player's vertical motion
            decayVertical();
        } while (repeat != 0);
        if (player.dx == 0 && player.dy == 0) {

            if (hasTarget != 0) {

                // Assist player with implicit turns around corners
                if ((facing == 1 || facing == 0) && (screenState == 1 || (y >= 1 && y <= 62))) {

                    // These hold 1 when the left or right cell is free.
                    int free1 = 0;
                    int free2 = 0;

                    direction = facing == 1 ? -1
                                            : 1;

                    if (screenState == 1 || x >= 1) {
                        free1 = !isBlocked(tileFlagsAt(10 * ((x - 1) / 10), y + direction)) ? 1
                                                                                            : 0;
                    }
                    if (screenState == 1 || x <= 69) {
                        free2 = !isBlocked(tileFlagsAt(10 * ((x + 10) / 10), y + direction)) ? 1
                                                                                             : 0;
                    }
                    // Slide sideways if the next column is clear
                    if (free1 != 0 && (free2 == 0 || x % 10 > 5)) {
                        type = tileFlagsAt(10 * ((x - 1) / 10), y + direction);
                        player.dx = -1;
                        --x;
                    } else if (free2 != 0) {
                        type = tileFlagsAt(10 * ((x + 10) / 10), y + direction);
                        player.dx = 1;
                        ++x;
                    }
                } else {

                    if ((facing == 3 || facing == 2) && (screenState == 1 || (x >= 1 && x <= 69))) {

                        int free1 = 0;
                        int free2 = 0;

                        direction = facing == 3 ? -1
                                                : 1;

                        if (screenState == 1 || y >= 1) {
                            free1 = !isBlocked(tileFlagsAt(x + direction, 9 * ((y - 1) / 9))) ? 1
                                                                                              : 0;
                        }
                        if (screenState == 1 || y <= 62) {
                            free2 = !isBlocked(tileFlagsAt(x + direction, 9 * ((y + 9) / 9))) ? 1
                                                                                              : 0;
                        }
                        // Slide vertically if the next row is clear
                        if (free1 != 0 && (free2 == 0 || y % 9 > 4)) {
                            type = tileFlagsAt(x + direction, 9 * ((y - 1) / 9));
                            player.dy = -1;
                            --y;
                        } else if (free2 != 0) {
                            type = tileFlagsAt(x + direction, 9 * ((y + 9) / 9));
                            player.dy = 1;
                            ++y;
                        }
                    }
                }
            }
        } else {

            // Advance player animation
            walkFrame = !walkFrame;
        }
        if (!isBlocked(type)) {

            int nextRoom = -1;
            if (screenState == 1) {

                // On the island map, tile flag 16, 32, 64 or 128 leaves through the top, bottom,
                // left or right of the current 70 x 63 square into the room code of the next
                // square. At x 215, y 140 the square is 3 + 2 × 12 = 27, so a top exit reads
                // square 15 and arrives at 30, 52.
                if ((type & 240) != 0) {

                    // Calculate target square
                    int squareIndex = x / VIEW_WIDTH;
                    squareIndex += y / VIEW_HEIGHT * 12;

                    if ((type & 16) != 0) {
                        nextRoom = roomTileMaps[islandIndex - 9][squareIndex - 12] & 255;
                        y = 52;
                        x = CAMERA_HOME_X;
                    } else if ((type & 32) != 0) {
                        nextRoom = roomTileMaps[islandIndex - 9][squareIndex + 12] & 255;
                        y = 2;
                        x = CAMERA_HOME_X;
                    } else if ((type & 64) != 0) {
                        nextRoom = roomTileMaps[islandIndex - 9][squareIndex - 1] & 255;
                        x = 58;
                        y = CAMERA_HOME_Y;
                    } else if ((type & 128) != 0) {
                        nextRoom = roomTileMaps[islandIndex - 9][squareIndex + 1] & 255;
                        x = 2;
                        y = CAMERA_HOME_Y;
                    }
                }
                // Ghosts and walkers whose tile has flag 32 cost 1 energy for every frame of
                // contact.
                for (int i = 3; i < 6; ++i) {
                    GameState npc = actors[i];
                    if (npc != null && overlaps(x, y, npc)) {

                        if ((tileFlags[npc.tile] & 32) != 0) {

                            // Player takes damage
                            damagePlayer(1);
                            soundPlayer.playSound(6, DeviceBase.SOUND_HURT);
                        }
                    }
                }
            } else {

                // Puzzle tiles
                if (puzzleNumber != 0) {
                    if ((type & 2) != 0) {
                        if (crystalsFound - crystalsPlaced > 0) {
                            lightPuzzleTile(x, y);
                        }
                    } else if ((type & 8) != 0 && goldCount >= 3) {
                        lightPuzzleTile(x, y);
                    }
                }
                boolean onItem = false;
                // Room actors in slots 3 to 7 that touch the new position act by their tile's flag
                // bits, checked in the order crystal, floor item, chest, gold, flag 128, energy
                // and harm.
                for (int i = 3; i < 8; ++i) {
                    GameState actor = actors[i];
                    if (actor == null) {

                        // Unused slot
                    } else if (overlaps(x, y, actor)) {
                        type = tileFlags[actor.tile];

                        // Iterate over selected item types
                        if ((type & 2) != 0) {

                            // Discard actor to prevent multiple collections
                            actors[i] = null;
                            // setBitInArray returns the bit's previous value, so the same spawn
                            // entry cannot count twice. A path enemy's slot (0 to 2) also marks it
                            // collected with step −2.
                            if (!setBitInArray(pickedFlags, actor.slot, true)) {

                                ++crystalsFound;
                                crystalBits = setFlag(crystalBits, itemPermutation[actor.slot], true);

                                if (actor.slot < 3) {
                                    enemyPaths[actor.slot][3] = -2;
                                }

                                // Score for the find
                                score += 1000;
                                soundPlayer.playSound(7, DeviceBase.SOUND_CRYSTAL);
                                // 0x42 redraws crystals (64) and score (2).
                                dirtyFlags |= 0x42;
                                pendingScreen = 5;
                            }
                        } else if ((type & 1) != 0) {

                            onItem = true;
                            // itemTaken stays set while the player stands on any floor item, so
                            // standing still does not swap items back and forth every frame.
                            if (!itemTaken) {

                                // Floor items are spawn entries 168 to 191, so slot − 168 is their
                                // index in itemSlots. A held item is swapped in place and the
                                // actor redrawn as the old item.
                                int index = actors[i].slot - 168;
                                if (heldItem >= 0) {
                                    int swap = heldItem;
                                    heldItem = itemSlots[index];
                                    itemSlots[index] = (byte) swap;
                                    actor.tile = 35 + swap;
                                } else {

                                    // Discard actor to prevent multiple collections
                                    actors[i] = null;
                                    heldItem = itemSlots[index];
                                    setBitInArray(pickedFlags, actor.slot, true);
                                }
                                soundPlayer.playSound(7, DeviceBase.SOUND_TABLET);
                                dirtyFlags |= 0x80;
                                itemTaken = true;
                            }
                        } else if ((type & 4) != 0) {

                            // Discard actor to prevent multiple collections
                            actors[i] = null;
                            if (!setBitInArray(pickedFlags, actor.slot, true)) {

                                chestsOpened++;
                                int slot;
                                // Chooses a random charm not yet held. Only five chests are active
                                // per game, so a free charm always remains when a chest is opened.
                                do {
                                    slot = randomBelow(5);
                                } while (testMaskBit(charmBits, slot));

                                charmBits = setFlag(charmBits, slot, true);

                                // Score for the opening
                                score += 500;
                                soundPlayer.playSound(7, DeviceBase.SOUND_CHEST);
                                dirtyFlags |= 6;
                                pendingScreen = 4;
                            }
                        } else if ((type & 8) != 0) {

                            // Discard actor to prevent multiple collections
                            actors[i] = null;
                            if (!setBitInArray(pickedFlags, actor.slot, true)) {

                                goldCount++;

                                score += 200;
                                soundPlayer.playSound(5, DeviceBase.SOUND_GOLD);
                                dirtyFlags |= 0x22;
                            }
                        } else if ((type & 128) != 0) {

                            // Discard actor to prevent multiple collections
                            actors[i] = null;
                            if (!setBitInArray(pickedFlags, actor.slot, true)) {

                                lives++;
                                soundPlayer.playSound(7, DeviceBase.SOUND_EXTRA_LIFE);
                                dirtyFlags |= 16;
                            }
                        } else if ((type & 16) != 0) {

                            // Discard actor to prevent multiple collections
                            actors[i] = null;
                            // Adds 8 energy, capped at 64. Bits 8 and 2 in dirtyFlags redraw the
                            // energy bar and the score.
                            energy += 8;
                            if (energy > 64) {
                                energy = 64;
                            }
                            setBitInArray(pickedFlags, actor.slot, true);

                            // Score each energy pickup
                            score += 75;
                            dirtyFlags |= 10;
                            soundPlayer.playSound(3, DeviceBase.SOUND_FOOD);
                        } else if ((type & 32) != 0) {

                            // Ghost tiles 24 to 27 hurt by 1 each frame of contact; tiles from 28
                            // are path enemies or walkers.
                            if (actors[i].tile < 28) {

                                // Player takes damage
                                damagePlayer(1);
                                soundPlayer.playSound(6, DeviceBase.SOUND_HURT);
                            } else {

                                // A path enemy puts the player back where it started this frame,
                                // reverses its speed and costs 3 energy.
                                if (actor.slot < 3) {

                                    // Bounce off the path enemy
                                    x = player.x;
                                    y = player.y;
                                    player.dx = -player.dx;
                                    player.dy = -player.dy;

                                    damagePlayer(3);
                                    soundPlayer.playSound(6, DeviceBase.SOUND_HURT);
                                } else {

                                    final int[] item = itemData[actor.slot - 3];

                                    // Column 7 is set by lightPuzzleTile once that room's four-slot
                                    // puzzle is complete. From then on, contact pushes the player
                                    // along the item's direction instead of bouncing.
                                    if (item[7] == 0) {

                                        x = player.x;
                                        y = player.y;
                                        player.dx = -player.dx;
                                        player.dy = -player.dy;
                                    } else {

                                        player.dx = item[3] * 2;
                                        player.dy = item[4] * 2;
                                    }

                                    // Double the knock back
                                    player.dx *= 2;
                                    player.dy *= 2;

                                    damagePlayer(3);
                                    soundPlayer.playSound(6, DeviceBase.SOUND_HURT);
                                }
                            }
                        }
                    }
                }
                // itemTaken is cleared on the first frame the player is no longer on a floor item.
                if (itemTaken) {
                    itemTaken = onItem;
                }
                // Corner rooms have a second upper exit
                if ((currentRoom == 69 || currentRoom == 107) && x >= CAMERA_HOME_X && y < 11) {

                    nextRoom = doorTargets[1];

                    // Predetermine destination
                    y = nextRoom >= 192 ? 38 : 52;
                } else if (y < 2) {

                    // Each edge picks one of its two doors by which half of the edge the player is
                    // on. Arriving at an island entry (192 and up) uses a position inside that
                    // entry's square instead of the far edge of a room: 38 rather than 52 for a
                    // top exit.
                    nextRoom = doorTargets[x < CAMERA_HOME_X ? 0 : 1];

                    // Predetermine destination
                    y = nextRoom >= 192 ? 38 : 52;
                } else if (y > 52) {

                    nextRoom = doorTargets[x < CAMERA_HOME_X ? 2 : 3];

                    // Predetermine destination
                    y = nextRoom >= 192 ? 16 : 2;
                    // Except for the corner rooms
                    if ((nextRoom == 69 || nextRoom == 107) && x >= CAMERA_HOME_X) {
                        y = 11;
                    }
                } else if (x < 2) {

                    nextRoom = doorTargets[y < CAMERA_HOME_Y ? 4 : 5];

                    // Predetermine destination
                    x = nextRoom >= 192 ? 42 : 58;
                } else if (x > 58) {

                    nextRoom = doorTargets[y < CAMERA_HOME_Y ? 6 : 7];

                    // Predetermine destination
                    x = nextRoom >= 192 ? 18 : 2;
                }

                // Did the player walk onto an island?
                if (nextRoom >= 192) {
                    // Island arrivals are offset into their map square. A top exit at x 25 into a
                    // square at column 2, row 1 lands at x 25 + 140 = 165, y 38 + 63 = 101.
                    int locOffset = (nextRoom - 192) * 3;

                    x += worldCoords[locOffset + 1] * VIEW_WIDTH;
                    y += worldCoords[locOffset + 2] * VIEW_HEIGHT;
                }
            }

            // The position is written only when the final move is not blocked, so a blocked move
            // leaves the player in place.
            player.y = y;
            player.x = x;

            // Did the player walk to another room?
            if (nextRoom >= 0) {
                enterRoom(nextRoom);
            }
        }
        // The tile follows facing and the walk frame, which toggles only on frames when the player
        // moves.
        player.tile = 8 + (facing * 2) + (walkFrame ? 1 : 0);
    }

    // Light a puzzle tile under the player
    private void lightPuzzleTile(int x, int y) {
        int ci;
        int cj;
        // Checks the four probe points of the sprite in a fixed order and lights the first one on
        // a tile with flag 2 or 8. The same points are used by tileFlagsAt.
        if ((tileFlags[tileGrid[(y + 2) / TILE_HEIGHT][(x + 2) / TILE_WIDTH]] & 10) != 0) {
            ci = (x + 2) / TILE_WIDTH;
            cj = (y + 2) / TILE_HEIGHT;
        } else if ((tileFlags[tileGrid[(y + 2) / TILE_HEIGHT][(x + 7) / TILE_WIDTH]] & 10) != 0) {
            ci = (x + 7) / TILE_WIDTH;
            cj = (y + 2) / TILE_HEIGHT;
        } else if ((tileFlags[tileGrid[(y + 6) / TILE_HEIGHT][(x + 2) / TILE_WIDTH]] & 10) != 0) {
            ci = (x + 2) / TILE_WIDTH;
            cj = (y + 6) / TILE_HEIGHT;
        } else if ((tileFlags[tileGrid[(y + 6) / TILE_HEIGHT][(x + 7) / TILE_WIDTH]] & 10) != 0) {
            ci = (x + 7) / TILE_WIDTH;
            cj = (y + 6) / TILE_HEIGHT;
        } else {

            // No tile there
            return;
        }
        // Only cells that loadRoomData numbered as puzzle slots count. The slot's bit is kept in
        // puzzleState, so loadRoomData can show the tile lit when the room is entered again.
        if (gridSlots[cj][ci] >= 0) {

            // Apply bit to puzzle state
            puzzleState[puzzleNumber - 1] = (byte)setFlag(puzzleState[puzzleNumber - 1], gridSlots[cj][ci], true);

            // Advance to the lit tile
            ++tileGrid[cj][ci];

            // Clearing mapDrawn makes the room redraw with the lit tile.
            mapDrawn = false;
            // Puzzle 7 takes crystals: each lit slot places one, and all seven bits, 127, start
            // the teleport. Puzzles 1 to 6 take 3 gold per slot and complete at four bits, 15.
            if (puzzleNumber == 7) {
                ++crystalsPlaced;

                score += 500;
                dirtyFlags |= 2;
                soundPlayer.playSound(5, DeviceBase.SOUND_TELEPORT_TILE);

                // If complete then
                if (puzzleState[puzzleNumber - 1] == 127) {

                    // Freeze action
                    for (int i = 1; i < 8; ++i) {
                        actors[i] = null;
                    }
                    // Starting teleportTimer gives the next 250 frames to the lamp animation, after
                    // which the game ends as won.
                    teleportTimer = 1;
                    soundPlayer.playSound(9, DeviceBase.SOUND_TELEPORT);
                }
            } else {
                // Spent gold moves to goldBank, so the statistics still count it as found.
                goldCount -= 3;
                goldBank += 3;

                score += 300;
                dirtyFlags |= 34;
                soundPlayer.playSound(5, DeviceBase.SOUND_GOLD_TILE);

                // If complete then
                if (puzzleState[puzzleNumber - 1] == 15) {

                    // Completing a gold puzzle sends the walker in slot 3 on its fly-off. Over
                    // counter 16 to 39 it travels 30 × item[1] by 27 × item[2] pixels, and its
                    // start point moves by the same amount. The reset at 40 then returns it to
                    // where the flight ends, and item[7] makes it push from then on.
                    if (actors[3] != null) {
                        actors[3].counter = 16;
                        final int[] item = itemData[actors[3].slot - 3];
                        item[5] += 30 * item[1];
                        item[6] += 27 * item[2];
                        item[7] = 1;
                    }
                }
            }
        }
    }

    // Animate actors (NPCs)
    private void animateActors() {

        for (int i = 3; i < 8; ++i) {
            GameState actor = actors[i];
            if (actor == null) {

                // Unused slot
            } else if (actor.tile >= 16 && actor.tile < 18) {

                // Crystal tiles 16 and 17 swap on every frame where counter bit 4 is set, which is
                // 8 of every 16 frames.
                ++actor.counter;

                if ((actor.counter & 4) != 0) {
                    actor.tile ^= 1;
                }
                actor.counter = actor.counter & 15;
            }
        }
    }

    // Handle enemy and ghost actors
    private void updateActors() {
        int path[];
        GameState actor;
        int room;
        int speed;

        for (int i = 0; i < 3; ++i) {
            path = enemyPaths[i];
            if (path[3] >= 0) {

                // The x speed is 2 in phases 2 and 5, and the y speed is 2 in phase 2; every other
                // phase moves 1. Over eight phases that is 10 px across or 9 px down, exactly one
                // tile per path step, matching stepEnemy.
                speed = enemyPhase != 2 && enemyPhase != 5 ? 1
                                                           : 2;

                // The room before this frame's move decides whether the enemy was visible, so an
                // enemy that crosses an edge is removed from the old room's slot.
                room = path[0];
                moveEnemy(path,
                        speed,
                        enemyPhase == 2 ? 2 : 1);

                // Follow the path once every eight phases
                if (enemyPhase == 7) {

                    turnEnemy(path);
                    if (++path[3] == 598) {
                        // Restart the path
                        path[3] = 0;
                    }
                }
                // An enemy is only visible in the current room
                if (room == currentRoom) {

                    // A visible enemy is drawn at its path position plus a 2 px offset chosen by
                    // the phase and kept inside the room bounds.
                    if (room != path[0]) {

                        // The enemy left the room
                        actors[i + 3] = null;
                    } else {

                        actor = actors[i + 3];
                        actor.x = path[1];
                        actor.y = path[2];

                        // Fine movement within the segment
                        if (enemyPhase < 3 && actor.x < 59) {

                            // Enemy moves right
                            actor.x += 2;
                        } else if (enemyPhase >= 4 && enemyPhase < 6 && actor.x > 1) {

                            // Enemy moves left
                            actor.x -= 2;
                        } else if (enemyPhase >= 2 && enemyPhase < 4 && actor.y < 53) {

                            // Enemy moves down
                            actor.y += 2;
                        } else if ((enemyPhase == 0 || enemyPhase >= 6) && actor.y > 1) {

                            // Enemy moves up
                            actor.y -= 2;
                        }
                    }
                } else if (path[0] == currentRoom) {

                    // The enemy entered the room
                    actors[i + 3] = new GameState(path[1], path[2], 28 + i);
                    // Enemy i uses slot i + 3, tile 28 + i and slot value i, the index that hit
                    // tests use to find its path.
                    actors[i + 3].slot = i;
                }
            }
        }
        // Advances the phase once per frame after all three enemies have moved.
        enemyPhase = (enemyPhase + 1) % 8;

        int nx;
        int ny;
        for (int i = 3; i < 6; ++i) {
            actor = actors[i];
            if (actor == null) {

                // Consider birth of a new ghost
                if ((random.nextInt() & 63) == 63) {

                    // An empty slot from 3 to 5 spawns a ghost with a 1 in 64 chance per frame. On
                    // the map it appears within 20 x 18 px of the player; in a room it appears at
                    // x 10 to 49, y 9 to 44. In both cases the spot must not have tile flag 1.
                    if (screenState == 1) {
                        // Spawn near the player
                        nx = player.x + randomBelow(40) - 20;
                        ny = player.y + randomBelow(36) - 18;

                        if (nx >= 0 && nx < OVERWORLD_WIDTH && ny >= 0 && ny < OVERWORLD_HEIGHT && (tileFlagsAt(nx, ny) & 1) == 0) {
                            actors[i] = new GameState(nx, ny, 20);
                        }
                    } else {
                        nx = randomBelow(40) + 10;
                        ny = randomBelow(36) + 9;
                        if ((tileFlagsAt(nx, ny) & 1) == 0) {
                            actors[i] = new GameState(nx, ny, 20);
                        }
                    }
                }
            } else {
                // Tiles 20 and 21 play the birth animation for 18 frames and then become a random
                // ghost tile from 24 to 27. Tiles 22 and 23 play the death animation and free the
                // slot on its ninth frame.
                if (actor.tile >= 20) {
                    if (actor.tile < 22) {

                        // Birth animation
                        actor.tile ^= 1;
                        if (actor.counter++ > 16) {
                            actor.tile = 24 + (random.nextInt() & 3);
                        }
                    } else if (actor.tile < 24) {

                        // Death animation
                        actor.tile ^= 1;
                        if (++actor.counter > 8) {
                            actors[i] = null;
                        }
                    }
                }
                if (actor.tile >= 28) {
                    // Only walkers (slot 3 or more) move here; path enemies with tiles from 28
                    // were moved above. Counter 0 to 7 walks a closed 2 px square, 16 to 39 is the
                    // fly-off, and 40 returns to the start.
                    if (actor.slot >= 3) {
                        if (actor.counter >= 40) {

                            // Return to the start position
                            final int[] item = itemData[actor.slot - 3];
                            actor.counter = 0;
                            actor.x = item[5];
                            actor.y = item[6];
                            actor.dx = 2;
                            actor.dy = -2;
                        } else if (actor.counter >= 16) {

                            // Fly off in the item's direction
                            final int[] item = itemData[actor.slot - 3];
                            // Each 8-frame cycle moves 8 + 2 steps of item[1] across and 8 + 1
                            // steps of item[2] down, so three cycles travel 30 × item[1] by 27 ×
                            // item[2].
                            int frame = actor.counter % 8;
                            actor.x += item[1];
                            actor.y += item[2];
                            if (frame == 2) {
                                actor.x += item[1];
                                actor.y += item[2];
                            } else if (frame == 5) {
                                actor.x += item[1];
                            }
                            actor.counter++;
                        } else {

                            // Walk in a small square
                            if (actor.counter == 0) {
                                actor.dx = 2;
                            } else if (actor.counter == 2) {
                                actor.dy = 2;
                            } else if (actor.counter == 4) {
                                actor.dx = -2;
                            } else if (actor.counter == 6) {
                                actor.dy = -2;
                            }
                            actor.x += actor.dx;
                            actor.y += actor.dy;
                            actor.counter = (actor.counter + 1) & 7;
                        }
                    }
                } else if (actor.tile >= 24) {

                    // Ghost movement
                    nx = actor.x + actor.dx;
                    ny = actor.y + actor.dy;
                    boolean ok;
                    // On the map every ghost stays on the map and off flag 1 tiles. In rooms, tile
                    // 24 may roam the whole room, while 25 to 27 stay in the inner area and off
                    // flag 1 tiles.
                    if (screenState == 1) {
                        ok = nx >= 0 && ny >= 0 && nx < OVERWORLD_WIDTH && ny < OVERWORLD_HEIGHT && (tileFlagsAt(nx, ny) & 1) == 0;
                    } else if (actor.tile == 24) {
                        ok = nx >= 0 && ny >= 0 && nx <= 60 && ny <= 54;
                    } else {
                        ok = nx >= 10 && ny >= 9 && nx <= 50 && ny <= 45 && (tileFlagsAt(nx, ny) & 1) == 0;
                    }
                    if (ok) {
                        actor.x = nx;
                        actor.y = ny;
                    } else if (actor.tile != 26) {

                        // Force a change of direction
                        actor.counter = 8;
                    }
                    // A blocked ghost other than tile 26 sets counter 8, so it picks a new
                    // direction at once. Otherwise it changes every 9 frames, with each speed from
                    // −2 to 2, and tile 25 keeps to one axis.
                    if (++actor.counter > 8) {

                        // Change motion
                        actor.counter = 0;
                        actor.dx = randomBelow(5) - 2;
                        actor.dy = randomBelow(5) - 2;

                        if (actor.tile == 25) {
                            // Pick vertical or horizontal
                            if ((random.nextInt() & 1) == 0) {
                                actor.dx = 0;
                            } else {
                                actor.dy = 0;
                            }
                        }
                    }
                    // On the map a ghost 50 px or more across, or 45 px or more down, from the
                    // player is removed to free its slot.
                    if (screenState == 1) {

                        // Remove ghosts that are far from the player
                        int dx = nx - player.x;
                        int dy = ny - player.y;
                        if (dx >= 50 || dy >= 45 || dx <= -50 || dy <= -45) {
                            actors[i] = null;
                        }
                    }
                }
            }
        }
    }

    private void updateHitTests() {

        GameState actor;
        int nx;
        int ny;
        for (int i = 1; i < 3; ++i) {
            actor = actors[i];
            if (actor == null) {

                // Unused slot
            } else {

                // Locate missile in the world
                nx = actor.x + actor.dx;
                ny = actor.y + actor.dy;
                boolean ok;
                // On the map a missile lives while it stays within 40 x 36 px of the player; in a
                // room it must stay inside 0 to 60 and 0 to 54. In both cases a tile with flag 1
                // stops it.
                if (screenState == 1) {
                    int dx = nx - player.x;
                    int dy = ny - player.y;
                    ok = dx < 40 && dy < 36 && dx > -40 && dy > -36 && (tileFlagsAt(nx, ny) & 1) == 0;
                } else {
                    ok = nx >= 0 && ny >= 0 && nx <= 60 && ny <= 54 && (tileFlagsAt(nx, ny) & 1) == 0;
                }
                if (ok) {

                    // Remember the new location
                    actor.x = nx;
                    actor.y = ny;

                    // Only actors with tiles from 24 can be hit, so births, deaths and pickups are
                    // skipped. The loop goes on after a hit, so one missile can hit several actors
                    // in the same frame.
                    for (int j = 3; j < 6; ++j) {
                        GameState npc = actors[j];
                        if (npc == null) {

                            // Unused slot
                        } else if (npc.tile < 24) {

                            // Only moving NPCs can be hit
                        } else if (overlaps(nx, ny, npc)) {

                            if (npc.tile >= 28) {
                                // With all five charms, a path enemy becomes crystal tile 16 and
                                // its path step is set to −1. Walkers and path enemies without the
                                // charms are passed through.
                                if (npc.slot < 3 && charmBits == 31) {

                                    // Path enemy is turned into a collectable
                                    npc.tile = 16;
                                    enemyPaths[npc.slot][3] = -1;
                                    soundPlayer.playSound(6, DeviceBase.SOUND_ENEMY_TO_CRYSTAL);

                                    score += 300;
                                    dirtyFlags |= 2;
                                }
                            } else {

                                // Ghost is killed
                                soundPlayer.playSound(6, DeviceBase.SOUND_GHOST_KILLED);

                                // A ghost scores 15 + 7 × (tile − 24), so tiles 24 to 27 score 15,
                                // 22, 29 and 36, and its death animation starts.
                                score += 7 * (npc.tile - 24) + 15;
                                npc.tile = 22;
                                npc.counter = 0;

                                // Discard the missile
                                actors[i] = null;

                                // Display updated score
                                dirtyFlags |= 2;
                            }
                        }
                    }
                } else {

                    // Out of bounds - discard the missile
                    actors[i] = null;
                }
            }
        }
    }

    // Fire a missile if requested
    private void fireMissile() {
        int slot;
        if (interactPending){
            // Prevent multiple drops
            interactPending = false;

            // Use first available slot
            slot = actors[1] == null ? 1
                                     : actors[2] == null ? 2 : 0;
            // Fires only when slot 1 or 2 is free; the request is used up either way. The missile
            // moves 6 px across or 5 px down per frame along facing.
            if (slot != 0) {
                actors[slot] = new GameState(player.x, player.y, charmBits == 31 ?  39 : 38);

                // Direction of travel from the facing
                actors[slot].dx = (facing == 2 ? 6 : 0) - (facing == 3 ?  6 : 0);
                actors[slot].dy = (facing == 0 ? 5 : 0) - (facing == 1 ? 5 : 0);

                soundPlayer.playSound(4, DeviceBase.SOUND_FIRE);
            }
        }
    }

    // Apply the blocking masks to the tile flags
    private boolean isBlocked(byte tileFlags) {

        // On the map only flag 1 blocks. In rooms, flagMasks[heldItem + 1] decides which flags
        // block.
        if (screenState == 1) {
            return (tileFlags & 1) != 0;
        }
        // In rooms the held item decides what blocks
        return (tileFlags & flagMasks[heldItem + 1]) != 0;
    }

    // Obtain the tile flags for any sprite rect location
    private byte tileFlagsAt(int x, int y) {

        // ORs the flags at four probe points, x + 2 or x + 7 and y + 2 or y + 6, an inner box of
        // the 10 x 9 sprite. For x 27, y 20 the points fall in columns 2 and 3 of row 2.
        if (screenState == 1) {
            return (byte)(tileFlags[cavernMap[(y + 2) / TILE_HEIGHT * 84 + (x + 2) / TILE_WIDTH]] |
                    tileFlags[cavernMap[(y + 2) / TILE_HEIGHT * 84 + (x + 7) / TILE_WIDTH]] |
                    tileFlags[cavernMap[(y + 6) / TILE_HEIGHT * 84 + (x + 2) / TILE_WIDTH]] |
                    tileFlags[cavernMap[(y + 6) / TILE_HEIGHT * 84 + (x + 7) / TILE_WIDTH]]);
        }
        return (byte)(tileFlags[tileGrid[(y + 2) / TILE_HEIGHT][(x + 2) / TILE_WIDTH]] |
                tileFlags[tileGrid[(y + 2) / TILE_HEIGHT][(x + 7) / TILE_WIDTH]] |
                tileFlags[tileGrid[(y + 6) / TILE_HEIGHT][(x + 2) / TILE_WIDTH]] |
                tileFlags[tileGrid[(y + 6) / TILE_HEIGHT][(x + 7) / TILE_WIDTH]]);
    }

    // Determine whether a position touches an actor
    private boolean overlaps(int x, int y, GameState actor) {

        // Two 10 x 9 sprites touch when their top-left corners are within 7 px across and 6 px
        // down.
        return Math.abs(x - actor.x) <= 7 &&
                Math.abs(y - actor.y) <= 6;
    }

    // Move enemy by arbitrary amount
    private void stepEnemy(int slot, int count) {

        // Moves a whole tile per step, the same as eight frames of updateActors, and does not wrap
        // the step count.
        int path[] = enemyPaths[slot];

        for (int j = 0; j < count; ++j) {

            moveEnemy(path, TILE_WIDTH, TILE_HEIGHT);
            turnEnemy(path);
            ++path[3];
        }
    }

    private void moveEnemy(int[] state, int speedX, int speedY) {

        // Directions 0 to 3 move up, down, left and right; state holds room, x, y and step as in
        // enemyPaths.
        int direction = pathDirection(state[3]);

        // Move enemy by one segment
        if (direction == 0) {

            // Going Up
            state[2] -= speedY;
        } else if (direction == 1) {

            // Going Down
            state[2] += speedY;
        } else if (direction == 2) {

            // Going left
            state[1] -= speedX;
        } else if (direction == 3) {

            // Going right
            state[1] += speedX;
        }
    }

    private void turnEnemy(int[] state) {
        // At a room edge the enemy jumps to the opposite edge and takes a door chosen by the same
        // half rule as the player.
        int doorSel = -1;

        // Leave the room at an edge
        if (state[2] <= 0) {

            // Enter at the bottom of the next room
            state[2] = TILE_HEIGHT * 6;

            // Determine which of the two possible doors to take
            doorSel = state[1] < CAMERA_HOME_X ? 0 : 1;
        } else if (state[2] >= TILE_HEIGHT * 6) {

            // Enter at the top of the next room
            state[2] = 0;

            // Determine which of the two possible doors to take
            doorSel = state[1] < CAMERA_HOME_X ? 2 : 3;
        } else if (state[1] <= 0) {

            // Enter at the right side of the next room
            state[1] = 60;

            // Determine which of the two possible doors to take
            doorSel = state[2] < CAMERA_HOME_Y ? 4 : 5;
        } else if (state[1] >= 60) {

            // Enter at the left side of the next room
            state[1] = 0;

            // Determine which of the two possible doors to take
            doorSel = state[2] < CAMERA_HOME_Y ? 6 : 7;
        }
        // targetRooms receives the door list of the enemy's own room; doorTargets is left for the
        // player.
        if (doorSel >= 0) {

            // Take selected door
            readDoorTargets(targetRooms, readRoomOffset(state[0]));
            state[0] = targetRooms[doorSel];
        }
    }

    // Decode path step 'j' two bit direction
    private int pathDirection(int j) {

        // Four steps per byte, first step in the top two bits. Step 5 is byte 1 shifted right by 2
        // × (3 − 1) = 4.
        return ((pathSteps[j / 4] & 255) >> 2 * (3 - j % 4)) & 3;
    }

    // Read bits as arbitrary length integer
    public int readBits(int bitOffset, int numBits) {
        // Reads numBits bits, most significant first, across byte boundaries. Offset 13 starts at
        // byte 1, bit 2.
        int value = 0;
        int offset = bitOffset / 8;
        int shift = 7 - (bitOffset % 8);
        for (int i = 0; i < numBits; ++i) {
            value <<= 1;
            if ((packedData[offset] & bitValues[shift]) != 0) {
                value |= 1;
            }
            if (--shift < 0) {
                ++offset;
                shift = 7;
            }
        }
        return value;

    }

    // Offset of a room's data in the packed data
    private int readRoomOffset(int room) {

        // A big-endian 16-bit offset: room 10 reads bytes 20 and 21.
        return ((roomOffsets[room * 2] << 8) & 65280) |
                (roomOffsets[room * 2 + 1] & 255);
    }

    // Read the eight door targets of a room, returning the bytes read
    private int readDoorTargets(int[] targetRooms, int roomLink) {
        // A flag byte comes first, with bit 7 for door 0. Each set bit is followed by an unsigned
        // room byte. For a missing door, an odd one copies the door before it and an even one
        // becomes currentRoom. Returns 1 plus the number of set bits.
        int i = roomLink;

        // Each set flag bit marks a stored door target
        int flags = packedData[i++];
        // flags is sign-extended, but only bit 7 of the shifted value is tested, so the sign bits
        // never matter.
        for (int j = 0; j < 8; ++j) {

            if ((flags & 128) != 0) {

                targetRooms[j] = packedData[i++] & 255;
            } else {

                if (j % 2 == 1) {

                    targetRooms[j] = targetRooms[j - 1];
                } else {

                    targetRooms[j] = currentRoom;
                }
            }

            flags <<= 1;
        }

        return i - roomLink;
    }

    // Read the current room's data
    private void loadRoomData() {

        // After the door bytes the record is a bit stream: 3 bits puzzle number, 4 bits
        // islandIndex, 3 bits template, then 49 cells in row order.
        int i = readRoomOffset(currentRoom);

        // Door targets come first
        int cursor = i + readDoorTargets(doorTargets, i);

        // The rest is a bit field
        cursor *= 8;

        puzzleNumber = readBits(cursor, 3);
        cursor += 3;

        islandIndex = readBits(cursor, 4);
        cursor += 4;

        int templateIndex = readBits(cursor, 3);
        cursor += 3;

        int cell = 0;
        int puzzleSlot = 0;

        // Flags for codes 40 and up are read from tileAttributes, because tileFlags may still hold
        // another island's block until setScreen runs.
        int displayAttr = zoneImageIndex[islandIndex] * 48;

        for (int row = 0; row < 7; ++row) {

            for (int col = 0; col < 7; ++col) {

                // One bit tells whether the tile is stored
                int flag = readBits(cursor, 1);
                cursor += 1;
                int tile;

                if (flag == 0) {

                    // Tile from template
                    tile = roomTemplates[templateIndex][cell];
                } else {

                    // Six bit tile code
                    tile = readBits(cursor, 6);
                    // Stored 6-bit codes 0 to 47 become 40 to 87, and 48 to 63 become 0 to 15: 5
                    // gives 45 and 50 gives 2.
                    if (tile < 48) {
                        tile += 40;
                    } else {
                        tile -= 48;
                    }
                    cursor += 6;
                }

                // Puzzle slots are numbered in row order of the puzzle tiles, so a slot's bit
                // keeps its meaning across visits.
                gridSlots[row][col] = -1;

                // Puzzle tiles get a slot number; codes below 40 take their flags from tileFlags
                if (puzzleNumber > 0 &&
                        ((tile < 40 ? tileFlags[tile] : tileAttributes[displayAttr + tile - 40]) & 10) != 0) {
                    // A lit tile is the stored code plus one, the same step lightPuzzleTile makes
                    // when lighting it.
                    if (testMaskBit(puzzleState[puzzleNumber - 1], puzzleSlot)) {

                        // Restore solution
                        tile = tile + 1;
                    }
                    gridSlots[row][col] = (byte)puzzleSlot++;
                }
                tileGrid[row][col] = (byte) tile;
                ++cell;
            }
        }
    }

    // Load actors into slots from current room data
    private void loadRoomActors() {
        int nextSlot = 6;
        int mapOffset = 0;
        int x, y;
        int actorCode;
        for (int j = 0; j < 192; ++j) {
            // Each spawn entry of this room that has not been picked is placed in slots 6 and up.
            // The cell byte 0x35 gives column 3, row 5, so the pickup appears at 30, 45.
            if ((spawnTable[mapOffset] & 255) == currentRoom) {

                if (!testBit(pickedFlags, j)) {
                    x = TILE_WIDTH * ((spawnTable[mapOffset + 1] & 240) / 16);
                    y = TILE_HEIGHT * (spawnTable[mapOffset + 1] & 15);
                    actorCode = -1;

                    // Entry ranges: 0 to 8 are crystals, or tile 31, chosen by itemPermutation. 9
                    // to 31 are charm chests where activeChests is set, and 32 to 103 are gold (72,
                    // the gold statistic's total). 104 to 167 are tiles 32 to 34, and 168 to 191
                    // are floor items.
                    if (j < 9) {
                        actorCode = itemPermutation[j] < 7 ? 16 : 31;
                    } else if (j < 32) {
                        if (testBit(activeChests, j - 9)) {
                            actorCode = 18;
                        }
                    } else if (j < 104) {
                        actorCode = 19;
                    } else if (j < 168) {
                        actorCode = 32 + (j % 3);
                    } else {
                        actorCode = 35 + itemSlots[j - 168];
                    }
                    if (actorCode >= 0) {

                        // Use the next free slot
                        actors[nextSlot] = new GameState(x, y, actorCode);
                        actors[nextSlot].slot = j;
                        ++nextSlot;
                    }
                }
            }
            mapOffset += 2;
        }

        // A walker whose room matches goes into slot 3 with tile 28 + j % 3 and slot value j + 3,
        // the row + 3 that itemData lookups subtract.
        for (int j = 0; j < 6; ++j) {

            if (itemData[j][0] == currentRoom) {

                actors[3] = new GameState(itemData[j][5], itemData[j][6], 28 + (j % 3));

                actors[3].slot = j + 3;
                actors[3].dx = 2;
                actors[3].dy = -2;
            }
        }

        // Path enemies in this room
        for (int j = 0; j < 3; ++j) {
            // Steps 0 and up, or −1, still appear in their room. −1 shows as crystal tile 16; −2,
            // already collected, is skipped.
            int path[] = enemyPaths[j];
            if (path[3] >= -1 && path[0] == currentRoom) {

                actors[j + 3] = new GameState(path[1], path[2], path[3] == -1 ? 16 : 28 + j);
                actors[j + 3].slot = j;
            }
        }
    }

    // Load the current room
    private void loadRoom() {

        // Clears every slot except the player's. Setting mapDrawn to false forces the new room or
        // island view to be drawn.
        for (int i = 1; i < 8; ++i) {

            actors[i] = null;
        }
        mapDrawn = false;
        if (currentRoom < 192) {

            loadRoomData();
            loadRoomActors();

            // setBitInArray returns the old bit, so only a first visit counts. The 25th distinct
            // room ends the game as won.
            if (!setBitInArray(roomFlags, currentRoom, true)) {

                visitCount++;
                if (visitCount == 25) {
                    endGame(true);
                }
            }
        } else {

            islandIndex = worldCoords[(currentRoom - 192) * 3];
        }
        System.gc();
    }

    // Enter a room
    private void enterRoom(int room) {

        currentRoom = room;
        loadRoom();
        soundPlayer.playSound(2, DeviceBase.SOUND_ENTER_ROOM);
        // transition makes the next frame blank the view before the new area is drawn.
        transition = true;
    }

    // Handle a keypress
    public void onKeyPressed(int keyCode) {

        // Any key resumes a paused game while the canvas is shown.
        if (paused && canvas.isShown()) {
            resume();
        }
        // Key code −1000 requests a missile like the fire action, and −1001 returns to the main
        // menu; both are checked before game actions.
        if (keyCode == -1000) {

            interactPending = true;
        } else if (keyCode == -1001) {

            onCommand();
        } else {

            switch (canvas.getGameAction(keyCode)) {
                case Canvas.UP :
                    inputMask |= 1;
                    break;
                case Canvas.LEFT :
                    inputMask |= 4;
                    break;
                case Canvas.RIGHT :
                    inputMask |= 8;
                    break;
                case Canvas.DOWN :
                    inputMask |= 2;
                    break;
                case Canvas.FIRE :
                    interactPending = true;
                    break;
                default :
                    break;
            }
        }
    }

    // Handle a key release
    public void onKeyReleased(int keyCode) {

        if (keyCode == -1000 || keyCode == -1001) {

            // Nothing to release
        } else {

            // Each mask clears one direction bit: 14 clears up, 11 left, 7 right and 13 down. Fire
            // needs no release, since fireMissile consumes interactPending.
            switch (canvas.getGameAction(keyCode)) {
                case Canvas.UP :
                    inputMask &= 14;
                    break;
                case Canvas.LEFT :
                    inputMask &= 11;
                    break;
                case Canvas.RIGHT :
                    inputMask &= 7;
                    break;
                case Canvas.DOWN :
                    inputMask &= 13;
                    break;
                default :
                    break;
            }
        }
    }

    public static byte[] newBitArray(int length) {

        // Rounds up to whole bytes: 23 bits need 3 bytes and 192 bits need 24.
        int byteCount = (length + 7) / 8;
        byte[] bitArray = new byte[byteCount];
        int index = 0;
        while (index < byteCount) {

            bitArray[index++] = 0;
        }
        return bitArray;
    }

    public static boolean setBitInArray(byte[] array, int index, boolean b) {

        // Index 10 is byte 1, bit 2. The old bit is returned before writing, so callers use this
        // as a test-and-set.
        boolean ret = false;
        final int byteIdx = index / 8;
        final int bitIdx = index & 7;
        if ((array[byteIdx] & bitValues[bitIdx]) != 0) {

            ret = true;
        }
        if (b) {

            array[byteIdx] |= bitValues[bitIdx];
        } else {

            array[byteIdx] &= bitClearMasks[bitIdx];
        }

        return ret;
    }

    public static int setFlag(int flags, int index, boolean b) {

        // Callers pass bit indexes 0 to 6 for crystals, charms and puzzle slots.
        if (b) {

            flags |= bitValues[index];
        } else {

            flags &= bitClearMasks[index];
        }
        return flags;
    }

    public static boolean testBit(byte[] array, int index) {

        return (array[index / 8] & bitValues[index & 7]) != 0;
    }

    public static boolean testMaskBit(int mask, int index) {

        return (mask & bitValues[index]) != 0;
    }

    public Canvas getCanvas() {

        return canvas;
    }

    public synchronized void start() {

        // A new thread replaces any previous one, and the old run loop ends after its current
        // frame.
        gameThread = new Thread(this);
        gameThread.start();
        soundPlayer.resume();
        soundPlayer.playSound(9, DeviceBase.SOUND_START);
    }

    public synchronized void startPaused() {

        // Starts the thread already paused, so no frame runs until a key resumes the game.
        paused = true;
        gameThread = new Thread(this);
        gameThread.start();
    }

    public synchronized void stop() {

        // Clearing gameThread ends run after the current frame; it does not interrupt a wait
        // already in progress.
        gameThread = null;
        soundPlayer.stopAll();
    }

    public void onPause() {

        // Pausing more than once stops the sounds only the first time.
        if (!paused) {

            synchronized (this) {

                paused = true;
            }
            soundPlayer.stopAll();
        }
    }

    public void resume() {

        synchronized (this) {

            paused = false;
        }
        soundPlayer.resume();
    }

    // Handle return to main menu
    public void onCommand() {

        // Pauses first so no frame runs while the menu is up; finished tells the menu whether this
        // game is over.
        onPause();
        island.showMainMenu(finished);
    }

    // Encode the game state and write it to the record store
    public synchronized void saveGame() {

        // The old save is cleared before anything is written, so a finished game leaves no save
        // behind.
        SettingsStore.clearSave();

        // A finished game is not saved
        if (finished) {
            return;
        }

        // At most 12 + 21 + 9 + 4 + 4 + 4 + 8 × 14 + 3 + 24 + 1 + 24 + 24 + 9 + 3 + 7 = 261 bytes
        // are used, if writeInt writes 4 bytes and toBytes 13.
        byte[] data = new byte[300];

        int j = 0;
        for (int i = 0; i < 6; ++i) {

            data[j++] = (byte)itemData[i][5];
            data[j++] = (byte)itemData[i][6];
        }

        for (int i = 0; i < 3; ++i) {

            data[j++] = (byte)enemyPaths[i][0];
            data[j++] = (byte)enemyPaths[i][1];
            data[j++] = (byte)enemyPaths[i][2];

            // loadGame skips 4 bytes after each readInt, so writeInt must report 4 for the two to
            // stay aligned.
            j += SettingsStore.writeInt(data, j, enemyPaths[i][3]);
        }
        data[j++] = (byte)enemyPhase;
        data[j++] = (byte)crystalBits;
        data[j++] = (byte)charmBits;
        data[j++] = (byte)crystalsFound;
        data[j++] = (byte)crystalsPlaced;
        data[j++] = (byte)chestsOpened;
        data[j++] = (byte)goldCount;
        data[j++] = (byte)goldBank;
        data[j++] = (byte)heldItem;
        j += SettingsStore.writeInt(data, j, score);
        data[j++] = (byte)lives;
        data[j++] = (byte)energy;
        data[j++] = SettingsStore.boolToByte(dying);
        data[j++] = SettingsStore.boolToByte(itemTaken);
        j += SettingsStore.writeInt(data, j, teleportTimer);

        // A flag byte per slot, then the actor's bytes. loadGame skips 13 bytes per actor, so
        // toBytes must produce 13.
        for (int i = 0; i < 8; ++i) {

            final boolean isNull = actors[i] == null;
            data[j++] = SettingsStore.boolToByte(isNull);
            if (!isNull) {

                final byte[] buf = actors[i].toBytes();
                System.arraycopy(buf, 0, data, j, buf.length);
                j += buf.length;
            }
        }
        data[j++] = SettingsStore.boolToByte(walkFrame);
        data[j++] = (byte)facing;
        data[j++] = (byte)currentRoom;
        System.arraycopy(roomFlags, 0, data, j, 24);
        j += 24;
        data[j++] = (byte)visitCount;
        System.arraycopy(pickedFlags, 0, data, j, 24);
        j += 24;
        System.arraycopy(itemSlots, 0, data, j, 24);
        j += 24;
        System.arraycopy(itemPermutation, 0, data, j, 9);
        j += 9;
        System.arraycopy(activeChests, 0, data, j, 3);
        j += 3;
        System.arraycopy(puzzleState, 0, data, j, 7);
        j += 7;
        // Only the first j bytes are stored, and loadGame compares that length with what it
        // consumes.
        SettingsStore.writeSaveData(data, j);
    }

    // Read the saved game from the record store into member variables
    private boolean loadGame() {
        byte _data[] = new byte[300];
        // Returns the stored length, which the end of this method checks.
        int _dataSize = SettingsStore.readSaveData(_data);

        int j = 0;
        for (int i = 0; i < 6; ++i) {

            itemData[i][5] = _data[j++] & 255;
            itemData[i][6] = _data[j++] & 255;
        }
        for (int i = 0; i < 3; ++i) {

            enemyPaths[i][0] = _data[j++] & 255;
            enemyPaths[i][1] = _data[j++] & 255;
            enemyPaths[i][2] = _data[j++] & 255;
            enemyPaths[i][3] = SettingsStore.readInt(_data, j);
            j += 4;
        }
        enemyPhase = _data[j++];
        crystalBits = _data[j++] & 255;
        charmBits = _data[j++] & 255;
        crystalsFound = _data[j++];
        crystalsPlaced = _data[j++];
        chestsOpened = _data[j++];
        goldCount = _data[j++];
        goldBank = _data[j++];
        heldItem = _data[j++];
        score = SettingsStore.readInt(_data, j);
        j += 4;
        lives = _data[j++];
        energy = _data[j++];
        dying = SettingsStore.byteToBool(_data[j++]);
        itemTaken = SettingsStore.byteToBool(_data[j++]);
        teleportTimer = SettingsStore.readInt(_data, j);
        j += 4;

        for (int i = 0; i < 8; ++i) {

            if (SettingsStore.byteToBool(_data[j++])) {

                actors[i] = null;
            } else {

                // Each saved actor takes 13 bytes, the length saveGame writes from toBytes.
                actors[i] = GameState.fromBytes(_data, j);
                j += 13;
            }
        }
        // player must point at the restored slot 0, since movement and drawing use player.
        player = actors[0];
        walkFrame = SettingsStore.byteToBool(_data[j++]);
        facing = _data[j++];
        currentRoom = _data[j++] & 255;
        System.arraycopy(_data, j, roomFlags, 0, 24);
        j += 24;
        visitCount = _data[j++] & 255;
        System.arraycopy(_data, j, pickedFlags, 0, 24);
        j += 24;
        System.arraycopy(_data, j, itemSlots, 0, 24);
        j += 24;
        System.arraycopy(_data, j, itemPermutation, 0, 9);
        j += 9;
        System.arraycopy(_data, j, activeChests, 0, 3);
        j += 3;
        System.arraycopy(_data, j, puzzleState, 0, 7);
        j += 7;

        // A save can only be restored once
        SettingsStore.clearSave();

        // A length that differs from the bytes consumed rejects the save, and the constructor then
        // throws.
        if (j != _dataSize) {

            return false;
        }
        return true;
    }

}
