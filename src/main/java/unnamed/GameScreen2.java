/*
 * Runs a game's splash screen and then its play and menu logic, all on one MIDP Canvas. The
 * instance decrypts an embedded blob: SHA-1 derives an RC4 key, and a SHA-1 digest checks the
 * result. It shows the image for 32 counted 64 ms frames, then starts the main app; the check
 * strings it extracts gate several loaders. The static members hold one working save record, a
 * bit-packed buffer of three slots, level tables, actors, menus and music, shared through the
 * flags and menu bit fields. A level loads over four updateGame calls (loadStep 0-3); after that
 * each frame updates the player and creature slots 2-15, and paintGame draws a depth-sorted list.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Actor slot 0 is the player and slots 2 to 15 are creatures. Every creature loop here indexes
 * actors[i + 2] for i in 0..13 and casts to Creature, so those slots must be filled by load step 1
 * before updateGame, paintGame, setFreeze, hasFreeSlot or spawnActor run.
 */
final class GameScreen2 extends Canvas implements GameConfig, Runnable {
    /**
     * Save slot (0..2) that saveGame writes and that gameState 5 reloads; set from the slot menus.
     */
    private static int saveSlot;
    /**
     * Byte offset of the second flag field in a record; it follows the field at byte 31, which is
     * sized by eventBitCount. Events use this field.
     */
    static int eventFlagsOffset;
    /**
     * Byte offset of the field after the one at eventFlagsOffset; creature defeats are stored
     * here.
     */
    private static int defeatFlagsOffset;
    /**
     * Bytes covered by the checksum: three records.
     */
    private static int saveDataSize;
    /**
     * Resource 21. Layout: a 6-byte header of counts, then areaCount 16-bit object flag bases,
     * then areaCount 16-bit enemy flag bases, then one enable bit per event.
     */
    private static byte[] levelTable;
    /**
     * Byte offset of the item field; testFlag and setFlag use it with a width argument of 2.
     */
    static int itemFlagsOffset;
    private static int defeatBitCount;
    private static int areaFlagBits;
    private static int itemBitCount;
    private static int eventBitCount;
    private static int areaCount;
    /**
     * Byte offset of the one-bit-per-area visited field; its bit for an area is set on the first
     * load of that area.
     */
    private static int areaFlagsOffset;
    /**
     * Working copy of one save record, in the layout computed by initSaveSystem: a 31-byte header
     * of stats and positions, followed by the flag fields.
     */
    static byte[] saveData;
    /**
     * Bytes in one record; saveBuffer holds three records after its 8-byte header.
     */
    private static int saveRecordSize;
    /**
     * Stored form of all slots: three magic bytes, optionFlags, a 32-bit checksum, then three
     * records.
     */
    private static byte[] saveBuffer;
    /**
     * Option bits stored in header byte 3; bit 0 is the second toggle on screen 10 and starts at
     * 1.
     */
    private static int optionFlags;
    /**
     * Bit 0 set means pendingMusic still has to be started by updateMusic.
     */
    private static int musicFlags;
    static int pendingMusic;
    private static int currentMusic;
    /**
     * Table 161: entries 0-15 are random drops (-1 means none), 23-27 are the coin values (times
     * 10) for items 2-6, and 28-45 are the event ids handled as warps.
     */
    static byte[] miscTable;
    /**
     * Sixteen bytes per enemy type: byte 0 sprite id, 1 palette (-1 keeps the shared sheet), 5
     * reaction mask for calcDamage, 6 level, 13 linked type (-1 none).
     */
    static byte[] enemyTable;
    /**
     * Three ints per enemy type: [0] defense when the player hits it, [1] attack when it hits the
     * player, [2] flag bits, where bit 0 files the type as category 2 and bit 1 marks the room
     * through flags 0x800.
     */
    static int[] enemyStats;
    /**
     * Sprite id of each dialog portrait, indexed by the letter after '@' in dialog text.
     */
    private static byte[] portraitTable;
    /**
     * Six bytes per sprite set (0 sprite, 1 frames, 2 animations, 5 extra loadSprite argument);
     * from byte 186 on, one HUD icon frame per item.
     */
    static byte[] spriteTable;
    /**
     * Nine bytes per menu screen, read by openMenu.
     */
    private static byte[] screenTable;
    /**
     * Five bytes per object type: 0 sprite id, 1 palette, 3 item index, 4 opened animation.
     */
    static byte[] objectTable;
    /**
     * Per object type; bit 0x4000 makes scanSpawns skip the type entirely.
     */
    static int[] objectFlags;
    /**
     * Animation ids by facing: [0..3] flip values, [12..15] idle, [20 + 4*step + facing] combo
     * swings, and [32 + 20*level + 4*weapon + facing] weapon effects.
     */
    static byte[] animTable;
    static byte[] extraTable;
    /**
     * When true, paintMenu draws its fixed title and question strings with drawString instead of
     * GameEngine.drawText.
     */
    private static boolean useBuiltInText;
    /**
     * Step of the level load in updateGame state 0: 0 allocates shared arrays and the player, 1
     * loads the room and spawn arrays, 2 scans spawns, 3 places the player. initGameScreen sets it
     * to 0; the reload states 5 and 7 set it to 1 so the player object is kept.
     */
    private static int loadStep;
    /**
     * Set by calcDamage: 0 plain, 7 when a reaction bonus applied, 21 for a negative result. It is
     * the source y of the 7 px digit row in sprite 7.
     */
    static int damageColor;
    /**
     * Word position inside GameEngine.objects during scanSpawns; it advances 5 words per object.
     */
    private static int scanIndex;
    /**
     * Entries used in drawList this frame; it is reset each play frame and checked by paintGame.
     */
    private static int drawCount;
    /**
     * Queued event id (117 and up), or -1; it runs once eventDelay has counted down.
     */
    static int pendingEvent;
    /**
     * Frames to wait before pendingEvent runs; 12 is used after a boss type dies.
     */
    static int eventDelay;
    /**
     * Colour variants per creature type: enemy types at index type, object types at 28 + type;
     * entries may share a sheet with sprites[8..13].
     */
    static SpriteSheet[] typeSprites;
    /**
     * Enemy type linked to the enemy just registered, or -1; scanSpawns registers it next.
     */
    private static int linkedEnemy;
    private static SpriteSheet[] portraits;
    /**
     * Frames left of the creature freeze; see updateGame.
     */
    private static int freezeTimer;
    /**
     * Game bits: 1 fresh start, 2 set on stat changes and cleared by paintGame (events wait for
     * it), 4 halts logic, 8 room change, 0x10 freeze, 0x20 freeze paused player, 0x40 frame ready,
     * 0x80 dialog, 0x100 warp pending, 0x200 blocks events, 0x400 clear screen, 0x800/0x1000 room
     * has a marked enemy / it is beaten, 0x2000 portrait music started, 0x20000 save due, 0x40000
     * dialog-owned freeze.
     */
    static int flags;
    /**
     * Per popup: |value| << 16 | colour row << 8 | frames of life left.
     */
    private static int[] popupInfo;
    /**
     * Per popup: x << 16 | (y & 0xffff) in map pixels, or -1 for a free slot.
     */
    private static int[] popupPos;
    /**
     * Ring position of the next popup; addPopup drops a popup if this slot is still busy.
     */
    private static int popupIndex;
    private static SpriteSheet menuImage;
    private static Actor menuActor;
    /**
     * List entries: the low byte is the text id drawn, the high byte is the screen chosen on
     * confirm, e.g. 1028 = 0x0404 shows text 4 and leads to screen 4.
     */
    private static short[] menuItems;
    /**
     * Sprite 47; its 12x12 arrow sits at x 12 of the first image.
     */
    static SpriteSheet cursorSprite;
    /**
     * Menu state from openMenu: [0]/[1] confirm/back screen, [3] behaviour bits, [4] key modes,
     * [5] title, [6] image, [7] timer, [8] background colour, [9] background id, [10]/[19] image y
     * and its target, [11] per-screen value, [13] body text, [14] count, [15] scroll line,
     * [16]/[17] list x/y, [18] selection, [20]-[22] and [26]-[29] bottom hint, [24] frames, [25]
     * music.
     */
    private static int[] menu;
    /**
     * Slot that a delete confirmation on screen 5 or 14 applies to.
     */
    private static int chosenSlot;
    /**
     * Spawn entries recorded so far by the current scan.
     */
    private static int spawnCount;
    /**
     * Sprite sets loaded for this room, at most 6, in sprites/frameData 8..13 and animData 6..11.
     */
    private static int loadedTypeCount;
    static int nextLevelExp;
    /**
     * Same object as actors[0], set at load step 0.
     */
    static Player player;
    /**
     * Animation data: 0-5 for the base sets, 6-11 for the loaded room types.
     */
    static Object[] animData;
    /**
     * Frame data: 0-5 for the base sets, 8-13 for the loaded room types.
     */
    static Object[] frameData;
    /**
     * Sheets: 0-5 from spriteTable records 0-5, 6 and 7 fixed (7 holds popup and HUD digits), 8-13
     * per room type.
     */
    static SpriteSheet[] sprites;
    /**
     * Extra sheets: 1, 3, 4, 5 alias base sets; 6-8 are recoloured copies of set 4; index 2 is
     * freed with each room.
     */
    static SpriteSheet[] extraSprites;
    static int[] setupArgs;
    /**
     * Filled by GameEngine.findHitTiles as tileIndex << 8 | tileType.
     */
    static int[] hitTiles;
    /**
     * Sixteen actor slots; see the class comment for the slot plan.
     */
    static Actor[] actors;
    /**
     * Sprite ids loaded into the per-room slots, -1 for a free one; spawnActor's link mode
     * searches it.
     */
    static byte[] loadedTypes;
    /**
     * Per spawn entry: health << 16 | saved flag index << 8 | actor slot while spawned.
     */
    private static int[] spawnData;
    /**
     * Per spawn entry: loaded slot << 24 | category << 16 | type << 8, plus low bits 1 (done or
     * not spawnable), 2 (creature present) and 4 (in view this pass).
     */
    private static int[] spawnState;
    /**
     * Spawn point in map pixels; on despawn it is updated to where the creature stood.
     */
    private static short[] spawnX;
    private static short[] spawnY;
    /**
     * Maps a sprite id below 31 to its loaded slot while scanning; it is dropped at step 3.
     */
    private static byte[] typeSlots;
    /**
     * Room or dialog id: setTarget stores an 11-bit room id, the warp path a dialog id; load step
     * 3 reads bits 16 and up as an edge side.
     */
    static int target;
    private static char[] versionChars;
    /**
     * Depth-ordered draw entries for paintGame; see updateGame for the packing.
     */
    private static int[] drawList;
    /**
     * Twenty check strings. loadSplash fills them from the first 80 decrypted bytes, and splash
     * paints turn them into their final text one by one.
     */
    private static String[] checkValues;
    /**
     * Encrypted splash blob; loadSplash replaces it with the plaintext and then drops it.
     */
    private static byte[] data;
    /**
     * Index of the next check string that a splash paint converts.
     */
    private int decodeIndex = 0;
    /**
     * Nominal splash frame length in milliseconds.
     */
    private int framePeriod;
    private long splashDuration;
    /**
     * Sum of counted splash frames; run() leaves it at exactly 2048, which every check comparison
     * subtracts.
     */
    private static long splashElapsed;
    private static MIDlet midlet;
    private Image splashImage;
    /**
     * First byte of the blob must equal this for decryptBlob to proceed.
     */
    private byte formatVersion = 2;
    /**
     * RC4 permutation; rc4I and rc4J carry the stream position between rc4Crypt calls.
     */
    private final byte[] rc4State = new byte[256];
    private int rc4I;
    private int rc4J;
    /**
     * SHA-1 chaining values, the count of bits in whole blocks, and a 64-byte partial block with
     * its fill length.
     */
    private int shaH0;
    private int shaH1;
    private int shaH2;
    private int shaH3;
    private int shaH4;
    private long shaBitCount;
    private int shaBufferLength;
    private byte[] shaBuffer;
    private int[] shaWords;
    /**
     * 0 during the splash, 1 once run() has finished it; several accessors return nothing until
     * then.
     */
    private static int splashDone;
    /**
     * Bytes turned into a String and drawn as outlined text by each splash paint.
     */
    private static byte[] watermark;
    /**
     * Expected constants, one per check string index: a check passes when
     * hashString(checkValues[n]) - splashElapsed equals expectedHash n.
     */
    private static int expectedHash0 = 2089926855;
    private static long expectedHash1 = -1155193612;
    private static int expectedHash2 = 2050781495;
    private static long expectedHash3 = -422713054;
    private static int expectedHash4 = -126577053;
    private static long expectedHash5 = -1990825978;
    private static int expectedHash6 = 3173053;
    private static long expectedHash7 = -1634563036;
    private static int expectedHash8 = 19526;
    private static long expectedHash9 = 3172029;
    private static int expectedHash10 = -487015768;
    private static long expectedHash11 = 366305312;
    private static int expectedHash12 = 466620541;
    private static long expectedHash13 = 1402502940;
    private static int expectedHash14 = 756727794;
    private static long expectedHash15 = 19526;
    private static int expectedHash16 = -116563531;
    private static long expectedHash17 = 3173053;
    private static int expectedHash18 = -116563531;
    private static long expectedHash19 = 1788025160;

    static {
        // Sized to the 20 four-byte values that loadSplash reads before the image data at byte 80.
        checkValues = new String[20];
        // encrypted splash image, preceded by the integrity values
        data = new byte[]{2, -114, -16, 110, -38, 10, -24, -64, -68, 63, 13, -77, -84, 113, 114, -92, 54, 58, 73, -33,
                -53, -11, 42, 121, 116, -116, 96, 79, -11, -77, -53, -69, -88, -40, 70, -120, -96, -41, -70, -88,
                -24, 59, 75, 58, -7, 8, 6, 50, 68, 96, -7, -116, 117, -47, -18, 49, 15, 59, 29, -81,
                39, -60, -18, -126, 85, 32, -30, 80, 32, 66, -84, -38, 25, 94, -79, 1, 38, 31, 49, -128,
                -72, 75, -31, 89, 122, 118, 113, -55, 32, 6, -33, 26, 71, -17, 46, 58, -85, -121, -7, -42,
                72, 42, 5, -128, 12, -16, 2, 49, -117, -91, 116, -80, -50, -19, 112, 8, -46, -119, -121, -44,
                -121, -81, -14, 87, 87, -72, -10, 102, 92, -75, 38, 52, 90, 42, 79, -104, 76, 107, 125, 126,
                64, -58, -56, 110, -74, -80, -59, -6, 12, -52, -43, 62, 81, -57, -42, 44, -116, 123, -60, -72,
                -51, -10, -91, -95, 21, 81, -74, 17, -56, 24, -125, 101, -77, 27, 31, 45, -117, 32, -4, -119,
                88, -60, 63, -91, 28, 50, 29, -115, 5, 79, 115, -71, -68, 120, 78, 40, -35, 92, 85, -27,
                -81, -21, -119, 105, 74, -42, 34, 99, 16, -118, -21, -124, 11, -69, -53, -125, -104, 50, -3, -65,
                -126, 4, -104, -54, 48, -22, -88, 70, -109, -84, 17, 82, 116, -27, 10, 64, -11, -14, -36, 88,
                -116, -82, -125, -4, -33, 106, -15, 77, -59, -42, -127, 45, -87, -72, 104, -52, -61, -69, -67, 103,
                -4, -109, 94, -124, 103, -35, -67, -123, 118, -45, 102, -16, -57, 115, 88, 8, -83, -83, 25, -12,
                -23, 46, -93, -11, -34, -15, 22, -79, 127, -83, 87, -23, -55, -14, -90, -84, 44, 31, -43, -116,
                126, -123, 108, -8, 46, 108, 84, 88, -47, 24, -124, 118, 15, -53, 4, 73, -28, 72, 54, 77,
                13, -104, 51, -15, 90, 125, 51, 6, -122, -42, -99, 118, -4, 27, 73, -116, -115, -6, 28, -57,
                -89, 42, 97, -76, 47, 57, -108, -88, -70, 70, 23, -120, 97, 20, -41, 37, 72, 19, -120, -100,
                -51, 49, -38, 47, -69, 111, 103, -38, 24, -92, -81, -86, -112, 20, -95, -35, -106, 28, 54, 22,
                104, -85, 9, -77, -32, 16, 39, -71, -23, -63, -55, -92, -32, 109, -33, -67, -15, 57, 41, -61,
                -6, -61, 92, -15, -42, 126, -58, -104, 2, 51, 41, -104, -33, -18, -87, -40, 57, 15, -112, 115,
                75, -91, 114, 59, -87, 122, 8, 22, 85, -108, 53, 53, -4, 28, -9, -105, 7, 20, 4, -28,
                -102, -50, -92, -82, -120, -2, -119, -76, -51, -14, -74, -28, 115, 29, 0, 28, -63, 54, 12, -121,
                -106, -54, 97, 66, -103, 111, -109, 87, 69, 28, 119, -55, -123, -7, 65, 57, -122, -7, 33, -120,
                -37, -105, -83, 19, -36, 61, 95, -23, 13, -18, -118, -34, -48, -76, -83, -61, 47, 12, -18, -123,
                56, -77, 5, 11, 60, 72, 65, 62, 91, 8, -6, 114, -110, -115, 111, 93, 110, 112, -50, -62,
                -82, -45, 119, -53, 64, 95, 124, 7, -65, 46, -50, 7, -34, -120, 95, -23, -93, 119, -109, -38,
                18, -9, -29, -17, 0, 73, -21, 24, -4, -8, 62, -22, -32, -113, 42, -72, -81, 34, 87, -111,
                52, -91, -79, -43, -89, 93, 96, -78, -105, 121, 69, 78, -20, 26, -45, -17, 12, 111, 16, 124,
                109, 114, -84, 64, 37, -43, -33, 86, -83, -105, 56, -117, 5, 43, 81, 19, -59, -88, 104, -126,
                -76, 48, -14, -19, -56, -9, -54, -28, -112, -48, -6, -82, -81, -73, 20, 35, 27, -60, 94, 91,
                108, 75, 7, -12, -102, -52, 30, -22, -70, 97, 22, 0, 1, -126, 118, -12, -41, -121, 34, -58,
                -3, 0, -90, -77, 88, 70, 48, -48, -82, -21, -127, -103, -63, 41, -8, 34, -119, -64, 45, 66,
                10, 44, -116, -6, -53, 126, 38, 5, -57, -34, -30, -79, -46, 42, -95, -65, 118, -119, -33, -120,
                -44, 59, -81, -59, 125, 16, -80, 11, 106, -83, 114, 5, -9, -107, -99, -86, -90, -62, -74, -81,
                115, 73, 28, -71, -100, 68, 10, -109, 123, 104, 20, -62, -40, 93, 91, 67, -38, -79, 27, -106,
                -44, -117, 31, 47, 60, 96, 50, 15, 110, 64, 68, 102, -3, 46, -124, -63, -34, -7, 89, -121,
                -10};
        // Until run() raises this, currentTime, getResource and getCurrentDisplayable return 0 or
        // null.
        splashDone = 0;
        watermark = new byte[]{116, 104, 101, 45, 112, 111, 114, 116, 97, 108, 46, 101, 120, 97, 109, 112, 108, 101};
        // -1 means no tune, so the first real request always differs from currentMusic.
        pendingMusic = -1;
        currentMusic = -1;
        musicFlags = 0;
        versionChars = null;
        screenTable = null;
        useBuiltInText = false;
        // Twenty-eight types of three ints. For example, type 18 reads 0, 0, 2049; its flags are
        // odd, so scanSpawns files it as category 2. Type 19, all zero, is the start marker.
        enemyStats = new int[]{5, 10, 14354, 110, 18, 14482, 260, 20, 302, 1500, 30, 10402, 125, 14, 10402, 300, 20, 10402,
                1500, 30, 14738, 2, 13, 131084, 18, 18, 131084, 200, 32, 131084, 60, 21, 131340, 110, 27, 131340, 7, 15,
                524, 18, 18, 524, 1500, 20, 5636, 1500, 20, 5636, 330, 30, 524, 250, 26, 524, 0, 0, 2049, 0, 0, 0, 0, 0,
                10241, 45, 20, 9280, 80, 21, 9232, 220, 26, 9280, 40, 12, 138886, 350, 22, 138886, 130, 22, 1040, 0, 0,
                1};
        // Twenty object types; 16384 (0x4000) on types 0 and 13 makes scanSpawns skip them.
        objectFlags = new int[]{16384, 0, 131072, 131072, 131072, 131072, 36864, 36864, 36864, 65536, 0, 0, 0, 16384, 0, 0, 0,
                36864, 36864, 36864};
        // Bit 2 makes pending events wait for the first drawn play frame.
        flags = 2;
    }

