/*
 * Starts the whole program once per test JVM and gives the tests ways to drive and inspect it. The
 * static block runs on the first use of any member. It picks a free port and seeds the message
 * file. It writes a copy of game.jad that points at that port, starts the server process, then
 * boots MyMIDlet headless and blocks until the canvas exists. The remaining helpers press keys on
 * that canvas, poll for conditions, and read, write or call private members by reflection, so
 * tests can check GameCanvas state that has no accessor.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.microemu.app.Headless;

/**
 * Test helper: starts the stand-in game server and MyMIDlet in a headless MicroEmulator once per
 * run, and drives the game through its key handlers.
 */
final class Emulator {

	/**
	 * The file the server process reads; writeData rewrites it whole, profile line first.
	 */
	static final File DATA;
	static final int PORT;
	/**
	 * The running server; startServer replaces it and stopServer ends it.
	 */
	static Process server;

	static {
		// Any failure here becomes ExceptionInInitializerError, so the first test touching
		// Emulator fails and later uses of the class throw NoClassDefFoundError.
		try {
			// Port 0 asks the system for any free port; the socket is closed at the end of the
			// block so the server can bind the same number.
			try (ServerSocket socket = new ServerSocket(0)) {
				PORT = socket.getLocalPort();
			}
			DATA = File.createTempFile("messages", ".txt");
			File jad = File.createTempFile("game", ".jad");
			String text = new String(Files.readAllBytes(new File("game.jad").toPath()), StandardCharsets.UTF_8);
			// Every 8765 in the descriptor text becomes PORT, so the properties the emulator reads
			// carry this run's port.
			Files.write(jad.toPath(), text.replace("8765", String.valueOf(PORT)).getBytes(StandardCharsets.UTF_8));
			writeData("m1\t1765000000000\tTitle\tText");
			startServer();
			// The hook reads server at exit time, so it ends whichever process startServer started
			// last.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> server.destroy()));
			// The tests read the game's statics such as MyMIDlet.midlet directly, which needs the
			// MIDlet loaded by the tests' own class loader.
			Headless.main(new String[] {"--propertiesjad", jad.getPath(), "--device", "phone/device.xml",
				"--appclassloader", "system", "unnamed.MyMIDlet"});
			// Tests may begin only once startApp has built the canvas.
			waitFor(() -> MyMIDlet.midlet != null && MyMIDlet.midlet.canvas != null);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** The profile line, then the given message lines. */
	static void writeData(String... messages) throws IOException {
		// Tab-separated like the four PlayerProfile fields; each message line follows it,
		// newline-terminated.
		StringBuilder text = new StringBuilder("Full Name\tAlias\tNick\tHappy\n");
		for (String m : messages) {
			text.append(m).append('\n');
		}
		Files.write(DATA.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void startServer() throws Exception {
		// Runs the server source file with the data path and port as arguments; its output is
		// appended to target/server.log, which GameTest.scoreLines counts requests in.
		server = new ProcessBuilder("java", "stubs/GameServer.java", DATA.getPath(), String.valueOf(PORT))
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/server.log"))).start();
		// Ready once a TCP connect to PORT succeeds, so callers never talk to a server that is not
		// listening yet.
		waitFor(() -> {
			try (java.net.Socket s = new java.net.Socket("127.0.0.1", PORT)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		});
	}

	static void stopServer() throws InterruptedException {
		server.destroy();
		// Waiting for exit frees the port before a later startServer binds it again.
		server.waitFor();
	}

	static GameCanvas canvas() {
		return MyMIDlet.midlet.canvas;
	}

	/** One tap on the game canvas. */
	static void tap(int keyCode) throws Exception {
		canvas().keyPressed(keyCode);
		canvas().keyReleased(keyCode);
		// Press and release both land before the next frame; the pause gives the game thread time
		// to act on the tap.
		Thread.sleep(200);
	}

	/**
	 * Polls every 20 ms for up to 20 s; an exception from the condition propagates at once.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	static Object get(Object owner, String name) throws Exception {
		// A Class owner means a static field, anything else an instance field; getDeclaredField
		// sees only fields declared on that exact class, not inherited ones.
		Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner instanceof Class ? null : owner);
	}

	static void set(Object owner, String name, Object value) throws Exception {
		Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		f.set(owner instanceof Class ? null : owner, value);
	}

	static int screenState() throws Exception {
		// Field.get boxes the int field, hence the Integer cast.
		return (Integer) get(GameCanvas.class, "screenState");
	}

	static int menuId() throws Exception {
		return (Integer) get(GameCanvas.class, "menuId");
	}

	/**
	 * Brings the game to its main menu: through the start (sound yes, network yes) the first
	 * time, afterwards out of the community and by the canvas's own state change.
	 */
	static void toMainMenu() throws Exception {
		// If the community is showing, it is sent back to state 0 first.
		if (GameState.navigator != null && GameState.navigator.state != 0) {
			GameState.navigator.open(0);
		}
		waitFor(() -> !PromptScreen.active);
		// Below 2 the game is still at the logo or the sound question; the answer moves it to 2.
		if (screenState() < 2) {
			waitFor(() -> screenState() == 1);
			tap(-6);
		}
		// State 2 is the credits with the network question: answer it, wait for the credits to
		// finish, then 53 enters the menu.
		if (screenState() == 2) {
			waitFor(() -> PromptScreen.active);
			tap(-6);
			waitFor(() -> GameCanvas.creditsStage == 11);
			tap(53);
		} else {
			// Anywhere else, the canvas's own private setters are called reflectively.
			call(canvas(), "setMenuId", 0);
			call(canvas(), "changeState", 3);
		}
		waitFor(() -> screenState() == 3 && menuId() == 0);
	}

	static void call(Object owner, String name, int arg) throws Exception {
		// Looks up a one-int-argument method declared on the owner's runtime class only.
		Method m = owner.getClass().getDeclaredMethod(name, int.class);
		m.setAccessible(true);
		m.invoke(owner, arg);
	}
}
