/*
 * Runs one game session on a MIDP canvas. Its own thread ticks about every 50 ms, updating the
 * player, creatures, walkers and room contents, then drawing into a 128x128 back buffer that paint
 * copies, centred, onto the canvas. Indoor rooms are 7x7 tile grids decoded bit by bit from
 * mapData. Outdoor levels are an 84x84 tile map built from a 12x12 layout and scrolled through a
 * wrapping region of the back buffer. Key events only set inputMask, pendingSave or paused; screen
 * changes go through pendingScreen so setScreen runs at the start of the next tick, and saveState
 * and restoreState keep one fixed field order.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable for its own game-loop thread and GameListener for keys forwarded from the
 * canvas. Key callbacks only set inputMask, pendingSave or paused, or call exitToMenu; movement,
 * drawing and screen changes all happen inside tick on the game thread.
 */
public class GameScreen implements Runnable, GameListener {
    /**
     * Colours passed to setColor for the level name on screen 6, one per levelIndex 0 to 10.
     */
    private static final int[] levelColors = new int[] {43520, 14526976, 4456652, 16768256, 14548736, 11141375, 255, 11141375, 65280, 65535, 13369344};
    /**
     * Maps levelIndex 0..10 to one of five sheet numbers. setScreen and loadRoom use it to pick
     * the W or S image file and to select the 48-entry block of worldTileTypes that describes that
     * sheet's tiles.
     */
    private static final int[] levelImageIndex = new int[] {0, 1, 2, 3, 3, 4, 2, 4, 0, 0, 1};
    private static final String[] titleLines = new String[] {"Castle Phraktus 2", "", "Escape From", "Phraktus Island", "The full game", "is around ...", "... 8 times", "as large ...", "... with around", "200 locations!"};
    /**
     * Indoor collision masks, read by blocked() at index heldItem + 1, so index 0 applies when
     * nothing is held.
     */
    private static final byte[] headerBytes = new byte[] {-31, -63, -95, 97};
    /**
     * Proportional medium font for headings and the level name; smallFont, set in the static
     * block, is the small size of the same face for the game-over table.
     */
    private static final Font titleFont = Font.getFont(64, 0, 0);
    private static final int titleFontHeight;
    private static final Font smallFont;
    private static final int smallFontHeight;
    private static RecordStore recordStore = null;
    /**
     * Told through finish(gameOver) when exitToMenu leaves this screen.
     */
    private Island island;
    private Canvas canvas;
    private GameCallback callback;
    /**
     * The run loop continues only while this field refers to the thread executing it. stopGame
     * ends the loop by setting it to null, and startGame or resumeGame replace it with a fresh
     * thread.
     */
    private volatile Thread gameThread;
    /**
     * Becomes true on the first tick the canvas is shown. Only after that does a hidden canvas
     * pause the game, so a screen that starts hidden is not paused before it ever ran.
     */
    private boolean started;
    /**
     * Written under the monitor by pauseGame and unpauseGame and read by the run loop without it,
     * hence volatile. A paused loop skips tick but still repaints.
     */
    private volatile boolean paused;
    /**
     * Set by finishGame. After it is set, tick stops world updates and queues the end screens, and
     * saveState writes nothing.
     */
    private boolean gameOver;
    private boolean won;
    /**
     * Whether the final score beat the stored high score; the game-over screen shows it.
     */
    private boolean newHighScore;
    /**
     * Canvas position of the 128x128 play area, centred and clamped to 0 on smaller canvases. A
     * 176x208 canvas gives 24 and 40.
     */
    private int offsetX;
    private int offsetY;
    private Random random;
    /**
     * Persistent 128x128 image of the whole play area: the 112x112 view at top left, the HUD strip
     * below it and the counter column to its right. Each tick redraws only what dirtyFlags or
     * scrolling mark as changed.
     */
    private Image backBuffer;
    private Graphics backGraphics;
    private int viewWidth;
    private int viewHeight;
    /**
     * Created only for canvases without double buffering. Frames are composed here and copied to
     * the screen with a single drawImage.
     */
    private Image offscreenImage;
    private Graphics offscreenGraphics;
    /**
     * -1 blank, 0 indoor room, 1 outdoor scrolling map, 2 game-over statistics, 3 title text, 4
     * panel of collectedMask, 5 panel of secretBits, 6 level name. setScreen holds it at -1 while
     * it swaps images.
     */
    private int screenState;
    /**
     * Set by changeRoom. The next draw only blanks the view and sets redrawAll, and the draw after
     * that repaints the new room.
     */
    private boolean justEntered;
    /**
     * For the tick it is set, paint copies the back buffer for screens 0 and 1 without drawing
     * sprites over it. tick clears it early in every update.
     */
    private boolean redrawAll;
    /**
     * Screen requested during a tick and applied by setScreen at the start of the next one; -1
     * means none.
     */
    private int pendingScreen;
    /**
     * Counts ticks for the health drain in updateWorld, which resets it to 0 each time it drains.
     */
    private int frameCounter;
    /**
     * Ticks since the last setScreen. The timed screens 2 to 5 use it to decide when to redraw and
     * when to move on.
     */
    private int screenTime;
    /**
     * Parts to redraw this tick: 1 the current screen, 2 score, 4 solar charms, 8 health, 16
     * lives, 32 gold, 64 power crystals, 128 held item. Combined values such as 66 (64 + 2) update
     * a counter and the score together. Nothing is drawn in a tick where it is 0.
     */
    private int dirtyFlags;
    /**
     * Image for screens 3 to 5. setScreen loads it and drops it on the next screen change.
     */
    private Image panelImage;
    /**
     * Strip of digit glyphs, 8 pixels wide each, read by drawDigits. It stays null if N.png fails
     * to load.
     */
    private Image digitsImage;
    private int[] spareInts;
    private int[] spareSlots;
    /**
     * Slot 0 holds the common sheet G.png (tiles 8..39) and slot 1 the current level's W or S
     * sheet (tiles from 40).
     */
    private Image[] tileImages;
    /**
     * For each tile index, loadTileSheet records the sheet slot and the pixel offset of that tile
     * inside the sheet. Offsets reach at most 112, so they fit in a byte.
     */
    private byte[] tileImageIndex;
    private byte[] tileOffsetX;
    private byte[] tileOffsetY;
    /**
     * Behaviour flags per tile index. Entries 0..39 come from R.dat; entries from 40 are replaced
     * from worldTileTypes whenever setScreen loads a level sheet.
     */
    private byte[] tileFlags;
    /**
     * Flags for sheet tiles: five 48-entry blocks at 0..239, one per W sheet, then one 20-entry
     * block at 240..259 for the S sheets.
     */
    private byte[] worldTileTypes;
    /**
     * Five 10-byte records for drawInventory. Each holds the source x and y used when its
     * collectedMask bit is set, the source x and y used when it is clear, the clip width and
     * height, then two alternative destination x,y pairs.
     */
    private byte[] labelData;
    /**
     * Seven x,y pairs giving where drawKeyRing places each 32x32 panel cell.
     */
    private byte[] itemData;
    /**
     * The current room's 7x7 tile indices. loadRoom fills them, and collideTile and setupRoomTiles
     * change them.
     */
    private byte[][] tileGrid;
    /**
     * Per-cell lock number set by loadRoom, -1 where a cell has none. collideTile uses it as the
     * bit to set in keyLayout.
     */
    private byte[][] tileGridIds;
    /**
     * Eight stock 7x7 room patterns. A room picks one with its 3-bit layout field and then
     * overrides single cells.
     */
    private byte[][] roomPatterns;
    /**
     * Exit targets of the current room by side and half: 0 and 1 top (left, right), 2 and 3
     * bottom, 4 and 5 left side (upper, lower), 6 and 7 right side.
     */
    private int[] roomLinks;
    /**
     * Scratch link table that turnWalker fills for the room a walker is leaving.
     */
    private int[] linkTargets;
    /**
     * Packed room records: a link header read by readRoomLinks, followed by a bit stream read by
     * readBits.
     */
    private byte[] mapData;
    /**
     * Two bytes per room for 192 rooms: the big-endian offset of that room's record in mapData.
     */
    private byte[] tileTable;
    /**
     * Three bytes per outdoor entry, for currentRoom 192 and up: levelIndex, then the block column
     * and row where the player appears in the 84x84 map.
     */
    private byte[] levelSeeds;
    /**
     * Two 12x12 layouts, for the outdoor levels 9 and 10. Values below 192 are room numbers
     * reached through exits; values from 192 are outdoor cells.
     */
    private byte[][] roomLayouts;
    /**
     * 84x84 tile map built by buildMap for outdoor screens; every setScreen call releases it.
     */
    private byte[] mapBuffer;
    /**
     * Two bytes per room cell 0..191: the room number it appears in, then a packed position with x
     * in the high nibble and y in the low nibble, in tiles.
     */
    private byte[] roomEntries;
    /**
     * Route of the three walkers, four 2-bit steps per byte. That gives 600 steps, of which
     * updateWalkers cycles through 598.
     */
    private byte[] packedAngles;
    /**
     * True once the current view's tiles are in the back buffer. Setting it false makes the next
     * room or outdoor draw repaint the whole 112x112 view instead of only what changed.
     */
    private boolean mapDirty;
    /**
     * Top-left world pixel of the outdoor view.
     */
    private int scrollX;
    private int scrollY;
    /**
     * scrollX and scrollY rounded down to a multiple of 112. World point (wx, wy) is stored in the
     * back buffer at (wx - scrollBaseX, wy - scrollBaseY), taken modulo 112.
     */
    private int scrollBaseX;
    private int scrollBaseY;
    /**
     * Set by the fire key; spawnFromKey consumes it during the next update.
     */
    private boolean pendingSave;
    /**
     * Held directions: 1 up, 2 down, 4 left, 8 right.
     */
    private int inputMask;
    /**
     * 3-bit lock group of the current room, read from its record. With 0, loadRoom numbers no
     * locks; otherwise keyLayout[hasSpecials - 1] stores which locks are open. Group 7 is opened
     * with crystals, the others with gold.
     */
    private int hasSpecials;
    /**
     * 0..8 are indoor levels and 9 and 10 outdoor; it selects sheets, name and colour.
     */
    private int levelIndex;
    /**
     * levelIndex whose sheets were last loaded; a mismatch makes tick show the level name first.
     */
    private int lastScreenIndex;
    /**
     * Time the level-name screen was started, used for its one-second minimum.
     */
    private long lastMoveTime;
    /**
     * Six entries: [0] room, [1] and [2] movement per tick while opening, [3] and [4] velocity
     * given to a player touching it once open, [5] and [6] pixel position, [7] 1 once opened.
     */
    private int[][] doorData;
    /**
     * Three walkers: [0] room, [1] and [2] position in that room, [3] step index into
     * packedAngles. -1 means it was turned into a crystal, -2 that the crystal was collected.
     */
    private int[][] walkers;
    /**
     * Sub-step counter 0..7; walkers turn and take the next route step when it is 7.
     */
    private int walkerPhase;
    /**
     * Bits set by collected power crystals at their keyPermutation value; drawKeyRing shows them.
     */
    private int secretBits;
    /**
     * Five bits set by solar charms in random order. 31 means all five, which lets projectiles hit
     * walkers and changes the projectile frame.
     */
    private int collectedMask;
    private int powerCrystals;
    /**
     * Crystal locks opened, so powerCrystals - keysUsed crystals are still available.
     */
    private int keysUsed;
    private int solarCharms;
    private int goldCount;
    /**
     * Gold spent on locks, kept so the game-over gold percentage still counts it.
     */
    private int goldPending;
    /**
     * -1 when empty, otherwise item kind 0..2 from itemPermutation. The HUD shows it as tile 35 +
     * heldItem.
     */
    private int heldItem;
    private int score;
    private int lives;
    /**
     * Starts at 64, the cap for healing; drawHud splits it into three bars.
     */
    private int health;
    /**
     * True while the death animation plays.
     */
    private boolean gameOverFlag;
    /**
     * Set after an item swap and kept while the player still touches an item, so standing on one
     * does not swap every tick.
     */
    private boolean carryingFlag;
    /**
     * 0 normally; from 1 it counts the ticks of the ending sequence up to 250.
     */
    private int unlockTimer;
    /**
     * Slot 0 is the player, 1 and 2 projectiles, 3 to 5 doors, walkers and wandering creatures,
     * and 6 and 7 room pickups.
     */
    private Sprite[] sprites;
    private Sprite player;
    /**
     * Alternates each tick the player moves, selecting the second walking frame.
     */
    private boolean diagonalFlag;
    /**
     * 0 down, 1 up, 2 right, 3 left; it picks the player frame and the projectile direction.
     */
    private int facing;
    /**
     * Rooms are 0..191; values from 192 are outdoor entries into levelSeeds.
     */
    private int currentRoom;
    /**
     * One bit per room, set on its first entry.
     */
    private byte[] stateBlockA;
    /**
     * Counts rooms entered for the first time. The game ends as won at 25, and the exploration
     * percentage is based on it.
     */
    private int deathCount;
    /**
     * One bit per room cell 0..191, set when its object is taken so it does not spawn again.
     */
    private byte[] collectedRoomBits;
    /**
     * Item kind 0..2 for each of the 24 item cells 168..191.
     */
    private byte[] itemPermutation;
    /**
     * Shuffled values 0..8 for cells 0..8. Below 7 the cell spawns a crystal whose value is its
     * secretBits bit; otherwise it spawns frame 31.
     */
    private byte[] keyPermutation;
    /**
     * 23 bits for cells 9..31; only cells with a set bit spawn.
     */
    private byte[] doorOrder;
    /**
     * Open-lock bits for each of the seven lock groups.
     */
    private byte[] keyLayout;
    /**
     * bitMasks[i] is 1 << i as a byte, and clearMasks[i] is its complement.
     */
    private static final byte[] bitMasks;
    private static final byte[] clearMasks;

