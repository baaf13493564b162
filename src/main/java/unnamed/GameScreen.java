/*
 * Provides the static screen services of the game: a paged text box that can pose a question with
 * two answers, bitmap-number and wrapped-text drawing, tile-map layers with scrolling, a per-tile
 * value grid built from map entities, and chunk loaders. Text flows from loadText, which decodes a
 * chunk into textData and indexes it in lineRanges, to drawPage, which counts pages when given a
 * null Graphics and draws one page otherwise. The box runs on openPanel followed by repeated
 * update, handleKey and paint calls, which share the state, styleBits, charsShown, lineCount and
 * dirtyFlags fields. Map data flows from initArrays to loadLayer, which fills layerParams,
 * tileLayers, tileImages, tileCodes and entityData. buildVisibility then derives tileVisibility
 * from the entities.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All members are static, so only one text box and one set of layers exist at a time. loadFont
 * must run before any text or number drawing, and initArrays must run before loadLayer.
 */
final class GameScreen implements GameConfig, GameText {
   /**
    * Only ever reset to 0, when update closes the box.
    */
   private static int scrollTimer;
   static int textStart;
   /**
    * Index of the page currently shown. handleKey advances it, and update compares it with
    * lineCount, which holds the page total.
    */
   private static int charsShown;
   static int highlightIndex;
   static int boxHeight;
   private static int boxWidth;
   /**
    * Bit 0 asks paint to redraw the page text, and paint clears the bit once it has drawn.
    */
   static int dirtyFlags;
   /**
    * When not -1, drawPage shows only this one line. update sets it after a choice so that a
    * single follow-up line is shown.
    */
   private static int indentOverride;
   /**
    * Page count from drawPage with a null Graphics. It is -1 when the question step has run past
    * the options.
    */
   private static int lineCount;
   /**
    * Question state: bits 0-7 hold the option count, bits 8-15 the current step, bits 16-23 the
    * selected answer (0 left, 1 right), and bit 24 switches off header parsing.
    */
   static int styleBits;
   /**
    * Read in state 32: 1 closes the box, 2 moves to the next step, 3 and 4 show one follow-up
    * line, and 5 moves to state 35.
    */
   static int pendingAction;
   /**
    * update acts only on states 30 (load), 32 (wait for pendingAction), 33 (paging) and 34
    * (close). It sets 31 after loading.
    */
   static int state;
   private static int lineSpacing;
   static int lineHeight;
   /**
    * Glyph strip used by drawNumber, made of 6x8 cells that start at character 33.
    */
   private static ImageSet fontSet;
   private static ImageSet spareSet;
   /**
    * Holds the digits written by drawNumber, least significant first, and fillPlaceholders reads
    * them back. Ten chars hold any positive int.
    */
   static char[] charBuffer;
   /**
    * One int per text line: the length in the high 16 bits and the start offset in textData in the
    * low 16 bits.
    */
   static int[] lineRanges;
   static char[] textData;
   public static DialogBox dialog = null;
   public static int screenHeight;
   /**
    * originX and originY are added to every coordinate drawn by this class and subtracted again
    * from the x values it returns.
    */
   public static int originX;
   public static int originY;
   public static int screenWidth;
   static int cursorColumn;
   static int cursorRow;
   /**
    * A bit set built by setKey. handleKey compares the whole value, so a flag has effect only when
    * no other bit is set.
    */
   public static byte keyFlags;
   /**
    * Optional byte read from a layer header when option bit 4 is set, and -1 when it is absent.
    * animationIndex works the same way with option bit 16.
    */
   public static int overlayIndex;
   /**
    * One byte per tile of layer 0. The low 2 bits hold a class from 0 to 3, and class-2 tiles
    * carry an id in the upper bits.
    */
   public static byte[] tileVisibility;
   /**
    * Two sets per layer: the even slot holds the plain or palette-patched tiles, and the odd slot
    * a tinted copy.
    */
   public static ImageSet[] tileImages;
   public static int animationIndex;
   public static int entityCount;
   public static TileLayer[] tileLayers;
   /**
    * One byte per cell of a layer with flag 2. A value of 0 means no overlay tile; otherwise the
    * low 6 bits hold a 1-based tile number and the top 2 bits hold flip flags.
    */
   private static byte[] tileCodes;
   // Blocks of 34 ints per layer: [0] flags, [1]/[2] size in tiles, [3] tile count,
   // [4]/[5] size in pixels, [6]/[7] tile size, [8]/[9] scroll limits,
   // [10]/[11] scroll position, [12]/[13] view size, [14] tiles per image row
   public static int[] layerParams;
   /**
    * Packs the matched entity's record number in the high 16 bits and its code in the low 16 bits.
    * stairIndex and portalIndex hold only the code.
    */
   public static int doorIndex;
   public static int stairIndex;
   /**
    * Five shorts per entity: a header (kind in the top 3 bits, a flag in bit 12, the code in the
    * low 13 bits), then left, top, right and bottom in pixels.
    */
   public static short[] entityData;
   public static int portalIndex;

