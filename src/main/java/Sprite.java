/*
 * Plays frame animations described by a packed byte array: a record lists entries, each naming an
 * image region, a position, flip bits and optionally a delay, per-tick movement and a box.
 * selectRecord or setEntry picks the current entry, advanceFrame steps time and entries, and
 * updateBounds rebuilds three boxes in 8.8 fixed point that the debug draw methods outline.
 * drawFrame blits the current region from the sheet's first image through TileMapRenderer,
 * applying the entry flips and mirrorFlags. render ties drawing and advancing to bits in
 * stateFlags.
 */
import javax.microedition.lcdui.Graphics;

class Sprite implements Renderable {
	public int tag;
	/**
	 * Byte offset of the selected record header, four times its index; -1 means no record is
	 * selected, which makes updateBounds do nothing.
	 */
	protected int recordOffset;
	/**
	 * Ticks spent on the current entry, starting at 1; the entry changes once this exceeds the
	 * entry's delay.
	 */
	private byte frameCounter;
	/**
	 * Byte offset in data of the current entry; its first byte is copied into entryFlags.
	 */
	private int entryOffset;
	private int entryCount;
	private byte stepIndex;
	public int screenX;
	public int screenY;
	public int width;
	public int height;
	private int entryFlags;
	/**
	 * Per-tick movement summed since the record started or last wrapped; accumX holds the same sum
	 * but is cleared at each entry change.
	 */
	public int offsetX;
	public int offsetY;
	public int accumX;
	public int accumY;
	public FrameSequence sheet = null;
	/**
	 * Bit 0 is set when a non-continuous record stops on its last entry; the other bits are the
	 * FLAG_ constants.
	 */
	public int flags;
	/**
	 * TRANS_FLIP_H and TRANS_FLIP_V bits that drawFrame XORs onto each entry's flips.
	 */
	public byte mirrorFlags;
	public byte[] data;
	/**
	 * Three boxes of left, top, right, bottom in 8.8 fixed point: indices 0-3 box A, 4-7 the
	 * entry's own box, 8-11 box B.
	 */
	public int[] bounds;
	/**
	 * Four bytes per image region: x, y, width and height, each stored halved.
	 */
	public byte[] regionTable;
	public byte[] auxTable;
	public byte[] auxBytes;

	public Sprite() {
		regionTable = null;
		data = null;
		auxTable = null;
		auxBytes = null;
		tag = 0;
		bounds = new int[12];
		reset(0);
		health = mapY = reserved = posY = posX = 0;
		priority = 4;
		
		initDefaults();
	}

	public static boolean hasBoxA(Sprite sprite) {
		return ((sprite.flags & FLAG_BOX_A) != 0);
	}

	public static boolean hasBoxB(Sprite sprite) {
		return ((sprite.flags & FLAG_BOX_B) != 0);
	}

	public boolean isContinuous() {
		return ((data[recordOffset + 0] & CONTINUOUS) != 0);
	}

	public void advanceFrame() {
		// Entries without HAS_OFFSETS last one tick; otherwise byte 4 is the delay. With delay 3
		// the counter goes 2 and 3 while adding movement, and the third call moves on.
		int limit = 1;
		if ((entryFlags & HAS_OFFSETS) != 0)
			limit = (data[entryOffset + 4] & 0xff);
		
		if (++frameCounter > limit) {
			// i is the data start just past the index table; the table's last byte gives the last
			// entry's offset, so this test detects the final entry.
			int i = recordOffset + 3 + entryCount;
			if (entryOffset == (i + ((data[(i - 1)] & 0xff) << 2))) {
				offsetX = (offsetY = 0);
				// A one-shot record stops on its last entry with bit 0 set and the counter held at
				// the delay, so later calls come back here.
				if ((data[recordOffset + 0] & CONTINUOUS) == 0) {
					flags |= (1 << 0);
					frameCounter = ((byte)limit);
					return;
				}
				entryOffset = i;
				entryFlags = data[entryOffset];
				stepIndex = 0;
			} else {
				// Entry size in 4-byte words: 1, plus 1 for the delay and movement block, plus 1
				// for a trailing box; both flags give 12 bytes.
				i = ((entryFlags & HAS_OFFSETS) != 0 ? 2 : 1) + ((entryFlags & HAS_TRAILER) != 0 ? 1 : 0);
				entryOffset += (i << 2);
				entryFlags = data[entryOffset];
				stepIndex += 1;
			}
			frameCounter = 1;
			accumY = (accumX = 0);
			updateBounds();
		} else {
			// Bytes 6 and 7 are signed per-tick movement.
			if ((entryFlags & HAS_OFFSETS) != 0) {
				accumX += data[entryOffset + 6];
				accumY += data[entryOffset + 7];
				offsetX += data[entryOffset + 6];
				offsetY += data[entryOffset + 7];
			}
			if ((flags & (FLAG_FRAME_OFFSET | FLAG_SEQUENCE_OFFSET | FLAG_ACCUM_OFFSET)) != 0)
				updateBounds();
		}
	}