    /**
     * Builds all tables and loads R.dat and the images. It then either restores the saved game
     * (resume) or deals out a new one, and finally prepares the first screen. Throws
     * IllegalStateException when the resources or the saved game cannot be read.
     */
    public GameScreen(Island island, GameCallback callback, Canvas container, boolean resume) throws IllegalStateException {
        this.gameThread = null;
        this.started = false;
        this.paused = false;
        this.gameOver = false;
        this.won = false;
        this.newHighScore = false;
        this.random = new Random();
        this.offscreenImage = null;
        this.offscreenGraphics = null;
        this.screenState = 0;
        this.justEntered = false;
        this.redrawAll = false;
        this.pendingScreen = -1;
        this.frameCounter = 0;
        this.screenTime = 0;
        this.dirtyFlags = 0;
        this.panelImage = null;
        this.digitsImage = null;
        this.spareInts = new int[8];
        this.spareSlots = new int[8];
        this.tileImages = new Image[2];
        this.tileImageIndex = new byte[88];
        this.tileOffsetX = new byte[88];
        this.tileOffsetY = new byte[88];
        this.tileFlags = new byte[88];
        this.worldTileTypes = new byte[260];
        this.labelData = new byte[50];
        this.itemData = new byte[14];
        this.mapBuffer = null;
        this.mapDirty = false;
        this.pendingSave = false;
        this.inputMask = 0;
        this.hasSpecials = 0;
        this.levelIndex = 0;
        this.lastScreenIndex = -1;
        this.walkerPhase = 0;
        this.secretBits = 0;
        this.collectedMask = 0;
        this.powerCrystals = 0;
        this.keysUsed = 0;
        this.solarCharms = 0;
        this.goldCount = 0;
        this.goldPending = 0;
        this.heldItem = -1;
        this.score = 0;
        this.lives = 3;
        this.health = 64;
        this.gameOverFlag = false;
        this.carryingFlag = false;
        this.unlockTimer = 0;
        this.sprites = new Sprite[8];
        this.diagonalFlag = false;
        this.facing = 0;
        this.currentRoom = 23;
        this.deathCount = 0;
        this.island = island;
        this.callback = callback;
        this.canvas = container;
        // Canvases without double buffering get a private image so paint can compose frames off
        // screen.
        if (!container.isDoubleBuffered()) {
            this.offscreenImage = Image.createImage(128, 128);
            this.offscreenGraphics = this.offscreenImage.getGraphics();
        }

        // A 240x320 canvas gives offsets 56 and 96; a canvas narrower than 128 gives 0.
        this.offsetX = (container.getWidth() - 128) / 2;
        this.offsetY = (container.getHeight() - 128) / 2;
        if (this.offsetX < 0) {
            this.offsetX = 0;
        }
        if (this.offsetY < 0) {
            this.offsetY = 0;
        }

        this.viewWidth = container.getWidth();
        if (this.viewWidth > 128) {
            this.viewWidth = 128;
        }
        this.viewHeight = container.getHeight();
        if (this.viewHeight > 128) {
            this.viewHeight = 128;
        }
        // Filled black so the first copies show black before any tile is drawn.
        this.backBuffer = Image.createImage(128, 128);
        this.backGraphics = this.backBuffer.getGraphics();
        this.backGraphics.setColor(0);
        this.backGraphics.fillRect(0, 0, 128, 128);

        int i;
        // Columns 0..6 come from R.dat; column 7 is the open flag.
        this.doorData = new int[6][];
        for(i = 0; i < 6; ++i) {
            this.doorData[i] = new int[8];
        }

        // Walkers start in room 0 at (48, 48) at step 0, before the new-game code advances them.
        this.walkers = new int[3][];
        for(i = 0; i < 3; ++i) {
            this.walkers[i] = new int[4];
            this.walkers[i][0] = 0;
            this.walkers[i][1] = 48;
            this.walkers[i][2] = 48;
            this.walkers[i][3] = 0;
        }

        this.tileGrid = new byte[7][];
        this.tileGridIds = new byte[7][];
        for(i = 0; i < 7; ++i) {
            this.tileGrid[i] = new byte[7];
            this.tileGridIds[i] = new byte[7];
        }

        this.roomLinks = new int[8];
        this.linkTargets = new int[8];
        this.roomPatterns = new byte[8][];
        for(i = 0; i < 8; ++i) {
            this.roomPatterns[i] = new byte[49];
        }

        // These sizes match the byte counts loadResources reads, in the same order.
        this.mapData = new byte[5317];
        this.tileTable = new byte[384];
        this.levelSeeds = new byte[48];
        this.roomLayouts = new byte[2][];
        for(i = 0; i < 2; ++i) {
            this.roomLayouts[i] = new byte[144];
        }

        this.roomEntries = new byte[384];
        this.itemPermutation = new byte[24];
        this.keyPermutation = new byte[9];
        // (23 + 7) / 8 = 3 bytes and 192 bits = 24 bytes, the sizes saveState copies.
        this.doorOrder = newBitArray(23);
        this.keyLayout = new byte[7];
        this.stateBlockA = newBitArray(192);
        this.collectedRoomBits = newBitArray(192);
        this.packedAngles = new byte[150];

        // A missing or short R.dat aborts construction.
        try {
            this.loadResources();
        } catch (IOException e) {
            throw new IllegalStateException("Resources not loaded");
        }

        this.loadNumberImage();

        for(i = 0; i < 8; ++i) {
            this.sprites[i] = null;
        }

        // The player starts at (48, 48) with frame 8, facing down.
        this.sprites[0] = this.player = new Sprite(48, 48, 8);
        if (resume) {
            // The restored fields replace the defaults set above; a length mismatch rejects the
            // save.
            if (!this.restoreState()) {
                throw new IllegalStateException("Invalid saved game");
            }
        } else {
            // New game: every door starts closed.
            for(i = 0; i < 6; ++i) {
                this.doorData[i][7] = 0;
            }

            // Spreads the three walkers along the route: with a random start s below 199 they
            // advance s, s + 199 and s + 398 steps, 16 pixels each. With s = 10 they start at
            // steps 10, 209 and 408.
            int spacing = 199;
            int baseOffset = this.randomBelow(spacing);

            for(i = 0; i < 3; ++i) {
                this.advanceWalker(i, baseOffset + i * spacing);
            }

            // The 24 item cells get kinds 0, 1, 2 repeated, eight of each, and a Fisher–Yates
            // shuffle then mixes them.
            for(i = 0; i < 24; ++i) {
                this.itemPermutation[i] = (byte)(i % 3);
            }

            for(i = 0; i < 23; ++i) {
                int other = i + this.randomBelow(24 - i);
                byte tmp = this.itemPermutation[other];
                this.itemPermutation[other] = this.itemPermutation[i];
                this.itemPermutation[i] = tmp;
            }

            for(i = 0; i < 9; ++i) {
                this.keyPermutation[i] = (byte)i;
            }

            // Positions 0..2 only swap with positions below 7, so they keep values below 7 and
            // spawn as crystals; later positions swap across all nine.
            for(i = 0; i < 8; ++i) {
                int other = i + (i < 3 ? this.randomBelow(7 - i) : this.randomBelow(9 - i));
                byte tmp = this.keyPermutation[other];
                this.keyPermutation[other] = this.keyPermutation[i];
                this.keyPermutation[i] = tmp;
            }

            // Sets five consecutive bits from a random start, wrapping past 22; start 20 sets bits
            // 20, 21, 22, 0 and 1.
            int doorStart = this.randomBelow(23);

            for(int n = 0; n < 5; ++n) {
                setBit(this.doorOrder, doorStart, true);
                doorStart = (doorStart + 1) % 23;
            }

            // No locks are open in any group.
            i = 0;

            while(i < 7) {
                this.keyLayout[i++] = 0;
            }
        }

        // setScreen(-1) loads the common sheet, and dirtyFlags 255 marks every HUD part for the
        // first draw.
        this.screenState = -1;
        this.dirtyFlags = 255;
        this.setScreen(this.screenState);
        if (resume) {
            // A saved indoor room is decoded and resumes on screen 0. An outdoor entry takes its
            // level from levelSeeds and builds the map through setScreen(1). drawCurrent fills the
            // back buffer right away.
            if (this.currentRoom < 192) {
                this.loadRoom();
                this.setScreen(0);
            } else {
                this.levelIndex = this.levelSeeds[(this.currentRoom - 192) * 3];
                this.setScreen(1);
            }

            this.drawCurrent();
        } else {
            // A new game starts in room 23; tick then notices the new level and shows its name
            // first.
            this.enterRoom();
        }

    }

    /**
     * Fills bs[0..length) from the stream, looping because read may deliver fewer bytes than
     * requested. End of stream raises IOException.
     */
    private void readFully(DataInputStream stream, byte[] bs, int length) throws IOException {
        int count = 0;

        while(count < length) {
            int read = stream.read(bs, count, length - count);
            count += read;
            if (read == -1) {
                throw new IOException("Error reading room data");
            }
        }

    }

    /**
     * Reads R.dat in a fixed order: label records, panel positions, door table, common tile flags,
     * sheet flags, outdoor entries, outdoor layouts, room cells, room patterns, room records, room
     * offsets, then the walker route. The file layout and these byte counts must change together.
     */
    private void loadResources() throws IOException {
        InputStream resource = this.getClass().getResourceAsStream("/R.dat");
        if (resource == null) {
            throw new IOException("Resource data not found");
        } else {
            DataInputStream stream = new DataInputStream(resource);
            this.readFully(stream, this.labelData, 50);
            this.readFully(stream, this.itemData, 14);
            byte[] row = new byte[7];

            int j;
            int i;
            for(i = 0; i < 6; ++i) {
                this.readFully(stream, row, 7);

                for(j = 0; j < 7; ++j) {
                    this.doorData[i][j] = row[j];
                }

                // The room number is read unsigned, and the stored tile coordinates become pixel
                // positions: column 3 gives x 52 and row 2 gives y 40.
                this.doorData[i][0] &= 255;
                this.doorData[i][5] = (this.doorData[i][5] & 255) * 16 + 4;
                this.doorData[i][6] = (this.doorData[i][6] & 255) * 16 + 8;
            }

            // Only the common tiles 0..39 have fixed flags; entries 40..87 come from
            // worldTileTypes.
            this.readFully(stream, this.tileFlags, 40);
            this.readFully(stream, this.worldTileTypes, 260);
            this.readFully(stream, this.levelSeeds, 48);

            for(i = 0; i < 2; ++i) {
                this.readFully(stream, this.roomLayouts[i], 144);
            }

            this.readFully(stream, this.roomEntries, 384);

            for(i = 0; i < 8; ++i) {
                this.readFully(stream, this.roomPatterns[i], 49);
            }

            this.readFully(stream, this.mapData, 5317);
            this.readFully(stream, this.tileTable, 384);
            this.readFully(stream, this.packedAngles, this.packedAngles.length);
            stream.close();
        }
    }

    /**
     * On failure digitsImage stays null.
     */
    private void loadNumberImage() {
        try {
            this.digitsImage = Image.createImage("/N.png");
        } catch (IOException e) {
        }

    }