   /**
    * When g is null, counts the pages the text needs and returns that count. When g is given,
    * draws page number page at x p and y ox and returns the y below the last row drawn. Rows wrap
    * at boxWidth - 4, where a space counts 2 pixels and any other character
    * Fonts.defaultCharWidth, and three rows make a page.
    */
   private static int drawPage(Graphics g, int p, int ox, int page) {
      int optionCount = 0;
      int step = 0;
      int selection = 0;
      int lineSpan;
      int firstLine;
      // an "@z" header marks a question with selectable answers
      if ((styleBits & 16777216) == 0 && lineRanges[0] >> 16 >= 7 && textData[0] == '@' && (textData[1] | 32) == 122) {
         int introLines = (textData[2] | 32) - 97;
         int answerLines = (textData[3] | 32) - 97;
         lineSpan = (textData[4] | 32) - 97;
         optionCount = (textData[5] | 32) - 97;
         step = styleBits >> 8 & 255;
         selection = styleBits >> 16 & 255;
         if (step == 0) {
            firstLine = introLines + 3 + answerLines;
            styleBits = 65536 | optionCount;
         } else {
            if (step > optionCount) {
               return -1;
            }

            // Each later step starts one line further on, after the step-0 span. Its span comes
            // from the header letter at position 6 + step, or is 1 when the header is too short to
            // hold one.
            firstLine = lineSpan + 3 + introLines + answerLines + (step - 1);
            if (step + 6 >= lineRanges[0] >> 16) {
               lineSpan = 1;
            } else {
               lineSpan = (textData[step + 6] | 32) - 97;
            }
         }
      } else if (indentOverride == -1) {
         firstLine = 0;
         lineSpan = -1;
      } else {
         firstLine = indentOverride;
         lineSpan = 1;
      }

      int maxWidth = boxWidth - 4;
      int drawY = ox;
      boolean pageEnded = false;
      int line = firstLine;
      int lastLine = lineSpan == -1 ? -1 : firstLine + lineSpan - 1;
      int pageIndex = 0;
      boolean overflow = false;
      int rowInPage = 0;

      do {
         int len = lineRanges[line] >> 16;
         int start = lineRanges[line] & '\uffff';
         int pos = 0;
         int lastBreak = 0;

         rows:
         while(pos < len) {
            pageEnded = false;
            int width = 0;
            int i = pos;

            while(true) {
               if (i < len) {
                  // An '@' followed by a letter at the top of a page sets highlightIndex and takes
                  // no width. Anywhere else it sets overflow, which ends the page without drawing,
                  // so the same row is laid out again as the first row of the next page.
                  if (textData[start + i] == '@') {
                     ++i;
                     if (width < maxWidth) {
                        if (rowInPage == 0) {
                           highlightIndex = (textData[start + i] | 32) - 97;
                           ++i;
                           continue;
                        }

                        overflow = true;
                     }
                  } else {
                     int charWidth;
                     if (textData[start + i] == ' ') {
                        charWidth = 2;
                        // lastBreak marks the character just before the space, so a wrapped row
                        // ends on a word boundary.
                        lastBreak = i - 1;
                     } else {
                        charWidth = Fonts.defaultCharWidth;
                     }

                     if (width + charWidth < maxWidth) {
                        width += charWidth;
                        ++i;
                        continue;
                     }
                  }
               }

               if (i >= len) {
                  lastBreak = len - 1;
               }

               if (!overflow) {
                  if (g != null && pageIndex == page) {
                     drawChars(g, textData, start + pos, lastBreak - pos + 1, p, drawY);
                     drawY += lineHeight + lineSpacing;
                  }

                  // lastBreak + 1 is the space itself, so + 2 resumes at the next word.
                  pos = lastBreak + 2;
               }

               // A page ends after three rows or on an overflow. Either way pageIndex goes up and
               // rowInPage starts again at 0.
               if (++rowInPage < 3 && !overflow) {
                  continue rows;
               }

               rowInPage = 0;
               overflow = false;
               ++pageIndex;
               pageEnded = true;
               // When drawing, stop once past the requested page. When counting, keep going to the
               // end of the text.
               if (g != null && pageIndex > page) {
                  break;
               }

               continue rows;
            }

            break;
         }

         if (g != null && pageIndex > page) {
            break;
         }

         ++line;
      } while(lastLine == -1 && line < lineRanges.length || lastLine != -1 && line <= lastLine);

      // A part-filled last page still counts. With 4 rows, row 4 leaves pageEnded false, so the
      // total is 2. With exactly 3 rows the third row already ended the page, so the total stays
      // 1.
      if (!pageEnded) {
         ++pageIndex;
      }

      int result = g == null ? pageIndex : drawY;
      if (g != null && optionCount != 0 && step > 0 && charsShown >= lineCount - 1) {
         p -= 2;
         if (selection == 0) {
            drawVBar(g, p + 16, result, 6, 1, 16711680);
         }

         drawChars(g, textData, lineRanges[1] & '\uffff', lineRanges[1] >> 16, p + 16 + 6, result);
         int answerWidth = measureLine(2);
         if (selection == 1) {
            drawVBar(g, p + boxWidth - 16 - (answerWidth << 1) - 6, result, 6, 1, 16711680);
         }

         drawChars(g, textData, lineRanges[2] & '\uffff', lineRanges[2] >> 16, p + boxWidth - 16 - (answerWidth << 1), result);
      }

      return result;
   }

   /**
    * Arms the text box so that the next update call, in state 30, loads the text at textIndex. It
    * also resets indentOverride to show every line and clears the highlight.
    */
   static void openPanel(int textIndex, int p, int width) {
      boxWidth = width;
      indentOverride = -1;
      textStart = textIndex;
      state = 30;
      dirtyFlags = 0;
      highlightIndex = -1;
   }

   /**
    * Three text rows plus 4 pixels of padding, so lineHeight 10 with lineSpacing 1 gives 37.
    * loadFont must have set lineHeight first.
    */
   static void computeBoxHeight() {
      boxHeight = 4 + (lineHeight + lineSpacing) * 3;
   }

   /**
    * Acts only in state 33. Each change sets dirty bit 0 so the next paint redraws the page.
    */
   public static void handleKey(int key) {
      if (state == 33) {
         // && binds tighter than ||. keyFlags 8 advances only while styleBits is 0, but
         // keyFlags 1 and keys -6 and -7 always advance the page.
         if (styleBits == 0 && keyFlags == 8 || keyFlags == 1 || key == -6 || key == -7) {
            ++charsShown;
            dirtyFlags |= 1;
         } else {
            // With bit 24 set there are no answers to choose. keyFlags 16 selects answer 0 by
            // clearing bits 16 and up, and 32 selects answer 1.
            if (styleBits != 16777216 && keyFlags == 16) {
               styleBits &= '\uffff';
               dirtyFlags |= 1;
               return;
            }

            if (styleBits != 16777216 && keyFlags == 32) {
               styleBits = 65536 | styleBits & '\uffff';
               dirtyFlags |= 1;
               return;
            }
         }

      }
   }

   /**
    * Advances the text-box state machine by one step. Returns true only on the call that closes
    * the box in state 34.
    */
   public static boolean update() {
      switch(state) {
      case 30:
         // Loads and indexes the text, then counts its pages with a null Graphics before anything
         // is drawn.
         loadText(textStart);
         styleBits = 0;
         lineCount = drawPage((Graphics)null, 0, 0, 0);
         charsShown = 0;
         dirtyFlags |= 1;
         state = 31;
         break;
      case 32:
         // Waits until pendingAction has been set, which these methods never do themselves.
         if (pendingAction == 0) {
            return false;
         }

         int optionCount = styleBits & 255;
         int step = styleBits >> 8 & 255;
         // Reads the header letters again, so state 32 expects a question header in textData.
         int introLines = (textData[2] | 32) - 97;
         int answerLines = (textData[3] | 32) - 97;
         if (pendingAction == 1) {
            state = 34;
            return false;
         }

         if (pendingAction == 5) {
            state = 35;
            return false;
         }

         // Action 2 moves to the next step, keeps the option count and selects answer 1 (bit 16).
         if (pendingAction == 2) {
            ++step;
            styleBits = 65536 | (step & 255) << 8 | optionCount & 255;
         } else {
            styleBits = 16777216;
            if (pendingAction == 3 && introLines != 0) {
               indentOverride = 3;
            } else if (pendingAction == 4 && answerLines != 0) {
               indentOverride = introLines + 3;
            }
         }

         // The new text is paged again from page 0, and pendingAction is consumed.
         lineCount = drawPage((Graphics)null, 0, 0, 0);
         charsShown = 0;
         dirtyFlags |= 1;
         state = 33;
         pendingAction = 0;
         break;
      case 33:
         // Stays here until the reader has paged past the last page, that is until charsShown
         // reaches lineCount.
         if (charsShown < lineCount) {
            return false;
         }

         int options;
         // With options, step 0 moves straight on to step 1 and pages again, and later steps wait
         // in state 32 for a choice. Without options, or once step exceeds the option count, the
         // box closes.
         if ((options = styleBits & 255) != 0) {
            int current = styleBits >> 8 & 255;
            if (current <= options) {
               if (current == 0) {
                  ++current;
                  styleBits = 65536 | (current & 255) << 8 | options & 255;
                  lineCount = drawPage((Graphics)null, 0, 0, 0);
                  charsShown = 0;
                  dirtyFlags |= 1;
                  return false;
               }

               state = 32;
               return false;
            }
         }

         state = 34;
         break;
      case 34:
         // Drops the text and its line index so the next openPanel starts fresh.
         clearText();
         scrollTimer = 0;
         dirtyFlags = 0;
         return true;
      default:
         break;
      }

      return false;
   }

