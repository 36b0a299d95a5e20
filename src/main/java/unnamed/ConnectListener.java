package unnamed;

/**
 * The question before the main menu's "connect": yes signs in and opens the inbox.
 */
final class ConnectListener implements KeyHandler {

	ConnectListener(final GameCanvas canvas) {}

	public final boolean handleKey(final int action) {
		if (action == 1) {
			NetworkHelper.connecting = true;
			NetworkHelper.connect(MyMIDlet.midlet);
		}
		return action != 0;
	}
}
