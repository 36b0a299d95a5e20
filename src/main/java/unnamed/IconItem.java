/*
 * An item showing one image with its top-left corner at (x, y), sized to that image; a null image
 * leaves width and height at zero and paints nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An item that draws one image, sized to it.
 */
public class IconItem extends Item {

	private Image image;

	public IconItem(final int color, final Image image) {
		this.color = color;
		this.image = image;
		if (image != null) {
			this.width = image.getWidth();
			this.height = image.getHeight();
		}
	}

	public void paintItem(final Graphics g) {
		if (this.image != null) {
			g.drawImage(this.image, this.x, this.y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
