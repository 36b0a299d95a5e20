package unnamed;

final class RemoveThread extends Thread {

	private RemoveScreen owner;

	RemoveThread(final RemoveScreen owner) {
		this.owner = owner;
	}

	/**
	 * Rebuilds and re-adds the list off the UI thread, then ends the loading state.
	 */
	public final void run() {
		RemoveScreen.removeFromList(this.owner);
		((ItemList) this.owner).children.removeElement(this.owner.list);
		RemoveScreen.rebuildList(this.owner);
		owner.addItem(owner.list);
		owner.list.active = true;
		owner.list.layout();
		GameState.finishLoading();
	}
}
