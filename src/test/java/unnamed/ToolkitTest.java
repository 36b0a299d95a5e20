package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The community toolkit's rules the inbox rests on: message rows and their actions, the paging
 * row, focus in and between rows, row removal, the unread store, and Util's text and image helpers.
 */
public class ToolkitTest {

	private static final String PREV = "Предыдущая страница";
	private static final String NEXT = "Следующая страница";
	private static final String PREFIX = "tk" + System.currentTimeMillis() + "-";

	private static int serial;

	private Flow savedNavigator;
	private PlayerProfile savedProfile;
	private int savedPhase;
	private Flow nav;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.toMainMenu();
		assertEquals(240, GameCanvas.screenWidth);
	}

	@Before
	public void setUp() {
		this.savedNavigator = GameState.navigator;
		this.savedProfile = GameState.profile;
		this.savedPhase = Flow.nextPhase;
		GameState.navigator = this.nav = new Flow();
		GameState.profile = new PlayerProfile();
		GameState.profile.fullName = "Tester";
	}

	@After
	public void tearDown() throws Exception {
		GameState.navigator = this.savedNavigator;
		GameState.profile = this.savedProfile;
		Flow.nextPhase = this.savedPhase;
		GameState.dialogs[1] = null;
		MessageListScreen.messages = null;
		MessageListScreen.selected = null;
		MessageDetailScreen.message = null;
		Keys.key = Keys.action = 0;
		final Hashtable map = Util.loadUnreadMap();
		for (Enumeration e = map.keys(); e.hasMoreElements();) {
			final String key = (String) e.nextElement();
			if (key.startsWith(PREFIX)) {
				Util.deleteUnread(((Integer) map.get(key)).intValue());
			}
		}
		Emulator.writeData("m1\t1765000000000\tTitle\tText");
	}

	private static MessageRecord msg(int status) {
		final MessageRecord m = new MessageRecord();
		m.key = PREFIX + serial++;
		m.status = status;
		m.time = 1765000000000L;
		m.title = "Title " + m.key;
		m.content = "Text";
		return m;
	}

	/** A list screen over these messages, as after a fetch that stored the unread ones. */
	private static MessageListScreen screen(MessageRecord... msgs) throws Exception {
		final Vector v = new Vector();
		for (MessageRecord m : msgs) {
			v.addElement(m);
			if (m.status == 1) {
				Util.addUnread(m.key);
			}
		}
		MessageListScreen.messages = v;
		final MessageListScreen s = new MessageListScreen();
		Emulator.set(MessageListScreen.class, "unreadMap", Util.loadUnreadMap());
		return s;
	}

	/** One key as Flow delivers it. */
	private static void press(MessageListScreen s, int action) {
		Keys.key = Keys.action = action;
		s.handleInput();
	}

	private static ItemPanel panel(ListMenu list, int row) {
		return ((PanelItem) list.items.elementAt(row)).panel;
	}

	private static String labels(Vector items) {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.size(); i++) {
			sb.append(i > 0 ? "|" : "").append(((Item) items.elementAt(i)).label);
		}
		return sb.toString();
	}

	/** The focusables lie inside the row, apart, left to right (on one line, if asked). */
	private static void assertLaidOut(ItemPanel p, boolean oneLine) {
		Item prev = null;
		for (int i = 0; i < p.focusables.size(); i++) {
			final Item item = (Item) p.focusables.elementAt(i);
			assertTrue(p.elements.contains(item));
			assertTrue(item.label, item.x >= 0 && item.x + item.width <= p.width);
			if (prev != null) {
				assertTrue(oneLine ? prev.y == item.y : prev.y <= item.y);
				assertTrue(item.x > prev.x + prev.width || item.y >= prev.y + prev.height);
			}
			prev = item;
		}
	}

	private static int iconCount(ItemPanel p) {
		int n = 0;
		for (int i = 0; i < p.elements.size(); i++) {
			n += p.elements.elementAt(i) instanceof IconItem ? 1 : 0;
		}
		return n;
	}

	@Test
	public void rowsHoldTheActionsOnItemEventReads() throws Exception {
		final MessageRecord u1 = msg(1);
		final MessageRecord u2 = msg(1);
		final MessageRecord r = msg(0);
		final MessageListScreen s = screen(u1, u2, r);
		final ListMenu list = s.list;
		assertEquals(4, list.items.size());
		final ItemPanel p0 = panel(list, 0);
		final ItemPanel p2 = panel(list, 2);
		assertEquals("Вид|Ответить|Удалить", labels(p0.focusables));
		assertEquals("Вид|Удалить", labels(p2.focusables));
		assertLaidOut(p0, true);
		assertLaidOut(p2, true);
		// The unread mark follows the time on its line; read rows have none.
		assertEquals(1, iconCount(p0));
		assertEquals(0, iconCount(p2));
		final Item time = (Item) p0.elements.elementAt(1);
		final Item icon = (Item) p0.elements.elementAt(2);
		assertTrue(icon instanceof IconItem);
		assertTrue(time.label.startsWith("Время:"));
		assertEquals(time.y, icon.y);
		assertEquals(time.x + time.width, icon.x);
		assertTrue(icon.width > 0);
		// Unread Вид opens the message and drops its unread mark.
		press(s, 8);
		assertEquals(16, this.nav.nextState);
		assertSame(u1, MessageDetailScreen.message);
		assertEquals(0, u1.status);
		assertFalse(Util.loadUnreadMap().containsKey(u1.key));
		this.nav.nextState = 0;
		// Unread Удалить asks first and keeps the mark; Ответить goes to the reply from the list.
		press(s, 6);
		press(s, 5);
		press(s, 5);
		press(s, 8);
		assertTrue(GameState.dialogs[1] instanceof DeleteConfirmAction);
		assertSame(u2, MessageListScreen.selected);
		assertEquals(1, u2.status);
		assertEquals(0, this.nav.nextState);
		GameState.dialogs[1] = null;
		press(s, 2);
		press(s, 8);
		assertEquals(17, this.nav.nextState);
		assertEquals(6, Flow.nextPhase);
		assertSame(u2, MessageListScreen.selected);
		assertEquals(0, u2.status);
		assertFalse(Util.loadUnreadMap().containsKey(u2.key));
		assertNull(GameState.dialogs[1]);
		this.nav.nextState = 0;
		// Read row: Вид opens, Удалить (index 1) asks.
		press(s, 6);
		press(s, 8);
		assertEquals(16, this.nav.nextState);
		assertSame(r, MessageDetailScreen.message);
		this.nav.nextState = 0;
		press(s, 5);
		press(s, 8);
		assertTrue(GameState.dialogs[1] instanceof DeleteConfirmAction);
		assertSame(r, MessageListScreen.selected);
		assertEquals(0, this.nav.nextState);
	}

	private static String pagingLabels(int page, int pages) {
		final ListMenu list = new ListMenu();
		list.setBounds(0, 50, 240, 200);
		final Item row = new Item(0, "row");
		list.addItem(row);
		Util.layoutList(list, 240, pages, page);
		assertEquals(2, list.items.size());
		final PanelItem last = (PanelItem) list.items.lastElement();
		assertEquals(row.y + row.height, last.y);
		assertEquals(list.itemWidth, last.width);
		assertLaidOut(last.panel, false);
		return labels(last.panel.focusables);
	}

	@Test
	public void pagingRowIsLastAndOffersThePagesThereAre() throws Exception {
		assertEquals(NEXT, pagingLabels(1, 3));
		assertEquals(PREV + "|" + NEXT, pagingLabels(2, 3));
		assertEquals(PREV, pagingLabels(3, 3));
		// One page: the row still has a label, as onItemEvent reads the focused one.
		assertEquals(NEXT, pagingLabels(1, 1));
		// On a fetched page the paging row follows the message rows.
		Emulator.writeData(PREFIX + serial++ + "\t1\tA\tx", PREFIX + serial++ + "\t2\tB\ty");
		MessageListScreen.messages = null;
		MessageListScreen s = new MessageListScreen();
		assertEquals(3, s.list.items.size());
		assertEquals(NEXT, labels(panel(s.list, 2).focusables));
		assertEquals(1, iconCount(panel(s.list, 1)));
		assertEquals(0, iconCount(panel(s.list, 2)));
		// An empty page: the single placeholder row.
		Emulator.writeData();
		MessageListScreen.messages = null;
		s = new MessageListScreen();
		assertEquals(0, MessageListScreen.messages.size());
		assertEquals(1, s.list.items.size());
		final ItemPanel p = panel(s.list, 0);
		assertEquals(PREV, labels(p.focusables));
		assertTrue(p.height > 0);
		assertEquals(0, p.selected);
	}

	@Test
	public void focusMovesInAndBetweenRows() throws Exception {
		final MessageListScreen s = screen(msg(1), msg(0));
		final ListMenu list = s.list;
		final ItemPanel p0 = panel(list, 0);
		final ItemPanel p1 = panel(list, 1);
		assertEquals(0, list.selected);
		for (int i = 0; i < 3; i++) {
			press(s, 5);
		}
		assertTrue(p0.active);
		assertEquals(2, p0.selected);
		for (int i = 0; i < 3; i++) {
			press(s, 2);
		}
		assertEquals(0, p0.selected);
		press(s, 6);
		assertEquals(1, list.selected);
		assertFalse(p0.active);
		assertTrue(p1.active);
		assertEquals(0, p1.selected);
		press(s, 5);
		press(s, 5);
		assertEquals(1, p1.selected);
		// The current row is framed.
		final Image img = Image.createImage(240, 320);
		s.paint(img.getGraphics());
		final int[] px = new int[1];
		img.getRGB(px, 0, 1, 0, ((Item) list.items.elementAt(1)).y, 1, 1);
		assertEquals(0x3F760A, px[0] & 0xFFFFFF);
		img.getRGB(px, 0, 1, 0, ((Item) list.items.elementAt(0)).y, 1, 1);
		assertNotEquals(0x3F760A, px[0] & 0xFFFFFF);
		// Down on the last (paging) row does not wrap to the top.
		press(s, 6);
		assertEquals(2, list.selected);
		press(s, 6);
		assertEquals(2, list.selected);
		assertTrue(panel(list, 2).active);
		press(s, 1);
		press(s, 1);
		assertEquals(0, list.selected);
		assertTrue(p0.active);
		assertFalse(p1.active);
		// Up on row 0 goes into the header text block, down comes back.
		press(s, 1);
		assertTrue(s.contactItem.textBlock.active);
		assertFalse(list.active);
		assertEquals(-1, list.selected);
		assertFalse(p0.active);
		press(s, 6);
		assertFalse(s.contactItem.textBlock.active);
		assertTrue(list.active);
		assertEquals(0, list.selected);
		assertTrue(p0.active);
	}

	@Test
	public void rebuildRemovesTheCurrentRow() throws Exception {
		final MessageListScreen s = screen(msg(0), msg(0));
		final ListMenu list = s.list;
		press(s, 6);
		final Item removed = (Item) list.items.elementAt(1);
		final PanelItem paging = (PanelItem) list.items.elementAt(2);
		final int y = removed.y;
		assertTrue(paging.y > y);
		list.rebuild();
		Emulator.waitFor(() -> paging.panel.active);
		assertEquals(2, list.items.size());
		assertFalse(list.items.contains(removed));
		assertEquals(y, paging.y);
		assertEquals(1, list.selected);
		assertSame(paging, list.currentItem());
		// Removing the last row moves the selection onto the row above.
		final PanelItem first = (PanelItem) list.items.elementAt(0);
		list.rebuild();
		Emulator.waitFor(() -> first.panel.active);
		assertEquals(1, list.items.size());
		assertEquals(0, list.selected);
		assertSame(first, list.currentItem());
	}

	@Test
	public void unreadStoreSurvivesAReload() throws Exception {
		final String key = PREFIX + serial++;
		Util.addUnread(key);
		Util.addUnread(key);
		final Integer id = (Integer) Util.loadUnreadMap().get(key);
		Util.deleteUnread(id.intValue());
		// A second write stored no second record.
		assertFalse(Util.loadUnreadMap().containsKey(key));
		// The server marks a key unread only the first time; the store keeps it unread.
		final MessageRecord a = msg(0);
		final MessageRecord b = msg(0);
		Emulator.writeData(a.key + "\t1\tA\tx", b.key + "\t2\tB\ty");
		MessageListScreen.messages = null;
		MessageListScreen.refresh();
		assertEquals(2, MessageListScreen.messages.size());
		assertEquals(1, ((MessageRecord) MessageListScreen.messages.elementAt(0)).status);
		final Hashtable map = Util.loadUnreadMap();
		assertTrue(map.containsKey(a.key));
		Util.deleteUnread(((Integer) map.get(b.key)).intValue());
		MessageListScreen.messages = null;
		MessageListScreen.refresh();
		assertEquals(a.key, ((MessageRecord) MessageListScreen.messages.elementAt(0)).key);
		assertEquals(1, ((MessageRecord) MessageListScreen.messages.elementAt(0)).status);
		assertEquals(0, ((MessageRecord) MessageListScreen.messages.elementAt(1)).status);
		assertEquals(map.get(a.key), Util.loadUnreadMap().get(a.key));
	}

	@Test
	public void formatTimeAndWrapText() {
		final Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2009, Calendar.MARCH, 5, 7, 4, 59);
		assertEquals("2009-03-05 07:04", Util.formatTime(c.getTime().getTime()));
		c.set(2024, Calendar.DECEMBER, 31, 23, 59, 0);
		assertEquals("2024-12-31 23:59", Util.formatTime(c.getTime().getTime()));
		final String text = "Съешь же ещё этих мягких французских булок, да выпей чаю. The quick brown fox.";
		final String wrapped = Util.wrapText(text, 100, Fonts.base);
		final String[] lines = wrapped.split("\n");
		assertTrue(lines.length > 2);
		for (String line : lines) {
			assertTrue(line, Fonts.base.stringWidth(line) <= 100);
			assertFalse(line.isEmpty());
		}
		assertEquals(text, wrapped.replace("\n", ""));
		assertEquals("ab\ncd", Util.wrapText("ab\ncd", 100, Fonts.base));
		// A line break right after a line one character too wide still cuts by width.
		final int narrow = Fonts.base.stringWidth("abcdefgh") + 1;
		for (String line : Util.wrapText("abcdefghi\nxy", narrow, Fonts.base).split("\n")) {
			assertTrue(line, Fonts.base.stringWidth(line) <= narrow);
		}
	}

	@Test
	public void toGrayKeepsAlpha() {
		final int[] src = {0xFFFF0000, 0x8000FF00, 0xFF0000FF, 0xFFFFFFFF};
		final Image gray = Util.toGray(Image.createRGBImage(src, 2, 2, true));
		assertEquals(2, gray.getWidth());
		assertEquals(2, gray.getHeight());
		final int[] out = new int[4];
		gray.getRGB(out, 0, 2, 0, 0, 2, 2);
		for (int i = 0; i < 4; i++) {
			final int p = out[i];
			assertEquals(src[i] >>> 24, p >>> 24);
			assertEquals((p >> 16) & 0xFF, (p >> 8) & 0xFF);
			assertEquals((p >> 8) & 0xFF, p & 0xFF);
		}
		assertEquals(0xFFFFFFFF, out[3]);
		// Brightness follows the colour: green over red over blue.
		assertTrue((out[1] & 0xFF) > (out[0] & 0xFF));
		assertTrue((out[0] & 0xFF) > (out[2] & 0xFF));
	}
}