    /**
     * Loads a sheet into a slot and records, for each tile from firstTile in reading order, its
     * slot and its offset in the sheet. For the W sheet with firstTile 40 and 8 columns, tile 49
     * is column 1, row 1, offset (16, 16). A failed load leaves the slot null.
     */
    private void loadTileSheet(String sheetPath, int slot, int firstTile, int cols, int rows) {
        try {
            this.tileImages[slot] = Image.createImage(sheetPath);
            int tile = firstTile;

            for(int row = 0; row < rows; ++row) {
                for(int col = 0; col < cols; ++col) {
                    this.tileImageIndex[tile] = (byte)slot;
                    this.tileOffsetX[tile] = (byte)(col * 16);
                    this.tileOffsetY[tile] = (byte)(row * 16);
                    ++tile;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            this.tileImages[slot] = null;
        }

    }

    /**
     * Scales the low 16 random bits to 0..bound-1 by multiplying and shifting right 16. Bits 32768
     * with bound 199 give 32768 * 199 >> 16 = 99. bound must be positive and small enough that
     * 65535 * bound fits in an int.
     */
    private int randomBelow(int bound) {
        return (this.random.nextInt() & '\uffff') * bound >> 16;
    }

    /**
     * Switches screens. It frees images the new screen does not need, loads its sheets or panel
     * and, for outdoor levels, rebuilds mapBuffer. screenState stays -1 while loading, and
     * screenTime restarts at 0.
     */
    public void setScreen(int screen) {
        this.screenState = -1;
        this.panelImage = null;
        // Screens 0, 1, 2 and 6 draw HUD or statistics icons from the common sheet, so they keep
        // slot 0; other screens drop it.
        if (screen != 0 && screen != 1 && screen != 2 && screen != 6) {
            this.tileImages[0] = null;
        }

        this.tileImages[1] = null;
        this.mapBuffer = null;
        // Requests collection after the old images and map are released and before new ones are
        // created.
        System.gc();
        if (screen == -1) {
            this.loadTileSheet("/G.png", 0, 8, 8, 4);
        } else if (screen == 0) {
            if (this.tileImages[0] == null) {
                this.loadTileSheet("/G.png", 0, 8, 8, 4);
            }

            int levelImage = levelImageIndex[this.levelIndex];
            this.loadTileSheet("/W" + levelImage + ".png", 1, 40, 8, 6);
            // Copies this sheet's 48 flags to tileFlags 40..87; sheet 3, for example, takes
            // worldTileTypes 144..191.
            System.arraycopy(this.worldTileTypes, levelImage * 48, this.tileFlags, 40, 48);
            this.lastScreenIndex = this.levelIndex;
        } else if (screen == 1) {
            if (this.tileImages[0] == null) {
                this.loadTileSheet("/G.png", 0, 8, 8, 4);
            }

            int levelImage = levelImageIndex[this.levelIndex];
            this.loadTileSheet("/S" + levelImage + ".png", 1, 40, 4, 5);
            // All outdoor sheets share the single 20-entry flag block at 240.
            System.arraycopy(this.worldTileTypes, 240, this.tileFlags, 40, 20);
            // mapBuffer was released above, so the outdoor map is rebuilt every time screen 1 is
            // entered.
            this.buildMap();
            this.lastScreenIndex = this.levelIndex;
        } else if (screen == 2) {
            if (this.tileImages[0] == null) {
                this.loadTileSheet("/G.png", 0, 8, 8, 4);
            }
        } else if (screen == 3) {
            try {
                this.panelImage = Image.createImage("/C.png");
            } catch (IOException e) {
            }
        } else if (screen == 4) {
            try {
                this.panelImage = Image.createImage("/SC.png");
            } catch (IOException e) {
            }
        } else if (screen == 5) {
            try {
                this.panelImage = Image.createImage("/PC.png");
            } catch (IOException e) {
            }
        }

        this.screenState = screen;
        this.screenTime = 0;
    }

    /**
     * Builds mapBuffer by turning each cell of the 12x12 layout into a 7x7 block of tiles, giving
     * an 84x84 map with row stride 84. levelIndex must be 9 or 10, which selects layout 0 or 1.
     */
    private void buildMap() {
        this.mapBuffer = new byte[7056];
        int layout = this.levelIndex - 9;
        int seed = 0;
        int cellIdx = 0;

        for(int blockRow = 0; blockRow < 12; ++blockRow) {
            for(int blockCol = 0; blockCol < 12; ++blockCol) {
                int cell = this.roomLayouts[layout][cellIdx] & 255;
                // Cells below 192 are rooms rather than outdoor ground and become tile 0, which
                // drawing fills with black.
                boolean solid = cell < 192;
                int outY = blockRow * 7;

                for(int py = 0; py < 7; ++py) {
                    int outX = blockCol * 7;

                    for(int px = 0; px < 7; ++px) {
                        int tile = solid ? 0 : 1;
                        // In a ground cell, bits 8, 4, 2 and 1 close the top, bottom, left and
                        // right sides. A clear bit opens a three-tile floor passage to that edge;
                        // a set bit places a wall tile on that side of the central 3x3 floor. With
                        // all four bits set the block stays tile 1.
                        if (!solid && (cell & 15) != 15) {
                            if (py >= 2 && py < 5 && px >= 2 && px < 5) {
                                tile = 40;
                            } else {
                                if ((cell & 8) == 0) {
                                    if (py < 2 && px >= 2 && px < 5) {
                                        tile = 40;
                                    } else if (py == 0) {
                                        if (px == 1) {
                                            tile = 46;
                                        } else if (px == 5) {
                                            tile = 47;
                                        }
                                    }
                                } else if (py == 1 && px >= 2 && px < 5) {
                                    tile = 44;
                                }

                                if ((cell & 4) == 0) {
                                    if (py >= 5 && px >= 2 && px < 5) {
                                        tile = 40;
                                    } else if (py == 6) {
                                        if (px == 1) {
                                            tile = 46;
                                        } else if (px == 5) {
                                            tile = 47;
                                        }
                                    }
                                } else if (py == 5 && px >= 2 && px < 5) {
                                    tile = 45;
                                }

                                if ((cell & 2) == 0) {
                                    if (px < 2 && py >= 2 && py < 5) {
                                        tile = 40;
                                    } else if (px == 0) {
                                        if (py == 1) {
                                            tile = 44;
                                        } else if (py == 5) {
                                            tile = 45;
                                        }
                                    }
                                } else if (px == 1 && py >= 2 && py < 5) {
                                    tile = 46;
                                }

                                if ((cell & 1) == 0) {
                                    if (px >= 5 && py >= 2 && py < 5) {
                                        tile = 40;
                                    } else if (px == 6) {
                                        if (py == 1) {
                                            tile = 44;
                                        } else if (py == 5) {
                                            tile = 45;
                                        }
                                    }
                                } else if (px == 5 && py >= 2 && py < 5) {
                                    tile = 47;
                                }

                                // Corners of the central square take a tile chosen by which
                                // adjacent sides are open: top-left with both top and left open is
                                // 52, with only left open it is 44.
                                if (py == 1) {
                                    if (px == 1) {
                                        if ((cell & 10) == 0) {
                                            tile = 52;
                                        } else if ((cell & 8) == 0) {
                                            tile = 46;
                                        } else if ((cell & 2) == 0) {
                                            tile = 44;
                                        } else {
                                            tile = 48;
                                        }
                                    } else if (px == 3 && (cell & 16) != 0) {
                                        if (blockRow > 0 && (this.roomLayouts[layout][cellIdx - 12] & 255) < 192) {
                                            tile = 56;
                                        }
                                    } else if (px == 5) {
                                        if ((cell & 9) == 0) {
                                            tile = 53;
                                        } else if ((cell & 8) == 0) {
                                            tile = 47;
                                        } else if ((cell & 1) == 0) {
                                            tile = 44;
                                        } else {
                                            tile = 49;
                                        }
                                    }
                                } else if (py == 3 && (cell & 16) != 0) {
                                    if (px == 1) {
                                        if (blockCol > 0 && (this.roomLayouts[layout][cellIdx - 1] & 255) < 192) {
                                            tile = 58;
                                        }
                                    } else if (px == 5 && blockCol < 11 && (this.roomLayouts[layout][cellIdx + 1] & 255) < 192) {
                                        tile = 59;
                                    }
                                } else if (py == 5) {
                                    if (px == 1) {
                                        if ((cell & 6) == 0) {
                                            tile = 54;
                                        } else if ((cell & 4) == 0) {
                                            tile = 46;
                                        } else if ((cell & 2) == 0) {
                                            tile = 45;
                                        } else {
                                            tile = 50;
                                        }
                                    } else if (px == 3 && (cell & 16) != 0) {
                                        if (blockRow < 11 && (this.roomLayouts[layout][cellIdx + 12] & 255) < 192) {
                                            tile = 57;
                                        }
                                    } else if (px == 5) {
                                        if ((cell & 5) == 0) {
                                            tile = 55;
                                        } else if ((cell & 4) == 0) {
                                            tile = 47;
                                        } else if ((cell & 1) == 0) {
                                            tile = 45;
                                        } else {
                                            tile = 51;
                                        }
                                    }
                                }
                            }
                        }

                        // Varies plain floor using a count of floor tiles across the whole map:
                        // counts 0 and 16 give 43, 8 gives 42, 4 and 12 give 41, and the rest stay
                        // 40.
                        if (tile == 40) {
                            if ((seed & 3) == 0) {
                                ++tile;
                                if ((seed & 7) == 0) {
                                    ++tile;
                                    if ((seed & 15) == 0) {
                                        ++tile;
                                    }
                                }
                            }

                            ++seed;
                        }

                        // outY and outX are tile coordinates; conversion to pixels happens when
                        // drawing.
                        this.mapBuffer[outY * 84 + outX] = (byte)tile;
                        ++outX;
                    }

                    ++outY;
                }

                ++cellIdx;
            }
        }

    }

    /**
     * Copies the prepared back buffer onto the canvas at (offsetX, offsetY). Screens 0 and 1 also
     * draw sprites over it unless redrawAll is set; other screens are a plain copy.
     */
    public void paint(Graphics graphics) {
        // When the repaint region extends outside the 128x128 area, the four margins around it are
        // filled black.
        if (graphics.getClipX() < this.offsetX || graphics.getClipX() + graphics.getClipWidth() > 128 + this.offsetX || graphics.getClipY() < this.offsetY || graphics.getClipY() + graphics.getClipHeight() > 128 + this.offsetY) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.offsetX, this.canvas.getHeight());
            graphics.fillRect(128 + this.offsetX, 0, this.offsetX, this.canvas.getHeight());
            graphics.fillRect(this.offsetX, 0, 128, this.offsetY);
            graphics.fillRect(this.offsetX, 128 + this.offsetY, 128, this.offsetY);
        }

        if (this.screenState == 0) {
            // The translation lets paintFrame and paintScrolled work in play-area coordinates.
            graphics.translate(this.offsetX, this.offsetY);
            if (this.redrawAll) {
                graphics.drawImage(this.backBuffer, 0, 0, 20);
            } else {
                this.paintFrame(graphics);
            }

            graphics.translate(-this.offsetX, -this.offsetY);
        } else if (this.screenState == 1) {
            graphics.translate(this.offsetX, this.offsetY);
            if (this.redrawAll) {
                graphics.drawImage(this.backBuffer, 0, 0, 20);
            } else {
                this.paintScrolled(graphics);
            }

            graphics.translate(-this.offsetX, -this.offsetY);
        } else {
            graphics.drawImage(this.backBuffer, this.offsetX, this.offsetY, 20);
        }

    }

    /**
     * Draws one 16x16 tile into the back buffer at (x, y), clipping to the tile so only its part
     * of the sheet shows. Tiles 0..7 have no image and are filled with the current colour.
     */
    private void drawMapTile(int tile, int x, int y) {
        this.backGraphics.setClip(x, y, 16, 16);
        if (tile < 8) {
            this.backGraphics.fillRect(x, y, 16, 16);
        } else {
            // Anchor 20 is TOP|LEFT; the sheet is shifted left and up by the tile's offset.
            this.backGraphics.drawImage(this.tileImages[this.tileImageIndex[tile]], x - this.tileOffsetX[tile], y - this.tileOffsetY[tile], 20);
        }

    }

    private void drawTileAt(Graphics graphics, int tile, int x, int y) {
        graphics.setClip(x, y, 16, 16);
        graphics.drawImage(this.tileImages[this.tileImageIndex[tile]], x - this.tileOffsetX[tile], y - this.tileOffsetY[tile], 20);
    }

    /**
     * Draws a sprite only when it overlaps the 112x112 view, and clips it to that view so it stays
     * off the HUD.
     */
    private void drawTileClipped(Graphics graphics, int tile, int x, int y) {
        if (x > -16 && x < 112 && y > -16 && y < 112) {
            graphics.setClip(x, y, 16, 16);
            graphics.clipRect(0, 0, 112, 112);
            graphics.drawImage(this.tileImages[this.tileImageIndex[tile]], x - this.tileOffsetX[tile], y - this.tileOffsetY[tile], 20);
        }

    }

    /**
     * Draws value in decimal, 8 pixels per digit, by clipping an 8x12 window and shifting the
     * digit strip left by digit * 8. A character that is not a digit, such as a minus sign, leaves
     * a gap.
     */
    private void drawDigits(int value, int x, int y) {
        String s = Integer.toString(value);

        for(int idx = 0; idx < s.length(); ++idx) {
            int digit = "0123456789".indexOf(s.charAt(idx));
            if (digit >= 0) {
                this.backGraphics.setClip(x, y, 8, 12);
                this.backGraphics.drawImage(this.digitsImage, x - digit * 8, y, 20);
            }

            x += 8;
        }

    }

    /**
     * Redraws only the HUD boxes whose dirtyFlags bits are set, clearing each to the current
     * colour first. Score sits bottom left and lives and health along the bottom; crystals, solar
     * charms, gold and the held item run down the right column.
     */
    private void drawHud() {
        int hp;
        if ((this.dirtyFlags & 2) != 0) {
            this.backGraphics.setClip(0, 112, 48, 16);
            this.backGraphics.fillRect(0, 112, 48, 16);
            this.drawDigits(this.score, 1, 114);
        }

        if ((this.dirtyFlags & 8) != 0) {
            this.backGraphics.setClip(80, 112, 48, 16);
            this.backGraphics.fillRect(80, 112, 48, 16);
            hp = this.health;
            // Health fills three 8-pixel bars from left to right at 0.75 pixel per point: 0..16 in
            // the first, 16..32 in the second and 32..64 in the third. Health 40 draws widths 12,
            // 12 and 6.
            if (hp >= 32) {
                this.backGraphics.setColor(65280);
                this.backGraphics.fillRect(104, 116, (hp - 32) * 48 / 64, 8);
                hp = 32;
            }

            if (hp >= 16) {
                this.backGraphics.setColor(16776960);
                this.backGraphics.fillRect(92, 116, (hp - 16) * 48 / 64, 8);
                hp = 16;
            }

            if (hp > 0) {
                this.backGraphics.setColor(16711680);
                this.backGraphics.fillRect(80, 116, hp * 48 / 64, 8);
            }

            // Restores black for the fills that follow.
            this.backGraphics.setColor(0);
        }

        if ((this.dirtyFlags & 16) != 0) {
            this.backGraphics.setClip(48, 112, 32, 16);
            this.backGraphics.fillRect(48, 112, 32, 16);
            this.drawMapTile(31, 48, 112);
            this.drawDigits(this.lives, 64, 114);
        }

        if ((this.dirtyFlags & 64) != 0) {
            this.backGraphics.setClip(112, 0, 16, 32);
            this.backGraphics.fillRect(112, 0, 16, 32);
            this.drawMapTile(16, 112, 1);
            this.drawDigits(this.powerCrystals, 116, 18);
        }

        if ((this.dirtyFlags & 4) != 0) {
            this.backGraphics.setClip(112, 32, 16, 32);
            this.backGraphics.fillRect(112, 32, 16, 32);
            this.drawMapTile(39, 112, 33);
            this.drawDigits(this.solarCharms, 116, 50);
        }

        if ((this.dirtyFlags & 32) != 0) {
            this.backGraphics.setClip(112, 64, 16, 32);
            this.backGraphics.fillRect(112, 64, 16, 32);
            this.drawMapTile(19, 112, 65);
            // Gold below 10 is indented 4 pixels; two digits need the full 16-pixel column.
            hp = this.goldCount < 10 ? 116 : 112;
            this.drawDigits(this.goldCount, hp, 82);
        }

        if ((this.dirtyFlags & 128) != 0) {
            this.backGraphics.setClip(112, 96, 16, 16);
            this.backGraphics.fillRect(112, 96, 16, 16);
            if (this.heldItem >= 0) {
                this.drawMapTile(35 + this.heldItem, 112, 97);
            }
        }

    }

    /**
     * Composes a room frame: the back buffer, then sprites from slot 7 down to 0 so the player in
     * slot 0 ends up on top. Uses the offscreen image when the canvas is not double-buffered.
     */
    public void paintFrame(Graphics graphics) {
        Graphics target = this.offscreenGraphics == null ? graphics : this.offscreenGraphics;
        target.drawImage(this.backBuffer, 0, 0, 20);
        int i = 8;

        while(--i >= 0) {
            Sprite sprite = this.sprites[i];
            if (sprite != null) {
                this.drawTileAt(target, sprite.frame, sprite.x, sprite.y);
            }
        }

        if (this.offscreenGraphics != null) {
            graphics.drawImage(this.offscreenImage, 0, 0, 20);
            // Resets the clip left by the last sprite draw on the reused offscreen Graphics.
            this.offscreenGraphics.setClip(0, 0, 128, 128);
        }

    }

    /**
     * Indoor view: repaints all 49 room tiles only when mapDirty is false, then the HUD parts
     * marked dirty.
     */
    private void drawRoomView() {
        if (!this.mapDirty) {
            for(int row = 0; row < 7; ++row) {
                for(int col = 0; col < 7; ++col) {
                    this.drawMapTile(this.tileGrid[row][col], col * 16, row * 16);
                }
            }

            this.mapDirty = true;
        }

        this.drawHud();
    }

    /**
     * Outdoor frame. The back buffer's 112x112 view is a ring whose seam sits at (dx, dy), the
     * view's offset inside its 112-pixel block, so it is copied in up to four pieces that undo the
     * wrap. Sprites are then drawn at their world position minus the scroll.
     */
    public void paintScrolled(Graphics graphics) {
        Graphics target = this.offscreenGraphics == null ? graphics : this.offscreenGraphics;
        // The HUD column and bottom strip are outside the ring and are copied straight.
        target.setClip(112, 0, 16, 112);
        target.drawImage(this.backBuffer, 0, 0, 20);
        target.setClip(0, 112, 128, 16);
        target.drawImage(this.backBuffer, 0, 0, 20);
        int dx = this.scrollX - this.scrollBaseX;
        int dy = this.scrollY - this.scrollBaseY;
        // With dx 30 and dy 0, buffer columns 30..111 land on screen 0..81 and columns 0..29 on
        // 82..111.
        if (dx > 0) {
            if (dy > 0) {
                target.setClip(0, 0, 112 - dx, 112 - dy);
                target.drawImage(this.backBuffer, -dx, -dy, 20);
                target.setClip(112 - dx, 0, dx, 112 - dy);
                target.drawImage(this.backBuffer, 112 - dx, -dy, 20);
                target.setClip(0, 112 - dy, 112 - dx, dy);
                target.drawImage(this.backBuffer, -dx, 112 - dy, 20);
                target.setClip(112 - dx, 112 - dy, dx, dy);
                target.drawImage(this.backBuffer, 112 - dx, 112 - dy, 20);
            } else {
                target.setClip(0, 0, 112 - dx, 112);
                target.drawImage(this.backBuffer, -dx, 0, 20);
                target.setClip(112 - dx, 0, dx, 112);
                target.drawImage(this.backBuffer, 112 - dx, 0, 20);
            }
        } else if (dy > 0) {
            target.setClip(0, 0, 112, 112 - dy);
            target.drawImage(this.backBuffer, 0, -dy, 20);
            target.setClip(0, 112 - dy, 112, dy);
            target.drawImage(this.backBuffer, 0, 112 - dy, 20);
        } else {
            target.setClip(0, 0, 112, 112);
            target.drawImage(this.backBuffer, 0, 0, 20);
        }

        int i = 8;

        while(--i >= 0) {
            Sprite sprite = this.sprites[i];
            if (sprite != null) {
                this.drawTileClipped(target, sprite.frame, sprite.x - this.scrollX, sprite.y - this.scrollY);
            }
        }

        if (this.offscreenGraphics != null) {
            graphics.drawImage(this.offscreenImage, 0, 0, 20);
            this.offscreenGraphics.setClip(0, 0, 128, 128);
        }

    }

