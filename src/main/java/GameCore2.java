/*
 * Provides static helpers for a tile-scrolling game: loading resources from banked binary files
 * found through an index table, building and re-patching PNG images, scrolling tile layers through
 * a wrapping off-screen buffer, MIDI music, bit packing and a single save record. initialize must
 * run first, because it loads the index from "/h", builds the CRC table and creates the buffer
 * image that drawTile paints into. ensureBank then loads whichever bank holds an id, and
 * readChunk, chunkSize and extractBytes slice entries out of the loaded arrays. scrollView keeps
 * the buffer filled as a layer moves, and drawLayer copies the visible part to the screen in up to
 * four pieces.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * All state is static and shared, so at any time there is one current bank, one cached bank, one
 * music player and one scroll buffer.
 */
final class GameCore2 implements Renderable {
    /**
     * Lookup table for the reflected CRC-32. It stays null until buildCrcTable runs from
     * initialize.
     */
    private static int crcTable[];
    /**
     * Holds the first id of the bank now held in bankOffsets and bankData, or -1 to force the next
     * ensureBank to load one.
     */
    private static int loadedBank;
    /**
     * Bytes of the current bank. Position 0 matches bankOffsets[0], so each entry starts at its
     * offset minus bankOffsets[0].
     */
    private static byte bankData[];
    private static int bankOffsets[];
    /**
     * Arrays of the bank whose index byte is 'i'. They are kept apart from the current bank so
     * that switching banks does not evict them.
     */
    private static byte cachedData[];
    private static int cachedOffsets[];
    /**
     * Raw index table loaded from "/h": 3-byte entries, each a 16-bit little-endian first id
     * followed by a bank byte.
     */
    private static byte indexBytes[];
    private static int indexEntries[];
    private static Player musicPlayer = null;
    private static MIDlet midlet;
    private static boolean musicPaused = true;
    protected static boolean loopMusic = false;
    protected static PlayerListener playerListener = null;
    /**
     * Frame 0 is the wrap-around scroll buffer created in initialize. It is not a tile set.
     */
    private static FrameSequence tileImages = null;
    private static int screenWidth, screenHeight;
    private static int bufferWidth, bufferHeight;
    private static Graphics canvasGraphics = null;
    /**
     * Target of readBits and writeBits. bitPosition counts bits from the most significant bit of
     * byte 0.
     */
    private static byte bitBuffer[];
    protected static int bitPosition;
    protected static Random random = null;

    /**
     * Standard CRC-32 with an initial value of -1 and a final inversion. crcTable must already be
     * built.
     */
    private static int crc32(byte data[], int offset, int length) {
        int crc = -1;

        while (length-- != 0)
            crc = crcTable[(crc ^ data[offset++]) & 0xff] ^ crc >>> 8;

        return crc ^ -1;
    }

