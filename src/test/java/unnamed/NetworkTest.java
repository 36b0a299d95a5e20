package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * Jobs 13-19: the main menu's network actions and the community's inbox, driven through the game
 * canvas and the Flow against the stand-in server.
 */
public class NetworkTest {

	private static final File LOG = new File("target/server.log");

	private static final String NEXT = "\u0421\u043b\u0435\u0434\u0443\u044e\u0449\u0430\u044f \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0430";

	private static final String PREV = "\u041f\u0440\u0435\u0434\u044b\u0434\u0443\u0449\u0430\u044f \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0430";

	private static int run;

	/** Fresh keys for each inbox: p<run>_<i>. */
	private String prefix;

	private long logStart;

	/** Writes n fresh messages to the data file. */
	private String[] writeMessages(int n) throws Exception {
		this.prefix = "p" + (++run) + "_";
		String[] lines = new String[n];
		for (int i = 0; i < n; i++) {
			lines[i] = this.prefix + i + "\t" + (1765000000000L + i * 60000L) + "\tTitle " + i + "\tText " + i;
		}
		Emulator.writeData(lines);
		return lines;
	}

	/** From the main menu, through "connect", to a freshly fetched inbox. */
	private MessageListScreen openInbox(int n) throws Exception {
		Emulator.toMainMenu();
		this.logStart = LOG.length();
		this.writeMessages(n);
		MessageListScreen.messages = null;
		Emulator.set(MessageListScreen.class, "pageIndex", 1);
		GameState.navigator = GameState.canvas = null;
		NetworkHelper.connecting = true;
		Emulator.tap(56);
		Emulator.tap(53);
		return this.waitList();
	}

	private MessageListScreen waitList() throws Exception {
		Emulator.waitFor(() -> GameState.navigator != null && GameState.navigator.state == 6 && !GameState.loading
			&& Emulator.get(GameState.navigator, "screen") instanceof MessageListScreen
			&& MyMIDlet.midlet.display.getCurrent() == GameState.navigator);
		return (MessageListScreen) Emulator.get(GameState.navigator, "screen");
	}

	private MessageDetailScreen waitDetail(Object old) throws Exception {
		Emulator.waitFor(() -> GameState.navigator.state == 16 && !GameState.loading
			&& Emulator.get(GameState.navigator, "screen") instanceof MessageDetailScreen
			&& Emulator.get(GameState.navigator, "screen") != old);
		return (MessageDetailScreen) Emulator.get(GameState.navigator, "screen");
	}

	/** One key into the Flow: a Canvas game action, or the soft keys -6 / -7. */
	private static void key(int action) {
		Flow flow = GameState.navigator;
		flow.keyPressed(action < 0 ? action : flow.getKeyCode(action));
	}

	/** Moves down to the row, right to the row's action, and fires. */
	private static void fire(int row, int action) {
		for (int i = 0; i < row; i++) {
			key(Canvas.DOWN);
		}
		for (int i = 0; i < action; i++) {
			key(Canvas.RIGHT);
		}
		key(Canvas.FIRE);
	}