    /**
     * Repaints one rectangle of the ring from mapBuffer, working in 16-pixel cells clipped to the
     * rectangle. srcX and srcY are ring coordinates, dstX and dstY the matching world pixel, and
     * width and height the size. The caller keeps the rectangle from crossing the ring's edge.
     */
    private void drawScrollChunk(int srcX, int srcY, int dstX, int dstY, int width, int height) {
        int startX = 16 * (srcX / 16);
        int startY = 16 * (srcY / 16);
        // Converts the world x of the first 16-aligned cell to a map column. Buffer blocks start
        // at multiples of 112, so buffer and world cell boundaries line up.
        int tileX0 = (128 + dstX + startX - srcX) / 16 - 8;
        int tileY0 = (128 + dstY + startY - srcY) / 16 - 8;
        int mapX = tileX0;
        int endX = srcX + width;
        int endY = srcY + height;

        for(int screenY = startY; screenY < endY; screenY += 16) {
            int tx = mapX;
            int clipTop = screenY < srcY ? srcY : screenY;
            int clipBottom = screenY + 16 <= endY ? screenY + 16 : endY;

            for(int screenX = startX; screenX < endX; screenX += 16) {
                int clipLeft = screenX < srcX ? srcX : screenX;
                int clipRight = screenX + 16 <= endX ? screenX + 16 : endX;
                this.backGraphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                // Cells outside the 84x84 map are filled with the current colour.
                if (tx >= 0 && tx < 84 && tileY0 >= 0 && tileY0 < 84) {
                    byte tile = this.mapBuffer[tileY0 * 84 + tx];
                    if (tile < 8) {
                        this.backGraphics.fillRect(screenX, screenY, 16, 16);
                    } else {
                        this.backGraphics.drawImage(this.tileImages[this.tileImageIndex[tile]], screenX - this.tileOffsetX[tile], screenY - this.tileOffsetY[tile], 20);
                    }
                } else {
                    this.backGraphics.fillRect(screenX, screenY, 16, 16);
                }

                ++tx;
            }

            ++tileY0;
        }

    }

    /**
     * Repaints a world rectangle of the view into the ring, splitting it where it crosses the
     * ring's right or bottom edge. With base 0, worldX 100 and width 30, buffer columns 100..111
     * receive world 100..111 and columns 0..17 receive world 112..129.
     */
    private void drawScrollRegion(int worldX, int worldY, int w, int h) {
        // A start at or past base + 112 lies in the next block and maps back by 112.
        int clampX = worldX >= this.scrollBaseX + 112 ? worldX - 112 : worldX;
        int clampY = worldY >= this.scrollBaseY + 112 ? worldY - 112 : worldY;
        int localX = clampX - this.scrollBaseX;
        int localY = clampY - this.scrollBaseY;
        if (clampX + w <= this.scrollBaseX + 112) {
            if (clampY + h <= this.scrollBaseY + 112) {
                this.drawScrollChunk(localX, localY, worldX, worldY, w, h);
            } else {
                int cut = this.scrollBaseY + 112 - clampY;
                this.drawScrollChunk(localX, localY, worldX, worldY, w, cut);
                this.drawScrollChunk(localX, 0, worldX, worldY + cut, w, h - cut);
            }
        } else if (clampY + h <= this.scrollBaseY + 112) {
            int cut = this.scrollBaseX + 112 - clampX;
            this.drawScrollChunk(localX, localY, worldX, worldY, cut, h);
            this.drawScrollChunk(0, localY, worldX + cut, worldY, w - cut, h);
        } else {
            int cutX = this.scrollBaseX + 112 - clampX;
            int cutY = this.scrollBaseY + 112 - clampY;
            this.drawScrollChunk(localX, localY, worldX, worldY, cutX, cutY);
            this.drawScrollChunk(0, localY, worldX + cutX, worldY, w - cutX, cutY);
            this.drawScrollChunk(localX, 0, worldX, worldY + cutY, cutX, h - cutY);
            this.drawScrollChunk(0, 0, worldX + cutX, worldY + cutY, w - cutX, h - cutY);
        }

    }

    /**
     * Stores the view's top left and the block base, rounded down to a multiple of 112 for x from
     * -112 up. x 250 gives base 224, and x -20 gives base -112.
     */
    private void setScrollOrigin(int x, int y) {
        this.scrollX = x;
        this.scrollY = y;
        this.scrollBaseX = 112 * ((x + 112) / 112 - 1);
        this.scrollBaseY = 112 * ((y + 112) / 112 - 1);
    }

    private void drawOutdoorView() {
        if (this.mapDirty) {
            int oldX = this.scrollX;
            int oldY = this.scrollY;
            // The view keeps the player 48 pixels in from its top left, centring the 16-pixel
            // sprite in 112. Only strips uncovered by scrolling are drawn; a 3-pixel move right
            // paints a 3x112 column at oldX + 112.
            this.setScrollOrigin(this.player.x - 48, this.player.y - 48);
            if (this.scrollX > oldX) {
                this.drawScrollRegion(oldX + 112, this.scrollY, this.scrollX - oldX, 112);
            } else if (this.scrollX < oldX) {
                this.drawScrollRegion(this.scrollX, this.scrollY, oldX - this.scrollX, 112);
            }

            if (this.scrollY > oldY) {
                this.drawScrollRegion(this.scrollX, oldY + 112, 112, this.scrollY - oldY);
            } else if (this.scrollY < oldY) {
                this.drawScrollRegion(this.scrollX, this.scrollY, 112, oldY - this.scrollY);
            }
        } else {
            this.setScrollOrigin(this.player.x - 48, this.player.y - 48);
            // On the first frame after entering, the whole view is drawn.
            this.drawScrollRegion(this.scrollX, this.scrollY, 112, 112);
            this.mapDirty = true;
        }

        this.drawHud();
    }

    /**
     * Panel for screen 4. Each of the five pieces is cut from panelImage at the position for its
     * collectedMask bit being set or clear, and placed at one of two destinations.
     */
    private void drawInventory() {
        this.backGraphics.fillRect(0, 0, 128, 128);
        // dirtyFlags 2 switches every piece to its record's first destination pair. tick raises it
        // halfway through the screen when all five bits are set.
        int step = (this.dirtyFlags & 2) != 0 ? 6 : 8;
        int idx = 0;

        for(int k = 0; k < 5; ++k) {
            boolean has = testBit(this.collectedMask, k);
            byte srcX = this.labelData[has ? idx : idx + 2];
            byte srcY = this.labelData[has ? idx + 1 : idx + 3];
            byte clipW = this.labelData[idx + 4];
            byte clipH = this.labelData[idx + 5];
            byte dstX = this.labelData[idx + step];
            byte dstY = this.labelData[idx + step + 1];
            this.backGraphics.setClip(dstX, dstY, clipW, clipH);
            this.backGraphics.drawImage(this.panelImage, dstX - srcX, dstY - srcY, 20);
            idx += 10;
        }

    }

    /**
     * Panel for screen 5: seven 32x32 cells at itemData positions. A cell shows the image's left
     * 32 columns when its secretBits bit is set and the next 32 columns when it is clear.
     */
    private void drawKeyRing() {
        this.backGraphics.fillRect(0, 0, 128, 128);
        int idx = 0;

        for(int k = 0; k < 7; ++k) {
            int x = this.itemData[idx++];
            byte y = this.itemData[idx++];
            this.backGraphics.setClip(x, y, 32, 32);
            if (!testBit(this.secretBits, k)) {
                x -= 32;
            }

            this.backGraphics.drawImage(this.panelImage, x, y, 20);
        }

    }

    /**
     * Game-over statistics: four percentages, their average and the score. Anchors: 17 top centre,
     * 68 baseline left, 72 baseline right, 36 bottom left, 40 bottom right.
     */
    private void drawGameOver() {
        this.backGraphics.fillRect(0, 0, 128, 128);
        this.backGraphics.setColor(16711680);
        this.backGraphics.setFont(titleFont);
        this.backGraphics.drawString("Game Over", 64, 2, 17);
        this.backGraphics.setColor(16776960);
        this.backGraphics.setFont(smallFont);
        // Exploration counts first-visited rooms out of 192: 24 rooms give 2400 / 192 = 12%.
        int explore = 100 * this.deathCount / 192;
        int total = explore;
        this.backGraphics.drawString("Exploration", 20, 32, 68);
        this.backGraphics.drawString(explore + "%", 127, 32, 72);
        // Gold includes spent gold, out of 72; cells 32..103, which spawn frame 19 (the tile shown
        // beside the HUD gold count), number exactly 72. Solar charms count out of 5 and crystals
        // out of 7.
        int goldPct = 100 * (this.goldCount + this.goldPending) / 72;
        total += goldPct;
        this.backGraphics.drawString("Gold", 20, 49, 68);
        this.backGraphics.drawString(goldPct + "%", 127, 49, 72);
        int solarPct = 100 * this.solarCharms / 5;
        total += solarPct;
        this.backGraphics.drawString("Solar Charm", 20, 66, 68);
        this.backGraphics.drawString(solarPct + "%", 127, 66, 72);
        int crystalPct = 100 * this.powerCrystals / 7;
        total += crystalPct;
        this.backGraphics.drawString("Power Crystals", 20, 83, 68);
        this.backGraphics.drawString(crystalPct + "%", 127, 83, 72);
        // Overall is the integer mean of the four truncated percentages; 12, 50, 40 and 28 give
        // 32.
        int overall = total / 4;
        this.backGraphics.setColor(16777215);
        this.backGraphics.setFont(titleFont);
        this.backGraphics.drawString("Overall", 2, 106, 36);
        this.backGraphics.drawString(overall + "%", 127, 106, 40);
        if (this.newHighScore) {
            this.backGraphics.setColor(65280);
            this.backGraphics.drawString("New High!!!", 2, 125, 36);
        } else {
            this.backGraphics.setColor(65535);
            this.backGraphics.drawString("Score", 2, 125, 36);
        }

        this.backGraphics.setColor(16777215);
        this.backGraphics.drawString(Integer.toString(this.score), 127, 125, 40);
        // The icons beside the rows come from the common sheet, which setScreen keeps for screen
        // 2.
        this.drawTileAt(this.backGraphics, 31, 2, 21);
        this.drawTileAt(this.backGraphics, 19, 2, 38);
        this.drawTileAt(this.backGraphics, 18, 2, 55);
        this.drawTileAt(this.backGraphics, 16, 2, 72);
        this.backGraphics.setClip(0, 0, 128, 128);
        this.backGraphics.setColor(0);
    }

    /**
     * The two bottom lines change with screenTime, and tick requests a redraw exactly at 60, 120
     * and 180.
     */
    private void drawTitleText() {
        this.backGraphics.fillRect(0, 0, 128, 128);
        this.backGraphics.setFont(titleFont);
        this.backGraphics.setColor(16711680);
        this.backGraphics.drawString(titleLines[0], 64, 8, 17);
        this.backGraphics.setColor(16777215);
        this.backGraphics.drawString(titleLines[1], 64, 26, 17);
        int line;
        if (this.screenTime < 60) {
            line = 2;
        } else if (this.screenTime < 120) {
            line = 4;
        } else if (this.screenTime < 180) {
            line = 6;
        } else {
            line = 8;
        }

        this.backGraphics.setColor(16777096);
        this.backGraphics.drawString(titleLines[line], 64, 90, 17);
        this.backGraphics.drawString(titleLines[line + 1], 64, 108, 17);
        this.backGraphics.setColor(0);
    }

    /**
     * Shows the level name card in the view area, with the HUD still drawn beside it.
     */
    private void drawLevelName() {
        this.backGraphics.setClip(0, 0, 112, 112);
        this.backGraphics.fillRect(0, 0, 112, 112);
        this.backGraphics.setFont(titleFont);
        this.backGraphics.setColor(levelColors[this.levelIndex]);
        // each level name is two fixed-width 10-character lines
        int offset = this.levelIndex * 20;
        // levelIndex 1 starts at offset 20 and reads "Forgotten", then "Village".
        this.backGraphics.drawString("Spooky    Forest    Forgotten Village   Mountain  Cavern    Ancient   Temple    Village   Tower     Northern  Mines     Haunted   Caves     Eastern   Mines     Tropical  Jungle    Mountain  Path      Tunnel    Complex   ".substring(offset, offset + 10).trim(), 56, 44, 33);
        offset += 10;
        this.backGraphics.drawString("Spooky    Forest    Forgotten Village   Mountain  Cavern    Ancient   Temple    Village   Tower     Northern  Mines     Haunted   Caves     Eastern   Mines     Tropical  Jungle    Mountain  Path      Tunnel    Complex   ".substring(offset, offset + 10).trim(), 56, 60, 33);
        this.backGraphics.setColor(0);
        this.drawHud();
    }

    /**
     * Draws the current screen into the back buffer. Right after a room change, screens 0 and 1
     * only blank the view and set redrawAll, so paint shows a black view for one tick before the
     * new room appears.
     */
    private void drawCurrent() {
        if (this.screenState == 0) {
            if (this.justEntered) {
                this.backGraphics.fillRect(0, 0, 112, 112);
                this.justEntered = false;
                this.redrawAll = true;
            } else {
                this.drawRoomView();
            }
        } else if (this.screenState == 1) {
            if (this.justEntered) {
                this.backGraphics.fillRect(0, 0, 112, 112);
                this.justEntered = false;
                this.redrawAll = true;
            } else {
                this.drawOutdoorView();
            }
        } else if (this.screenState == 2) {
            this.drawGameOver();
        } else if (this.screenState == 3) {
            this.drawTitleText();
        } else if (this.screenState == 4) {
            this.drawInventory();
        } else if (this.screenState == 5) {
            this.drawKeyRing();
        } else if (this.screenState == 6) {
            this.drawLevelName();
        } else {
            this.backGraphics.fillRect(0, 0, 128, 128);
        }

    }