    /**
     * Rebuilds the PNG images of a tile set with new palette data and, if padding is not -1,
     * an added tRNS chunk; returns the original set on any error.
     */
    public static FrameSequence patchTileSet(FrameSequence imageSet, byte newChunk[], int padding) {
        // Any exception, such as an id missing from the cached bank or a malformed chunk, returns
        // the unmodified imageSet instead of a partial one.
        try {
            int imageCount = imageSet.frames.length;
            FrameSequence patched = new FrameSequence(imageCount);
            for (int i = 0; i < imageCount; i++) {
                int tileId = imageSet.baseId + i;
                // readChunk reads from the cached arrays, so the ids of the set must be in the
                // bank that ensureBank caches there.
                ensureBank(tileId);
                byte chunk[] = readChunk(tileId, cachedOffsets, cachedData);
                byte paddedChunk[] = null;
                int paddedLength = 0;
                // Big-endian 32-bit length stored at bytes 33..36. The same number of bytes from
                // newChunk are copied in at offset 41.
                int chunkLength = ((chunk[33] & 0xff) << 24) + ((chunk[34] & 0xff) << 16) + ((chunk[35] & 0xff) << 8) + (chunk[36] & 0xff);
                byte updated[];
                if (padding != -1) {
                    // The inserted chunk is 4 length bytes, 4 type bytes, padding + 1 data bytes
                    // and 4 CRC bytes, so it is padding + 13 long. For padding 3 that is 16 bytes,
                    // with data FF FF FF 00.
                    paddedLength = padding + 13;
                    paddedChunk = new byte[paddedLength] ;
                    for (int j = 0; j < paddedLength; j++)
                        paddedChunk[j] = (byte) '\000';

                    // tRNS chunk: every listed entry fully opaque, the last one transparent
                    paddedChunk[3] = (byte) (padding + 1);
                    paddedChunk[4] = (byte) 116;
                    paddedChunk[5] = (byte) 82;
                    paddedChunk[6] = (byte) 78;
                    paddedChunk[7] = (byte) 83;
                    int k;
                    for (k = 8; k < 8 + padding; k++)
                        paddedChunk[k] = (byte) 255;

                    paddedChunk[k] = (byte) '\000';
                    updated = new byte[chunk.length + (padding + 13)] ;
                    // Bytes 0..92 are kept, the new chunk goes in at 93, and everything from 93
                    // onward shifts right by paddedLength.
                    System.arraycopy(chunk, 0, updated, 0, 93);
                    System.arraycopy(paddedChunk, 0, updated, 93, paddedLength);
                    System.arraycopy(chunk, 93, updated, 93 + paddedLength, chunk.length - 93);
                    // This lands before offset 93, so the insertion above does not move it.
                    System.arraycopy(newChunk, 0, updated, 8 + 33, chunkLength);
                    // The CRC covers the 4 type bytes plus the data, not the length, and is
                    // written into the last 4 bytes of the inserted chunk.
                    int crcPadded = crc32(paddedChunk, 4, 4 + paddedChunk[3]);
                    updated[paddedLength + 93 - 4] = (byte) (crcPadded >> 24);
                    updated[paddedLength + 93 - 3] = (byte) (crcPadded >> 16 & 255);
                    updated[paddedLength + 93 - 2] = (byte) (crcPadded >> 8 & 255);
                    updated[paddedLength + 93 - 1] = (byte) crcPadded;
                } else {
                    updated = new byte[chunk.length];
                    System.arraycopy(chunk, 0, updated, 0, chunk.length);
                    System.arraycopy(newChunk, 0, updated, 8 + 33, chunkLength);
                }
                // The CRC spans the 4 bytes at 37..40 plus the chunkLength bytes copied at 41. It
                // is stored big-endian right after them.
                int crcChunk = crc32(updated, 21 + 8 + 8, chunkLength + 4);
                updated[chunkLength + 8 + 33] = (byte) (crcChunk >> 24);
                updated[chunkLength + 8 + 33 + 1] = (byte) (crcChunk >> 16 & 255);
                updated[chunkLength + 8 + 33 + 2] = (byte) (crcChunk >> 8 & 255);
                updated[chunkLength + 8 + 33 + 3] = (byte) crcChunk;

                Image image = Image.createImage(updated, 0, updated.length);
                patched.frames[i] = image;
            }
            return patched;
        } catch (Exception ex) {
            return imageSet;
        }
    }

    /**
     * Draws nothing when the view rectangle in layerParams[4..7] lies wholly outside the bounds in
     * layerParams[8] and [9].
     */
    public static void drawLayer(GridLayer layer, Graphics graphics, int destX, int destY) {
        if (layer.layerParams[4] + layer.layerParams[6] <= 0 || layer.layerParams[4] >= layer.layerParams[8] || layer.layerParams[5] + layer.layerParams[7] <= 0 || layer.layerParams[5] >= layer.layerParams[9])
            return;
        // A negative scroll means the map starts inside the view, so the destination shifts right
        // or down by that amount.
        if (layer.layerParams[4] < 0)
            destX -= layer.layerParams[4];

        if (layer.layerParams[5] < 0)
            destY -= layer.layerParams[5];

        // The buffer wraps in both directions. viewX/viewY mark where the view starts, the first
        // sizes run to the buffer's edge, and the second sizes continue from 0. Each of the four
        // pieces is drawn only when both of its sizes are positive.
        if (layer.firstWidth > 0 && layer.firstHeight > 0)
            TileMapRenderer.drawRegionImage(graphics, tileImages.frames[0], layer.viewX, layer.viewY, layer.firstWidth, layer.firstHeight, 0, destX, destY, Graphics.TOP | Graphics.LEFT);

        if (layer.firstWidth > 0 && layer.secondHeight > 0)
            TileMapRenderer.drawRegionImage(graphics, tileImages.frames[0], layer.viewX, 0, layer.firstWidth, layer.secondHeight, 0, destX, destY + layer.firstHeight, Graphics.TOP | Graphics.LEFT);

        if (layer.secondWidth > 0 && layer.secondHeight > 0)
            TileMapRenderer.drawRegionImage(graphics, tileImages.frames[0], 0, 0, layer.secondWidth, layer.secondHeight, 0, destX + layer.firstWidth, destY + layer.firstHeight, Graphics.TOP | Graphics.LEFT);

        if (layer.secondWidth > 0 && layer.firstHeight > 0)
            TileMapRenderer.drawRegionImage(graphics, tileImages.frames[0], 0, layer.viewY, layer.secondWidth, layer.firstHeight, 0, destX + layer.firstWidth, destY, Graphics.TOP | Graphics.LEFT);
    }

    public static void redrawLayer(GridLayer layer) {
        // Marking the previous position with 0x7fffffff keeps scrollView from copying the old
        // position in. The resulting huge delta takes the full-redraw branch. If the view is off
        // the map, the marker stays set and the next scroll also redraws fully.
        layer.layerParams[10] = 0x7fffffff;
        layer.layerParams[11] = 0x7fffffff;
        scrollView(layer, layer.layerParams[4], layer.layerParams[5], layer.layerParams[6], layer.layerParams[7]);
    }

