package unnamed;

final class ReloadThread extends Thread {

	private MessageListScreen owner;

	ReloadThread(final MessageListScreen owner) {
		this.owner = owner;
	}

	/**
	 * Clearing messages makes refresh fetch the page again. The old list is removed before a new
	 * one is built and added.
	 */
	public final void run() {
		MessageListScreen.messages = null;
		MessageListScreen.refresh();
		MessageListScreen.removeFromList(this.owner);
		MessageListScreen.rebuildList(this.owner);
		owner.addItem(owner.list);
		owner.contactItem.textBlock.active = false;
		owner.list.active = true;
		owner.list.layout();
		GameState.finishLoading();
	}
}