	public void drawFrame(Graphics g, int dstX, int dstY) {
		if ((this.entryFlags & HIDDEN) != 0)
			return;
			// Region values are stored halved, so a stored width of 12 draws 24 pixels.
			int frameIdx = (data[entryOffset + 3] & 0xff) << 2;
			int srcX = (regionTable[frameIdx + 0] & 0xff) << 1;
			int srcY = (regionTable[frameIdx + 1] & 0xff) << 1;
			width = (regionTable[frameIdx + 2] & 0xff) << 1;
			height = (regionTable[frameIdx + 3] & 0xff) << 1;

			// Entry bit 0 maps to TRANS_FLIP_H and bit 1 to TRANS_FLIP_V; mirrorFlags then toggles
			// them.
			int transform = 0;
			if ((this.entryFlags & 0x1) != 0)
				transform |= Sprite.TRANS_FLIP_H;
			if ((this.entryFlags & 0x2) != 0)
				transform |= Sprite.TRANS_FLIP_V;

			transform ^= this.mirrorFlags;

			// When mirrored, the entry's x and the width are subtracted so the frame is reflected
			// about dstX: x 4 and width 24 put the left edge at dstX - 28.
			if ((this.mirrorFlags & Sprite.TRANS_FLIP_H) != 0)
				dstX = dstX - (data[entryOffset + 1] + width + accumX);
			else
				dstX = dstX + data[entryOffset + 1] + accumX;

			if ((this.mirrorFlags & Sprite.TRANS_FLIP_V) != 0)
				dstY = dstY - (data[entryOffset + 2] + height + accumY);
			else
				dstY = dstY + data[entryOffset + 2] + accumY;

			screenX = dstX + TileMapRenderer.offsetX;
			screenY = dstY + TileMapRenderer.offsetY;

			TileMapRenderer.drawRegionImage(g, sheet.frames[0], srcX, srcY,
					width, height, transform, screenX, screenY, Graphics.TOP | Graphics.LEFT);

			// The copy is the same region flipped horizontally, drawn just right of the first, or
			// just left when mirrored; width is then doubled to cover both.
			if ((this.flags & Sprite.FLAG_COPY) != 0) {
				int mirroredX = ((mirrorFlags & Sprite.TRANS_FLIP_H) != 0) ? screenX
						- width : screenX + width;
				int mirrored = transform ^ Sprite.TRANS_FLIP_H;
				TileMapRenderer.drawRegionImage(g, sheet.frames[0], srcX, srcY,
						width, height, mirrored, mirroredX, screenY, Graphics.TOP | Graphics.LEFT);
				width <<= 1;
			}
	}

	/**
	 * Outlines box A in blue; the subtraction binds before the shift, so the width is (right -
	 * left) >> 8.
	 */
	public void drawHitBox(Graphics g, int dx, int dy) {
		g.setColor(0, 0, 255);
		g.drawRect(TileMapRenderer.offsetX + dx + (this.bounds[0] >> 8),
				TileMapRenderer.offsetY + dy + (this.bounds[1] >> 8),
				this.bounds[2] - this.bounds[0] >> 8, this.bounds[3]
						- this.bounds[1] >> 8);
	}