    /**
     * Ending animation in the current room. Seven fixed cells are reset to tile 80, some are
     * switched to 81 by a phase that speeds up as unlockTimer rises, and all seven are redrawn.
     */
    private void setupRoomTiles() {
        // Seven (column, row) pairs; pair 0 is (3, 3), the centre of the room.
        int[] pairs = new int[] {3, 3, 3, 1, 5, 2, 5, 4, 3, 5, 1, 4, 1, 2};
        int idx = 0;

        int k;
        for(k = 0; k < 7; ++k) {
            this.tileGrid[pairs[idx + 1]][pairs[idx]] = 80;
            idx += 2;
        }

        // The phase advances every 4 ticks below 50, every 3 below 100, every 2 below 150 and
        // every tick from 150; from 200 every tick also forces a full copy.
        int phase = this.unlockTimer;
        if (this.unlockTimer < 50) {
            phase /= 4;
        } else if (this.unlockTimer < 100) {
            phase /= 3;
        } else if (this.unlockTimer < 150) {
            phase /= 2;
        } else if (this.unlockTimer >= 200) {
            this.redrawAll = true;
        }

        // The centre cell lights on odd phases, and two adjacent cells from the ring of six pairs
        // light too, moving one pair per phase. unlockTimer 40 gives phase 10: the centre stays
        // dark and slot 8 lights cells (1, 4) and (1, 2).
        if ((phase & 1) != 0) {
            this.tileGrid[pairs[1]][pairs[0]] = 81;
            this.redrawAll = true;
        }

        int slot = phase * 2 % 12;

        for(k = 0; k < 2; ++k) {
            this.tileGrid[pairs[slot + 3]][pairs[slot + 2]] = 81;
            slot = (slot + 2) % 12;
        }

        idx = 0;

        for(k = 0; k < 7; ++k) {
            int col = pairs[idx++];
            int row = pairs[idx++];
            this.drawMapTile(this.tileGrid[row][col], col * 16, row * 16);
        }

    }

    /**
     * Game loop on the thread started by startGame or resumeGame. It ticks when the canvas is
     * shown and not paused, repaints the 128x128 area, and waits out the rest of a 50 ms frame.
     * Interruption ends the loop.
     */
    public void run() {
        Thread current = Thread.currentThread();

        try {
            while(current == this.gameThread) {
                long start = System.currentTimeMillis();
                if (!this.paused) {
                    // Hiding the canvas after play began pauses the game; the thread keeps
                    // looping.
                    if (((Displayable)this.canvas).isShown()) {
                        if (!this.started) {
                            this.started = true;
                        }

                        this.tick();
                    } else if (this.started) {
                        this.pauseGame();
                    }
                }

                if (((Displayable)this.canvas).isShown()) {
                    this.canvas.repaint(this.offsetX, this.offsetY, 128, 128);
                    // serviceRepaints makes the pending paint complete before the next tick
                    // changes the back buffer.
                    this.canvas.serviceRepaints();
                }

                long elapsed = System.currentTimeMillis() - start;
                // Frames that take 50 ms or more only yield before the next one.
                if (elapsed < 50L) {
                    synchronized(this) {
                        this.wait(50L - elapsed);
                    }
                } else {
                    Thread.yield();
                }
            }
        } catch (InterruptedException e) {
        }

    }

    /**
     * One frame of game logic and drawing, run by the game thread.
     */
    private void tick() {
        // Screen changes requested during the previous tick take effect here; returning to the
        // room view forces a full redraw.
        if (this.pendingScreen >= 0) {
            this.setScreen(this.pendingScreen);
            if (this.pendingScreen == 0) {
                this.mapDirty = false;
                this.dirtyFlags = 255;
            }

            this.pendingScreen = -1;
        }

        // show the level name for at least a second when entering a new level
        if ((this.screenState == -1 || this.screenState == 0 || this.screenState == 1) && this.lastScreenIndex != this.levelIndex) {
            this.lastMoveTime = System.currentTimeMillis();
            this.setScreen(6);
        } else if (this.screenState == 6) {
            // One tick after the card is drawn, switches to the level's own screen (indoor below
            // levelIndex 9, outdoor for 9 and 10) and blocks until the card has been up for a full
            // second.
            this.setScreen(this.levelIndex < 9 ? 0 : 1);

            try {
                long elapsed = System.currentTimeMillis() - this.lastMoveTime;
                if (elapsed < 1000L) {
                    synchronized(this) {
                        this.wait(1000L - elapsed);
                    }
                }
            } catch (InterruptedException e) {
            }
        }

        // A full back-buffer copy lasts one frame unless something sets it again in this tick.
        this.redrawAll = false;
        // The ending sequence replaces normal updates. It starts at unlockTimer 1 and finishes the
        // game as won after 249 ticks, about 12.5 seconds at 50 ms per tick.
        if (this.unlockTimer > 0) {
            this.setupRoomTiles();
            this.dirtyFlags |= 1;
            ++this.unlockTimer;
            if (this.unlockTimer >= 250) {
                this.unlockTimer = 0;
                this.finishGame(true);
            }
        } else if (this.screenState == 0 || this.screenState == 1) {
            this.updateWorld();
            // Game over: nothing is drawn this frame, and the title text is queued when won,
            // otherwise the statistics.
            if (this.gameOver) {
                this.dirtyFlags = 0;
                this.pendingScreen = this.won ? 3 : 2;
            } else {
                this.dirtyFlags |= 1;
            }
        } else if (this.screenState == 2) {
            // Statistics stay for 160 ticks, 8 seconds, before the loop stops and control returns
            // to the menu.
            if (this.screenTime == 0) {
                this.callback.play(9, GameCallback.SFX_INTRO);
                this.dirtyFlags = 1;
            } else if (this.screenTime >= 160) {
                this.stopGame();
                this.exitToMenu();
            }
        } else if (this.screenState == 3) {
            // Title text runs for 360 ticks, then the statistics follow.
            if (this.screenTime == 0) {
                this.callback.play(9, GameCallback.SFX_INTRO);
                this.dirtyFlags = 1;
            } else if (this.screenTime >= 360) {
                this.pendingScreen = 2;
            } else if (this.screenTime == 60 || this.screenTime == 120 || this.screenTime == 180) {
                this.dirtyFlags = 1;
            }
        } else if (this.screenState == 4) {
            // The charm panel stays 60 ticks and then returns to the room view. When all five
            // charm bits are set it is redrawn at tick 30 with the alternative positions.
            if (this.screenTime == 0) {
                this.dirtyFlags = 1;
            } else if (this.collectedMask == 31 && this.screenTime == 30) {
                this.dirtyFlags = 2;
            } else if (this.screenTime >= 60) {
                this.pendingScreen = 0;
            }
        } else if (this.screenState == 5) {
            if (this.screenTime == 0) {
                this.dirtyFlags = 1;
            } else if (this.screenTime >= 60) {
                this.pendingScreen = 0;
            }
        } else if (this.screenState == 6) {
            // The level-name card is redrawn on every tick it is shown.
            this.dirtyFlags |= 1;
        }

        // Drawing code expects a full clip and black as the current colour.
        this.backGraphics.setClip(0, 0, 128, 128);
        this.backGraphics.setColor(0);
        if (this.dirtyFlags != 0) {
            this.drawCurrent();
        }

        // Every bit is consumed each tick; parts not marked keep what the back buffer already
        // holds.
        this.dirtyFlags = 0;
        ++this.frameCounter;
        ++this.screenTime;
    }

    /**
     * Ends the game and stores a new high score when score beats the one SaveStore returns; tick
     * switches screens on its next update.
     */
    private void finishGame(boolean won) {
        this.gameOver = true;
        this.won = won;
        int highScore = SaveStore.readHighScore();
        this.newHighScore = this.score > highScore;
        if (this.newHighScore) {
            SaveStore.writeHighScore(this.score);
        }

    }

    /**
     * Lowers health and marks the health bar. At 0 or below it starts the death animation with
     * animTimer 0; health can end up below 0.
     */
    private void damage(int amount) {
        this.health -= amount;
        if (this.health <= 0) {
            this.gameOverFlag = true;
            this.player.animTimer = 0;
            this.callback.play(8, GameCallback.SFX_DEATH);
            this.callback.stopSounds();
        }

        this.dirtyFlags |= 8;
    }

    /**
     * Per-tick world update for screens 0 and 1. During the death animation only the player frame
     * cycles. Otherwise health drains, blinkers and walkers animate, the player moves, and
     * projectiles spawn and move.
     */
    private void updateWorld() {
        if (this.gameOverFlag) {
            // After 16 ticks of frames 20..23 a life is lost. Below 0 lives the game ends;
            // otherwise health refills and the current room is re-entered, the player keeping its
            // position.
            if (++this.player.animTimer >= 16) {
                --this.lives;
                if (this.lives < 0) {
                    this.finishGame(false);
                } else {
                    this.health = 64;
                    this.dirtyFlags |= 24;
                    this.gameOverFlag = false;
                    this.facing = 0;
                    this.player.dy = 0;
                    this.player.dx = 0;
                    this.player.frame = 8;
                    this.enterRoom();
                }
            } else {
                this.player.frame = 20 + this.player.animTimer % 4;
            }
        } else {
            // Every 64 ticks costs 2 health, so a full 64 lasts 32 drains: 2048 ticks, about 102
            // seconds without healing.
            if ((this.frameCounter & 63) == 0) {
                this.damage(2);
                this.frameCounter = 0;
            }

            if (this.screenState == 0) {
                this.animateBlinkers();
            }

            this.updateWalkers();
            this.movePlayer();
            this.spawnFromKey();
            this.updateEnemies();
        }

    }

    /**
     * Moves dx one step toward 0; used both for friction and for backing off from walls.
     */
    private void decayBounceX() {
        if (this.player.dx > 0) {
            --this.player.dx;
        } else if (this.player.dx < 0) {
            ++this.player.dx;
        }

    }

    private void decayBounceY() {
        if (this.player.dy > 0) {
            --this.player.dy;
        } else if (this.player.dy < 0) {
            ++this.player.dy;
        }

    }

