package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A list row showing an ItemPanel at the row's position.
 */
public class PanelItem extends Item {

	public ItemPanel panel;

	/** Gives the panel the row's bounds and lays it out; the row takes the panel's height. */
	public void setPanel(final ItemPanel panel) {
		this.panel = panel;
		panel.setBounds(this.x, this.y, this.width, this.height);
		panel.layout();
		this.height = panel.height;
	}

	public void paintItem(final Graphics g) {
		this.panel.x = this.x;
		this.panel.y = this.y;
		this.panel.textY = this.y;
		this.panel.width = this.width;
		this.panel.paint(g);
	}
}
