package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

/**
 * State shared by the community's screens, and the game server's calls. The server is found
 * through the MIDlet's Server-URL setting; its answers are UTF-8 lines of tab-separated fields.
 */
public final class GameState {

	public static PlayerProfile profile;

	public static String avatarPath = "/res/avatar.png";

	public static Flow navigator;

	public static Flow canvas;

	public static MIDlet midlet;

	/** false: screens are shown through MyMIDlet. */
	public static boolean useDisplay;

	public static DialogAction[] dialogs = new DialogAction[2];

	/** Pages of messages on the server. */
	public static int pageCount;

	/** The page the server served last. */
	public static int servedPage;

	static boolean loading;

	private static AudioManager soundPlayer;

	/**
	 * Fetches one page. A failed fetch is printed and gives an empty page.
	 */
	public static Vector loadMessages(final int page, final int size) {
		final Vector messages = new Vector();
		try {
			final Vector lines = split(call("/messages?page=" + page + "&size=" + size, null), '\n');
			Vector fields = split((String) lines.elementAt(0), '\t');
			pageCount = Integer.parseInt((String) fields.elementAt(0));
			servedPage = Integer.parseInt((String) fields.elementAt(1));
			for (int i = 1; i < lines.size(); i++) {
				fields = split((String) lines.elementAt(i), '\t');
				final MessageRecord msg = new MessageRecord();
				msg.key = (String) fields.elementAt(0);
				msg.status = Integer.parseInt((String) fields.elementAt(1));
				msg.time = Long.parseLong((String) fields.elementAt(2));
				msg.title = (String) fields.elementAt(3);
				msg.content = (String) fields.elementAt(4);
				messages.addElement(msg);
			}
		} catch (Exception e) {
			System.out.println("loadMessages " + e);
		}
		return messages;
	}

	/**
	 * Deletes the message on the server. true only when the server deleted it.
	 */
	public static boolean deleteMessage(final String key) {
		try {
			return "1".equals(call("/delete?key=" + key, null));
		} catch (IOException e) {
			System.out.println("delete " + e);
			return false;
		}
	}

	/** Loads the player's profile: the sign-in. */
	static void signIn() throws IOException {
		final Vector fields = split(call("/profile", null), '\t');
		profile = new PlayerProfile();
		profile.fullName = (String) fields.elementAt(0);
		profile.alias = (String) fields.elementAt(1);
		profile.nickname = (String) fields.elementAt(2);
		profile.status = (String) fields.elementAt(3);
	}

	static boolean sendReply(final String key, final String text) throws IOException {
		return "1".equals(call("/reply?key=" + key, text));
	}

	static boolean sendScore(final long score) throws IOException {
		return "1".equals(call("/score?value=" + score, null));
	}

	/**
	 * Back one screen: from the detail to the screen it came from; from the list, out of the
	 * community.
	 */
	public static void goBack() {
		navigator.nextState = navigator.state == 16 ? MessageDetailScreen.returnState : 0;
	}

	public static void showLoading() {
		loading = true;
		requestRepaint();
	}

	public static void finishLoading() {
		loading = false;
		requestRepaint();
	}

	public static void requestRepaint() {
		if (navigator != null) {
			navigator.repaint();
		}
	}

	public static AudioManager getSoundPlayer() {
		if (soundPlayer == null) {
			soundPlayer = new AudioManager();
			AudioManager.load();
		}
		return soundPlayer;
	}

	/**
	 * One request to the server; a body makes it a POST. Returns the answer without its last line
	 * break.
	 */
	private static String call(final String path, final String body) throws IOException {
		final HttpConnection c = (HttpConnection) Connector.open(MyMIDlet.midlet.getAppProperty("Server-URL") + path);
		try {
			if (body != null) {
				c.setRequestMethod(HttpConnection.POST);
				final OutputStream out = c.openOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			if (c.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new IOException("HTTP " + c.getResponseCode() + " " + path);
			}
			final InputStream in = c.openInputStream();
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1) {
				bytes.write(b);
			}
			in.close();
			final String text = new String(bytes.toByteArray(), "UTF-8");
			return text.endsWith("\n") ? text.substring(0, text.length() - 1) : text;
		} finally {
			c.close();
		}
	}

	private static Vector split(final String text, final char separator) {
		final Vector parts = new Vector();
		int start = 0;
		int end;
		while ((end = text.indexOf(separator, start)) != -1) {
			parts.addElement(text.substring(start, end));
			start = end + 1;
		}
		parts.addElement(text.substring(start));
		return parts;
	}
}
