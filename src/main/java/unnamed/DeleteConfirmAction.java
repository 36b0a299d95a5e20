package unnamed;

final class DeleteConfirmAction extends DialogAction {

	private MessageListScreen owner;

	DeleteConfirmAction(final MessageListScreen owner) {
		this.owner = owner;
	}

	public final void onSelect() {
		// Choice 1 confirms. Deletion acts on the static selection of the owner.
		if (this.choice == 1) {
			MessageListScreen.deleteSelected(this.owner);
		}
	}
}
