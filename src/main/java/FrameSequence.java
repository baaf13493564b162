import javax.microedition.lcdui.Image;

/**
 * 帧序列
 **/
class FrameSequence implements Renderable {
  protected int size;
  protected Image[] frames;
  protected int frameIndex;
  
  protected FrameSequence(int count) {
    this.frames = new Image[count];
    // Slots stay null until filled; -1 comes before the first valid frame index.
    this.frameIndex = -1;
  }
  
}
