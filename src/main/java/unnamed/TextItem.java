package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A black label drawn margin px right of x and centred in its height.
 */
public class TextItem extends Item {

	private int margin;

	public TextItem(final String text, final Font font, final int margin) {
		super(0, text, font);
		this.margin = margin;
		this.width += margin;
	}

	public void paintItem(final Graphics g) {
		int lines = 1;
		for (int i = this.label.indexOf('\n'); i >= 0; i = this.label.indexOf('\n', i + 1)) {
			lines++;
		}
		this.drawLabel(g, this.x + this.margin, this.y + ((this.height - this.labelFont().getHeight() * lines) >> 1));
	}
}
