import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * The source of the game data: writes R.dat, in the layout IslandGame.loadResources reads, and
 * the blank placeholder art (one flat colour per image) into the folder given, by default
 * src/main/resources. Run from the project root: java world/MakeWorld.java
 */
public class MakeWorld {
    /** Where each room lies: a room's doors lead to its neighbours here, -1 is no room. */
    static final int[][] GRID = {
            { -1, 10, 11, 12, 9, -1, -1 },
            { 6, 5, 4, 23, 7, 0, 1 },
            { -1, 3, 2, 13, 8, -1, -1 },
            { -1, 14, 15, 16, 17, 18, -1 },
            { -1, 19, 20, 21, 22, 24, -1 },
            { -1, -1, 25, 26, 27, -1, -1 } };

    /**
     * Each room as seven rows of seven cells. Room tiles: # wall, . floor, 1 2 3 the pathways that
     * tablets 0, 1 and 2 open, g a gold-puzzle tile, o a teleport lamp. On floor: $ gold, f food,
     * t tablet, c charm chest, * crystal, G the guardian's home. A gap in the middle of a wall is a
     * door to the neighbouring room, or to the island below rooms 26 and 27.
     */
    static final String[] ROOMS = {
            /* 0 */ "####### #$....# #.....# ....... #.....# #....$# #######",
            /* 1 */ "####### #....$# #.....# ......# #.....# #$....# #######",
            /* 2 */ "###.### #c...c# #.....# #..c..# #.....# #c...c# #######",
            /* 3 */ "###.### #c...c# #.....# #..c..# #.....# #c...c# #######",
            /* 4 */ "###.### #c...c# #.....# ...c... #.....# #c...c# ###.###",
            /* 5 */ "###.### #c...c# #.....# ....... #..*..# #c...c# ###.###",
            /* 6 */ "####### #c...c# #.#.#.# #..*... #.#.#.# #c...c# #######",
            /* 7 */ "###.### #.....# #$#.#.# ....... #.#.#$# #.....# ###.###",
            /* 8 */ "###.### #g...g# #...t.# #..g.g# #.##### #.G.*## #######",
            /* 9 */ "####### #$.o.$# #o...o# #..o..# #o...o# #..o..# ###.###",
            /* 10 */ "####### #.....# #.*.#.# #...#.# #.$...# #.....# ###.###",
            /* 11 */ "####### #.....# #.##..# #..*..# #..##.# #$....# ###.###",
            /* 12 */ "####### #$...*# #.#.#.# #.....# #.#.#.# #.....# ###.###",
            /* 13 */ "###.### #.....# #.f.#.# #.#...# #...t.# #.....# ###.###",
            /* 14 */ "####### #f#...# #1#.t.# #...... #.....# #.....# ###.###",
            /* 15 */ "####### #.#$#.# #.#2#.# ....... #..t..# #.....# ###.###",
            /* 16 */ "###.### #.....# #.t.#.# ....... #.#.t.# #.....# ###.###",
            /* 17 */ "####### #...#f# #.t.#3# ....... #.....# #.....# ###.###",
            /* 18 */ "####### #.t...# #.##..# ......# #..##.# #...t.# ###.###",
            /* 19 */ "###.### #.....# #.t.#.# #.....# #.#.t.# #.....# #######",
            /* 20 */ "###.### #.t...# #.###.# #.....# #.###.# #...t.# ###.###",
            /* 21 */ "###.### #.....# #.t.t.# #.....# #.#.#.# #.....# ###.###",
            /* 22 */ "###.### #t....# #.#.#.# #.....# #.#.#.# #....t# #######",
            /* 23 */ "###.### #.....# #.$.#.# ....... #.#.$.# #.....# ###.###",
            /* 24 */ "###.### #.....# #t.#..# #..#..# #..#.t# #.....# #######",
            /* 25 */ "###.### #.....# #..t..# #.#.#.# #..t..# #.....# #######",
            /* 26 */ "###.### #.....# #.t.#.# #.....# #.#.t.# #.....# ###.###",
            /* 27 */ "####### #.....# #.#.#.# #.....# #..t..# #.....# ###.###" };