	/**
	 * Outlines box B in green from bounds 8-11.
	 */
	public void drawGreenBox(Graphics g, int dx, int dy) {
		g.setColor(0, 255, 0);
		g.drawRect(TileMapRenderer.offsetX + dx + (this.bounds[8] >> 8),
				TileMapRenderer.offsetY + dy + (this.bounds[9] >> 8),
				this.bounds[10] - this.bounds[8] >> 8,
				this.bounds[11] - this.bounds[9] >> 8);
	}

	/**
	 * Outlines the current entry's own box in red from bounds 4-7.
	 */
	public void drawRedBox(Graphics g, int dx, int dy) {
		g.setColor(255, 0, 0);
		g.drawRect(TileMapRenderer.offsetX + dx + (this.bounds[4] >> 8),
				TileMapRenderer.offsetY + dy + (this.bounds[5] >> 8),
				this.bounds[6] - this.bounds[4] >> 8,
				this.bounds[7] - this.bounds[5] >> 8);
	}

	public void clearFrameOffset() {
		this.flags &= ~FLAG_FRAME_OFFSET;
	}

	public void clearSequenceOffset() {
		this.flags &= ~FLAG_SEQUENCE_OFFSET;
	}

	public void clearAccumOffset() {
		this.flags &= ~FLAG_ACCUM_OFFSET;
	}