    /**
     * Plain constructor; it skips the splash set-up done by the MIDlet constructor below.
     */
    GameScreen2() {}

    /**
     * Resets the working record to a new game; initSaveSystem must have sized saveData first. The
     * loop zeroes the flag fields past byte 30.
     */
    private static void resetSaveData() {
        for (int i = 0; i < saveData.length; i++) {
            saveData[i] = 0;
        }
        // Byte 0 holds the owned-weapon bits; weapon n (1-4) can be selected only when bit n is
        // set, and bit 4 also enables warps in startEvent.
        saveData[0] = 1;
        saveData[1] = 0;
        saveData[4] = 0;
        saveData[13] = 1;
        saveData[14] = 1;
        saveData[15] = 0;
        saveData[16] = 0;
        saveData[17] = 0;
        saveData[18] = 0;
        saveData[19] = 0;
        // Room ids start at 71 (area = id - 71 elsewhere), so 82/82/71 make room 71 current. Byte
        // 28 = -1 makes load step 3 use the start marker object instead of a door.
        saveData[25] = 82;
        saveData[26] = 82;
        saveData[27] = 71;
        saveData[28] = -1;
        // Money is the int at 20 and potions are byte 24; the ints at 9 and 5 start at 0 too, and
        // 5 is drawn on screen 11.
        GameEngine.putInt(saveData, 20, 0);
        saveData[24] = 0;
        GameEngine.putInt(saveData, 9, 0);
        GameEngine.putInt(saveData, 5, 0);
        saveData[29] = (byte) GameState.savedSetting;
        saveData[30] = (byte) GameState.savedMode;
        // The level in byte 1 starts at 0 (shown as 1); health in bytes 2-3 starts at that level's
        // maximum.
        nextLevelExp = Player.expForLevel(saveData[1] & 0xff);
        GameEngine.putShort(saveData, 2, (short) Player.healthForLevel(saveData[1] & 0xff));
    }

    /**
     * Puts a creature of the given kind into the first inactive slot (flag 0x10 clear) of
     * actors[2..15] and returns the actor index, or -1 when all 14 are active or the kind's case
     * refuses. The roles of param, param2, param3 and mode differ per kind, as the calls in each
     * case show.
     */
    public static int spawnActor(int x, int y, int kind, int param, int param2, int param3, int mode) {
        for (int i = 0; i < 14; i++) {
            Creature creature;
            if (((creature = (Creature) actors[i + 2]).flags & 0x10) == 0) {
                switch (kind) {
                    case 1:
                        if (mode == 0) {
                            creature.place(x, y, param, param2);
                            break;
                        }
                        // Mode 1 spawns the enemy linked to type param (byte 13 of its record). It
                        // is refused when there is no link (-1) or when the linked type's sprite
                        // id has not been loaded into loadedTypes by registerSpawn.
                        if (mode == 1) {
                            byte linked;
                            if ((linked = enemyTable[(param << 4) + 13]) == -1) {
                                return -1;
                            }
                            int linkedType = linked & 0xff;
                            int spriteId = enemyTable[linkedType << 4] & 0xff;
                            int slot = -1;
                            for (int j = 0; j < loadedTypes.length; j++) {
                                if (loadedTypes[j] == spriteId) {
                                    slot = j;
                                    break;
                                }
                            }
                            if (slot == -1) {
                                return -1;
                            }
                            creature.place(x, y, kind, linkedType);
                            // 0x400 marks a linked spawn, which countLinked counts; spawnSlot -1
                            // keeps markSpawnDone away from spawnState.
                            creature.flags |= 0x400;
                            creature.spawnSlot = -1;
                        }
                        break;
                    case 4:
                    case 7:
                    case 8:
                    case 9:
                        creature.spawn(kind, x, y, param2, mode, param3);
                        break;
                    case 6:
                        {
                            int item;
                            if (param == -1) {
                                // param -1 draws a drop from miscTable via GameEngine.random(0,
                                // 15); an entry of -1 there means no drop, and the slot stays
                                // free.
                                int drop = GameEngine.random(0, 15);
                                item = miscTable[drop];
                            } else {
                                item = param;
                            }
                            if (item == -1) {
                                return -1;
                            }
                            creature.spawn(kind, x, y, param2, item, 0);
                            break;
                        }
                    case 10:
                    case 11:
                        creature.spawn(kind, x, y, param3, param, param2);
                        break;
                    case 12:
                        creature.spawn(kind, x, y, param2, param, 0);
                        break;
                    default:
                        break;
                }
                return i + 2;
            }
        }
        return -1;
    }

    /**
     * Returns a randomised hit value and sets damageColor. level, attack and defense belong to the
     * striker and the target. The fourth argument is a per-weapon reaction bit mask, or -1 for
     * none. strong picks the 85-100% band instead of 35-50%. defense divides, so it must not be 0.
     */
    public static int calcDamage(int level, int attack, int defense, int weakness, boolean strong) {
        damageColor = 0;
        byte weapon = saveData[15];
        int multiplier = 1;
        // For the current weapon w in 1..3, mask bit 2w-2 gives -2 and bit 2w-1 gives +2. The +2
        // test runs second, so it wins when both bits are set. Weapon 0 or 4, or a mask of -1,
        // keeps multiplier 1.
        if (weakness != -1 && weapon != 0) {
            int bonus = 0;
            switch (weapon) {
                case 1:
                    if ((weakness & 1) != 0) {
                        bonus = -2;
                    }
                    if ((weakness & 2) != 0) {
                        bonus = 2;
                    }
                    break;
                case 2:
                    if ((weakness & 4) != 0) {
                        bonus = -2;
                    }
                    if ((weakness & 8) != 0) {
                        bonus = 2;
                    }
                    break;
                case 3:
                    if ((weakness & 0x10) != 0) {
                        bonus = -2;
                    }
                    if ((weakness & 0x20) != 0) {
                        bonus = 2;
                    }
                    break;
                default:
                    break;
            }
            if (bonus != 0) {
                // Worked case: level byte 0 gives magicLevel 2; bonus 2 and defense 110 give
                // (2<<10)/2 = 1024, 4*1024 >> 10 = 4, plus bonus/2 = 1, so multiplier 5, while
                // bonus -2 gives -5. attack is then zeroed, so the formula below reduces to damage
                // = multiplier.
                int magicLevel = 2 + saveData[16 + (weapon - 1)];
                multiplier = (magicLevel * magicLevel * ((bonus << 10) / (1 + defense / 100)) >> 10) + bonus / 2;
                damageColor = 7;
                attack = 0;
            }
        }
        // Plain case: level 5, attack 10, defense 5 gives (2 + 10) * 10 * 10 = 1200, /5 = 240, /40
        // = 6, *1 + 1 = 7. Each division truncates, left to right.
        int damage = ((level << 1) / 5 + attack) * attack * attack / defense / 40 * multiplier + multiplier;
        int abs = Math.abs(damage);
        int min;
        int max;
        // The band comes from |damage|: 7 gives 2..3 normally (35%, 50%) and 5..7 when strong
        // (85%, 100%).
        if (!strong) {
            min = abs * 35 / 100;
            max = abs * 50 / 100;
        } else {
            min = abs * 85 / 100;
            max = abs * 100 / 100;
        }
        int rolled = GameEngine.random(min, max);
        int result;
        // The sign is restored after the roll; in the player-attack code a negative result heals
        // the creature and is drawn in row 21.
        if (damage < 0) {
            result = -rolled;
            damageColor = 21;
        } else {
            result = rolled;
        }
        return result;
    }

    /**
     * Requests a room change to value & 0x7ff: it sets flags 8 (the next play frame moves to state
     * 7) and 0x400 (clear screen), and clears 0x1000 and 0x2000. A value with bit 0x800 is ignored
     * unless the room has a marked enemy and it is beaten (flags 0x800 and 0x1000 both set).
     */
    static void setTarget(int value) {
        if ((value & 0x800) != 0) {
            if ((flags & 0x800) == 0) {
                return;
            }
            if ((flags & 0x1000) == 0) {
                return;
            }
        }
        // Example: 0x84C keeps 0x04C = 76, and it is accepted only in a cleared marked room.
        target = value & 0x7ff;
        flags = (flags | 0x408) & ~0x3000;
    }

