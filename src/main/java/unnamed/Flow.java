package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The community's navigator and canvas. States: 6 the message list, 16 a message, 17 the reply
 * (phase nextPhase is where it comes back to), 0 back to the game. Screens are built off the
 * event thread while a loading note shows.
 */
public final class Flow extends Canvas implements TextEditListener, Runnable {

	public int nextState;

	int state;

	public static int nextPhase;

	private BaseScreen screen;

	private MessageListScreen inbox;

	private TextEditScreen editor;

	private String reply;

	protected final void paint(final Graphics g) {
		g.setClip(0, 0, this.getWidth(), this.getHeight());
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		if (GameState.loading || this.screen == null) {
			g.setColor(0);
			g.drawString("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430...", this.getWidth() >> 1, this.getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
			return;
		}
		this.screen.paint(g);
		if (GameState.dialogs[1] != null) {
			GameState.dialogs[1].paint(g);
		}
	}

	/**
	 * Keys reach an open dialog first, else the current screen. A changed nextState is acted on
	 * afterwards.
	 */
	protected final void keyPressed(final int keyCode) {
		if (GameState.loading || this.screen == null) {
			return;
		}
		Keys.action = Keys.key = keyCode == -6 ? 98 : keyCode == -7 ? 99 : this.getGameAction(keyCode);
		final DialogAction dialog = GameState.dialogs[1];
		if (dialog != null) {
			if (Keys.key != Canvas.FIRE && Keys.key != 98 && Keys.key != 99) {
				return;
			}
			dialog.choice = Keys.key == 99 ? 0 : 1;
			GameState.dialogs[1] = null;
			dialog.onSelect();
		} else {
			this.screen.handleInput();
		}
		if (this.nextState != this.state) {
			this.open(this.nextState);
		}
		this.repaint();
	}

	/**
	 * Goes to a state. Coming back to the list already built rebuilds its rows, and so does
	 * leaving it for the reply, which a cancel does not come back through.
	 */
	final void open(final int target) {
		this.nextState = target;
		if (target == 0) {
			this.state = 0;
			MyMIDlet.midlet.showScreen(MyMIDlet.midlet.canvas);
			return;
		}
		if (target == 17) {
			this.nextState = this.state;
			if (this.editor == null) {
				this.editor = new TextEditScreen();
				this.editor.callback = this;
			}
			if (this.state == 6) {
				GameState.showLoading();
				new RemoveThread(this.inbox).start();
			}
			this.editor.setMode((byte) 9);
			return;
		}
		this.state = target;
		GameState.showLoading();
		if (target == 6 && this.inbox != null) {
			this.screen = this.inbox;
			new RemoveThread(this.inbox).start();
		} else {
			new Thread(this).start();
		}
	}

	/**
	 * Sends the typed reply to the shown message (phase 16) or the selected row (phase 6), then
	 * goes to that phase.
	 */
	public final void onEditFinished(final TextEditScreen screen, final byte mode) {
		this.reply = screen.getTextBox().getString();
		GameState.showLoading();
		new Thread(this).start();
	}

	public final void run() {
		if (this.reply != null) {
			final MessageRecord target = nextPhase == 16 ? MessageDetailScreen.message : MessageListScreen.selected;
			try {
				GameState.sendReply(target.key, this.reply);
			} catch (Exception e) {
				System.out.println("reply " + e);
			}
			this.reply = null;
			this.open(nextPhase);
			return;
		}
		if (this.state == 16) {
			this.screen = new MessageDetailScreen();
		} else {
			this.screen = this.inbox = new MessageListScreen();
		}
		GameState.finishLoading();
	}
}
