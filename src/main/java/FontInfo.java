import javax.microedition.lcdui.Font;

/**
 * Sizes of the text font, which is the same font the canvas draws with.
 */
class FontInfo implements Renderable {
  static final Font metrics = FontMetrics.defaultFont;

  static final int lineHeight = metrics.getHeight();

  // Full-width, so wrapped Chinese text fits its box.
  static final int avgCharWidth = metrics.charWidth('\u4e00');
}