   /**
    * Clears and frames the box, except in state 33 when nothing has changed. Redraws the page text
    * at x 2, y oy + 2 when dirty bit 0 is set, and draws the more-pages marker on every call while
    * it applies.
    */
   public static void paint(Graphics g, int p, int oy) {
      if (state != 33 || (dirtyFlags & 1) != 0) {
         g.setColor(0);
         g.fillRect(originX, originY + oy, boxWidth, boxHeight);
         g.setColor(6897408);
         g.drawRect(originX, originY + oy, boxWidth - 1, boxHeight - 1);
      }

      if ((dirtyFlags & 1) != 0) {
         dirtyFlags &= -2;
         int shownPage;
         // charsShown can run one past the last page before update closes the box, so the page
         // drawn is clamped to lineCount - 1.
         if ((shownPage = charsShown) >= lineCount) {
            shownPage = lineCount - 1;
         }

         drawPage(g, 2, oy + 2, shownPage);
      }

      int left = 0;
      // A downward marker sits in the bottom-right corner while later pages remain.
      if (lineCount > 1 && charsShown < lineCount - 1) {
         drawHBar(g, left + boxWidth - 6 - 2, oy + boxHeight - 6 + 1, 6, 1, 16711680);
      }

   }

   /**
    * Writes the decimal digits of number into charBuffer, least significant first, then draws them
    * from the fontSet strip. Returns the digit count when g is null and the x after the last digit
    * otherwise. A negative number yields no digits.
    */
   public static int drawNumber(Graphics g, int number, int x, int y, int align, int width) {
      int digits = 0;
      if (number != 0) {
         for(; number > 0; number /= 10) {
            charBuffer[digits++] = (char)(48 + number % 10);
         }
      } else {
         charBuffer[digits++] = '0';
      }

      if (g != null) {
         x += originX;
         y += originY;
         if (width != -1) {
            // When width is not -1, the digits are centred within it: 3 digits in 30 pixels shift
            // x by (30 - 18) / 2 = 6.
            x += width - digits * 6 >> 1;
         }

         while(--digits >= 0) {
            // Glyphs are 6 pixels wide and start at character 33, so '0' (48) is read from x 90.
            int srcX = (charBuffer[digits] - 33) * 6;
            drawRegion(g, fontSet.images[0], srcX, 0, 6, 8, 0, x, y);
            x += 6;
         }

         return x - originX;
      } else {
         return digits;
      }
   }

   /**
    * Draws a small triangle of four vertical lines, 7, 5, 3 and 1 pixels tall, placed dir pixels
    * apart, so dir 1 points right. Returns x + 4|dir| when drawing and x + 3|dir| when g is null.
    */
   public static int drawVBar(Graphics g, int x, int y, int len, int dir, int color) {
      int offset = dir * 3;
      x += originX;
      y += originY;
      if (g != null) {
         g.setColor(color);
         offset = 0;

         for(int row = 0; row < 4; ++row) {
            g.drawLine(x + offset, y + row, x + offset, y + 6 - row);
            offset += dir;
         }
      }

      return x - originX + Math.abs(offset);
   }

   public static int drawHBar(Graphics g, int x, int y, int len, int dir, int color) {
      int offset = 0;
      x += originX;
      y += originY;
      if (g != null) {
         g.setColor(color);

         for(int column = 0; column < 4; ++column) {
            g.drawLine(x + column, y + offset, x + 6 - column, y + offset);
            offset += dir;
         }
      }

      return x - originX + 6;
   }

   private static int drawChars(Graphics g, char[] text, int offset, int length, int x, int y) {
      x += originX;
      y += originY;
      length += offset;
      g.setColor(16777215);
      g.setClip(0, 0, 128, 160);
      String str;
      // A run that starts with '@' and is longer than 2 skips the marker and its letter, so
      // "@bHello" draws "Hello".
      if ((str = new String(text, offset, length - offset)).length() > 2 && str.charAt(0) == '@') {
         for(int index = 2; index < str.length(); ++index) {
            if (str.charAt(index) != '\ufffd') {
               g.drawChar(str.charAt(index), x, y, 20);
               x += Fonts.font.charWidth(str.charAt(index));
            }
         }
      } else {
         for(int index = 0; index < str.length(); ++index) {
            if (str.charAt(index) != '\ufffd') {
               g.drawChar(str.charAt(index), x, y, 20);
               x += Fonts.font.charWidth(str.charAt(index));
            }
         }
      }

      return x - originX;
   }

   /**
    * Draws lines from line onward and returns the y after the last row, or the last x when flags
    * bits 16-23 are nonzero; with g null it returns the wrapped row count instead. layout packs a
    * line limit (bits 24 and up), a row limit (16-23) and the wrap width (0-15, where 0 disables
    * wrapping). flags packs the alignment (0-7) and the row step (8-15).
    */
   public static int drawText(Graphics g, int line, int x, int y, int flags, int layout, int skipRows) {
      int maxLines = layout >> 24;
      int rowLimit = layout >> 16 & 255;
      int wrapWidth = layout & '\uffff';
      int endLine;
      // A maxLines of 0, or one that would run past the text, means every line from line to the
      // end.
      if (maxLines > 0 && line + maxLines <= lineRanges.length) {
         endLine = maxLines + line;
      } else {
         endLine = lineRanges.length;
      }

      int len = lineRanges[line] >> 16;
      int start = lineRanges[line] & '\uffff';
      int rows = 0;
      int lastX;
      if (wrapWidth != 0) {
         while(true) {
            int pos = 0;
            int breakAt = 0;
            lastX = x;
            // An empty line still takes one row step and counts as a row.
            if (len == 0) {
               if (g != null && (endLine == 0 || endLine != 0 && rows >= skipRows)) {
                  y += flags >> 8 & 255;
                  if (endLine != 0 && rowLimit != 0 && --rowLimit <= 0) {
                     if ((flags >> 16 & 255) == 0) {
                        return y;
                     }

                     return lastX;
                  }
               }

               ++rows;
            }

            while(pos < len) {
               int drawY = y;
               int width = 0;
               int lineWidth = 0;
               lastX = 0;

               int i;
               for(i = pos; i < len; ++i) {
                  char c;
                  if (textData[start + i] >= '\u001f' && (c = textData[start + i]) != '\ufffd' && c != '~') {
                     if (c == '@') {
                        ++i;
                        width += 12;
                     } else if (c == ' ') {
                        lineWidth = width;
                        breakAt = i - 1;
                        width += 2;
                     } else {
                        width += Fonts.defaultCharWidth;
                     }

                     // The row breaks at the last space seen before the width reaches wrapWidth.
                     // lineWidth keeps the width up to that space, which is used for centring.
                     if (width >= wrapWidth) {
                        break;
                     }
                  }
               }

               if (i >= len) {
                  breakAt = len - 1;
                  lineWidth = width;
               }

               // Rows before skipRows are measured but not drawn, which lets a caller scroll
               // through long text.
               if (g != null && (endLine == 0 || endLine != 0 && rows >= skipRows)) {
                  int count = breakAt - pos + 1;
                  // Alignment 11 centres the row on x. Alignment 15 also lifts it by half the row
                  // step, so x, y becomes its centre.
                  switch(flags & 255) {
                  case 11:
                     width = x - (lineWidth >> 1);
                     break;
                  case 15:
                     width = x - (lineWidth >> 1);
                     drawY = y - ((flags >> 8 & 255) >> 1);
                     break;
                  default:
                     width = x;
                     break;
                  }

                  lastX = drawChars(g, textData, start + pos, count, width, drawY);
                  y += flags >> 8 & 255;
                  // A nonzero row limit stops after that many drawn rows and returns at once.
                  if (endLine != 0 && rowLimit != 0 && --rowLimit <= 0) {
                     if ((flags >> 16 & 255) == 0) {
                        return y;
                     }

                     return lastX;
                  }
               }

               pos = breakAt + 2;
               ++rows;
            }

            if (++line >= endLine) {
               break;
            }

            len = lineRanges[line] >> 16;
            start = lineRanges[line] & '\uffff';
         }
      } else {
         // Without wrapping, only one line is drawn. It is measured with measureLine for
         // alignment, and the row step is lineHeight + 1.
         lastX = x;
         int lineWidth = measureLine(line);
         switch(flags & 255) {
         case 11:
            x -= lineWidth >> 1;
            break;
         case 15:
            x -= lineWidth >> 1;
            y -= lineHeight + 1 >> 1;
            break;
         default:
            break;
         }

         if (g != null) {
            lastX = drawChars(g, textData, start, len, x, y);
         }

         y += lineHeight + 1;
      }

      if (g != null) {
         return (flags >> 16 & 255) == 0 ? y : lastX;
      } else {
         return rows;
      }
   }

