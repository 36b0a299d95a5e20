package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * Message list screen. Pages of pageSize messages start at page 1. Row order in the list matches
 * the order of messages.
 */
public final class MessageListScreen extends BaseScreen {

	private static int pageIndex = 1;
	private static int pageSize = 10;
	private static int pageCount;
	private static int servedPage;

	public ListMenu list;

	public static Vector messages;

	public static MessageRecord selected = null;

	public ImageItem contactItem;

	private static int unreadState = 1;

	private static Hashtable unreadMap;

	/** Y coordinate to place the status body under tabs */
	private int listY;

	public MessageListScreen() {
		// The page must be loaded before buildList, which reads messages.size().
		loadMessages();
		super.font = Fonts.base;
		listY = contentY;
		contactItem = new ContactItem(listY, contentWidth);
		this.addItem(contactItem);
		contactItem.setIcon(ImageLoader.load(GameState.avatarPath));
		// contactItem must exist before this call, because addInfoRow lays its panel out through
		// contactItem.layoutWith.
		this.addInfoRow();
		// listY ends at contentY + avatar height + 25, e.g. 25 + 46 + 25 = 96.
		listY += contactItem.height;
		this.addLabel("\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f", 25, listY, 6);
		listY += 25;
		this.buildList();
		this.addItem(list);
		list.active = true;
		list.layout();
	}

	public final void addInfoRow() {
		ItemPanel panel = new ItemPanel();

		panel.font = Fonts.base;
		panel.rowGap = 15;

		Item nameItem = panel.addText(GameState.profile.fullName, 0x3F760A);

		Item icon = new Item(0x3F760A, "(\u0418\u0437\u043c\u0435\u043d\u0435\u043d\u043e)");
		icon.x = nameItem.x + nameItem.width;
		icon.y = nameItem.y;
		icon.height = nameItem.height;
		icon.width = panel.font.stringWidth("(\u0418\u0437\u043c\u0435\u043d\u0435\u043d\u043e)");
		panel.elements.addElement(icon);
		panel.focusables.addElement(icon);

		panel.active = false;
		panel.layout();

		contactItem.layoutWith(panel);
	}

	private void buildList() {
		PanelItem row;
		ItemPanel panel;
		MessageRecord msg;
		boolean unread;

		list = new MessageMenu();
		list.setWidth(this.width);
		list.wrapAround = true;
		list.active = false;
		// The list fills whatever height remains below the header rows.
		list.setBounds(0, this.listY, this.contentWidth, this.contentHeight - (this.listY - this.contentY));

		final int count = messages.size();
		for (int i = 0; i < count; i++) {
			msg = (MessageRecord) messages.elementAt(i);
			row = new PanelItem();
			row.width = list.itemWidth;
			panel = new ItemPanel();
			panel.margin = (byte) (this.width / 40);
			panel.maxLines = 2;
			panel.rowGap = 2;
			panel.font = Fonts.base;
			panel.fitToWidth = false;
			row.setPanel(panel);
			// Unread rows get an icon and three focusables. Read rows get two. onItemEvent relies
			// on these index positions.
			unread = msg.status == unreadState;
			if (unread) {
				panel.addText(msg.title, 0x3F760A);
				panel.addText(
					"\u0412\u0440\u0435\u043c\u044f:" + Util.formatTime(msg.time),
					0
				);
				panel.addAction(new IconItem(0, ContactItem.unreadIcon));
				panel.addText(
					Util.wrapText(msg.content, (this.contentWidth * 3) / 4, panel.font),
					0
				);

				panel.focusables.addElement(panel.addText("\u0412\u0438\u0434", 0x3F760A));
				Item action = new Item(0x3F760A, "\u041e\u0442\u0432\u0435\u0442\u0438\u0442\u044c", panel.font);
				panel.addAction(action);
				action.x += 10;
				panel.focusables.addElement(panel.elements.lastElement());
				action = new Item(0x3F760A, "\u0423\u0434\u0430\u043b\u0438\u0442\u044c", panel.font);
				panel.addAction(action);
				action.x += 10;
				panel.focusables.addElement(panel.elements.lastElement());
			} else {
				panel.addText(msg.title, 0x3F760A);
				panel.addText(
					"\u0412\u0440\u0435\u043c\u044f:" + Util.formatTime(msg.time),
					0
				);
				panel.addText(
					Util.wrapText(msg.content, (this.contentWidth * 3) / 4, panel.font),
					0
				);
				panel.focusables.addElement(panel.addText("\u0412\u0438\u0434", 0x3F760A));
				Item action = new Item(0x3F760A, "\u0423\u0434\u0430\u043b\u0438\u0442\u044c", panel.font);
				panel.addAction(action);
				action.x += 10;
				panel.focusables.addElement(panel.elements.lastElement());
			}
			panel.active = false;
			panel.focus(0);
			row.setPanel(panel);
			list.addItem(row);
			row.setPanel(panel);
		}
		// An empty page shows a single placeholder row, and layoutList is skipped.
		if (count == 0) {
			list.addItem(Util.emptyItem(list.itemWidth, (byte) (this.width / 40)));
			return;
		}
		Util.layoutList(list, this.width, pageCount, servedPage);
	}