    /** Zone 1 (the second W sheet) holds these rooms; all others are zone 0. */
    static final int[] ZONE_1 = { 0, 1, 7, 8, 9 };
    /** The guardian's room (gold puzzle 1) and the teleport room (puzzle 7). */
    static final int GUARDIAN_ROOM = 8;
    static final int TELEPORT_ROOM = 9;
    /** Chest k of spawn entries 9 to 31 goes to CHEST_ROOMS[k % 5]. */
    static final int[] CHEST_ROOMS = { 2, 3, 4, 5, 6 };
    /**
     * Island 9 on its 12 x 12 square map: rooms 26 and 27 stand over a cavern passage of three
     * squares. 207 is a closed square; 222 and 221 open their top edge into the room above, 204 is
     * a plain corridor.
     */
    static final int[][] ISLAND = { { 3, 3, 26 }, { 5, 3, 27 }, { 3, 4, 222 }, { 4, 4, 204 }, { 5, 4, 221 } };
    /** The bottom doors of rooms 26 and 27 lead to island targets 192 and 193: (island, col, row). */
    static final int[][] ISLAND_DOORS = { { 26, 192, 9, 3, 4 }, { 27, 193, 9, 5, 4 } };
    /**
     * The path enemies' loop from the middle of room 0 (U up, D down, L left, R right, a tile a
     * step): a tour of rooms 1 and 0, eleven times, then 13 steps up and down, 598 steps in all.
     */
    static final String TOUR = "RRRRRRUULLDDDDRRRRUUUULLDDLLLLLL" + "UULLDDDDRRRRUUUULLDD";

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // charmLayout: charm i is a 16 x 16 piece of SC.png at (16i, 0) when held and (16i, 16)
        // when not; all five held shows them as a cross, otherwise they stand in a row.
        int[][] cross = { { 40, 24 }, { 40, 8 }, { 40, 40 }, { 24, 24 }, { 56, 24 } };
        for (int i = 0; i < 5; ++i) {
            write(out, 16 * i, 0, 16 * i, 16, 16, 16, cross[i][0], cross[i][1], 4 + 18 * i, 24);
        }
        // crystalLayout: the seven crystals of the crystal screen, four over three.
        write(out, 8, 8, 30, 8, 52, 8, 74, 8, 19, 36, 41, 36, 63, 36);

        // itemData: once bribed, the guardian flies up and right (1, -1), three cells each way, out
        // of the passage onto the floor right of the tablet, and then pushes left (-1, 0), away
        // from the wall at its back; the other five rows are unused.
        int[] home = find(GUARDIAN_ROOM, 'G');
        int flyX = 1, flyY = -1;
        if (cell(GUARDIAN_ROOM, home[0] + 3 * flyX, home[1] + 3 * flyY) != '.') {
            throw new IllegalStateException("the guardian's flight does not end on the floor");
        }
        write(out, GUARDIAN_ROOM, 2 * flyX, 2 * flyY, -2, 0, home[0], home[1]);
        for (int i = 1; i < 6; ++i) {
            write(out, 255, 0, 0, 0, 0, 0, 0);
        }

        // tileFlags of codes 0-39: 1 blocks, 2 crystal, 4 chest, 8 gold, 16 food, 32 harms, 128
        // extra life; the tablets (35-37) carry 1, which marks a floor item.
        for (int code = 0; code < 40; ++code) {
            out.write(code < 8 ? 1 : code == 16 || code == 17 ? 2 : code == 18 ? 4 : code == 19 ? 8
                    : code >= 24 && code < 31 ? 32 : code == 31 ? 128 : code >= 32 && code < 35 ? 16
                    : code >= 35 && code < 38 ? 1 : 0);
        }
        // tileAttributes: the same room block for W0 and W1 (40 floor, 41 wall, 42-44 the
        // pathways, 45 gold tile, 46 lit, 80 lamp, 81 lit), three unused blocks, then the cavern.
        for (int block = 0; block < 5; ++block) {
            for (int code = 40; code < 88; ++code) {
                out.write(block > 1 ? 0 : code == 41 ? 1 : code == 42 ? 32 : code == 43 ? 64
                        : code == 44 ? 128 : code == 45 ? 8 : code == 80 ? 2 : 0);
            }
        }
        for (int code = 40; code < 60; ++code) {
            out.write(code < 44 ? 0 : code < 56 ? 1 : 16 << (code - 56));
        }

        // worldCoords, then the two square maps (island 10 is not used).
        byte[] coords = new byte[48];
        for (int[] door : ISLAND_DOORS) {
            for (int k = 0; k < 3; ++k) {
                coords[(door[1] - 192) * 3 + k] = (byte) door[2 + k];
            }
        }
        out.write(coords);
        byte[] squares = new byte[144];
        java.util.Arrays.fill(squares, (byte) 207);
        for (int[] square : ISLAND) {
            squares[square[1] * 12 + square[0]] = (byte) square[2];
        }
        out.write(squares);
        out.write(new byte[144]);

        out.write(spawnTable());

        // roomTemplates: template 0 is a walled box; rooms store the cells that differ.
        byte[] box = new byte[49];
        for (int cell = 0; cell < 49; ++cell) {
            int col = cell % 7;
            int row = cell / 7;
            box[cell] = (byte) (col == 0 || row == 0 || col == 6 || row == 6 ? 41 : 40);
        }
        out.write(box);
        out.write(new byte[7 * 49]);

