package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A vertical list of rows with one current row, scrolled to keep it in view. The current row is
 * framed and a 6 px scroll bar shows at the right when the rows overflow.
 */
public class ListMenu extends ItemList {

	/** False: no frame and no input. */
	public boolean enabled = true;

	public boolean wrapAround;

	/** Row width: the list width less the scroll bar. */
	public int itemWidth;

	public int selected;

	/** The row ItemRemoverThread removes. */
	public Item selectedItem;

	private int scroll;

	/** Height of all rows, set by layout. */
	private int total;

	/** Rows added by addRow: they share the line of the item before them. */
	private Vector sideItems = new Vector();

	private RectBorder border = new RectBorder();

	public void setWidth(final int w) {
		this.width = w;
		this.itemWidth = w - 6;
	}

	public void setBounds(final int x, final int y, final int w, final int h) {
		this.x = x;
		this.y = y;
		this.setWidth(w);
		this.height = h;
	}

	/** Adds the item as a new row under the last one. */
	public void addItem(final Item item) {
		item.x = this.x;
		if (this.items.isEmpty()) {
			item.y = this.y - this.scroll;
		} else {
			final Item last = (Item) this.items.lastElement();
			item.y = last.y + last.height;
		}
		this.items.addElement(item);
	}

	/** Adds the item beside the last one, on the same row. */
	public void addRow(final Item item) {
		if (this.items.isEmpty()) {
			this.addItem(item);
			return;
		}
		final Item last = (Item) this.items.lastElement();
		item.x = last.x + last.width;
		item.y = last.y;
		this.items.addElement(item);
		this.sideItems.addElement(item);
	}

	public Item currentItem() {
		if (this.selected < 0 || this.selected >= this.items.size()) {
			return null;
		}
		return (Item) this.items.elementAt(this.selected);
	}

	/**
	 * Makes row i current (-1 none) and scrolls it into view. A PanelItem row's panel is turned
	 * off when left and turned on, focused at 0, when reached.
	 */
	public void focus(final int i) {
		Item row = this.currentItem();
		if (row instanceof PanelItem) {
			((PanelItem) row).panel.active = false;
		}
		this.selected = i;
		row = this.currentItem();
		if (row == null) {
			return;
		}
		if (row instanceof PanelItem) {
			((PanelItem) row).panel.active = true;
			((PanelItem) row).panel.focus(0);
		}
		final int top = row.y - this.y + this.scroll;
		if (top < this.scroll) {
			this.scroll = top;
		} else if (top + row.height > this.scroll + this.height) {
			this.scroll = top + row.height - this.height;
		}
		this.layout();
	}

	/** Up and down move the current row. */
	public void handleInput() {
		if (!this.enabled || this.items.isEmpty()) {
			return;
		}
		final int last = this.items.size() - 1;
		if (Keys.action == Canvas.UP) {
			if (this.selected > 0) {
				this.focus(this.selected - 1);
			} else if (this.wrapAround) {
				this.focus(last);
			}
		} else if (Keys.action == Canvas.DOWN) {
			if (this.selected < last) {
				this.focus(this.selected + 1);
			} else if (this.wrapAround) {
				this.focus(0);
			}
		}
	}

	/** Places the rows top to bottom from y, less the scroll offset. */
	public void layout() {
		final int top = this.y - this.scroll;
		int bottom = top;
		Item prev = null;
		for (int i = 0; i < this.items.size(); i++) {
			final Item item = (Item) this.items.elementAt(i);
			if (prev != null && this.sideItems.contains(item)) {
				item.y = prev.y;
			} else {
				item.y = bottom;
			}
			if (item.y + item.height > bottom) {
				bottom = item.y + item.height;
			}
			prev = item;
		}
		this.total = bottom - top;
	}

	/** Starts an ItemRemoverThread that removes the current row. */
	public void rebuild() {
		this.selectedItem = this.currentItem();
		new ItemRemoverThread(this).start();
	}

	/** Lays the list out again, keeping the current row and the scroll offset in range. */
	static void refresh(final ListMenu list) {
		if (list.selected >= list.items.size()) {
			list.selected = list.items.size() - 1;
		}
		list.layout();
		final int max = list.total - list.height;
		if (list.scroll > max) {
			list.scroll = max < 0 ? 0 : max;
			list.layout();
		}
	}

	public void onRemoved(final Item removed) {
		if (this.selected >= this.items.size()) {
			this.selected = this.items.size() - 1;
		}
		this.focus(this.selected);
	}

	public void paintItem(final Graphics g) {
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipW = g.getClipWidth();
		final int clipH = g.getClipHeight();
		g.clipRect(this.x, this.y, this.width, this.height);
		super.paintItem(g);
		final Item row = this.currentItem();
		if (this.enabled && this.active && row != null) {
			this.border.x = row.x;
			this.border.y = row.y;
			this.border.width = this.width;
			this.border.height = row.height;
			this.border.drawBorder(g, 0x3F760A);
		}
		if (this.total > this.height) {
			final int barX = this.x + this.width - 6;
			g.setColor(0xD8D8D8);
			g.fillRect(barX, this.y, 6, this.height);
			g.setColor(0x3F760A);
			g.fillRect(barX + 1, this.y + this.scroll * this.height / this.total, 4, this.height * this.height / this.total);
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}
}
