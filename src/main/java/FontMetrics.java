import javax.microedition.lcdui.Font;

/**
 * The one font that the canvas and the wrapped texts use.
 */
class FontMetrics implements Renderable {
  static final Font defaultFont = Font.getDefaultFont();

  static final Font font = defaultFont;
}
