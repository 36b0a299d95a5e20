package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Helpers of the community screens, and the record store of unread message keys.
 */
public final class Util {

	private static final String STORE = "unread";

	private static final String PREV_PAGE = "\u041f\u0440\u0435\u0434\u044b\u0434\u0443\u0449\u0430\u044f \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0430";

	private static final String NEXT_PAGE = "\u0421\u043b\u0435\u0434\u0443\u044e\u0449\u0430\u044f \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0430";

	/** A grey copy of the image, alpha kept. */
	public static Image toGray(final Image image) {
		if (image == null) {
			return null;
		}
		final int w = image.getWidth();
		final int h = image.getHeight();
		final int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		for (int i = 0; i < rgb.length; i++) {
			final int p = rgb[i];
			final int grey = (((p >> 16) & 0xFF) * 30 + ((p >> 8) & 0xFF) * 59 + (p & 0xFF) * 11) / 100;
			rgb[i] = (p & 0xFF000000) | (grey << 16) | (grey << 8) | grey;
		}
		return Image.createRGBImage(rgb, w, h, true);
	}

	/** Date and time as "yyyy-MM-dd HH:mm". */
	public static String formatTime(final long ms) {
		final Calendar c = Calendar.getInstance();
		c.setTime(new Date(ms));
		return new StringBuffer()
			.append(c.get(Calendar.YEAR)).append('-')
			.append(twoDigits(c.get(Calendar.MONTH) + 1)).append('-')
			.append(twoDigits(c.get(Calendar.DAY_OF_MONTH))).append(' ')
			.append(twoDigits(c.get(Calendar.HOUR_OF_DAY))).append(':')
			.append(twoDigits(c.get(Calendar.MINUTE)))
			.toString();
	}

	private static String twoDigits(final int n) {
		return n < 10 ? "0" + n : String.valueOf(n);
	}

	/** A rectangle outline covering w by h pixels. */
	public static void fillFrame(final Graphics g, final int color, final int x, final int y, final int w, final int h) {
		g.setColor(color);
		g.drawRect(x, y, w - 1, h - 1);
	}

	/** The text wrapped to width, lines joined by '\n'. */
	public static String wrapText(final String text, final int width, final Font font) {
		final String[] lines = GameCanvas.wrapText(text, font, width);
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			if (i > 0) {
				sb.append('\n');
			}
			sb.append(lines[i]);
		}
		return sb.toString();
	}

	/** The row of an empty page: only the previous page label, since the paging row is last. */
	public static PanelItem emptyItem(final int width, final int margin) {
		final PanelItem row = new PanelItem();
		row.width = width;
		final ItemPanel panel = new ItemPanel();
		panel.margin = margin;
		panel.fitToWidth = false;
		panel.focusables.addElement(panel.addText(PREV_PAGE, 0x3F760A));
		panel.focus(0);
		row.setPanel(panel);
		return row;
	}

	/**
	 * Adds the paging row (previous page after page 1, next page before the last page, or next
	 * page alone when neither applies; each label on its own line, as both do not fit one line of
	 * a 240 px screen), then lays the list out.
	 */
	public static void layoutList(final ListMenu list, final int width, final int pages, final int page) {
		final PanelItem row = new PanelItem();
		row.width = list.itemWidth;
		final ItemPanel panel = new ItemPanel();
		panel.margin = width / 40;
		panel.fitToWidth = false;
		if (page > 1) {
			panel.focusables.addElement(panel.addText(PREV_PAGE, 0x3F760A));
		}
		if (page < pages || panel.focusables.isEmpty()) {
			panel.focusables.addElement(panel.addText(NEXT_PAGE, 0x3F760A));
		}
		panel.focus(0);
		row.setPanel(panel);
		list.addItem(row);
		row.setPanel(panel);
		list.layout();
	}

	/** Unread keys in the store, each mapped to its record id. */
	public static Hashtable loadUnreadMap() {
		final Hashtable map = new Hashtable();
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(STORE, true);
			final RecordEnumeration e = store.enumerateRecords(null, null, false);
			while (e.hasNextElement()) {
				final int id = e.nextRecordId();
				map.put(new String(store.getRecord(id), "UTF-8"), new Integer(id));
			}
			e.destroy();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			close(store);
		}
		return map;
	}

	/** Stores the key unless it is stored already. */
	public static void addUnread(final String key) {
		if (loadUnreadMap().containsKey(key)) {
			return;
		}
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(STORE, true);
			final byte[] data = key.getBytes("UTF-8");
			store.addRecord(data, 0, data.length);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			close(store);
		}
	}

	public static void deleteUnread(final int recordId) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(STORE, true);
			store.deleteRecord(recordId);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			close(store);
		}
	}

	private static void close(final RecordStore store) {
		if (store == null) {
			return;
		}
		try {
			store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
