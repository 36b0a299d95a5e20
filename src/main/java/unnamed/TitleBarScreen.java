package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TitleBarScreen extends BaseScreen {

	/**
	 * The 25 px header is three bands of 12 + 11 + 2 px. The content area is offset and shrunk by
	 * the same 25 px.
	 */
	public TitleBarScreen() {
		this.setMode((byte) 1);

		this.contentX = this.x;
		this.contentY = this.y + 25;
		this.contentWidth = this.width;
		this.contentHeight = this.height - 25;
	}

	public final void paintHeader(final Graphics g) {
		g.setFont(Fonts.base);
		g.setClip(this.x, this.y, this.width, this.height);
		g.setColor(0xFFFFFF);
		g.fillRect(this.x, this.y, this.width, this.height);
		g.setColor(0x000000);
		g.drawRect(this.x, this.y, this.width - 1, this.height - 1);
		int cy = this.y;

		g.setColor(0x686666);
		g.fillRect(this.x, cy, this.width, 12);
		cy += 12;
		g.setColor(0x262425);
		g.fillRect(this.x, cy, this.width, 11);
		cy += 11;
		g.setColor(0x3F770A);
		g.fillRect(this.x, cy, this.width, 2);
	}

	public final void handleInput() {
		super.handleInput();
		// FIRE and the soft keys (99 and 98) clear dialog slot 1.
		if (Keys.action == Canvas.FIRE || Keys.action == 99
			|| Keys.action == 98) {
			GameState.dialogs[1] = null;
		}
	}

	public final void paint(final Graphics g) {
		super.paint(g);
	}
}