    /**
     * Tears down what a level load built, in order: room data first, while actors and extraSprites
     * still exist, since unloadRoom indexes them directly; then every actor, the shared sprite
     * arrays, portraits and music. Load step 0 must have allocated those arrays before this is
     * called. gameState 0 makes the next updateGame start loading again.
     */
    static void unloadLevel() {
        unloadRoom(false);
        GameEngine.clearLayer(0);
        GameEngine.releaseCache();
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null) {
                    actors[i].destroy();
                    actors[i] = null;
                }
            }
            // clearResources empties the shared arrays only when its check passes; the array
            // references themselves are dropped below either way.
            clearResources();
        }
        if (typeSprites != null) {
            for (int i = 0; i < typeSprites.length; i++) {
                Util.release(typeSprites[i]);
                typeSprites[i] = null;
            }
            typeSprites = null;
        }
        actors = null;
        sprites = null;
        frameData = null;
        setupArgs = null;
        hitTiles = null;
        extraSprites = null;
        animData = null;
        loadedTypes = null;
        player = null;
        GameState.gameState = 0;
        releasePortraits();
        cancelMusic();
        System.gc();
    }

    /**
     * Starts the dialog for an event id (117 and up). An id listed in miscTable[28..45] is a warp
     * once byte 0 bit 0x10 is set: weapon animation 10 plays first and flags 0x100 is set.
     * updateGame opens the dialog after player flag 0x800 clears, which paintGame does when the
     * animation ends.
     */
    static void startEvent(int event) {
        boolean warp = false;
        for (int i = 0; i < 18; i++) {
            if ((miscTable[i + 28] & 0xff) == event) {
                warp = true;
                break;
            }
        }
        if (warp && (saveData[0] & 0x10) != 0) {
            player.state = 5;
            player.setPaused(true);
            player.weaponActor.flip = 0;
            player.weaponActor.setAnimation(10);
            player.flags |= 0x800;
            target = event;
            flags |= 0x100;
            return;
        }
        // Freezes creatures for the dialog unless a freeze is already running, using a
        // 100000000-frame timer; 0x40000 marks the freeze as the dialog's, so the dialog-close
        // code lifts it.
        if ((flags & 0x10) == 0) {
            flags |= 0x40000;
            setFreeze(true, 100000000, false);
        }
        // 0x80 sends keys to the dialog and halves logic speed; player flag 2 pauses the player
        // until the dialog closes.
        flags |= 0x80;
        player.flags |= 2;
        GameEngine.startDialog(event, -1, GameEngine.screenWidth);
    }

    /**
     * When flags 0x20000 is set, copies the current room (byte 27) into the saved room and
     * entrance bytes (25, 26) and saves to saveSlot. The flag is cleared first, so one request
     * saves once.
     */
    private static void flushPendingSave() {
        if ((flags & 0x20000) != 0) {
            flags &= ~0x20000;
            saveData[25] = saveData[27];
            saveData[26] = saveData[27];
            saveGame();
        }
    }

    /**
     * Frees one room: draw list, layer 0, extraSprites[2], per-type recolours, creature slots
     * 2-15, the loaded type data (sprites 8-13, frameData 8-13, animData 6-11) and the spawn
     * tables. The player and base sets 0-7 stay, so the next room loads from step 1.
     */
    private static void unloadRoom(boolean full) {
        drawList = null;
        GameEngine.clearLayer(0);
        Util.release(extraSprites[2]);
        extraSprites[2] = null;
        if (typeSprites != null) {
            for (int i = 0; i < typeSprites.length; i++) {
                Util.release(typeSprites[i]);
                typeSprites[i] = null;
            }
            typeSprites = null;
        }
        // Creature slots become null here; anything touching actors[2..15] must wait until load
        // step 1 recreates them.
        for (int i = 0; i < 14; i++) {
            Creature creature;
            if ((creature = (Creature) actors[i + 2]) != null) {
                creature.reset();
                creature.dispose();
                actors[i + 2] = null;
            }
        }
        for (int i = 0; i < 6; i++) {
            animData[i + 6] = null;
            frameData[i + 8] = null;
            Util.release(sprites[i + 8]);
            sprites[i + 8] = null;
        }
        spawnState = null;
        spawnData = null;
        spawnX = null;
        spawnY = null;
        // 0x400 blanks the screen on the next paint while the next room builds.
        flags |= 0x400;
        flushPendingSave();
    }

    private static void releasePortraits() {
        if (portraits != null) {
            for (int i = 0; i < portraits.length; i++) {
                Util.release(portraits[i]);
                portraits[i] = null;
            }
            portraits = null;
            return;
        }
    }

    /**
     * Drops every table and both save arrays; loadTables and initSaveSystem must run again before
     * game code reads them.
     */
    public static void releaseTables() {
        levelTable = null;
        saveData = null;
        saveBuffer = null;
        screenTable = null;
        spriteTable = null;
        animTable = null;
        extraTable = null;
        enemyTable = null;
        objectTable = null;
        miscTable = null;
        portraitTable = null;
    }

    /**
     * Turns the creature freeze on for 'time' update frames, or off. With on and time of 0 or less
     * it does nothing, and the hit-stop code relies on that for its 0-frame case. pausePlayer
     * pauses the player only if nothing else has, and records that in 0x20, so turning off resumes
     * only a player this freeze paused.
     */
    static void setFreeze(boolean on, int time, boolean pausePlayer) {
        if (on) {
            if (time <= 0) {
                return;
            }
            freezeTimer = time;
            flags |= 0x10;
            if (pausePlayer && (player.flags & 2) == 0) {
                flags |= 0x20;
                player.flags |= 2;
            }
        } else {
            if ((flags & 0x20) != 0) {
                player.flags &= ~2;
            }
            flags &= ~0x30;
        }
        // Bit 2 on each active creature is the frozen mark; turning off clears it on every active
        // creature.
        for (int i = 0; i < 14; i++) {
            Actor actor;
            if (((actor = actors[i + 2]).flags & 0x10) != 0) {
                if (on) {
                    actor.flags |= 2;
                } else {
                    actor.flags &= ~2;
                }
            }
        }
    }

    public static boolean hasFreeSlot() {
        for (int i = 0; i < 14; i++) {
            Creature creature;
            if (((creature = (Creature) actors[i + 2]).flags & 0x10) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prepares the play screen before updateGame runs. From screen 19 it starts a full load: flags
     * becomes 0x403 & ~0x18a00, which is still 0x403 = 1027 (bits 1, 2, 0x400), with gameState 0
     * and loadStep 0. From any other screen it resumes play in gameState 1.
     */
    static void initGameScreen() {
        GameState.flags &= ~0x4000;
        target = 0;
        if (GameState.screen == 19) {
            flags = 1027;
            flags = 0x403 & ~0x18a00;
            GameState.gameState = 0;
            loadStep = 0;
        } else {
            flags |= 0x400;
            GameState.gameState = 1;
            Util.release(GameEngine.layers[0]);
        }
        // The play view is at most 128x160 and centred; a 176x208 screen gives viewX 24 and viewY
        // 24.
        GameEngine.viewWidth = Math.min(128, GameEngine.screenWidth);
        GameEngine.viewHeight = Math.min(160, GameEngine.screenHeight);
        GameEngine.viewX = GameEngine.screenWidth - GameEngine.viewWidth >> 1;
        GameEngine.viewY = GameEngine.screenHeight - GameEngine.viewHeight >> 1;
    }

    /**
     * Opens the table source and loads the eight tables 161-168; pendingEvent and player are
     * cleared, so no stale event or player carries into the next load.
     */
    public static void loadTables() {
        pendingEvent = -1;
        player = null;
        GameEngine.openTables();
        screenTable = GameEngine.loadTable(165);
        spriteTable = GameEngine.loadTable(164);
        animTable = GameEngine.loadTable(167);
        extraTable = GameEngine.loadTable(168);
        enemyTable = GameEngine.loadTable(162);
        objectTable = GameEngine.loadTable(166);
        miscTable = GameEngine.loadTable(161);
        portraitTable = GameEngine.loadTable(163);
    }

    /**
     * Handles one key during play. With a dialog open (0x80) every key goes to the dialog;
     * otherwise only gameState 1 reacts.
     */
    static void gameKeyPressed(int keyCode) {
        if ((flags & 0x80) != 0) {
            GameEngine.dialogKeyPressed(keyCode);
            return;
        }
        if (GameState.gameState == 1) {
            // Negative codes -7 and -6 switch to screen 90 and load cursor sprite 47 if it is not
            // loaded yet.
            if (keyCode == -7 || keyCode == -6) {
                GameState.screen = 90;
                if (cursorSprite == null) {
                    cursorSprite = GameEngine.loadSprite(47, 0);
                }
                return;
            }
            // The fire bit on an event tile queues that tile's event: the low 12 bits plus 117, so
            // tile word 0x0005 queues event 122, which runs after eventDelay.
            if (keyCode == -6 || (GameEngine.keyState & 1) != 0) {
                if (GameEngine.eventTile != -1 && (flags & 0x80) == 0) {
                    eventDelay = 0;
                    pendingEvent = (GameEngine.eventTile & 0xffff & 0xfff) + 117;
                }
                return;
            }
            if (keyCode == 48) {
                // cycle to the next weapon the player owns
                int weapon = saveData[15];
                // Worked: with byte 0 = 0x06 (bits 1, 2) and weapon 1 the loop stops at 2. From 2
                // it tries 3 and 4 (bits clear) and wraps to 0 at 5; weapon 0 needs no bit.
                do {
                    if (++weapon >= 5) {
                        weapon = 0;
                        break;
                    }
                } while ((saveData[0] & 1 << weapon) == 0);
                saveData[15] = (byte) weapon;
                // Flag 2 holds queued events until paintGame has drawn the change.
                flags |= 2;
                player.setPaused(false);
                return;
            }
            // Key 42 ('*') enters state 9, which saves if one is due and goes to screen 11, unless
            // a warp dialog is pending.
            if (keyCode == 42 && (flags & 0x100) == 0) {
                GameState.gameState = 9;
            }
        }
    }

    /**
     * Runs one frame of play. It returns true on load steps and state switches, and false on
     * ordinary play frames and dialog frames.
     */
    static boolean updateGame() {
        // GameState flag 0x40000 re-requests the level music; it clears only when a request was
        // made, i.e. when levelMusic is not -1.
        if ((GameState.flags & 0x40000) != 0 && requestMusic(GameEngine.levelMusic, 6)) {
            GameState.flags &= ~0x40000;
        }
        // With a dialog open the world logic runs only on odd frameCount values, so it moves at
        // half speed behind the dialog.
        if ((flags & 0x80) == 0 || (flags & 0x80) != 0 && (GameEngine.frameCount & 1) != 0) {
            switch (GameState.gameState) {
                case 0:
                    // One load step per call: each case falls through to loadStep++ and return
                    // true.
                    switch (loadStep) {
                        case 0:
                            {
                                // Step 0, fresh load only: allocate the shared arrays; their sizes
                                // fix the slot plan given on the fields.
                                sprites = new SpriteSheet[14];
                                frameData = new Object[14];
                                setupArgs = new int[4];
                                hitTiles = new int[16];
                                extraSprites = new SpriteSheet[9];
                                actors = new Actor[16];
                                animData = new Object[12];
                                loadedTypes = new byte[6];
                                clearResources();
                                int offset = 0;
                                // Base sets come from spriteTable records 0-5, six bytes apart:
                                // byte 0 is the sheet and byte 5 the second argument.
                                for (int i = 0; i < 6; i++) {
                                    sprites[i] = GameEngine.loadSprite(spriteTable[offset] & 0xff, spriteTable[offset + 5]);
                                    offset += 6;
                                }
                                sprites[6] = GameEngine.loadSprite(67, 0);
                                sprites[7] = GameEngine.loadSprite(66, 0);
                                extraSprites[1] = sprites[3];
                                extraSprites[3] = sprites[0];
                                extraSprites[4] = sprites[1];
                                extraSprites[5] = sprites[4];
                                // Palettes 199, 200 and 198 recolour set 4 into extraSprites 6-8;
                                // screen 12 draws them as its three weapon columns.
                                extraSprites[6] = Util.recolor(sprites[4], GameEngine.loadPalette(199), -1);
                                extraSprites[7] = Util.recolor(sprites[4], GameEngine.loadPalette(200), -1);
                                extraSprites[8] = Util.recolor(sprites[4], GameEngine.loadPalette(198), -1);
                                int frameOffset = 0;
                                for (int i = 0; i < 6; i++) {
                                    frameData[i] = GameEngine.loadFrames(spriteTable[frameOffset + 1] & 0xff);
                                    frameOffset += 6;
                                }
                                int animOffset = 0;
                                for (int i = 0; i < 6; i++) {
                                    animData[i] = GameEngine.loadAnimations(spriteTable[animOffset + 2] & 0xff);
                                    animOffset += 6;
                                }
                                (GameEngine.hudActor = new Actor()).sprite = sprites[1];
                                // hudActor draws HUD and menu icons from base set 1.
                                GameEngine.hudActor.frames = (byte[]) frameData[1];
                                GameEngine.hudActor.animations = (byte[]) animData[1];
                                actors[0] = new Player();
                                // Slot 0 gets base set 0 as kind 0; setupActor does this only when
                                // its check passes.
                                setupActor(0, 0, 0, null, 0);
                                setupArgs[0] = 0;
                                setupArgs[1] = 0;
                                actors[0].setup(setupArgs);
                                popupPos = new int[4];
                                popupInfo = new int[4];
                                // -1 marks every popup slot free.
                                for (int i = 0; i < popupPos.length; i++) {
                                    popupPos[i] = -1;
                                }
                                popupIndex = 0;
                                (player = (Player) actors[0]).reset();
                                flags |= 2;
                                break;
                            }
                        case 1:
                            {
                                // Step 1, every room: byte 27 is the room id (71 and up). A first
                                // visit sets the room's bit in the area field and adds 1 to byte
                                // 4, so revisits do not count again.
                                if (saveData[27] != -1) {
                                    // Clears 0x200, 0x800, 0x8000 and 0x10000, so the marked-enemy
                                    // state of the previous room does not carry over.
                                    flags &= ~0x18a00;
                                    if (!GameEngine.testFlag(saveData, (saveData[27] & 0xff) - 71, 0, 1, areaFlagsOffset)) {
                                        GameEngine.setFlag(saveData, (saveData[27] & 0xff) - 71, 0, 1, areaFlagsOffset);
                                        saveData[4]++;
                                    }
                                    SpriteSheet tiles = GameEngine.loadSprite(22, 0);
                                    GameEngine.loadLayer(0, saveData[27] & 0xff, tiles, 4);
                                    // If layerSprites[0] is not the sheet just passed, loadLayer
                                    // did not keep it, and it is released.
                                    if (GameEngine.layerSprites[0] != tiles) {
                                        Util.release(tiles);
                                    }
                                    GameEngine.setLayerSize(0, GameEngine.viewWidth, GameEngine.viewHeight);
                                    // Centres the map by half the difference between the view size
                                    // and mapInfo[12]/[13]: 128 and 112 give an offset of 8; a
                                    // larger map gives a negative one.
                                    GameState.offsetX = GameEngine.viewWidth - GameEngine.mapInfo[12] >> 1;
                                    GameState.offsetY = GameEngine.viewHeight - GameEngine.mapInfo[13] >> 1;
                                    Util.setPosition(GameEngine.layers[0], GameEngine.viewX + GameState.offsetX,
                                            GameEngine.viewY + GameState.offsetY);
                                    GameEngine.prepareLayer(0);
                                    eventDelay = 0;
                                    // The room's entry event is queued with the same +117 offset
                                    // used for all event ids.
                                    if (GameEngine.entryEvent == -1) {
                                        pendingEvent = -1;
                                    } else {
                                        pendingEvent = GameEngine.entryEvent + 117;
                                    }
                                }
                                int total = 0;
                                int pos = 0;
                                // Objects are 5 shorts: a word (top 3 bits class, bits 6-10
                                // subtype, bit 12 a marker, low 6 bits local index), then left,
                                // top, right, bottom. Class 0x8000, and class 0xC000 without bit
                                // 0x1000, are the spawnable ones counted here.
                                for (int i = 0; i < GameEngine.objectCount; i++) {
                                    int type;
                                    if ((type = GameEngine.objects[pos] & 0xe000) == 32768
                                            || type == 49152 && (GameEngine.objects[pos] & 0x1000) == 0) {
                                        total++;
                                    }
                                    pos += 5;
                                }
                                spawnState = new int[total];
                                spawnData = new int[total];
                                spawnX = new short[total];
                                spawnY = new short[total];
                                // Bit 1 marks an entry as not spawnable. Recorded entries are
                                // overwritten in step 2; trailing ones left by skipped (beaten or
                                // collected) objects keep bit 1, so updateSpawns ignores them.
                                for (int i = 0; i < total; i++) {
                                    spawnState[i] = 1;
                                }
                                // Fresh Creature objects for slots 2-15 in every room, each given
                                // its own actor index.
                                for (int i = 0; i < 14; i++) {
                                    actors[i + 2] = new Creature(i + 2);
                                }
                                for (int i = 0; i < loadedTypes.length; i++) {
                                    loadedTypes[i] = -1;
                                }
                                // Room type colour variants: enemies at type, objects at 28 +
                                // type.
                                typeSprites = new SpriteSheet[48];
                                for (int i = 0; i < typeSprites.length; i++) {
                                    typeSprites[i] = null;
                                }
                                // Sprite ids index this table, so they must be below 31.
                                typeSlots = new byte[31];
                                for (int i = 0; i < typeSlots.length; i++) {
                                    typeSlots[i] = -1;
                                }
                                scanIndex = 0;
                                loadedTypeCount = 0;
                                linkedEnemy = -1;
                                spawnCount = 0;
                                break;
                            }
                        // Step 2 scans twice over the same objects: first loading sheets, frames
                        // and colour variants, then loading animations and recording spawn
                        // entries. Each scan resets the slot counters, so a sprite id gets the
                        // same slot in both passes.
                        case 2:
                            scanSpawns(false, false, true);
                            scanSpawns(false, false, false);
                            break;
                        case 3:
                            {
                                // Step 3: place the player. flags loses 4 (logic halt) and gains
                                // 2.
                                typeSlots = null;
                                flags = (flags & ~4) | 2;
                                drawList = new int[20];
                                drawCount = 0;
                                Player hero = player;
                                // entrance is the id of the door to arrive at (byte 28), or -1 for
                                // the start marker. side (target bits 16 and up) instead picks a
                                // door by the map edge its centre is within 18 px of: 1 top, 3
                                // bottom, 4 left, 2 right.
                                int entrance;
                                if (saveData[28] != -1) {
                                    entrance = saveData[28] & 0xff;
                                } else {
                                    entrance = -1;
                                }
                                int mode = 0;
                                boolean found = false;
                                int pos = 0;
                                int start = -1;
                                int side = target >> 16;
                                for (int i = 0; i < GameEngine.objectCount; i++) {
                                    // With no entrance, the first class-0x8000 object of subtype
                                    // 19 is the start point; mode 3 keeps the facing and sets the
                                    // idle animation.
                                    if (entrance == -1 && (GameEngine.objects[pos] & 0xe000) == 32768) {
                                        if ((GameEngine.objects[pos] & 0x7c0) >> 6 == 19) {
                                            mode = 3;
                                            start = pos + 1;
                                            found = true;
                                            break;
                                        }
                                    } else if ((GameEngine.objects[pos] & 0xe000) == 16384) {
                                        if (side != 0) {
                                            int centerX = GameEngine.objects[pos + 1] + GameEngine.objects[pos + 3] >> 1;
                                            int centerY;
                                            if ((centerY = GameEngine.objects[pos + 2] + GameEngine.objects[pos + 4] >> 1) <= 18) {
                                                if (side == 1) {
                                                    found = true;
                                                }
                                            } else if (centerY >= GameEngine.mapInfo[5] - 18) {
                                                if (side == 3) {
                                                    found = true;
                                                }
                                            } else if (centerX <= 18) {
                                                if (side == 4) {
                                                    found = true;
                                                }
                                            } else if (centerX >= GameEngine.mapInfo[4] - 18 && side == 2) {
                                                found = true;
                                            }
                                            if (found) {
                                                start = pos + 1;
                                                break;
                                            }
                                        } else {
                                            int door;
                                            // A door matches when its low 11 bits equal entrance.
                                            // A match with bit 0x1000 replaces an earlier one and
                                            // sets mode 1 (arrive in place, facing set); otherwise
                                            // the first match is kept.
                                            if (((door = GameEngine.objects[pos] & 0x1fff) & 0x7ff) == entrance) {
                                                if (start == -1 || (door & 0x1000) != 0) {
                                                    if ((door & 0x1000) != 0) {
                                                        mode = 1;
                                                    }
                                                    start = pos + 1;
                                                }
                                                found = true;
                                            }
                                        }
                                    }
                                    pos += 5;
                                }
                                if (found && start != -1) {
                                    short left = GameEngine.objects[start++];
                                    short top = GameEngine.objects[start++];
                                    short right = GameEngine.objects[start++];
                                    short bottom = GameEngine.objects[start];
                                    // The player stands at the door's centre before the step-out
                                    // below.
                                    hero.x = right + left >> 1;
                                    hero.y = bottom + top >> 1;
                                    if (mode == 0) {
                                        // step out of the door on the side nearest to a map edge
                                        int best = (GameEngine.mapInfo[4] - hero.x) * (GameEngine.mapInfo[4] - hero.x)
                                                + ((GameEngine.mapInfo[5] >> 1) - hero.y) * ((GameEngine.mapInfo[5] >> 1) - hero.y);
                                        // Squared distances run from the player to the midpoints
                                        // of the right, left, top and bottom map edges, in that
                                        // order, and the player ends 6 px past the door on the
                                        // side away from the nearest edge. A door centred at (150,
                                        // 64) on a 160x128 map is 100 from the right edge, so x
                                        // becomes left - 6.
                                        int newX = left - 6;
                                        int newY = hero.y;
                                        int distLeft;
                                        if ((distLeft = (0 - hero.x) * (0 - hero.x)
                                                + ((GameEngine.mapInfo[5] >> 1) - hero.y) * ((GameEngine.mapInfo[5] >> 1) - hero.y)) < best) {
                                            best = distLeft;
                                            newX = right + 6;
                                            newY = hero.y;
                                        }
                                        int distTop;
                                        if ((distTop = ((GameEngine.mapInfo[4] >> 1) - hero.x) * ((GameEngine.mapInfo[4] >> 1) - hero.x)
                                                + (0 - hero.y) * (0 - hero.y)) < best) {
                                            best = distTop;
                                            newY = bottom + 6;
                                            newX = hero.x;
                                        }
                                        int distBottom;
                                        if ((distBottom = ((GameEngine.mapInfo[4] >> 1) - hero.x) * ((GameEngine.mapInfo[4] >> 1) - hero.x)
                                                + (GameEngine.mapInfo[5] - hero.y) * (GameEngine.mapInfo[5] - hero.y)) < best) {
                                            newY = top - 6;
                                            newX = hero.x;
                                        }
                                        hero.x = newX;
                                        hero.y = newY;
                                    } else {
                                        hero.setDirection((byte) (1 << hero.facing), animTable[0 + hero.facing]);
                                        hero.setAnimation(animTable[12 + hero.facing]);
                                    }
                                } else {
                                    // No door found: the player starts at the map centre, facing
                                    // 0, with direction mask 4.
                                    hero.facing = 0;
                                    hero.setDirection((byte) 4, animTable[0 + hero.facing]);
                                    hero.setAnimation(animTable[12 + hero.facing]);
                                    hero.x = GameEngine.mapInfo[4] >> 1;
                                    hero.y = GameEngine.mapInfo[5] >> 1;
                                }
                                // Layer 0 scrolls to the player position with y reduced by 32.
                                GameEngine.scrollLayer(0, hero.x, hero.y - 32, false, true);
                                // From here on positions are 8.8 fixed point: x 80 becomes 20480,
                                // and speed 1024 is 4 px per frame.
                                hero.x <<= 8;
                                hero.y <<= 8;
                                hero.speedY = 1024;
                                hero.speedX = 1024;
                                // Screen position is the layer-relative position plus the centring
                                // offset, both in 8.8.
                                hero.screenX = (GameState.offsetX << 8) + GameEngine.toScreenFixedX(0, hero.x);
                                hero.screenY = (GameState.offsetY << 8) + GameEngine.toScreenFixedY(0, hero.y);
                                hero.setPaused(false);
                                // Creatures whose areas are already in view spawn before the first
                                // frame.
                                updateSpawns();
                                popupIndex = 0;
                                for (int i = 0; i < popupPos.length; i++) {
                                    popupPos[i] = -1;
                                }
                                GameState.gameState = 1;
                                // Flag 1 (fresh start) clears held keys, so a key held from the
                                // previous screen does not act.
                                if ((flags & 1) != 0) {
                                    GameEngine.keyState = 0;
                                }
                                flags &= ~1;
                                // Music is requested unless the room's marked enemy is already
                                // beaten (0x1000). With nothing queued and no request made, the
                                // load ends with a short pause and a collection.
                                boolean idle = true;
                                if ((flags & 0x1000) == 0) {
                                    idle = !requestMusic(GameEngine.levelMusic, 2);
                                }
                                if (pendingEvent == -1 && idle) {
                                    Util.pause(2);
                                    System.gc();
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    loadStep++;
                    return true;
                case 1:
                    // Play frame; flags bit 4 skips all of it.
                    if ((flags & 4) == 0) {
                        // A warp dialog waits until player flag 0x800 clears. It then sets 0xa00
                        // again, so paintGame keeps drawing the effect 10 px higher for the whole
                        // dialog; freezes creatures; and turns 0x100 into 0x80.
                        if ((flags & 0x100) != 0) {
                            if ((player.flags & 0x800) == 0) {
                                player.flags |= 0xa00;
                                if ((flags & 0x10) == 0) {
                                    flags |= 0x40000;
                                    setFreeze(true, 100000000, false);
                                }
                                player.state = 0;
                                flags = (flags & ~0x100) | 0x80;
                                player.flags |= 2;
                                GameEngine.startDialog(target, -1, GameEngine.screenWidth);
                            }
                        } else {
                            // Queued events run after eventDelay reaches 0, and only while 0x200
                            // and 2 are clear; flag 2 is cleared by paintGame.
                            eventDelay--;
                            if ((flags & 0x200) == 0 && eventDelay <= 0 && (flags & 2) == 0) {
                                eventDelay = 0;
                                if (pendingEvent != -1) {
                                    int event = pendingEvent;
                                    boolean run = true;
                                    int weaponIndex = -1;
                                    // An event whose enable bit is set in levelTable is one-shot:
                                    // the first run sets its bit in the field at eventFlagsOffset,
                                    // and later runs are dropped. Events without the bit run every
                                    // time.
                                    if (isEventEnabled(event)) {
                                        if (!GameEngine.testFlag(saveData, event - 117, 0, 1, eventFlagsOffset)) {
                                            GameEngine.setFlag(saveData, event - 117, 0, 1, eventFlagsOffset);
                                        } else {
                                            run = false;
                                        }
                                    }
                                    if (run) {
                                        // Events 128, 136 and 135 grant items 0, 1 and 2, refill
                                        // health to the player's maximum and add 2 to byte 4.
                                        if (event == 135) {
                                            weaponIndex = 2;
                                        } else if (event == 128) {
                                            weaponIndex = 0;
                                        } else if (event == 136) {
                                            weaponIndex = 1;
                                        }
                                        if (weaponIndex != -1) {
                                            GameEngine.setFlag(saveData, weaponIndex, 0, 2, itemFlagsOffset);
                                            GameEngine.putShort(saveData, 2, (short) player.maxHealth);
                                            flags |= 2;
                                            saveData[4] += 2;
                                        }
                                        startEvent(event);
                                    }
                                    pendingEvent = -1;
                                }
                            }
                        }
                        // A dialog opened above ends the frame before anything moves.
                        if ((flags & 0x80) != 0) {
                            return false;
                        }
                        // A timer of 1 set on frame T reaches 0 on T+1 and ends the freeze at the
                        // start of T+2.
                        if ((flags & 0x10) != 0 && --freezeTimer < 0) {
                            freezeTimer = 0;
                            setFreeze(false, 0, false);
                        }
                        drawCount = 0;
                        if ((flags & 4) == 0) {
                            Player hero = player;
                            if ((hero.flags & 2) == 0) {
                                // Player flag 0x40 is a timed blink, during which creature contact
                                // does not hurt. When the timer runs out it clears 0x40 and 0x80
                                // and sets bit 1.
                                if ((hero.flags & 0x40) != 0) {
                                    hero.updateBlink();
                                    hero.timer--;
                                    if (hero.timer <= 0) {
                                        hero.timer = 0;
                                        hero.flags &= ~0xc0;
                                        hero.flags |= 1;
                                    }
                                }
                                // State 4 counts its timer down, then moves to gameState 5 (reload
                                // the save). State 5 keeps the player facing 1 with its idle
                                // animation. State 6 waits out the timer, then returns to state 0
                                // with the timer at 12.
                                switch (hero.state) {
                                    case 4:
                                        hero.timer--;
                                        if (hero.timer <= 0) {
                                            GameState.gameState = 5;
                                        }
                                        break;
                                    case 5:
                                        {
                                            hero.facing = 1;
                                            int anim = animTable[12 + hero.facing] & 0xff;
                                            if (hero.getAnimation() == anim && hero.directionMask == 1 << hero.facing) {
                                                break;
                                            }
                                            hero.setDirection((byte) (1 << hero.facing), animTable[0 + hero.facing]);
                                            hero.setAnimation(anim);
                                            break;
                                        }
                                    case 6:
                                        hero.timer--;
                                        if (hero.timer <= 0) {
                                            hero.timer = 12;
                                            hero.state = 0;
                                        }
                                        break;
                                    default:
                                        {
                                            // Any other state: the body box comes from
                                            // bounds[0..3]. Only the first creature that hurts the
                                            // player each frame counts.
                                            int left = hero.x + hero.bounds[0];
                                            int top = hero.y + hero.bounds[1];
                                            int right = hero.x + hero.bounds[2];
                                            int bottom = hero.y + hero.bounds[3];
                                            byte oldState = hero.state;
                                            boolean hit = false;
                                            for (int i = 0; i < 14; i++) {
                                                Creature creature;
                                                if (((creature = (Creature) actors[i + 2]).flags & 0x10) != 0) {
                                                    // A creature hurts when its mask has bit 2 and its
                                                    // attack box (bounds[4..7]) overlaps the body box.
                                                    // Kinds 10 and 11 are spent on contact and deal bits
                                                    // 8-15 of power, e.g. 0x0A00 deals 10.
                                                    if ((hero.flags & 0x40) == 0 && (creature.collisionMask & 2) != 0) {
                                                        if (creature.x + creature.bounds[6] >= left && creature.y + creature.bounds[7] >= top
                                                                && creature.x + creature.bounds[4] <= right && creature.y + creature.bounds[5] <= bottom) {
                                                            int defense = hero.defense;
                                                            int damage;
                                                            if (creature.kind != 10 && creature.kind != 11) {
                                                                // Enemy hits use the record's level byte (6), its
                                                                // attack from enemyStats, the player's defense, no
                                                                // reaction mask, and the strong band when property
                                                                // bit 2 is set.
                                                                damage = calcDamage(enemyTable[(creature.type << 4) + 6] & 0xff,
                                                                        enemyStats[creature.type * 3 + 1], defense, -1,
                                                                        (creature.properties & 2) != 0);
                                                            } else {
                                                                creature.reset();
                                                                creature.timer = 0;
                                                                damageColor = 0;
                                                                damage = creature.power >> 8 & 0xff;
                                                            }
                                                            hero.takeDamage(damage, true, damageColor);
                                                            hit = true;
                                                            break;
                                                        }
                                                    } else if ((creature.collisionMask & 4) != 0 && creature.x + creature.bounds[2] >= left
                                                            && creature.y + creature.bounds[3] >= top && creature.x + creature.bounds[0] <= right
                                                            && creature.y + creature.bounds[1] <= bottom) {
                                                        // Pickup branch: mask bit 4 with body-box overlap,
                                                        // reached when the contact test above does not apply
                                                        // (no mask bit 2, or the player blinking).
                                                        int statIndex = 0;
                                                        pickup: {
                                                            if (creature.kind == 6) {
                                                                // Kind 6 drops: item 0 heals half of max health,
                                                                // capped at the max; 1 adds a potion up to 255; 2-6
                                                                // add miscTable[21 + item] * 10 money with a row-14
                                                                // popup, so an entry of 5 gives 50.
                                                                switch (creature.itemType & 0xff) {
                                                                    case 0:
                                                                        {
                                                                            int health;
                                                                            if ((health = GameEngine.getShort(saveData, 2) + hero.maxHealth * 50 / 100) > hero.maxHealth) {
                                                                                health = hero.maxHealth;
                                                                            }
                                                                            GameEngine.putShort(saveData, 2, (short) health);
                                                                            flags |= 2;
                                                                            break;
                                                                        }
                                                                    case 1:
                                                                        if ((saveData[24] & 0xff) < 255) {
                                                                            saveData[24]++;
                                                                        }
                                                                        break;
                                                                    case 2:
                                                                    case 3:
                                                                    case 4:
                                                                    case 5:
                                                                    case 6:
                                                                        {
                                                                            int money;
                                                                            addPopup(money = (miscTable[23 + ((creature.itemType & 0xff) - 2)] & 0xff)
                                                                                    * 10, hero.x >> 8, hero.y >> 8, 14, hero.width,
                                                                                    hero.height >> 1);
                                                                            int total = GameEngine.getInt(saveData, 20);
                                                                            GameEngine.putInt(saveData, 20, total + money);
                                                                            break;
                                                                        }
                                                                    default:
                                                                        break;
                                                                }
                                                            } else {
                                                                // Other pickups go by type: 1-5 are counted, and 3-5
                                                                // also queue events 120-122. Any other type skips to
                                                                // collect() with no count and no saved flag.
                                                                switch (creature.type) {
                                                                    case 1:
                                                                        break;
                                                                    case 2:
                                                                    case 3:
                                                                    case 4:
                                                                    case 5:
                                                                        {
                                                                            int type;
                                                                            if ((type = creature.type) >= 3) {
                                                                                eventDelay = 0;
                                                                                pendingEvent = 120 + (type - 3);
                                                                            }
                                                                            break;
                                                                        }
                                                                    default:
                                                                        break pickup;
                                                                }
                                                                // A counted pickup adds 1 to byte 4 and sets its
                                                                // flag in the field at byte 31, so scanSpawns skips
                                                                // it on later visits. It also raises one stat byte:
                                                                // type 1 → 24, 2 → 19, 3 → 18, 4 → 16, 5 → 17, each
                                                                // capped at 255.
                                                                saveData[4]++;
                                                                if (creature.flagIndex != -1) {
                                                                    GameEngine.setFlag(saveData, creature.flagIndex, 0, 1, 31);
                                                                }
                                                                switch (creature.type) {
                                                                    case 1:
                                                                        statIndex = 24;
                                                                        break;
                                                                    case 2:
                                                                        statIndex = 19;
                                                                        break;
                                                                    case 3:
                                                                        statIndex = 18;
                                                                        break;
                                                                    case 4:
                                                                        statIndex = 16;
                                                                        break;
                                                                    case 5:
                                                                        statIndex = 17;
                                                                        break;
                                                                    default:
                                                                        break;
                                                                }
                                                                if ((saveData[statIndex] & 0xff) + 1 <= 255) {
                                                                    saveData[statIndex] = (byte) ((saveData[statIndex] & 0xff) + 1);
                                                                }
                                                                // The spawn entry is marked done, so updateSpawns
                                                                // does not bring it back in this room.
                                                                markSpawnDone(creature);
                                                            }
                                                        }
                                                        // collect() runs for every overlapping pickup,
                                                        // counted or not.
                                                        creature.collect();
                                                    }
                                                }
                                            }
                                            // If contact changed the player's state or hurt them,
                                            // only the area check runs this frame; there is no
                                            // movement or attack.
                                            if (hero.state != oldState || hit) {
                                                hero.checkArea(hero.x + hero.bounds[0], hero.y + hero.bounds[1], hero.x + hero.bounds[2],
                                                        hero.y + hero.bounds[3]);
                                                break;
                                            }
                                            // Movement happens when fire (keyState bit 1) is not
                                            // held and no attack runs (0x20). keyState bits 4, 8,
                                            // 0x10 and 0x20 are up, down, left and right. A
                                            // horizontal key overrides the vertical direction, but
                                            // both deltas are kept.
                                            if ((GameEngine.keyState & 1) == 0 && (hero.flags & 0x20) == 0) {
                                                int direction = -1;
                                                int dy = 0;
                                                int dx = 0;
                                                if ((GameEngine.keyState & 4) != 0) {
                                                    direction = 0;
                                                    dy = -hero.speedY;
                                                } else if ((GameEngine.keyState & 8) != 0) {
                                                    direction = 2;
                                                    dy = hero.speedY;
                                                }
                                                if ((GameEngine.keyState & 0x10) != 0) {
                                                    direction = 3;
                                                    dx = -hero.speedX;
                                                } else if ((GameEngine.keyState & 0x20) != 0) {
                                                    direction = 1;
                                                    dx = hero.speedX;
                                                }
                                                // No direction: state 0; switching to idle resets
                                                // speed to 1024 and idleDelay to 12.
                                                if (direction == -1) {
                                                    hero.state = 0;
                                                    int anim = animTable[12 + hero.facing] & 0xff;
                                                    if (hero.getAnimation() != anim) {
                                                        hero.speedY = 1024;
                                                        hero.speedX = 1024;
                                                        hero.idleDelay = 12;
                                                        hero.setAnimation(anim);
                                                    }
                                                    if ((hero.flags & 0x80) != 0) {
                                                        hero.move(0, 0, hero.facing, true);
                                                    }
                                                } else {
                                                    // State 1 walks. Halving applies whenever the
                                                    // direction mask is not exactly the chosen
                                                    // direction's bit, so 1024 becomes 512 (2 px).
                                                    hero.state = 1;
                                                    // diagonal moves go at half speed
                                                    if (hero.directionMask != 1 << direction) {
                                                        dx >>= 1;
                                                        dy >>= 1;
                                                    }
                                                    hero.move(dx, dy, direction, true);
                                                }
                                                hero.checkArea(hero.x + hero.bounds[0], hero.y + hero.bounds[1], hero.x + hero.bounds[2],
                                                        hero.y + hero.bounds[3]);
                                                break;
                                            }
                                            int event;
                                            // Fire held: standing on an event tile whose event is
                                            // repeatable or not yet seen blocks the attack, so the
                                            // key can queue the event instead.
                                            if (hero.checkArea(hero.x + hero.bounds[0], hero.y + hero.bounds[1], hero.x + hero.bounds[2],
                                                    hero.y + hero.bounds[3]) && GameEngine.eventTile != -1
                                                    && (!isEventEnabled(event = (GameEngine.eventTile & 0xffff & 0xfff) + 117)
                                                    || !GameEngine.testFlag(saveData, event - 117, 0, 1, eventFlagsOffset))) {
                                                break;
                                            }
                                            byte weapon = saveData[15];
                                            // A combo starts at step 0 with animation animTable[20
                                            // + facing] (12 + facing for weapon 4). 0x20 marks
                                            // attacking and 0x1000 a swing started this frame;
                                            // 0x100 and 0x400 are cleared.
                                            if ((hero.flags & 0x20) == 0) {
                                                hero.flags |= 0x1020;
                                                hero.flags &= ~0x500;
                                                hero.state = 3;
                                                hero.attackStep = 0;
                                                int base;
                                                if (weapon != 4) {
                                                    base = 20 + (hero.attackStep << 2);
                                                } else {
                                                    base = 12;
                                                }
                                                int anim = animTable[base + hero.facing] & 0xff;
                                                hero.setAnimation(anim);
                                            } else if (Actor.isAnimationDone(hero) || hero.attackStep > 2) {
                                                hero.flags |= 0x1000;
                                                hero.attackStep++;
                                                int anim;
                                                if (hero.attackStep <= 2 && (hero.flags & 0x100) != 0) {
                                                    int base;
                                                    if (weapon != 4) {
                                                        base = 20 + (hero.attackStep << 2);
                                                    } else {
                                                        base = 12;
                                                    }
                                                    anim = animTable[base + hero.facing] & 0xff;
                                                    hero.flags &= ~0x100;
                                                } else {
                                                    hero.attackStep = 3;
                                                    anim = animTable[12 + hero.facing] & 0xff;
                                                    // Releasing fire at the end of a combo returns to
                                                    // state 0 and clears 0x20, 0x100 and 0x400; holding
                                                    // fire stays in state 3.
                                                    if ((GameEngine.keyState & 1) == 0) {
                                                        hero.state = 0;
                                                        hero.flags &= ~0x520;
                                                    }
                                                }
                                                if (hero.getAnimation() != anim) {
                                                    hero.setAnimation(anim);
                                                }
                                                if (hero.attackStep == 3) {
                                                    break;
                                                }
                                            }
                                            // Weapon effect: weapon 0 shows it only on swing 2,
                                            // other weapons on every swing. The animation is 32 +
                                            // 20*level + 4*weapon + facing, with level = (level
                                            // byte >> 1) clamped to 0..2, so a byte of 5 gives
                                            // base 72. 0x200 lets the second hit pass use the
                                            // effect box.
                                            if ((hero.flags & 0x1000) != 0 && (weapon == 0 && hero.attackStep == 2 || weapon > 0)) {
                                                hero.weaponActor.flip = animTable[0 + hero.facing];
                                                int base = 0;
                                                if (weapon != 0) {
                                                    int level;
                                                    if ((level = saveData[16 + (weapon - 1)] >> 1) < 0) {
                                                        level = 0;
                                                    } else if (level > 2) {
                                                        level = 2;
                                                    }
                                                    base = level * 20;
                                                }
                                                base += 32;
                                                hero.weaponActor.setAnimation(animTable[base + 4 * saveData[15] + hero.facing] & 0xff);
                                                hero.flags |= 0x600;
                                            }
                                            // first pass checks the hero's own hit box, second the weapon effect
                                            for (int pass = 0; pass < 2; pass++) {
                                                int hitLeft;
                                                int hitTop;
                                                int hitRight;
                                                int hitBottom;
                                                if (pass == 0) {
                                                    hitLeft = hero.x + hero.bounds[4];
                                                    hitTop = hero.y + hero.bounds[5];
                                                    hitRight = hero.x + hero.bounds[6];
                                                    hitBottom = hero.y + hero.bounds[7];
                                                } else {
                                                    hitLeft = hero.x + hero.weaponActor.bounds[4];
                                                    hitTop = hero.y + hero.weaponActor.bounds[5];
                                                    hitRight = hero.x + hero.weaponActor.bounds[6];
                                                    hitBottom = hero.y + hero.weaponActor.bounds[7];
                                                }
                                                for (int i = 0; i < 14; i++) {
                                                    Creature creature;
                                                    // A creature is hit when stateFlags bit 2 is set,
                                                    // flag 0x800 is clear, it is active, its mask has
                                                    // bit 8, and its body box overlaps the current box.
                                                    if (((creature = (Creature) actors[i + 2]).stateFlags & 2) != 0 && (creature.flags & 0x800) == 0
                                                            && (creature.flags & 0x10) != 0 && (creature.collisionMask & 8) != 0
                                                            && creature.x + creature.bounds[2] >= hitLeft && creature.y + creature.bounds[3] >= hitTop
                                                            && creature.x + creature.bounds[0] <= hitRight && creature.y + creature.bounds[1] <= hitBottom) {
                                                        // Kind 3 objects react by type and behaviour instead
                                                        // of taking damage.
                                                        if (creature.kind == 3) {
                                                            byte currentWeapon = saveData[15];
                                                            // Behaviour 25, type 9, with weapon 4: when getTile
                                                            // one step ahead in the facing direction returns 0,
                                                            // the tile marks are moved and the block enters
                                                            // state 12 for 4 steps of a quarter step each.
                                                            if (creature.behavior == 25) {
                                                                if (creature.type == 9 && currentWeapon == 4) {
                                                                    int facing = hero.facing;
                                                                    if (creature.state != 12) {
                                                                        creature.velocityY = 0;
                                                                        creature.velocityX = 0;
                                                                        if (facing == 0) {
                                                                            creature.velocityY = -(GameEngine.mapInfo[7] << 8);
                                                                        } else if (facing == 2) {
                                                                            creature.velocityY = GameEngine.mapInfo[7] << 8;
                                                                        } else if (facing == 3) {
                                                                            creature.velocityX = -(GameEngine.mapInfo[6] << 8);
                                                                        } else if (facing == 1) {
                                                                            creature.velocityX = GameEngine.mapInfo[6] << 8;
                                                                        }
                                                                        if (GameEngine.getTile(0, creature.x + creature.velocityX, creature.y + creature.velocityY) == 0) {
                                                                            int tileX = Creature.toTileX(creature.x);
                                                                            int tileY = Creature.toTileY(creature.y);
                                                                            GameEngine.setTile(0, tileX, tileY, (byte) 0);
                                                                            GameEngine.setTile(0, tileX + creature.velocityX, tileY + creature.velocityY, (byte) 1);
                                                                            creature.state = 12;
                                                                            creature.moveSteps = 4;
                                                                            creature.velocityX >>= 2;
                                                                            creature.velocityY >>= 2;
                                                                        }
                                                                    }
                                                                } else if (creature.type == 11 && currentWeapon == 2
                                                                        || creature.type == 12 && currentWeapon == 1
                                                                        || creature.type == 10 && currentWeapon == 3) {
                                                                    // Types 11, 12 and 10 break only to weapons 2, 1 and
                                                                    // 3, and their saved flag keeps them broken.
                                                                    if (creature.flagIndex != -1) {
                                                                        GameEngine.setFlag(saveData, creature.flagIndex, 0, 1, 31);
                                                                    }
                                                                    creature.kill(true, false);
                                                                }
                                                            } else if (creature.behavior == 24 || creature.behavior == 30) {
                                                                int itemIndex = objectTable[creature.type * 5 + 3] & 0xff;
                                                                int openAnim = objectTable[creature.type * 5 + 4] & 0xff;
                                                                if (!GameEngine.testFlag(saveData, itemIndex, 0, 2, itemFlagsOffset)) {
                                                                    if (countActive(12) == 0) {
                                                                        int iconId = spriteTable[itemIndex + 186] & 0xff;
                                                                        spawnActor(creature.x, creature.y, 12, iconId, 1028, 0, -1);
                                                                    }
                                                                } else if (openAnim != -1 && creature.getAnimation() != openAnim) {
                                                                    creature.setAnimation(openAnim);
                                                                }
                                                            }
                                                        } else if (weapon != 4) {
                                                            // Other creatures take damage unless weapon 4 is
                                                            // held. Swing 2 is strong; the target's defense is
                                                            // enemyStats[3*type] and its reaction mask is record
                                                            // byte 5.
                                                            boolean strong = hero.attackStep == 2;
                                                            int damage = calcDamage(saveData[1] & 0xff, hero.attack, enemyStats[creature.type * 3],
                                                                    enemyTable[(creature.type << 4) + 5] & 0xff, strong);
                                                            // Weapon 3 drains: a positive hit also heals the
                                                            // player by the same amount, capped at the max. A
                                                            // negative result heals the creature and hurts the
                                                            // player, and ends the hit loop when the player's
                                                            // takeDamage returns true.
                                                            if (weapon == 3) {
                                                                if (damage < 0) {
                                                                    creature.health -= damage;
                                                                    if (creature.health < 0) {
                                                                        creature.health = 0;
                                                                    } else if (creature.health > creature.maxHealth) {
                                                                        creature.health = creature.maxHealth;
                                                                    }
                                                                    addPopup(-damage, creature.x + creature.centerX >> 8, creature.y + creature.centerY >> 8,
                                                                            damageColor, creature.width, creature.height >> 1);
                                                                    if (hero.takeDamage(-damage, false, 0)) {
                                                                        weapon = 0;
                                                                        break;
                                                                    }
                                                                } else {
                                                                    if (creature.takeDamage(damage, hero.attackStep == 2, damageColor)) {
                                                                        hero.flags |= 0x100;
                                                                    }
                                                                    addPopup(damage, hero.x >> 8, hero.y >> 8, 21, hero.width, hero.height >> 1);
                                                                    int health;
                                                                    if ((health = GameEngine.getShort(saveData, 2) + damage) < 0) {
                                                                        health = 0;
                                                                    } else if (health > hero.maxHealth) {
                                                                        health = hero.maxHealth;
                                                                    }
                                                                    GameEngine.putShort(saveData, 2, (short) health);
                                                                    flags |= 2;
                                                                }
                                                            } else if (damage < 0) {
                                                                // Other weapons: a negative result heals the
                                                                // creature, clamped to 0..maxHealth, with a popup.
                                                                addPopup(-damage, creature.x + creature.centerX >> 8, creature.y + creature.centerY >> 8,
                                                                        damageColor, creature.width, creature.height >> 1);
                                                                creature.health -= damage;
                                                                if (creature.health < 0) {
                                                                    creature.health = 0;
                                                                } else if (creature.health > creature.maxHealth) {
                                                                    creature.health = creature.maxHealth;
                                                                }
                                                            } else if (creature.takeDamage(damage, hero.attackStep == 2, damageColor)) {
                                                                // A landed hit sets 0x100, which lets the combo
                                                                // continue.
                                                                hero.flags |= 0x100;
                                                            }
                                                        }
                                                    }
                                                }
                                                // The second pass needs a weapon and flag 0x200 from
                                                // the effect start.
                                                if (weapon == 0 || (hero.flags & 0x200) == 0) {
                                                    break;
                                                }
                                            }
                                            // Breakable tiles under the attack box. For index 37
                                            // on a 16-column map the tile is row 2, column 5; it
                                            // is redrawn as cell 11 and its flags become (type +
                                            // 1) << 2. A random drop (except type 13) and a kind-8
                                            // effect spawn at the tile centre, in 8.8.
                                            int areaLeft = hero.x + hero.bounds[4];
                                            int areaTop = hero.y + hero.bounds[5];
                                            int areaRight = hero.x + hero.bounds[6];
                                            int areaBottom = hero.y + hero.bounds[7];
                                            int count;
                                            if ((count = GameEngine.findHitTiles(0, hitTiles, areaLeft, areaTop, areaRight, areaBottom)) > 0) {
                                                for (int i = 0; i < count; i++) {
                                                    int entry;
                                                    int tileType = (entry = hitTiles[i]) & 0xff;
                                                    int index;
                                                    int row = (index = entry >> 8) / GameEngine.mapInfo[1];
                                                    int column = index - row * GameEngine.mapInfo[1];
                                                    GameEngine.tileFlags[index] = (byte) (tileType + 1 << 2);
                                                    Util.setCell(GameEngine.layers[0], column, row, 11, 0);
                                                    int px = column * GameEngine.mapInfo[6] + (GameEngine.mapInfo[6] >> 1) << 8;
                                                    int py = row * GameEngine.mapInfo[7] + (GameEngine.mapInfo[7] >> 1) << 8;
                                                    if (tileType != 13) {
                                                        spawnActor(px, py, 6, -1, -1, 0, -1);
                                                    }
                                                    spawnActor(px, py, 8, -1, 1028, 0, 0);
                                                }
                                            }
                                            // Hit-stop: when a swing landed (hero flags 0x1000 and
                                            // 0x100 both set), creatures freeze for 1 frame. On
                                            // swing 1 the duration is 0, which setFreeze ignores.
                                            if ((hero.flags & 0x1100) == 4352) {
                                                int duration;
                                                if (hero.attackStep != 0 && hero.attackStep == 1) {
                                                    duration = 0;
                                                } else {
                                                    duration = 1;
                                                }
                                                setFreeze(true, duration, true);
                                            }
                                            // 0x1000 lasts only for the frame in which a swing
                                            // started or advanced.
                                            hero.flags &= ~0x1000;
                                            break;
                                        }
                                }
                            }
                        }
                        // Screen position in 8.8 = centring offset + layer-relative position.
                        player.screenX = (GameState.offsetX << 8) + GameEngine.toScreenFixedX(0, player.x);
                        player.screenY = (GameState.offsetY << 8) + GameEngine.toScreenFixedY(0, player.y);
                        // draw list entries: low 16 bits depth, bits 16-23 kind, top byte actor index
                        drawList[drawCount++] = 0 | GameEngine.toViewY(0, player.y >> 8) & 0xffff;
                        // Creatures update unless a warp is pending (0x100) or logic is halted
                        // (4). Active ones get a list entry only when depth < 1024, and the rest
                        // are drawn on top later; slot 5 at depth 40 packs as 5 << 24 | 0x10000 |
                        // 40.
                        for (int i = 0; i < 14; i++) {
                            Creature creature;
                            if (((creature = (Creature) actors[i + 2]).flags & 0x10) != 0) {
                                if ((flags & 0x104) == 0) {
                                    creature.update();
                                }
                                if ((creature.flags & 0x10) != 0) {
                                    creature.screenX = (GameState.offsetX << 8) + GameEngine.toScreenFixedX(0, creature.x);
                                    creature.screenY = (GameState.offsetY << 8) + GameEngine.toScreenFixedY(0, creature.y);
                                    if (creature.depth < 1024) {
                                        drawList[drawCount++] = (i + 2 & 0xff) << 24 | 0x10000 | creature.depth & 0xffff;
                                    }
                                }
                            }
                        }
                        // 0x40 tells paintGame a frame is ready; a room change from setTarget (8)
                        // moves to state 7.
                        if (((flags |= 0x40) & 8) != 0) {
                            GameState.gameState = 7;
                        }
                    }
                    break;
                case 4:
                    // State 4 leaves play for screen 6 and unloads the level.
                    GameState.nextScreen = 6;
                    GameState.flags |= 0x400a;
                    unloadLevel();
                    return true;
                case 5:
                    {
                        // State 5 reloads slot saveSlot and the room from step 1, keeping the
                        // player object. The room comes from byte 25 of the record in memory
                        // before the reload; the entrance comes from the stored byte 26.
                        unloadRoom(false);
                        byte savedArea = saveData[25];
                        transferSlot(saveSlot, 0);
                        saveData[27] = (byte) savedArea;
                        saveData[28] = saveData[26];
                        player.reset();
                        loadStep = 1;
                        GameState.gameState = 0;
                        return true;
                    }
                case 7:
                    {
                        // State 7: the old room id becomes the entrance, so the new room places
                        // the player at the door whose id is the room just left; 75 → 76 looks for
                        // door 75.
                        flags &= ~8;
                        unloadRoom(false);
                        saveData[28] = saveData[27];
                        saveData[27] = (byte) target;
                        loadStep = 1;
                        GameState.gameState = 0;
                        return true;
                    }
                case 9:
                    // State 9 writes a due save, then goes to screen 11.
                    flushPendingSave();
                    GameState.nextScreen = 11;
                    GameState.flags |= 0xa;
                    return true;
                default:
                    break;
            }
        }
        // Dialog handling runs on every frame, including frames where the logic above was skipped.
        if ((flags & 0x80) != 0) {
            if (!GameEngine.isDialogFinished()) {
                // State 31 is the dialog's set-up frame: portraits named in the text are loaded
                // and shop prices are passed in, then state 33.
                if (GameEngine.dialogState == 31) {
                    if (GameEngine.dialogText != null) {
                        portraits = new SpriteSheet[portraitTable.length];
                        // "@x" markers in the text name the portraits to load
                        for (int i = 0; i < GameEngine.dialogText.length; i++) {
                            int index;
                            // '@' and a letter names portrait letter - 'a', case-folded by | 0x20,
                            // so '@C' loads portrait 2; letters past the table are ignored.
                            if (GameEngine.dialogText[i] == '@' && (index = (GameEngine.dialogText[++i] | 0x20) - 97) < portraits.length
                                    && portraits[index] == null) {
                                portraits[index] = GameEngine.loadSprite(portraitTable[index] & 0xff, 0);
                            }
                        }
                        GameEngine.portraitIndex = -1;
                        // Prices: dialog 146 costs 10000; 147 and 148 cost level squared times
                        // 10000 for bytes 14 and 13, so level 3 costs 90000.
                        if (GameEngine.dialogId == 146) {
                            GameEngine.setDialogArgs(0, 0, 10000, null);
                        } else if (GameEngine.dialogId == 147) {
                            int level = saveData[14] & 0xff;
                            GameEngine.setDialogArgs(0, 0, level * level * 10000, null);
                        } else if (GameEngine.dialogId == 148) {
                            int level = saveData[13] & 0xff;
                            GameEngine.setDialogArgs(0, 0, level * level * 10000, null);
                        }
                    }
                    GameEngine.dialogState = 33;
                } else if (GameEngine.dialogState == 32) {
                    // State 32 reports a choice: dialogResult bits 16-23 are 0 on confirm, bits
                    // 8-15 hold the choice, bits 0-7 the last option. dialogNext 3 follows a
                    // purchase and 4 a refusal.
                    int dialog = GameEngine.dialogId;
                    int choice = GameEngine.dialogResult >> 8 & 0xff;
                    int lastOption = GameEngine.dialogResult & 0xff;
                    boolean confirmed = (GameEngine.dialogResult >> 16 & 0xff) == 0;
                    int next;
                    switch (dialog) {
                        case 146:
                            {
                                int money = GameEngine.getInt(saveData, 20);
                                if (confirmed) {
                                    // Choice 1 buys when the money covers it; the potion count
                                    // rises only while below 10.
                                    if (choice == 1 && money >= 10000) {
                                        GameEngine.putInt(saveData, 20, money - 10000);
                                        GameEngine.dialogNext = 3;
                                        if (saveData[24] < 10) {
                                            saveData[24]++;
                                        }
                                        return false;
                                    }
                                    next = 4;
                                    break;
                                }
                                // Cancelled: page 4 when the choice is at or past the last option,
                                // otherwise page 2.
                                GameEngine.dialogNext = choice >= lastOption ? 4 : 2;
                                return false;
                            }
                        case 147:
                            {
                                int money = GameEngine.getInt(saveData, 20);
                                if (confirmed) {
                                    if (choice == 1) {
                                        int level;
                                        // Raises byte 14 up to 10 and recomputes player stats; at
                                        // level 10 the price is 1000000.
                                        int price = (level = saveData[14] & 0xff) * level * 10000;
                                        if (money >= price) {
                                            GameEngine.putInt(saveData, 20, money - price);
                                            GameEngine.dialogNext = 3;
                                            if (saveData[14] < 10) {
                                                saveData[14]++;
                                            }
                                            player.updateStats();
                                            return false;
                                        }
                                    }
                                    next = 4;
                                    break;
                                }
                                GameEngine.dialogNext = choice >= lastOption ? 4 : 2;
                                return false;
                            }
                        case 148:
                            {
                                int money = GameEngine.getInt(saveData, 20);
                                if (confirmed) {
                                    if (choice == 1) {
                                        int level;
                                        int price = (level = saveData[13] & 0xff) * level * 10000;
                                        if (money >= price) {
                                            GameEngine.dialogNext = 3;
                                            GameEngine.putInt(saveData, 20, money - price);
                                            if (saveData[13] < 10) {
                                                saveData[13]++;
                                            }
                                            player.updateStats();
                                            return false;
                                        }
                                    }
                                    next = 4;
                                    break;
                                }
                                next = choice >= lastOption ? 4 : 2;
                                break;
                            }
                        default:
                            return false;
                    }
                    GameEngine.dialogNext = next;
                }
            } else {
                // Dialog closed: resume the player, lift a dialog-owned freeze, clear the effect
                // flags and return to play.
                player.setPaused(false);
                if ((flags & 0x40000) != 0) {
                    flags &= ~0x40000;
                    setFreeze(false, 0, false);
                }
                player.flags &= ~2;
                if ((player.flags & 0xa00) != 0) {
                    player.flags &= ~0xa00;
                }
                GameState.gameState = 1;
                // Dialog 118 starts a timed sequence: a kind-7 effect at the player, state 4 for
                // 12 frames, then gameState 5 reloads the save. Dialog 139, queued when a type-6
                // creature dies, ends play through state 4.
                if (GameEngine.dialogId == 118) {
                    player.flags &= ~0x221;
                    player.timer = 12;
                    spawnActor(player.x, player.y, 7, -1, 1028, 0, -1);
                    player.state = 4;
                } else if (GameEngine.dialogId == 139) {
                    GameState.gameState = 4;
                }
                // 0x400 blanks the screen before the next game frame, and the portraits are freed.
                flags = (flags & ~0x80) | 0x400;
                releasePortraits();
                Util.pause(2);
                System.gc();
            }
        }
        return false;
    }

    /**
     * Draws one game frame: map, depth-sorted actors, overlay over them, weapon effect, popups,
     * high-depth creatures, borders, HUD, and the dialog when open. The world is drawn only after
     * updateGame has set 0x40, and with a dialog open only on odd frames, like the logic.
     */
    static void paintGame(Graphics graphics) {
        if ((flags & 0x400) != 0) {
            flags &= ~0x400;
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        }
        if (GameState.gameState == 1 && (flags & 0x40) != 0 && ((flags & 0x80) == 0 || (flags & 0x80) != 0 && (GameEngine.frameCount & 1) != 0)) {
            GameEngine.drawLayer(0, graphics, GameEngine.viewX + GameState.offsetX, GameEngine.viewY + GameState.offsetY, false);
            if (drawCount != 0) {
                // sort by depth, then draw back to front
                for (int i = 0; i < drawCount - 1; i++) {
                    // Exchange sort on the signed low 16 bits, over at most 15 entries (the player
                    // plus 14 creatures).
                    for (int j = i + 1; j < drawCount; j++) {
                        int first = drawList[i];
                        int second = drawList[j];
                        if ((short) first > (short) second) {
                            drawList[i] = second;
                            drawList[j] = first;
                        }
                    }
                }
                for (int i = 0; i < drawCount; i++) {
                    int entry;
                    // Bits 16-23 pick the player (0) or a creature (1); bits 24-31 give the actor
                    // index.
                    int type = (entry = drawList[i]) >> 16 & 0xff;
                    int index = entry >> 24;
                    switch (type) {
                        case 0:
                            player.paint(graphics);
                            break;
                        case 1:
                            ((Creature) actors[index]).paint(graphics);
                            break;
                        default:
                            break;
                    }
                }
            }
            // drawLayerOverlay is called over the player's rectangle and over each low-depth
            // creature's.
            GameEngine.drawLayerOverlay(0, graphics, GameEngine.viewX + GameState.offsetX, GameEngine.viewY + GameState.offsetY,
                    player.drawX, player.drawY, player.width, player.height);
            for (int i = 0; i < 14; i++) {
                Creature creature;
                if (((creature = (Creature) actors[i + 2]).flags & 0x10) != 0 && creature.depth < 1024) {
                    GameEngine.drawLayerOverlay(0, graphics, GameEngine.viewX + GameState.offsetX, GameEngine.viewY + GameState.offsetY,
                            creature.drawX, creature.drawY, creature.width, creature.height);
                }
            }
            // The weapon effect is drawn at the player, 10 px higher while 0x800 is set; it ends
            // when its animation finishes and no dialog is open.
            if ((player.flags & 0xa00) != 0) {
                player.weaponActor.paintAt(graphics, player.screenX >> 8, (player.screenY >> 8) + ((player.flags & 0x800) != 0 ? -10 : 0));
                player.weaponActor.animate();
                if (Actor.isAnimationDone(player.weaponActor) && (flags & 0x80) == 0) {
                    player.flags &= ~0xa00;
                }
            }
            // Each popup digit is a 6x7 glyph from sprite 7 at x = digit * 6 and y = colour row,
            // drawn 4 px apart. Per frame a popup rises 3 px and loses one life, so it lasts 10
            // frames and rises 30 px.
            for (int i = 0; i < popupPos.length; i++) {
                if (popupPos[i] != -1) {
                    int px = popupPos[i] >> 16;
                    int py = popupPos[i] & 0xffff;
                    int screenX = GameEngine.viewX + GameState.offsetX + GameEngine.toViewX(0, px);
                    int screenY = GameEngine.viewY + GameState.offsetY + GameEngine.toViewY(0, py);
                    int value = popupInfo[i] >> 16;
                    int color = popupInfo[i] >> 8 & 0xff;
                    int life = popupInfo[i] & 0xff;
                    // drawNumber with no graphics gives the digit count; the characters are then
                    // read from numberChars.
                    int digits = GameEngine.drawNumber(null, value, 0, 0, 0, -1);
                    int dx = 0;
                    while (--digits >= 0) {
                        GameEngine.drawRegion(graphics, sprites[7].images[0], (GameEngine.numberChars[digits] - 48) * 6, color, 6, 7, 0,
                                screenX + dx, screenY);
                        dx += 4;
                    }
                    if (--life <= 0) {
                        popupPos[i] = -1;
                    } else {
                        py -= 3;
                        popupPos[i] = (popupPos[i] & ~0xffff) + (py & 0xffff);
                        popupInfo[i] = (popupInfo[i] & ~0xff) + (life & 0xff);
                    }
                }
            }
            for (int i = 0; i < 14; i++) {
                Creature creature;
                if (((creature = (Creature) actors[i + 2]).flags & 0x10) != 0 && creature.depth >= 1024) {
                    creature.paint(graphics);
                }
            }
            // Black bars cover everything outside the view: with view x 24, columns 0-24 and the
            // matching 25 px on the right are filled.
            graphics.setColor(0);
            int marginX;
            if ((marginX = GameEngine.viewX + GameState.offsetX) > 0) {
                graphics.fillRect(0, 0, marginX + 1, GameEngine.screenHeight);
                graphics.fillRect(GameEngine.screenWidth - marginX - 1, 0, marginX + 1, GameEngine.screenHeight);
            }
            int marginY;
            if ((marginY = GameEngine.viewY + GameState.offsetY) > 0) {
                graphics.fillRect(0, 0, GameEngine.screenWidth, marginY + 1);
                graphics.fillRect(0, GameEngine.screenHeight - marginY - 1, GameEngine.screenWidth, marginY + 1);
            }
            // HUD helpers add the view origin, so it is zeroed here and restored afterwards.
            int savedX = GameEngine.viewX;
            int savedY = GameEngine.viewY;
            GameEngine.viewY = 0;
            GameEngine.viewX = 0;
            GameEngine.hudActor.drawFrame(graphics, 0, 0, 6, 0, true, 0);
            if (saveData[15] != 0) {
                player.weaponActor.drawFrame(graphics, 6, 14, 4, 0, true, 0);
            }
            int healthDigits = GameEngine.drawNumber(null, GameEngine.getShort(saveData, 2), 0, 0, 0, -1);
            // Health digits are 4 px apart, starting at 12 + 4 * (2 - digits) - 1: 3 digits start
            // at 7, 1 digit at 15.
            int healthX = 12 + (4 * (2 - healthDigits) - 1);
            while (--healthDigits >= 0) {
                GameEngine.drawRegion(graphics, sprites[7].images[0], (GameEngine.numberChars[healthDigits] - 48) * 6, 0, 6, 7, 0,
                        GameEngine.viewX + healthX, GameEngine.viewY);
                healthX += 4;
            }
            // The level is stored from 0 and shown plus one.
            int levelDigits = GameEngine.drawNumber(null, 1 + (saveData[1] & 0xff), 0, 0, 0, -1);
            int levelX = 34 + (4 * (2 - levelDigits) - 1);
            while (--levelDigits >= 0) {
                GameEngine.drawRegion(graphics, sprites[7].images[0], (GameEngine.numberChars[levelDigits] - 48) * 6, 0, 6, 7, 0,
                        GameEngine.viewX + levelX, GameEngine.viewY);
                levelX += 4;
            }
            GameEngine.viewX = savedX;
            GameEngine.viewY = savedY;
            // The soft-key image is loaded on first use; a failed load leaves it null and is
            // retried next frame. Anchor 40 is BOTTOM | RIGHT.
            if (GameState.softKeyImage == null) {
                try {
                    GameState.softKeyImage = Image.createImage("/right.png");
                } catch (Exception e) {}
            }
            if (GameState.softKeyImage != null) {
                graphics.drawImage(GameState.softKeyImage, GameState.width - 2, GameState.height - 2, 40);
            }
            // Clearing 2 lets updateGame start queued events on the next frame.
            flags &= ~2;
        }
        // The dialog is drawn across the full screen with its portrait above it. Portraits 16 and
        // 19 start music 10 and 17 once, until setTarget clears 0x2000.
        if ((flags & 0x80) != 0) {
            int savedX = GameEngine.viewX;
            int savedY = GameEngine.viewY;
            int savedWidth = GameEngine.viewWidth;
            int savedHeight = GameEngine.viewHeight;
            GameEngine.viewY = 0;
            GameEngine.viewX = 0;
            GameEngine.viewWidth = GameEngine.screenWidth;
            GameEngine.viewHeight = GameEngine.screenHeight;
            GameEngine.drawDialog(graphics, 0, GameEngine.screenHeight - GameEngine.dialogHeight);
            if (GameEngine.portraitIndex >= 0) {
                int bottom = GameEngine.viewHeight - GameEngine.dialogHeight;
                if (portraits != null && GameEngine.portraitIndex < portraits.length) {
                    int height = portraits[GameEngine.portraitIndex].images[0].getHeight();
                    graphics.drawImage(portraits[GameEngine.portraitIndex].images[0], GameEngine.viewX, GameEngine.viewY + bottom - height, 20);
                }
                if (GameEngine.portraitIndex >= 0 && GameEngine.portraitIndex < portraits.length && (flags & 0x2000) == 0) {
                    if (GameEngine.portraitIndex == 16) {
                        flags |= 0x2000;
                        requestMusic(10, 0);
                    } else if (GameEngine.portraitIndex == 19) {
                        flags |= 0x2000;
                        requestMusic(17, 0);
                    }
                }
            }
            GameEngine.viewX = savedX;
            GameEngine.viewY = savedY;
            GameEngine.viewWidth = savedWidth;
            GameEngine.viewHeight = savedHeight;
        }
    }

    /**
     * Applies a creature's defeat; only a negative change with a creature does anything. Property
     * bit 2 with a flag index records the defeat, adds 3 to byte 4 and sets 0x1000, which then
     * allows 0x800 room changes through setTarget.
     */
    static void onCreatureKilled(int change, Creature creature) {
        if (creature != null && change < 0) {
            if ((creature.properties & 2) != 0 && creature.flagIndex >= 0) {
                GameEngine.setFlag(saveData, creature.flagIndex, 0, 1, defeatFlagsOffset);
                saveData[4] += 3;
                flags |= 0x1000;
            }
            // Types 0, 2, 4 and 5 grant weapon bits 0x10, 8, 2 and 4 of byte 0 and reset that
            // weapon's level byte (19, 18, 16, 17, i.e. 15 + weapon). They also add 1 to byte 4
            // and queue their event 12 frames later.
            switch (creature.type) {
                case 0:
                    saveData[0] |= 0x10;
                    saveData[19] = 0;
                    eventDelay = 12;
                    pendingEvent = 141;
                    saveData[4]++;
                    return;
                case 2:
                    saveData[0] |= 8;
                    saveData[18] = 0;
                    eventDelay = 12;
                    pendingEvent = 143;
                    saveData[4]++;
                    return;
                case 4:
                    saveData[0] |= 2;
                    saveData[16] = 0;
                    eventDelay = 12;
                    pendingEvent = 140;
                    saveData[4]++;
                    return;
                case 5:
                    saveData[0] |= 4;
                    saveData[17] = 0;
                    eventDelay = 12;
                    pendingEvent = 142;
                    saveData[4]++;
                    return;
                // Types 6, 24 and 25 only queue events 139, 138 and 145; types 14 and 15 do
                // nothing.
                case 6:
                    eventDelay = 12;
                    pendingEvent = 139;
                    return;
                case 14:
                case 15:
                    return;
                case 24:
                    eventDelay = 12;
                    pendingEvent = 138;
                    return;
                case 25:
                    eventDelay = 12;
                    pendingEvent = 145;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Counts active linked spawns: flags 0x400 and 0x10 both set (0x410 = 1040).
     */
    public static int countLinked() {
        int count = 0;
        for (int i = 0; i < 14; i++) {
            Creature creature;
            if (((creature = (Creature) actors[i + 2]).flags & 0x410) == 1040) {
                count++;
            }
        }
        return count;
    }

    public static int countActive(int kind) {
        int count = 0;
        for (int i = 0; i < 14; i++) {
            Actor actor;
            if (((actor = actors[i + 2]).flags & 0x10) != 0 && actor.kind == kind) {
                count++;
            }
        }
        return count;
    }

    static void closeMenu() {
        versionChars = null;
        Util.release(cursorSprite);
        cursorSprite = null;
        Util.release(menuImage);
        menuImage = null;
        if (menuActor != null) {
            if (GameState.screen != 11 && GameState.screen != 12) {
                Util.release(menuActor.sprite);
            }
            menuActor.release();
            menuActor = null;
        }
        GameEngine.clearLayer(1);
        menu = null;
        menuItems = null;
        GameEngine.clearMenuState();
        if (GameState.screen == 6) {
            GameEngine.releaseCache();
        }
    }

    static void drawArrows(Graphics graphics, int x, int y, int width, int unused) {
        if (cursorSprite == null) {
            return;
        }
        if (menu != null) {
            graphics.setColor(menu[8]);
        }
        int leftX = GameEngine.viewX + x - (width >> 1) - 12;
        GameEngine.drawRegion(graphics, cursorSprite.images[0], 12, 0, 12, 12, 2, leftX, GameEngine.viewY + y);
        int rightX = GameEngine.viewX + x + (width >> 1);
        GameEngine.drawRegion(graphics, cursorSprite.images[0], 12, 0, 12, 12, 0, rightX, GameEngine.viewY + y);
    }

    static void openMenu() {
        GameEngine.viewWidth = GameEngine.screenWidth;
        GameEngine.viewHeight = GameEngine.screenHeight;
        GameEngine.viewX = 0;
        GameEngine.viewY = 0;
        menu = new int[30];
        int offset = GameState.screen * 9;
        menu[0] = screenTable[offset];
        menu[1] = screenTable[offset + 1];
        menu[5] = screenTable[offset + 2];
        menu[6] = screenTable[offset + 3] & 0xff;
        menu[13] = screenTable[offset + 6];
        menu[14] = screenTable[offset + 7];
        menu[9] = screenTable[offset + 8] & 0xff;
        menu[25] = screenTable[offset + 4];
        requestMusic(menu[25], 2);
        byte background;
        if ((background = screenTable[offset + 5]) == 1) {
            menu[8] = 0;
        } else if (background == 0) {
            menu[8] = 16777215;
        } else {
            menu[8] = 2097228;
        }
        switch (GameState.screen) {
            case 0:
                menu[3] = 24;
                menu[7] = 24;
                menu[4] = 5;
                break;
            case 1:
                {
                    GameEngine.viewWidth = Math.min(128, GameEngine.screenWidth);
                    GameEngine.viewHeight = Math.min(160, GameEngine.screenHeight);
                    GameEngine.viewX = GameEngine.screenWidth - GameEngine.viewWidth >> 1;
                    GameEngine.viewY = GameEngine.screenHeight - GameEngine.viewHeight >> 1;
                    menu[3] = 272631688;
                    menu[4] = 1;
                    String version = "01.00.15";
                    versionChars = new char[version.length() + 1];
                    int i;
                    for (i = 0; i < version.length(); i++) {
                        versionChars[i] = version.charAt(i);
                    }
                    versionChars[i] = '\0';
                    break;
                }
            case 2:
                menu[3] = 12288;
                menu[4] = 2;
                menu[21] = 2;
                menu[22] = 3;
                menu[20] = 11;
                break;
            case 3:
                menu[3] = 135168;
                menu[4] = 2;
                menu[21] = 1;
                menu[22] = 3;
                menu[20] = 1;
                break;
            case 4:
            case 13:
                useBuiltInText = false;
                menu[3] = 4264960;
                if (GameState.screen == 13) {
                    menu[3] |= 0x4000000;
                }
                menu[3] |= 0x300;
                menu[18] = 0;
                menu[14] = 3;
                menu[11] = isSaveValid() ? 1 : 0;
                menu[21] = 3;
                menu[22] = 3;
                menu[20] = GameState.screen == 4 ? 12 : 9;
                break;
            case 5:
            case 14:
                menu[3] = 20480;
                break;
            case 6:
                menu[3] = 272631568;
                menu[7] = 60;
                break;
            case 7:
                menu[3] = 8393728;
                menu[4] = 2;
                menu[7] = 24;
                menu[21] = 1;
                menu[22] = 3;
                menu[20] = 1;
                break;
            case 8:
                useBuiltInText = false;
                menu[3] = 20480;
                break;
            case 9:
                menu[3] = 2228224;
                break;
            case 10:
                menu[3] = 4265984;
                menu[4] = 2;
                menu[21] = 1;
                menu[22] = 3;
                menu[20] = 5;
                break;
            case 11:
                useBuiltInText = false;
                menu[3] = 104862720;
                menu[21] = 1;
                menu[22] = 3;
                menu[20] = 12;
                break;
            case 12:
                useBuiltInText = false;
                menu[3] = 71308288;
                menu[21] = 1;
                menu[22] = 3;
                menu[20] = 12;
                break;
            case 15:
                useBuiltInText = true;
                menu[3] = 20480;
                break;
            case 16:
                useBuiltInText = false;
                menu[3] = 71438336;
                menu[21] = 1;
                menu[22] = 3;
                menu[20] = 1;
                break;
            case 17:
                useBuiltInText = true;
                menu[3] = 71323648;
                menu[21] = 1;
                menu[22] = 3;
                menu[20] = 3;
                break;
            case 18:
                menu[3] = 536891392;
                break;
            default:
                break;
        }
        int visibleRows = (GameEngine.viewHeight - 24) / GameEngine.lineHeight - 1;
        if (menu != null) {
            if ((menu[3] & 0x1000) != 0) {
                cursorSprite = GameEngine.loadSprite(47, 0);
            }
            if ((menu[3] & 8) != 0) {
                menuImage = GameEngine.loadSprite(menu[6], 0);
                if ((menu[3] & 0x80) != 0) {
                    menu[10] = -menuImage.images[0].getHeight();
                }
                if (menu[19] == -1) {
                    menu[19] = GameEngine.viewHeight - menuImage.images[0].getHeight() >> 1;
                }
            }
            if ((menu[3] & 0x2000000) != 0) {
                (GameEngine.hudActor = new Actor()).sprite = sprites[1];
                GameEngine.hudActor.frames = (byte[]) frameData[1];
                GameEngine.hudActor.animations = (byte[]) animData[1];
            }
            if (menu[9] != 0) {
                GameEngine.loadBackground(menu[9]);
            }
            if ((menu[3] & 0xc00) != 0) {
                initMenuContent();
            }
            if ((menu[3] & 0x2000) != 0) {
                menu[3] |= 0x10000;
                menu[18] = 0;
                if (GameState.screen == 2) {
                    (menuItems = new short[5])[0] = 1028;
                    menuItems[1] = 773;
                    menuItems[2] = 2566;
                    menuItems[3] = 1799;
                    menuItems[4] = 2056;
                }
                menu[14] = menuItems.length;
                if (menu[14] > visibleRows) {
                    menu[17] = 17;
                } else {
                    menu[17] = GameEngine.viewHeight - menu[14] * GameEngine.lineHeight >> 1;
                }
                menu[16] = 0;
                for (int i = 0; i < menuItems.length; i++) {
                    int width;
                    if ((width = GameEngine.textWidth(menuItems[i] & 0xff)) > menu[16]) {
                        menu[16] = width;
                    }
                }
                menu[16] = GameEngine.viewWidth - menu[16] >> 1;
            } else if ((menu[3] & 0x4000) != 0) {
                menu[4] &= ~3;
                menu[14] = 1 + GameEngine.drawText(null, menu[13], 0, 0, GameEngine.lineHeight << 8 | 0xb, GameEngine.viewWidth, 0);
                if (menu[14] > visibleRows) {
                    menu[17] = 12;
                } else {
                    menu[17] = GameEngine.viewHeight - (1 + menu[14]) * GameEngine.lineHeight >> 1;
                }
                menu[18] = 0;
                menu[14] = 2;
            } else if ((menu[3] & 0x20000) != 0) {
                menu[11] = (menu[14] & 0xff) << 24 | (visibleRows & 0xff) << 16 | GameEngine.viewWidth;
                menu[15] = 0;
                menu[14] = GameEngine.drawText(null, menu[13], 0, 0, GameEngine.lineHeight << 8 | 0xb, menu[11], 0);
                if (menu[14] >= visibleRows) {
                    menu[17] = 12 + GameEngine.lineHeight;
                    menu[14] -= visibleRows;
                    menu[3] |= 0x40000;
                } else {
                    menu[17] = GameEngine.viewHeight - (menu[19] + menu[14] * GameEngine.lineHeight) >> 1;
                    menu[14] = 0;
                }
            }
            if (menu[22] > 0) {
                menu[3] |= 0x300;
                int firstText = menu[20];
                int textCount = menu[21];
                menu[29] = (textCount & 0xffff) << 16 | firstText & 0xffff;
                menu[28] = 0;
                menu[26] = GameEngine.viewWidth << 8;
                menu[27] = -GameEngine.textWidth(firstText + menu[28]) << 8;
            }
            menu[3] |= 0x61;
            GameEngine.keyState = 0;
            GameState.flags &= ~0x40;
        }
    }

    private static void initMenuContent() {
        if (GameState.screen != 1 && GameState.screen != 6) {
            if (GameState.screen == 7) {
                menu[15] = 2;
                if ((GameState.flags & 0x4000) != 0) {
                    menu[0] = 2;
                    GameState.flags &= ~0x4000;
                }
                GameEngine.setDialogArgs(0, 0, 0, ((MIDlet) GameState.midlet).getAppProperty("MIDlet-Version"));
                return;
            }
            if (GameState.screen == 11) {
                GameEngine.loadLayer(1, 114, GameEngine.loadSprite(23, 0), -1);
                GameEngine.setLayerSize(1, GameEngine.mapInfo[38], GameEngine.mapInfo[39]);
                GameEngine.scrollLayer(1, 0, 0, true, false);
                (menuActor = new Actor()).sprite = sprites[0];
                menuActor.frames = (byte[]) frameData[0];
                menuActor.animations = (byte[]) animData[0];
                menuActor.setAnimation(9);
                return;
            }
            if (GameState.screen == 12) {
                GameEngine.loadLayer(1, 116, GameEngine.loadSprite(23, 0), -1);
                GameEngine.setLayerSize(1, GameEngine.mapInfo[38], GameEngine.mapInfo[39]);
                GameEngine.scrollLayer(1, 0, 0, true, false);
                (menuActor = new Actor()).sprite = sprites[4];
                menuActor.frames = (byte[]) frameData[4];
                menuActor.animations = (byte[]) animData[4];
                menuActor.setAnimation(4);
                menuImage = GameEngine.loadSprite(40, 0);
                return;
            }
            if (GameState.screen == 13 || GameState.screen == 4) {
                GameEngine.loadLayer(1, 115, GameEngine.loadSprite(23, 0), -1);
                GameEngine.setLayerSize(1, GameEngine.mapInfo[38], GameEngine.mapInfo[39]);
                GameEngine.scrollLayer(1, 0, 0, true, false);
                return;
            }
            if (GameState.screen == 10) {
                (menuItems = new short[1])[0] = 3;
                menu[14] = menuItems.length;
            }
        } else {
            menu[19] = 0;
            (menuActor = new Actor()).sprite = GameEngine.loadSprite(58, 0);
            menuActor.frames = GameEngine.loadFrames(179);
            menuActor.animations = GameEngine.loadAnimations(11);
            menuActor.setAnimation(GameState.screen == 1 ? 31 : 9);
            SpriteSheet tiles = GameEngine.loadSprite(22, 0);
            GameEngine.loadLayer(1, 113, tiles, -1);
            GameEngine.loadLayer(2, 112, tiles, -1);
            GameEngine.setLayerSize(1, GameEngine.mapInfo[38], GameEngine.viewHeight);
            GameEngine.setLayerSize(2, GameEngine.mapInfo[72], GameEngine.viewHeight);
            GameState.offsetX = GameEngine.viewWidth - GameEngine.mapInfo[46] >> 1;
            GameState.offsetY = GameEngine.viewHeight - GameEngine.mapInfo[47] >> 1;
            GameEngine.viewWidth = Math.min(GameEngine.mapInfo[38], GameEngine.viewWidth);
            GameEngine.viewHeight = Math.min(GameEngine.mapInfo[39], GameEngine.viewHeight);
            GameEngine.viewX = GameEngine.screenWidth - GameEngine.viewWidth >> 1;
            GameEngine.viewY = GameEngine.screenHeight - GameEngine.viewHeight >> 1;
            if (GameEngine.viewX < 0) {
                GameEngine.viewX = 0;
            }
            if (GameEngine.viewY < 0) {
                GameEngine.viewY = 0;
            }
            Util.setPosition(GameEngine.layers[1], GameEngine.viewX, GameEngine.viewY);
            Util.setPosition(GameEngine.layers[2], GameEngine.viewX + (GameEngine.viewWidth - GameEngine.mapInfo[72] >> 1), GameEngine.viewY);
            int scrollX = GameEngine.mapInfo[38] - GameEngine.viewWidth >> 1;
            int scrollY = GameEngine.mapInfo[39] - GameEngine.viewHeight >> 1;
            if (scrollX < 0) {
                scrollX = 0;
            }
            if (scrollY < 0) {
                scrollY = 0;
            }
            GameEngine.scrollLayer(1, scrollX, scrollY, true, false);
            GameEngine.scrollLayer(2, 0, menu[11] >> 8, true, false);
            if (GameState.screen != 6) {
                menu[11] = GameEngine.mapInfo[73] >> 1 << 8;
                return;
            }
            menu[11] = 0;
            GameEngine.startTitleEffect(54, 175, 7);
        }
    }

    private static void paintMenuContent(Graphics graphics) {
        switch (GameState.screen) {
            case 1:
            case 6:
                {
                    GameEngine.drawLayer(1, graphics, GameEngine.viewX, GameEngine.viewY, false);
                    GameEngine.drawLayer(2, graphics, GameEngine.viewX + (GameEngine.viewWidth - GameEngine.mapInfo[72] >> 1), GameEngine.viewY, false);
                    graphics.setColor(0);
                    if (GameState.screen == 1) {
                        menuActor.paintAt(graphics, GameEngine.viewWidth >> 1, GameEngine.viewHeight - 24);
                        if (GameState.tick % 16 < 12) {
                            int y = GameEngine.viewHeight - 3 * GameEngine.lineHeight + 20;
                            graphics.setColor(menu[0]);
                            graphics.fillRect(GameEngine.viewX, GameEngine.viewY + y, GameEngine.viewWidth, GameEngine.lineHeight);
                            GameEngine.drawText(graphics, 10, GameEngine.viewWidth >> 1, y, GameEngine.lineHeight << 8 | 0xb,
                                    0x10000 | GameEngine.viewWidth, 0);
                        }
                        return;
                    }
                    menuActor.paintAt(graphics, GameEngine.viewWidth >> 1, GameEngine.viewHeight >> 1);
                    GameEngine.hudActor.drawFrame(graphics, (GameEngine.viewWidth >> 1) - 24, (GameEngine.viewHeight >> 1) - 40, 0, 0, true, 0);
                    return;
                }
            case 4:
            case 13:
                {
                    int left = GameEngine.viewWidth - GameEngine.mapInfo[38] >> 1;
                    int y = GameEngine.viewHeight - GameEngine.mapInfo[39] >> 1;
                    for (int slot = 0; slot < 3; slot++) {
                        if (slot == menu[18]) {
                            GameEngine.drawRegion(graphics, cursorSprite.images[0], 12, 0, 12, 12, 0, GameEngine.viewX + left - 12,
                                    GameEngine.viewY + y);
                        }
                        if (menu[11] != 0 && (readSlotByte(slot, 0, 8) & 1) != 0) {
                            if (GameState.screen != 13) {
                                GameState.savedSetting = readSlotByte(slot, 29, 8) & 0xff;
                            }
                            int health = ((readSlotByte(slot, 3, 8) & 0xff) << 8) + (readSlotByte(slot, 2, 8) & 0xff);
                            GameEngine.drawNumber(graphics, Player.healthForLevel(readSlotByte(slot, 1, 8) & 0xff),
                                    GameEngine.drawText(graphics, 7,
                                    GameEngine.drawNumber(graphics, health, GameEngine.drawText(graphics, 6, left + 8, y + 2, 65536, 0, 0), y + 2, 0, -1),
                                    y + 2, 65536, 0, 0), y + 2, 0, -1);
                            GameEngine.drawText(graphics, 8, GameEngine.drawNumber(graphics, readSlotByte(slot, 4, 8) & 0xff, left + 44 + 10, y + 2, 0, 14),
                                    y + 2, 65536, 0, 0);
                        } else {
                            GameEngine.drawText(graphics, 5, left + 2 + (38 - GameEngine.textWidth(5) >> 1), y + 2, 0, 0, 0);
                        }
                        y += Layout.rowHeight;
                    }
                    return;
                }
            case 7:
                {
                    int y = GameEngine.viewHeight - 3 * (GameEngine.lineHeight + 2) >> 1;
                    int line = 0;
                    while (menu[15] + line < GameEngine.creditLines.length) {
                        if (line >= 3) {
                            return;
                        }
                        GameEngine.drawText(graphics, menu[15] + line, GameEngine.viewWidth >> 1, y, 11, 0, 0);
                        line++;
                        y += GameEngine.lineHeight + 2;
                    }
                    break;
                }
            case 10:
                {
                    int onWidth = GameEngine.textWidth(1);
                    int offWidth = GameEngine.textWidth(2);
                    int labelWidth = 0;
                    for (int i = 0; i < menuItems.length; i++) {
                        int width;
                        if ((width = GameEngine.textWidth(menuItems[i])) > labelWidth) {
                            labelWidth = width;
                        }
                    }
                    int totalWidth = labelWidth + Math.max(onWidth, offWidth) + 12 + 8 + 12;
                    int x = GameEngine.viewWidth - totalWidth >> 1;
                    int rowHeight = 4 + Layout.itemSpacing;
                    int y = 12 + (GameEngine.viewHeight - 24 - menuItems.length * rowHeight >> 1);
                    int i = 0;
                    int value = 0;
                    while (i < menuItems.length) {
                        int itemX = x;
                        GameEngine.drawText(graphics, menuItems[i], itemX, y, 0, 0, 0);
                        int arrowEnd = GameEngine.drawSideArrow(menu[18] == i ? graphics : null, itemX + (labelWidth + 8), y, 6, -1, 16711680);
                        arrowEnd += 4;
                        switch (menuItems[i]) {
                            case 3:
                                value = !Util.isSoundEnabled() ? 1 : 2;
                                break;
                            case 4:
                                value = (optionFlags & 1) != 0 ? 1 : 2;
                                break;
                            default:
                                break;
                        }
                        int textEnd = GameEngine.drawText(graphics, value, arrowEnd, y, 65536, 0, 0);
                        textEnd += 4;
                        GameEngine.drawSideArrow(menu[18] == i ? graphics : null, textEnd, y, 6, 1, 16711680);
                        i++;
                        y += rowHeight;
                    }
                    break;
                }
            case 11:
                {
                    int left = GameEngine.viewWidth - GameEngine.mapInfo[38] >> 1;
                    int top = GameEngine.viewHeight - GameEngine.mapInfo[39] >> 1;
                    menuActor.paintAt(graphics, left + 12, top + 19);
                    int levelX = GameEngine.drawText(graphics, 1, left + 30, top + 2, 65536, 0, 0);
                    GameEngine.drawNumber(graphics, 1 + (saveData[1] & 0xff), levelX, top + 2, 0, -1);
                    int expX = GameEngine.drawText(graphics, 2, left + 30, top + 14, 65536, 0, 0);
                    GameEngine.drawNumber(graphics, GameEngine.getInt(saveData, 5), expX, top + 14, 0, -1);
                    int nextX = GameEngine.drawText(graphics, 3, left + 46, top + 26, 65536, 0, 0);
                    GameEngine.drawNumber(graphics, nextLevelExp, nextX, top + 26, 0, -1);
                    GameEngine.drawText(graphics, 4, left + 3 + (36 - GameEngine.textWidth(4) >> 1), top + 26, 65536, 0, 0);
                    int healthX = GameEngine.drawText(graphics, 5, left + 5 - 10, top + 38 + 5, 65536, 0, 0);
                    int maxHealthX = GameEngine.drawText(graphics, 6, GameEngine.drawNumber(graphics, GameEngine.getShort(saveData, 2), healthX,
                            top + 38 + 10, 0, -1), top + 38 + 5, 65536, 0, 0);
                    GameEngine.drawNumber(graphics, Player.healthForLevel(saveData[1] & 0xff), maxHealthX, top + 38 + 10, 0, -1);
                    int attackX = GameEngine.drawText(graphics, 7, left + 53 - 5, top + 38 + 5, 65536, 0, 0);
                    GameEngine.drawNumber(graphics, saveData[13] & 0xff, attackX, top + 38 + 5, 0, -1);
                    int defenseX = GameEngine.drawText(graphics, 8, left + 77, top + 38 + 5, 65536, 0, 0);
                    GameEngine.drawNumber(graphics, saveData[14] & 0xff, defenseX, top + 38 + 5, 0, -1);
                    GameEngine.hudActor.drawFrame(graphics, left + 16, top + 57 + 10, 0, 2, true, 0);
                    int potionX = GameEngine.drawText(graphics, 9, left + 22, top + 50 + 10, 65536, 0, 0);
                    GameEngine.drawNumber(graphics, saveData[24] & 0xff, potionX, top + 50 + 10, 0, -1);
                    GameEngine.hudActor.drawFrame(graphics, left + 60, top + 56 + 10, 0, 0, true, 0);
                    int moneyX = GameEngine.drawText(graphics, 9, left + 70, top + 50 + 10, 65536, 0, 0);
                    GameEngine.drawNumber(graphics, GameEngine.getInt(saveData, 20), moneyX, top + 50 + 10, 0, -1);
                    return;
                }
            case 12:
                {
                    int left = GameEngine.viewWidth - GameEngine.mapInfo[38] >> 1;
                    int top = GameEngine.viewHeight - GameEngine.mapInfo[39] >> 1;
                    GameEngine.drawLayer(1, graphics, GameEngine.viewX + left, GameEngine.viewY + top, false);
                    menuActor.paintAt(graphics, left + 11, top + 13);
                    for (int i = 0; i < 3; i++) {
                        menuActor.sprite = extraSprites[i + 6];
                        menuActor.drawFrame(graphics, left + 31, top + 9, 4, 0, true, 0);
                        GameEngine.drawNumber(graphics, saveData[i + 16] & 0xff, left + 29, top + 14, 0, 18);
                        if (GameEngine.testFlag(saveData, i + 0, 0, 2, itemFlagsOffset)) {
                            GameEngine.hudActor.drawFrame(graphics, left + 33, top + 38, spriteTable[i + 186] & 0xff, 0, true, 0);
                        }
                        left += 18;
                    }
                    menuActor.sprite = extraSprites[5];
                    return;
                }
            default:
                break;
        }
    }

    public static void menuKeyPressed(int keyCode) {
        if (menu != null && (menu[3] & 1) != 0) {
            if ((menu[3] & 0x400000) != 0) {
                byte keys = GameEngine.keyState;
                boolean handled;
                check: {
                    if (GameState.screen >= 11) {
                        if (keys == 16) {
                            menu[3] |= 4;
                            if ((saveData[0] & 0x10) == 0 && menu[1] == 12) {
                                menu[1] = 11;
                            }
                            handled = true;
                            break check;
                        }
                        if (keys == 32) {
                            menu[3] |= 2;
                            if ((saveData[0] & 0x10) == 0 && menu[0] == 12) {
                                menu[0] = 13;
                            }
                            handled = true;
                            break check;
                        }
                        if (keyCode == -7 || keyCode == 42) {
                            menu[0] = 20;
                            menu[3] |= 2;
                            handled = true;
                            break check;
                        }
                    }
                    if (GameState.screen != 4 && GameState.screen != 13) {
                        if (GameState.screen == 6 && keyCode == -7) {
                            menu[3] |= 2;
                        } else if (GameState.screen == 1) {
                            if (keyCode == 35) {
                                menu[3] |= 0x1800000;
                                menu[7] = 36;
                            }
                        } else if (GameState.screen == 10) {
                            if (keyCode != -6 && keyCode != 8 && keyCode != 53) {
                                if (keys == 16 || keys == 32) {
                                    switch (menuItems[menu[18]] & 0xff) {
                                        case 3:
                                            if (!Util.toggleSound()) {
                                                requestMusic(menu[25], 6);
                                            }
                                            break;
                                        case 4:
                                            optionFlags ^= 1;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            } else {
                                writeSaveHeader();
                            }
                        }
                    } else if (keyCode == 48) {
                        if (menu[11] != 0 && (readSlotByte(menu[18], 0, 8) & 1) != 0) {
                            chosenSlot = menu[18];
                            menu[0] = GameState.screen == 4 ? 5 : 14;
                            menu[3] |= 2;
                        }
                    } else if (GameState.screen == 4 && (keyCode == -7 || keyCode == 42)) {
                        menu[3] |= 4;
                    }
                    handled = false;
                }
                if (handled) {
                    return;
                }
            }
            if (keyCode != -7 && keyCode != 42) {
                if (GameEngine.keyState == 4) {
                    if ((menu[3] & 0x10000) != 0) {
                        menu[18]--;
                        if (menu[18] < 0) {
                            menu[18] = menu[14] - 1;
                        }
                    } else if ((menu[3] & 0x40000) != 0) {
                        if (menu[15] > 0) {
                            menu[15]--;
                        }
                    } else if ((menu[3] & 0x4000) != 0) {
                        menu[18] = 0;
                    }
                } else if (GameEngine.keyState == 8) {
                    if ((menu[3] & 0x10000) != 0) {
                        menu[18]++;
                        if (menu[18] >= menu[14]) {
                            menu[18] = 0;
                        }
                    } else if ((menu[3] & 0x40000) != 0) {
                        if (menu[15] < menu[14]) {
                            menu[15]++;
                        }
                    } else if ((menu[3] & 0x4000) != 0) {
                        menu[18] = 1;
                    }
                } else if ((keyCode == -6 || GameEngine.keyState == 1) && (menu[3] & 0x80000) == 0) {
                    useBuiltInText = false;
                    if ((menu[4] & 1) != 0) {
                        menu[3] |= 2;
                    } else if ((menu[3] & 0x2000) != 0) {
                        menu[0] = menuItems[menu[18]] >> 8;
                        menu[3] |= 2;
                    } else if ((menu[3] & 0x14000) != 0) {
                        switch (GameState.screen) {
                            case 4:
                                if ((readSlotByte(saveSlot = menu[18], 0, 8) & 1) == 0) {
                                    resetSaveData();
                                    transferSlot(saveSlot, 1);
                                    writeSaveHeader();
                                } else {
                                    transferSlot(saveSlot, 0);
                                    saveData[27] = saveData[25];
                                    saveData[28] = saveData[26];
                                    GameState.savedSetting = saveData[29];
                                    GameState.savedMode = saveData[30];
                                }
                                menu[11] = isSaveValid() ? 1 : 0;
                                menu[0] = 9;
                                menu[3] |= 2;
                                GameState.resetSelection(0);
                                break;
                            case 5:
                            case 8:
                            case 14:
                            case 15:
                            case 17:
                            case 18:
                                if (menu[18] == 0) {
                                    if (GameState.screen != 15 && GameState.screen != 17) {
                                        if (GameState.screen != 5 && GameState.screen != 14) {
                                            if (GameState.screen == 18) {
                                                Util.setSoundEnabled(false);
                                                cancelMusic();
                                            }
                                        } else {
                                            // mark the chosen slot as empty
                                            Util.setBitBuffer(saveBuffer);
                                            Util.bitPosition = 8 + chosenSlot * saveRecordSize << 3;
                                            Util.writeBits(0, 8);
                                            writeSaveHeader();
                                            menu[0] = GameState.screen == 5 ? 4 : 13;
                                        }
                                    } else {
                                        saveGame();
                                        unloadLevel();
                                        menu[0] = 2;
                                    }
                                    menu[3] |= 2;
                                    break;
                                }
                                if (GameState.screen != 15 && GameState.screen != 17) {
                                    if (GameState.screen == 18) {
                                        Util.setSoundEnabled(true);
                                        GameState.setSound(true);
                                        menu[3] |= 2;
                                        break;
                                    }
                                    if (menu[1] != -1) {
                                        menu[3] |= 4;
                                    }
                                    break;
                                }
                                menu[0] = 20;
                                menu[3] |= 2;
                                break;
                            case 13:
                                saveSlot = menu[18];
                                saveGame();
                                menu[11] = isSaveValid() ? 1 : 0;
                                menu[0] = 13;
                                menu[3] |= 2;
                                break;
                            default:
                                break;
                        }
                    }
                }
            } else if ((menu[3] & 0x180000) == 0 && (menu[4] & 2) == 0) {
                if ((menu[4] & 4) != 0) {
                    menu[3] |= 2;
                }
            } else {
                menu[3] |= 4;
            }
            menu[3] |= 0x60;
            return;
        }
    }

    public static boolean updateMenu() {
        if (menu == null) {
            return false;
        }
        if ((GameState.flags & 0x40000) != 0 && requestMusic(menu[25], 6)) {
            GameState.flags &= ~0x40000;
        }
        menu[24]++;
        if ((menu[3] & 1) == 0) {
            return false;
        }
        if ((menu[3] & 0x8000000) != 0) {
            initMenuContent();
            return false;
        }
        if ((menu[3] & 0x10000000) != 0 && (GameState.screen == 1 || GameState.screen == 6)) {
            GameEngine.scrollLayer(2, 0, menu[11] >> 8, true, false);
            if (GameState.screen == 1) {
                menu[11] -= 128;
                if (menu[11] <= 0) {
                    menu[11] = GameEngine.mapInfo[73] >> 1 << 8;
                }
                menuActor.animate();
            } else {
                menu[11] += 128;
                if (menu[11] >= GameEngine.mapInfo[73] >> 1 << 8) {
                    menu[11] = 0;
                }
                menuActor.animate();
            }
        }
        if (menu[7] > 0) {
            menu[7]--;
            if (menu[7] <= 0) {
                menu[7] = 0;
                if ((menu[3] & 0x800000) != 0) {
                    if (GameState.screen == 7) {
                        menu[3] |= 0x60;
                        menu[7] = 24;
                        menu[15] += 3;
                        if (menu[15] >= GameEngine.creditLines.length) {
                            menu[3] |= 2;
                        }
                    } else if (GameState.screen == 1) {
                        menu[3] &= 0xfeffffff;
                    }
                }
                if ((menu[3] & 0x10) != 0) {
                    menu[3] |= 2;
                }
            }
        }
        if ((GameState.flags & 0x40) != 0 && (menu[3] & 6) != 0) {
            GameState.flags |= 0xa;
            menu[3] &= ~1;
            if ((menu[3] & 2) == 0 && menu[1] != -1) {
                GameState.nextScreen = menu[1];
            } else {
                GameState.nextScreen = menu[0];
            }
            if ((menu[3] & 0xc00) != 0 && GameState.screen == 12) {
                player.setPaused(false);
            }
            closeMenu();
            if (GameState.nextScreen == -1) {
                GameState.flags |= 0x100;
                return true;
            }
        }
        return false;
    }

    public static void paintMenu(Graphics graphics) {
        if (menu != null && (menu[3] & 1) != 0) {
            GameState.flags |= 0x40;
            if ((menu[3] & 0x20) != 0) {
                graphics.setColor(menu[8]);
                graphics.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                if ((menu[3] & 0x200) == 0) {
                    menu[3] &= ~0x20;
                }
            }
            if ((menu[3] & 0x40000) != 0) {
                if (menu[15] > 0) {
                    GameEngine.drawScrollArrow(graphics, GameEngine.viewWidth - 6 - 1, 17, 6, -1, 16711680);
                }
                if (menu[15] < menu[14]) {
                    GameEngine.drawScrollArrow(graphics, GameEngine.viewWidth - 6 - 1, GameEngine.viewHeight - 16 + 1, 6, 1, 16711680);
                }
            }
            if ((menu[3] & 0x400) != 0) {
                paintMenuContent(graphics);
            }
            if ((menu[3] & 0x1000) != 0) {
                if (menu[5] != -1) {
                    if (!useBuiltInText) {
                        GameEngine.drawText(graphics, menu[5], GameEngine.viewWidth >> 1, (12 - GameEngine.lineHeight >> 1) + 1, 11, 0, 0);
                    } else {
                        graphics.setColor(16777215);
                        graphics.drawString("\u56de\u4e3b\u83dc\u5355", GameEngine.viewWidth >> 1, (12 - GameEngine.lineHeight >> 1) + 1, 17);
                    }
                }
                if (menu[22] > 0 && (menu[22] - 1 & 2) != 0) {
                    // scrolling hint line at the bottom
                    int textCount = menu[29] >> 16;
                    int y = GameEngine.viewHeight - 16;
                    menu[26] -= 1024;
                    if (menu[26] < menu[27]) {
                        menu[28]++;
                        if (menu[28] >= textCount) {
                            menu[28] = 0;
                        }
                        menu[26] = GameEngine.viewWidth << 8;
                        menu[27] = -GameEngine.textWidth((menu[29] & 0xffff) + menu[28]) << 8;
                    }
                    int x = menu[26] >> 8;
                    GameEngine.drawText(graphics, menu[28] + (menu[29] & 0xffff), x, y, 0, 0, 0);
                }
            }
            if ((menu[3] & 8) != 0) {
                if ((menu[3] & 0x80) != 0) {
                    if (menu[10] < menu[19]) {
                        menu[10] += 4;
                    }
                    int width = menuImage.images[0].getWidth();
                    graphics.drawImage(menuImage.images[0], GameEngine.viewX + (GameEngine.viewWidth - width >> 1), GameEngine.viewY + menu[10], 20);
                } else {
                    GameEngine.drawCentered(graphics, menuImage, (byte) 15);
                }
            }
            if ((menu[3] & 0x2000) != 0) {
                int y = menu[17];
                for (int i = 0; i < menuItems.length; i++) {
                    if (i == menu[18]) {
                        GameEngine.drawRegion(graphics, cursorSprite.images[0], 12, 0, 12, 12, 0, GameEngine.viewX + menu[16] - 12 - 2,
                                GameEngine.viewY + y - 6 + (GameEngine.lineHeight >> 1));
                    }
                    GameEngine.drawText(graphics, menuItems[i] & 0xff, menu[16], y, 0, 0, 0);
                    y += GameEngine.lineHeight;
                }
            } else if ((menu[3] & 0x4000) != 0) {
                int y = menu[17];
                if (!useBuiltInText) {
                    y = GameEngine.drawText(graphics, menu[13], GameEngine.viewWidth >> 1, y, GameEngine.lineHeight << 8 | 0xb, GameEngine.viewWidth, 0);
                } else {
                    graphics.setColor(16777215);
                    graphics.drawString("\u786e\u5b9a\uff1f", GameEngine.viewWidth >> 1, y - 15, 17);
                }
                int top = y + (GameEngine.lineHeight >> 1);
                int x = (GameEngine.viewWidth - GameEngine.textWidth(2)) / 2 - 14;
                GameEngine.drawRegion(graphics, cursorSprite.images[0], 12, 0, 12, 12, 0, GameEngine.viewX + x,
                        GameEngine.viewY + top + (GameEngine.lineHeight + 1 - 12 >> 1) + (menu[18] == 0 ? 0 : 1) * (GameEngine.lineHeight + 1));
                x += 14;
                GameEngine.drawText(graphics, 1, x, top, 0, 0, 0);
                GameEngine.drawText(graphics, 2, x, top + (GameEngine.lineHeight + 1), 0, 0, 0);
            } else if ((menu[3] & 0x20000) != 0) {
                menu[23] = GameEngine.drawText(graphics, menu[13], GameEngine.viewWidth >> 1, menu[17], GameEngine.lineHeight << 8 | 0xb,
                        menu[11], menu[15]);
            }
            if ((menu[3] & 0x800) != 0) {
                paintMenuContent(graphics);
            }
            if ((menu[3] & 0x4000000) != 0) {
                drawArrows(graphics, GameEngine.viewWidth >> 1, 15, GameEngine.viewWidth - 24, 0);
            }
            if ((menu[3] & 0x100) == 0) {
                menu[3] &= ~0x40;
            }
            if ((menu[3] & 0x200000) != 0) {
                menu[3] |= 2;
            }
            return;
        }
    }

    static void updateSpawns() {
        int viewLeft = GameEngine.mapInfo[10];
        int viewTop = GameEngine.mapInfo[11];
        int viewRight = viewLeft + GameEngine.mapInfo[12];
        int viewBottom = viewTop + GameEngine.mapInfo[13];
        for (int i = 0; i < spawnState.length; i++) {
            spawnState[i] &= ~4;
        }
        int pos = 0;
        int i = 0;
        spawnCount = 0;
        for (; i < GameEngine.objectCount; i++) {
            if ((GameEngine.objects[pos] & 0xe000) == 0) {
                pos++;
                short left = GameEngine.objects[pos++];
                short top = GameEngine.objects[pos++];
                short right = GameEngine.objects[pos++];
                short bottom = GameEngine.objects[pos++];
                if (viewRight >= left && viewBottom >= top && viewLeft <= right && viewTop <= bottom) {
                    for (int s = 0; s < spawnState.length; s++) {
                        if ((spawnState[s] & 5) == 0 && spawnX[s] >= left && spawnX[s] <= right && spawnY[s] >= top && spawnY[s] <= bottom) {
                            spawnState[s] |= 4;
                        }
                    }
                }
            } else {
                pos += 5;
            }
        }
        // despawn creatures whose area is out of view
        for (int s = 0; s < spawnState.length; s++) {
            if ((spawnState[s] & 1) == 0 && (spawnState[s] & 2) != 0 && (spawnState[s] & 4) == 0) {
                int index = spawnData[s] & 0xff;
                Creature creature = (Creature) actors[index];
                spawnData[creature.spawnSlot] &= 0xffff;
                spawnData[creature.spawnSlot] |= creature.health << 16;
                spawnX[s] = (short) (creature.x >> 8);
                spawnY[s] = (short) (creature.y >> 8);
                creature.reset();
                onCreatureKilled(-1, null);
                spawnState[s] &= ~2;
            }
        }
        // spawn creatures whose area came into view
        for (int s = 0; s < spawnState.length; s++) {
            if ((spawnState[s] & 1) == 0 && (spawnState[s] & 2) == 0 && (spawnState[s] & 4) != 0) {
                int spriteSlot = spawnState[s] >>> 24;
                int category = spawnState[s] >> 16 & 0xff;
                int typeId = spawnState[s] >> 8 & 0xff;
                int slot;
                if ((slot = spawnActor(spawnX[s] << 8, spawnY[s] << 8, 1, category, typeId, spriteSlot, 0)) == -1) {
                    return;
                }
                Creature creature;
                (creature = (Creature) actors[slot]).spawnSlot = (byte) s;
                creature.flagIndex = spawnData[s] >> 8 & 0xff;
                creature.health = spawnData[s] >> 16;
                spawnData[s] &= ~0xff;
                spawnData[s] |= slot & 0xff;
                spawnState[s] |= 2;
            }
        }
    }

    static void addPopup(int value, int x, int y, int color, int spread, int lift) {
        if (popupPos[popupIndex] != -1) {
            return;
        }
        int jitter = GameEngine.random(0, spread) - (spread >> 1);
        popupPos[popupIndex] = x + jitter << 16 | y - lift & 0xffff;
        popupInfo[popupIndex] = 10;
        popupInfo[popupIndex] |= (color & 0xff) << 8;
        popupInfo[popupIndex] |= (Math.abs(value) & 0xffff) << 16;
        if (++popupIndex >= popupPos.length) {
            popupIndex = 0;
        }
    }

    static void markSpawnDone(Creature creature) {
        if (creature.spawnSlot != -1) {
            spawnState[creature.spawnSlot] |= 1;
        }
    }

    static void setupActor(int index, int spriteIndex, int animIndex, SpriteSheet sprite, int kind) {
        if (expectedHash5 != hashString(checkValues[5]) - splashElapsed) {
            return;
        }
        actors[index].kind = kind;
        actors[index].sprite = sprites[spriteIndex];
        actors[index].frames = (byte[]) frameData[spriteIndex];
        actors[index].animations = (byte[]) animData[animIndex];
        if (sprite != null) {
            actors[index].sprite = sprite;
        }
        actors[index].init(-65536);
    }

    private static void clearResources() {
        if (expectedHash19 != hashString(checkValues[19]) - splashElapsed) {
            return;
        }
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                Util.release(sprites[i]);
                sprites[i] = null;
            }
        }
        if (frameData != null) {
            for (int i = 0; i < frameData.length; i++) {
                frameData[i] = null;
            }
        }
        if (setupArgs != null) {
            for (int i = 0; i < setupArgs.length; i++) {
                setupArgs[i] = 0;
            }
        }
        if (hitTiles != null) {
            for (int i = 0; i < hitTiles.length; i++) {
                hitTiles[i] = 0;
            }
        }
        if (extraSprites != null) {
            for (int i = 0; i < extraSprites.length; i++) {
                Util.release(extraSprites[i]);
                extraSprites[i] = null;
            }
        }
        if (animData != null) {
            for (int i = 0; i < animData.length; i++) {
                animData[i] = null;
            }
            return;
        }
    }

    private static boolean registerSpawn(int category, int type, int x, int y, boolean record, int flagIndex, boolean loadGraphics) {
        boolean loaded = false;
        int spriteId;
        int offset;
        if (category != 1 && category != 2) {
            spriteId = objectTable[type * 5] & 0xff;
            offset = 28;
        } else {
            spriteId = enemyTable[type << 4] & 0xff;
            offset = 0;
        }
        int slot;
        if ((slot = typeSlots[spriteId]) == -1 && loadedTypeCount < 6) {
            if (category == 1 && (linkedEnemy = enemyTable[(type << 4) + 13]) != -1) {
                linkedEnemy &= 0xff;
            }
            loadedTypes[loadedTypeCount] = (byte) spriteId;
            Object[] destination;
            int index;
            byte[] bytes;
            if (loadGraphics) {
                sprites[8 + loadedTypeCount] = GameEngine.loadSprite(spriteTable[spriteId * 6] & 0xff, spriteTable[spriteId * 6 + 5]);
                destination = frameData;
                index = 8 + loadedTypeCount;
                bytes = GameEngine.loadFrames(spriteTable[spriteId * 6 + 1] & 0xff);
            } else {
                byte animId = spriteTable[spriteId * 6 + 2];
                destination = animData;
                index = 6 + loadedTypeCount;
                bytes = animId == -1 ? null : GameEngine.loadAnimations(animId & 0xff);
            }
            destination[index] = bytes;
            typeSlots[spriteId] = (byte) loadedTypeCount;
            slot = loadedTypeCount++;
            loaded = true;
        }
        if (loadGraphics) {
            if (typeSprites[type + offset] == null) {
                byte paletteId;
                if (category != 1 && category != 2) {
                    paletteId = objectTable[type * 5 + 1];
                } else {
                    paletteId = enemyTable[(type << 4) + 1];
                }
                if (paletteId == -1) {
                    typeSprites[type + offset] = sprites[slot + 8];
                } else {
                    typeSprites[type + offset] = Util.recolor(sprites[slot + 8], GameEngine.loadPalette(paletteId & 0xff), -1);
                }
            }
        } else if (record) {
            int health = 0;
            if (category == 1) {
                health = 5 * (enemyTable[(type << 4) + 6] & 0xff);
                onCreatureKilled(1, null);
            }
            spawnX[spawnCount] = (short) x;
            spawnY[spawnCount] = (short) y;
            spawnState[spawnCount] = (slot & 0xff) << 24 | (category & 0xff) << 16 | (type & 0xff) << 8;
            spawnData[spawnCount] = health << 16 | (flagIndex & 0xff) << 8;
            spawnCount++;
        }
        return loaded;
    }

    private static void scanSpawns(boolean unused1, boolean unused2, boolean loadGraphics) {
        if (expectedHash12 != hashString(checkValues[12]) - splashElapsed) {
            return;
        }
        int flagIndex = -1;
        scanIndex = 0;
        loadedTypeCount = 0;
        linkedEnemy = -1;
        spawnCount = 0;
        for (int i = 0; i < typeSlots.length; i++) {
            typeSlots[i] = -1;
        }
        int end = GameEngine.objectCount * 5;
        while (scanIndex < end) {
            int objectType;
            if ((objectType = GameEngine.objects[scanIndex] & 0xe000) != 32768
                    && (objectType != 49152 || (GameEngine.objects[scanIndex] & 0x1000) != 0)) {
                scanIndex += 5;
                continue;
            }
            boolean skip = false;
            int category;
            int type;
            if (objectType == 32768) {
                category = 1;
                short word;
                if ((type = ((word = GameEngine.objects[scanIndex]) & 0x7c0) >> 6) != 19) {
                    if ((enemyStats[type * 3 + 2] & 1) != 0) {
                        category = 2;
                    } else {
                        category = 1;
                    }
                    int localIndex = word & 0x3f;
                    int area = (saveData[27] & 0xff) - 71;
                    Util.setBitBuffer(levelTable);
                    Util.bitPosition = 6 + (areaCount << 1) + (area << 1) << 3;
                    flagIndex = localIndex + Util.readBits(16);
                    if ((enemyStats[type * 3 + 2] & 2) != 0) {
                        flags |= 0x800;
                    }
                    if (GameEngine.testFlag(saveData, flagIndex, 0, 1, defeatFlagsOffset)) {
                        if ((flags & 0x800) != 0) {
                            flags |= 0x1000;
                        }
                        skip = true;
                    }
                } else {
                    skip = true;
                }
            } else {
                category = 3;
                short word;
                type = ((word = GameEngine.objects[scanIndex]) & 0x7c0) >> 6;
                if ((objectFlags[type] & 0x4000) != 0) {
                    skip = true;
                }
                int localIndex = word & 0x3f;
                int area = (saveData[27] & 0xff) - 71;
                Util.setBitBuffer(levelTable);
                Util.bitPosition = 6 + (area << 1) << 3;
                flagIndex = localIndex + Util.readBits(16);
                if (GameEngine.testFlag(saveData, flagIndex, 0, 1, 31)) {
                    skip = true;
                }
            }
            if (skip) {
                scanIndex += 5;
                continue;
            }
            scanIndex++;
            short left = GameEngine.objects[scanIndex++];
            scanIndex++;
            int sum = left + GameEngine.objects[scanIndex++];
            int bottom = GameEngine.objects[scanIndex++];
            int centerX = sum >> 1;
            bottom--;
            registerSpawn(category, type, centerX, bottom, true, flagIndex, loadGraphics);
            if (linkedEnemy != -1) {
                registerSpawn(1, linkedEnemy, 0, 0, false, flagIndex, loadGraphics);
                linkedEnemy = -1;
            }
        }
    }

    static int checksum(int start, int length) {
        int sum = 0;
        for (int i = 8; i < length + 8; i++) {
            sum += saveBuffer[i];
        }
        return sum;
    }

    static void initSaveSystem() {
        optionFlags = 1;
        Resource resource;
        if ((resource = GameEngine.loadResource(21)) != null) {
            levelTable = Util.readResource(resource, Util.resourceSize(resource));
            resource.data = null;
            Util.setBitBuffer(levelTable);
            areaCount = Util.readBits(8);
            defeatBitCount = Util.readBits(8);
            eventBitCount = Util.readBits(16);
            itemBitCount = Util.readBits(16);
            areaFlagBits = 3;
        }
        // a save record is a 31 byte header followed by the flag bit fields
        eventFlagsOffset = saveRecordSize = 31 + (1 * eventBitCount + 7 >> 3);
        defeatFlagsOffset = saveRecordSize += 1 * defeatBitCount + 7 >> 3;
        itemFlagsOffset = saveRecordSize += 1 * itemBitCount + 7 >> 3;
        areaFlagsOffset = saveRecordSize += 2 * areaFlagBits + 7 >> 3;
        saveRecordSize += 1 * areaCount + 7 >> 3;
        saveBuffer = new byte[(saveDataSize = 3 * saveRecordSize) + 8];
        saveData = new byte[saveRecordSize];
        resetSaveData();
    }

    static boolean isEventEnabled(int event) {
        Util.setBitBuffer(levelTable);
        Util.bitPosition = (6 + (areaCount << 2) << 3) + (event - 117);
        if (Util.readBits(1) != 0) {
            return true;
        }
        return false;
    }

    static boolean isSaveValid() {
        Util.setBitBuffer(saveBuffer);
        Util.bitPosition = 0;
        byte magic1 = (byte) Util.readBits(8);
        byte magic2 = (byte) Util.readBits(8);
        byte magic3 = (byte) Util.readBits(8);
        optionFlags = Util.readBits(8);
        int high;
        int stored = (high = Util.readBits(16) << 16) + Util.readBits(16);
        if (magic1 == 6 && magic2 == 2 && magic3 == -126) {
            int sum;
            if ((sum = checksum(8, saveDataSize)) == stored) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static int readSlotByte(int slot, int offset, int unused) {
        Util.setBitBuffer(saveBuffer);
        Util.bitPosition = 8 + slot * saveRecordSize + offset << 3;
        return Util.readBits(8);
    }

    static void loadSaveBuffer() {
        Util.loadRecord(saveBuffer);
    }

    private static void transferSlot(int slot, int mode) {
        Util.setBitBuffer(saveBuffer);
        Util.bitPosition = 8 + slot * saveRecordSize << 3;
        if (mode == 0) {
            for (int i = 0; i < saveRecordSize; i++) {
                saveData[i] = (byte) Util.readBits(8);
            }
            return;
        }
        if (mode == 1) {
            for (int i = 0; i < saveRecordSize; i++) {
                Util.writeBits(saveData[i] & 0xff, 8);
            }
            return;
        }
    }

    private static void writeSaveHeader() {
        Util.setBitBuffer(saveBuffer);
        Util.bitPosition = 0;
        Util.writeBits(6, 8);
        Util.writeBits(2, 8);
        Util.writeBits(-126, 8);
        Util.writeBits(optionFlags, 8);
        int sum;
        Util.writeBits((sum = checksum(8, saveDataSize)) >> 16, 16);
        Util.writeBits(sum & 0xffff, 16);
        Util.saveRecord(saveBuffer);
    }

    static void saveGame() {
        saveData[29] = (byte) GameState.savedSetting;
        saveData[30] = (byte) GameState.savedMode;
        Util.loadRecord(saveBuffer);
        transferSlot(saveSlot, 1);
        writeSaveHeader();
    }

    static void updateMusic() {
        if ((musicFlags & 1) != 0 && pendingMusic != -1 && (!Util.loopMusic || pendingMusic != currentMusic)) {
            musicFlags &= ~1;
            currentMusic = pendingMusic;
            Util.stopMusic();
            StringBuffer buffer = new StringBuffer(4).append("/m").append(currentMusic);
            Util.playMusic(GameState.midlet, buffer.toString());
            System.gc();
            return;
        }
    }

    static boolean requestMusic(int music, int mode) {
        if (music != -1) {
            pendingMusic = music;
            musicFlags |= 1;
            Util.loopMusic = (mode & 2) != 0;
            if ((mode & 4) != 0) {
                currentMusic = -1;
            }
            return true;
        }
        return false;
    }

    static void cancelMusic() {
        Util.stopMusic();
        Util.loopMusic = false;
        currentMusic = -1;
        pendingMusic = -1;
        musicFlags &= ~1;
    }

    private void rc4Init(byte[] key) {
        for (int i = 0; i < 256; i++) {
            rc4State[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = j + rc4State[i] + key[i % key.length] & 0xff;
            byte swap = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = swap;
        }
        rc4I = 0;
        rc4J = 0;
    }

    private static final int hashString(String text) {
        byte[] bytes = text.getBytes();
        int hash = 147;
        try {
            int length = bytes.length;
            while (length > 0) {
                length--;
                hash = hash * 147 ^ bytes[length];
            }
            return hash;
        } catch (Exception e) {
            return hash;
        }
    }

    public static long currentTime() {
        if (splashDone >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    public static InputStream getResource(Class type, String name) {
        if (splashDone >= 1) {
            if (type != null) {
                return type.getResourceAsStream(name);
            }
            if (!name.startsWith("/")) {
                name = new StringBuffer().append("/").append(name).toString();
            }
            return "".getClass().getResourceAsStream(name);
        }
        return null;
    }

    private String decodeString(String text) {
        char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        int key = 0;
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] - 1 ^ key++);
        }
        return new String(chars);
    }

    private void rc4Crypt(byte[] input, int inputOffset, byte[] output, int outputOffset, int length) {
        int i = rc4I;
        int j = rc4J;
        for (int n = 0; n < length; n++) {
            i = i + 1 & 0xff;
            j = j + rc4State[i] & 0xff;
            byte swap = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = swap;
            output[outputOffset + n] = (byte) (input[inputOffset + n] ^ rc4State[rc4State[i] + rc4State[j] & 0xff]);
        }
        rc4I = i;
        rc4J = j;
    }

    private final void shaReset() {
        shaH0 = 1732584193;
        shaH1 = -271733879;
        shaH2 = -1732584194;
        shaH3 = 271733878;
        shaH4 = 0;
        shaBitCount = 0L;
        shaBufferLength = 0;
        shaH4 = -1009589776;
        shaBuffer = new byte[64];
        shaWords = new int[80];
    }

    private static void writeInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) value;
    }

    private void shaBlock(byte[] block, int offset) {
        int[] w = shaWords;
        int i = 0;
        while (i < 16) {
            w[i] = block[offset] << 24 | (block[offset + 1] & 0xff) << 16 | (block[offset + 2] & 0xff) << 8 | block[offset + 3] & 0xff;
            i++;
            offset += 4;
        }
        for (int n = 16; n < 80; n++) {
            int x = w[n - 3] ^ w[n - 8] ^ w[n - 14] ^ w[n - 16];
            w[n] = x << 1 | x >>> 31;
        }
        int a = shaH0;
        int b = shaH1;
        int c = shaH2;
        int d = shaH3;
        int e = shaH4;
        int round;
        for (round = 0; round < 20; round++) {
            int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[round] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; round < 40; round++) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[round] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; round < 60; round++) {
            int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[round] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; round < 80; round++) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[round] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        shaH0 += a;
        shaH1 += b;
        shaH2 += c;
        shaH3 += d;
        shaH4 += e;
        shaBitCount += 512L;
    }

    private final void shaFinish(byte[] output, int offset) {
        byte[] buffer = shaBuffer;
        if (buffer != null) {
            int length = shaBufferLength;
            long bits = shaBitCount + (length << 3);
            buffer[length++] = (byte) -128;
            if (length > 56) {
                while (length < 64) {
                    buffer[length++] = (byte) 0;
                }
                shaBlock(buffer, 0);
                length = 0;
            }
            while (length < 56) {
                buffer[length++] = (byte) 0;
            }
            writeInt(buffer, 56, (int) (bits >> 32));
            writeInt(buffer, 60, (int) bits);
            shaBlock(buffer, 0);
            shaBuffer = null;
            shaWords = null;
        }
        writeInt(output, offset, shaH0);
        writeInt(output, offset + 4, shaH1);
        writeInt(output, offset + 8, shaH2);
        writeInt(output, offset + 12, shaH3);
        writeInt(output, offset + 16, shaH4);
    }

    private final byte[] shaDigest() {
        byte[] digest = new byte[20];
        shaFinish(digest, 0);
        return digest;
    }

    private final void shaUpdate(byte[] input, int offset, int length) {
        if (shaBufferLength > 0) {
            int space = 64 - shaBufferLength;
            if (length >= space) {
                System.arraycopy(input, offset, shaBuffer, shaBufferLength, space);
                shaBlock(shaBuffer, 0);
                shaBufferLength = 0;
                offset += space;
                length -= space;
            }
        }
        for (; length >= 64; length -= 64) {
            shaBlock(input, offset);
            offset += 64;
        }
        System.arraycopy(input, offset, shaBuffer, shaBufferLength, length);
        shaBufferLength += length;
    }

    public static Displayable getCurrentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null : splashDone < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }

    private void markSplashDone() {
        splashDone++;
    }

    private static int readInt(byte[] buffer, int offset) {
        return (buffer[offset] & 0xff) << 24 | (buffer[offset + 1] & 0xff) << 16 | (buffer[offset + 2] & 0xff) << 8 | buffer[offset + 3] & 0xff;
    }

    // blob layout: version byte, 7 byte nonce, RC4 payload ending with a SHA-1 of header and payload
    private byte[] decryptBlob(byte[] key, byte[] blob) {
        int length = blob.length;
        if (length >= 36 && blob[0] == formatVersion) {
            shaReset();
            shaUpdate(blob, 1, 7);
            shaUpdate(key, 0, key.length);
            rc4Init(shaDigest());
            byte[] plain = new byte[length - 8];
            rc4Crypt(blob, 8, plain, 0, length - 8);
            shaReset();
            shaUpdate(blob, 0, 8);
            shaUpdate(plain, 0, length - 28);
            byte[] digest = shaDigest();
            for (int i = 0; i < 20; i++) {
                if (digest[i] != plain[length - 28 + i]) {
                    throw new IllegalArgumentException();
                }
            }
            int size = readInt(plain, 0);
            int marker = readInt(plain, 4);
            byte[] result = new byte[size];
            if (marker == -1) {
                System.arraycopy(plain, 8, result, 0, length - 36);
                return result;
            }
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    private byte[] decryptData() {
        try {
            byte[] key = new byte[16];
            System.arraycopy(decodeString("d1a48haf").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString(":e7g7g?3").getBytes(), 0, key, 8, 8);
            return decryptBlob(key, data);
        } catch (Exception e) {
            return null;
        }
    }

    private void loadSplash() {
        try {
            data = decryptData();
            int offset = 0;
            for (int i = 0; i < checkValues.length; i++) {
                checkValues[i] = new StringBuffer().append("")
                        .append((data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
                        | data[offset + 3] & 0xff).toString();
                offset += 4;
            }
            splashImage = Image.createImage(data, 80, data.length - 80);
            data = null;
            if (splashImage == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            data = null;
            midlet.notifyDestroyed();
        }
    }

    private static final void DrawEffect(Graphics graphics, String text, int x, int y) {
        graphics.setColor(0);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, 20);
    }

    public void startMain() throws Exception {
        ((MainApp) midlet).initGame();
        ((MainApp) midlet).startGame();
    }

    private void onFrame() {}

    public GameScreen2(MIDlet owner) {
        framePeriod = 64;
        splashDuration = 2048L;
        splashElapsed = 0L;
        midlet = owner;
        loadSplash();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void run() {
        while (splashElapsed < splashDuration) {
            if (isShown()) {
                long start = System.currentTimeMillis();
                onFrame();
                repaint();
                serviceRepaints();
                int spent = (int) (System.currentTimeMillis() - start);
                if (spent < framePeriod) {
                    try {
                        Thread.sleep(framePeriod - spent);
                    } catch (Exception e) {}
                    splashElapsed += (long) framePeriod;
                    continue;
                }
                splashElapsed += (long) framePeriod;
            }
        }
        markSplashDone();
        try {
            startMain();
        } catch (Exception e) {}
    }

    public void start() {
        new Thread(this).start();
    }

    public void paint(Graphics graphics) {
        if (splashDone < 1) {
            // decode one integrity value per frame while the splash is shown
            if (decodeIndex < 20) {
                checkValues[decodeIndex] = decodeString(checkValues[decodeIndex]);
                decodeIndex++;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(16777215);
            if (splashImage != null) {
                graphics.drawImage(splashImage, getWidth() / 2, getHeight() / 2, 3);
            }
            DrawEffect(graphics, new String(watermark), 2, -20);
            return;
        }
    }

    public static boolean checkFailed14() {
        return expectedHash14 != hashString(checkValues[14]) - splashElapsed;
    }

    public static boolean checkFailed19() {
        return expectedHash19 != hashString(checkValues[19]) - splashElapsed;
    }

    public static boolean checkFailed0() {
        return expectedHash0 != hashString(checkValues[0]) - splashElapsed;
    }
}