	/**
	 * Loads the current message page if it is not loaded yet and syncs
	 * the unread status of each message with the stored unread map.
	 */
	private static void loadMessages() {
		// Does nothing while a page is loaded. Callers set messages to null to force a fetch.
		if (messages != null) {
			return;
		}

		messages = GameState.loadMessages(MessageListScreen.pageIndex, MessageListScreen.pageSize);
		pageCount = GameState.pageCount;
		// After each fetch, pageIndex and servedPage both take GameState.servedPage.
		pageIndex = servedPage = GameState.servedPage;

		int i;
		MessageRecord msg;
		Keys.traceTag = "handleMsgs...1";
		System.out.println("......handleMsgs..........1");
		unreadMap = Util.loadUnreadMap();
		System.out.println("......handleMsgs..........2:" + unreadMap.size());

		final int count = messages.size();
		// Keys of unread messages are stored through Util.addUnread. Any other message whose key is
		// in unreadMap is marked unread.
		for (i = 0; i < count; i++) {
			msg = ((MessageRecord) messages.elementAt(i));
			if (msg.status == unreadState) {
				System.out.println("write...1:" + msg.key);
				Util.addUnread(msg.key);
				System.out.println("write...2");
			} else if (unreadMap.containsKey(msg.key)) {
				System.out.println("xiugai chng unread:" + unreadMap.size());
				msg.status = unreadState;
			}
		}
		// The map is read again so it includes the writes made in the loop.
		unreadMap = Util.loadUnreadMap();
		Keys.traceTag = "handleMsgs...2";
	}

	public final void handleInput() {
		super.handleInput();
		// No return after 98 or 99, so the same key still goes through the checks below.
		if (Keys.key == 98) {
			GameState.navigator.nextState = 0;
		} else if (Keys.key == 99) {
			GameState.goBack();
		}
		if (this.contactItem.textBlock.active) {
			switch (Keys.key) {
				case Canvas.DOWN:
					this.contactItem.textBlock.active = false;
					list.active = true;
					list.focus(0);
					return;
				case Canvas.FIRE:
					GameState.getSoundPlayer()
						.play((byte) 1);
					break;
				default:
					break;
			}
			return;
		}
		// On the first row, UP moves focus out of the list into the header text block.
		if (list.selected == 0) {
			if (Keys.key == Canvas.UP) {
				list.active = false;
				PanelItem active = (PanelItem) list.currentItem();
				active.panel.active = false;
				active.panel.focus(-1);
				this.contactItem.textBlock.active = true;
				list.focus(-1);
				this.contactItem.textBlock.selected = 0;
				return;
			}
		}
		// DOWN on the last row is not passed to the list, so it does not wrap around to the top.
		if (list.selected != list.items.size() - 1 || Keys.key != Canvas.DOWN) {
			list.handleInput();
		}
	}

