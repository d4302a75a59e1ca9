/*
 * Draws one frame of a sprite sheet by clipping the graphics to the frame's rectangle and drawing
 * the whole image shifted so that frame lands at the target point. Frames come from a grid
 * addressed by a column shift and mask, or from packed rectangles in FrameData.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	public Image image;
	private int colShift;
	private int colMask;
	public int cellWidth, cellHeight;

	// config.
	public int offsetX, offsetY;

	// 一些帧数据的格式化表现， index对应frame编号。
	public FrameData frameData;

	// 视口数据。
	public static int viewX, viewY;
	public boolean clipNested;

	public Sprite(Image image, int cellWidth, int cellHeight, int colShift) {
		// meta info.
		this.image = image;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;

		// map info.
		this.colShift = colShift;
		int i = colShift;
		while (--i >= 0) {
			// The mask holds the low colShift bits, so colShift 2 gives 3: index 9 picks column 2,
			// row 1.
			colMask |= (1 << i);
		}
	}

	public final boolean draw(Graphics g, int x, int y, int index) {
		// 暂存剪切区域。
		int clipNestedX = 0, clipNestedY = 0, clipNestedWidth = 0, clipNestedHeight = 0;
		if (clipNested && g != null) {
			clipNestedX = g.getClipX();
			clipNestedY = g.getClipY();
			clipNestedWidth = g.getClipWidth();
			clipNestedHeight = g.getClipHeight();
		}

		// 位置偏移。
		x += offsetX;
		y += offsetY;
		if (frameData != null && frameData.xOffsets != null)
			x += frameData.xOffsets[index];
		if (frameData != null && frameData.yOffsets != null)
			y += frameData.yOffsets[index];

		// 默认的取图片区域。
		int px = 0, py = 0, w = cellWidth, h = cellHeight;

		if (frameData == null) {
			px = (index >> colShift) * cellWidth;
			py = (index & colMask) * cellHeight;
		} else {
			// 帧区域打包在一个int里：x(9位)、y(9位)、宽(7位)、高(7位)。
			int cell = frameData.cells[index];
			px = (cell >> 23) & 511;
			py = (cell >> 14) & 511;
			w = (cell >> 7) & 127;
			h = (cell) & 127;
		}

		// A packed width or height of zero falls back to the full image size.
		if (w == 0) {
			w = image.getWidth();
		}
		if (h == 0) {
			h = image.getHeight();
		}

		// Without Graphics, only tests overlap with a 320 by 188 viewport widened by 8 pixels.
		if (g == null) {
			// 无画布时只判断是否在视口范围内。
			if (viewX < x + w + 8 && x < viewX + 320 + 8 && viewY < y + h + 8 && y < viewY + 188 + 8) {
				return true;
			}
			return false;
		}

		// 开始绘制到画布上。
		if (clipNested)
			g.clipRect(x, y, w, h);
		else
			g.setClip(x, y, w, h);
		g.drawImage(image, x - px, y - py, Graphics.LEFT | Graphics.TOP);

		// Only nested mode restores the saved clip.
		if (clipNested)
			g.setClip(clipNestedX, clipNestedY, clipNestedWidth, clipNestedHeight);

		return true;
	}
}