   /**
    * Hands the layer to TileEngine to draw at dst_x, dst_y.
    */
   public static void drawLayer(int layerIndex, Graphics g, int dst_x, int dst_y, boolean countOnly) {
      TileEngine.drawLayer(tileLayers[layerIndex], g, dst_x, dst_y);
   }

   /**
    * Draws the overlay tiles recorded in tileCodes for a w x h window at screen position pos_x,
    * pos_y. It uses the first layer's parameter block and the tinted set in tileImages[1].
    */
   public static void drawTiles(int layerIndex, Graphics g, int dst_x, int dst_y, int pos_x, int pos_y, int w, int h) {
      // Converts the window into map pixels through the scroll position. Values below 0 are
      // clamped so the window never starts left of or above the map.
      int viewX = layerParams[10] + pos_x - dst_x;
      int viewY = layerParams[11] + pos_y - dst_y;
      if (viewX < 0) {
         viewX = 0;
      }

      if (viewY < 0) {
         viewY = 0;
      }

      // Tile bounds are clamped to the last row and column, so a window that extends past the map
      // edge still draws the tiles that exist.
      int firstCol = viewX / layerParams[6];
      int firstRow = viewY / layerParams[7];
      int lastCol = (viewX + w) / layerParams[6];
      int lastRow = (viewY + h) / layerParams[7];
      if (firstCol >= layerParams[1]) {
         firstCol = layerParams[1] - 1;
      }

      if (lastCol >= layerParams[1]) {
         lastCol = layerParams[1] - 1;
      }

      if (firstRow >= layerParams[2]) {
         firstRow = layerParams[2] - 1;
      }

      if (lastRow >= layerParams[2]) {
         lastRow = layerParams[2] - 1;
      }

      for(int row = firstRow; row <= lastRow; ++row) {
         for(int col = firstCol; col <= lastCol; ++col) {
            int flip = 0;
            int code;
            if ((code = tileCodes[row * layerParams[1] + col] & 255) != 0) {
               int tileX = col * layerParams[6] - layerParams[10];
               int tileY = row * layerParams[7] - layerParams[11];
               // the upper two bits carry the flip flags
               if ((code & -64) != 0) {
                  flip = (code & -64) >> 6;
                  code &= 63;
               }

               // Codes are 1-based. With 16 tiles per image row, code 20 becomes index 19, which
               // is source row 1, column 3.
               --code;
               int srcRow = code / layerParams[14];
               int srcCol = code - srcRow * layerParams[14];
               drawRegion(g, tileImages[1].images[0], srcCol * layerParams[6], srcRow * layerParams[7], layerParams[6], layerParams[7], flip, dst_x + tileX, dst_y + tileY);
            }
         }
      }

   }

   /**
    * mode is the first layer index to release: that layer's image pair and every later one are
    * disposed. mode 0 also drops the tile codes, the entities and the visibility grid, while
    * layerParams stays allocated.
    */
   public static void unloadLayers(int mode) {
      if (mode == 0) {
         tileCodes = null;
         entityData = null;
         entityCount = 0;
         tileVisibility = null;
      }

      if (tileImages != null) {
         for(int i = mode << 1; i < tileImages.length; i += 2) {
            TileEngine.disposeTileSet(tileImages[i]);
            TileEngine.disposeTileSet(tileImages[i + 1]);
            tileImages[i] = null;
            tileImages[i + 1] = null;
         }
      }

      if (tileLayers != null) {
         for(int i = mode; i < tileLayers.length; ++i) {
            if (tileLayers[i] != null) {
               TileEngine.clearLayerData(tileLayers[i]);
            }

            tileLayers[i] = null;
         }
      }

   }

   /**
    * After this call, initArrays must run again before any layer is loaded.
    */
   public static void unloadAll() {
      unloadLayers(0);
      layerParams = null;
      tileLayers = null;
      tileImages = null;
   }

   /**
    * Positions are 8.8 fixed point, so >> 8 gives pixels. Returns the tile's class bits from
    * tileVisibility, or 1 when the flat index falls outside the map.
    */
   public static int getTileValue(int mode, int tile_x, int tile_y) {
      int index;
      if ((index = (tile_y >> 8) / layerParams[7] * layerParams[1] + (tile_x >> 8) / layerParams[6]) >= 0 && index < layerParams[3]) {
         return tileVisibility[index] & 3;
      } else {
         return 1;
      }
   }

   /**
    * Finds the entities whose pixel rectangle overlaps the given 8.8 rectangle and records the
    * first match of each of three kinds. Returns how many of stairIndex, portalIndex and doorIndex
    * were set, from 0 to 3, after first resetting all three to -1.
    */
   public static int countEntities(int left, int top, int right, int bottom) {
      int minX = left >> 8;
      int maxX = right >> 8;
      int minY = top >> 8;
      int maxY = bottom >> 8;
      int pos = 0;
      portalIndex = -1;
      stairIndex = -1;
      doorIndex = -1;
      int found = 0;

      for(int index = 0; index < entityCount; ++index) {
         int kind;
         // Kinds 0, 8192, 32768 and 57344 never match, and their 5 shorts are stepped over.
         if ((kind = entityData[pos] & '\ue000') != 0 && kind != 8192 && kind != 57344 && kind != 32768) {
            int code = entityData[pos++] & 8191;
            short entityLeft = entityData[pos++];
            short entityTop = entityData[pos++];
            short entityRight = entityData[pos++];
            short entityBottom = entityData[pos++];
            if (maxX >= entityLeft && maxY >= entityTop && minX <= entityRight && minY <= entityBottom) {
               switch(kind) {
               case 16384:
                  // For kind 16384, entries whose code has bit 12 set are ignored.
                  if (stairIndex == -1 && (code & 4096) == 0) {
                     stairIndex = code;
                     ++found;
                  }
                  break;
               case 24576:
                  if (portalIndex == -1) {
                     portalIndex = code;
                     ++found;
                  }
                  break;
               case 40960:
                  if (doorIndex == -1) {
                     doorIndex = index << 16 | code & '\uffff';
                     ++found;
                  }
                  break;
               default:
                  break;
               }
            }
         } else {
            pos += 5;
         }
      }

      return found;
   }

   /**
    * Allocates room for three layers, each with 34 params and two image sets. Flags 3 on layer 0
    * enable both its entity list and its tileCodes grid, and every index field starts at -1.
    */
   public static void initArrays() {
      tileLayers = new TileLayer[3];
      tileImages = new ImageSet[6];
      layerParams = new int[102];
      layerParams[0] = 3;
      stairIndex = -1;
      portalIndex = -1;
      doorIndex = -1;
      overlayIndex = -1;
      animationIndex = -1;
   }

