package unnamed;

/**
 * The question before the main menu's "sync": yes sends the best score.
 */
final class SyncListener implements KeyHandler {

	SyncListener(final GameCanvas canvas) {}

	public final boolean handleKey(final int action) {
		if (action == 1) {
			NetworkHelper.connecting = true;
			NetworkHelper.sync(MyMIDlet.midlet);
		}
		return action != 0;
	}
}
