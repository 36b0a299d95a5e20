package unnamed;

final class DeleteConfirmDialog extends DialogAction {

	private MessageDetailScreen owner;

	DeleteConfirmDialog(final MessageDetailScreen owner) {
		this.owner = owner;
	}

	public final void onSelect() {
		// Choice 1 confirms. The shown message is dropped only if the server deleted it, then the
		// screen moves to state 6.
		if (this.choice == 1) {
			if (GameState.deleteMessage(MessageDetailScreen.message.key)) {
				MessageListScreen.removeMessage(MessageDetailScreen.message);
				GameState.navigator.nextState = 6;
			}
		}
	}
}