   /**
    * Parses a layer chunk as a bit stream: seven 8-bit header fields, optional palette, overlay
    * and animation fields, one code per cell, then a byte-aligned entity list for layers with flag
    * 1. It builds the TileLayer and fills the layer's block in layerParams. TileEngine's shared
    * bit buffer is released at the end, so two loads must not overlap.
    */
   public static boolean loadLayer(int layerIndex, int fileIndex, ImageSet imageSet, int tint) {
      int tileIndex = 0;
      int base = layerIndex * 34;
      ByteReader reader = TileEngine.loadChunk(fileIndex);
      byte[] data = TileEngine.readBytes(reader, TileEngine.sizeOf(reader));
      reader.data = null;
      TileEngine.setBitBuffer(data);
      int columns = TileEngine.readBits(8);
      int rows = TileEngine.readBits(8);
      int animatedTiles = TileEngine.readBits(8);
      int tileBits = TileEngine.readBits(8);
      int options = TileEngine.readBits(8);
      layerParams[base + 6] = TileEngine.readBits(8);
      layerParams[base + 7] = TileEngine.readBits(8);
      // Option bit 1 stores the tile sizes as powers of two, so a stored 4 means 16 pixels.
      if ((options & 1) != 0) {
         layerParams[base + 6] = 1 << layerParams[base + 6];
         layerParams[base + 7] = 1 << layerParams[base + 7];
      }

      // Option bit 2 reads a 16-bit palette chunk index, kept in slot 16 (-1 without one), and
      // recolours the tile set. Layers with flag 2 that are given a tint also get a tinted set in
      // the odd slot.
      if ((options & 2) != 0) {
         int paletteIndex = TileEngine.readBits(16);
         layerParams[base + 16] = paletteIndex;
         byte[] palette = loadPalette(paletteIndex);
         tileImages[layerIndex << 1] = TileEngine.patchTileSet(imageSet, palette, -1);
         if ((layerParams[base] & 2) != 0 && tint != -1) {
            tileImages[(layerIndex << 1) + 1] = TileEngine.patchTileSet(imageSet, palette, tint);
         }
      } else {
         layerParams[base + 16] = -1;
         tileImages[layerIndex << 1] = imageSet;
         if ((layerParams[base] & 2) != 0 && tint != -1) {
            tileImages[(layerIndex << 1) + 1] = TileEngine.patchTileSet(imageSet, TileEngine.setBitBuffer(imageSet.rawData), tint);
         }
      }

      if ((options & 4) != 0) {
         overlayIndex = TileEngine.readBits(8);
      } else {
         overlayIndex = -1;
      }

      if ((options & 16) != 0) {
         animationIndex = TileEngine.readBits(8);
      } else {
         animationIndex = -1;
      }

      layerParams[base + 17] = 0;
      layerParams[base + 1] = columns;
      layerParams[base + 2] = rows;
      layerParams[base + 3] = columns * rows;
      layerParams[base + 4] = columns * layerParams[base + 6];
      layerParams[base + 5] = rows * layerParams[base + 7];
      tileLayers[layerIndex] = new TileLayer(layerParams[base + 1], layerParams[base + 2], tileImages[layerIndex << 1], layerParams[base + 6], layerParams[base + 7]);
      layerParams[base + 10] = 0;
      layerParams[base + 11] = 0;
      // The view starts as the whole layer, which makes both scroll limits 0 until setLayerSize is
      // called with a smaller view.
      setLayerSize(layerIndex, layerParams[base + 4], layerParams[base + 5]);
      if ((layerParams[base] & 2) != 0) {
         tileCodes = new byte[layerParams[base + 3]];
      }

      // With animated tiles, each cell carries 3 attribute bits after its code. Bit 0 sets a
      // horizontal flip (2) and bit 1 a vertical flip (1); bit 2 marks an overlay cell, whose code
      // is cut to 6 bits and recorded in tileCodes. Slot 14 gets the number of tiles per image row
      // and slot 15 gets animatedTiles + 1.
      if (animatedTiles > 0) {
         layerParams[base] |= 4;
         layerParams[base + 14] = tileImages[layerIndex << 1].images[0].getWidth() / layerParams[base + 6];
         tileImages[layerIndex << 1].images[0].getHeight();
         int span = (animatedTiles + 1) * layerParams[base + 6];
         layerParams[base + 15] = span / layerParams[base + 6];

         for(int row = 0; row < layerParams[base + 2]; ++row) {
            for(int col = 0; col < layerParams[base + 1]; ++col) {
               int code = TileEngine.readBits(tileBits);
               int attributes = TileEngine.readBits(3);
               int flip = 0;
               if (code != 0 && (attributes & 3) != 0) {
                  if ((attributes & 1) != 0) {
                     flip = 2;
                  }

                  if ((attributes & 2) != 0) {
                     flip |= 1;
                  }
               }

               if ((attributes & 4) == 0) {
                  TileEngine.setTile(tileLayers[layerIndex], col, row, code, flip);
               } else {
                  TileEngine.setTile(tileLayers[layerIndex], col, row, code & 63, flip);
               }

               if ((layerParams[base] & 2) != 0) {
                  tileCodes[tileIndex++] = (attributes & 4) != 0 ? (byte)(flip << 6 | code & 63) : (byte)0;
               }
            }
         }
      } else {
         // Otherwise cells hold only codes, with no flips, and tileCodes stays all 0.
         layerParams[base] &= -5;

         for(int row = 0; row < layerParams[base + 2]; ++row) {
            for(int col = 0; col < layerParams[base + 1]; ++col) {
               int code = TileEngine.readBits(tileBits);
               TileEngine.setTile(tileLayers[layerIndex], col, row, code, 0);
               if ((layerParams[base] & 2) != 0) {
                  tileCodes[tileIndex++] = 0;
               }
            }
         }
      }

      if ((layerParams[base] & 1) != 0) {
         // entity records follow the bit stream on the next byte boundary
         int offset = TileEngine.bitPosition + 7 >> 3;
         // A count byte comes first, then 8 bytes per entity: a big-endian 16-bit header, 16-bit x
         // and y doubled into pixels, and 8-bit width and height, also doubled and added to x and
         // y. So x bytes 0x00 0x10 with a width byte of 8 give left 32 and right 48.
         entityData = new short[(entityCount = data[offset++] & 255) * 5];
         int entity = 0;

         for(int slot = 0; entity < entityCount; slot += 5) {
            int header = (data[offset++] & 255) << 8 | data[offset++] & 255;
            entityData[slot] = (short)header;
            entityData[slot + 1] = (short)(((data[offset] & 255) << 8 | data[offset + 1] & 255) << 1);
            offset += 2;
            entityData[slot + 2] = (short)(((data[offset] & 255) << 8 | data[offset + 1] & 255) << 1);
            offset += 2;
            entityData[slot + 3] = (short)(entityData[slot + 1] + ((data[offset++] & 255) << 1));
            entityData[slot + 4] = (short)(entityData[slot + 2] + ((data[offset++] & 255) << 1));
            ++entity;
         }
      }

      TileEngine.setBitBuffer((byte[])null);
      return true;
   }

   /**
    * Uses the first layer's scroll x; localY does the same with scroll y.
    */
   public static int localX(int layerIndex, int pos_x) {
      return pos_x - layerParams[10];
   }

   public static int localY(int layerIndex, int pos_y) {
      return pos_y - layerParams[11];
   }

   /**
    * Converts an 8.8 position to an 8.8 screen-relative one; the subtraction binds tighter than
    * <<. For example, 0x2800 (40) with scroll 16 gives (40 - 16) << 8 = 6144.
    */
   public static int tileX(int layerIndex, int pixel_x) {
      return (pixel_x >> 8) - layerParams[10] << 8;
   }

