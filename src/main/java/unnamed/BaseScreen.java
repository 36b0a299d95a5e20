package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A full-screen community page: a 25 px header band, then the content area holding its items.
 */
public class BaseScreen extends ItemList {

	public int contentX;
	public int contentY;
	public int contentWidth;
	public int contentHeight;

	public byte mode;

	public BaseScreen() {
		this.x = 0;
		this.y = 0;
		this.width = GameCanvas.screenWidth;
		this.height = GameCanvas.screenHeight;
		this.contentX = this.x;
		this.contentY = this.y + 25;
		this.contentWidth = this.width;
		this.contentHeight = this.height - 25;
	}

	public void setMode(final byte mode) {
		this.mode = mode;
	}

	/** Adds a label row of that height at y, its text margin px from the left. */
	public void addLabel(final String text, final int height, final int y, final int margin) {
		final Item label = new TextItem(text, this.font, margin);
		label.y = y;
		label.height = height;
		this.addItem(label);
	}

	/** Paints the header, then the items. */
	public void paint(final Graphics g) {
		this.paintHeader(g);
		this.paintItem(g);
	}

	/** Clears the screen to white. */
	public void paintHeader(final Graphics g) {
		g.setClip(this.x, this.y, this.width, this.height);
		g.setColor(0xFFFFFF);
		g.fillRect(this.x, this.y, this.width, this.height);
	}

	/** On fire, reports an event for the first active item. */
	public void handleInput() {
		if (Keys.action != Canvas.FIRE) {
			return;
		}
		for (int i = 0; i < this.items.size(); i++) {
			final Item item = (Item) this.items.elementAt(i);
			if (item.active) {
				this.onItemEvent(item, Keys.action);
				return;
			}
		}
	}

	public void onItemEvent(final Object source, final int type) {}
}
