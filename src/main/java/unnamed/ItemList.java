/*
 * A container item whose children paint in the order added, at their own coordinates, with no clip
 * or offset applied by the list.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * An item holding child items, painted in order.
 */
public class ItemList extends Item {

	public Vector items = new Vector();

	public void addItem(final Item item) {
		this.items.addElement(item);
	}

	public void paintItem(final Graphics g) {
		for (int i = 0; i < this.items.size(); i++) {
			((Item) this.items.elementAt(i)).paintItem(g);
		}
	}
}
