package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It makes the game canvas once and shows it; the community's screens
 * are shown through showScreen and showGame.
 */
public final class MyMIDlet extends MIDlet {

	public static MyMIDlet midlet;

	public GameCanvas canvas;

	public Display display;

	public MyMIDlet() {
		midlet = this;
	}

	protected final void startApp() {
		this.display = Display.getDisplay(this);
		if (this.canvas == null) {
			this.canvas = new GameCanvas();
		}
		this.display.setCurrent(this.canvas);
	}

	protected final void pauseApp() {}

	protected final void destroyApp(final boolean unconditional) {}

	public final void showScreen(final Displayable screen) {
		this.display.setCurrent(screen);
	}

	/**
	 * Shows the community's canvas, GameState.canvas, full screen.
	 */
	public final void showGame() {
		this.display.setCurrent(GameState.canvas);
		GameState.canvas.setFullScreenMode(true);
	}

	public final void exitApp() {
		this.destroyApp(true);
		this.notifyDestroyed();
	}
}
