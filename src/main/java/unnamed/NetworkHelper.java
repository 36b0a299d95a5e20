package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The game's network actions. Each runs on its own thread; its outcome, or the failure to reach
 * the server, is shown with PromptScreen.startDelayed.
 */
public final class NetworkHelper implements Runnable {

	/** Set once the player has agreed to connect. */
	public static boolean connecting;

	private boolean signIn;

	private long score;

	private NetworkHelper(final boolean signIn, final long score) {
		this.signIn = signIn;
		this.score = score;
	}

	/**
	 * Signs in and opens the community at the message list.
	 */
	public static void connect(final MIDlet midlet) {
		GameState.midlet = midlet;
		new Thread(new NetworkHelper(true, 0)).start();
	}

	/** Sends the best score. */
	public static void sync(final MIDlet midlet) {
		GameState.midlet = midlet;
		new Thread(new NetworkHelper(false, GameCanvas.bestScore)).start();
	}

	/** Sends a round's total. */
	public static void submitScore(final int total) {
		new Thread(new NetworkHelper(false, total)).start();
	}

	public final void run() {
		String outcome;
		try {
			if (this.signIn) {
				GameState.signIn();
				if (GameState.navigator == null) {
					GameState.navigator = GameState.canvas = new Flow();
				}
				MyMIDlet.midlet.showGame();
				GameState.navigator.open(6);
				return;
			}
			outcome = GameState.sendScore(this.score) ? "\u0421\u0447\u0435\u0442 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d" : "\u0421\u0447\u0435\u0442 \u043d\u0435 \u043f\u0440\u0438\u043d\u044f\u0442";
		} catch (Exception e) {
			System.out.println("network " + e);
			outcome = "\u041d\u0435\u0442 \u0441\u0432\u044f\u0437\u0438 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c";
		}
		// The prompt that asked may still be closing; startDelayed does nothing while one is open.
		try {
			while (PromptScreen.active) {
				Thread.sleep(50);
			}
		} catch (InterruptedException e) {}
		PromptScreen.startDelayed(new String[] {" ", " ", outcome}, 2000);
	}
}