   public static int tileY(int layerIndex, int pixel_y) {
      return (pixel_y >> 8) - layerParams[11] << 8;
   }

   /**
    * With absolute false, pos is taken as the view's centre, so half the view size is subtracted.
    * pixel_based clamps the result into 0 to the scroll limits from setLayerSize before TileEngine
    * scrolls the layer.
    */
   public static void setLayerPosition(int layerIndex, int pos_x, int pos_y, boolean absolute, boolean pixel_based) {
      int base = layerIndex * 34;
      layerParams[base + 10] = pos_x;
      layerParams[base + 11] = pos_y;
      if (!absolute) {
         layerParams[base + 10] -= layerParams[base + 12] >> 1;
         layerParams[base + 11] -= layerParams[base + 13] >> 1;
      }

      if (pixel_based) {
         if (layerParams[base + 10] < 0) {
            layerParams[base + 10] = 0;
         } else if (layerParams[base + 10] > layerParams[base + 8]) {
            layerParams[base + 10] = layerParams[base + 8];
         }

         if (layerParams[base + 11] < 0) {
            layerParams[base + 11] = 0;
         } else if (layerParams[base + 11] > layerParams[base + 9]) {
            layerParams[base + 11] = layerParams[base + 9];
         }
      }

      TileEngine.scrollView(tileLayers[layerIndex], layerParams[base + 10], layerParams[base + 11], layerParams[base + 12], layerParams[base + 13]);
   }

   /**
    * Writes tileValue into tileVisibility at the tile under the 8.8 position. Positions whose flat
    * index falls outside the map are ignored.
    */
   public static void setTile(int mode, int tile_x, int tile_y, byte tileValue) {
      int index;
      if ((index = (tile_y >> 8) / layerParams[7] * layerParams[1] + (tile_x >> 8) / layerParams[6]) >= 0 && index < layerParams[3]) {
         tileVisibility[index] = tileValue;
      }

   }

   /**
    * Sets the view size, capped at the layer size, and derives the scroll limits: a layer 320
    * pixels wide with a view 128 wide can scroll to 192.
    */
   public static void setLayerSize(int layerIndex, int width, int height) {
      int base = layerIndex * 34;
      if (width > layerParams[base + 4]) {
         width = layerParams[base + 4];
      }

      if (height > layerParams[base + 5]) {
         height = layerParams[base + 5];
      }

      layerParams[base + 12] = width;
      layerParams[base + 13] = height;
      layerParams[base + 8] = layerParams[base + 4] - layerParams[base + 12];
      layerParams[base + 9] = layerParams[base + 5] - layerParams[base + 13];
   }

   public static byte[] loadBytes(int fileIndex) {
      ByteReader reader = TileEngine.loadChunk(fileIndex);
      byte[] bytes = TileEngine.readBytes(reader, TileEngine.sizeOf(reader));
      reader.data = null;
      return bytes;
   }

   /**
    * Skips a 4-byte field, then reads a little-endian 32-bit length followed by that many bytes.
    */
   public static byte[] loadBytesLong(int fileIndex) {
      ByteReader reader = TileEngine.loadChunk(fileIndex);
      TileEngine.readInt(reader);
      byte[] bytes = TileEngine.readBytes(reader, (reader.data[reader.position++] & 255) + ((reader.data[reader.position++] & 255) << 8) + ((reader.data[reader.position++] & 255) << 16) + ((reader.data[reader.position++] & 255) << 24));
      reader.data = null;
      return bytes;
   }

   /**
    * Skips a 7-byte header and returns the rest of the chunk.
    */
   public static byte[] loadBytesSkip(int fileIndex) {
      ByteReader reader = TileEngine.loadChunk(fileIndex);

      for(int i = 0; i < 7; ++i) {
         ++reader.position;
      }

      byte[] bytes = TileEngine.readBytes(reader, TileEngine.sizeOf(reader) - 7);
      reader.data = null;
      return bytes;
   }

   public static ImageSet loadImage(int fileIndex, int tint) {
      return TileEngine.loadImageSet(fileIndex, tint);
   }

   /**
    * Skips a 4-byte field, reads 16 RGB triples and writes each one as an opaque ARGB colour
    * through TileEngine.writeRgb into a 48-byte array.
    */
   public static byte[] loadPalette(int fileIndex) {
      ByteReader reader = TileEngine.loadChunk(fileIndex);
      TileEngine.readInt(reader);
      byte[] rgb = TileEngine.readBytes(reader, 48);
      byte[] palette = new byte[48];
      // the first entry is written without its alpha byte
      TileEngine.writeRgb(palette, 0, (-16777216 | (rgb[0] & 255 & 255) << 16 | (rgb[1] & 255 & 255) << 8 | rgb[2] & 255 & 255) & 16777215);

      for(int i = 1; i < 16; ++i) {
         TileEngine.writeRgb(palette, i, -16777216 | (rgb[i * 3] & 255 & 255) << 16 | (rgb[i * 3 + 1] & 255 & 255) << 8 | rgb[i * 3 + 2] & 255 & 255);
      }

      reader.data = null;
      return palette;
   }

   public static ByteReader openStream(int fileIndex) {
      return TileEngine.loadChunk(fileIndex);
   }

   /**
    * Both ends are included: min 3 and max 5 take a value mod 3 and return 3, 4 or 5.
    */
   public static int randomInt(int range_min, int range_max) {
      range_min += Math.abs(TileEngine.random.nextInt()) % (range_max - range_min + 1);
      return range_min;
   }

   /**
    * Little-endian: the bytes 0x34, 0x12 give 0x1234. writeShort, writeInt and readInt use the
    * same byte order.
    */
   static int readShort(byte[] array, int index) {
      return ((array[index + 1] & 255) << 8) + (array[index] & 255);
   }

   static void writeInt(byte[] array, int index, int value) {
      array[index + 3] = (byte)(value >>> 24);
      array[index + 2] = (byte)(value >> 16);
      array[index + 1] = (byte)(value >> 8);
      array[index] = (byte)value;
   }

   static void writeShort(byte[] array, int index, short value) {
      array[index] = (byte)value;
      array[index + 1] = (byte)(value >> 8);
   }

   static int readInt(byte[] array, int index) {
      int value = (array[index + 3] & 255) << 24;
      value += (array[index + 2] & 255) << 16;
      value += (array[index + 1] & 255) << 8;
      value += array[index] & 255;
      return value;
   }

   /**
    * Treats the bytes from offset as packed entries that are bits wide, most significant bit
    * first, and tests the first bit of entry index. For example, index 10 with bits 1 reads byte
    * offset + 1 with mask 0x20.
    */
   static boolean getBit(byte[] array, int index, int bit, int bits, int offset) {
      int bitIndex = index * bits;
      return (array[offset + (bitIndex >> 3)] & 1 << 7 - bitIndex % 8) != 0;
   }

   /**
    * Sets the same bit that getBit tests.
    */
   static void bitSet(byte[] data, int index, int bit, int bits, int offset) {
      int bitIndex = index * bits;
      data[offset + (bitIndex >> 3)] |= 1 << 7 - bitIndex % 8;
   }

