package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;

/**
 * Single static prompt overlay. Only one prompt is active at a time, and reset clears every field
 * back to its idle value.
 */
public final class PromptScreen {

	private static boolean painted;

	public static boolean active = false;


	/**
	 * Key listener of the current prompt.
	 */
	private static KeyHandler promptListener;

	/**
	 * Prompt text lines.
	 */
	private static String[] promptMessages;

	/**
	 * Bitmask of the key hints drawn at the bottom.
	 *
	 * <br>Bits:
	 * <ul>
	 * <li>1 - "Yes" hint at the bottom left</li>
	 * <li>2 - "No" hint at the bottom right</li>
	 * <li>4 - "OK" hint at the bottom centre</li>
	 * </ul>
	 */
	private static int buttonMask;

	/**
	 * One Timer serves every delayed prompt, made by the first.
	 */
	private static Timer timer;

	/**
	 * The listener is replaced even while a prompt is already active. Messages are kept from the
	 * first call until reset.
	 */
	public static void startWithListener(
		final String[] messages,
		final int buttonMask,
		final KeyHandler listener
	) {
		promptListener = listener;
		if (active) {
			return;
		}
		active = true;
		promptMessages = messages;
		PromptScreen.buttonMask = buttonMask;
	}


	/**
	 * No listener is set here, so onKey ignores every key. A ResetTask on the one shared Timer runs
	 * after delayMs.
	 */
	public static void startDelayed(
		final String[] messages,
		final long delayMs
	) {
		if (active) {
			return;
		}
		active = true;
		promptMessages = messages;
		if (timer == null) {
			timer = new Timer();
		}
		timer.schedule(new ResetTask(), delayMs);
	}

	public static void paintPrompt(final Graphics g) {
		// Draws once per prompt. painted stays true until reset, so later frames leave the screen
		// as drawn.
		if (painted) {
			return;
		}

		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(0x000000);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		final int lineHeight = g.getFont().getHeight();

		g.setColor(0xFFFFFF);
		// Lines start 50 px above the vertical centre, one font height apart.
		for (int i = 0; i < promptMessages.length; i++) {
			g.drawString(
				promptMessages[i],
				GameCanvas.screenWidth >> 1,
				(GameCanvas.screenHeight >> 1) - 50 + i * lineHeight,
				Graphics.TOP | Graphics.HCENTER
			);
		}

		if ((buttonMask & 1) == 1) {
			g.drawString("\u0414\u0430", 4, GameCanvas.screenHeight - 4, Graphics.LEFT | Graphics.BOTTOM);
		}
		if ((buttonMask & 2) == 2) {
			g.drawString(
				"\u041d\u0435\u0442",
				GameCanvas.screenWidth - 4,
				GameCanvas.screenHeight - 4,
				Graphics.RIGHT | Graphics.BOTTOM
			);
		}
		if ((buttonMask & 4) == 4) {
			g.drawString("OK", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 4, Graphics.BOTTOM | Graphics.HCENTER);
		}

		painted = true;
	}

	public static void onKey(final int keycode) {
		if (promptListener != null) {
			// Any other key, or a key whose hint bit is clear, reaches the listener as action 0.
			int action = 0;
			switch (keycode) {
				case 4096:
					if ((buttonMask & 1) == 1) {
						action = 1;
					}
					break;

				case 8192:
					if ((buttonMask & 2) == 2) {
						action = 2;
					}
					break;

				default:
					break;
			}
			// The prompt closes only when the listener returns true.
			if (promptListener.handleKey(action)) {
				reset();
			}
		}
	}

	private static void reset() {
		promptListener = null;
		painted = false;
		active = false;
		promptMessages = null;
		buttonMask = 0;
	}

	static void resetState() {
		PromptScreen.reset();
	}
}
