import javax.microedition.lcdui.Image;

/**
 * 帧序列
 **/
class FrameSequence implements Renderable {
  protected int size;
  protected Image[] frames;
  protected int baseId;
  
  protected FrameSequence(int count) {
    this.frames = new Image[count];
    // Slots stay null until filled; the first resource id stays -1 until a set is loaded.
    this.baseId = -1;
  }
  
}