	/**
	 * Draws entry frameIndex of record spriteIndex while leaving the animation state alone apart
	 * from screenX and screenY. frameIndex is not clamped as in setEntry, mirrorFlags and
	 * accumulated movement are ignored, and preTransform toggles the flips without moving the
	 * position.
	 */
	public void drawSprite(Graphics g, int dx, int dy, int spriteIndex,
			int frameIndex, boolean useOffsets, int preTransform) {
		int srcX;
		int srcY;
		int srcW;
		int srcH;
		// Locates the entry the same way setEntry does.
		int pos = spriteIndex << 2;
		pos += 3 + (data[pos + 1] & 0xff)
				+ ((data[pos + 3 + frameIndex] & 0xff) << 2);

		int entryFlags = data[pos++] & 0xff;

		int transform = 0;
		if ((entryFlags & 0x1) != 0)
			transform |= Sprite.TRANS_FLIP_H;
		if ((entryFlags & 0x2) != 0)
			transform |= Sprite.TRANS_FLIP_V;
		transform ^= preTransform;

		screenX = dx + TileMapRenderer.offsetX;
		screenY = dy + TileMapRenderer.offsetY;

		if (useOffsets) {
			screenX += data[pos++];
			screenY += data[pos++];
		} else {
			// Skips the x and y bytes to reach the region index.
			pos += 2;
		}

		int i = (data[pos] & 0xff) << 2;
		srcX = (regionTable[i++] & 0xff) << 1;
		srcY = (regionTable[i++] & 0xff) << 1;
		srcW = (regionTable[i++] & 0xff) << 1;
		srcH = (regionTable[i++] & 0xff) << 1;

		TileMapRenderer.drawRegionImage(g, sheet.frames[0], srcX, srcY, srcW,
				srcH, transform, screenX, screenY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Returns to entry 0 and clears bit 0, so a finished one-shot record can play again.
	 */
	private void resetState() {
		setEntry(0);
		frameCounter = 1;
		flags &= -2;
		offsetX = (offsetY = accumX = accumY = 0);
	}

	/**
	 * Drops the data references and clears every flag bit through reset(0); bounds stays allocated
	 * so the sprite can be loaded again.
	 */
	public void release() {
		sheet = null;
		regionTable = null;
		data = null;
		auxTable = null;
		auxBytes = null;
		reset(0);
	}

	public static boolean hasOffsets(Sprite sprite) {
		return ((sprite.entryFlags & Sprite.HAS_OFFSETS) != 0);
	}

	public static boolean hasTrailer(Sprite sprite) {
		return ((sprite.entryFlags & HAS_TRAILER) != 0);
	}

	public static boolean isHiddenEntry(Sprite sprite) {
		return ((sprite.entryFlags & HIDDEN) != 0);
	}

	/**
	 * Also drops bounds, after which updateBounds returns at once.
	 */
	public void dispose() {
		release();

		bounds = null;
	}

	/**
	 * Returns -1 when no record is selected, since -1 >> 2 stays -1.
	 */
	public int getRecordIndex() {
		return recordOffset >> 2;
	}

	public int getTag() {
		return tag;
	}

	/**
	 * Signed byte, so stored values 128-255 read as negative offsets.
	 */
	public int getEntryX() {
		return data[entryOffset + 1];
	}

	public int getEntryY() {
		return data[(entryOffset + 2)];
	}

	public static int getEntry(Sprite sprite) {
		return (sprite.stepIndex & 0xff);
	}

	public static int getEntryFlags(Sprite sprite) {
		return sprite.entryFlags;
	}

	/**
	 * Byte 2 of the record header in 4-byte units, locating box data after the index table.
	 */
	protected int getSubTableOffset() {
		return (data[(recordOffset + 2)] & 0xff) << 2;
	}

	public int getEntryCount() {
		return data[recordOffset + 1] & 0xff;
	}

	public static int getOffsetX(Sprite sprite) {
		return (sprite.entryFlags & HAS_OFFSETS) != 0 ? sprite.data[sprite.entryOffset + 6]
				: 0;
	}

	public static int getOffsetY(Sprite sprite) {
		return (sprite.entryFlags & HAS_OFFSETS) != 0 ? sprite.data[sprite.entryOffset + 7]
				: 0;
	}

	public static int getDelay(Sprite sprite) {
		int limit = 1;
		if ((sprite.entryFlags & HAS_OFFSETS) != 0)
			limit = sprite.data[sprite.entryOffset + 4] & 0xff;
		return limit;
	}

	/**
	 * Byte 5 of an entry with HAS_OFFSETS, else 0; isAtFrameLimit compares it with frameCounter.
	 */
	public static int getFrameLimit(Sprite sprite) {
		int limit = 0;
		if ((sprite.entryFlags & HAS_OFFSETS) != 0)
			limit = sprite.data[sprite.entryOffset + 5] & 0xff;
		return limit;
	}

	public byte[] getAuxTable() {
		return auxTable;
	}

	public byte[] getAuxBytes() {
		return auxBytes;
	}

	public int getRegionH(int regionIndex) {
		return (regionTable[(regionIndex << 2) + 3] & 0xff) << 1;
	}

	public int getRegionW(int regionIndex) {
		return (regionTable[(regionIndex << 2) + 2] & 0xff) << 1;
	}

	public int getRegionX(int i) {
		return (regionTable[(i << 2) + 0] & 0xff) << 1;
	}

	public int getRegionY(int i) {
		return (regionTable[(i << 2) + 1] & 0xff) << 1;
	}

	public int getImageIndex() {
		return data[this.entryOffset + 3] & 0xff;
	}

	/**
	 * True once a non-continuous record has stopped on its last entry.
	 */
	public static boolean hasPendingFrame(Sprite sprite) {
		return (sprite.flags & 1) != 0;
	}

	public boolean hasCopyFlag() {
		return (flags & FLAG_COPY) != 0;
	}

	public static boolean isAtFrameLimit(Sprite sprite) {
		return (getFrameLimit(sprite) == sprite.frameCounter);
	}

	/**
	 * Only flag bits set in flagMask survive, so reset(0) clears them all; recordOffset -1 leaves
	 * no record selected.
	 */
	public void reset(int flagMask) {
		entryOffset = 0;
		frameCounter = 1;
		recordOffset = -1;
		tag = 0;
		mirrorFlags = 0;
		offsetX = (offsetY = accumX = accumY = 0);
		flags &= flagMask;
		entryFlags = 0;
		entryCount = 0;
		stepIndex = 0;
	}

	public void clearCopyFlag() {
		this.flags &= ~FLAG_COPY;
	}

	/**
	 * Selecting the record already playing restarts it only if it is one-shot and finished. A
	 * different record starts at entry 0 and takes box A and B presence from header bits 0x20 and
	 * 0x10. Bounds are rebuilt either way.
	 */
	public void selectRecord(int i) {
		if (recordOffset == i << 2) {
			if ((!isContinuous()) && (hasPendingFrame(this))) {
				resetState();
			}
		} else {
			recordOffset = (i << 2);
			entryCount = (data[(recordOffset + 1)] & 0xff);
			resetState();
			if ((data[(recordOffset + 0)] & 0x20) != 0) {
				flags |= FLAG_BOX_A;
			} else {
				flags &= ~FLAG_BOX_A;
			}
			if ((data[(recordOffset + 0)] & 0x10) != 0) {
				flags |= FLAG_BOX_B;
			} else {
				flags &= ~FLAG_BOX_B;
			}
		}
		updateBounds();
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	public void setCopyFlag() {
		this.flags |= FLAG_COPY;
	}

	/**
	 * Clamps i into 0..entryCount-1, so 7 with five entries selects entry 4, then looks up that
	 * entry's offset in the index table.
	 */
	public void setEntry(int i) {
		if (i >= entryCount) {
			i = entryCount - 1;
		} else if (i < 0) {
			i = 0;
		}
		stepIndex = ((byte) i);
		int base = recordOffset + 3;
		entryOffset = (base + entryCount + ((data[(base + i)] & 0xff) << 2));
		entryFlags = data[entryOffset];
	}

	public void setAuxTable(byte[] newData) {
		auxTable = newData;
	}

	public void setAuxBytes(byte[] newData) {
		auxBytes = newData;
	}

	public void setFrameOffset() {
		this.flags |= FLAG_FRAME_OFFSET;
	}

	public void setSequenceOffset() {
		this.flags |= FLAG_SEQUENCE_OFFSET;
	}

	public void setAccumOffset() {
		this.flags |= FLAG_ACCUM_OFFSET;
	}

	/**
	 * Rebuilds the three boxes from signed x and y and unsigned width and height bytes, adding the
	 * offset chosen by the matching FLAG_ bit; an absent box becomes all zeros.
	 */
	public void updateBounds() {
		if (bounds == null || recordOffset == -1)
			return;
		int x0, y0, x1, y1;
		int dx = 0, dy = 0;
		int entry = 0;
		boolean hasBox = false;

		for (int i = 0; i < 3; i++) {
			x0 = 0;
			y0 = 0;
			x1 = 0;
			y1 = 0;
			dx = 0;
			dy = 0;

			int boxIndex;

			if (i == 0) {
				boxIndex = 0;
				hasBox = ((this.flags & FLAG_BOX_A) != 0);
				// Box A sits at the header's sub-table offset past the index table; box B follows
				// it, four bytes further on only when box A exists.
				entry = recordOffset
						+ ((data[(recordOffset + 2)] & 0xff) << 2) + 3
						+ entryCount;
				if ((this.flags & FLAG_FRAME_OFFSET) != 0) {
					dx = offsetX;
					dy = offsetY;
				}
			} else if (i == 1) {
				boxIndex = 8;
				if (hasBox)
					entry += 4;
				hasBox = ((flags & FLAG_BOX_B) != 0);
				if ((this.flags & FLAG_SEQUENCE_OFFSET) != 0) {
					dx = offsetX;
					dy = offsetY;
				}
			} else {
				boxIndex = 4;
				hasBox = ((entryFlags & HAS_TRAILER) != 0);
				// The entry's own box follows its four base bytes and, with HAS_OFFSETS, the
				// four-byte delay and movement block.
				entry = entryOffset + 4
						+ ((entryFlags & HAS_OFFSETS) != 0 ? 4 : 0);
				if ((this.flags & FLAG_ACCUM_OFFSET) != 0) {
					dx = accumX;
					dy = accumY;
				}
			}
			if (hasBox) {
				x0 = data[entry] + dx;
				y0 = data[entry + 1] + dy;
				x1 = data[entry + 2] & 0xff;
				y1 = data[entry + 3] & 0xff;
			}
			// x0 + x1 << 8 shifts the sum, giving right = (x + width) * 256.
			bounds[(boxIndex++)] = (x0 << 8);
			bounds[(boxIndex++)] = (y0 << 8);
			bounds[(boxIndex++)] = (x0 + x1 << 8);
			bounds[(boxIndex++)] = (y0 + y1 << 8);
			// Mirroring reflects the box about x = 0 while keeping left below right: [2,7] becomes
			// [-7,-2].
			if ((mirrorFlags & Sprite.TRANS_FLIP_H) != 0) {
				int tmp = bounds[(boxIndex - 2)];
				bounds[(boxIndex - 2)] = (-bounds[(boxIndex - 4)]);
				bounds[(boxIndex - 4)] = (-tmp);
			}
		}
	}

	/**
	 * -5 is ~0x4, clearing only the paused bit.
	 */
	public static void clearPaused(Sprite sprite) {
		sprite.stateFlags &= -5;
	}

	void toggleEnabled() {
		stateFlags ^= 0x1;
	}

	/**
	 * Bit 0x1 of stateFlags gates drawing at posX and posY, which are 8.8 fixed point; bits 0x2
	 * and 0x4 each stop advancing but not drawing.
	 */
	void render(Graphics g) {
		if ((stateFlags & 0x1) != 0) {
			drawFrame(g, posX >> 8, posY >> 8);
		}
		if ((stateFlags & 0x6) == 0)
			advanceFrame();
	}

	public static void setPaused(Sprite sprite) {
		sprite.stateFlags |= 0x4;
	}

	public void onUpdate() {
	}

	public void recycle() {
		release();
	}

	public void destroy() {
		dispose();
	}

	public static void setHidden(Sprite sprite) {
		sprite.stateFlags |= 0x2;
	}

	public void applyParams(int[] params) {
	}

	public static boolean isHidden(Sprite sprite) {
		return (sprite.stateFlags & 0x2) != 0;
	}

	public boolean isPaused() {
		return (stateFlags & 0x4) != 0;
	}

	/**
	 * Bounds depend on mirrorFlags, so they are rebuilt here.
	 */
	void setLayerAndMirror(byte layer, byte mirror) {
		priority = layer;
		mirrorFlags = mirror;
		updateBounds();
	}

	/**
	 * Enables drawing and calls reset(-65536), which keeps flag bits 16-31, such as FLAG_COPY and
	 * the offset flags, and clears bits 0-15, including bit 0 and the box flags.
	 */
	public void initDefaults() {
		loopMode = 2;
		mode = 0;
		extFlags = (repeatCount = timer = extra = 0);

		stateFlags = 0;
		stateFlags |= 0x1;
		priority = 2;
		mirrorFlags = 0;
		reset(-65536);
	}

	/**
	 * The mirror is set before selectRecord so the rebuilt bounds use it.
	 */
	void setRecordWithMirror(int recordIndex, byte layer, byte mirror) {
		priority = layer;
		mirrorFlags = mirror;
		selectRecord(recordIndex);
	}

	void switchRecord(int recordIndex) {
		selectRecord(recordIndex);
	}

	/**
	 * Clears the mask bits of sp's extFlags, then ORs value in; value bits outside mask are set
	 * too. For example, 0xF5 with mask 0x0F and value 0x03 gives 0xF3.
	 */
	void setExtFlags(Sprite sp, int mask, int value) {
		sp.extFlags = (sp.extFlags & (mask ^ 0xFFFFFFFF) | value);
	}

	public void setEnabled(boolean enabled) {
		stateFlags = (enabled ? stateFlags | 0x1 : stateFlags & 0xFFFFFFFE);
	}

	/**
	 * -3 is ~0x2, clearing only the hidden bit.
	 */
	public static void clearHidden(Sprite sprite) {
		sprite.stateFlags &= -3;
	}

	public int update() {
		return 0;
	}

	byte mode;
	byte priority;
	int stateFlags;
	int posX;
	int posY;
	int health;
	int slot;
	int loopMode;
	int reserved;
	int kind;
	int mapX;
	int mapY;
	int spawnIndex;
	int timer;
	int repeatCount;
	int extFlags;
	int extra;

	int facing;

	public static final int TRANS_FLIP_H = 2;
	public static final int TRANS_FLIP_V = 1;
	public static final int HAS_OFFSETS = 0x4;
	public static final int HAS_TRAILER = 0x8;
	public static final int HIDDEN = 0x10;
	public static final int CONTINUOUS = 0x80;
	public static final int FLAG_BOX_A = 2;
	public static final int FLAG_BOX_B = 4;
	public static final int FLAG_FRAME_OFFSET = 0x40000;
	public static final int FLAG_SEQUENCE_OFFSET = 0x100000;
	public static final int FLAG_ACCUM_OFFSET = 0x80000;
	public static final int FLAG_COPY = 0x10000;
}
