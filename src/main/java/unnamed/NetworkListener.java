package unnamed;

/**
 * The network question at the credits: yes allows connecting later, no just closes.
 */
final class NetworkListener implements KeyHandler {

	NetworkListener(final GameCanvas canvas) {}

	public final boolean handleKey(final int action) {
		if (action == 1) {
			NetworkHelper.connecting = true;
		}
		return action != 0;
	}
}