    public static void releaseResources() {
        stopMusic();
        random = null;
        bitBuffer = null;
        crcTable = null;
        disposeTileSet(tileImages);
        tileImages = null;
        indexEntries = null;
        indexBytes = null;
        // Any value other than 2 also drops the cached 'i' bank.
        resetCache(-1);
    }
    
    public static void disposeTileSet(FrameSequence imageSet) {
        if (imageSet == null || imageSet.frames == null)
            return;
        for (int i = 0; i < imageSet.frames.length; i++)
            imageSet.frames[i] = null;

        imageSet.frames = null;
    }

    public static void clearLayerData(GridLayer layer) {
        layer.tiles = null;
        layer.layerParams = null;
        layer.tileSet = null;
    }

    /**
     * mask 2 keeps the cached 'i' bank and drops only the current one. loadedBank -1 makes the
     * next ensureBank reload.
     */
    public static void resetCache(int mask) {
        bankOffsets = null;
        bankData = null;
        loadedBank = -1;
        if (mask != 2) {
            cachedOffsets = null;
            cachedData = null;
        }
    }

    public static FrameSequence loadImageSet(int baseIndex, int extraCount) {
        // Only baseIndex is passed to ensureBank, and all frames are read from the cached arrays.
        // The ids baseIndex..baseIndex + extraCount must therefore lie in that bank.
        ensureBank(baseIndex);
        int imageCount = extraCount + 1;
        byte chunk[] = null;
        FrameSequence imageSet = new FrameSequence(imageCount);
        for (int i = 0; i < imageCount; i++) {
            chunk = readChunk(baseIndex + i, cachedOffsets, cachedData);
            Image image = Image.createImage(chunk, 0, chunk.length);
            imageSet.frames[i] = image;
        }

        // baseId lets patchTileSet find the source bytes of each frame again later.
        imageSet.baseId = baseIndex;
        return imageSet;
    }

    // Returns the bank id in bits 16..23 and the first index of that bank in the low 16 bits.
    private static int findIndexEntry(int key) {
        int lastIndex = 0;
        int entryCount = indexEntries.length;
        byte bank = 0;
        for (int i = 0; i < entryCount; i++) {
            int value = (indexBytes[i * 3] & 0xff) + ((indexBytes[i * 3 + 1] & 0xff) << 8);
            if (key > value) {
                lastIndex = value;
                continue;
            }
            if (key < value)
                i--;
            else
                lastIndex = value;
            bank = indexBytes[i * 3 + 2];
            break;
        }

        return lastIndex & 0xffff | (bank & 0xff) << 16;
    }

    public static int sizeOf(ByteSource byteReader) {
        // Relies on the bank holding resourceId still being loaded, because chunkSize reads the
        // live offset arrays.
        return chunkSize(byteReader.resourceId);
    }

    public static boolean isPaused() {
        return musicPaused;
    }

    public static ByteSource loadChunk(int index) {
        // The returned source owns a fresh copy of the bytes, so a later bank switch does not
        // change it.
        ensureBank(index);
        return new ByteSource(readChunk(index, bankOffsets, bankData), index);
    }

    private static byte[] readChunk(int index, int offsetArr[], byte data[]) {
        byte chunk[] = new byte[chunkSize(index)];
        // The id is made local to its bank by subtracting the bank's first id, and the offset is
        // rebased because the data array begins at offsetArr[0].
        System.arraycopy(data,
                offsetArr[index - (findIndexEntry(index) & 0xffff)] - offsetArr[0],
                chunk,
                0,
                chunk.length);
        return chunk;
    }

    protected static byte[] extractBytes(int index) {
        // No ensureBank call is made here, so the cached 'i' bank must already be loaded.
        index -= findIndexEntry(index) & 0xffff;
        int position = cachedOffsets[index] - cachedOffsets[0] + 33;
        // Reads a big-endian length at byte 33 of the entry and returns that many bytes from byte
        // 41. Length bytes 00 00 00 30 return 48 bytes.
        int length = ((cachedData[position] & 0xff) << 24) + ((cachedData[position + 1] & 0xff) << 16) + ((cachedData[position + 2] & 0xff) << 8) + (cachedData[position + 3] & 0xff);
        byte bytes[] = new byte[length];
        System.arraycopy(cachedData, cachedOffsets[index] - cachedOffsets[0] + 41, bytes, 0, bytes.length);
        return bytes;
    }

    private static int chunkSize(int index) {
        int entry = findIndexEntry(index);
        int entryIndex = index - (entry & 0xffff);
        // Bank 'i' entries are measured in the cached arrays and all others in the current bank.
        int offsets[] = (char) (entry >> 16 & 255) == 'i' ? cachedOffsets : bankOffsets;
        // The size is the next offset minus this one. A zero next offset is skipped in favour of
        // the one after it.
        return (offsets[entryIndex + 1] == 0 ? offsets[entryIndex + 2] : offsets[entryIndex + 1]) - offsets[entryIndex];
    }

