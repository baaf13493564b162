/**
 * One tile layer drawn through GameCore2's wrapping buffer. Each cell holds the 1-based tile in
 * its low byte and the transform in its high byte.
 */
class GridLayer implements Renderable {
  protected short[] tiles;
  // [0] columns, [1] rows, [2]/[3] tile width and height, [4]-[7] view x, y, width and height,
  // [8]/[9] layer width and height in pixels, [10]/[11] the previous view position.
  protected int[] layerParams;
  protected FrameSequence tileSet;
  protected int viewX;
  protected int viewY;
  protected int firstWidth;
  protected int firstHeight;
  protected int secondWidth;
  protected int secondHeight;
  protected int scrollX;
  protected int scrollY;
  protected int alignedLeft;
  protected int alignedTop;
  protected int limitRight;
  protected int limitBottom;

  protected GridLayer(int cols, int rows, FrameSequence sheet, int tileWidth, int tileHeight) {
    this.tiles = new short[cols * rows];
    this.tileSet = sheet;
    this.layerParams = new int[12];
    this.layerParams[0] = cols;
    this.layerParams[1] = rows;
    this.layerParams[2] = tileWidth;
    this.layerParams[3] = tileHeight;
    this.layerParams[8] = cols * tileWidth;
    this.layerParams[9] = rows * tileHeight;
    // No previous view yet, so the first scroll draws the whole view.
    this.layerParams[10] = 0x7fffffff;
    this.layerParams[11] = 0x7fffffff;
  }
}