    /**
     * Moves the player for one tick: updates velocity from held keys, backs off until the target
     * is free, slides round corners, then handles exits, pickups, locks and damage at the new
     * position.
     */
    public void movePlayer() {
        boolean moving = (this.inputMask & 15) != 0;
        // Up takes precedence over down, and left over right. Each held key changes velocity by 1
        // per tick up to 4, so holding up from rest gives dy -1, -2, -3, -4.
        if ((this.inputMask & 1) != 0) {
            this.facing = 1;
            if (this.player.dy > -4) {
                --this.player.dy;
            }
        } else if ((this.inputMask & 2) != 0) {
            this.facing = 0;
            if (this.player.dy < 4) {
                ++this.player.dy;
            }
        } else {
            this.decayBounceY();
        }

        if ((this.inputMask & 4) != 0) {
            this.facing = 3;
            if (this.player.dx > -4) {
                --this.player.dx;
            }
        } else if ((this.inputMask & 8) != 0) {
            this.facing = 2;
            if (this.player.dx < 4) {
                ++this.player.dx;
            }
        } else {
            this.decayBounceX();
        }

        int moreSteps;
        int nx;
        int ny;
        byte tile;
        // Retries the move with both velocities reduced by 1 until the target is free: dx 4
        // against a wall that allows 2 pixels tries 4 and 3, then moves 2. With both at 0 the loop
        // stops even if the current spot tests blocked.
        do {
            moreSteps = this.player.dx == 0 && this.player.dy == 0 ? 0 : 1;
            nx = this.player.x + this.player.dx;
            ny = this.player.y + this.player.dy;
            // Indoors, targets outside 0..96 use flag value 1 instead of tileAt, which would index
            // past the 7x7 grid.
            if (this.screenState != 1 && (nx < 0 || nx > 96 || ny < 0 || ny > 96)) {
                tile = 1;
            } else {
                tile = this.tileAt(nx, ny);
            }

            if (this.blocked(tile)) {
                this.decayBounceX();
                this.decayBounceY();
            } else {
                moreSteps = 0;
            }
        } while(moreSteps != 0);

        if (this.player.dx == 0 && this.player.dy == 0) {
            if (moving) {
                int openLow;
                int openHigh;
                int step;
                // when blocked, slide sideways around a corner if the neighbouring cell is open
                if (this.facing != 1 && this.facing != 0 || this.screenState != 1 && (ny < 1 || ny > 111)) {
                    if ((this.facing == 3 || this.facing == 2) && (this.screenState == 1 || nx >= 1 && nx <= 111)) {
                        openLow = 0;
                        openHigh = 0;
                        step = this.facing == 3 ? -1 : 1;
                        if (this.screenState == 1 || ny >= 1) {
                            openLow = !this.blocked(this.tileAt(nx + step, 16 * ((ny - 1) / 16))) ? 1 : 0;
                        }

                        if (this.screenState == 1 || ny <= 111) {
                            openHigh = !this.blocked(this.tileAt(nx + step, 16 * ((ny + 16) / 16))) ? 1 : 0;
                        }

                        // The lower-coordinate side is chosen when it is open and either the other
                        // side is closed or the position within its 16-pixel cell is past 8. With
                        // ny 37 (37 % 16 = 5) and both sides open, the player moves toward the
                        // higher side.
                        if (openLow != 0 && (openHigh == 0 || ny % 16 > 8)) {
                            tile = this.tileAt(nx + step, 16 * ((ny - 1) / 16));
                            this.player.dy = -1;
                            --ny;
                        } else if (openHigh != 0) {
                            tile = this.tileAt(nx + step, 16 * ((ny + 16) / 16));
                            this.player.dy = 1;
                            ++ny;
                        }
                    }
                } else {
                    openLow = 0;
                    openHigh = 0;
                    step = this.facing == 1 ? -1 : 1;
                    if (this.screenState == 1 || nx >= 1) {
                        openLow = !this.blocked(this.tileAt(16 * ((nx - 1) / 16), ny + step)) ? 1 : 0;
                    }

                    if (this.screenState == 1 || nx <= 111) {
                        openHigh = !this.blocked(this.tileAt(16 * ((nx + 16) / 16), ny + step)) ? 1 : 0;
                    }

                    if (openLow != 0 && (openHigh == 0 || nx % 16 > 8)) {
                        tile = this.tileAt(16 * ((nx - 1) / 16), ny + step);
                        this.player.dx = -1;
                        --nx;
                    } else if (openHigh != 0) {
                        tile = this.tileAt(16 * ((nx + 16) / 16), ny + step);
                        this.player.dx = 1;
                        ++nx;
                    }
                }
            }
        } else {
            // Toggles the walking frame on each tick the player moves.
            this.diagonalFlag = !this.diagonalFlag;
        }

        // tile now holds the flags of the final target, or of the cell a slide heads into; when
        // those are free the move is applied below.
        if (!this.blocked(tile)) {
            int newRoom = -1;
            int doorSlot;
            if (this.screenState == 1) {
                // Outdoor exit tiles carry bit 16 up, 32 down, 64 left and 128 right. An exit
                // leads to the neighbouring layout cell's room and places the player centred at
                // the opposite edge: leaving upward arrives at (48, 94).
                if ((tile & 240) != 0) {
                    int roomX = nx / 112;
                    // Each layout cell spans 112 pixels, so nx / 112 and ny / 112 select the cell.
                    int roomIdx = ny / 112 * 12 + roomX;
                    doorSlot = -1;
                    if ((tile & 16) != 0) {
                        newRoom = this.roomLayouts[this.levelIndex - 9][roomIdx - 12] & 255;
                        ny = 94;
                        nx = 48;
                    } else if ((tile & 32) != 0) {
                        newRoom = this.roomLayouts[this.levelIndex - 9][roomIdx + 12] & 255;
                        ny = 2;
                        nx = 48;
                    } else if ((tile & 64) != 0) {
                        newRoom = this.roomLayouts[this.levelIndex - 9][roomIdx - 1] & 255;
                        nx = 94;
                        ny = 48;
                    } else if ((tile & 128) != 0) {
                        newRoom = this.roomLayouts[this.levelIndex - 9][roomIdx + 1] & 255;
                        nx = 2;
                        ny = 48;
                    }
                }

                // Outdoors only slots 3..5 can hurt; contact with a sprite whose frame has flag 32
                // costs 1 health per tick.
                for(int slot = 3; slot < 6; ++slot) {
                    Sprite sprite = this.sprites[slot];
                    if (sprite != null && this.nearSprite(nx, ny, sprite) && (this.tileFlags[sprite.frame] & 32) != 0) {
                        this.damage(1);
                        this.callback.play(6, GameCallback.SFX_HURT);
                    }
                }
            } else {
                // Touching a flag-2 lock needs an unspent crystal (powerCrystals above keysUsed);
                // a flag-8 lock needs at least 3 gold.
                if (this.hasSpecials != 0) {
                    if ((tile & 2) != 0) {
                        if (this.powerCrystals - this.keysUsed > 0) {
                            this.collideTile(nx, ny);
                        }
                    } else if ((tile & 8) != 0 && this.goldCount >= 3) {
                        this.collideTile(nx, ny);
                    }
                }

                boolean touched = false;

                // Each sprite in slots 3..7 within reach is handled by its first matching flag: 2
                // crystal, 1 item, 4 solar charm, 8 gold, 128, 16 health, 32 harm.
                for(int slot = 3; slot < 8; ++slot) {
                    Sprite sprite = this.sprites[slot];
                    if (sprite != null && this.nearSprite(nx, ny, sprite)) {
                        byte flags = this.tileFlags[sprite.frame];
                        if ((flags & 2) != 0) {
                            this.sprites[slot] = null;
                            // setBit returns the old bit, so counters and score rise only the
                            // first time a cell is taken. A crystal that was a walker (slot below
                            // 3) also retires that walker with -2.
                            if (!setBit(this.collectedRoomBits, sprite.slot, true)) {
                                ++this.powerCrystals;
                                this.secretBits = setIntBit(this.secretBits, this.keyPermutation[sprite.slot], true);
                                if (sprite.slot < 3) {
                                    this.walkers[sprite.slot][3] = -2;
                                }

                                this.score += 1000;
                                this.callback.play(7, GameCallback.SFX_CRYSTAL);
                                this.dirtyFlags |= 66;
                                this.pendingScreen = 5;
                            }
                        } else if ((flags & 1) != 0) {
                            touched = true;
                            if (!this.carryingFlag) {
                                // Item cells are 168..191, so slot - 168 indexes itemPermutation
                                // 0..23.
                                int itemIdx = this.sprites[slot].slot - 168;
                                int previous;
                                // With an item in hand the two swap: holding kind 2 and touching a
                                // cell of kind 0 leaves kind 0 in hand, stores 2 in the cell and
                                // redraws the sprite as frame 37. With empty hands the item is
                                // taken and its cell is marked collected.
                                if (this.heldItem >= 0) {
                                    previous = this.heldItem;
                                    this.heldItem = this.itemPermutation[itemIdx];
                                    this.itemPermutation[itemIdx] = (byte)previous;
                                    sprite.frame = 35 + previous;
                                } else {
                                    this.sprites[slot] = null;
                                    this.heldItem = this.itemPermutation[itemIdx];
                                    setBit(this.collectedRoomBits, sprite.slot, true);
                                }

                                this.callback.play(7, GameCallback.SFX_SHIELD);
                                this.dirtyFlags |= 128;
                                this.carryingFlag = true;
                            }
                        } else if ((flags & 4) != 0) {
                            this.sprites[slot] = null;
                            if (!setBit(this.collectedRoomBits, sprite.slot, true)) {
                                ++this.solarCharms;

                                // Retries until it draws a bit among the five that collectedMask
                                // does not have yet.
                                int randomSlot;
                                do {
                                    randomSlot = this.randomBelow(5);
                                } while(testBit(this.collectedMask, randomSlot));

                                this.collectedMask = setIntBit(this.collectedMask, randomSlot, true);
                                this.score += 500;
                                this.callback.play(7, GameCallback.SFX_CHARM);
                                this.dirtyFlags |= 6;
                                this.pendingScreen = 4;
                            }
                        } else if ((flags & 8) != 0) {
                            this.sprites[slot] = null;
                            if (!setBit(this.collectedRoomBits, sprite.slot, true)) {
                                ++this.goldCount;
                                this.score += 200;
                                this.callback.play(5, GameCallback.SFX_GOLD);
                                this.dirtyFlags |= 34;
                            }
                        } else if ((flags & -128) != 0) {
                            this.sprites[slot] = null;
                            if (!setBit(this.collectedRoomBits, sprite.slot, true)) {
                                ++this.lives;
                                this.callback.play(7, GameCallback.SFX_LIFE);
                                this.dirtyFlags |= 16;
                            }
                        } else if ((flags & 16) != 0) {
                            // Health pickups add 8 up to 64, and their score is added without
                            // checking the collected bit.
                            this.sprites[slot] = null;
                            this.health += 8;
                            if (this.health > 64) {
                                this.health = 64;
                            }

                            setBit(this.collectedRoomBits, sprite.slot, true);
                            this.score += 75;
                            this.dirtyFlags |= 10;
                            this.callback.play(3, GameCallback.SFX_HEAL);
                        } else if ((flags & 32) != 0) {
                            int[] door;
                            // Frames below 28 cost 1 health. A walker pushes the player back to
                            // the old position with reversed velocity for 3 health. A door does
                            // the same while closed; once open it imposes its own velocity, and in
                            // both door cases the velocity doubles.
                            if (this.sprites[slot].frame < 28) {
                                this.damage(1);
                                this.callback.play(6, GameCallback.SFX_HURT);
                            } else if (sprite.slot < 3) {
                                nx = this.player.x;
                                ny = this.player.y;
                                this.player.dx = -this.player.dx;
                                this.player.dy = -this.player.dy;
                                this.damage(3);
                                this.callback.play(6, GameCallback.SFX_HURT);
                            } else {
                                door = this.doorData[sprite.slot - 3];
                                if (door[7] == 0) {
                                    nx = this.player.x;
                                    ny = this.player.y;
                                    this.player.dx = -this.player.dx;
                                    this.player.dy = -this.player.dy;
                                } else {
                                    this.player.dx = door[3];
                                    this.player.dy = door[4];
                                }

                                this.player.dx *= 2;
                                this.player.dy *= 2;
                                this.damage(3);
                                this.callback.play(6, GameCallback.SFX_HURT);
                            }
                        }
                    }
                }

                // Stays set only while some item is still being touched, so another swap needs the
                // player to step off first.
                if (this.carryingFlag) {
                    this.carryingFlag = touched;
                }

                // In rooms 69 and 107 the top exit of the right half is at y 18, and going below
                // 18 there leaves through link 1; entering either room through its top on the
                // right half starts the player at y 18. Elsewhere, crossing within 2 pixels of an
                // edge takes that side's link and arrives 2 pixels inside the opposite edge.
                if (this.currentRoom != 69 && this.currentRoom != 107 || nx < 48 || ny >= 18) {
                    if (ny < 2) {
                        newRoom = this.roomLinks[nx < 48 ? 0 : 1];
                        ny = newRoom >= 192 ? 67 : 94;
                    } else if (ny > 94) {
                        newRoom = this.roomLinks[nx < 48 ? 2 : 3];
                        ny = newRoom >= 192 ? 29 : 2;
                        if ((newRoom == 69 || newRoom == 107) && nx >= 48) {
                            ny = 18;
                        }
                    } else if (nx < 2) {
                        newRoom = this.roomLinks[ny < 48 ? 4 : 5];
                        nx = newRoom >= 192 ? 67 : 94;
                    } else if (nx > 94) {
                        newRoom = this.roomLinks[ny < 48 ? 6 : 7];
                        nx = newRoom >= 192 ? 29 : 2;
                    }
                } else {
                    newRoom = this.roomLinks[1];
                    ny = newRoom >= 192 ? 67 : 94;
                }

                // Entry e = newRoom - 192 adds levelSeeds[3e + 1] and [3e + 2] blocks of 112
                // pixels; arriving upward at y 67 in block row 5 gives y 627.
                if (newRoom >= 192) {
                    doorSlot = (newRoom - 192) * 3;
                    nx += this.levelSeeds[doorSlot + 1] * 112;
                    ny += this.levelSeeds[doorSlot + 2] * 112;
                }
            }

            this.player.y = ny;
            this.player.x = nx;
            if (newRoom >= 0) {
                this.changeRoom(newRoom);
            }
        }

        // Frames 8..15 give two per facing, the second shown while diagonalFlag is set; facing
        // left mid-step gives 15.
        this.player.frame = 8 + this.facing * 2 + (this.diagonalFlag ? 1 : 0);
    }

    /**
     * Opens a lock the player walks into. It finds the first of the four corner cells (top-left,
     * top-right, bottom-left, bottom-right, with tileAt's insets) whose tile has flag 2 or 8,
     * records it in keyLayout and advances the tile index.
     */
    private void collideTile(int x, int y) {
        int tx;
        int ty;
        if ((this.tileFlags[this.tileGrid[(y + 2) / 16][(x + 2) / 16]] & 10) != 0) {
            tx = (x + 2) / 16;
            ty = (y + 2) / 16;
        } else if ((this.tileFlags[this.tileGrid[(y + 2) / 16][(x + 13) / 16]] & 10) != 0) {
            tx = (x + 13) / 16;
            ty = (y + 2) / 16;
        } else if ((this.tileFlags[this.tileGrid[(y + 13) / 16][(x + 2) / 16]] & 10) != 0) {
            tx = (x + 2) / 16;
            ty = (y + 13) / 16;
        } else {
            if ((this.tileFlags[this.tileGrid[(y + 13) / 16][(x + 13) / 16]] & 10) == 0) {
                return;
            }

            tx = (x + 13) / 16;
            ty = (y + 13) / 16;
        }

        // Cells without a lock number (-1) stay closed.
        if (this.tileGridIds[ty][tx] >= 0) {
            this.keyLayout[this.hasSpecials - 1] = (byte)setIntBit(this.keyLayout[this.hasSpecials - 1], this.tileGridIds[ty][tx], true);
            ++this.tileGrid[ty][tx];
            // Forces drawRoomView to repaint every room tile on the next tick.
            this.mapDirty = false;
            // Lock group 7 takes crystals. Opening all seven (keyLayout 127) removes every sprite
            // but the player and starts the ending sequence.
            if (this.hasSpecials == 7) {
                ++this.keysUsed;
                this.score += 500;
                this.dirtyFlags |= 2;
                this.callback.play(5, GameCallback.SFX_SECTION);
                if (this.keyLayout[this.hasSpecials - 1] == 127) {
                    for(int i = 1; i < 8; ++i) {
                        this.sprites[i] = null;
                    }

                    this.unlockTimer = 1;
                    this.callback.play(9, GameCallback.SFX_ALL_KEYS);
                }
            } else {
                // Other groups take 3 gold each; spent gold moves to goldPending for the
                // statistics.
                this.goldCount -= 3;
                this.goldPending += 3;
                this.score += 300;
                this.dirtyFlags |= 34;
                this.callback.play(5, GameCallback.SFX_KEY);
                // When locks 0..3 of the group are all open (15), the door in slot 3 starts its
                // opening move and its home shifts by 24 of its per-tick steps. door[7] marks it
                // open for collisions and for the saved game.
                if (this.keyLayout[this.hasSpecials - 1] == 15 && this.sprites[3] != null) {
                    this.sprites[3].animTimer = 16;
                    int[] door = this.doorData[this.sprites[3].slot - 3];
                    door[5] += 24 * door[1];
                    door[6] += 24 * door[2];
                    door[7] = 1;
                }
            }
        }

    }

    /**
     * Indoor crystals (frames 16 and 17) flicker: animTimer counts 1..16 and the frame flips on
     * counts 4..7 and 12..15.
     */
    private void animateBlinkers() {
        for(int i = 3; i < 8; ++i) {
            Sprite sprite = this.sprites[i];
            if (sprite != null && sprite.frame >= 16 && sprite.frame < 18) {
                ++sprite.animTimer;
                if ((sprite.animTimer & 4) != 0) {
                    sprite.frame ^= 1;
                }

                sprite.animTimer &= 15;
            }
        }

    }

