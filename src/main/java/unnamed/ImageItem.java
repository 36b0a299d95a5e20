package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageItem extends Item {

	private Image icon;

	public ItemPanel textBlock;

	private int iconX = 9;
	public int textGap = 9;
	private int padX = 4;
	private int padY = 3;

	public boolean highlighted;

	public ImageItem() {}

	public ImageItem(final int y, final int width) {
		this.y = y;
		this.width = width;
	}

	public final void setIcon(final Image image) {
		this.icon = image;
		this.updateHeight();
	}

	/**
	 * setIcon must have run first, since icon width and height are read here. Text starts at iconX
	 * + icon width + textGap, e.g. 9 + 40 + 9 = 58, and is centred vertically in the item.
	 */
	public final void layoutWith(final ItemPanel panel) {
		// Places the text panel right of the icon, vertically centred
		this.textBlock = panel;
		this.updateHeight();
		int textX = this.iconX + this.icon.getWidth() + this.textGap;
		panel.fitHeight(this.height);
		panel.setBounds(
			textX,
			this.y + ((this.height - this.textBlock.height) >> 1),
			this.width - textX - this.padX,
			this.height
		);
	}

	/**
	 * Height is the taller of text and icon plus padY on each side, e.g. icon 40 and text 30 give
	 * 46.
	 */
	private void updateHeight() {
		int textHeight = (this.textBlock == null) ? 0 : this.textBlock.textHeight;
		int iconHeight = (this.icon == null) ? 0 : this.icon.getHeight();
		if (textHeight > iconHeight) {
			this.height = textHeight + this.padY + this.padY;
		} else {
			this.height = iconHeight + this.padY + this.padY;
		}
	}

	/**
	 * icon and textBlock must both be set before painting. The highlight frame reaches 2 px beyond
	 * the icon on each side. textY is recomputed on every paint, so it follows changes to y.
	 */
	public void paintItem(final Graphics g) {
		if (this.highlighted) {
			Util.fillFrame(g, 0x989898, this.iconX - 2, this.y + ((this.height - this.icon.getHeight()) >> 1) - 2, this.icon.getWidth() + 4, this.icon.getHeight() + 4);
		}
		super.paintItem(g);
		g.drawImage(this.icon, this.iconX, this.y + ((this.height - this.icon.getHeight()) >> 1), 0);
		this.textBlock.textY = this.y + ((this.height - this.textBlock.height) >> 1);
		this.textBlock.paint(g);
	}
}
