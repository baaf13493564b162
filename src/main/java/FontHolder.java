/*
 * Wraps a device font with a line spacing and declares alignment, face and style constants; the
 * alignment values are distinct bits that can be ORed together. The constructor stores only the
 * font, so lineSpacing starts at zero.
 */
import javax.microedition.lcdui.Font;

class FontHolder implements Renderable {
	protected Font font;
	protected int lineSpacing;
	public static final int FLAG_NONE = 0;
	public static final int ALIGN_HCENTER = 1;
	public static final int ALIGN_VCENTER = 2;
	public static final int ALIGN_LEFT = 4;
	public static final int ALIGN_RIGHT = 8;
	public static final int ALIGN_TOP = 16;
	public static final int ALIGN_BOTTOM = 32;
	public static final int ALIGN_BASELINE = 64;
	public static final int FACE_SYSTEM = 0;
	public static final int STYLE_PLAIN = 0;

	protected FontHolder(Font f) {
		font = f;
	}
}