   /**
    * Codes 8 and 53 set bit 0 and leave the rest; every other code clears bit 0 first. Combined
    * codes set two bits, e.g. 49 gives 16 | 4. Unknown codes use mask 0.
    */
   public static void setKey(int code, boolean enabled) {
      byte flags = keyFlags;
      int mask = 0;
      if (code != 8 && code != 53) {
         if (code == 1) {
            mask = 4;
         } else if (code == 6) {
            mask = 8;
         } else if (code == 2) {
            mask = 16;
         } else if (code == 5) {
            mask = 32;
         } else if (code == 49) {
            mask = 20;
         } else if (code == 51) {
            mask = 36;
         } else if (code == 55) {
            mask = 24;
         } else if (code == 57) {
            mask = 40;
         }
      } else {
         mask = 1;
      }

      if (code != 8 && code != 53) {
         flags &= -2;
      }

      byte updated;
      if (enabled) {
         updated = (byte)(flags | mask);
      } else {
         updated = (byte)(flags & ~mask);
      }

      if (keyFlags != updated) {
         keyFlags = updated;
      }

   }

   /**
    * Centres the set's first image on the screenWidth x screenHeight area, shifted by the origin.
    */
   public static void drawCentered(Graphics g, ImageSet imageSet, byte flipped) {
      int width = imageSet.images[0].getWidth();
      int height = imageSet.images[0].getHeight();
      int top = screenHeight - height >> 1;
      int left = screenWidth - width >> 1;
      g.drawImage(imageSet.images[0], left + originX, top + originY, 20);
   }

   /**
    * Rebuilds layer 0's per-tile grid from the entities. Every tile starts at 1, then four passes
    * paint entity rectangles in order, with later passes overwriting earlier ones. Pass 0 sets
    * kind-0 areas to 0; pass 1 sets kind-8192 areas to 1, or to 3 when header bit 0 is set. Pass 2
    * resets kind-0 areas with bit 12 back to 1, and pass 3 sets kind-49152 areas with bit 12 to 2
    * plus an id.
    */
   public static boolean buildVisibility(int mode) {
      tileVisibility = new byte[layerParams[3]];

      for(int i = 0; i < tileVisibility.length; ++i) {
         tileVisibility[i] = 1;
      }

      int value = 0;
      int kind = 0;

      for(int pass = 0; pass < 4; ++pass) {
         switch(pass) {
         case 0:
            kind = 0;
            value = 0;
            break;
         case 1:
            kind = 8192;
            value = 1;
            break;
         case 2:
            kind = 0;
            value = 1;
            break;
         case 3:
            kind = 49152;
            value = 2;
            break;
         default:
            break;
         }

         int pos = 0;

         for(int entity = 0; entity < entityCount; ++entity) {
            if ((entityData[pos] & '\ue000') == kind && (pass != 2 || (entityData[pos] & 4096) != 0) && (pass != 3 || (entityData[pos] & 4096) != 0)) {
               if (pass == 1) {
                  if ((entityData[pos] & 1) == 0) {
                     value = 1;
                  } else {
                     value = 3;
                  }
               }

               int code = entityData[pos++] & 8191;
               if (pass == 3) {
                  // The id is taken from code bits 6-10 and stored above the two class bits: code
                  // 0x0C0 gives id 3 and a value of 2 | 3 << 2 = 14.
                  value = value & 3 | (code & 1984) >> 6 << 2;
               }

               // Left and top round down, while right and bottom round to the nearest tile, and
               // all four are capped at the map size. The fill is half-open: with 16-pixel tiles,
               // a rectangle from x 0 to 40 covers columns 0 to 2.
               int left = entityData[pos++] / layerParams[6];
               int top = entityData[pos++] / layerParams[7];
               int right = (entityData[pos++] + (layerParams[6] >> 1)) / layerParams[6];
               int bottom = (entityData[pos++] + (layerParams[7] >> 1)) / layerParams[7];
               if (left >= layerParams[1]) {
                  left = layerParams[1];
               }

               if (right >= layerParams[1]) {
                  right = layerParams[1];
               }

               if (top >= layerParams[2]) {
                  top = layerParams[2];
               }

               if (bottom >= layerParams[2]) {
                  bottom = layerParams[2];
               }

               for(int row = top; row < bottom; ++row) {
                  for(int col = left; col < right; ++col) {
                     tileVisibility[row * layerParams[1] + col] = (byte)value;
                  }
               }
            } else {
               pos += 5;
            }
         }
      }

      return true;
   }

   /**
    * Lists the class-2 tiles inside the 8.8 rectangle, clamped to the map, as tile index << 8 |
    * id. A null buffer only counts, and it stops each row at its first match, so the result is the
    * number of rows that hold one. Entries never exceed buffer.length.
    */
   public static int collectTiles(int layerIndex, int[] buffer, int left, int top, int right, int bottom) {
      int tileLeft = (left >> 8) / layerParams[6];
      int tileTop = (top >> 8) / layerParams[7];
      int tileRight = (right >> 8) / layerParams[6];
      int tileBottom = (bottom >> 8) / layerParams[7];
      if (tileLeft < 0) {
         tileLeft = 0;
      } else if (tileLeft >= layerParams[1]) {
         tileLeft = layerParams[1] - 1;
      }

      if (tileRight < 0) {
         tileRight = 0;
      } else if (tileRight >= layerParams[1]) {
         tileRight = layerParams[1] - 1;
      }

      if (tileTop < 0) {
         tileTop = 0;
      } else if (tileTop >= layerParams[2]) {
         tileTop = layerParams[2] - 1;
      }

      if (tileBottom < 0) {
         tileBottom = 0;
      } else if (tileBottom >= layerParams[2]) {
         tileBottom = layerParams[2] - 1;
      }

      int count = 0;

      for(int row = tileTop; row <= tileBottom; ++row) {
         for(int col = tileLeft; col <= tileRight; ++col) {
            int index = row * layerParams[1] + col;
            int value;
            if (((value = tileVisibility[index] & 255) & 3) == 2) {
               if (buffer == null) {
                  ++count;
                  break;
               }

               if (count >= buffer.length) {
                  break;
               }

               buffer[count++] = index << 8 | value >> 2;
            }
         }
      }

      return count;
   }

   /**
    * Returns a mask in which a cleared bit marks a neighbouring tile of class 0: bit 0 above, bit
    * 1 right, bit 2 below, bit 3 left, and bit 4 the tile itself. A class-0 tile on the left only
    * gives -1 & ~8 = -9.
    */
   public static int probeDirections(int mode, int pos_x, int pos_y, boolean can_swim) {
      int result = -1;
      int col = (pos_x >> 8) / layerParams[6];
      int row = (pos_y >> 8) / layerParams[7];
      if (col < layerParams[1] && row < layerParams[2]) {
         if ((tileVisibility[row * layerParams[1] + col] & 3) == 0) {
            result = -17;
         }
      }

      if (--row >= 0) {
         if ((tileVisibility[row * layerParams[1] + col] & 3) == 0) {
            result &= -2;
         }
      }

      // row and col are walked around the centre: + 2 reaches the row below, then - 1 and + 1 give
      // the right neighbour, then - 2 gives the left one.
      row += 2;
      if (row < layerParams[2]) {
         if ((tileVisibility[row * layerParams[1] + col] & 3) == 0) {
            result &= -5;
         }
      }

      --row;
      ++col;
      if (row >= 0 && col < layerParams[1]) {
         if ((tileVisibility[row * layerParams[1] + col] & 3) == 0) {
            result &= -3;
         }
      }

      col -= 2;
      if (row >= 0 && col >= 0 && col < layerParams[1]) {
         if ((tileVisibility[row * layerParams[1] + col] & 3) == 0) {
            result &= -9;
         }
      }

      return result;
   }

   public static void clearText() {
      textData = null;
      lineRanges = null;
   }