        int[][] doors = doors();
        byte[] packed = new byte[5317];
        byte[] links = new byte[384];
        int at = 0;
        for (int room = 0; room < ROOMS.length; ++room) {
            links[room * 2] = (byte) (at >> 8);
            links[room * 2 + 1] = (byte) at;
            at = record(packed, at, room, doors[room], box);
        }
        out.write(packed);
        out.write(links);
        out.write(path(doors));

        if (out.size() != 7369) {
            throw new IllegalStateException("R.dat has " + out.size() + " bytes");
        }
        reachable(doors);
        try (FileOutputStream file = new FileOutputStream(new File(dir, "R.dat"))) {
            out.writeTo(file);
        }

        // The art: a flat colour each, sized as the code cuts it.
        image(dir, "G", 80, 36, 0x2080ff);
        image(dir, "W0", 80, 54, 0x207020);
        image(dir, "W1", 80, 54, 0x806040);
        image(dir, "S0", 40, 45, 0x404080);
        image(dir, "N", 50, 9, 0xffffff);
        image(dir, "PC", 40, 20, 0x00c0c0);
        image(dir, "SC", 80, 32, 0xc0c000);
        image(dir, "C", 96, 65, 0x800080);
        image(dir, "Island1", 96, 65, 0x006080);
        image(dir, "Island2", 32, 16, 0xffa000);
    }

    static void write(ByteArrayOutputStream out, int... values) {
        for (int value : values) {
            out.write(value);
        }
    }

    static char cell(int room, int col, int row) {
        return ROOMS[room].charAt(row * 8 + col);
    }

    static int[] find(int room, char symbol) {
        int cell = ROOMS[room].replace(" ", "").indexOf(symbol);
        return new int[] { cell % 7, cell / 7 };
    }

    /** Spawn entries in room order, then row by row: crystals 3-8, chests 9-31, gold 32 on, food 104 on, tablets 168-191. */
    static byte[] spawnTable() {
        byte[] table = new byte[384];
        for (int j = 0; j < 192; ++j) {
            table[j * 2] = (byte) 255;
        }
        int[] next = { 3, 32, 104, 168 };
        int[] chestsIn = new int[ROOMS.length];
        for (int room = 0; room < ROOMS.length; ++room) {
            for (int cell = 0; cell < 49; ++cell) {
                char symbol = cell(room, cell % 7, cell / 7);
                int kind = "*$ft".indexOf(symbol);
                int entry = -1;
                if (symbol == 'c') {
                    entry = 9 + indexOf(CHEST_ROOMS, room) + 5 * chestsIn[room]++;
                    if (entry > 31) {
                        throw new IllegalStateException("room " + room + " has too many chests");
                    }
                } else if (kind >= 0) {
                    entry = next[kind]++;
                }
                if (entry >= 0) {
                    table[entry * 2] = (byte) room;
                    table[entry * 2 + 1] = (byte) ((cell % 7) << 4 | cell / 7);
                }
            }
        }
        if (next[0] != 9 || java.util.Arrays.stream(chestsIn).sum() != 23 || next[1] > 104 || next[2] != 107
                || next[3] != 192) {
            throw new IllegalStateException("need 6 crystals, 23 chests, up to 72 gold, 3 food and 24 tablets");
        }
        return table;
    }

    static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; ++i) {
            if (values[i] == value) {
                return i;
            }
        }
        throw new IllegalStateException("no place for " + value);
    }

    /**
     * The door targets of each room: top, bottom, left and right, or -1 for a closed wall. A gap
     * must face a gap in the neighbour, or be an island door.
     */
    static int[][] doors() {
        int[][] doors = new int[ROOMS.length][];
        int[][] gaps = { { 3, 0, 0, -1, 3, 6 }, { 3, 6, 0, 1, 3, 0 }, { 0, 3, -1, 0, 6, 3 }, { 6, 3, 1, 0, 0, 3 } };
        for (int y = 0; y < GRID.length; ++y) {
            for (int x = 0; x < 7; ++x) {
                int room = GRID[y][x];
                if (room < 0) {
                    continue;
                }
                doors[room] = new int[] { -1, -1, -1, -1 };
                for (int side = 0; side < 4; ++side) {
                    int[] gap = gaps[side];
                    if (cell(room, gap[0], gap[1]) == '#') {
                        continue;
                    }
                    int nx = x + gap[2];
                    int ny = y + gap[3];
                    int other = nx < 0 || ny < 0 || nx > 6 || ny >= GRID.length ? -1 : GRID[ny][nx];
                    for (int[] door : ISLAND_DOORS) {
                        if (door[0] == room && side == 1) {
                            other = door[1];
                        }
                    }
                    if (other < 0 || other < 192 && cell(other, gap[4], gap[5]) == '#') {
                        throw new IllegalStateException("room " + room + " has a door to nowhere");
                    }
                    doors[room][side] = other;
                }
            }
        }
        return doors;
    }

    /** Writes one room record at byte offset at and returns the offset after it. */
    static int record(byte[] packed, int at, int room, int[] doors, byte[] template) {
        int flags = 0;
        int start = at++;
        for (int side = 0; side < 4; ++side) {
            if (doors[side] >= 0) {
                // Only even doors are stored; each odd door copies its partner.
                flags |= 0x80 >> (side * 2);
                packed[at++] = (byte) doors[side];
            }
        }
        packed[start] = (byte) flags;
        int zone = java.util.Arrays.stream(ZONE_1).anyMatch(r -> r == room) ? 1 : 0;
        int puzzle = room == GUARDIAN_ROOM ? 1 : room == TELEPORT_ROOM ? 7 : 0;
        int bit = at * 8;
        bit = bits(packed, bit, puzzle, 3);
        bit = bits(packed, bit, zone, 4);
        bit = bits(packed, bit, 0, 3);
        for (int cell = 0; cell < 49; ++cell) {
            // Wall, pathways and gold tile are codes 41 to 45, the lamp is 80, the rest floor.
            char symbol = cell(room, cell % 7, cell / 7);
            int tile = symbol == 'o' ? 80 : 41 + "#123g".indexOf(symbol);
            if (tile == template[cell]) {
                bit = bits(packed, bit, 0, 1);
            } else {
                bit = bits(packed, bit, 1, 1);
                bit = bits(packed, bit, tile - 40, 6);
            }
        }
        return (bit + 7) / 8;
    }

    static int bits(byte[] packed, int bit, int value, int count) {
        for (int i = count - 1; i >= 0; --i, ++bit) {
            if ((value >> i & 1) != 0) {
                packed[bit / 8] |= (byte) (0x80 >> (bit % 8));
            }
        }
        return bit;
    }

    /**
     * pathSteps: the loop as two-bit steps, four to a byte. It is walked here as the game
     * walks it, to check that it closes and crosses only doors that its rooms store.
     */
    static byte[] path(int[][] doors) {
        StringBuilder steps = new StringBuilder();
        for (int i = 0; i < 11; ++i) {
            steps.append(TOUR);
        }
        for (int i = 0; i < 13; ++i) {
            steps.append("UD");
        }
        byte[] data = new byte[150];
        int room = 0;
        int x = 30;
        int y = 27;
        for (int j = 0; j < steps.length(); ++j) {
            int direction = "UDLR".indexOf(steps.charAt(j));
            data[j / 4] |= (byte) (direction << 2 * (3 - j % 4));
            x += direction == 2 ? -10 : direction == 3 ? 10 : 0;
            y += direction == 0 ? -9 : direction == 1 ? 9 : 0;
            int side = y <= 0 ? 0 : y >= 54 ? 1 : x <= 0 ? 2 : x >= 60 ? 3 : -1;
            if (side >= 0) {
                room = doors[room][side];
                if (room < 0 || room >= 192) {
                    throw new IllegalStateException("the path leaves by a door that is not there");
                }
                x = side == 2 ? 60 : side == 3 ? 0 : x;
                y = side == 0 ? 54 : side == 1 ? 0 : y;
            }
        }
        if (steps.length() != 598 || room != 0 || x != 30 || y != 27) {
            throw new IllegalStateException("the path does not close");
        }
        return data;
    }

    /** Every room must be reachable from room 23, the start, through doors and the island. */
    static void reachable(int[][] doors) {
        Set<Integer> seen = new HashSet<>();
        ArrayDeque<Integer> queue = new ArrayDeque<>(List.of(23));
        while (!queue.isEmpty()) {
            int room = queue.remove();
            if (room >= 192) {
                // The cavern passage joins every room square on the island map.
                for (int[] square : ISLAND) {
                    if (square[2] < 192) {
                        queue.add(square[2]);
                    }
                }
            }
            if (room >= 192 || !seen.add(room)) {
                continue;
            }
            for (int target : doors[room]) {
                if (target >= 0) {
                    queue.add(target);
                }
            }
        }
        if (seen.size() != ROOMS.length) {
            throw new IllegalStateException("only " + seen + " are reachable");
        }
    }

    static void image(File dir, String name, int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                image.setRGB(x, y, rgb);
            }
        }
        ImageIO.write(image, "png", new File(dir, name + ".png"));
    }
}