    private static void buildCrcTable() {
        crcTable = new int[256] ;
        // Each entry is i shifted right eight times, XOR-ing in the reflected polynomial whenever
        // a 1 bit falls out. This is the usual CRC-32 table.
        for (int i = 0; i < 256; i++) {
            int v = i;
            int j = 8;
            do {
                if (j <= 0)
                    break;
                if ((v & 1) == 1)
                    v = v >>> 1 ^ 0xedb88320;
                else
                    v >>>= 1;
                j--;
            } while (true);
            crcTable[i] = v;
        }

    }

    public static void initialize(MIDlet midlet, int screenWidth, int screenHeight, int tileWidth, int tileHeight) {
        GameCore2.midlet = midlet;
        // midlet must be assigned first, because loadResource opens the stream through it.
        loadResource("/h");
        // The index is moved into its own fields, so the next bank load that clears bankOffsets
        // and bankData leaves it intact.
        indexEntries = bankOffsets;
        indexBytes = bankData;
        loadedBank = -1;
        random = new Random();
        buildCrcTable();
        GameCore2.screenWidth = screenWidth;
        GameCore2.screenHeight = screenHeight;
        // The buffer and its Graphics are made only once. Later calls keep the first tile sizes
        // for it.
        if (tileImages == null) {
            // The buffer covers the screen rounded up to whole tiles plus two more. A 240×320
            // screen with 24-pixel tiles gives 12×24 = 288 by 16×24 = 384.
            bufferWidth = (screenWidth / tileWidth + 2 + (screenWidth % tileWidth > 0 ? 1: 0)) * tileWidth;
            bufferHeight = (screenHeight / tileHeight + 2 + (screenHeight % tileHeight > 0 ? 1: 0)) * tileHeight;
            tileImages = new FrameSequence(1);
            Image image = Image.createImage(bufferWidth, bufferHeight);
            tileImages.frames[0] = image;
            canvasGraphics = tileImages.frames[0].getGraphics();
        }
    }