	public final void onItemEvent(final Object source, final int type) {
		super.onItemEvent(source, type);
		MessageRecord target;
		PanelItem entry;
		Item currentItem;
		// The selection is cleared on every event and set again only for a message row.
		selected = null;
		if (source != list) {
			return;
		}
		currentItem = this.list.currentItem();
		// The last row is the paging row. Its focused label decides between the previous page and
		// the next page.
		if (this.list.selected == this.list.items.size() - 1) {
			entry = (PanelItem) currentItem;
			if (((Item) entry.panel.focusables.elementAt(entry.panel.selected)).label.equals("\u041f\u0440\u0435\u0434\u044b\u0434\u0443\u0449\u0430\u044f \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0430")) {
				System.out.println("...prePage");
				pageIndex--;
				this.reloadPage();
				return;
			}
			System.out.println("...nextPage");
			pageIndex++;
			this.reloadPage();
			return;
		}
		if (currentItem instanceof PanelItem) {
			entry = (PanelItem) this.list.currentItem();
			target = selected = (MessageRecord) messages.elementAt(list.selected);
			// For unread rows, index 0 opens the detail screen, 1 moves to state 17 with phase 6,
			// and any other index asks for deletion. Both 0 and 1 first drop the unread entry and
			// set status to 0.
			if (target.status == unreadState) {
				if (entry.panel.selected == 0) {
					dropUnread(target.key);
					target.status = 0;
					MessageDetailScreen.message = target;
					MessageDetailScreen.returnState = 6;
					GameState.navigator.nextState = 16;
					return;
				}
				if (entry.panel.selected == 1) {
					dropUnread(target.key);
					target.status = 0;
					Flow.nextPhase = 6;
					GameState.navigator.nextState = 17;
					return;
				}
				confirmDelete();
				return;
			}
			if (entry.panel.selected == 0) {
				MessageDetailScreen.message = target;
				MessageDetailScreen.returnState = 6;
				GameState.navigator.nextState = 16;
				return;
			}
			if (entry.panel.selected == 1) {
				confirmDelete();
				return;
			}
		}
	}

	private void reloadPage() {
		GameState.showLoading();
		new ReloadThread(this).start();
	}

	/**
	 * Precondition: key must be in unreadMap. Otherwise unboxing the null lookup throws
	 * NullPointerException.
	 */
	private static void dropUnread(final String key) {
		Util.deleteUnread(((Integer) unreadMap.get(key))
			.intValue());
		unreadMap = Util.loadUnreadMap();
	}

	private void confirmDelete() {
		DeleteConfirmAction del;
		del = new DeleteConfirmAction(this);
		del.setQuestion("\u041f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u0435 \u0443\u0434\u0430\u043b\u0435\u043d\u0438\u0435?");
		GameState.dialogs[1] = del;
	}

	public static void removeMessage(final MessageRecord target) {
		if (messages == null) {
			return;
		}
		final int count = messages.size();
		// Removes only the first match. Returning at once avoids the index shift after
		// removeElementAt.
		for (int i = 0; i < count; i++) {
			String key;
			key = ((MessageRecord) messages.elementAt(i)).key;
			if (target.key.equals(key)) {
				messages.removeElementAt(i);
				return;
			}
		}
	}

	static void refresh() {
		loadMessages();
	}

	static void removeFromList(final MessageListScreen screen) {
		screen.items.removeElement(screen.list);
	}

	static void rebuildList(final MessageListScreen screen) {
		screen.buildList();
	}

	/**
	 * Needs a non-null selected, which onItemEvent sets. A page left empty triggers a reload.
	 */
	static void deleteSelected(final MessageListScreen screen) {
		if (selected.status == unreadState) {
			if (GameState.deleteMessage(selected.key)) {
				dropUnread(selected.key);
				messages.removeElement(selected);
				screen.list.rebuild();
			}
		} else if (GameState.deleteMessage(selected.key)) {
			messages.removeElement(selected);
			screen.list.rebuild();
		}
		if (messages.size() == 0) {
			screen.reloadPage();
		}
	}
}