	private static String keys(Vector messages) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < messages.size(); i++) {
			MessageRecord m = (MessageRecord) messages.elementAt(i);
			sb.append(m.key).append(':').append(m.status).append(' ');
		}
		return sb.toString().trim();
	}

	/** The keys prefix<from>..prefix<to - 1> with the status. */
	private String expect(int from, int to, int status) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < to; i++) {
			sb.append(this.prefix).append(i).append(':').append(status).append(' ');
		}
		return sb.toString().trim();
	}

	/** What the server printed since the test's inbox was opened. */
	private String log() throws Exception {
		byte[] all = Files.readAllBytes(LOG.toPath());
		return new String(all, (int) this.logStart, all.length - (int) this.logStart, StandardCharsets.UTF_8);
	}

	private static String pagingLabel(MessageListScreen screen) {
		PanelItem row = (PanelItem) screen.list.items.lastElement();
		return ((Item) row.panel.focusables.elementAt(row.panel.selected)).label;
	}

	private static void edit(String text, String command) throws Exception {
		Emulator.waitFor(() -> MyMIDlet.midlet.display.getCurrent() instanceof TextBox);
		TextEditScreen editor = (TextEditScreen) Emulator.get(GameState.navigator, "editor");
		editor.getTextBox().setString(text);
		editor.commandAction((Command) Emulator.get(editor, command), (Displayable) editor.getTextBox());
	}

	private static void waitPrompt(String line) throws Exception {
		Emulator.waitFor(() -> {
			String[] lines = (String[]) Emulator.get(PromptScreen.class, "promptMessages");
			return PromptScreen.active && lines != null && line.equals(lines[2]);
		});
	}

	@Test
	public void job13connect() throws Exception {
		Emulator.toMainMenu();
		this.writeMessages(3);
		MessageListScreen.messages = null;
		GameState.navigator = GameState.canvas = null;
		NetworkHelper.connecting = false;
		Emulator.tap(56);
		Emulator.tap(53);
		Emulator.waitFor(() -> PromptScreen.active);
		assertNull(GameState.navigator);
		Emulator.tap(-6);
		MessageListScreen inbox = this.waitList();
		assertTrue(NetworkHelper.connecting);
		assertEquals("Full Name", GameState.profile.fullName);
		assertEquals("Happy", GameState.profile.status);
		assertEquals(this.expect(0, 3, 1), keys(MessageListScreen.messages));
		assertEquals(4, inbox.list.items.size());
	}

	@Test
	public void job14sync() throws Exception {
		Emulator.toMainMenu();
		this.logStart = LOG.length();
		GameCanvas.bestScore = 4000 + run++;
		NetworkHelper.connecting = true;
		Emulator.tap(56);
		Emulator.tap(56);
		Emulator.tap(53);
		waitPrompt("\u0421\u0447\u0435\u0442 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d");
		assertTrue(this.log().contains("score " + GameCanvas.bestScore + ","));
		assertSame(MyMIDlet.midlet.canvas, MyMIDlet.midlet.display.getCurrent());
		Emulator.waitFor(() -> !PromptScreen.active);
	}

	@Test
	public void job15pagingAndUnread() throws Exception {
		MessageListScreen inbox = this.openInbox(12);
		assertEquals(2, GameState.pageCount);
		assertEquals(1, GameState.servedPage);
		assertEquals(11, inbox.list.items.size());
		assertEquals(this.expect(0, 10, 1), keys(MessageListScreen.messages));
		for (int i = 0; i < 10; i++) {
			assertTrue(Util.loadUnreadMap().containsKey(this.prefix + i));
		}
		fire(10, 0);
		Emulator.waitFor(() -> !GameState.loading);
		assertEquals(2, GameState.servedPage);
		assertEquals(3, inbox.list.items.size());
		assertEquals(this.expect(10, 12, 1), keys(MessageListScreen.messages));
		key(Canvas.DOWN);
		key(Canvas.DOWN);
		assertEquals(PREV, pagingLabel(inbox));
		key(Canvas.FIRE);
		Emulator.waitFor(() -> !GameState.loading);
		// Served a second time (status 0 from the server), still unread through the store.
		assertEquals(1, GameState.servedPage);
		assertEquals(this.expect(0, 10, 1), keys(MessageListScreen.messages));
		assertEquals(NEXT, pagingLabel(inbox));
	}

	@Test
	public void job16detail() throws Exception {
		this.openInbox(2);
		fire(1, 0);
		this.waitDetail(null);
		assertEquals(this.prefix + 1, MessageDetailScreen.message.key);
		assertFalse(Util.loadUnreadMap().containsKey(this.prefix + 1));
		assertTrue(Util.loadUnreadMap().containsKey(this.prefix + 0));
	}

	@Test
	public void job17delete() throws Exception {
		MessageListScreen inbox = this.openInbox(13);
		// From the list: no keeps it, yes deletes it on the server and drops the row.
		fire(0, 2);
		assertTrue(GameState.dialogs[1] instanceof DeleteConfirmAction);
		key(-7);
		assertNull(GameState.dialogs[1]);
		assertEquals(11, inbox.list.items.size());
		assertFalse(this.log().contains("/delete"));
		key(Canvas.FIRE);
		key(-6);
		Emulator.waitFor(() -> inbox.list.items.size() == 10);
		assertTrue(this.log().contains("/delete?key=" + this.prefix + "0 -> 200 1"));
		assertEquals(this.expect(1, 10, 1), keys(MessageListScreen.messages));
		assertFalse(Util.loadUnreadMap().containsKey(this.prefix + 0));
		// From the detail: yes goes back to the list without it.
		key(Canvas.FIRE);
		this.waitDetail(null);
		key(Canvas.RIGHT);
		key(Canvas.FIRE);
		assertTrue(GameState.dialogs[1] instanceof DeleteConfirmDialog);
		key(-6);
		assertSame(inbox, this.waitList());
		assertTrue(this.log().contains("/delete?key=" + this.prefix + "1 -> 200 1"));
		assertEquals(this.expect(2, 10, 1), keys(MessageListScreen.messages));
		assertEquals(9, inbox.list.items.size());
		// The last message of page 2 deleted: the page is fetched again (the server, down to 10
		// messages, serves page 1).
		fire(8, 0);
		Emulator.waitFor(() -> !GameState.loading);
		assertEquals(this.prefix + "12:1", keys(MessageListScreen.messages));
		fire(0, 2);
		key(-6);
		Emulator.waitFor(() -> !GameState.loading && MessageListScreen.messages != null
			&& MessageListScreen.messages.size() == 10);
		assertEquals(1, GameState.servedPage);
		assertEquals(1, GameState.pageCount);
		assertEquals(11, inbox.list.items.size());
	}

	@Test
	public void job18reply() throws Exception {
		MessageListScreen inbox = this.openInbox(3);
		// A row's reply: sent, back to the list.
		fire(0, 1);
		edit("Thanks", "selectCommand");
		this.waitList();
		assertTrue(this.log().contains("reply to " + this.prefix + "0: Thanks"));
		assertFalse(Util.loadUnreadMap().containsKey(this.prefix + 0));
		// The detail's reply: cancel sends nothing and stays; select sends and comes back.
		fire(1, 0);
		Object detail = this.waitDetail(null);
		key(Canvas.FIRE);
		edit("Nothing", "cancelCommand");
		Emulator.waitFor(() -> MyMIDlet.midlet.display.getCurrent() == GameState.navigator);
		assertEquals(16, GameState.navigator.state);
		assertSame(detail, Emulator.get(GameState.navigator, "screen"));
		assertFalse(this.log().contains("reply to " + this.prefix + "1"));
		key(Canvas.FIRE);
		edit("Ok", "selectCommand");
		this.waitDetail(detail);
		Emulator.waitFor(() -> MyMIDlet.midlet.display.getCurrent() == GameState.navigator);
		assertTrue(this.log().contains("reply to " + this.prefix + "1: Ok"));
		// A row's reply cancelled: the row is read now, and its second label asks to delete.
		key(-7);
		this.waitList();
		fire(2, 1);
		edit("Nothing", "cancelCommand");
		this.waitList();
		ItemPanel row = ((PanelItem) inbox.list.items.elementAt(2)).panel;
		assertEquals(2, row.focusables.size());
		assertEquals("\u0423\u0434\u0430\u043b\u0438\u0442\u044c", ((Item) row.focusables.elementAt(1)).label);
		fire(2, 1);
		assertTrue(GameState.dialogs[1] instanceof DeleteConfirmAction);
		key(-7);
		assertFalse(this.log().contains("reply to " + this.prefix + "2"));
	}

	@Test
	public void job19backAndLeave() throws Exception {
		this.openInbox(1);
		fire(0, 0);
		this.waitDetail(null);
		key(-7);
		this.waitList();
		key(-7);
		Emulator.waitFor(() -> MyMIDlet.midlet.display.getCurrent() == MyMIDlet.midlet.canvas);
		assertEquals(0, GameState.navigator.state);
		// The game shows its pause page (hidden while the community showed); a key resumes the menu.
		Emulator.tap(53);
		Emulator.waitFor(() -> Emulator.screenState() == 3);
		// Again, left soft key this time (connect reopens the same Flow).
		Emulator.toMainMenu();
		Flow flow = GameState.navigator;
		Emulator.tap(56);
		Emulator.tap(53);
		this.waitList();
		assertSame(flow, GameState.navigator);
		key(-6);
		Emulator.waitFor(() -> MyMIDlet.midlet.display.getCurrent() == MyMIDlet.midlet.canvas);
	}

	@Test
	public void errorPaths() throws Exception {
		// Server down: both menu actions show the failure and the game stays.
		String fail = "\u041d\u0435\u0442 \u0441\u0432\u044f\u0437\u0438 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c";
		Emulator.toMainMenu();
		GameState.navigator = GameState.canvas = null;
		NetworkHelper.connecting = true;
		Emulator.stopServer();
		try {
			Emulator.tap(56);
			Emulator.tap(53);
			waitPrompt(fail);
			assertNull(GameState.navigator);
			assertSame(MyMIDlet.midlet.canvas, MyMIDlet.midlet.display.getCurrent());
			Emulator.waitFor(() -> !PromptScreen.active);
			Emulator.tap(56);
			Emulator.tap(53);
			waitPrompt(fail);
			Emulator.waitFor(() -> !PromptScreen.active);
			assertEquals(3, Emulator.screenState());
		} finally {
			Emulator.startServer();
		}
		// A key the server no longer has: the delete is refused and the row stays.
		MessageListScreen inbox = this.openInbox(2);
		try (InputStream in = new URL("http://127.0.0.1:" + Emulator.PORT + "/delete?key=" + this.prefix + "0").openStream()) {
			assertEquals('1', in.read());
		}
		fire(0, 2);
		key(-6);
		assertTrue(this.log().contains("/delete?key=" + this.prefix + "0 -> 200 0"));
		assertEquals(this.expect(0, 2, 1), keys(MessageListScreen.messages));
		assertEquals(3, inbox.list.items.size());
		// A page past the last: the server serves the last page.
		this.writeMessages(12);
		Vector page = GameState.loadMessages(99, 10);
		assertEquals(2, GameState.servedPage);
		assertEquals(2, GameState.pageCount);
		assertEquals(this.expect(10, 12, 1), keys(page));
	}
}
