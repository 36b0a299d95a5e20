/*
 * Removes the host menu's selected item on a separate thread, refreshes the menu, passes the
 * removed item to the host, then requests a repaint.
 */
package unnamed;

final class ItemRemoverThread extends Thread {
    private ListMenu host;

    ItemRemoverThread(ListMenu taskHost) {
        this.host = taskHost;
    }

    @Override // java.lang.Thread, java.lang.Runnable
    public final void run() {
        this.host.items.removeElement(this.host.selectedItem);
        ListMenu.refresh(this.host);
        this.host.onRemoved(this.host.selectedItem);
        GameState.requestRepaint();
    }
}
