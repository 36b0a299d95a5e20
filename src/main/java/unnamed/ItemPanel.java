package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A block of text lines and actions. Element coordinates are relative to the panel origin
 * (x, textY); focusables are the elements left/right step through.
 */
public class ItemPanel extends Item {

	public int rowGap;

	/** Left inset of each line; addText wraps to width minus a margin on each side. */
	public int margin;

	/** At most this many lines of one text element are shown; 0 is no limit. */
	public int maxLines;

	public boolean fitToWidth = true;

	public int selected;

	public Vector elements = new Vector();

	public Vector focusables = new Vector();

	/** Bottom of the lowest element. */
	public int textHeight;

	public int textY;

	public ItemPanel() {
		this.font = Fonts.base;
	}

	/** A panel of that width holding the text, wrapped to it. */
	public static ItemPanel create(final String text, final int width, final int color) {
		final ItemPanel panel = new ItemPanel();
		panel.width = width;
		panel.addText(text, color);
		panel.layout();
		return panel;
	}

	/** Adds the text as a new line under the others and returns its item. */
	public Item addText(String text, final int color) {
		if (this.fitToWidth && this.width > 0) {
			text = Util.wrapText(text, this.width - this.margin - this.margin, this.font);
		}
		if (this.maxLines > 0) {
			int end = -1;
			for (int i = 0; i < this.maxLines; i++) {
				end = text.indexOf('\n', end + 1);
				if (end < 0) {
					break;
				}
			}
			if (end >= 0) {
				text = text.substring(0, end);
			}
		}
		final Item item = new Item(color, text, this.font);
		this.addItem(item);
		return item;
	}

	/** Adds the item as a new line under the others. */
	public void addItem(final Item item) {
		item.x = this.margin;
		item.y = this.elements.isEmpty() ? 0 : this.bottom() + this.rowGap;
		this.elements.addElement(item);
		this.textHeight = this.bottom();
	}

	/** Adds the item on the last element's line, right after it. */
	public void addAction(final Item item) {
		if (this.elements.isEmpty()) {
			item.x = this.margin;
			item.y = 0;
		} else {
			final Item last = (Item) this.elements.lastElement();
			item.x = last.x + last.width;
			item.y = last.y;
		}
		this.elements.addElement(item);
		this.textHeight = this.bottom();
	}

	private int bottom() {
		int bottom = 0;
		for (int i = 0; i < this.elements.size(); i++) {
			final Item item = (Item) this.elements.elementAt(i);
			if (item.y + item.height > bottom) {
				bottom = item.y + item.height;
			}
		}
		return bottom;
	}

	public void layout() {
		this.textHeight = this.bottom();
		this.height = this.textHeight;
	}

	public void fitHeight(final int h) {
		this.height = this.textHeight < h ? this.textHeight : h;
	}

	public void setBounds(final int x, final int y, final int w, final int h) {
		this.x = x;
		this.y = y;
		this.textY = y;
		this.width = w;
		this.fitHeight(h);
	}

	public void focus(final int i) {
		this.selected = i;
	}

	/** Clamps selected to the focusables; -1 when there are none. */
	public void refreshFocus() {
		if (this.selected < 0) {
			this.selected = 0;
		}
		if (this.selected > this.focusables.size() - 1) {
			this.selected = this.focusables.size() - 1;
		}
	}

	public void handleInput() {
		if (Keys.action == Canvas.LEFT) {
			this.selected--;
		} else if (Keys.action == Canvas.RIGHT) {
			this.selected++;
		}
		this.refreshFocus();
	}

	/** Draws the elements clipped to the panel; the focused one is underlined while active. */
	public void paint(final Graphics g) {
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipW = g.getClipWidth();
		final int clipH = g.getClipHeight();
		g.clipRect(this.x, this.textY, this.width, this.textHeight);
		g.translate(this.x, this.textY);
		for (int i = 0; i < this.elements.size(); i++) {
			((Item) this.elements.elementAt(i)).paintItem(g);
		}
		if (this.active && this.selected >= 0 && this.selected < this.focusables.size()) {
			final Item item = (Item) this.focusables.elementAt(this.selected);
			g.setColor(item.color);
			g.drawLine(item.x, item.y + item.height - 1, item.x + item.width - 1, item.y + item.height - 1);
		}
		g.translate(-this.x, -this.textY);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	public void paintItem(final Graphics g) {
		this.paint(g);
	}
}