   public static int measureLine(int index) {
      if (textData != null && index < textData.length) {
         int len = lineRanges[index] >> 16;
         int start = lineRanges[index] & '\uffff';
         int width = 0;

         for(int i = 0; i < len; ++i) {
            int code;
            if ((code = textData[start + i] - 33) == 31) {
               ++i;
            } else if (code >= 0) {
               if (code < 90 || textData[start + i] != '\ufffd' && textData[start + i] != '~') {
                  width += Fonts.font.charWidth(textData[start + i]);
               }
            } else if (code == -1) {
               width += 2;
            }
         }

         return width;
      } else {
         return 0;
      }
   }

   /**
    * Must run before drawNumber, drawPage, computeBoxHeight or fillPlaceholders, because it loads
    * glyph set 45, sets the row height and allocates the digit buffer.
    */
   public static void loadFont() {
      lineSpacing = 1;
      fontSet = TileEngine.loadImageSet(45, 0);
      lineHeight = Fonts.fontHeight;
      charBuffer = new char[10];
   }

   static void fillPlaceholders(int mode, int fileIndex, int number, String name) {
      boolean found = false;
      int next;
      if (name == null) {
         next = drawNumber((Graphics)null, number, 0, 0, 0, -1);
      } else {
         next = 0;
      }

      int lineIndex = 0;

      while(lineIndex < lineRanges.length) {
         int len = lineRanges[lineIndex] >> 16;
         int start = lineRanges[lineIndex] & '\uffff';

         for(int i = 0; i < len; ++i) {
            if (textData[start + i] == '~') {
               found = true;
               if (name == null) {
                  // next counts down through charBuffer, which holds the least significant digit
                  // at index 0, so the digits come out in reading order.
                  if (--next >= 0) {
                     textData[start + i] = charBuffer[next];
                  } else {
                     textData[start + i] = '\ufffd';
                  }
               } else if (next < name.length()) {
                  textData[start + i] = name.charAt(next++);
               } else {
                  textData[start + i] = '\ufffd';
               }
            } else if (found) {
               break;
            }
         }

         if (found) {
            return;
         }

         ++lineIndex;
      }

   }

   /**
    * Decodes a text chunk into textData, splits it at each '\n' and the first 0 into lineRanges,
    * and returns the line count. Chunks 118 to 159 are replaced by the matching GameText.texts
    * entry. Chunks 126 and 150 also start a ShopCanvas effect unless one is already active.
    */
   public static int loadText(int fileIndex) {
      ByteReader reader = TileEngine.loadChunk(fileIndex);
      byte[] data = TileEngine.readBytes(reader, TileEngine.sizeOf(reader));
      reader.data = null;
      int length = data.length;
      int pos = 1;
      byte tableSize;
      char[] text;
      // A first byte of 0 means raw 8-bit characters follow, and the extra trailing slot keeps a 0
      // terminator.
      if ((tableSize = data[0]) == 0) {
         text = new char[length + 1];

         for(int i = 0; i < length - 1; ++i) {
            text[i] = (char)(data[pos++] & 255);
         }

         text[length] = 0;
      } else {
         // compressed: a symbol table followed by a bit stream of codes
         byte codeBits = data[1];
         // The header holds the table size, the code width and a big-endian 16-bit character
         // count, followed by the symbol table from byte 4. The codes start right after the table.
         int count = ((data[2] & 255) << 8) + (data[3] & 255);
         text = new char[count + 1];
         TileEngine.setBitBuffer(data);
         TileEngine.bitPosition = tableSize + 4 << 3;

         int i;
         for(i = 0; i < count; ++i) {
            // A 0 bit starts a unary code: the number of 0 bits read before a 1, at most codeBits,
            // picks the table entry, so the selector 0 followed by bits 0, 1 gives entry 1. A 1
            // bit is followed by a codeBits-wide table index.
            if (TileEngine.readBits(1) == 0) {
               int rank;
               for(rank = 0; rank < codeBits && TileEngine.readBits(1) == 0; ++rank) {
               }

               text[i] = (char)(data[rank + 4] & 255);
            } else {
               text[i] = (char)(data[TileEngine.readBits(codeBits) + 4] & 255);
            }
         }

         text[i] = 0;
      }

      textData = text;
      if (fileIndex >= 118 && fileIndex <= 159) {
         textData = GameText.texts[fileIndex - 118].toCharArray();
      }

      if (fileIndex == 126 && !ShopCanvas.effectActive) {
         ShopCanvas.startEffect(1);
      }

      if (fileIndex == 150 && !ShopCanvas.effectActive) {
         ShopCanvas.startEffect(2);
      }

      if (textData == null) {
         return 0;
      } else {
         int total = textData.length;
         int index = 0;
         int lines = 0;

         // Counts the lines. The first 0 ends the text, and the line it closes also counts.
         while(index < total) {
            char c;
            if ((c = textData[index++]) == '\n') {
               ++lines;
            } else if (c == 0) {
               ++lines;
               break;
            }
         }

         if (lines > 0) {
            lineRanges = new int[lines];
            int current = 0;
            int i = 0;
            lineRanges[0] = 0;

            while(i < total) {
               char c;
               if ((c = textData[i++]) != '\n' && c != 0) {
                  continue;
               }

               // high half holds the line length, low half its start
               lineRanges[current] |= i - lineRanges[current] - 1 << 16;
               // For "ab\ncd" ending in 0, the entries are 2 << 16 | 0 and 2 << 16 | 3. Start
               // offsets must stay below 65536 to fit in the low half.
               if (++current < lines) {
                  lineRanges[current] = i;
               }

               if (c == 0) {
                  return lines;
               }
            }

            return lines;
         }

         return lines;
      }
   }

   public static void releaseDialog() {
      if (dialog != null) {
         dialog.release();
         dialog = null;
      }

   }

   /**
    * Builds a new DialogBox from chunk 54 for the frames, chunk 175 without its 7-byte header for
    * the layout, and chunk 7 for the palette.
    */
   public static void loadDialog(int width, int height, int radius) {
      DialogBox box = dialog = new DialogBox();
      box.frameSet = TileEngine.loadImageSet(54, 0);
      dialog.layoutData = loadBytesSkip(175);
      dialog.paletteData = loadBytes(7);
   }

   /**
    * Releases the font and the text buffers, so loadFont must run again before any text or number
    * is drawn.
    */
   public static void unload() {
      TileEngine.disposeTileSet(fontSet);
      fontSet = null;
      TileEngine.disposeTileSet((ImageSet)null);
      spareSet = null;
      charBuffer = null;
      clearText();
   }

   /**
    * Draws the width x height region of image found at x_src, y_src at x_dest, y_dest by clipping
    * to the destination and drawing the whole image shifted, then restores the caller's clip.
    * transform bit 2 mirrors horizontally and bit 1 vertically, through Nokia's DirectGraphics.
    */
   public static void drawRegion(Graphics g, Image image, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      g.clipRect(x_dest, y_dest, width, height);
      if (transform == 0) {
         g.drawImage(image, x_dest - x_src, y_dest - y_src, 20);
      } else {
         int srcX = x_src;
         int srcY = y_src;
         int manipulation = 0;
         if ((transform & 2) != 0) {
            manipulation = 8192;
            // Mirroring the whole image moves the region to the opposite edge: in an image 64
            // wide, a region at x 16 with width 16 ends up at 64 - 32 = 32.
            srcX = image.getWidth() - (x_src + width);
         }

         if ((transform & 1) != 0) {
            manipulation |= 16384;
            srcY = image.getHeight() - (y_src + height);
         }

         DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
         directGraphics.drawImage(image, x_dest - srcX, y_dest - srcY, 20, manipulation);
      }

      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }
}
