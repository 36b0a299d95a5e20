package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A box on a community screen. Its label may hold several lines split by '\n'.
 */
public class Item {

	public int x;
	public int y;
	public int width;
	public int height;

	public String label;

	public boolean active;

	public int color;

	/** Font of the label; null means Fonts.base. */
	public Font font;

	public Item() {}

	public Item(final int color, final String label) {
		this(color, label, null);
	}

	/** Width is the widest label line and height one font height per line. */
	public Item(final int color, final String label, final Font font) {
		this.color = color;
		this.label = label;
		this.font = font;
		final Font f = this.labelFont();
		int lines = 0;
		int start = 0;
		while (start <= label.length()) {
			int end = label.indexOf('\n', start);
			if (end < 0) {
				end = label.length();
			}
			final int w = f.stringWidth(label.substring(start, end));
			if (w > this.width) {
				this.width = w;
			}
			lines++;
			start = end + 1;
		}
		this.height = f.getHeight() * lines;
	}

	final Font labelFont() {
		return this.font == null ? Fonts.base : this.font;
	}

	/** Draws the label lines in its colour, top left at (left, top). */
	final void drawLabel(final Graphics g, final int left, final int top) {
		if (this.label == null) {
			return;
		}
		final Font f = this.labelFont();
		g.setFont(f);
		g.setColor(this.color);
		int start = 0;
		int lineY = top;
		while (start <= this.label.length()) {
			int end = this.label.indexOf('\n', start);
			if (end < 0) {
				end = this.label.length();
			}
			g.drawString(this.label.substring(start, end), left, lineY, Graphics.TOP | Graphics.LEFT);
			lineY += f.getHeight();
			start = end + 1;
		}
	}

	public void paintItem(final Graphics g) {
		this.drawLabel(g, this.x, this.y);
	}

	public void fillBackground(final Graphics g, final int color) {
		g.setColor(color);
		g.fillRect(this.x, this.y, this.width, this.height);
	}
}
