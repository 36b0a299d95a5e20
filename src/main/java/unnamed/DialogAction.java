package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A yes/no question box. Flow shows it from GameState.dialogs[1], sets choice and calls onSelect.
 */
public class DialogAction {

	/** 1 yes, 0 no. */
	public int choice;

	private String question;

	public void setQuestion(final String question) {
		this.question = question;
	}

	/** Called after the box closes, with choice set. */
	public void onSelect() {}

	/** A framed box in the middle of the screen: the question, then "Да" left and "Нет" right. */
	public void paint(final Graphics g) {
		final Font font = Fonts.base;
		final int w = GameCanvas.screenWidth - 40;
		final String[] lines = GameCanvas.wrapText(this.question, font, w - 16);
		final int h = (lines.length + 1) * font.getHeight() + 24;
		final int x = (GameCanvas.screenWidth - w) >> 1;
		final int y = (GameCanvas.screenHeight - h) >> 1;
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(0xFFFFFF);
		g.fillRect(x, y, w, h);
		Util.fillFrame(g, 0x3F760A, x, y, w, h);
		g.setFont(font);
		g.setColor(0x000000);
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], x + (w >> 1), y + 8 + i * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
		}
		g.setColor(0x3F760A);
		g.drawString("\u0414\u0430", x + 8, y + h - 8, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString("\u041d\u0435\u0442", x + w - 8, y + h - 8, Graphics.BOTTOM | Graphics.RIGHT);
	}
}