    public static void loadSaveRecord(byte buffer[]) {
        RecordStore store = null;
        try {
            // The store is opened without creating it, so with no save yet the exception leaves
            // buffer unchanged.
            store = RecordStore.openRecordStore("savKT", false);
            byte record[] = store.getRecord(1);
            store.closeRecordStore();
            // Copies buffer.length bytes, so a shorter record makes the copy fail and leaves
            // buffer only partly filled or unchanged.
            System.arraycopy(record, 0, buffer, 0, buffer.length);
            System.gc();
            return;
        } catch (Exception ignored) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    /**
     * The file holds a little-endian count, then count + 1 little-endian absolute offsets, then
     * the data. The data length is the last offset minus the first. It returns true in every case.
     */
    private static boolean loadResource(String resource) {
        DataInputStream dataInputStream = new DataInputStream(midlet.getClass().getResourceAsStream(resource));
        bankOffsets = null;
        bankData = null;
        try {
            int numOffsets = (dataInputStream.readByte() & 0xff) + ((dataInputStream.readByte() & 0xff) << 8) + ((dataInputStream.readByte() & 0xff) << 16) + ((dataInputStream.readByte() & 0xff) << 24);
            // One more offset than the count is read, so the final one marks the end of the last
            // entry.
            numOffsets++;
            bankOffsets = new int[numOffsets] ;
            int i;
            for (i = 0; i < bankOffsets.length; i++)
                    bankOffsets[i] = (dataInputStream.readByte() & 0xff) + ((dataInputStream.readByte() & 0xff) << 8) + ((dataInputStream.readByte() & 0xff) << 16) + ((dataInputStream.readByte() & 0xff) << 24);

            bankData = new byte[bankOffsets[i - 1] - bankOffsets[0]] ;
            int k = 0;
            do {
                // read may return fewer bytes than asked for, so it loops until the array is full
                // or the stream reports -1.
                int readCount = dataInputStream.read(bankData, k, bankData.length - k);
                k += readCount;
                if (readCount == -1)
                    break;
                if (k >= bankData.length)
                    break;
            } while (true);
        } catch (IOException ignored) {
        }
        try {
            dataInputStream.close();
        } catch (IOException ignored) {
        }
        System.gc();
        return true;
    }

    private static void ensureBank(int index) {
        // The resource name is "/" followed by the bank byte of the id's index entry.
        int entry = findIndexEntry(index);
        char target = (char) (entry >> 16 & 255);
        String label = "/" + target;
        // The 'i' bank loads only once. loadResource writes into bankOffsets and bankData, so the
        // current bank is saved before the call and put back after it.
        if (target == 'i') {
            if (cachedOffsets == null) {
                int bankOffsets[] = GameCore2.bankOffsets;
                byte bankData[] = GameCore2.bankData;
                loadResource(label);
                cachedOffsets = GameCore2.bankOffsets;
                cachedData = GameCore2.bankData;
                GameCore2.bankOffsets = bankOffsets;
                GameCore2.bankData = bankData;
            }
            return;
        }
        // The bank's first id, not its bank byte, tells whether the current bank must change.
        int bankIndex = entry & 0xffff;
        if (loadedBank != bankIndex) {
            // The old arrays are cleared before loading, so both banks are never held in memory at
            // once.
            bankOffsets = null;
            bankData = null;
            loadedBank = bankIndex;
            loadResource(label);
        }
    }

    /**
     * Does nothing while paused. musicPaused starts true, so setPaused(false) or togglePaused must
     * run before any music plays.
     */
    public static synchronized void playMusic(MIDlet midlet, String path) {
        try {
            if (musicPaused)
                return;

            // A started player is left playing and not restarted.
            if (musicPlayer == null || musicPlayer.getState() == Player.CLOSED || musicPlayer.getState() == Player.PREFETCHED) {
                // Any previous player is closed and has its listener removed before a new MIDI
                // player is made from the resource.
                stopMusic();
                musicPlayer = Manager.createPlayer(midlet.getClass().getResourceAsStream(path), "audio/midi");
                if (playerListener != null)
                    musicPlayer.addPlayerListener(playerListener);
                musicPlayer.prefetch();
                // A loop count of -1 repeats the track until stopped, and 1 plays it once.
                if (loopMusic)
                    musicPlayer.setLoopCount(-1);
                else
                    musicPlayer.setLoopCount(1);
                musicPlayer.start();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Draws into the scroll buffer through canvasGraphics, not onto the screen.
     */
    private static void drawTile(GridLayer layer, int destX, int destY, int tileIndex, int transform) {
        int tileWidth = layer.layerParams[2];
        int tileHeight = layer.layerParams[3];
        // Tile numbers start at 1; tile 0 is left undrawn. The destination is snapped to the tile
        // grid.
        if (tileIndex == 0)
            return;
        tileIndex -= 1;
        destX = destX / tileWidth * tileWidth;
        destY = destY / tileHeight * tileHeight;
        // The tile set's frame 0 is a sheet read row by row. For a 96-pixel-wide sheet with
        // 24-pixel tiles, tile 6 becomes index 5, which is row 1, column 1, source (24, 24).
        int tilesPerRow = layer.tileSet.frames[0].getWidth() / tileWidth;
        int srcY = tileIndex / tilesPerRow * tileHeight;
        int srcX = tileIndex % tilesPerRow * tileWidth;
        TileMapRenderer.drawRegionImage(canvasGraphics, layer.tileSet.frames[0], srcX, srcY, tileWidth, tileHeight, transform, destX, destY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Reads width bits, most significant bit first, and advances bitPosition. With byte 0xA0 at
     * position 0, readBits(3) returns binary 101 = 5 and leaves position at 3.
     */
    public static int readBits(int width) {
        int result = 0;
        for (int shift = 1; shift <= width; shift++) {
            int address = bitPosition >> 3;
            int bit = (bitBuffer[address] >> 7 - (bitPosition - (address << 3))) & 1;
            result += bit << width - shift;
            bitPosition++;
        }
        return result;
    }

    public static byte[] readBytes(ByteSource byteReader, int size) {
        byte bytes[] = new byte[size];
        // Copies from the reader's current position and moves it past the bytes taken.
        System.arraycopy(byteReader.data, byteReader.position, bytes, 0, bytes.length);
        byteReader.position += size;
        return bytes;
    }

    public static int readInt(ByteSource byteReader) {
        // Little-endian. Each increment of position happens in order from left to right, so bytes
        // 01 00 00 00 read as 1.
        return (byteReader.data[byteReader.position++] & 0xff) +
                ((byteReader.data[byteReader.position++] & 0xff) << 8) +
                ((byteReader.data[byteReader.position++] & 0xff) << 16) +
                ((byteReader.data[byteReader.position++] & 0xff) << 24);
    }

    public static void saveSaveRecord(byte buffer[]) {
        RecordStore store = null;
        try {
            // The store is created if needed. The first save adds record 1 and later saves
            // overwrite it.
            store = RecordStore.openRecordStore("savKT", true);
            if (store.getNumRecords() == 0)
                store.addRecord(buffer, 0, buffer.length);
            else
                store.setRecord(1, buffer, 0, buffer.length);
            store.closeRecordStore();
            System.gc();
            return;
        } catch (Exception ignored) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    public static void setTile(GridLayer layer, int column, int row, int tileIndex, int transform) {
        int tileWidth = layer.layerParams[2];
        int tileHeight = layer.layerParams[3];
        // Packs the transform into the high byte and the tile number into the low byte. Tile 5
        // with transform 2 is stored as 0x0205. layerParams[0] is the row stride in tiles.
        layer.tiles[row * layer.layerParams[0]+ column] = (short) ((transform & 0xff) << 8 | tileIndex & 0xff);
        int tileX = column * layer.layerParams[2];
        int tileY = row * layer.layerParams[3];
        // The visible area is widened outward to whole tiles, so a tile partly on screen is
        // redrawn too.
        int regionLeft = layer.layerParams[4] / tileWidth * tileWidth;
        int regionTop = layer.layerParams[5] / tileHeight * tileHeight;
        int regionRight = layer.layerParams[4] + layer.layerParams[6];
        int regionBottom = layer.layerParams[5] + layer.layerParams[7];
        regionRight = (regionRight / tileWidth + (regionRight % tileWidth > 0 ? 1 : 0)) * tileWidth;
        regionBottom = (regionBottom / tileHeight + (regionBottom % tileHeight > 0 ? 1 : 0)) * tileHeight;
        if (tileX >= regionLeft && tileX < regionRight) {
            if (tileY >= regionTop && tileY < regionBottom) {
                // The tile's offset from the area's left or top edge is added to the buffer origin
                // and wrapped by the buffer size. It lands where scrollView would have drawn it.
                drawTile(layer,
                        (layer.viewX + (tileX - regionLeft) + bufferWidth) % bufferWidth,
                        (layer.viewY + (tileY - regionTop) + bufferHeight) % bufferHeight,
                        tileIndex & 0xff,
                        transform & 0xff);
            }
        }
    }

    public static void setBitBuffer(byte buffer[]) {
        // Resets the position, so reading or writing starts again at the first bit of the new
        // buffer.
        GameCore2.bitBuffer = buffer;
        bitPosition = 0;
    }

    public static void writeRgb(byte palette[], int index, int color) {
        int offset = index * 3;
        // Each entry is 3 bytes of R, G, B. Index 2 with colour 0x336699 writes 0x33, 0x66 and
        // 0x99 to bytes 6, 7 and 8.
        palette[offset ] = (byte) (color >> 16 & 255);
        palette[offset + 1] = (byte) (color >> 8 & 255);
        palette[offset + 2] = (byte) (color & 255);
    }

    public static synchronized boolean setPaused(boolean paused) {
        try {
            if (paused) {
                // A looping player is only stopped, so it can resume. A one-shot player is closed
                // and released.
                musicPaused = true;
                if (!loopMusic)
                    stopMusic();
                else
                    if (musicPlayer != null)
                        musicPlayer.stop();
            } else {
                musicPaused = false;
                // Resuming restarts only a looping player. A one-shot track needs another
                // playMusic call.
                if (loopMusic) {
                    musicPlayer.prefetch();
                    musicPlayer.setLoopCount(-1);
                    musicPlayer.start();
                }
            }
        } catch (Exception ignored) {
        }
        // Returns the new pause state, which togglePaused passes on.
        return musicPaused;
    }

    public static void setViewOrigin(GridLayer layer, int scrollX, int scrollY) {
        // Only these fields are set here. scrollView's full redraw later uses them, rounded up to
        // whole tiles, as the buffer origin.
        layer.scrollX = scrollX;
        layer.scrollY = scrollY;
    }

    public static void scrollView(GridLayer layer, int newX, int newY, int width, int height) {
        int viewWidth = width;
        int viewHeight = height;
        // The view is capped at the screen size, since the buffer is sized only for the screen.
        if (viewWidth > screenWidth) viewWidth = screenWidth;
        if (viewHeight > screenHeight) viewHeight = screenHeight;
        // layerParams[10] and [11] hold the last drawn position. They are left alone when
        // redrawLayer has marked them, so that the full-redraw path runs.
        if (layer.layerParams[10] != 0x7fffffff) {
            layer.layerParams[10] = layer.layerParams[4];
            layer.layerParams[11] = layer.layerParams[5];
        }
        layer.layerParams[4] = newX;
        layer.layerParams[5] = newY;
        layer.layerParams[6] = viewWidth;
        layer.layerParams[7] = viewHeight;
        int tileWidth = layer.layerParams[2];
        int tileHeight = layer.layerParams[3];
        int scrollX = layer.layerParams[4];
        int scrollY = layer.layerParams[5];
        int viewW = layer.layerParams[6];
        int viewH = layer.layerParams[7];
        // A view wholly off the map draws nothing. The early return also leaves the previous
        // position in place.
        if  (scrollX >= layer.layerParams[8] || scrollY >= layer.layerParams[9] || scrollX + viewW <= 0 || scrollY + viewH <= 0) {
            return;
        }

        int deltaX = scrollX - layer.layerParams[10];
        int deltaY = scrollY - layer.layerParams[11];
        if (deltaX == 0 && deltaY == 0) {
            return;
        }

        // Bits 1, 8, 2 and 4 record that the view was clipped at the left, top, right or bottom
        // map edge. No new column or row is drawn past those edges.
        int clampEdges = 0;
        if (scrollX < 0) {
            viewW += scrollX;
            scrollX = 0;
            clampEdges = clampEdges | 0x1;
        }
        if (scrollY < 0) {
            viewH += scrollY;
            scrollY = 0;
            clampEdges = clampEdges | 0x8;
        }
        if (scrollX + viewW >= layer.layerParams[8]) {
            viewW = layer.layerParams[8] - scrollX;
            clampEdges = clampEdges | 0x2;
        }
        if (scrollY + viewH >= layer.layerParams[9]) {
            viewH = layer.layerParams[9] - scrollY;
            clampEdges = clampEdges | 0x4;
        }

        // A move of at most one tile each way reuses the buffer. Anything larger redraws it whole.
        if (Math.abs(deltaX) <=  tileWidth && Math.abs(deltaY) <= tileHeight) {
            // small step: only the newly exposed column and row are drawn into the wrapping buffer
            int hMoved = 0;
            int vMoved = 0;
            int redrawn = 0;
            int startTileX = 0;
            int startTileY = 0;
            int drawX = 0;
            int drawY = 0;

            // Adding the buffer size before the modulo keeps the result non-negative when the
            // delta is negative.
            layer.viewX = (layer.viewX + deltaX + bufferWidth) % bufferWidth;
            layer.viewY = (layer.viewY + deltaY + bufferHeight) % bufferHeight;

            if (deltaX > 0) {
                hMoved = 0;
                // Moving right, a column is drawn only once the view's right edge passes the last
                // tile boundary drawn (limitRight). The column is the one at scrollX + viewW,
                // placed just past the view in the buffer.
                if (scrollX >= layer.limitRight - viewW && (clampEdges & 2) == 0) {
                    hMoved = 1;
                }
                startTileX = (scrollX + viewW) / tileWidth;
                drawX = (layer.viewX + viewW + bufferWidth) % bufferWidth;
            } else if (deltaX < 0) {
                hMoved = 0;
                // Moving left, a column is drawn once scrollX drops below the left tile boundary
                // already drawn.
                if (scrollX < layer.alignedLeft && (clampEdges & 1) == 0) {
                    hMoved = 1;
                }
                startTileX = scrollX / tileWidth;
                drawX = layer.viewX;
            }

            if (deltaX != 0) {
                // firstWidth runs from viewX to the buffer's right edge and secondWidth is the
                // wrapped rest. This is the split drawLayer uses.
                layer.firstWidth = bufferWidth - layer.viewX;
                if (layer.firstWidth >= viewW) {
                    layer.firstWidth = viewW;
                    layer.secondWidth = 0;
                } else {
                    layer.secondWidth = viewW - layer.firstWidth;
                }
                if (hMoved != 0) {
                    startTileY = scrollY / tileHeight;
                    // The column spans every tile row the view touches, and drawY wraps down
                    // through the buffer.
                    int endTileY = (scrollY + viewH - 1) / tileHeight;
                    drawY = layer.viewY;
                    int rowOffset = startTileY * layer.layerParams[0];
                    int tY = startTileY;
                    while (tY <= endTileY) {
                        short tile = layer.tiles[rowOffset + startTileX];
                        drawTile(layer, drawX, drawY, tile & 0xff, tile >> 8 & 0xff);
                        rowOffset += layer.layerParams[0];
                        drawY = (drawY + tileHeight + bufferHeight) % bufferHeight;
                        tY++;
                    }
                    redrawn = 1;
                }
            }

            if (deltaY > 0) {
                vMoved = 0;
                // Works like the column case: a row is drawn at the bottom once the lower edge
                // passes limitBottom, or at the top once scrollY drops below alignedTop.
                if (scrollY >= layer.limitBottom - viewH && (clampEdges & 4) == 0) {
                    vMoved = 1;
                }
                startTileY = (scrollY + viewH) / tileHeight;
                drawY = (layer.viewY + viewH + bufferHeight) % bufferHeight;
            } else if (deltaY < 0) {
                vMoved = 0;
                if (scrollY < layer.alignedTop && (clampEdges & 8) == 0) {
                    vMoved = 1;
                }
                startTileY = scrollY / tileHeight;
                drawY = layer.viewY;
            }

            if (deltaY != 0) {
                layer.firstHeight = bufferHeight - layer.viewY;
                if (layer.firstHeight >= viewH) {
                    layer.firstHeight = viewH;
                    layer.secondHeight = 0;
                } else {
                    layer.secondHeight = viewH - layer.firstHeight;
                }
                if (vMoved != 0) {
                    int firstTileX = scrollX / tileWidth;
                    int lastTileX = (scrollX + viewW - 1) / tileWidth;
                    drawX = layer.viewX;
                    int rowOffset = startTileY * layer.layerParams[0];
                    int tX = firstTileX;
                    while (tX <= lastTileX) {
                        short tile = layer.tiles[rowOffset + tX];
                        drawTile(layer, drawX, drawY, tile & 0xff, tile >> 8 & 0xff);
                        drawX = (drawX + tileWidth + bufferWidth) % bufferWidth;
                        tX++;
                    }
                    redrawn = 1;
                }
            }

            // The drawn tile bounds change only after a column or row has been drawn. With tile
            // 24, scrollX 10 and viewW 100, that gives alignedLeft 0 and limitRight 120.
            if (redrawn != 0) {
                layer.alignedLeft = scrollX / tileWidth * tileWidth;
                layer.alignedTop = scrollY / tileHeight * tileHeight;
                layer.limitRight = (scrollX + viewW + ((scrollX + viewW) % tileWidth > 0 ? tileWidth : 0)) / tileWidth * tileWidth;
                layer.limitBottom = (scrollY + viewH + ((scrollY + viewH) % tileHeight > 0 ? tileHeight : 0)) / tileHeight * tileHeight;
            }
        } else {
            // large jump: the whole visible area is drawn again
            int firstTileX = scrollX / tileWidth;
            int lastTileX = (scrollX + viewW - 1) / tileWidth;
            int firstTileY = scrollY / tileHeight;
            int lastTileY = (scrollY + viewH - 1) / tileHeight;
            int rowOffset = firstTileY * layer.layerParams[0];
            // The buffer origin comes from the values given to setViewOrigin, rounded up to a
            // whole tile. Tiles are drawn from there without wrapping.
            layer.viewX = (layer.scrollX / tileWidth + (layer.scrollX % tileWidth > 0 ? 1 : 0)) * tileWidth;
            layer.viewY = (layer.scrollY / tileHeight + (layer.scrollY % tileHeight > 0 ? 1 : 0)) * tileHeight;
            int drawY = layer.viewY;
            for (int tileY = firstTileY; tileY <= lastTileY; tileY++) {
                int drawX = layer.viewX;
                for (int tileX = firstTileX; tileX <= lastTileX; tileX++) {
                    short tile = layer.tiles[rowOffset + tileX];
                    drawTile(layer, drawX, drawY, tile & 0xff, tile >> 8 & 0xff);
                    drawX += tileWidth;
                }
                rowOffset += layer.layerParams[0];
                drawY += tileHeight;
            }
            // The sub-tile part of the scroll is added back, so the view starts inside the first
            // drawn tile.
            layer.viewX += scrollX % tileWidth;
            layer.viewY += scrollY % tileHeight;
            layer.firstWidth = viewW;
            layer.firstHeight = viewH;
            layer.secondHeight = 0;
            layer.secondWidth = 0;
            layer.alignedLeft = scrollX / tileWidth * tileWidth;
            layer.alignedTop = scrollY / tileHeight * tileHeight;
            layer.limitRight = (scrollX + viewW + ((scrollX + viewW) % tileWidth > 0 ? tileWidth : 0)) / tileWidth * tileWidth;
            layer.limitBottom = (scrollY + viewH + ((scrollY + viewH) % tileHeight > 0 ? tileHeight : 0)) / tileHeight * tileHeight;
        }

        // The clamped position is stored. The next call replaces it with the unclamped [4] and [5]
        // before computing the delta.
        layer.layerParams[10] = scrollX;
        layer.layerParams[11] = scrollY;
    }

    public static synchronized void stopMusic() {
        // Each step has its own try, so a failure in one step does not skip the later ones, and
        // the player is always dropped.
        if (musicPlayer != null) {
            try {
                musicPlayer.stop();
            } catch (Exception ignored) {
            }
            try {
                musicPlayer.deallocate();
            } catch (Exception ignored) {
            }
            try {
                musicPlayer.close();
            } catch (Exception ex) {
            }
            try {
                if (playerListener != null)
                    musicPlayer.removePlayerListener(playerListener);
            } catch (Exception ignored) {
            }
            musicPlayer = null;
        }
    }

    public static boolean togglePaused() {
        return setPaused(!musicPaused);
    }

    /**
     * Writes the low width bits of bits, most significant first, setting or clearing each target
     * bit and leaving its neighbours unchanged. writeBits(5, 3) at position 0 sets byte 0 to
     * binary 101xxxxx, the same bits readBits(3) returns.
     */
    public static void writeBits(int bits, int width) {
        int address = 0;
        byte mask = 0;
        for (int shift = 1; shift <= width; shift++) {
            address = bitPosition >> 3;
            mask = (byte) (1 << 7 - (bitPosition - (address << 3)));
            if ((bits & 1 << width - shift) != 0)
                bitBuffer[address] = (byte) (bitBuffer[address] | mask);
            else
                bitBuffer[address] = (byte) (bitBuffer[address] & (mask ^ 0xffffffff));
            bitPosition++;
        }
    }
}
