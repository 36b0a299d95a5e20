package unnamed;

final class RemoveThread extends Thread {

	private MessageListScreen owner;

	RemoveThread(final MessageListScreen owner) {
		this.owner = owner;
	}

	/**
	 * Rebuilds and re-adds the list off the UI thread, then ends the loading state.
	 */
	public final void run() {
		MessageListScreen.removeFromList(this.owner);
		this.owner.items.removeElement(this.owner.list);
		MessageListScreen.rebuildList(this.owner);
		owner.addItem(owner.list);
		owner.list.active = true;
		owner.list.layout();
		GameState.finishLoading();
	}
}
