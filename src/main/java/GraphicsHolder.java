/*
 * Holds a graphics context plus a base offset, initially zero.
 */
import javax.microedition.lcdui.Graphics;

class GraphicsHolder implements Renderable {
	protected Graphics graphics;
	protected int baseOffset;

	protected GraphicsHolder(Graphics g) {
		graphics = g;
	}
}