    /**
     * Advances walkers along their route and animates slots 3..5: walkers visible in the current
     * room, random spawns, wandering creatures and doors.
     */
    private void updateWalkers() {
        int i;
        int[] door;
        for(i = 0; i < 3; ++i) {
            int[] walker = this.walkers[i];
            // Retired walkers (-1 or -2) no longer move.
            if (walker[3] >= 0) {
                int prevRoom = walker[0];
                // Walkers move 2 pixels a tick and take the next route step every eighth tick, 16
                // pixels per step as in advanceWalker; steps wrap from 597 to 0.
                this.stepWalker(walker, 2);
                if (this.walkerPhase == 7) {
                    this.turnWalker(walker);
                    ++walker[3];
                    if (walker[3] == 598) {
                        walker[3] = 0;
                    }
                }

                // A walker leaving the player's room loses its sprite. One that stays has its
                // sprite placed at its position plus a 2-pixel sway set by walkerPhase, and one
                // arriving gets a new sprite.
                if (prevRoom == this.currentRoom) {
                    if (prevRoom != walker[0]) {
                        this.sprites[i + 3] = null;
                    } else {
                        Sprite sprite = this.sprites[i + 3];
                        sprite.x = walker[1];
                        sprite.y = walker[2];
                        if (this.walkerPhase < 3 && sprite.x < 95) {
                            sprite.x += 2;
                        } else if (this.walkerPhase >= 4 && this.walkerPhase < 6 && sprite.x > 1) {
                            sprite.x -= 2;
                        } else if (this.walkerPhase >= 2 && this.walkerPhase < 4 && sprite.y < 95) {
                            sprite.y += 2;
                        } else if ((this.walkerPhase == 0 || this.walkerPhase >= 6) && sprite.y > 1) {
                            sprite.y -= 2;
                        }
                    }
                } else if (walker[0] == this.currentRoom) {
                    this.sprites[i + 3] = new Sprite(walker[1], walker[2], 28 + i);
                    this.sprites[i + 3].slot = i;
                }
            }
        }

        this.walkerPhase = (this.walkerPhase + 1) % 8;

        for(i = 3; i < 6; ++i) {
            Sprite sprite = this.sprites[i];
            if (sprite == null) {
                // Each empty slot 3..5 has a 1 in 64 chance per tick to spawn frame 20 on a tile
                // without flag 1. Outdoors that is within 32 pixels of the player and inside 1328
                // pixels (84 tiles of 16 minus one sprite); indoors it is at 16..79.
                if ((this.random.nextInt() & 63) == 63) {
                    int nx;
                    int ny;
                    if (this.screenState == 1) {
                        nx = this.player.x + (this.random.nextInt() & 63) - 32;
                        ny = this.player.y + (this.random.nextInt() & 63) - 32;
                        if (nx >= 0 && nx < 1328 && ny >= 0 && ny < 1328 && (this.tileAt(nx, ny) & 1) == 0) {
                            this.sprites[i] = new Sprite(nx, ny, 20);
                        }
                    } else {
                        nx = this.random.nextInt() & 63;
                        ny = this.random.nextInt() & 63;
                        nx += 16;
                        ny += 16;
                        if ((this.tileAt(nx, ny) & 1) == 0) {
                            this.sprites[i] = new Sprite(nx, ny, 20);
                        }
                    }
                }
            } else {
                // Frames 20 and 21 alternate for about 17 ticks and then become a random creature
                // frame 24..27; frames 22 and 23 alternate for 8 ticks before the slot empties.
                if (sprite.frame >= 20) {
                    if (sprite.frame < 22) {
                        sprite.frame ^= 1;
                        if (sprite.animTimer++ > 16) {
                            sprite.frame = 24 + (this.random.nextInt() & 3);
                        }
                    } else if (sprite.frame < 24) {
                        sprite.frame ^= 1;
                        if (++sprite.animTimer > 8) {
                            this.sprites[i] = null;
                        }
                    }
                }

                if (sprite.frame >= 28) {
                    if (sprite.slot >= 3) {
                        // Door sprites (slot 3 and up) trace a small square, 2 pixels a step,
                        // while animTimer cycles 0..7. From 16, set by collideTile, they move by
                        // door[1] and door[2] each tick until 40, then jump to door[5] and
                        // door[6]. Those 24 ticks bring the door onto the home collideTile moved.
                        if (sprite.animTimer >= 40) {
                            door = this.doorData[sprite.slot - 3];
                            sprite.animTimer = 0;
                            sprite.x = door[5];
                            sprite.y = door[6];
                            sprite.dx = 2;
                            sprite.dy = -2;
                        } else if (sprite.animTimer >= 16) {
                            door = this.doorData[sprite.slot - 3];
                            sprite.x += door[1];
                            sprite.y += door[2];
                            ++sprite.animTimer;
                        } else {
                            if (sprite.animTimer == 0) {
                                sprite.dx = 2;
                            } else if (sprite.animTimer == 2) {
                                sprite.dy = 2;
                            } else if (sprite.animTimer == 4) {
                                sprite.dx = -2;
                            } else if (sprite.animTimer == 6) {
                                sprite.dy = -2;
                            }

                            sprite.x += sprite.dx;
                            sprite.y += sprite.dy;
                            sprite.animTimer = sprite.animTimer + 1 & 7;
                        }
                    }
                } else if (sprite.frame >= 24) {
                    int nx = sprite.x + sprite.dx;
                    int ny = sprite.y + sprite.dy;
                    boolean ok;
                    if (this.screenState == 1) {
                        ok = nx >= 0 && ny >= 0 && nx < 1328 && ny < 1328 && (this.tileAt(nx, ny) & 1) == 0;
                    } else if (sprite.frame == 24) {
                        ok = nx >= 0 && ny >= 0 && nx <= 96 && ny <= 96;
                    } else {
                        ok = nx >= 16 && ny >= 16 && nx <= 80 && ny <= 80 && (this.tileAt(nx, ny) & 1) == 0;
                    }

                    if (ok) {
                        sprite.x = nx;
                        sprite.y = ny;
                    } else if (sprite.frame != 26) {
                        sprite.animTimer = 8;
                    }

                    // Every 9 ticks dx and dy are drawn from -3..3 as differences of two 0..3
                    // values; frame 25 then zeroes one axis.
                    if (++sprite.animTimer > 8) {
                        sprite.animTimer = 0;
                        sprite.dx = (this.random.nextInt() & 3) - (this.random.nextInt() & 3);
                        sprite.dy = (this.random.nextInt() & 3) - (this.random.nextInt() & 3);
                        if (sprite.frame == 25) {
                            if ((this.random.nextInt() & 1) == 0) {
                                sprite.dx = 0;
                            } else {
                                sprite.dy = 0;
                            }
                        }
                    }

                    // Outdoors, a creature 80 or more pixels from the player on either axis is
                    // removed.
                    if (this.screenState == 1) {
                        int rx = nx - this.player.x;
                        ny -= this.player.y;
                        if (rx >= 80 || ny >= 80 || rx <= -80 || ny <= -80) {
                            this.sprites[i] = null;
                        }
                    }
                }
            }
        }

    }

    /**
     * Moves the two projectiles. Each disappears when blocked or out of range (64 pixels from the
     * player outdoors, 0..96 indoors), and otherwise checks slots 3..5 for hits at its new
     * position.
     */
    private void updateEnemies() {
        for(int i = 1; i < 3; ++i) {
            Sprite sprite = this.sprites[i];
            if (sprite != null) {
                int nx = sprite.x + sprite.dx;
                int ny = sprite.y + sprite.dy;
                boolean ok;
                if (this.screenState == 1) {
                    int rx = nx - this.player.x;
                    int ry = ny - this.player.y;
                    ok = rx < 64 && ry < 64 && rx > -64 && ry > -64 && (this.tileAt(nx, ny) & 1) == 0;
                } else {
                    ok = nx >= 0 && ny >= 0 && nx <= 96 && ny <= 96 && (this.tileAt(nx, ny) & 1) == 0;
                }

                if (ok) {
                    sprite.x = nx;
                    sprite.y = ny;

                    for(int j = 3; j < 6; ++j) {
                        Sprite other = this.sprites[j];
                        if (other != null && other.frame >= 24 && this.nearSprite(nx, ny, other)) {
                            if (other.frame >= 28) {
                                // Walkers can be hit only once all five charm bits are set. A hit
                                // turns the walker into a crystal (frame 16) and retires it with
                                // -1, so spawnEntities recreates it as a crystal.
                                if (other.slot < 3 && this.collectedMask == 31) {
                                    other.frame = 16;
                                    this.walkers[other.slot][3] = -1;
                                    this.callback.play(6, GameCallback.SFX_DOOR);
                                    this.score += 300;
                                    this.dirtyFlags |= 2;
                                }
                            } else {
                                this.callback.play(6, GameCallback.SFX_STOMP);
                                // Hitting creature frame 24..27 scores 15 plus 7 per frame step,
                                // so frame 27 gives 36. The creature starts dying and the
                                // projectile is removed.
                                this.score += 7 * (other.frame - 24) + 15;
                                other.frame = 22;
                                other.animTimer = 0;
                                this.sprites[i] = null;
                                this.dirtyFlags |= 2;
                            }
                        }
                    }
                } else {
                    this.sprites[i] = null;
                }
            }
        }

    }

    /**
     * Launches a projectile from the player when fire was pressed, into slot 1 or else 2; with
     * both busy the request is dropped. It moves 10 pixels a tick in the facing direction and uses
     * frame 39 once all charm bits are set, 38 before.
     */
    private void spawnFromKey() {
        if (this.pendingSave) {
            this.pendingSave = false;
            int slot = this.sprites[1] == null ? 1 : (this.sprites[2] == null ? 2 : 0);
            if (slot != 0) {
                Sprite key = this.sprites[slot] = new Sprite(this.player.x, this.player.y, this.collectedMask == 31 ? 39 : 38);
                key.dx = (this.facing == 2 ? 10 : 0) - (this.facing == 3 ? 10 : 0);
                key.dy = (this.facing == 0 ? 10 : 0) - (this.facing == 1 ? 10 : 0);
                this.callback.play(4, GameCallback.SFX_SPAWN);
            }
        }

    }

    // the collision mask in rooms depends on the item being held
    private boolean blocked(byte tile) {
        if (this.screenState == 1) {
            return (tile & 1) != 0;
        } else {
            // heldItem ranges over -1..2, selecting one of the four masks.
            return (tile & headerBytes[this.heldItem + 1]) != 0;
        }
    }

    // combined flags of the four cells under the sprite's corners
    private byte tileAt(int x, int y) {
        // Outdoors the corners are inset 3 pixels and indoors 2; indoors at (20, 20) the cells
        // tested are columns 1 and 2 of rows 1 and 2.
        if (this.screenState == 1) {
            return (byte)(this.tileFlags[this.mapBuffer[84 * ((y + 3) / 16) + (x + 3) / 16]] | this.tileFlags[this.mapBuffer[84 * ((y + 3) / 16) + (x + 12) / 16]] | this.tileFlags[this.mapBuffer[84 * ((y + 12) / 16) + (x + 3) / 16]] | this.tileFlags[this.mapBuffer[84 * ((y + 12) / 16) + (x + 12) / 16]]);
        } else {
            return (byte)(this.tileFlags[this.tileGrid[(y + 2) / 16][(x + 2) / 16]] | this.tileFlags[this.tileGrid[(y + 2) / 16][(x + 13) / 16]] | this.tileFlags[this.tileGrid[(y + 13) / 16][(x + 2) / 16]] | this.tileFlags[this.tileGrid[(y + 13) / 16][(x + 13) / 16]]);
        }
    }

    /**
     * Touching means within 12 pixels on both axes, so 16-pixel sprites overlap by at least 4.
     */
    private boolean nearSprite(int x, int y, Sprite sprite) {
        return Math.abs(x - sprite.x) <= 12 && Math.abs(y - sprite.y) <= 12;
    }

    /**
     * Moves a walker by steps route steps at once, 16 pixels each; a new game uses it to spread
     * the walkers out.
     */
    private void advanceWalker(int i, int steps) {
        int[] walker = this.walkers[i];

        for(int k = 0; k < steps; ++k) {
            this.stepWalker(walker, 16);
            this.turnWalker(walker);
            ++walker[3];
        }

    }

    /**
     * Moves by amount along the axis of the walker's current step: 0 up, 1 down, 2 left, 3 right.
     */
    private void stepWalker(int[] walker, int amount) {
        int axis = this.roomWalkerAxis(walker[3]);
        if (axis == 0) {
            walker[2] -= amount;
        } else if (axis == 1) {
            walker[2] += amount;
        } else if (axis == 2) {
            walker[1] -= amount;
        } else if (axis == 3) {
            walker[1] += amount;
        }

    }

    /**
     * A walker reaching an edge reappears at the opposite edge of a linked room, chosen by side
     * and half exactly as the player's exits are. Leaving the top at x 30 uses link 0 and enters
     * at y 96.
     */
    private void turnWalker(int[] walker) {
        int i = -1;
        if (walker[2] <= 0) {
            walker[2] = 96;
            i = walker[1] < 48 ? 0 : 1;
        } else if (walker[2] >= 96) {
            walker[2] = 0;
            i = walker[1] < 48 ? 2 : 3;
        } else if (walker[1] <= 0) {
            walker[1] = 96;
            i = walker[2] < 48 ? 4 : 5;
        } else if (walker[1] >= 96) {
            walker[1] = 0;
            i = walker[2] < 48 ? 6 : 7;
        }

        if (i >= 0) {
            this.readRoomLinks(this.linkTargets, this.roomLinkTarget(walker[0]));
            walker[0] = this.linkTargets[i];
        }

    }

    // two bits per step
    private int roomWalkerAxis(int i) {
        // Step 5 reads byte 1 and shifts by 2 * (3 - 1) = 4, taking bits 5 and 4; the first step
        // of each byte is its top two bits.
        return (this.packedAngles[i / 4] & 255) >> 2 * (3 - i % 4) & 3;
    }

    /**
     * Reads count bits of mapData starting at bit position bitPos, most significant first, and
     * returns them as an unsigned number. bitPos 10 starts in byte 1 at the bit worth 32.
     */
    public int readBits(int bitPos, int count) {
        int value = 0;
        int byteIdx = bitPos / 8;
        int bitIdx = 7 - bitPos % 8;

        for(int k = 0; k < count; ++k) {
            value <<= 1;
            if ((this.mapData[byteIdx] & bitMasks[bitIdx]) != 0) {
                value |= 1;
            }

            if (--bitIdx < 0) {
                ++byteIdx;
                bitIdx = 7;
            }
        }

        return value;
    }

    /**
     * Big-endian unsigned 16-bit offset of room i's record in mapData.
     */
    private int roomLinkTarget(int i) {
        return this.tileTable[i * 2] << 8 & '\uff00' | this.tileTable[i * 2 + 1] & 255;
    }

    // a header byte tells which of the eight links are stored; missing ones repeat the previous link or point back to the current room
    private int readRoomLinks(int[] links, int start) {
        // Returns the bytes used: the header plus one per stored link. A header whose top two bits
        // alone are set stores links 0 and 1 and returns 3.
        int cursor = start;
        int mask = this.mapData[cursor++];

        for(int k = 0; k < 8; ++k) {
            if ((mask & 128) != 0) {
                links[k] = this.mapData[cursor++] & 255;
            } else if (k % 2 == 1) {
                links[k] = links[k - 1];
            } else {
                links[k] = this.currentRoom;
            }

            mask <<= 1;
        }

        return cursor - start;
    }

    /**
     * Decodes currentRoom into tileGrid: first its links, then a bit stream holding the lock group
     * (3 bits), levelIndex (4 bits) and stock pattern (3 bits), followed by one entry per cell in
     * reading order.
     */
    private void loadRoom() {
        int roomStart = this.roomLinkTarget(this.currentRoom);
        // Skips the link bytes and turns the byte offset into a bit position.
        int pos = (roomStart + this.readRoomLinks(this.roomLinks, roomStart)) * 8;
        this.hasSpecials = this.readBits(pos, 3);
        pos += 3;
        this.levelIndex = this.readBits(pos, 4);
        pos += 4;
        int layout = this.readBits(pos, 3);
        pos += 3;
        int cellIndex = 0;
        int slot = 0;
        // Level tiles take their lock flags straight from worldTileTypes, because tileFlags 40..87
        // still describe the previously loaded sheet until setScreen runs.
        int worldBase = levelImageIndex[this.levelIndex] * 48;

        for(int row = 0; row < 7; ++row) {
            for(int col = 0; col < 7; ++col) {
                int useStock = this.readBits(pos, 1);
                ++pos;
                int tileValue;
                if (useStock == 0) {
                    tileValue = this.roomPatterns[layout][cellIndex];
                } else {
                    // Explicit cells use 6 bits: 0..47 map to level tiles 40..87 and 48..63 to
                    // common tiles 0..15, so 10 gives 50 and 50 gives 2.
                    tileValue = this.readBits(pos, 6);
                    if (tileValue < 48) {
                        tileValue += 40;
                    } else {
                        tileValue -= 48;
                    }

                    pos += 6;
                }

                this.tileGridIds[row][col] = -1;
                // Lockable tiles (flags 2 or 8) are numbered in reading order. One already opened,
                // with its keyLayout bit set, loads as the next tile index, matching the increment
                // in collideTile. Only numbers 0–7 fit the byte of bits in keyLayout. Common tiles
                // below 40 take their flags from tileFlags.
                if (this.hasSpecials > 0 && ((tileValue < 40 ? this.tileFlags[tileValue] : this.worldTileTypes[worldBase + tileValue - 40]) & 10) != 0) {
                    if (testBit(this.keyLayout[this.hasSpecials - 1], slot)) {
                        ++tileValue;
                    }

                    this.tileGridIds[row][col] = (byte)(slot++);
                }

                this.tileGrid[row][col] = (byte)tileValue;
                ++cellIndex;
            }
        }

    }

