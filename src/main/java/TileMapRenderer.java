/*
 * Keeps static state for three jobs: a paged message box, a layered tile map with collision data,
 * and a slot cache with little-endian resource readers. A message starts with beginMessage, and
 * each advance call steps a phase machine that loads and splits the text (loadText, decodeChars,
 * splitLines) and counts pages by calling drawMessage with a null Graphics. Meanwhile onKey turns
 * pages and picks sides, and paint draws the current page when bit 0 of dirtyFlags is set. The map
 * side needs initLayers before loadLayer, which parses a bit-packed resource into layers,
 * layerInfo, attrGrid and collisionRecords; buildCollision then turns those records into the cell
 * grid that getCollisionAt, findCells and neighborMask read. The collision queries take positions
 * in 8.8 fixed point and shift them right by 8 before comparing them with cells or record
 * rectangles. Text, ranges, layers and cache live in shared static arrays, so one message and one
 * map are held at a time.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class TileMapRenderer implements Renderable, GameTextTable
{
  static final int CMD_ARG_LEFT = 176;

  static final int CMD_ARG_RIGHT = 177;

  static final int CMD_ARG_UP = 178;

  static final int FLAG_ONE = 1;

  static final int FLAG_HIGH_BIT = 16777216;

  static final int NO_VALUE = -1;

  static final boolean OPT_TRACE = false;

  static final int KIND_ZERO = 0;

  static final int MODE_TWO = 2;

  static final int MODE_THREE = 3;

  static final int MODE_ONE_B = 1;

  static final boolean OPT_LOG = false;

  static final int KIND_THREE = 3;

  static final int KIND_TWO = 2;

  static final int KIND_ONE = 1;

  static final int KIND_SEVEN = 7;

  static final int KIND_FIVE = 5;

  static final int KIND_SIX = 6;

  static final int KIND_FOUR = 4;

  static final int STATE_ONE = 1;

  static final int STATE_FOUR = 4;

  static final int STATE_TWO = 2;

  static final int STATE_THREE = 3;

  static final int STATE_ZERO = 0;

  static final int STATE_FIVE = 5;

  static final int STATE_DONE = 37;

  static final int STATE_EXIT = 34;

  static final int STATE_CONFIRM = 35;

  static final int STATE_INIT = 30;

  static final int STATE_PAGES = 33;

  static final int STATE_CHOICE = 32;

  static final int STATE_CLOSE = 38;

  static final int STATE_LOADED = 31;

  static final int STATE_RESET = 36;

  static final boolean OPT_SOUND = true;

  static final int LAYER_BASE = 1;

  static final int LAYER_TWO = 2;

  static final int LINE_LIMIT = 10;

  /**
   * Tag per cache slot: the kind sits in the high byte and the low byte of the resource id below
   * it (0xFF when set through putCached); -1 marks an empty slot.
   */
  private static short cacheTags[];

  /**
   * Holds the loaded object for each slot, parallel to cacheTags; isCached needs both a matching
   * kind and a non-null value here.
   */
  private static Object cacheValues[];

  /**
   * When nonzero, drawWrappedText skips every range whose bit (1 << range index) is clear, so only
   * ranges 0 to 31 can be switched on or off.
   */
  static int disabledRowsMask;

  static int selectedIndex;

  static int pageIndex;

  static int styleIndex;

  static int rowHeight;

  static int boxWidth;

  static int dirtyFlags;

  /**
   * -1 lets drawMessage lay out every range; any other value makes it lay out only the one range
   * at that index.
   */
  static int lockedLength;

  static int pageCount;

  /**
   * Packed header state: the low byte is the step total, bits 8 to 15 the current step, bits 16 to
   * 23 the side chosen with left and right, and FLAG_HIGH_BIT alone marks a chosen branch, which
   * makes drawMessage skip header parsing.
   */
  static int stateWord;

  /**
   * Choice code that advance reads in STATE_CHOICE; advance sets it back to 0 once the choice is
   * handled.
   */
  static int pendingAction;

  static int phase;

  static int extraSpacing;

  static int fontHeight;

  static final int MAX_OPTIONS = 33;

  static final int LIMIT_HEIGHT = 139;

  static final int UNSET = -1;

  static final int UNIT_16BIT = 65536;

  static final int LAST_LETTER_CODE = 90;

  static FrameSequence fontSprite;

  static FrameSequence iconSprite;

  /**
   * Ten chars filled by drawNumber, least significant digit first; fillPlaceholders reads the same
   * buffer back to front.
   */
  static char digitBuffer[];

  /**
   * One int per line of lineChars: the length in the high 16 bits and the start offset in the low
   * 16 bits, as splitLines packs them.
   */
  static int lineRanges[];

  /**
   * Decoded text of the current message; fillPlaceholders writes into it in place.
   */
  static char lineChars[];

  public static Sprite uiSprite;

  public static int drawX;

  public static int drawY;

  public static final boolean OPT_SHOW_BOUNDS = false;

  public static final boolean OPT_SHOW_IDS = false;

  public static final boolean OPT_CHECK_BOUNDS = false;

  public static final boolean OPT_SKIP_BLANK = false;

  public static final boolean OPT_LOG_TEXT = false;

  public static final boolean OPT_FAST_PATH = false;

  public static final boolean OPT_NO_CACHE = false;

  public static final boolean OPT_STRICT = false;

  public static final boolean OPT_VERBOSE = false;

  public static int frameCounter = 0;

  public static final int SCROLL_STEP = 4;

  public static final boolean OPT_HALF_RATE = false;

  public static final boolean OPT_DOUBLE = false;

  public static final boolean OPT_ALT_LAYOUT = false;

  public static final boolean OPT_WIDE = false;

  public static final boolean OPT_SMOOTH = false;

  public static final boolean OPT_DITHER = false;

  public static final boolean OPT_CLIP = false;

  public static final boolean OPT_CACHE_PAGES = false;

  public static int screenHeight;

  /**
   * The drawing helpers add offsetX and offsetY to their positions and subtract them again from
   * the x they return, so callers keep working in unshifted coordinates.
   */
  public static int offsetX;

  public static int offsetY;

  public static int screenWidth;

  /**
   * drawTiledArea restores the clip to clipWidth by clipHeight after it draws, and drawChars
   * compares clipHeight with SCREEN_HEIGHT.
   */
  static int clipHeight;

  static int clipWidth;

  public static final boolean OPT_TILE_SHADOW = false;

  /**
   * Bits set by setKey: 1 fire or 5, 4 up, 8 down, 16 left, 32 right; the diagonal number keys set
   * two of these together.
   */
  public static byte keyFlags;

  /**
   * Strip of 64 px square tiles that drawTiledArea picks from by column.
   */
  public static FrameSequence tileSprite = null;

  public static final int SLOT_A = 2;

  public static final int SLOT_B = 3;

  /**
   * Row-major copy of one layer's tile bytes made by packLayer and consumed by restoreLayer;
   * packing a second layer replaces the first copy.
   */
  public static byte savedTiles[];

  public static int entryCommand;

  /**
   * One byte per map cell. The low two bits hold the cell kind that getCollisionAt, findCells and
   * neighborMask test, and pass 3 of buildCollision stores a code in the bits above them.
   */
  public static byte collisionGrid[];

  public static FrameSequence sheetSprites[];

  public static int mapMusic;

  /**
   * Number of five-short records in collisionRecords, read as one unsigned byte by loadLayer, so
   * at most 255.
   */
  public static int collisionCount;

  /**
   * Three slots, indexed by layer number; packLayer and releaseLayers set slots to null.
   */
  public static GridLayer layers[];

  /**
   * Per-cell byte for layers with flag 0x2: 0 for none, otherwise a 1-based tile index in the low
   * 6 bits and a transform in the top 2 bits, drawn by drawVisibleCells.
   */
  static byte attrGrid[];

  // 34 ints per layer: flags, columns, rows, cell count, pixel size, tile size,
  // scroll limits, scroll position, view size, sheet columns, palette resource
  public static int layerInfo[];

  public static int eventIndex;

  public static int solidIndex;

  /**
   * Five shorts per record: a header with the type in the top 3 bits and a value in the low 13,
   * then x0, y0, x1, y1 in pixels, already doubled from the file values by loadLayer.
   */
  public static short collisionRecords[];

  public static int hazardIndex;

  /**
   * drawChars compares clipHeight with this value to choose whether a text of two chars or fewer
   * that starts with '@' is drawn whole.
   */
  static int SCREEN_HEIGHT = 320;

  static
  {
    uiSprite = null;
    cacheTags = null;
    cacheValues = null;
  }

  /**
   * Counts or draws pages of wrapped text over lineRanges from firstRange on (rangeCount -1 means
   * to the end). Each page is three wrapped rows, and pages run on across range ends because
   * segmentCount is not reset there. With a null Graphics it returns the page count; otherwise it
   * draws only page targetLine and returns the y below it. Example: ranges wrapping to 7 rows give
   * pages of 3, 3 and 1, and the count is 3.
   */
  public static int drawWrappedText(Graphics graphics, int x, int y, int targetLine, int maxWidth, int firstRange, int rangeCount)
  {
    int pendingLine = 0;
    int rangeIndex = firstRange;
    // lastRange stays -1 for an open range count, and the loop condition then runs to the end of
    // lineRanges.
    int lastRange = rangeCount == -1 ? -1 : firstRange + rangeCount - 1;
    int lineNo = 0;
    int skipLine = 0;
    int segmentCount = 0;
    do
    {
      int rangeLen = lineRanges[rangeIndex] >> 16;
      int rangeOffset = lineRanges[rangeIndex] & 0xFFFF;
      int lineStart = 0;
      int breakPos = 0;
      // A disabled range starts with lineStart at its end, so the row loop is skipped and no pages
      // are counted for it.
      if ((disabledRowsMask != 0) && ((disabledRowsMask & (1 << rangeIndex)) == 0))
        lineStart = rangeLen;
      lineLoop: while (lineStart < rangeLen)
      {
        pendingLine = 0;
        int lineWidth = 0;
        int pos = lineStart;
        while (true)
        {
          if (pos < rangeLen)
          {
            // An '@' marker takes no width here. It is read as a style only on the first row of a
            // page.
            if (lineChars[(rangeOffset + pos)] == '@')
            {
              pos++;
              int charWidth = 0;
              if (lineWidth + charWidth < maxWidth)
              {
                lineWidth += charWidth;
                if (segmentCount == 0)
                {
                  // Reads the letter after '@' as a style number; the letter stays in the row and
                  // drawChars drops the two marker chars when it draws.
                  styleIndex = ((lineChars[(rangeOffset + pos)] | 0x20) - 97);
                  pos++;
                  continue;
                }
                // A marker met on the second or third row ends the page early; the row is not
                // advanced, so the next page rescans it with segmentCount at 0 and reads the
                // marker as a style there.
                skipLine = 1;
              }
            }
            else
            {
              int charWidth;
              // Wrapping uses a fixed 5 px per space and FontInfo.wideCharWidth for every other
              // char, not real glyph widths. breakPos marks the char before the space, so the row
              // drops the space.
              if (lineChars[(rangeOffset + pos)] == ' ')
              {
                charWidth = 5;
                breakPos = pos - 1;
              }
              else
              {
                charWidth = FontInfo.wideCharWidth;
              }
              if (lineWidth + charWidth < maxWidth)
              {
                lineWidth += charWidth;
                pos++;
                continue;
              }
            }
          }

          // At the range end the row runs to the last char, so no space is needed to finish it.
          if (pos >= rangeLen)
          {
            breakPos = rangeLen - 1;
          }
          if (skipLine == 0)
          {
            // Earlier pages are only walked to advance lineNo; just the target page is drawn, one
            // row per segment.
            if ((graphics != null) && (lineNo == targetLine))
            {
              drawChars(graphics, lineChars, rangeOffset + lineStart, breakPos - lineStart + 1, x, y);

              y += fontHeight + extraSpacing;
            }

            // breakPos sits before the space, so adding 2 starts the next row after that space.
            lineStart = breakPos + 2;
          }
          // The first two rows of a page go back for another row; the third, or a forced break,
          // closes the page.
          if ((++segmentCount < 3) && (skipLine == 0))
            continue lineLoop;
          segmentCount = 0;
          skipLine = 0;
          lineNo++;
          pendingLine = 1;
          // While drawing, layout stops as soon as the target page is done, which spares the rest
          // of the text.
          if ((graphics != null) && (lineNo > targetLine))
            break;
          continue lineLoop;
        }
        break;
      }

      if ((graphics != null) && (lineNo > targetLine))
      {
        break;
      }
      rangeIndex++;
    }
    while (((lastRange == -1) && (rangeIndex < lineRanges.length)) || ((lastRange != -1) && (rangeIndex <= lastRange)));

    // pendingLine is 0 only when the last page closed with fewer than three rows, so that partial
    // page is counted too.
    if (pendingLine == 0)
      lineNo++;
    return graphics == null ? lineNo : y;
  }

  static int drawMessage(Graphics graphics, int x, int y, int targetLine)
  {
    int frameTotal = 0;
    int frameStep = 0;
    int frameSide = 0;
    int rangeCount;
    int startIndex;
    if (((stateWord & FLAG_HIGH_BIT) == 0) && (lineRanges[0] >> 16 >= 7) && (lineChars[0] == '@') && ((lineChars[1] | 0x20) == 122))
    {
      int firstCode = (lineChars[2] | 0x20) - 97;
      int secondCode = (lineChars[3] | 0x20) - 97;
      rangeCount = (lineChars[4] | 0x20) - 97;
      frameTotal = (lineChars[5] | 0x20) - 97;
      frameStep = stateWord >> 8 & 0xFF;
      frameSide = stateWord >> 16 & 0xFF;
      if (frameStep == 0)
      {
        startIndex = 3 + firstCode + secondCode;
        // Step 0 stores the total in the low byte with side 1 and step 0, which onKey and advance
        // then update.
        stateWord = 65536 | frameTotal;
      }
      else
      {
        // Returning -1 tells the caller there are no pages for a step past the total.
        if (frameStep > frameTotal)
          return -1;
        startIndex = 3 + rangeCount + firstCode + secondCode + (frameStep - 1);
        // A step with no count char in the header falls back to one range.
        if (6 + frameStep >= lineRanges[0] >> 16)
        {
          rangeCount = 1;
        }
        else
        {
          rangeCount = (lineChars[(6 + frameStep)] | 0x20) - 97;
        }
      }
    }
    else if (lockedLength == -1)
    {
      startIndex = 0;
      rangeCount = -1;
    }
    else
    {
      startIndex = lockedLength;
      rangeCount = 1;
    }
    // Wraps to boxWidth minus 8 because paint places the text 4 px inside the box on each side.
    int nextY = drawWrappedText(graphics, x, y, targetLine, boxWidth - 8, startIndex, rangeCount);
    // On the last page of a step from 1 on, ranges 1 and 2 are drawn as the two side labels under
    // the text, with a marker before the one chosen by frameSide (0 left, 1 right).
    if ((graphics != null) && (frameTotal != 0) && (frameStep > 0) && (pageIndex >= pageCount - 1))
    {
      x -= 4;
      if (frameSide == 0)
      {
        drawRampV(graphics, x + 32, nextY + 2, 6, 1, 16711680);
      }
      drawChars(graphics, lineChars, lineRanges[1] & 0xFFFF, lineRanges[1] >> 16, x + 32 + 6, nextY);
      // The width of label range 2 sets how far the right label, and its marker, sit in from the
      // box's right edge.
      int iconWidth = measureLine(2);
      if (frameSide == 1)
      {
        drawRampV(graphics, x + boxWidth - 32 - iconWidth * 2 - 6, nextY + 2, 6, 1, 16711680);
      }
      drawChars(graphics, lineChars, lineRanges[2] & 0xFFFF, lineRanges[2] >> 16, x + boxWidth - 32 - iconWidth * 2, nextY);
    }

    return nextY;
  }

  /**
   * Drops the text and clears the range mask and dirty flags; advance calls it when a message
   * exits.
   */
  public static void reset()
  {
    clearLines();
    disabledRowsMask = 0;
    dirtyFlags = 0;
  }

  /**
   * STATE_INIT makes the next advance() load text selectedIdx; styleIndex stays -1 until a style
   * marker is read.
   */
  static void beginMessage(int selectedIdx, int lockedLen, int width)
  {
    // boxWidth serves both as paint's box width and, minus 8, as the wrap width.
    boxWidth = width;
    lockedLength = lockedLen;
    selectedIndex = selectedIdx;
    phase = STATE_INIT;
    dirtyFlags = 0;
    styleIndex = -1;
  }

  /**
   * Box height is 4 px of padding at top and bottom plus three rows, the page size drawWrappedText
   * uses; fontHeight 14 with spacing 1 gives 8 + 45 = 53.
   */
  static void computeRowHeight()
  {
    rowHeight = (8 + 3 * (fontHeight + extraSpacing));
  }

  /**
   * Input counts only while a page is shown (STATE_PAGES).
   */
  public static void onKey(int key)
  {
    if (phase == STATE_PAGES)
    {
      // Page forward on keys -21/-22, on keyFlags exactly 1, or exactly 8 when no header state
      // is set. These are equality tests, so combined flags do not match.
      if (((stateWord == 0) && (keyFlags == 8)) || (keyFlags == 1) || (key == -21) || (key == -22))
      {
        pageIndex++;
        dirtyFlags |= 1;
      }
      else if ((stateWord != FLAG_HIGH_BIT) && (keyFlags == 16))
      {
        // Left keeps the step and total but clears the side byte to 0; it does nothing after a
        // branch is chosen, when stateWord equals FLAG_HIGH_BIT.
        stateWord &= 65535;
        dirtyFlags |= 1;
      }
      else if ((stateWord != FLAG_HIGH_BIT) && (keyFlags == 32))
      {
        // Right sets the side byte to 1 and keeps the low 16 bits.
        stateWord = (0x10000 | stateWord & 0xFFFF);
        dirtyFlags |= 1;
      }
    }
  }

  /**
   * Runs one step of the message state machine; returns true only from STATE_EXIT, after the text is
   * released.
   */
  public static boolean advance()
  {
    switch (phase)
    {
    case STATE_INIT:
      loadText(selectedIndex);
      stateWord = 0;
      // With phase just set from beginMessage and stateWord 0, this counts the pages of step 0 or
      // of the plain text.
      pageCount = drawMessage(null, 0, 0, 0);
      pageIndex = 0;
      dirtyFlags |= 1;
      phase = STATE_LOADED;
      break;
    case STATE_CHOICE:
      // Waits for pendingAction: 1 exits, 5 moves to STATE_CONFIRM, 2 goes to the next step, 3 and 4
      // lock a branch range when its header count is nonzero.
      if (pendingAction != 0)
      {
        int lowByte = stateWord & 0xFF;
        int highByte = stateWord >> 8 & 0xFF;
        // These are the same header letters drawMessage reads as the two branch block sizes.
        int codeA = (lineChars[2] | 0x20) - 97;
        int codeB = (lineChars[3] | 0x20) - 97;
        if (pendingAction == 1)
        {
          phase = STATE_EXIT;
          break;
        }
        if (pendingAction == 5)
        {
          phase = STATE_CONFIRM;
          break;
        }
        if (pendingAction == 2)
        {
          // Moves to the next step and sets the side back to 1.
          highByte++;
          stateWord = (0x10000 | (highByte & 0xFF) << 8 | lowByte & 0xFF);
        }
        else
        {
          // Branch 3 locks range 3, the first block; branch 4 locks range 3 plus the first block
          // size, so a size of 2 gives range 5; a zero size leaves lockedLength as it was.
          stateWord = FLAG_HIGH_BIT;
          if ((pendingAction == 3) && (codeA != 0))
            lockedLength = 3;
          else if ((pendingAction == 4) && (codeB != 0))
            lockedLength = (3 + codeA);
        }
        // Counts the pages of the new step or branch before going back to paging.
        pageCount = drawMessage(null, 0, 0, 0);
        pageIndex = 0;
        dirtyFlags |= 1;
        phase = STATE_PAGES;
        pendingAction = 0;
      }
      break;
    case STATE_PAGES:
      // After the last page, a header with steps goes from step 0 to step 1 and is laid out again;
      // from step 1 on, STATE_CHOICE waits for a choice. Otherwise the message ends.
      if (pageIndex >= pageCount)
      {
        int lowByte = stateWord & 0xFF;
        if (lowByte != 0)
        {
          int highByte = stateWord >> 8 & 0xFF;
          // The step byte is checked against the total; once it passes, the message ends through
          // STATE_EXIT.
          if (highByte <= lowByte)
          {
            if (highByte == 0)
            {
              highByte++;
              stateWord = (0x10000 | (highByte & 0xFF) << 8 | lowByte & 0xFF);
              pageCount = drawMessage(null, 0, 0, 0);
              pageIndex = 0;
              dirtyFlags |= 1;
            }
            else
            {
              phase = STATE_CHOICE;
            }
            break;
          }
        }
        phase = STATE_EXIT;
      }
      break;
    case STATE_EXIT:
      reset();
      return true;
    }
    return false;
  }

  /**
   * Outside STATE_PAGES the box is cleared every call; in STATE_PAGES only when dirty, so the text
   * stays on screen between page changes.
   */
  public static void paint(Graphics graphics, int slot, int x, int y)
  {
    if ((phase != STATE_PAGES) || ((dirtyFlags & 1) != 0))
    {
      graphics.setColor(0);
      graphics.fillRect(offsetX + x, offsetY + y, boxWidth, rowHeight);
      graphics.setColor(6897408);
      graphics.drawRect(offsetX + x, offsetY + y, boxWidth - 1, rowHeight - 1);
    }

    if ((dirtyFlags & 1) != 0)
    {
      // The flag is cleared before drawing so later calls only redraw the box after onKey or
      // advance sets it again.
      dirtyFlags &= -2;
      int count = pageIndex;
      // pageIndex can pass the last page; keep the last page visible.
      if (count >= pageCount)
        count = pageCount - 1;
      // Draws 4 px inside the box; drawMessage adds offsetX and offsetY through drawChars.
      drawMessage(graphics, x + 4, y + 4, count);
    }

    // The more-pages marker is drawn on every call at the bottom right, while pages remain.
    if ((pageCount > 1) && (pageIndex < pageCount - 1))
    {
      drawRampH(graphics, x + boxWidth - 6 - 2, y + rowHeight - 6 + 1, 6, 1, 16711680);
    }
  }

  /**
   * Writes value's digits into digitBuffer, least significant first, pads with zeros up to
   * minDigits, then draws them in reverse from fontSprite, where each glyph is 6 px wide and 11 px
   * tall and starts at '!'. Negative values give no digits. With a Graphics it returns the x after
   * the last glyph, else the digit count.
   */
  public static int drawNumber(Graphics graphics, int value, int x, int y, int minDigits, boolean padFlag, int alignX)
  {
    int digitCount = 0;
    if (value != 0)
    {
      while (value > 0)
      {
        digitBuffer[(digitCount++)] = (char) (48 + value % 10);

        value /= 10;
      }
    }
    else
    {
      digitBuffer[(digitCount++)] = '0';
    }

    if ((minDigits > 0) && (minDigits - digitCount > 0))
    {
      // Padding adds at most 10 zeros, the size of digitBuffer.
      for (int zeros = Math.min(minDigits - digitCount, 10); zeros > 0; zeros--)
      {
        digitBuffer[(digitCount++)] = '0';
      }

    }

    if (graphics != null)
    {
      int penX = x + offsetX;
      int penY = y + offsetY;
      if (alignX != -1)
        penX += (alignX - digitCount * 6 >> 1);
      while (--digitCount >= 0)
      {
        // Source x of the glyph: '0' is 15 places after '!', so it starts at 90 px.
        int glyphX = (digitBuffer[digitCount] - '!') * 6;
        drawRegionImage(graphics, fontSprite.frames[0], glyphX, 0, 6, 11, 0, penX, penY, Graphics.TOP | Graphics.LEFT);

        penX += 6;
      }

      return penX - offsetX;
    }

    return digitCount;
  }

  /**
   * Draws a triangle of vertical lines: line i runs from row i to row size - i and moves step px
   * sideways. size 6 with step 1 gives four lines of heights 6, 4, 2 and 0 and returns x + 4.
   */
  public static int drawRampV(Graphics graphics, int x, int y, int size, int step, int color)
  {
    int offset = (size >> 1) * step;
    int startX = x + offsetX;
    int startY = y + offsetY;
    if (graphics != null)
    {
      graphics.setColor(color);
      offset = 0;
      for (int row = 0; row < (size >> 1) + 1; row++)
      {
        graphics.drawLine(startX + offset, startY + row, startX + offset, startY + size - row);

        offset += step;
      }

    }

    return startX - offsetX + Math.abs(offset);
  }

  /**
   * Draws a triangle of horizontal lines: line i spans from i to size - i and moves step px down,
   * so size 6 gives a downward point; it returns x + size.
   */
  public static int drawRampH(Graphics graphics, int x, int y, int size, int step, int color)
  {
    int offset = 0;
    int startX = x + offsetX;
    int startY = y + offsetY;
    if (graphics != null)
    {
      graphics.setColor(color);
      for (int col = 0; col < (size >> 1) + 1; col++)
      {
        graphics.drawLine(startX + col, startY + offset, startX + size - col, startY + offset);

        offset += step;
      }

    }

    return startX - offsetX + size;
  }

  /**
   * Draws chars one by one with the platform font in a fixed color over a full 240 by 320 clip,
   * skipping U+FFFD, and returns the pen x without offsetX. Text starting with '@' loses its first
   * two chars, the marker and its letter, except when it is two chars or fewer and clipHeight
   * equals SCREEN_HEIGHT.
   */
  public static int drawChars(Graphics graphics, char[] chars, int offset, int length, int x, int y)
  {
    int penX = x + offsetX;
    int penY = y + offsetY;
    int end = length + offset;
    graphics.setColor(16777215);
    graphics.setClip(0, 0, 240, 320);
    String text = new String(chars, offset, end - offset);
    if (text != null)
    {
      if (((clipHeight == SCREEN_HEIGHT) && (text.length() <= 2)) || (text.charAt(0) != '@'))
      {
        for (int idx = 0; idx < text.length(); idx++)
        {
          if (text.charAt(idx) != 65533)
          {
            graphics.drawChar(text.charAt(idx), penX, penY, Graphics.TOP | Graphics.LEFT);

            penX += FontInfo.font.charWidth(text.charAt(idx));
          }
        }
      }
      else
      {
        for (int idx = 2; idx < text.length(); idx++)
        {
          if (text.charAt(idx) != 65533)
          {
            graphics.drawChar(text.charAt(idx), penX, penY, Graphics.TOP | Graphics.LEFT);

            penX += FontInfo.font.charWidth(text.charAt(idx));
          }
        }

      }

    }

    return penX - offsetX;
  }

  /**
   * Lays out ranges from startIndex with wrapping. packed holds a range limit in the top byte, a
   * row limit in the next and the wrap width in the low 16 bits; flags holds an alignment code in
   * the low byte (11 centers x, 15 centers x and y), the row step in bits 8 to 15, and in bits 16
   * to 23 whether to return the last x instead of y. Rows before startLine are counted, not drawn.
   * Without a Graphics it returns the row count.
   */
  public static int drawFormatted(Graphics graphics, int startIndex, int x, int y, int flags, int packed, int startLine)
  {
    int countLimit = packed >> 24;
    int lineLimit = packed >> 16 & 0xFF;
    int maxWidth = packed & 0xFFFF;
    int endIndex;
    // A range limit that would run past lineRanges is dropped and layout goes to the last range.
    if ((countLimit > 0) && (startIndex + countLimit <= lineRanges.length))
      endIndex = countLimit + startIndex;
    else
      endIndex = lineRanges.length;
    int rangeLength;
    int rangeRemain = rangeLength = lineRanges[startIndex] >> 16;
    int rangeOffset = lineRanges[startIndex] & 0xFFFF;
    int lineCount = 0;
    int resultY;
    if (maxWidth != 0)
    {
      do
      {
        int segStart = 0;
        int breakAt = 0;
        resultY = x;
        int lineX = x;
        // An empty range still takes one row step, so blank lines keep their space.
        if (rangeRemain == 0)
        {
          if ((graphics != null) && ((endIndex == 0) || ((endIndex != 0) && (lineCount >= startLine))))
          {
            y += (flags >> 8 & 0xFF);
            // Hitting the row limit ends layout at once, with the same return choice as the normal
            // end.
            if ((endIndex != 0) && (lineLimit != 0) && (--lineLimit <= 0))
            {
              return (flags >> 16 & 0xFF) == 0 ? y : resultY;
            }
          }
          lineCount++;
        }

        while (segStart < rangeRemain)
        {
          int lineY = y;
          int segWidth = 0;
          int breakWidth = 0;
          resultY = 0;
          int scanPos;
          for (scanPos = segStart; scanPos < rangeRemain; scanPos++)
          {
            // Chars below 31, U+FFFD and '~' take no width; '@' takes 24 px and swallows its
            // letter, the same room an icon takes.
            if (lineChars[(rangeOffset + scanPos)] >= '\037')
            {
              char ch = lineChars[(rangeOffset + scanPos)];
              if ((ch != 65533) && (ch != 126))
              {
                if (ch == '@')
                {
                  scanPos++;
                  segWidth += 24;
                }
                else if (ch == ' ')
                {
                  breakWidth = segWidth;
                  breakAt = scanPos - 1;
                  segWidth += 5;
                }
                else
                {
                  segWidth += FontInfo.wideCharWidth;
                }
                // The row stops once it reaches the width, and the row then ends at the last space
                // seen.
                if (segWidth >= maxWidth)
                  break;
              }
            }
          }
          if (scanPos >= rangeRemain)
          {
            breakAt = rangeRemain - 1;
            breakWidth = segWidth;
          }

          if ((graphics != null) && ((endIndex == 0) || ((endIndex != 0) && (lineCount >= startLine))))
          {
            int segLen = breakAt - segStart + 1;
            switch (flags & 0xFF)
            {
            case 11:
              // Centering uses the width up to the chosen break, not the full scanned width.
              segWidth = x - (breakWidth >> 1);
              break;
            case 15:
              segWidth = x - (breakWidth >> 1);

              // Code 15 also lifts the row by half a row step to center it vertically.
              lineY = y - ((flags >> 8 & 0xFF) >> 1);
              break;
            default:
              segWidth = x;
            }

            resultY = drawChars(graphics, lineChars, rangeOffset + segStart, segLen, segWidth, lineY);

            y += (flags >> 8 & 0xFF);
            if ((endIndex != 0) && (lineLimit != 0) && (--lineLimit <= 0))
            {
              return (flags >> 16 & 0xFF) == 0 ? y : resultY;
            }
          }
          segStart = breakAt + 2;
          lineCount++;
        }

        if (++startIndex >= endIndex)
          break;
        rangeRemain = lineRanges[startIndex] >> 16;
        rangeOffset = lineRanges[startIndex] & 0xFFFF;
      }
      while (true);

    }
    else
    {
      resultY = x;
      // A wrap width of 0 draws the start range as one row with no wrapping, aligned by its
      // measured width.
      int rowWidth = measureLine(startIndex);
      switch (flags & 0xFF)
      {
      case 11:
        x -= (rowWidth >> 1);
        break;
      case 15:
        x -= (rowWidth >> 1);

        y -= (fontHeight + 1 >> 1);
      }

      if (graphics != null)
      {
        resultY = drawChars(graphics, lineChars, rangeOffset, rangeLength, x, y);
      }

      y += (fontHeight + 1);
    }

    if (graphics != null)
    {
      return (flags >> 16 & 0xFF) == 0 ? y : resultY;
    }

    return lineCount;
  }

  /**
   * Frees both font sheets and the digit buffer and drops the text; loadFont must run again before
   * numbers or text are drawn.
   */
  public static void releaseSprites()
  {
    GameCore2.disposeTileSet(fontSprite);

    fontSprite = null;
    GameCore2.disposeTileSet(iconSprite);

    iconSprite = null;
    digitBuffer = null;
    clearLines();
  }

  public static void clearLines()
  {
    lineChars = null;
    lineRanges = null;
  }

  public static int defaultCharWidth(char ch)
  {
    return 30;
  }

  /**
   * Sums the platform font widths of a range: a space counts 5 px, an '@' with its letter counts
   * 25 px only while iconSprite is loaded, and control chars below '!' count nothing. Chars 90 or
   * more places past '!' are skipped when they are U+FFFD or '~'. It returns 0 when lineChars is
   * null.
   */
  public static int measureLine(int lineIdx)
  {
    if ((lineChars == null) || (lineIdx >= lineChars.length))
    {
      return 0;
    }
    int len = lineRanges[lineIdx] >> 16;
    int start = lineRanges[lineIdx] & 0xFFFF;
    int width = 0;

    for (int charIdx = 0; charIdx < len; charIdx++)
    {
      int code = lineChars[(start + charIdx)] - '!';
      if (code == 31)
      {
        charIdx++;
        if (iconSprite != null)
          width += 25;
      }
      else if (code >= 0)
      {
        if ((code < 90) || ((lineChars[(start + charIdx)] != 65533) && (lineChars[(start + charIdx)] != 126)))
        {
          width += FontInfo.font.charWidth(lineChars[(start + charIdx)]);
        }
      }
      else if (code == -1)
      {
        width += 5;
      }
    }
    return width;
  }

  /**
   * Sets the font sheet, row height and digit buffer that message drawing and drawNumber read.
   */
  public static void loadFont()
  {
    extraSpacing = 1;
    fontSprite = loadSprite(45, 0);

    fontHeight = FontInfo.lineHeight;
    digitBuffer = new char[10];
  }

  /**
   * Fills the slot-th run of '~' chars, counted from line startLine, with value's digits, or with
   * s when s is not null; tildes left over become U+FFFD, which drawChars skips. Example: "~~~~"
   * and 42 become "42" with two skipped chars. Filled tildes are gone afterwards, so filling slot
   * 0 twice fills the first two runs in turn.
   */
  static void fillPlaceholders(int startLine, int slot, int value, String s)
  {
    int done = 0;
    int pending = 0;
    int fillIdx;
    if (s == null)
    {
      // With a null Graphics, drawNumber only fills digitBuffer and returns the digit count, which
      // counts down here so the most significant digit comes first.
      fillIdx = drawNumber(null, value, 0, 0, 0, true, -1);
    }
    else
    {
      fillIdx = 0;
    }
    int groupIdx = 0;
    for (int lineIdx = startLine; lineIdx < lineRanges.length; lineIdx++)
    {
      int lineLen = lineRanges[lineIdx] >> 16;
      int lineStart = lineRanges[lineIdx] & 0xFFFF;
      for (int charIdx = 0; charIdx < lineLen; charIdx++)
      {
        if (lineChars[(lineStart + charIdx)] == '~')
        {
          if (groupIdx == slot)
          {
            done = 1;
            if (s == null)
            {
              if (--fillIdx >= 0)
              {
                lineChars[(lineStart + charIdx)] = digitBuffer[fillIdx];
              }
              else
              {
                lineChars[(lineStart + charIdx)] = 65533;
              }

            }
            else if (fillIdx < s.length())
              lineChars[(lineStart + charIdx)] = s.charAt(fillIdx++);
            else
              lineChars[(lineStart + charIdx)] = 65533;
          }
          else if (pending == 0)
          {
            pending = 1;
          }

        }
        else
        {
          // Stops at the first plain char after the chosen run; a run only counts as passed once a
          // plain char follows it.
          if (done != 0)
            return;
          if (pending != 0)
          {
            groupIdx++;
            pending = 0;
          }
        }
      }
      if (done == 0)
        continue;
      break;
    }
  }

  /**
   * Reads and decodes a text resource, then splits it into lines and returns the line count. For
   * ids 118 to 159 the text is replaced by the matching StoryDialogueLines entry, and ids 126 and
   * 150 start overlay 1 or 2 unless GameCanvas.hintVisible is set.
   */
  public static int loadText(int textId)
  {
    ByteSource reader = openResource(textId);
    byte[] bytes = GameCore2.readBytes(reader, GameCore2.sizeOf(reader));
    reader.data = null;
    lineChars = decodeChars(bytes, bytes.length);
    bytes = null;
    if ((textId >= 118) && (textId <= 159))
    {
      lineChars = GameTextTable.StoryDialogueLines[(textId - 118)].toCharArray();
    }
    if ((textId == 126) && (!GameCanvas.hintVisible))
    {
      GameCanvas.startOverlay(1);
    }
    if ((textId == 150) && (!GameCanvas.hintVisible))
    {
      GameCanvas.startOverlay(2);
    }
    return splitLines();
  }

  /**
   * Two passes over lineChars: one counts lines ended by '\n' or a 0 char, the next stores each
   * line's packed range. Example: "ab\ncd\0" gives 2 ranges, 2<<16|0 and 2<<16|3. Text after the
   * last terminator gets no range, and with no lines lineRanges is left unchanged.
   */
  public static int splitLines()
  {
    if (lineChars == null)
    {
      return 0;
    }
    int length = lineChars.length;
    int zero = 0;
    int pos = 0;
    int lines = 0;
    while (pos < length)
    {
      char c = lineChars[(pos++)];
      if (c == '\n')
      {
        lines++;
      }
      else
      {
        if (c != 0)
          continue;
        lines++;
        break;
      }
    }

    if (lines > 0)
    {
      lineRanges = new int[lines];
      int lineIdx = 0;
      int lineStart = 0;
      int p = 0;
      lineRanges[lineIdx] = lineStart;
      while (p < length)
      {
        char c = lineChars[(p++)];
        if ((c == '\n') || (c == 0))
        {
          // Only the start is stored at this point, so the subtraction gives the line length,
          // which is then shifted into the high half.
          lineRanges[lineIdx] |= p - lineRanges[lineIdx] - 1 << 16;

          if (++lineIdx < lines)
            lineRanges[lineIdx] = p;
          if (c != 0)
            continue;
          break;
        }
      }

    }

    return lines;
  }

  /**
   * Fills a bar whose width is value scaled to maxWidth out of total, without offsetX; 3 of 4 over
   * 100 px gives 75. total must be nonzero.
   */
  public static int fillRectScaled(Graphics graphics, int value, int total, int x, int y, int maxWidth, int height, int color)
  {
    int width = value * maxWidth / total;
    graphics.setColor(color);
    graphics.fillRect(x, y, width, height);
    return width;
  }

  /**
   * Draws value right-aligned ending at x, one uiSprite frame per digit from baseIdx plus the
   * digit, moving left by digitWidth; zero draws one digit and negative values draw none.
   */
  public static void drawDigitsAt(Graphics graphics, int frame, int x, int y, int baseIdx, int digitWidth, int value)
  {
    int digitIdx = 1;
    if (value != 0)
    {
      while (value > 0)
      {
        uiSprite.drawSprite(graphics, x - digitIdx * digitWidth, y, frame, baseIdx + value % 10, false, 0);

        value /= 10;
        digitIdx++;
      }
    }
    else
    {
      uiSprite.drawSprite(graphics, x - digitWidth, y, frame, baseIdx, false, 0);
    }
  }

  public static void releaseUiSprite()
  {
    if (uiSprite != null)
    {
      uiSprite.dispose();
      uiSprite = null;
    }
  }

  /**
   * The region table is read through readSkipped, so its first 7 bytes are dropped.
   */
  public static void loadUiSprite(int sheetId, int regionId, int dataId)
  {
    uiSprite = new Sprite();
    uiSprite.sheet = loadSprite(sheetId, 0);

    uiSprite.regionTable = readSkipped(regionId);
    uiSprite.data = readBytes(dataId);
  }

  public static void setUiSprite(FrameSequence sheet, byte[] regionTable, byte[] data)
  {
    uiSprite = new Sprite();
    uiSprite.sheet = sheet;
    uiSprite.regionTable = regionTable;
    uiSprite.data = data;
  }

  /**
   * Reads bit row * rowWidth + col in row-major order, most significant bit first in each byte;
   * row 1, col 2, width 10 is bit 12, byte 1, mask 0x08. setBit and clearBit use the same layout.
   */
  static boolean getBit(byte[] bytes, int row, int col, int rowWidth, int byteOffset)
  {
    int bitIndex = row * rowWidth + col;
    return (bytes[(byteOffset + (bitIndex >> 3))] & 1 << 7 - bitIndex % 8) != 0;
  }

  static void setBit(byte[] bytes, int row, int col, int rowWidth, int byteOffset)
  {
    int bitIndex = row * rowWidth + col;
    bytes[(byteOffset + (bitIndex >> 3))] = (byte) (bytes[(byteOffset + (bitIndex >> 3))] | 1 << 7 - bitIndex % 8);
  }

  static void clearBit(byte[] bytes, int row, int col, int rowWidth, int byteOffset)
  {
    int bitIndex = row * rowWidth + col;
    bytes[(byteOffset + (bitIndex >> 3))] = (byte) (bytes[(byteOffset + (bitIndex >> 3))] & (1 << 7 - bitIndex % 8 ^ 0xFFFFFFFF));
  }

  /**
   * Maps input codes to keyFlags bits; 49, 51, 55 and 57 set two bits at once (20 is 16|4).
   * Every code except 8 and 53 clears bit 0 first, even when disabling, so an unmapped code only
   * clears bit 0.
   */
  public static void setKey(int code, boolean enable)
  {
    byte flags = keyFlags;
    int bit = 0;
    if ((code == Canvas.FIRE) || (code == Canvas.KEY_NUM5))
    {
      bit = 1;
    }
    else if (code == Canvas.UP)
    {
      bit = 4;
    }
    else if (code == Canvas.DOWN)
    {
      bit = 8;
    }
    else if (code == Canvas.LEFT)
    {
      bit = 16;
    }
    else if (code == Canvas.RIGHT)
    {
      bit = 32;
    }
    else if (code == Canvas.KEY_NUM1)
    {
      bit = 20;
    }
    else if (code == Canvas.KEY_NUM3)
    {
      bit = 36;
    }
    else if (code == Canvas.KEY_NUM7)
    {
      bit = 24;
    }
    else if (code == Canvas.KEY_NUM9)
    {
      bit = 40;
    }

    if ((code != Canvas.FIRE) && (code != Canvas.KEY_NUM5))
      flags = (byte) (flags & 0xFE);
    byte newFlags;
    if (enable)
      newFlags = (byte) (flags | bit);
    else
      newFlags = (byte) (flags & (bit ^ 0xFFFFFFFF));
    if (keyFlags != newFlags)
      keyFlags = newFlags;
  }

  /**
   * Places the first frame by align bits: 1 top, 4 bottom, both to center vertically; 8 left, 2
   * right, both to center horizontally. A 100 px image on a 320 px screen centers at y 110, and
   * with no bits it goes to 0.
   */
  public static void drawSpriteAligned(Graphics graphics, FrameSequence sequence, byte align)
  {
    int width = sequence.frames[0].getWidth();
    int height = sequence.frames[0].getHeight();
    int ax = 0;
    int ay = 0;
    if ((align & 0x5) == 5)
    {
      ay = screenHeight - height >> 1;
    }
    else if ((align & 0x1) != 0)
    {
      ay = 0;
    }
    else if ((align & 0x4) != 0)
    {
      ay = screenHeight - height;
    }

    if ((align & 0xA) == 10)
    {
      ax = screenWidth - width >> 1;
    }
    else if ((align & 0x8) != 0)
    {
      ax = 0;
    }
    else if ((align & 0x2) != 0)
    {
      ax = screenWidth - width;
    }

    int px = ax + offsetX;
    int py = ay + offsetY;
    graphics.drawImage(sequence.frames[0], px, py, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Turns a center and radius into the bounding box drawArc needs, drawing a full 360 degree
   * circle.
   */
  public static void drawCircle(Graphics graphics, int x, int y, int radius, int unusedA, int unusedB)
  {
    graphics.drawArc(x - radius, y - radius, radius * 2, radius * 2, 0, 360);
  }

  /**
   * Draws one frame of an animated tile and returns the region width. In tileEntries, the byte
   * after tileIdx * 4 is the frame count, and frame is clamped to count - 1. The frame's byte then
   * picks a 4-byte record: flags, x shift, y shift, region. Each region in regionData is four
   * halved bytes x, y, w, h, so (10, 4, 8, 12) draws from (20, 8), 16 by 24, and returns 16.
   */
  static int drawTile(Graphics graphics, int tileX, int tileY, int tileIdx, int frame, boolean flip, int mirror, byte[] tileEntries, byte[] regionData, FrameSequence sheet)
  {
    int entry = tileIdx << 2;
    int maxFrame = (tileEntries[(entry + 1)] & 0xFF) - 1;
    if (frame >= maxFrame)
      frame = maxFrame;
    int cursor = entry + (3 + (tileEntries[(entry + 1)] & 0xFF) + ((tileEntries[(entry + 3 + frame)] & 0xFF) << 2));

    int flagsByte = tileEntries[(cursor++)] & 0xFF;
    int flipBits = 0;
    // Flag bit 0 maps to transform 2 and bit 1 to transform 1, then mirror is XORed in, so
    // mirroring a mirrored frame undoes it.
    if ((flagsByte & 0x1) != 0)
      flipBits |= 2;
    if ((flagsByte & 0x2) != 0)
      flipBits |= 1;
    int finalFlip = flipBits ^ mirror;
    drawX = (offsetX + tileX);
    drawY = (offsetY + tileY);
    if (!flip)
    {
      cursor += 2;
    }
    else
    {
      // With flip set, the shifts apply; a mirrored axis subtracts the shift plus the region's
      // doubled size, so the frame lands on the other side of the anchor.
      int pairOff = 2 + ((tileEntries[(cursor + 2)] & 0xFF) << 2);
      byte shiftX = tileEntries[(cursor++)];
      if ((mirror & 0x2) != 0)
        drawX -= (shiftX + ((regionData[pairOff] & 0xFF) << 1));
      else
        drawX += shiftX;
      if ((mirror & 0x1) != 0)
        drawY -= (tileEntries[(cursor++)] + ((regionData[(pairOff + 1)] & 0xFF) << 1));
      else
        drawY += tileEntries[(cursor++)];
    }
    int regionIdx = (tileEntries[cursor] & 0xFF) << 2;
    int spanX = (regionData[(regionIdx + 2)] & 0xFF) << 1;

    drawRegionImage(graphics, sheet.frames[0], (regionData[(regionIdx++)] & 0xFF) << 1, (regionData[(regionIdx++)] & 0xFF) << 1, (regionData[(regionIdx++)] & 0xFF) << 1, (regionData[(regionIdx++)] & 0xFF) << 1, finalFlip, drawX, drawY, Graphics.TOP | Graphics.LEFT);
    return spanX;
  }

  /**
   * Fills a rectangle with copies of the 64 px tile in column `tile`, clipped to the rectangle;
   * 150 px across needs 3 copies, the last cut off. The clip is then reset to the full clipWidth
   * by clipHeight, not to what it was before.
   */
  static void drawTiledArea(Graphics graphics, int x, int y, int w, int h, int tile)
  {
    int tileSize = 64;
    int srcX = tile * tileSize;
    graphics.clipRect(x, y, w, h);

    for (int ty = y; ty < y + h; ty += tileSize)
    {
      for (int tx = x; tx < x + w; tx += tileSize)
      {
        drawRegionImage(graphics, tileSprite.frames[0], srcX, 0, tileSize, tileSize, 0, tx, ty, Graphics.TOP | Graphics.LEFT);
      }

    }

    graphics.setClip(0, 0, clipWidth, clipHeight);
  }

  /**
   * 8.8 fixed-point ratio: ratio(1, 2) is 128, and a zero denominator gives 0.
   */
  public static int ratio(int numerator, int denominator)
  {
    return denominator == 0 ? 0 : (numerator << 8) / denominator;
  }

  /**
   * Scales by an 8.8 factor: scaleFixed(200, 128) is 100.
   */
  public static int scaleFixed(int value, int factor)
  {
    return value * factor >> 8;
  }

  /**
   * Little-endian, so bytes 78 56 34 12 read as 0x12345678; writeInt stores in the same order.
   */
  static int readInt(byte[] bytes, int offset)
  {
    return ((bytes[(offset + 3)] & 0xFF) << 24) + ((bytes[(offset + 2)] & 0xFF) << 16) + ((bytes[(offset + 1)] & 0xFF) << 8) + (bytes[offset] & 0xFF);
  }

  /**
   * Inclusive on both ends: randomRange(1, 6) gives 1 to 6.
   */
  public static int randomRange(int min, int max)
  {
    return min + Math.abs(GameCore2.random.nextInt()) % (max - min + 1);
  }

  /**
   * Unsigned little-endian 16 bits: bytes 34 12 give 0x1234.
   */
  static int readShort(byte[] bytes, int offset)
  {
    return ((bytes[(offset + 1)] & 0xFF) << 8) + (bytes[offset] & 0xFF);
  }

  /**
   * Only lo is cut to a byte, so packPair(3, 0x1FF) is 0x3FF.
   */
  public static int packPair(int hi, int lo)
  {
    return hi << 8 | lo & 0xFF;
  }

  static void writeInt(byte[] bytes, int offset, int value)
  {
    bytes[(offset + 3)] = (byte) (value >> 24 & 0xFF);
    bytes[(offset + 2)] = (byte) (value >> 16 & 0xFF);
    bytes[(offset + 1)] = (byte) (value >> 8 & 0xFF);
    bytes[offset] = (byte) (value & 0xFF);
  }

  /**
   * 16 entries of 3 bytes each, all set to one color.
   */
  public static byte[] solidPalette(int color)
  {
    byte[] palette = new byte[48];
    for (int slot = 0; slot < 16; slot++)
    {
      GameCore2.writeRgb(palette, slot, color);
    }

    return palette;
  }

  static void writeShort(byte[] bytes, int offset, short value)
  {
    bytes[offset] = (byte) (value & 0xFF);
    bytes[(offset + 1)] = (byte) (value >> 8 & 0xFF);
  }

  /**
   * Saves the layer's tiles, low byte only, row by row into savedTiles, then frees its two sheets
   * and the layer; restoreLayer rebuilds it from the data, which layerInfo keeps.
   */
  public static void packLayer(int layer)
  {
    int cursor = 0;
    int base = 34 * layer;
    savedTiles = new byte[layerInfo[(base + 3)]];
    for (int row = 0; row < layerInfo[(base + 2)]; row++)
    {
      for (int col = 0; col < layerInfo[(base + 1)]; col++)
      {
        savedTiles[cursor++] = (byte) (layers[layer].tiles[(row * layers[layer].layerParams[0] + col)] & 0xFF);
      }

    }

    GameCore2.disposeTileSet(sheetSprites[(layer * 2)]);

    GameCore2.disposeTileSet(sheetSprites[(layer * 2 + 1)]);

    sheetSprites[(layer * 2)] = null;
    sheetSprites[(layer * 2 + 1)] = null;
    layers[layer] = null;
  }

  /**
   * Writes value into every cell the fixed-point box covers, with the right and bottom cells
   * excluded. Tiles of 16 px, left 32 px and right 64 px fill columns 2 and 3. Out-of-range edges
   * are clamped to the grid size, which is then the exclusive limit.
   */
  public static void fillCells(int layer, int left, int top, int right, int bottom, byte value)
  {
    int base = 34 * layer;
    int cellLeft = (left >> 8) / layerInfo[(base + 6)];

    int cellRight = (right >> 8) / layerInfo[(base + 6)];

    int cellTop = (top >> 8) / layerInfo[(base + 7)];

    int cellBottom = (bottom >> 8) / layerInfo[(base + 7)];

    if (cellLeft < 0)
      cellLeft = 0;
    else if (cellLeft >= layerInfo[(base + 1)])
      cellLeft = layerInfo[(base + 1)];
    if (cellRight < 0)
      cellRight = 0;
    else if (cellRight >= layerInfo[(base + 1)])
      cellRight = layerInfo[(base + 1)];
    if (cellTop < 0)
      cellTop = 0;
    else if (cellTop >= layerInfo[(base + 2)])
      cellTop = layerInfo[(base + 2)];
    if (cellBottom < 0)
      cellBottom = 0;
    else if (cellBottom >= layerInfo[(base + 2)])
      cellBottom = layerInfo[(base + 2)];
    for (int row = cellTop; row < cellBottom; row++)
    {
      int rowBase = row * layerInfo[(base + 1)];
      for (int col = cellLeft; col < cellRight; col++)
      {
        collisionGrid[(rowBase + col)] = value;
      }

    }
  }

  /**
   * Starts every cell at kind 1, then paints records in four passes; later passes overwrite
   * earlier ones. Type 0 sets 0, type 0x2000 sets 1 or 3 by header bit 0, type 0 with bit 0x1000
   * sets 1 again, and type 0xC000 with 0x1000 sets 2 plus a code. It returns true.
   */
  public static boolean buildCollision(int layer)
  {
    int base = 34 * layer;
    collisionGrid = new byte[layerInfo[(base + 3)]];
    for (int k = 0; k < collisionGrid.length; k++)
    {
      collisionGrid[k] = 1;
    }

    int flag = 0;
    int mask = 0;
    for (int pass = 0; pass < 4; pass++)
    {
      switch (pass)
      {
      case 0:
        mask = 0;
        flag = 0;
        break;
      case 1:
        mask = 8192;

        flag = 1;
        break;
      case 2:
        mask = 0;

        flag = 1;
        break;
      case 3:
        mask = 49152;

        flag = 2;
      }

      int recIdx = 0;
      int recNum = 0;
      while (recNum < collisionCount)
      {
        if ((collisionRecords[recIdx] & 0xE000) == mask)
        {
          if (((pass == 2) && ((collisionRecords[recIdx] & 0x1000) == 0)) || ((pass == 3) && ((collisionRecords[recIdx] & 0x1000) == 0)))
          {
            recIdx += 5;
            recNum++;
            continue;
          }
          if (pass == 1)
          {
            if ((collisionRecords[recIdx] & 0x1) == 0)
              flag = 1;
            else
              flag = 3;
          }
          int code = collisionRecords[(recIdx++)] & 0x1FFF;
          if (pass == 3)
            flag = (flag & 0x3 | (code & 0x7C0) >> 6 << 2);
          int tx0 = collisionRecords[(recIdx++)] / layerInfo[(base + 6)];

          int ty0 = collisionRecords[(recIdx++)] / layerInfo[(base + 7)];

          // Starts round down and ends round half up: tiles of 16 with x0 40 and x1 70 cover
          // columns 2 and 3, since (70 + 8) / 16 is 4.
          int tx1 = (collisionRecords[(recIdx++)] + (layerInfo[(base + 6)] >> 1)) / layerInfo[(base + 6)];

          int ty1 = (collisionRecords[(recIdx++)] + (layerInfo[(base + 7)] >> 1)) / layerInfo[(base + 7)];

          if (tx0 >= layerInfo[(base + 1)])
            tx0 = layerInfo[(base + 1)];
          if (tx1 >= layerInfo[(base + 1)])
            tx1 = layerInfo[(base + 1)];
          if (ty0 >= layerInfo[(base + 2)])
            ty0 = layerInfo[(base + 2)];
          if (ty1 >= layerInfo[(base + 2)])
            ty1 = layerInfo[(base + 2)];
          for (int gy = ty0; gy < ty1; gy++)
            for (int gx = tx0; gx < tx1; gx++)
              collisionGrid[(gy * layerInfo[(base + 1)] + gx)] = (byte) flag;
        }
        else
        {
          recIdx += 5;
        }
        recNum++;
      }
    }

    return true;
  }

  /**
   * Collects the cells of kind 2 in the inclusive fixed-point box, packing each as index << 8 |
   * the code from buildCollision's last pass, so cell 37 with byte 14 gives 9475. Edges are
   * clamped to the last cell. With out null it counts at most one match per row, and a full out
   * ends each remaining row at its first match.
   */
  public static int findCells(int layer, int[] out, int left, int top, int right, int bottom)
  {
    int base = 34 * layer;
    int leftPx = left >> 8;
    int rightPx = right >> 8;
    int topPx = top >> 8;
    int bottomPx = bottom >> 8;
    int cellLeft = leftPx / layerInfo[(base + 6)];

    int cellTop = topPx / layerInfo[(base + 7)];

    int cellRight = rightPx / layerInfo[(base + 6)];

    int cellBottom = bottomPx / layerInfo[(base + 7)];

    if (cellLeft < 0)
      cellLeft = 0;
    else if (cellLeft >= layerInfo[(base + 1)])
      cellLeft = layerInfo[(base + 1)] - 1;
    if (cellRight < 0)
      cellRight = 0;
    else if (cellRight >= layerInfo[(base + 1)])
      cellRight = layerInfo[(base + 1)] - 1;
    if (cellTop < 0)
      cellTop = 0;
    else if (cellTop >= layerInfo[(base + 2)])
      cellTop = layerInfo[(base + 2)] - 1;
    if (cellBottom < 0)
      cellBottom = 0;
    else if (cellBottom >= layerInfo[(base + 2)])
      cellBottom = layerInfo[(base + 2)] - 1;
    int count = 0;
    for (int row = cellTop; row <= cellBottom; row++)
    {
      for (int col = cellLeft; col <= cellRight; col++)
      {
        int index = row * layerInfo[(base + 1)] + col;
        int value = collisionGrid[index] & 0xFF;
        if ((value & 0x3) == 2)
        {
          if (out == null)
          {
            count++;
            break;
          }
          if (count >= out.length)
            break;
          out[(count++)] = (index << 8 | value >> 2);
        }
      }
    }

    return count;
  }

  /**
   * Looks for the first type-0 record from startIndex (-1 or 0 starts at record 0) whose rectangle
   * fully holds the box. The header's low 12 bits count the records that follow it. If one of
   * those, of type 0x2000 with bit 0 clear or of type 0xC000, overlaps the box, the result is 0;
   * otherwise it is the region's index plus 1. With no holding region the result is also 0.
   */
  public static int hitTestRule(int left, int top, int right, int bottom, int startIndex)
  {
    int leftTile = left >> 8;
    int rightTile = right >> 8;
    int topTile = top >> 8;
    int bottomTile = bottom >> 8;
    int ptr = startIndex > 0 ? startIndex * 5 : 0;
    for (int recIdx = startIndex == -1 ? 0 : startIndex; recIdx < collisionCount; recIdx++)
    {
      if ((collisionRecords[ptr] & 0xE000) == 0)
      {
        int ruleCount = collisionRecords[(ptr++)] & 0xFFF;
        short rx0 = collisionRecords[(ptr++)];
        short ry0 = collisionRecords[(ptr++)];
        short rx1 = collisionRecords[(ptr++)];
        short ry1 = collisionRecords[(ptr++)];
        if ((leftTile >= rx0) && (topTile >= ry0) && (rightTile <= rx1) && (bottomTile <= ry1))
        {
          for (int r = 0; r < ruleCount; r++)
          {
            int ruleCode = collisionRecords[ptr] & 0xE000;
            if (((ruleCode == 8192) && ((collisionRecords[ptr] & 0x1FFF & 0x1) == 0)) || (ruleCode == 49152))
            {
              ptr++;
              short ux0 = collisionRecords[(ptr++)];
              short uy0 = collisionRecords[(ptr++)];
              short ux1 = collisionRecords[(ptr++)];
              short uy1 = collisionRecords[(ptr++)];
              if ((rightTile >= ux0) && (bottomTile >= uy0) && (leftTile <= ux1) && (topTile <= uy1))
                return 0;
            }
            else
            {
              ptr += 5;
            }
          }
          return 1 + recIdx;
        }
      }
      else
      {
        ptr += 5;
      }
    }
    return 0;
  }

  /**
   * Resets the three indexes, then keeps the first overlapping record of each kind. 0xA000 sets
   * eventIndex to record << 16 | value, so record 4 with value 9 gives 0x40009; 0x6000 sets
   * hazardIndex, and 0x4000 without bit 0x1000 sets solidIndex. It returns how many were found, 0
   * to 3.
   */
  public static int countRules(int left, int top, int right, int bottom)
  {
    int leftTile = left >> 8;
    int rightTile = right >> 8;
    int topTile = top >> 8;
    int bottomTile = bottom >> 8;
    int ptr = 0;
    int recIdx = 0;
    hazardIndex = -1;
    solidIndex = -1;
    eventIndex = -1;
    int count = 0;
    while (recIdx < collisionCount)
    {
      int ruleType = collisionRecords[ptr] & 0xE000;
      if ((ruleType == 0) || (ruleType == 8192) || (ruleType == 57344) || (ruleType == 32768))
      {
        ptr += 5;
        recIdx++;
      }
      else
      {
        int ruleValue = collisionRecords[(ptr++)] & 0x1FFF;
        short rx0 = collisionRecords[(ptr++)];
        short ry0 = collisionRecords[(ptr++)];
        short rx1 = collisionRecords[(ptr++)];
        short ry1 = collisionRecords[(ptr++)];
        if ((bottomTile >= ry0) && (rightTile >= rx0) && (leftTile <= rx1) && (topTile <= ry1))
          switch (ruleType)
          {
          case 40960:
            if (eventIndex == -1)
            {
              eventIndex = recIdx << 16 | ruleValue & 0xFFFF;

              count++;
            }
            break;
          case 24576:
            if (hazardIndex == -1)
            {
              hazardIndex = ruleValue;
              count++;
            }

            break;
          case 16384:
            if ((solidIndex == -1) && ((ruleValue & 0x1000) == 0))
            {
              solidIndex = ruleValue;
              count++;
            }

            break;
          default:
            break;
          }
        recIdx++;
      }
    }

    return count;
  }

  /**
   * Starts from all bits set and clears one per cell that is kind 0, or kind 3 when treatSolid is
   * set: 16 for the cell itself, 1 above, 4 below, 2 right, 8 left. Neighbors outside the grid
   * leave their bit set. drawDirectionIcon uses the same bits.
   */
  public static int neighborMask(int layer, int px, int py, boolean treatSolid)
  {
    int mask = -1;
    int base = 34 * layer;
    int cellX = (px >> 8) / layerInfo[(base + 6)];

    int cellY = (py >> 8) / layerInfo[(base + 7)];

    if ((cellX < layerInfo[(base + 1)]) && (cellY < layerInfo[(base + 2)]))
    {
      int idx = cellY * layerInfo[(base + 1)] + cellX;
      if (((collisionGrid[idx] & 0x3) == 0) || ((collisionGrid[idx] & 0x3) == 3) && (treatSolid))
        mask &= -17;
    }
    if (--cellY >= 0)
    {
      int idx = cellY * layerInfo[(base + 1)] + cellX;
      if (((collisionGrid[idx] & 0x3) == 0) || ((collisionGrid[idx] & 0x3) == 3) && (treatSolid))
        mask &= -2;
    }
    cellY += 2;
    if (cellY < layerInfo[(base + 2)])
    {
      int idx = cellY * layerInfo[(base + 1)] + cellX;
      if (((collisionGrid[idx] & 0x3) == 0) || ((collisionGrid[idx] & 0x3) == 3) && (treatSolid))
        mask &= -5;
    }
    cellY--;
    cellX++;
    if ((cellY >= 0) && (cellX < layerInfo[(base + 1)]))
    {
      int idx = cellY * layerInfo[(base + 1)] + cellX;
      if (((collisionGrid[idx] & 0x3) == 0) || ((collisionGrid[idx] & 0x3) == 3) && (treatSolid))
        mask &= -3;
    }
    cellX -= 2;
    if ((cellY >= 0) && (cellX >= 0) && (cellX < layerInfo[(base + 1)]))
    {
      int idx = cellY * layerInfo[(base + 1)] + cellX;
      if (((collisionGrid[idx] & 0x3) == 0) || ((collisionGrid[idx] & 0x3) == 3) && (treatSolid))
        mask &= -9;
    }
    return mask;
  }

  public static void drawLayer(int layer, Graphics graphics, int x, int y, boolean flagA, boolean clampToBounds)
  {
    int base = 34 * layer;
    if (clampToBounds)
    {
      // When clampToBounds is set, x and y are replaced by (x - view width) >> 1 and (y - view
      // height) >> 1 before drawing.
      x = x - layerInfo[(base + 12)] >> 1;

      y = y - layerInfo[(base + 13)] >> 1;
    }
    GameCore2.drawLayer(layers[layer], graphics, x, y);
  }

  /**
   * Draws a 24 px square with 8 px blocks in a plus shape, one per neighborMask bit that is set.
   */
  public static void drawDirectionIcon(Graphics graphics, int x, int y, int mask)
  {
    graphics.setColor(16777215);
    graphics.fillRect(x, y, 24, 24);
    graphics.setColor(0);
    if ((mask & 0x1) != 0)
      graphics.fillRect(x + 8, y, 8, 8);
    if ((mask & 0x8) != 0)
      graphics.fillRect(x, y + 8, 8, 8);
    if ((mask & 0x10) != 0)
      graphics.fillRect(x + 8, y + 8, 8, 8);
    if ((mask & 0x2) != 0)
      graphics.fillRect(x + 16, y + 8, 8, 8);
    if ((mask & 0x4) != 0)
      graphics.fillRect(x + 8, y + 16, 8, 8);
  }

  /**
   * Draws the attrGrid cells that overlap the clip rectangle from the layer's second sheet,
   * shifted by the scroll. A cell byte of 0x45 means transform 1 and tile 5, which becomes index
   * 4, so 8 sheet columns give row 0, column 4. The sheet column count is set by loadLayer only
   * for layers with animated tiles.
   */
  public static void drawVisibleCells(int layer, Graphics graphics, int x, int y, int clipX, int clipY, int clipW, int clipH)
  {
    int base = 34 * layer;
    int offX = layerInfo[(base + 10)] + clipX - x;

    int offY = layerInfo[(base + 11)] + clipY - y;

    // Negative offsets are clamped to 0 and ends past the grid to the last cell, so the loops stay
    // inside attrGrid.
    if (offX < 0)
      offX = 0;
    if (offY < 0)
      offY = 0;
    int col0 = offX / layerInfo[(base + 6)];

    int row0 = offY / layerInfo[(base + 7)];

    int col1 = (offX + clipW) / layerInfo[(base + 6)];

    int row1 = (offY + clipH) / layerInfo[(base + 7)];

    if (col0 >= layerInfo[(base + 1)])
      col0 = layerInfo[(base + 1)] - 1;
    if (col1 >= layerInfo[(base + 1)])
      col1 = layerInfo[(base + 1)] - 1;
    if (row0 >= layerInfo[(base + 2)])
      row0 = layerInfo[(base + 2)] - 1;
    if (row1 >= layerInfo[(base + 2)])
      row1 = layerInfo[(base + 2)] - 1;
    for (int row = row0; row <= row1; row++)
    {
      for (int col = col0; col <= col1; col++)
      {
        int flipFlags = 0;
        int cell = attrGrid[(row * layerInfo[(base + 1)] + col)] & 0xFF;
        if (cell != 0)
        {
          int cellX = col * layerInfo[(base + 6)];

          int cellY = row * layerInfo[(base + 7)];

          int dstX = cellX - layerInfo[(base + 10)];

          int dstY = cellY - layerInfo[(base + 11)];

          if ((cell & 0xFFFFFFC0) != 0)
          {
            flipFlags = (cell & 0xFFFFFFC0) >> 6;
            cell &= 63;
          }
          cell--;
          int srcRow = cell / layerInfo[(base + 14)];

          int srcCol = cell - srcRow * layerInfo[(base + 14)];

          drawRegionImage(graphics, sheetSprites[(layer * 2 + 1)].frames[0], srcCol * layerInfo[(base + 6)], srcRow * layerInfo[(base + 7)], layerInfo[(base + 6)], layerInfo[(base + 7)], flipFlags, x + dstX, y + dstY, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
  }

  /**
   * Frees sheets and layers from firstLayer upward; firstLayer 0 also drops the shared attribute
   * grid, records, collision grid and saved tiles.
   */
  public static void releaseLayers(int firstLayer)
  {
    if (firstLayer == 0)
    {
      attrGrid = null;
      collisionRecords = null;
      collisionCount = 0;
      collisionGrid = null;
      savedTiles = null;
    }
    if (sheetSprites != null)
    {
      for (int idx = firstLayer * 2; idx < sheetSprites.length; idx += 2)
      {
        GameCore2.disposeTileSet(sheetSprites[idx]);
        GameCore2.disposeTileSet(sheetSprites[(idx + 1)]);
        sheetSprites[idx] = null;
        sheetSprites[(idx + 1)] = null;
      }
    }
    if (layers != null)
    {
      for (int idx = firstLayer; idx < layers.length; idx++)
      {
        if (layers[idx] != null)
          GameCore2.clearLayerData(layers[idx]);
        layers[idx] = null;
      }
    }
  }

  public static void refreshLayer(int layer)
  {
    GameCore2.redrawLayer(layers[layer]);
  }

  /**
   * Also drops the per-layer arrays, so initLayers must run before another loadLayer.
   */
  public static void releaseAllLayers()
  {
    releaseLayers(0);
    layerInfo = null;
    layers = null;
    sheetSprites = null;
  }

  /**
   * Returns the kind bits of the cell under a fixed-point point; an index outside the grid reads
   * as 1, the same kind buildCollision starts from.
   */
  public static int getCollisionAt(int layer, int px, int py)
  {
    int base = 34 * layer;
    int index = (py >> 8) / layerInfo[(base + 7)] * layerInfo[(base + 1)] + (px >> 8) / layerInfo[(base + 6)];
    if ((index >= 0) && (index < layerInfo[(base + 3)]))
      return collisionGrid[index] & 0x3;
    return 1;
  }

  public static void prepareLayer(int layer)
  {
  }

  /**
   * Three layers of 34 ints make 102; each layer gets two sheet slots. Layer 0's flags start at 3,
   * bit 0x1 enabling collision records and bit 0x2 the attribute grid and second sheet.
   */
  public static void initLayers()
  {
    layers = new GridLayer[3];
    sheetSprites = new FrameSequence[6];
    layerInfo = new int[102];
    layerInfo[0] = 3;
    solidIndex = -1;
    hazardIndex = -1;
    eventIndex = -1;
    entryCommand = -1;
    mapMusic = -1;
  }

  /**
   * Reads a bit-packed layer in a fixed order: five header bytes, the tile width and height,
   * optional palette, command and music fields, then the tile grid and, for layers with flag 0x1,
   * the collision records. The bit reader in GameCore2 is shared and is released at the end. It
   * returns true.
   */
  public static boolean loadLayer(int layer, int resId, FrameSequence sheet, int variant)
  {
    int attrIdx = 0;
    int base = 34 * layer;
    ByteSource reader = openResource(resId);
    byte[] bytes = GameCore2.readBytes(reader, GameCore2.sizeOf(reader));
    reader.data = null;
    GameCore2.setBitBuffer(bytes);
    int cols = GameCore2.readBits(8);
    int rows = GameCore2.readBits(8);
    int animCount = GameCore2.readBits(8);
    int tileBits = GameCore2.readBits(8);
    int options = GameCore2.readBits(8);
    layerInfo[(base + 6)] = GameCore2.readBits(8);
    layerInfo[(base + 7)] = GameCore2.readBits(8);
    // tile size stored as a power of two
    if ((options & 0x1) != 0)
    {
      layerInfo[(base + 6)] = 1 << layerInfo[(base + 6)];
      layerInfo[(base + 7)] = 1 << layerInfo[(base + 7)];
    }
    if ((options & 0x2) != 0)
    {
      int paletteRes = GameCore2.readBits(16);
      layerInfo[(base + 16)] = paletteRes;
      byte[] palette = readPalette(paletteRes);
      // The main sheet is recolored with the palette; a second, variant sheet is made only for
      // layers with flag 0x2 and a variant other than -1.
      sheetSprites[(layer * 2)] = GameCore2.patchTileSet(sheet, palette, -1);
      if (((layerInfo[base] & 0x2) != 0) && (variant != -1))
        sheetSprites[(layer * 2 + 1)] = GameCore2.patchTileSet(sheet, palette, variant);
    }
    else
    {
      layerInfo[(base + 16)] = -1;
      sheetSprites[(layer * 2)] = sheet;
      if (((layerInfo[base] & 0x2) != 0) && (variant != -1))
        sheetSprites[(layer * 2 + 1)] = GameCore2.patchTileSet(sheet, GameCore2.extractBytes(sheet.baseId), variant);
    }
    // Option 0x4 adds an 8-bit entry command and option 0x10 an 8-bit music id.
    if ((options & 0x4) != 0)
      entryCommand = GameCore2.readBits(8);
    else
      entryCommand = -1;
    if ((options & 0x10) != 0)
      mapMusic = GameCore2.readBits(8);
    else
      mapMusic = -1;
    layerInfo[(base + 17)] = 0;
    layerInfo[(base + 1)] = cols;
    layerInfo[(base + 2)] = rows;
    layerInfo[(base + 3)] = cols * rows;
    layerInfo[(base + 4)] = cols * layerInfo[(base + 6)];
    layerInfo[(base + 5)] = rows * layerInfo[(base + 7)];
    layers[layer] = new GridLayer(layerInfo[(base + 1)], layerInfo[(base + 2)], sheetSprites[(layer * 2)], layerInfo[(base + 6)], layerInfo[(base + 7)]);
    layerInfo[(base + 10)] = 0;
    layerInfo[(base + 11)] = 0;
    // The view starts at the full map size, so the scroll limits begin at 0 until setViewport
    // narrows it.
    setViewport(layer, layerInfo[(base + 4)], layerInfo[(base + 5)]);
    if ((layerInfo[base] & 0x2) != 0)
      attrGrid = new byte[layerInfo[(base + 3)]];
    if (animCount > 0)
    {
      layerInfo[base] |= 4;
      // Sheet columns, used by drawVisibleCells to find a tile's source cell.
      layerInfo[(base + 14)] = sheetSprites[(layer * 2)].frames[0].getWidth() / layerInfo[(base + 6)];
      int sheetRows = sheetSprites[(layer * 2)].frames[0].getHeight() / layerInfo[(base + 7)];
      int animWidth = (animCount + 1) * layerInfo[(base + 6)];
      int animHeight = layerInfo[(base + 7)];
      layerInfo[(base + 15)] = animWidth / layerInfo[(base + 6)];
      for (int row = 0; row < layerInfo[(base + 2)]; row++)
      {
        for (int col = 0; col < layerInfo[(base + 1)]; col++)
        {
          int tile = GameCore2.readBits(tileBits);
          int tileFlags = GameCore2.readBits(3);
          int flip = 0;
          if ((tile != 0) && ((tileFlags & 0x3) != 0))
          {
            if ((tileFlags & 0x1) != 0)
              flip |= 2;
            if ((tileFlags & 0x2) != 0)
              flip |= 1;
          }
          // Flag bit 2 marks a cell whose tile is also kept in attrGrid: the layer gets only the
          // low 6 bits, and attrGrid gets the transform above them.
          if ((tileFlags & 0x4) == 0)
            GameCore2.setTile(layers[layer], col, row, tile, flip);
          else
            GameCore2.setTile(layers[layer], col, row, tile & 0x3F, flip);
          if ((layerInfo[base] & 0x2) != 0)
            attrGrid[(attrIdx++)] = (tileFlags & 0x4) != 0 ? (byte) (flip << 6 | tile & 0x3F) : (byte) 0;
        }
      }
    }
    else
    {
      layerInfo[base] &= -5;
      for (int row = 0; row < layerInfo[(base + 2)]; row++)
      {
        for (int col = 0; col < layerInfo[(base + 1)]; col++)
        {
          int tile = GameCore2.readBits(tileBits);
          GameCore2.setTile(layers[layer], col, row, tile, 0);
          if ((layerInfo[base] & 0x2) != 0)
            attrGrid[(attrIdx++)] = 0;
        }
      }
    }
    // collision records follow the bit-packed tile data at the next byte boundary
    if ((layerInfo[base] & 0x1) != 0)
    {
      int pos = GameCore2.bitPosition + 7 >> 3;
      collisionCount = bytes[(pos++)] & 0xFF;
      collisionRecords = new short[collisionCount * 5];
      int recNum = 0;
      int recIdx = 0;
      while (recNum < collisionCount)
      {
        // Headers and positions are big-endian, unlike the little-endian resource readers; x and y
        // are doubled, and x1 and y1 add a doubled size byte, so x 0x10 with width 8 gives 32 to
        // 48.
        int header = (bytes[(pos++)] & 0xFF) << 8 | bytes[(pos++)] & 0xFF;
        collisionRecords[recIdx] = (short) header;
        collisionRecords[(recIdx + 1)] = (short) (((bytes[pos] & 0xFF) << 8 | bytes[(pos + 1)] & 0xFF) << 1);
        pos += 2;
        collisionRecords[(recIdx + 2)] = (short) (((bytes[pos] & 0xFF) << 8 | bytes[(pos + 1)] & 0xFF) << 1);
        pos += 2;
        collisionRecords[(recIdx + 3)] = (short) (collisionRecords[(recIdx + 1)] + ((bytes[(pos++)] & 0xFF) << 1));
        collisionRecords[(recIdx + 4)] = (short) (collisionRecords[(recIdx + 2)] + ((bytes[(pos++)] & 0xFF) << 1));
        recNum++;
        recIdx += 5;
      }
    }
    GameCore2.setBitBuffer(null);
    return true;
  }

  /**
   * Subtracts the layer's scroll position to turn a map x into a screen x.
   */
  public static int toScreenX(int layer, int x)
  {
    return x - layerInfo[(34 * layer + 10)];
  }

  public static int toScreenY(int layer, int y)
  {
    return y - layerInfo[(34 * layer + 11)];
  }

  /**
   * Drops the fraction before subtracting: 18.5 px with scroll 10 gives 8 << 8.
   */
  public static int toScreenXFixed(int layer, int x)
  {
    return (x >> 8) - layerInfo[(34 * layer + 10)] << 8;
  }

  public static int toScreenYFixed(int layer, int y)
  {
    return (y >> 8) - layerInfo[(34 * layer + 11)] << 8;
  }

  public static void applyPalette(int layer)
  {
    if (layerInfo[(34 * layer + 16)] == -1)
    {
      return;
    }
  }

  /**
   * Rebuilds a layer saved by packLayer, using the sizes and scroll still in layerInfo, and sets
   * every tile with transform 0. savedTiles is released afterwards, so it can be restored only
   * once.
   */
  public static void restoreLayer(int layer, FrameSequence sheet, FrameSequence attrSheet)
  {
    int cursor = 0;
    int base = 34 * layer;
    sheetSprites[(layer * 2)] = sheet;
    sheetSprites[(layer * 2 + 1)] = attrSheet;
    layers[layer] = new GridLayer(layerInfo[(base + 1)], layerInfo[(base + 2)], sheetSprites[(layer * 2)], layerInfo[(base + 6)], layerInfo[(base + 7)]);
    GameCore2.scrollView(layers[layer], layerInfo[(base + 10)], layerInfo[(base + 11)], layerInfo[(base + 12)], layerInfo[(base + 13)]);
    for (int row = 0; row < layerInfo[(base + 2)]; row++)
    {
      for (int col = 0; col < layerInfo[(base + 1)]; col++)
      {
        GameCore2.setTile(layers[layer], col, row, savedTiles[(cursor++)], 0);
      }
    }
    savedTiles = null;
    applyPalette(layer);
  }

  /**
   * Finds records of one type (header & 0xE000) whose rectangle overlaps the inclusive fixed-point
   * box. With out null it returns the first matching record number or -1; otherwise it fills out
   * up to its length and returns the count.
   */
  public static int findRecords(int type, int[] out, int left, int top, int right, int bottom)
  {
    int leftTile = left >> 8;
    int rightTile = right >> 8;
    int topTile = top >> 8;
    int bottomTile = bottom >> 8;
    int count = 0;
    int ptr = 0;
    int recNum = 0;
    while (recNum < collisionCount)
    {
      if ((collisionRecords[ptr] & 0xE000) != type)
      {
        ptr += 5;
        recNum++;
        continue;
      }
      ptr++;
      short rx0 = collisionRecords[(ptr++)];
      short ry0 = collisionRecords[(ptr++)];
      short rx1 = collisionRecords[(ptr++)];
      short ry1 = collisionRecords[(ptr++)];
      if ((rightTile >= rx0) && (bottomTile >= ry0) && (leftTile <= rx1) && (topTile <= ry1))
      {
        if (out == null)
          return recNum;
        if (count >= out.length)
          return count;
        out[(count++)] = recNum;
      }
      recNum++;
    }
    if (out == null)
      return -1;
    return count;
  }

  /**
   * Sets the scroll; when topLeft is false the view is centered on x, y, so a 240 px view at x 500
   * starts at 380. Clamping keeps it between 0 and the limits setViewport stored.
   */
  public static void scrollTo(int layer, int x, int y, boolean topLeft, boolean clamp)
  {
    int base = 34 * layer;
    layerInfo[(base + 10)] = x;
    layerInfo[(base + 11)] = y;
    if (!topLeft)
    {
      layerInfo[(base + 10)] -= layerInfo[(base + 12)] >> 1;
      layerInfo[(base + 11)] -= layerInfo[(base + 13)] >> 1;
    }
    if (clamp)
    {
      if (layerInfo[(base + 10)] < 0)
        layerInfo[(base + 10)] = 0;
      else if (layerInfo[(base + 10)] > layerInfo[(base + 8)])
        layerInfo[(base + 10)] = layerInfo[(base + 8)];
      if (layerInfo[(base + 11)] < 0)
        layerInfo[(base + 11)] = 0;
      else if (layerInfo[(base + 11)] > layerInfo[(base + 9)])
        layerInfo[(base + 11)] = layerInfo[(base + 9)];
    }
    GameCore2.scrollView(layers[layer], layerInfo[(base + 10)], layerInfo[(base + 11)], layerInfo[(base + 12)], layerInfo[(base + 13)]);
  }

  /**
   * Writes one cell under a fixed-point point; an index outside the grid is ignored.
   */
  public static void setCollisionAt(int layer, int px, int py, byte value)
  {
    int base = 34 * layer;
    int index = (py >> 8) / layerInfo[(base + 7)] * layerInfo[(base + 1)] + (px >> 8) / layerInfo[(base + 6)];
    if ((index >= 0) && (index < layerInfo[(base + 3)]))
      collisionGrid[index] = value;
  }

  public static void setLayerCell(int layer, int x, int y)
  {
    GameCore2.setViewOrigin(layers[layer], x, y);
  }

  /**
   * Clamps the view to the map size and stores how far it can scroll: a 640 px map with a 240 px
   * view gives a limit of 400.
   */
  public static void setViewport(int layer, int width, int height)
  {
    int base = 34 * layer;
    if (width > layerInfo[(base + 4)])
      width = layerInfo[(base + 4)];
    if (height > layerInfo[(base + 5)])
      height = layerInfo[(base + 5)];
    layerInfo[(base + 12)] = width;
    layerInfo[(base + 13)] = height;
    layerInfo[(base + 8)] = (layerInfo[(base + 4)] - layerInfo[(base + 12)]);
    layerInfo[(base + 9)] = (layerInfo[(base + 5)] - layerInfo[(base + 13)]);
  }

  /**
   * Debug view of collisionGrid: kind 1 cells are filled, kinds 2 and 3 are outlined 1 px inside
   * the cell in their own colors, and kind 0 is not drawn.
   */
  public static void drawCollisionDebug(int layer, Graphics graphics, int x, int y)
  {
    if (collisionGrid == null)
      return;
    int base = 34 * layer;
    int cellIdx = 0;
    int kind = 0;
    int cellStepX = layerInfo[(base + 6)];

    int cellStepY = layerInfo[(base + 7)];

    int rowY = 0;
    int rowIdx = 0;
    while (rowIdx < layerInfo[(base + 2)])
    {
      int colX = 0;
      int colIdx = 0;
      while (colIdx < layerInfo[(base + 1)])
      {
        kind = collisionGrid[(cellIdx++)] & 0x3;

        if (kind == 1)
        {
          graphics.setColor(4414459);

          graphics.fillRect(colX - layerInfo[(base + 10)] + x, rowY - layerInfo[(base + 11)] + y, cellStepX, cellStepY);
        }
        else if (kind == 2)
        {
          graphics.setColor(65280);

          graphics.drawRect(colX - layerInfo[(base + 10)] + x + 1, rowY - layerInfo[(base + 11)] + y + 1, cellStepX - 2, cellStepY - 2);
        }
        else if (kind == 3)
        {
          graphics.setColor(255);

          graphics.drawRect(colX - layerInfo[(base + 10)] + x + 1, rowY - layerInfo[(base + 11)] + y + 1, cellStepX - 2, cellStepY - 2);
        }
        colIdx++;
        colX += cellStepX;
      }
      rowIdx++;
      rowY += cellStepY;
    }
  }

  public static void drawRulesDebug(int layer, Graphics graphics, int x, int y)
  {
    int recIdx = 0;
    int[] colors = {16711680, 65280, 16591331, 16776960, 16711935, 65535, 5592405, 5247136
    };
    int ruleIdx = 0;
    if ((collisionRecords == null) || (collisionCount <= 0))
    {
      return;
    }
    int base = 34 * layer;
    while (ruleIdx < collisionCount)
    {
      int typeBits = collisionRecords[(recIdx++)] & 0xE000;
      short rx0 = collisionRecords[(recIdx++)];
      short ry0 = collisionRecords[(recIdx++)];
      short rx1 = collisionRecords[(recIdx++)];
      short ry1 = collisionRecords[(recIdx++)];
      // Colors come from the record type mod 6, so types 6 and 7 reuse the colors of types 0 and
      // 1.
      graphics.setColor(colors[((typeBits >> 13) % 6)]);

      graphics.drawRect(rx0 - layerInfo[(base + 10)] + x, ry0 - layerInfo[(base + 11)] + y, rx1 - rx0 - 1, ry1 - ry0 - 1);

      ruleIdx++;
    }
  }

  /**
   * A tag of -1 marks an empty slot; isCached also needs a non-null value.
   */
  public static void initCache(int size)
  {
    cacheTags = new short[size];
    cacheValues = new Object[size];
    for (int slot = 0; slot < size; slot++)
    {
      cacheTags[slot] = -1;
      cacheValues[slot] = null;
    }
  }

  public static void clearCache(int slot)
  {
    cacheTags[slot] = -1;
    cacheValues[slot] = null;
  }

  public static void releaseCache()
  {
    cacheTags = null;
    if (cacheValues != null)
    {
      for (int slot = 0; slot < cacheValues.length; slot++)
      {
        cacheValues[slot] = null;
      }

    }

    cacheValues = null;
  }

  public static Object getCached(int slot)
  {
    return cacheValues[slot];
  }

  /**
   * A hit depends on slot and kind only; the id byte in the tag is not compared.
   */
  public static boolean isCached(int slot, int kind)
  {
    return ((cacheTags[slot] & 0xFF00) >> 8 == kind) && (cacheValues[slot] != null);
  }

  public static byte[] readBytes(int id)
  {
    ByteSource reader = GameCore2.loadChunk(id);
    byte[] bytes = GameCore2.readBytes(reader, GameCore2.sizeOf(reader));
    reader.data = null;
    return bytes;
  }

  /**
   * After GameCore2.readInt, reads a little-endian 32-bit length from the next four bytes, then
   * that many bytes.
   */
  public static byte[] readLengthPrefixed(int id)
  {
    ByteSource reader = GameCore2.loadChunk(id);
    GameCore2.readInt(reader);
    byte[] bytes = GameCore2.readBytes(reader, (reader.data[(reader.position++)] & 0xFF) + ((reader.data[(reader.position++)] & 0xFF) << 8) + ((reader.data[(reader.position++)] & 0xFF) << 16) + ((reader.data[(reader.position++)] & 0xFF) << 24));

    reader.data = null;
    return bytes;
  }

  /**
   * Drops the first 7 bytes of the chunk and returns the rest.
   */
  public static byte[] readSkipped(int id)
  {
    ByteSource reader = GameCore2.loadChunk(id);
    for (int skip = 0; skip < 7; skip++)
    {
      reader.position++;
    }

    byte[] bytes = GameCore2.readBytes(reader, GameCore2.sizeOf(reader) - 7);

    reader.data = null;
    return bytes;
  }

  public static FrameSequence loadSprite(int id, int extraCount)
  {
    return GameCore2.loadImageSet(id, extraCount);
  }

  /**
   * After GameCore2.readInt, reads a little-endian count and then that many little-endian 32-bit
   * values.
   */
  public static int[] readIntArray(int id)
  {
    ByteSource reader = GameCore2.loadChunk(id);
    GameCore2.readInt(reader);
    int count = (reader.data[(reader.position++)] & 0xFF) + ((reader.data[(reader.position++)] & 0xFF) << 8) + ((reader.data[(reader.position++)] & 0xFF) << 16) + ((reader.data[(reader.position++)] & 0xFF) << 24);

    int[] values = new int[count];
    for (int idx = 0; idx < count; idx++)
    {
      values[idx] = (reader.data[(reader.position++)] & 0xFF);
      values[idx] += ((reader.data[(reader.position++)] & 0xFF) << 8);

      values[idx] += ((reader.data[(reader.position++)] & 0xFF) << 16);

      values[idx] += ((reader.data[(reader.position++)] & 0xFF) << 24);
    }
    reader.data = null;
    return values;
  }

  /**
   * Turns 16 RGB triples into 48 palette bytes through writeRgb; entry 0 is passed without the
   * alpha bits that the other entries carry.
   */
  public static byte[] readPalette(int id)
  {
    ByteSource reader = GameCore2.loadChunk(id);
    GameCore2.readInt(reader);
    byte[] rgb = GameCore2.readBytes(reader, 48);
    byte[] palette = new byte[48];
    int first = 0xFF000000 | (rgb[0] & 0xFF) << 16 | (rgb[1] & 0xFF) << 8 | rgb[2] & 0xFF;
    GameCore2.writeRgb(palette, 0, first & 0xFFFFFF);
    for (int slot = 1; slot < 16; slot++)
    {
      int color = 0xFF000000 | (rgb[slot * 3] & 0xFF) << 16 | (rgb[(slot * 3 + 1)] & 0xFF) << 8 | rgb[(slot * 3 + 2)] & 0xFF;

      GameCore2.writeRgb(palette, slot, color);
    }
    reader.data = null;
    return palette;
  }

  public static ByteSource openResource(int id)
  {
    return GameCore2.loadChunk(id);
  }

  /**
   * Loads by kind on a miss: 7 palette, 0 image set, 1 readSkipped bytes, 2 raw bytes, 6 the open
   * chunk; other kinds leave the slot value as it was but still tag it. Because hits ignore the
   * id, a slot that already holds the same kind returns its stored value for a different id.
   */
  public static Object getOrLoadCached(int slot, int id, int kind)
  {
    if (isCached(slot, kind))
    {
      return cacheValues[slot];
    }
    switch (kind)
    {
    case 7:
      cacheValues[slot] = readPalette(id);
      break;
    case 0:
      cacheValues[slot] = GameCore2.loadImageSet(id, 0);
      break;
    case 1:
      cacheValues[slot] = readSkipped(id);
      break;
    case 2:
      cacheValues[slot] = readBytes(id);
      break;
    case 6:
      cacheValues[slot] = GameCore2.loadChunk(id);

      break;
    }
    cacheTags[slot] = (short) (kind << 8 | id & 0xFF);
    return cacheValues[slot];
  }

  /**
   * After GameCore2.readInt, reads a little-endian count and then that many little-endian 16-bit
   * values.
   */
  public static short[] readShortArray(int id)
  {
    ByteSource reader = GameCore2.loadChunk(id);
    GameCore2.readInt(reader);
    int count = (reader.data[(reader.position++)] & 0xFF) + ((reader.data[(reader.position++)] & 0xFF) << 8) + ((reader.data[(reader.position++)] & 0xFF) << 16) + ((reader.data[(reader.position++)] & 0xFF) << 24);

    short[] values = new short[count];
    for (int idx = 0; idx < count; idx++)
    {
      values[idx] = ((short) (reader.data[(reader.position++)] & 0xFF));
      values[idx] = ((short) (values[idx] + ((reader.data[(reader.position++)] & 0xFF) << 8)));
    }
    reader.data = null;
    return values;
  }

  /**
   * Tags the slot with the id byte 0xFF, so isCached matches it on kind alone.
   */
  public static void putCached(int slot, int kind, Object value)
  {
    cacheTags[slot] = (short) (kind << 8 | 0xFF);
    cacheValues[slot] = value;
  }

  /**
   * Byte 0 selects the format. 0 copies the bytes after it into an array of length + 1 ending in
   * 0. Otherwise byte 0 is the size of a symbol table at byte 4, byte 1 a bit width, bytes 2 and 3
   * a big-endian symbol count, and the bit stream starts after the table. decodeChars reads the
   * same format into chars.
   */
  public static byte[] decodeBytes(byte[] encoded, int length)
  {
    int pos = 0;
    int dataStart = 4;
    byte[] out = null;
    byte mode = encoded[(pos++)];
    if (mode == 0)
    {
      out = new byte[length + 1];
      for (int idx = 0; idx < length - 1; idx++)
      {
        out[idx] = encoded[(pos++)];
      }

      out[length] = 0;
      return out;
    }

    byte mode2 = encoded[(pos++)];
    int count = ((encoded[(pos++)] & 0xFF) << 8) + (encoded[(pos++)] & 0xFF);

    out = new byte[count + 1];
    GameCore2.setBitBuffer(encoded);
    GameCore2.bitPosition = (dataStart + mode << 3);
    int outIdx;
    for (outIdx = 0; outIdx < count; outIdx++)
    {
      // With width 3, bits 1 010 pick entry 2; bits 0 1 pick entry 0, 0 0 1 entry 1, and 0 0 0 0
      // entry 3, since the run stops at the width.
      if (GameCore2.readBits(1) == 0)
      {
        int zeroRun;
        for (zeroRun = 0; (zeroRun < mode2) && (GameCore2.readBits(1) == 0); zeroRun++)
        {
        }

        out[outIdx] = encoded[(dataStart + zeroRun)];
      }
      else
      {
        out[outIdx] = encoded[(dataStart + GameCore2.readBits(mode2))];
      }

    }

    // The trailing 0 is the terminator splitLines looks for.
    out[outIdx] = 0;
    GameCore2.setBitBuffer(null);
    return out;
  }

  public static char[] decodeChars(byte[] bytes, int length)
  {
    int pos = 0;
    int dataStart = 4;
    char[] chars = null;
    byte mode = bytes[(pos++)];
    if (mode == 0)
    {
      chars = new char[length + 1];
      for (int idx = 0; idx < length - 1; idx++)
      {
        chars[idx] = (char) (bytes[(pos++)] & 0xFF);
      }

      chars[length] = '\0';
      return chars;
    }

    byte mode2 = bytes[(pos++)];
    int count = ((bytes[(pos++)] & 0xFF) << 8) + (bytes[(pos++)] & 0xFF);

    chars = new char[count + 1];

    GameCore2.setBitBuffer(bytes);

    GameCore2.bitPosition = (dataStart + mode << 3);

    int outIdx;
    for (outIdx = 0; outIdx < count; outIdx++)
    {
      if (GameCore2.readBits(1) == 0)
      {
        int zeroRun;
        for (zeroRun = 0; (zeroRun < mode2) && (GameCore2.readBits(1) == 0); zeroRun++)
        {
        }

        chars[outIdx] = (char) (bytes[(dataStart + zeroRun)] & 0xFF);
      }
      else
      {
        chars[outIdx] = (char) (bytes[(dataStart + GameCore2.readBits(mode2))] & 0xFF);
      }

    }

    chars[outIdx] = '\0';
    return chars;
  }

  /**
   * Passes straight to Graphics.drawRegion so callers share one signature for sheet regions.
   */
  public static final void drawRegionImage(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor)
  {
    graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
  }
}
