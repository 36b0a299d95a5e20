package unnamed;

public final class MessageMenu extends ListMenu {

	/**
	 * Only the focused row's inner panel is active. It is turned off before the list moves and the
	 * new row's panel is turned on after. Actions 2 and 5 also step the inner selection by -1 or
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
					if (Keys.action == 2) {
						next.textBlock.selected--;
					} else if (Keys.action == 5) {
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
					if (Keys.action == 2) {
						panel2.panel.selected--;
					} else if (Keys.action == 5) {
						panel2.panel.selected++;
					}
					panel2.panel.refreshFocus();
					return;
				}
			}
		} else {
			// Rows of other types just move the list focus by one.
			if (Keys.action == 6) {
				this.focus(this.selected + 1);
				return;
			}
			if (Keys.action == 1) {
				this.focus(this.selected - 1);
			}
		}
	}
}
