package unnamed;

import javax.microedition.lcdui.Canvas;

public final class MessageMenu extends ListMenu {

	/**
	 * Only the focused row's inner panel is active. It is turned off before the list moves and the
	 * new row's panel is turned on after. LEFT and RIGHT also step the inner selection by -1 or
	 * +1 before refreshFocus.
	 */
	public final void handleInput() {
		Item active;
		if ((active = this.currentItem()) instanceof ImageItem) {
			ImageItem item;
			if ((item = (ImageItem) this.currentItem()) != null) {
				item.textBlock.active = false;
			}
			super.handleInput();
			ImageItem next;
			if ((active = this.currentItem()) instanceof ImageItem) {
				if ((next = (ImageItem) active) != null) {
					next.textBlock.active = true;
					if (Keys.action == Canvas.LEFT) {
						next.textBlock.selected--;
					} else if (Keys.action == Canvas.RIGHT) {
						next.textBlock.selected++;
					}
					next.textBlock.refreshFocus();
					return;
				}
			}

		} else if (active instanceof PanelItem) {
			PanelItem panel;
			if ((panel = (PanelItem) this.currentItem()) != null) {
				panel.panel.active = false;
			}
			super.handleInput();
			PanelItem panel2;
			if ((active = this.currentItem()) instanceof PanelItem) {
				if ((panel2 = (PanelItem) active) != null) {
					panel2.panel.active = true;
					if (Keys.action == Canvas.LEFT) {
						panel2.panel.selected--;
					} else if (Keys.action == Canvas.RIGHT) {
						panel2.panel.selected++;
					}
					panel2.panel.refreshFocus();
					return;
				}
			}
		} else {
			// Rows of other types just move the list focus by one.
			if (Keys.action == Canvas.DOWN) {
				this.focus(this.selected + 1);
				return;
			}
			if (Keys.action == Canvas.UP) {
				this.focus(this.selected - 1);
			}
		}
	}
}