    /**
     * Fills sprites for the current room: its uncollected room cells from slot 6 up, then the door
     * in slot 3, then any walker present in slots 3..5, a later entry replacing an earlier one in
     * the same slot.
     */
    private void spawnEntities() {
        int slotIdx = 6;
        int pos = 0;

        int x;
        int y;
        int frame;
        int roomCell;
        for(roomCell = 0; roomCell < 192; ++roomCell) {
            if ((this.roomEntries[pos] & 255) == this.currentRoom && !getBit(this.collectedRoomBits, roomCell)) {
                // Position byte 53 gives x 48, y 80.
                x = this.roomEntries[pos + 1] & 240;
                y = (this.roomEntries[pos + 1] & 15) << 4;
                frame = -1;
                // Cell ranges choose the object: 0..8 frame 16 or 31 by keyPermutation, 9..31
                // frame 18 only where doorOrder has the bit, 32..103 frame 19, 104..167 frames
                // 32..34 by cell number, 168..191 items by itemPermutation.
                if (roomCell < 9) {
                    frame = this.keyPermutation[roomCell] < 7 ? 16 : 31;
                } else if (roomCell < 32) {
                    if (getBit(this.doorOrder, roomCell - 9)) {
                        frame = 18;
                    }
                } else if (roomCell < 104) {
                    frame = 19;
                } else if (roomCell < 168) {
                    frame = 32 + roomCell % 3;
                } else {
                    frame = 35 + this.itemPermutation[roomCell - 168];
                }

                if (frame >= 0) {
                    this.sprites[slotIdx] = new Sprite(x, y, frame);
                    this.sprites[slotIdx].slot = roomCell;
                    ++slotIdx;
                }
            }

            pos += 2;
        }

        // A door whose room matches becomes sprite 3 with slot 3..8 and starts its small loop.
        for(roomCell = 0; roomCell < 6; ++roomCell) {
            if (this.doorData[roomCell][0] == this.currentRoom) {
                this.sprites[3] = new Sprite(this.doorData[roomCell][5], this.doorData[roomCell][6], 28 + roomCell % 3);
                this.sprites[3].slot = roomCell + 3;
                this.sprites[3].dx = 2;
                this.sprites[3].dy = -2;
            }
        }

        // Walkers still moving appear with their own frame, one turned into a crystal (-1) appears
        // as frame 16, and collected ones (-2) are skipped.
        for(roomCell = 0; roomCell < 3; ++roomCell) {
            int[] walker = this.walkers[roomCell];
            if (walker[3] >= -1 && walker[0] == this.currentRoom) {
                this.sprites[roomCell + 3] = new Sprite(walker[1], walker[2], walker[3] == -1 ? 16 : 28 + roomCell);
                this.sprites[roomCell + 3].slot = roomCell;
            }
        }

    }

    /**
     * Clears every sprite but the player and rebuilds the room's contents. Indoor rooms are
     * decoded and populated and their first visit counted; outdoor entries only set levelIndex,
     * since setScreen(1) builds the map.
     */
    private void enterRoom() {
        for(int i = 1; i < 8; ++i) {
            this.sprites[i] = null;
        }

        this.mapDirty = false;
        if (this.currentRoom < 192) {
            this.loadRoom();
            this.spawnEntities();
            if (!setBit(this.stateBlockA, this.currentRoom, true)) {
                ++this.deathCount;
                // The 25th first visit ends the game as won.
                if (this.deathCount == 25) {
                    this.finishGame(true);
                }
            }
        } else {
            this.levelIndex = this.levelSeeds[(this.currentRoom - 192) * 3];
        }

        System.gc();
    }

    /**
     * Moves the player into room and marks the view for one blank frame before the redraw.
     */
    private void changeRoom(int room) {
        this.currentRoom = room;
        this.enterRoom();
        this.callback.play(2, GameCallback.SFX_ROOM);
        this.justEntered = true;
    }

    /**
     * While paused and shown, any key press resumes play. Codes -1000 and -1001 bypass game-action
     * mapping: the first fires, the second leaves to the menu. UP, LEFT, RIGHT and DOWN (game
     * actions 1, 2, 5, 6) set inputMask bits, and FIRE (8) fires.
     */
    public void keyPressed(int key) {
        if (this.paused && ((Displayable)this.canvas).isShown()) {
            this.unpauseGame();
        }

        if (key == -1000) {
            this.pendingSave = true;
        } else if (key == -1001) {
            this.exitToMenu();
        } else {
            switch (this.canvas.getGameAction(key)) {
                case 1:
                    this.inputMask |= 1;
                    break;
                case 2:
                    this.inputMask |= 4;
                    break;
                case 5:
                    this.inputMask |= 8;
                    break;
                case 6:
                    this.inputMask |= 2;
                    break;
                case 8:
                    this.pendingSave = true;
                    break;
            }
        }

    }

    /**
     * Clears the matching direction bit: 14 clears up, 11 left, 7 right and 13 down.
     */
    public void keyReleased(int key) {
        if (key != -1000 && key != -1001) {
            switch (this.canvas.getGameAction(key)) {
                case 1:
                    this.inputMask &= 14;
                    break;
                case 2:
                    this.inputMask &= 11;
                    break;
                case 5:
                    this.inputMask &= 7;
                    break;
                case 6:
                    this.inputMask &= 13;
            }
        }

    }

    /**
     * Returns a zeroed array of (bits + 7) / 8 bytes; 23 bits need 3.
     */
    public static byte[] newBitArray(int bits) {
        int count = (bits + 7) / 8;
        byte[] bs = new byte[count];
        int j = 0;

        while(j < count) {
            bs[j++] = 0;
        }

        return bs;
    }

    /**
     * Bit i lives in byte i / 8 at mask 1 << (i % 8), so bit 10 is mask 4 of byte 1; readBits
     * instead counts from the top bit.
     */
    public static boolean getBit(byte[] bs, int i) {
        return (bs[i / 8] & bitMasks[i & 7]) != 0;
    }

    /**
     * Sets or clears bit i and returns whether it was set before, which callers use to act only on
     * the first collection.
     */
    public static boolean setBit(byte[] bs, int i, boolean value) {
        int byteIdx = i / 8;
        int bitIdx = i & 7;
        boolean wasSet = (bs[byteIdx] & bitMasks[bitIdx]) != 0;
        if (value) {
            bs[byteIdx] |= bitMasks[bitIdx];
        } else {
            bs[byteIdx] &= clearMasks[bitIdx];
        }

        return wasSet;
    }

    /**
     * Returns mask with bit 0..7 set or cleared.
     */
    public static int setIntBit(int mask, int bit, boolean value) {
        int wasSet = (mask & bitMasks[bit]) != 0 ? 1 : 0;
        int result;
        if (value) {
            result = mask | bitMasks[bit];
            int previous = result;
        } else {
            result = mask & clearMasks[bit];
            int previous = result;
        }

        return result;
    }

    public static boolean testBit(int mask, int bit) {
        return (mask & bitMasks[bit]) != 0;
    }

    public Canvas getCanvas() {
        return this.canvas;
    }

    /**
     * Starts a fresh game thread, resumes sound and plays the title sound.
     */
    public synchronized void startGame() {
        this.gameThread = new Thread(this);
        this.gameThread.start();
        this.callback.resume();
        this.callback.play(9, GameCallback.SFX_TITLE);
    }

    /**
     * Starts the loop paused, so nothing moves until a key press on the shown canvas unpauses it.
     */
    public synchronized void resumeGame() {
        this.paused = true;
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    /**
     * Ends the loop at its next check and pauses sound; the game fields are kept.
     */
    public synchronized void stopGame() {
        this.gameThread = null;
        this.callback.pause();
    }

    /**
     * Acts only on a change from running to paused, so the callback hears each pause once.
     */
    public void pauseGame() {
        if (!this.paused) {
            synchronized(this) {
                this.paused = true;
            }

            this.callback.pause();
        }

    }

    public void unpauseGame() {
        synchronized(this) {
            this.paused = false;
        }

        this.callback.resume();
    }

    /**
     * Pauses, then hands control back, passing whether the game ended.
     */
    public void exitToMenu() {
        this.pauseGame();
        this.island.finish(this.gameOver);
    }

    /**
     * Serialises the running game in the fixed order restoreState reads. The store is reset first,
     * and nothing is written once gameOver is set. With all eight sprites present and 13-byte
     * sprite records, as restoreState expects, the record takes 261 of the 300 bytes. Positions,
     * counters and room numbers are stored as single bytes.
     */
    public synchronized void saveState() {
        SaveStore.reset();
        if (!this.gameOver) {
            byte[] bs = new byte[300];
            int pos = 0;

            int d;
            for(d = 0; d < 6; ++d) {
                bs[pos++] = (byte)this.doorData[d][5];
                bs[pos++] = (byte)this.doorData[d][6];
            }

            for(d = 0; d < 3; ++d) {
                bs[pos++] = (byte)this.walkers[d][0];
                bs[pos++] = (byte)this.walkers[d][1];
                bs[pos++] = (byte)this.walkers[d][2];
                pos += SaveStore.writeInt(bs, pos, this.walkers[d][3]);
            }

            bs[pos++] = (byte)this.walkerPhase;
            bs[pos++] = (byte)this.secretBits;
            bs[pos++] = (byte)this.collectedMask;
            bs[pos++] = (byte)this.powerCrystals;
            bs[pos++] = (byte)this.keysUsed;
            bs[pos++] = (byte)this.solarCharms;
            bs[pos++] = (byte)this.goldCount;
            bs[pos++] = (byte)this.goldPending;
            bs[pos++] = (byte)this.heldItem;
            pos += SaveStore.writeInt(bs, pos, this.score);
            bs[pos++] = (byte)this.lives;
            bs[pos++] = (byte)this.health;
            bs[pos++] = SaveStore.writeBool(this.gameOverFlag);
            bs[pos++] = SaveStore.writeBool(this.carryingFlag);
            pos += SaveStore.writeInt(bs, pos, this.unlockTimer);

            // Each slot writes an empty flag, followed by the sprite's bytes when present.
            for(d = 0; d < 8; ++d) {
                boolean empty = this.sprites[d] == null;
                bs[pos++] = SaveStore.writeBool(empty);
                if (!empty) {
                    byte[] spriteBytes = this.sprites[d].toBytes();
                    System.arraycopy(spriteBytes, 0, bs, pos, spriteBytes.length);
                    pos += spriteBytes.length;
                }
            }

            bs[pos++] = SaveStore.writeBool(this.diagonalFlag);
            bs[pos++] = (byte)this.facing;
            bs[pos++] = (byte)this.currentRoom;
            System.arraycopy(this.stateBlockA, 0, bs, pos, 24);
            pos += 24;
            bs[pos++] = (byte)this.deathCount;
            System.arraycopy(this.collectedRoomBits, 0, bs, pos, 24);
            pos += 24;
            System.arraycopy(this.itemPermutation, 0, bs, pos, 24);
            pos += 24;
            System.arraycopy(this.keyPermutation, 0, bs, pos, 9);
            pos += 9;
            System.arraycopy(this.doorOrder, 0, bs, pos, 3);
            pos += 3;
            System.arraycopy(this.keyLayout, 0, bs, pos, 7);
            pos += 7;
            SaveStore.save(bs, pos);
        }
    }

    /**
     * Reads the record back into the fields in saveState's order and accepts it only when the
     * bytes consumed equal the stored length. Byte-sized counters are read signed; door positions,
     * walker fields and the room number are read unsigned.
     */
    private boolean restoreState() {
        byte[] bs = new byte[300];
        int length = SaveStore.load(bs);
        int i = 0;

        int idx;
        for(idx = 0; idx < 6; ++idx) {
            this.doorData[idx][5] = bs[i++] & 255;
            this.doorData[idx][6] = bs[i++] & 255;
        }

        for(idx = 0; idx < 3; ++idx) {
            this.walkers[idx][0] = bs[i++] & 255;
            this.walkers[idx][1] = bs[i++] & 255;
            this.walkers[idx][2] = bs[i++] & 255;
            this.walkers[idx][3] = SaveStore.readInt(bs, i);
            i += 4;
        }

        this.walkerPhase = bs[i++];
        this.secretBits = bs[i++] & 255;
        this.collectedMask = bs[i++] & 255;
        this.powerCrystals = bs[i++];
        this.keysUsed = bs[i++];
        this.solarCharms = bs[i++];
        this.goldCount = bs[i++];
        this.goldPending = bs[i++];
        this.heldItem = bs[i++];
        this.score = SaveStore.readInt(bs, i);
        i += 4;
        this.lives = bs[i++];
        this.health = bs[i++];
        this.gameOverFlag = SaveStore.readBool(bs[i++]);
        this.carryingFlag = SaveStore.readBool(bs[i++]);
        this.unlockTimer = SaveStore.readInt(bs, i);
        i += 4;

        for(idx = 0; idx < 8; ++idx) {
            if (SaveStore.readBool(bs[i++])) {
                this.sprites[idx] = null;
            } else {
                // Each present sprite is taken to occupy 13 bytes.
                this.sprites[idx] = Sprite.fromBytes(bs, i);
                i += 13;
            }
        }

        // The player is whatever sprite was saved in slot 0.
        this.player = this.sprites[0];
        this.diagonalFlag = SaveStore.readBool(bs[i++]);
        this.facing = bs[i++];
        this.currentRoom = bs[i++] & 255;
        System.arraycopy(bs, i, this.stateBlockA, 0, 24);
        i += 24;
        this.deathCount = bs[i++] & 255;
        System.arraycopy(bs, i, this.collectedRoomBits, 0, 24);
        i += 24;
        System.arraycopy(bs, i, this.itemPermutation, 0, 24);
        i += 24;
        System.arraycopy(bs, i, this.keyPermutation, 0, 9);
        i += 9;
        System.arraycopy(bs, i, this.doorOrder, 0, 3);
        i += 3;
        System.arraycopy(bs, i, this.keyLayout, 0, 7);
        i += 7;
        SaveStore.reset();
        if (i != length) {
            return false;
        } else {
            return true;
        }
    }

    static {
        // Fonts and mask tables are set here; bitMasks entry 7 is -128 as a byte.
        titleFontHeight = titleFont.getHeight();
        smallFont = Font.getFont(64, 0, 8);
        smallFontHeight = smallFont.getHeight();
        bitMasks = new byte[] {1, 2, 4, 8, 16, 32, (byte)64, (byte)128};
        clearMasks = new byte[] {(byte)-2, (byte)-3, (byte)-5, (byte)-9, (byte)-17, (byte)-33, (byte)-65, (byte)127};
    }
}
