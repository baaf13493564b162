import javax.microedition.lcdui.Font;

/**
 * The one font that the canvas and the wrapped texts use, and its sizes.
 */
class FontInfo implements Renderable {
  static final Font font = Font.getDefaultFont();

  static final int lineHeight = font.getHeight();

  // Full-width, so wrapped Chinese text fits its box.
  static final int wideCharWidth = font.charWidth('\u4e00');
}
